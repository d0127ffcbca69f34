/*
 * Robolectric tests that play a synthetic 4 s, 44.1 kHz, mono, 16-bit WAV, whose frame i holds
 * (short) i, through the effect screen. Probe subclasses the screen to record each start's
 * duration and count stops as the native side reports them. The engine's property queries are read
 * back from log tag "Stampa". setUp and tearDown swap the static MainActivity.resourcesNames, so
 * other tests see the original list. The tests cover switching presets and stopping on pause,
 * saving a trimmed range exactly, and preset lookup by effect id.
 */
package com.solmerel.voice.nw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.solmerel.voice.nw.helpers.FileHelper;
import com.solmerel.voice.nw.helpers.ResHelper;
import com.solmerel.voice.nw.parsers.EffectParamsParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * Playing and saving a recording through the effect presets, by the native library over the
 * FMOD stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayEffectTest {
    /**
     * 4 s at 44100 frames per second is 176400 frames.
     */
    private static final int FRAMES = 4 * 44100;
    private final Context mContext = RuntimeEnvironment.getApplication();
    private ArrayList<String> mNames;
    private ActivityController<Probe> mController;

    /** The effect screen, noting the starts and stops the native side reports. */
    public static class Probe extends EffectActivity {
        /**
         * Callbacks come from native threads while the test thread reads, so both holders are
         * thread-safe.
         */
        final List<Integer> mStarted = new CopyOnWriteArrayList<>();
        final AtomicInteger mStops = new AtomicInteger();

        @Override
        public void fmodSoundStoped() {
            mStops.incrementAndGet();
            super.fmodSoundStoped();
        }

        @Override
        public void fmodSoundStarted(int soundDuration) {
            mStarted.add(soundDuration);
            super.fmodSoundStarted(soundDuration);
        }
    }

    @Before
    public void setUp() {
        mNames = MainActivity.resourcesNames;
        MainActivity.resourcesNames = ResHelper.getResNames(mContext, "effect_icon_");
    }

    @After
    public void tearDown() {
        MainActivity.resourcesNames = mNames;
    }

    /** Opens the effect screen on a 4 s mono take whose frame i holds the sample i, and waits for the first play. */
    private Probe open(short[] samples) throws Exception {
        // The 44-byte header is followed by 2 bytes per frame.
        ByteBuffer wav = ByteBuffer.allocate(44 + 2 * FRAMES).order(ByteOrder.LITTLE_ENDIAN);
        // The header gives a RIFF size of 36 plus the data bytes, a 16-byte fmt chunk, PCM format
        // 1, one channel, 44100 Hz, a byte rate of 88200 (44100 * 2), block align 2, 16 bits, and
        // the data size.
        wav.put("RIFF".getBytes()).putInt(36 + 2 * FRAMES).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(44100).putInt(88200).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(2 * FRAMES);
        // Values past 32767 wrap when cast to short. The caller's array gets the same values, so
        // it can later compare them against the saved file.
        for (int i = 0; i < FRAMES; i++) samples[i] = (short) i;
        // The short view starts at the buffer's position 44, after the header, and keeps its
        // little-endian order.
        wav.asShortBuffer().put(samples);
        File take = new File(mContext.getFilesDir(), "take.wav");
        Files.write(take.toPath(), wav.array());
        Intent intent = new Intent(mContext, Probe.class).putExtra("mRecordFilePath", take.getAbsolutePath());
        mController = Robolectric.buildActivity(Probe.class, intent).setup().windowFocusChanged(true);
        Probe activity = mController.get();
        SaveRecordingsTest.waitFor(() -> activity.mStarted.size() == 1);
        return activity;
    }

    /** The property queries the native side logged since the last clear. */
    private static List<String> queries() {
        return ShadowLog.getLogsForTag("Stampa").stream().map(l -> l.msg).distinct().collect(Collectors.toList());
    }

    @Test
    public void playsTheFirstEffectThenTheTappedPresetUntilStopped() throws Exception {
        Probe activity = open(new short[FRAMES]);
        assertEquals(4000, (int) activity.mStarted.get(0));
        assertTrue(activity.isSoundIsPlaying);
        // Opening plays the first effect, whose query log includes property index 0 with value
        // 1.8.
        assertTrue(queries().contains("<FilterElement Index='0' Value='1.8'/>"));

        SaveRecordingsTest.waitFor(() -> !activity.clickEditOrShareOrRingtone);
        // Grid position 7 holds effect 7.
        View fast = activity.mRecyclerView.findViewHolderForAdapterPosition(7).itemView;
        fast.findViewById(R.id.effectI).performClick();
        SaveRecordingsTest.waitFor(() -> activity.mStarted.size() == 2);
        long started = System.currentTimeMillis();
        // 2666 ms is 4000 ms / 1.5, truncated, matching the 1.5 logged for property 41 below.
        assertEquals(2666, (int) activity.mStarted.get(1));
        // The first play was stopped once before the new one started.
        assertEquals(1, activity.mStops.get());
        // The log is cleared, then 100 ms pass, so only the queries made after the switch remain.
        ShadowLog.clear();
        Thread.sleep(100);
        assertEquals(List.of("<FilterElement Index='41' Value='1.5'/>"), queries());
        assertFalse(activity.fmodEffectActive(1));

        mController.pause();
        SaveRecordingsTest.waitFor(() -> activity.mStops.get() == 2);
        // The second stop comes within 2 s, before the 2666 ms sound could end on its own, so
        // pausing stopped it.
        assertTrue(System.currentTimeMillis() - started < 2000);
        // Runs the main-thread updates the stop posted before the flags are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isSoundIsPlaying);
        assertFalse(activity.customPlayI.isChecked());
    }

    /** Drags the thumb at one percent of the range bar to another. */
    private static void drag(View bar, int from, int to) {
        float width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            // from and to are percentages of the inner width, e.g. 25 with padding 10 and inner
            // width 80 gives x = 30.
            float x = bar.getPaddingLeft() + width * (i == 0 ? from : to) / 100f;
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, actions[i], x, bar.getHeight() / 2f, 0));
        }
    }

    @Test
    public void savingARangeWritesExactlyThoseFrames() throws Exception {
        // Saving for sharing writes to external storage, so the permission is granted first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        short[] samples = new short[FRAMES];
        Probe activity = open(samples);
        View bar = activity.findViewById(R.id.rangeSekkBarR);
        drag(bar, 0, 25);
        drag(bar, 100, 50);
        assertEquals(25, activity.fmodGetStartPosition(), 0);
        assertEquals(50, activity.fmodGetEndPosition(), 0);

        activity.shareI.performClick();
        // Waits until the share step starts an activity, which happens once the file is written.
        SaveRecordingsTest.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        ByteBuffer saved = ByteBuffer.wrap(Files.readAllBytes(new File(FileHelper.filePathForSaveExternal(mContext)).toPath()))
                .order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(44100, saved.getInt(24));
        // Offset 24 holds the sample rate and offset 40 the data size. 25 % to 50 % of 176400
        // frames is 44100 frames, or 88200 bytes, which equals FRAMES / 2.
        assertEquals(FRAMES / 2, saved.getInt(40));
        short[] frames = new short[FRAMES / 4];
        saved.position(44);
        saved.asShortBuffer().get(frames);
        short[] range = new short[FRAMES / 4];
        // The expected frames start at 25 %, index 44100, and run for 44100 frames.
        System.arraycopy(samples, FRAMES / 4, range, 0, range.length);
        assertArrayEquals(range, frames);
    }

    @Test
    public void presetsAreFoundByEffectIdAndOtherIdsHaveNone() {
        EffectParamsParser parser = EffectParamsParser.getInstance(mContext);
        ArrayList<EffectParamsParser.FilterElement> telephone = parser.getParamsForEffectsId(6);
        // Preset 6 has four values, and the third sets property 4 to 3400.
        assertEquals(4, telephone.size());
        assertEquals(4, telephone.get(2).getIndexOfCustomEffectComponent());
        assertEquals(3400, telephone.get(2).getValue(), 0);
        // Ids 100 and 11 have no preset, so lookup returns null rather than an empty list.
        assertNull(parser.getParamsForEffectsId(100));
        assertNull(parser.getParamsForEffectsId(11));
    }
}
