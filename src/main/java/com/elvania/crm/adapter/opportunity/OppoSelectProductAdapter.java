/*
 * Renders selectable product entries as a label plus a check image, marking a row checked when
 * selectItemValue contains its item. DataAdapter gets the view ids from getFindViewByIDs and the
 * row view from getLayout, then calls renderData per row. Callers own the selection: they replace
 * it, read it, or empty it with clearSelectItemValue, and rows show the change once they are
 * rebound.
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

public class OppoSelectProductAdapter extends DataAdapter<FilterItemValue> {

    /**
     * Starts empty; a null set later renders every row unchecked.
     */
    private List<FilterItemValue> selectItemValue = new ArrayList<FilterItemValue>();

    public OppoSelectProductAdapter(Context context, List<FilterItemValue> items) {
        super(context, items);
    }

    /**
     * Keeps the caller's list itself, so clearSelectItemValue later empties that same list.
     */
    public void setSelectItemValue(List<FilterItemValue> selectItemValue) {
        this.selectItemValue = selectItemValue;
    }

    public List<FilterItemValue> getSelectItemValue() {
        return selectItemValue;
    }

    /**
     * Empties the held list in place; the selection must not be null here.
     */
    public void clearSelectItemValue() {
        this.selectItemValue.clear();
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
