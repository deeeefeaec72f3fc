/*
 * Shows an in-app WebView screen set up through argument bundles built by static factories: a
 * plain URL load, a load with extra HTTP headers, or a form-encoded POST. onViewCreated binds the
 * views, wires the footer buttons, configures the WebView and then picks the load path. Back
 * handling first walks the WebView history unless POST mode disabled the web buttons, then pops
 * the activity back stack or opens the drawer. Audio focus is released in onStart and requested
 * again in onPause. When created as a base, the fragment registers itself as Home's selected base
 * fragment on start.
 */
package com.quanetra;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetra.ViewHelpers.RequestPermissionHelperDialogs;
import com.quanetra.promotions.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@SuppressLint("SetJavaScriptEnabled")
public class BrowserFragment extends BackHandledBaseFragment {
   private static final String TAG = "Browser";
   private static final String HEADERS_EXTRA = "browser_headers_extra";
   private static final String HEADER_TEXT_EXTRA = "browser_header_text_extra";
   private static final String URL_EXTRA = "browser_url_extra";
   private static final String PARAMS_EXTRA = "browser_params_extra";
   private static final String BASE_EXTRA = "browser_base_extra";

   private RelativeLayout footerView;
   private ProgressBar progressBar;
   private ImageButton menuButton;
   private TextView headerText;
   private Button doneButton;
   private WebView webview;
   private Button backButton;
   private Button forwardButton;
   private Button refreshButton;
   /**
    * Set by the base factories; onStart also checks BASE_EXTRA because the argument bundle
    * survives fragment recreation while this field does not.
    */
   private boolean isShowingAsBaseFragment= false;
   /**
    * True only in POST mode, where history navigation is turned off and the footer is hidden.
    */
   private boolean webButtonsDisabled=false;
   private String url = "";
   HashMap<String, String> params;

   public void onPause(){
      super.onPause();
      // A transient gain request with no listener; it is paired with the release in onStart.
      requestAudioFocusForMyApp(home);
   }

   /**
    * Use this to set up a Browser class
    */
   public static BrowserFragment instantiate( String headerText, String url ){
      Bundle args = new Bundle();
      args.putString(HEADER_TEXT_EXTRA, headerText);
      args.putString(URL_EXTRA, url);
      BrowserFragment browserFragment = new BrowserFragment();
      browserFragment.setArguments(args);
      return browserFragment;
   }

   /**
    * Use this method to instantiate a browser view and make the brwserview a
    * base fragment so on pressing back buttom and done button, you are taken
    * back to the base fragment
    */
   public static BrowserFragment instantiateAsBase(String headerText, String url){
      BrowserFragment browserFragment = instantiate(headerText, url);
      browserFragment.isShowingAsBaseFragment = true;
      // getArguments returns the bundle already passed to setArguments, so this adds the flag to
      // the stored arguments.
      browserFragment.getArguments().putBoolean(BASE_EXTRA, true);
      return browserFragment;
   }

   public static BrowserFragment instantiate(String headerText, String url,
                                             HashMap<String, String> headers){
      Bundle args = new Bundle();
      args.putString(HEADER_TEXT_EXTRA, headerText);
      args.putString(URL_EXTRA, url);
      args.putSerializable(HEADERS_EXTRA, headers);
      BrowserFragment browserFragment = new BrowserFragment();
      browserFragment.setArguments(args);
      return browserFragment;
   }

   /**
    * Use this to instantiate the browser and then load it by post request
    * Make the browser a base fragment so the back button and the done button
    * take the user back to the base fragment.
    */
   public static BrowserFragment instantiateWithParamsForPost(String headerText, String url,
                                                              HashMap<String, String> params){
      // POST mode always marks the fragment as a base, in both the field and the arguments.
      Bundle args = new Bundle();
      args.putString(HEADER_TEXT_EXTRA, headerText);
      args.putString(URL_EXTRA, url);
      args.putSerializable(PARAMS_EXTRA, params);
      args.putBoolean(BASE_EXTRA, true);
      BrowserFragment fragment=new BrowserFragment();
      fragment.isShowingAsBaseFragment=true;
      fragment.setArguments(args);
      return fragment;
   }

   @Override
   public boolean onBackPressed(){

      // Falls back to backAction when there is no WebView, no page history, or history navigation
      // is disabled; otherwise steps back one page.
      if(this.webview == null || !webview.canGoBack() || this.webButtonsDisabled){
         backAction();
      }
      else {
         this.webview.goBack();
      }
      // Always reports the back press as consumed.
      return true;
   }


   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
     // Reuses the cached root view when there is one, so the WebView and its history can outlive
     // view recreation.
     return super.createPersistentView(inflater, null, savedInstanceState, R.layout.browser);
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState){
      super.onViewCreated(view, savedInstanceState);
      initUI();
      setListeners();
      setUpWebView();
      headerText.setText(this.getArguments().getString(HEADER_TEXT_EXTRA));
      // Both maps travel as Serializable HashMaps through the bundle; a missing key yields null,
      // which selects the load path below.
      HashMap<String, String> headers = (HashMap<String, String>) this.getArguments().getSerializable(HEADERS_EXTRA);
      params = (HashMap<String, String>) this.getArguments().getSerializable(PARAMS_EXTRA);
      url = this.getArguments().getString(URL_EXTRA);

      // Headers take precedence: when they are present the page is loaded by GET with those
      // headers and any params are ignored. With no headers and no params, the URL is loaded
      // plainly.
      if (headers == null) {
         if (params == null) {
            webview.loadUrl(url);
         } else {
            //Disable forward and back buttons
            this.webButtonsDisabled = true;
            StringBuilder postData = new StringBuilder();
            try {
               // The body always starts with the device identifier, model and OS release, followed
               // by each caller entry. Keys are appended as given and only values are URL-encoded.
               // For example, params {"zip":"a b"} adds "&zip=a+b".
               postData.append("identifier=").append(URLEncoder.encode(Utils.getUUID(), "UTF-8"));
               postData.append("&phone_model=").append(URLEncoder.encode(Utils.getDeviceName(), "UTF-8"));
               postData.append("&phone_os=").append(URLEncoder.encode(android.os.Build.VERSION.RELEASE, "UTF-8"));
               Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
               while (iterator.hasNext()) {
                  Map.Entry<String, String> entry = iterator.next();
                  postData.append("&").append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8"));
               }
            } catch (UnsupportedEncodingException e) {
               // UTF-8 is a charset every Java platform must support. If this were reached anyway,
               // the part of the body built so far would still be posted.
               e.printStackTrace();
            }

            byte[] postDataBytes = postData.toString().getBytes();
            // postUrl sends the bytes as the request body of a POST to the URL.
            webview.postUrl(url, postDataBytes);
         }
      } else {
         // This local shadows the url field and holds the same argument value.
         String url = this.getArguments().getString(URL_EXTRA);
         webview.loadUrl(url, headers);
      }
      // if post fragment disable back button and forward buttons
      if (this.webButtonsDisabled){
         this.footerView.setVisibility(View.GONE);
      }
   }

   @Override
   public void onStart(){
      super.onStart();
      // home was assigned in onViewCreated, which runs before onStart, so the context is set here.
      releaseAudioFocusForMyApp(home);
      if (isShowingAsBaseFragment || getArguments().getBoolean(BASE_EXTRA)){
         ((Home)(getActivity())).setSelectedBaseFragment(this);
      }

   }
    /*=============
    * android audio section starts here
    ==============*/
   private void requestAudioFocusForMyApp(Context mContext) {
      AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
      // Passing a null listener means focus changes from other apps are never reported back.
      am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
   }

   void releaseAudioFocusForMyApp(Context mContext) {
      AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
      // Abandons the focus request that was made with the null listener.
      am.abandonAudioFocus(null);
   }

    /*=============
     * android audio section ends here
    ==============*/

   private void initUI(){
      // Must run after onCreateView, since every lookup goes through getView().
      menuButton = (ImageButton) getView().findViewById(R.id.browser_dialog_header_menu_button);
      headerText = (TextView) getView().findViewById(R.id.browser_dialog_header_text);
      doneButton = (Button) getView().findViewById(R.id.browser_dialog_done_button);
      webview = (WebView) getView().findViewById(R.id.browser_dialog_webview);
      backButton = (Button)getView().findViewById(R.id.browser_dialog_back_button);
      forwardButton = (Button)getView().findViewById(R.id.browser_dialog_forward_button);
      refreshButton = (Button)getView().findViewById(R.id.browser_dialog_refresh_button);
      progressBar = (ProgressBar)getView().findViewById(R.id.browser_progress_bar);
      footerView = (RelativeLayout) getView().findViewById(R.id.browser_dialog_footer_layout);
   }

   private void setListeners(){
      this.doneButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            backAction();
         }
      });

      this.backButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // The back and forward buttons move the WebView history directly; their enabled state
            // is refreshed in the page callbacks.
            webview.goBack();
         }
      });

      this.forwardButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            webview.goForward();
         }
      });

      this.refreshButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
           webview.reload();
         }
      });

      this.menuButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
           home.openDrawer(true);
         }
      });

   }

   private void backAction(){
      // With entries on the back stack, the screen is popped and the WebView destroyed. With none,
      // the drawer opens instead and the WebView is kept.
      if (home.getSupportFragmentManager().getBackStackEntryCount() > 0) {
         home.popBackStack();
      } else {
         home.openDrawer(true);
         return;
      }
      if (webview != null){
         // The WebView is taken out of the view hierarchy before destroy. Afterwards the field is
         // null, which onBackPressed checks for.
         final ViewGroup parent = (ViewGroup) webview.getParent();
         if (parent != null) {
            parent.removeView(webview);
         }
         webview.removeAllViews();
         webview.destroy();
         webview = null;
      }
   }

   private void setUpWebView(){
      // The smallest initial scale, combined with the wide viewport, starts pages zoomed out to
      // fit the screen width.
      webview.setInitialScale(1);
      WebSettings settings = webview.getSettings();
      settings.setAppCacheEnabled(false);
      // Pinch zoom stays available while the on-screen zoom buttons are hidden.
      settings.setBuiltInZoomControls(true);
      settings.setDisplayZoomControls(false);
      settings.setJavaScriptEnabled(true);
      settings.setUseWideViewPort(true);
      settings.setDomStorageEnabled(true);
      // This setting exists from API 17. JELLY_BEAN is 16, so "> JELLY_BEAN" means 17 or later; on
      // 16 the call is skipped.
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
         settings.setMediaPlaybackRequiresUserGesture(false);
      }
      webview.setWebViewClient(new WebViewClient() {
         @Override
         public boolean shouldOverrideUrlLoading(WebView view, String url) {
            //handle tel links
            if (url !=null && url.startsWith("tel:")) {
               // ACTION_DIAL opens the dialer with the number filled in. It does not place the
               // call.
               Intent intent = new Intent(Intent.ACTION_DIAL,
                       Uri.parse(url));
               startActivity(intent);
               return true;
            }
            else  if (url !=null && (url.startsWith("chevronsypi") || url.startsWith("chevronsipi"))){
               home.showObriToActivity();
               return true;
            }
            // Every other URL is loaded by the WebView itself.
            return false;
         }

         @Override
         public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The history may change on each navigation, so the button states are refreshed at
            // page start and again at page finish.
            backButton.setEnabled(webview.canGoBack());
            forwardButton.setEnabled(webview.canGoForward());
            progressBar.setVisibility(View.VISIBLE);
         }

         @Override
         public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            backButton.setEnabled(webview.canGoBack());
            forwardButton.setEnabled(webview.canGoForward());
            progressBar.setVisibility(View.INVISIBLE);
         }

         /**
          * Cancels the load and tells the user about the SSL error.
          */
         @Override
         public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // The superclass call cancels the load. When the activity is gone or finishing,
            // nothing more is shown.
            super.onReceivedSslError(view, handler, error);
            if (getActivity() == null || getActivity().isFinishing()) { return; }

            AlertDialog.Builder builder = new AlertDialog.Builder(home);
            String message = "SSL Certificate error.";
            // Primary errors not listed here keep the generic message.
            switch (error.getPrimaryError()) {
               case SslError.SSL_UNTRUSTED:
                  message = "The certificate authority is not trusted.";
                  break;
               case SslError.SSL_EXPIRED:
                  message = "The certificate has expired.";
                  break;
               case SslError.SSL_IDMISMATCH:
                  message = "The certificate Hostname mismatch.";
                  break;
               case SslError.SSL_NOTYETVALID:
                  message = "The certificate is not yet valid.";
                  break;
            }
            builder.setTitle("SSL Certificate Error");
            builder.setMessage(message);
            // The single button only dismisses the dialog, because the load was already cancelled.
            builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
               }
            });

            final AlertDialog dialog = builder.create();
            dialog.show();
         }
      });
      webview.setWebChromeClient(new WebChromeClient() {
         public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // The helper gets the callback and answers the page's location request from the user's
            // choice.
            RequestPermissionHelperDialogs.showWebPageLocationDialog(getActivity(), origin, callback);
         }
      });
   }

   @Override
   public String getTagText(){
      // Returns TAG, "Browser".
      return TAG;
   }

}
