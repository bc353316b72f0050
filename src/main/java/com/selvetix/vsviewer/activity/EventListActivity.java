/*
 * Keeps the event list fragment and, while filtering, the filter fragment in one container, both
 * found by tag. The same button opens the filter and later applies it. Opening hides the list and
 * pushes the filter onto the back stack. Applying saves the filter to preferences, pops the
 * filter, and hands the filter to the list. The button's label follows the back stack depth.
 */
package com.selvetix.vsviewer.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.selvetix.vsviewer.Channel;
import com.selvetix.vsviewer.Device;
import com.selvetix.vsviewer.EventFilter;
import com.selvetix.vsviewer.fragment.EventFilterFragment;
import com.selvetix.vsviewer.fragment.EventListFragment;
import com.selvetix.vsviewer.util.PreferenceUtils;

import java.util.ArrayList;

import uoi.android.dvr.R;

/**
 * Lists the events of "device" (EventListFragment); the filter button shows EventFilterFragment
 * over the list for "channel_list", and pressing it again applies the filter to the list. Picking
 * an event returns RESULT_OK with "channel_id" and "date_time" (set by EventListFragment).
 */
public class EventListActivity extends BaseActivity {
    /**
     * The button's click handler looks up both fragments by these tags on each press, so they stay
     * valid after recreation.
     */
    private static final String TAG_LIST = "event_list";
    private static final String TAG_FILTER = "event_filter";

    private ArrayList<Channel> mChannels;
    private Button mFilterButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_list);

        Device device = getIntent().getParcelableExtra("device");
        // The channels are used only by the filter screen.
        mChannels = getIntent().getParcelableArrayListExtra("channel_list");

        final FragmentManager fm = getSupportFragmentManager();
        // On recreation the list fragment is restored under TAG_LIST, so it is not added again.
        if (savedInstanceState == null) {
            fm.beginTransaction()
                    .add(R.id.fragment_container, EventListFragment.newInstance(device), TAG_LIST)
                    .commit();
        }

        mFilterButton = (Button) findViewById(R.id.button_event_filter);
        mFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventListFragment listFragment = (EventListFragment) fm.findFragmentByTag(TAG_LIST);
                EventFilterFragment filterFragment = (EventFilterFragment) fm.findFragmentByTag(TAG_FILTER);
                // No filter fragment means the filter screen is closed, so this press opens it;
                // otherwise the press applies it.
                if (filterFragment == null) {
                    // The filter screen edits a copy, so the list sees the change on apply.
                    EventFilter copy = new EventFilter(listFragment.getEventFilter().toJsonString());
                    // Because the transaction is on the back stack, the back key pops it, showing
                    // the list again and dropping the edited copy unapplied.
                    fm.beginTransaction()
                            .hide(listFragment)
                            .add(R.id.fragment_container, EventFilterFragment.newInstance(copy, mChannels), TAG_FILTER)
                            .addToBackStack(null)
                            .commit();
                } else {
                    EventFilter eventFilter = filterFragment.getEventFilter();
                    // The filter is stored before the pop, so a later screen reads the applied
                    // filter from preferences.
                    PreferenceUtils.setEventFilter(EventListActivity.this, eventFilter.toJsonString());
                    // The immediate pop removes the filter fragment and shows the list before it
                    // is updated, so the next press finds no filter fragment and opens a new one.
                    fm.popBackStackImmediate();
                    listFragment.updateEventFilter(EventListActivity.this, eventFilter);
                }
            }
        });
        // This keeps the label right for both the apply path and the back key.
        fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                updateFilterButton();
            }
        });
        // The label is also set at start, which covers recreation with the filter still on the
        // back stack.
        updateFilterButton();
    }

    private void updateFilterButton() {
        mFilterButton.setText(getSupportFragmentManager().getBackStackEntryCount() > 0
                ? R.string.text_apply_filter : R.string.text_event_filter);
    }
}
