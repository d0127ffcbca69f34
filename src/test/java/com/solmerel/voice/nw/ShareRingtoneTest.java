/*
 * Exercises EffectActivity's share and ringtone buttons through their storage and write-settings
 * permission branches, and tests CachedFileProvider directly. Both button tests open a fresh
 * effect screen over take.wav through SaveRecordingsTest's helpers, deny the storage request once
 * through deny, then grant it. They check either a chooser whose send intent streams the rendered
 * file's FileProvider URI, or a MediaStore entry made the default alarm with the rendered bytes.
 * setUp empties FileProvider's static root cache before each test.
 */
package com.solmerel.voice.nw;

import static com.solmerel.voice.nw.SaveRecordingsTest.clickPositive;
import static com.solmerel.voice.nw.SaveRecordingsTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.solmerel.voice.nw.helpers.FileHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

/** Share, ringtone and their permission branches; CachedFileProvider. */
@RunWith(RobolectricTestRunner.class)
public class ShareRingtoneTest {
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Where the rendered effect is written; share and ringtone results are both compared against
     * this file.
     */
    private final File mRendered = new File(FileHelper.filePathForSaveExternal(mContext));

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps parsed roots in a static map; each Robolectric test gets new app
        // directories, so a stale entry would resolve URIs against another test's paths.
        Field roots = FileProvider.class.getDeclaredField("sCache"); // an earlier test's directories
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    private EffectActivity effectScreen() throws Exception {
        return SaveRecordingsTest.effectScreen(SaveRecordingsTest.take("take.wav", 1000)).get();
    }

    private void writeSettings(int mode) {
        // Sets the app-op mode for writing system settings for this app's uid, which decides
        // whether the write-settings dialog appears.
        shadowOf(mContext.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), mContext.getPackageName(), mode);
    }

    /** Denies the storage request the activity made last. */
    private void deny(EffectActivity activity, boolean rationale) {
        // The rationale flag chooses which dialog follows the denial: an explanation that
        // re-requests, or one that opens app settings.
        shadowOf(mContext.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], rationale);
        // Checks that the last request was for storage before denying it.
        assertArrayEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(activity).clearNextStartedActivities();
        // -1 is PackageManager.PERMISSION_DENIED.
        activity.onRequestPermissionsResult(EffectActivity.REQUEST_EXTERNAL_STORAGE_CODE, STORAGE, new int[]{-1});
    }

    @Test
    public void shareAsksForStorageThenOffersTheRenderedEffectThroughTheFileProvider() throws Exception {
        EffectActivity activity = effectScreen();
        activity.shareI.performClick();
        var first = shadowOf(activity).getLastRequestedPermission();
        // With a rationale due, the denial must bring up the storage explanation dialog, whose
        // positive button re-requests.
        deny(activity, true);
        clickPositive(R.string.permission_storage);
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        // 0 is PackageManager.PERMISSION_GRANTED, delivered straight to the activity after the
        // grant.
        activity.onRequestPermissionsResult(EffectActivity.REQUEST_EXTERNAL_STORAGE_CODE, STORAGE, new int[]{0});

        // Rendering the effect runs off the main thread, so poll until the chooser has been
        // started.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getType().startsWith("audio/"));
        // The read grant lets the receiving app open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(mContext.getString(R.string.shareMessage)));
        // The stream must be the FileProvider URI under the package name plus ".provider" for the
        // rendered file, not a raw file path.
        assertEquals(FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".provider", mRendered),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void ringtoneAsksForWriteSettingsAndStorageThenSetsTheChosenDefault() throws Exception {
        EffectActivity activity = effectScreen();
        // Errored mode means the app may not write settings, so the first dialog must offer the
        // write-settings screen.
        writeSettings(AppOpsManager.MODE_ERRORED);
        activity.ringToneI.performClick();
        clickPositive(R.string.permission_writesettings_ringtone_settings);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Returning from that screen with the mode now allowed moves on to the storage request.
        shadowOf(activity).receiveResult(settings, 0, null);
        // Without a rationale the next dialog must offer app details settings instead of
        // re-requesting.
        deny(activity, false);
        AlertDialog dialog = clickPositive(R.string.permission_storage_ringtone_settings);
        Intent details = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        shadowOf(activity).receiveResult(details, 0, null);

        // After the grant a new dialog offering ringtone types appears; comparing by identity
        // waits for it to replace the settings dialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        // Item 2 is the alarm choice, as the toast checked at the end confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_ALARM);
        // The default alarm URI must point to a MediaStore entry flagged IS_ALARM = 1.
        try (Cursor entry = mContext.getContentResolver().query(alarm, new String[]{MediaStore.Audio.Media.IS_ALARM}, null, null, null)) {
            assertTrue(entry.moveToFirst());
            assertEquals(1, entry.getInt(0));
        }
        // The entry's content must equal the rendered effect file byte for byte.
        assertArrayEquals(Files.readAllBytes(mRendered.toPath()), mContext.getContentResolver().openInputStream(alarm).readAllBytes());
        assertEquals(mContext.getString(R.string.set_ringtone_as) + " alarm", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cachedFileProviderServesCacheFilesReadOnly() throws Exception {
        ProviderInfo info = new ProviderInfo();
        info.authority = mContext.getPackageName() + ".provider";
        // Built with the same authority the app uses, so URIs below are parsed as this provider's.
        CachedFileProvider provider = Robolectric.buildContentProvider(CachedFileProvider.class).create(info).get();
        File cache = mContext.getCacheDir();
        Files.write(new File(cache, "a.png").toPath(), new byte[]{1, 2, 3});
        String base = "content://" + info.authority + "/";
        Uri uri = Uri.parse(base + "a.png");
        // The MIME type comes from the file extension.
        assertEquals("image/png", provider.getType(uri));
        try (ParcelFileDescriptor fd = provider.openFile(uri, "rw")) {
            // dup gives a separate descriptor for the stream, so closing the stream leaves fd for
            // the write check.
            assertArrayEquals(new byte[]{1, 2, 3}, new ParcelFileDescriptor.AutoCloseInputStream(fd.dup()).readAllBytes());
            // Even when opened with "rw" the descriptor is read-only, so writing throws.
            assertThrows(IOException.class, () -> new FileOutputStream(fd.getFileDescriptor()).write(9));
        }
        try (Cursor cursor = provider.query(uri, null, null, null, null)) {
            // The query exposes these four columns in this order; for a.png that is name, size 3,
            // id 0 and image/png.
            assertArrayEquals(new String[]{"_display_name", "_size", "_id", "mime_type"}, cursor.getColumnNames());
            assertTrue(cursor.moveToFirst());
            assertEquals("a.png 3 0 image/png", cursor.getString(0) + " " + cursor.getLong(1) + " " + cursor.getInt(2) + " " + cursor.getString(3));
        }

        new File(cache, "dir").mkdirs();
        Files.write(new File(cache, "dir/a.png").toPath(), new byte[]{1});
        // Written one level above the cache directory, outside what the provider serves.
        Files.write(new File(cache.getParentFile(), "secret.png").toPath(), new byte[]{1});
        Uri nested = Uri.parse(base + "dir/a.png");
        // An encoded ".." segment naming the file above the cache directory.
        Uri escaping = Uri.parse(base + "..%2Fsecret.png");
        // A nested path and one that leaves the cache directory both get no type and no cursor,
        // and opening either throws FileNotFoundException; only files directly in the cache
        // directory are served.
        assertNull(provider.getType(nested));
        assertNull(provider.query(escaping, null, null, null, null));
        assertThrows(FileNotFoundException.class, () -> provider.openFile(nested, "r"));
        assertThrows(FileNotFoundException.class, () -> provider.openFile(escaping, "r"));
    }
}
