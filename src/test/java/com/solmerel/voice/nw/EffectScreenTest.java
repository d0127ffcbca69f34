/*
 * Robolectric tests of the effect screen: open() writes a take, fills the static
 * MainActivity.mPointsAmplitude and resourcesNames, starts EffectActivity and waits for the
 * waveform. The helpers drive the screen: row() scrolls the grid and binds a row, touch() sends
 * synthetic touches, and selected() and icon() read the selection back. Each action is followed by
 * idle() because the screen's answers arrive later, through the main looper or from other threads.
 * The static amplitude list is cleared before it is filled, so points never carry over from one
 * test to the next.
 */
package com.solmerel.voice.nw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.solmerel.voice.nw.adapters.CustomEffectAdapter;
import com.solmerel.voice.nw.customComponents.RangeSeekBar;
import com.solmerel.voice.nw.helpers.ResHelper;
import com.solmerel.voice.nw.helpers.SaveEffectHelper;
import com.solmerel.voice.nw.models.ComponentCustomEffectItem;
import com.solmerel.voice.nw.models.Effect;
import com.solmerel.voice.nw.models.HeaderCustomEffectItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * The effect screen: waveform, effect grid, trimming and the custom effect editor.
 */
@RunWith(RobolectricTestRunner.class)
public class EffectScreenTest {

    /**
     * Runs the main looper for ms, then until done holds (native playing answers from other
     * threads). It first lets the thread pool take what was queued, as the app's short delays do.
     */
    private static void idle(long ms, BooleanSupplier done) throws InterruptedException {
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        // With a done check that is already true the loop never runs, so the call only advances
        // the clock by ms. Otherwise it polls every 10 ms and fails the assert after 500 rounds.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue(i < 500);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static EffectActivity open() throws Exception {
        // 300 points stay under the 2000 cutoff, so the default waveform is only the sawtooth.
        return open(300);
    }

    /** Opens the screen for a new 1 s take, which the metadata gives as 10 s, and waits for the waveform. */
    private static EffectActivity open(int points) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File wav = SaveRecordingsTest.take("take.wav", 10000);
        MainActivity.resourcesNames = ResHelper.getResNames(app, "effect_icon_");
        MainActivity.mPointsAmplitude.clear();
        // Points before index 2000 form a sawtooth from 0 to 5800 in steps of 200 (i = 29 gives 29
        // * 200 = 5800). Later points are 9000, so a maximum above 5800 can only come from past
        // index 2000.
        for (int i = 0; i < points; i++) MainActivity.mPointsAmplitude.add(i < 2000 ? i % 30 * 200 : 9000);
        Intent intent = new Intent(app, EffectActivity.class).putExtra("mRecordFilePath", wav.getPath());
        EffectActivity a = Robolectric.buildActivity(EffectActivity.class, intent).setup().windowFocusChanged(true).get();
        idle(0, () -> a.mAmplitudeView.getDrawable() != null);
        // After the drawable appears, 300 ms more lets the steps the screen posted later run too.
        idle(300, () -> true);
        return a;
    }

    private static View row(EffectActivity a, int position) throws InterruptedException {
        // The list binds only positions near the screen, and findViewHolderForAdapterPosition
        // returns null for an unbound one, so it scrolls first.
        a.mRecyclerView.scrollToPosition(position);
        idle(0, () -> true);
        return a.mRecyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String selected(EffectActivity a) {
        ArrayList<Integer> ids = new ArrayList<>();
        // The ids are joined as list text, e.g. "[3]", so one assertion checks both which effects
        // are selected and how many.
        for (Object o : a.mEffects) if (o instanceof Effect && ((Effect) o).isSelected()) ids.add(((Effect) o).getEffectId());
        return ids.toString();
    }

    private static int icon(EffectActivity a, int position) throws InterruptedException {
        // The shadow reports the resource id the drawable was built from, so tests compare it with
        // R.drawable ids such as the _sel variant.
        return shadowOf(((ImageView) row(a, position).findViewById(R.id.effectI)).getDrawable()).getCreatedFromResId();
    }

    /** Touches the view at the first share of its inner width and moves to the others. */
    private static void touch(View v, float... shares) {
        float[] x = new float[shares.length];
        // Share 0 is the left padding edge and 1 the right one; with width 100 and padding 10 a
        // side, 0.25 gives 10 + 0.25 * 80 = 30.
        for (int i = 0; i < x.length; i++) x[i] = v.getPaddingLeft() + shares[i] * (v.getWidth() - v.getPaddingLeft() - v.getPaddingRight());
        // Down goes at the first x, moves at the others, and up at the last; with a single share,
        // down and up share an x.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x[0], 1, 0));
        for (int i = 1; i < x.length; i++) v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x[i], 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x[x.length - 1], 1, 0));
    }

    @Test
    public void opensWithWaveformSortedGridAndCurrentEffect() throws Exception {
        EffectActivity a = open();
        Bitmap wave = ((BitmapDrawable) a.mAmplitudeView.getDrawable()).getBitmap();
        Bitmap progress = a.pathToBitmapHelper.getBitmapForAnimation();
        int w = a.mAmplitudeSurfaceView.getWidth(), h = a.mAmplitudeSurfaceView.getHeight(), top = 0, bottom = 0, colored = 0;
        assertEquals(w, wave.getWidth());
        assertEquals(h, wave.getHeight());
        for (int x = 0; x < w; x++) {
            int column = 0;
            for (int y = 0; y < h; y++) {
                int p = wave.getPixel(x, y);
                // Both bitmaps must be transparent at exactly the same pixels, so the progress
                // copy has the wave's shape.
                assertEquals(p == 0, progress.getPixel(x, y) == 0);
                if (p != 0) column++;
                if (p != 0 && y == 0) top++;
                if (p != 0 && y == h - 1) bottom++;
                if (p == a.getColor(R.color.waveColor) && progress.getPixel(x, y) == a.getColor(R.color.waveProgressColor)) colored++;
            }
            assertTrue(column > 0);
        }
        // Top and bottom rows touched somewhere means the drawn peaks reach the full height.
        assertTrue(top > 0 && bottom > 0 && colored > 0);
        ArrayList<Integer> ids = new ArrayList<>();
        for (Object o : a.mEffects) if (o instanceof Effect) ids.add(((Effect) o).getEffectId());
        // Normal comes first, the presets follow in numeric order and custom comes last.
        assertEquals("[100, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 200]", ids.toString());
        assertEquals("[1]", selected(a));
        assertEquals(R.drawable.effect_icon_1_sel, icon(a, 1));
    }

    @Test
    public void aTakeWithMorePointsThanSlotsIsDrawnFromAllOfThem() throws Exception {
        EffectActivity a = open(4000);
        assertTrue(a.mAmplitudeSurfaceView.getWidth() * 5 < 2000);
        // With 4000 points and under 400 columns, a maximum above 8900 shows the points beyond
        // index 2000 reached the drawing.
        assertTrue(java.util.Collections.max(a.mDrawnPoints) > 8900);
    }

    @Test
    public void tappingAnEffectSelectsItAlone() throws Exception {
        EffectActivity a = open();
        // Grid position 3 holds effect 3, since the presets follow normal at position 0.
        row(a, 3).findViewById(R.id.effectI).performClick();
        idle(0, () -> true);
        assertEquals("[3]", selected(a));
        assertEquals(3, a.currentEffectID);
        assertEquals(R.drawable.effect_icon_3_sel, icon(a, 3));
        assertEquals(R.drawable.effect_icon_1, icon(a, 1));
    }

    @Test
    public void draggingTheThumbsTrimsTheTake() throws Exception {
        EffectActivity a = open();
        RangeSeekBar bar = a.findViewById(R.id.rangeSekkBarR);
        ArrayList<String> shown = new ArrayList<>();
        a.timeT.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int i, int j, int k) {}
            public void onTextChanged(CharSequence s, int i, int j, int k) {}
            public void afterTextChanged(Editable s) { shown.add(s.toString()); }
        });
        // The first touch drags the left thumb from 0 to 25 %, the second drags the right one from
        // the end to 60 %.
        touch(bar, 0, 0.25f);
        touch(bar, 1, 0.6f);
        assertEquals(25f, a.fmodGetStartPosition(), 0);
        assertEquals(60f, a.fmodGetEndPosition(), 0);
        // Against the 10 s the metadata gives, these are 2.5 s, 7.5 s (10 − 2.5), 6 s and 3.5 s (6
        // − 2.5), with the fraction dropped.
        assertEquals("[00:02, 00:07, 00:06, 00:03]", shown.toString());
    }

    @Test
    public void customEffectIsEditedPlayedAndStored() throws Exception {
        EffectActivity a = open();
        a.editI.performClick();
        idle(2000, () -> a.mRecyclerView.getAdapter() instanceof CustomEffectAdapter);
        // The slider is dragged to its far end. That is share 1, and property 41 reads 3, the top
        // of its 0.5 to 3 range.
        touch(row(a, 1).findViewById(R.id.seekBar), 1);
        idle(0, () -> true);
        assertEquals(3f, a.fmodGetPropertyValue(41), 0);
        CheckBox frequency = row(a, 0).findViewById(R.id.checkedBoxC);
        assertTrue(frequency.isChecked());
        assertTrue(a.fmodEffectActive(0));
        // Unchecking and rechecking the header switches engine effect 0 off and on again.
        frequency.performClick();
        assertFalse(a.fmodEffectActive(0));
        frequency.performClick();
        assertTrue(a.fmodEffectActive(0));

        // Looping is tested only once the 1 s take has finished its own play.
        idle(0, () -> !a.isSoundIsPlaying && !a.customPlayI.isChecked()); // the 1 s take has played
        a.customLoopC.performClick();
        assertTrue(a.fmodSoundLoopActive());
        a.customPlayI.performClick();
        idle(100, () -> a.isSoundIsPlaying);
        // Sleeping 1.5 s, longer than the 1 s take, shows looping keeps the sound playing.
        Thread.sleep(1500);
        assertTrue(a.isSoundIsPlaying);
        a.customPlayI.performClick();
        idle(0, () -> !a.isSoundIsPlaying);
        a.customLoopC.performClick();

        // The check button closes the editor and stores the rows under "default". Fresh rows in
        // the same order, a header and then property 41, read them back.
        a.customCheckI.performClick();
        idle(2000, () -> a.mRecyclerView.getAdapter() == a.mAdapter);
        ArrayList<Object> stored = new ArrayList<>();
        stored.add(new HeaderCustomEffectItem(""));
        stored.add(new ComponentCustomEffectItem("", 3f, 0.5f, 1f, 41));
        SaveEffectHelper.getInstance(a).getCustomEffectItemForRecName("default", stored);
        assertTrue(((HeaderCustomEffectItem) stored.get(0)).isChecked());
        assertEquals(1f, ((ComponentCustomEffectItem) stored.get(1)).getValuePercent(), 0);
        assertEquals(200, a.currentEffectID);
        assertEquals("[200]", selected(a));

        row(a, 12).findViewById(R.id.effectI).performClick();
        idle(300, () -> true);
        a.editI.performClick();
        idle(2000, () -> a.mRecyclerView.getAdapter() instanceof CustomEffectAdapter);
        // The stored share 1 shows on the reopened slider as progress 100, and the header is still
        // checked.
        assertEquals(100, ((SeekBar) row(a, 1).findViewById(R.id.seekBar)).getProgress());
        assertTrue(((CheckBox) row(a, 0).findViewById(R.id.checkedBoxC)).isChecked());
    }

    @Test
    public void componentMapsTheSliderShareOntoItsRange() {
        ComponentCustomEffectItem dry = new ComponentCustomEffectItem("DRY LEVEL", 10f, -80f, 0f, 7);
        // With range -80 to 10, the default 0 is (0 + 80) / 90 of the way up. Share 0.25 gives -80
        // + 0.25 * 90 = -57.5.
        assertEquals(80f / 90f, dry.getValuePercent(), 1e-6f);
        assertEquals(0f, dry.getValueForFmod(), 1e-4f);
        dry.setValuePercent(0.25f);
        assertEquals(-57.5f, dry.getValueForFmod(), 1e-4f);
        dry.setValueForFmod(10f);
        assertEquals(1f, dry.getValuePercent(), 1e-6f);
    }

    @Test
    public void thumbsStopAtEachOther() {
        RangeSeekBar bar = new RangeSeekBar(RuntimeEnvironment.getApplication(), null);
        // The bar is laid out 100 px wide, so each share traces to a plain position from 0 to 100.
        bar.layout(0, 0, 100, 20);
        ArrayList<String> released = new ArrayList<>();
        // A "?" would mark a report made while dragging. None is expected, so each touch reports
        // once, at release.
        bar.setOnRangeSeekBarChangeListener((b, min, max, dragging) -> released.add(min + "-" + max + (dragging ? "?" : "")));
        touch(bar, 1, 0.4f);
        touch(bar, 0, 0.7f);
        touch(bar, 0.4f, 0.9f);
        touch(bar, 0.9f, 0.1f);
        touch(bar, 0.4f, 0.1f);
        // From 40 the right thumb stops at the left one, giving 40-40. When both thumbs sit at 40,
        // moving right takes the max (40-90) and moving left takes the min (10-40).
        assertEquals("[0-40, 40-40, 40-90, 40-40, 10-40]", released.toString());
    }
}
