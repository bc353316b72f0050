/*
 * Turns an incoming push message into a system notification for a device the app already knows.
 * onMessageReceived parses the "data" JSON string and looks the device up by its mac field through
 * Helper. It then maps the message type to two choices: whether tapping the notification opens
 * MainActivity, and whether that intent carries a target channel and timestamp. sendNotification
 * builds and posts the notification, using a custom sound from preferences when that file exists.
 * Nothing is posted when the device is not found or the JSON lacks any of the four keys it reads.
 */
package com.selvetix.vsviewer.service.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.selvetix.vsviewer.Device;
import com.selvetix.vsviewer.activity.MainActivity;
import com.selvetix.vsviewer.provider.Helper;
import com.selvetix.vsviewer.util.LogUtils;
import com.selvetix.vsviewer.util.PreferenceUtils;
import com.google.android.gms.gcm.GcmListenerService;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import uoi.android.dvr.R;

public class MyGcmListenerService extends GcmListenerService {
    private static final String TAG = MyGcmListenerService.class.getSimpleName();
    /**
     * Keys inside the "data" JSON; getString throws for a missing key, so mac, p1, type and utc
     * must all be present.
     */
    private static final String KEY_MAC = "mac";
    private static final String KEY_CHANNEL = "p1";
    private static final String KEY_TYPE = "type";
    private static final String KEY_UTC = "utc";
    private static final String KEY_TEXT = "txt";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // The title extra becomes the notification's content text; the notification title always
        // comes from the app_title string.
        String title = data.getString("title");
        String dataString = data.getString("data");

        LogUtils.critical(TAG, "title: ", title);
        LogUtils.critical(TAG, "data: ", dataString);

        try {
            // A missing key or malformed JSON throws JSONException, which the catch below only
            // logs, so no notification is shown.
            JSONObject dataJson = new JSONObject(dataString);
            String mac = dataJson.getString(KEY_MAC);
            String channel = dataJson.getString(KEY_CHANNEL);
            String type = dataJson.getString(KEY_TYPE);
            String utc = dataJson.getString(KEY_UTC);

            LogUtils.critical(TAG, "mac: ", mac);
            LogUtils.critical(TAG, "channel: ", channel);
            LogUtils.critical(TAG, "type: ", type);

            // Devices are matched by MAC; a message for an unknown device is dropped without any
            // notification.
            Device device = new Helper(this).getDevice(mac);
            if (device != null && type != null) {
                LogUtils.critical(TAG, "Device found");
                boolean intentEnable = false;
                boolean channelEnable = false;

                // The listed V, M and A codes open MainActivity on a specific channel. T001 still
                // posts a notification, but pendingIntent stays null, so tapping it does nothing.
                switch (type) {
                    case "V001":
                    case "M001":
                    case "M002":
                    case "M003":
                    case "M004":
                    case "M005":
                    case "A001":
                        intentEnable = true;
                        channelEnable = true;
                        break;
                    case "T001":
                        intentEnable = false;
                        channelEnable = false;
                        break;
                    default:
                        // Unknown types still open the device, just without a target channel
                        intentEnable = true;
                        channelEnable = false;
                        break;
                }

                PendingIntent pendingIntent = null;
                if (intentEnable) {
                    Intent notificationIntent = new Intent(this, MainActivity.class);
                    notificationIntent.putExtra("device", device);

                    if (channelEnable) {
                        // The payload channel is zero-based and the intent's is one-based, so
                        // "p1":"0" becomes channel_id 1; parseInt needs a plain decimal string.
                        int intChannel = Integer.parseInt(channel) + 1;
                        notificationIntent.putExtra("channel_id", intChannel);
                        notificationIntent.putExtra("EXTRA_PUSH_NOTIFICATION_UTC", utc);
                        LogUtils.critical(TAG, "Target channel: ", intChannel);
                    }

                    notificationIntent.putExtra("notification", true);
                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Every message uses request code 0, so FLAG_CANCEL_CURRENT cancels the
                    // previous PendingIntent and the shown notification always carries the newest
                    // extras.
                    pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                }

                sendNotification(title, pendingIntent);
            }
        } catch (JSONException e) {
            LogUtils.e(TAG, e.getMessage(), e);
        }
    }

    private void sendNotification(String message, PendingIntent pendingIntent) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_title))
                .setContentText(message)
                .setAutoCancel(true);

        String customSoundPath = PreferenceUtils.getCustomNotificationSoundPath(this);
        // "Default", in any letter case, selects the system defaults. Any other value is treated
        // as a file path, and a path that does not exist also falls back to the defaults.
        if(customSoundPath.equalsIgnoreCase("Default")) {
            builder.setDefaults(Notification.DEFAULT_ALL);
        }
        else {
            if(!new File(customSoundPath).exists()) {
                builder.setDefaults(Notification.DEFAULT_ALL);
            }
            else {
                // Only the sound is set on this branch; vibration and lights come from DEFAULT_ALL
                // only on the other branches.
                builder.setSound(Uri.parse(customSoundPath));
            }
        }

        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
        }

        // The notification ID is fixed, so each new push replaces the previous notification
        // instead of adding another.
        manager.notify(R.string.app_name /* ID of notification */, builder.build());
    }
}
