/*
 * Fetches a GCM token from InstanceID for the sender ID the subclass supplies, and sends it to the
 * server in a device_profile_save request. It then records the outcome as a boolean under
 * SENT_TOKEN_TO_SERVER in the default shared preferences. Finally it broadcasts
 * REGISTRATION_COMPLETE locally, so listeners learn that registration ended and read the flag to
 * see whether it worked.
 */
package com.obrito.plugin.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.iid.InstanceID;
import com.google.gson.JsonObject;
import com.obrito.plugin.Logger;
import com.obrito.plugin.SypiRequest;

public abstract class SypiGcmRegistrationIntentService extends IntentService
{

    private static final String TAG = SypiGcmRegistrationIntentService.class.getSimpleName();

    public static final String REGISTRATION_COMPLETE = "registrationComplete";

    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";

    protected abstract String getSenderId();

    public SypiGcmRegistrationIntentService()
    {
        // IntentService uses this name for its worker thread, and onHandleIntent runs on that
        // thread.
        super(TAG);
    }

    @Override
    protected final void onHandleIntent(Intent intent)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try
        {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(getSenderId(), "GCM", null);

            Logger.debug(TAG, "GCM Registration Token received");

            // Send to server and save this in shared preference
            sendRegistrationToServer(token);
            // The flag becomes true only after sendRegistrationToServer returns without throwing.
            sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, true).apply();

        }
        catch (Exception e)
        {
            // Any exception from fetching the token or from sending it lands here and stores
            // false.
            Logger.info(TAG, "Failed to complete token refresh" + e.getMessage());
            sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, false).apply();
        }
        // The broadcast goes out on both the success path and the failure path.
        Intent registrationComplete = new Intent(REGISTRATION_COMPLETE);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);

    }


    private void sendRegistrationToServer(String token)
    {
        // The token goes in a supplemental object under gcm_android_reg_id, and that object is
        // added to the request as the supplemental element before send.
        SypiRequest request = new SypiRequest("device_profile_save");
        JsonObject supplemental = new JsonObject();
        supplemental.addProperty("gcm_android_reg_id", token);
        request.addElement("supplemental", supplemental);
        request.send();
    }
}
