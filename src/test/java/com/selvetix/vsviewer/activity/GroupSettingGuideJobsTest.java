/*
 * Drives the device-group screens, the settings screen and the first-run guide through Robolectric
 * against a DeviceServer stub that setUp starts fresh for each test and tearDown stops. Most tests
 * store one or two devices with StartApp.storeDevice, open a screen and click its views. They then
 * check the stored rows through Helper or the stored preferences through PreferenceUtils. Row
 * lookups, names, images and drags come from DeviceJobsTest's static helpers. StartApp.run and
 * StartApp.follow are called between steps, before each check.
 */
package com.selvetix.vsviewer.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selvetix.stubs.DeviceServer;
import com.selvetix.stubs.StartApp;
import com.selvetix.vsviewer.Device;
import com.selvetix.vsviewer.DeviceGroup;
import com.selvetix.vsviewer.fragment.ManageDevicesFragment2;
import com.selvetix.vsviewer.fragment.VideoFragment;
import com.selvetix.vsviewer.provider.Helper;
import com.selvetix.vsviewer.util.PreferenceUtils;
import com.squareup.okhttp.ConnectionPool;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import uoi.android.dvr.R;

import static com.selvetix.vsviewer.activity.DeviceJobsTest.dragDown;
import static com.selvetix.vsviewer.activity.DeviceJobsTest.image;
import static com.selvetix.vsviewer.activity.DeviceJobsTest.name;
import static com.selvetix.vsviewer.activity.DeviceJobsTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Groups, settings and the first-run guide. */
@RunWith(RobolectricTestRunner.class)
public class GroupSettingGuideJobsTest {
    /**
     * A second MAC address: setting device.mac to it before a second storeDevice call makes the
     * one server stand for two stored devices.
     */
    private static final String LOBBY_MAC = "00:1A:2B:3C:4D:60";
    private DeviceServer device;
    private Context context;
    private Helper helper;

    /**
     * Each test calls StartApp.newProcess and gets its own DeviceServer, which tearDown stops, so
     * no server outlives its test.
     */
    @Before
    public void setUp() throws Exception {
        StartApp.newProcess();
        device = DeviceServer.start(0, 0);
        context = RuntimeEnvironment.getApplication();
        helper = new Helper(context);
    }

    @After
    public void tearDown() {
        device.stop();
    }

    @Test
    public void createEditAndOpenAGroup() {
        // Kept before device.mac is changed, since it is the only handle left on the Office device
        // afterwards.
        String officeMac = device.mac;
        StartApp.storeDevice(context, device, "Office");
        device.mac = LOBBY_MAC;
        StartApp.storeDevice(context, device, "Lobby");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        StartApp.run(500);
        // Baseline pool size, taken once the main list has had time to poll; the later checks
        // require it never to grow past this.
        int connections = ConnectionPool.getDefault().getConnectionCount();

        main.findViewById(R.id.button_group_top).performClick();
        // The group button opens the add-group list, which StartApp.follow returns as the next
        // started activity.
        Activity add = StartApp.follow(main, 1000);
        // Each answered poll gives its connection back.
        assertTrue(ConnectionPool.getDefault().getConnectionCount() <= connections);
        // Ticks the first row, Office, as the group's only member for now.
        row(add, 0).performClick();
        ((EditText) add.findViewById(R.id.editGroupName)).setText("Front");
        add.findViewById(R.id.button_checkmark).performClick();
        assertTrue(add.isFinishing());
        // The new group is the only stored one and Office's group id points to it, while Lobby
        // stays out until the edit below.
        DeviceGroup group = helper.getDeviceGroups().get(0);
        assertEquals("Front", group.getName());
        assertEquals(group.getId(), helper.getDevice(officeMac).getmGroupID());

        // Pausing and resuming makes the main list reload: the group is now row 0, with the group
        // drawable in its channel-count image, and ungrouped Lobby is row 1.
        controller.pause().resume();
        StartApp.run(500);
        assertEquals("Front", name(row(main, 0)));
        assertEquals(R.drawable.ch_group, image(row(main, 0), R.id.device_channel_count));
        assertEquals("Lobby", name(row(main, 1)));

        // The group row's info icon opens the group for editing, with its stored name already
        // filled in.
        row(main, 0).findViewById(R.id.device_info_icon).performClick();
        Activity edit = StartApp.follow(main, 1000);
        EditText groupName = (EditText) edit.findViewById(R.id.editGroupName);
        assertEquals("Front", groupName.getText().toString());
        // Row 1 here is Lobby; ticking it and renaming saves both changes under the same group id.
        row(edit, 1).performClick();
        groupName.setText("Front desk");
        edit.findViewById(R.id.button_checkmark).performClick();
        assertEquals("Front desk", helper.getDeviceGroups().get(0).getName());
        assertEquals(group.getId(), helper.getDevice(LOBBY_MAC).getmGroupID());

        controller.pause().resume();
        StartApp.run(500);
        // Opening the group row shows ManageDevicesFragment2 listing both members, and Back
        // returns to ManageDevicesFragment.
        row(main, 0).performClick();
        StartApp.run(500);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ManageDevicesFragment2);
        assertEquals("Office", name(row(main, 0)));
        assertEquals("Lobby", name(row(main, 1)));
        assertTrue(ConnectionPool.getDefault().getConnectionCount() <= connections);
        main.onBackPressed();
        StartApp.run(300);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ManageDevicesFragment);
    }

    @Test
    public void aGroupNeedsATickedDeviceAndAName() {
        StartApp.storeDevice(context, device, "Office");
        Activity add = Robolectric.buildActivity(AddGroupListActivity.class).setup().get();
        StartApp.run(500);
        // With nothing ticked, the checkmark only shows a toast. The second toast comes after a
        // device is ticked but the name is only spaces, so whitespace alone does not count as a
        // name.
        add.findViewById(R.id.button_checkmark).performClick();
        assertEquals("請選擇裝置", ShadowToast.getTextOfLatestToast());
        row(add, 0).performClick();
        ((EditText) add.findViewById(R.id.editGroupName)).setText("  ");
        add.findViewById(R.id.button_checkmark).performClick();
        assertEquals("請輸入群組名稱", ShadowToast.getTextOfLatestToast());
        // Neither refusal closes the screen or stores a group.
        assertFalse(add.isFinishing());
        assertTrue(helper.getDeviceGroups().isEmpty());
    }

    @Test
    public void checkMarksStayWithTheirDevicesWhenRowsAreDragged() {
        String officeMac = device.mac;
        StartApp.storeDevice(context, device, "Office");
        device.mac = LOBBY_MAC;
        StartApp.storeDevice(context, device, "Lobby");
        Activity add = Robolectric.buildActivity(AddGroupListActivity.class).setup().get();
        StartApp.run(500);
        // Office is ticked at row 0 and then dragged down, so Lobby moves up to row 0 and is
        // ticked as well. Both devices ending up in the group shows that the tick moved with
        // Office and did not stay on row 0.
        row(add, 0).performClick();
        dragDown(add, 0);
        StartApp.run(300);
        assertEquals("Lobby", name(row(add, 0)));
        row(add, 0).performClick();
        ((EditText) add.findViewById(R.id.editGroupName)).setText("Front");
        add.findViewById(R.id.button_checkmark).performClick();
        int id = helper.getDeviceGroups().get(0).getId();
        assertEquals(id, helper.getDevice(officeMac).getmGroupID());
        assertEquals(id, helper.getDevice(LOBBY_MAC).getmGroupID());
    }

    @Test
    public void theDeviceListPollsOnlyWhileShownAndFollowsTheStoredDevices() {
        Device office = StartApp.storeDevice(context, device, "Office");
        // Left before its list has loaded: nothing is polled until the screen is back.
        ActivityController<AddGroupListActivity> controller =
                Robolectric.buildActivity(AddGroupListActivity.class).create().start().resume().pause();
        StartApp.run(1000);
        // Checked on the stub's request log: no device_info.xml fetch while paused, and one after
        // resume.
        assertFalse(device.requests.contains("GET /device_info.xml"));
        controller.resume();
        StartApp.run(1000);
        assertTrue(device.requests.contains("GET /device_info.xml"));
        assertEquals("Office", name(row(controller.get(), 0)));

        // The device is deleted while the screen is away: the list comes back empty.
        controller.pause();
        // Removed directly through Helper while paused, so on resume the adapter has to reload
        // from storage instead of keeping its old row.
        helper.removeDevice(office);
        controller.resume();
        StartApp.run(500);
        assertEquals(0, ((RecyclerView) controller.get().findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void settingsStoreAutoConnectAndSoundAndTheStartReconnectsToTheLastDevice() {
        StartApp.storeDevice(context, device, "Office");
        MainActivity main = DeviceJobsTest.startMain();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_version, 0);
        assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.button_system_info).performClick();
        Activity settings = StartApp.follow(main, 1000);
        assertEquals("Version 1.0", ((TextView) settings.findViewById(R.id.tvVersion)).getText().toString());

        // One click on the switch stores auto-connect as on.
        settings.findViewById(R.id.switch_auto_connect).performClick();
        assertTrue(PreferenceUtils.getIsAutoConnect(context));

        // The sound item starts the system ringtone picker. The test plays the picker's part: it
        // inserts an audio row into MediaStore, reads that row's DATA column to learn its file
        // path, and hands the row's uri back as the picked ringtone.
        settings.findViewById(R.id.notification_sound_item).performClick();
        Intent pick = shadowOf(settings).getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, pick.getAction());
        ContentValues sound = new ContentValues();
        sound.put(MediaStore.MediaColumns.DISPLAY_NAME, "Bell.ogg");
        sound.put(MediaStore.MediaColumns.RELATIVE_PATH, "Notifications/");
        Uri picked = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, sound);
        Cursor media = context.getContentResolver().query(picked, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        media.moveToFirst();
        File file = new File(media.getString(0));
        media.close();
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
        // Stored as the file the media uri stands for, which MyGcmListenerService plays.
        assertEquals(file.getPath(), PreferenceUtils.getCustomNotificationSoundPath(context));
        // The label shows only the file name, while the preference keeps the full path.
        assertEquals(file.getName(), ((TextView) settings.findViewById(R.id.tvNotificationSound)).getText().toString());

        // Live view of the device records it as the last one; the next start goes back to it.
        row(main, 0).performClick();
        StartApp.run(4000);
        // A fresh SplashActivity stands for the next app start; once it reaches MainActivity,
        // VideoFragment appears without any click.
        Activity next = StartApp.follow(Robolectric.buildActivity(SplashActivity.class).setup().get(), 5000);
        assertTrue(next instanceof MainActivity);
        StartApp.run(4000);
        assertTrue(((MainActivity) next).getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof VideoFragment);
    }

    @Test
    public void theGuideShowsThreePagesAndFinishingRecordsIt() {
        // Cleared first, so the guide opens in its unfinished state.
        PreferenceUtils.setGuideFinished(context, false);
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ViewPager pager = guide.findViewById(R.id.pager);
        View finish = guide.findViewById(R.id.fab);
        // Three pages, and the finish button is hidden on every page but the last, index 2.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(View.GONE, finish.getVisibility());
        pager.setCurrentItem(2);
        assertEquals(View.VISIBLE, finish.getVisibility());
        // Back on the last page steps to page 1 instead of leaving, and hides the finish button
        // again.
        guide.onBackPressed();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.GONE, finish.getVisibility());
        pager.setCurrentItem(2);
        // Finishing stores the flag, closes the guide and starts MainActivity.
        finish.performClick();
        assertTrue(PreferenceUtils.isGuideFinished(context));
        assertTrue(guide.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void skippingTheGuideAsksToConfirmFirst() {
        PreferenceUtils.setGuideFinished(context, false);
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        // Back on the first page opens a confirm dialog. The flag stays unset until the positive
        // button is pressed, which records it and starts MainActivity.
        guide.onBackPressed();
        StartApp.run(100);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        assertFalse(PreferenceUtils.isGuideFinished(context));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.run(100);
        assertTrue(PreferenceUtils.isGuideFinished(context));
        assertEquals(MainActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
    }
}
