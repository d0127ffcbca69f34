/*
 * Wraps the IronSource SDK behind one process-wide instance. The first construction initialises
 * the SDK, lays a full-screen splash with a progress bar over the activity's root layout, and
 * requests an interstitial. The splash goes away either when its 10-second timer ends, or earlier
 * when the startup interstitial, shown while the splash is still up, is closed. In both cases
 * onLoadingSplashClose fires at most once. Later interstitial events are passed to the listener,
 * and each close requests the next ad. Banners are built on demand into the banner_holder frame.
 * setAdsHelperListener must be called before SDK callbacks arrive, because they call the listener
 * directly.
 */
package com.solmerel.voice.nw.helpers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.solmerel.voice.nw.R;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.BannerListener;
import com.ironsource.mediationsdk.sdk.InitializationListener;
import com.ironsource.mediationsdk.sdk.InterstitialListener;

public class AdsHelper {
    private AdsHelperListener adsHelperListener;

    /**
     * Drives the splash progress; stopLoader cancels it so onFinish does not repeat the close
     * steps later.
     */
    private CountDownTimer countDownTimer;
    private ProgressBar progressBar;
    /**
     * The splash overlay; it stays null until showLoading succeeds, and onFinish and stopLoader do
     * nothing while it is null.
     */
    private RelativeLayout relativeLayout;
    /**
     * Set once the overlay has been shown; stopLoader acts only when this is true.
     */
    private Boolean loaderStart;
    /**
     * True while the splash is still up; an interstitial that becomes ready is shown automatically
     * only in that window.
     */
    private Boolean loaderDoing;
    /**
     * Tick counter copied into the progress bar, reset to 0 in startLoading.
     */
    private int progress;
    private IronSourceBannerLayout banner;
    /**
     * Marks the startup phase. It ends when the first ad is ready after the splash is already
     * gone, or when the startup ad closes.
     */
    private Boolean isStart = false;
    private String TAG=getClass().getSimpleName()+"TAG";
    /**
     * Guards onLoadingSplashClose so that the timer ending and the ad closing do not both fire it.
     */
    private Boolean dialogBoxShow;

    /**
     * Shared instance; only the first constructor call fills it.
     */
    private static AdsHelper instance;

    public AdsHelper(Activity activity){
        // Later constructions return here with every field unset, so callers should use
        // getInstance rather than a newly built object.
        if(instance!=null)
            return;
        instance=this;
        // The user id is set to the advertiser id before init, so the SDK starts with it.
        IronSource.setUserId(IronSource.getAdvertiserId(activity));
        IronSource.init(activity, activity.getString(R.string.iron_source_id), new InitializationListener() {
            @Override
            public void onInitializationComplete() {
                Log.i("AdsHelper","onInitializationComplete");
            }
        });
        IronSource.shouldTrackNetworkState(activity, true);
        dialogBoxShow=false;
        isStart=true;

        // The splash is started before the interstitial is requested so that loaderDoing is
        // already set when onInterstitialAdReady reads it.
        startLoading(activity);
        initInterstitial();
    }

    public void setAdsHelperListener(AdsHelperListener adsHelperListener){
        this.adsHelperListener=adsHelperListener;
    }

    /**
     * Returns null before the first construction and after clear.
     */
    public static AdsHelper getInstance() {
        return instance;
    }

    /**
     * Clear data
     */
    public void clear(){
        // Drops the shared instance, then ends the whole process.
        instance=null;
        System.exit(0);
    }

    /**
     * Loading the banner view
     * @param activity Activity
     */
    public void initBanner(Activity activity) {
        Log.i("AdsHelper","initBanner");
        // Releases the banner from an earlier call before a new one is created and loaded.
        if(banner!=null)
            IronSource.destroyBanner(banner);
        final FrameLayout bannerContainer = activity.findViewById(R.id.banner_holder);
        banner = IronSource.createBanner(activity, ISBannerSize.SMART);
        FrameLayout.LayoutParams layoutparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Index 0 makes the banner the first child of the container, filling it.
        bannerContainer.addView(banner, 0, layoutparams);
        banner.setBannerListener(new BannerListener() {
            @Override
            public void onBannerAdLoaded() {
                // The container becomes visible only after a successful load; a failure is just
                // logged.
                bannerContainer.setVisibility(View.VISIBLE);
                Log.i("AdsHelper","onBannerAdLoaded");
            }

            @Override
            public void onBannerAdLoadFailed(IronSourceError ironSourceError) {
                Log.i("AdsHelper","onBannerAdLoadFailed: "+ironSourceError.getErrorMessage());
            }

            @Override
            public void onBannerAdClicked() {

            }

            @Override
            public void onBannerAdScreenPresented() {

            }

            @Override
            public void onBannerAdScreenDismissed() {

            }

            @Override
            public void onBannerAdLeftApplication() {

            }
        });
        IronSource.loadBanner(banner);
    }

    /**
     * Initialize the interstitial advertising
     */
    public void initInterstitial() {
        IronSource.loadInterstitial();
        IronSource.setInterstitialListener(new InterstitialListener() {
            @Override
            public void onInterstitialAdReady() {
                // During startup with the splash still up, the ad is shown over it at once. For
                // example, ready at 4 s means it is shown, while ready at 12 s (after the timer)
                // only ends the startup phase. The listener is told in both cases.
                if(isStart && loaderDoing)
                    IronSource.showInterstitial();
                else
                    isStart=false;
                adsHelperListener.onInterstitialLoaded("");
                Log.i("AdsHelper","onInterstitialAdReady");
            }

            @Override
            public void onInterstitialAdLoadFailed(IronSourceError ironSourceError) {
                adsHelperListener.onInterstitialFailed("");
                Log.i("AdsHelper","onInterstitialAdLoadFailed: "+ironSourceError.getErrorMessage());
            }

            @Override
            public void onInterstitialAdOpened() {

            }

            @Override
            public void onInterstitialAdClosed() {
                // Closing the startup ad removes the splash early through stopLoader.
                if(isStart){
                    stopLoader();
                    isStart=false;
                }
                // Requests the next interstitial after every close, so one is ready for later use.
                IronSource.loadInterstitial();
                adsHelperListener.onInterstitialClosed("");
                Log.i("AdsHelper","onInterstitialAdClosed");
            }

            @Override
            public void onInterstitialAdShowSucceeded() {

            }

            @Override
            public void onInterstitialAdShowFailed(IronSourceError ironSourceError) {

            }

            @Override
            public void onInterstitialAdClicked() {

            }
        });
    }

    /**
     * Load loader
     * @param activity Activity (Main Activity)
     */
    @SuppressLint("HandlerLeak")
    public void startLoading(final Activity activity){
        Log.i(TAG,"startLoading");

        // If building the overlay throws, the error is logged and the timer below is still
        // started.
        try {
            showLoading(activity);
            loaderStart = true;
            loaderDoing = true;

        }catch (Exception e){
            Log.i(TAG,"Error loader");
        }

        progress = 0;
        // 10000 ms with 100 ms ticks gives about 100 ticks. progress steps by 1 per tick, which
        // matches the bar's max of 100. onFinish forces 100 because ticks can be skipped.
        countDownTimer = new CountDownTimer(10000, 100) {
            public void onTick(long millisUntilFinished) {
                // Post-increment, so the first tick shows 0, the second 1, and so on.
                progressBar.setProgress(progress++);
            }

            public void onFinish() {
                if (relativeLayout != null) {
                    progressBar.setProgress(100);
                    relativeLayout.setOnClickListener(null);
                    relativeLayout.setOnTouchListener(null);
                    relativeLayout.setVisibility(View.GONE);
                    loaderDoing = false;
                    // Only the first of onFinish and stopLoader to run notifies the listener.
                    if(!dialogBoxShow) {
                        adsHelperListener.onLoadingSplashClose();
                        dialogBoxShow = true;
                    }
                }
            }
        }.start();
    }

    /**
     * Close loading
     */
    private void stopLoader() {
        // Does the same close steps as onFinish, but cancels the timer first so onFinish will not
        // run afterwards.
        if (loaderStart && relativeLayout!=null) {
            countDownTimer.cancel();
            progressBar.setProgress(100);
            relativeLayout.setOnClickListener(null);
            relativeLayout.setOnTouchListener(null);
            relativeLayout.setVisibility(View.GONE);
            loaderDoing=false;
            if(!dialogBoxShow) {
                adsHelperListener.onLoadingSplashClose();
                dialogBoxShow = true;
            }
        }
    }

    /**
     * Show loading
     * @param activity Activity
     */
    private void showLoading(Activity activity){
        // Builds the overlay: an image filling the screen, and a horizontal bar pinned to the
        // bottom with a 50 px bottom margin and 30 px side padding.
        relativeLayout = new RelativeLayout(activity);
        relativeLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // On Android, setOnClickListener marks the view clickable even with a null listener, so
        // the overlay takes touches instead of the views beneath it.
        relativeLayout.setOnClickListener(null);
        relativeLayout.setOnTouchListener(null);

        ImageView splashImage = new ImageView(activity);
        splashImage.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        splashImage.setScaleType(ImageView.ScaleType.FIT_XY);
        splashImage.setOnClickListener(null);
        splashImage.setOnTouchListener(null);

        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        progressParams.setMargins(0, 0, 0, 50);
        progressBar.setLayoutParams(progressParams);
        progressBar.setPadding(30, 0, 30, 0);
        progressBar.setIndeterminate(false);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        progressBar.setProgressDrawable(activity.getResources().getDrawable(R.drawable.loading_style_horizontal));
        progressBar.setOnClickListener(null);
        progressBar.setOnTouchListener(null);

        relativeLayout.addView(splashImage);
        relativeLayout.addView(progressBar);


        ViewGroup contentViewGroup = activity.findViewById(android.R.id.content);
        // The overlay is added as the last child of the content view's first child, which must be
        // a ViewGroup.
        ViewGroup rootView = (ViewGroup) contentViewGroup.getChildAt(0);
        rootView.addView(relativeLayout);
        // The image is looked up by name at runtime, so when it is absent the id is 0 and a
        // background colour is used instead.
        int splashResId = activity.getResources().getIdentifier("loading_splash", "drawable", activity.getPackageName());
        if(splashResId==0) { // no image
            // Context.getColor exists from API 23; older versions go through Resources.getColor.
            if (Build.VERSION.SDK_INT >= 23)
                splashImage.setBackgroundColor(activity.getColor(R.color.loader_screen_color));
            else
                splashImage.setBackgroundColor(activity.getResources().getColor(R.color.loader_screen_color));
        }
        else
            splashImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.loading_splash));
    }

    /**
     * Ads helper listener
     */
    public interface AdsHelperListener {
        /**
         * On interstitial ads loaded
         * @param msg Msg
         */
        void onInterstitialLoaded(String msg);

        /**
         * On interstitial ads failed
         * @param msg Msg
         */
        void onInterstitialFailed(String msg);

        /**
         * On interstitial ads closed
         * @param msg Msg
         */
        void onInterstitialClosed(String msg);

        /**
         * On loading splash close
         */
        default void onLoadingSplashClose() {}
    }
}
