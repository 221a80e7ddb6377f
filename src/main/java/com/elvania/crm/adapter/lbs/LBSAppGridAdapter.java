/*
 * Backs a grid where each LBSSdkInfoHolder gives a logo resource and a label, inflated from a
 * layout id supplied at construction. The constructor keeps the caller's list, while the setter
 * copies into a fresh list and does not notify the view.
 */
package com.elvania.crm.adapter.lbs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvania.crm.data.holder.LBSSdkInfoHolder;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 地图首页grid图标adapter
 */
public class LBSAppGridAdapter extends BaseAdapter {

    /**
     * The layout must contain iv_navi_app_icon and tv_navi_app_name, which getView binds.
     */
    private int                     layoutId;

    List<LBSSdkInfoHolder>          lbsSdkInfoHolders     = new ArrayList<LBSSdkInfoHolder>();

    public LBSAppGridAdapter(List<LBSSdkInfoHolder> lbsSdkInfoHolders, int layoutId) {
        super();
        // The reference is stored as is and may be null; getCount then reports 0.
        this.lbsSdkInfoHolders = lbsSdkInfoHolders;
        this.layoutId = layoutId;
    }

    public List<LBSSdkInfoHolder> getLbsSdkInfoHolders() {
        return lbsSdkInfoHolders;
    }

    public void setLbsSdkInfoHolders(List<LBSSdkInfoHolder> lbsSdkInfoHolders) {
        // A null or empty argument leaves an empty list, never null.
        this.lbsSdkInfoHolders = new ArrayList<LBSSdkInfoHolder>();
        if (lbsSdkInfoHolders != null && lbsSdkInfoHolders.size() > 0) {
            this.lbsSdkInfoHolders.addAll(lbsSdkInfoHolders);
        }
    }

    /**
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return lbsSdkInfoHolders == null ? 0 : lbsSdkInfoHolders.size();
    }

    /**
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public LBSSdkInfoHolder getItem(int position) {
        // Positions past the end yield null: with 3 items, position 3 returns null.
        return lbsSdkInfoHolders == null || lbsSdkInfoHolders.size() <= position ? null : lbsSdkInfoHolders.get(position);
    }

    /**
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * @see android.widget.Adapter#getView(int, View, ViewGroup)
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            LayoutInflater inflater = MainApplication.getInstance().getInflater();
            convertView = inflater.inflate(layoutId, null);
            viewHolder = new ViewHolder();
            viewHolder.iconImagView = (ImageView) convertView.findViewById(R.id.iv_navi_app_icon);
            viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.tv_navi_app_name);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Any exception while binding is passed to Utils.getStackTrace, so one bad entry does not
        // stop the grid; that row keeps whatever it showed before.
        try {
            viewHolder.iconImagView.setBackgroundResource(lbsSdkInfoHolders.get(position).getLogo());
            viewHolder.nameTextView.setText(lbsSdkInfoHolders.get(position).getInfo());
        } catch (Exception e) {
            Utils.getStackTrace(e);
        }
        return convertView;
    }

    class ViewHolder {

        ImageView iconImagView;
        TextView  nameTextView;
    }
}
