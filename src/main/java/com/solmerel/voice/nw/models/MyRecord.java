package com.solmerel.voice.nw.models;

/**
 * One row of My recordings: the icon of the record's effect, its name and its duration text.
 */
public class MyRecord {
    private int mEffectResId;
    private String mName;
    private String mDuration;

    public MyRecord(int effectResId, String name, String duration) {
        mEffectResId = effectResId;
        mName = name;
        mDuration = duration;
    }

    public int getEffectResId() {
        return mEffectResId;
    }

    public String getName() {
        return mName;
    }

    public String getDuration() {
        return mDuration;
    }
}
