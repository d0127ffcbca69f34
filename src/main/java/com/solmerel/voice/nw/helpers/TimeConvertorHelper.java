package com.solmerel.voice.nw.helpers;

import java.util.Locale;

public class TimeConvertorHelper {
    /**
     * Convert milliseconds to "mm:ss", e.g. 65000 gives "01:05"
     * @param ms Milliseconds
     * @return Time text
     */
    public static String convert(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
