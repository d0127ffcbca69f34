package com.solmerel.voice.nw.helpers;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Leaves a gap of the given size below every row of a list.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private int mSpace;

    /**
     * @param spacePx Gap in pixels
     */
    public DividerItemDecoration(int spacePx) {
        mSpace = spacePx;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.bottom = mSpace;
    }
}
