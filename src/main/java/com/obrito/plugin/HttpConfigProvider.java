/*
 * Lazily created singleton that hands out OkHttp connection configs whose client builder gets the
 * certificate pinner from OkHttpPinnedConnectionConfig, added on top of the default client setup.
 */
package com.obrito.plugin;

import com.welsavel.sdk.network.okhttp.OkHttpConnectionConfig;
import com.welsavel.sdk.network.okhttp.OkHttpPinnedConnectionConfig;

import okhttp3.OkHttpClient;

public class HttpConfigProvider
{

	private static HttpConfigProvider instance;

	private HttpConfigProvider()
	{
	}

	public static HttpConfigProvider getInstance()
	{
		if (instance == null) {
			instance = new HttpConfigProvider();
		}
		return instance;
	}

    public OkHttpConnectionConfig createConnectionConfig()
	{

        return new OkHttpConnectionConfig()
        {
            @Override
            public void buildHttpClient(OkHttpClient.Builder builder) {
                // The base setup runs first, so the pinner is added to an already configured
                // builder rather than replacing it.
                super.buildHttpClient(builder);

                builder.certificatePinner(OkHttpPinnedConnectionConfig.buildCertPinner());
            }
        };

	}

}
