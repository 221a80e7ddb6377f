/*
 * Lists ProfessionInfo entries as rows with a check image and a type name, reusing the active-type
 * row layout and its view ids. Selected entries are kept in selectData and tested with
 * List.contains, so matching relies on ProfessionInfo.equals. Each drawn row shows checked or
 * unchecked from that list.
 */
package com.elvania.crm.adapter.Count;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvania.crm.adapter.base.BaseListAdapter;
import com.elvania.crm.data.model.Count.ProfessionInfo;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

public class CountProfessionAdapter extends BaseListAdapter {
    /**
     * Only stored and returned here; getItemView does not read it.
     */
    private boolean isSelAll;
    private List<ProfessionInfo> selectData = new ArrayList<>();

    public CountProfessionAdapter(Context mContext, List listData) {
        super(mContext, listData);
    }

    @Override
    public int getItemResource() {

        return R.layout.count_active_type_item;
    }

    /**
     * Replaces the selection with the given list but does not refresh the view, unlike the
     * single-item overload. A null argument leaves the selection as it was.
     */
    public void setSelectData(List<ProfessionInfo> cboList) {
        if (cboList != null) {
            this.selectData.clear();
            this.selectData.addAll(cboList);
        }
    }

    /**
     * Clears the selection to exactly this one entry and redraws. A null argument changes nothing
     * and does not redraw.
     */
    public void setSelectData(ProfessionInfo cboValue) {
        if (cboValue != null) {
            this.selectData.clear();
            this.selectData.add(cboValue);
            CountProfessionAdapter.this.notifyDataSetChanged();
        }
    }

    /**
     * An entry already selected is not added twice. The refresh happens for any non-null argument.
     */
    public void addSelectData(ProfessionInfo professionInfo) {
        if (professionInfo != null) {
            if (!isSelectData(professionInfo)) {
                selectData.add(professionInfo);
            }
            CountProfessionAdapter.this.notifyDataSetChanged();
        }
    }

    /**
     * Redraws even when the entry was not in the selection.
     */
    public void delSelectData(ProfessionInfo cboValue) {
        if (isSelectData(cboValue)) {
            selectData.remove(cboValue);
        }
        CountProfessionAdapter.this.notifyDataSetChanged();
    }

    public boolean isSelectData(ProfessionInfo professionInfo) {
        return selectData.contains(professionInfo);
    }

    /**
     * Returns the live list, not a copy, so caller changes affect which rows show as checked.
     */
    public List<ProfessionInfo> getSelectData() {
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
        // The cast requires the constructor's list to hold only ProfessionInfo entries.
        ProfessionInfo professionInfo = (ProfessionInfo)this.getItem(position);
        typeName.setText(professionInfo.getTypeName());
        if (isSelectData(professionInfo)) {
            checkImg.setImageResource(R.mipmap.checked);
        }
        else {
            checkImg.setImageResource(R.mipmap.unchecked);
        }
        return convertView;
    }

}
