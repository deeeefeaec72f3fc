/*
 * Supplies the production sender ID, read from string resources, to the registration base service.
 */
package com.quanetra.obriTo;

import com.quanetra.R;
import com.obrito.plugin.gcm.SypiGcmRegistrationIntentService;

public class AppGcmRegistrationIntentService extends SypiGcmRegistrationIntentService {

    @Override
    protected String getSenderId() {
        return getString(R.string.gcm_sender_id_production);
    }
}
