/*
 * Renders Menu entries as dialog rows with an icon and a title, both taken from resource ids held
 * in each entry. The row layout can be passed in; otherwise a default item layout is used.
 */
package com.elvania.crm.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvania.crm.data.model.Menu;

import im.quar.autolayout.R;

import java.util.List;

public class DialogItemTAdapter extends DataAdapter<Menu> {

    /**
     * Zero, the value left by the two-argument constructor, selects the default layout; a supplied
     * layout must contain both the image and name ids.
     */
    private int layoutId;

    public DialogItemTAdapter(Context context, List<Menu> items) {
        super(context, items);
    }

    public DialogItemTAdapter(Context context, List<Menu> items, int layoutId) {
        super(context, items);
        this.layoutId = layoutId;
    }

    @Override
    public int[] getFindViewByIDs() {
        int[] dialogItemTxtViewIds = {R.id.image, com.elvania.saas.crm.R.id.name};
        return dialogItemTxtViewIds;
    }

    @Override
    public View getLayout(int position, DataViewHolder vh) {
        View view = null;
        if (layoutId != 0) {
            view = getResourceView(layoutId);
        }
        else {
            view = getResourceView(com.elvania.saas.crm.R.layout.customer_dialog_item5);
        }

        return view;
    }

    @Override
    public void renderData(int position, DataViewHolder vh, View view) {
        Menu info = getItemT(position);

        TextView dialogItemView = vh.getView(TextView.class, com.elvania.saas.crm.R.id.name);

        // titleRes goes to setText(int) as a string resource, and iconRes becomes the image's
        // background rather than its source.
        dialogItemView.setText(info.titleRes);
        vh.getView(ImageView.class, R.id.image).setBackgroundResource(info.iconRes);
    }

}
