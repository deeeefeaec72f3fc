/*
 * Names AppGcmRegistrationIntentService as the registration service for the instance-ID listener
 * base class.
 */
package com.quanetra.obriTo;

import com.obrito.plugin.gcm.SypiInstanceIDListenerService;

public class AppInstanceIDListenerService extends SypiInstanceIDListenerService {

    @Override
    protected Class getRegIntentServiceClass() {
        return AppGcmRegistrationIntentService.class;
    }
}
