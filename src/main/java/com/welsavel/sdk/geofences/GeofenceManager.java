/*
 * Runs geofencing as an SDK feature that depends on a GCM registrar. onPreExecute validates the
 * manifest, wires a data provider and a controller to this manager, and registers activity
 * callbacks that track the foreground state and handle Google Play Services errors. doInBackground
 * hands fetchInBackground to a background looper thread. That method checks location permission,
 * Play Services and the current location, fetches geofences when the user moved or the data is
 * stale, and then publishes the resulting Status on the UI thread, starting the location service
 * when READY. Transition events reach foreground listeners while an activity is resumed, and
 * otherwise go out as permission-protected broadcasts.
 */
package com.welsavel.sdk.geofences;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.welsavel.sdk.ActivityLifecycleCallbackHelper;
import com.welsavel.sdk.WelsavelContext;
import com.welsavel.sdk.WelsavelSdk;
import com.welsavel.sdk.SdkFeature;
import com.welsavel.sdk.SdkFeatureGroup;
import com.welsavel.sdk.concurrent.DependsOnFeatures;
import com.welsavel.sdk.config.ConfigManager;
import com.welsavel.sdk.config.SdkPermissionsRegistrar;
import com.welsavel.sdk.gcm.GcmRegistrar;
import com.welsavel.sdk.gcm.GcmRegistrationListener;
import com.welsavel.sdk.geofences.internal.ActionPrefix;
import com.welsavel.sdk.geofences.model.SdkGeofenceDataProvider;
import com.welsavel.sdk.geofences.model.SdkGeofenceManifestValidator;
import com.welsavel.sdk.geofences.model.SdkGeofencesController;
import com.welsavel.sdk.geofences.request.BaseGeofenceRequest;
import com.welsavel.sdk.geofences.request.FetchGeofencesRequest;
import com.welsavel.sdk.geofences.request.FetchGeofencesResponse;
import com.welsavel.sdk.utility.BGLooperThreadSrvc;
import com.welsavel.sdk.utility.SdkUtils;
import com.welsavel.sdk.utility.UiThreadUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Main class used to enable Geofencing in your application.
 * Geofences are virtual boundaries around geographic locations.
 */
@DependsOnFeatures(GcmRegistrar.class)
public class GeofenceManager extends SdkFeature<GeofenceManager.Status> implements SdkFeatureGroup {
    /**
     * The request Code that should be passed when calling {@link #setResultCode(int, int)}.
     * In this case, you want to notify the Geofence manager to resolve the Google Play Connection Error.
     */
    public static final int REQUEST_CODE_RESOLVE_GOOGLE_PLAY_ERROR = 1024;
    private static final String logTag = "GeofenceManager";
    /**
     * Action of the background broadcast sent by notifyTransitionEvent; its prefix comes from
     * ActionPrefix at class load.
     */
    public static final String ACTION_TRANSITION_EVENT =
            ActionPrefix.get() + ".action.TRANSITION_EVENT";
    /**
     * Action of the background broadcast sent by notifyTransitionError.
     */
    public static final String ACTION_TRANSITION_ERROR =
            ActionPrefix.get() + ".action.TRANSITION_ERROR";
    /**
     * GCM registrar this feature depends on
     */
    final GcmRegistrar gcmRegistrar;
    /**
     * Single-element, unmodifiable view holding only gcmRegistrar; returned by getSdkFeatures to
     * declare the dependency.
     */
    final Collection<? extends SdkFeature> sdkFeatures;
    /**
     * Plain HashSet that is not synchronized: registering the same listener twice keeps one entry,
     * and the notify methods skip null entries while iterating.
     */
    final Set<ForegroundTransitionEventListener> foregroundListeners = new HashSet<>();
    /**
     * Starts as INITIALIZING. It is written by onCancelled, recheckPermissions and the UI-thread
     * post at the end of fetchInBackground, so it is held atomically.
     */
    final AtomicReference<Status> status;
    /**
     * Starts true, so clearCurrentGeofences is not blocked before onPreExecute has validated the
     * manifest.
     */
    final AtomicBoolean manifestValid = new AtomicBoolean(true);
    /**
     * Stays false until updateBackgroundEventPermission finds matching receivers; while false,
     * background transition events are dropped.
     */
    final AtomicBoolean backgroundReceiversValid = new AtomicBoolean(false);
    /**
     * Returns true if your manifest is valid
     *
     * @return {@code true} if your manifest is valid
     * @see #status
     */
    public boolean appManifestValid() {
        return manifestValid.get();
    }

    /**
     * Gets the Current {@link com.welsavel.sdk.geofences.GeofenceManager.Status}
     *
     * @return the current status
     */
    public Status getStatus() {
        return status.get();
    }

    /**
     * Activity lifecycle hooks that keep the manager's foreground flag current and, on each
     * resume, retry a Play Services or permission failure, showing the Play Services resolution
     * dialog when the error is user-resolvable.
     */
    static class PlayServicesErrorCallbacks extends ActivityLifecycleCallbackHelper.ActivityLifecycleCallbacksAdapter {
        final GeofenceManager geofenceManager;

        final GoogleApiAvailability apiAvailability;

        /**
         * Dialog currently on screen, or null; replaced by showErrorDialog and dismissed by
         * clearErrorDialog.
         */
        Dialog errorDialog;

        /**
         * Marks that a resolution dialog is wanted or showing; onActivityPaused uses it to decide
         * whether to dismiss.
         */
        boolean dialogShown;

        public PlayServicesErrorCallbacks(final GeofenceManager geofenceManager, final GoogleApiAvailability apiAvailability) {
            this.geofenceManager = geofenceManager;
            this.apiAvailability = apiAvailability;
        }

        /**
         * Dismisses and forgets the current dialog; a second call finds null and does nothing.
         */
        void clearErrorDialog() {
            if (errorDialog != null) {
                errorDialog.dismiss();
                errorDialog = null;
            }
        }

        /**
         * Replaces any existing dialog with the Play Services error dialog. It passes
         * REQUEST_CODE_RESOLVE_GOOGLE_PLAY_ERROR so that the activity result can come back through
         * setResultCode and trigger a recheck.
         */
        void showErrorDialog(final int errorCode, final Activity activity) {
            clearErrorDialog();
            errorDialog = apiAvailability.getErrorDialog(activity, errorCode, REQUEST_CODE_RESOLVE_GOOGLE_PLAY_ERROR);
            errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // A dismissal caused by pausing happens after inForeground was set false, so
                    // the flag stays set; only a dismissal by the user while in the foreground
                    // clears it.
                    if (geofenceManager.isInForeground()) {
                        dialogShown = false;
                    }
                }
            });

            errorDialog.show();
            // Set after show(), so a dismiss listener firing during show cannot leave the flag
            // wrong afterwards.
            dialogShown = true;
        }

        @Override
        public void onActivityPaused(final Activity activity) {
            super.onActivityPaused(activity);
            // Cleared before the dialog is dismissed, so the dismiss listener sees the background
            // state.
            geofenceManager.setInForeground(false);
            if (dialogShown) {
                clearErrorDialog();
            }
        }

        @Override
        public void onActivityResumed(final Activity activity) {
            super.onActivityResumed(activity);
            geofenceManager.setInForeground(true);
            int errorCode = 0;
            // Each resume starts from no dialog; a fresh one is created below only if the error
            // still holds.
            dialogShown = false;
            clearErrorDialog();
            // Only this status queries availability. A user-resolvable error leads to a new
            // dialog, any other error leaves things as they are, and SUCCESS lets
            // recheckPermissions move the status to READY if location permission is granted.
            if (geofenceManager.getStatus() == Status.GOOGLE_PLAY_SERVICES_ERROR) {
                errorCode = apiAvailability.isGooglePlayServicesAvailable(activity);

                if (errorCode != ConnectionResult.SUCCESS) {
                    if (apiAvailability.isUserResolvableError(errorCode)) {
                        dialogShown = true;
                    }
                } else {
                    geofenceManager.recheckPermissions();
                }
            } else if (geofenceManager.getStatus() == Status.LOCATION_PERMISSION_DENIED) {
                // The user may have granted location permission in settings while away, so a
                // resume retries the transition to READY.
                geofenceManager.recheckPermissions();
            }

            if (dialogShown) {
                // errorCode here is the non-success code read above, because dialogShown is only
                // set on that branch.
                showErrorDialog(errorCode, activity);
            }
        }
    }

    /**
     * Status of the {@link GeofenceManager}.
     */
    public enum Status {
        /**
         * Denotes the Geofence Manager is not ready to be used.
         */
        NOT_READY,
        /**
         * Denotes that this status should be used internally when
         * initialization is taking place
         */
        INITIALIZING,
        /**
         * Denotes that the Location Permission was denied.
         */
        LOCATION_PERMISSION_DENIED,
        /**
         * Denotes that the Geofence Manager is ready to be used
         */
        READY,
        /**
         * Denotes that an error occurred when fetching the Geofences for this device.
         */
        CONNECTION_ERROR,
        /**
         * Denotes that a Google Play Services error occurred.
         */
        GOOGLE_PLAY_SERVICES_ERROR;
    }

    /**
     * Data Model for storing Geofence and Location updates.
     */
    @SuppressWarnings("UnusedDeclaration")
    SdkGeofenceDataProvider dataProvider;
    /**
     * Controller dictating the work flow and logic of the Geofencing Algorithms
     */
    SdkGeofencesController controller;
    /**
     * Configuration settings.
     */
    private GeofencesConfig config;
    /**
     * Validates AndroidManifest entries
     */
    @SuppressWarnings("UnusedDeclaration")
    SdkGeofenceManifestValidator manifestValidator;
    /**
     * Written only by PlayServicesErrorCallbacks; it selects between listener delivery and
     * broadcasts in the notify methods.
     */
    private final AtomicBoolean inForeground = new AtomicBoolean(false);
    private GoogleApiAvailability apiAvailability;
    /**
     * When true, startLocationService returns at once.
     */
    private boolean serviceStarted = false;

    /**
     * Constructor using default settings.
     */
    public GeofenceManager(final String... supportedGeoCodes) {
        // Public constructors build a GcmRegistrar from the given geo codes (and optional
        // listener) and fall back to a default GeofencesConfig.
        this(new GeofencesConfig(), new GcmRegistrar(supportedGeoCodes), null);
    }

    public GeofenceManager(final GcmRegistrationListener listener, final String... supportedGeoCodes) {
        this(new GeofencesConfig(), new GcmRegistrar(listener, supportedGeoCodes), null);
    }

    public GeofenceManager(final GeofencesConfig config, final String... supportedGeoCodes) {
        this(config, new GcmRegistrar(supportedGeoCodes), null);
    }

    public GeofenceManager(final GeofencesConfig config, final GcmRegistrationListener listener, final String... supportedGeoCodes) {
        this(config, new GcmRegistrar(listener, supportedGeoCodes), null);
    }

    /**
     * Constructor using a custom GeofencesConfig
     */
    @SuppressWarnings("UnusedDeclaration")
    /*package*/ GeofenceManager(final GeofencesConfig config,
                                final GcmRegistrar gcmRegistrar,
                                final ConfigManager configManager) {
        // The validator is always the default one here; dataProvider and controller stay null
        // until onPreExecute.
        this.config = config;
        this.manifestValidator = new DefaultGeofenceManifestValidator();
        this.status = new AtomicReference<>(Status.INITIALIZING);
        this.gcmRegistrar = gcmRegistrar;
        // Checked after assignment, but the exception leaves the half-built object unused, so no
        // registrar-less instance escapes.
        if (this.gcmRegistrar == null) {
            throw new IllegalArgumentException("You must have a valid GcmRegistrar instance in order to use GeofenceManager.");
        }
        // Wraps the registrar as the only declared dependency.
        this.sdkFeatures = Collections.unmodifiableCollection(Arrays.<GcmRegistrar>asList(gcmRegistrar));
        apiAvailability = GoogleApiAvailability.getInstance();
    }

    /**
     * Returns null for a null context. Otherwise it builds a context on the application context,
     * using the feature identifier and a storage directory under ".welsavel_sdk" named by that
     * identifier.
     */
    static WelsavelContext createContext(Context context) {
        return context != null ? new WelsavelContext(
                context.getApplicationContext(),
                "com.welsavel.sdk:sdk-android-geofences",
                ".welsavel_sdk" + File.separator + "com.welsavel.sdk:sdk-android-geofences") : null;
    }

    /**
     * Used to try and get the Geofence Manager in a way that won't throw an {@link IllegalStateException}.
     *
     * @return an instance of {@link GeofenceManager} or null if not present.
     */
    @Deprecated
    static GeofenceManager findInstance() {
        // Any exception from getInstance, including the IllegalStateException from ensureInstance,
        // turns into a null result.
        GeofenceManager toReturn;
        try {
            toReturn = getInstance();
        } catch (final Exception e) {
            WelsavelSdk.getLogger().d(logTag, "Could not get GeofenceManager since it's not yet declared in the SDK object.");
            toReturn = null;
        }
        return toReturn;
    }

    /**
     * False for a null status or when no manager is registered with the SDK; otherwise compares
     * the live status.
     */
    static synchronized boolean hasStatus(final Status checker) {
        if (checker == null) {
            return false;
        }
        final GeofenceManager manager = findInstance();
        return manager != null && manager.getStatus() == checker;
    }

    protected static void ensureInstance() {
        // Throws unless the SDK already holds a GeofenceManager feature.
        if (WelsavelSdk.getSdkFeature(GeofenceManager.class) == null) {
            throw new IllegalStateException("Must start SDK Geofences Feature with WelsavelSdk.with() first.");
        }
    }

    /**
     * @deprecated use {@link WelsavelSdk#getSdkFeature(Class)}.
     *
     * <br >
     * Gets the Geofence Manager instance.
     *
     * @throws IllegalStateException if the instance is not yet in the SDK
     */
    @Deprecated
    public static GeofenceManager getInstance() {
        ensureInstance();
        return WelsavelSdk.getSdkFeature(GeofenceManager.class);
    }

    /**
     * Returns true if this is already initialized
     *
     * @return true if the Geofence Manager is Initialized
     */
    public static synchronized boolean isInitialized() {
        // True only while the status is exactly READY; error statuses report false.
        return hasStatus(Status.READY);
    }

    /**
     * Returns true if this is already initializing
     *
     * @return true if the Geofence Manager is Initializing
     */
    public static synchronized boolean isInitializing() {
        // True only while the status is INITIALIZING, which is the state right after construction.
        return hasStatus(Status.INITIALIZING);
    }

    private void updateBackgroundEventPermission() {
        // Permission name is derived from the package name, so for package com.example.app it is
        // com.example.app.permission.BACKGROUND_TRANSITION_EVENTS.
        String permission = getContext().getPackageName() + ".permission.BACKGROUND_TRANSITION_EVENTS";
        backgroundReceiversValid.set(manifestValidator.hasValidReceiversForPermission(getContext(), permission));
    }

    void saveLocation(final Location location) {
        // Does nothing before onPreExecute has created the data provider.
        if (dataProvider != null) {
            dataProvider.saveCurrentLocation(location);
        }
    }

    /**
     * Synchronized on the manager, so it cannot interleave with recheckPermissions.
     */
    synchronized void processFetchResponse(final FetchGeofencesResponse response) {
        controller.processGeofenceResults(response);
    }

    void setInForeground(final boolean value){
        inForeground.set(value);
    }

    boolean isInForeground() {
        return inForeground.get();
    }

    boolean hasLocationPermission(){
        // Either location permission is enough: fine granted with coarse denied still returns
        // true.
        boolean fine = getSdkPermissionsRegistrar().hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        boolean coarse = getSdkPermissionsRegistrar().hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        return fine || coarse;
    }

    /**
     * Clears the current geofences.
     */
    public void clearCurrentGeofences() {
        // Blocked only after onPreExecute has found manifest errors.
        if (!manifestValid.get()) {
            WelsavelSdk.getLogger().d(logTag, "Since your manifest is not valid, this feature is currently disabled.");
            return;
        }
        controller.clearCurrentGeofences();
    }

    /**
     * Clears the Geofence data by ID
     *
     * @param geofenceId the geofence's ID
     */
    public void clearGeofenceById(final String geofenceId) {
        // Relies on onPreExecute having created dataProvider, and has no manifest check.
        dataProvider.clearGeofence(geofenceId);
    }

    synchronized void recheckPermissions(){
        // Acts only from CONNECTION_ERROR, LOCATION_PERMISSION_DENIED or
        // GOOGLE_PLAY_SERVICES_ERROR; READY, INITIALIZING and NOT_READY are left untouched.
        Status status = this.status.get();
        if (status != Status.CONNECTION_ERROR && status != Status.LOCATION_PERMISSION_DENIED && status != Status.GOOGLE_PLAY_SERVICES_ERROR){
            return;
        }
        // Only location permission is tested here. For example, from CONNECTION_ERROR with coarse
        // permission granted, the status becomes READY and the location service starts if it is
        // not already running.
        if (hasLocationPermission()) {
            WelsavelSdk.getLogger().d(logTag, "GeofenceManager has its required permissions from the user.");
            this.status.set(Status.READY);
            // According to the log message, a restarted service updates the location and then
            // fetches the geofences again.
            if (!FusedLocationService.isInProgress()){
                WelsavelSdk.getLogger().d(logTag, "FusedLocationService's GoogleApiClient isn't connected. Restarting the service, which will refetch the Geofences after updating the location.");
                startLocationService();
            }
        } else {
            WelsavelSdk.getLogger().w(logTag, "GeofenceManager does not currently have the required permissions to use this feature.");
        }
    }

    /**
     * Posts the Geofence fetch to the background looper thread.
     *
     * @return null
     */
    @Override
    protected Status doInBackground() {
        // The real work happens on the looper thread, and the status is published later by
        // fetchInBackground, so this returns null instead of a status.
        BGLooperThreadSrvc.post(new Runnable() {
            @Override
            public void run() {
                fetchInBackground();
            }
        });
        return null;
    }

    boolean didRunOnce() {
        // Needs the data provider from onPreExecute.
        return dataProvider.didManagerRunOnce();
    }

    BaseGeofenceRequest<?> buildFetchRequest() {
        // The controller builds the request with the SDK instance; fetchInBackground casts the
        // result to FetchGeofencesRequest.
        return controller.getFetchGeofencesRequest(getSdk());
    }

    protected Status fetchInBackground(){
        // Checks are ranked: missing permission wins over missing Play Services. For example, with
        // no permission and no Play Services the result is LOCATION_PERMISSION_DENIED, and
        // location and fetch are both skipped. The GCM state is only logged.
        Status toReturn = Status.READY;
        boolean hasPermission = hasLocationPermission();
        boolean playServices = servicesConnected();
        boolean registered = gcmRegistrar.getCurrentGcmState() == GcmRegistrar.GcmState.REGISTERED;

        if (!hasPermission) {
            toReturn = Status.LOCATION_PERMISSION_DENIED;
        } else if (!playServices) {
            toReturn = Status.GOOGLE_PLAY_SERVICES_ERROR;
        } else {
            WelsavelSdk.getLogger().d(logTag, String.format("Is registered to GCM? %s.", registered ? "Yes" : "No"));
            try {
                ConfigManager configManager = getSdk().getConfigManager();
                // wait for location service to finish
                Location location = configManager.awaitLocation();
                if (location == null){
                    // maybe it didn't run, get the last known location
                    configManager.fetchLocation();
                    // Second wait after explicitly asking the config manager for a location; a
                    // null result may still reach the controller.
                    location = configManager.awaitLocation();
                }
                controller.tryToSaveBetterLocation(location);
            } catch (final Exception e) {
                WelsavelSdk.getLogger().w(logTag, "Caught while trying to get location in background: " + e.getMessage(), e);
            }
            final boolean refetchGeofences = controller.mustRefetchGeofences();
            WelsavelSdk.getLogger().d(logTag, "User moved far from previous Geofence location? " + (refetchGeofences ? "Yes" : "No"));
            final boolean dataStale = controller.isGeofenceDataStale();
            WelsavelSdk.getLogger().d(logTag, "Is Geofence data stale? " + (dataStale ? "Yes" : "No"));

            // Either condition alone triggers a fetch: moved far with fresh data, or stale data
            // without moving.
            if (refetchGeofences || dataStale) {
                if (!SdkUtils.isOnline(getContext())) {
                    // While offline, the network receiver is enabled and the periodic fetch alarm
                    // is cancelled; recheckPermissions can later move CONNECTION_ERROR to READY.
                    GeofencesNetStatReceiver.enableReceiver(getContext());
                    GeofenceScheduler.cancelFetchGeofencesAlarm(getContext());
                    toReturn = Status.CONNECTION_ERROR;
                    // don't try to fetch geofences yet
                    WelsavelSdk.getLogger().d(logTag, "Enabling our Network Status receiver since we have no connectivity.");
                } else {
                    // Existing geofences are removed before the new set is fetched, so a failed
                    // fetch leaves none registered.
                    clearCurrentGeofences();
                    final FetchGeofencesRequest fetchGeofencesRequest = (FetchGeofencesRequest) buildFetchRequest();
                    try {
                        WelsavelSdk.getLogger().d(logTag, "Fetching Geofence data in the background while initializing feature.");
                        // The response is fetched and processed synchronously on this background
                        // thread; any failure in either step yields CONNECTION_ERROR.
                        processFetchResponse(fetchGeofencesRequest.getResponse(getContext().getApplicationContext()));
                    } catch (final Exception e) {
                        WelsavelSdk.getLogger().w(logTag, "Caught while trying to fetch Geofence data during init: " + e.getMessage(), e);
                        toReturn = Status.CONNECTION_ERROR;
                    }
                }
            }
        }
        final Status finalStatus = toReturn;
        // Status changes are posted to the UI thread; the method returns the same value
        // immediately, before that post has run.
        UiThreadUtil.post(new Runnable() {
            @Override
            public void run() {
                status.set(finalStatus);
                // The location service is started only after the status is READY, since
                // startLocationService checks that status itself.
                if (GeofenceManager.this.status.get() == Status.READY) {
                    startLocationService();
                }
            }
        });
        return toReturn;
    }

    boolean isGeofenceDataStale() {
        return controller.isGeofenceDataStale();
    }

    protected GcmRegistrar getGcmRegistrar() {
        return gcmRegistrar;
    }

    /**
     * Gets the geofence via the ID
     *
     * @param id the geofence ID
     * @return the {@link SimpleGeofence} represented by the ID, or null if not present
     */
    public SimpleGeofence getGeofenceById(final String id) {
        return dataProvider.getGeofenceById(id);
    }

    protected SdkGeofenceDataProvider getGeofenceDataProvider() {
        return dataProvider;
    }

    protected GeofencesConfig getGeofencesConfig() {
        return config;
    }

    @Override
    public String getIdentifier() {
        // Same identifier that createContext uses for the feature context and its storage
        // directory.
        return "com.welsavel.sdk:sdk-android-geofences";
    }

    @Override
    public Collection<? extends SdkFeature> getSdkFeatures() {
        return sdkFeatures;
    }

    @Override
    public String getVersion() {
        // Fixed version string of this feature.
        return "4.7.0";
    }

    void refreshGeofencesIfMoved(){
        // Avoids starting a second fetch while FetchGeofencesService is already running one.
        if (FetchGeofencesService.isFetchingGeofences()) {
            WelsavelSdk.getLogger().d(logTag, "Currently in the process of fetching Geofence Data. No further action is needed.");
            return;
        }
        if (controller.mustRefetchGeofences()) {
            WelsavelSdk.getLogger().d(logTag, "Moved far enough from our previous Geofence position. Fetching them again.");
            // Uses the application context so the service start does not hold on to an activity.
            FetchGeofencesService.startFetch(getContext().getApplicationContext());
        } else {
            WelsavelSdk.getLogger().d(logTag, "No need to refresh Geofence data at this time");
        }
    }

    void startLocationService(){
        // Both guards make this a no-op unless the service is not yet flagged as started and the
        // status is READY.
        if (serviceStarted) {
            return;
        }
        if (status.get() != Status.READY) {
            return;
        }
        getContext().startService(new Intent(getContext().getApplicationContext(), FusedLocationService.class));
    }

    void stopLocationService(){
        // Stops the service regardless of the current status.
        getContext().stopService(new Intent(getContext().getApplicationContext(), FusedLocationService.class));
    }

    long getLocationRefreshPeriod(){
        // Units differ between these getters: the two location periods are in milliseconds, the
        // geofence period in seconds and the displacement in meters.
        return dataProvider.getLocationRefreshPeriodInMillis();
    }

    long getLocationFastRefreshPeriod(){
        return dataProvider.getLocationFastRefreshPeriodInMillis();
    }

    long getGeofenceRefreshPeriod(){
        return dataProvider.getGeofenceRefreshPeriodInSeconds();
    }

    int getSmallestDisplacement(){
        return dataProvider.getSmallestDisplacementInMeters();
    }

    protected void notifyTransitionError(final int errorCode, final String errorString) {
        // In the foreground, only registered listeners are told. In the background, a broadcast
        // goes out only if matching receivers were found at init, and otherwise the error is
        // dropped.
        if (inForeground.get()) {
            for (final ForegroundTransitionEventListener listener : foregroundListeners) {
                if (listener == null) {
                    continue;
                }
                listener.onTransitionError(errorCode, errorString);
            }
        } else if (backgroundReceiversValid.get()) {
            Intent intent = new Intent(ACTION_TRANSITION_ERROR);
            intent.putExtra(GeofenceUtils.EXTRA_GEOFENCE_STATUS_CODE, errorCode);
            intent.putExtra(GeofenceUtils.EXTRA_GEOFENCE_STATUS, errorString);
            String permission = getContext().getPackageName() + ".permission.BACKGROUND_TRANSITION_EVENTS";
            // The broadcast is limited to receivers holding the package's background transition
            // permission.
            getContext().sendBroadcast(intent, permission);
        }
    }

    protected void notifyTransitionEvent(final int transitionType,
                                         final Location triggeringLocation,
                                         final String transitionTypeMessage,
                                         final ArrayList<String> triggeringGeofenceIds) {
        // Same routing as notifyTransitionError; the geofence id list and location travel as
        // intent extras for background receivers.
        if (inForeground.get()) {
            for (final ForegroundTransitionEventListener listener : foregroundListeners) {
                if (listener == null) {
                    continue;
                }
                listener.onTransitionEvent(transitionType, triggeringLocation, transitionTypeMessage, triggeringGeofenceIds);
            }
        } else if (backgroundReceiversValid.get()) {
            Intent intent = new Intent(ACTION_TRANSITION_EVENT);
            intent.putExtra(GeofenceUtils.EXTRA_TRANSITION_TYPE, transitionType);
            intent.putExtra(GeofenceUtils.EXTRA_TRIGGERING_LOCATION, triggeringLocation);
            intent.putExtra(GeofenceUtils.EXTRA_TRANSITION_TYPE_MESSAGE, transitionTypeMessage);
            intent.putExtra(GeofenceUtils.EXTRA_GEOFENCE_IDS, triggeringGeofenceIds);

            String permission = getContext().getPackageName() + ".permission.BACKGROUND_TRANSITION_EVENTS";
            getContext().sendBroadcast(intent, permission);
        }
    }

    @Override
    protected void onCancelled(final Status status) {
        super.onCancelled(status);
        // Always yields NOT_READY: a null or other status maps to NOT_READY, and NOT_READY maps to
        // itself. For example, a cancellation passing READY still sets NOT_READY.
        final Status setStatus = (status == null || !status.equals(Status.NOT_READY)) ? Status.NOT_READY : status;
        WelsavelSdk.getLogger().d(logTag, "Geofence initialization was cancelled. Setting status to " + setStatus.name() + ".");
        this.status.set(setStatus);

        // Only logged; a manifest failure in onPreExecute is one path that leads here.
        if (!manifestValid.get()) {
            WelsavelSdk.getLogger().d(logTag, "Since your manifest is not valid, this feature is currently disabled.");
        }
    }

    @Override
    protected void onDeclareDangerousPermissions(final Set<String> permissions) {
        super.onDeclareDangerousPermissions(permissions);
        // Both location permissions are declared; hasLocationPermission accepts either once
        // granted.
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Validates the manifest and sets up the dependencies.
     *
     * @return true if everything ran properly, false otherwise.
     */
    @Override
    protected boolean onPreExecute() {
        WelsavelSdk.getLogger().d(logTag, "Current app's package name: " + getContext().getPackageName());
        List<String> errors = manifestValidator.validateManifest(getContext());
        // An empty error list means the manifest is valid. Otherwise the SDK logs or throws and
        // init stops before dataProvider and controller exist.
        manifestValid.set(errors.size() == 0);
        if (!manifestValid.get()) {
            SdkUtils.logOrThrowIllegalStateException(logTag, "You must address the following manifest issues in order to use Geofencing: \n" + TextUtils.join("\n", errors));
            return false;
        } else {
            WelsavelSdk.getLogger().d(logTag, "Manifest entries successfully validated.");
        }
        // Runs only once the manifest is valid, so the broadcast path stays off for invalid
        // manifests.
        updateBackgroundEventPermission();
        WelsavelSdk.getLogger().d(logTag, "User has BG Transition Event Receiver? " + (backgroundReceiversValid.get() ? "Yes" : "No"));

        // Defaults are created only when nothing was assigned earlier, so package code can supply
        // its own provider or controller.
        if (dataProvider == null) {
            dataProvider = new DefaultGeofenceDataProvider();
        }
        if (controller == null) {
            controller = new DefaultGeofencesController();
        }
        // Set the dependencies
        dataProvider.injectDependencies(this);
        controller.injectDependencies(this);

        // Check Google Play Services availability whenever an activity resumes and show the error dialog if needed.
        getSdk().getActivityLifecycleCallbackHelper().registerActivityCallbacks(new PlayServicesErrorCallbacks(this, apiAvailability));
        return true;
    }

    @Override
    public void onRequestPermissionsResult(final SdkPermissionsRegistrar registrar) {
        super.onRequestPermissionsResult(registrar);
        // A permission result may let an error status move to READY.
        recheckPermissions();
    }

    /**
     * Registers a listener notified of transitions while the app is in the foreground.
     */
    public void registerTransitionEventListener(final ForegroundTransitionEventListener listener) {
        // Listeners are held strongly until unregisterTransitionEventListener removes them.
        foregroundListeners.add(listener);
    }

    protected boolean servicesConnected() {
        // Check that Google Play services is available
        final int resultCode = apiAvailability.isGooglePlayServicesAvailable(getContext());
        if (resultCode == ConnectionResult.SUCCESS) {
            WelsavelSdk.getLogger().d(logTag, "Location Services is available");
            return true;
        } else {
            WelsavelSdk.getLogger().d(logTag, "Location Services is NOT available");
            return false;
        }
    }

    public void setResultCode(final int requestCode) {
        // Passes 0, which is Activity.RESULT_CANCELED, so this overload never triggers
        // recheckPermissions even for the Play Services request code.
        setResultCode(0, requestCode);
    }

    public void setResultCode(final int resultCode, final int requestCode) {
        // Every result is forwarded to the controller first, with the argument order switched to
        // request code then result code.
        controller.onHandleResultCode(requestCode, resultCode);

        // For example, RESULT_OK with request code 1024 after the resolution dialog rechecks and
        // may move the status to READY.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_RESOLVE_GOOGLE_PLAY_ERROR) {
            recheckPermissions();
        }
    }

    public void unregisterTransitionEventListener(final ForegroundTransitionEventListener listener) {
        foregroundListeners.remove(listener);
    }

    /**
     * Called synchronously from the notify methods, and only while an activity is resumed.
     */
    public interface ForegroundTransitionEventListener {
        void onTransitionError(int errorCode, String errorString);

        void onTransitionEvent(int transitionType, Location triggeringLocation, String transitionTypeMessage, ArrayList<String> triggeringGeofenceIds);
    }
}
