/*
 * Hosts the effect picker and editor for one recorded sound file and plays, saves, shares or sets
 * that file as a ringtone through native FMOD calls. The intent supplies the file path and, for a
 * reopened saved recording, its name; onCreate builds the effect grid, and the first window focus
 * draws the waveform, which then loads the chosen effect's parameters and starts playback. Native
 * code reads state back through the public fmod* methods, mainly mCustomEffectItems, the range
 * percents and the loop box, and reports start, stop and save completion through the other
 * callbacks. Play, stop and save all go through WorkTaskFmod on the thread pool. The shared flag
 * clickEditOrShareOrRingtone debounces the play, edit, share and ringtone taps.
 */
package com.solmerel.voice.nw;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solmerel.voice.nw.adapters.AdapterWithNative;
import com.solmerel.voice.nw.adapters.CustomEffectAdapter;
import com.solmerel.voice.nw.adapters.EffectsAdapter;
import com.solmerel.voice.nw.customComponents.AmplitudeSurfaceView;
import com.solmerel.voice.nw.customComponents.AutoResizeTextView;
import com.solmerel.voice.nw.customComponents.RangeSeekBar;
import com.solmerel.voice.nw.customComponents.SaveDialog;
import com.solmerel.voice.nw.helpers.AdsHelper;
import com.solmerel.voice.nw.helpers.FileHelper;
import com.solmerel.voice.nw.helpers.FontsHelper;
import com.solmerel.voice.nw.helpers.PathToBitmapHelper;
import com.solmerel.voice.nw.helpers.PixelUtil;
import com.solmerel.voice.nw.helpers.ResHelper;
import com.solmerel.voice.nw.helpers.RingtoneSeter;
import com.solmerel.voice.nw.helpers.SaveEffectHelper;
import com.solmerel.voice.nw.helpers.TimeConvertorHelper;
import com.solmerel.voice.nw.models.ComponentCustomEffectItem;
import com.solmerel.voice.nw.models.Effect;
import com.solmerel.voice.nw.models.HeaderCustomEffectItem;
import com.solmerel.voice.nw.parsers.EffectParamsParser;
import com.ironsource.mediationsdk.IronSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

import org.fmod.FMOD;

/**
 * Acts as the listener for effect taps, custom-parameter slider changes, share completion and ad
 * events, so its adapters and helpers call back into this instance.
 */
public class EffectActivity extends Activity implements EffectsAdapter.EffectsAdapterInterface,
        CustomEffectAdapter.CustomEffectAdapterInterface, ShareManager.IShareTaskStatus, AdsHelper.AdsHelperListener {
    /**
     * Request code for the storage permission and for the app-details settings screen;
     * onActivityResult rechecks the permission when it returns.
     */
    static final int REQUEST_EXTERNAL_STORAGE_CODE = 102;
    /**
     * Request code for the system write-settings screen; returning from it reruns the whole
     * ringtone permission chain.
     */
    static final int REQUEST_WRITE_SETTINGS_CODE = 103;
    RecyclerView mRecyclerView;
    LinearLayout footerL;
    RelativeLayout centerContainerR;
    Animation animDown, animUp, footerDown, footerUp, loadingAnimation, editAnimationBlink;
    ImageView progressBarI,backI,progressBarMainI,shareI,saveI,ringToneI;
    CheckBox customLoopC, customPlayI;
    RecyclerView.Adapter mAdapter;
    RecyclerView.LayoutManager mEffectsLayoutManager;
    RecyclerView.LayoutManager mCustomEffectsLayoutManager;
    CustomEffectAdapter mCustomEffectAdapter;
    /**
     * customEfectOpen is true while the parameter editor replaces the grid; customEffectSaved is
     * true once custom parameters exist for this recording; isSavedUse is true when the recording
     * has a saved name, which picks the key used for custom parameters and keeps the file from
     * being deleted in onStop.
     */
    boolean customEfectOpen = false,customEffectSaved = false,isSavedUse = false;
    boolean isSignalDraw = false,clickEditOrShareOrRingtone = false;
    String soundPath = null,myRecordName;
    Bundle mBundle;
    /**
     * Effect ids come from fillEffects: 100 is the normal entry, 200 is the custom entry, and the
     * rest are numbers pulled from resource names; -1 means none chosen yet.
     */
    int currentEffectID = -1,currentCustomEffectComponentHeaderID = -1;
    /**
     * Both lists hold mixed item types (effects and ad or empty rows, headers and components), so
     * every reader checks instanceof before casting.
     */
    ArrayList<Object> mEffects,mCustomEffectItems;
    ArrayList<Integer> mDrawnPoints;
    AmplitudeSurfaceView mAmplitudeSurfaceView;
    ImageView mAmplitudeView;
    ImageView editI,customCheckI;
    AutoResizeTextView titleT;
    TextView timeT;
    RelativeLayout amplitudeContainerR;
    RelativeLayout bannerR;
    PathToBitmapHelper pathToBitmapHelper;
    /**
     * The range values are percents from 0 to 100 set by the range seek bar and handed to native
     * code as the play window.
     */
    int minRangePercant,maxRangePercant,soundDuration;
    /**
     * Extremes of the drawn waveform values; starting both at 0 means the scale always includes
     * zero.
     */
    int maxAmp = 0;
    int minAmp = 0;
    /**
     * Set when a stop is issued while sound is playing and cleared only by fmodSoundStoped.
     */
    boolean isStopCallFromPlay = false;
    boolean isSoundIsPlaying = false;
    boolean saveForShare = true;
    /**
     * List indices of the ad or empty rows in mEffects; the grid's span lookup reads it to give
     * those rows a full row.
     */
    ArrayList<Integer> nativePositions;

    static {
        // Each of the three library pairs is tried in turn and a missing pair is ignored, so
        // whichever variant is packaged gets loaded.
        try {
            System.loadLibrary("fmodD");
            System.loadLibrary("fmodstudioD");
        } catch (UnsatisfiedLinkError e) {
        }

        try {
            System.loadLibrary("fmodL");
            System.loadLibrary("fmodstudioL");
        } catch (UnsatisfiedLinkError e) {
        }


        try {
            System.loadLibrary("fmod");
            System.loadLibrary("fmodstudio");
        } catch (UnsatisfiedLinkError e) {
        }

        // These two loads are not wrapped, so if either library is missing, class initialization
        // fails.
        System.loadLibrary("stlport_shared");
        System.loadLibrary("mylibrary");
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDrawnPoints = new ArrayList<>();
        mEffects = new ArrayList<>();
        minRangePercant = 0;
        maxRangePercant = 100;
        nativePositions = new ArrayList<>();
        mCustomEffectItems = new ArrayList<>();
        setContentView(R.layout.activity_effect);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Must run before any native playback; onDestroy closes it with FMOD.close.
        FMOD.init(this);

        animDown = AnimationUtils.loadAnimation(this,R.anim.translate_y_down);
        animUp = AnimationUtils.loadAnimation(this,R.anim.translate_y_up);
        footerDown = AnimationUtils.loadAnimation(this,R.anim.translate_y_down);
        footerUp = AnimationUtils.loadAnimation(this,R.anim.translate_y_up);
        // START LOADING ANIMATION..
        footerL = findViewById(R.id.footerL);
        progressBarI = findViewById(R.id.progressBarI);
        loadingAnimation = AnimationUtils.loadAnimation(this,R.anim.loading_rotate);
        progressBarI.startAnimation(loadingAnimation);

        progressBarMainI = findViewById(R.id.progressBarMainI);
        progressBarMainI.setVisibility(View.GONE);
        // END LOADING ANIMATION..
        centerContainerR = findViewById(R.id.centerContainerR);
        customLoopC = findViewById(R.id.customLoopC);
        customPlayI = findViewById(R.id.customPlayI);
        titleT = findViewById(R.id.titleT);
        titleT.setTextColor(ContextCompat.getColor(EffectActivity.this, R.color.headerTitleColor));
        titleT.setTypeface(FontsHelper.getInstance(this).getFontMain());
        timeT = findViewById(R.id.timeT);
        timeT.setTextColor(ContextCompat.getColor(EffectActivity.this, R.color.playTimeColor));
        timeT.setTypeface(FontsHelper.getInstance(this).getFontMain());
        backI = findViewById(R.id.backI);
        backI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exit(false);
            }
        });
        customCheckI = findViewById(R.id.customCheckI);
        // Blinks the edit icon to point to it when an effect is tapped; with REVERSE mode the fade
        // runs out and back across the repeats at 200 ms each.
        editAnimationBlink = new AlphaAnimation(1, 0); // Change alpha from visible to invisible
        editAnimationBlink.setDuration(200); // duration - 200 ms
        editAnimationBlink.setInterpolator(new LinearInterpolator()); // do not alter animation rate
        editAnimationBlink.setRepeatCount(5); // Repeat animation 5 times
        editAnimationBlink.setRepeatMode(Animation.REVERSE);

        editI = findViewById(R.id.editI);
        saveI = findViewById(R.id.saveI);
        shareI = findViewById(R.id.shareI);
        shareI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag blocks further share, ringtone, edit and play taps until the 200 ms
                // timer below clears it.
                if(!clickEditOrShareOrRingtone){
                    clickEditOrShareOrRingtone = true;
                    // Tells fmodFinishSaveing to open the share sheet rather than the ringtone
                    // chooser once the native save ends.
                    saveForShare = true;
                    if (ContextCompat.checkSelfPermission(EffectActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(EffectActivity.this,
                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                REQUEST_EXTERNAL_STORAGE_CODE);
                    }else{
                        // With permission already granted, the effect is rendered to the external
                        // file at once; otherwise onRequestPermissionsResult starts it after the
                        // user answers.
                        saveForShareOrRingtone();
                    }
                    new CountDownTimer(200, 10) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }
                        @Override
                        public void onFinish() {
                            clickEditOrShareOrRingtone = false;
                        }
                    }.start();
                }
            }
        });
        ringToneI = findViewById(R.id.ringToneI);
        ringToneI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!clickEditOrShareOrRingtone){
                    clickEditOrShareOrRingtone = true;
                    // Makes fmodFinishSaveing show the ringtone, notification or alarm chooser
                    // after rendering.
                    saveForShare = false;
                    // The ringtone path also needs system write-settings access, so it goes
                    // through checkPermissionAndRun instead of asking only for storage.
                    checkPermissionAndRun();
                    new CountDownTimer(200, 10) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }
                        @Override
                        public void onFinish() {
                            clickEditOrShareOrRingtone = false;
                        }
                    }.start();
                }
            }
        });
        saveI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Playback is stopped before the dialog opens, so the saved parameters match a
                // stopped player.
                if (isSoundIsPlaying) {
                    isStopCallFromPlay = true;
                }
                stopSound();
                final SaveDialog saveDialog = new SaveDialog(EffectActivity.this, titleT.getText().toString());
                saveDialog.setSaveDialogInterface(new SaveDialog.SaveDialogInterface() {
                    boolean myRecordingsExists;

                    @Override
                    public void save(String title) {
                        // The result is read before saving, so finish() can tell whether this is
                        // the first saved recording.
                        myRecordingsExists = SaveEffectHelper.getInstance(EffectActivity.this).checkIfMyRecordingExsists();
                        myRecordName = title;
                        // Custom parameters are stored under the chosen title, the same key
                        // fillCustomEffectParamsForEffectId reads once isSavedUse is set.
                        SaveEffectHelper.getInstance(EffectActivity.this).saveCustomEffectParamsForRecordName(myRecordName, mCustomEffectItems);
                        // Only the file name after the last separator is stored, with the drawn
                        // waveform points, effect id and sample rate, so a reopened recording can
                        // be redrawn without decoding audio.
                        SaveEffectHelper.getInstance(EffectActivity.this).saveRecord(title, soundPath.substring(soundPath.lastIndexOf(File.separator) + 1), mDrawnPoints, currentEffectID, MainActivity.mSampleRate);
                        isSavedUse = true;
                    }

                    @Override
                    public void finish(String myRecordName) {
                        titleT.setText(myRecordName);
                        // On the first saved recording the user is taken to the recordings screen
                        // and this activity closes; otherwise an interstitial is shown if one is
                        // ready.
                        if(!myRecordingsExists){
                            Intent mIntent = new Intent(EffectActivity.this, MyRecordingsActivity.class);
                            startActivity(mIntent);
                            EffectActivity.this.finish();
                        }else
                        if (IronSource.isInterstitialReady()) {
                            IronSource.showInterstitial();
                        }
                        Toast.makeText(EffectActivity.this,"Saved!",Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void cancel() {
                        if(IronSource.isInterstitialReady()){
                            IronSource.showInterstitial();
                        }
                    }
                });
                saveDialog.show();
                saveDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                saveDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        });


        amplitudeContainerR = findViewById(R.id.amplitudeContainerR);
        amplitudeContainerR.setBackgroundColor(ContextCompat.getColor(EffectActivity.this,R.color.waveBgdColor));
        mAmplitudeView = new ImageView(this);
        amplitudeContainerR.addView(mAmplitudeView);
        mAmplitudeSurfaceView = new AmplitudeSurfaceView(this);
        // The surface view draws above the static waveform image, so the progress animation sits
        // over it.
        mAmplitudeSurfaceView.setZOrderOnTop(true);
        amplitudeContainerR.addView(mAmplitudeSurfaceView);

        mBundle = getIntent().getExtras();
        if(mBundle != null){
            if(mBundle.getString("mRecordFilePath") != null){
                soundPath = mBundle.getString("mRecordFilePath");
                // The duration is converted for the time label and scales the seek bar percents
                // below.
                soundDuration = FileHelper.getStringDuration(soundPath);
                timeT.setText(TimeConvertorHelper.convert(soundDuration));
                RangeSeekBar seekBar = findViewById(R.id.rangeSekkBarR);
                seekBar.setDefaultColor(ContextCompat.getColor(EffectActivity.this, R.color.waveCuttingColor));
                seekBar.setNotifyWhileDragging(true);
                seekBar.setOnRangeSeekBarChangeListener(
                        new RangeSeekBar.OnRangeSeekBarChangeListener() {
                            @Override
                            public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue,boolean isDraging) {
                                int minV = (Integer)minValue;
                                int maxV = (Integer)maxValue;

                                if(isDraging){
                                    // Only the thumb whose value differs from the stored one is
                                    // updated, and the left thumb is checked first.
                                    if(minRangePercant != minV){
                                        minRangePercant = minV;
                                        timeT.setText(TimeConvertorHelper.convert(minRangePercant*soundDuration/100));
                                        if(mAmplitudeSurfaceView!=null){
                                            mAmplitudeSurfaceView.setStartOffset(minRangePercant);
                                        }
                                    }else if(maxRangePercant != maxV){
                                        maxRangePercant = maxV;
                                        timeT.setText(TimeConvertorHelper.convert(maxRangePercant*soundDuration/100));
                                        if(mAmplitudeSurfaceView!=null){
                                            mAmplitudeSurfaceView.setEndOffset(maxRangePercant);
                                        }
                                    }
                                }else{
                                    timeT.setText(TimeConvertorHelper.convert((maxV*soundDuration/100) -(minV*soundDuration/100)));
                                }

                            }
                        });
                // A record name in the extras means a saved recording is being reopened, so its
                // waveform points, sample rate and effect id are restored into MainActivity's
                // shared static fields before the signal is drawn.
                if(mBundle.containsKey("mMyRecordName")){
                    isSavedUse = true; // Set that is from MyRecordings
                    myRecordName = mBundle.getString("mMyRecordName");
                    titleT.setText(myRecordName);
                    MainActivity.mPointsAmplitude.clear();
                    MainActivity.mPointsAmplitude.addAll(SaveEffectHelper.getInstance(EffectActivity.this).getAmpPointsForRecordName(mBundle.getString("mMyRecordName")));
                    MainActivity.mSampleRate = SaveEffectHelper.getInstance(EffectActivity.this).getSampleRateForRecordName(mBundle.getString("mMyRecordName"));
                    currentEffectID = SaveEffectHelper.getInstance(EffectActivity.this).getEffectIdForRecordName(mBundle.getString("mMyRecordName"));
                    // Effect id 200 means custom parameters were saved with this recording, so
                    // tapping custom later will not force the editor open.
                    if(currentEffectID == 200) customEffectSaved = true;
                }else{
                    myRecordName = getString(R.string.newRecording);
                }
                Log.d("SampleRate",String.valueOf(MainActivity.mSampleRate));

            }
        }
        mRecyclerView = findViewById(R.id.my_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mCustomEffectsLayoutManager = new LinearLayoutManager(this);
        // Effects use a four-column grid and the editor uses a single-column list; both managers
        // are kept and swapped in on the same RecyclerView.
        mEffectsLayoutManager = new GridLayoutManager(this, 4);
        mRecyclerView.setLayoutManager(mEffectsLayoutManager);
        // Orders resource names by their embedded number, so effects appear in ascending numeric
        // order; this must run before fillEffects and the ad-row insertion, which both read this
        // list.
        Collections.sort(MainActivity.resourcesNames, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return ResHelper.extractNumber(lhs) > ResHelper.extractNumber(rhs) ? 1 : -1;
            }
        });
        fillEffects();
        // Ad rows are inserted after fillEffects, so getEffectOffsetForEffectId must skip
        // non-Effect items when it looks for the selected one.
        createEmptyOrNativeForEffectsList(true);
        mAdapter = new EffectsAdapter(this, mEffects,this);
        mRecyclerView.setAdapter(mAdapter);
        // Uses the list index of the selected effect, which already counts any inserted ad rows.
        mEffectsLayoutManager.scrollToPosition(getEffectOffsetForEffectId()); // auto scroll to selected effect

        customEffectSetup();

        customPlayI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checkbox has already toggled when the click arrives, so an unchecked state
                // means the user asked to stop.
                if(!customPlayI.isChecked()){
                    stopSound();
                }else{
                    playSound();
                }
            }
        });
        customLoopC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mAmplitudeSurfaceView!=null){
                    mAmplitudeSurfaceView.setIsLoop(customLoopC.isChecked());
                }
            }
        });

        editI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!clickEditOrShareOrRingtone){
                    clickEditOrShareOrRingtone = true;
                    // The editor opens after a 50 ms delay, and the debounce flag stays set for a
                    // further 200 ms after it opens.
                    new CountDownTimer(50, 10) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }
                        @Override
                        public void onFinish() {
                            openCustomEfect();
                            playSound();
                            new CountDownTimer(200, 10) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                }
                                @Override
                                public void onFinish() {
                                    clickEditOrShareOrRingtone = false;
                                }
                            }.start();
                        }
                    }.start();
                }
            }
        });
        customCheckI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The key matches the one fillCustomEffectParamsForEffectId reads: the record name
                // for a saved recording, "default" otherwise.
                if(isSavedUse){
                    SaveEffectHelper.getInstance(EffectActivity.this).saveCustomEffectParamsForRecordName(myRecordName,mCustomEffectItems);
                }else{
                    SaveEffectHelper.getInstance(EffectActivity.this).saveCustomEffectParamsForRecordName("default",mCustomEffectItems);
                }
                customEffectSaved = true;
                // The old effect is deselected before currentEffectID changes, because the lookup
                // finds the item by the current id.
                if(mEffects.get(getEffectOffsetForEffectId()) instanceof Effect){
                    ((Effect) mEffects.get(getEffectOffsetForEffectId())).setSelected(false);
                }
                currentEffectID = 200;
                if(mEffects.get(getEffectOffsetForEffectId()) instanceof Effect){
                    ((Effect) mEffects.get(getEffectOffsetForEffectId())).setSelected(true);
                }
                // Returns to the grid, which also stops playback.
                openAllEfect();
            }
        });
    }
    /**
     * Rebuilds the effect list as normal (id 100), then one entry per sorted resource name with
     * its extracted number as id, then custom (id 200), and marks the current effect selected.
     */
    private void fillEffects(){
        mEffects.clear();
        for(int i=0;i<MainActivity.resourcesNames.size();i++){
            mEffects.add(new Effect(MainActivity.resourcesNames.get(i), ResHelper.extractNumber(MainActivity.resourcesNames.get(i))));
        }
        mEffects.add(0,new Effect("normal_icon", 100));
        mEffects.add(new Effect("custom_icon", 200));
        // No effect chosen yet: default to the first one after "normal"
        if(currentEffectID == -1 && mEffects.size()>1){
            if(mEffects.get(1) instanceof Effect)
                currentEffectID = ((Effect) mEffects.get(1)).getEffectId();
        }
        // If currentEffectID matches no entry, the lookup returns 0 and the normal entry is
        // selected.
        if(mEffects.get(getEffectOffsetForEffectId()) instanceof Effect){
            ((Effect) mEffects.get(getEffectOffsetForEffectId())).setSelected(true);
        }
    }

    @Override
    public void onShareTaskFinished(boolean succes, String msg) {
        // Runs after any share attempt, whatever its result, and shows an interstitial if one is
        // loaded.
        if(IronSource.isInterstitialReady()){
            IronSource.showInterstitial();
        }
    }
    /**
     * Turns MainActivity's amplitude points into maxPoints values, five per pixel of the surface
     * width, then builds the waveform bitmaps in the background. It needs the view's real size, so
     * it runs only after the window first gains focus.
     */
    private void setUpAndDrawSignal(){
        int maxPoints = mAmplitudeSurfaceView.getWidth() * 5;
        int incr;
        int pozition,min,max,ampValue;
        boolean fromStart = false;
        // With more points than slots, incr is the whole-number ratio. For example, 5000 points
        // and a width of 400 give 2000 slots and incr 2, and slot i reads point i*2.
        if (MainActivity.mPointsAmplitude.size()>maxPoints) {
            incr = MainActivity.mPointsAmplitude.size()/maxPoints;
            fromStart = true;
        }else {
            // With fewer points than slots each point is repeated incr times: 300 points and 2000
            // slots give incr 6, so slot i reads point i/6; slots from 1800 onward pass the end
            // and are skipped.
            if (MainActivity.mPointsAmplitude.size() > 0) {
                incr = maxPoints / MainActivity.mPointsAmplitude.size();
            } else {
                incr = -1;
            }
        }
        // An empty list gives incr -1, which is clamped to 1; no position then passes the size
        // check, so mDrawnPoints stays empty.
        if(incr<=0) incr= 1;
        Random gr = new Random();
        for(int i=0;i<maxPoints;i++){
            if(fromStart){
                pozition = i*incr;
            }else{
                pozition = i/incr;
            }
            if(pozition<MainActivity.mPointsAmplitude.size()) {
                max = (MainActivity.mPointsAmplitude.get(pozition) + 40);
                min = (MainActivity.mPointsAmplitude.get(pozition) - 40);
                // Each value is jittered around its source point: nextInt(80) plus min gives
                // point-40 up to point+39, so a point of 100 draws somewhere in 60..139.
                ampValue = gr.nextInt(max-min)+min;
                if(maxAmp<ampValue){maxAmp = ampValue;}
                if(minAmp>ampValue){minAmp = ampValue;}
                mDrawnPoints.add(ampValue);
            }
        }
        // The shared point list is used once here and then emptied; the drawn values live on in
        // mDrawnPoints, which is what gets saved.
        MainActivity.mPointsAmplitude.clear();

        pathToBitmapHelper = new PathToBitmapHelper();
        // The helper gets the drawn values, their extremes and the surface size, which it needs to
        // scale values into the bitmap.
        pathToBitmapHelper.setYs(mDrawnPoints);
        pathToBitmapHelper.setMaxAmpValue(maxAmp);
        pathToBitmapHelper.setMinAmpValue(minAmp);
        pathToBitmapHelper.setMaxX(mAmplitudeSurfaceView.getWidth());
        pathToBitmapHelper.setMaxY(mAmplitudeSurfaceView.getHeight());
        // Bitmap creation runs off the UI thread; its onPostExecute shows the list and starts the
        // first playback.
        new WorkTaskCreateBitmap().execute();
    }
    @Override
    public void clickOnPlay(int effectId) {
        if(!clickEditOrShareOrRingtone){
            clickEditOrShareOrRingtone = true;
            if(!isFinishing()){
                currentEffectID = effectId;
                // The parameters must be loaded before playback, because native code reads them
                // back through fmodEffectActive and fmodGetPropertyValue as it starts.
                fillCustomEffectParamsForEffectId(effectId);
                if(effectId == 200 && !customEfectOpen && !customEffectSaved){
                    openCustomEfect();
                }else{
                    editI.startAnimation(editAnimationBlink);
                }
                playSound();
            }
            new CountDownTimer(200, 10) {
                @Override
                public void onTick(long millisUntilFinished) {
                }
                @Override
                public void onFinish() {
                    clickEditOrShareOrRingtone = false;
                }
            }.start();
        }
    }

    /**
     * Restarts playback: a stop is queued, the play box is checked, and the start is posted 20 ms
     * later on the thread pool. The start is skipped if the activity is finishing by then. Any
     * exception is printed and playback is not started.
     */
    private void playSound(){
        try{

            if(isSoundIsPlaying){
                isStopCallFromPlay = true;
            }
            stopSound();
            if(customPlayI!=null){
                customPlayI.setChecked(true);
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!isFinishing()) {
                        new WorkTaskFmod().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1);
                    }
                }
            }, 20);
        }catch (Exception e){e.printStackTrace();}
    }
    /**
     * The native stop runs on the thread pool, while the play box and the progress animation are
     * reset right away on the calling thread.
     */
    private void stopSound(){
        new WorkTaskFmod().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 2);
        if (customPlayI != null) {
            customPlayI.setChecked(false);
        }
        if(mAmplitudeSurfaceView!=null){
            mAmplitudeSurfaceView.startAnimation(0,0,0,false);
        }
    }
    /**
     * Fills the editor list with the default layout only when it is empty: each header names an
     * effect block and is followed by its components. Each component ends in a distinct integer
     * from 0 to 41, and that is the value matched by fmodGetPropertyValue and by the effect
     * parser. Headers are counted in list order by fmodEffectActive, so reordering them changes
     * which block native code sees at each position.
     */
    private void customEffectSetup(){
        if(mCustomEffectItems.size()==0){
            mCustomEffectItems.add(new HeaderCustomEffectItem("FREQUENCY"));
            mCustomEffectItems.add(new ComponentCustomEffectItem("MULTIPLY", 3f, 0.5f, 1f, 41 ));

            mCustomEffectItems.add(new HeaderCustomEffectItem("PITCH"));
            mCustomEffectItems.add(new ComponentCustomEffectItem("SHIFT", 2f, 0.5f, 1f, 0));
            mCustomEffectItems.add(new ComponentCustomEffectItem("SIZE", 4096f, 256f, 1024f, 1 ));

            mCustomEffectItems.add(new HeaderCustomEffectItem("HIGH PASS"));
            mCustomEffectItems.add(new ComponentCustomEffectItem("CUTOFF", 22000f, 10f, 5000f, 2 ));
            mCustomEffectItems.add(new ComponentCustomEffectItem("RESONANCE", 10f, 1f, 1f, 3 ));

            mCustomEffectItems.add(new HeaderCustomEffectItem("LOW PASS"));
            mCustomEffectItems.add(new ComponentCustomEffectItem("CUTOFF", 22000f, 10f, 5000f, 4 ));
            mCustomEffectItems.add(new ComponentCustomEffectItem("RESONANCE", 10f, 1f, 1f, 5 ));

            mCustomEffectItems.add(new HeaderCustomEffectItem("ECHO"));
            mCustomEffectItems.add(new ComponentCustomEffectItem("DELAY", 5000f, 10f, 500f, 6 ));
            mCustomEffectItems.add(new ComponentCustomEffectItem("DRY LEVEL", 10f, -80f, 0f, 7 ));
            mCustomEffectItems.add(new ComponentCustomEffectItem("FEEDBACK", 100f, 0f, 50f, 8 ));
            mCustomEffectItems.add(new ComponentCustomEffectItem("WET LEVEL", 10f, -80f, 0f, 9 ));

            mCustomEffectItems.add(new HeaderCustomEffectItem("FLANGE"));
            mCustomEffectItems.add(new ComponentCustomEffectItem("DEPTH", 1f, 0.01f, 1f, 10 ));
            mCustomEffectItems.add(new ComponentCustomEffectItem("MIX", 100f, 0f, 50f, 11 ));
            mCustomEffectItems.add(new ComponentCustomEffectItem("FEEDBACK", 100f, 0f, 50f, 12 ));

            mCustomEffectItems.add(new HeaderCustomEffectItem("DISTORTION"));
            mCustomEffectItems.add(new ComponentCustomEffectItem("LEVEL", 1f, 0f, 0.5f, 13 ));

            mCustomEffectItems.add(new HeaderCustomEffectItem("TREMOLO"));
            mCustomEffectItems.add(new ComponentCustomEffectItem("DEPTH", 1f, 0f, 1f, 14 ));
            mCustomEffectItems.add(new ComponentCustomEffectItem("DUTY", 1f, 0f, 0.5f, 15 ));
            mCustomEffectItems.add(new ComponentCustomEffectItem("FREQUENCY", 20f, 0.1f, 5f, 16 ));
            mCustomEffectItems.add(new ComponentCustomEffectItem("PHASE", 1f, 0f, 0f, 17 ));
            mCustomEffectItems.add(new ComponentCustomEffectItem("SHAPE", 1f, 0f, 0f, 18 ));
            mCustomEffectItems.add(new ComponentCustomEffectItem("SKEW", 1f, -1f, 0f, 19 ));
            mCustomEffectItems.add(new ComponentCustomEffectItem("SPREAD", 1f, -1f, 0f, 20 ));
            mCustomEffectItems.add(new ComponentCustomEffectItem("SQUARE", 1f, 0f, 0f, 21 ));

            mCustomEffectItems.add(new HeaderCustomEffectItem("NORMALIZE"));
            mCustomEffectItems.add(new ComponentCustomEffectItem("FADETIME", 20000f, 0f, 5000f, 22 ));
            mCustomEffectItems.add(new ComponentCustomEffectItem("MAXAMP", 100000f, 1f, 1f, 23 ));
            mCustomEffectItems.add(new ComponentCustomEffectItem("THRESHOLD", 1f, 0f, 0.1f, 24 ));

            mCustomEffectItems.add(new HeaderCustomEffectItem("SFX REVERB"));
            mCustomEffectItems.add(new ComponentCustomEffectItem("DECAY TIME", 20000f, 100f, 1500f, 25 ));
            mCustomEffectItems.add(new ComponentCustomEffectItem("DENSITY", 100f, 0f, 100f, 26 ));
            mCustomEffectItems.add(new ComponentCustomEffectItem("DIFFUSION", 100f, 0f, 100f, 27 ));
            mCustomEffectItems.add(new ComponentCustomEffectItem("DRY LEVEL", 20f, -80f, 0f, 28 ));
            mCustomEffectItems.add(new ComponentCustomEffectItem("EARLY DELAY", 300f, 0f, 20f, 29 ));
            mCustomEffectItems.add(new ComponentCustomEffectItem("EARLY/LATE MIX", 100f, 0f, 50f, 30 ));
            mCustomEffectItems.add(new ComponentCustomEffectItem("DECAY HF RATIO", 100f, 10f, 50f, 31 ));
            mCustomEffectItems.add(new ComponentCustomEffectItem("HF REFERENCE", 20000f, 20f, 5000f, 32 ));
            mCustomEffectItems.add(new ComponentCustomEffectItem("HIGH CUT", 20000f, 20f, 20000f, 33 ));
            mCustomEffectItems.add(new ComponentCustomEffectItem("REVERB DELAY", 100f, 0f, 40f, 34 ));
            mCustomEffectItems.add(new ComponentCustomEffectItem("LOW SHELF FREQUENCY", 1000f, 20f, 250f, 35 ));
            mCustomEffectItems.add(new ComponentCustomEffectItem("Low Shelf Gain", 12f, -36f, 0f, 36 ));
            mCustomEffectItems.add(new ComponentCustomEffectItem("WET LEVEL", 20f, -80f, -6f, 37 ));

            mCustomEffectItems.add(new HeaderCustomEffectItem("CHORUS"));
            mCustomEffectItems.add(new ComponentCustomEffectItem("DEPTH", 100f, 0f, 3f, 38 ));
            mCustomEffectItems.add(new ComponentCustomEffectItem("VOLUME", 100f, 0f, 50f, 39 ));
            mCustomEffectItems.add(new ComponentCustomEffectItem("RATE", 20f, 0f, 0.8f, 40 ));

        }
    }
    /**
     * Resets the editor list to defaults, then overlays parameters for the given effect. For
     * custom (200) the saved set is loaded under the record name or "default". For a preset, each
     * parsed element sets the value of the component with the same index and checks the header
     * above it. The first such header is remembered so the editor can scroll to it.
     */
    private void fillCustomEffectParamsForEffectId(int effectId){
        currentCustomEffectComponentHeaderID = -1;
        // Clearing first makes customEffectSetup rebuild fresh defaults, so header checks and
        // values left from the previous effect are dropped.
        mCustomEffectItems.clear();
        customEffectSetup();
        if(effectId== 200){ // custom effect: load the saved parameters
            if(isSavedUse){
                // The helper returns the list to use, which may be a different object, so the
                // field is reassigned; openCustomEfect builds a new adapter on each open and so
                // picks up the current list.
                mCustomEffectItems = SaveEffectHelper.getInstance(this).getCustomEffectItemForRecName(myRecordName,mCustomEffectItems);
            }else{
                mCustomEffectItems = SaveEffectHelper.getInstance(this).getCustomEffectItemForRecName("default",mCustomEffectItems);
            }
            return;
        }
        ArrayList<EffectParamsParser.FilterElement> list = EffectParamsParser.getInstance(this).getParamsForEffectsId(effectId);
        if(list!=null){
            for(int i=0;i<list.size();i++){
                // headerIndex tracks the last header passed while scanning, which is the block
                // that owns the component being matched.
                int headerIndex = -1;
                for(int j=0;j<mCustomEffectItems.size();j++){
                    if(mCustomEffectItems.get(j) instanceof HeaderCustomEffectItem){
                        headerIndex= j;
                    }else if(mCustomEffectItems.get(j) instanceof ComponentCustomEffectItem){
                        if(((ComponentCustomEffectItem) mCustomEffectItems.get(j)).getFilterPropertyIndex() == list.get(i).getIndexOfCustomEffectComponent()){
                            ((ComponentCustomEffectItem) mCustomEffectItems.get(j)).setValueForFmod(list.get(i).getValue());
                            if(headerIndex!=-1) {
                                ((HeaderCustomEffectItem) mCustomEffectItems.get(headerIndex)).setIsChecked(true);
                                if(currentCustomEffectComponentHeaderID ==-1) currentCustomEffectComponentHeaderID = headerIndex;
                            }
                            // Stops at the first component with this index; the indices are
                            // distinct, so no other component could match.
                            break;
                        }
                    }
                }
            }
        }
    }
    /**
     * Switches the screen into the parameter editor: the title changes, the time label hides, and
     * the center container's layout weight changes from 341 to 541. Once the grid has slid down,
     * the custom adapter and linear manager replace the grid, the footer hides and the list slides
     * back up.
     */
    private void openCustomEfect(){
        customEfectOpen = true;
        titleT.setText(getString(R.string.custom));
        customLoopC.setVisibility(View.INVISIBLE);
        customPlayI.setVisibility(View.INVISIBLE);
        timeT.setVisibility(View.GONE);
        centerContainerR.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                541
        ));
        customCheckI.setVisibility(View.VISIBLE);
        // animDown is shared with openAllEfect, and each one replaces its listener, so the last
        // method called decides what happens when the animation ends.
        animDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                customLoopC.setVisibility(View.VISIBLE);
                customPlayI.setVisibility(View.VISIBLE);
                // Checked here because playback was started by the caller; the box was hidden
                // until now.
                customPlayI.setChecked(true);
                mCustomEffectAdapter = new CustomEffectAdapter(EffectActivity.this,mCustomEffectItems,EffectActivity.this);
                mRecyclerView.setLayoutManager(mCustomEffectsLayoutManager);
                mRecyclerView.setAdapter(mCustomEffectAdapter);
                mRecyclerView.setPadding(0,0,0,0);
                footerL.setVisibility(View.GONE);
                mRecyclerView.startAnimation(animUp);

                // Scrolls to the first header the chosen preset set, if the index is still inside
                // the list.
                if((currentCustomEffectComponentHeaderID !=-1) && (currentCustomEffectComponentHeaderID<mCustomEffectItems.size()))
                    mCustomEffectsLayoutManager.scrollToPosition(currentCustomEffectComponentHeaderID);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        footerL.startAnimation(footerDown);
        mRecyclerView.startAnimation(animDown);
    }
    /**
     * Leaves the editor: stops playback, hides the editor controls, and once the list has slid
     * down restores the grid adapter, its 7 dp side padding, the footer and the weight of 341,
     * then scrolls to the selected effect.
     */
    private void openAllEfect(){

        if (isSoundIsPlaying) {
            isStopCallFromPlay = true;
        }
        stopSound();
        customLoopC.setVisibility(View.GONE);
        customCheckI.setVisibility(View.GONE);
        customPlayI.setVisibility(View.GONE);

        animDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                customEfectOpen = false;
                titleT.setText(myRecordName);
                centerContainerR.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        0,
                        341
                ));
                timeT.setVisibility(View.VISIBLE);
                mRecyclerView.setPadding(PixelUtil.dpToPx(EffectActivity.this,7),0,PixelUtil.dpToPx(EffectActivity.this,7),0);
                mRecyclerView.setLayoutManager(mEffectsLayoutManager);
                mRecyclerView.setAdapter(mAdapter);
                mEffectsLayoutManager.scrollToPosition(getEffectOffsetForEffectId());
                footerL.setVisibility(View.VISIBLE);
                footerUp.setFillBefore(true);
                footerL.startAnimation(footerUp);
                mRecyclerView.startAnimation(animUp);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mRecyclerView.startAnimation(animDown);
    }
    /**
     * Linear search over mEffects for the current id, skipping ad and empty rows; returns 0, the
     * normal entry, when no effect matches.
     */
    private int getEffectOffsetForEffectId(){
        for(int i =0;i<mEffects.size();i++){
            if(mEffects.get(i) instanceof  Effect){
                if(((Effect)(mEffects.get(i))).getEffectId() == currentEffectID){
                    return i;
                }
            }
        }
        return 0;
    }
    @Override
    public void onCustomEffectSeekBarChnged(int position) {
        boolean shoudNotify = false;
        for(int i = position-1;i>=0;i--){
            if((mCustomEffectItems.get(i) instanceof HeaderCustomEffectItem)){
                // nearest header above the changed component gets enabled
                if(!((HeaderCustomEffectItem) (mCustomEffectItems.get(i))).isChecked()) {
                    shoudNotify = true;
                    ((HeaderCustomEffectItem) (mCustomEffectItems.get(i))).setIsChecked(true);
                }
                break;
            }
        }
        if(shoudNotify){
            mCustomEffectAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Stops playback, then 10 ms later starts the native render of the current effect to the
     * external save path on the thread pool; fmodFinishSaveing handles the result.
     */
    private void saveForShareOrRingtone(){
        if (isSoundIsPlaying) {
            isStopCallFromPlay = true;
        }
        stopSound();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                new WorkTaskFmod().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 3);
            }
        }, 10);
    }



    //========================== Provided for fmod ================================
    private native void fmodStartPlay(String filePath, float sampleRate);
    /**
     * Renders soundPath with the current effect into savePath; native code reads the effect
     * through the fmod* getters below.
     */
    private native void fmodSaveEffect(String soundPath, String savePath, float sampleRate);
    private native void fmodStopPlay();
    // Callbacks from native code
    public void fmodSoundStoped() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isSoundIsPlaying = false;
                if(mAmplitudeSurfaceView!=null){
                    mAmplitudeSurfaceView.startAnimation(0,0,0,false);
                }
                if(customPlayI!=null){
                    customPlayI.setChecked(false);
                }
                isStopCallFromPlay = false;
            }
        });
    }
    /**
     * Native code calls this when playback begins. It passes the duration and the range percents
     * so the progress animation covers only the selected window, looping when the loop box is
     * checked.
     */
    public void fmodSoundStarted(final int soundDuration) {
        isSoundIsPlaying = true;
        if(mAmplitudeSurfaceView!=null){
            mAmplitudeSurfaceView.setDuration(soundDuration);
            mAmplitudeSurfaceView.startAnimation(minRangePercant,maxRangePercant,soundDuration,customLoopC.isChecked());
        }
    }
    public void fmodSoundDurationUpdated(final int newDuration){
        if(mAmplitudeSurfaceView!=null){
            mAmplitudeSurfaceView.setDuration(newDuration);
        }
    }
    /**
     * Native code asks whether the header at the given ordinal is on: position 0 is the first
     * header in the list, position 1 the second, and so on. Returns false when the position is
     * past the last header or on any exception.
     */
    public boolean fmodEffectActive(final int position) {
        try {
            int headerIndex = -1;
            for (int j = 0; j < mCustomEffectItems.size(); j++) {
                if (mCustomEffectItems.get(j) instanceof HeaderCustomEffectItem) {
                    headerIndex++;
                    if (headerIndex == position) {
                        return ((HeaderCustomEffectItem) mCustomEffectItems.get(j)).isChecked();
                    }
                }
            }
            return false;
        }catch (Exception e){
            return false;
        }
    }

    /**
     * Returns the value of the component whose property index matches, for native code to apply;
     * returns 0f when no component matches or on any exception.
     */
    public float fmodGetPropertyValue(final int index) {
        try {
            for (int j = 0; j < mCustomEffectItems.size(); j++) {
                if (mCustomEffectItems.get(j) instanceof ComponentCustomEffectItem) {
                    if (((ComponentCustomEffectItem) mCustomEffectItems.get(j)).getFilterPropertyIndex() == index) {
                        Log.d("Stampa","<FilterElement Index='"+String.valueOf(((ComponentCustomEffectItem) mCustomEffectItems.get(j)).getFilterPropertyIndex())+"' Value='"+String.valueOf(((ComponentCustomEffectItem) mCustomEffectItems.get(j)).getValueForFmod())+"'/>");
                        return (((ComponentCustomEffectItem) mCustomEffectItems.get(j)).getValueForFmod());
                    }
                }
            }
        }catch (Exception e){}
        return 0f;
    }

    /**
     * Looping applies only while the editor is open, so playback from the grid never loops.
     */
    public boolean fmodSoundLoopActive(){
        if(!customEfectOpen) return false;
        if(customLoopC!=null){
            return customLoopC.isChecked();
        }else{
            return false;
        }
    }
    /**
     * Returns the seek bar percent (0..100) as a float; native code gets the window as percents,
     * not as a time.
     */
    public float fmodGetStartPosition(){
        return minRangePercant;
    }
    public float fmodGetEndPosition(){
        return maxRangePercant;
    }

    /**
     * Native code calls this when rendering starts; it shows the main progress spinner on the UI
     * thread.
     */
    public void fmodCallLoading(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBarMainI.setVisibility(View.VISIBLE);
                progressBarMainI.startAnimation(loadingAnimation);
            }
        });
    }
    /**
     * Native code calls this when rendering ends. It hides the spinner, then either shares the
     * rendered file through a FileProvider URI (the authority is the package name plus
     * ".provider") or asks where to set it as a sound. Any exception in this step is swallowed.
     */
    public void fmodFinishSaveing(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    progressBarMainI.clearAnimation();
                    progressBarMainI.setVisibility(View.GONE);

                    if(saveForShare){
                        Uri fileUri = FileProvider.getUriForFile(EffectActivity.this,
                                EffectActivity.this.getPackageName() + ".provider",
                                new File(FileHelper.filePathForSaveExternal(EffectActivity.this)));
                        // The share text includes the app's store link built from the package
                        // name, plus the share message and the app name.
                        ShareManager.getInstance().initShareManagerForSharingAudioFromExternalStorage(EffectActivity.this,
                                fileUri,
                                "http://play.google.com/store/apps/details?id=" + EffectActivity.this.getPackageName()
                                , getString(R.string.shareMessage)
                                , getString(R.string.app_name));
                        ShareManager.getInstance().shareViaSocialNetworks();
                    }else{
                            // The chosen index is passed on as is: 0 ringtone, 1 notification, 2
                            // alarm, in this array's order.
                            String[] items = {
                            getString(R.string.ringtone),
                            getString(R.string.notification),
                            getString(R.string.alarm)
                            };
                        AlertDialog.Builder builder = new AlertDialog.Builder(EffectActivity.this);
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                if (IronSource.isInterstitialReady()) {
                                    IronSource.showInterstitial();
                                }
                            }
                        });
                        // Returning false leaves the key event for the dialog to handle as well.
                        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                                if(keyCode == KeyEvent.KEYCODE_BACK){
                                    if (IronSource.isInterstitialReady()) {
                                        IronSource.showInterstitial();
                                    }
                                    dialogInterface.dismiss();
                                }
                                return false;
                            }
                        });
                        builder.setTitle(getString(R.string.set_ringtone_as))
                                .setItems(items, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Uses the same external path that fmodSaveEffect wrote
                                        // to.
                                        RingtoneSeter.setRingtoneFromExternalStorage(EffectActivity.this,which, new File(FileHelper.filePathForSaveExternal(EffectActivity.this)));
                                    }
                                }).show();
                    }
                }catch (Exception ex){

                }
            }
        });
    }
    //========================== END Provided for fmod ================================
    //========================== START Draw SIGNAL ===================================
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // getWidth is 0 before layout, and setUpAndDrawSignal sizes the waveform from it, so
        // drawing waits for the first focus gain with intent extras present; isSignalDraw makes it
        // run once.
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus && mBundle != null && !isSignalDraw){
            isSignalDraw = true;
            setUpAndDrawSignal();
        }
    }
    /**
     * Builds the waveform bitmaps in the background, then on the UI thread shows them, hides the
     * loading spinner and reveals the effect list. Only then does it load the current effect's
     * parameters and start the first playback.
     */
    class WorkTaskCreateBitmap extends AsyncTask<Integer, Integer, Integer> {
        @Override
        protected Integer doInBackground(Integer... params) {
            // Only the heavy bitmap building runs here; views are touched only in onPostExecute.
            pathToBitmapHelper.init(ContextCompat.getColor(EffectActivity.this,R.color.waveColor),
                    ContextCompat.getColor(EffectActivity.this,R.color.waveProgressColor));
            return 1;
        }
        @Override
        protected void onPostExecute(Integer result) {
            mAmplitudeView.setImageBitmap(pathToBitmapHelper.getBitmap());
            mAmplitudeSurfaceView.setBitmap(pathToBitmapHelper.getBitmapForAnimation());
            progressBarI.clearAnimation();
            loadingAnimation.cancel();
            progressBarI.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
            Animation mAnimation = AnimationUtils.loadAnimation(EffectActivity.this, R.anim.translate_x);
            mRecyclerView.startAnimation(mAnimation);
            fillCustomEffectParamsForEffectId(currentEffectID);
            playSound();
        }
    }
    /**
     * Runs one native call off the UI thread, chosen by its argument: 1 starts playback, 2 stops
     * it, any other value renders to the external save path. Callers use the thread pool executor,
     * so these tasks can run side by side.
     */
    class WorkTaskFmod extends AsyncTask<Integer, Integer, Integer> {
        @Override
        protected Integer doInBackground(Integer... arguments) {
            if(arguments[0] == 1){
                fmodStartPlay(soundPath,MainActivity.mSampleRate);
            }else if(arguments[0] == 2){
                fmodStopPlay();
            }else {
                fmodSaveEffect(soundPath, FileHelper.filePathForSaveExternal(EffectActivity.this), MainActivity.mSampleRate);
            }
            return 1;
        }
        @Override
        protected void onPostExecute(Integer result) {
        }
    }
    //========================== END Draw SIGNAL ===================================

    @Override
    public void onPause() {
        // Playback stops whenever the activity leaves the foreground.
        if (isSoundIsPlaying) {
            isStopCallFromPlay = true;
        }
        stopSound();
        super.onPause();
    }
    @Override
    protected void onStop() {
        // When the activity is closing for good and the recording was never saved, its temporary
        // file is deleted; a saved recording's file is kept.
        if(isFinishing()){
            if(!isSavedUse) {
                if (soundPath != null) {
                    FileHelper.deleteRecFIle(soundPath);
                }
            }
        }
        super.onStop();
    }

    /**
     * Handles both back paths. With the editor open it returns to the grid; with an unsaved
     * recording it asks to confirm leaving; with a saved one it finishes at once. Interstitials
     * are shown only for the on-screen back button, never for the system back key.
     */
    private void exit(final boolean fromSystemBackKey){
        if(customEfectOpen){
            openAllEfect();
        }else if(!isSavedUse){
            new AlertDialog.Builder(EffectActivity.this)
                    .setTitle(getString(R.string.notSaveDialogTitle))
                    .setMessage(getString(R.string.notSaveDialogMessage))
                    .setPositiveButton(getString(R.string.notSaveDialogYes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // continue with delete
                            if(!fromSystemBackKey){
                                if (IronSource.isInterstitialReady()) {
                                    IronSource.showInterstitial();
                                }
                            }
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .setNegativeButton(getString(R.string.notSaveDialogNo), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }else{
            finish();
        }
    }
    @Override
    public void onBackPressed() {
        exit(true);
    }

    @Override
    protected void onDestroy() {
        // Pairs with FMOD.init in onCreate.
        FMOD.close();
        super.onDestroy();
    }
    @Override
    public void onResume() {
        super.onResume();
        // The ads listener and banner are set again on every resume, so this activity gets the ad
        // callbacks while it is in front.
        ShareManager.getInstance().onResume();
        if(AdsHelper.getInstance()!=null) {
            AdsHelper.getInstance().setAdsHelperListener(this);
            AdsHelper.getInstance().initBanner(this);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveForShareOrRingtone();
            } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(EffectActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(EffectActivity.this);
                    builder.setTitle(getString(R.string.permission_denied));
                    if(saveForShare){
                        builder.setMessage(getString(R.string.permission_storage));
                    }else{
                        builder.setMessage(getString(R.string.permission_storage_ringtone));
                    }
                    builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            ActivityCompat.requestPermissions(EffectActivity.this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    REQUEST_EXTERNAL_STORAGE_CODE);
                        }
                    });
                    builder.setNegativeButton(getString(R.string.no), null);
                    builder.show();

                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(EffectActivity.this);
                    builder.setTitle(getString(R.string.permission_denied));
                    if(saveForShare){
                        builder.setMessage(getString(R.string.permission_storage_settings));
                    }else{
                        builder.setMessage(getString(R.string.permission_storage_ringtone_settings));
                    }
                    builder.setPositiveButton(getString(R.string.goToSettings), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivityForResult(intent, REQUEST_EXTERNAL_STORAGE_CODE);
                        }
                    });
                    builder.setNegativeButton(getString(R.string.cancel), null);
                    builder.show();

                }
            }
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from app settings rechecks the storage permission and renders only if it is
        // now granted.
        if(requestCode == REQUEST_EXTERNAL_STORAGE_CODE){
            if(ContextCompat.checkSelfPermission(EffectActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                saveForShareOrRingtone();
            }
        }else if(requestCode == REQUEST_WRITE_SETTINGS_CODE){
            // Returning from write-settings restarts the ringtone chain, which checks system write
            // access and then storage.
            checkPermissionAndRun();
        }
    }

    /**
     * Ringtone permission chain: system write access must be granted first, then storage; only
     * with both does rendering start. A missing step shows its own dialog or request and ends
     * here.
     */
    private void checkPermissionAndRun(){
        if(checkSystemWritePermission()){
            if (ContextCompat.checkSelfPermission(EffectActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(EffectActivity.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_EXTERNAL_STORAGE_CODE);
            }else {
                saveForShareOrRingtone();
            }
        }
    }
    /**
     * Below API 23 write access is assumed. From 23 on it asks Settings.System.canWrite and, when
     * access is missing, shows a dialog that opens the system write-settings screen and returns
     * false.
     */
    private boolean checkSystemWritePermission() {

        boolean retVal = true;

        if (Build.VERSION.SDK_INT >= 23) {
            retVal = Settings.System.canWrite(this);
            if(!retVal){
                AlertDialog.Builder builder = new AlertDialog.Builder(EffectActivity.this);
                builder.setTitle(getString(R.string.permission_denied));
                builder.setMessage(getString(R.string.permission_writesettings_ringtone_settings));
                builder.setPositiveButton(getString(R.string.goToSettings), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_CODE);
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), null);
                builder.show();
            }
        }
        return retVal;
    }

    /**
     * Inserts ad rows (or empty rows) into mEffects at resource index 8 and every index divisible
     * by 20, moving each insert right by the rows already added. With 45 names, rows land at 8, 21
     * (20+1) and 42 (40+2). Those positions span the full four columns of the grid.
     */
    private void createEmptyOrNativeForEffectsList(boolean isNative){
        nativePositions.clear();
        int countInserted = 0;
        for(int i=8;i<MainActivity.resourcesNames.size();i++){
            if(i == 8 || i%20==0){
                nativePositions.add(i+ countInserted);
                if(isNative) {
                    mEffects.add(i + countInserted, new AdapterWithNative.NativeAdItem());
                }else {
                    mEffects.add(i + countInserted, new AdapterWithNative.EmptyItem());
                }
                countInserted++;
            }
        }
        ((GridLayoutManager) mEffectsLayoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Returns 4 for an ad or empty row so it takes a whole row, and 1 for an effect
                // tile.
                return nativePositions.contains(position) ?
                        4 : 1;
            }
        });
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onInterstitialLoaded(String s) {

    }

    @Override
    public void onInterstitialFailed(String s) {

    }

    @Override
    public void onInterstitialClosed(String s) {

    }

}
