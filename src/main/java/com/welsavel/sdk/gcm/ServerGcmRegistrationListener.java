/*
 * Default GcmRegistrationListener that reports the id to the backend through
 * GcmRegistrationRequest; unregistering sends that request with an empty id. Any failure is
 * wrapped in IOException, which RegistrationTask retries or logs.
 */
package com.welsavel.sdk.gcm;

import com.welsavel.sdk.WelsavelSdk;
import com.welsavel.sdk.gcm.requests.GcmRegistrationRequest;

import java.io.IOException;

class ServerGcmRegistrationListener implements GcmRegistrationListener
{

	@Override
	public void sendRegIdToServer(WelsavelSdk sdk, String regId, int sendAttempt,
		int maxAttempts) throws IOException
	{

		GcmRegistrationRequest request = new GcmRegistrationRequest(sdk, regId);
		try
		{
			request.getResponse();
		}
		catch (Exception e)
		{
			throw new IOException(e);
		}

	}

	@Override
	public void unregisterRegIdFromServer(WelsavelSdk sdk, String regId)
		throws IOException
	{

		GcmRegistrationRequest request = new GcmRegistrationRequest(sdk, "");
		try
		{
			request.getResponse();
		}
		catch (Exception e)
		{
			throw new IOException(e);
		}

	}
}
