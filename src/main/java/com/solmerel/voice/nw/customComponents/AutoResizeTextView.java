/*
 * Stores the starting text size as the ceiling and 8 sp as the floor; each text change asks for a
 * new layout, and each layout steps the size down from the ceiling by 1 px until a layout built
 * like the view's own fits. The search always starts again from the ceiling, so shorter text grows
 * back.
 */
package com.solmerel.voice.nw.customComponents;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text, from the size the layout gives down to 8 sp, until the text fits
 * its width and height (and its maximum number of lines).
 */
public class AutoResizeTextView extends TextView {
    private float mMaxTextSize;
    private float mMinTextSize;

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMaxTextSize = getTextSize();
        mMinTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8, getResources().getDisplayMetrics());
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // TextView's own constructor can set text before this constructor has stored the ceiling,
        // and until then the field is still 0.
        if (mMaxTextSize > 0) {
            requestLayout();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
        if (width <= 0 || height <= 0) {
            return;
        }
        float size = mMaxTextSize;
        // Steps of 1 px: with a ceiling of 20 and a floor of 10.5, the loop can end at 10 px, just
        // under the floor.
        while (size > mMinTextSize && !fits(size, width, height)) {
            size -= 1;
        }
        // setTextSize asks for another layout, so it is called only on a change.
        if (size != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    private boolean fits(float size, int width, int height) {
        // A copy, so measuring never changes the view's own paint.
        TextPaint paint = new TextPaint(getPaint());
        paint.setTextSize(size);
        StaticLayout layout = new StaticLayout(getText(), paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
        // A negative maximum means no line limit is set.
        return layout.getHeight() <= height && (getMaxLines() < 0 || layout.getLineCount() <= getMaxLines());
    }
}
