package com.solmerel.voice.nw.models;

/**
 * Header row of the custom effect panel: the name of one engine effect and whether it is on.
 * A new header is off.
 */
public class HeaderCustomEffectItem {
    private String mText;
    private boolean mChecked;

    public HeaderCustomEffectItem(String text) {
        this.mText = text;
    }

    public String getText() {
        return mText;
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setIsChecked(boolean checked) {
        this.mChecked = checked;
    }
}
