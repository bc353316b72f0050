/*
 * Robolectric tests that drive MainActivity against a DeviceServer listening on loopback. They
 * cover choosing a playback time from the live view, the refusal shown to a guest, a snapshot
 * during playback, the playback screen's buttons, seek bar, split and channel paging, and the date
 * helpers in CommonUtils. Each test starts with StartApp.newProcess and a new device on free
 * ports, and stops the device afterwards. Playback progress is tracked through ShadowLog: every
 * "dataSource: " line logged under the PlaybackFragment tag counts as one requested stream.
 * waitForSources blocks on that running total before a test reads the last URL.
 */
package com.selvetix.vsviewer.fragment;

import android.Manifest;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.applikeysolutions.cosmocalendar.model.Day;
import com.applikeysolutions.cosmocalendar.view.CalendarView;
import com.selvetix.stubs.DeviceServer;
import com.selvetix.stubs.StartApp;
import com.selvetix.vsviewer.Device;
import com.selvetix.vsviewer.activity.MainActivity;
import com.selvetix.vsviewer.provider.Helper;
import com.selvetix.vsviewer.util.CommonUtils;
import com.selvetix.vsviewer.util.PlaybackAudioPlayer;
import com.selvetix.vsviewer.util.PreferenceUtils;
import com.selvetix.vsviewer.view.playback.PlaybackVideoGLSurfaceView;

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
import java.util.Calendar;

import javax.microedition.khronos.opengles.GL10;

import uoi.android.dvr.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Playback: picking a time from the live view, and the playback screen's controls. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest {
    private DeviceServer device;
    private Context context;
    /**
     * Read once per test instance, so every expected URL, query and picked time in a test uses the
     * same date, even if the clock moves on while the test runs.
     */
    private final Calendar today = Calendar.getInstance();
    private String day;

    @Before
    public void setUp() throws Exception {
        StartApp.newProcess();
        // Port 0 lets the OS pick free HTTP and RTSP ports, which are read back later through
        // getHttpPort and getRtspPort. A new DeviceServer has four channels (channel 1 with PTZ),
        // the users admin/admin at level 2 and guest/guest at level 0, and one disk.
        device = DeviceServer.start(0, 0);
        context = RuntimeEnvironment.getApplication();
        // formatSimpleDateTime yields yyyyMMddHHmmss, so the first eight characters are the date
        // alone: "20240229235959" gives "20240229", the form the playback URLs embed.
        day = CommonUtils.formatSimpleDateTime(today).substring(0, 8);
    }

    @After
    public void tearDown() {
        // Closes both listening sockets and every connection still open, so streams the app holds
        // end here too.
        device.stop();
    }

    /** Stores the device (as the given user) and selects it in the device list: the live view opens. */
    private MainActivity openLive(String user) {
        Device stored = StartApp.storeDevice(context, device, "Office DVR");
        // The password is set to the user name, which matches the device's two default accounts
        // (admin/admin, guest/guest), so either login passes the device's Basic check.
        stored.setUser(user);
        stored.setPassword(context, user);
        // Saved before MainActivity is built, so the activity starts with these credentials
        // already stored.
        new Helper(context).updateDevice(stored);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartApp.run(500);
        ((RecyclerView) main.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(0).itemView.performClick();
        StartApp.run(3500);
        assertTrue(current(main) instanceof VideoFragment);
        return main;
    }

    /**
     * The fragment in the main container, that is, the screen currently shown; null when nothing
     * is there.
     */
    private static Fragment current(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Depth-first search, parent before children, returning the first view whose tag equals
     * tagOrType or whose class is exactly tagOrType; subclasses do not match, since getClass is
     * compared with ==. Returns null when no view matches. Passing a Class finds a widget by type,
     * and passing any other object finds it by tag, as with the Day used for the calendar click
     * below.
     */
    private static View find(View view, Object tagOrType) {
        if (tagOrType.equals(view.getTag()) || tagOrType == view.getClass()) return view;
        // The instanceof test sits in the loop condition, so a leaf view simply ends the loop
        // without a cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), tagOrType);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * The view must exist and be a TextView; otherwise this throws instead of returning.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String lastDataSource() {
        String last = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PlaybackFragment")) {
            if (item.msg.startsWith("dataSource: ")) last = item.msg.substring(12);
        }
        return last;
    }

    /**
     * Counts every such line logged so far in the test, so the value only grows; callers therefore
     * pass running totals (1, 2, 3 ...) to waitForSources, not per-step counts.
     */
    private static int sources() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PlaybackFragment")) {
            if (item.msg.startsWith("dataSource: ")) count++;
        }
        return count;
    }

    /** Waits until the playback views have asked for count data sources in all, and connected. */
    private void waitForSources(int count) {
        // Polls with StartApp.run(200) for up to 40 rounds. The fixed run(800) that follows gives
        // the new streams time, and the exact assertEquals also fails if more sources were
        // requested than expected.
        for (int i = 0; i < 40 && sources() < count; i++) StartApp.run(200);
        StartApp.run(800);
        assertEquals(count, sources());
    }

    @Test
    public void pickATimeOpensPlaybackThere() {
        // One recording on channel 1 at 03:00 today (month passed as 1-12), so hour 3 has data and
        // hour 4 does not.
        device.addRecording(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH), 3);
        MainActivity main = openLive("admin");
        current(main).getView().findViewById(R.id.button_time_search).performClick();
        StartApp.run(1000);
        // The picker is found by its "time" tag; the guest test checks that no fragment with this
        // tag is ever added.
        DateTimePickerFragment picker = (DateTimePickerFragment) main.getSupportFragmentManager().findFragmentByTag("time");
        View dialog = picker.getDialog().getWindow().getDecorView();
        CalendarView calendar = (CalendarView) find(dialog, CalendarView.class);
        Calendar yesterday = (Calendar) today.clone();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // The calendar opens with today selected and yesterday not.
        assertTrue(calendar.getSelectionManager().isDaySelected(new Day(today.getTime())));
        assertFalse(calendar.getSelectionManager().isDaySelected(new Day(yesterday.getTime())));

        // Finds today's day cell by its tag, relying on Day.equals to match a Day built from the
        // same time.
        find(dialog, new Day(today.getTime())).performClick();
        StartApp.run(1000);
        TimePicker time = dialog.findViewById(R.id.timePicker);
        time.setHour(4);
        StartApp.run(300);
        // Hour 4 holds no recording (only 03:00 was added), so the label reports it; moving to
        // 03:10 clears the label.
        assertEquals("NO DATA", text(dialog, R.id.tvIsTimeHasData));
        time.setHour(3);
        time.setMinute(10);
        StartApp.run(300);
        assertEquals("", text(dialog, R.id.tvIsTimeHasData));
        dialog.findViewById(R.id.okBtn).performClick();
        Calendar picked = (Calendar) today.clone();
        picked.set(Calendar.HOUR_OF_DAY, 3);
        picked.set(Calendar.MINUTE, 10);
        picked.set(Calendar.SECOND, 0);
        picked.set(Calendar.MILLISECOND, 0);
        // Integer division cuts both sides to whole seconds, so leftover milliseconds in the
        // stored value cannot fail the comparison.
        assertEquals(picked.getTimeInMillis() / 1000, PreferenceUtils.getPlaybackMillis(context) / 1000); // kept for the next pick
        waitForSources(1);
        assertTrue(current(main) instanceof PlaybackFragment);
        assertTrue(device.getRtspConnectionCount() >= 2); // the live view's and the playback's
        assertEquals("rtsp://127.0.0.1:" + device.getRtspPort() + "/ch00/2/" + day + "031000-" + day + "031300.3gp", lastDataSource());
        // The device records each request as "METHOD target". Year, month (1-12) and day are
        // joined here as plain ints, so the app must send them unpadded and in this order for the
        // substring to match.
        assertTrue(device.requests.toString().contains("/txt_rec_map.cgi?year=" + today.get(Calendar.YEAR)
                + "&month=" + (today.get(Calendar.MONTH) + 1) + "&day=" + today.get(Calendar.DAY_OF_MONTH)));
    }

    @Test
    public void aGuestCannotPickATime() {
        // A guest logs in at level 0, so pressing time search must show the refusal toast and add
        // no picker.
        MainActivity main = openLive("guest");
        current(main).getView().findViewById(R.id.button_time_search).performClick();
        StartApp.run(1000);
        assertEquals(context.getString(R.string.guest_account_can_not_see), ShadowToast.getTextOfLatestToast());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("time"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void snapshotInPlaybackSavesAJpeg() throws Exception {
        // The snapshot is written to public external storage, so the write permission is granted
        // first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = openLive("admin");
        // Calls the picker's callback directly with today at 03:10 (month 1-12) instead of going
        // through the dialog. No recording is added in this test, and one data source is still
        // expected.
        main.onDateSet(-1, today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH), 3, 10);
        waitForSources(1);
        View root = current(main).getView();
        root.findViewById(R.id.button_snap_shot).performClick();
        // Robolectric runs no GL thread: play its part, a surface and one drawn frame.
        GLSurfaceView surface = (GLSurfaceView) find(root, PlaybackVideoGLSurfaceView.class);
        // GLSurfaceView keeps the renderer passed to setRenderer in its private field mRenderer;
        // the test takes it out to drive it by hand.
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(surface, "mRenderer");
        // A dynamic GL10 whose every call returns null and draws nothing, enough for the
        // renderer's calls to run.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[]{GL10.class}, (p, m, a) -> null);
        // The surface is sized, at 160 x 120, before one frame is drawn, in the order a GL thread
        // would make these calls.
        renderer.onSurfaceChanged(gl, 160, 120);
        renderer.onDrawFrame(gl);
        StartApp.run(1000);
        String toast = String.valueOf(ShadowToast.getTextOfLatestToast());
        assertTrue(toast, toast.startsWith("Snapshot saved: "));
        // The toast carries the file name after its prefix; the file is looked up in the public
        // Pictures directory.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), toast.substring("Snapshot saved: ".length()));
        try (FileInputStream in = new FileInputStream(file)) {
            // 0xFF 0xD8 is the start-of-image marker that opens every JPEG file.
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
    }

    /** Threads running the playback audio player's loop. */
    private static int audioThreads() {
        // A thread counts once, at its first frame from a nested or anonymous class of
        // PlaybackAudioPlayer (class name starting with "...PlaybackAudioPlayer$"); frames of the
        // outer class alone are not counted.
        int count = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(PlaybackAudioPlayer.class.getName() + "$")) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    @Test
    public void playbackControls() {
        // Six channels: with a four-way split they fill one full page and a second page of two.
        device.setChannelCount(6);
        MainActivity main = openLive("admin");
        main.onDateSet(-1, today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH), 3, 10);
        waitForSources(1);
        View root = current(main).getView();
        // Date prefix of the time label: day "20240229" becomes "2024/02/29 ".
        String at = day.substring(0, 4) + "/" + day.substring(4, 6) + "/" + day.substring(6) + " ";

        root.findViewById(R.id.play_arrow_btn).performClick(); // pause
        StartApp.run(1200);
        // The time label is read after pausing; another StartApp.run(1500) must leave it
        // unchanged, and after play it must move.
        String paused = text(root, R.id.time_textView);
        StartApp.run(1500);
        assertEquals(paused, text(root, R.id.time_textView));
        root.findViewById(R.id.play_arrow_btn).performClick(); // play
        StartApp.run(1500);
        assertNotEquals(paused, text(root, R.id.time_textView));

        root.findViewById(R.id.fast_forward_btn).performClick();
        StartApp.run(300);
        // The first fast-forward press shows 2X and the second 4X; rewind then shows BW, and
        // stepping one frame clears the label.
        assertEquals("FFW 2X", text(root, R.id.speed_text));
        root.findViewById(R.id.fast_forward_btn).performClick();
        StartApp.run(300);
        assertEquals("FFW 4X", text(root, R.id.speed_text));
        root.findViewById(R.id.fast_rewind_btn).performClick();
        StartApp.run(300);
        assertEquals("BW", text(root, R.id.speed_text));
        root.findViewById(R.id.skip_next_frame_btn).performClick();
        StartApp.run(300);
        assertEquals("", text(root, R.id.speed_text));

        String rtsp = "rtsp://127.0.0.1:" + device.getRtspPort() + "/ch00/2/";
        root.findViewById(R.id.skip_next_btn).performClick();
        waitForSources(2);
        // Skipping forward requests the next three-minute clip, 03:13:00-03:16:00, and the label
        // starts inside that clip's first ten seconds (03:13:0x).
        assertEquals(rtsp + day + "031300-" + day + "031600.3gp", lastDataSource());
        assertTrue(text(root, R.id.time_textView).startsWith(at + "03:13:0"));
        root.findViewById(R.id.skip_previous_btn).performClick();
        waitForSources(3);
        // Skipping back returns to the clip holding the picked time, 03:10:00-03:13:00.
        assertEquals(rtsp + day + "031000-" + day + "031300.3gp", lastDataSource());

        // dragging past what is downloaded reconnects from the middle of the clip
        SeekBar seek = root.findViewById(R.id.progress_seek_bar);
        // The drag is replayed by calling the listener in the order a touch delivers the events:
        // start, a change marked fromUser=true, then stop.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seek).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seek);
        seek.setProgress(500);
        drag.onProgressChanged(seek, 500, true);
        drag.onStopTrackingTouch(seek);
        waitForSources(4);
        // The new range starts at 03:11:30, which is 90 s into the 180 s clip 03:10:00-03:13:00,
        // its midpoint, where progress 500 puts the thumb.
        assertEquals(rtsp + day + "031130-" + day + "031300.3gp", lastDataSource());

        root.findViewById(R.id.division_button).performClick();
        root.findViewById(R.id.division_4).performClick();
        // A four-way split opens four streams, raising the total from 4 to 8. The last stream is
        // channel 4 (ch03), still in minute 03:11 near the seek position.
        waitForSources(8);
        assertTrue(lastDataSource().startsWith("rtsp://127.0.0.1:" + device.getRtspPort() + "/ch03/2/" + day + "0311"));
        // the last page holds two of the six channels: their two results enable the controls
        root.findViewById(R.id.channel_button).performClick();
        StartApp.run(300);
        // Item 1 of the channel dialog is the second page, channels 5 and 6, hence two more
        // sources (total 10) with ch05 last.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitForSources(10);
        assertTrue(lastDataSource().contains("/ch05/"));
        assertTrue(seek.isEnabled());
        root.findViewById(R.id.division_1).performClick();
        // Back to a single view: one more stream, total 11.
        waitForSources(11);
        root.findViewById(R.id.channel_button).performClick();
        StartApp.run(300);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // page 3: channel 3
        waitForSources(12);
        assertTrue(lastDataSource().contains("/ch02/"));

        ImageView audio = root.findViewById(R.id.audio_button);
        audio.performClick();
        // The first press switches audio on, which shows the audio_on drawable.
        assertEquals(R.drawable.audio_on, shadowOf(audio.getDrawable()).getCreatedFromResId());
        audio.performClick(); // off and at once on again: the old loop ends before the new one starts
        audio.performClick();
        StartApp.run(300);
        // Three presses end with audio on, and exactly one player loop thread must remain.
        assertEquals(1, audioThreads());

        // leaving playback stops the progress bar's polling
        View progress = root.findViewById(R.id.playback_progress_controller);
        // Leaving through the menu's live action; the live view then starts at channel 3, the
        // channel playback showed last.
        shadowOf(main).clickMenuItem(R.id.action_live);
        StartApp.run(1500);
        assertTrue(current(main) instanceof VideoFragment);
        assertEquals(3, ((VideoFragment) current(main)).getCurrentFirstChannelId());
        // The handler and the task are private fields of the progress controller view, read by
        // reflection; no pending callback for the task means polling has stopped.
        Handler polling = ReflectionHelpers.getField(progress, "progressUpdateHandler");
        assertFalse(polling.hasCallbacks(ReflectionHelpers.<Runnable>getField(progress, "checkProgressTask")));
    }

    @Test
    public void simpleDateTimesParseAndFormat() {
        // A leap-day value survives parse and format unchanged.
        Calendar leap = CommonUtils.parseSimpleDateTime("20240229235959");
        assertEquals("20240229235959", CommonUtils.formatSimpleDateTime(leap));
        assertEquals("2024-02-29 23:59:59", CommonUtils.formatDisplayTime(leap));
        leap.add(Calendar.SECOND, 1);
        // One second past 2024-02-29 23:59:59 rolls over to 2024-03-01 00:00:00.
        assertEquals("20240301000000", CommonUtils.formatSimpleDateTime(leap.getTimeInMillis()));
        // a value too short to read leaves the current time
        long before = System.currentTimeMillis();
        long parsed = CommonUtils.parseSimpleDateTime("2024").getTimeInMillis();
        assertTrue(parsed >= before && parsed <= System.currentTimeMillis());
        // formatDisplayDateTime uses slashes, unlike the dashes of formatDisplayTime.
        assertEquals("2024/03/01 00:00:00", CommonUtils.formatDisplayDateTime(leap.getTimeInMillis()));
    }
}
