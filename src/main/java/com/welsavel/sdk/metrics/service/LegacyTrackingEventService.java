/*
 * Sends legacy tracking events by starting this service with four plain extras, which
 * getOutgoingRequest reads back into a LegacyTrackingEventRequest. createLegacyTrackingEvent packs
 * the fields into a TrackingEvent.Builder. The builder overload of sendLegacyTrackingEvent builds
 * each one, reads the same fields back out of its JSON, and hands them to the field overload. The
 * field overload writes the extras and starts the service. The extra key names in that overload
 * must match the ones getOutgoingRequest reads.
 */
package com.welsavel.sdk.metrics.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.welsavel.sdk.WelsavelSdk;
import com.welsavel.sdk.metrics.model.TrackingEvent;
import com.welsavel.sdk.metrics.requests.LegacyTrackingEventRequest;
import com.welsavel.sdk.utility.GsonParserUtils;
import com.welsavel.sdk.utility.SdkUtils;

@Deprecated
public class LegacyTrackingEventService extends MetricsService
{
	private static final String logTag = "LegacyTrackingEventService";
	
	
	
	public LegacyTrackingEventService()
	{
		super(logTag);
	}
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	protected LegacyTrackingEventRequest getOutgoingRequest(Intent intent)
	{
		Bundle extras = intent.getExtras();
		// With no extras, each string falls back to null and userId to -1.
		String objectId = extras != null ? extras.getString("objectId") : null;
		String eventType = extras != null ? extras.getString("eventType") : null;
		String bannerType = extras != null ? extras.getString("bannerType") : null;
		int userId = extras != null ? extras.getInt("userId", -1) : -1;
		
		LegacyTrackingEventRequest request = new LegacyTrackingEventRequest(WelsavelSdk.getDefaultInstance()); 
		// userId goes out as its decimal string, so a missing id is sent as "-1".
		request.setActorId(Integer.toString(userId));
		request.setObjectId(objectId);
		request.setEventType(eventType);
		request.setObjectType(bannerType);
		
		return request;
	}
	
	public static void sendLegacyTrackingEvent(Context context, TrackingEvent.Builder... legacyEventBuilders)
	{
		if(context == null || legacyEventBuilders == null || legacyEventBuilders.length == 0)
			return;
		
		// Each builder starts the service separately, so three builders mean three service starts
		// and three requests.
		for(TrackingEvent.Builder builder : legacyEventBuilders)
		{
			TrackingEvent trackingEvent = builder.build();
			JsonObject outgoing = trackingEvent.getOutgoingTrackingEvent();
			
			// Only these four keys are read from the built JSON; any other field added to the
			// builder is dropped here.
			String eventType = GsonParserUtils.getAsString(outgoing, "eventType");
			String bannerType = GsonParserUtils.getAsString(outgoing, "bannerType");
			String objectId = GsonParserUtils.getAsString(outgoing, "objectId");
			// userId must be stored as a decimal string. createLegacyTrackingEvent stores
			// String.valueOf(int), e.g. 42 -> "42" -> 42; anything else makes Integer.valueOf
			// throw, in which case -1 is sent, the same default getOutgoingRequest uses.
			int userId;
			try
			{
				userId = Integer.valueOf(GsonParserUtils.getAsString(outgoing, "userId"));
			}
			catch(NumberFormatException e)
			{
				userId = -1;
			}
			
			LegacyTrackingEventService.sendLegacyTrackingEvent(context, eventType, bannerType, objectId, userId);
		}
	}
	public static void sendLegacyTrackingEvent(Context context, String eventType, String bannerType, String objectId, int userId)
	{
		if(context == null)
			return;
		
		Intent intent = new Intent(context, LegacyTrackingEventService.class);
		// If no service declaration resolves for the intent, a warning is logged and nothing is
		// sent.
		if(!SdkUtils.checkServiceMatchDefaultOnly(context, intent))
		{
			WelsavelSdk.getLogger().w(logTag, "%s has not been declared in your app's Manifest. Please add the following entry into your Manifest's \"application\" tag:\r\n\t<service android:name=\"%s\"\r\n\t\t\t\tandroid:exported=\"false\"/>", logTag, LegacyTrackingEventService.class.getCanonicalName());
			return;
		}
		
		intent.putExtra("objectId", objectId);
		intent.putExtra("eventType", eventType);
		intent.putExtra("bannerType", bannerType);
		intent.putExtra("userId", userId);
		
		context.startService(intent);
	}
	
	/**
	 * addEventField turns a null argument into "", so those fields are read back as empty strings
	 * rather than null.
	 */
	public static TrackingEvent.Builder createLegacyTrackingEvent(String eventType, String bannerType, String objectId, int userId)
	{
		TrackingEvent.Builder builder = new TrackingEvent.Builder()
			.addEventField("eventType", eventType)
			.addEventField("bannerType", bannerType)
			.addEventField("objectId", objectId)
			.addEventField("userId", String.valueOf(userId));
		
		return builder;
	}
}
