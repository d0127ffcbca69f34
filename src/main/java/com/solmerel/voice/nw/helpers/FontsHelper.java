package com.solmerel.voice.nw.helpers;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Loads the app's fonts from assets once and shares them.
 */
public class FontsHelper {
    private static FontsHelper instance;
    private Typeface mFontMain;

    private FontsHelper(Context context) {
        mFontMain = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/main_font.ttf");
    }

    public static FontsHelper getInstance(Context context) {
        if (instance == null)
            instance = new FontsHelper(context);
        return instance;
    }

    /**
     * Get main font
     * @return Typeface used for titles and labels
     */
    public Typeface getFontMain() {
        return mFontMain;
    }
}
