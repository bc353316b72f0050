/*
 * Stand-in for the cosmocalendar calendar widget library, because that library can't be had
 * here (no registry serves it). Keeps any number of selected days: a day is selected when it was
 * toggled on, or when one of the criteria selects it.
 */
package com.applikeysolutions.cosmocalendar.selection;

import com.applikeysolutions.cosmocalendar.model.Day;
import com.applikeysolutions.cosmocalendar.selection.criteria.BaseCriteria;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MultipleSelectionManager {
    private final Set<Day> mDays = new HashSet<Day>();
    private final List<BaseCriteria> mCriteriaList = new ArrayList<BaseCriteria>();
    private final OnDaySelectedListener mOnDaySelectedListener;

    public MultipleSelectionManager(OnDaySelectedListener onDaySelectedListener) {
        mOnDaySelectedListener = onDaySelectedListener;
    }

    public MultipleSelectionManager(BaseCriteria criteria, OnDaySelectedListener onDaySelectedListener) {
        this(onDaySelectedListener);
        if (criteria != null) {
            mCriteriaList.add(criteria);
        }
    }

    public MultipleSelectionManager(List<BaseCriteria> criteriaList, OnDaySelectedListener onDaySelectedListener) {
        this(onDaySelectedListener);
        if (criteriaList != null) {
            mCriteriaList.addAll(criteriaList);
        }
    }

    /** Selects the day if it was not, else unselects it, and tells the listener. */
    public void toggleDay(Day day) {
        if (!mDays.remove(day)) {
            mDays.add(day);
        }
        if (mOnDaySelectedListener != null) {
            mOnDaySelectedListener.onDaySelected();
        }
    }

    public boolean isDaySelected(Day day) {
        if (mDays.contains(day)) {
            return true;
        }
        for (BaseCriteria criteria : mCriteriaList) {
            if (criteria.isCriteriaDaySelected(day)) {
                return true;
            }
        }
        return false;
    }
}
