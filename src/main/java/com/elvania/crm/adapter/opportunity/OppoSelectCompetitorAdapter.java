/*
 * Renders selectable competitor entries as a label plus a check image, reusing the product
 * selection layout and its view ids. DataAdapter gets the ids to look up from getFindViewByIDs,
 * the row view from getLayout, and binds each row in renderData. The selection lives in
 * selectItemValue, which callers read or replace, and a row shows checked when that list contains
 * its item.
 */
package com.elvania.crm.adapter.opportunity;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvania.crm.adapter.DataAdapter;
import com.elvania.crm.adapter.DataViewHolder;
import com.elvania.crm.data.model.customer.FilterItemValue;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

public class OppoSelectCompetitorAdapter extends DataAdapter<FilterItemValue> {

    /**
     * Starts empty; a null set later is treated as nothing selected.
     */
    private List<FilterItemValue> selectItemValue = new ArrayList<FilterItemValue>();

    public OppoSelectCompetitorAdapter(Context context, List<FilterItemValue> items) {
        super(context, items);
    }

    public List<FilterItemValue> getSelectItemValue() {
        return selectItemValue;
    }

    /**
     * Stores the caller's list itself; rows show the change only after the list view rebinds them.
     */
    public void setSelectItemValue(List<FilterItemValue> selectItemValue) {
        this.selectItemValue = selectItemValue;
    }

    @Override
    public int[] getFindViewByIDs() {
        // These ids must exist in select_product_item, since renderData fetches both through the
        // holder.
        return new int[]{
                R.id.select_product_item_name,
                R.id.select_product_item_check
        };
    }

    @Override
    public View getLayout(int position, DataViewHolder vh) {
        return getResourceView(R.layout.select_product_item);
    }

    @Override
    public void renderData(int position, DataViewHolder vh, View convertView) {
        TextView name = vh.getView(TextView.class, R.id.select_product_item_name);
        ImageView image = vh.getView(ImageView.class, R.id.select_product_item_check);
        FilterItemValue filterItemValue = getItemT(position);
        if (filterItemValue != null) {
            name.setText(filterItemValue.getLabel());
            // contains matches by FilterItemValue.equals, so an equal instance counts as selected.
            if (selectItemValue != null && selectItemValue.contains(filterItemValue)) {
                image.setBackgroundResource(R.mipmap.checked);
            } else {
                image.setBackgroundResource(R.mipmap.unchecked);
            }
        }
    }
}
