/*
 * Both values are whole percents kept in mMinValue ≤ mMaxValue and turned into x positions inside
 * the padding for drawing and hit tests. A touch down grabs the nearer thumb within the touch
 * radius, each move drags it, stopping at the other thumb, and on up or cancel the listener is
 * told the final values. Moves are reported too only when setNotifyWhileDragging is on.
 */
package com.solmerel.voice.nw.customComponents;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Bar with two thumbs that choose a range of Integer values from 0 to 100 over the width inside
 * the padding. The parts outside the range are shaded with the default colour. The thumbs cannot
 * cross; thumbs on the same spot are told apart by the direction of the first move.
 */
public class RangeSeekBar extends View {
    private static final int NONE = 0;
    private static final int MIN = 1;
    private static final int MAX = 2;
    /**
     * Both thumbs are on one value; moveThumb picks MIN or MAX once the finger leaves it.
     */
    private static final int EITHER = 3;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mThumbWidth;
    private final float mTouchRadius;
    /**
     * Half-transparent black shading.
     */
    private int mDefaultColor = 0x80000000;
    private int mMinValue = 0;
    private int mMaxValue = 100;
    private int mPressedThumb = NONE;
    private boolean mNotifyWhileDragging;
    private OnRangeSeekBarChangeListener mListener;

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mThumbWidth = 3 * density;
        mTouchRadius = 24 * density;
    }

    public void setDefaultColor(int color) {
        this.mDefaultColor = color;
        invalidate();
    }

    public void setNotifyWhileDragging(boolean notifyWhileDragging) {
        this.mNotifyWhileDragging = notifyWhileDragging;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
        this.mListener = listener;
    }

    private float valueToX(int value) {
        // Example: width 300 with padding 10 on both sides puts value 50 at 10 + 50 × 280 / 100 =
        // 150.
        return getPaddingLeft() + value * (getWidth() - getPaddingLeft() - getPaddingRight()) / 100f;
    }

    private int xToValue(float x) {
        // At least 1, so a bar with no room yet does not divide by zero; the result is rounded and
        // clamped to 0–100.
        float width = Math.max(getWidth() - getPaddingLeft() - getPaddingRight(), 1);
        return Math.max(0, Math.min(100, Math.round((x - getPaddingLeft()) * 100 / width)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float minX = valueToX(mMinValue);
        float maxX = valueToX(mMaxValue);
        mPaint.setColor(mDefaultColor);
        canvas.drawRect(getPaddingLeft(), 0, minX, getHeight(), mPaint);
        canvas.drawRect(maxX, 0, getWidth() - getPaddingRight(), getHeight(), mPaint);
        // The thumbs use the shading colour made fully opaque.
        mPaint.setColor(mDefaultColor | 0xFF000000);
        for (float x : new float[]{minX, maxX}) {
            canvas.drawRect(x - mThumbWidth / 2, 0, x + mThumbWidth / 2, getHeight(), mPaint);
            canvas.drawCircle(x, getHeight() - 2 * mThumbWidth, 2 * mThumbWidth, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float toMin = Math.abs(x - valueToX(mMinValue));
                float toMax = Math.abs(x - valueToX(mMaxValue));
                // Returning false leaves a touch far from both thumbs to other views.
                if (Math.min(toMin, toMax) > mTouchRadius) {
                    return false;
                }
                // Equal values give EITHER; otherwise the nearer thumb wins, and an exact tie goes
                // to MAX.
                mPressedThumb = mMinValue == mMaxValue ? EITHER : toMin < toMax ? MIN : MAX;
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                setPressed(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (moveThumb(x) && mNotifyWhileDragging) {
                    notifyListener(true);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancel keeps the last dragged values; only an up moves to the final x.
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    moveThumb(x);
                }
                // The listener is told once per gesture, with isDragging false.
                if (mPressedThumb != NONE) {
                    mPressedThumb = NONE;
                    setPressed(false);
                    notifyListener(false);
                }
                return true;
        }
        return false;
    }

    /**
     * Moves the pressed thumb to x, stopping at the other thumb.
     *
     * @return whether its value changed
     */
    private boolean moveThumb(float x) {
        int value = xToValue(x);
        if (mPressedThumb == EITHER) {
            // Example: both at 40, a move to 35 picks MIN and one to 45 picks MAX; staying on 40
            // keeps EITHER.
            mPressedThumb = value < mMinValue ? MIN : value > mMaxValue ? MAX : EITHER;
        }
        // Each thumb is clamped at the other, so the values never cross.
        int minValue = mPressedThumb == MIN ? Math.min(value, mMaxValue) : mMinValue;
        int maxValue = mPressedThumb == MAX ? Math.max(value, mMinValue) : mMaxValue;
        if (minValue == mMinValue && maxValue == mMaxValue) {
            return false;
        }
        mMinValue = minValue;
        mMaxValue = maxValue;
        invalidate();
        return true;
    }

    private void notifyListener(boolean isDragging) {
        if (mListener != null) {
            mListener.onRangeSeekBarValuesChanged(this, mMinValue, mMaxValue, isDragging);
        }
    }

    public interface OnRangeSeekBarChangeListener {
        /**
         * The values arrive as Integer objects.
         */
        void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue, boolean isDraging);
    }
}
