/*
 * Starts the app as the launcher would, checks the home screen once its loading overlay has
 * cleared, then saves a PNG of the drawn window to target/home.png. AdsHelper's static instance is
 * cleared by reflection first and the Choreographer is paused before any activity exists. Time
 * then moves only through explicit looper idles: 100 ms before window focus, then 11 s for the
 * overlay to hide. After that the test checks the controls, the hidden shortcut and banner, and
 * the privacy link.
 */
package com.solmerel.voice.nw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solmerel.voice.nw.helpers.AdsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

/**
 * The start: launches MainActivity as the launcher does and writes target/home.png of the home
 * screen (the README's start command runs this class).
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsLoadingThenHomeScreen() throws Exception {
        Field instance = AdsHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clears AdsHelper's private static instance so a helper left by an earlier test in the
        // same JVM does not carry into this launch.
        instance.set(null, null);
        // The record button's pulse never ends: frames run only as the clock is advanced.
        ShadowChoreographer.setPaused(true);
        Context context = RuntimeEnvironment.getApplication();
        // Resolves the manifest's launcher entry, proving MainActivity is the activity the
        // launcher starts.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        controller.windowFocusChanged(true);
        MainActivity activity = controller.get();
        ViewGroup root = activity.findViewById(R.id.mainContainerR);
        // The loading overlay is the last child of mainContainerR, drawn over everything else.
        View overlay = root.getChildAt(root.getChildCount() - 1);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // 11 s of looper time lets the overlay's scheduled hide run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(View.GONE, overlay.getVisibility());

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Ten resource names are loaded by start-up.
        assertEquals(10, MainActivity.resourcesNames.size());
        assertEquals(activity.getString(R.string.tapToRecord), ((TextView) activity.findViewById(R.id.tapToRecordingT)).getText().toString());
        assertEquals(R.drawable.record_btn, shadowOf(activity.recordI.getDrawable()).getCreatedFromResId());
        assertNotNull(activity.recordAnimOneI.getAnimation());
        assertNotNull(activity.recordAnimTwoI.getAnimation());
        // No records exist, so the My recordings shortcut stays hidden.
        assertEquals(View.GONE, activity.myR.getVisibility());
        ViewGroup banner = activity.findViewById(R.id.banner_holder);
        assertEquals(1, banner.getChildCount()); // the ad stand-in's banner never fills
        // The banner holder is hidden after its load fails.
        assertEquals(View.GONE, banner.getVisibility());

        activity.findViewById(R.id.privacyPolicyTextView).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The privacy link opens the URL from the privacyPolicyUrl string resource.
        assertEquals(activity.getString(R.string.privacyPolicyUrl), view.getDataString());

        View screen = activity.getWindow().getDecorView();
        // The bitmap is sized to the laid-out decor view, and draw renders the whole window into
        // it.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory, and the target folder must already exist
        // or opening the stream throws.
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
