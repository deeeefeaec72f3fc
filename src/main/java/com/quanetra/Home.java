/*
 * Hosts every screen in one content frame inside a drawer layout, switching base screens from the
 * drawer and stacking deeper screens above them on the fragment back stack. Launch and new intents
 * are routed to screens: widget filter taps set a stored filter flag, then open the station finder
 * once the location client connects, while inbox, promotion and station extras open their screens
 * directly. Fragments register themselves through the setters so back presses reach them first and
 * the base-screen kind stays current. Location client callbacks are forwarded to LocationHelper.
 * Permission requests wait in a single pending field until the system returns a result. Directions
 * are sent to a chosen map app.
 */
package com.quanetra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.model.LatLng;
import com.quanetra.StationFinder.StationFinderFragment;
import com.quanetra.StationFinder.StationFinderHomeFragment;
import com.quanetra.StationFinder.StationFinderSearchFragment;
import com.quanetra.ViewHelpers.RequestPermissionHelperDialogs;
import com.quanetra.appWidget.NearestStationAppWidgetViewHelper;
import com.quanetra.base.BaseFeedbackSearchBar;
import com.quanetra.base.BaseSearchBar;
import com.quanetra.base.ChooseDefaultMapAppDialog;
import com.quanetra.base.NewAppAvailableDialog;
import com.quanetra.cards.CardsFragment;
import com.quanetra.feedback.FeedbackFormFragment;
import com.quanetra.feedback.FeedbackFragment;
import com.quanetra.location.LocationHelper;
import com.quanetra.location.LocationHelperInterface;
import com.quanetra.location.LocationPermissionRequestInterface;
import com.quanetra.models.Prediction;
import com.quanetra.obriTo.SynchronyActivity;
import com.quanetra.promotions.AscentFragment;
import com.quanetra.promotions.PromotionsFragment;
import com.quanetra.promotions.RegionalPromotion;
import com.quanetra.settings.SettingsFragment;
import com.quanetra.uas.PushMessageDialogHelper;
import com.quanetra.uas.PushMessagesNavigator;
import com.quanetra.uas.UASInboxFragment;
import com.quanetra.utils.Log;
import com.quanetra.utils.SharedPreferencesHelper;
import com.urbanairship.UAirship;

/**
 * The main activity: a navigation drawer over one content container. The drawer switches the base
 * screens; every other screen is stacked on the back stack above the current base screen.
 */
public class Home extends AppCompatActivity implements AbstractLocationServiceImplementer, LocationHelperInterface {

    /**
     * Kinds of base screen. The drawer sets every kind except STATIONS_BY_ZIP_AND_CITY, which is
     * set only by setSelectedBaseFragment.
     */
    public enum FragmentsEnum {
        STATION_FINDER, STATIONS_BY_ZIP_AND_CITY, PROMOTIONS, CARDS, FEEDBACK, INBOX, SETTINGS
    }

    /**
     * Passed to the system request and to the rationale dialog, and matched in
     * onRequestPermissionsResult to recognise location results.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;

    /**
     * Updated by showBaseFragment, and by setSelectedBaseFragment when the registered fragment is
     * one of the two stored station finder instances.
     */
    public FragmentsEnum selectedBaseFragmentEnum = FragmentsEnum.STATION_FINDER;

    private DrawerLayout drawerLayout;
    private ArrayAdapter<String> drawerAdapter;
    private LocationHelper locationHelper;
    /**
     * Set by fragments through setSelectedFragment and offered the back press first; null means
     * default back handling.
     */
    private BackHandledFragment selectedFragment;
    private BackHandledBaseFragment selectedBaseFragment;
    private View cachedRootView;
    /**
     * Kept so the getters can return them and setSelectedBaseFragment can match by identity;
     * replaced each time a new instance is created.
     */
    private StationFinderFragment stationFinderFragment;
    private StationFinderFragment stationsByZipAndCityFragment;
    private PromotionsFragment promotionsFragment;
    private UASInboxFragment inboxFragment;
    private LocationPermissionRequestInterface locationPermissionRequest;
    /**
     * Pending request to open the station finder, raised while the location client is not
     * connected and consumed once by locationConnected.
     */
    private boolean gotoStationFinderOnLocationConnected;

    private final IntentFilter catchNotificationFilter = new IntentFilter(SynchronyActivity.ACTION_CATCH_NOTIFICATION_WHEN_APP_RUNNING);

    /**
     * Registered only between onResume and onPause, so it catches notifications while the app is
     * in the foreground and shows a confirmation for the inbox message whose id arrives in the
     * extra.
     */
    private final BroadcastReceiver catchNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PushMessageDialogHelper.showConfirmation(Home.this, UAirship.shared().getInbox().getMessage(intent.getStringExtra(UASInboxFragment.MESSAGE_ID_RECEIVED_KEY)));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        locationHelper = new LocationHelper(this, this);
        setUpDrawer();
        // On recreation the fragment manager restores the screens and the intent was already
        // handled, so both steps run only on a fresh start. The update dialog below is outside
        // this check and also shows after recreation.
        if (savedInstanceState == null) {
            showBaseFragment(StationFinderHomeFragment.getInstance(), FragmentsEnum.STATION_FINDER);
            handleIntent(getIntent());
        }
        if (Config.SHOW_UPDATE_DIALOG) {
            new NewAppAvailableDialog(this).show();
        }
    }

    /**
     * Positions follow the order of R.array.home_drawer_entries: index 4 is the inbox, which
     * setInboxCount decorates, and any position past 4 opens settings. New promotions and inbox
     * instances are stored so getPromotionsFragment and refreshInboxList can reach them.
     */
    private void setUpDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.home_drawer_layout);
        ListView drawerList = (ListView) findViewById(R.id.home_drawer_list);
        drawerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        drawerList.setAdapter(drawerAdapter);
        // Must come after drawerAdapter is assigned, because setInboxCount fills that adapter.
        setInboxCount();
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0: showBaseFragment(StationFinderHomeFragment.getInstance(), FragmentsEnum.STATION_FINDER); break;
                    case 1: showBaseFragment(promotionsFragment = new PromotionsFragment(), FragmentsEnum.PROMOTIONS); break;
                    case 2: showBaseFragment(new CardsFragment(), FragmentsEnum.CARDS); break;
                    case 3: showBaseFragment(FeedbackFragment.getInstance(), FragmentsEnum.FEEDBACK); break;
                    case 4: showBaseFragment(inboxFragment = new UASInboxFragment(), FragmentsEnum.INBOX); break;
                    default: showBaseFragment(new SettingsFragment(), FragmentsEnum.SETTINGS); break;
                }
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that later getIntent calls return this intent rather than the launch intent.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Launch intents: the widget's filter icons, an inbox message id, a campaign promotion, a
     * promotions push key and a deep link to one station.
     */
    private void handleIntent(Intent intent) {
        // Only the first matching branch runs: widget actions are checked before extras. For
        // example, an intent carrying both "k" and "stationId" opens only promotions.
        String action = intent.getAction();
        if (NearestStationAppWidgetViewHelper.ACTION_EXTRA_MILE_CLICKED.equals(action)) {
            SharedPreferencesHelper.setExtraMileFilterState(true);
            gotoStationFinderWhenLocationConnected();
        } else if (NearestStationAppWidgetViewHelper.ACTION_DIESEL_CLICKED.equals(action)) {
            SharedPreferencesHelper.setDieselFilterState(true);
            gotoStationFinderWhenLocationConnected();
        } else if (NearestStationAppWidgetViewHelper.ACTION_TAP_TO_PAY_CLICKED.equals(action)) {
            SharedPreferencesHelper.setTapToPayFilterState(true);
            gotoStationFinderWhenLocationConnected();
        } else if (NearestStationAppWidgetViewHelper.ACTION_CAR_WASH_CLICKED.equals(action)) {
            SharedPreferencesHelper.setCarWashFilterState(true);
            gotoStationFinderWhenLocationConnected();
        } else if (intent.hasExtra(UASInboxFragment.MESSAGE_ID_RECEIVED_KEY)) {
            // The inbox list becomes the base screen and the message navigator is pushed above it,
            // so back returns to the list. When instantiate yields null, only the list shows.
            showBaseFragment(inboxFragment = new UASInboxFragment(), FragmentsEnum.INBOX);
            PushMessagesNavigator navigator = PushMessagesNavigator.instantiate(intent.getStringExtra(UASInboxFragment.MESSAGE_ID_RECEIVED_KEY));
            if (navigator != null) {
                pushFragment(navigator);
            }
        } else if (intent.hasExtra(AscentFragment.CAMPAIGN_PROMOTION_EXTRA)) {
            showBaseFragment(promotionsFragment = new PromotionsFragment(), FragmentsEnum.PROMOTIONS);
            pushFragment(AscentFragment.instantiate((RegionalPromotion) intent.getParcelableExtra(AscentFragment.CAMPAIGN_PROMOTION_EXTRA)));
        } else if (intent.hasExtra("k")) {
            promotionsFragment = new PromotionsFragment();
            // The intent's whole extras bundle becomes the fragment's arguments.
            promotionsFragment.setArguments(intent.getExtras());
            showBaseFragment(promotionsFragment, FragmentsEnum.PROMOTIONS);
        } else if (intent.hasExtra("stationId")) {
            // Pushed above the current base screen, which on a fresh start is the station finder
            // home. Missing lat, lng or stationId extras arrive as null strings.
            stationFinderFragment = StationFinderFragment.instantiateWithLatLngAndStationId(StationFinderFragment.MODE_STATION_FINDER,
                    intent.getStringExtra("lat"), intent.getStringExtra("lng"), intent.getStringExtra("stationId"));
            pushFragment(stationFinderFragment);
        }
    }

    /**
     * The station finder searches from the current location, which is known only once the
     * location client has connected (after onStart).
     */
    private void gotoStationFinderWhenLocationConnected() {
        // Only one request can be pending, so several widget taps before the client connects open
        // the station finder once.
        if (locationHelper.isConnected()) {
            checkPermissionsAndGotoStationFinder(false);
        } else {
            gotoStationFinderOnLocationConnected = true;
        }
    }

    @Override
    public void locationConnected() {
        if (gotoStationFinderOnLocationConnected) {
            // Cleared before navigating so that a later reconnect does not open the screen again.
            gotoStationFinderOnLocationConnected = false;
            checkPermissionsAndGotoStationFinder(false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // LocationHelper follows the activity's start and stop, so it connects only while the
        // activity is visible.
        locationHelper.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Must stay paired with the unregister in onPause; unregistering a receiver that is not
        // registered throws IllegalArgumentException. The inbox count is refreshed here because
        // messages may arrive while the activity is away.
        registerReceiver(catchNotificationReceiver, catchNotificationFilter);
        setInboxCount();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(catchNotificationReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        locationHelper.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded to LocationHelper, whatever its request code.
        locationHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back is handled in order: close the drawer, then let the registered fragment consume it,
        // then pop one pushed screen, and finally let the system finish the activity. For example,
        // with a browser pushed over promotions, one press returns to promotions and the next
        // leaves.
        if (isDrawerOpen()) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (selectedFragment == null || !selectedFragment.onBackPressed()) {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                popBackStack();
            } else {
                super.onBackPressed();
            }
        }
    }

    /*********************************
     * Connection Callbacks, passed on to the location helper
     ********************************/

    @Override
    public void onConnected(Bundle bundle) {
        locationHelper.onConnected(bundle);
    }

    @Override
    public void onConnectionSuspended(int i) {
        // A suspended connection is reported to the helper as a disconnect.
        locationHelper.onDisconnected();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        locationHelper.onConnectionFailed(connectionResult);
    }

    public LocationHelper getLocationHelper() {
        return locationHelper;
    }

    /*********************************
     * Fragments
     ********************************/

    private void showBaseFragment(Fragment fragment, FragmentsEnum fragmentsEnum) {
        // Pops every back stack entry synchronously, so the replace below becomes the new root and
        // back from it leaves the activity instead of revealing old pushed screens.
        FragmentManager fm = getSupportFragmentManager();
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        selectedBaseFragmentEnum = fragmentsEnum;
        fm.beginTransaction().replace(R.id.home_content_frame, fragment).commit();
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    private void pushFragment(Fragment fragment) {
        // Unlike showBaseFragment, this keeps the previous screen on the back stack, so
        // popBackStack restores it.
        getSupportFragmentManager().beginTransaction().replace(R.id.home_content_frame, fragment)
                .addToBackStack(null).commit();
    }

    public void popBackStack() {
        getSupportFragmentManager().popBackStack();
    }

    public BackHandledBaseFragment getSelectedBaseFragment() {
        return selectedBaseFragment;
    }

    public void setSelectedBaseFragment(BackHandledBaseFragment fragment) {
        selectedBaseFragment = fragment;
        // Matching is by identity with the stored instances; any other fragment leaves the enum
        // unchanged.
        if (fragment == stationFinderFragment) {
            selectedBaseFragmentEnum = FragmentsEnum.STATION_FINDER;
        } else if (fragment == stationsByZipAndCityFragment) {
            selectedBaseFragmentEnum = FragmentsEnum.STATIONS_BY_ZIP_AND_CITY;
        }
    }

    public void setSelectedFragment(BackHandledFragment fragment) {
        selectedFragment = fragment;
    }

    public void setCachedRootView(View view) {
        cachedRootView = view;
    }

    public void unsetCachedRootView() {
        cachedRootView = null;
    }

    public StationFinderFragment getStationFinderFragment() {
        return stationFinderFragment;
    }

    public StationFinderFragment getStationsByZipAndCityFragment() {
        return stationsByZipAndCityFragment;
    }

    public PromotionsFragment getPromotionsFragment() {
        return promotionsFragment;
    }

    public void checkPermissionsAndGotoStationFinder(final boolean showFilters) {
        // On grant, a new station finder is pushed with the given showFilters flag. On deny
        // nothing happens and the current screen stays. The description resource is used by the
        // never-ask-again dialog.
        requestLocationPermission(new LocationPermissionRequestInterface() {
            @Override
            public void onAllow() {
                stationFinderFragment = StationFinderFragment.instantiate(StationFinderFragment.MODE_STATION_FINDER, showFilters);
                pushFragment(stationFinderFragment);
            }

            @Override
            public void onDeny() {
            }

            @Override
            public int getDescriptionStringResId() {
                return R.string.permission_location_never_ask_again_dialog_station_finder_description;
            }
        });
    }

    public void gotoStationFinderSearchFragment() {
        pushFragment(StationFinderSearchFragment.getInstance());
    }

    public void gotoStationNearAddress(Prediction prediction) {
        // Stored so that setSelectedBaseFragment can tag this screen as STATIONS_BY_ZIP_AND_CITY
        // when it registers.
        stationsByZipAndCityFragment = StationFinderFragment.instantiateWithSearch(StationFinderFragment.MODE_STATION_BY_ZIP, prediction);
        pushFragment(stationsByZipAndCityFragment);
    }

    public void showBrowser(BrowserFragment browserFragment) {
        pushFragment(browserFragment);
    }

    public void showFeedbackFormFragment(FeedbackFormFragment feedbackFormFragment, boolean fromFeedbackList) {
        pushFragment(feedbackFormFragment);
    }

    public void showPushMessagesNavigator(int position) {
        pushFragment(PushMessagesNavigator.instantiate(position));
    }

    public void showObriToActivity() {
        startActivity(new Intent(this, SynchronyActivity.class));
    }

    /*********************************
     * Drawer
     ********************************/

    public void openDrawer(boolean animate) {
        drawerLayout.openDrawer(GravityCompat.START, animate);
    }

    public boolean isDrawerOpen() {
        return drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    public void handleItemTouch() {
        if (isDrawerOpen()) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * Shows the unread count of the inbox beside the drawer's inbox entry.
     */
    public void setInboxCount() {
        // getStringArray returns a fresh array on each call, so changing entries[4] leaves the
        // resource as it is. The array must hold at least five entries. With 3 unread, entry 4
        // becomes home_drawer_inbox_count formatted with its text and 3; with 0 unread it stays
        // plain.
        String[] entries = getResources().getStringArray(R.array.home_drawer_entries);
        int unread = UAirship.shared().getInbox().getUnreadCount();
        if (unread > 0) {
            entries[4] = getString(R.string.home_drawer_inbox_count, entries[4], unread);
        }
        // The list is rebuilt on each call, so a falling count also removes an earlier decoration.
        drawerAdapter.clear();
        drawerAdapter.addAll(entries);
    }

    public void refreshInboxList() {
        // inboxFragment keeps its last instance after the user leaves the inbox, so only a visible
        // one is refreshed.
        if (inboxFragment != null && inboxFragment.isVisible()) {
            inboxFragment.refreshList();
        }
    }

    public int getStatusBarHeight() {
        // getIdentifier returns 0 when the platform has no such dimension, and the height is then
        // 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : 0;
    }

    public int getHeaderHeight() {
        // getDimension returns a float in pixels, and the cast truncates it, so 56.7 becomes 56.
        return (int) getResources().getDimension(R.dimen.header_height);
    }

    public void logEasyEvent(String category, String action, String label, Long value) {
        logEasyEvent(category, action, label, value, null);
    }

    public void logEasyEvent(String category, String action, String label, Long value, String screenName) {
        // Events are only written to the debug log; a missing value or screen name prints as
        // "null".
        Log.d("event: " + category + " / " + action + " / " + label + " / " + value + " / " + screenName);
    }

    /*********************************
     * Location permission
     ********************************/

    public void requestLocationPermission(LocationPermissionRequestInterface request) {
        // When permission is already granted, onAllow runs at once and no request is stored.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            request.onAllow();
            return;
        }
        // A new request replaces any earlier pending one, so only the latest receives the result.
        locationPermissionRequest = request;
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            RequestPermissionHelperDialogs.showLocationPermissionRationalDialog(this, LOCATION_PERMISSION_REQUEST_CODE, request);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Copied and cleared before any callback runs, so a callback that starts another request
        // keeps its own pending request.
        LocationPermissionRequestInterface request = locationPermissionRequest;
        if (requestCode != LOCATION_PERMISSION_REQUEST_CODE || request == null) {
            return;
        }
        locationPermissionRequest = null;
        // An empty grantResults array counts as not granted. Without a rationale after a refusal,
        // which follows a "don't ask again" choice, the never-ask-again dialog shows; after a
        // plain refusal only onDeny runs.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            request.onAllow();
        } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            RequestPermissionHelperDialogs.showLocationPermissionNeverAskAgainDialog(this, request);
        } else {
            request.onDeny();
        }
    }

    /*********************************
     * Directions
     ********************************/

    public void callDirectionService(String stationAddress, LatLng src, LatLng dest) {
        // Any stored value other than the two known apps, including none, opens a chooser dialog
        // with the address and both points.
        String defaultMapApp = SharedPreferencesHelper.getDefaultMapApp();
        if (Constants.GOOGLE_MAP.equals(defaultMapApp)) {
            navigateToGoogleMap(src, dest);
        } else if (Constants.WAZE_MAP.equals(defaultMapApp)) {
            navigateToWazeMap(src, dest);
        } else {
            new ChooseDefaultMapAppDialog(this).show(stationAddress, src, dest);
        }
    }

    public void navigateToGoogleMap(LatLng src, LatLng dest) {
        // Google Maps gets both the start and destination coordinates as saddr and daddr.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr=" + src.latitude + "," + src.longitude
                + "&daddr=" + dest.latitude + "," + dest.longitude)));
    }

    public void navigateToWazeMap(LatLng src, LatLng dest) {
        // The Waze link carries only the destination, so src does not affect the route.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://waze.com/ul?ll=" + dest.latitude + "," + dest.longitude + "&navigate=yes")));
    }

    /*********************************
     * Location services dialogs
     ********************************/

    public static void showSettingDialog(Home home, final BaseSearchBar searchBar) {
        showLocationSettingsDialog(home, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                searchBar.hidePredictions(true);
            }
        });
    }

    /**
     * Same dialog as showSettingDialog, for the feedback search bar.
     */
    public static void showSettingDialogForFeedback(Home home, final BaseFeedbackSearchBar searchBar) {
        showLocationSettingsDialog(home, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                searchBar.hidePredictions(true);
            }
        });
    }

    /**
     * The positive button opens the system location source settings; the negative button runs the
     * caller's onCancel.
     */
    private static void showLocationSettingsDialog(final Home home, DialogInterface.OnClickListener onCancel) {
        new AlertDialog.Builder(home)
                .setTitle(R.string.home_location_services_title)
                .setMessage(R.string.home_location_services_message)
                .setPositiveButton(R.string.go_to_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        home.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.cancel, onCancel)
                .show();
    }
}
