/*
 * Fills the back-section list rows: each BackSectionInfo becomes a line with a type-labelled
 * amount and unit, its stage count and a shortened date. View lookup goes through the
 * BaseListAdapter holder, and getItemResource names the row layout it inflates.
 */
package com.elvania.crm.adapter.contract;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.elvania.crm.adapter.base.BaseListAdapter;
import com.elvania.crm.data.model.contract.BackSectionInfo;
import com.elvania.crm.util.StringUtils;
import com.elvania.saas.crm.R;

import java.util.List;

public class BackSetionAdapter extends BaseListAdapter<BackSectionInfo> {

    public BackSetionAdapter(Context mContext, List<BackSectionInfo> listData) {
        super(mContext, listData);
    }

    @Override
    public int getItemResource() {
        return R.layout.contract_item_back_section;
    }

    @Override
    public View getItemView(int position, View convertView, BaseListAdapter<BackSectionInfo>.ViewHolder holder) {
        TextView tvMoney = (TextView) holder.getView(R.id.contract_item_back_section_tv_money);
        TextView tvStages = (TextView) holder.getView(R.id.contract_item_back_section_tv_stages);
        TextView tvDate = (TextView) holder.getView(R.id.contract_item_back_section_tv_date);
        BackSectionInfo backSectionInfo = getItem(position);
        int type = backSectionInfo.getType();
        // Types 1, 2 and 3 map to plan, record and money labels; any other type leaves the amount
        // with no prefix.
        String typeName = "";
        if (type == 1) {
            typeName = mContext.getString(R.string.contract_back_plan);
        } else if (type == 2) {
            typeName = mContext.getString(R.string.contract_back_record);
        } else if (type == 3) {
            typeName = mContext.getString(R.string.contract_back_money);
        }
        tvMoney.setText(typeName + backSectionInfo.getAmount() + backSectionInfo.getUnit());
        tvStages.setText(backSectionInfo.getStages() + "期");
        String dateTime = backSectionInfo.getAdate();
        // Longer values keep only their first 10 characters, which drops a time part written after
        // a date; empty or shorter values pass through unchanged.
        if (StringUtils.hasLength(dateTime) && dateTime.length() > 10) {
            dateTime = dateTime.substring(0, 10);
        }
        tvDate.setText(dateTime);

        return convertView;
    }

}
