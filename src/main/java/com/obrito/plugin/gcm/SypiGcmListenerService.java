/*
 * Base for a GCM message listener. Subclasses supply the notification icon and the activity to
 * open, and getPendingIntent builds an intent that opens that activity with the message bundle
 * under the extra SypiPnData.
 */
package com.obrito.plugin.gcm;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

public abstract class SypiGcmListenerService extends GcmListenerService
{
    private static final String TAG = SypiGcmListenerService.class.getSimpleName();

    protected abstract int getIconResource();

    protected abstract Class getActivityClass();

    protected int getUniqueRequestCode()
    {
        // The millisecond clock is cast to int, which truncates it, so calls made at different
        // milliseconds get different request codes.
        return (int) System.currentTimeMillis();
    }

    protected final PendingIntent getPendingIntent(int requestCode, Bundle bundle)
    {
        Intent intent = new Intent(this, getActivityClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("SypiPnData", bundle);
        // FLAG_ONE_SHOT lets the returned PendingIntent be fired only once.
        return PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_ONE_SHOT);
    }

}
