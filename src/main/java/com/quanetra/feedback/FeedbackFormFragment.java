/*
 * Hosts a web form in a WebView, built through getInstance, which packs the header text, URL and
 * optional station data into the fragment arguments. On view creation it finds views, sets
 * listeners and configures the WebView, and only then reads the arguments. When station data is
 * present, it is turned into JSON and exposed to page script as a "NativeCode" object whose close
 * request navigates back and opens the drawer. Links on the form's own host over http or https
 * stay in the WebView, tel: links open the dialer, and other links go to outside apps. isFormHost
 * reads the url field, which is set before loadUrl, so the client callbacks always see the form
 * address.
 */
package com.quanetra.feedback;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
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
import android.widget.TextView;

import com.quanetra.BackHandledFragment;
import com.quanetra.HandleWebViewActionInterface;
import com.quanetra.R;
import com.quanetra.WebJSCallback;
import com.quanetra.models.WebApiStationData;
import com.google.gson.Gson;

public class FeedbackFormFragment extends BackHandledFragment {

	private static final String TAG = "Browser";
	private static final String URL_EXTRA = "feedback_form_fragment_url_extra";
	private static final String HEADER_TEXT_EXTRA = "feedback_form_fragment_header_text_extra";
	private static final String JS_BODY_EXTRA = "feedback_form_fragment_js_body_extra";
	private ImageButton menuButton;
	private TextView headerText;
	private Button doneButton;
	private WebView webview;
	private String url = "";
	private WebApiStationData jsBody;

	/**
	 * jsBody may be null; onViewCreated then loads the page without a script bridge.
	 */
	public static FeedbackFormFragment getInstance(String headerText, String url, WebApiStationData jsBody) {
		Bundle args = new Bundle();
		args.putString(HEADER_TEXT_EXTRA, headerText);
		args.putString(URL_EXTRA, url);
		args.putSerializable(JS_BODY_EXTRA, jsBody);
		FeedbackFormFragment fragment = new FeedbackFormFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.createPersistentView(inflater, null, savedInstanceState, R.layout.feedback_form_fragment);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initUI();
		setListeners();
		// setUpWebView installs the settings and clients before the loadUrl below, so they apply
		// to the first page.
		setUpWebView();

		headerText.setText(getArguments().getString(HEADER_TEXT_EXTRA));
		url = getArguments().getString(URL_EXTRA);
		jsBody = (WebApiStationData) getArguments().getSerializable(JS_BODY_EXTRA);

		// With no jsBody, no bridge is added.
		if(jsBody != null) {
			// The station data is converted to JSON with Gson and handed to WebJSCallback as a
			// string.
			String jsonString = new Gson().toJson(jsBody);
			WebJSCallback callback = new WebJSCallback(jsonString);
			callback.setHandleWebViewActionInterface(new HandleWebViewActionInterface() {
				@Override
				public void closeWebView() {
					// Methods of a JavaScript interface are called on a WebView background thread,
					// so the back navigation and drawer change are posted to the UI thread.
					home.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							backAction();
							home.openDrawer(true);
						}
					});
				}
			});
			// Page script sees this object as "NativeCode"; it is added before loadUrl so the
			// first page already has it.
			webview.addJavascriptInterface(callback, "NativeCode");
		}
		webview.loadUrl(url);
	}
	
	private void initUI(){
		menuButton = (ImageButton) getView().findViewById(R.id.feedback_form_fragment_header_menu_button);
		headerText = (TextView) getView().findViewById(R.id.feedback_form_fragment_header_text);
		doneButton = (Button) getView().findViewById(R.id.feedback_form_fragment_done_button);
		webview = (WebView) getView().findViewById(R.id.feedback_form_fragment_webview);
	}

	private void setListeners() {
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				backAction();
			}
		});

		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				home.openDrawer(true);
			}
		});
	}

	/**
	 * Pops the back stack when it has entries; with a count of 0 it opens the drawer instead.
	 */
	private void backAction(){
		boolean canGoBack = false;
		if (this.home.getSupportFragmentManager().getBackStackEntryCount() > 0) {
			canGoBack = true;
		}
		if (canGoBack) {
			this.home.popBackStack();
		}else {
			home.openDrawer(true);
		}
	}

	private void setUpWebView() {
		webview.setInitialScale(1);
		WebSettings webSettings = webview.getSettings();
		webSettings.setAppCacheEnabled(false);
		webSettings.setBuiltInZoomControls(true);
		// Pinch zoom stays available while the on-screen zoom buttons are hidden.
		webSettings.setDisplayZoomControls(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setDomStorageEnabled(true);
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url != null && url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					startActivity(intent);
					return true;
				} else if (isFormHost(url)) {
					return false;
				}
				if (url != null) {
					try {
						// A link with no app to open it is logged and dropped, and the WebView
						// still does not load it.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
				// Pages with an invalid certificate are never loaded.
				handler.cancel();
			}
		});

		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onGeolocationPermissionsShowPrompt(String origin,
														   GeolocationPermissions.Callback callback) {
				// Location is granted only to origins on the form's host with an http or https
				// scheme, and the last argument false keeps the choice from being remembered, so
				// each request asks again.
				callback.invoke(origin, isFormHost(origin), false);
			}
		});
	}

	/**
	 * Hosts are compared ignoring case, and only the target's scheme is checked. A null target, a
	 * null url or a url without a host gives false.
	 */
	private boolean isFormHost(String target) {
		if (target == null || url == null) {
			return false;
		}
		Uri base = Uri.parse(url);
		Uri other = Uri.parse(target);
		String scheme = other.getScheme();
		return base.getHost() != null
				&& base.getHost().equalsIgnoreCase(other.getHost())
				&& ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme));
	}
	
	@Override
	public String getTagText() {
		return TAG;
	}

	@Override
	public boolean onBackPressed() {
		// Reports the back press as handled without navigating; the Done button is what goes back.
		return true;
	}
}
