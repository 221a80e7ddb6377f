/*
 * Renders each SortItem as a row with its label and a check image for DataAdapter.
 * getFindViewByIDs lists the two view ids, getLayout gives the row layout, and renderData fills
 * both views from the item. The checked flag picks which image is shown.
 */
package com.elvania.crm.adapter.customer;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvania.crm.adapter.DataAdapter;
import com.elvania.crm.adapter.DataViewHolder;
import com.elvania.crm.data.model.customer.SortItem;
import com.elvania.saas.crm.R;

import java.util.ArrayList;

/**
 * The sort choices of the filter and sort panel; the checked choice shows the check mark.
 */
public class SortListAdapter extends DataAdapter<SortItem> {

    public SortListAdapter(Context context) {
        super(context, new ArrayList<SortItem>());
    }

    @Override
    public int[] getFindViewByIDs() {
        // These are the ids that renderData reads back through vh.getView.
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
        SortItem sortItem = getItemT(position);
        // When getItemT gives no item, the row keeps whatever it showed last.
        if (sortItem != null) {
            name.setText(sortItem.getLabel());
            // The image is set as the background in both cases, so a recycled row drops the mark
            // of its previous item.
            image.setBackgroundResource(sortItem.isChecked() ? R.mipmap.checked : R.mipmap.unchecked);
        }
    }
}
