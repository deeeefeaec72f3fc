/*
 * Keeps one SDK instance per environment in a static registry and, per instance, the services its
 * features share: config manager, encrypter, permissions registrar, lazily created metrics, the
 * activity lifecycle helper and the server clock offset. Builder gathers settings and features;
 * build() constructs the instance, which passes the builder's credentials to the config manager,
 * orders features so a SdkFeatureGroup's members come before the group, attaches every feature,
 * and only then registers the instance, possibly as the default. blockAndDoLiteInitialization
 * refreshes credentials, keys the encrypter and starts a location fetch. initializeFeatures
 * declares all features' dangerous permissions, then executes each feature whose
 * @DependsOnFeatures types are present.
 */
package com.welsavel.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.welsavel.sdk.concurrent.DependsOnFeatures;
import com.welsavel.sdk.config.ConfigManager;
import com.welsavel.sdk.config.CredentialData;
import com.welsavel.sdk.config.SdkPermissionsRegistrar;
import com.welsavel.sdk.metrics.Metrics;
import com.welsavel.sdk.network.okhttp.OkHttpConnectionConfig;
import com.welsavel.sdk.utility.SdkEncrypter;
import com.welsavel.sdk.utility.SdkUtils;
import com.welsavel.sdk.utility.UiThreadUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One SDK instance per environment (client id + host). The instance built first, or the one left
 * after removeInstance, is the default instance the static helpers use.
 */
public class WelsavelSdk {

    private static final String TAG = "WelsavelSdk";
    private static final SdkLogger logger = new SdkLogger();
    /**
     * Cached pool: features and requests may block on each other (a feature waiting for a task),
     * so a fixed pool could starve.
     */
    private static final ExecutorService executorService = Executors.newCachedThreadPool();
    /**
     * LinkedHashMap keeps insertion order, so removeInstance promotes the earliest remaining
     * instance to default. It is only touched inside static synchronized methods, which share the
     * class lock.
     */
    private static final Map<Environment, WelsavelSdk> instances = new LinkedHashMap<>();
    /**
     * Read and written only under the class lock, through getDefaultInstance, addInstance and
     * removeInstance.
     */
    private static WelsavelSdk defaultInstance;

    private final Context context;
    private final Environment environment;
    private final boolean fetchAppConfig;
    private final boolean handlePermissionsManually;
    private final List<OkHttpConnectionConfig> connectionConfigs;
    private final List<SdkFeature<?>> features;
    private final ConfigManager configManager;
    private final SdkEncrypter encrypter = new SdkEncrypter();
    private final SdkPermissionsRegistrar permissionsRegistrar;
    private final ActivityLifecycleCallbackHelper activityLifecycleCallbackHelper;
    private Metrics metrics;
    /**
     * Volatile because syncWithServerTime and getServerTimeMillis may run on different threads. It
     * stays 0, meaning the device clock, until a Date header parses.
     */
    private volatile long serverTimeOffsetMillis = 0L;
    /**
     * Guarded by this; it is set before any feature runs, so a second call returns at once even
     * while the first is still running.
     */
    private boolean featuresInitialized = false;

    public static SdkLogger getLogger() {
        return logger;
    }

    public static ExecutorService getExecutorService() {
        return executorService;
    }

    public static void execute(Runnable runnable) {
        executorService.execute(runnable);
    }

    public static synchronized WelsavelSdk getDefaultInstance() {
        return defaultInstance;
    }

    /**
     * @return the feature of that type in the default instance, or null
     */
    public static <T extends SdkFeature> T getSdkFeature(Class<T> type) {
        WelsavelSdk sdk = getDefaultInstance();
        return sdk == null ? null : sdk.getCurrentSdkFeature(type);
    }

    public static synchronized void removeInstance(Environment environment) {
        // Removing a non-default instance leaves the default alone. Removing the default makes the
        // first remaining instance in insertion order the default, or null when the map is empty.
        WelsavelSdk removed = instances.remove(environment);
        if (removed != null && removed == defaultInstance) {
            defaultInstance = instances.isEmpty() ? null : instances.values().iterator().next();
        }
    }

    private static synchronized void addInstance(WelsavelSdk sdk) {
        instances.put(sdk.environment, sdk);
        // A new instance becomes default when there is none, or when it has the same environment
        // as the current default. In that case put replaces the map entry but keeps its original
        // position in the LinkedHashMap order.
        if (defaultInstance == null || defaultInstance.environment.equals(sdk.environment)) {
            defaultInstance = sdk;
        }
    }

    WelsavelSdk(Builder builder) {
        // Only the application context is kept. The lifecycle helper below gets null when that
        // context is not an Application instance.
        this.context = builder.context.getApplicationContext();
        this.environment = new Environment(builder.clientId, builder.hostName);
        this.fetchAppConfig = builder.fetchAppConfig;
        this.handlePermissionsManually = builder.handlePermissionsManually;
        // Copied, so later builder calls do not change this instance's list.
        this.connectionConfigs = Collections.unmodifiableList(new ArrayList<>(builder.connectionConfigs));
        this.permissionsRegistrar = new SdkPermissionsRegistrar(context);
        this.activityLifecycleCallbackHelper = new ActivityLifecycleCallbackHelper(
                context instanceof Application ? (Application) context : null);
        this.configManager = new ConfigManager(this);
        CredentialData credentialData = configManager.getCredentialData();
        // Each update call takes the stored CredentialData and returns the controller, so the four
        // builder values are applied in one chain before any feature is attached.
        configManager.getCredentialDataController()
                .updateClientId(credentialData, builder.clientId)
                .updateClientKey(credentialData, builder.clientKey)
                .updateClientName(credentialData, builder.clientName)
                .updateClientHostname(credentialData, builder.hostName);
        // dependencies (feature groups, then the feature itself) come first
        List<SdkFeature<?>> ordered = new ArrayList<>();
        // Example: builder features [G (a group of A, B), A] give the order A, B, G; the second A
        // is skipped by the contains check.
        for (SdkFeature<?> feature : builder.features) {
            addWithDependencies(feature, ordered);
        }
        this.features = Collections.unmodifiableList(ordered);
        for (SdkFeature<?> feature : features) {
            // Attachment runs only after the full ordered list exists, so a feature can find the
            // others through getCurrentSdkFeature during attach.
            feature.attach(this);
        }
    }

    private static void addWithDependencies(SdkFeature<?> feature, List<SdkFeature<?>> ordered) {
        // Null features are skipped, and contains (equals) drops duplicates, so each feature
        // appears once at the position of its first occurrence.
        if (feature == null || ordered.contains(feature)) {
            return;
        }
        if (feature instanceof SdkFeatureGroup) {
            for (SdkFeature<?> dependency : ((SdkFeatureGroup) feature).getSdkFeatures()) {
                addWithDependencies(dependency, ordered);
            }
        }
        ordered.add(feature);
    }

    public Context getContext() {
        return context;
    }

    public Context getApplicationContext() {
        return context.getApplicationContext();
    }

    public Environment getEnvironment() {
        return environment;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public SdkEncrypter getEncrypter() {
        return encrypter;
    }

    public SdkPermissionsRegistrar getPermissionsRegistrar() {
        return permissionsRegistrar;
    }

    public boolean handlesPermissionsFlowManually() {
        return handlePermissionsManually;
    }

    public boolean willFetchAppConfig() {
        return fetchAppConfig;
    }

    public List<OkHttpConnectionConfig> getConnectionConfigurations() {
        return connectionConfigs;
    }

    public synchronized Metrics getMetrics() {
        // Created on first use; the method is synchronized so concurrent callers get the same
        // Metrics object.
        if (metrics == null) {
            metrics = new Metrics(this);
        }
        return metrics;
    }

    public ActivityLifecycleCallbackHelper getActivityLifecycleCallbackHelper() {
        return activityLifecycleCallbackHelper;
    }

    public Activity getCurrentActivity() {
        return activityLifecycleCallbackHelper.getCurrentActivity();
    }

    /**
     * Keeps the difference between the server's clock (HTTP Date header) and the device's.
     */
    public void syncWithServerTime(String httpDate) {
        if (SdkUtils.isNullOrEmpty(httpDate)) {
            return;
        }
        try {
            // A new formatter on each call, because SimpleDateFormat is not thread-safe. Locale.US
            // makes English day and month names parse whatever the device locale is.
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date serverDate = format.parse(httpDate);
            // Example: a header for 12:00:05 GMT read when the device clock says 12:00:00 GMT
            // gives an offset of +5000 ms.
            serverTimeOffsetMillis = serverDate.getTime() - System.currentTimeMillis();
        } catch (Exception e) {
            // On a parse failure the previous offset is kept.
            logger.w(TAG, "Could not read server time: " + httpDate, e);
        }
    }

    /**
     * @return the current time on the server's clock, as far as known
     */
    public long getServerTimeMillis() {
        // With an offset of +5000 ms, a device time of 1,000,000 ms gives 1,005,000 ms.
        return System.currentTimeMillis() + serverTimeOffsetMillis;
    }

    /**
     * Loads the credentials, sets up the encrypter with the client key and starts a location fetch.
     * Blocks the calling thread; safe to call again.
     */
    public void blockAndDoLiteInitialization() {
        CredentialData credentialData = configManager.getCredentialData();
        // Version name and code are refreshed on every call, so an app update is reflected the
        // next time this runs.
        configManager.getCredentialDataController()
                .updateVersionName(credentialData, SdkUtils.getVersionName(context))
                .updateVersionCode(credentialData, SdkUtils.getVersionCode(context));
        // The key comes from the stored credentials, which the constructor has already updated
        // with the builder's client key.
        encrypter.initialize(credentialData.getClientKey());
        // the device location the features wait for (GeofenceManager's awaitLocation)
        configManager.fetchLocation();
    }

    /**
     * Runs every feature, dependencies first: onPreExecute, then doInBackground, in order on one
     * worker thread (this thread when it is not the UI thread).
     */
    public void initializeFeatures() {
        synchronized (this) {
            if (featuresInitialized) {
                return;
            }
            featuresInitialized = true;
        }
        Runnable runFeatures = new Runnable() {
            @Override
            public void run() {
                // A Set merges permissions declared by more than one feature, and they are
                // declared once, before any feature executes.
                Set<String> permissions = new HashSet<>();
                for (SdkFeature<?> feature : features) {
                    feature.onDeclareDangerousPermissions(permissions);
                }
                permissionsRegistrar.declarePermissions(permissions);
                for (SdkFeature<?> feature : features) {
                    // A feature whose dependencies are missing is skipped, and the loop goes on
                    // with the rest.
                    if (!dependenciesPresent(feature)) {
                        continue;
                    }
                    try {
                        logger.d(TAG, "Starting feature %s %s", feature.getIdentifier(), feature.getVersion());
                        feature.execute();
                    } catch (RuntimeException e) {
                        logger.e(TAG, "Feature " + feature.getIdentifier() + " failed to start: " + e.getMessage(), e);
                    }
                }
            }
        };
        // On the UI thread the run goes to the cached pool. Otherwise it runs inline and blocks
        // the caller until every feature has executed.
        if (UiThreadUtil.isOnUiThread()) {
            execute(runFeatures);
        } else {
            runFeatures.run();
        }
    }

    private boolean dependenciesPresent(SdkFeature<?> feature) {
        // Only the feature's runtime class is checked for the annotation. A dependency counts as
        // present when any added feature is an instance of that type, subclasses included.
        DependsOnFeatures dependsOn = feature.getClass().getAnnotation(DependsOnFeatures.class);
        if (dependsOn == null) {
            return true;
        }
        for (Class<? extends SdkFeature> dependency : dependsOn.value()) {
            if (getCurrentSdkFeature(dependency) == null) {
                logger.e(TAG, "Feature %s needs %s, which was not added", feature.getIdentifier(), dependency.getName());
                return false;
            }
        }
        return true;
    }

    public <T extends SdkFeature> T getCurrentSdkFeature(Class<T> type) {
        // Returns the first match in dependency order, so with several instances of a type, the
        // one that came first after ordering wins.
        for (SdkFeature<?> feature : features) {
            if (type.isInstance(feature)) {
                return type.cast(feature);
            }
        }
        return null;
    }

    /**
     * An SDK environment: the client id and the host the SDK talks to.
     */
    public static final class Environment {
        private final int clientId;
        private final String hostName;

        Environment(int clientId, String hostName) {
            this.clientId = clientId;
            // A null host becomes "", so equals, hashCode and toString never see null.
            this.hostName = hostName == null ? "" : hostName;
        }

        public int getClientId() {
            return clientId;
        }

        public String getHostName() {
            return hostName;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Environment)) {
                return false;
            }
            Environment other = (Environment) o;
            // Hosts compare case-insensitively. hashCode lowercases with Locale.US so that equal
            // environments hash alike.
            return clientId == other.clientId && hostName.equalsIgnoreCase(other.hostName);
        }

        @Override
        public int hashCode() {
            return 31 * clientId + hostName.toLowerCase(Locale.US).hashCode();
        }

        /**
         * Usable in file names: client id and host, other characters replaced by '_'.
         */
        @Override
        public String toString() {
            String host = hostName.replaceFirst("^([a-zA-Z]+://)+", "").toLowerCase(Locale.US);
            return clientId + "_" + host.replaceAll("[^a-z0-9.]", "_");
        }
    }

    public static class Builder {
        private final Context context;
        private String hostName;
        private String clientKey;
        private String clientName;
        private int clientId;
        /**
         * Defaults: the app config is fetched and the SDK runs the permissions flow itself unless
         * the matching builder methods are called.
         */
        private boolean fetchAppConfig = true;
        private boolean handlePermissionsManually = false;
        private final List<OkHttpConnectionConfig> connectionConfigs = new ArrayList<>();
        private final List<SdkFeature<?>> features = new ArrayList<>();

        public Builder(Context context) {
            // Only the context is checked; an unset clientId stays 0 and an unset hostName becomes
            // "" in Environment.
            if (context == null) {
                throw new IllegalArgumentException("Context can not be null");
            }
            this.context = context;
        }

        public Builder hostName(String hostName) {
            this.hostName = hostName;
            return this;
        }

        public Builder clientKey(String clientKey) {
            this.clientKey = clientKey;
            return this;
        }

        public Builder clientName(String clientName) {
            this.clientName = clientName;
            return this;
        }

        public Builder clientId(int clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder doNotFetchAppConfig() {
            this.fetchAppConfig = false;
            return this;
        }

        public Builder addConnectionConfiguration(OkHttpConnectionConfig config) {
            // A null config is ignored.
            if (config != null) {
                connectionConfigs.add(config);
            }
            return this;
        }

        public Builder handlePermissionsFlowManually() {
            this.handlePermissionsManually = true;
            return this;
        }

        public Builder addFeature(SdkFeature<?> feature) {
            // A null feature is ignored here, and again during ordering.
            if (feature != null) {
                features.add(feature);
            }
            return this;
        }

        public WelsavelSdk build() {
            WelsavelSdk sdk = new WelsavelSdk(this);
            // The instance is registered only after its constructor has finished and every feature
            // is attached.
            addInstance(sdk);
            return sdk;
        }
    }
}
