/*
 * Keeps this device's GCM registration id and reports progress as GcmState changes to registered
 * GcmStateListener instances. As an SdkFeature, onPreExecute creates the prefs store and push
 * cache, checks the API level and manifest, then hooks activity callbacks that check Play Services
 * and call startRegistration. doInBackground can also register, blocking on registerAndWait.
 * RegistrationTask calls GoogleCloudMessaging off the main thread with retries and doubling
 * backoff, saves the id through GcmRegistrationPrefs and notifies both listeners. Its
 * onPostExecute calls onRegistrationResult, which clears the in-progress flags and sets the final
 * state.
 */
package com.welsavel.sdk.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.welsavel.sdk.ActivityLifecycleCallbackHelper;
import com.welsavel.sdk.WelsavelSdk;
import com.welsavel.sdk.SdkFeature;
import com.welsavel.sdk.concurrent.SdkPriorityAsyncTask;
import com.welsavel.sdk.gcm.requests.GcmRegistrationEventListener;
import com.welsavel.sdk.utility.SdkUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The Void type argument matches doInBackground, which does its work only through side effects and
 * returns null.
 */
public class GcmRegistrar extends SdkFeature<Void>
{
	public static interface GcmStateListener
	{
		/**
		 * Callback for listeners who wish to be notified of changes to CurrentGcmState.
		 *
		 * @param context
		 * @param oldState The previous state
		 * @param newState The new state
		 */
		void onGcmStateChanged(Context context, GcmState oldState, GcmState newState);
	}

	/**
	 * States move from INITIALIZING through REGISTERING to REGISTERED or REGISTRATION_ERROR, and
	 * from UNREGISTERING to UNREGISTERED. startRegistration and doInBackground jump straight to
	 * REGISTERED when an id is already stored. doInBackground sets GOOGLE_PLAY_SERVICES_ERROR when
	 * Play Services is unavailable.
	 */
	public enum GcmState
	{
		INITIALIZING,
		GOOGLE_PLAY_SERVICES_ERROR,
		REGISTERING,
		REGISTERED,
		REGISTRATION_ERROR,
		UNREGISTERING,
		UNREGISTERED
	}

	public static final String DEFAULT_INTENT_SERVICE_CLASS_NAME = ".GcmIntentService";
	private static final String LOG_TAG = "GcmRegistrar";
	/**
	 * Request code for the Play Services error dialog; onActivityResult compares against it to
	 * pick out that dialog's result.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private static final String SEND_PERMISSION = "com.google.android.c2dm.permission.SEND";
	private static final String RECEIVE_ACTION = "com.google.android.c2dm.intent.RECEIVE";
	/**
	 * Shared by all tasks; adds 0 to 999 ms of jitter to the first retry delay.
	 */
	private static final Random random = new Random(); //Random number generator to randomize backoff
	GcmRegistrationPrefs store;
	SdkPushCacheController pushCacheController;
	/**
	 * Set when the error dialog is shown or Play Services is unavailable. onActivityResult clears
	 * it, and so does onActivityResumed after it restarts registration.
	 */
	final AtomicBoolean resolvingGooglePlayError = new AtomicBoolean(false);
	/**
	 * Claimed by compareAndSet before a registration starts; reset only by onRegistrationResult in
	 * register mode.
	 */
	final AtomicBoolean registering = new AtomicBoolean(false);
	final AtomicBoolean unregistering = new AtomicBoolean(false);
	/**
	 * setState can iterate over this set while other threads add or remove listeners; a listener
	 * added twice is called once.
	 */
	final Set<GcmStateListener> listeners = new CopyOnWriteArraySet<>();
	GcmRegistrationListener registrationListener;
	GcmRegistrationEventListener eventListener;
	String[] senderIds;
	/**
	 * getAndSet in setState returns the exact previous state that listeners receive.
	 */
	final AtomicReference<GcmState> state;

	public GcmRegistrar(GcmRegistrationListener registrationListener, GcmRegistrationEventListener eventListener, String... senderIds)
	{
		this.registrationListener = registrationListener;
		// A null argument is replaced with the server-backed default, so the constructors never
		// leave this field null.
		if (this.registrationListener == null)
		{
			this.registrationListener = new ServerGcmRegistrationListener();
		}
		this.eventListener = eventListener;
		this.senderIds = senderIds;
		this.state = new AtomicReference<>(GcmState.INITIALIZING);
		//ensure valid sender IDs exist
		if ((senderIds == null || senderIds.length == 0))
		{
			throw new IllegalArgumentException("GcmRegistrar can only we used with valid Sender ID's.");
		}
	}

	public GcmRegistrar(GcmRegistrationListener registrationListener, String... senderIds)
	{
		this(registrationListener, null, senderIds);
	}

	public GcmRegistrar(GcmRegistrationEventListener eventListener, String... senderIds)
	{
		this(new ServerGcmRegistrationListener(), eventListener, senderIds);
	}

	public GcmRegistrar(String... senderIds)
	{
		this(new ServerGcmRegistrationListener(), null, senderIds);
	}

	/**
	 * Asks the package manager for this package's receivers whose filters match action, and
	 * reports each one whose name is not in allowedReceivers. An empty result is reported as well,
	 * and then the loop does nothing.
	 */
	private void verifyReceivers(Set<String> allowedReceivers, String action)
	{
		PackageManager pm = getContext().getPackageManager();
		String packageName = getContext().getPackageName();
		Intent intent = new Intent(action);
		// Limiting the query to this package keeps other apps' receivers out of the check.
		intent.setPackage(packageName);
		List<ResolveInfo> receivers = pm.queryBroadcastReceivers(intent, PackageManager.GET_INTENT_FILTERS);
		if (receivers.isEmpty())
		{
			SdkUtils.logOrThrowIllegalStateException(LOG_TAG, "No receivers for action " + action);
		}
		else
		{
			if (WelsavelSdk.getLogger().isLoggable(LOG_TAG, Log.VERBOSE))
			{
				WelsavelSdk.getLogger().v(LOG_TAG, "Found " + receivers.size() + " receivers for action " + action);
			}
		}
		for (ResolveInfo receiver : receivers)
		{
			String name = receiver.activityInfo.name;
			if (!allowedReceivers.contains(name))
			{
				SdkUtils.logOrThrowIllegalStateException(LOG_TAG, "Receiver " + name + " is not set with permission com.google.android.c2dm.permission.SEND");
			}
		}
	}

	/**
	 * Returns true only on SUCCESS. For a user-recoverable code it shows the error dialog and sets
	 * resolvingGooglePlayError, so a later result or resume can retry. Otherwise it only logs.
	 * Both failure paths return false.
	 */
	private boolean checkPlayServices(Activity activity)
	{
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		if (resultCode != ConnectionResult.SUCCESS)
		{
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
			{
				GooglePlayServicesUtil.showErrorDialogFragment(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST);
				resolvingGooglePlayError.set(true);
			}
			else
			{
				WelsavelSdk.getLogger().i(LOG_TAG, "This device is not supported.");
			}
			return false;
		}
		return true;
	}

	protected static void ensureInstance() {}

	/**
	 * Retrieve the GcmRegistrar instance by its class
	 *
	 * @return GcmRegistrar instance
	 */
	public static GcmRegistrar getInstance()
	{
		ensureInstance();
		return WelsavelSdk.getSdkFeature(GcmRegistrar.class);
	}

	/**
	 * Stores a new registration id.
	 *
	 * @param newRegistrationId
	 * @return the previously stored registration id
	 */
	String replaceRegistrationId(String newRegistrationId)
	{
		return store.saveRegistrationId(newRegistrationId);
	}

	/**
	 * A stored id, which loadRegistrationId may already have reset after a version change or
	 * expiry, just reports REGISTERED. Otherwise it starts an async task only if the flag is free.
	 * While a registration runs, the call does nothing and leaves the state unchanged.
	 */
	synchronized void startRegistration()
	{
		ensureInstance();
		String r = getRegistrationId();
		if (SdkUtils.isNullOrEmpty(r))
		{
			if (registering.compareAndSet(false, true))
			{
				setState(GcmState.REGISTERING);
				new RegistrationTask(this).execute(senderIds);
			}
		}
		else
		{
			WelsavelSdk.getLogger().d(LOG_TAG, "Existing GCM registration ID: " + r);
			setState(GcmState.REGISTERED);
		}
	}

	/**
	 * Listeners run on the calling thread, either the task thread or the main thread. They are
	 * called even when the old and new states are equal, for example REGISTERED to REGISTERED on a
	 * repeated startRegistration.
	 */
	void setState(GcmState newState)
	{
		GcmState oldState = state.getAndSet(newState);
		for (GcmStateListener l : listeners)
		{
			if (l != null)
			{
				l.onGcmStateChanged(getContext(), oldState, newState);
			}
		}
	}

	/**
	 * In register mode a null or empty id gives REGISTRATION_ERROR, for example when all retries
	 * failed and registerWithRetries returned null. Unregister mode always ends in UNREGISTERED,
	 * even if the task caught and logged an IOException.
	 */
	void onRegistrationResult(String newRegistrationId, boolean registerMode)
	{
		GcmState newState;
		if(registerMode)
		{
			registering.set(false);
			if(SdkUtils.isNullOrEmpty(newRegistrationId))
			{
				newState = GcmState.REGISTRATION_ERROR;
			}
			else
			{
				newState = GcmState.REGISTERED;
			}
		}
		else
		{
			if(unregistering.get())
			{
				unregistering.set(false);
			}
			newState = GcmState.UNREGISTERED;
		}
		setState(newState);
	}

	/**
	 * Blocking registration operation. Use with caution.
	 *
	 * @return the new registration id, or null if registration failed
	 * @throws InterruptedException
	 * @throws java.util.concurrent.ExecutionException
	 */
	String registerAndWait() throws InterruptedException, ExecutionException
	{
		// get() blocks until the task ends, backoff sleeps included. With 5 attempts the delays
		// are b, 2b, 4b and 8b, where b is 2000 to 2999 ms, so the sleeps alone total 30 to 45 s.
		// The task's onPostExecute still calls onRegistrationResult.
		return (String) new RegistrationTask(this).execute(senderIds).get();
	}

	/**
	 * Unlike startRegistration, this method is not synchronized. It passes the stored id as the
	 * only param, but performTask in unregister mode reads the id from the store again. With
	 * nothing stored it reports UNREGISTERED at once.
	 */
	void startUnregistration()
	{
		ensureInstance();
		String r = getRegistrationId();
		if (!SdkUtils.isNullOrEmpty(r))
		{
			if (unregistering.compareAndSet(false, true))
			{
				setState(GcmState.UNREGISTERING);

				new RegistrationTask(this).setRegisterMode(false).execute(new String[]{r});
			}
		}
		else
		{
			WelsavelSdk.getLogger().d(LOG_TAG, "Not currently registered to GCM");
			setState(GcmState.UNREGISTERED);
		}
	}

	/**
	 * FROYO is API level 8, the minimum named in the message.
	 */
	public void checkDevice()
	{
		int version = Build.VERSION.SDK_INT;
		if (version < Build.VERSION_CODES.FROYO)
		{
			SdkUtils.logOrThrowUnsupportedOperationException(LOG_TAG, "Device must be at least API Level 8 (instead of " + version + ")");
		}
	}

	/**
	 * Checks that the application manifest is properly configured.
	 * <p>
	 * A proper configuration means:
	 * <ol>
	 * <li>It defines a custom permission called
	 * {@code PACKAGE_NAME.permission.C2D_MESSAGE}.
	 * <li>It declares at least one receiver that uses the
	 * {@code com.google.android.c2dm.permission.SEND} permission.
	 * <li>Every receiver handling the {@code com.google.android.c2dm.intent.RECEIVE}
	 * action uses that permission.
	 * </ol>
	 * Problems are logged or thrown, depending on the SDK's settings.
	 */
	public void checkManifest()
	{
		PackageManager packageManager = getContext().getPackageManager();
		String packageName = getContext().getPackageName();
		// check permission
		String permissionName = packageName + ".permission.C2D_MESSAGE";
		try
		{
			packageManager.getPermissionInfo(permissionName, PackageManager.GET_PERMISSIONS);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			SdkUtils.logOrThrowUnsupportedOperationException(LOG_TAG, "Application does not define permission " + permissionName);
		}
		// check receivers
		PackageInfo receiversInfo = null;
		try
		{
			receiversInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_RECEIVERS);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			SdkUtils.logOrThrowIllegalStateException(LOG_TAG, "Could not get receivers for package " + packageName);
		}
		// receiversInfo stays null only when the lookup failure was logged rather than thrown; the
		// receiver checks are then skipped.
		if (receiversInfo != null)
		{
			ActivityInfo[] receivers = receiversInfo.receivers;
			String errorMsg = null;
			if (receivers == null || receivers.length == 0)
			{
				errorMsg = "No receiver for package " + packageName;
			}
			else
			{
				if (WelsavelSdk.getLogger().isLoggable(LOG_TAG, Log.VERBOSE))
				{
					WelsavelSdk.getLogger().v(LOG_TAG, "number of receivers for " + packageName + ": " + receivers.length);
				}
				Set<String> allowedReceivers = new HashSet<>();
				for (ActivityInfo receiver : receivers)
				{
					// Only receivers whose declared permission equals SEND_PERMISSION count as
					// allowed. verifyReceivers then reports any RECEIVE handler outside this set.
					if (SEND_PERMISSION.equals(receiver.permission))
					{
						allowedReceivers.add(receiver.name);
					}
				}
				if (allowedReceivers.isEmpty())
				{
					errorMsg = "No receiver allowed to receive " + SEND_PERMISSION;
				}
				else
				{
					verifyReceivers(allowedReceivers, RECEIVE_ACTION);
				}
			}

			// The empty-list and no-allowed-receiver cases share one report here; verifyReceivers
			// reports on its own.
			if (errorMsg != null)
			{
				SdkUtils.logOrThrowIllegalStateException(LOG_TAG, errorMsg);
			}
		}
	}

	/**
	 * Clears the stored registration id.
	 *
	 * @return the previously stored registration id
	 */
	public String clearRegistrationId()
	{
		ensureInstance();
		return store.clearRegistrationId();
	}

	/**
	 * Runs as the feature's background step. If Play Services is available and nothing is stored,
	 * it claims the registering flag and blocks on registerAndWait. If a task from
	 * startRegistration already holds the flag, it does nothing. If Play Services is unavailable,
	 * it sets the error state and the flag, so the next resume with a successful check starts
	 * registration.
	 */
	@Override
	protected Void doInBackground()
	{
		int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getContext());
		boolean googlePlayServicesAvailable = errorCode == ConnectionResult.SUCCESS;
		if (googlePlayServicesAvailable)
		{
			String newRegistrationId = getRegistrationId();
			if (SdkUtils.isNullOrEmpty(newRegistrationId))
			{
				if (registering.compareAndSet(false, true))
				{
					try
					{
						setState(GcmState.REGISTERING);
						newRegistrationId = registerAndWait();
					}
					catch (Exception ex)
					{
						WelsavelSdk.getLogger().e(LOG_TAG, "Caught while trying to register for GCM in the background: " + ex.getMessage(), ex);
						// The task's onPostExecute reports a completed result; after an exception
						// the id is still null here, which yields REGISTRATION_ERROR.
						onRegistrationResult(newRegistrationId, true);
					}
				}
			}
			else
			{
				WelsavelSdk.getLogger().d(LOG_TAG, "Existing GCM registration ID: " + newRegistrationId);
				setState(GcmState.REGISTERED);
			}
		}
		else
		{
			setState(GcmState.GOOGLE_PLAY_SERVICES_ERROR);
			resolvingGooglePlayError.set(true);
		}
		return null;
	}

	/**
	 * Returns the state of the registration process
	 */
	public synchronized GcmState getCurrentGcmState()
	{
		return state.get();
	}

	@Override
	public String getIdentifier()
	{
		return "com.welsavel.sdk:sdk-android-gcm";
	}

	public SdkPushCacheController getPushCacheController()
	{
		return pushCacheController;
	}

	/**
	 * Returns the stored registration id, or an empty string if there is none
	 * or it had to be reset.
	 */
	public String getRegistrationId()
	{
		ensureInstance();
		return store.loadRegistrationId();
	}

	@Override
	public String getVersion()
	{
		return "4.7.0";
	}

	public synchronized boolean isResolvingGooglePlayError()
	{
		return resolvingGooglePlayError.get();
	}

	/**
	 * Handles only results carrying PLAY_SERVICES_RESOLUTION_REQUEST. The flag is cleared whatever
	 * the result, and registration restarts only on RESULT_OK.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == PLAY_SERVICES_RESOLUTION_REQUEST)
		{
			resolvingGooglePlayError.set(false);
			if (resultCode == Activity.RESULT_OK)
			{
				startRegistration();
			}
		}
	}

	/**
	 * Creates the store and push cache only when they are unset, so a controller passed to
	 * setPushCacheController beforehand is kept. The store must exist before any id lookup,
	 * because those methods use it directly. If a device or manifest check throws, the lifecycle
	 * callbacks are never registered.
	 */
	@Override
	public boolean onPreExecute()
	{
		if (store == null)
		{
			store = new GcmRegistrationPrefs(getContext());
		}
		if (pushCacheController == null)
		{
			pushCacheController = new SdkPushCacheController(getContext());
		}
		checkDevice();
		checkManifest();
		getSdk().getActivityLifecycleCallbackHelper().registerActivityCallbacks(new ActivityLifecycleCallbackHelper.ActivityLifecycleCallbacksAdapter()
		{
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState)
			{
				super.onActivityCreated(activity, savedInstanceState);
				// Each created activity checks Play Services. On failure the flag is set, which
				// the recoverable path has already done, so the next resume can retry.
				if (checkPlayServices(activity))
				{
					startRegistration();
				}
				else
				{
					resolvingGooglePlayError.set(true);
				}
			}

			@Override
			public void onActivityDestroyed(Activity activity)
			{
				super.onActivityDestroyed(activity);
			}

			@Override
			public void onActivityResumed(Activity activity)
			{
				super.onActivityResumed(activity);
				// Ordinary resumes do nothing; registration restarts only when an earlier error
				// was flagged, and the flag is cleared afterwards.
				if (checkPlayServices(activity))
				{
					if (resolvingGooglePlayError.get())
					{
						startRegistration();
						resolvingGooglePlayError.set(false);
					}
				}
			}
		});

		return true;
	}

	/**
	 * Starts GCM registration unless a registration id is already stored.
	 */
	public void register()
	{
		startRegistration();
	}

	/**
	 * Register a listener to receive callbacks for changes to the GCM state.
	 *
	 * @param listener The listener that should receive callbacks.
	 */
	public void registerGcmStateListener(GcmStateListener listener)
	{
		listeners.add(listener);
	}

	public void setPushCacheController(SdkPushCacheController pushCacheController)
	{
		this.pushCacheController = pushCacheController;
	}

	public void unregister()
	{
		startUnregistration();
	}

	/**
	 * Unregisters a listener from receiving callbacks for changes to the GCM state.
	 *
	 * @param listener The listener that should no longer receive callbacks.
	 */
	public void unregisterGcmStateListener(GcmStateListener listener)
	{
		listeners.remove(listener);
	}

	/**
	 * One-shot async task. Its params are the sender IDs in register mode or the stored id in
	 * unregister mode, and its result is the id string handed to onPostExecute.
	 */
	static class RegistrationTask extends SdkPriorityAsyncTask
	{

		protected int backoffMillis;
		protected int maxAttempts;
		protected GcmRegistrar registrar;
		private boolean registerMode;

		RegistrationTask(GcmRegistrar registrar)
		{
			this.registrar = registrar;
			// These defaults equal the ceilings in clampLimits, which therefore only lowers values
			// raised later through the protected fields.
			maxAttempts = 5;
			backoffMillis = 2000;
			registerMode = true;
		}

		RegistrationTask setRegisterMode(boolean isRegistering)
		{
			registerMode = isRegistering;
			return this;
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			return performTask((String[]) params);
		}

		/**
		 * In unregister mode it returns the id read before clearing; onRegistrationResult ignores
		 * the id in that mode.
		 */
		protected String performTask(String... senderIds)
		{
			String newRegistrationId;
			if (registerMode)
			{
				newRegistrationId = registerWithRetries(senderIds);
			}
			else
			{
				newRegistrationId = registrar.getRegistrationId();
				unregisterFromServer(newRegistrationId); //send an unregister push token message to backend to let it know which token it should discard
			}
			return newRegistrationId;
		}

		/**
		 * Caps the base backoff at 2000 ms and the attempts at 5; lower values are kept.
		 */
		void clampLimits()
		{
			backoffMillis = Math.min(backoffMillis, 2000);
			maxAttempts = Math.min(maxAttempts, 5);
		}

		/**
		 * Steps run in order: GCM unregister, clear the local id, then notify the backend. If
		 * gcm.unregister throws, the local id stays stored. If the backend call throws, the id is
		 * already cleared and onUnregistered is skipped. The event listener is notified only when
		 * registrationListener is non-null.
		 */
		void unregisterFromServer(String newRegistrationId)
		{
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(registrar.getContext());
			try
			{
				WelsavelSdk.getLogger().d(LOG_TAG, "Attempting to remove registration id from the server.");
				gcm.unregister();
				registrar.clearRegistrationId();
				if (registrar.registrationListener != null)
				{
					registrar.registrationListener.unregisterRegIdFromServer(registrar.getSdk(), newRegistrationId);
					if (registrar.eventListener != null)
					{
						registrar.eventListener.onUnregistered();
					}
				}
				WelsavelSdk.getLogger().d(LOG_TAG, "Registration id removed successfully.");
			}
			catch (IOException ex1)
			{
				WelsavelSdk.getLogger().e(LOG_TAG, "There was an issue unregistering this registration id from the server. "
					+ "It will get a \"NotRegistered\" error from GCM when using it again and should remove it there.", ex1);
			}
		}

		/**
		 * Trace with a base of 2500 ms after jitter: failures sleep 2500, 5000, 10000 and 20000
		 * ms, and a fifth failure stops without sleeping. An IOException from sendRegIdToServer
		 * also retries, but the id is then already saved and non-null. A failure on the last
		 * attempt therefore still returns that id, which becomes REGISTERED.
		 */
		String registerWithRetries(String... senderIds)
		{
			String newRegistrationId = null;
			String senderIdsString = (senderIds != null && senderIds.length > 0) ? TextUtils.join(", ", senderIds) : "N/A";
			WelsavelSdk.getLogger().i(LOG_TAG, String.format("registering device (Sender ID's = %s )", senderIdsString));
			clampLimits();
			int attempts = 1;
			long backoffTimeMS = backoffMillis;
			// Jitter is added once; each later doubling doubles it too.
			backoffTimeMS += random.nextInt(1000);
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(registrar.getContext());
			while (attempts <= maxAttempts)
			{
				try
				{
					newRegistrationId = gcm.register(senderIds);
					registrar.replaceRegistrationId(newRegistrationId);
					if (registrar.registrationListener != null)
					{
						registrar.registrationListener.sendRegIdToServer(registrar.getSdk(), newRegistrationId, attempts, maxAttempts);
						if (registrar.eventListener != null)
						{
							registrar.eventListener.onRegistered();
						}
					}
					WelsavelSdk.getLogger().d(LOG_TAG, "Registration ID successfully saved to the server.");
					break;
				}
				catch (IOException ex1)
				{
					WelsavelSdk.getLogger().e(LOG_TAG, String.format("Failed to register on attempt %d: %s", attempts, ex1));
					if (attempts == maxAttempts)
					{
						WelsavelSdk.getLogger().e(LOG_TAG, "All out of attempts. Please try again later.");
						break;
					}
					try
					{
						WelsavelSdk.getLogger().d(LOG_TAG, String.format("Sleeping for %d ms. before retry", backoffTimeMS));
						Thread.sleep(backoffTimeMS);
					}
					catch (InterruptedException e2)
					{
						WelsavelSdk.getLogger().d(LOG_TAG, "Thread interrupted: abort remaining retries!");
						// Restores the interrupt status and stops retrying; the id held so far is
						// returned, or null if no register call succeeded.
						Thread.currentThread().interrupt();
						break;
					}
					// increase backoff exponentially
					backoffTimeMS *= 2;
					attempts++;
				}
			}
			return newRegistrationId;
		}

		/**
		 * The raw-typed override receives the Object result and forwards it to the String
		 * overload.
		 */
		@Override
		public void onPostExecute(Object registrationId)
		{
			onPostExecute((String) registrationId);
		}

		public void onPostExecute(String newRegistrationId)
		{
			// The registrar is notified after the superclass has handled the result.
			super.onPostExecute(newRegistrationId);
			registrar.onRegistrationResult(newRegistrationId, registerMode);
		}
	}
}
