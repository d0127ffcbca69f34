/*
 * Records microphone audio for up to five minutes and then hands the saved file to EffectActivity.
 * Setup of the pulsing record button waits for window focus, because the overlay images are sized
 * and placed from the button's measured size and screen position. A tap either checks the
 * RECORD_AUDIO permission and starts recording or, while recording, stops it; the permission
 * dialogs and the settings screen both lead back into startRecord. onStop releases the recorder
 * and resets the flags so the next focus rebuilds the idle screen, and ads are tied into resume,
 * pause and back presses.
 */
package com.solmerel.voice.nw;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.solmerel.voice.nw.helpers.AdsHelper;
import com.solmerel.voice.nw.helpers.ExtAudioRecorder;
import com.solmerel.voice.nw.helpers.FileHelper;
import com.solmerel.voice.nw.helpers.FontsHelper;
import com.solmerel.voice.nw.helpers.ResHelper;
import com.solmerel.voice.nw.helpers.SaveEffectHelper;
import com.solmerel.voice.nw.helpers.TimeConvertorHelper;
import com.ironsource.mediationsdk.IronSource;

import java.io.File;
import java.util.ArrayList;

public class MainActivity extends Activity implements AdsHelper.AdsHelperListener {
    static final int REQUEST_MIC_CODE = 102;
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 1002;
    /**
     * Static list cleared at the start of each recording; this class never adds to it.
     */
    public static ArrayList<Integer> mPointsAmplitude = new ArrayList<>();
    public static int mSampleRate = 44100;
    public static boolean swipeToDeleteTutorialShowed = false;
    /**
     * Static list refilled on every onCreate with the resource names that start with
     * "effect_icon_".
     */
    public static ArrayList<String> resourcesNames = new ArrayList<>();
    ExtAudioRecorder extAudioRecorder;
    CountDownTimer mCountDownTimer;
    RelativeLayout mainContainerR;
    TextView privacyPolicyTextView;
    TextView tapToRecordingT;
    String mRecordFilePath;
    ImageView recordI;
    ImageView recordAnimOneI;
    ImageView recordAnimTwoI;
    ImageView myR;
    Animation scale_upOne, scale_downOne, scale_upTwo, scale_downTwo;
    boolean isRecordingInProgress = false;
    /**
     * Elapsed recording time in milliseconds, advanced by 1000 per timer tick and reset to 0 only
     * in onStop.
     */
    int millis = 0;
    boolean isHomeOpen = false;
    /**
     * Guards the one-time setup in onWindowFocusChanged; onStop clears it after a recording so the
     * idle button and text come back on the next focus.
     */
    boolean isSetUp = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_main);

        // Creates the ads helper only when no instance exists, then registers this activity for
        // its interstitial callbacks.
        if (AdsHelper.getInstance() == null) new AdsHelper(this);
        AdsHelper.getInstance().setAdsHelperListener(this);

        resourcesNames = ResHelper.getResNames(this, "effect_icon_");

        // Data Privacy
        privacyPolicyTextView = findViewById(R.id.privacyPolicyTextView);
        privacyPolicyTextView.setPaintFlags(privacyPolicyTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        privacyPolicyTextView.setText(getString(R.string.privacyPolicyText));
        privacyPolicyTextView.setTextColor(ContextCompat.getColor(this, R.color.privacyPolicyTextColor));
        privacyPolicyTextView.setOnClickListener(view -> {
            String url = getString(R.string.privacyPolicyUrl);
            // An empty privacy URL leaves the link inert; if no activity can open the URL, the
            // exception is printed instead of crashing the screen.
            if (url.length() > 0) {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        tapToRecordingT = findViewById(R.id.tapToRecordingT);
        tapToRecordingT.setTypeface(FontsHelper.getInstance(this).getFontMain());

        mainContainerR = findViewById(R.id.mainContainerR);

        // Recording Button
        recordI = findViewById(R.id.recordI);

        // MyRecordings
        myR = findViewById(R.id.myR);
        myR.setOnClickListener(view -> startActivity(new Intent(this, MyRecordingsActivity.class)));
    }

    @Override
    public void onResume() {
        super.onResume();
        isHomeOpen = true;
        IronSource.onResume(this);

        // The My Recordings shortcut shows only when saved recordings exist, rechecked on every
        // resume so it appears once the first one is saved.
        if (!SaveEffectHelper.getInstance(this).checkIfMyRecordingExsists())
            myR.setVisibility(View.GONE);
        else myR.setVisibility(View.VISIBLE);

        // Registers this activity as listener again on each resume and loads the banner into it.
        if (AdsHelper.getInstance() != null) {
            AdsHelper.getInstance().setAdsHelperListener(this);
            AdsHelper.getInstance().initBanner(this);
        }
    }

    @Override
    public void onPause() {
        isHomeOpen = false;
        IronSource.onPause(this);
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Focus is gained many times; setup runs on a gain of focus only while isSetUp is false,
        // which is after creation or after onStop reset it.
        if (!hasFocus || isSetUp) return;
        isSetUp = true;

        tapToRecordingT.setTextColor(ContextCompat.getColor(this, R.color.defaultTextColor));
        tapToRecordingT.setText(getString(R.string.tapToRecord));
        recordI.setImageResource(R.drawable.record_btn);

        int[] recordILocation = new int[2];
        // By the time focus arrives the button is laid out, so its width, height and screen
        // position are real values rather than zero.
        recordI.getLocationOnScreen(recordILocation);

        // Animations
        scale_upOne = AnimationUtils.loadAnimation(this, R.anim.scale_up);
        scale_downOne = AnimationUtils.loadAnimation(this, R.anim.scale_down);

        // The up and down animations start each other when they end, giving an endless pulse; the
        // second pair below works the same way on the other overlay.
        scale_downOne.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                recordAnimOneI.startAnimation(scale_upOne);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        scale_upOne.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                recordAnimOneI.startAnimation(scale_downOne);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        recordAnimOneI = findViewById(R.id.animOneI);
        recordAnimOneI.setImageResource(R.drawable.record_btn_anim1);
        // The first overlay is 15% larger than the button and moved left and up by half the extra
        // size: a 200x200 button at (100, 400) gives a 230x230 overlay with margins (85, 385).
        RelativeLayout.LayoutParams recordAnimOneILayoutParams = new RelativeLayout.LayoutParams
                ((int) (recordI.getWidth() * 1.15f), (int) (recordI.getHeight() * 1.15f));
        recordAnimOneILayoutParams.setMargins(recordILocation[0] - (int) ((recordI.getWidth() * 1.15f - recordI.getWidth()) / 2), recordILocation[1] - (int) ((recordI.getHeight() * 1.15f - recordI.getHeight()) / 2), 0, 0);
        recordAnimOneI.setLayoutParams(recordAnimOneILayoutParams);
        recordAnimOneI.startAnimation(scale_upOne);


        // Animations
        scale_upTwo = AnimationUtils.loadAnimation(this, R.anim.scale_up);
        scale_downTwo = AnimationUtils.loadAnimation(this, R.anim.scale_down);

        scale_downTwo.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                recordAnimTwoI.startAnimation(scale_upTwo);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        scale_upTwo.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                recordAnimTwoI.startAnimation(scale_downTwo);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        recordAnimTwoI = findViewById(R.id.animTwoI);
        recordAnimTwoI.setImageResource(R.drawable.record_btn_anim2);
        // With a factor of 1.0 the second overlay matches the button size and its margins equal
        // the button's screen position.
        RelativeLayout.LayoutParams recordAnimTwoILayoutParams = new RelativeLayout.LayoutParams((int) (recordI.getWidth() * 1.0f), (int) (recordI.getHeight() * 1.0f));
        recordAnimTwoILayoutParams.setMargins(recordILocation[0] - (int) ((recordI.getWidth() * 1.0f - recordI.getWidth()) / 2), recordILocation[1] - (int) ((recordI.getHeight() * 1.0f - recordI.getHeight()) / 2), 0, 0);
        recordAnimTwoI.setLayoutParams(recordAnimTwoILayoutParams);
        recordAnimTwoI.startAnimation(scale_upTwo);

        recordI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap while recording ends it and moves to the effect screen; otherwise a
                // missing RECORD_AUDIO grant goes through the permission request, whose result
                // calls startRecord on success.
                if (isRecordingInProgress) {
                    isRecordingInProgress = false;
                    openEffectActivity();
                } else {
                    // Check Permissions
                    if (ContextCompat.checkSelfPermission(MainActivity.this,
                            Manifest.permission.RECORD_AUDIO)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(MainActivity.this,
                                new String[]{Manifest.permission.RECORD_AUDIO},
                                REQUEST_MIC_CODE);
                    } else {
                        startRecord();
                    }
                }
            }
        });
    }

    private void startRecord() {
        isRecordingInProgress = true;
        mPointsAmplitude.clear();

        // The recorder must be prepared before start; the output path is kept so
        // openEffectActivity can pass it on.
        extAudioRecorder = ExtAudioRecorder.getInstanse(this, false);

        File file = FileHelper.newRecordFile(this);
        mRecordFilePath = file.getAbsolutePath();
        extAudioRecorder.setOutputFile(mRecordFilePath);
        extAudioRecorder.prepare();
        extAudioRecorder.start();

        recordI.setImageResource(R.drawable.stop_btn);
        recordAnimTwoI.setImageResource(R.drawable.stop_btn_anim2);
        recordAnimOneI.setImageResource(R.drawable.stop_btn_anim1);
        tapToRecordingT.setTextColor(ContextCompat.getColor(this, R.color.recordingTimeColor));


        // Init CountDownTimer
        mCountDownTimer = new CountDownTimer(5 * 60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tapToRecordingT.setText(TimeConvertorHelper.convert(millis));
                    }
                });
                millis += 1000;
            }

            @Override
            public void onFinish() {
                openEffectActivity();
            }
        }.start();
    }

    private void openEffectActivity() {
        // The recorder is stopped and released, so another recording must go through startRecord
        // again; the timer is cancelled so onFinish cannot open the effect screen a second time.
        if (extAudioRecorder != null) {
            extAudioRecorder.stop();
            extAudioRecorder.release();
        }

        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }

        // The recording path travels under the "mRecordFilePath" extra, the same path startRecord
        // set.
        Intent intent = new Intent(this, EffectActivity.class);
        intent.putExtra("mRecordFilePath", mRecordFilePath);
        startActivity(intent);
    }

    @Override
    protected void onStop() {
        // Leaving the screen in any way stops the recorder. The flags reset only once a timer
        // exists, that is after at least one recording started, which sends the next focus through
        // the full button setup again.
        if (extAudioRecorder != null) {
            extAudioRecorder.stop();
            extAudioRecorder.release();
        }

        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();

            isRecordingInProgress = false;
            millis = 0;
            isSetUp = false;
        }

        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Clears the shared ads helper before the activity finishes.
        AdsHelper.getInstance().clear();

        super.onBackPressed();
    }

    /**
     * Required by the listener interface; this screen takes no action on interstitial events.
     */
    @Override
    public void onInterstitialLoaded(String ad_net) {
    }

    @Override
    public void onInterstitialClosed(String ad_net) {
    }

    @Override
    public void onInterstitialFailed(String ad_net) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Coming back from the app-details settings screen, opened with this request code,
        // rechecks the microphone grant and starts recording if it was granted there.
        if (requestCode == REQUEST_MIC_CODE) {
            // Check Permissions
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) {
                startRecord();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is read, since one permission is requested; an empty array does
        // nothing.
        if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startRecord();
            } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // While the system still allows a rationale the user may be asked again; otherwise
                // the dialog can only lead to the settings page, whose return onActivityResult
                // handles.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.permission_denied));
                    builder.setMessage(getString(R.string.permission_mic));
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[]{Manifest.permission.RECORD_AUDIO},
                                    REQUEST_MIC_CODE);
                        }
                    });
                    builder.setNegativeButton("No", null);
                    builder.show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.permission_denied));
                    builder.setMessage(getString(R.string.permission_mic_settings));
                    builder.setPositiveButton("Go to Settings", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens this package's details page in the system settings.
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivityForResult(intent, REQUEST_MIC_CODE);
                        }
                    });
                    builder.setNegativeButton("Cancel", null);
                    builder.show();
                }
            }
        }
    }
}
