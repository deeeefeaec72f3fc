package com.welsavel.sdk.gcm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.welsavel.sdk.WelsavelSdk;
import com.welsavel.sdk.persistence.SdkPrefsAdapterImpl;
import com.welsavel.sdk.utility.SdkUtils;

/**
 * Persists the GCM id with the app version code and a one-week refresh deadline.
 */
class GcmRegistrationPrefs extends SdkPrefsAdapterImpl
{
	private static final String LOG_TAG = "GcmRegistrar";
	private static final String GCM_REGID_PROP = "regId";
	private static final String GCM_APPVERSION_PROP = "appVersion";
	private static final String GCM_SERVER_EXPIRATION_TIME_PROP = "onServerExpirationTime";
	/**
	 * 7 × 24 × 3600 × 1000 = 604800000 ms.
	 */
	private static final long GCM_REFRESH_DELAY_MS = 604800000L; // one week

	Context appContext;

	/**
	 * Creates the preferences store backing the GCM registration data.
	 *
	 * @param context any context; its application context is kept.
	 */
	public GcmRegistrationPrefs(Context context)
	{
		super(context, "com.google.android.gcm");
		appContext = context.getApplicationContext();
	}

	@SuppressLint("CommitPrefEdits")
	String saveRegistrationId(String newRegistrationId)
	{
		// "" when no id was stored.
		String oldRegistrationId = getSharedPrefs().getString(GCM_REGID_PROP, "");
		int appVersion = SdkUtils.getVersionCode(appContext);
		long expirationTime = System.currentTimeMillis() + GCM_REFRESH_DELAY_MS;
		saveSharedPrefs(edit()
			.putString(GCM_REGID_PROP, newRegistrationId)
			.putInt(GCM_APPVERSION_PROP, appVersion)
			.putLong(GCM_SERVER_EXPIRATION_TIME_PROP, expirationTime));
		return oldRegistrationId;
	}

	/**
	 * Checks to see if the stored registration has passed its refresh time
	 *
	 * @return True if the time has come to refresh, false if not
	 */
	boolean isRegistrationExpired()
	{
		// -1 when no deadline was stored, which always counts as expired.
		long expirationTime = getSharedPrefs().getLong(GCM_SERVER_EXPIRATION_TIME_PROP, -1);

			/*
			 * Checks if the information on the server was registered on a week or more
			 * ago.
			 */
		return System.currentTimeMillis() > expirationTime;
	}

	String clearRegistrationId()
	{
		// Clearing also writes the current version and a fresh deadline, so the next load does not
		// reset again.
		return saveRegistrationId("");
	}

	String loadRegistrationId()
	{
		SharedPreferences prefs = getSharedPrefs();
		String registrationId = prefs.getString(GCM_REGID_PROP, "");
		int oldVersion = prefs.getInt(GCM_APPVERSION_PROP, Integer.MIN_VALUE);
		int newVersion = SdkUtils.getVersionCode(appContext);
		// MIN_VALUE means no version was stored yet, so the version check is skipped.
		if (oldVersion != Integer.MIN_VALUE && oldVersion != newVersion)
		{
			WelsavelSdk.getLogger().v(LOG_TAG, "App version changed from " + oldVersion
				+ " to " + newVersion + "; resetting registration id");
			clearRegistrationId();
			return "";
		}

		if (isRegistrationExpired())
		{
			/*
			 * checks if the information is not stale
			 */
			WelsavelSdk.getLogger().v(LOG_TAG, "Registration expired; resetting registration id");
			clearRegistrationId();
			return "";
		}

		return registrationId;
	}
}
