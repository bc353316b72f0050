/*
 * Keeps the app server's push registrations in step with the local device list and retries when a
 * call fails. schedule sets a wakeup alarm that later starts this service. When a network is up,
 * onHandleIntent disables NetworkChangedReceiver, then registers the devices Helper marks for
 * registration and unregisters those marked for removal. It saves the new push flag after each
 * success and reschedules in six hours if any call failed. With no network it enables the receiver
 * instead, and the receiver's broadcast schedules a run ten seconds later.
 */
package com.selvetix.vsviewer.service.gcm;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import com.selvetix.vsviewer.Device;
import com.selvetix.vsviewer.provider.Helper;
import com.selvetix.vsviewer.receiver.NetworkChangedReceiver;
import com.selvetix.vsviewer.util.CommonUtils;
import com.selvetix.vsviewer.util.GcmUtils;

import java.util.ArrayList;

public class RegistrationIntentService extends IntentService {
    private static final String TAG = RegistrationIntentService.class.getSimpleName();

    /**
     * 1000 * 60 * 60 * 6 = 21,600,000 ms.
     */
    private static final long REGISTRATION_REPEAT_DELAY = 1000 * 60 * 60 * 6; // 6 hours

    public static void schedule(Context context) {
        schedule(context, REGISTRATION_REPEAT_DELAY);
    }

    /**
     * The delay is measured on elapsed realtime, which keeps counting through sleep, and WAKEUP
     * wakes the device. The intent and request code are the same on every call, so a new call
     * replaces any alarm still pending rather than adding a second one.
     */
    public static void schedule(Context context, long delay) {
        Intent intent = new Intent(context, RegistrationIntentService.class);
        PendingIntent pi = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, pi);
    }

    /**
     * Builds a PendingIntent equal to the one schedule uses, so the alarm manager matches and
     * cancels that same alarm.
     */
    public static void cancel(Context context) {
        Intent intent = new Intent(context, RegistrationIntentService.class);
        PendingIntent pi = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
    }

    public RegistrationIntentService() {
        super(RegistrationIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PackageManager pm = getPackageManager();
        ComponentName componentName = new ComponentName(getApplicationContext().getPackageName(), NetworkChangedReceiver.class.getName());

        if (CommonUtils.isNetworkConnected(this)) {
            // While online, the receiver is switched off so connectivity broadcasts do not queue
            // extra runs.
            pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

            boolean schedule = false;
            int successCount = 0;

            Helper helper = new Helper(this);
            ArrayList<Device> registerDevices = helper.getDevicesToRegisterPush();
            if (registerDevices != null && !registerDevices.isEmpty()) {
                for (Device device : registerDevices) {
                    // Each success is saved immediately, so a later failure in the loop does not
                    // lose earlier results.
                    if (GcmUtils.register(this, device)) {
                        device.setPushRegistered(true);
                        helper.updateDevice(device);
                        successCount++;
                    }
                }

                // Even one failed device marks the run for a retry.
                if (successCount != registerDevices.size()) {
                    schedule = true;
                }
            }

            // Reset so the unregister tally is compared only against its own list.
            successCount = 0;

            ArrayList<Device> unregisterDevices = helper.getDevicesToUnregisterPush();
            if (unregisterDevices != null && !unregisterDevices.isEmpty()) {
                for (Device device : unregisterDevices) {
                    if (GcmUtils.unregister(this, device)) {
                        device.setPushRegistered(false);
                        helper.updateDevice(device);
                        successCount++;
                    }
                }

                if (successCount != unregisterDevices.size()) {
                    schedule = true;
                }
            }

            // When every call succeeds, no alarm is set here; the next run needs another call to
            // schedule.
            if(schedule) {
                RegistrationIntentService.schedule(this);
            }
        } else {
            // Wait for connectivity; the receiver reschedules the registration
            pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }
    }
}
