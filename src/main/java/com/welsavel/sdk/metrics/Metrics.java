package com.welsavel.sdk.metrics;

import android.content.Context;

import com.google.gson.JsonObject;
import com.welsavel.sdk.WelsavelSdk;
import com.welsavel.sdk.SdkFeature;
import com.welsavel.sdk.metrics.model.TrackingEvent;
import com.welsavel.sdk.metrics.requests.LegacyTrackingEventRequest;
import com.welsavel.sdk.metrics.requests.TrackingEventRequest;
import com.welsavel.sdk.network.response.SdkGsonDefaultResponse;
import com.welsavel.sdk.utility.GsonParserUtils;
import com.welsavel.sdk.utility.SdkUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

public class Metrics {

    /**
     * One formatter is shared by every instance. It uses the device's default time zone and the
     * 24-hour "HH" clock, and writes no zone.
     */
    public static final DateFormat METRICS_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final String TAG = "Metrics";
    private boolean initialized;
    private Context context;
    private ExecutorService executor;
    private final WelsavelSdk sdk;

    @Deprecated
    public static void trackSections(String... sectionNames) {
        WelsavelSdk.getDefaultInstance().getMetrics().track(sectionNames);
    }

    /**
     * @deprecated Metrics access should be obtained via
     * {@link WelsavelSdk#getMetrics()} method. You should not cache this
     * value, unless you are willing to manage change and lifecycle events
     * related to the Android application with the cached instance.
     */
    @Deprecated
    public static Metrics getInstance() {
        return WelsavelSdk.getDefaultInstance().getMetrics();
    }

    public Metrics(WelsavelSdk sdk) {
        this.context = sdk.getApplicationContext();
        // By default this is the SDK-wide executor from WelsavelSdk.getExecutorService(), which
        // tearDown releases without shutting it down.
        this.executor = WelsavelSdk.getExecutorService();
        // Marks the instance initialized even if the context or executor is null, so
        // initialize(Context, ExecutorService) never applies its arguments to an instance built
        // here. tearDown does not reset the flag.
        this.initialized = true;
        this.sdk = sdk;
    }

    public void track(String...sectionNames) {
        // The timestamp is taken when track is called, not when the executor sends the event.
        String timestamp;
        synchronized (METRICS_DATE_FORMAT) {
            timestamp = METRICS_DATE_FORMAT.format(new Date());
        }
        TrackingEvent.Builder sectionTrack = new TrackingEvent.Builder()
            .addEventField("type", "section")
            .addBreadcrumbEntry("sectionNames", sectionNames)
            .addEventField("datetime", timestamp);
        // An empty sectionNames array still sends one section event.
        sendTrackingEvent(sectionTrack);
    }


    /**
     * Injection setter for the {@link ExecutorService}
     *
     * @param executorService A valid instance of Android {@link ExecutorService} from which Metrics
     *                        feature should submit asynchronous processing.
     */
    void setExecutorService(ExecutorService executorService) {
        this.executor = executorService;
    }


    /**
     * Injection setter for the main Android context.
     *
     * @param context A {@link Context} to be used for expensive lookups driven from the SDK.
     */
    void setContext(Context context) {
        // context must not be null; only its application context is kept.
        this.context = context.getApplicationContext();
    }


    /**
     * Internal method for removing any internal mechanisms this instance
     * is using to access Application systems. This typically involves
     * removing references to {@link Context} and {@link ExecutorService}
     * objects.
     */
    void tearDown() {
        // After tearDown isReady() is false, so every send method becomes a no-op.
        if (context != null) {
            context = null;
        }
        if (executor != null) {
            // The SDK-wide executor is left running. Any other executor is shut down with
            // shutdownNow, which interrupts running tasks and discards queued ones, so tracking
            // events still waiting are not sent.
            if (executor != WelsavelSdk.getExecutorService()) {
                executor.shutdownNow();
            }
            executor = null;
        }
    }


    /**
     * Initializes this instance if it has not already been initialized. This always returns
     * this instance, whether that instance is ready to use or not. Only if the initialization has
     * not occurred are the passed in objects used.
     *
     * Once initialized properly, the rest of the working instance body contains the Context and {@code Executor}
     * objects that permit the rest of the API to work.
     *
     * @param context Android Context used for accessing Application facilities.
     * @param executorService {@code ExecutorService} for submitting asynchronous activity.
     *
     * @return This instance on which to perform a given Metrics operation, such as
     * trackSections().
     */
    public synchronized Metrics initialize(Context context, ExecutorService executorService) {
        if (this.initialized) {
            // We are already configured. Don't do more.
            return this;
        }

        // Set the application or other context. This is intended to help facilitate a proper life-cycle for
        // Android Context management. If we keep any context whatsoever, the use of .getApplicationContext()
        // decreases the chances we will be leaking with our other contexts.
        if (this.context == null) {
            // Only the application context is kept, so the context passed in is not retained.
            this.context = (context != null) ? context.getApplicationContext() : null;
        }

        // Executors are used to submit asynchronous activity, and can be used to monitor the returns
        // of any submitted executions, including cancellation and the state of those operations.
        if (this.executor == null) {
            this.executor = (executorService == null) ? null : executorService;
        }

        // Only mark this feature initialized once both the context and the executor are available.
        if (isReady()) {
            // If either field is still null, initialized stays false and a later call can supply
            // the missing piece.
            this.initialized = true;
        }

        return this;
    }


    /**
     * Special initialize method for accommodating of an initialized instance of Core and both
     * exposing, for purposes of initialization, those components (Context and ExecutorService)
     * so that the other initialize method can do what it needs to do.
     *
     * @param sdkFeature SdkFeature of a valid type that will have the same Context
     *                   and ExecutorService as what we need here for proper execution of this feature.
     *
     * @return An initialized instance of this feature, or a null reference if the feature is null.
     */
    public synchronized Metrics initialize(SdkFeature<?> sdkFeature) {
        // If we have an sdkFeature at all then we are simply using its context and the
        // shared executor to call the regular initialize() process.
        if (sdkFeature != null) {
            // Only the feature's context is used; the executor is always the SDK-wide one.
            return initialize(sdkFeature.getContext(), WelsavelSdk.getExecutorService());
        }
        else {
            // A null feature returns null rather than this instance, so callers chaining on the
            // result must check it.
            return null;
        }
    }


    /**
     * Private method to dry-up these evaluations. This method tests whether the configuration of
     * this feature can accommodate the job it needs to do. Only two objects are necessary
     * for the feature to work.
     *
     * @return True if this feature is ready to support {@link #trackSections(String...)}.
     */
    private boolean isReady() {
        return context != null && executor != null;
    }


    /**
     * Sends one or more tracking events to the server asynchronously.
     * Nothing is sent if this feature is not ready or no builders are given.
     *
     * @param trackingEventBuilder One or more {@link TrackingEvent.Builder} that would construct
     * and tracking events
     */
    public void sendTrackingEvent(final TrackingEvent.Builder... trackingEventBuilder) {
        // When not ready or given no builders, the events are dropped without logging.
        if (isReady() && trackingEventBuilder != null && trackingEventBuilder.length > 0) {
            submitTrackingEvents(trackingEventBuilder);
        }
    }

    @Deprecated
    public void sendLegacyTrackingEvent(final TrackingEvent.Builder... trackingEventBuilder) {
        if (isReady() && trackingEventBuilder != null && trackingEventBuilder.length > 0) {
            submitLegacyTrackingEvents(trackingEventBuilder);
        }
    }

    /**
     * Construct a legacy tracking event and submit it, if this feature is ready.
     *
     * @param eventType  Event type of the tracking event.
     * @param bannerType Type of the tracked object.
     * @param objectId   ID of the tracked object.
     * @param userId     ID of the acting user.
     */
    @Deprecated
    public void sendLegacyTrackingEvent(String eventType,
                                        String bannerType,
                                        String objectId,
                                        int userId) {
        if (isReady()) {
            // Only readiness is checked, since the single builder made here is never empty.
            submitLegacyTrackingEvents(createLegacyTrackingEvent(eventType, bannerType, objectId, userId));
        }
    }



    /**
     * Submits the given tracking events as a single request on the executor.
     *
     * @param events Builders of the events to send.
     * @return The pending task, or null if the executor rejected it.
     */
    @SuppressWarnings("deprecation")
    private Future<?> submitTrackingEvents(final TrackingEvent.Builder... events) {
        try {
            // context is read when the task runs, not when it is submitted.
            return executor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        TrackingEventRequest request = new TrackingEventRequest(sdk);
                        // All builders go out in one request; the legacy path sends one request
                        // per event.
                        request.addEvent(events);
                        SdkGsonDefaultResponse response = request.getResponse(context);
                        if (response != null) {
                            WelsavelSdk.getLogger().d(TAG, "Tracking event received successfully.");
                        }
                    }
                    catch (Exception e) {
                        // Exceptions are logged and not rethrown, so the returned Future completes
                        // normally even when the send fails.
                        WelsavelSdk.getLogger().e(
                                TAG,
                                "Failed to send tracking events: "
                                        + e.getMessage(),
                                e);
                    }
                } // End anonymous Runnable class definition
            }) /* End anonymous Runnable allocation (executor.submit)*/;
        }
        catch (RejectedExecutionException e) {
            // Rejection happens, for instance, once the executor has been shut down. The events
            // are then dropped and null is returned.
            WelsavelSdk.getLogger().w(TAG, "Could not send Tracking Events because our Executor has rejected them.");
            return null;
        }
    }


    /**
     * Submits the given tracking events on the executor, one legacy request per event.
     *
     * @param events Builders of the events to send.
     * @return The pending task, or null if the executor rejected it.
     */
    @SuppressWarnings("deprecation")
    private Future<?> submitLegacyTrackingEvents(final TrackingEvent.Builder... events) {
        try {
            return executor.submit(new Runnable() {
                @Override
                public void run() {

                    try {
                        if (events != null && events.length > 0) {
                            // One try wraps the whole loop, so an exception on one event skips
                            // every event after it.
                            for (TrackingEvent.Builder eventBuilder : events) {

                                JsonObject legacyFormattedEvent = eventBuilder.build().getOutgoingTrackingEvent();
                                LegacyTrackingEventRequest singleEventRequest = new LegacyTrackingEventRequest(sdk);

                                // These names match the fields set by createLegacyTrackingEvent.
                                // bannerType becomes the object type and userId the actor ID.
                                String eventType  = GsonParserUtils.getAsString(legacyFormattedEvent, "eventType");
                                String objectType = GsonParserUtils.getAsString(legacyFormattedEvent, "bannerType");
                                String objectId   = GsonParserUtils.getAsString(legacyFormattedEvent, "objectId");
                                String actorId    = GsonParserUtils.getAsString(legacyFormattedEvent, "userId");

                                singleEventRequest.setEventType(eventType);
                                singleEventRequest.setObjectType(objectType);
                                singleEventRequest.setObjectId(objectId);
                                singleEventRequest.setActorId(actorId);

                                SdkGsonDefaultResponse response = singleEventRequest.getResponse(context);

                                if (response != null) {

                                    // An "error" value is only logged at debug level and does not
                                    // stop the remaining events.
                                    String error = response.getString("error", null);

                                    if (!SdkUtils.isNullOrEmpty(error)) {
                                        WelsavelSdk.getLogger().d(TAG, "Got back error message: " + error);
                                    }
                                    else {
                                        WelsavelSdk.getLogger().d(TAG, "No errors reported. Tracking Event received successfully.");
                                    }

                                    WelsavelSdk.getLogger().d(TAG, "Tracking event received successfully.");
                                }

                            } // End looping through the provided tracking Event queue objects
                        }
                    }
                    catch (Exception e) {
                        WelsavelSdk.getLogger().e(
                                TAG,
                                "Failed to send tracking events: "
                                        + e.getMessage(),
                                e);
                    }
                } // End anonymous Runnable class definition

            }); /* End anonymous Runnable allocation (executor.submit)*/
        }
        catch (RejectedExecutionException e) {
            WelsavelSdk.getLogger().w(TAG, "Could not send Tracking Events because our Executor has rejected them.");
            return null;
        }
    }


    @Deprecated
    public TrackingEvent.Builder createLegacyTrackingEvent(String eventType,
                                        String bannerType,
                                        String objectId,
                                        int userId) {
        // userId is sent as its decimal string, so 42 becomes "42".
        TrackingEvent.Builder event = new TrackingEvent.Builder()
            .addEventField("eventType", eventType)
            .addEventField("bannerType", bannerType)
            .addEventField("objectId", objectId)
            .addEventField("userId", String.valueOf(userId));
        return event;
    }


}
