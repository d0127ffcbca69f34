package com.solmerel.voice.nw.models;

/**
 * One icon of the effect grid: the drawable name it is shown with, the id the engine plays it by
 * (100 normal, 200 custom, else the number in the resource name) and whether it is selected.
 */
public class Effect {
    private String mResName;
    private int mEffectId;
    private boolean mSelected;

    public Effect(String resName, int effectId) {
        this.mResName = resName;
        this.mEffectId = effectId;
    }

    public String getResName() {
        return mResName;
    }

    public int getEffectId() {
        return mEffectId;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        this.mSelected = selected;
    }
}
