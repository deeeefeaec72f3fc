/*
 * Shows nearby promotions fetched from the server, or a loader, a status message or a
 * location-settings prompt in their place. onViewCreated builds the view once, guarded by
 * hasInitializedRootView. It then checks fine-location permission and either requests promotions
 * or shows the settings prompt. getNearByPromotions sends the location and an optional push key,
 * and its callback parses the JSON with Gson into the shared promotions list, attaches a new
 * PromotionsListAdapter over it, and reveals the list and legal banner. The pause flags let
 * onResume decide whether to fetch again; the image cache is flushed on pause and its threads are
 * stopped on destroy.
 */
package com.quanetra.promotions;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetra.BackHandledBaseFragment;
import com.quanetra.R;
import com.quanetra.utils.HTTPImageCache;
import com.quanetra.utils.HttpAsyncClient;
import com.quanetra.utils.Log;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONException;

public class PromotionsFragment extends BackHandledBaseFragment {

  private static final String TAG = "Promotions Fragment";

  private RecyclerView listView;
  private TextView statusText;
  private ImageView loaderImage;
  private RelativeLayout loaderLayout;

  private ArrayList<BasePromotion> promotions = new ArrayList<>();
  private PromotionsListAdapter adapter;
  private TextView menuButton;
  private TextView legalBanner;

  private AnimationDrawable loaderAnimation;
  private LinearLayout locationSettingsLayout;
  private Button locationSettingsButton;
  private String pushKey;
  private HTTPImageCache httpImageCache;
  private LatLng latLng;
  private int screenHeight;
  private int footerHeight;
  private int collapsedListHeight;

  private boolean hasReceivedPromotions = false;

  private ConstraintLayout newAppAvailableBlock;

  private static final String NO_PROMOTIONS_MESSAGE = "No promotions available.";

  private boolean hasPaused = false;
  private boolean hasNavigatedInternally = false;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    return super.createPersistentView(
        inflater,
        null,
        savedInstanceState,
        R.layout.promotions
    );
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Set-up runs only while this flag is false; onDestroyView clears it only when no promotions
    // are held, so a later view creation skips the fetch while results exist.
    if (!hasInitializedRootView) {

      hasInitializedRootView = true;

      if (httpImageCache == null) {
        // Created only when absent, so the same cache survives view recreation and is not rebuilt
        // by a second set-up pass.
        httpImageCache = new HTTPImageCache(home, 1);
      }

      if (getArguments() != null) {
        // A key passed in the arguments under "k" is used by the first request below and then
        // cleared there.
        pushKey = getArguments().getString("k");
      }
      initUI(view);

      setListeners();

      // Must come after initUI, because the request path and the settings prompt both touch views
      // that initUI looks up.
      checkLocationPermissionAndRequestForPromotions();
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    // The pause is recorded here so that onResume can decide whether to refetch.
    httpImageCache.flush();
    hasPaused = true;
  }

  @Override
  public void onResume() {
    super.onResume();

    // Refetch after a pause unless the pause came from navigation inside the app (see
    // setHasNavigatedInternally). Always refetch after a pause while no successful response has
    // arrived yet. The first resume follows onViewCreated's own request, which is not repeated.
    if (hasPaused && (!hasNavigatedInternally || !hasReceivedPromotions)) {
      checkLocationPermissionAndRequestForPromotions();
    }

    // Resetting both flags means each resume is judged only by the pause just before it; a
    // navigation flag set without a pause is dropped here.
    hasPaused = false;
    hasNavigatedInternally = false;

  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    // Example: a view destroyed with an empty list sets the flag to false, so the next
    // onViewCreated runs set-up and fetches again; with three promotions held, it does neither.
    if ((promotions == null) || (promotions.size() == 0)) {
      hasInitializedRootView = false;
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Stopped only when the fragment itself is destroyed, since the cache outlives each view.
    httpImageCache.stopAllThreads();
  }

  /**
   *
   * Prevents requesting for new promotions in {@link #onResume()}
   *
   */
  public void setHasNavigatedInternally() {
    hasNavigatedInternally = true;
  }

  public HTTPImageCache getHttpImageCache() {
    return httpImageCache;
  }

  public void handlePushNotification(String pushKey) {
    // The key is kept even when permission is missing, so it rides along with whichever request
    // runs next.
    this.pushKey = pushKey;
    checkLocationPermissionAndRequestForPromotions();
  }

  public void checkLocationPermissionAndRequestForPromotions() {
    if (ActivityCompat.checkSelfPermission(home, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {
      // Request for promotions
      requestForPromotions();
    } else {
      // Show location settings and wait till user taps location settings button
      showLocationSettings();
    }
  }

  public void requestForPromotions() {
    showLoader();
    // The banner stays hidden until a non-empty successful response shows it again.
    legalBanner.setVisibility(View.GONE);
    try {
      // The list is cleared in place and the adapter notified, so old rows vanish while loading;
      // with no adapter yet there are no rows on screen.
      if (adapter != null) {
        promotions.clear();
        adapter.notifyDataSetChanged();
      }
      showLoader();
      getNearByPromotions();
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  //Network Calls
  private void getNearByPromotions() throws JSONException {
    RequestParams params = new RequestParams();

    // The push key is used for one request only and cleared afterwards,
    // so later requests fetch standard promotions with the current location

    if (pushKey != null && !pushKey.equals("")) {
      params.put("k", pushKey);
      // Example: pushKey "abc" sends k=abc and promoType=nf; the key is then nulled, so the next
      // call sends promoType=std.
      params.put(Utils.PARAM_PROMO_TYPE, "nf");
      pushKey = null;
    } else {
      params.put(Utils.PARAM_PROMO_TYPE, "std");
    }

    // Latitude and longitude are sent only when both the location helper and a location exist;
    // otherwise the request goes out without them.
    if (home.getLocationHelper() != null) {
      latLng = home.getLocationHelper().getLocation();
      if (latLng != null) {
        params.put(Utils.PARAM_LAT, String.valueOf(latLng.latitude));
        params.put(Utils.PARAM_LNG, String.valueOf(latLng.longitude));
      }
    }

    HttpAsyncClient.get(Utils.RELATIVE_URL_FOR_PROMOTIONS, params, new AsyncHttpResponseHandler() {

      @Override
      public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

        // Set before the removal check, so a reply that arrives after removal still counts for
        // onResume's refetch test.
        hasReceivedPromotions = true;

        // The callback can run after the fragment has left its activity, so every view update
        // below is guarded by this check.
        if (hasFragmentRemoved()) return;

        if (responseBody != null) {
          // Decoded with the platform default charset.
          String responseString = new String(responseBody);
          Log.d(responseString);
          Gson gson = new GsonBuilder().create();
          Promotions promotionsFromResponse;
          try {
            promotionsFromResponse = gson.fromJson(responseString, Promotions.class);
          } catch (JsonSyntaxException e) {

            if (hasFragmentRemoved()) return;

            // There are no new promotions available for the requested place
            // Consider this as a no results scenario and show no results message
            showStatus(NO_PROMOTIONS_MESSAGE);

            e.printStackTrace();
            return;
          }

          if (hasFragmentRemoved()) return;

          if (promotionsFromResponse != null && promotionsFromResponse.getPromotions().size() > 0) {
            ArrayList<BasePromotion> fixedPromotions = promotionsFromResponse.getPromotions();
            // The fragment's own list is refilled in place rather than replaced, so
            // requestForPromotions' later clear() and the adapter both act on this same list.
            promotions.clear();
            promotions.addAll(fixedPromotions);
            // A fresh adapter and layout manager are attached on every successful response; the
            // adapter builds its per-row map from the list at construction.
            adapter = new PromotionsListAdapter(home,
                new DetailDialogController(home),
                promotions,
                httpImageCache
            );
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(home);
            listView.setLayoutManager(linearLayoutManager);
            listView.setAdapter(adapter);
            listView.setVisibility(View.VISIBLE);
            hideLoader();
            legalBanner.setVisibility(View.VISIBLE);
          } else {
            // There are no new promotions available for the requested place
            // Consider this as a no results scenario and show no results message
            showStatus(NO_PROMOTIONS_MESSAGE);
          }
        }
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        // Any HTTP failure is shown as no results, and showStatus also hides the loader.
        showStatus(NO_PROMOTIONS_MESSAGE);
      }
    });
  }

  private boolean hasFragmentRemoved() {
    // True while the fragment is being removed or has no live activity; the network callback
    // checks this before touching views.
    return isRemoving() || getActivity() == null || getActivity().isFinishing();
  }

  private void initUI(View view) {
    menuButton = (TextView) view.findViewById(R.id.header_menu_text);
    legalBanner = (TextView) view.findViewById(R.id.promotions_legal_banner);
    listView = view.findViewById(R.id.promotions_list);
    statusText = (TextView) view.findViewById(R.id.status_text);
    loaderImage = (ImageView) view.findViewById(R.id.loader_image);
    loaderLayout = (RelativeLayout) view.findViewById(R.id.loader_layout);
    locationSettingsLayout = (LinearLayout) view.findViewById(R.id.promotion_location_settings_layout);
    locationSettingsButton = (Button) view.findViewById(R.id.promotion_settings_button);

    loaderImage.setBackgroundResource(R.drawable.anim_loader);
    // The cast relies on anim_loader being an animation drawable, because getBackground returns
    // the drawable just set.
    loaderAnimation = (AnimationDrawable) loaderImage.getBackground();

    DisplayMetrics metrics = new DisplayMetrics();
    home.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    screenHeight = metrics.heightPixels;
    // Read once during set-up and returned later by getFooterHeight; it is not updated afterwards.
    footerHeight = statusText.getMeasuredHeight();

    newAppAvailableBlock = view.findViewById(R.id.promotions_new_version_block);

    // getDimension returns pixels as a float, and the cast truncates it: 120.7 becomes 120.
    collapsedListHeight = (int) getResources().getDimension(R.dimen.promotions_regional_row_main_view_height);
  }

  private void setListeners() {
    menuButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        home.openDrawer(true);
      }
    });

    locationSettingsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Opens this app's details screen in the system settings
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + home.getPackageName()));
        // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings screen out of the back stack and
        // recents. Coming back pauses and resumes this fragment, so onResume checks the permission
        // again unless setHasNavigatedInternally was called.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        home.startActivity(intent);
      }
    });

    newAppAvailableBlock.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Hands the store URL to the system with ACTION_VIEW, so whichever app handles it opens
        // the page.
        home.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.promotions")));
      }
    });
  }

  /**
   * These getters return values captured in initUI, so they are zero or null until set-up has run.
   */
  public int getScreenHeight() {
    return screenHeight;
  }

  public int getFooterHeight() {
    return footerHeight;
  }

  public int getCollapsedListHeight() {
    return collapsedListHeight;
  }

  public RecyclerView getListView() {
    return listView;
  }

  protected void showLoader() {
    // showLoader, showStatus and showLocationSettings each set the loader, the status text and the
    // settings prompt together, so the last one called decides which of them shows.
    loaderLayout.setVisibility(View.VISIBLE);
    statusText.setVisibility(View.GONE);
    locationSettingsLayout.setVisibility(View.GONE);
    loaderAnimation.start();
  }

  public void hideLoader() {
    // Leaves the status text and the list as they are; the success path makes the list visible
    // itself.
    loaderAnimation.stop();
    locationSettingsLayout.setVisibility(View.GONE);
    loaderLayout.setVisibility(View.GONE);
  }

  protected void showStatus(String statusText) {
    loaderLayout.setVisibility(View.GONE);
    locationSettingsLayout.setVisibility(View.GONE);
    this.statusText.setVisibility(View.VISIBLE);
    this.statusText.setText(statusText);
  }

  private void showLocationSettings() {
    loaderLayout.setVisibility(View.GONE);
    locationSettingsLayout.setVisibility(View.VISIBLE);
    statusText.setVisibility(View.GONE);
    // Unlike showStatus, this also hides the list, so earlier rows do not stay behind the prompt.
    listView.setVisibility(View.GONE);
  }

  protected void hideStatus() {
    statusText.setVisibility(View.GONE);
  }

  @Override
  public String getTagText() {
    return TAG;
  }

  @Override
  public boolean onBackPressed() {
    // Returns false on every back press.
    return false;
  }
}
