package com.welsavel.sdk.network.okhttp;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;

/**
 * A connection config that adds certificate pinning. The pins (host + sha256 hashes) are not part
 * of this tree, so the pinner holds none and every certificate the platform trusts is accepted.
 * Pinning only applies to TLS connections; plain http is never pinned.
 */
public class OkHttpPinnedConnectionConfig extends OkHttpConnectionConfig {

    public static CertificatePinner buildCertPinner() {
        return new CertificatePinner.Builder().build();
    }

    @Override
    public void buildHttpClient(OkHttpClient.Builder builder) {
        super.buildHttpClient(builder);
        builder.certificatePinner(buildCertPinner());
    }
}
