package com.solmerel.voice.nw.helpers;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.solmerel.voice.nw.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a sound file the device's default ringtone, notification or alarm sound.
 */
public class RingtoneSeter {
    private static final String TAG = "RingtoneSeter";

    /**
     * Adds file to the media store as a sound of the chosen kind, sets it as the default of that
     * kind and toasts the outcome. Needs the write-settings permission.
     *
     * @param activity Activity
     * @param which    0 ringtone, 1 notification, 2 alarm
     * @param file     Sound file
     */
    public static void setRingtoneFromExternalStorage(Activity activity, int which, File file) {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] kinds = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        int[] names = {R.string.ringtone, R.string.notification, R.string.alarm};
        String kindName = activity.getString(names[which]).toLowerCase();

        ContentResolver resolver = activity.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, activity.getString(R.string.app_name));
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/x-wav");
        values.put(kinds[which], true);
        try {
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android Q on the file is in the app's cache, where the media store cannot
                // point, so its bytes are copied into a new media entry.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folders[which]);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                try (InputStream in = new FileInputStream(file); OutputStream out = resolver.openOutputStream(uri)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                }
            } else {
                // The share file keeps one path, so an entry left from an earlier call is replaced.
                Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
                uri = resolver.insert(table, values);
            }
            if (uri == null) throw new IllegalStateException("no media entry");
            RingtoneManager.setActualDefaultRingtoneUri(activity, types[which], uri);
            Toast.makeText(activity, activity.getString(R.string.set_ringtone_as) + " " + kindName, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e(TAG, "setting the " + kindName + " failed", e);
            Toast.makeText(activity, "Could not set the " + kindName, Toast.LENGTH_SHORT).show();
        }
    }
}
