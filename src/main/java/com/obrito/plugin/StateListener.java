/*
 * Callback contract through which components learn which kind of shared state has changed.
 */
package com.obrito.plugin;

public interface StateListener
{
	enum StateEvent
	{
		INITIALIZE,

		BANNERS,

		LOGIN_UPDATED,
		LOG_OUT,

		ACCOUNT_INFO,
		TRANSACTION_HISTORY,
		PAYMENT,

		REWARDS,

		OFFERS,

		NEW_ENVIRONMENT,

		NEW_APPLY_DATA
	}

	void onStateChanged(final StateEvent event);
}
