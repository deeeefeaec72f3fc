package com.obrito.plugin;

import android.text.TextUtils;

/**
 * Methods and constants for interacting with the PL enabled flag and tutorial
 * completed flag in {@link PreferencesStore}.
 */
public final class LoginPreferences
{
	/**
	 * The key for the flag indicating whether the PL account is currently logged in locally.
	 */
	private static final String PREF_LOGIN_PL = "fhsipo.sypi.login.pl";

	/**
	 * The key for the flag indicating whether the login tutorial has been completed.
	 */
	private static final String PREF_LOGIN_TUTORIAL = "fhsipo.sypi.login.tutorial";

	/**
	 * Return whether the PL account is enabled or not.
	 *
	 * @return true if the PL account is enabled, false otherwise
	 */
	public static boolean isPlEnabled()
	{
		// checks the config -- it does not return the flag that is saved in the device preferences
		return PluginConfig.getInstance().getBoolean("pl_enabled", false);
	}

	/**
	 * Return whether the PL account is logged in and enabled or not.
	 *
	 * @return true if the PL account is logged in and enabled, false otherwise
	 */
	public static boolean isPlLoggedIn()
	{
		// The stored flag is ignored while PL is disabled in config, so a true value left in
		// preferences never reports a login.
		if (!isPlEnabled())
		{
			return false;
		}

		return getPlLoggedIn();
	}

	/**
	 * Get the flag indicating whether the PL account is currently logged in, from local preferences.
	 *
	 * @return true if the PL account is logged in, false otherwise
	 */
	public static boolean getPlLoggedIn()
	{
		return PreferencesStore.getPreferences().getBoolean(PREF_LOGIN_PL, false);
	}

	/**
	 * Set whether the PL account is logged or not locally.  This does not affect
	 * the user's session cookies, only locally saved preferences.
	 *
	 * @param loggedIn true if the PL account should be set as logged in locally
	 */
	public static void setPlLoggedIn(final boolean loggedIn)
	{
		// Writes are dropped while PL is disabled, so the stored flag keeps whatever value it
		// already had.
		if (!isPlEnabled())
			return;

		PreferencesStore.edit().putBoolean(PREF_LOGIN_PL, loggedIn).commit();
	}

	/**
	 * Return whether the login tutorial has been completed or not.
	 *
	 * @return true if the tutorial has been completed, false otherwise.
	 */
	public static boolean isTutorialComplete()
	{
		if (!isPlEnabled())
		{
			return false;
		}

		// With PL disabled, the tutorial always counts as not complete, whatever is stored.
		return PreferencesStore.getPreferences().getBoolean(PREF_LOGIN_TUTORIAL, false);
	}

	/**
	 * Set whether the login tutorial has been completed or not.
	 *
	 * @param complete true if the tutorial has been completed and should not be displayed again, false otherwise.
	 */
	public static void setTutorialComplete(final boolean complete)
	{
		if (!isPlEnabled())
		{
			return;
		}

		PreferencesStore.edit().putBoolean(PREF_LOGIN_TUTORIAL, complete).commit();
	}

	/**
	 * Create a request which can be used to detect a persistent login.
	 *
	 * @param username the user's username
	 * @return the request to detect if the user has a session in the backend
	 */
	public static SypiRequest createLoginRequest(final String username)
	{
		// Both null and "" are rejected, because the request is meaningless without a user.
		if (TextUtils.isEmpty(username))
		{
			throw new IllegalArgumentException();
		}

		SypiRequest request = new SypiRequest("login_persistent");
		request.addElement("user", username);

		// The request goes out with only the user element: there is no profile id and no automatic
		// authentication.
		request.removeProfileId();

		request.setAutoAuth(false);

		return request;
	}
}
