package com.solmerel.voice.nw.customComponents;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Transparent surface over the waveform that shows how far playing has come: the progress bitmap
 * is drawn from the start offset to the current position, both in percent of the sound. The
 * position crosses the range from start to end offset in the duration, frame by frame on the main
 * thread; the animation may be started from any thread.
 */
public class AmplitudeSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    private static final long FRAME_MS = 16;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Bitmap mBitmap;
    private int mDuration;
    private float mStartPercent;
    private float mEndPercent;
    private float mPositionPercent;
    private boolean mIsLoop;
    private boolean mShown;
    private boolean mRunning;
    private boolean mSurfaceReady;
    private long mLastFrameTime;

    private final Runnable mFrame = new Runnable() {
        @Override
        public void run() {
            if (nextFrame()) {
                mHandler.postDelayed(this, FRAME_MS);
            }
        }
    };

    public AmplitudeSurfaceView(Context context) {
        super(context);
        getHolder().setFormat(PixelFormat.TRANSPARENT);
        getHolder().addCallback(this);
    }

    public synchronized void setBitmap(Bitmap bitmap) {
        this.mBitmap = bitmap;
    }

    /**
     * @param duration playing time of the range in ms
     */
    public synchronized void setDuration(int duration) {
        this.mDuration = duration;
    }

    public synchronized void setStartOffset(int percent) {
        this.mStartPercent = percent;
        mPositionPercent = Math.max(mPositionPercent, percent);
    }

    public synchronized void setEndOffset(int percent) {
        this.mEndPercent = percent;
    }

    public synchronized void setIsLoop(boolean isLoop) {
        this.mIsLoop = isLoop;
    }

    /**
     * Runs the progress from minPercent to maxPercent of the sound, starting again at the end when
     * looping, else holding there. All zeros clear it.
     */
    public void startAnimation(int minPercent, int maxPercent, int duration, boolean loop) {
        synchronized (this) {
            mShown = minPercent != 0 || maxPercent != 0 || duration != 0;
            mRunning = mShown;
            mStartPercent = minPercent;
            mEndPercent = maxPercent;
            mPositionPercent = minPercent;
            mDuration = duration;
            mIsLoop = loop;
            mLastFrameTime = SystemClock.uptimeMillis();
        }
        mHandler.removeCallbacks(mFrame);
        mHandler.post(mFrame);
    }

    /**
     * Moves the position by the time since the last frame and draws it.
     *
     * @return whether another frame is needed
     */
    private synchronized boolean nextFrame() {
        if (mRunning) {
            long now = SystemClock.uptimeMillis();
            if (mDuration > 0) {
                mPositionPercent += (now - mLastFrameTime) * (mEndPercent - mStartPercent) / mDuration;
            }
            mLastFrameTime = now;
            if (mPositionPercent >= mEndPercent) {
                if (mIsLoop) {
                    mPositionPercent = mStartPercent;
                } else {
                    mPositionPercent = mEndPercent;
                    mRunning = false;
                }
            }
        }
        drawProgress();
        return mRunning;
    }

    private void drawProgress() {
        if (!mSurfaceReady) {
            return;
        }
        Canvas canvas = getHolder().lockCanvas();
        if (canvas == null) {
            return;
        }
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        if (mShown && mBitmap != null) {
            canvas.save();
            canvas.clipRect(getWidth() * mStartPercent / 100f, 0, getWidth() * mPositionPercent / 100f, getHeight());
            canvas.drawBitmap(mBitmap, null, new Rect(0, 0, getWidth(), getHeight()), null);
            canvas.restore();
        }
        getHolder().unlockCanvasAndPost(canvas);
    }

    @Override
    public synchronized void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        drawProgress();
    }

    @Override
    public synchronized void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        drawProgress();
    }

    @Override
    public synchronized void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
    }
}
