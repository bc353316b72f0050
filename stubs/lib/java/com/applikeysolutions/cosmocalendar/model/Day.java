/*
 * Stand-in for the cosmocalendar calendar widget library, because that library can't be had
 * here (no registry serves it). A day of the calendar: one date, compared by year, month and day of month.
 */
package com.applikeysolutions.cosmocalendar.model;

import java.util.Calendar;
import java.util.Date;

public class Day {
    private final Calendar mCalendar;

    public Day(Date date) {
        mCalendar = Calendar.getInstance();
        mCalendar.setTime(date);
    }

    /** A copy of this day's date and time. */
    public Calendar getCalendar() {
        return (Calendar) mCalendar.clone();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Day)) {
            return false;
        }
        Calendar other = ((Day) o).mCalendar;
        return mCalendar.get(Calendar.YEAR) == other.get(Calendar.YEAR)
                && mCalendar.get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR);
    }

    @Override
    public int hashCode() {
        return mCalendar.get(Calendar.YEAR) * 400 + mCalendar.get(Calendar.DAY_OF_YEAR);
    }
}
