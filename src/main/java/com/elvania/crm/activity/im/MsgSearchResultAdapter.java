/*
 * Feeds a list view with per-conversation message search hits, showing at most three rows. Each
 * row's key is a conversation account taken in the map's key order. The matching count entry
 * supplies the session type, which decides whether the title and icon come from the team cache or
 * from the employee table. Rows reuse inflated views through a holder kept in the view's tag.
 */
package com.elvania.crm.activity.im;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.cache.TeamDataCache;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.storage.dao.EmployeeDaoImpl;
import com.elvania.crm.util.ImageUtil;
import com.elvania.crm.util.UserIconUtil;
import com.elvania.saas.crm.R;

import java.util.Map;

public class MsgSearchResultAdapter extends BaseAdapter {

    private Context context;

    /**
     * Keyed by conversation account; setItems only swaps the map and does not call
     * notifyDataSetChanged, so callers must do that themselves.
     */
    private Map<String, IMSearchActivity.MsgCount> items;

    public void setItems(Map<String, IMSearchActivity.MsgCount> items) {
        this.items = items;
    }

    public MsgSearchResultAdapter(Context context, Map<String, IMSearchActivity.MsgCount> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        // Caps the list at three rows even when more conversations matched; a null map gives zero
        // rows.
        return items != null ? (items.size() > 3 ? 3 : items.size()) : 0;
    }

    @Override
    public String getItem(int position) {
        // Position is resolved by copying the key set into an array on every call, so row order
        // follows the map's own iteration order and position must be below the key count.
        String[] accounts = new String[] {};
        accounts = items.keySet().toArray(accounts);
        return accounts[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.im_recent_conversation_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        IMSearchActivity.MsgCount item = items.get(getItem(position));
        if (item != null) {
            String name = null;
            switch (item.sessionType) {
                case Team:
                    ImageUtil.loadImage(
                            "drawable://" + R.mipmap.icon_im_group,
                            holder.icon, 12, R.mipmap.icon_im_group, R.mipmap.icon_im_group,
                            R.mipmap.icon_im_group, null);
                    name = TeamDataCache.getInstance().getTeamName(item.account);
                    break;
                case P2P:
                    Employee e = EmployeeDaoImpl.getInstance().getEmployee(item.account);
                    if (e != null) {

                        UserIconUtil.displayUserIcon(e.getId(), holder.icon, true);
                        name = e.getDisplayName();
                    }
                    break;
                default:
            }
            // A session type other than Team or P2P, or a P2P account with no stored employee,
            // reaches here with a null name and shows an empty title.
            holder.name.setText(name);
            holder.content.setText(item.count + "条相关聊天记录");
        }
        return convertView;
    }

    /**
     * Holds the row's child views so findViewById runs only when a row is inflated, not on each
     * rebind.
     */
    class ViewHolder {

        ImageView icon;

        TextView name;

        TextView content;

        LinearLayout contentArea;

        ViewHolder(View convertView) {
            icon = (ImageView) convertView.findViewById(R.id.conversation_image);
            name = (TextView) convertView.findViewById(R.id.conversation_name);
            content = (TextView) convertView.findViewById(R.id.conversation_signature);
            contentArea = (LinearLayout) convertView.findViewById(R.id.ll_content_area);
        }
    }
}
