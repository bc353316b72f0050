package com.selvetix.vsviewer.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.applikeysolutions.cosmocalendar.model.Day;
import com.selvetix.stubs.DeviceServer;
import com.selvetix.stubs.StartApp;
import com.selvetix.vsviewer.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowAlertDialog;
import android.widget.SeekBar;
import com.selvetix.vsviewer.util.CommonUtils;
import static org.robolectric.Shadows.shadowOf;

import java.util.Calendar;

import uoi.android.dvr.R;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest {
    private DeviceServer device;
    private Context context;

    @Before
    public void setUp() throws Exception {
        device = DeviceServer.start(0, 0);
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        device.stop();
    }

    /** The stored device, selected in the device list: the live view opens. */
    private MainActivity openLive() {
        StartApp.storeDevice(context, device, "Office DVR");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartApp.run(500);
        RecyclerView list = main.findViewById(R.id.recycler_view);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        StartApp.run(3500);
        assertTrue(current(main) instanceof VideoFragment);
        return main;
    }

    private static Fragment current(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static View findByTag(View view, Object tag) {
        if (tag.equals(view.getTag())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByTag(((ViewGroup) view).getChildAt(i), tag);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void pickATimeOpensPlaybackThere() {
        Calendar today = Calendar.getInstance();
        device.addRecording(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH), 3);
        MainActivity main = openLive();
        current(main).getView().findViewById(R.id.button_time_search).performClick();
        StartApp.run(1000);
        DateTimePickerFragment picker = (DateTimePickerFragment) main.getSupportFragmentManager().findFragmentByTag("time");
        assertNotNull(picker);
        View root = picker.getDialog().getWindow().getDecorView();
        System.out.println(StartApp.describe(main));
        View dayCell = findByTag(root, new Day(today.getTime()));
        assertNotNull(dayCell);
        dayCell.performClick();
        StartApp.run(1000);
        TimePicker time = root.findViewById(R.id.timePicker);
        time.setHour(3);
        time.setMinute(10);
        StartApp.run(500);
        System.out.println("has data text: [" + ((TextView) root.findViewById(R.id.tvIsTimeHasData)).getText() + "]");
        root.findViewById(R.id.okBtn).performClick();
        StartApp.run(2000);
        System.out.println(StartApp.describe(main));
        System.out.println(device.requests);
        System.out.println("rtsp " + device.getRtspConnectionCount());
        assertTrue(current(main) instanceof PlaybackFragment);
    }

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

    @Test
    public void playbackControls() {
        MainActivity main = openLive();
        Calendar today = Calendar.getInstance();
        main.onDateSet(-1, today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH), 3, 10);
        StartApp.run(2500);
        View root = current(main).getView();
        String day = CommonUtils.formatSimpleDateTime(today).substring(0, 8);
        System.out.println("ds " + lastDataSource() + " rtsp " + device.getRtspConnectionCount());
        System.out.println("time " + text(root, R.id.time_textView));
        root.findViewById(R.id.play_arrow_btn).performClick();
        StartApp.run(1500);
        String t1 = text(root, R.id.time_textView);
        StartApp.run(1500);
        System.out.println("paused " + t1 + " / " + text(root, R.id.time_textView));
        root.findViewById(R.id.play_arrow_btn).performClick();
        StartApp.run(1500);
        System.out.println("played " + text(root, R.id.time_textView));
        root.findViewById(R.id.fast_forward_btn).performClick();
        StartApp.run(300);
        System.out.println("speed " + text(root, R.id.speed_text));
        root.findViewById(R.id.fast_forward_btn).performClick();
        StartApp.run(300);
        System.out.println("speed " + text(root, R.id.speed_text));
        root.findViewById(R.id.fast_rewind_btn).performClick();
        StartApp.run(300);
        System.out.println("speed " + text(root, R.id.speed_text));
        root.findViewById(R.id.skip_next_frame_btn).performClick();
        StartApp.run(300);
        System.out.println("speed after frame [" + text(root, R.id.speed_text) + "] " + text(root, R.id.time_textView));
        root.findViewById(R.id.skip_next_btn).performClick();
        StartApp.run(2500);
        System.out.println("next ds " + lastDataSource() + " time " + text(root, R.id.time_textView));
        root.findViewById(R.id.skip_previous_btn).performClick();
        StartApp.run(2500);
        System.out.println("prev ds " + lastDataSource() + " time " + text(root, R.id.time_textView));
        SeekBar seek = root.findViewById(R.id.progress_seek_bar);
        SeekBar.OnSeekBarChangeListener l = shadowOf(seek).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(seek);
        seek.setProgress(500);
        l.onProgressChanged(seek, 500, true);
        l.onStopTrackingTouch(seek);
        StartApp.run(2500);
        System.out.println("seek ds " + lastDataSource() + " time " + text(root, R.id.time_textView));
        int before = device.getRtspConnectionCount();
        root.findViewById(R.id.division_button).performClick();
        root.findViewById(R.id.division_4).performClick();
        StartApp.run(2500);
        System.out.println("div4 rtsp +" + (device.getRtspConnectionCount() - before) + " ds " + lastDataSource());
        root.findViewById(R.id.division_1).performClick();
        StartApp.run(2500);
        root.findViewById(R.id.channel_button).performClick();
        StartApp.run(300);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        StartApp.run(2500);
        System.out.println("page ds " + lastDataSource());
        root.findViewById(R.id.audio_button).performClick();
        StartApp.run(500);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        root.findViewById(R.id.button_snap_shot).performClick();
        StartApp.run(1500);
        System.out.println("toast " + ShadowToast.getTextOfLatestToast());
        shadowOf(main).clickMenuItem(R.id.action_live);
        StartApp.run(2500);
        System.out.println(StartApp.describe(main));
        assertTrue(current(main) instanceof VideoFragment);
    }
}
