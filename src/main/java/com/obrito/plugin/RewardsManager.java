/*
 * Holds the user's rewards state in static fields and refreshes it from the server. A refresh
 * records a completion runnable, optionally runs an alerts request first to set the device
 * session, then sends "get_rewards". The shared refreshCallback passes a reply to
 * updateFromResponse and posts the runnable on success or failure. updateFromResponse rebuilds the
 * points and the certificate list, marks the data loaded and notifies AppSession listeners with
 * REWARDS, and views read the results through the static getters.
 */
package com.obrito.plugin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welsavel.sdk.utility.JsonTool;
import com.welsavel.sdk.utility.UiThreadUtil;

import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class RewardsManager
{
	static final SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy");

	/**
	 * Used by loginThenFetch; an error still goes on to fetchRewards, so a failed login never
	 * stops the rewards fetch.
	 */
	static final ResponseCallback loginCallback = new ResponseCallback()
	{
		@Override
		public void onError(Exception exception)
		{
			fetchRewards();
		}

		@Override
		public void onSuccess(JsonObject response) throws IOException
		{
			AlertSettings settings = AlertSettings.fromJson(response);
			AppSession.getInstance().setDeviceSession(settings);

			fetchRewards();
		}
	};

	static final RewardsRefreshCallback refreshCallback = new RewardsRefreshCallback();

	static List<RewardCertificate> rewards = null;
	static Integer maximumPoints = null;
	static Integer currentPoints = null;
	static Integer pointsToNextCertificate = null;

	static boolean loaded = false;

	static class RewardsRefreshCallback extends ResponseCallback
	{
		/**
		 * Only a weak reference, so the runnable must be held elsewhere or it may be collected and
		 * skipped; each refresh replaces it.
		 */
		WeakReference<Runnable> pendingCallback = new WeakReference<Runnable>(null);

		@Override
		public void onError(Exception exception)
		{
			runPending();
		}

		void runPending()
		{
			final Runnable callback = pendingCallback.get();
			if (callback != null)
			{
				UiThreadUtil.post(callback);
			}
		}

		@Override
		public void onSuccess(JsonObject response) throws IOException
		{
			updateFromResponse(response);
			runPending();
		}
	}

	static boolean isExpired(final String certificateDate)
	{
		boolean result = false;
		try
		{
			final Calendar certCal = Calendar.getInstance();
			final Date date = dateFormat.parse(certificateDate);
			certCal.setTime(date);

			// With no threshold configured, no certificate counts as expired; an unparseable date
			// also yields false.
			final Integer rewardsExpirationDays = PluginConfig.getInstance().getRewardsExpirationThreshold();

			if (rewardsExpirationDays == null)
			{
				return false;
			}

			// This shifts the date back by the threshold: a certificate due 10 days from now with
			// a threshold of 30 lands 20 days in the past, so it counts as expired.
			certCal.add(Calendar.DATE, rewardsExpirationDays * -1);
			final Date certDate = certCal.getTime();
			final int compare = certDate.compareTo(new Date());
			result = certDate.compareTo(new Date()) <= 0;
		}
		catch (ParseException ex)
		{
		}

		return result;
	}

	public static void updateFromResponse(final JsonObject response)
	{
		// Cleared first, so a reply without success leaves isLoaded false while the previous
		// points and list stay as they were.
		loaded = false;

		if (!JsonTool.getBoolean(response, "success", false))
		{
			return;
		}

		// Maximum and current points start at 0, and points-to-next at null, so that missing
		// fields do not carry over old numbers.
		maximumPoints = 0;
		currentPoints = 0;
		pointsToNextCertificate = null;

		if (response.has("maximum_points"))
		{
			final String maximumPointsString = JsonTool.getStringOrEmpty(response, "maximum_points");
			maximumPoints = CommonUtils.parseIntOrNull(maximumPointsString);
			maximumPoints = maximumPoints == null ? 0 : maximumPoints;
		}

		if (response.has("points_to_next_certificate"))
		{
			final String pointsToNextCertString = JsonTool.getStringOrEmpty(response, "points_to_next_certificate");
			final Double pointsToNext = CommonUtils.parseDoubleOrNull(pointsToNextCertString);
			// Example: a maximum of "500" and points-to-next of "120.7" floor to 120, giving 380
			// current points. A points-to-next above the maximum makes current negative, which is
			// clamped to 0; a negative one pushes current above the maximum, which also becomes 0.
			pointsToNextCertificate = pointsToNext == null ? 0 : (int) Math.floor(pointsToNext);

			currentPoints = pointsToNext == null ? 0 : maximumPoints - pointsToNextCertificate;
			currentPoints = currentPoints < 0 ? 0 : currentPoints;
			currentPoints = currentPoints > maximumPoints ? 0 : currentPoints;
		}

		List<RewardCertificate> rewardCerts = new ArrayList<RewardCertificate>();
		// A missing array, null entries and objects lacking required fields give fewer
		// certificates rather than an error, but a non-object entry throws from getAsJsonObject.
		JsonArray rewardsArray = JsonTool.getJsonArray(response, "redeemable_certificates");
		if (rewardsArray == null)
		{
			rewardsArray = new JsonArray();
		}

		for (JsonElement certElement : rewardsArray)
		{
			if (certElement.isJsonNull())
				continue;

			JsonObject certObject = certElement.getAsJsonObject();

			RewardCertificate cert = parseCertificate(certObject);
			if (cert != null)
			{
				rewardCerts.add(cert);
			}
		}

		rewards = rewardCerts;
		loaded = true;

		// Listeners are notified only here, after a successful parse; failed replies only run the
		// pending callback.
		AppSession.getInstance().notifyListeners(StateListener.StateEvent.REWARDS);
	}

	static RewardCertificate parseCertificate(final JsonObject certJson)
	{
		if (!certJson.has("expiration_date") ||
				!certJson.has("certificate_value") ||
				!certJson.has("certificate_dollar_amount") ||
				!certJson.has("certificate_code"))
		{
			// JSON object missing expected data; skip it.
			return null;
		}

		RewardCertificate cert = new RewardCertificate();
		cert.expirationDate = JsonTool.getStringOrEmpty(certJson, "expiration_date");
		String dollarAmount = JsonTool.getStringOrEmpty(certJson, "certificate_dollar_amount");
		// Fractions are floored, so "12.50" gives 12. Unparseable text gives 0.
		final Double parsedDollarAmount = CommonUtils.parseDoubleOrNull(dollarAmount);
		cert.dollarAmount = parsedDollarAmount == null ? 0 : (int) Math.floor(parsedDollarAmount);
		cert.value = JsonTool.getStringOrEmpty(certJson, "certificate_value");
		cert.code = JsonTool.getStringOrEmpty(certJson, "certificate_code");
		cert.expired = isExpired(cert.expirationDate);

		return cert;
	}

	/**
	 * Serializable so RewardRedeemView can store it in a saved-state Bundle; parseCertificate
	 * overwrites every field default.
	 */
	public static class RewardCertificate implements Serializable
	{
		private int dollarAmount = 10;
		private String expirationDate = "12-26-2015";
		private boolean expired = true;
		private String code = null;
		private String value = null;

		public int getDollarAmount()
		{
			return dollarAmount;
		}

		public String getExpirationDate()
		{
			return expirationDate;
		}

		public boolean isExpired()
		{
			return expired;
		}

		public String getCode()
		{
			return code;
		}

		public String getValue()
		{
			return value;
		}
	}

	public static List<RewardCertificate> getRewards()
	{
		return rewards;
	}

	public static SypiRequest createRewardsRequest()
	{
		if (!AppSession.getInstance().hasCredentials())
		{
			return null;
		}

		SypiRequest request = new SypiRequest("get_rewards");
		request.addProfileId();

		// Marks the data stale as soon as a request is built, before it is sent.
		loaded = false;

		return request;
	}

	/**
	 * Needs pointsToNextCertificate set, which happens only after a successful reply that contains
	 * points_to_next_certificate.
	 */
	static String getPointsAwayText()
	{
		return String.format("%d %s", pointsToNextCertificate.intValue(), PluginConfig.getInstance().getString("rewards_points_away_from_label_text"));
	}

	static Integer getMaximumPoints()
	{
		return maximumPoints;
	}

	/**
	 * Sums the whole-dollar amounts: certificates of 10 and 25 give 35, and no list gives 0.
	 */
	static Integer getTotalCertificateValue()
	{
		int totalValue = 0;

		if (rewards == null || rewards.isEmpty())
		{
			return 0;
		}

		for (RewardCertificate cert : rewards)
		{
			totalValue += cert.getDollarAmount();
		}

		return totalValue;
	}

	static void reset()
	{
		rewards = null;
		maximumPoints = null;
		currentPoints = null;
		loaded = false;
		pointsToNextCertificate = null;
	}

	static Integer getCurrentPoints()
	{
		return currentPoints;
	}

	public static boolean isLoaded()
	{
		return loaded;
	}

	public static void refresh(final Runnable callback)
	{
		refreshWithOptionalLogin(callback, false);
	}

	static void refreshWithOptionalLogin(final Runnable callback, final boolean logIn)
	{
		// Only the latest callback is kept, so an earlier refresh still in flight will post this
		// new callback when it completes.
		refreshCallback.pendingCallback = new WeakReference<Runnable>(callback);

		if (logIn)
		{
			loginThenFetch();
		}
		else
		{
			fetchRewards();
		}
	}

	static void fetchRewards()
	{
		final SypiRequest rewardRequest = RewardsManager.createRewardsRequest();
		if (rewardRequest == null)
		{
			// Without credentials no request is made, but the pending callback still runs, so
			// whoever waits on it is released.
			refreshCallback.runPending();
			return;
		}

		rewardRequest.executeAsync(refreshCallback);
	}

	static void loginThenFetch()
	{
		SypiRequest request = AlertSettings.buildGetAlertsRequest();

		if (request == null)
		{
			fetchRewards();
			return;
		}

		request.executeAsync(loginCallback);
	}
}
