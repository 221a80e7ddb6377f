/*
 * Shows a list of users, each with a check icon, and keeps the selected users in an internal list.
 * Add, delete and single-select calls change that list and redraw, and getItemView marks a row
 * checked when the list contains its user by equals.
 */
package com.elvania.crm.adapter.Count;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvania.crm.adapter.base.BaseListAdapter;
import com.elvania.crm.data.model.ManageUser;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

public class CountSubordinateAdapter extends BaseListAdapter {
    private boolean isSelAll;
    /**
     * Never null, because it is created here and only cleared or refilled; getSelectData returns
     * this same list, so a caller's edits change the selection directly.
     */
    private List<ManageUser> selectData = new ArrayList<ManageUser>();

    public CountSubordinateAdapter(Context mContext, List listData) {
        super(mContext, listData);
    }

    @Override
    public int getItemResource() {
        return R.layout.count_active_type_item;
    }

    /**
     * Replaces the selection with the given entries but does not redraw, so the caller must
     * refresh; a null list is ignored.
     */
    public void setSelectData(List<ManageUser> selectData) {
        if (selectData != null) {
            this.selectData.clear();
            this.selectData.addAll(selectData);
        }
    }

    /**
     * Single-select: clears the selection, keeps only this user and redraws.
     */
    public void setSelectData(ManageUser selectData) {
        if (selectData != null) {
            this.selectData.clear();
            this.selectData.add(selectData);
            notifyDataSetChanged();
        }
    }

    /**
     * isSelectData keeps duplicates out, but the list is redrawn either way.
     */
    public void addSelectData(ManageUser manageUser) {
        if (manageUser != null) {
            if (!isSelectData(manageUser)) {
                selectData.add(manageUser);
            }
            notifyDataSetChanged();
        }
    }

    public void delSelectData(ManageUser manageUser) {
        if (isSelectData(manageUser)) {
            selectData.remove(manageUser);
        }

        notifyDataSetChanged();
    }

    public void cleanData() {
        if (selectData != null) {
            selectData.clear();
        }
    }

    public boolean isSelectData(ManageUser manageUser) {
        return selectData.contains(manageUser);
    }

    public List<ManageUser> getSelectData() {
        return selectData;
    }

    public boolean isSelAll() {
        return isSelAll;
    }

    /**
     * Only stored here; nothing in this adapter reads it to change the selection.
     */
    public void setSelAll(boolean isSelAll) {
        this.isSelAll = isSelAll;
    }

    @Override
    public View getItemView(int position, View convertView, ViewHolder holder) {
        ImageView checkImg = holder.getView(R.id.count_active_type_check);
        TextView typeName = holder.getView(R.id.count_active_type_name);

        ManageUser typeInfo = (ManageUser) getItem(position);
        typeName.setText(typeInfo.getDisplayName());
        if (isSelectData(typeInfo)) {
            checkImg.setImageResource(R.mipmap.checked);
        } else {
            checkImg.setImageResource(R.mipmap.unchecked);
        }
        return convertView;
    }
}
