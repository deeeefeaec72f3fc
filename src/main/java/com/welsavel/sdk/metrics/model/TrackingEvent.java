package com.welsavel.sdk.metrics.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welsavel.sdk.utility.GsonParserUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds the JSON built from a builder's bundle when the event is constructed. Later changes to the
 * builder do not reach it.
 */
public class TrackingEvent
{
	private JsonObject outgoingJson;

	
	
	protected TrackingEvent(Builder builder)
	{
		outgoingJson = builder.toJsonObject();
	}
	
	/**
	 * Get the request body of this outgoing request, generated using
	 * the {@link Builder} class of this instance of a {@link TrackingEvent}.
	 * @return a {@link JsonObject} to send to the backend
	 */
	public JsonObject getOutgoingTrackingEvent()
	{
		return outgoingJson;
	}
	
	
	
	/**
	 * Concrete builder that can travel in Intent extras. Its whole state is the bundle in
	 * BuilderBase, so parceling writes and reads only that bundle.
	 */
	public static class Builder extends BuilderBase<Builder, TrackingEvent> implements Parcelable
	{
		protected TrackingEvent newInstance()
		{
			return new TrackingEvent(this);
		}

		public int describeContents()
		{
			return 0;
		}

		public void writeToParcel(Parcel dest, int flags)
		{
			writeToParcelImpl(dest, flags);
		}
		
		/**
		 * Must read exactly what writeToParcelImpl wrote, which is a single bundle.
		 */
		protected Builder(Parcel in)
		{
			super(in);
		}

		public Builder() { super(); }

		/**
		 * Mandatory {@link Parcelable.Creator} implementation.
		 * Allows you to pass a {@link TrackingEvent.Builder} instance
		 * via an {@link android.content.Intent}'s extras set.
		 */
		public static final Parcelable.Creator<Builder> CREATOR = new Parcelable.Creator<Builder>()
		{
			@Override
			public Builder createFromParcel(Parcel source)
			{
				return new Builder(source);
			}
			
			@Override
			public Builder[] newArray(int size)
			{
				return new Builder[size];
			}
		};
	}
	
	
	
	
	
	/**
	 * T is the concrete builder type, so chained calls return it; each (T)this cast holds only
	 * when a subclass passes itself as T. Bundle values are either a String (event field) or an
	 * ArrayList of breadcrumbs, and toJsonObject relies on that.
	 */
	public static abstract class BuilderBase<T extends BuilderBase<?,?>, C extends TrackingEvent>
	{
		private final Bundle bundle;
		
		protected void writeToParcelImpl(Parcel dest, int flags)
		{
			dest.writeBundle(bundle);
		}
		
		protected BuilderBase(Parcel in)
		{
			this.bundle = in.readBundle();
		}
		
		protected BuilderBase()
		{
			this.bundle = new Bundle();
		}
		
		/**
		 * Convenience method to add a tracking event field to this
		 * builder before calling the {@link #build()} method.
		 * @param key a key to associate the value with
		 * @param value the String field value
		 * @return this {@link Builder} instance for method-chaining
		 */
		@SuppressWarnings("unchecked")
		public T addEventField(String key, String value)
		{
			// A null or empty key stores nothing, but the chain still continues.
			if(TextUtils.isEmpty(key))
				return (T)this;
			
			synchronized (bundle)
			{
				// A null value is stored as "", so the key still appears in the JSON with an empty
				// string.
				bundle.putString(key, value == null ? "" : value);
			}
			
			return (T)this;
		}
		
		private ArrayList<String> getBreadcrumbList(String breadcrumbKey)
		{
			// The new list is stored in the bundle before it is returned, so callers' add and
			// addAll land in the bundle. Callers hold the bundle lock.
			ArrayList<String> breadcrumbList = bundle.getStringArrayList(breadcrumbKey);
			if(breadcrumbList == null)
			{
				breadcrumbList = new ArrayList<String>();
				bundle.putStringArrayList(breadcrumbKey, breadcrumbList);
			}
			
			return breadcrumbList;
		}
		
		/**
		 * Convenience method to append breadcrumbs for
		 * the specified key to the existing list of breadcrumbs
		 * for that key.
		 * @param breadcrumbKey an identifier associated with the breadcrumb(-s)
		 * you are adding. An empty key is ignored.
		 * @param breadcrumbs the breadcrumbs themselves. A null breadcrumbs vararg
		 * or an empty array has no effect.
		 * @return this {@link Builder} instance for method-chaining
		 */
		@SuppressWarnings("unchecked")
		public T addBreadcrumbEntry(String breadcrumbKey, String... breadcrumbs)
		{
			// Reached only with two or more strings or an explicit array; a single string resolves
			// to the String overload.
			if(breadcrumbs != null && breadcrumbs.length > 0)
				addBreadcrumbEntry(breadcrumbKey, new ArrayList<String>(Arrays.asList(breadcrumbs)));
			
			return (T)this;
		}
		
		/**
		 * Convenience method to create a <em>single</em> breadcrumb for
		 * the specified key. The breadcrumb is appended to the existing
		 * list of breadcrumbs for the given key.
		 * @param breadcrumbKey an identifier associated with this breadcrumb.
		 * An empty key is ignored.
		 * @param breadcrumb the breadcrumb to append to the current list (if any)
		 * @return this {@link Builder} instance for method-chaining
		 */
		@SuppressWarnings("unchecked")
		public T addBreadcrumbEntry(String breadcrumbKey, String breadcrumb)
		{
			if(TextUtils.isEmpty(breadcrumbKey))
				return (T)this;
				
			synchronized (bundle)
			{
				// A null breadcrumb is appended here but dropped later by toStringList, which
				// keeps only String elements.
				getBreadcrumbList(breadcrumbKey).add(breadcrumb);
			}
			
			return (T)this;
		}
		
		/**
		 * Convenience method to append a list of breadcrumbs for
		 * the specified key to the existing list of breadcrumbs
		 * for the given key.
		 * @param breadcrumbKey an identifier associated with these breadcrumbs.
		 * An empty key is ignored.
		 * @param breadcrumbList the breadcrumbs to apply to this key.
		 * A null or empty list has no effect.
		 * @return this {@link Builder} instance for method-chaining
		 */
		@SuppressWarnings("unchecked")
		public T addBreadcrumbEntry(String breadcrumbKey, ArrayList<String> breadcrumbList)
		{
			if(TextUtils.isEmpty(breadcrumbKey))
				return (T)this;
				
			synchronized (bundle)
			{
				// A null or empty list creates no entry for the key.
				if(breadcrumbList != null && breadcrumbList.size() > 0)
				{
					getBreadcrumbList(breadcrumbKey).addAll(breadcrumbList);
				}
			}
			
			return (T)this;
		}
		
		@SuppressWarnings("unchecked")
		protected JsonObject toJsonObject()
		{
			JsonObject result = new JsonObject();
			
			// Each key becomes one JSON property, and other value types are skipped. For example,
			// field "eventType"="view" plus breadcrumbs "path"=["a","b"] yields "eventType" as a
			// string and "path" as the element listToJsonElement makes from ["a","b"].
			synchronized (bundle)
			{
			for(String key : bundle.keySet())
			{
				Object obj = bundle.get(key);
				
				if(obj instanceof String)
				{
					result.addProperty(key, (String)obj);
				}
				else if(obj instanceof ArrayList)
				{
					// This must be a breadcrumb list...
					
					JsonElement stringListJson = GsonParserUtils.listToJsonElement(toStringList((ArrayList<Object>)obj));
					// A null result from the list conversion leaves the key out of the JSON.
					if(stringListJson != null) 
						result.add(key, stringListJson);
				}
			}
			
			}
			return result;
		}
		
		/**
		 * Keeps only String elements, in order. Null or empty input gives an empty list, never
		 * null.
		 */
		private List<String> toStringList(ArrayList<?> arrayList)
		{
			List<String> list = new ArrayList<String>();
			if(arrayList != null && arrayList.size() > 0)
			{
				for(Object obj : arrayList)
				{
					if(obj instanceof String)
						list.add((String)obj);
				}
			}
			
			return list;
		}
		
		/**
		 * Builds the final {@link TrackingEvent} instance
		 * from this {@code BuilderBase}. After calling this
		 * method, any further additions to the {@code BuilderBase}
		 * instance will have no effect on the instance created.
		 */
		public final TrackingEvent build()
		{
			// Each call makes a new event from the bundle's current contents, so a builder can be
			// built again after more fields are added.
			return this.newInstance();
		}
		
		protected abstract C newInstance();
	}
}
