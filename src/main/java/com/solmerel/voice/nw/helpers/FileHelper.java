package com.solmerel.voice.nw.helpers;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileHelper {
    /**
     * Get path
     *
     * @param dir Directory
     * @return a path
     */
    private static String fileForShare(File dir) {
        // Always the same path, so each share overwrites the previous CoolEffect.wav. The path is
        // returned even if creating the directory or file failed.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File coolEffect = new File(dir, "CoolEffect.wav");
        if (!coolEffect.exists()) {
            try {
                coolEffect.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return coolEffect.getAbsolutePath();
    }

    // MARK: - Utils
    public static String filePathForSaveExternal(Context context) {
        File fileShare;
        // From Android Q on, the file goes in the app cache. Before that, it goes in the app's
        // folder under external storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            fileShare = new File(context.getCacheDir(), "Share");
        } else {
            fileShare = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "Android/data/" + context.getPackageName() + File.separator + "Share");
        }
        return fileForShare(fileShare);
    }

    /**
     * Create recorder file
     *
     * @param context Context
     * @return Record file
     */
    public static File newRecordFile(Context context) {
        // Names have one-second resolution, so two calls within the same second return the same
        // file. The file itself is not created here.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        Date date = new Date();
        File recFolderFile = new File(context.getFilesDir(), "rec");
        if (!recFolderFile.exists()) {
            recFolderFile.mkdirs();
        }
        return new File(recFolderFile, sdf.format(date) + ".wav");
    }

    /**
     * Get record file path
     *
     * @param context  Context
     * @param fileName File name
     * @return File path
     */
    public static String filePathForFileName(Context context, String fileName) {
        File recFolderFile = new File(context.getFilesDir(), "rec");
        if (!recFolderFile.exists()) {
            recFolderFile.mkdirs();
        }
        // fileName is used as given inside the rec folder.
        return new File(recFolderFile, fileName).getAbsolutePath();
    }

    /**
     * Delete record file
     *
     * @param filePath File path
     */
    public static void deleteRecFIle(String filePath) {
        File file = new File(filePath);
        // A missing file is ignored.
        if (file.exists())
            file.delete();
    }

    /**
     * Get duration
     *
     * @param filePath File path
     * @return Duration in milliseconds
     */
    public static int getStringDuration(String filePath) {
        // Returns 0 when the file is missing or can't be read (e.g. empty), has no duration
        // metadata, or the value is not an integer. The retriever is released on every path.
        File file = new File(filePath);
        if (file.exists()) {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                mmr.setDataSource(file.getAbsolutePath());
                String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                Log.d("durationSSS", String.valueOf(durationStr));
                if (durationStr != null)
                    return Integer.parseInt(durationStr);
            } catch (RuntimeException e) {
                return 0;
            } finally {
                try {
                    mmr.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }
}
