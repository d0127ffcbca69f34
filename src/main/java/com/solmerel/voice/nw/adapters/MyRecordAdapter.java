/*
 * Binds saved recordings as swipeable rows. Tapping a row opens EffectActivity with the record's
 * sound path and name. The delete button revealed by swiping removes the record through
 * SaveEffectHelper and drops it from mData. Rows are tracked by the base class swipe manager
 * mItemManger, which finds each row's SwipeLayout through getSwipeLayoutResourceId, and bind
 * registers every row with it as its last step.
 */
package com.solmerel.voice.nw.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.solmerel.voice.nw.EffectActivity;
import com.solmerel.voice.nw.R;
import com.solmerel.voice.nw.customComponents.AutoResizeTextView;
import com.solmerel.voice.nw.helpers.FontsHelper;
import com.solmerel.voice.nw.helpers.SaveEffectHelper;
import com.solmerel.voice.nw.models.MyRecord;
import com.daimajia.swipe.SwipeLayout;

import java.util.ArrayList;

public class MyRecordAdapter extends AdapterWithNative {

    public MyRecordAdapter(Activity mActivity, ArrayList<Object> mData) {
        super(mActivity, mData);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(LayoutInflater from, ViewGroup parent, int viewType) {
        final View itemView = from.inflate(R.layout.my_record_item, parent, false);
        return new MyRecordViewHolder(itemView);
    }

    @Override
    public void bind(final RecyclerView.ViewHolder holder, final int position) {
        super.bind(holder, position);

        final MyRecordViewHolder recordHolder = (MyRecordViewHolder) holder;

        final MyRecord record = (MyRecord) mData.get(position);

        // In LayDown mode the hidden delete view stays in place while the front surface slides off
        // it.
        recordHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);

        recordHolder.myRecContainerR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(mActivity, EffectActivity.class);
                // The sound path is looked up from the record name at tap time, not stored in the
                // MyRecord.
                intent.putExtra("mRecordFilePath", SaveEffectHelper.getInstance(mActivity).getSoundPathForRecordName(mActivity, record.getName()));
                intent.putExtra("mMyRecordName", record.getName());
                mActivity.startActivity(intent);
            }
        });

        recordHolder.effectI.setImageResource(record.getEffectResId());
        recordHolder.recordNameT.setText(record.getName());
        recordHolder.recordDurationT.setText(record.getDuration());

        recordHolder.deleteI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The stored record is deleted before the list is touched.
                SaveEffectHelper.getInstance(mActivity).deleteRecord(mActivity, record.getName());

                // The deleted row is dropped from the manager's shown layouts before removal, and
                // closeAllItems below keeps no other row open across the shifted positions.
                mItemManger.removeShownLayouts(recordHolder.swipeLayout);
                // position was captured at bind time, so notifyItemRangeChanged rebinds the rows
                // after it to refresh their captured positions. For example, deleting index 1 of 5
                // leaves 4 items, and the range from 1 with count 4 covers every row that shifted.
                mData.remove(position);
                notifyItemRemoved(position);
                notifyItemRangeChanged(position, mData.size());
                mItemManger.closeAllItems();


            }
        });

        // Registering the row with the manager restores its open or closed swipe state when the
        // view is recycled.
        mItemManger.bindView(recordHolder.itemView, position);
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Id of the SwipeLayout inside my_record_item that the swipe manager works on.
        return R.id.swipe;
    }

    public class MyRecordViewHolder extends RecyclerView.ViewHolder {

        SwipeLayout swipeLayout;

        public ImageView effectI;
        public ImageView arrowI;
        public ImageView deleteI;

        public RelativeLayout myRecContainerR;

        public AutoResizeTextView recordNameT;
        public AutoResizeTextView recordDurationT;


        MyRecordViewHolder(View v) {
            super(v);
            swipeLayout = itemView.findViewById(R.id.swipe);

            effectI = v.findViewById(R.id.effectI);
            arrowI = v.findViewById(R.id.arrowI);
            deleteI = v.findViewById(R.id.deleteI);

            myRecContainerR = v.findViewById(R.id.myRecContainerR);

            recordNameT = v.findViewById(R.id.recordNameT);
            recordNameT.setTypeface(FontsHelper.getInstance(mActivity).getFontMain());
            recordNameT.setTextColor(ContextCompat.getColor(mActivity, R.color.defaultTextColor));

            recordDurationT = v.findViewById(R.id.recordDurationT);
            recordDurationT.setTypeface(FontsHelper.getInstance(mActivity).getFontMain());
            recordDurationT.setTextColor(ContextCompat.getColor(mActivity, R.color.defaultTextColor));
        }
    }

}
