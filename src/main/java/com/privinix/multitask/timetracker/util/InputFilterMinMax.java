package com.privinix.multitask.timetracker.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Refuses an edit that would leave a number outside min..max in the field; an empty field is
 * allowed.
 */
public class InputFilterMinMax implements InputFilter {
    private final int min;
    private final int max;

    public InputFilterMinMax(int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        if (result.isEmpty()) {
            return null;
        }
        try {
            if (Utils.between(min, max, Integer.parseInt(result))) {
                return null;
            }
        } catch (NumberFormatException e) {
            // not a number: refused below
        }
        // Keeps the replaced part of the field as it was.
        return dest.subSequence(dstart, dend);
    }
}
