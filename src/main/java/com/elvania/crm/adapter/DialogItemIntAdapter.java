/*
 * Renders a list of integers, one per dialog row, into the single text view of the dialog item
 * layout.
 */
package com.elvania.crm.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.elvania.saas.crm.R;

import java.util.List;

public class DialogItemIntAdapter extends DataAdapter<Integer> {

    public DialogItemIntAdapter(Context context, List<Integer> items) {
        super(context, items);
    }

    @Override
    public int[] getFindViewByIDs() {
        int[] dialogItemTxtViewIds = {R.id.dialog_item_text};
        return dialogItemTxtViewIds;
    }

    @Override
    public View getLayout(int position, DataViewHolder vh) {
        View view = getResourceView(R.layout.customer_dialog_item);
        return view;
    }

    @Override
    public void renderData(int position, DataViewHolder vh, View view) {
        // The Integer is unboxed and passed to TextView.setText(int), which treats it as a string
        // resource id, so each element must be a resource id; a null element throws on unboxing.
        Integer info = getItemT(position);

        TextView dialogItemView = vh.getView(TextView.class, R.id.dialog_item_text);

        dialogItemView.setText(info);
    }

}
