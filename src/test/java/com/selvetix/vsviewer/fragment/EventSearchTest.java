/*
 * Checks the event list screen against events added to a DeviceServer stub: the default list, the
 * filter dialog and the EventFilter it stores, playback of the chosen event in MainActivity, the
 * empty and failed-download messages, and EventFilter's JSON round trip. The list's content is
 * compared as one string built by rows, and find locates calendar day views by tag inside the
 * picker dialog. Playback is checked by matching the data-source line that PlaybackFragment logs
 * against the stub's RTSP port and the expected time range.
 */
package com.selvetix.vsviewer.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.applikeysolutions.cosmocalendar.model.Day;
import com.selvetix.stubs.DeviceServer;
import com.selvetix.stubs.StartApp;
import com.selvetix.vsviewer.Device;
import com.selvetix.vsviewer.EventFilter;
import com.selvetix.vsviewer.activity.EventListActivity;
import com.selvetix.vsviewer.activity.MainActivity;
import com.selvetix.vsviewer.provider.Helper;
import com.selvetix.vsviewer.util.CommonUtils;
import com.selvetix.vsviewer.util.PreferenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import uoi.android.dvr.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Event search: the list from txt_search.cgi, its filter, and playback of the chosen event. */
@RunWith(RobolectricTestRunner.class)
public class EventSearchTest {
    private DeviceServer device;
    private Context context;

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

    /** The list's rows as "label" or "title time", top to bottom. */
    private static String rows(Activity list) {
        // Every position must already be laid out, since findViewHolderForAdapterPosition gives
        // null for one that is not. Date labels are bare TextViews, while event rows join title
        // and time with a space, and every row, the last one included, ends with '|'. A label and
        // one alarm give "label|Alarm CH01 time|".
        RecyclerView recycler = list.findViewById(R.id.recycler_view);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            View row = recycler.findViewHolderForAdapterPosition(i).itemView;
            rows.append(row instanceof TextView ? ((TextView) row).getText()
                    : ((TextView) row.findViewById(R.id.title)).getText() + " " + ((TextView) row.findViewById(R.id.time)).getText());
            rows.append('|');
        }
        return rows.toString();
    }

    /**
     * Depth-first search for the first view, the root included, whose tag equals the given one,
     * returning null if none matches. The tag must not be null, since tag.equals is called on it.
     */
    private static View find(View view, Object tag) {
        if (tag.equals(view.getTag())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), tag);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void eventsAreListedFilteredAndTheChosenOnePlaysBack() {
        long now = System.currentTimeMillis();
        // The old event is 49 hours back, so it shows by default but always falls before today's
        // midnight, which the later start-time filter uses. The recent event is one minute back.
        String old = CommonUtils.formatSimpleDateTime(now - 49 * 3600_000L);
        String recent = CommonUtils.formatSimpleDateTime(now - 60_000L);
        // The expected rows show the codes V, M, A and R as Video lost, Motion detection, Alarm
        // and Recording.
        device.addEvent(1, "V", old);
        device.addEvent(2, "M", recent);
        device.addEvent(1, "A", recent);
        device.addEvent(1, "R", recent);
        String oldDate = CommonUtils.formatDisplayDate(CommonUtils.parseSimpleDateTime(old));
        String recentTime = CommonUtils.formatDisplayTime(CommonUtils.parseSimpleDateTime(recent));
        StartApp.storeDevice(context, device, "Office DVR");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartApp.run(500);
        ((RecyclerView) main.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(0).itemView.performClick();
        StartApp.run(3500);

        shadowOf(main).clickMenuItem(R.id.action_event);
        Activity list = StartApp.follow(main, 3000);
        assertTrue(list instanceof EventListActivity);
        StartApp.run(1000);
        // recordings are off by default; a date label comes before each day's events
        assertEquals(oldDate + "|Video lost CH01 " + CommonUtils.formatDisplayTime(CommonUtils.parseSimpleDateTime(old))
                + "|" + recentTime.substring(0, 10) + "|Motion detection CH02 " + recentTime + "|Alarm CH01 " + recentTime + "|", rows(list));
        // each event's icon sits on its type's colored circle
        ImageView icon = ((RecyclerView) list.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.icon);
        assertEquals(R.drawable.circle_event_motion_detection, shadowOf(icon.getBackground()).getCreatedFromResId());

        // filter: recordings on, channel 2 off, start today 00:00 (set through the date/time picker)
        list.findViewById(R.id.button_event_filter).performClick();
        StartApp.run(300);
        ((Checkable) list.findViewById(R.id.recording_toggle)).setChecked(true);
        ViewGroup channels = list.findViewById(R.id.channel_container);
        ((Checkable) channels.getChildAt(1).findViewById(R.id.channel)).setChecked(false);
        list.findViewById(R.id.start_time_item).performClick();
        StartApp.run(300);
        DateTimePickerFragment picker = (DateTimePickerFragment) ((EventListActivity) list).getSupportFragmentManager().findFragmentByTag("start time");
        View dialog = picker.getDialog().getWindow().getDecorView();
        // The calendar's day view for today is tagged with a Day built from now, which find
        // locates inside the dialog.
        find(dialog, new Day(new java.util.Date(now))).performClick();
        TimePicker time = dialog.findViewById(R.id.timePicker);
        time.setHour(0);
        time.setMinute(0);
        dialog.findViewById(R.id.okBtn).performClick();
        StartApp.run(300);
        list.findViewById(R.id.button_event_filter).performClick();
        StartApp.run(1000);
        // With this filter the old event falls before the start and channel 2's motion is dropped,
        // while the recording now shows. That leaves one date label and two rows.
        assertEquals(recentTime.substring(0, 10) + "|Alarm CH01 " + recentTime + "|Recording CH01 " + recentTime + "|", rows(list));
        EventFilter kept = new EventFilter(PreferenceUtils.getEventFilter(context));
        assertTrue(kept.isRecordingEnabled());
        assertFalse(kept.isAllChannelsEnabled());
        // The stored list holds the channels left on, here all but channel 2.
        assertEquals(Arrays.asList(1, 3, 4), kept.getChannels());
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(kept.getStartTime());
        // Minutes past midnight of the stored start: 0 for 00:00.
        assertEquals(0, start.get(Calendar.HOUR_OF_DAY) * 60 + start.get(Calendar.MINUTE));

        // choosing the alarm returns its channel and time; playback opens from a minute before
        ((RecyclerView) list.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(list.isFinishing());
        Intent result = shadowOf(list).getResultIntent();
        assertEquals(1, result.getIntExtra("channel_id", 0));
        shadowOf(main).receiveResult(list.getIntent(), Activity.RESULT_OK, result);
        StartApp.run(2500);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof PlaybackFragment);
        Calendar from = CommonUtils.parseSimpleDateTime(recent);
        from.add(Calendar.MINUTE, -1);
        String range = CommonUtils.formatSimpleDateTime(from);
        // Starting one minute before the event and then adding 3 gives an end two minutes after
        // it, so an event at 10:00:00 gives a range from 09:59:00 to 10:02:00.
        from.add(Calendar.MINUTE, 3);
        range += "-" + CommonUtils.formatSimpleDateTime(from) + ".3gp";
        boolean played = false;
        // Passes if any PlaybackFragment log line gives an rtsp uri on the stub's port for ch00,
        // any single digit and that range.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PlaybackFragment")) {
            played |= item.msg.matches("dataSource: rtsp://127\\.0\\.0\\.1:" + device.getRtspPort() + "/ch00/\\d/" + range);
        }
        assertTrue(played);
    }

    /**
     * Stores the device with the given password and opens the list for it with an empty channel
     * list. Once the recycler is hidden, it returns the text shown in the empty view.
     */
    private String openListAndReadMessage(String password) {
        Device stored = StartApp.storeDevice(context, device, "Office DVR");
        stored.setPassword(context, password);
        new Helper(context).updateDevice(stored);
        Intent intent = new Intent(context, EventListActivity.class)
                .putExtra("device", new Helper(context).getDevice(device.mac))
                .putParcelableArrayListExtra("channel_list", new ArrayList<>());
        Activity list = Robolectric.buildActivity(EventListActivity.class, intent).setup().get();
        StartApp.run(1500);
        assertEquals(View.GONE, list.findViewById(R.id.recycler_view).getVisibility());
        return ((TextView) list.findViewById(android.R.id.empty)).getText().toString();
    }

    @Test
    public void noEventsAndAFailedDownloadShowTheirMessages() {
        // The only event dates from 2000, so the right password gives the no-events message and a
        // wrong one gives the download error.
        device.addEvent(1, "M", "20000101000000"); // outside the last three days
        assertEquals(context.getString(R.string.error_no_events), openListAndReadMessage("admin"));
        assertEquals(context.getString(R.string.error_unable_to_download_events), openListAndReadMessage("wrong"));
    }

    @Test
    public void eventFilterJsonKeepsWhatItCanRead() {
        EventFilter filter = new EventFilter();
        filter.setRecordingEnabled(true);
        filter.setAllChannelsEnabled(false);
        filter.setChannels(new ArrayList<>(Arrays.asList(2, 4)));
        filter.setChannels(new ArrayList<>(Arrays.asList(5))); // appends
        EventFilter read = new EventFilter(filter.toJsonString());
        // A round trip through toJsonString keeps every field, so equals holds and the appended
        // channels survive.
        assertEquals(filter, read);
        assertEquals(Arrays.asList(2, 4, 5), read.getChannels());
        // parsing stops at the first missing key: earlier keys are kept, later ones stay default
        EventFilter partial = new EventFilter("{\"recording\":true,\"alarm\":false,\"moving\":false}");
        assertTrue(partial.isRecordingEnabled());
        assertFalse(partial.isAlarmEnabled());
        // "lost" and every later key are missing, so image-lost and all-channels keep their
        // defaults, both true.
        assertTrue(partial.isImageLostEnabled());
        assertTrue(partial.isAllChannelsEnabled());
        // a channel that is not a number keeps only the channels before it
        assertEquals(Arrays.asList(1), new EventFilter("{\"recording\":false,\"alarm\":true,\"moving\":true,\"lost\":true,"
                + "\"start\":0,\"end\":1,\"all_channels\":false,\"channels\":\"1,x,3\"}").getChannels());
        // A default filter differs from the edited one.
        assertNotEquals(filter, new EventFilter());
    }
}
