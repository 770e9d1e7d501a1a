package com.solmebex.weather.timestamp.camera.filter;

import android.text.InputFilter;
import android.text.Spanned;

/** Refuses an edit whose resulting number falls outside min..max (clearing the field is allowed). */
public class NumberRangeFilter implements InputFilter {
    private final int min, max;

    public NumberRangeFilter(String min, String max) {
        this.min = Integer.parseInt(min);
        this.max = Integer.parseInt(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // The whole text as it would be after the edit; e.g. typing 1 after 2 with range 1..20
        // gives 21, which is refused.
        String result = dest.subSequence(0, dstart) + source.subSequence(start, end).toString()
                + dest.subSequence(dend, dest.length());
        try {
            int value = Integer.parseInt(result);
            if (value >= min && value <= max) {
                return null;
            }
        } catch (NumberFormatException e) {
            // not a number: refused below
        }
        // Returning "" replaces only the inserted text, so a pure deletion still goes through even
        // when the rest is out of range or not a number.
        return "";
    }
}
