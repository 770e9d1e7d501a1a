/*
 * Strips the forbidden characters from typed or pasted text as it enters a field.
 */
package com.solmebex.weather.timestamp.camera.filter;

import android.text.InputFilter;
import android.text.Spanned;

/** Refuses the characters a file name cannot hold: \ / : * ? " < > | */
public class FileNameCharFilter implements InputFilter {
    private static final String FORBIDDEN = "\\/:*?\"<>|";

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = new StringBuilder();
        for (int i = start; i < end; i++) {
            if (FORBIDDEN.indexOf(source.charAt(i)) < 0) {
                kept.append(source.charAt(i));
            }
        }
        // null keeps the input as it is; otherwise the stripped text is inserted instead, e.g.
        // pasting "a:b" gives "ab".
        return kept.length() == end - start ? null : kept;
    }
}
