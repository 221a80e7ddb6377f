/*
 * Feeds an expandable side menu of mail boxes: each group is a MailSlidingInfo with a name, an
 * icon, an unread count and an optional child list of MailBox folders. refreshListData copies the
 * supplied list and redraws. Group and child views show each name with its unread count. Clicking
 * a child notifies the fragment and then sends a local broadcast with the folder's id, its name
 * and a tags flag. Until refreshListData receives a list, getGroupCount reports no groups.
 */
package com.elvania.crm.adapter.mail;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvania.crm.data.model.mail.MailBox;
import com.elvania.crm.data.model.mail.MailSlidingInfo;
import com.elvania.crm.fragment.MailListFragment;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

public class MailSlidingAdapter extends BaseExpandableListAdapter {

    private Context mContext;

    /**
     * Null until the first non-null refreshListData call; after that, a list owned by the adapter.
     */
    private List<MailSlidingInfo> dataList;

    private MailListFragment fragment;

    public MailSlidingAdapter(MailListFragment fragment) {
        super();
        this.mContext = fragment.getActivity();
        this.fragment = fragment;
    }

    @Override
    public int getGroupCount() {
        return dataList != null ? dataList.size() : 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A group without a child list counts as having zero children.
        List<MailBox> childList = dataList.get(groupPosition).getChildList();
        return childList != null ? childList.size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        // All ids here are 0, so they are declared unstable.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ViewGroupHolder groupHolder = null;
        // Rows are recycled: a new view has its holder stored as the tag, and a reused view takes
        // the holder back from it.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.mail_sliding_group_item, null);
            groupHolder = new ViewGroupHolder(convertView);
            convertView.setTag(groupHolder);
        } else {
            groupHolder = (ViewGroupHolder) convertView.getTag();
        }

        String name = dataList.get(groupPosition).getName();
        int unCountRead = dataList.get(groupPosition).getUnReadCount();
        // A positive unread count is appended in brackets, so the name Inbox with 3 unread shows
        // Inbox(3); a count of zero or below shows the bare name.
        if (unCountRead > 0) {
            name = name.concat("(").concat(String.valueOf(unCountRead)).concat(")");
        }
        groupHolder.tvName.setText(name);
        groupHolder.imgLog.setImageResource(dataList.get(groupPosition).getImageResource());
        // Groups without children keep the arrow INVISIBLE rather than GONE, so the row keeps the
        // arrow's space; the arrow image still flips with the expanded state.
        if (dataList.get(groupPosition).isChildFlag()) {
            groupHolder.imgArrow.setVisibility(View.VISIBLE);
        } else {
            groupHolder.imgArrow.setVisibility(View.INVISIBLE);
        }
        if (isExpanded) {
            groupHolder.imgArrow.setImageResource(R.mipmap.customer_filter_up_new);
        } else {
            groupHolder.imgArrow.setImageResource(R.mipmap.customer_filter_down_new);
        }
        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ViewChildHolder childHolder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.mail_sliding_child_item, null);
            childHolder = new ViewChildHolder(convertView);
            convertView.setTag(childHolder);
        } else {
            childHolder = (ViewChildHolder) convertView.getTag();
        }
        final MailBox mailBox = dataList.get(groupPosition).getChildList().get(childPosition);
        String name = mailBox.getFolderName();
        int unCountRead = mailBox.getUnreadCount();
        if (unCountRead > 0) {
            name = name.concat("(").concat(String.valueOf(unCountRead)).concat(")");
        }
        childHolder.tvName.setText(name);
        // Children reuse their group's icon rather than having one of their own.
        childHolder.imgLog.setImageResource(dataList.get(groupPosition).getImageResource());

        // The listener is reset on every bind so that the captured mailBox and groupPosition match
        // the row the view now shows.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The fragment is notified first. The broadcast is sent only if the folder id is
                // non-empty, and the id must be numeric text because Long.valueOf throws
                // otherwise.
                fragment.onTvRightNextClick();
                if (null != mailBox && !TextUtils.isEmpty(mailBox.getId())) {
                    // Children of the group at position 8 are sent with isTags true; children of
                    // every other group are sent with false.
                    if (groupPosition == 8) {
                        sendBroadcast(Long.valueOf(mailBox.getId()), mailBox.getFolderName(), true);
                    } else {
                        sendBroadcast(Long.valueOf(mailBox.getId()), mailBox.getFolderName(), false);
                    }
                }
            }
        });
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children report themselves as not selectable; clicks are handled by the listener set in
        // getChildView.
        return false;
    }

    /**
     * A null list is ignored and the current rows stay; otherwise the contents are copied into the
     * adapter's own list before the redraw.
     */
    public void refreshListData(List<MailSlidingInfo> dataList) {
        if (null != dataList) {
            if (null == this.dataList) {
                this.dataList = new ArrayList<>();
            }
            this.dataList.clear();
            this.dataList.addAll(dataList);
            notifyDataSetChanged();
        }
    }

    class ViewGroupHolder {
        ImageView imgLog;
        ImageView imgArrow;
        TextView tvName;

        ViewGroupHolder(View convertView) {
            imgLog = (ImageView) convertView.findViewById(R.id.img_sliding_group_item_log);
            imgArrow = (ImageView) convertView.findViewById(R.id.img_sliding_group_item_arrow);
            tvName = (TextView) convertView.findViewById(R.id.text_sliding_group_item_name);
        }
    }

    class ViewChildHolder {
        ImageView imgLog;
        TextView tvName;

        ViewChildHolder(View convertView) {
            imgLog = (ImageView) convertView.findViewById(R.id.img_sliding_child_item_log);
            tvName = (TextView) convertView.findViewById(R.id.text_sliding_child_item_name);
        }
    }

    /**
     * The broadcast stays inside the app's process; a receiver must register for this action
     * string and read the extras folderId (a long), folderName and isTags.
     */
    private void sendBroadcast(long folderId, String folderName, boolean isTags) {
        Intent intent = new Intent("com.elvania.crm.ACTION_SWITCH_BOX");
        intent.putExtra("folderId", folderId);
        intent.putExtra("folderName", folderName);
        intent.putExtra("isTags", isTags);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
