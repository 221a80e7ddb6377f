/*
 * Shows a list of RoleAndUser entries, each row an avatar and a name. setData swaps the list and
 * redraws; until it is called the count is 0. The avatar source depends on isRole: user rows use
 * the user id and name, while role rows prefer a photo URL and fall back to the user id and name.
 * Rows reuse views through a ViewHolder kept in the view's tag.
 */
package com.elvania.crm.adapter.approval;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvania.crm.data.model.approval.RoleAndUser;
import com.elvania.crm.util.UserIconUtil;
import com.elvania.saas.crm.R;

import java.util.List;

public class ChooseCharacterAdapter extends BaseAdapter {
    private Context             mContext;
    private List<RoleAndUser> items;

    public ChooseCharacterAdapter(Context context){
        mContext = context;
    }

    /**
     * Keeps the caller's list without copying it and redraws at once.
     */
    public void setData(List<RoleAndUser> list)  {
        this.items = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Unlike the other lookups, this one does not check for a null list. A null userId falls
        // back to the position.
        RoleAndUser item = items.get(position);
        return item.userId == null ? position : item.userId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view is inflated only when none is recycled; its three child views are looked up
        // once and stored in the tag for reuse.
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.approval_choose_charac_item, null);
            holder = new ViewHolder();
            holder.ivHead = (ImageView) convertView.findViewById(R.id.recevier_icon);
            holder.tvFirstName = (TextView) convertView.findViewById(R.id.tv_recevier_icon);
            holder.name = (TextView) convertView.findViewById(R.id.recevier_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        RoleAndUser item = items.get(position);
        // A user row gets an icon only when it has both an id and a non-empty name. Otherwise the
        // recycled view is left without an icon.
        holder.ivHead.setImageDrawable(null);
        holder.tvFirstName.setText("");
        if(!item.isRole) {
            if (item.userId != null && !TextUtils.isEmpty(item.userName)) {
                UserIconUtil.getUserIcon(item.userId, item.userName, holder.ivHead, holder.tvFirstName);
            }

        }else {
            // For role rows only a null photoUrl falls back; an empty one is still passed on,
            // together with a name that may be empty.
            if(item.photoUrl != null){
                UserIconUtil.getUserIcon(item.photoUrl, item.userName, holder.ivHead,holder.tvFirstName);
            }else {
                if(item.userId != null && !TextUtils.isEmpty(item.userName)) {
                    UserIconUtil.getUserIcon(item.userId, item.userName, holder.ivHead, holder.tvFirstName);
                }
            }

        }
        // The row text is the entry's name, not userName, which only feeds the avatar.
        holder.name.setText(item.name);
        return convertView;
    }

    class ViewHolder {
        public ImageView    ivHead;
        public TextView     name;
        public TextView     tvFirstName;
    }
}
