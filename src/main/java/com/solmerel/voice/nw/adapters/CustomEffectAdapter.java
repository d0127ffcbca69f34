/*
 * Binds an editable list of custom effect settings, made of header rows with a checkbox and
 * component rows with a seek bar. getItem reports HEADER for HeaderCustomEffectItem and leaves
 * every other type to AdapterWithNative. Any view type other than HEADER that reaches
 * createViewHolder gets a component holder. Binding writes user input straight back into the
 * shared mData items: the checkbox state goes into the header item, and seek bar progress divided
 * by 100 goes into the component item. Only seek bar moves made by the user are reported to the
 * callback, together with the row position.
 */
package com.solmerel.voice.nw.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.solmerel.voice.nw.R;
import com.solmerel.voice.nw.customComponents.AutoResizeTextView;
import com.solmerel.voice.nw.helpers.FontsHelper;
import com.solmerel.voice.nw.models.ComponentCustomEffectItem;
import com.solmerel.voice.nw.models.HeaderCustomEffectItem;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class CustomEffectAdapter extends AdapterWithNative {

    /**
     * View type returned for header rows; other values come from the base class getItem.
     */
    private final int HEADER = 3;

    /**
     * Pads to two integer and two fraction digits, for example 0.5 formats as "00.50".
     */
    private DecimalFormat df = new DecimalFormat("00.00");

    private CustomEffectAdapterInterface mCustomEffectAdapterInterface;

    public CustomEffectAdapter(Activity mActivity, ArrayList<Object> mData, CustomEffectAdapterInterface mCustomEffectAdapterInterface) {
        super(mActivity, mData);
        this.mCustomEffectAdapterInterface = mCustomEffectAdapterInterface;
    }

    @Override
    public int getItem(int position) {
        // Only header items are checked here, so ad and placeholder items fall through to the base
        // class.
        if (mData.get(position) instanceof HeaderCustomEffectItem) {
            return HEADER;
        }
        return super.getItem(position);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(LayoutInflater from, ViewGroup parent, int viewType) {

        final View itemView;
        if (viewType == HEADER) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_effect_header_item, parent, false);
            return new CustomEffectHeaderViewHolder(itemView);
        } else {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_effect_item, parent, false);
            return new CustomEffectViewHolder(itemView);
        }

    }

    @Override
    public void bind(final RecyclerView.ViewHolder holder, final int position) {

        super.bind(holder, position);

        if (holder.getItemViewType() == HEADER) {
            CustomEffectHeaderViewHolder headerHolder = (CustomEffectHeaderViewHolder) holder;
            headerHolder.nameT.setText(((HeaderCustomEffectItem) mData.get(position)).getText());
            headerHolder.checkedBoxC.setChecked(((HeaderCustomEffectItem) mData.get(position)).isChecked());
            // A CheckBox toggles itself before onClick runs, so reading isChecked here stores the
            // new state in the header item.
            headerHolder.checkedBoxC.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((HeaderCustomEffectItem) mData.get(position)).setIsChecked(((CustomEffectHeaderViewHolder) holder).checkedBoxC.isChecked());
                }
            });
        } else {
            CustomEffectViewHolder componentHolder = (CustomEffectViewHolder) holder;
            componentHolder.nameT.setText(((ComponentCustomEffectItem) mData.get(position)).getText());

            // A new listener replaces the old one on each bind, so a recycled holder never writes
            // into the row it showed before.
            componentHolder.mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Progress is divided by 100, for example 37 gives 0.37, which is shown as
                    // "00.37".
                    float share = progress / 100f;
                    ((ComponentCustomEffectItem) mData.get(position)).setValuePercent(share);
                    ((CustomEffectViewHolder) holder).valueT.setText(df.format(share));
                    // Progress set by code in bind has fromUser false, so rebinding a row never
                    // fires the callback.
                    if (fromUser && mCustomEffectAdapterInterface != null) {
                        mCustomEffectAdapterInterface.onCustomEffectSeekBarChnged(position);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            // Truncates to a whole step, e.g. 0.375 becomes 37. If the progress changes, the
            // listener updates the item without calling the interface; the value text is then set
            // in the listener's format.
            componentHolder.mSeekBar.setProgress((int) (((ComponentCustomEffectItem) mData.get(position)).getValuePercent() * 100f));
            // Also sets the text when the progress was unchanged and the listener did not fire,
            // which happens when a recycled row keeps its step. Here the text shows the stored
            // value itself rather than the truncated step.
            componentHolder.valueT.setText(df.format(((ComponentCustomEffectItem) mData.get(position)).getValuePercent()));
        }
    }

    /**
     * Receives the adapter position of the component row whose seek bar the user moved.
     */
    public interface CustomEffectAdapterInterface {
        void onCustomEffectSeekBarChnged(int index);
    }

    class CustomEffectViewHolder extends RecyclerView.ViewHolder {

        AutoResizeTextView nameT;
        AutoResizeTextView valueT;
        SeekBar mSeekBar;

        CustomEffectViewHolder(View v) {
            super(v);
            nameT = v.findViewById(R.id.nameT);
            // Uses the enclosing adapter's mActivity, which is why the holders are inner, not
            // static, classes.
            nameT.setTypeface(FontsHelper.getInstance(mActivity).getFontMain());
            nameT.setTextColor(ContextCompat.getColor(mActivity, R.color.customEffectTextColor));

            valueT = v.findViewById(R.id.valueT);
            valueT.setTypeface(FontsHelper.getInstance(mActivity).getFontMain());
            valueT.setTextColor(ContextCompat.getColor(mActivity, R.color.customEffectValueColor));

            mSeekBar = v.findViewById(R.id.seekBar);
        }
    }

    class CustomEffectHeaderViewHolder extends RecyclerView.ViewHolder {

        AutoResizeTextView nameT;
        CheckBox checkedBoxC;

        CustomEffectHeaderViewHolder(View v) {
            super(v);

            nameT = v.findViewById(R.id.nameT);
            nameT.setTypeface(FontsHelper.getInstance(mActivity).getFontMain());
            nameT.setTextColor(ContextCompat.getColor(mActivity, R.color.customEffectHeaderTextColor));

            checkedBoxC = v.findViewById(R.id.checkedBoxC);
            v.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.customEffectsHeaderBgdColor));
        }
    }
}
