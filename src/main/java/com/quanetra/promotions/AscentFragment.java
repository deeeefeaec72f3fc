/*
 * Shows a promotion's landing page inside a WebView. On view creation it reads a RegionalPromotion
 * from the arguments. With a promotion, it posts device and station details to the promotion's
 * button link on a background task and loads the URL from the response's Location header. Without
 * one, it first fetches the station's promotions from the web service, takes the first campaign
 * promotion, and then does the same post. A static request counter tags every request, and
 * callbacks whose tag no longer matches, or that arrive while the fragment is leaving, are
 * dropped. The screen switches between a loader, a status text and the page, and each failure
 * opens a retry dialog.
 */
package com.quanetra.promotions;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetra.BackHandledFragment;
import com.quanetra.R;
import com.quanetra.ViewHelpers.RequestPermissionHelperDialogs;
import com.quanetra.utils.HttpAsyncClient;
import com.quanetra.utils.Log;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.util.EntityUtils;

public class AscentFragment extends BackHandledFragment {
    /**
     * Key under which instantiate stores the promotion and onViewCreated reads it back.
     */
    public static final String CAMPAIGN_PROMOTION_EXTRA = "com.quanetra.campaign_promotion_extra";
    private static final String TAG = "Ascent Fragment";
    /**
     * Bumped on every new request and copied into each callback, so only the newest request may
     * update the screen; because it is static, a newer request in any instance of this fragment
     * also makes older ones obsolete.
     */
    private static int currentRequestNumber = 0;
    private RelativeLayout promotionsButton;
    private TextView titleText;

    /**
     * Set from the arguments, replaced by handleNewRequest or by the fetched campaign, and read on
     * the background thread by sendRequestToAccent and by the retry dialog.
     */
    private RegionalPromotion campaignPromotion;
    private WebView webView;
    private ImageView progressBar;
    private TextView statusText;

    private RelativeLayout footer;
    private Button backButton;
    private Button forwardButton;
    private Button refreshButton;
    private ProgressBar footerProgressBar;
    private AnimationDrawable loaderAnimationDrawable;

    /**
     * A null promotion is allowed and makes handleNewRequest take the station lookup path.
     */
    public static final AscentFragment instantiate(RegionalPromotion campaignPromotion) {
        Bundle extras = new Bundle();
        extras.putParcelable(CAMPAIGN_PROMOTION_EXTRA, campaignPromotion);
        AscentFragment fragment = new AscentFragment();
        fragment.setArguments(extras);
        return fragment;
    }

    @Override
    public boolean onBackPressed() {
        home.popBackStack();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return super.createPersistentView(inflater, null, savedInstanceState, R.layout.ascent_fragment);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: initUI must find the views before setListeners and setUpWebview use them,
        // and handleNewRequest comes last because it calls showLoader and sets the title text.
        campaignPromotion = getArguments().getParcelable(CAMPAIGN_PROMOTION_EXTRA);
        initUI();
        setListeners();
        setUpWebview();
        handleNewRequest(campaignPromotion);
    }

    /**
     * The counter goes up before anything starts, so every request still in flight turns obsolete;
     * for example, a fetch tagged 3 whose reply arrives after this call has moved the counter to 4
     * returns early.
     */
    public void handleNewRequest(RegionalPromotion campaignPromotion) {
        currentRequestNumber++;
        showLoader();
        if (campaignPromotion == null) {
            // No promotion given: look up the promotion at the current station
            fetchAtStationPromotion(currentRequestNumber);
        } else {
            this.campaignPromotion = campaignPromotion;
            titleText.setText(this.campaignPromotion.getTitle());
            // Contacting Ascent to retrieve the promo
            AccentAPIRequestTask accentAPIRequestTask = new AccentAPIRequestTask(currentRequestNumber);
            // The detail message's button link is the URL the form is posted to, so the promotion
            // must have a detail message with a link.
            accentAPIRequestTask.execute(this.campaignPromotion.getDetailMessage().getLink().getButtonLink());
        }
    }

    /**
     * Sends promoType=std and adds lat and lng only when the location helper exists, is connected
     * and has a fix; otherwise the lookup goes out without coordinates.
     */
    private void fetchAtStationPromotion(final int requestNumber) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("promoType", "std");
        if (home.getLocationHelper() != null && home.getLocationHelper().isConnected()) {
            LatLng latLng = home.getLocationHelper().getLocation();
            if(latLng!=null) {
                requestParams.put("lat", String.valueOf(latLng.latitude));
                requestParams.put("lng",String.valueOf(latLng.longitude));
            }
        }
        HttpAsyncClient.get("ws_getChevronTexacoPromotions_r2.aspx", requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // Checked first so a reply to an older request, or one arriving after the fragment
                // is gone, never touches the views.
                if (hasFragmentRemoved() || requestNumber != currentRequestNumber) {
                    return;
                }

                if (response != null) {
                    String responseString = new String(response);
                    Log.d(responseString);

                    Gson gson = new GsonBuilder().create();
                    Promotions promotions;

                    try {
                        // A body that is not valid JSON for Promotions ends in the error dialog
                        // instead of an exception.
                        promotions = gson.fromJson(responseString, Promotions.class);
                        Log.d("response: " + responseString);
                    } catch (JsonSyntaxException e) {
                        if (hasFragmentRemoved()) {
                            return;
                        }

                        showPromotionsErrorAlertDialog();
                        e.printStackTrace();
                        return;
                    }

                    // Checked again after parsing, because the fragment or the counter may have
                    // changed during the work above.
                    if (hasFragmentRemoved() || requestNumber != currentRequestNumber) {
                        return;
                    }

                    // An empty promotions list counts as a failure and opens the retry dialog.
                    if (promotions.getPromotions().size() > 0) {
                        if (promotions.getCampaignPromotions().size() > 0) {
                            // Only the first campaign promotion is used; when there are none the
                            // field keeps its current value, which may be a promotion from an
                            // earlier request.
                            AscentFragment.this.campaignPromotion = promotions.getCampaignPromotion(promotions.getCampaignPromotions().get(0));
                        }
                        if (campaignPromotion != null) {
                            titleText.setText(campaignPromotion.getTitle());
                            // Contacting Ascent to retrieve the promo
                            AccentAPIRequestTask accentAPIRequestTask = new AccentAPIRequestTask(requestNumber);
                            accentAPIRequestTask.execute(campaignPromotion.getDetailMessage().getLink().getButtonLink());
                        } else {
                            // Replaces the loader with a message instead of a page, because there
                            // is no link to post to.
                            showStatus("Promotions do not have an Ascent Promotion");
                        }
                    } else {
                        showPromotionsErrorAlertDialog();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // Network or HTTP failures open the retry dialog unless this reply is obsolete.
                if (hasFragmentRemoved() || requestNumber != currentRequestNumber) {
                    return;
                }
                showPromotionsErrorAlertDialog();
            }
        });
    }

    // Sends a query to the Accent service api
    public List<String> sendRequestToAccent(String url) {

        // Returns either an empty list when there is no response entity or an exception occurs, or
        // two items: "success" with the Location header value, or "fail" with the response body;
        // for example, a redirect reply with a Location header gives ["success", <that URL>].
        List<String> responseList = new ArrayList<>(2);

        // Using the browser-compatible hostname verifier for https connections

        X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
        DefaultHttpClient client = new DefaultHttpClient();

        // Builds a client whose https scheme on port 443 uses the default SSL socket factory with
        // the hostname verifier set above, through a single connection manager that shares the
        // first client's params.
        SchemeRegistry registry = new SchemeRegistry();
        SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
        socketFactory.setHostnameVerifier(hostnameVerifier);
        registry.register(new Scheme("https", socketFactory, 443));
        SingleClientConnManager mgr = new SingleClientConnManager(client.getParams(), registry);
        DefaultHttpClient httpClient = new DefaultHttpClient(mgr, client.getParams());

        // Set the specified host name verifier
        HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);

        HttpPost request = new HttpPost(url);

        BasicHttpParams params = new BasicHttpParams();
        // Redirects are turned off so the redirect reply itself, with its Location header, comes
        // back instead of being followed.
        HttpClientParams.setRedirecting(params, false);
        request.setParams(params);
        // NO_WRAP keeps the Base64 text on one line; a line break inside the Authorization header
        // value would break the header.
        String base64EncodedCredentials = Base64.encodeToString(("YOUR_USERNAME:YOUR_PASSWORD").getBytes(), Base64.NO_WRAP);
        request.setHeader("Authorization", "Basic " + base64EncodedCredentials);

        try {
            List<NameValuePair> nameValuePairs = new ArrayList<>();
            // The form fields use bracketed names, each an entry under data[User].
            nameValuePairs.add(new BasicNameValuePair("data[User][identifier]", Utils.getUUID()));
            nameValuePairs.add(new BasicNameValuePair("data[User][phone_model]", Utils.getDeviceName()));
            nameValuePairs.add(new BasicNameValuePair("data[User][phone_os]", Build.VERSION.RELEASE));
            // State and station id come from the nested campaign promotion, which must be non-null
            // here; a NullPointerException is not among the exceptions caught below.
            nameValuePairs.add(new BasicNameValuePair("data[User][state]", campaignPromotion.getCampaignPromotion().getState()));
            nameValuePairs.add(new BasicNameValuePair("data[User][chevron_station]", campaignPromotion.getCampaignPromotion().getStationId()));
            LatLng latLng = home.getLocationHelper().getLocation();
            // Coordinates are sent only when a location is available.
            if(latLng !=null) {
                nameValuePairs.add(new BasicNameValuePair("data[User][latitude]", String.valueOf(latLng.latitude)));
                nameValuePairs.add(new BasicNameValuePair("data[User][longitude]", String.valueOf(latLng.longitude)));
            }
            // Sends the stored opt-in value when it is non-null and non-empty, and "0" otherwise;
            // for example, null or "" gives "0", while "1" stays "1".
            nameValuePairs.add(new BasicNameValuePair("data[User][opted_in]", campaignPromotion.getCampaignPromotion().getOptin() != null && campaignPromotion.getCampaignPromotion().getOptin().equals("") != true ? campaignPromotion.getCampaignPromotion().getOptin() : "0"));

            request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            Utils.printRequest(request);

            // Blocking network call, which is why this method runs from the AsyncTask's
            // doInBackground.
            HttpResponse response = httpClient.execute(request);
            Utils.printHeaders(response.getAllHeaders());

            HttpEntity entity = response.getEntity();

            // With no entity the list stays empty, which onPostExecute treats as an error.
            if (entity != null) {
                Utils.printHeaders(response.getAllHeaders());
                org.apache.http.Header[] locationInHeader = response.getHeaders("Location");
                // When the request is unsuccessful '.getHeaders("Location")' seems to return an array of length 0
                if (locationInHeader.length == 0) {
                    responseList.add(0, "fail");
                    responseList.add(1, EntityUtils.toString(entity));
                } else {
                    // A Location header is taken as success, and its first value is the page URL
                    // to open.
                    responseList.add(0, "success");
                    responseList.add(1, locationInHeader[0].getValue());
                }
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on every path; a new client is built for each call, so its connections are shut
            // down here.
            httpClient.getConnectionManager().shutdown();
        }
        return responseList;
    }

    /**
     * Each of the three view-state methods leaves exactly one of the loader, the page or the
     * status text visible; this one also hides the footer and starts the loader animation.
     */
    private void showLoader() {
        statusText.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        footer.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        loaderAnimationDrawable.start();
    }

    /**
     * Called from onPageFinished; stops the animation only if it is running.
     */
    private void showWebview() {
        statusText.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        footer.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        if (loaderAnimationDrawable.isRunning()) {
            loaderAnimationDrawable.stop();
        }
    }

    /**
     * Shows a message in place of the page, with the footer hidden and the loader stopped.
     */
    private void showStatus(String status) {
        statusText.setText(status);
        statusText.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        footer.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        if (loaderAnimationDrawable.isRunning()) {
            loaderAnimationDrawable.stop();
        }
    }

    /**
     * Must run after the view exists, because getView is used for every lookup.
     */
    private void initUI() {
        promotionsButton = (RelativeLayout) getView().findViewById(R.id.ascent_fragment_promotions_button);
        titleText = (TextView) getView().findViewById(R.id.ascent_fragment_message_title);
        webView = (WebView) getView().findViewById(R.id.ascent_fragment_web_view);
        progressBar = (ImageView) getView().findViewById(R.id.ascent_fragment_progress_bar);
        statusText = (TextView) getView().findViewById(R.id.ascent_fragment_status_text);

        footer = (RelativeLayout) getView().findViewById(R.id.ascent_fragment_footer_layout);
        backButton = (Button) getView().findViewById(R.id.browser_dialog_back_button);
        forwardButton = (Button) getView().findViewById(R.id.browser_dialog_forward_button);
        refreshButton = (Button) getView().findViewById(R.id.browser_dialog_refresh_button);
        footerProgressBar = (ProgressBar) getView().findViewById(R.id.browser_progress_bar);

        // The loader animation is the ImageView's background, so the cast assumes anim_loader is
        // an animation drawable.
        progressBar.setBackgroundResource(R.drawable.anim_loader);
        loaderAnimationDrawable = (AnimationDrawable) progressBar.getBackground();
    }

    private void setListeners() {
        // The promotions button leaves this screen the same way the back key does.
        promotionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                home.popBackStack();
            }
        });

        // The footer buttons drive the WebView's own history; onPageStarted and onPageFinished
        // enable or disable them.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.goBack();
            }
        });

        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.goForward();
            }
        });

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload();
            }
        });
    }

    private void setUpWebview() {
        // Initial scale 1 together with the wide viewport and overview mode makes pages open
        // zoomed out to fit the screen width.
        webView.setInitialScale(1);

        WebSettings webSettings = webView.getSettings();
        webSettings.setAppCacheEnabled(false);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link opens inside this WebView instead of another app, and returning true
                // marks the URL as handled.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Updates the buttons as each load begins and shows the small footer spinner.
                backButton.setEnabled(webView.canGoBack());
                forwardButton.setEnabled(webView.canGoForward());

                footerProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                AlertDialog.Builder builder = new AlertDialog.Builder(home);
                String message;
                switch (error.getPrimaryError()) {
                    case SslError.SSL_NOTYETVALID:
                        message = "The certificate is not yet valid.";
                        break;
                    case SslError.SSL_EXPIRED:
                        message = "The certificate has expired.";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        message = "The certificate Hostname mismatch.";
                        break;
                    case SslError.SSL_UNTRUSTED:
                        message = "The certificate authority is not trusted.";
                        break;
                    default:
                        message = "SSL Certificate error.";
                }
                message = message.concat(" The page will not be loaded.");

                builder.setTitle("SSL Certificate Error");
                builder.setMessage(message);

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });

                builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });

                final AlertDialog dialog = builder.create();
                dialog.show();
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // Answers every HTTP auth challenge with the same credentials, whatever the host
                // or realm.
                handler.proceed("YOUR_USERNAME", "YOUR_PASSWORD");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The first finished page swaps the loader for the WebView; INVISIBLE keeps the
                // footer spinner's space in the layout.
                showWebview();
                backButton.setEnabled(view.canGoBack());
                forwardButton.setEnabled(view.canGoForward());

                footerProgressBar.setVisibility(View.INVISIBLE);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Hands the page's location request, with its origin and callback, to the shared
                // permission dialog.
                RequestPermissionHelperDialogs.showWebPageLocationDialog(getActivity(), origin, callback);
            }
        });
    }

    /**
     * Not cancelable, so the user must either retry or leave the screen.
     */
    private void showPromotionsErrorAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(home);
        builder.setCancelable(false).setTitle("Error").setMessage("Having some trouble receiving the promotions.")
                .setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Retries with the current counter without increasing it, so the retry's
                        // replies still pass the obsolete-request check.
                        fetchAtStationPromotion(currentRequestNumber);
                    }
                });

        // Negative button
        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Cancel leaves the screen instead of staying on an empty loader.
                        home.popBackStack();
                    }
                });

        builder.create().show();
    }

    /**
     * Same dialog pattern as above, for a failed post to the promotion link.
     */
    private void showAscentErrorAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(home);
        builder.setCancelable(false).setTitle("Error").setMessage("Having some trouble connecting.")
                .setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Reposts using whatever campaignPromotion is set now, tagged with the
                        // current counter.
                        AccentAPIRequestTask accentAPIRequestTask = new AccentAPIRequestTask(currentRequestNumber);
                        accentAPIRequestTask.execute(campaignPromotion.getDetailMessage().getLink()
                                .getButtonLink());
                    }
                });

        // Negative button
        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        home.popBackStack();
                    }
                });

        builder.create().show();
    }

    private boolean hasFragmentRemoved() {
        // True when the fragment is being removed, no longer attached to an activity, or its
        // activity is finishing; every async callback checks this before touching views.
        return isRemoving() || getActivity() == null || getActivity().isFinishing();
    }

    @Override
    public String getTagText() {
        return TAG;
    }

    // This class handles the task of sending the request to Accent on a background thread
    private class AccentAPIRequestTask extends AsyncTask<String, Void, List<String>> {

        /**
         * Tag taken when the task is created and compared with the counter once the result
         * arrives.
         */
        int requestNumber;

        public AccentAPIRequestTask(int requestNumber) {
            this.requestNumber = requestNumber;
        }

        @Override
        protected List<String> doInBackground(String... params) {
            // Runs sendRequestToAccent off the main thread; params[0] is the promotion's button
            // link.
            return sendRequestToAccent(params[0]);
        }

        // This method is called when the background thread finishes execution
        @Override
        protected void onPostExecute(List<String> requestObject) {
            // Runs on the main thread, and drops results that belong to an older request or arrive
            // once the fragment is leaving.
            if (hasFragmentRemoved() || requestNumber != currentRequestNumber) {
                return;
            }

            // An empty list means no entity or an exception, so the retry dialog opens.
            if (requestObject.size() == 0) {
                showAscentErrorAlertDialog();
                return;
            }

            String type = requestObject.get(0);
            String message = requestObject.get(1);
            Log.d("***********************************");
            Log.d("responseCode: " + type);
            Log.d("responseString: " + message);
            Log.d("***********************************");
            // On success the Location URL loads in the WebView, and onPageFinished then reveals
            // it; the match ignores case.
            if (type.equalsIgnoreCase("success")) {
                webView.loadUrl(message);
            } else {
                showAscentErrorAlertDialog();
            }
        }
    }
}
