/*
 * Lists trail members, each with an avatar, a name and a check mark, for picking one member. The
 * selection is a single remembered member, matched to rows by user id. The adapter never changes
 * the selection itself, so a caller sets it with setSelcecMember and then refreshes the list to
 * move the check mark.
 */
package com.elvania.crm.adapter.trail;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvania.crm.adapter.base.BaseListAdapter;
import com.elvania.crm.data.model.trail.TrailMemberInfo;
import com.elvania.crm.util.UserIconUtil;
import com.elvania.saas.crm.R;

import java.util.List;

public class TrailMemberAdapter extends BaseListAdapter {
    /**
     * Null means no row shows as checked.
     */
    private TrailMemberInfo selectMemberInfo;

    public TrailMemberAdapter(Context mContext, List listData) {
        super(mContext, listData);
    }

    @Override
    public int getItemResource() {
        return R.layout.trail_member_item;
    }

    public void setSelcecMember(TrailMemberInfo memberInfo) {
        this.selectMemberInfo = memberInfo;
    }

    public TrailMemberInfo getSelcecMember() {
        return selectMemberInfo;
    }

    @Override
    public View getItemView(int position, View convertView, ViewHolder holder) {
        TextView memberName = (TextView) holder.getView(R.id.trail_member_item_name);
        TextView headTV = (TextView) holder.getView(R.id.trail_member_item_header_tv);
        ImageView headIMG = (ImageView) holder.getView(R.id.trail_member_item_header_img);
        ImageView checkBtn = (ImageView) holder.getView(R.id.trail_member_item_check);

        TrailMemberInfo trailMemberInfo = (TrailMemberInfo) getItem(position);
        if (trailMemberInfo != null) {
            // Matched by user id rather than by object identity, so an equal member from another
            // list is still checked.
            if (selectMemberInfo != null && selectMemberInfo.getUserId() == trailMemberInfo.getUserId()) {
                checkBtn.setImageResource(R.mipmap.checked);
            } else {
                checkBtn.setImageResource(R.mipmap.unchecked);
            }
            // The avatar is filled by UserIconUtil from the user id and display name into the
            // image and text header views.
            UserIconUtil.getUserIcon(trailMemberInfo.getUserId(), trailMemberInfo.getDisplayName(), headIMG, headTV);
            memberName.setText(trailMemberInfo.getDisplayName());
        }
        return convertView;
    }
}
