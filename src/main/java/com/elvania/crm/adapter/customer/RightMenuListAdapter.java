/*
 * Renders menu entries, each an icon and a label, into layout_menu_list_item rows through
 * BaseListAdapter's view holder. One adapter-wide type, set with setMenuListType, styles every row
 * the same way. Type 0 shows the right tag with white text, and any other value hides the tag and
 * uses color_999999 text.
 */
package com.elvania.crm.adapter.customer;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvania.crm.adapter.base.BaseListAdapter;
import com.elvania.saas.crm.R;

import java.util.List;

public class RightMenuListAdapter extends BaseListAdapter<RightMenuListAdapter.RightMenuListItem> {
    /**
     * Defaults to 0, so before setMenuListType is called, rows use the tag-visible, white-text
     * style.
     */
    private int type;

    public RightMenuListAdapter(Context mContext, List<RightMenuListItem> listData) {
        super(mContext, listData);
    }

    public void setMenuListType(int type) {
        this.type = type;
    }

    @Override
    public int getItemResource() {
        return R.layout.layout_menu_list_item;
    }

    @Override
    public View getItemView(int position, View convertView, ViewHolder holder) {
        TextView tvName = (TextView) holder.getView(R.id.menu_item_name);
        ImageView ivTag = (ImageView) holder.getView(R.id.right_tag);
        ImageView ivIcon = (ImageView) holder.getView(R.id.menu_item_icon);
        RightMenuListItem item = getItem(position);
        ivIcon.setImageResource(item.getIconRes());
        tvName.setText(item.getLabel());
        // Styling depends on the adapter's type field, not on the item's own type.
        if (type == 0) {
            ivTag.setVisibility(View.VISIBLE);
            tvName.setTextColor(mContext.getResources().getColor(R.color.white));
        } else {
            ivTag.setVisibility(View.GONE);
            tvName.setTextColor(mContext.getResources().getColor(R.color.color_999999));
        }
        return convertView;
    }

    /**
     * Holds a label, an icon resource id and a per-item type; the adapter reads only the label and
     * icon.
     */
    public static class RightMenuListItem {
        private String label;

        private int iconRes;
        private int type;

        public RightMenuListItem() {
        }

        public RightMenuListItem(String label, int iconRes, int type) {
            this.label = label;
            this.iconRes = iconRes;
            this.type = type;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public int getIconRes() {
            return iconRes;
        }

        public void setIconRes(int iconRes) {
            this.iconRes = iconRes;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }
    }

}
