/*
 * Builds section-tracking events and sends each one to the server's "tracking_events" endpoint.
 * Callers either pass section names to trackEvent or trackSectionNames, or build a TrackingEvent,
 * add names and string properties through its chained methods, and call send. Every path ends in
 * submitEvent, which wraps one event's JSON in a one-element "events" array and sends it without
 * auto-auth.
 */
package com.obrito.plugin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

public final class EventTracker
{
	/**
	 * Submits a user tracking event to the server to be logged.
	 */
	public static void trackEvent(String... sectionNames)
	{
		TrackingEvent e = new TrackingEvent(sectionNames);
		submitEvent(e);
	}

	/**
	 * Submits a user tracking event to the server to be logged.
	 */
	public static void submitEvent(TrackingEvent trackingEvent)
	{
		// Nothing is sent while isSdkEnabled returns true; the event is dropped without any error.
		if (AppSession.isSdkEnabled())
		{
			return;
		}

		final SypiRequest request = new SypiRequest("tracking_events");
		request.setAutoAuth(false);

		JsonArray array = new JsonArray();
		array.add(trackingEvent.toJson());

		request.addElement("events", array);
		request.send();
	}

	public static void trackSectionNames(List<String> sectionNames)
	{
		TrackingEvent e = new TrackingEvent(sectionNames);
		submitEvent(e);
	}

	public static class TrackingEvent
	{
		/**
		 * Set when the event is built, so the logged time is the creation time, not the send time.
		 */
		private Date timestamp = new Date();
		/**
		 * A TreeMap, so toJson writes the properties in key order.
		 */
		private final TreeMap<String, String> properties = new TreeMap<String, String>();
		private final ArrayList<String> sectionNames = new ArrayList<String>();

		public TrackingEvent()
		{}

		public TrackingEvent(List<String> sectionNames)
		{
			this.sectionNames.addAll(sectionNames);
		}

		public TrackingEvent(String... sectionNames)
		{
			this.addSectionNames(sectionNames);
		}

		public TrackingEvent addProperty(String key, String val)
		{
			properties.put(key, val);
			return this;
		}

		public TrackingEvent addSectionNames(String... names)
		{
			if (names == null)
			{
				return this;
			}

			for (String str : names)
			{
				sectionNames.add(str);
			}
			return this;
		}

		public JsonObject toJson()
		{
			final JsonObject e = new JsonObject();
			e.addProperty("type", "section");

			// The output looks like {"type":"section","datetime":"<UTC, yyyy-MM-dd
			// HH:mm:ss>","sectionNames":[...]}, plus one field per property.
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			String dateString = df.format(this.timestamp);

			e.addProperty("datetime", dateString);

			final JsonArray sections = new JsonArray();
			for (String name : this.sectionNames)
			{
				sections.add(name);
			}
			e.add("sectionNames", sections);

			// Properties are added after the fixed fields, so a property keyed "type" or
			// "datetime" replaces that field's value in the JSON.
			if (!this.properties.isEmpty())
			{
				for (Map.Entry<String, String> pair : this.properties.entrySet())
				{
					e.addProperty(pair.getKey(), pair.getValue());
				}
			}

			return e;
		}

		public void send()
		{
			EventTracker.submitEvent(this);
		}
	}
}
