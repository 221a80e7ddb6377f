/*
 * Shows choice dialog rows through DataAdapter. Each row is one TextView in customer_dialog_item,
 * placed on the item's background colour resource, and its text colour marks whether the item is
 * selected. Text, colour and selection are plain mutable fields on ItemWithColor, so changing them
 * and notifying the adapter redraws the rows.
 */
package com.elvania.crm.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.elvania.saas.crm.R;

import java.util.List;

/**
 * Rows of a choice dialog, each a text on its own background colour; a selected row shows its
 * text highlighted.
 */
public class DialogItemWithColorAdapter extends DataAdapter<DialogItemWithColorAdapter.ItemWithColor> {

    /** One dialog row: its text, the colour resource of its background and whether it is chosen. */
    public static class ItemWithColor {
        private String text;
        private int colorResId;
        private boolean selected;

        public ItemWithColor(String text, int colorResId) {
            // A row made this way starts unselected.
            this(text, colorResId, false);
        }

        public ItemWithColor(String text, int colorResId, boolean selected) {
            this.text = text;
            this.colorResId = colorResId;
            this.selected = selected;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public int getColorResId() {
            return colorResId;
        }

        public void setColorResId(int colorResId) {
            this.colorResId = colorResId;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    public DialogItemWithColorAdapter(Context context, List<ItemWithColor> items) {
        super(context, items);
    }

    @Override
    public int[] getFindViewByIDs() {
        // renderData reads only this view, so it is the only id looked up.
        return new int[]{R.id.dialog_item_text};
    }

    @Override
    public View getLayout(int position, DataViewHolder vh) {
        return getResourceView(R.layout.customer_dialog_item);
    }

    @Override
    public void renderData(int position, DataViewHolder vh, View convertView) {
        ItemWithColor item = getItemT(position);
        TextView textView = vh.getView(TextView.class, R.id.dialog_item_text);
        // A null item or a missing text view leaves the row untouched.
        if (item != null && textView != null) {
            textView.setText(item.getText());
            // A colour resource of 0 leaves the row's current background as it is.
            if (item.getColorResId() != 0) {
                convertView.setBackgroundResource(item.getColorResId());
            }
            // One of two opaque ARGB colours is set on every call, so a recycled row never keeps
            // the previous item's highlight.
            textView.setTextColor(item.isSelected() ? 0xff1e88e5 : 0xff333333);
        }
    }
}
