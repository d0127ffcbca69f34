package com.solmerel.voice.nw.parsers;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.solmerel.voice.nw.R;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;

/**
 * Reads the effect presets from res/xml/effect_params.xml: one Effect element per effect id,
 * holding FilterElement entries that give a custom-effect property index and its engine value.
 */
public class EffectParamsParser {
    private static final String TAG = "EffectParamsParser";
    private static EffectParamsParser instance;
    private Context mAppContext;

    private EffectParamsParser(Context context) {
        mAppContext = context.getApplicationContext();
    }

    public static synchronized EffectParamsParser getInstance(Context context) {
        if (instance == null || instance.mAppContext != context.getApplicationContext())
            instance = new EffectParamsParser(context);
        return instance;
    }

    /**
     * @param effectId Effect id
     * @return the preset's values, or null when no preset has that id
     */
    public ArrayList<FilterElement> getParamsForEffectsId(int effectId) {
        ArrayList<FilterElement> list = null;
        XmlResourceParser parser = mAppContext.getResources().getXml(R.xml.effect_params);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "Effect".equals(parser.getName())) {
                    if (list != null) break;
                    if (String.valueOf(effectId).equals(parser.getAttributeValue(null, "Id"))) list = new ArrayList<>();
                } else if (event == XmlPullParser.START_TAG && list != null && "FilterElement".equals(parser.getName())) {
                    list.add(new FilterElement(Integer.parseInt(parser.getAttributeValue(null, "Index")),
                            Float.parseFloat(parser.getAttributeValue(null, "Value"))));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failure to read effect params.", e);
        } finally {
            parser.close();
        }
        return list;
    }

    /**
     * One preset value: the custom-effect property index and its value in the engine's units.
     */
    public static class FilterElement {
        private int mIndex;
        private float mValue;

        public FilterElement(int index, float value) {
            this.mIndex = index;
            this.mValue = value;
        }

        public int getIndexOfCustomEffectComponent() {
            return mIndex;
        }

        public float getValue() {
            return mValue;
        }
    }
}
