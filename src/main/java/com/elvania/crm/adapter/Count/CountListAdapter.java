/*
 * Shows the menu entries of the count screen, each with a title and an icon loaded from the image
 * server. The entry whose module is "activity_sign" is hidden unless the adapter was built with
 * needApply set to true. Every other entry is shown.
 */
package com.elvania.crm.adapter.Count;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvania.crm.adapter.base.BaseListAdapter;
import com.elvania.crm.data.model.Count.CountMenuInfo;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.ImageUtil;
import com.elvania.saas.crm.R;

import java.util.List;

public class CountListAdapter extends BaseListAdapter {
    public CountListAdapter(Context mContext, List listData) {
        super(mContext, listData);
    }

    /**
     * The two-argument constructor leaves mNeedApply false, which hides the activity_sign entry.
     */
    public CountListAdapter(Context mContext, List listData, boolean needApply) {
        super(mContext, listData);
        this.mNeedApply = needApply;
    }

    @Override
    public int getItemResource() {

        return R.layout.crm_item;
    }
    private boolean mNeedApply;

    @Override
    public View getItemView(int position, View convertView, ViewHolder holder) {
        TextView title = (TextView) holder.getView(R.id.title);
        ImageView icon = (ImageView) holder.getView(R.id.icon);
        CountMenuInfo countMenuInfo = (CountMenuInfo)this.getItem(position);
        String module = countMenuInfo.getModule();

        /**
         * 未申请权限隐藏考勤
         */
        if("activity_sign".equals(module)){
            // The row still counts as an item; only its view is set to GONE. Visibility is set on
            // every bind because recycled views keep the previous row's state.
            if(!mNeedApply){
                convertView.setVisibility(View.GONE);
            }else{
                convertView.setVisibility(View.VISIBLE);
            }
        }else{
            convertView.setVisibility(View.VISIBLE);
        }

        // The icon URL joins the current user's image server with the entry's picUrl. The same
        // default icon is passed in all three image arguments.
        ImageUtil.loadImage(DataUtils.getImageServer(DataUtils.getUserId()) + countMenuInfo.getPicUrl(), icon,
                0, R.mipmap.count_list_icon_default, R.mipmap.count_list_icon_default, R.mipmap.count_list_icon_default,
                null);
        title.setText(countMenuInfo.getName());
        return convertView;
    }

}
