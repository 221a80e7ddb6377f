/*
 * Shows a flat list of DynamicGroup rows in two styles. A row whose id matches
 * PrivilegeSettingActivity.DYNAMIC_GROUP_ID uses the group header layout; every other row uses the
 * item layout. getItemViewType decides the style, getView dispatches on it, and both builders bind
 * only the entry's name.
 */
package com.elvania.crm.adapter.dynamic;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvania.crm.activity.dynamic.PrivilegeSettingActivity;
import com.elvania.crm.data.model.dynamic.DynamicGroup;
import com.elvania.crm.storage.MainApplication;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

public class PrivilegeSettingAadapter extends BaseAdapter {

    private List<DynamicGroup> allDatas = new ArrayList<DynamicGroup>();

    /**
     * Fills the list through setItems, so a null list gives an empty adapter.
     */
    public PrivilegeSettingAadapter(boolean isRepost, List<DynamicGroup> allDatas) {
        this.setItems(isRepost, allDatas);
    }

    public int getCount() {
        return allDatas.size();
    }

    @Override
    public int getItemViewType(int position) {
        long dynamicGroupId = allDatas.get(position).getId();
        // Both sides are compared as decimal text, so a row is a header (type 0) only when its id
        // prints exactly like the constant; every other row is type 1.
        return String.valueOf(PrivilegeSettingActivity.DYNAMIC_GROUP_ID).equals("" + dynamicGroupId) ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        // Two types give the ListView separate recycle pools. A view handed to getGroupView or
        // getChildeView was therefore inflated by that same method, and its tag holds the matching
        // ViewHolder.
        return 2;
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Replaces the contents in place without calling notifyDataSetChanged; a null list clears the
     * adapter.
     */
    public void setItems(boolean isRepost, List<DynamicGroup> allDatas) {
        this.allDatas.clear();
        if (allDatas != null) {
            this.allDatas.addAll(allDatas);
        }
    }

    /**
     * Returns the adapter's own list, so a caller that changes it changes what the adapter shows.
     */
    public List<DynamicGroup> getAllDatas() {
        return allDatas;
    }

    @Override
    public View getView(int position, View contentView, ViewGroup arg2) {
        int type = getItemViewType(position);
        DynamicGroup dynamicGroup = allDatas.get(position);
        return type == 0 ? getGroupView(contentView, dynamicGroup) : getChildeView(contentView, dynamicGroup);
    }

    private View getGroupView(View contentView, DynamicGroup dynamicGroup) {
        ViewHolder groupHolder = null;
        if (contentView == null) {
            // Inflating with a null parent means the layout_ attributes on the row's root are not
            // applied from a parent.
            contentView = MainApplication.getInstance().getInflater().inflate(R.layout.dynamic_privilege_group_item, null);
            groupHolder = new ViewHolder();

            groupHolder.name = (TextView) contentView.findViewById(R.id.tv_dynamic_privilege_group_title);

            contentView.setTag(groupHolder);
        } else {
            groupHolder = (ViewHolder) contentView.getTag();
        }
        groupHolder.name.setText(dynamicGroup.getName());
        return contentView;
    }

    /**
     * Same holder pattern as getGroupView, but bound to the dept_name text of the item layout.
     */
    private View getChildeView(View contentView, DynamicGroup dynamicGroup) {
        ViewHolder itemHolder = null;

        if (contentView == null) {
            contentView = MainApplication.getInstance().getInflater().inflate(R.layout.dynamic_privilege_item, null);
            itemHolder = new ViewHolder();
            itemHolder.name = (TextView) contentView.findViewById(R.id.dept_name);
            contentView.setTag(itemHolder);
        } else {
            itemHolder = (ViewHolder) contentView.getTag();
        }

        itemHolder.name.setText(dynamicGroup.getName());

        return contentView;
    }

    class ViewHolder {
        TextView name;
    }
}
