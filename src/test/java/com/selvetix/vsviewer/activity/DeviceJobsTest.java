/*
 * Drives the device screens against a DeviceServer. It covers adding a device through
 * EditDeviceActivity, editing and deleting it, and the device list in MainActivity with its online
 * dots, channel images, drag reordering and opening of live video. It also checks the form's field
 * errors and the error toasts. Activities are built with Robolectric, and results from
 * EditDeviceActivity are passed back to MainActivity by hand with receiveResult. Each action is
 * followed by StartApp.run with a time in milliseconds before the asserts. The helpers row, name,
 * image and dragDown lay out the list and read or touch its rows.
 */
package com.selvetix.vsviewer.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvetix.stubs.DeviceServer;
import com.selvetix.stubs.StartApp;
import com.selvetix.vsviewer.Device;
import com.selvetix.vsviewer.DeviceGroup;
import com.selvetix.vsviewer.fragment.VideoFragment;
import com.selvetix.vsviewer.provider.Helper;
import com.selvetix.vsviewer.view.Widget;
import com.squareup.okhttp.ConnectionPool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import uoi.android.dvr.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding, editing and listing devices against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    private DeviceServer device;
    private Context context;
    private Helper helper;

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
    public void addADeviceFromTheListAsksTheDeviceAndListsIt() {
        // Registers an activity for the SCAN intent so that the scan button's intent resolves.
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);

        MainActivity main = startMain();
        // With no device stored, MainActivity opens the add screen by itself.
        assertEquals(EditDeviceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.button_add_device).performClick();
        // This intent is kept so the editor's result can be handed back to main later.
        Intent add = shadowOf(main).getNextStartedActivity();
        EditDeviceActivity edit = Robolectric.buildActivity(EditDeviceActivity.class, add).setup().get();

        edit.findViewById(R.id.buttonScanQrCode).performClick();
        Intent scan = shadowOf(edit).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // Hands back a scan result as if the scanner had read the address, which fills the IP
        // field.
        shadowOf(edit).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "127.0.0.1"));
        assertEquals("127.0.0.1", field(edit, R.id.edit_device_ip).getText().toString());

        // Values go in fill's order: name, HTTP port, RTSP port, user, password; the IP already
        // came from the scan.
        fill(edit, "Shop", String.valueOf(device.getHttpPort()), String.valueOf(device.getRtspPort()), "admin", "admin");
        edit.findViewById(R.id.fab).performClick();
        StartApp.run(1500);
        assertTrue(edit.isFinishing());
        // The device is looked up by the MAC the server reports, so the MAC came from the device
        // and not from the form.
        Device stored = helper.getDevice(device.mac);
        assertEquals("Shop", stored.getName());
        // The channel count of 4 also came from the device.
        assertEquals(4, stored.getChannelCount());
        assertTrue(device.requests.contains("GET /param.cgi?action=list&group=Network"));

        // Passes the editor's result to main by hand, after which main reloads the list.
        shadowOf(main).receiveResult(add, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        StartApp.run(500);
        assertEquals("Shop", name(row(main, 0)));
    }

    @Test
    public void editADeviceStoresTheChangeAndDeleteAsksFirst() {
        StartApp.storeDevice(context, device, "Office");
        MainActivity main = startMain();
        // The row's info icon opens the editor for that device.
        row(main, 0).findViewById(R.id.device_info_icon).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        EditDeviceActivity edit = Robolectric.buildActivity(EditDeviceActivity.class, intent).setup().get();
        assertEquals("Office", field(edit, R.id.edit_device_name).getText().toString());
        field(edit, R.id.edit_device_name).setText("Front desk");
        edit.findViewById(R.id.fab).performClick();
        StartApp.run(1500);
        assertTrue(edit.isFinishing());
        assertEquals("Front desk", helper.getDevice(device.mac).getName());
        // edited again while the device can't be reached: it keeps its MAC
        device.stop();
        // Reuses the same intent, so the editor opens the same stored device again.
        edit = Robolectric.buildActivity(EditDeviceActivity.class, intent).setup().get();
        field(edit, R.id.edit_device_name).setText("Front");
        edit.findViewById(R.id.fab).performClick();
        StartApp.run(1500);
        // The device is still found by its old MAC, so saving without an answer from the device
        // keeps that MAC.
        assertEquals("Front", helper.getDevice(device.mac).getName());

        edit = Robolectric.buildActivity(EditDeviceActivity.class, intent).setup().get();
        edit.findViewById(R.id.button_delete).performClick();
        StartApp.run(100);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        // Nothing is deleted before the dialog is confirmed.
        assertEquals(1, helper.getDevices().size());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.run(1000);
        assertTrue(edit.isFinishing());
        assertTrue(helper.getDevices().isEmpty());
        // The list, with no device and no group left, shows nothing.
        shadowOf(main).receiveResult(intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        StartApp.run(500);
        assertEquals(0, ((RecyclerView) main.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void theListShowsChannelsAndOnlineStateReordersByDragAndOpensLiveView() throws Exception {
        DeviceGroup front = new DeviceGroup();
        front.setName("Front");
        helper.addDeviceGroup(front);
        StartApp.storeDevice(context, device, "Office");
        DeviceServer gone = DeviceServer.start(0, 0);
        // A second server gets its own MAC and 8 channels, is stored, and is then stopped, so its
        // row shows offline with the stored channel count.
        gone.mac = "00:1A:2B:3C:4D:5F";
        gone.setChannelCount(8);
        StartApp.storeDevice(context, gone, "Warehouse");
        gone.stop();
        // Records the pool size before the list polls, to check afterwards that no connection is
        // left held.
        int connections = ConnectionPool.getDefault().getConnectionCount();
        MainActivity main = startMain();
        StartApp.run(1500);

        // The group comes first, at row 0, and the devices follow it.
        assertEquals("Front", name(row(main, 0)));
        assertEquals(R.drawable.ch_4, image(row(main, 1), R.id.device_channel_count));
        assertEquals(R.drawable.green_circle, image(row(main, 1), R.id.isOnline));
        assertEquals(R.drawable.ch_8, image(row(main, 2), R.id.device_channel_count));
        assertEquals(R.drawable.red_circle, image(row(main, 2), R.id.isOnline));
        // The answered poll gave its connection back.
        assertTrue(ConnectionPool.getDefault().getConnectionCount() <= connections);

        // Drag Office's handle down past Warehouse, below the group row.
        dragDown(main, 1);
        StartApp.run(500);
        // After the drag, Office sits below Warehouse, and the group stays on top.
        assertEquals("Front", name(row(main, 0)));
        assertEquals("Warehouse", name(row(main, 1)));
        assertEquals("Office", name(row(main, 2)));

        // Office, which is now at row 2.
        row(main, 2).performClick();
        StartApp.run(4000);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof VideoFragment);
        assertTrue(device.requests.contains("GET /device_info.xml"));

        // the drawer's "Manage devices" brings the list back
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_manage, 0);
        StartApp.run(300);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ManageDevicesFragment);
    }

    @Test
    public void emptyFieldsAndAnEmptyAddressShowTheirErrorsAndSaveNothing() {
        EditDeviceActivity edit = Robolectric.buildActivity(EditDeviceActivity.class).setup().get();
        // Fields are listed in the order the form checks them, with the IP last.
        int[] fields = {R.id.edit_device_name, R.id.edit_port, R.id.edit_rtsp_port, R.id.edit_user, R.id.edit_password, R.id.edit_device_ip};
        int[] errors = {R.string.error_empty_name, R.string.error_empty_port, R.string.error_empty_rtsp_port,
                R.string.error_empty_user, R.string.error_empty_password, R.string.error_wrong_ip};
        String[] values = {"Shop", "80", "554", "admin", "admin"};
        // Each round presses save, checks the error on field i, then fills that field so the next
        // press gets past it. The IP is never filled, so the sixth press shows the wrong-IP error
        // for the empty address.
        for (int i = 0; i < fields.length; i++) {
            edit.findViewById(R.id.fab).performClick();
            assertEquals(edit.getString(errors[i]), String.valueOf(field(edit, fields[i]).getError()));
            if (i < values.length) {
                field(edit, fields[i]).setText(values[i]);
            }
        }
        StartApp.run(300);
        // The screen stays open and nothing is stored.
        assertFalse(edit.isFinishing());
        assertTrue(helper.getDevices().isEmpty());
    }

    @Test
    public void aDeviceThatIsNotAnExModelOrDoesNotAnswerShowsItsToast() {
        // With this model name, the row click must end in the model toast below instead of in
        // video.
        device.modelName = "DS-7204";
        StartApp.storeDevice(context, device, "Other make");
        MainActivity main = startMain();
        row(main, 0).performClick();
        StartApp.run(3500);
        assertEquals("無法連線此DVR/NVR機種", ShadowToast.getTextOfLatestToast());
        assertFalse(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof VideoFragment);

        // With the server gone, the same click ends in the device-info toast instead.
        device.stop();
        row(main, 0).performClick();
        StartApp.run(3500);
        assertEquals(context.getString(R.string.toast_device_info_unavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAddressLosesLeadingZerosOnlyWhenAllFourPartsAreNumbers() {
        // All four parts are numbers, so each one loses its leading zeros: 001 becomes 1 and 000
        // becomes 0.
        assertEquals("192.168.1.0", Widget.getIPFormat("192.168.001.000"));
        // Not every part is a number, so the name comes back as given.
        assertEquals("cam.shop.example.com", Widget.getIPFormat("cam.shop.example.com"));
    }

    static MainActivity startMain() {
        // Builds and sets up MainActivity, then gives it 500 ms before callers look at it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartApp.run(500);
        return main;
    }

    /** The list row at the given position, after laying the list out. */
    static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // A fixed 480 by 800 measure and layout creates the rows; without it the list has no view
        // holders for findViewHolderForAdapterPosition to return.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String name(View row) {
        return ((TextView) row.findViewById(R.id.device_name)).getText().toString();
    }

    static int image(View row, int id) {
        // Returns the resource id the row's drawable was created from, such as
        // R.drawable.green_circle.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static EditText field(Activity activity, int id) {
        return (EditText) activity.findViewById(id);
    }

    private static void fill(Activity edit, String... values) {
        // Sets the first five form fields from values in this order; the IP field is left out.
        int[] ids = {R.id.edit_device_name, R.id.edit_port, R.id.edit_rtsp_port, R.id.edit_user, R.id.edit_password};
        for (int i = 0; i < ids.length; i++) {
            field(edit, ids[i]).setText(values[i]);
        }
    }

    /** Drags the handle of the row at the given position down past the next row. */
    static void dragDown(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        View row = row(activity, position);
        float x = row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        // The down event goes to the list first and then to the row's handle at the same point.
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        touch(row.findViewById(R.id.handle), MotionEvent.ACTION_DOWN, x, y);
        // Four moves of half a row height each end two rows lower. For a 100 px row whose top is
        // at 100, y goes from 150 to 200, 250, 300 and 350, and UP lands at 350, past the next
        // row.
        for (int i = 1; i <= 4; i++) {
            touch(list, MotionEvent.ACTION_MOVE, x, y + i * row.getHeight() / 2f);
        }
        touch(list, MotionEvent.ACTION_UP, x, y + 2 * row.getHeight());
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are both set to now, and the event is recycled after dispatch.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
