/*
 * Stand-in for the cosmocalendar calendar widget library, because that library can't be had
 * here (no registry serves it). Told after a day's selection changed.
 */
package com.applikeysolutions.cosmocalendar.selection;

public interface OnDaySelectedListener {
    void onDaySelected();
}
