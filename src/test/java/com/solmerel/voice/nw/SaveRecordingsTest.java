/*
 * Covers EffectActivity's save flow, the home screen's My recordings shortcut,
 * MyRecordingsActivity's list with open and delete, and the back button on the effect screen. It
 * also holds helpers the other test classes reuse. take writes a silent WAV and seeds its
 * duration. waitFor polls while advancing the main looper. effectScreen opens the effect screen
 * and waits for its list. clickPositive checks and accepts the newest alert dialog. Stored records
 * are verified through the SaveEffectHelper singleton, and tearDown restores the static sample
 * rate that opening a saved record changes.
 */
package com.solmerel.voice.nw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.solmerel.voice.nw.adapters.CustomEffectAdapter;
import com.solmerel.voice.nw.adapters.EffectsAdapter;
import com.solmerel.voice.nw.helpers.SaveEffectHelper;
import com.solmerel.voice.nw.models.ComponentCustomEffectItem;
import com.solmerel.voice.nw.models.HeaderCustomEffectItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Saving a take, the home shortcut and My recordings, leaving the effect screen. */
@RunWith(RobolectricTestRunner.class)
public class SaveRecordingsTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Obtained from the application context; tests read stored names, paths, effect IDs, rates and
     * points back through it to verify each step.
     */
    private final SaveEffectHelper mHelper = SaveEffectHelper.getInstance(mContext);

    @After
    public void tearDown() {
        // mSampleRate is static and opening record C sets it to 22050; resetting it keeps later
        // tests starting from 44100.
        MainActivity.mSampleRate = 44100;
    }

    /** A silent one-second WAV in files/rec with its duration seeded. */
    static File take(String name, int durationMs) throws Exception {
        // Takes live under files/rec, the same directory RecordTest checks the recorder writes to.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rec/" + name);
        file.getParentFile().mkdirs();
        // 44-byte header plus 88200 zero bytes: one second of 16-bit mono at 44100 Hz is 44100 * 2
        // = 88200 bytes of silence.
        ByteBuffer wav = ByteBuffer.allocate(44 + 88200).order(ByteOrder.LITTLE_ENDIAN);
        // Same header layout RecordTest parses: RIFF size 36 + data, PCM mono, 44100 Hz, byte rate
        // 88200, block align 2 at 16 bits.
        wav.put("RIFF".getBytes()).putInt(36 + 88200).put("WAVEfmt ".getBytes()).putInt(16).putInt(1 | 1 << 16)
                .putInt(44100).putInt(88200).putInt(2 | 16 << 16).put("data".getBytes()).putInt(88200);
        Files.write(file.toPath(), wav.array());
        // The shadow retriever reports only seeded metadata, so displayed durations come from
        // durationMs, not the file. That is why B shows 01:05 from 65000 despite holding one
        // second of audio.
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "" + durationMs);
        return file;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Ten-second deadline; the assertion inside the loop fails the test with "timed out" once
        // it passes.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Sleeping lets worker threads progress, and idling 10 ms then runs whatever they
            // posted to the main looper, which otherwise only runs tasks when the test tells it
            // to.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    static ActivityController<EffectActivity> effectScreen(Intent intent) throws InterruptedException {
        var controller = Robolectric.buildActivity(EffectActivity.class, intent).setup().windowFocusChanged(true);
        // The effect list turns visible only once the screen has finished loading, so callers may
        // act on the screen when this returns.
        waitFor(() -> controller.get().mRecyclerView.getVisibility() == View.VISIBLE);
        return controller;
    }

    /** Checks the message of the latest dialog and taps its positive button. */
    static AlertDialog clickPositive(int message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Matching the message resource proves the expected dialog is the newest before its button
        // is pressed.
        assertEquals(dialog.getContext().getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // 50 ms of looper time lets tasks posted by the button handler run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return dialog;
    }

    static ActivityController<EffectActivity> effectScreen(File take) throws Exception {
        // The take's path travels in the "mRecordFilePath" extra, the same key the home screen
        // sets after recording.
        return effectScreen(new Intent(RuntimeEnvironment.getApplication(), EffectActivity.class).putExtra("mRecordFilePath", take.getAbsolutePath()));
    }

    /**
     * Opens the save dialog and asserts the name field is prefilled with the screen title. It then
     * enters name, taps OK and drains the main looper, returning the dialog so callers can check
     * whether it stayed open.
     */
    private Dialog save(EffectActivity activity, String name) {
        activity.saveI.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText nameET = dialog.findViewById(R.id.nameET);
        assertEquals(activity.titleT.getText().toString(), nameET.getText().toString());
        nameET.setText(name);
        dialog.findViewById(R.id.okI).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void saveStoresTheTakeFirstOpeningMyRecordingsThenToasting() throws Exception {
        File first = take("first.wav", 1000);
        // Seeds the static amplitude points as a recording would leave them; the effect screen
        // draws from them, which is why mDrawnPoints ends up non-empty.
        MainActivity.mPointsAmplitude.addAll(Arrays.asList(900, 100, 500)); // as recorded
        var controller = effectScreen(first);
        EffectActivity activity = controller.get();
        // An empty name is rejected: a toast appears and the dialog stays open for a retry.
        Dialog dialog = save(activity, "");
        assertEquals(mContext.getString(R.string.enterName), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.nameET)).setText("Take");
        dialog.findViewById(R.id.okI).performClick();
        // Saving finishes asynchronously, so poll until the dialog closes.
        waitFor(() -> !dialog.isShowing());
        assertFalse(activity.mDrawnPoints.isEmpty());
        // One comparison covers the four stored fields: file path, current effect ID, the 44100
        // default rate, and the drawn points.
        assertEquals(Arrays.asList(first.getAbsolutePath(), activity.currentEffectID, 44100, activity.mDrawnPoints),
                Arrays.asList(mHelper.getSoundPathForRecordName(mContext, "Take"), mHelper.getEffectIdForRecordName("Take"),
                        mHelper.getSampleRateForRecordName("Take"), mHelper.getAmpPointsForRecordName("Take")));
        // The first save opens My recordings and finishes the effect screen.
        assertEquals(MyRecordingsActivity.class.getName(), started(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // A saved take survives destroy; the last test shows an unsaved one being deleted.
        assertTrue(first.exists());

        File second = take("second.wav", 1000);
        activity = effectScreen(second).get();
        // Reusing an existing name shows the file-exists dialog; accepting it overwrites. The name
        // list keeps one entry, the path points to the second file, and no screen is opened.
        Dialog again = save(activity, "Take");
        clickPositive(R.string.fileExistsDescription);
        waitFor(() -> !again.isShowing());
        assertEquals("Saved!", ShadowToast.getTextOfLatestToast());
        assertNull(started(activity));
        assertEquals(Arrays.asList("Take"), mHelper.loadRecordNames());
        assertEquals(second.getAbsolutePath(), mHelper.getSoundPathForRecordName(mContext, "Take"));
        activity.onBackPressed(); // saved: closes without asking
        assertTrue(activity.isFinishing());
    }

    private void record(String name, int durationMs, int effectId) throws Exception {
        take(name + ".wav", durationMs);
        // Registers the record directly with fixed points 5, -3, 7, the given effect ID and a
        // 22050 rate, bypassing the UI.
        mHelper.saveRecord(name, name + ".wav", new ArrayList<>(Arrays.asList(5, -3, 7)), effectId, 22050);
    }

    private static Intent started(android.app.Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static View row(RecyclerView list, int position, int id) {
        // findViewById gives null when the row lacks the view, as for the ad row at position 1.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position, id)).getText().toString();
    }

    @Test
    public void homeShortcutOpensMyRecordingsWhichListsOpensAndDeletes() throws Exception {
        var home = Robolectric.buildActivity(MainActivity.class).setup();
        // With no records yet the My recordings shortcut is hidden.
        assertEquals(View.GONE, home.get().myR.getVisibility());
        record("A", 1000, 100);
        File empty = new File(mContext.getFilesDir(), "rec/A.wav");
        Files.write(empty.toPath(), new byte[0]); // the retriever can't read an empty file
        // Makes the duration lookup for A's path throw, so its row must fall back to 00:00.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(empty.getAbsolutePath()), new IllegalArgumentException());
        record("B", 65000, 3);
        record("C", 2000, 200);
        var frequency = new HeaderCustomEffectItem("FREQUENCY");
        var multiply = new ComponentCustomEffectItem("MULTIPLY", 3f, 0.5f, 1f, 41);
        frequency.setIsChecked(true);
        multiply.setValuePercent(0.75f);
        // Stores custom effect settings for C, one checked header and a component at 75%, which
        // must be restored when C is opened.
        mHelper.saveCustomEffectParamsForRecordName("C", new ArrayList<>(Arrays.asList(frequency, multiply)));
        // Pause and resume make the home screen re-check for records, so the shortcut becomes
        // clickable.
        home.pause().resume();
        home.get().myR.performClick();
        Intent open = started(home.get());
        assertEquals(MyRecordingsActivity.class.getName(), open.getComponent().getClassName());

        // Reset the static flag so the swipe-to-delete hint toast is shown again.
        MainActivity.swipeToDeleteTutorialShowed = false;
        MyRecordingsActivity screen = Robolectric.buildActivity(MyRecordingsActivity.class, open).setup().get();
        assertEquals(mContext.getString(R.string.swipelefttodelete), ShadowToast.getTextOfLatestToast());
        RecyclerView list = screen.findViewById(R.id.my_recycler_view);
        // Newest record first: C at 0, the ad at 1, then B and A.
        assertEquals("C", text(list, 0, R.id.recordNameT));
        assertNull(row(list, 1, R.id.recordNameT)); // ad
        assertEquals("B 01:05 A 00:00", text(list, 2, R.id.recordNameT) + " " + text(list, 2, R.id.recordDurationT) + " "
                + text(list, 3, R.id.recordNameT) + " " + text(list, 3, R.id.recordDurationT));
        // Effect ID 3 selects effect_icon_3.
        assertEquals(R.drawable.effect_icon_3, shadowOf(((ImageView) row(list, 2, R.id.effectI)).getDrawable()).getCreatedFromResId());

        row(list, 0, R.id.myRecContainerR).performClick();
        EffectActivity effect = effectScreen(started(screen)).get();
        assertEquals("C", effect.titleT.getText().toString());
        // Opening C applies its stored 22050 rate to the static sample rate, which tearDown
        // resets.
        assertEquals(22050, MainActivity.mSampleRate);
        assertEquals(200, effect.currentEffectID);
        assertTrue(((HeaderCustomEffectItem) effect.mCustomEffectItems.get(0)).isChecked());
        assertEquals(0.75f, ((ComponentCustomEffectItem) effect.mCustomEffectItems.get(1)).getValuePercent(), 0f);

        ((SwipeLayout) row(list, 0, R.id.swipe)).open(false);
        row(list, 0, R.id.deleteI).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("A", "B"), mHelper.loadRecordNames());
        assertFalse(new File(mContext.getFilesDir(), "rec/C.wav").exists());
        // C's name and file are gone, three rows remain, and B moves up to position 1.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("B", text(list, 1, R.id.recordNameT));
    }

    @Test
    public void backClosesTheCustomPanelThenAsksBeforeDroppingAnUnsavedTake() throws Exception {
        File file = take("t.wav", 1000);
        var controller = effectScreen(file);
        EffectActivity activity = controller.get();
        // Opens the custom effect panel, which swaps the list's adapter to CustomEffectAdapter.
        activity.editI.performClick();
        waitFor(() -> activity.mRecyclerView.getAdapter() instanceof CustomEffectAdapter);
        // The first back press only closes the panel; no alert dialog appears and the effects list
        // returns.
        activity.onBackPressed();
        waitFor(() -> !activity.customEfectOpen);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(activity.mRecyclerView.getAdapter() instanceof EffectsAdapter);
        // The second back press, with nothing saved, asks before leaving; accepting finishes the
        // screen.
        activity.onBackPressed();
        clickPositive(R.string.notSaveDialogMessage);
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        // Destroying the screen after discarding deletes the unsaved take.
        assertFalse(file.exists());
    }
}
