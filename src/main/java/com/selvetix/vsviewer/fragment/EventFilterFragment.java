/*
 * Edits an event filter through four event-type switches, a start and end time, an all-channels
 * switch and one check box per channel. onCreate chooses the starting filter, and onCreateView
 * builds the rows and fills them from it. DateTimePickerFragment writes picked times straight into
 * the summary text views, which hold them until getEventFilter parses them back. getEventFilter
 * copies the whole screen state into the filter object and returns it. The two check-change
 * listeners keep the all-channels switch and the channel boxes in step.
 */
package com.selvetix.vsviewer.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvetix.vsviewer.Channel;
import com.selvetix.vsviewer.EventFilter;
import com.selvetix.vsviewer.util.LogUtils;
import com.selvetix.vsviewer.util.PreferenceUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import uoi.android.dvr.R;

public class EventFilterFragment extends BaseFragment
        implements DateTimePickerFragment.OnDateSetListener {
    /**
     * Logger tag
     */
    private static final String TAG = EventFilterFragment.class.getSimpleName();

    /**
     * These codes go to the picker with the current time and come back in onDateSet to tell which
     * summary row gets the new text.
     */
    private static final int CODE_START = 0;
    private static final int CODE_END = 1;

    private EventFilter mEventFilter;
    private ArrayList<Channel> mChannels;
    /**
     * Parallel to mChannels by index; each box's tag holds its channel id, which getEventFilter
     * reads back.
     */
    private CheckBox[] mChannelCheckBoxes;
    /**
     * One pattern serves both formatting in updateViews and parsing in getEventFilter, so both
     * directions agree.
     */
    private SimpleDateFormat mDateTimeFormatter;

    private SwitchCompat mRecordingSwitch;
    private SwitchCompat mAlarmSwitch;
    private SwitchCompat mMovingSwitch;
    private SwitchCompat mLostSwitch;
    private TextView mStartTimeSummary;
    private TextView mEndTimeSummary;
    private SwitchCompat mAllChannels;
    private LinearLayout mChannelContainer;

    /**
     * A null eventFilter is allowed; onCreate then falls back to the saved preference or a default
     * filter.
     */
    public static EventFilterFragment newInstance(EventFilter eventFilter,
                                                  ArrayList<Channel> channels) {
        EventFilterFragment fragment = new EventFilterFragment();
        Bundle args = new Bundle();
        args.putParcelable("event_filter", eventFilter);
        args.putParcelableArrayList("channel_list", channels);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDateTimeFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        Bundle args = getArguments();
        mEventFilter = args.getParcelable("event_filter");
        // Fallback order is the argument, then the stored preference string, then a fresh
        // EventFilter when the preference is empty.
        if (mEventFilter == null) {
            String eventFilter = PreferenceUtils.getEventFilter(getActivity());
            if (!TextUtils.isEmpty(eventFilter)) {
                mEventFilter = new EventFilter(eventFilter);
            } else {
                mEventFilter = new EventFilter();
            }
        }
        mChannels = args.getParcelableArrayList("channel_list");
        // Sized to the channel list here and filled by appendChannelCheckBoxes; the channel_list
        // argument must not be null.
        mChannelCheckBoxes = new CheckBox[mChannels.size()];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event_filter, container, false);
        mRecordingSwitch = (SwitchCompat) view.findViewById(R.id.recording_toggle);
        mAlarmSwitch = (SwitchCompat) view.findViewById(R.id.alarm_toggle);
        mMovingSwitch = (SwitchCompat) view.findViewById(R.id.moving_toggle);
        mLostSwitch = (SwitchCompat) view.findViewById(R.id.lost_toggle);
        mStartTimeSummary = (TextView) view.findViewById(R.id.start_time_summary);
        mEndTimeSummary = (TextView) view.findViewById(R.id.end_time_summary);

        mAllChannels = (SwitchCompat) view.findViewById(R.id.all_channels_toggle);
        mChannelContainer = (LinearLayout) view.findViewById(R.id.channel_container);

        view.findViewById(R.id.start_time_item).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        DateTimePickerFragment fragment =
                                DateTimePickerFragment.newInstance(
                                        CODE_START, mEventFilter.getStartTime());
                        // Links the picker to this fragment, which implements OnDateSetListener,
                        // so the chosen time can reach onDateSet.
                        fragment.setTargetFragment(EventFilterFragment.this, 0);
                        fragment.show(fm, "start time");
                    }
                });
        view.findViewById(R.id.end_time_item).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        DateTimePickerFragment fragment =
                                DateTimePickerFragment.newInstance(
                                        CODE_END, mEventFilter.getEndTime());
                        fragment.setTargetFragment(EventFilterFragment.this, 0);
                        fragment.show(fm, "end time");
                    }
                });

        // updateViews sets the all-channels switch before appendChannelCheckBoxes attaches its
        // listener, so that first setChecked does not cascade onto the channel boxes.
        updateViews();
        appendChannelCheckBoxes();
        return view;
    }

    private void updateViews() {
        mRecordingSwitch.setChecked(mEventFilter.isRecordingEnabled());
        mAlarmSwitch.setChecked(mEventFilter.isAlarmEnabled());
        mMovingSwitch.setChecked(mEventFilter.isMovingDetectionEnabled());
        mLostSwitch.setChecked(mEventFilter.isImageLostEnabled());
        mStartTimeSummary.setText(mDateTimeFormatter.format(
                new Date(mEventFilter.getStartTime())));
        mEndTimeSummary.setText(mDateTimeFormatter.format(
                new Date(mEventFilter.getEndTime())));
        mAllChannels.setChecked(mEventFilter.isAllChannelsEnabled());
    }

    @Override
    public void onDateSet(int code, int year, int month, int day, int hour, int min) {
        // The text must match the formatter pattern so getEventFilter can parse it; for example,
        // hour 7 and minute 5 become "07:05".
        String dateTime = String.format("%d/%02d/%02d %02d:%02d",
                year, month, day, hour, min);
        if (code == CODE_START) {
            mStartTimeSummary.setText(dateTime);
        } else {
            mEndTimeSummary.setText(dateTime);
        }
    }

    /**
     * Copies switch, time and check-box state into the filter; it needs the views from
     * onCreateView.
     */
    public EventFilter getEventFilter() {
        mEventFilter.setRecordingEnabled(mRecordingSwitch.isChecked());
        mEventFilter.setAlarmEnabled(mAlarmSwitch.isChecked());
        mEventFilter.setMovingDetectionEnabled(mMovingSwitch.isChecked());
        mEventFilter.setImageLostEnabled(mLostSwitch.isChecked());
        // If parsing fails the error is only logged; the start time is set first, so a failed end
        // parse leaves the new start with the old end.
        try {
            mEventFilter.setStartTime(
                    mDateTimeFormatter.parse(mStartTimeSummary.getText().toString()).getTime());
            mEventFilter.setEndTime(
                    mDateTimeFormatter.parse(mEndTimeSummary.getText().toString()).getTime());
        } catch (ParseException e) {
            LogUtils.e(TAG, e.getMessage(), e);
        }

        mEventFilter.setAllChannelsEnabled(mAllChannels.isChecked());
        // Ids of the listed channels are cleared and then re-added only for checked boxes; ids not
        // in mChannels stay as they were.
        ArrayList<Integer> channels = mEventFilter.getChannels();
        for (Channel channel : mChannels) {
            // Integer.valueOf selects remove(Object), not remove(int index), so an id is removed
            // by value, not by position.
            channels.remove(Integer.valueOf(channel.getId()));
        }
        for (CheckBox checkBox : mChannelCheckBoxes) {
            if (checkBox.isChecked()) {
                mEventFilter.addChannel((Integer) checkBox.getTag());
            }
        }
        return mEventFilter;
    }

    /**
     * Inflates one check-box row per channel into the container and attaches both listeners after
     * the initial state is set.
     */
    private void appendChannelCheckBoxes() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final int size = mChannels.size();
        for (int i = 0; i < size; i++) {
            int id = mChannels.get(i).getId();
            View view = inflater.inflate(R.layout.check_box, null);
            ((TextView) view.findViewById(R.id.name)).setText(
                    getString(R.string.event_channel, id));
            mChannelCheckBoxes[i] = (CheckBox) view.findViewById(R.id.channel);
            // A box starts checked when all channels are enabled or its id is in the filter;
            // setChecked runs before the listener is attached, so no callback fires here.
            mChannelCheckBoxes[i].setChecked(mEventFilter.isAllChannelsEnabled()
                    || mEventFilter.getChannels().contains(id));
            mChannelCheckBoxes[i].setOnCheckedChangeListener(mChannelCheckedChangeListener);
            mChannelCheckBoxes[i].setTag(id);
            // Only the last row hides its divider.
            if (i == (size - 1)) {
                view.findViewById(R.id.divider).setVisibility(View.GONE);
            }
            mChannelContainer.addView(view);
        }
        mAllChannels.setOnCheckedChangeListener(mAllChannelsCheckedChangeListener);
    }

    /**
     * Unchecking any channel turns the all-channels switch off with its listener detached;
     * otherwise that listener would uncheck every other box.
     */
    private CompoundButton.OnCheckedChangeListener mChannelCheckedChangeListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked) {
                        mAllChannels.setOnCheckedChangeListener(null);
                        mAllChannels.setChecked(false);
                        mAllChannels.setOnCheckedChangeListener(
                                mAllChannelsCheckedChangeListener);
                    }
                }
            };

    /**
     * Toggling the switch sets every box to match; each uncheck also fires the channel listener,
     * which only keeps the switch off.
     */
    private CompoundButton.OnCheckedChangeListener mAllChannelsCheckedChangeListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    for (CheckBox checkBox : mChannelCheckBoxes) {
                        checkBox.setChecked(isChecked);
                    }
                }
            };
}
