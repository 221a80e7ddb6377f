/*
 * Lists CboValue options as rows with a check image and a label, and tracks which of them are
 * selected. The selection lives in selectData and is tested with List.contains, so it relies on
 * CboValue.equals. Each row shows checked or unchecked from that list at the moment it is drawn.
 */
package com.elvania.crm.adapter.Count;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvania.crm.adapter.base.BaseListAdapter;
import com.elvania.crm.data.model.customer.CboValue;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

public class ActiveTypeAdapter extends BaseListAdapter {
    /**
     * Only stored and returned here; getItemView does not read it.
     */
    private boolean isSelAll;
    private List<CboValue> selectData = new ArrayList<CboValue>();

    public ActiveTypeAdapter(Context mContext, List listData) {
        super(mContext, listData);
    }

    @Override
    public int getItemResource() {

        return R.layout.count_active_type_item;
    }

    /**
     * Replaces the whole selection without calling notifyDataSetChanged, unlike the single-value
     * overload. A null list leaves the selection untouched.
     */
    public void setSelectData(List<CboValue> cboList) {
        if (cboList != null) {
            this.selectData.clear();
            this.selectData.addAll(cboList);

        }
    }

    public void setSelectData(CboValue cboValue) {
        if (cboValue != null) {
            this.selectData.clear();
            this.selectData.add(cboValue);
            ActiveTypeAdapter.this.notifyDataSetChanged();
        }
    }

    /**
     * A value already selected is not added again. The list is refreshed whenever the argument is
     * non-null.
     */
    public void addSelectData(CboValue cboValue) {
        if (cboValue != null) {
            if (!isSelectData(cboValue)) {
                selectData.add(cboValue);
            }
            ActiveTypeAdapter.this.notifyDataSetChanged();
        }
    }

    /**
     * Refreshes the list even when the value was not selected.
     */
    public void delSelectData(CboValue cboValue) {
        if (isSelectData(cboValue)) {
            selectData.remove(cboValue);
        }
        ActiveTypeAdapter.this.notifyDataSetChanged();
    }

    public boolean isSelectData(CboValue cboValue) {
        return selectData.contains(cboValue);
    }

    /**
     * Returns the live list, so changes made by the caller alter the selection directly.
     */
    public List<CboValue> getSelectData() {
        return selectData;
    }

    public boolean isSelAll() {
        return isSelAll;
    }

    public void setSelAll(boolean isSelAll) {
        this.isSelAll = isSelAll;
    }

    @Override
    public View getItemView(int position, View convertView, ViewHolder holder) {

        ImageView checkImg = (ImageView) holder.getView(R.id.count_active_type_check);
        TextView typeName = (TextView) holder.getView(R.id.count_active_type_name);
        // The item is cast to CboValue, so the list given to the constructor must hold only
        // CboValue entries.
        CboValue typeInfo = (CboValue)this.getItem(position);
        typeName.setText(typeInfo.getLabel());
        if (isSelectData(typeInfo)) {
            checkImg.setImageResource(R.mipmap.checked);
        }
        else {
            checkImg.setImageResource(R.mipmap.unchecked);
        }
        return convertView;
    }

}
