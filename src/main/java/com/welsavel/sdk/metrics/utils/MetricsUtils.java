package com.welsavel.sdk.metrics.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.welsavel.sdk.WelsavelSdk;
import com.welsavel.sdk.metrics.model.TrackingEvent;
import com.welsavel.sdk.metrics.service.LegacyTrackingEventService;
import com.welsavel.sdk.metrics.service.TrackingEventService;

import java.util.ArrayList;

/**
 * Main collection of utility methods to use with metrics requests.
 * <p>
 * Refer to {@link #sendTrackingEvent(Context, TrackingEvent.Builder...)}
 * to learn how to send tracking events.
 */
@Deprecated
public final class MetricsUtils
{
	private static final String logTag = "MetricsUtils";
	
	/**
	 * Key used to specify a TrackingEvent.Builder[] when doing this:
	 * <p>
	 * <pre>
	 * {@code
	 * Intent trackingIntent = new Intent(context, TrackingEventService.class);
	 * MetricsUtils.addPendingTrackingEvents(trackingIntent, new TrackingEvent.Builder[]{ ... });
	 * }
	 * </pre>
	 */
	public static final String EXTRA_PENDING_TRACKING_EVENTS = "pendingTrackingEvents";
	/**
	 * Key used to specify a TrackingEvent.Builder[] when doing this:
	 * <p>
	 * <pre>
	 * {@code
	 * Intent trackingIntent = new Intent(context, LegacyTrackingEventService.class);
	 * MetricsUtils.addPendingLegacyTrackingEvents(trackingIntent, new TrackingEvent.Builder[]{ ... });
	 * }
	 * </pre>
	 */
	public static final String EXTRA_PENDING_LEGACY_TRACKING_EVENTS = "pendingLegacyTrackingEvents";
	
	private MetricsUtils()
	{
		// Throws even when reached by reflection, so no instance is ever created.
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Add one or more tracking events to an {@link Intent}'s
	 * extras set.
	 * @param i the {@link Intent} to which the tracking events
	 * should be added.
	 * @param trackingEvents the tracking events
	 */
	public static void addPendingTrackingEvents(Intent i, TrackingEvent.Builder... trackingEvents)
	{
		// A null intent or an empty array leaves any existing pending extra untouched.
		if(i == null || trackingEvents == null || trackingEvents.length <= 0)
			return;
		
		i.putExtra(EXTRA_PENDING_TRACKING_EVENTS, trackingEvents);
	}
	/**
	 * Add one or more legacy tracking events to an {@link Intent}'s
	 * extras set.
	 * @param i the {@link Intent} to which the tracking events
	 * should be added.
	 * @param legacyTrackingEvents the tracking events
	 */
	public static void addPendingLegacyTrackingEvents(Intent i, TrackingEvent.Builder... legacyTrackingEvents)
	{
		if(i == null || legacyTrackingEvents == null || legacyTrackingEvents.length <= 0)
			return;
		
		// Writes under the legacy key, so pending regular events already on this intent are
		// kept.
		i.putExtra(EXTRA_PENDING_LEGACY_TRACKING_EVENTS, legacyTrackingEvents);
	}
	
	/**
	 * Retrieve any tracking events from an {@link Intent}'s extras set
	 * and send them using {@link TrackingEventService}.
	 * @param context the {@link Context} under which to send the tracking events
	 * @param i the {@link Intent} from which pending tracking events should be
	 * retrieved.
	 */
	public static void sendPendingTrackingEvents(Context context, Intent i)
	{
		if(i == null)
			return;
		
		if(i.getExtras() == null)
			return;
		
		TrackingEvent.Builder[] pendingTrackingEvents = getPendingTrackingEvents(i);
		if(pendingTrackingEvents == null || pendingTrackingEvents.length <= 0)
			return;
		
		// Retrieved! Now we clean up
		
		i.removeExtra(EXTRA_PENDING_TRACKING_EVENTS);
		// The extra was removed just above, so a later call on the same intent finds nothing. With
		// a null context the events are still removed and only a warning is logged.
		sendTrackingEvent(context, pendingTrackingEvents);
	}
	
	/**
	 * Retrieve any legacy tracking events from an {@link Intent}'s extras set
	 * and send them using {@link com.welsavel.sdk.metrics.service.LegacyTrackingEventService}.
	 * @param context the {@link Context} under which to send the legacy tracking events
	 * @param i the {@link Intent} from which pending legacy tracking events should be
	 * retrieved.
	 */
	public static void sendPendingLegacyTrackingEvents(Context context, Intent i)
	{
		if(i == null)
			return;
		
		if(i.getExtras() == null)
			return;
		
		// Reads the legacy extra, separate from the one sendPendingTrackingEvents reads.
		TrackingEvent.Builder[] pendingTrackingEvents = getPendingLegacyTrackingEvents(i);
		if(pendingTrackingEvents == null || pendingTrackingEvents.length <= 0)
			return;
		
		// Retrieved! Now we clean up
		
		i.removeExtra(EXTRA_PENDING_LEGACY_TRACKING_EVENTS);
		// With a null context the extra is already gone, and the service method returns without
		// logging.
		sendLegacyTrackingEvent(context, pendingTrackingEvents);
	}
	
	/**
	 * Retrieve any tracking events from an {@link Intent}'s extras set.
	 * @param i the {@link Intent} from which pending tracking events should
	 * be retrieved
	 * @return an array of {@link TrackingEvent.Builder}s, or null if the
	 * {@link Intent} or its extras are missing
	 */
	public static TrackingEvent.Builder[] getPendingTrackingEvents(Intent i)
	{
		// Returns null only for a missing intent or missing extras; a missing pending extra gives
		// an empty array.
		if(i == null || i.getExtras() == null)
			return null;
		
		Parcelable[] parcelables = i.getParcelableArrayExtra(EXTRA_PENDING_TRACKING_EVENTS);
		TrackingEvent.Builder[] trackingEvents = convertParcelableArrayToBuilderArray(parcelables);
		
		return trackingEvents;
	}
	/**
	 * Retrieve any legacy tracking events from an {@link Intent}'s extras set.
	 * Legacy pending tracking events are kept under their own extras key.
	 * @param i the {@link Intent} from which pending legacy tracking events should
	 * be retrieved
	 * @return an array of {@link TrackingEvent.Builder}s, or null if the
	 * {@link Intent} or its extras are missing
	 */
	public static TrackingEvent.Builder[] getPendingLegacyTrackingEvents(Intent i)
	{
		if(i == null || i.getExtras() == null)
			return null;
		
		Parcelable[] parcelables = i.getParcelableArrayExtra(EXTRA_PENDING_LEGACY_TRACKING_EVENTS);
		TrackingEvent.Builder[] trackingEvents = convertParcelableArrayToBuilderArray(parcelables);
		
		return trackingEvents;
	}
	
	/**
	 * Null or empty input gives an empty array, never null. Each element must be a
	 * TrackingEvent.Builder, since any other Parcelable makes the cast throw ClassCastException. A
	 * null element is kept as null.
	 */
	public static TrackingEvent.Builder[] convertParcelableArrayToBuilderArray(Parcelable[] parcelables)
	{
		ArrayList<TrackingEvent.Builder> builders = new ArrayList<TrackingEvent.Builder>();
		
		if(parcelables != null && parcelables.length > 0)
		{
			for(Parcelable p : parcelables)
			{
				builders.add(((TrackingEvent.Builder)p));
			}
		}
		
		return builders.toArray(new TrackingEvent.Builder[builders.size()]);
	}
	
	/**
	 * A convenience method to initialize a {@link TrackingEventService} with the proper
	 * extras bundle required for sending tracking events.
	 * @param context the {@link Context} under which to send the request
	 * @param trackingEventBuilders the {@link TrackingEvent} builders to use in creating and sending the request
	 */
	public static void sendTrackingEvent(Context context, TrackingEvent.Builder... trackingEventBuilders)
	{
		// Null or empty builders are rejected here with a warning, before any Intent is made.
		if(trackingEventBuilders == null || trackingEventBuilders.length <= 0)
		{
			WelsavelSdk.getLogger().w(logTag, "Could not send tracking event because no valid TrackingEventBuilders were specified.");
			return;
		}
			
		if(context != null)
		{
			WelsavelSdk.getLogger().d(logTag, "Sending the tracking events via TrackingEventService.");
			TrackingEventService.sendTrackingEvent(context, trackingEventBuilders);
		}
		else
			WelsavelSdk.getLogger().w(logTag, "Could not send tracking event because no valid Context was specified.");
	}
	
	/**
	 * A convenience method to initialize a {@link LegacyTrackingEventService} with the proper
	 * extras bundle required for sending legacy tracking events.
	 * @param context the {@link Context} under which to send the request
	 * @param legacyTrackingEventBuilders the {@link TrackingEvent} builders to use in creating and sending the request
	 */
	public static void sendLegacyTrackingEvent(Context context, TrackingEvent.Builder... legacyTrackingEventBuilders)
	{
		// No logging here: a null context or empty builder array returns silently inside the
		// service method.
		LegacyTrackingEventService.sendLegacyTrackingEvent(context, legacyTrackingEventBuilders);
	}
}
