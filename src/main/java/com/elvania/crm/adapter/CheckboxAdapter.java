/*
 * RecyclerView adapter that shows a list of CheckboxItem rows, each with a label and a checked or
 * unchecked icon, and lets the user flip rows by tapping. The flags live in mCheckItemState, a
 * list parallel to mData that is filled once in the constructor. A tap changes only that list,
 * while setAllCheckOrAllRemove writes both the items and the list. After each tap, a hosting
 * CheckboxActivity is told whether every row is now checked.
 */
package com.elvania.crm.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvania.crm.activity.CheckboxActivity;
import com.elvania.crm.data.model.CheckboxItem;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

/**
* 多选列表Adapter
*/
public class CheckboxAdapter extends RecyclerView.Adapter<CheckboxAdapter.ViewHolder> {

    private List<CheckboxItem> mData;

    private Context mContext;

    /**
     * One flag per row at the same index as mData, so it must stay the same length as mData
     * because binding and clicks index both by position.
     */
    private List<Boolean> mCheckItemState;

    public CheckboxAdapter(Context context, List<CheckboxItem> checkboxItems) {
        mContext = context;
        mData = checkboxItems;
        mCheckItemState = new ArrayList<>();
        initCheckedState(mData);
    }

    private void initCheckedState(List<CheckboxItem> mData) {
        for (int i = 0; i < mData.size(); i++) {
            mCheckItemState.add(mData.get(i).isChecked());
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.common_checkbox_item_layout, null);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        CheckboxItem dataItem = mData.get(position);
        holder.mTitleName.setText(dataItem.getLabel() + "");
        if (mCheckItemState.get(position)) {
            holder.mCheckIv.setBackgroundResource(R.mipmap.checked);
        } else {
            holder.mCheckIv.setBackgroundResource(R.mipmap.unchecked);
        }
        // The bound position is stored on the row view so the single shared itemClick listener can
        // tell which row was tapped.
        holder.itemView.setTag(Integer.valueOf(position));
        holder.itemView.setOnClickListener(itemClick);
    }

    View.OnClickListener itemClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            mCheckItemState.set(position, !mCheckItemState.get(position));
            // The activity gets the all-checked result after the flag is flipped, and then the row
            // is rebound so its icon matches the new flag.
            if (mContext instanceof CheckboxActivity) {
                ((CheckboxActivity) mContext).handleBtnText(isAllCheck());
                notifyItemChanged(position);
            }
        }
    };

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Returns the live flag list rather than a copy, so the caller sees taps made later.
     */
    public List<Boolean> getBooleanState() {
        return mCheckItemState;
    }

    public void setAllCheckOrAllRemove(boolean isAllSelect) {
        for (int i = 0; i < mData.size(); i++) {
            mData.get(i).setChecked(isAllSelect);
            mCheckItemState.set(i, isAllSelect);
        }
        notifyDataSetChanged();
    }
    
    /**
     * Stops at the first false flag, and an empty list yields true. For flags [true, false, true]
     * the loop exits at index 1 and returns false.
     */
    public boolean isAllCheck() {
        boolean isAllChecked = true;
        for (int i = 0; i < mCheckItemState.size(); i++) {
            if (!mCheckItemState.get(i)) {
                isAllChecked = false;
                break;
            }
        }
        return isAllChecked;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView mTitleName;
        private ImageView mCheckIv;

        public ViewHolder(View itemView) {
            super(itemView);
            mTitleName = (TextView) itemView.findViewById(R.id.common_item_title);
            mCheckIv = (ImageView) itemView.findViewById(R.id.comm_item_check);
        }
    }
}
