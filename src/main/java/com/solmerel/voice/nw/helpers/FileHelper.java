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
        File coolEffectDir = dir;
        if (!coolEffectDir.exists()) {
            coolEffectDir.mkdirs();
        }
        File coolEffect = new File(coolEffectDir, "CoolEffect.wav");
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
            File coolEffect = new File(context.getCacheDir(), "Share");
            fileShare = coolEffect;
        } else {
            File share = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "Android/data/" + context.getPackageName() + File.separator + "Share");
            fileShare = share;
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
        File currentFile;
        // Names have one-second resolution, so two calls within the same second return the same
        // file. The file itself is not created here.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        Date date = new Date();
        File recoverFolderFile = new File(context.getFilesDir(), "rec");
        if (!recoverFolderFile.exists()) {
            recoverFolderFile.mkdirs();
        }
        currentFile = new File(recoverFolderFile, sdf.format(date) + ".wav");
        return currentFile;
    }

    /**
     * Get record file path
     *
     * @param context  Context
     * @param fileName File name
     * @return File path
     */
    public static String filePathForFileName(Context context, String fileName) {
        File currentFile;
        File recoverFolderFile = new File(context.getFilesDir(), "rec");
        if (!recoverFolderFile.exists()) {
            recoverFolderFile.mkdirs();
        }
        // fileName is used as given inside the rec folder.
        currentFile = new File(recoverFolderFile, fileName);
        return currentFile.getAbsolutePath();
    }

    /**
     * Delete record file
     *
     * @param filePath File path
     */
    public static void deleteRecFIle(String filePath) {
        File mCurrentFile = new File(filePath);
        // A missing file is ignored.
        if (mCurrentFile.exists())
            mCurrentFile.delete();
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
        File coolEffect = new File(filePath);
        if (coolEffect.exists()) {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                mmr.setDataSource(coolEffect.getAbsolutePath());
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
