/*
 * Drives MainActivity under Robolectric against a DeviceServer started fresh for each test, opens
 * VideoFragment's live view by tapping the first stored device, and checks several things: audio
 * playback and two-way audio, the alarm-output panel, the HDD, alarm and video-loss lights and
 * their lists, the system-info screen, leaving the live view, and guest limits. setUp calls
 * StartApp.newProcess and starts the server before each test, and tearDown stops it. selectDevice
 * builds main on first use and reuses it for the rest of the test, so the live view can be left
 * and reopened. Helpers click views and follow the activities they start. They hand list results
 * back through receiveResult and read which drawable a view shows by its resource id.
 */
package com.selvetix.vsviewer.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvetix.stubs.DeviceServer;
import com.selvetix.stubs.StartApp;
import com.selvetix.vsviewer.Device;
import com.selvetix.vsviewer.activity.AlarmListActivity;
import com.selvetix.vsviewer.activity.EventListActivity;
import com.selvetix.vsviewer.activity.HDDListActivity;
import com.selvetix.vsviewer.activity.MainActivity;
import com.selvetix.vsviewer.activity.ManageDevicesFragment;
import com.selvetix.vsviewer.activity.SettingActivityInner;
import com.selvetix.vsviewer.provider.Helper;
import com.selvetix.vsviewer.util.AudioPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import uoi.android.dvr.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Live view: audio, alarm outputs, device status lights and lists, device info, leaving the live view. */
@RunWith(RobolectricTestRunner.class)
public class LiveStatusTest {
    /**
     * The device the app talks to; tests set its fields (alarm outputs, disks, channels, users)
     * before or during a test and read back what the app sent it.
     */
    private DeviceServer device;
    private Context context;
    /**
     * Stays null until selectDevice first builds the activity; later calls in the same test reuse
     * it.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        StartApp.newProcess();
        device = DeviceServer.start(0, 0);
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Stops the server after every test, so each setUp starts a new one.
        device.stop();
    }

    @Test
    public void audioButtonPlaysTheChannelSoundAndTwoWayAudioSendsToTheDevice() {
        VideoFragment live = openLiveView();
        final AtomicLong played = new AtomicLong();
        // Counts the bytes written to AudioTracks, so played grows only while the channel's sound
        // is being played.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        click(live, R.id.audio_button);
        StartApp.run(600);
        assertTrue(played.get() > 0);
        assertEquals(R.drawable.audio_on, resId(((ImageView) live.getView().findViewById(R.id.audio_button)).getDrawable()));
        click(live, R.id.audio_button);
        // Waits 200 ms after switching off so that writes already under way can finish; the count
        // must then stay the same for the next 300 ms, which shows playback really stopped.
        StartApp.run(200);
        long stopped = played.get();
        StartApp.run(300);
        assertEquals(stopped, played.get());
        // on, then off and on again at once: one play thread, not two
        click(live, R.id.audio_button);
        // Two clicks with no wait between them (off, then on); audioPlayThreads counting 1 means
        // only one AudioPlayer thread is running.
        live.getView().findViewById(R.id.audio_button).performClick();
        live.getView().findViewById(R.id.audio_button).performClick();
        StartApp.run(100);
        assertEquals(1, audioPlayThreads());
        // Turns the sound off again, since the clicks so far leave it on, before two-way audio is
        // tested.
        click(live, R.id.audio_button);

        // two-way audio: a 1 kHz tone from the microphone, at the rate it is recorded
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Feeds the microphone a sine with an 8-sample period at amplitude 8000. Sleeping size/8
        // ms per read paces it at 8 samples per ms, so 1600 samples take 200 ms, about 8000
        // samples a second.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    // i restarts at 0 on every read, so each buffer begins at phase zero.
                    data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * i / 8));
                }
                try {
                    Thread.sleep(size / 8);
                } catch (InterruptedException ignored) {
                }
                // Reports every requested sample as read.
                return size;
            }
        });
        click(live, R.id.twoway_audio_button);
        StartApp.run(1000);
        // One audio-in session on the device, with bytes received, shows the recorded sound was
        // sent.
        assertEquals(1, device.getAudioInSessions());
        assertTrue(device.getAudioInBytes() > 0);
        // Same stop check as for playback: after a settling wait, the device's byte count must not
        // grow.
        click(live, R.id.twoway_audio_button);
        StartApp.run(300);
        long sent = device.getAudioInBytes();
        StartApp.run(300);
        assertEquals(sent, device.getAudioInBytes());
        // The microphone icon is back to off after the second click.
        assertEquals(R.drawable.ic_microphone_off, resId(((ImageView) live.getView().findViewById(R.id.twoway_audio_button)).getDrawable()));
    }

    @Test
    public void alarmOutPanelShowsTheOutputsAndSwitchesOne() {
        // alarmOut is indexed from zero, so index 1 is the second output, which the panel shows on
        // alarm2_button.
        device.alarmOut[1] = true;
        VideoFragment live = openLiveView();
        click(live, R.id.button_relay);
        StartApp.run(1000);
        View panel = live.getView();
        assertEquals(View.VISIBLE, panel.findViewById(R.id.alarm2_button).getVisibility());
        // alarm3_button is gone, so the panel shows only the outputs the device reports, two here.
        assertEquals(View.GONE, panel.findViewById(R.id.alarm3_button).getVisibility());
        assertEquals(R.drawable.alarm_off, resId(((ImageView) panel.findViewById(R.id.alarm1_button)).getDrawable()));
        assertEquals(R.drawable.alarm_on, resId(((ImageView) panel.findViewById(R.id.alarm2_button)).getDrawable()));

        click(live, R.id.alarm1_button);
        StartApp.run(1000);
        // After tapping alarm1_button, isAlarmOutOn(1) is true, so that call counts outputs from
        // one, unlike the alarmOut array.
        assertTrue(device.isAlarmOutOn(1));
        assertEquals(context.getString(R.string.sent_success), ShadowToast.getTextOfLatestToast());

        // the options menu's "Alarm out" opens the panel again, read afresh from the device
        click(live, R.id.dim_bg_top);
        device.alarmOut[1] = false;
        shadowOf(main).clickMenuItem(R.id.action_alarm_out);
        StartApp.run(1000);
        assertEquals(View.VISIBLE, panel.findViewById(R.id.floating_panel_for_alarmouts).getVisibility());
        assertEquals(R.drawable.alarm_off, resId(((ImageView) panel.findViewById(R.id.alarm2_button)).getDrawable()));
    }

    @Test
    public void statusLightsFollowTheDiskAndInputSwitchesChosenInTheirLists() {
        // The second channel reports video loss, which must turn the video-loss light red.
        device.channels.get(1).videoLoss = true;
        VideoFragment live = openLiveView();
        StartApp.run(1000);
        assertEquals(R.drawable.red_circle, light(live, R.id.greenLightVloss));
        // Both lights are grey while no disk or input has been chosen for watching.
        assertEquals(R.drawable.selector_grey, light(live, R.id.tvHDDInfo));
        assertEquals(R.drawable.selector_grey, light(live, R.id.tvAlarmInfo));

        // HDD list: one disk, switched on
        HDDListActivity hdd = (HDDListActivity) open(live, R.id.tvHDDInfo);
        // row asserts that the list holds exactly one disk and returns its row.
        View row = row(hdd, 0, 1);
        assertEquals("Size:500GB", text(row, R.id.tvSize));
        assertEquals("Status:Normal(25.00%Used)", text(row, R.id.tvStatus));
        row.findViewById(R.id.buttonSwitch).performClick();
        // The switch is stored on the device record as comma-separated 0/1 flags, one per disk, so
        // one disk switched on gives "1".
        assertEquals("1", new Helper(context).getDevice(device.mac).getmDetectHDDs());
        back(hdd);
        // a disk added since: the stored switches get one more, off
        device.disks.add(new DeviceServer.Disk(1000, 0, 40, "Normal"));
        hdd = (HDDListActivity) open(live, R.id.tvHDDInfo);
        assertEquals("Size:1000GB", text(row(hdd, 1, 2), R.id.tvSize));
        // Reopening the list grows the stored flags to match the two disks, with the new one off:
        // "1" becomes "1,0".
        assertEquals("1,0", new Helper(context).getDevice(device.mac).getmDetectHDDs());
        back(hdd);

        // alarm list: one row per input, motion of the first switched on
        AlarmListActivity alarms = (AlarmListActivity) open(live, R.id.tvAlarmInfo);
        // Four rows, one per alarm input. Switching on motion for the first row sets only the
        // first motion flag and leaves every alarm flag at 0.
        row(alarms, 0, 4).findViewById(R.id.buttonMotionSwitch).performClick();
        assertEquals("0,0,0,0", new Helper(context).getDevice(device.mac).getmDetectAlarms());
        assertEquals("1,0,0,0", new Helper(context).getDevice(device.mac).getmDetectMotions());
        back(alarms);

        // Motion on the first channel, which is watched, must turn the alarm light red. The
        // watched disk is Normal, so the HDD light turns green; the 3500 ms wait gives the app
        // time to see the change.
        device.channels.get(0).motion = true;
        StartApp.run(3500);
        assertEquals(R.drawable.selector_green, light(live, R.id.tvHDDInfo));
        assertEquals(R.drawable.selector_red, light(live, R.id.tvAlarmInfo));
    }

    @Test
    public void systemInfoShowsTheDeviceModelFirmwareSerialAndMac() {
        // Collects exceptions caught while the test runs; the list is checked to be empty at the
        // end.
        List<Throwable> crashes = StartApp.watchCrashes();
        VideoFragment live = openLiveView();
        // Opens the others menu so its system-info button can be clicked.
        click(live, R.id.button_others);
        Activity info = open(live, R.id.button_system_info);
        assertTrue(info instanceof SettingActivityInner);
        assertEquals("EX-1604", text(info.getWindow().getDecorView(), R.id.tvModel));
        assertEquals("2.1.0", text(info.getWindow().getDecorView(), R.id.tvFirmwareVersion));
        assertEquals("EX16040001", text(info.getWindow().getDecorView(), R.id.tvSerailNumber));
        assertEquals("00:1A:2B:3C:4D:5E", text(info.getWindow().getDecorView(), R.id.tvMac));

        // the device's password was changed: its MAC can't be read (401), the rest still shows
        device.users.get(0).password = "changed";
        info = open(live, R.id.button_system_info);
        assertEquals("EX-1604", text(info.getWindow().getDecorView(), R.id.tvModel));
        assertEquals("", text(info.getWindow().getDecorView(), R.id.tvMac));
        // The message is crashes.toString(), so a failure lists the exceptions caught.
        assertTrue(crashes.toString(), crashes.isEmpty());
    }

    @Test
    public void liveViewLeadsToEventSearchPlaybackAndTheDeviceList() {
        VideoFragment live = openLiveView();
        click(live, R.id.button_others);
        click(live, R.id.button_event_search);
        StartApp.run(1000);
        // getNextStartedActivity returns the Intent main started, which must name
        // EventListActivity.
        Intent events = shadowOf(main).getNextStartedActivity();
        assertEquals(EventListActivity.class.getName(), events.getComponent().getClassName());

        // Back from the live view puts the device list back in the fragment container.
        click(live, R.id.button_back);
        StartApp.run(300);
        assertTrue(current() instanceof ManageDevicesFragment);

        // selectDevice reuses main, so tapping the device again reopens the live view.
        live = selectDevice();
        click(live, R.id.button_time_search);
        StartApp.run(1000);
        // Time search shows a DateTimePickerFragment tagged "time". Its OK button first moves from
        // the date page to the time page, and the second press opens playback.
        DateTimePickerFragment picker = (DateTimePickerFragment) main.getSupportFragmentManager().findFragmentByTag("time");
        View ok = picker.getDialog().findViewById(R.id.okBtn);
        ok.performClick(); // date page -> time page
        ok.performClick();
        StartApp.run(500);
        assertTrue(current() instanceof PlaybackFragment);
    }

    @Test
    public void audioNeedsASelectedChannel() {
        VideoFragment live = openLiveView();
        // With four channels shown and none selected, audio shows a toast and its icon stays off.
        click(live, R.id.division_4);
        click(live, R.id.audio_button);
        assertEquals(context.getString(R.string.toast_select_channel_first), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.audio_off, resId(((ImageView) live.getView().findViewById(R.id.audio_button)).getDrawable()));
    }

    @Test
    public void anOutputInAutoModeIsNotSwitchedAndFourOutputsShowFourButtons() {
        // Four outputs, with the fourth (index 3, counted from zero) in auto mode.
        device.setAlarmOutputCount(4);
        device.alarmOutAuto[3] = true;
        VideoFragment live = openLiveView();
        click(live, R.id.button_relay);
        StartApp.run(1000);
        assertEquals(View.VISIBLE, live.getView().findViewById(R.id.alarm4_button).getVisibility());
        click(live, R.id.alarm4_button);
        StartApp.run(1000);
        // Tapping an output in auto mode must leave it off and show a toast instead.
        assertFalse(device.isAlarmOutOn(4));
        assertEquals("It is Auto Mode!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedSelectedDiskTurnsTheHddLightRedAndUnselectedInputsAreIgnored() {
        // A second disk that has failed ("Detached"), and the third alarm input active, set before
        // the app opens.
        device.disks.add(new DeviceServer.Disk(1000, 0, 40, "Detached"));
        device.alarmIn[2] = true;
        Device stored = StartApp.storeDevice(context, device, "Office DVR");
        // Only the second disk is watched ("0,1"), so its failure turns the HDD light red. Alarms
        // watch inputs 1 and 2 only, so the active third input leaves the alarm light green.
        stored.setmDetectHDDs("0,1");
        stored.setmDetectAlarms("1,1,0,0");
        stored.setmDetectMotions("0,0,0,0");
        new Helper(context).updateDevice(stored);
        // Calls selectDevice directly, since the record was already stored and updated above.
        VideoFragment live = selectDevice();
        StartApp.run(1000);
        assertEquals(R.drawable.selector_red, light(live, R.id.tvHDDInfo));
        assertEquals(R.drawable.selector_green, light(live, R.id.tvAlarmInfo));
        // No channel has video loss, so the light stays green.
        assertEquals(R.drawable.green_circle, light(live, R.id.greenLightVloss));
    }

    @Test
    public void aGuestCannotOpenPlaybackOrEvents() {
        // Makes the first user a guest before the app logs in.
        device.users.get(0).level = DeviceServer.LEVEL_GUEST;
        VideoFragment live = openLiveView();
        click(live, R.id.button_time_search);
        StartApp.run(1000);
        assertEquals(context.getString(R.string.guest_account_can_not_see), ShadowToast.getTextOfLatestToast());
        // No picker fragment was added after the refusal.
        assertEquals(null, main.getSupportFragmentManager().findFragmentByTag("time"));
    }

    /** Stores the device, starts MainActivity and taps the device in its list. */
    private VideoFragment openLiveView() {
        StartApp.storeDevice(context, device, "Office DVR");
        return selectDevice();
    }

    /**
     * Builds MainActivity once per test, taps the first row of its device list, and returns the
     * fragment that then fills the container. It throws ClassCastException if that fragment is not
     * a VideoFragment. The two waits let the live view appear and settle before tests act on it.
     */
    private VideoFragment selectDevice() {
        if (main == null) {
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            StartApp.run(500);
        }
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // findViewHolderForAdapterPosition returns null for a row that isn't laid out, so at least
        // one device must be stored.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        StartApp.run(3500);
        VideoFragment live = (VideoFragment) current();
        StartApp.run(1500);
        return live;
    }

    private Fragment current() {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static void click(Fragment fragment, int id) {
        // performClick returns true only when a click listener ran, so this also catches a button
        // with no handler.
        assertTrue(fragment.getView().findViewById(id).performClick());
        StartApp.run(100);
    }

    /** Clicks the live view's button and opens the screen it starts. */
    private Activity open(Fragment fragment, int id) {
        click(fragment, id);
        // Takes the next activity main started, giving it up to 3000 ms, then lets it settle.
        Activity next = StartApp.follow(main, 3000);
        StartApp.run(700);
        return next;
    }

    /** Leaves a list by its back button and hands its result to the live view. */
    private void back(Activity list) {
        // The back button must finish the list. Robolectric does not deliver the result to main by
        // itself, so receiveResult passes the list's result code and data back to main.
        list.findViewById(R.id.button_back).performClick();
        assertTrue(list.isFinishing());
        shadowOf(main).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    private static View row(Activity activity, int position, int count) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Asserts the list holds exactly count items before taking the row at position.
        assertEquals(count, list.getAdapter().getItemCount());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int light(Fragment fragment, int id) {
        View view = fragment.getView().findViewById(id);
        // A light is either an ImageView showing a drawable or another view with a background;
        // either way its resource id tells which drawable it is.
        return resId(view instanceof ImageView ? ((ImageView) view).getDrawable() : view.getBackground());
    }

    private static long audioPlayThreads() {
        // Counts live threads whose stack includes a frame from a nested or anonymous class of
        // AudioPlayer, that is, a class name starting with "AudioPlayer$".
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith(AudioPlayer.class.getName() + "$"))).count();
    }

    private static int resId(Drawable drawable) {
        // Robolectric records the resource a drawable was created from, so tests compare it with
        // R.drawable ids.
        return shadowOf(drawable).getCreatedFromResId();
    }
}
