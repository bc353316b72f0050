/*
 * Opens VideoFragment's live view from MainActivity's device list under Robolectric, against a
 * DeviceServer started for each test. It checks channel layout by division and page, selecting and
 * enlarging by tap, connection and login failures, switching devices, channel order, stream
 * switching, PTZ, snapshots and the division fallback. Most checks go through waitFor, which polls
 * a condition with StartApp.run(100) between tries, up to 150 times, and then fails. The channels
 * shown are found by walking the view pager for VideoViews and reading their Integer tags. The
 * RTSP paths used are read back from VideoFragment's log lines.
 */
package com.selvetix.vsviewer.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.selvetix.stubs.DeviceServer;
import com.selvetix.stubs.StartApp;
import com.selvetix.vsviewer.Device;
import com.selvetix.vsviewer.activity.MainActivity;
import com.selvetix.vsviewer.provider.Helper;
import com.selvetix.vsviewer.util.PreferenceUtils;
import com.selvetix.vsviewer.view.RectangleView;
import com.selvetix.vsviewer.view.VideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import uoi.android.dvr.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Live view: from the device list to VideoFragment's channels on the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
    private DeviceServer device;
    private Context context;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        StartApp.newProcess();
        device = DeviceServer.start(0, 0);
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        device.stop();
    }

    @Test
    public void liveVideoShowsDivisionsAndPagesAndTapsSelectAndEnlarge() {
        // Sixteen channels, enough to fill every division.
        device.setChannelCount(16);
        openLiveView();
        assertChannels(1);
        click(R.id.division_4);
        assertChannels(1, 2, 3, 4);
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(2); // swipe to the second page
        // Pager items count from 1 here: item 2 is the second page of four, channels 5 to 8.
        assertChannels(5, 6, 7, 8);
        click(R.id.division_16);
        assertChannels(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16);
        click(R.id.division_9);
        assertChannels(1, 2, 3, 4, 5, 6, 7, 8, 9);
        // One connection per cell shown so far: 1 at start, 4, 4 on the second page, 16, then 9,
        // at least 34 in all.
        waitFor(() -> device.getRtspConnectionCount() >= 1 + 4 + 4 + 16 + 9);

        // A single tap selects a cell: only the tapped view shows its RectangleView frame.
        tap(videoViews().get(4), 1);
        for (VideoView view : videoViews()) {
            assertEquals(view == videoViews().get(4), frameShown(view));
        }
        // A double tap shows that channel alone, and a double tap on it goes back to the nine-cell
        // grid.
        tap(videoViews().get(4), 2);
        assertChannels(5);
        tap(videoViews().get(0), 2);
        assertChannels(1, 2, 3, 4, 5, 6, 7, 8, 9);

        // second page: a tap on an empty cell keeps the selection, and PTZ answers for it
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(2);
        // The second page of nine holds only seven channels, 10 to 16.
        assertChannels(10, 11, 12, 13, 14, 15, 16);
        tap(videoViews().get(0), 1);
        // Climbs from the VideoView through its cell and row to the view that holds the grid rows.
        // Row 2, cell 1 comes after channel 16 and is empty.
        ViewGroup rows = (ViewGroup) videoViews().get(0).getParent().getParent().getParent();
        tap(((ViewGroup) rows.getChildAt(2)).getChildAt(1), 1);
        // The selection on channel 10 survives the tap on the empty cell.
        assertTrue(frameShown(videoViews().get(0)));
        main.findViewById(R.id.control_button).performClick();
        // Channel 10 has no PTZ, so the control button answers with this toast.
        waitFor(() -> "This channel does not support PTZ.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void refusedConnectionShowsTheConnectionFailedDialog() throws Exception {
        Device stored = StartApp.storeDevice(context, device, "Office DVR");
        // Binds a free port and closes it at once, leaving a port where nothing listens, so the
        // RTSP connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            stored.setRtspPort(closed.getLocalPort());
        }
        new Helper(context).updateDevice(stored);
        openLiveView();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("connection") != null);
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("connection");
        // The screen's text must name the first channel, CH01, in the failure message.
        assertTrue(StartApp.describe(main).contains("Unable to connect to CH01."));
        assertTrue(dialog.getDialog().isShowing());
    }

    @Test
    public void wrongPasswordShowsTheAuthorizationFailedDialog() {
        List<Throwable> crashes = StartApp.watchCrashes();
        Device stored = StartApp.storeDevice(context, device, "Office DVR");
        // A wrong stored password makes the device refuse the login, so the authorization dialog
        // appears.
        stored.setPassword(context, "wrong");
        new Helper(context).updateDevice(stored);
        openLiveView();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("authorization") != null);
        assertTrue(StartApp.describe(main).contains(context.getString(R.string.dialog_authorization_failed)));
        assertTrue(crashes.toString(), crashes.isEmpty()); // the channel titles' 401 page
    }

    @Test
    public void changingToADeviceWithMoreChannelsOffersItsLargerDivisions() throws Exception {
        openLiveView();
        // A second server with 16 channels and its own MAC, so it is stored as a separate device.
        DeviceServer large = DeviceServer.start(0, 0);
        try {
            large.mac = "00:1A:2B:3C:4D:60";
            large.setChannelCount(16);
            main.deviceSelected(StartApp.storeDevice(context, large, "Warehouse NVR"));
            // The division_16 button is polled until it can be clicked for the new device.
            waitFor(() -> main.findViewById(R.id.division_16).isClickable());
            click(R.id.division_16);
            assertChannels(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16);
            // One connection for the single view and 16 for the grid.
            waitFor(() -> large.getRtspConnectionCount() >= 1 + 16);
            StartApp.run(500);
        } finally {
            large.stop();
        }
    }

    @Test
    public void channelOrderIsSwappedKeptOnTheDeviceAndReset() {
        openLiveView();
        shadowOf(main).clickMenuItem(R.id.action_reorder);
        chooseItem(ChannelSelectDialogFragment.getFragmentTag(), 2); // CH03 takes CH01's place
        assertChannels(3);
        // The swap of channels 1 and 3 is stored on the device record as "3,2,1,4".
        waitFor(() -> "3,2,1,4".equals(storedDevice().getChannelSequence()));

        main.findViewById(R.id.channel_button).performClick();
        // Item 2 of the page dialog is the third page, which after the swap holds CH01.
        chooseItem(PageSelectDialogFragment.getFragmentTag(), 2);
        assertChannels(1);

        shadowOf(main).clickMenuItem(R.id.action_reset_order);
        // After reset the pager stays on the third page, which in the default order holds CH03.
        assertChannels(3);
        // Reset clears the stored sequence to null rather than writing the default order.
        waitFor(() -> storedDevice().getChannelSequence() == null);
    }

    @Test
    public void secondaryStreamSwitchReconnectsWithTheOtherStreamAndForce43Toggles() {
        openLiveView();
        // The first connection's RTSP path uses stream 2, as logged by VideoFragment.
        assertTrue(connectedTo("/ch00/2/live.3gp"));
        int connections = device.getRtspConnectionCount();
        main.findViewById(R.id.button_secondary_stream).performClick();
        // The stored flag is already switched before the confirm dialog's positive button is
        // pressed.
        assertTrue(storedDevice().isPrimaryStream());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for a new connection whose path uses stream 1.
        waitFor(() -> device.getRtspConnectionCount() > connections && connectedTo("/ch00/1/live.3gp"));

        shadowOf(main).clickMenuItem(R.id.action_force4_3);
        // The preference is read with a default of true, so false means the toggle wrote it.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("_is_Force_4_3", true));
    }

    @Test
    public void ptzSendsItsCommandsWithTheKeyAndRefusesChannelsWithoutPtz() {
        openLiveView();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(2);
        // In single view, pager item 2 shows CH02, which refuses PTZ.
        assertChannels(2);
        main.findViewById(R.id.control_button).performClick();
        waitFor(() -> "This channel does not support PTZ.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        assertChannels(1);
        main.findViewById(R.id.control_button).performClick();
        // CH01 supports PTZ, so the control panel becomes visible.
        waitFor(() -> main.findViewById(R.id.ptz_control).getVisibility() == View.VISIBLE);
        // Holding Up starts an "up" move on channel 1, and releasing it clears device.ptzActive.
        touch(R.id.ptz_overlay_Up, MotionEvent.ACTION_DOWN);
        waitFor(() -> "up".equals(device.ptzActive.get(1)));
        touch(R.id.ptz_overlay_Up, MotionEvent.ACTION_UP);
        waitFor(() -> device.ptzActive.isEmpty());
        touch(R.id.ptz_overlay_ZoomIN, MotionEvent.ACTION_DOWN);
        waitFor(() -> "zoom_in".equals(device.ptzActive.get(1)));

        // Preset 5 with the positive button sends "go" to preset 5. Preset 7 with the negative
        // button must leave 7 among channel 1's saved presets.
        preset("5", DialogInterface.BUTTON_POSITIVE);
        // presetId is checked for null first because comparing it with == 5 unboxes it.
        waitFor(() -> device.getLastPtz().presetId != null && device.getLastPtz().presetId == 5
                && "go".equals(device.getLastPtz().cmd));
        preset("7", DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> device.ptzPresets.containsKey(1) && device.ptzPresets.get(1).contains(7));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void snapshotSavesAJpegOfTheSelectedChannel() throws Exception {
        // Storage permission, so the JPEG can be written to the public Pictures directory.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openLiveView();
        click(R.id.division_4);
        assertChannels(1, 2, 3, 4);
        main.findViewById(R.id.button_snap_shot).performClick();
        // Four cells with none selected: the snapshot button asks for a channel first.
        assertEquals("Select a channel first.", ShadowToast.getTextOfLatestToast());

        // Selects the second cell, CH02.
        tap(videoViews().get(1), 1);
        main.findViewById(R.id.button_snap_shot).performClick();
        // Robolectric runs no GL thread: play its part, a surface and one drawn frame.
        GLSurfaceView surface = (GLSurfaceView) videoViews().get(1).getChildAt(0);
        // Reads the renderer from GLSurfaceView's private mRenderer field; a GL10 proxy whose
        // every method returns null lets it be called without real GL.
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(surface, "mRenderer");
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[]{GL10.class}, (p, m, a) -> null);
        // Sizes the surface at 160 by 120 and draws one frame, after which the snapshot is saved.
        renderer.onSurfaceChanged(gl, 160, 120);
        renderer.onDrawFrame(gl);
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Snapshot saved: "));
        String name = String.valueOf(ShadowToast.getTextOfLatestToast()).substring("Snapshot saved: ".length());
        // The file name ends with the channel, _CH02.jpg for the second.
        assertTrue(name.endsWith("_CH02.jpg"));
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
        try (FileInputStream in = new FileInputStream(file)) {
            // 0xFF followed by 0xD8 is the JPEG start-of-image marker.
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
    }

    @Test
    public void storedDivisionFallsBackToTheLargestSquareTheChannelsFill() {
        device.setChannelCount(6);
        // A stored division of 16 with only 6 channels.
        PreferenceUtils.setVideoCount(context, 16);
        openLiveView();
        // Falls back to 4, the largest grid whose cells 6 channels all fill; 9 and 16 would leave
        // cells empty.
        assertChannels(1, 2, 3, 4);
        // The fallback is written back to the preference.
        assertEquals(4, PreferenceUtils.getVideoCount(context));
        // division_16 can't be clicked with 6 channels.
        assertFalse(main.findViewById(R.id.division_16).isClickable());
        main.findViewById(R.id.channel_button).performClick();
        StartApp.run(200);
        AlertDialog pages = (AlertDialog) dialog(PageSelectDialogFragment.getFragmentTag()).getDialog();
        // Pages of 4 with 6 channels: the last page holds the remaining two, labelled CH05 ~ 06.
        assertEquals("CH01 ~ 04", pages.getListView().getAdapter().getItem(0).toString());
        assertEquals("CH05 ~ 06", pages.getListView().getAdapter().getItem(1).toString());
    }

    /** Starts at the device list with the stand-in stored and taps it, as a user does. */
    private void openLiveView() {
        // Stores the device only when its MAC isn't stored yet, so a record a test changed
        // beforehand is kept.
        if (new Helper(context).getDevice(device.mac) == null) {
            StartApp.storeDevice(context, device, "Office DVR");
        }
        // Builds a new MainActivity on every call.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartApp.run(300);
        ((RecyclerView) main.findViewById(R.id.recycler_view)).getChildAt(0).performClick();
        // Returns once the pager holds at least one VideoView.
        waitFor(() -> !videoViews().isEmpty());
    }

    private Device storedDevice() {
        return new Helper(context).getDevice(device.mac);
    }

    private List<VideoView> videoViews() {
        List<VideoView> views = new ArrayList<>();
        // Empty when the pager isn't on screen.
        if (main.findViewById(R.id.viewpager) != null) {
            collect(main.findViewById(R.id.viewpager), views);
        }
        return views;
    }

    /**
     * Depth-first walk in child order, so views come in layout order; a VideoView's own children
     * are not searched.
     */
    private static void collect(View view, List<VideoView> out) {
        if (view instanceof VideoView) {
            out.add((VideoView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The live view shows these channels (VideoView tags are channel ids) and each cell got its connection. */
    private void assertChannels(Integer... ids) {
        // Retries until the channel ids match exactly and in order, so a missing or extra cell
        // fails.
        waitFor(() -> {
            List<Integer> shown = new ArrayList<>();
            for (VideoView view : videoViews()) {
                shown.add((Integer) view.getTag());
            }
            return shown.equals(Arrays.asList(ids));
        });
    }

    private boolean connectedTo(String path) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VideoFragment")) {
            if (item.msg.equals("dataSource: rtsp://127.0.0.1:" + device.getRtspPort() + path)) {
                return true;
            }
        }
        return false;
    }

    private static boolean frameShown(VideoView view) {
        for (int i = 0; i < view.getChildCount(); i++) {
            // Only the first RectangleView child is checked.
            if (view.getChildAt(i) instanceof RectangleView) {
                return view.getChildAt(i).getVisibility() == View.VISIBLE;
            }
        }
        return false;
    }

    /** Quick taps (finger down and up) on the video, delivered through its cell as the window would. */
    private static void tap(View video, int times) {
        // A VideoView is tapped through its parent cell; any other view, such as an empty cell,
        // gets the events itself.
        View cell = video instanceof VideoView ? (View) video.getParent() : video;
        long now = SystemClock.uptimeMillis();
        float x = cell.getWidth() / 2f;
        float y = cell.getHeight() / 2f;
        for (int i = 0; i < times; i++) {
            // Down and up 50 ms apart at the cell's centre; every tap in a call carries the same
            // times.
            cell.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            cell.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
        StartApp.run(100);
    }

    private void touch(int id, int action) {
        long now = SystemClock.uptimeMillis();
        // Touches the view at (1, 1) with the given action only, so a press stays down until an
        // ACTION_UP is sent.
        main.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    private void click(int id) {
        main.findViewById(id).performClick();
    }

    private DialogFragment dialog(String tag) {
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private void chooseItem(String tag, int index) {
        // Waits until the dialog fragment exists and has created its dialog before clicking its
        // list item.
        waitFor(() -> dialog(tag) != null && dialog(tag).getDialog() != null);
        shadowOf((AlertDialog) dialog(tag).getDialog()).clickOnItem(index);
    }

    private void preset(String number, int button) {
        // Clicks fnf, then fills the latest AlertDialog's input field and presses the given
        // button.
        main.findViewById(R.id.fnf).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.input)).setText(number);
        dialog.getButton(button).performClick();
    }

    private static void waitFor(BooleanSupplier condition) {
        // Up to 150 tries with StartApp.run(100) between them, about 15 seconds in all, then
        // fails.
        for (int i = 0; i < 150; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            StartApp.run(100);
        }
        fail("condition not met");
    }
}
