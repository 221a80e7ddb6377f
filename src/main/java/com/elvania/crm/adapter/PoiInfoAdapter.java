/*
 * Shows a list of places with a name line and an address line, accepting point-of-interest objects
 * from any of three map SDKs. The element type is left generic and getView picks the fields by
 * runtime type: PoiItem title and snippet, PoiInfo name and address, or the reverse-geocoding Poi
 * title and address. setItems copies the given list into the adapter's own list and refreshes the
 * view.
 */
package com.elvania.crm.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.amap.api.services.core.PoiItem;
import com.baidu.mapapi.search.core.PoiInfo;
import com.tencent.lbssearch.object.result.Geo2AddressResultObject;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 附加信息Adapter
 */
public class PoiInfoAdapter<T> extends BaseAdapter {
    private List<T> mDatas;

    private Context mContext;

    public PoiInfoAdapter(Context context) {
        this.mContext = context;
        mDatas = new ArrayList<T>();
    }

    /**
     * Clears and then copies, so later changes to the caller's list do not reach the adapter; a
     * null argument leaves it empty.
     */
    public void setItems(List<T> data) {
        if (mDatas == null) {
            mDatas = new ArrayList<T>();
        }

        mDatas.clear();

        if (data != null) {
            mDatas.addAll(data);
        }

        notifyDataSetChanged();
    }

    public List<T> getItems() {
        return mDatas;
    }

    @Override
    public int getCount() {
        return mDatas == null ? 0 : mDatas.size();
    }

    @Override
    public T getItem(int position) {
        return mDatas == null ? null : mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.dynamic_location_item, null);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.location_name);
            holder.address = (TextView) convertView.findViewById(R.id.location_address);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Items of any other type show an empty name and address.
        String mName = "";
        String mAddress = "";
        // A position outside the list skips binding, leaving whatever text the recycled row
        // already had.
        if (position >= 0 && position < mDatas.size()) {
            T item = mDatas.get(position);
            // 高德地图
            if (item instanceof PoiItem) {
                PoiItem mLocation = (PoiItem) item;
                mName = mLocation.getTitle();
                mAddress = mLocation.getSnippet();
            }
            // 百度地图的
            else if (item instanceof PoiInfo) {
                PoiInfo mLocation = (PoiInfo) item;
                mName = mLocation.name;
                mAddress = mLocation.address;
            }
            // 腾讯地图
            else if (item instanceof Geo2AddressResultObject.ReverseAddressResult.Poi) {
                Geo2AddressResultObject.ReverseAddressResult.Poi mLocation =
                        (Geo2AddressResultObject.ReverseAddressResult.Poi) item;
                mName = mLocation.title;
                mAddress = mLocation.address;
            }
            holder.name.setText(mName);
            holder.address.setText(mAddress);
        }

        return convertView;
    }

    class ViewHolder {
        TextView name;

        TextView address;
    }
}
