/*
 * Robolectric tests of push registration and push messages, run against a DeviceServer and a
 * PushServer started on free ports for each test. Saving or deleting a device in
 * EditDeviceActivity, the registration service scheduled through AlarmManager, the live view's
 * push button and the network receiver must each keep the push server's registrations and the
 * stored device's flags in step. The last two tests feed MyGcmListenerService a message and follow
 * its notification into MainActivity. Alarms and pending intents are only recorded by
 * Robolectric's shadows, so the tests start the services themselves with the recorded intents and
 * poll with waitFor.
 */
package com.selvetix.vsviewer.service;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;
import android.widget.TextView;

import com.selvetix.stubs.DeviceServer;
import com.selvetix.stubs.PushServer;
import com.selvetix.stubs.StartApp;
import com.selvetix.vsviewer.Device;
import com.selvetix.vsviewer.activity.EditDeviceActivity;
import com.selvetix.vsviewer.activity.MainActivity;
import com.selvetix.vsviewer.fragment.CommonDialogFragment;
import com.selvetix.vsviewer.fragment.PlaybackFragment;
import com.selvetix.vsviewer.fragment.VideoFragment;
import com.selvetix.vsviewer.provider.Helper;
import com.selvetix.vsviewer.receiver.NetworkChangedReceiver;
import com.selvetix.vsviewer.service.gcm.MyGcmListenerService;
import com.selvetix.vsviewer.service.gcm.RegistrationIntentService;
import com.selvetix.vsviewer.util.GcmUtils;
import com.selvetix.vsviewer.util.PreferenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import uoi.android.dvr.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push registration with the push server stand-in, and receiving a push message. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    private DeviceServer device;
    private PushServer push;
    private Application app;
    private Helper helper;

    @Before
    public void setUp() throws Exception {
        StartApp.newProcess();
        device = DeviceServer.start(0, 0);
        push = PushServer.start(0);
        push.useAsHttpProxy();
        app = RuntimeEnvironment.getApplication();
        helper = new Helper(app);
    }

    @After
    public void tearDown() {
        // The proxy setting is cleared before the push server stops, so no setting outlives the
        // test.
        PushServer.clearHttpProxy();
        push.stop();
        device.stop();
    }

    /**
     * Polls done, running StartApp.run(100) between checks, until done holds or the wall-clock
     * deadline passes. It never fails by itself, so each caller asserts afterwards. A condition
     * that is already true returns at once.
     */
    private static void waitFor(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            StartApp.run(100);
        }
    }

    /**
     * Fills the new-device form with the loopback address, the device's actual HTTP and RTSP ports
     * and the admin/admin login, sets the push switch, and presses save. It returns without
     * waiting for the save to finish.
     */
    private EditDeviceActivity saveNewDevice(boolean pushOn) {
        EditDeviceActivity edit = Robolectric.buildActivity(EditDeviceActivity.class).setup().get();
        ((EditText) edit.findViewById(R.id.edit_device_name)).setText("Office");
        ((EditText) edit.findViewById(R.id.edit_device_ip)).setText("127.0.0.1");
        ((EditText) edit.findViewById(R.id.edit_port)).setText(String.valueOf(device.getHttpPort()));
        ((EditText) edit.findViewById(R.id.edit_rtsp_port)).setText(String.valueOf(device.getRtspPort()));
        ((EditText) edit.findViewById(R.id.edit_user)).setText("admin");
        ((EditText) edit.findViewById(R.id.edit_password)).setText("admin");
        ((SwitchCompat) edit.findViewById(R.id.switch_push)).setChecked(pushOn);
        edit.findViewById(R.id.fab).performClick();
        return edit;
    }

    /**
     * The CommonDialogFragment the activity currently shows, as an AlertDialog, or null when none
     * is added.
     */
    private static AlertDialog dialogOf(EditDeviceActivity activity) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(CommonDialogFragment.getFragmentTAG());
        return f == null ? null : (AlertDialog) ((DialogFragment) f).getDialog();
    }

    private void runRegistrationService() {
        // The next scheduled alarm's PendingIntent. The shadow only records it, so the intent it
        // holds is taken out and the service is started by hand with it.
        PendingIntent alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation;
        Intent intent = shadowOf(alarm).getSavedIntent();
        // Checks that the alarm targets the registration service before running it.
        assertEquals(RegistrationIntentService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(RegistrationIntentService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void savingWithPushOnRegistersAndDeletingUnregisters() {
        EditDeviceActivity edit = saveNewDevice(true);
        // Saving ends by finishing the activity, so isFinishing marks the point where registration
        // has been tried.
        waitFor(edit::isFinishing, 10000);
        String token = GcmUtils.getToken(app);
        // Devices are stored by MAC, the value DeviceServer reports in param.cgi group Network.
        Device saved = helper.getDevice(device.mac);
        // Both the stored flag and the push server's record for this token and MAC must be set.
        assertTrue(saved.isPushRegistered() && push.isRegistered(token, device.mac));

        Intent intent = new Intent(app, EditDeviceActivity.class).putExtra("device", saved);
        EditDeviceActivity again = Robolectric.buildActivity(EditDeviceActivity.class, intent).setup().get();
        again.findViewById(R.id.button_delete).performClick();
        StartApp.run(200);
        // Confirming the delete dialog must unregister the device and remove the stored record.
        dialogOf(again).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(again::isFinishing, 5000);
        assertFalse(push.isRegistered(token, device.mac));
        assertNull(helper.getDevice(device.mac));
    }

    @Test
    public void failedRegistrationShowsItsDialogAndOkSavesWithPushOff() {
        push.stop(); // the push server can't be reached
        EditDeviceActivity edit = saveNewDevice(true);
        // With the server down, the failure dialog appears instead of the activity finishing.
        waitFor(() -> dialogOf(edit) != null, 10000);
        AlertDialog dialog = dialogOf(edit);
        assertEquals(app.getString(R.string.dialog_push_not_registered_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(edit::isFinishing, 5000);
        // OK on the failure dialog still saves, but with push turned off.
        assertFalse(helper.getDevice(device.mac).isPushEnabled());
    }

    private void storePushOnDevice() {
        Device stored = StartApp.storeDevice(app, device, "Office");
        // Turns push on in the stored record, which the service tests then act on.
        stored.setPushEnabled(true);
        helper.updateDevice(stored);
    }

    @Test
    public void mainSchedulesTheServiceWhichRegistersThenUnregistersWhenPushIsOff() {
        storePushOnDevice();
        // Building MainActivity with a push-enabled device is expected to schedule the
        // registration alarm that runRegistrationService reads.
        Robolectric.buildActivity(MainActivity.class).setup();
        StartApp.run(500);
        runRegistrationService();
        String token = GcmUtils.getToken(app);
        waitFor(() -> helper.getDevice(device.mac).isPushRegistered(), 5000);
        assertTrue(push.isRegistered(token, device.mac));

        Device off = helper.getDevice(device.mac);
        off.setPushEnabled(false);
        helper.updateDevice(off);
        // Turning push off in the record alone changes nothing on the server; a new alarm is
        // scheduled and run so the service unregisters.
        RegistrationIntentService.schedule(app, 0);
        runRegistrationService();
        waitFor(() -> !helper.getDevice(device.mac).isPushRegistered(), 5000);
        assertFalse(push.isRegistered(token, device.mac));
    }

    @Test
    public void theLiveViewsPushButtonTurnsPushOffWhileTheDeviceIsUnreachable() {
        storePushOnDevice();
        // Registered directly first, so the push button has a registration to remove.
        assertTrue(GcmUtils.register(app, helper.getDevice(device.mac)));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartApp.run(500);
        ((RecyclerView) main.findViewById(R.id.recycler_view)).getChildAt(0).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof VideoFragment, 10000);
        StartApp.run(1500);

        // The device is stopped once the live view is up; the push button must still unregister
        // with the push server and store push as off.
        device.stop();
        main.findViewById(R.id.button_push).performClick();
        String token = GcmUtils.getToken(app);
        waitFor(() -> !push.isRegistered(token, device.mac), 5000);
        assertFalse(push.isRegistered(token, device.mac));
        StartApp.run(500);
        assertFalse(helper.getDevice(device.mac).isPushEnabled()); // stored under its own MAC
    }

    @Test
    public void withoutNetworkTheReceiverWaitsAndReschedulesOnAConnectivityChange() {
        storePushOnDevice();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A Wi-Fi network reported as disconnected, so the service cannot reach the push server.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        RegistrationIntentService.schedule(app, 0);
        runRegistrationService();
        ComponentName receiver = new ComponentName(app, NetworkChangedReceiver.class);
        PackageManager pm = app.getPackageManager();
        // While offline, the service is expected to enable the NetworkChangedReceiver component.
        waitFor(() -> pm.getComponentEnabledSetting(receiver) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 3000);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(receiver));

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Once connected again, the broadcast reaches the enabled receiver, which schedules the
        // service once more.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        StartApp.run(200);
        runRegistrationService();
        waitFor(() -> helper.getDevice(device.mac).isPushRegistered(), 5000);
        assertTrue(push.isRegistered(GcmUtils.getToken(app), device.mac));
        // After registering, the receiver component is disabled again.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(receiver));
    }

    private Notification receive(String type) {
        // Event time in epoch seconds, one minute in the past.
        long utc = System.currentTimeMillis() / 1000 - 60;
        // Builds the extras a push message carries: sender, title, and a JSON data string with the
        // device MAC, p1 "2", the type and utc. For type M001 with the default MAC the data reads
        // {"mac":"00:1A:2B:3C:4D:5E","p1":"2","type":"M001","utc":"<seconds>","txt":"motion"}.
        Intent message = new Intent(app, MyGcmListenerService.class)
                .putExtra("from", "sender")
                .putExtra("title", "Motion on CH3")
                .putExtra("data", "{\"mac\":\"" + device.mac + "\",\"p1\":\"2\",\"type\":\"" + type
                        + "\",\"utc\":\"" + utc + "\",\"txt\":\"motion\"}");
        Robolectric.buildService(MyGcmListenerService.class, message).create().startCommand(0, 1);
        // The notification is looked up by the id R.string.app_name; null when the service posted
        // none.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.string.app_name);
    }

    private Fragment openFromNotification(Notification notification, Class<?> expected) {
        // The content intent must launch an activity; MainActivity is built with it, and the test
        // waits for the expected fragment.
        assertTrue(shadowOf(notification.contentIntent).isActivity());
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitFor(() -> expected.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container)), 10000);
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(String.valueOf(shown), expected.isInstance(shown));
        assertEquals(3, shown.getArguments().getInt("channel_id")); // p1 2 is the third channel
        return shown;
    }

    @Test
    public void pushMessageNotifiesWithTheSoundAndOpensPlaybackAtItsTime() throws Exception {
        StartApp.storeDevice(app, device, "Office");
        // The sound file exists, so the notification is expected to use its path as its sound.
        File sound = File.createTempFile("alarm", ".ogg");
        PreferenceUtils.setCustomNotificationSoundPath(app, sound.getPath());
        // Computed the same way as the utc in receive, so the two differ by at most the clock's
        // movement between the calls.
        long before = System.currentTimeMillis() / 1000 - 60;
        Notification notification = receive("M001");
        assertEquals(Uri.parse(sound.getPath()), notification.sound);
        assertEquals("Motion on CH3", shadowOf(notification).getContentText());

        long millis = openFromNotification(notification, PlaybackFragment.class).getArguments().getLong("millis");
        // millis is compared with the event time minus 10 000 ms, allowing 1 s for the clock
        // moving between before and receive.
        assertTrue(Math.abs(millis - (before * 1000 - 10000)) <= 1000); // 10 s before the event
    }

    @Test
    public void pushMessageRules() throws Exception {
        // an unknown device posts nothing; a T001 message opens nothing; no sound file: defaults
        assertNull(receive("M001"));
        Device stored = StartApp.storeDevice(app, device, "Office");
        PreferenceUtils.setCustomNotificationSoundPath(app, "/no/such/sound.ogg");
        Notification notification = receive("T001");
        assertNull(notification.contentIntent);
        assertEquals(Notification.DEFAULT_ALL, notification.defaults);
        // no recording to play (RTSP refused): live view of the event's channel
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        stored.setRtspPort(closed.getLocalPort());
        helper.updateDevice(stored);
        openFromNotification(receive("M001"), VideoFragment.class);
    }
}
