/*
 * Renders a list of strings, one per dialog row, into the single text view of the dialog item
 * layout.
 */
package com.elvania.crm.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.elvania.saas.crm.R;

import java.util.List;

public class DialogItemStrAdapter extends DataAdapter<String> {

    public DialogItemStrAdapter(Context context, List<String> items) {
        super(context, items);
    }

    /**
     * Lists the only view id that renderData later fetches through the view holder.
     */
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
        // Unlike the Integer variant, the value is shown as literal text.
        String info = getItemT(position);

        TextView dialogItemView = vh.getView(TextView.class, R.id.dialog_item_text);

        dialogItemView.setText(info);
    }

}
