/*
 * Tracks user activity and web traffic to end idle sessions and keep the server session alive.
 * start reads the timeout from config and launches one background thread that wakes every 50 ms
 * and checks under the shared lock. The update methods move the timestamps the loop compares
 * against. An idle signed-in session is dismissed and logged out, and a keep-alive is sent once no
 * web request is recorded for 30 seconds less than the timeout.
 */
package com.obrito.plugin;

import android.view.MotionEvent;
import android.view.View;

import java.util.concurrent.TimeUnit;

public final class SessionTimer
{
	private final Object lock = new Object();

	private Thread timerThread = null;

	static class TouchInteractionListener implements View.OnTouchListener
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			// Returns false so the touch is not consumed and still reaches the view.
			AppSession.getInstance().startSyncManager();
			return false;
		}
	}

	SessionTimer()
	{
	}

	private long lastInteractionTime;
	private long lastWebRequestTime;

	private long sessionTimeoutMillis = 0;
	private long keepAliveIntervalMillis = 0;

	void start()
	{
		synchronized (lock)
		{
			try
			{
				// This holds minutes until converted below: the default "15" becomes 14 minutes,
				// or 840000 ms, giving a keep-alive interval of 810000 ms. Values of 2 or less,
				// and unparseable text, also fall back to 14.
				sessionTimeoutMillis = Long.parseLong(PluginConfig.getInstance().getString("session_timeout", "15")) - 1;
				if (sessionTimeoutMillis <= 1)
				{
					sessionTimeoutMillis = 14;
				}
			}
			catch (NumberFormatException e)
			{
				sessionTimeoutMillis = 14;

				Logger.warn("Sypi Timer", "Unable to parse session_timeout");
			}

			sessionTimeoutMillis = TimeUnit.MINUTES.toMillis(sessionTimeoutMillis);

			keepAliveIntervalMillis = sessionTimeoutMillis - TimeUnit.SECONDS.toMillis(30);

			lastInteractionTime = System.currentTimeMillis();
			lastWebRequestTime = lastInteractionTime;

			// Only the first start creates the thread; later calls just reset the timeout and both
			// timestamps.
			if (timerThread == null)
			{
				timerThread = new Thread(timerLoop);
				timerThread.start();
			}
		}
	}

	void updateInteraction()
	{
		synchronized (lock)
		{
			lastInteractionTime = System.currentTimeMillis();
		}

		Logger.info("Sypi Timer", "update interaction timer");
	}

	void updateSession()
	{
		synchronized (lock)
		{
			lastInteractionTime = System.currentTimeMillis();
		}

		Logger.info("Sypi Timer", "update session timer");
	}

	void updateWebConnector()
	{
		synchronized (lock)
		{
			lastWebRequestTime = System.currentTimeMillis();
		}

		Logger.info("Sypi Timer", "update webconnector timer");
	}

	private final Runnable timerLoop = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				while (true)
				{
					Thread.sleep(50);

					synchronized (lock)
					{
						final boolean loggedIn = AppSession.getInstance().hasSession();
						final long now = System.currentTimeMillis();

						if (loggedIn && now - lastInteractionTime > sessionTimeoutMillis)
						{
							Logger.info("Sypi Timer", "Interaction timer timed out");

							PlugInController.getInstance().dismiss();
							AppSession.getInstance().logout();
							// Skips the keep-alive check for this tick after logging out.
							continue;
						}

						if (now - lastWebRequestTime > keepAliveIntervalMillis)
						{
							sendKeepAlive(loggedIn);
							lastWebRequestTime = now;
						}
					}
				}
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
		}
	};

	private void sendKeepAlive(final boolean loggedIn)
	{
		final SypiRequest request = loggedIn ? new SypiRequest("stayin_alive") : new SypiRequest("device_session");
		request.send();
	}
}
