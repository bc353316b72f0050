/*
 * Extends the calendar library's multiple-day selection manager so that each toggle also reports
 * the clicked day to one optional listener.
 */
package com.selvetix.vsviewer.util;

import android.support.annotation.NonNull;

import com.applikeysolutions.cosmocalendar.model.Day;
import com.applikeysolutions.cosmocalendar.selection.MultipleSelectionManager;
import com.applikeysolutions.cosmocalendar.selection.OnDaySelectedListener;
import com.applikeysolutions.cosmocalendar.selection.criteria.BaseCriteria;

import java.util.List;

public class MyMultipleSelectionManager extends MultipleSelectionManager {

	private OnDayClickedListener mOnDayClickedListener;

	public MyMultipleSelectionManager(OnDaySelectedListener onDaySelectedListener) {
		super(onDaySelectedListener);
	}

	public MyMultipleSelectionManager(BaseCriteria criteria, OnDaySelectedListener onDaySelectedListener) {
		super(criteria, onDaySelectedListener);
	}

	public MyMultipleSelectionManager(List<BaseCriteria> criteriaList, OnDaySelectedListener onDaySelectedListener) {
		super(criteriaList, onDaySelectedListener);
	}

	/**
	 * A NullPointerException from the superclass toggle is swallowed, so the listener is still
	 * told about the day even when the selection change failed. The listener always runs after the
	 * toggle attempt.
	 */
	@Override
	public void toggleDay(@NonNull Day day) {
		try {
			super.toggleDay(day);
		} catch (NullPointerException e) {

		}

		if (mOnDayClickedListener != null) {
			mOnDayClickedListener.onDayClicked(day);
		}
	}

	/**
	 * Only one listener is kept; a new one replaces the old, and null turns the callback off.
	 */
	public void setOnDayClickedListener(OnDayClickedListener onDayClickedListener) {
		mOnDayClickedListener = onDayClickedListener;
	}

	public interface OnDayClickedListener {
		void onDayClicked(Day day);
	}
}
