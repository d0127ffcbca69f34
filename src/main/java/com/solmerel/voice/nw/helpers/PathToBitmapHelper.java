package com.solmerel.voice.nw.helpers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;

/**
 * Draws the amplitude points as a waveform: the points are spread over the width, and each is
 * placed between the lowest (bottom) and highest (top) amplitude over the height. The same shape
 * is drawn twice, in the wave colour and in the progress colour.
 */
public class PathToBitmapHelper {
    private ArrayList<Integer> mYs = new ArrayList<>();
    private int mMaxAmpValue;
    private int mMinAmpValue;
    private int mMaxX;
    private int mMaxY;
    private Bitmap mBitmap;
    private Bitmap mBitmapForAnimation;

    public void setYs(ArrayList<Integer> ys) {
        this.mYs = ys;
    }

    public void setMaxAmpValue(int maxAmpValue) {
        this.mMaxAmpValue = maxAmpValue;
    }

    public void setMinAmpValue(int minAmpValue) {
        this.mMinAmpValue = minAmpValue;
    }

    public void setMaxX(int maxX) {
        this.mMaxX = maxX;
    }

    public void setMaxY(int maxY) {
        this.mMaxY = maxY;
    }

    /**
     * Draws both bitmaps; it may run off the UI thread.
     */
    public void init(int waveColor, int progressColor) {
        Path path = new Path();
        int range = Math.max(mMaxAmpValue - mMinAmpValue, 1);
        float stepX = mYs.size() > 1 ? (float) mMaxX / (mYs.size() - 1) : 0;
        for (int i = 0; i < mYs.size(); i++) {
            float y = mMaxY - (float) (mYs.get(i) - mMinAmpValue) * mMaxY / range;
            if (i == 0) {
                path.moveTo(0, y);
            } else {
                path.lineTo(i * stepX, y);
            }
        }
        mBitmap = drawPath(path, waveColor);
        mBitmapForAnimation = drawPath(path, progressColor);
    }

    private Bitmap drawPath(Path path, int color) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(mMaxX, 1), Math.max(mMaxY, 1), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        new Canvas(bitmap).drawPath(path, paint);
        return bitmap;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public Bitmap getBitmapForAnimation() {
        return mBitmapForAnimation;
    }
}
