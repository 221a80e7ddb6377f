/*
 * ListView adapter for AdministrativeRegion entries built on SortAdapter. Each row is rendered as
 * an index view plus the region name, and rows are recycled through a ViewHolder kept in the view
 * tag. It supplies the base class with a region's name and adjusts the pinyin for names starting
 * with 重庆.
 */
package com.elvania.crm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvania.crm.data.model.AdministrativeRegion;
import com.elvania.crm.widget.sortlist.SortAdapter;
import com.elvania.saas.crm.R;

import java.util.List;

public class CityListAdapter extends SortAdapter<AdministrativeRegion> {

    private Context mContext;

    public CityListAdapter(Context context) {
        this.mContext = context;
    }

    @Override
    public void setItems(List<AdministrativeRegion> items) {
        super.setItems(items);
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if(convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.select_city_item, null);
            holder = new ViewHolder();
            holder.tvIndex = (TextView)convertView.findViewById(R.id.select_city_index);
            holder.tvName = (TextView)convertView.findViewById(R.id.select_city_name);
            
            // The cached holder lets a recycled row skip the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        this.shouldIndexShow(holder.tvIndex, position, null);

        AdministrativeRegion city = this.getItem(position);
        if(city != null) {
            holder.tvName.setText(city.getName() == null ? "" : city.getName());
        }
        return convertView;
    }

    @Override
    protected String getName(AdministrativeRegion item) {
        return item.getName();
    }

    @Override
    protected String getPinYin(String name) {
        // The whole name is swapped, not just its prefix, for a string whose first character has
        // the chong reading. A name such as 重庆市 then gets its pinyin, and hence its sort letter,
        // from that reading.
        if(name.startsWith("重庆")) {
            name = "冲庆市";
        }
        return super.getPinYin(name);
    }

    class ViewHolder {
        TextView tvIndex;
        TextView tvName;
    }
}
