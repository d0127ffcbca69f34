package com.solmerel.voice.nw.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.solmerel.voice.nw.helpers.PixelUtil;

import java.util.ArrayList;

/**
 * Base of the app's lists. Subclasses create and bind their own rows (view type 0, or their own
 * types); NativeAdItem and EmptyItem rows are shown here as plain empty rows, since ads come from
 * a stand-in.
 */
public abstract class AdapterWithNative extends RecyclerSwipeAdapter<RecyclerView.ViewHolder> {

    private static final int NATIVE_AD = 1;
    private static final int EMPTY = 2;

    protected Activity mActivity;
    protected ArrayList<Object> mData;

    public AdapterWithNative(Activity mActivity, ArrayList<Object> mData) {
        this.mActivity = mActivity;
        this.mData = mData;
    }

    /**
     * @return the view type of the row: 1 for an ad slot, 2 for an empty row, else 0
     */
    public int getItem(int position) {
        if (mData.get(position) instanceof NativeAdItem) {
            return NATIVE_AD;
        }
        if (mData.get(position) instanceof EmptyItem) {
            return EMPTY;
        }
        return 0;
    }

    public abstract RecyclerView.ViewHolder createViewHolder(LayoutInflater from, ViewGroup parent, int viewType);

    /**
     * Binds a row of the subclass; the subclass calls it first, and it does nothing.
     */
    public void bind(RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == NATIVE_AD || viewType == EMPTY) {
            View view = new View(parent.getContext());
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, PixelUtil.dpToPx(mActivity, 50)));
            return new SlotViewHolder(view);
        }
        return createViewHolder(LayoutInflater.from(parent.getContext()), parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof SlotViewHolder)) {
            bind(holder, position);
        }
    }

    /**
     * Lists without swipe rows have no swipe layout.
     */
    @Override
    public int getSwipeLayoutResourceId(int position) {
        return 0;
    }

    /**
     * Place of a native ad in a list.
     */
    public static class NativeAdItem {
    }

    /**
     * Empty place in a list, used where no ad is shown.
     */
    public static class EmptyItem {
    }

    static class SlotViewHolder extends RecyclerView.ViewHolder {
        SlotViewHolder(View v) {
            super(v);
        }
    }
}
