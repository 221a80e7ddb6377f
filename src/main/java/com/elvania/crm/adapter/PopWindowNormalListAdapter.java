/*
 * Backs a popup list of PopModel entries, each with an optional left icon and a title. With no
 * filter title the rows use the add-menu layout and plain dark text; with a filter title they use
 * the centre-menu layout and the entry matching it is highlighted in dark blue. Each row carries
 * its PopModel as a keyed tag so code holding the row view can read the entry back.
 */
package com.elvania.crm.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvania.crm.data.model.PopModel;
import com.elvania.crm.storage.MainApplication;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

public class PopWindowNormalListAdapter extends BaseAdapter {
    private List<PopModel> items = new ArrayList<PopModel>();

    /**
     * Fixed at construction: true exactly when filterTitle is null, and it picks the row layout.
     */
    private boolean isRight;

    private String title = null;

    private Context mContext;

    public PopWindowNormalListAdapter(Context context, List<PopModel> items, String filterTitle) {
        this.title = filterTitle;
        this.mContext = context;
        // Keeps the caller's list by reference, so setItems below clears and refills that same
        // list object.
        this.items = items;
        if (filterTitle == null) {
            isRight = true;
        }
        else {
            isRight = false;
        }
    }

    public List<PopModel> getItems() {
        return items;
    }

    /**
     * Does not notify; call notifyDataSetChanged afterwards for the popup to redraw.
     */
    public void setItems(List<PopModel> items) {
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
    }

    public int getCount() {
        return items == null ? 0 : items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Uses the application's shared inflater rather than one built from mContext.
            LayoutInflater inflater = MainApplication.getInstance().getInflater();
            if (isRight) {
                convertView = inflater.inflate(
                        R.layout.customer_topbar_add_popwindow_items, null);
            }
            else {
                convertView = inflater.inflate(R.layout.topbar_center_popwindow_items,
                        null);
            }
            holder = new ViewHolder();
            holder.scView = (TextView) convertView.findViewById(R.id.pop_list_Item);

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }
        int resId = items.get(position).getIconRes();
        // A resource id of 0 or less means no icon; setCompoundDrawables uses the drawable's
        // bounds as given, so they are set to its minimum size first.
        if (resId > 0) {
            Drawable img = mContext.getResources().getDrawable(resId);
            img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
            holder.scView.setCompoundDrawables(img, null, null, null);
        }
        holder.scView.setText(items.get(position).getTitleRes());
        if (title == null) {
            holder.scView.setTextColor(mContext.getResources().getColor(R.color.color_333333));
        }
        else {
            // Compares the filter title with the entry's getTitleRes value; only an equal match
            // turns blue.
            if (title.equals(items.get(position).getTitleRes())) {
                holder.scView.setTextColor(mContext.getResources()
                        .getColor(R.color.dark_blue));
            }
            else {
                holder.scView.setTextColor(mContext.getResources().getColor(
                        R.color.dark_gray));
            }
        }
        // Keyed tag, so it sits beside the ViewHolder stored by setTag without replacing it.
        convertView.setTag(R.id.ll_common_pop, items.get(position));
        return convertView;
    }

    class ViewHolder {
        TextView scView;
    }

}
