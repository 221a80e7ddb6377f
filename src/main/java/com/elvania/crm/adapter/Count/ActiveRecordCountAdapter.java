/*
 * Feeds a two-level expandable list. Each group is an ActiveRecordCount that shows its item type
 * name. Its children are the CountInfo entries it holds, each shown as a creator name, a count and
 * a progress bar. Callers supply the groups through the constructor or setItems, the shared bar
 * maximum through setMaxProgress, and optionally a map of user ids to names through setUserMap.
 * These values are read only when rows are bound, so they should be set before the list draws or
 * be followed by notifyDataSetChanged. Child rows look up the creator's name in the map first and
 * fall back to DataUtils.getEmployeeName.
 */
package com.elvania.crm.adapter.Count;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.elvania.crm.data.model.Count.ActiveRecordCount;
import com.elvania.crm.data.model.Count.CountInfo;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.widget.XNumberProgressBar;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActiveRecordCountAdapter extends BaseExpandableListAdapter {
    /**
     * The adapter keeps its own list and copies elements into it. A null list passed to the
     * constructor or to setItems leaves the current contents as they were.
     */
    private List<ActiveRecordCount> items = new ArrayList<ActiveRecordCount>();
    private HashMap<Long, String> userMap;
    private Context context;
    /**
     * Stays 0 until setMaxProgress is called. getChildView applies it to every child bar before
     * setting that row's count, so all bars share one scale.
     */
    private int maxProgress;

    public ActiveRecordCountAdapter(Context context, List<ActiveRecordCount> list) {
        this.context = context;
        if (list != null) {
            this.items.clear();
            this.items.addAll(list);
        }
    }

    /**
     * @see android.widget.ExpandableListAdapter#getGroupCount()
     */
    @Override
    public int getGroupCount() {
        return this.items.size();
    }

    /**
     * @see android.widget.ExpandableListAdapter#getChildrenCount(int)
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        // A null group, or a group whose CountInfo list is null, reports zero children.
        return this.items.get(groupPosition) == null || this.items.get(groupPosition).getCountInfo() == null ? 0
                : this.items.get(groupPosition).getCountInfo().size();
    }

    /**
     * @see android.widget.ExpandableListAdapter#getGroup(int)
     */
    @Override
    public ActiveRecordCount getGroup(int groupPosition) {
        return this.items.get(groupPosition);
    }

    /**
     * @see android.widget.ExpandableListAdapter#getChild(int, int)
     */
    @Override
    public CountInfo getChild(int groupPosition, int childPosition) {
        // Returns null in the same null cases that getChildrenCount treats as empty. Otherwise an
        // out-of-range childPosition throws from the list's get.
        return this.items.get(groupPosition) == null || this.items.get(groupPosition).getCountInfo() == null ? null
                : this.items.get(groupPosition).getCountInfo().get(childPosition);
    }

    /**
     * @see android.widget.ExpandableListAdapter#getGroupId(int)
     */
    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, so after setItems reorders the groups, the same id can name a
        // different group.
        return groupPosition;
    }

    /**
     * @see android.widget.ExpandableListAdapter#getChildId(int, int)
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * @see android.widget.ExpandableListAdapter#hasStableIds()
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Unlike cleanData, this does not call notifyDataSetChanged, so the list redraws only once the
     * caller notifies it.
     */
    public void setItems(List<ActiveRecordCount> list) {
        if (list != null) {
            this.items.clear();
            this.items.addAll(list);
        }
    }

    public void cleanData() {
        if(null != items){
            this.items.clear();
        }
        notifyDataSetChanged();
    }
    /**
     * @see android.widget.ExpandableListAdapter#getGroupView(int, boolean, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // A recycled view carries its ViewHolder in its tag, so findViewById runs only when a view
        // is first inflated.
        if (convertView == null) {
            LayoutInflater inflater = MainApplication.getInstance().getInflater();
            convertView = inflater.inflate(R.layout.count_active_record_first_item, null);
            viewHolder = new ViewHolder();
            viewHolder.recordType = (TextView) convertView.findViewById(R.id.record_type);
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        ActiveRecordCount contentBean = this.getGroup(groupPosition);
        // A null group leaves the recycled view's previous text in place.
        if (contentBean != null) {
            viewHolder.recordType.setText(contentBean.getItemTypeName());
        }
        return convertView;
    }

    /**
     * @see android.widget.ExpandableListAdapter#getChildView(int, int, boolean, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            LayoutInflater inflater = MainApplication.getInstance().getInflater();
            convertView = inflater.inflate(R.layout.count_active_record_second_item, null);
            viewHolder = new ViewHolder();
            viewHolder.recordName = (TextView) convertView.findViewById(R.id.record_name);
            viewHolder.recordCount = (TextView) convertView.findViewById(R.id.record_count);
            viewHolder.recordPg = (XNumberProgressBar) convertView.findViewById(R.id.record_pg);
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        CountInfo countInfo = this.getChild(groupPosition, childPosition);
        if (countInfo != null) {
            // Names longer than five characters are shortened by maxLengText before display.
            maxLengText(viewHolder.recordName, getUserName(countInfo.getCreateBy()));
            viewHolder.recordCount.setText(String.valueOf(countInfo.getCount()));
            // Every child bar gets the same maximum, so bar lengths compare counts across all rows
            // and groups.
            viewHolder.recordPg.setMax(maxProgress);
            viewHolder.recordPg.setProgress(countInfo.getCount());
        }
        return convertView;
    }

    /**
     * @see android.widget.ExpandableListAdapter#isChildSelectable(int, int)
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
    }

    /**
     * One holder class serves both row types. Group views fill only recordType, and child views
     * fill only the other three fields.
     */
    public class ViewHolder {
        TextView recordType, recordName, recordCount;
        XNumberProgressBar recordPg;
    }

    private void maxLengText(TextView textView, String content) {
        // Example: a 7-character name keeps its first 4 characters plus "...", giving 7 characters
        // again. A name of exactly 5 characters is shown whole.
        if (StringUtils.hasLength(content) && content.length() > 5) {
            content = content.substring(0, 4);
            content = content + "...";
        }
        textView.setText(content);
    }

    public void setUserMap(HashMap userMap) {
        this.userMap = userMap;
    }

    /**
     * Uses userMap when it is non-null, non-empty and contains the id. Otherwise the name comes
     * from DataUtils.getEmployeeName. A key that is present with a null value returns null rather
     * than falling back.
     */
    private String getUserName(Long null_text) {
        String user_name = "";
        boolean isUser = false;
        if (userMap != null && userMap.size() > 0 && userMap.containsKey(null_text)) {
            isUser = true;
            user_name = userMap.get(null_text);
        }

        if (!isUser) {
            user_name = DataUtils.getEmployeeName(null_text);
        }
        return user_name;
    }
}
