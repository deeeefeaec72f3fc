/*
 * Whenever the instance ID token is refreshed, starts the service class that the subclass returns
 * from getRegIntentServiceClass, using an intent with no extras.
 */
package com.obrito.plugin.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public abstract class SypiInstanceIDListenerService extends InstanceIDListenerService
{

    protected abstract Class getRegIntentServiceClass();

    @Override
    public final void onTokenRefresh()
    {
        Intent intent = new Intent(this, getRegIntentServiceClass());
        startService(intent);
    }

}
