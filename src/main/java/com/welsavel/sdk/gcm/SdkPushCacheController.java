package com.welsavel.sdk.gcm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welsavel.sdk.WelsavelSdk;

import java.util.Locale;

/**
 * JSON cache in its own SharedPreferences file, keyed by id and client id, with an optional
 * absolute expiry. Writes use commit and are synchronous.
 */
@SuppressLint("ApplySharedPref")
public class SdkPushCacheController
{
	private final JsonParser parser = new JsonParser();
	private final SharedPreferences prefs;

	public SdkPushCacheController(Context context)
	{
		if (context == null)
		{
			// Rejects a null context before SharedPreferences are opened.
			throw new IllegalStateException("");
		}
		// The file is named after the runtime class, so a subclass gets a separate file.
		this.prefs = context.getSharedPreferences(getClass().getCanonicalName(), Context.MODE_PRIVATE);
	}

	/**
	 * Get data (using the default client id), if it has not expired.
	 *
	 * @param id the identifier for the data object.
	 * @return the data as a json object.
	 */
	public JsonObject get(String id)
	{
		return get(id, getDefaultClientId());
	}

	/**
	 * Get data, if it has not expired.
	 *
	 * @param id       the identifier for the data object.
	 * @param clientId the client id to use for the cache.
	 * @return the data as a json object, or null if it is missing or expired.
	 */
	public JsonObject get(String id, int clientId)
	{
		String key = prepareDataKey(id, clientId);
		// Entries stored without an expiry never count as expired.
		if (!isExpired(id, clientId))
		{
			String jsonString = prefs.getString(key, null);
			if (jsonString == null)
			{
				return null;
			}
			// Values are written from JsonObject.toString, so they parse back as objects.
			return parser.parse(jsonString).getAsJsonObject();
		}
		return null;
	}

	/**
	 * Falls back to client id 0 when the SDK or its environment is not available yet.
	 */
	protected int getDefaultClientId()
	{
		try
		{
			return WelsavelSdk.getDefaultInstance().getEnvironment().getClientId();
		}
		catch (NullPointerException e)
		{
			return 0;
		}
	}

	/**
	 * Has the data expired.
	 *
	 * @param id       the identifier for the data object.
	 * @param clientId the client id to use for the cache.
	 * @return return true if the cached data for this id has timed out.
	 */
	public boolean isExpired(String id, int clientId)
	{
		String key = prepareExpiresKey(id, clientId);
		Long expiresAt = prefs.getLong(key, 0);
		// 0 means no expiry was stored. Expiry is in epoch milliseconds.
		return expiresAt > 0 && expiresAt < System.currentTimeMillis();
	}

	protected String prepareDataKey(String id, int clientId)
	{
		// For example, id "offer" with client 12 gives "offer_12", and its expiry key is
		// "offer_12_expires".
		return String.format(Locale.getDefault(), "%s_%d", id, clientId);
	}

	protected String prepareExpiresKey(String id, int clientId)
	{
		return String.format(Locale.getDefault(), "%s_%d_expires", id, clientId);
	}

	/**
	 * Set a data object in the cache (using the default client id).
	 *
	 * @param id       the identifier for the data object.
	 * @param jsonData the object to be cached.
	 */
	public void put(String id, JsonObject jsonData)
	{
		put(id, jsonData, getDefaultClientId());
	}

	/**
	 * Set a data object in the cache without an expiration time.
	 *
	 * @param id       the identifier for the data object.
	 * @param jsonData the object to be cached.
	 * @param clientId the client id to use for the cache.
	 */
	public void put(String id, JsonObject jsonData, int clientId)
	{
		put(id, jsonData, clientId, null);
	}

	/**
	 * Set a data object in the cache with a variable expiration.
	 *
	 * @param id              the identifier for the data object.
	 * @param jsonData        the object to be cached.
	 * @param clientId        the client id to use for the cache.
	 * @param expirationTime  the time at which the data expires. If null no expiration time is stored.
	 */
	public void put(String id, JsonObject jsonData, int clientId, @Nullable Long expirationTime)
	{
		String key = prepareDataKey(id, clientId);
		SharedPreferences.Editor editor = this.prefs.edit();
		editor.putString(key, jsonData.toString());
		// A null expiration removes any earlier expiry for this key.
		if (expirationTime != null)
		{
			String expiresKey = prepareExpiresKey(id, clientId);
			editor.putLong(expiresKey, expirationTime);
		}
		else
		{
			editor.remove(prepareExpiresKey(id, clientId));
		}
		editor.commit();
	}

	/**
	 * Set a data object in the cache (using the default client id) with a variable expiration.
	 *
	 * @param id              the identifier for the data object.
	 * @param jsonData        the object to be cached.
	 * @param expirationTime  the time at which the data expires. If null no expiration time is stored.
	 */
	public void put(String id, JsonObject jsonData, @Nullable Long expirationTime)
	{
		put(id, jsonData, getDefaultClientId(), expirationTime);
	}

}
