/*
 * Holds the plug-in's one process-wide session: client and host settings, the SDK instance, cached
 * banners, offers, transactions and payments, login credentials and listener registrations.
 * initialize checks and records the client settings, builds the SDK and runs initTask in the
 * background. initTask makes blocking fetches for configuration, banners, offers and an optional
 * saved snapshot, then marks the session ready; most public calls check isReady first. Login,
 * snapshot, account, history and offer fetches run asynchronously, update the shared caches, and
 * then tell weakly held StateListeners through notifyListeners, which posts each call to the UI
 * thread. Small values such as the stored id, snapshot data, pause time and credentials persist
 * through PreferencesStore.
 */
package com.obrito.plugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.welsavel.sdk.WelsavelSdk;
import com.welsavel.sdk.beacons.SdkBeacons;
import com.welsavel.sdk.beacons.model.SdkBeaconsEventListener;
import com.welsavel.sdk.beacons.model.SdkBeaconsOptInListener;
import com.welsavel.sdk.geofences.GeofenceManager;
import com.welsavel.sdk.utility.JsonTool;
import com.welsavel.sdk.utility.SdkEncrypter;
import com.welsavel.sdk.utility.UiThreadUtil;
import com.iovation.mobile.android.DevicePrint;
import com.obrito.plugin.model.Account;
import com.obrito.plugin.model.Gen5Account;
import com.obrito.plugin.model.Offer;
import com.obrito.plugin.model.Store;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

/**
 * Only one instance exists, created lazily by getInstance behind a private constructor. All state
 * lives on that instance except the initializing flag and sdkEnabled, which are static.
 */
public final class AppSession {

    /**
     * Static, so initialize and restartInitialization share one in-progress guard.
     * compareAndSet(false, true) lets only one caller start initTask. initTask's finally block,
     * handleInitError, or the no-change return in initialize set it back to false.
     */
    private static final AtomicBoolean    initializing = new AtomicBoolean(false);

    private static AppSession       instance = null;
    /**
     * Null means it was never set, and isSdkEnabled reports null as false. When true, banner
     * lookups go to LocalBannerStore instead of the cached banners response.
     */
    private static Boolean          sdkEnabled = null;

    /**
     * Synchronized so that two threads calling at once still get one instance. UiThreadUtil is
     * initialized just before the first instance is built.
     */
    public static synchronized AppSession getInstance() {
        if (instance == null) {
            UiThreadUtil.initialize();
            instance = new AppSession();
        }
        return instance;
    }

    /**
     * initTask starts it after the configuration fetch; startSyncManager, pauseSyncManager and
     * resumeSyncManager forward to it.
     */
    private final SessionTimer syncManager = new SessionTimer();
    /**
     * Atomic guard for fetchOffersWith. Unlike the plain booleans below, it rejects an overlapping
     * call even when that call has a callback, and that callback is then never called.
     */
    private final AtomicBoolean offersFetching = new AtomicBoolean(false);
    private final AtomicBoolean enabled = new AtomicBoolean(true);
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Atomic guard for fetchPaymentHistoryWith, with the same callback-independent rule as
     * offersFetching.
     */
    private final AtomicBoolean paymentFetching = new AtomicBoolean(false);

    /**
     * Overlap guards for fetchAccountWith, fetchTransactionHistory and fetchSnapshot. Each is set
     * before its request and cleared in that request's callbacks, and is checked only when the
     * caller passes no callback.
     */
    private boolean accountFetching;
    private boolean transactionFetching;
    private boolean snapshotFetching;

    private Context appContext;
    private String clientKey;
    private String hostUrl;
    /**
     * -1 marks that no client is configured. resetIfChanged, restartInitialization and
     * handleInitError all rely on this value.
     */
    private int clientId = -1;
    private String clientName;

    private WelsavelSdk sdk;
    private Gson gson;
    /**
     * The raw banners response and the position_name groups that loadBanners builds from it. Both
     * are swapped together under bannerLock, so readers see a matching pair.
     */
    private JsonObject bannersResponse;
    private JsonObject bannerGroups;

    /**
     * Replaced with a fresh AccountSession on each initialize or restartInitialization, and nulled
     * by clearSessionState. Many methods dereference it with no null check, so they assume
     * initialize has run.
     */
    private AccountSession sessionState;
    private TransactionHistoryAccount session;
    /**
     * JSON text of the fs_auth object from the last successful applyFsAuth. It is guarded by
     * fsAuthLock and persisted by saveFsAuth.
     */
    private String fsAuth = null;
    private AlertSettings deviceSession = null;
    private String profileId = null;

    /**
     * 15 minutes, which is 900000 ms.
     */
    private long sessionTimeoutMillis = TimeUnit.MINUTES.toMillis(15L);
    /**
     * Field initializers run in declaration order, so sessionTimeoutMillis is already set here.
     * 900000 − 30000 gives 870000 ms (14.5 minutes), the pause length beyond which
     * checkResumeTimeout logs out.
     */
    private long pauseTimeoutMillis = this.sessionTimeoutMillis - TimeUnit.SECONDS.toMillis(30L);

    /**
     * Filled by parseTransactionHistory, which also uses this list as the lock for its own
     * updates; getTransactions hands out this same list.
     */
    private final List<JsonFieldReader> transactions;
    private String transactionMessage;
    private JsonArray transactionFilters;

    private final List<PaymentEntry> payments;
    private String paymentMessage;

    /**
     * Listeners are held weakly, so a listener the caller does not keep strongly reachable is
     * dropped silently. Cleared entries are skipped on notify and pruned in addListener.
     */
    private final List<WeakReference<StateListener>> listeners
            = new ArrayList<>();
    private final Object accountLock = new Object();
    private final Object bannerLock = new Object();
    private final Object fsAuthLock = new Object();
    private final Object prefillLock = new Object();

    /**
     * The offer and store caches come in two pairs. storeOffers and storeMap hold the results of a
     * search that uses the device location; productOffers and productStoreMap hold the results of
     * the fallback search at coordinates 0,0. getOffersList and getStoreMap use the first pair
     * whenever it is non-empty. The maps are TreeMaps keyed by store id, so they iterate in
     * ascending id order.
     */
    private final List<Offer> storeOffers = new ArrayList<>();
    private final Map<Long,Store> storeMap = new TreeMap<>();
    private final List<Offer> productOffers = new ArrayList<>();
    private final Map<Long,Store> productStoreMap = new TreeMap<>();

    private PaymentDetails tracker;
    private ValidationState featureSet;

    private String cardArtLabel;
    private String accountType;
    private ApplyPreFillData prefillData;

    // pending push notification action, run once the cipher is ready
    private Runnable pushNotificationAction;

    /**
     * Runs the blocking start-up sequence once initialize or restartInitialization has prepared
     * sessionState and the SDK. Steps run in order, and a throwable from any step skips the rest.
     * The finally block still marks the session initialized and fires INITIALIZE, so isReady
     * becomes true even after a partial start.
     */
    private final Runnable initTask = new Runnable() {
        @Override
        public void run() {
            try {

                // Blocks until the SDK's lite initialization completes, before any of the fetches
                // below run.
                sdk.blockAndDoLiteInitialization();
                PluginConfig.fetchConfig();
                syncManager.start();

                loadBanners();
                loadOffers();

                // restoreSnapshot is tried only when the configuration just fetched enables
                // snapshots.
                if (isBannerInitEnabled()) {
                    restoreSnapshot();
                }

                sdk.initializeFeatures();

                BeaconController.initialize();

            } catch (Throwable t) {
                Logger.error("sypi", t.getMessage());
                t.printStackTrace();
            } finally {
                // The configuration is loaded from disk only when the SDK cipher is ready; this
                // check runs even after a failure above.
                if (isCipherReady()) {
                    PluginConfig.loadFromDisk();
                }
                // initialized is set before initializing is cleared. isReady needs both, so it
                // turns true only once both are done.
                initialized.set(true);
                initializing.set(false);
                notifyListeners(StateListener.StateEvent.INITIALIZE);
            }
        }
    };

    private Set<SynchronyPlugIn.ConfigListener> configListeners;

    /**
     * A null sdkEnabled counts as disabled.
     */
    public static synchronized boolean isSdkEnabled() {
        if (sdkEnabled == null) {
            return false;
        }
        return sdkEnabled;
    }

    // this method resolves the context for any View
    public static Context getContextForView(View view) {

        // Uses the plug-in fragment's activity, and falls back to the view's own context when the
        // fragment is absent or detached. Either way the result is wrapped in the plug-in theme.
        SynchronyPlugInFragment parent = SynchronyPlugInFragment.getCurrentInstance();
        if (parent == null) {
            return wrapContext(view.getContext());
        }

        FragmentActivity activity = parent.getActivity();
        if (activity == null) {
            return wrapContext(view.getContext());
        }

        return wrapContext(activity);
    }

    // this method wraps a context in the plugin theme, for any view created to go into the plugin
    public static Context wrapContext(Context realContext) {
        // Each call makes a new wrapper. findActivity can see through it because
        // ContextThemeWrapper is a ContextWrapper.
        return new ContextThemeWrapper(realContext, R.style.sypi_BaseTheme);
    }

    // find the fragment context
    public static Context getFragmentContext() {
        SynchronyPlugInFragment parent = SynchronyPlugInFragment.getCurrentInstance();
        if (parent == null) {
            return null;                        // we are not in the plugin fragment at all
        }

        FragmentActivity activity = parent.getActivity();
        if (activity == null) {
            return null;
        }

        return wrapContext(activity);
    }

    /**
     * Finds the Activity for the Context passed in.  This will
     * support any type of context, including a wrapped context, or jumping
     * through the plug-in's fragment.
     *
     * @param context       context to search for Activity
     * @return the resolved Activity or null if none found
     */
    public static Activity findActivity(Context context) {
        // First walks the wrapper chain of the given context. Only when no Activity is found there
        // does it fall back to the current plug-in fragment's activity, which may itself be null.
        Activity activity;
        activity = unwrapActivity(context);
        if (activity != null) {
            return activity;
        }

        // did we hit this while in a plug-in fragment?
        SynchronyPlugInFragment parent = SynchronyPlugInFragment.getCurrentInstance();
        if (parent == null) {
            return null;
        }

        // did we get a new Activity from the parent?
        FragmentActivity newActivity = parent.getActivity();
        if (newActivity != null) {
            return newActivity;
        }

        return null;
    }

    /**
     * Recursively follows getBaseContext through any number of ContextWrapper layers; for example,
     * a ContextThemeWrapper around an Activity yields that Activity. A chain that ends without an
     * Activity gives null.
     */
    private static Activity unwrapActivity(Context context) {
        if (context == null) {
            return null;
        }

        if (context instanceof Activity) {
            return (Activity) context;
        }

        if (context instanceof ContextWrapper) {
            return unwrapActivity(((ContextWrapper) context).getBaseContext());
        }

        return null;
    }

    /**
     * Caches start empty, and tracker starts from an empty JSON object.
     */
    private AppSession() {
        this.gson = new Gson();
        this.configListeners = new HashSet<>();
        this.transactions = new ArrayList<>();
        this.payments = new ArrayList<>();
        this.tracker = new PaymentDetails(new JsonObject());
        this.featureSet = new ValidationState();
    }

    /**
     * Starts or restarts the session for a client. It returns quietly when another initialization
     * is running, or when the client key, host and id match the current ones. Otherwise initTask
     * runs asynchronously and the INITIALIZE event signals its end. Any throwable during set-up
     * goes to handleInitError.
     */
    void initialize(Context context, int clientId, String clientName, String clientKey,
                    String webHostArg, String beaconKey) {
        // Thrown before the try block, so it reaches the caller rather than handleInitError and
        // leaves the initializing flag untouched.
        if (context == null) {
            // block initialize with invalid Context
            throw new IllegalArgumentException("Context can not be null");
        }

        String webHost = webHostArg;

        try {
            // prevents re-init while in progress
            if (!initializing.compareAndSet(false, true)) {
                return;
            }

            // The https scheme is always prefixed, with a built-in default host when none is
            // given. resetIfChanged therefore compares hosts in this prefixed form.
            webHost = "https://" + (webHost != null ? webHost : "sypi.host.example");

            // False means nothing changed, so the flag taken above has to be released here before
            // returning.
            if (!resetIfChanged(clientKey, webHost, clientId)) {
                initializing.set(false);
                return;
            }

            // initialized is cleared before the session is replaced, so isReady stays false until
            // initTask finishes.
            initialized.set(false);
            clearSessionState();
            sessionState = new AccountSession();
            this.hostUrl = webHost;
            this.clientId = clientId;
            this.clientName = clientName;
            this.clientKey = clientKey;
            // The application context is stored rather than the one passed in. It must be set
            // before buildSdk, because getCurrentContext falls back to it when no plug-in fragment
            // is showing.
            this.appContext = context.getApplicationContext();

            DevicePrint.start(this.appContext);

            buildSdk(beaconKey);
            // initTask runs through the SDK's execute; initializing stays true until initTask's
            // finally block.
            WelsavelSdk.execute(initTask);
        } catch (Throwable t) {
            handleInitError(t);
        }
    }

    /**
     * Returns true when initialization must go ahead. On the first call, or after handleInitError
     * cleared the settings, a field is unset and it returns true without clearing anything. When
     * all are set and the key, host (ignoring case) and id match, it returns false. Any difference
     * wipes stored preferences, tears down the old SDK, controller and configuration, and sends
     * NEW_ENVIRONMENT before returning true.
     */
    private boolean resetIfChanged(String clientKey, String webHost, int clientId) {
        if (this.clientKey != null && this.hostUrl != null && this.clientId != -1) {
            if (this.clientKey.equals  (clientKey)  &&
                    this.hostUrl.equalsIgnoreCase(webHost) &&
                    this.clientId == clientId) {
                return false;           // no change so no reset
            } else {
                // change in client or host requires re-initialization
                PreferencesStore.getPreferences().edit().clear().apply();
                if (sdk != null) {
                    WelsavelSdk.removeInstance(sdk.getEnvironment());
                    PlugInController.getInstance().reset();
                    destroySdk();
                    // reset all configuration values
                    PluginConfig.clear();
                    sdk = null;
                }
                notifyListeners(StateListener.StateEvent.NEW_ENVIRONMENT);
            }
        }
        return true;
    }

    /**
     * Builds the SDK from the client settings already copied into the fields, so initialize must
     * assign those first. The app configuration fetch is turned off here (PluginConfig.fetchConfig
     * runs in initTask), permissions are handled through the plug-in, and the geofence feature is
     * added only for a non-empty beaconKey.
     */
    private void buildSdk(String beaconKey) {
        WelsavelSdk.Builder builder = new WelsavelSdk.Builder(getCurrentContext());

        // trigger initialization of internals once we have key params
        builder.hostName(hostUrl).clientKey(this.clientKey).clientName(this.clientName)
                .clientId(this.clientId);

        builder.doNotFetchAppConfig();

        builder.addConnectionConfiguration(
                HttpConfigProvider.getInstance().createConnectionConfig());

        // use the plugin permissions helper
        builder.handlePermissionsFlowManually();

        if (!TextUtils.isEmpty(beaconKey)) {
            builder.addFeature(new GeofenceManager(beaconKey));
        }

        this.sdk = builder.build();
    }

    void destroySdk() {
        if (sdk != null) {
            WelsavelSdk.removeInstance(sdk.getEnvironment());
            sdk = null;
        }
    }

    /**
     * Reruns initTask with the current settings and the existing SDK after dropping the session
     * state. It does nothing before a successful initialize, since the host settings are unset
     * until then.
     */
    void restartInitialization() {
        if (TextUtils.isEmpty(clientKey) || TextUtils.isEmpty(hostUrl) || clientId == -1) {
            // no call to initialize() yet
            return;
        }

        try {
            // prevents re-init while in progress
            if (!initializing.compareAndSet(false, true)) {
                return;
            }

            // destroy current session and get a fresh start
            initialized.set(false);
            clearSessionState();
            sessionState = new AccountSession();

            WelsavelSdk.execute(initTask);
        } catch (Throwable t) {
            handleInitError(t);
        }
    }

    /**
     * Drops per-user data held in memory and in the helper singletons; preferences are left
     * untouched. sessionState becomes null, so callers assign a new AccountSession right after.
     */
    void clearSessionState() {
        sessionState = null;

        transactions.clear();
        payments.clear();
        tracker.clear();
        featureSet.reset();
        RewardsManager.reset();
        synchronized (fsAuthLock) {
            fsAuth = null;
        }
        profileId = null;
    }

    /**
     * Clearing the host settings makes the next initialize look like a first call, so
     * resetIfChanged lets it through without wiping preferences. INITIALIZE is still sent, so
     * listeners waiting on start-up hear of the failure.
     */
    private void handleInitError(Throwable t) {
        Logger.error("sypi", t.getMessage());
        t.printStackTrace();
        clearHostConfig();
        initializing.set(false);
        notifyListeners(StateListener.StateEvent.INITIALIZE);
    }

    private void clearHostConfig() {
        this.hostUrl = null;
        this.clientId = -1;
        this.clientName = null;
        this.clientKey = null;
    }

    /**
     * The listeners lock is held only while posting. Each onStateChanged runs later on the UI
     * thread, so listener code does not run under this lock.
     */
    public void notifyListeners(final StateListener.StateEvent event) {
        synchronized (listeners) {
            for (WeakReference<StateListener> ref : listeners) {
                final StateListener listener = ref.get();
                if (listener == null) {
                    continue;
                }

                UiThreadUtil.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStateChanged(event);
                    }
                });
            }
        }
    }

    /**
     * Forwards permission results to the fragment's helper, because buildSdk told the SDK to leave
     * the permission flow to the plug-in.
     */
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        SynchronyPlugInFragment.getHelper().onPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Clears the user's state locally first and sends LOG_OUT, then tells the backend with a
     * logout request followed by a device_session request. The loading indicator shown at the
     * start is hidden when either request fails or when device_session succeeds. An exception
     * while clearing local state is printed, and the backend requests are still sent.
     */
    public void logout() {
        if (!isReady()) {
            return;
        }

        // reset the state after logging out
        try {
            PlugInController.getInstance().showLoading();
            // With a stored snapshot the user drops back to snapshot mode: account info is
            // cleared, but the state is SNAPSHOT, not LOGGED_OUT.
            if (hasSnapshot()) {
                sessionState.setAccountInfo(null);
                sessionState.setLoginState(AccountSession.LoginState.SNAPSHOT);
            } else {
                sessionState.setLoginState(AccountSession.LoginState.LOGGED_OUT);
            }

            // The reset below mirrors clearSessionState but keeps the sessionState object itself.
            sessionState.setAccount((Gen5Account) null);
            transactions.clear();
            payments.clear();
            tracker.clear();
            featureSet.reset();
            RewardsManager.reset();
            synchronized (fsAuthLock) {
                fsAuth = null;
            }
            profileId = null;
            // we need to clear all the state
            PlugInController.getInstance().clearState();
            DigitalCardController.getInstance().resumeAfterPause();

            notifyListeners(StateListener.StateEvent.LOG_OUT);

        } catch (Throwable t) {
            t.printStackTrace();
        }

        new SypiRequest("logout").executeAsync(new ResponseCallback() {
            @Override
            public void onError(Exception e) {
                PlugInController.getInstance().hideLoading();
            }

            @Override
            public void onSuccess(JsonObject response) throws IOException {
                Logger.info("logout", response.toString());

                new SypiRequest("device_session").executeAsync(new ResponseCallback() {
                    @Override
                    public void onError(Exception e) {
                        PlugInController.getInstance().hideLoading();
                    }

                    @Override
                    public void onSuccess(JsonObject response) throws IOException {
                        PlugInController.getInstance().hideLoading();
                        Logger.info("device_session", response.toString());
                    }
                });

            }
        });
    }

    /**
     * All three must hold: a retail card backend, the snapshot opt-in set, and stored snapshot
     * data.
     */
    public boolean hasSnapshot() {
        return isRetailCard() && isSnapshotOptedIn() &&
                PreferencesStore.getPreferences().getString("SnapshotData", null) != null;
    }

    /**
     * Matches backend_type exactly, ignoring case, so a retail_card_gen5 backend is not a retail
     * card here. A missing configuration gives false.
     */
    public boolean isRetailCard() {
        PluginConfig config = PluginConfig.getInstance();
        if (config == null) {
            return false;
        }
        return "retail_card".equalsIgnoreCase(config.getString("backend_type"));
    }

    public boolean isSnapshotOptedIn() {
        return PreferencesStore.getPreferences().getBoolean("SnapshotOptIn", false);
    }

    void startSyncManager() {
        syncManager.updateInteraction();
    }

    public void pauseSyncManager() {
        syncManager.updateSession();
    }

    public void resumeSyncManager() {
        syncManager.updateWebConnector();
    }

    /**
     * Saves the wall-clock time in epoch milliseconds for checkResumeTimeout. Nothing is saved
     * before the session is ready.
     */
    void recordPauseTime() {
        if (!isReady()) {
            return;
        }
        long now = new Date().getTime();
        PreferencesStore.edit().putLong("PausedTime", now).apply();
    }

    /**
     * This method checks to see if the Sdk has been initialized and is not
     * currently initializing.
     *
     * @return can use the {@link com.obrito.plugin.SynchronyPlugIn}
     */
    public boolean isReady() {
        return initialized.get() && !initializing.get();
    }

    // log out if the plug-in was paused too long
    void checkResumeTimeout() {

        if (!isReady()) {
            return;
        }

        // no timeout processing outside the plug-in, without a session, or without a cipher
        if (getCurrentActivity() == null || sessionState == null || !isCipherReady()) {
            return;
        }

        // 0 is the default and means no pause was recorded.
        long paused = PreferencesStore.getPreferences().getLong("PausedTime", 0);

        if (paused != 0) {
            long now = new Date().getTime();

            // For example, a pause recorded at 1000000 and a resume at 1900000 give 900000 ms,
            // more than 870000, so the user is logged out. A resume at 1800000 gives a gap of
            // 800000, which keeps the session.
            if (now - paused > pauseTimeoutMillis) {
                logout();
            }

            // The pause time is removed whether or not it expired, so each recorded pause is
            // checked once.
            PreferencesStore.edit().remove("PausedTime").apply();
        }
    }

    // get current plugin activity, if any
    public static Activity getCurrentActivity() {
        SynchronyPlugInFragment parent = SynchronyPlugInFragment.getCurrentInstance();
        if (parent == null) {
            return null;
        }
        return parent.getActivity();
    }

    /**
     * Any throwable counts as not ready, including the one raised when sdk is null before
     * initialize or after destroySdk.
     */
    private boolean isCipherReady() {
        try {
            SdkEncrypter encrypter = sdk.getEncrypter();
            return encrypter != null && encrypter.isCipherInitialized();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * This method takes a String, and returns its encrypted form.
     *
     * @param value     string to encrypt
     * @return encrypted form, or null.
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     */
    public String encryptValue(String value)
            throws BadPaddingException, IllegalBlockSizeException {
        // Returns null without encrypting when the cipher is not ready or the value is null or
        // empty. Crypto exceptions from the encrypter reach the caller.
        String store = null;
        if (isCipherReady() && !TextUtils.isEmpty(value)) {
            store = sdk.getEncrypter().getEncodedString(value);
        }
        return store;
    }

    /**
     * This method returns either the stored id, or encrypts the given String
     * and stores the result to support {@link #getStoredId()}.
     *
     * @param value string value to encrypt
     * @return encrypted form or the stored id
     */
    public String getUserIdentifier(boolean isStored, String value)
            throws BadPaddingException, IllegalBlockSizeException {

        String userId;

        if (isStored) {
            userId = getStoredId();
        } else {
            // A fresh value is encrypted and then stored, replacing the previous id. A null result
            // from encryptValue removes the stored id instead.
            userId = encryptValue(value);
            // The new id is compared with the old stored one before storeId overwrites it. A
            // different user invalidates the snapshot, so both the opt-in and the snapshot data
            // are cleared.
            if (hasSnapshot()) {
                // old snapshot needs to be reset
                if (!CommonUtils.equalsNonEmpty(userId, getStoredId())) {
                    setSnapshotOptIn(null);
                    clearSnapshot();
                }
            }
            storeId(userId);
        }

        return userId;
    }

    /**
     * Serves up the id that was last saved for the Transaction History and/or
     * Snapshot usage.
     *
     * @return saved id
     */
    public String getStoredId() {
        // Undoes storeId's substitution by turning each '@' back into a newline.
        String stored = PreferencesStore.getString("Id", null);
        return stored != null ? stored.replace('@', '\n') : null;
    }

    // store the id for later retrieval
    @SuppressLint("ApplySharedPref")
    public void storeId(String userId) {
        // now store as-is
        if (!TextUtils.isEmpty(userId)) {
            // Newlines are stored as '@', and getStoredId reverses this. commit writes
            // synchronously, so the id is on disk before the call returns.
            String store = userId.replace('\n', '@');
            PreferencesStore.edit().putString("Id", store).commit();
        } else {
            PreferencesStore.edit().remove("Id").commit();
        }
    }

    /**
     * Returns the stored, masked user id or null if it was never stored.
     *
     * @return stored, masked user id
     */
    public String getStoredUserId() {
        return PreferencesStore.getPreferences().getString("UserId", null);
    }

    @SuppressLint("ApplySharedPref")
    public void storeMaskedUserId(String userId) {
        // Keeps the first four characters, or the whole id when it is shorter, then adds one '*'
        // for each character past the fourth. For example, abcdefg (7 characters) is stored as
        // abcd***, and abc stays abc.
        int endIndex = maskLength(userId);
        String mask = userId.substring(0, endIndex);
        for (int i = 4; i < userId.length(); ++i) {
            mask += "*";
        }
        PreferencesStore.edit().putString("UserId", mask).commit();
    }

    private int maskLength(String userId) {
        return userId.length() < 4? userId.length() : 4;
    }

    @SuppressLint("ApplySharedPref")
    public void clearUserId() {
        PreferencesStore.edit().remove("UserId").commit();
    }

    /**
     * This method sets the internal state for snapshot opt-in or opt-out.
     * Calling with `null` clears the state.  Opting in requests a new snapshot,
     * opting out deletes the stored snapshot data.
     *
     * @param optIn `null` for clear, `true` for opt-in, or `false` for opt-out.
     */
    public void setSnapshotOptIn(Boolean optIn) {
        // Null only removes the opt-in key and returns; stored snapshot data is left alone.
        if (optIn == null) {
            PreferencesStore.edit().remove("SnapshotOptIn").commit();
            return;
        } else {
            PreferencesStore.edit().putBoolean("SnapshotOptIn", optIn).commit();
        }
        // Opting in asks the backend for a new snapshot, and opting out deletes the stored one.
        if (optIn) {
            addSnapshot();
        } else {
            clearSnapshot();
        }
    }

    boolean isSnapshotMode() {
        return sessionState.getLoginState() == AccountSession.LoginState.SNAPSHOT;
    }

    /** inform backend of snapshot state changes */
    void addSnapshot() {
        // Only retail card backends with the opt-in set request a snapshot. The loading indicator
        // is hidden on both outcomes. A response with cookie_data has that array stored as JSON
        // text under SnapshotData; a response without it goes to handleAccountFailure.
        if (!isRetailCard()) {
            return;
        }
        if (!isSnapshotOptedIn()) {
            return;
        }
        SypiRequest addSnapshot = new SypiRequest("add_snapshot");
        PlugInController.getInstance().showLoading();
        addSnapshot.executeAsync(new ResponseCallback() {
            @Override
            public void onError(Exception e) {
                PlugInController.getInstance().hideLoading();
                e.printStackTrace();
            }

            @Override
            public void onSuccess(JsonObject response) throws IOException {
                PlugInController.getInstance().hideLoading();
                JsonArray cookieData = JsonTool.getJsonArray(response, "cookie_data");
                if (cookieData != null) {
                    String data = cookieData.toString();
                    PreferencesStore.edit().putString("SnapshotData", data).commit();
                } else {
                    handleAccountFailure();
                }
            }
        });
    }

    /** remove snapshot data */
    public void clearSnapshot() {
        PreferencesStore.edit().remove("SnapshotData").commit();
    }

    /**
     * Builds a fetch_snapshot request that runs without login. It carries the stored cookie_data
     * array, parsed back from its JSON text, when that data exists; otherwise the request is sent
     * without it.
     */
    public SypiRequest buildFetchSnapshotRequest() {
        SypiRequest fetch = new SypiRequest("fetch_snapshot");
        fetch.useAccountSession();
        fetch.setRequiresLogin(false);
        String snapshotData =
                PreferencesStore.getPreferences().getString("SnapshotData", null);
        if (snapshotData != null) {
            fetch.addElement("cookie_data",
                    gson.fromJson(snapshotData, JsonArray.class));
        }
        return fetch;
    }

    /**
     * This method will perform the Snapshot fetch to gather all current account
     * transactions and user data.  Optionally, a callback can be used to process
     * the response.
     *
     * @param callback      optional callback for the {@link JsonObject}
     */
    public void fetchSnapshot(final ResponseCallback callback) {
        // The overlap guard applies only when there is no callback; calls with a callback always
        // send a request.
        if (snapshotFetching && callback == null) {
            return; // disallow overlaps
        }

        SypiRequest fetch = buildFetchSnapshotRequest();
        if (fetch == null) {
            if (callback != null) {
                callback.onError(new IOException("Not yet logged in"));
            }
            return;
        }

        // snapshotFetching is cleared in both callbacks: before the caller's success callback
        // runs, but after its error callback.
        snapshotFetching = true;
        PlugInController.getInstance().showLoading();
        fetch.executeAsync(new ResponseCallback() {
            @Override
            public void onError(Exception e) {
                if (callback != null) {
                    callback.onError(e);
                }
                snapshotFetching = false;
                PlugInController.getInstance().hideLoading();
                e.printStackTrace();
            }

            @Override
            public void onSuccess(JsonObject response) throws IOException {
                snapshotFetching = false;
                PlugInController.getInstance().hideLoading();
                Logger.info("fetch_snapshot", response.toString());
                // The response updates the session before the caller sees it. ACCOUNT_INFO is sent
                // only when no callback was given, since the callback takes its place.
                applySnapshotResponse(response);

                if (callback != null) {
                    callback.onSuccess(response);
                } else {
                    notifyListeners(StateListener.StateEvent.ACCOUNT_INFO);
                }
            }
        });
    }

    /**
     * Applies a fetch_snapshot response. On success it sets the transaction-history account, the
     * account info and the SNAPSHOT state. On failure it sets LOGGED_OUT and clears the
     * transaction-history account. Returns whether the response reported success.
     */
    public boolean applySnapshotResponse(JsonObject response) {
        boolean success;

        // try to set the transaction history session...
        TransactionHistoryAccount txAccount;
        if (JsonTool.getBoolean(response, "success", false)) {
            // snapshot worked, and we have an account
            txAccount = new TransactionHistoryAccount(response);
            sessionState.setAccountInfo(response);
            sessionState.updateAccountInfo(response);
            sessionState.setLoginState(AccountSession.LoginState.SNAPSHOT);
            success = true;
        } else {
            // we cannot get the account
            sessionState.setLoginState(AccountSession.LoginState.LOGGED_OUT);
            txAccount = null;       // no valid account for fetching
            success = false;
        }
        setSession(txAccount);
        return success;
    }

    void fetchAccount() {
        fetchAccountWith(null);
    }

    /**
     * Follows the same callback-or-flag rule as fetchSnapshot. A response without success true
     * reaches the callback as an IOException and sends no event, while a transport error also runs
     * handleAccountFailure. On success the account info is merged in; then the callback gets the
     * response or, without one, ACCOUNT_INFO is sent.
     */
    void fetchAccountWith(final ResponseCallback callback) {
        // if we have a callback it's done in sequence, if not use flag to prevent overlap
        if (accountFetching && callback == null) {
            return;
        }

        // call account
        SypiRequest afrq = new SypiRequest("account_fetch");
        afrq.useAccountSession();
        // accountID is sent only for backends that are neither retail_card nor retail_card_gen5.
        if (!isRetailCard() && !isGen5()) {
            afrq.addElement("accountID", sessionState.getAccountId());
        }

        accountFetching = true;
        PlugInController.getInstance().showLoading();
        afrq.executeAsync(new ResponseCallback() {
            @Override
            public void handleError(Exception e) {
                accountFetching = false;
                PlugInController.getInstance().hideLoading();
                handleAccountFailure();
                Logger.error("sypi", "Account fetch failed");
                e.printStackTrace();

                if (callback != null) {
                    callback.onError(e);
                }
            }

            @Override
            public void handleResponse(JsonObject response) {
                accountFetching = false;
                PlugInController.getInstance().hideLoading();
                Logger.info("account_fetch", response.toString());

                if (!JsonTool.getBoolean(response, "success", false)) {
                    Logger.error("sypi", "Account fetch failed");
                    if (callback != null) {
                        callback.onError(new IOException("Account fetch failed"));
                    }
                    return;
                }

                sessionState.updateAccountInfo(response);

                if (callback != null) {
                    try {
                        // An IOException from the caller's callback is printed and not passed on.
                        callback.onSuccess(response);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    notifyListeners(StateListener.StateEvent.ACCOUNT_INFO);
                }
            }
        });
    }

    /**
     * True only when a configuration is loaded and it enables snapshots.
     */
    public boolean isBannerInitEnabled() {
        PluginConfig config = PluginConfig.getInstance();
        return config != null && config.isSnapshotEnabled();
    }

    /**
     * Matches backend_type retail_card_gen5 exactly, ignoring case.
     */
    public boolean isGen5() {
        return PluginConfig.getInstance().getString("backend_type")
                .equalsIgnoreCase("retail_card_gen5");
    }

    /**
     * Payment solutions backends take a payment in one step: step 1 answers with the
     * confirmation.
     */
    public boolean isDirectPaymentEnabled() {
        return isPaymentSolutions();
    }

    /**
     * Gen5 backends identify payment sources by their bank id throughout.
     */
    public boolean usesBankAccountIds() {
        return isGen5();
    }

    /**
     * Matches backend_type payment_solutions exactly, ignoring case; isDirectPaymentEnabled
     * answers from this.
     */
    public boolean isPaymentSolutions() {
        return PluginConfig.getInstance().getString("backend_type")
                .equalsIgnoreCase("payment_solutions");
    }

    /**
     * Fetches a transaction history of the requested period.
     *
     * @param period period to request
     * @param callback optional completion callback
     */
    public void fetchTransactionHistory(String period, final ResponseCallback callback) {
        if (transactionFetching && callback == null) {
            return; // disallow overlaps
        }

        // The cached list is emptied before sending, so getTransactions returns an empty list
        // while the request runs.
        synchronized (transactions) {
            transactions.clear();
        }

        // call transaction_history
        SypiRequest thrq = new SypiRequest("transaction_history");
        thrq.useAccountSession();
        thrq.addElement("accountID", sessionState.getAccountId());
        thrq.addElement("transactions_period", period);

        transactionFetching = true;
        PlugInController.getInstance().showLoading();
        thrq.executeAsync(new ResponseCallback() {
            @Override
            public void handleError(Exception e) {
                transactionFetching = false;
                PlugInController.getInstance().hideLoading();
                e.printStackTrace();
                if (callback != null) {
                    callback.onError(e);
                }
            }

            @Override
            public void handleResponse(JsonObject response) {
                transactionFetching = false;
                PlugInController.getInstance().hideLoading();
                Logger.info("transaction_history", response.toString());

                parseTransactionHistory(response);

                if (callback != null) {
                    try {
                        callback.onSuccess(response);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Unlike the account fetch, TRANSACTION_HISTORY is sent whether or not a callback
                // was given.
                notifyListeners(StateListener.StateEvent.TRANSACTION_HISTORY);

            }
        });
    }

    /**
     * Rebuilds the cache under the list's lock. The message falls back to the
     * sypi_transactions_none string when user_message is absent. On success, only JSON objects
     * from requested_history are appended and other entries are skipped, and the filters are taken
     * as they are. On failure, the list and filters are cleared. Because it appends, callers must
     * clear the list first.
     */
    private void parseTransactionHistory(JsonObject response) {

        synchronized (transactions) {

            transactionMessage = CommonUtils.getStringOrDefault(response, "user_message",
                    R.string.sypi_transactions_none);

            if (JsonTool.getBoolean(response, "success", false)) {
                JsonArray array = JsonTool.getJsonArray(response, "requested_history");
                if (array != null && array.size() > 0) {
                    for (JsonElement arrayItem : array) {
                        if (arrayItem.isJsonObject()) {
                            JsonObject object = (JsonObject) arrayItem;
                            transactions.add(new JsonFieldReader(object));
                        }
                    }
                }
                // and trap out filters
                transactionFilters = JsonTool.getJsonArray(response, "filters");
            } else {
                // clear in-memory copy on error
                transactions.clear();
                transactionFilters = null;
            }
        }
    }

    public void fetchPaymentHistory() {
        fetchPaymentHistoryWith(null);
    }

    public void fetchPaymentHistoryWith(final ResponseCallback callback) {
        // This guard applies with or without a callback: a call made while a fetch is running
        // returns at once, and its callback is not called.
        if (!paymentFetching.compareAndSet(false, true)) {
            return; // disallow overlaps
        }

        synchronized (payments) {
            payments.clear();
            paymentMessage = null;
        }

        // call payment_history
        SypiRequest phrq = new SypiRequest("payment_history");
        phrq.useAccountSession();
        phrq.addElement("accountID", sessionState.getAccountId());

        PlugInController.getInstance().showLoading();
        phrq.executeAsync(new ResponseCallback() {
            @Override
            public void handleError(Exception e) {
                paymentFetching.set(false);
                PlugInController.getInstance().hideLoading();
                e.printStackTrace();
                if (callback != null) {
                    callback.onError(e);
                }
            }

            @Override
            public void handleResponse(JsonObject response) {
                paymentFetching.set(false);
                PlugInController.getInstance().hideLoading();
                Logger.info("payment_history", response.toString());

                parsePaymentHistory(response);

                if (callback != null) {
                    try {
                        callback.onSuccess(response);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                notifyListeners(StateListener.StateEvent.PAYMENT);
            }
        });
    }

    /**
     * A successful response appends entries, so the caller must clear payments first, as
     * fetchPaymentHistoryWith and refreshAll do. The message is read from every response,
     * successful or not.
     */
    private void parsePaymentHistory(JsonObject response) {
        synchronized (payments) {
            if (JsonTool.getBoolean(response, "success", false)) {
                payments.addAll(PaymentEntry.parseHistory(response));
            } else {
                payments.clear();
            }
            paymentMessage = PaymentEntry.getErrorMessage(response);
        }
    }

    public Context getAppContext() {
        return appContext;
    }

    /**
     * This method returns the current Context (Activity) we are dealing with
     * inside the plug-in.  It is useful for constructing intents.
     *
     * @return current Activity or if not in fragment the application context
     */
    public Context getCurrentContext() {
        // Gives the fragment's activity when the plug-in is showing and attached. Otherwise it
        // gives the stored application context, which is null until initialize or setAppContext
        // has set it.
        SynchronyPlugInFragment plugInFragment = SynchronyPlugInFragment.getCurrentInstance();
        Context activity = plugInFragment != null ? plugInFragment.getActivity() : null;
        return activity != null ? activity : appContext;
    }

    /**
     * A null argument is ignored, and only the application context of the argument is kept.
     */
    public void setAppContext(Context appContext) {
        if (appContext != null) {
            this.appContext = appContext.getApplicationContext();
        }
    }

    /**
     * Like encryptValue, but it returns null instead of throwing on crypto errors, and it does not
     * check for an empty value.
     */
    String encryptQuietly(String value) {
        if (!isCipherReady()) {
            return null;
        }

        String encrypted = null;
        try {
            encrypted = sdk.getEncrypter().getEncodedString(value);
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        }

        return encrypted;
    }

    public JsonObject getBannerGroups() {
        return bannerGroups;
    }

    /**
     * Both markers update the login state and then send LOGIN_UPDATED.
     */
    public void markChallenge() {
        sessionState.setLoginState(AccountSession.LoginState.CHALLENGE);
        notifyListeners(StateListener.StateEvent.LOGIN_UPDATED);
    }

    public void markLoggedIn() {
        sessionState.setLoginState(AccountSession.LoginState.LOGGED_IN);
        notifyListeners(StateListener.StateEvent.LOGIN_UPDATED);
    }

    /**
     * Applies a successful login: profile, account data, and the logged-in state.
     */
    public void updateFromLogin(JsonObject response) {
        // The profile is applied first, so the account type, card art label and profile id are set
        // before listeners get LOGIN_UPDATED from markLoggedIn.
        applyProfile(response);
        sessionState.updateAccountInfo(response);
        sessionState.setEnabled(true);
        markLoggedIn();
    }

    /**
     * A login that brought no session token or profile id; account details and alerts cannot be
     * fetched for it.
     */
    public boolean isRestrictedLogin() {
        // Credentials need both a non-empty fs_auth and a non-empty profile id, so a login missing
        // either one is restricted.
        return !hasCredentials();
    }

    public void applyRestrictedLogin() {
        sessionState.setEnabled(false);
    }

    /**
     * True while login has not brought the account itself.
     */
    public boolean needsAccountDetails() {
        // Null sessionState would throw here, so this is meant for use after initialize.
        return sessionState.getAccount() == null;
    }

    /**
     * False before initialize and whenever the session is not logged in.
     */
    public boolean hasSession() {
        return sessionState != null && sessionState.isLoggedIn();
    }

    /**
     * Get current account information.  If `useCache` is set, the cached account
     * is returned.  Otherwise, if a session is active, the account is refreshed
     * from the remote server.
     *
     * @param callback  block for handling result
     * @param useCache      if `true` returns the cached account without a request
     */
    public void getAccount(final SynchronyPlugIn.AccountCallback callback, boolean useCache) {
        // Checks run in order: the session is ready, then a configuration is present with the
        // account API enabled. Each failure reaches the callback as an IOException. With useCache,
        // the Gen5 account is preferred over the raw account info, and success with null means
        // nothing is cached. Without useCache, a fresh fetch is made only for a logged-in session.
        if (!isReady()) {
            callback.onFailure(new IOException("You must initialize the Card Plugin first"));
            return;
        }

        PluginConfig config = PluginConfig.getInstance();
        if (config == null || !config.isApiAccountEnabled()) {
            callback.onFailure(new IOException("Account Api disabled"));
            Logger.info("SyPI", "Account Api disabled");
            return;
        }

        Gen5Account g5Account = sessionState.getAccount();
        JsonObject account = sessionState.getAccountInfo();

        // handle cached case
        if (useCache) {
            if (g5Account != null) {
                callback.onSuccess(new Account(g5Account));
            } else if (account != null) {
                callback.onSuccess(new Account(account));
            } else {
                callback.onSuccess(null);
            }
            return;
        }

        if (hasSession()) {
            fetchAccountWith(new ResponseCallback() {
                @Override
                public void onError(Exception exception) {
                    callback.onFailure(exception);
                }

                @Override
                public void onSuccess(JsonObject response) throws IOException {
                    callback.onSuccess(new Account(response));
                }
            });
        } else {
            callback.onFailure(new IOException("Not logged in"));
        }
    }

    /**
     * This method gets the current Snapshot account if it is available.  When the
     * `useCache` flag is set, it will return the active snapshot or `null` in the
     * case where there is no snapshot.  Otherwise a new snapshot is requested.
     *
     * @param callback block for handling the result
     * @param useCache      if `true` returns the cached snapshot without a request
     */
    public void getSnapshot(final SynchronyPlugIn.SnapshotCallback callback, boolean useCache) {
        // Uses the same readiness and configuration checks as getAccount. Unlike getAccount, an
        // uncached request does not need a logged-in session. Cached account info is parsed with
        // Account.parseSnapshotData, and success with null means none is cached.
        if (!isReady()) {
            callback.onFailure(new IOException("You must initialize the Card Plugin first"));
            return;
        }

        PluginConfig config = PluginConfig.getInstance();
        if (config == null || !config.isApiSnapshotEnabled()) {
            callback.onFailure(new IOException("Snapshot Api disabled"));
            Logger.info("SyPI", "Snapshot Api disabled");
            return;
        }

        JsonObject response = sessionState.getAccountInfo();

        // handle cached case
        if (useCache) {
            if (response != null) {
                callback.onSuccess(Account.parseSnapshotData(response));
            } else {
                callback.onSuccess(null);
            }
            return;
        }

        fetchSnapshot(new ResponseCallback() {
            @Override
            public void onError(Exception exception) {
                callback.onFailure(exception);
            }

            @Override
            public void onSuccess(JsonObject response) throws IOException {
                callback.onSuccess(Account.parseSnapshotData(response));
            }
        });
    }

    /**
     * This method gets the offers.  When `useCache` is set, the cached offers are
     * returned, otherwise they are refreshed from the remote server first.
     *
     * @param callback block for handling the result
     * @param useCache      if `true` returns the cached offers without a request
     */
    public void getOffers(final SynchronyPlugIn.OffersCallback callback, boolean useCache) {
        if (!isReady()) {
            callback.onFailure(new IOException("You must initialize the Card Plugin first"));
            return;
        }

        PluginConfig config = PluginConfig.getInstance();
        if (config == null || !config.isApiOffersEnabled()) {
            callback.onFailure(new IOException("Offers Api disabled"));
            Logger.info("SyPI", "Offers Api disabled");
            return;
        }

        // An uncached request goes through fetchOffers. If an offers fetch is already running,
        // that call returns without calling back, so this callback is then never called.
        if (useCache) {
            deliverOffers(callback);
        } else {
            fetchOffers(new ResponseCallback() {
                @Override
                public void onError(Exception exception) {
                    callback.onFailure(exception);
                }

                @Override
                public void onSuccess(JsonObject response) throws IOException {
                    deliverOffers(callback);
                }
            });
        }
    }

    /**
     * Both values are fresh copies taken at delivery time.
     */
    private void deliverOffers(SynchronyPlugIn.OffersCallback callback) {
        callback.onSuccess(getOffersList(), getStoreMap());
    }

    public void fetchOffers(final ResponseCallback callback) {
        fetchOffersWith(callback, false);
    }

    /**
     * When quiet is true, the loading indicator is neither shown nor hidden. Without a callback, a
     * successful fetch sends OFFERS instead.
     */
    public void fetchOffersWith(final ResponseCallback callback, final boolean quiet) {
        if (!offersFetching.compareAndSet(false, true)) {
            return; // disallow overlaps
        }

        SypiRequest search = buildOffersRequest();

        if (!quiet) {
            PlugInController.getInstance().showLoading();
        }
        search.executeAsync(new ResponseCallback() {
            @Override
            public void onError(Exception e) {
                offersFetching.set(false);
                if (!quiet) {
                    PlugInController.getInstance().hideLoading();
                }

                e.printStackTrace();
                if (callback != null) {
                    callback.onError(e);
                }
            }

            @Override
            public void onSuccess(JsonObject response) throws IOException {
                offersFetching.set(false);
                if (!quiet) {
                    PlugInController.getInstance().hideLoading();
                }

                parseOffers(response);

                if (callback != null) {
                    callback.onSuccess(response);
                } else {
                    notifyListeners(StateListener.StateEvent.OFFERS);
                }
            }
        });
    }

    /**
     * Stores replace storeMap and products replace storeOffers. An absent or empty array leaves
     * the matching cache as it was.
     */
    private void parseOffers(JsonObject response) {
        JsonArray stores = JsonTool.getJsonArray(response, "stores");
        JsonArray array = JsonTool.getJsonArray(response, "products");
        cacheStores(stores);
        cacheProducts(array);
    }

    /**
     * Returns a new list on each call. Store offers win whenever there are any; product offers
     * from the 0,0 fallback search are used only when none exist.
     */
    public List<Offer> getOffersList() {
        List<Offer> listing = new ArrayList<>();
        // use eligible store offers by preference
        synchronized (storeOffers) {
            if (!storeOffers.isEmpty()) {
                listing.addAll(this.storeOffers);
                return listing;
            }
        }
        // if no store offers, fall back to search by product if any
        synchronized (productOffers) {
            listing.addAll(this.productOffers);
        }
        return listing;
    }

    /**
     * Same rule as getOffersList: a new map holding the stores when any exist, otherwise the
     * fallback stores.
     */
    public Map<Long,Store> getStoreMap() {
        Map<Long,Store> storeMap = new TreeMap<>();
        synchronized (this.storeMap) {
            if (!this.storeMap.isEmpty()) {
                storeMap.putAll(this.storeMap);
                return storeMap;
            }
        }
        synchronized (productStoreMap) {
            storeMap.putAll(this.productStoreMap);
        }
        return storeMap;
    }

    /**
     * Asks the search endpoint for the listed offer and store fields. The query is the client id
     * with _perk appended, for example 42_perk for client 42. max_dist comes from the loaded
     * configuration, or from the default when none is loaded.
     */
    private SypiRequest buildOffersRequest() {
        JsonArray retailOfferFields = new JsonArray();
        retailOfferFields.add(new JsonPrimitive("name"));
        retailOfferFields.add(new JsonPrimitive("sku"));
        retailOfferFields.add(new JsonPrimitive("retailerproductid"));
        retailOfferFields.add(new JsonPrimitive("short_descr"));
        retailOfferFields.add(new JsonPrimitive("long_descr"));
        retailOfferFields.add(new JsonPrimitive("supplemental_data"));
        retailOfferFields.add(new JsonPrimitive("image_url"));

        JsonArray storeOfferFields = new JsonArray();
        storeOfferFields.add(new JsonPrimitive("store_phone"));
        storeOfferFields.add(new JsonPrimitive("store_hours"));
        storeOfferFields.add(new JsonPrimitive("store_map"));
        storeOfferFields.add(new JsonPrimitive("store_city"));
        storeOfferFields.add(new JsonPrimitive("store_state"));
        storeOfferFields.add(new JsonPrimitive("store_street_addr"));
        storeOfferFields.add(new JsonPrimitive("store_latitude"));
        storeOfferFields.add(new JsonPrimitive("store_longitude"));
        storeOfferFields.add(new JsonPrimitive("store_zipcode"));
        storeOfferFields.add(new JsonPrimitive("store_message"));
        storeOfferFields.add(new JsonPrimitive("store_name"));
        storeOfferFields.add(new JsonPrimitive("store_subname"));
        storeOfferFields.add(new JsonPrimitive("store_retailerid"));
        storeOfferFields.add(new JsonPrimitive("store_supplemental"));

        SypiRequest search = new SypiRequest("search");
        search.addElement("query", getClientId() + "_perk");

        search.addElement("ri_fields", retailOfferFields);
        search.addElement("store_fields", storeOfferFields);
        search.addElement("features", 0);
        search.addElement("image_sizes", 0);

        if (PluginConfig.isLoaded()) {
            search.addElement("max_dist", PluginConfig.getInstance().getOffersMaxDistance());
        } else {
            search.addElement("max_dist", PluginConfig.defaultMaxDistance);
        }

        // Only the first page is requested: offset 0 with 100 results per page.
        int offerPageSize = 100;
        search.addElement("max_instances", 1);
        search.addElement("max_results", offerPageSize);
        search.addElement("items_per_page", offerPageSize);
        search.addElement("offset", 0);

        return search;
    }

    /**
     * Builds the new map outside the lock and swaps its contents in under the lock, so readers see
     * either the old stores or the new ones, never a mix. A store without store_id goes under key
     * 0, and a repeated id keeps the last store.
     */
    void cacheStores(JsonArray stores) {
        if (stores == null || stores.size() == 0) {
            return;
        }

        // cache store response
        Map<Long,Store> geoMapping = new TreeMap<>();
        for (JsonElement storeItem : stores) {
            if (storeItem.isJsonObject()) {
                JsonObject store = (JsonObject) storeItem;
                long storeId = JsonTool.getLong(store, "store_id", 0L);
                geoMapping.put(storeId, new Store(store));
            }
        }

        synchronized (storeMap) {
            this.storeMap.clear();
            this.storeMap.putAll(geoMapping);
        }
    }

    /**
     * Parsed offers replace storeOffers under its lock, and non-object entries are skipped.
     */
    void cacheProducts(JsonArray products) {
        if (products == null || products.size() == 0) {
            return;
        }

        // parse out offers
        List<Offer> offers = new ArrayList<>();
        for (JsonElement offer : products) {
            if (offer.isJsonObject()) {
                offers.add(new Offer((JsonObject) offer));
            }
        }

        synchronized (storeOffers) {
            this.storeOffers.clear();
            this.storeOffers.addAll(offers);
        }
    }

    /**
     * This method returns the client identifier for the current active channel.
     *
     * @return integer identifier for channel
     */
    public int getClientId() {
        return clientId;
    }

    /**
     * This method handles push notification data.  The action is run when the
     * cipher is ready, otherwise it is kept pending.
     *
     * @param data data to handle
     * @return `true` if from the plugin's channel id, and if handled
     */
    public boolean handlePushNotification(Bundle data) {
        // clientName is set only by initialize, so no notification is handled before then.
        if (clientName == null) {
            return false;
        }

        if (data == null) {
            return false;
        }

        // "extras" is a JSON object of all data as JSON object
        String text = data.getString("extras");
        // Gson gives null for a null string, so a bundle without extras returns false below.
        final JsonObject extra = gson.fromJson(text, JsonObject.class);

        if (extra == null) {
            return false;

        }
        // ctid must equal the configured client id; a missing ctid reads as 0.
        int ctid = JsonTool.getInt(extra, "ctid", 0);
        if (clientId != ctid) {
            return false;
        }

        final String title = JsonTool.getStringOrEmpty(extra, "title");
        final String type = JsonTool.getStringOrEmpty(extra, "st");
        final String value = JsonTool.getStringOrEmpty(extra, "sv");
        final String id = JsonTool.getStringOrEmpty(extra, "id");

        // A new action is built only when none is pending. While one waits for the cipher, later
        // notifications from this client are reported as handled, but their data is not kept.
        if (pushNotificationAction == null) {
            pushNotificationAction = new Runnable() {
                @Override
                public void run() {
                    EventTracker.trackEvent("Push Notification", title, type, value, id);
                    PlugInController.getInstance().runAction(type, value);
                }
            };
        }

        // With the cipher ready the action runs now and the pending slot is freed; otherwise it
        // stays for later.
        if (isCipherReady()) {
            pushNotificationAction.run();
            pushNotificationAction = null;
        }

        // if from the plug-in channel, we have handled it as from the plug-in
        return true;
    }

    /**
     * This method applies a profile update to the plug-in.  It can be called at
     * any time with whatever data is available.  We assume that it is valid,
     * and needs no further checking.
     *
     * @param profile valid profile object
     */
    public void applyProfile(JsonObject profile) {
        // Only keys present in the profile change anything. accountType takes the first string of
        // its array and keeps the previous value as fallback. A new profile id is saved only when
        // it is non-empty, so a profile without one keeps the old id.
        if (profile == null) {
            return;
        }
        // update account type
        if (profile.has("accountType")) {
            accountType = JsonTool.getFirstStringFromArray(profile, "accountType", accountType);
        }
        if (profile.has("card_art_label")) {
            cardArtLabel = profile.get("card_art_label").getAsString();
        }

        String newId = JsonTool.getStringOrNull(profile, "gps_syf_profileid");
        if (!TextUtils.isEmpty(newId)) {
            profileId = newId;
            saveProfileId();
        }
    }

    /**
     * Both checks must pass before anything changes: success true and an fs_auth object. The
     * object is kept as JSON text and committed to preferences under fsAuthLock, so hasCredentials
     * and getFsAuthJson never see a half-updated value.
     */
    public void applyFsAuth(JsonObject response) {
        if (!JsonTool.getBoolean(response, "success", false)) {
            // request was not OK
            return;
        }

        JsonObject fsAuth = JsonTool.getJsonObject(response, "fs_auth");
        if (fsAuth == null) {
            // did not get expected data
            return;
        }
        synchronized (fsAuthLock) {
            this.fsAuth = response.getAsJsonObject("fs_auth").toString();
            saveFsAuth();
        }
    }

    /**
     * Empty text is not written, so an older stored value stays.
     */
    void saveFsAuth() {
        synchronized (fsAuthLock) {
            if (TextUtils.isEmpty(fsAuth)) {
                return;
            }
            SharedPreferences.Editor editor = PreferencesStore.edit();
            editor.putString("sypi.rnaterenialv", fsAuth);
            editor.commit();
        }
    }

    /**
     * Commits synchronously; an empty profile id is not written.
     */
    public void saveProfileId() {
        if (TextUtils.isEmpty(profileId)) {
            return;
        }
        SharedPreferences.Editor editor = PreferencesStore.edit();
        editor.putString("sypi.ingramashind", profileId);
        editor.commit();
    }

    /**
     * Restores what saveFsAuth wrote. A missing or empty entry leaves the in-memory value
     * unchanged.
     */
    public void loadFsAuth() {
        String restored = PreferencesStore.getPreferences().getString("sypi.rnaterenialv", "");
        if (TextUtils.isEmpty(restored)) {
            return;
        }
        synchronized (fsAuthLock) {
            this.fsAuth = restored;
        }
    }

    /**
     * Parses the stored text on every call, so each caller gets a fresh object; changing it does
     * not alter the stored credentials.
     */
    public JsonObject getFsAuthJson() {
        synchronized (fsAuthLock) {
            if (TextUtils.isEmpty(fsAuth)) {
                return null;
            }
            Gson gson = new Gson();
            return gson.fromJson(fsAuth, JsonObject.class);
        }
    }

    /**
     * getter for the current phone device alert settings.
     *
     * @return null if empty, current {@link AlertSettings}
     */
    public AlertSettings getDeviceSession() {
        return deviceSession;
    }

    public void setDeviceSession(AlertSettings deviceSession) {
        this.deviceSession = deviceSession;
    }

    public String getProfileId() {
        return profileId;
    }

    boolean isInitializing() {
        return initializing.get();
    }

    /**
     * True only when a configuration is loaded and its rewards flag is set.
     */
    public boolean isFeatureEnabled() {
        PluginConfig config = PluginConfig.getInstance();
        return config != null && config.isRewardsEnabled();
    }

    public Banner getDigitalCardArt() {
        return findBannerOrDefault("digital_card_art", getCardArtLabel());
    }

    String getCardArtLabel() {
        return cardArtLabel;
    }

    /**
     * Returns only a banner whose label matches, never the default.
     */
    public Banner findBanner(String positionName, String label) {
        if (TextUtils.isEmpty(label)) {
            return null;                        // finding default - use findBannerOrDefault()
        }
        return findBannerInternal(positionName, label, false);
    }

    /**
     * Tries the labelled banner first, then the first banner at that position that has an image.
     * An empty label returns null without trying the default.
     */
    public Banner findBannerOrDefault(String positionName, String label) {
        if (TextUtils.isEmpty(label)) {
            return null;                        // finding default - use findBannerInternal()
        }
        Banner banner = findBannerInternal(positionName, label, false);
        if (banner == null) {
            // try for default
            banner = findBannerInternal(positionName, null, true);
        }
        return banner;
    }

    /**
     * When sdkEnabled is set, the lookup goes to LocalBannerStore. Otherwise the two arrays are
     * read under bannerLock and scanned after it is released. The result is the first banner whose
     * position_name matches (ignoring case), whose label matches (ignoring case) or isDefault is
     * set, and whose image URL is non-empty. For example, looking for label gold among silver,
     * gold without an image, and gold with an image returns the third.
     */
    public Banner findBannerInternal(String positionName, String label, boolean isDefault) {

        if (isSdkEnabled()) {
            return LocalBannerStore.findBanner(positionName, label, isDefault);
        }

        JsonArray salt;
        JsonArray banners;

        synchronized (bannerLock) {

            if (bannersResponse == null || TextUtils.isEmpty(positionName)) {
                return null;
            }

            // find position named banner
            salt = JsonTool.getJsonArray(bannersResponse, "image_recs");
            banners = JsonTool.getJsonArray(bannersResponse, "banners");
        }

        if (banners == null) {
            return null;
        }

        for (JsonElement bannerItem : banners) {
            JsonObject banner = bannerItem.getAsJsonObject();
            JsonElement  posName = banner.get("position_name");
            if (positionName.equalsIgnoreCase(posName.getAsString())) {
                // found position match...
                Banner card = new Banner(banner, salt);

                // isDefault is tested first, so a null label is never dereferenced.
                if (isDefault || label.equalsIgnoreCase(card.getLabel())) {
                    if (!TextUtils.isEmpty(card.getImageUrl())) {
                        return card;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns every banner at the position, with or without an image, in response order. The list
     * is empty, never null, when nothing is cached or the position name is empty.
     */
    public List<Banner> listBanners(String positionName) {

        List<Banner> result = new ArrayList<>();
        JsonArray salt;
        JsonArray banners;

        synchronized (bannerLock) {

            if (bannersResponse == null || TextUtils.isEmpty(positionName)) {
                return result;
            }

            // find position named banner
            salt = JsonTool.getJsonArray(bannersResponse, "image_recs");
            banners = JsonTool.getJsonArray(bannersResponse, "banners");
        }

        if (banners == null) {
            return result;
        }

        // find all banners that match the position
        for (JsonElement bannerItem : banners) {
            JsonObject banner = bannerItem.getAsJsonObject();
            String  pos = JsonTool.getStringOrEmpty(banner, "position_name");
            if (positionName.equalsIgnoreCase(pos)) {
                // found position match...
                Banner card = new Banner(banner, salt);
                result.add(card);
            }
        }

        return result;
    }

    /**
     * Falls back to the default banner at account_page_card_art when the label is empty or matches
     * nothing.
     */
    public String getAccountCardArtUrl(String label) {
        Banner banner = findBanner("account_page_card_art", label);
        if (banner == null) {
            // try for default
            banner = findBannerInternal("account_page_card_art", null, true);
        }
        return banner != null ? banner.getImageUrl() : null;
    }

    /**
     * Does nothing when no card art is found. The click handler tracks a Banner event with the
     * position name and id, then runs the banner's script action.
     */
    public void bindBannerView(ImageView target) {
        final Banner banner = getAccountCardArt();
        if (banner == null) {
            return;
        }

        target.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.trackEvent("Banner",
                        banner.getPositionName(), String.valueOf(banner.getBannerId()));
                PlugInController.getInstance().runAction(banner.getScriptType(), banner.getScriptValue());
            }
        });

        target.setContentDescription(banner.getLabel());

        ImageLoader.load(banner.getImageUrl(), target);
    }

    /**
     * Fallback chain: first the banner for the profile's card art label. If that is missing or has
     * no image, the plcc or dual card default label, then the regular label, depending on account
     * type. Last, the first banner at the position that has an image.
     */
    public Banner getAccountCardArt() {
        Banner banner = findBanner("account_page_card_art", getCardArtLabel());

        // check for special cases
        if ((banner == null || TextUtils.isEmpty(banner.getImageUrl()))) {
            String aType = getAccountType();
            if ("plcc".equalsIgnoreCase(aType)) {
                banner = findBanner("account_page_card_art",
                        "plcc_default");
                if (banner == null) {
                    banner = findBanner("account_page_card_art",
                            "plcc_regular");
                }
            } else if (AccountSession.isDualCard(aType)) {
                banner = findBanner("account_page_card_art",
                        "dualcard_default");
                if (banner == null) {
                    banner = findBanner("account_page_card_art",
                            "dualcard_regular");
                }
            }
        }

        if (banner == null) {
            banner = findBannerInternal("account_page_card_art", null, true);
        }

        return banner;
    }

    String getAccountType() {
        return accountType;
    }

    boolean hasCredentials() {
        synchronized (fsAuthLock) {
            return !TextUtils.isEmpty(fsAuth) && !TextUtils.isEmpty(profileId);
        }
    }

    /**
     * The device is checked only when the configuration's rooted_jailbroken_device_check flag is
     * true; otherwise the answer is false.
     */
    boolean isDeviceRootedCheck() {

        PluginConfig config = PluginConfig.getInstance();
        // only check the device when the remote configuration asks for it
        if (config != null && config.getBoolean("rooted_jailbroken_device_check", false)) {
            return RootDetector.isRooted();
        }
        return false;
    }

    /**
     * Blocking fetch, run from initTask. Each banners entry is paired with the image_recs entry at
     * the same index and given that entry's image field. It is then grouped by position_name into
     * arrays keyed by that name, and entries without a name go under the empty key. Grouping
     * happens only when both arrays are non-empty. The objects are changed in place, so
     * bannersResponse also carries the copied image fields.
     */
    public void loadBanners() throws Exception {

        JsonObject response = new BasicApiRequest("banners").fetchResponse();
        JsonObject groups = new JsonObject();

        JsonArray summaries = JsonTool.getJsonArray(response, "banners");
        if (summaries != null && summaries.size() > 0) {
            JsonArray imageRecs = JsonTool.getJsonArray(response, "image_recs");
            if (imageRecs != null && imageRecs.size() > 0) {
                for (int jx = 0, cx = summaries.size(); jx < cx; ++jx) {
                    JsonObject summary = (JsonObject) summaries.get(jx);
                    JsonObject image = (JsonObject) imageRecs.get(jx);
                    summary.add("image", image.get("image"));

                    String name = JsonTool.getStringOrEmpty(summary, "position_name");
                    JsonArray group = JsonTool.getJsonArray(groups, name);

                    if (group == null) {
                        group = new JsonArray();
                        groups.add(name, group);
                    }

                    // put it into the group
                    group.add(summary);
                }
            }
        }

        synchronized (bannerLock) {
            this.bannerGroups = groups;     // assign the group vector atomically
            this.bannersResponse = response;
        }

        notifyListeners(StateListener.StateEvent.BANNERS);
    }

    /**
     * Blocking, run from initTask. With a known location, the results fill storeMap and
     * storeOffers through parseOffers. Without one, the search runs at coordinates 0,0 and fills
     * the product fallbacks instead; each is cleared first, so a response without stores or
     * products empties them.
     */
    public void loadOffers() throws Exception {
        if (LocationHelper2.hasLocation()) {
            SypiRequest search = buildOffersRequest();
            JsonObject response = search.fetchResponse();
            parseOffers(response);
            // With a location, OFFERS is sent here and the method returns, so the final notify is
            // reached only by the no-location path.
            notifyListeners(StateListener.StateEvent.OFFERS);
            return;
        } else {
            SypiRequest search = buildOffersRequest();
            // use a dummy location
            search.setGeoCoordinates(0, 0);
            JsonObject resp = search.fetchResponse();

            synchronized (productStoreMap) {

                productStoreMap.clear();

                // parse & save all store offers, if any
                JsonArray stores = JsonTool.getJsonArray(resp, "stores");
                if (stores != null && stores.size() > 0) {
                    for (JsonElement storeItem : stores) {
                        if (storeItem.isJsonObject()) {
                            JsonObject store = (JsonObject) storeItem;
                            long storeId = JsonTool.getLong(store, "store_id", 0L);
                            productStoreMap.put(storeId, new Store(store));
                        }
                    }
                }
            }

            synchronized (productOffers) {
                productOffers.clear();

                // parse out offers
                JsonArray products = JsonTool.getJsonArray(resp, "products");
                if (products != null && products.size() > 0) {
                    for (JsonElement offer : products) {
                        if (offer.isJsonObject()) {
                            productOffers.add(new Offer((JsonObject) offer));
                        }
                    }
                }
            }
        }

        notifyListeners(StateListener.StateEvent.OFFERS);
    }

    /**
     * Blocking, run from initTask when snapshots are enabled. The state is set to LOGGED_OUT
     * first, so after a missing snapshot or a failed fetch the session is logged out rather than
     * left unset. A request error propagates to initTask, which then skips its remaining steps.
     */
    public void restoreSnapshot() throws Exception {

        sessionState.setLoginState(AccountSession.LoginState.LOGGED_OUT);

        if (!hasSnapshot()) {
            return;     // Must have a snapshot
        }

        String store = PreferencesStore.getPreferences().getString("SnapshotData", null);
        if (TextUtils.isEmpty(store)) {
            return;
        }

        JsonArray cookieData = new Gson().fromJson(store, JsonArray.class);

        SypiRequest fetch = new SypiRequest("fetch_snapshot");
        fetch.useAccountSession();
        fetch.addElement("cookie_data", cookieData);
        JsonObject response = fetch.fetchResponse();
        Logger.info("fetch_snapshot", response.toString());

        // A response without success true leaves the logged-out state and sends no event.
        if (!JsonTool.getBoolean(response, "success", false)) {
            return;
        }

        // try to set the transaction history session...
        TransactionHistoryAccount txAccount = new TransactionHistoryAccount(response);
        setSession(txAccount);

        // finally restore the session state
        sessionState.setAccountInfo(response);
        sessionState.setLoginState(AccountSession.LoginState.SNAPSHOT);
        notifyListeners(StateListener.StateEvent.LOGIN_UPDATED);
    }

    /**
     * Guarded by accountLock, which getSessionData shares.
     */
    void setSession(TransactionHistoryAccount session) {
        synchronized (accountLock) {
            this.session = session;
        }
    }

    /**
     * configListeners is a plain HashSet: a duplicate listener is not added, and the return value
     * tells whether the set changed. onConfigEvent iterates it on the UI thread.
     */
    boolean addConfigListener(SynchronyPlugIn.ConfigListener listener) {
        return configListeners.add(listener);
    }

    boolean removeConfigListener(SynchronyPlugIn.ConfigListener listener) {
        return configListeners.remove(listener);
    }

    /**
     * Prunes cleared references while scanning. The listener is added only if the same object,
     * compared by identity, is not already present.
     */
    public void addListener(StateListener listener) {
        synchronized (listeners) {
            for (Iterator<WeakReference<StateListener>> it = listeners.iterator(); it.hasNext(); ) {
                WeakReference<StateListener> ref = it.next();
                StateListener existing = ref.get();
                if (existing == null) {
                    it.remove();
                    continue;
                }
                if (existing == listener) {
                    return;
                }
            }
            listeners.add(new WeakReference<>(listener));
        }
    }

    /**
     * Only ConfigUpdated, ignoring case, is acted on, and the host listeners are called on the UI
     * thread.
     */
    public void onConfigEvent(String action) {

        // trap config update events
        if ("ConfigUpdated".equalsIgnoreCase(action)) {

            UiThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    // tell the host app that new configuration has been read
                    if (configListeners != null && !configListeners.isEmpty()) {
                        for (Iterator<SynchronyPlugIn.ConfigListener> it = configListeners.iterator(); it.hasNext(); ) {
                            SynchronyPlugIn.ConfigListener next = it.next();
                            next.onConfigUpdated();
                        }
                    }
                }
            });
        }
    }

    /**
     * This method returns the current active session (cached).
     *
     * @return current session
     */
    public AccountSession getSessionState() {
        return sessionState;
    }

    /**
     * This method returns the current transaction history (if it has been
     * loaded).
     *
     * @return current transactions (if any).
     */
    public List<JsonFieldReader> getTransactions() {
        // Returns the live list that fetches clear and refill. The code that changes it
        // synchronizes on this list, so a reader can do the same to iterate it safely against
        // those updates.
        return transactions;
    }

    /**
     * This returns the last read user message for the transactions.  It can
     * be null if it was not set from the last pull from the backend.
     *
     * @return last transaction user message, or null
     */
    public String getTransactionMessage() {
        return transactionMessage;
    }

    /**
     * This method returns the current object that represents the display filters
     * (if any) for the transactions.
     *
     * @return filter specs or null
     */
    public JsonArray getTransactionFilters() {
        return transactionFilters;
    }


    /**
     * This returns the last read user message for the payments.  It can
     * be null if it was not set from the last pull from the backend.
     *
     * @return last payment user message, or null
     */
    public String getPaymentMessage() {
        return paymentMessage;
    }

    /**
     * This method returns the current payment response entries.
     *
     * @return current payments (if any).
     */
    public List<PaymentEntry> getPayments() {
        // Returns the live list, which is changed under its own lock in the same way as the
        // transactions.
        return payments;
    }

    public TransactionHistoryAccount getSessionData() {
        synchronized (accountLock) {
            return session;
        }
    }

    public PaymentDetails getTrackerState() {
        return tracker;
    }

    public ValidationState getFeatureSetState() {
        return featureSet;
    }

    public WelsavelSdk getSdk() {
        return this.sdk;
    }

    /**
     * This method loads any existing profile id (if the user has signed in the past).
     *
     * @return current profile id
     */
    public String loadStoredProfileId() {
        // Overwrites the in-memory profile id with the stored one, or with null when none was
        // saved.
        profileId = PreferencesStore.getPreferences().getString("sypi.ingramashind", null);

        return profileId;
    }

    /**
     * Returns whether services are enabled for the client or not.
     *
     * @return `true` if enabled, `false` otherwise
     */
    public boolean isEnabled() {
        return enabled.get();
    }

    public void setEnabled(boolean enabled) {
        this.enabled.set(enabled);
    }

    /**
     * Does nothing when there is no SDK or the SDK has no beacons feature.
     */
    public void setBeaconOptInListener(SdkBeaconsOptInListener listener) {
        if (sdk == null) {
            return;
        }

        SdkBeacons beaconsFeature = sdk.getCurrentSdkFeature(SdkBeacons.class);

        if (beaconsFeature == null) {
            return;
        }

        beaconsFeature.setOptInListener(listener);
    }

    /**
     * Same silent no-op rules as setBeaconOptInListener.
     */
    public void setBeaconEventListener(SdkBeaconsEventListener listener) {
        if (sdk == null) {
            return;
        }

        SdkBeacons beaconsFeature = sdk.getCurrentSdkFeature(SdkBeacons.class);

        if (beaconsFeature == null) {
            return;
        }

        beaconsFeature.registerBeaconEventListener(listener);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // APIs to access the pre-fill data for the application funnel
    //

    void setPrefillData(ApplyPreFillData configuration) {
        // Listeners get NEW_APPLY_DATA after the data is replaced, outside the lock.
        synchronized (prefillLock) {
            this.prefillData = configuration;
        }
        notifyListeners(StateListener.StateEvent.NEW_APPLY_DATA);
    }

    /**
     * When apply_prefill_enabled is off, the stored pre-fill data is dropped rather than just
     * hidden, so turning the flag back on does not bring it back.
     */
    public ApplyPreFillData getPrefillData() {
        PluginConfig config = PluginConfig.getInstance();
        synchronized (prefillLock) {
            if (!config.getBoolean("apply_prefill_enabled", false)) {
                this.prefillData = null;
                return null;
            }
            return this.prefillData;
        }
    }

    void clearPrefillData() {
        synchronized (prefillLock) {
            this.prefillData = null;
        }
    }

    /**
     * The key of this client's asset folder: its client id.
     */
    public String getAssetKey() {
        // Before initialize this is -1.
        return String.valueOf(clientId);
    }

    public String getAssetUrl(String asset) {
        return buildAssetUrl(this.clientId, asset);
    }

    /**
     * An empty asset logs an error and returns the assets host root. Otherwise the path is
     * assets/<clientId>/<asset>, so client 7 and logo.png give assets/7/logo.png under that host.
     * Locale.US keeps the number in ASCII digits.
     */
    public static String buildAssetUrl(int clientId, String asset) {
        if (TextUtils.isEmpty(asset)) {
            Logger.error("sypi", "FileMngrUrl illegal arguments");
            return "https://assets.host.example/";
        }

        return String.format(Locale.US, "https://assets.host.example/assets/%d/%s", clientId, asset);
    }

    /**
     * Blocking refresh of rewards, alert settings, account, payments and transactions, in that
     * order. All requests use the session and account id captured at the start, so a later session
     * change cannot mix accounts. Each request's exception is swallowed and its section skipped,
     * and a null response leaves that cache as it was. sessionState must be set.
     */
    public void refreshAll() {
        final AccountSession current = this.sessionState;
        final String         accountId = current.getAccountId();
        JsonObject response;            // handles all responses

        // load rewards history
        SypiRequest  getRewards = RewardsManager.createRewardsRequest();
        // createRewardsRequest may return null, and then rewards are skipped.
        if (getRewards != null) {
            response = null;
            try {
                response = getRewards.fetchResponse();
            } catch (Throwable t) {
                // ignored
            }
            if (response != null) {
                RewardsManager.updateFromResponse(response);
            }
        }

        // load device alert settings (ignore if empty)
        SypiRequest  alerts = AlertSettings.buildGetAlertsRequest();
        // A null alerts request skips this section.
        if (alerts != null) {
            response = null;
            try {
                response = alerts.fetchResponse();
            } catch (Throwable t) {
                // ignored
            }

            if (response != null) {
                AlertSettings deviceSession = AlertSettings.fromJson(response);
                AppSession.getInstance().setDeviceSession(deviceSession);
            }
        }

        // account fetch
        SypiRequest  account = new SypiRequest("account_fetch");
        account.useAccountSession();
        account.addElement("accountID", accountId);
        response = null;
        try {
            response = account.fetchResponse();
        } catch (Throwable t) {
            // ignored
        }
        // Only a response with success true updates the account and sends ACCOUNT_INFO.
        if (JsonTool.getBoolean(response, "success", false)) {
            current.updateAccountInfo(response);
            notifyListeners(StateListener.StateEvent.ACCOUNT_INFO);
        }

        // Payment history
        SypiRequest  payment = new SypiRequest("payment_history");
        payment.useAccountSession();
        payment.addElement("accountID", accountId);
        response = null;
        try {
            response = payment.fetchResponse();
        } catch (Throwable t) {
            // ignored
        }
        if (response != null) {
            // Cleared right before parsing, because parsePaymentHistory appends.
            synchronized (payments) {
                payments.clear();
            }
            parsePaymentHistory(response);
            notifyListeners(StateListener.StateEvent.PAYMENT);
        }

        // Transaction history
        SypiRequest transaction = new SypiRequest("transaction_history");
        transaction.useAccountSession();
        transaction.addElement("accountID", accountId);
        transaction.addElement("transactions_period", "-1");
        response = null;
        try {
            response = transaction.fetchResponse();
        } catch (Throwable t) {
            // ignored
        }
        if (response != null) {
            synchronized (transactions) {
                // Cleared right before parsing, because parseTransactionHistory appends on
                // success.
                transactions.clear();
            }
            parseTransactionHistory(response);
            notifyListeners(StateListener.StateEvent.TRANSACTION_HISTORY);
        }
    }

    private void handleAccountFailure() {}
}
