/*
 * Stand-in for the cosmocalendar calendar widget library, because that library can't be had
 * here (no registry serves it). A rule that marks days as selected (for instance all weekends).
 */
package com.applikeysolutions.cosmocalendar.selection.criteria;

import com.applikeysolutions.cosmocalendar.model.Day;

public abstract class BaseCriteria {
    public abstract boolean isCriteriaDaySelected(Day day);
}
