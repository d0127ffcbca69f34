/*
 * Shows the saved recordings as a swipeable list and rebuilds that list each time the activity
 * resumes. onCreate runs once to style the header, wire the back button and set up the
 * RecyclerView. onResume reads the record names from SaveEffectHelper and builds a MyRecord for
 * each, holding an effect icon resource, the name and a formatted duration. It then reverses the
 * list, adds one ad or placeholder item and installs a new MyRecordAdapter. It also passes itself
 * to AdsHelper as listener and requests a banner, while its three interstitial callbacks do
 * nothing.
 */
package com.solmerel.voice.nw;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solmerel.voice.nw.adapters.AdapterWithNative;
import com.solmerel.voice.nw.adapters.MyRecordAdapter;
import com.solmerel.voice.nw.customComponents.AutoResizeTextView;
import com.solmerel.voice.nw.helpers.AdsHelper;
import com.solmerel.voice.nw.helpers.DividerItemDecoration;
import com.solmerel.voice.nw.helpers.FileHelper;
import com.solmerel.voice.nw.helpers.FontsHelper;
import com.solmerel.voice.nw.helpers.PixelUtil;
import com.solmerel.voice.nw.helpers.SaveEffectHelper;
import com.solmerel.voice.nw.helpers.TimeConvertorHelper;
import com.solmerel.voice.nw.models.MyRecord;
import com.daimajia.swipe.util.Attributes;

import java.util.ArrayList;
import java.util.Collections;

public class MyRecordingsActivity extends Activity implements AdsHelper.AdsHelperListener {

    /**
     * Mixed list of MyRecord entries plus one AdapterWithNative item, so the element type is
     * Object; it is refilled on every resume.
     */
    ArrayList<Object> myRecords = new ArrayList<Object>();

    RecyclerView mRecyclerView;
    MyRecordAdapter mAdapter;

    ArrayList<String> recordsName;

    @Override
    public void onCreate(Bundle pSavedInstance) {
        super.onCreate(pSavedInstance);

        setContentView(R.layout.activity_my_recordings);

        // The hint shows only while the shared static flag is false, and setting it right after
        // means a later open skips it.
        if (!MainActivity.swipeToDeleteTutorialShowed) {
            Toast.makeText(this, getString(R.string.swipelefttodelete), Toast.LENGTH_SHORT).show();
        }

        MainActivity.swipeToDeleteTutorialShowed = true;

        AutoResizeTextView titleT = findViewById(R.id.titleT);
        titleT.setTextColor(ContextCompat.getColor(this, R.color.headerTitleColor));
        titleT.setTypeface(FontsHelper.getInstance(this).getFontMain());

        ImageView backI = findViewById(R.id.backI);
        backI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mRecyclerView = findViewById(R.id.my_recycler_view);
        mRecyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // The 10 dp gap is converted to pixels for the current screen density.
        mRecyclerView.addItemDecoration(new DividerItemDecoration(PixelUtil.dpToPx(this, 10)));
    }

    @Override
    public void onResume() {

        // Clearing first keeps entries from doubling, because onResume runs again every time the
        // activity comes back to the front.
        myRecords.clear();
        recordsName = SaveEffectHelper.getInstance(this).loadRecordNames();

        for (int i = 0; i < recordsName.size(); i++) {

            // Stays -1 when the reflective lookup throws, for example when no drawable field
            // matches the effect id, and that -1 goes into the MyRecord unchanged.
            int effectResId = -1;
            try {
                int effectId = SaveEffectHelper.getInstance(this).getEffectIdForRecordName(recordsName.get(i));
                // 100 is the normal (unchanged) voice, 200 the custom effect
                if (effectId == 100) {
                    effectResId = R.drawable.class.getField("normal_icon").getInt(null);
                } else if (effectId == 200) {
                    effectResId = R.drawable.class.getField("custom_icon").getInt(null);
                } else {
                    // Any other id names its icon field from the number, for example effect id 7
                    // looks up the field effect_icon_7.
                    effectResId = R.drawable.class.getField("effect_icon_" + effectId).getInt(null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            int duration = FileHelper.getStringDuration(SaveEffectHelper.getInstance(this).getSoundPathForRecordName(this, recordsName.get(i)));
            myRecords.add(new MyRecord(effectResId, recordsName.get(i), TimeConvertorHelper.convert(duration)));
        }

        // Reversing puts the last name returned by loadRecordNames at the top of the list.
        Collections.reverse(myRecords);

        // With more than two records the ad goes in the middle, for example 5 records gives index
        // 5 / 2 = 2, leaving two rows above it and three below. With zero to two records an
        // EmptyItem is appended at the end instead.
        if (recordsName.size() > 2) {
            myRecords.add(myRecords.size() / 2, new AdapterWithNative.NativeAdItem());
        } else {
            myRecords.add(new AdapterWithNative.EmptyItem());
        }

        // A fresh adapter is built on each resume, so deletions and new saves made elsewhere
        // appear; Multiple mode lets several rows stay swiped open at once.
        mAdapter = new MyRecordAdapter(this, myRecords);
        mAdapter.setMode(Attributes.Mode.Multiple);
        mRecyclerView.setAdapter(mAdapter);

        super.onResume();
        // AdsHelper may not exist yet, so banner setup is skipped in that case.
        if (AdsHelper.getInstance() != null) {
            AdsHelper.getInstance().setAdsHelperListener(this);
            AdsHelper.getInstance().initBanner(this);
        }

    }

    @Override
    public void onInterstitialLoaded(String adName) {

    }

    @Override
    public void onInterstitialFailed(String adName) {

    }

    @Override
    public void onInterstitialClosed(String adName) {

    }
}
