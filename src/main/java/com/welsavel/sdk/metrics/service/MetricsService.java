package com.welsavel.sdk.metrics.service;

import android.content.Intent;

import com.welsavel.sdk.WelsavelSdk;
import com.welsavel.sdk.network.response.SdkGsonDefaultResponse;
import com.welsavel.sdk.service.SdkNetworkIntentService;
import com.welsavel.sdk.utility.SdkUtils;
import com.welsavel.sdk.utility.legacy.LegacyRequestAdapter;

/**
 * Base class for services that send metrics network requests.
 * Requests are only sent while a network connection is available.
 */
public abstract class MetricsService extends SdkNetworkIntentService<SdkGsonDefaultResponse, LegacyRequestAdapter<SdkGsonDefaultResponse>>
{
	private static final String logTag = "MetricsService";
	
	public MetricsService()
	{
		super(logTag);
	}

	public MetricsService(String name)
	{
		super(name);
	}

	/**
	 * When offline this returns false and the work intent is abandoned; nothing here keeps it for
	 * a later retry.
	 */
	@Override
	protected boolean readyToSend(Intent workIntent)
	{
		if(!SdkUtils.isOnline(this))
		{
			WelsavelSdk.getLogger().d(logTag, "No network connection available, giving up.");
			return false;
		}
		
		return true;
	}
}
