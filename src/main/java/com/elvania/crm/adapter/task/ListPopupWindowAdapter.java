/*
 * Turns a list of PopModel entries into pop-up rows, each an optional icon and a title. Rows are
 * reused through a ViewHolder stored as the row's tag, so the two findViewById calls run once per
 * inflated row. The list is held by reference and may be null: refresh swaps it and redraws, and
 * getModelList hands back the same list.
 */
package com.elvania.crm.adapter.task;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvania.crm.data.model.PopModel;
import com.elvania.saas.crm.R;

import java.util.ArrayList;

/**
 * Rows of the task list pop-up menu: an optional icon and the title of each entry.
 */
public class ListPopupWindowAdapter extends BaseAdapter {
    private Activity            activity;
    private ArrayList<PopModel> modelList;

    public ListPopupWindowAdapter(Activity activity, ArrayList<PopModel> modelList) {
        this.activity = activity;
        // The list is not copied, so the caller's changes to it appear after the next refresh or
        // notifyDataSetChanged.
        this.modelList = modelList;
    }

    public ArrayList<PopModel> getModelList() {
        return modelList;
    }

    /**
     * Replaces the entries and redraws the list.
     */
    public void refresh(ArrayList<PopModel> modelList) {
        this.modelList = modelList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return modelList == null ? 0 : modelList.size();
    }

    @Override
    public PopModel getItem(int position) {
        // Unlike getCount, this does not check for a null list, and a position outside the list
        // throws from List.get.
        return modelList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Rows are inflated with the stored activity, not the parent's context, and the parent
            // is passed only for layout params.
            convertView = LayoutInflater.from(activity).inflate(R.layout.common_popupwindow_list_item, parent, false);
            holder = new ViewHolder();
            holder.ivIcon = (ImageView) convertView.findViewById(R.id.popupwindow_list_item_icon);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.popupwindow_list_item_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        PopModel model = getItem(position);
        // A null title shows empty text, so a recycled row never keeps the title of its previous
        // entry.
        holder.tvTitle.setText(model.getTitleRes() == null ? "" : model.getTitleRes());
        // An icon value of 0 means no icon, and the image is hidden with GONE so it takes no
        // space. Any other value is loaded as a resource and the view is made visible again,
        // because a recycled row may have hidden it.
        if (model.getIconRes() != 0) {
            holder.ivIcon.setImageResource(model.getIconRes());
            holder.ivIcon.setVisibility(View.VISIBLE);
        } else {
            holder.ivIcon.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Holds the two views of one row, found once at inflation and then read from the row's tag.
     */
    class ViewHolder {
        ImageView ivIcon;
        TextView  tvTitle;
    }
}
