/*
 * Instance ID listener whose only work is to launch RegistrationIntentService through an explicit
 * intent each time the system reports a refreshed token.
 */
package com.telvonor.mimusops.mobile.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIDListenerService extends InstanceIDListenerService {

    private static final String TAG = "ImsGCMInstanceIDLS";

    @Override
    public void onTokenRefresh() {
        // Restart the registration when the InstanceID token changes.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
