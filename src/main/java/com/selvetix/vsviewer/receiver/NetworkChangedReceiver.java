package com.selvetix.vsviewer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selvetix.vsviewer.service.gcm.RegistrationIntentService;

/**
 * Network state change receiver for retrying device enrollment(registration) for
 * sending push notification data to App server.
 */
public class NetworkChangedReceiver extends BroadcastReceiver {
    private static final long REGISTRATION_DELAY = 1000 * 10; // 10sec
    @Override
    public void onReceive(Context context, Intent intent) {
        RegistrationIntentService.schedule(context, REGISTRATION_DELAY);
    }
}
