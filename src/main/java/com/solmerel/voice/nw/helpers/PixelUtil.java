package com.solmerel.voice.nw.helpers;

import android.content.Context;

public class PixelUtil {
    /**
     * Convert dp to pixels for the screen density
     * @param context Context
     * @param dp Density independent pixels
     * @return Pixels
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
