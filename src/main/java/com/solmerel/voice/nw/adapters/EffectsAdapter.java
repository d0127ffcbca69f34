/*
 * Shows effects as icon buttons and reports taps to an EffectsAdapterInterface. Binding picks each
 * icon by reflection from the effect's resource name, adding "_sel" when the effect is selected.
 * An accepted tap makes that effect the only selected one, redraws the list and passes its effect
 * id to clickOnPlay. After each accepted tap a 350 ms timer blocks further taps on any row, so a
 * quick second tap is dropped.
 */
package com.solmerel.voice.nw.adapters;

import android.app.Activity;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.solmerel.voice.nw.R;
import com.solmerel.voice.nw.models.Effect;

import java.util.ArrayList;

public class EffectsAdapter extends AdapterWithNative {

    /**
     * Shared by all rows; it is false from an accepted tap until the timer finishes.
     */
    private boolean canPlay = true;
    private CountDownTimer mCountDownTimer;



    private EffectsAdapterInterface mEffectsAdapterInterface;

    public EffectsAdapter(Activity mActivity, ArrayList<Object> mData, EffectsAdapterInterface mEffectsAdapterInterface) {
        super(mActivity, mData);
        this.mEffectsAdapterInterface = mEffectsAdapterInterface;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(LayoutInflater from, ViewGroup parent, int viewType) {

        final View itemView = from.inflate(R.layout.effect_item, parent, false);

        return new ViewItemHolder(itemView);

    }

    @Override
    public void bind(final RecyclerView.ViewHolder rHolder, final int pos) {
        super.bind(rHolder, pos);
        ViewItemHolder holder = (ViewItemHolder) rHolder;

        // Stays 0 when the lookup fails, and then the image is left as it was, so a recycled view
        // keeps its previous icon.
        int resId = 0;

        if (!((Effect) mData.get(pos)).isSelected()) {
            try {
                resId = R.drawable.class.getField(((Effect) mData.get(pos)).getResName()).getInt(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                String resName = ((Effect) mData.get(pos)).getResName();
                // A resource name "x" looks up the drawable field "x_sel" for the selected state.
                resId = R.drawable.class.getField(resName + "_sel").getInt(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (resId > 0) {
            holder.effectI.setImageResource(resId);
        }
        holder.effectI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (canPlay) {
                    canPlay = false;
                    if (mCountDownTimer != null) {
                        mCountDownTimer.cancel();
                    }
                    // Runs 350 ms in total; the 50 ms ticks do nothing, and only onFinish
                    // re-enables taps.
                    mCountDownTimer = new CountDownTimer(350, 50) {
                        @Override
                        public void onTick(long l) {

                        }

                        @Override
                        public void onFinish() {
                            canPlay = true;
                        }
                    }.start();

                    // Tapping the effect that is already selected skips the reselect and redraw
                    // but still calls clickOnPlay, so the same effect can be played again.
                    if (!((Effect) mData.get(pos)).isSelected()) {
                        for (int i = 0; i < mData.size(); i++) {
                            // The type check skips ad and placeholder items mixed into mData.
                            if (mData.get(i) instanceof Effect) {
                                ((Effect) mData.get(i)).setSelected(false);
                            }
                        }
                        ((Effect) mData.get(pos)).setSelected(true);
                        // A full refresh is used because the previously selected row can be
                        // anywhere in the list.
                        notifyDataSetChanged();
                    }

                    if (mEffectsAdapterInterface != null) {
                        mEffectsAdapterInterface.clickOnPlay(((Effect) mData.get(pos)).getEffectId());
                    }
                }
            }
        });

    }

    public class ViewItemHolder extends RecyclerView.ViewHolder {

        public ImageView effectI;

        ViewItemHolder(View v) {
            super(v);
            effectI = v.findViewById(R.id.effectI);
        }
    }

    public interface EffectsAdapterInterface {
        void clickOnPlay(int effectId);
    }
}
