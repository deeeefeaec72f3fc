package com.welsavel.sdk.network;

import android.location.Location;
import android.util.Base64;

import com.google.gson.JsonObject;
import com.welsavel.sdk.WelsavelSdk;
import com.welsavel.sdk.config.CredentialData;
import com.welsavel.sdk.utility.SdkUtils;

import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * What a GpRequest takes from the SDK's configuration: host and scheme, the info packet, the ids
 * of the GET path and the request signature (HMAC-SHA256 with the client key, Base64).
 */
public class GdkCoreService {

    private static final String TAG = "GdkCoreService";
    public static final String PLATFORM = "android";
    public static final int PLATFORM_ID_ANDROID = 2;
    private static final String SIGNATURE_ALGORITHM = "HmacSHA256";
    private static final String SCHEMES_PATTERN = "^([a-zA-Z][a-zA-Z0-9+.-]*://)+";

    private final WelsavelSdk sdk;

    public GdkCoreService(WelsavelSdk sdk) {
        this.sdk = sdk;
    }

    private CredentialData getCredentialData() {
        return sdk.getConfigManager().getCredentialData();
    }

    private String getHostName() {
        String hostName = getCredentialData().getHostname();
        return hostName == null ? "" : hostName.trim();
    }

    /**
     * @return the configured host name without its scheme(s) and without a trailing '/'
     */
    public String getHost(String requestType) {
        String host = getHostName().replaceFirst(SCHEMES_PATTERN, "");
        while (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        return host;
    }

    /**
     * @return "http" when the configured host name starts with "http://" (also after another
     * scheme, as in "https://http://127.0.0.1:8080"), else "https"
     */
    public String getScheme() {
        String host = getHostName().toLowerCase(Locale.US);
        while (host.startsWith("https://")) {
            host = host.substring("https://".length());
        }
        return host.startsWith("http://") ? "http" : "https";
    }

    public void addInfoPacketFields(JsonObject info) {
        CredentialData data = getCredentialData();
        info.addProperty("client_id", data.getClientTypeId());
        info.addProperty("dev_name", data.getClientName());
        info.addProperty("device_id", data.getDeviceId());
        info.addProperty("platform", PLATFORM);
        info.addProperty("sdk_version", data.getSdkVersion());
        info.addProperty("app_version", data.getVersionName());
        Location location = data.getLocation();
        if (location != null) {
            info.addProperty("latitude", location.getLatitude());
            info.addProperty("longitude", location.getLongitude());
        }
    }

    public int getClientId() {
        return getCredentialData().getClientTypeId();
    }

    public int getPlatformId() {
        return PLATFORM_ID_ANDROID;
    }

    /**
     * @return the app's version code
     */
    public int getReleaseId() {
        return SdkUtils.getVersionCode(sdk.getContext());
    }

    public boolean willAddDeviceIdForRequest(String requestType) {
        return true;
    }

    public String getDeviceID() {
        return getCredentialData().getDeviceId();
    }

    public String getClientName() {
        return getCredentialData().getClientName();
    }

    public String getClientKey() {
        return getCredentialData().getClientKey();
    }

    /**
     * @return true when there is a client key to sign with
     */
    public boolean willSignRequest() {
        return !SdkUtils.isNullOrEmpty(getClientKey());
    }

    /**
     * @return Base64 (no wrap) of HMAC-SHA256 over the bytes, keyed with the client key (UTF-8);
     * "" without a key
     */
    public String encodeSignature(byte[] bytes) {
        String key = getClientKey();
        if (SdkUtils.isNullOrEmpty(key) || bytes == null) {
            return "";
        }
        try {
            Mac mac = Mac.getInstance(SIGNATURE_ALGORITHM);
            mac.init(new SecretKeySpec(key.getBytes(GpRequest.CHARSET_UTF_8), SIGNATURE_ALGORITHM));
            return Base64.encodeToString(mac.doFinal(bytes), Base64.NO_WRAP);
        } catch (Exception e) {
            WelsavelSdk.getLogger().e(TAG, "Could not sign request: " + e.getMessage(), e);
            return "";
        }
    }
}
