package com.welsavel.sdk.metrics.service;

import android.content.Context;
import android.content.Intent;

import com.welsavel.sdk.WelsavelSdk;
import com.welsavel.sdk.metrics.model.TrackingEvent;
import com.welsavel.sdk.metrics.requests.TrackingEventRequest;
import com.welsavel.sdk.metrics.utils.MetricsUtils;
import com.welsavel.sdk.utility.SdkUtils;
import com.welsavel.sdk.utility.legacy.LegacyRequestAdapter;

/**
 * All builders carried by one intent are sent together in a single TrackingEventRequest.
 */
public class TrackingEventService extends MetricsService
{
	/**
	 * Key used to specify a TrackingEvent.Builder[] when doing this:
	 * <p>
	 * <pre>
	 * {@code
	 * Intent trackingIntent = new Intent(context, TrackingEventService.class);
	 * trackingIntent.putExtra(TrackingEventService.EXTRA_TRACKING_EVENTS, new TrackingEvent.Builder[]{ ... });
	 * }
	 * </pre>
	 */
	public static final String EXTRA_TRACKING_EVENTS = "trackingEvents";
	
	private static final String logTag = "TrackingEventService";

	public TrackingEventService() { super(logTag); }
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	/**
	 * If you want to use the static method to send tracking events
	 * you will need to follow the following steps:
	 * <p><ol>
	 * <li>Write the following XML into your app Manifest under the "application" tag:</li>
	 * <pre>
	 * <code>
	 * <!-- Tracking event service -->
	 * <service android:name="com.welsavel.sdk.metrics.service.TrackingEventService"
	 * 	android:exported="false" />
	 * </code>
	 * </pre>
	 * <li>Create an array of {@link TrackingEvent.Builder} instances and pass it to this method as an argument</li>
	 * </ol>
	 * @param context the {@link Context} under which to send the request
	 * @param trackingEventBuilders the {@link TrackingEvent} builders to use in creating and sending the request
	 */
	public static void sendTrackingEvent(Context context, TrackingEvent.Builder... trackingEventBuilders)
	{
		// A null context returns silently; no warning is logged here.
		if(context == null)
			return;
		
		Intent intent = new Intent(context, TrackingEventService.class);
		if(!SdkUtils.checkServiceMatchDefaultOnly(context, intent))
		{
			WelsavelSdk.getLogger().w(logTag, "%s has not been declared in your app's Manifest. Please add the following entry into your Manifest's \"application\" tag:\r\n\t<service android:name=\"%s\"\r\n\t\t\t\tandroid:exported=\"false\"/>", logTag, TrackingEventService.class.getCanonicalName());
			return;
		}
		
		// A null or empty array is still put and the service is still started; getOutgoingRequest
		// then returns null for it.
		intent.putExtra(EXTRA_TRACKING_EVENTS, trackingEventBuilders);
		context.startService(intent);
	}
	
	@Override
	protected LegacyRequestAdapter getOutgoingRequest(Intent workIntent)
	{
		TrackingEventRequest request = null;
		// After parceling, the extra comes back as Parcelable[] rather than Builder[], so elements
		// are cast one by one. A missing extra yields an empty array.
		TrackingEvent.Builder[] trackingEvents = MetricsUtils.convertParcelableArrayToBuilderArray(workIntent.getParcelableArrayExtra(EXTRA_TRACKING_EVENTS));
		
		if(trackingEvents == null || trackingEvents.length == 0)
			return null;
		
		request = new TrackingEventRequest(WelsavelSdk.getDefaultInstance());
		request.addEvent(trackingEvents);
		
		return request;
	}
}
