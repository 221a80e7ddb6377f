/*
 * Fills a grid or list with one cell per holder, showing the icon and label that the package
 * manager loads from each holder's package info. The cell layout id from the constructor is
 * inflated only when no recycled view is offered, and a ViewHolder stored in the view's tag caches
 * the two child views so recycled cells are only rebound. Any exception while loading the icon or
 * label is caught and passed to Utils.getStackTrace, and the cell is still returned.
 */
package com.elvania.crm.adapter.navigation;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvania.crm.data.holder.NaviAppDataHolder;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

/**
 * apk安装包适配器
 * 
 */
public class NavigationAppGridAdapter extends BaseAdapter {
    /**
     * Replaced by the constructor argument, which may be null; getCount and getItem both treat a
     * null list as empty.
     */
    private List<NaviAppDataHolder> naviAppDataHolders = new ArrayList<NaviAppDataHolder>();
    private int layoutId;

    /**
     * Keeps the caller's list itself rather than a copy, so the caller's later changes to it are
     * seen here.
     */
    public NavigationAppGridAdapter(List<NaviAppDataHolder> appDataHolders, int layoutId) {
        this.naviAppDataHolders = appDataHolders;
        this.layoutId = layoutId;
    }

    public List<NaviAppDataHolder> getNaviAppDataHolders() {
        return naviAppDataHolders;
    }

    /**
     * Always leaves a new non-null list: a null or empty argument gives an empty list, otherwise
     * its items are copied. No refresh is triggered here.
     */
    public void setNaviAppDataHolders(List<NaviAppDataHolder> naviAppDataHolders) {
        this.naviAppDataHolders = new ArrayList<NaviAppDataHolder>();
        if (naviAppDataHolders != null && naviAppDataHolders.size() > 0) {
            this.naviAppDataHolders.addAll(naviAppDataHolders);
        }
    }

    @Override
    public int getCount() {
        return naviAppDataHolders != null ? naviAppDataHolders.size() : 0;
    }

    @Override
    public NaviAppDataHolder getItem(int position) {
        // Guards only the upper end: a position at or past the size gives null.
        return naviAppDataHolders != null && naviAppDataHolders.size() > position ? naviAppDataHolders.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it does not follow an item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = MainApplication.getInstance().getInflater();
            // Inflated without a parent view; the grid attaches the returned view itself.
            convertView = inflater.inflate(layoutId, null);

            viewHolder = new ViewHolder();
            viewHolder.iconImagView = (ImageView) convertView.findViewById(R.id.iv_navi_app_icon);
            viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.tv_navi_app_name);
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Both lookups go through getPackageInfo().applicationInfo; if either throws, the catch
        // leaves this cell's views as they were, which for a recycled cell means its previous icon
        // or name.
        try {
            viewHolder.iconImagView.setBackgroundDrawable(naviAppDataHolders.get(position).getPackageInfo().applicationInfo
                                                              .loadIcon(MainApplication.getInstance().getPackageManager()));
            viewHolder.nameTextView.setText(naviAppDataHolders.get(position).getPackageInfo().applicationInfo
                                                .loadLabel(MainApplication.getInstance().getPackageManager()));
        }
        catch (Exception ex) {
            Utils.getStackTrace(ex);
        }
        return convertView;
    }

    /**
     * Caches the icon and name views so findViewById runs once per inflated cell.
     */
    class ViewHolder {
        ImageView iconImagView;
        TextView nameTextView;
    }
}
