/*
 * Stand-in for the cosmocalendar calendar widget library, because that library can't be had
 * here (no registry serves it). A month of day cells under a title with buttons for the previous
 * and next month; tapping a day toggles it through the selection manager, and selected days are
 * shown on the colour given to setSelectedDayBackgroundColor.
 */
package com.applikeysolutions.cosmocalendar.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.applikeysolutions.cosmocalendar.model.Day;
import com.applikeysolutions.cosmocalendar.selection.MultipleSelectionManager;
import com.applikeysolutions.cosmocalendar.selection.OnDaySelectedListener;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Draws one month at a time as a fixed grid of six rows of seven cells, which refresh() rebuilds
 * from mMonth and the selection manager after a month change, a new manager or colour, a tap, or
 * attaching to a window. Each cell inside the month carries its Day as its tag, and the click
 * handler passes that tag to toggleDay; cells outside the month get a null tag and ignore taps.
 * The 1st is offset by the weekday gap: with Sunday as first weekday and the 1st on a Wednesday,
 * leading is (4 - 1 + 7) % 7 = 3, so cell 3 shows 1.
 */
public class CalendarView extends LinearLayout {
    private static final int WEEKS = 6;

    private MultipleSelectionManager mSelectionManager =
            new MultipleSelectionManager((OnDaySelectedListener) null);
    private int mSelectedDayBackgroundColor = Color.rgb(0x33, 0x99, 0xcc);

    // first day of the month shown
    private final Calendar mMonth = Calendar.getInstance();
    private TextView mTitle;
    private final TextView[] mCells = new TextView[WEEKS * 7];

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mMonth.set(Calendar.DAY_OF_MONTH, 1);
        buildViews();
        refresh();
    }

    public void setSelectionManager(MultipleSelectionManager selectionManager) {
        mSelectionManager = selectionManager;
        refresh();
    }

    public MultipleSelectionManager getSelectionManager() {
        return mSelectionManager;
    }

    public void setSelectedDayBackgroundColor(int color) {
        mSelectedDayBackgroundColor = color;
        refresh();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // days may have been toggled on the manager directly since the last refresh
        refresh();
    }

    private void buildViews() {
        Context context = getContext();
        int padding = (int) (8 * getResources().getDisplayMetrics().density);

        LinearLayout header = new LinearLayout(context);
        Button previous = new Button(context);
        previous.setText("<");
        previous.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mMonth.add(Calendar.MONTH, -1);
                refresh();
            }
        });
        Button next = new Button(context);
        next.setText(">");
        next.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mMonth.add(Calendar.MONTH, 1);
                refresh();
            }
        });
        mTitle = new TextView(context);
        mTitle.setGravity(Gravity.CENTER);
        header.addView(previous);
        header.addView(mTitle, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        header.addView(next);
        addView(header);

        String[] weekdays = new DateFormatSymbols().getShortWeekdays();
        LinearLayout names = new LinearLayout(context);
        for (int i = 0; i < 7; i++) {
            TextView name = new TextView(context);
            name.setGravity(Gravity.CENTER);
            name.setText(weekdays[(mMonth.getFirstDayOfWeek() - 1 + i) % 7 + 1]);
            names.addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        addView(names);

        for (int week = 0; week < WEEKS; week++) {
            LinearLayout row = new LinearLayout(context);
            for (int i = 0; i < 7; i++) {
                TextView cell = new TextView(context);
                cell.setGravity(Gravity.CENTER);
                cell.setPadding(padding, padding, padding, padding);
                cell.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getTag() == null) {
                            return;
                        }
                        mSelectionManager.toggleDay((Day) v.getTag());
                        refresh();
                    }
                });
                row.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
                mCells[week * 7 + i] = cell;
            }
            addView(row);
        }
    }

    /** Fills the cells with the shown month's days and colours the selected ones. */
    private void refresh() {
        mTitle.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(mMonth.getTime()));
        Calendar date = (Calendar) mMonth.clone();
        int leading = (date.get(Calendar.DAY_OF_WEEK) - date.getFirstDayOfWeek() + 7) % 7;
        int daysInMonth = date.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int i = 0; i < mCells.length; i++) {
            TextView cell = mCells[i];
            int dayOfMonth = i - leading + 1;
            if (dayOfMonth < 1 || dayOfMonth > daysInMonth) {
                cell.setText("");
                cell.setTag(null);
                cell.setClickable(false);
                cell.setBackgroundColor(Color.TRANSPARENT);
                continue;
            }
            date.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            Day day = new Day(date.getTime());
            boolean selected = mSelectionManager != null && mSelectionManager.isDaySelected(day);
            cell.setText(String.valueOf(dayOfMonth));
            cell.setTag(day);
            cell.setClickable(true);
            cell.setBackgroundColor(selected ? mSelectedDayBackgroundColor : Color.TRANSPARENT);
            cell.setTextColor(selected ? Color.WHITE : Color.BLACK);
        }
    }
}
