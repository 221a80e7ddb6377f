/*
 * Renders each FilterItemValue as one text cell for DataAdapter. getFindViewByIDs names the cell's
 * single view id, getLayout gives the cell layout, and renderData writes the label and picks its
 * colour from the value's checked flag. The adapter starts with its own empty list.
 */
package com.elvania.crm.adapter.customer;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.elvania.crm.adapter.DataAdapter;
import com.elvania.crm.adapter.DataViewHolder;
import com.elvania.crm.data.model.customer.FilterItemValue;
import com.elvania.saas.crm.R;

import java.util.ArrayList;

/**
 * The values of one filter group as grid cells; checked values are drawn highlighted.
 */
public class FilterItemGridAdapter extends DataAdapter<FilterItemValue> {

    /**
     * Both colours are parsed once, when the class loads, instead of once per cell.
     */
    private static final int COLOR_CHECKED = Color.parseColor("#2D7BE5");
    private static final int COLOR_NORMAL = Color.parseColor("#333333");

    public FilterItemGridAdapter(Context context) {
        super(context, new ArrayList<FilterItemValue>());
    }

    @Override
    public int[] getFindViewByIDs() {
        return new int[]{
                R.id.filter_item_value
        };
    }

    @Override
    public View getLayout(int position, DataViewHolder vh) {
        return getResourceView(R.layout.layout_filter_item_checkeditem);
    }

    @Override
    public void renderData(int position, DataViewHolder vh, View convertView) {
        TextView label = vh.getView(TextView.class, R.id.filter_item_value);
        FilterItemValue value = getItemT(position);
        // When getItemT gives no value for the position, the cell is left exactly as it was.
        if (value != null) {
            label.setText(value.getLabel());
            // The colour is set on every render, checked or not, so a recycled cell never keeps
            // the colour of the value it showed before.
            label.setTextColor(value.isChecked() ? COLOR_CHECKED : COLOR_NORMAL);
        }
    }
}
