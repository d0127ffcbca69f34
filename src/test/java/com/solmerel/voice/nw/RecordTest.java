/*
 * Drives the home screen's record button against a scripted microphone and checks the file it
 * produces. ShadowAudioRecord is fed a fixed 5000-sample waveform, and the peak of each read is
 * logged. The test walks the mic permission through a rationale dialog, then a second denial that
 * leads to app settings, then a grant on return. It then lets the clock run, stops the recording
 * and parses the WAV byte by byte. Header, samples and MainActivity.mPointsAmplitude are compared
 * with what the source handed out.
 */
package com.solmerel.voice.nw;

import static com.solmerel.voice.nw.SaveRecordingsTest.clickPositive;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** Recording from the microphone on the home screen. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    /**
     * The one permission every mic request must carry; element 0 is also the key for the rationale
     * switch.
     */
    private static final String[] MIC = {Manifest.permission.RECORD_AUDIO};

    @After
    public void tearDown() {
        // ShadowAudioRecord's source is static, so without clearing it a later test in the same
        // JVM would read this test's scripted samples.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void recordAsksForTheMicThenWritesTheSamplesAsWavAndOpensTheEffectScreen() throws Exception {
        short[] mic = new short[5000];
        // A sawtooth from -150 to 149 repeating every 300 samples, multiplied by 1 for the first
        // 500 samples, 2 for the next 500, up to 10. For example, i = 999 gives (99 - 150) * 2 *
        // 20 = -2040. Peaks therefore differ between reads, and the largest magnitude, 150 * 10 *
        // 20 = 30000, still fits in a short.
        for (int i = 0; i < mic.length; i++) mic[i] = (short) ((i % 300 - 150) * (i / 500 + 1) * 20);
        ArrayList<Integer> peaks = new ArrayList<>();
        AtomicInteger read = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int length, boolean blocking) {
                // Serves at most what is left after the shared cursor; once all 5000 samples are
                // read, n is 0, so the recorder gets nothing and no peak is logged.
                int pos = read.get(), n = Math.min(length, mic.length - pos), peak = 0;
                for (int i = 0; i < n; i++) {
                    buffer[offset + i] = mic[pos + i];
                    peak = Math.max(peak, Math.abs(mic[pos + i]));
                }
                // Logs one peak per non-empty read; the final assertion needs this list to equal
                // the app's amplitude points exactly.
                if (n > 0) peaks.add(peak);
                read.addAndGet(n);
                return n;
            }
        });
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The pulse rings animate without end, so frames come only as the clock moves.
        ShadowChoreographer.setPaused(true);
        // Window focus is delivered after the Choreographer is paused, so no animation frame runs
        // until the looper clock is moved.
        MainActivity activity = controller.windowFocusChanged(true).get();
        // The first click must raise the RECORD_AUDIO request, because the permission has not been
        // granted yet.
        activity.recordI.performClick();
        var request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(MIC, request.requestedPermissions);
        shadowOf(activity).clearNextStartedActivities();
        var packageManager = shadowOf(activity.getPackageManager());
        // With a rationale due, the denial must show the explanation dialog, whose positive button
        // re-requests; the assertNotSame that follows proves a new request object was made.
        packageManager.setShouldShowRequestPermissionRationale(MIC[0], true);
        // -1 is PackageManager.PERMISSION_DENIED.
        activity.onRequestPermissionsResult(request.requestCode, MIC, new int[]{-1});
        clickPositive(R.string.permission_mic);
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());
        // Without a rationale the denial is treated as final, so the next dialog must send the
        // user to the app's details settings instead.
        packageManager.setShouldShowRequestPermissionRationale(MIC[0], false);
        activity.onRequestPermissionsResult(request.requestCode, MIC, new int[]{-1});
        clickPositive(R.string.permission_mic_settings);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        // Granting before the settings result arrives lets the activity's check on return find the
        // permission and start recording at once.
        shadowOf(activity.getApplication()).grantPermissions(MIC);
        shadowOf(activity).receiveResult(settings, 0, null);

        assertEquals(R.drawable.stop_btn, shadowOf(activity.recordI.getDrawable()).getCreatedFromResId());
        // 25 steps of 100 ms give 2.5 s of main-looper time, so each scheduled timer tick runs and
        // the label reaches 00:02.
        for (int i = 0; i < 25; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("00:02", activity.tapToRecordingT.getText().toString());
        // Reads happen off the main thread, so poll until all 5000 samples are consumed before the
        // stop click.
        SaveRecordingsTest.waitFor(() -> read.get() == mic.length);

        // The second click stops recording and hands the file to EffectActivity.
        activity.recordI.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(EffectActivity.class.getName(), intent.getComponent().getClassName());
        File wav = new File(intent.getStringExtra("mRecordFilePath"));
        assertEquals(new File(activity.getFilesDir(), "rec"), wav.getParentFile());
        // WAV fields are little-endian.
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Mono 16-bit audio is 2 bytes per sample: 5000 samples give 10000 data bytes, and the
        // file is 10044 bytes with its 44-byte header.
        int rate = MainActivity.mSampleRate, size = 2 * mic.length;
        assertEquals(44 + size, b.limit());
        // The chunk tags sit at offsets 0, 8 (eight bytes covering WAVE and fmt) and 36.
        assertEquals("RIFFWAVEfmt data", new String(b.array(), 0, 4) + new String(b.array(), 8, 8) + new String(b.array(), 36, 4));
        // RIFF size, fmt size, PCM + mono, rate, byte rate, block align + 16 bits, data size
        assertArrayEquals(new int[]{36 + size, 16, 1 | 1 << 16, rate, rate * 2, 2 | 16 << 16, size},
                new int[]{b.getInt(4), b.getInt(16), b.getInt(20), b.getInt(24), b.getInt(28), b.getInt(32), b.getInt(40)});
        // Sample i must come back unchanged at byte 44 + 2i.
        for (int i = 0; i < mic.length; i++) assertEquals(mic[i], b.getShort(44 + 2 * i));
        assertEquals(peaks, MainActivity.mPointsAmplitude);
        controller.pause().stop(); // stops and releases the recorder again
    }
}
