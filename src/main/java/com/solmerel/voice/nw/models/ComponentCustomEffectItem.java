package com.solmerel.voice.nw.models;

/**
 * Slider row of the custom effect panel: one engine property, named by its filter property index,
 * whose value runs from min to max. The slider sees it as a share from 0 (min) to 1 (max); the
 * engine sees the value itself.
 */
public class ComponentCustomEffectItem {
    private String mText;
    private float mMax;
    private float mMin;
    private float mValue;
    private int mFilterPropertyIndex;

    public ComponentCustomEffectItem(String text, float max, float min, float defaultValue, int filterPropertyIndex) {
        this.mText = text;
        this.mMax = max;
        this.mMin = min;
        this.mFilterPropertyIndex = filterPropertyIndex;
        setValueForFmod(defaultValue);
    }

    public String getText() {
        return mText;
    }

    public int getFilterPropertyIndex() {
        return mFilterPropertyIndex;
    }

    /**
     * @return the share of the way from min to max, 0 to 1, e.g. 0.5 for 1500 between 1000 and 2000
     */
    public float getValuePercent() {
        return mValue;
    }

    /**
     * @param share the share of the way from min to max, 0 to 1, as the slider gives it
     */
    public void setValuePercent(float share) {
        this.mValue = share;
    }

    /**
     * @param value the engine value, between min and max
     */
    public void setValueForFmod(float value) {
        this.mValue = (value - mMin) / (mMax - mMin);
    }

    /**
     * @return the engine value, between min and max
     */
    public float getValueForFmod() {
        return mMin + mValue * (mMax - mMin);
    }
}
