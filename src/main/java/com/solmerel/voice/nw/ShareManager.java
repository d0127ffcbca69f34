package com.solmerel.voice.nw;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.lang.ref.WeakReference;

/**
 * Shares an audio file through the system chooser and tells the activity that started the share,
 * when it is resumed again, that the share has ended. Set it up with
 * initShareManagerForSharingAudioFromExternalStorage, then call shareViaSocialNetworks, and call
 * onResume from the activity's onResume.
 */
public class ShareManager {
    private static ShareManager instance;

    private WeakReference<Activity> mActivity;
    private Uri mFileUri;
    private String mLink;
    private String mMessage;
    private String mTitle;
    private boolean mShareStarted = false;

    public static ShareManager getInstance() {
        if (instance == null) instance = new ShareManager();
        return instance;
    }

    /**
     * @param activity Activity that shares; told of the end if it implements IShareTaskStatus
     * @param fileUri  content URI of the audio file
     * @param link     link sent with the message
     * @param message  text sent with the file
     * @param title    subject and chooser title
     */
    public void initShareManagerForSharingAudioFromExternalStorage(Activity activity, Uri fileUri, String link, String message, String title) {
        mActivity = new WeakReference<>(activity);
        mFileUri = fileUri;
        mLink = link;
        mMessage = message;
        mTitle = title;
    }

    /**
     * Starts the chooser for an ACTION_SEND of the audio file with read access to it.
     */
    public void shareViaSocialNetworks() {
        Activity activity = mActivity == null ? null : mActivity.get();
        if (activity == null) return;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/*");
        intent.putExtra(Intent.EXTRA_STREAM, mFileUri);
        intent.putExtra(Intent.EXTRA_TEXT, mMessage + " " + mLink);
        intent.putExtra(Intent.EXTRA_SUBJECT, mTitle);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, mTitle));
        mShareStarted = true;
    }

    /**
     * Called from the activity's onResume: after a share was started, tells that activity once.
     */
    public void onResume() {
        if (!mShareStarted) return;
        mShareStarted = false;
        Activity activity = mActivity.get();
        if (activity instanceof IShareTaskStatus) {
            ((IShareTaskStatus) activity).onShareTaskFinished(true, "Share finished");
        }
    }

    /**
     * Told when the user comes back from a share.
     */
    public interface IShareTaskStatus {
        void onShareTaskFinished(boolean succes, String msg);
    }
}
