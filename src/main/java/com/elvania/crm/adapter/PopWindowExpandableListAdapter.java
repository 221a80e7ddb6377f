/*
 * Backs a popup filter menu shown as an expandable list of PopGroup headers with PopChild entries.
 * Headers are styled by matching their names against string resources for the homepage, department
 * and group sections, and the last header gets a bottom-edge background drawable. A header or
 * child whose name equals topTitle is drawn dark blue as the current choice. Children can be set
 * at construction, by addChild, or by changing the PopGroup objects returned from getGroups.
 */
package com.elvania.crm.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.elvania.crm.data.model.PopChild;
import com.elvania.crm.data.model.PopGroup;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

public class PopWindowExpandableListAdapter extends BaseExpandableListAdapter {

    /**
     * Holds the same PopGroup objects the caller passed, so changing a group's children here or in
     * the caller is seen by both.
     */
    private List<PopGroup> groups = new ArrayList<PopGroup>();

    private Context context;

    // 当前选中的标题，高亮显示
    private String topTitle;

    // 文字是否居中
    private boolean isCentor;

    /**
     * Copies the caller's groups into the adapter's list; null or empty input leaves it empty,
     * with no highlight and default gravity.
     */
    public PopWindowExpandableListAdapter(Context context, List<PopGroup> listPopGroup) {
        this.context = context;
        this.groups.clear();
        if (listPopGroup != null && listPopGroup.size() > 0) {
            this.groups.addAll(listPopGroup);
        }
    }

    /**
     * A non-empty list must hold at least four groups: index 2 receives deptChilds and index 3
     * receives childs. Because the group objects are shared, these children also show through this
     * adapter's list.
     */
    public PopWindowExpandableListAdapter(Context context, List<PopGroup> listPopGroup,
            List<PopChild> deptChilds, List<PopChild> childs, String customerSearchType,
            boolean isCentor) {
        this.context = context;
        this.groups.clear();
        this.topTitle = customerSearchType;
        this.isCentor = isCentor;
        if (listPopGroup != null && listPopGroup.size() > 0) {
            this.groups.addAll(listPopGroup);
            listPopGroup.get(2).setPopChilds(deptChilds);
            listPopGroup.get(3).setPopChilds(childs);
        }
    }

    public List<PopGroup> getGroups() {
        return groups;
    }

    /**
     * Replaces the list reference instead of copying, unlike the constructors, so later changes to
     * the caller's list show here.
     */
    public void setGroups(List<PopGroup> groups) {
        this.groups = groups;
    }

    /**
     * Returns null when the group has no child list, instead of throwing.
     */
    public PopChild getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).getPopChilds() != null ? groups.get(groupPosition)
                .getPopChilds().get(childPosition) : null;
    }

    /**
     * Ids are just positions; with hasStableIds false the list does not rely on them across data
     * changes.
     */
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @SuppressLint("InflateParams")
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Children and headers inflate the same layout; the styling here runs only once per
            // new view, so it must not depend on the child position.
            convertView = LayoutInflater.from(context).inflate(R.layout.pop_child_view, null);
            final TextView txt = (TextView) convertView.findViewById(R.id.groupItem);
            if (isCentor) {
                txt.setGravity(Gravity.CENTER);
            }
            txt.setBackgroundColor(Color.WHITE);
            txt.setHeight(context.getResources().getDimensionPixelOffset(
                    R.dimen.popWindow_common_height));
            txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            // Replaces the white colour set above with a white drawable used for the popup's
            // bottom edge.
            txt.setBackgroundDrawable(context.getResources().getDrawable(
                    R.drawable.pop_window_bg_bottom_white));

            holder = new ViewHolder();
            holder.childName = txt;
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A missing child list or a null child leaves the recycled text as it was.
        List<PopChild> childrenList = groups.get(groupPosition).getPopChilds();
        if (childrenList != null) {
            PopChild item = childrenList.get(childPosition);
            if (item != null) {
                holder.childName.setText(item.getName());

                // topTitle may be null, in which case every child is gray.
                if (topTitle != null && topTitle.equals(item.getName())) {
                    holder.childName
                            .setTextColor(context.getResources().getColor(R.color.dark_blue));
                }
                else {
                    holder.childName.setTextColor(context.getResources().getColor(
                            R.color.dark_gray));
                }
            }
        }

        return convertView;
    }

    public int getChildrenCount(int groupPosition) {
        if (groups.get(groupPosition).getPopChilds() != null) {
            return groups.get(groupPosition).getPopChilds().size();
        }
        else {
            return 0;
        }
    }

    public PopGroup getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    public int getGroupCount() {
        return groups != null ? groups.size() : 0;
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @SuppressLint("InflateParams")
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.pop_child_view, null);
            holder = new ViewHolder();
            holder.groupName = (TextView) convertView.findViewById(R.id.groupItem);
            holder.dividerLeft = convertView.findViewById(R.id.divider_left);
            holder.dividerRight = convertView.findViewById(R.id.divider_right);
            holder.dividerBottom = convertView.findViewById(R.id.divider_bottom);

            // 文字居中
            if (isCentor) {
                // Gravity is set only when the view is inflated; it never needs resetting because
                // isCentor is fixed for the adapter.
                holder.groupName.setGravity(Gravity.CENTER);
            }
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        PopGroup group = getGroup(groupPosition);
        if (group != null) {
            holder.groupName.setText(group.getName());
            // The group name must be non-null, since equals is called on it; a null topTitle
            // simply never matches.
            if ((group.getName()).equals(topTitle)) {
                holder.groupName.setTextColor(context.getResources().getColor(R.color.dark_blue));
            }
            else {
                holder.groupName.setTextColor(context.getResources().getColor(R.color.dark_gray));
            }

            // Each branch below sets text size, height and background on every bind, since a
            // recycled view may carry another branch's style.
            if (group.getName().equals(
                    context.getResources().getString(R.string.dynamic_my_homepage))) {
                holder.groupName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                holder.groupName.setHeight(context.getResources().getDimensionPixelOffset(
                        R.dimen.popWindow_common_height));
                holder.groupName.setBackgroundDrawable(holder.groupName.getContext().getResources()
                        .getDrawable(R.drawable.pop_window_bg_top_white));
            }
            else if (group.getName()
                    .equals(context.getResources().getString(R.string.dynamic_department))) {
                // Department and group headers are section labels: light gray replaces the
                // highlight colour set above, with 11dip text and the shorter department height.
                holder.groupName.setTextColor(context.getResources().getColor(R.color.light_gray));
                holder.groupName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                holder.groupName.setHeight(context.getResources().getDimensionPixelOffset(
                        R.dimen.popWindow_dept_height));
                holder.groupName.setBackgroundColor(context.getResources().getColor(
                        R.color.grey_work_bg));
            }
            else if (group.getName().equals(
                    context.getResources().getString(R.string.dynamic_group))) {
                holder.groupName.setTextColor(context.getResources().getColor(R.color.light_gray));
                holder.groupName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                holder.groupName.setHeight(context.getResources().getDimensionPixelOffset(
                        R.dimen.popWindow_dept_height));
                // Only the final header gets the bottom-edge drawable; e.g. with five groups,
                // position 4 uses it and positions 0 to 3 get the flat grey colour.
                if (groupPosition == getGroupCount() - 1) {
                    holder.groupName
                            .setBackgroundDrawable(holder.groupName.getContext().getResources()
                                    .getDrawable(R.drawable.pop_window_bg_bottom_grey));
                }
                else {
                    holder.groupName.setBackgroundColor(context.getResources().getColor(
                            R.color.grey_work_bg));
                }
            }
            else {
                // Any other header is a normal entry at 16dip and keeps the highlight colour
                // chosen above.
                holder.groupName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                holder.groupName.setHeight(context.getResources().getDimensionPixelOffset(
                        R.dimen.popWindow_common_height));
                if (groupPosition == getGroupCount() - 1) {
                    holder.groupName
                            .setBackgroundDrawable(holder.groupName.getContext().getResources()
                                    .getDrawable(R.drawable.pop_window_bg_bottom_white));
                }
                else {
                    holder.groupName.setBackgroundColor(context.getResources().getColor(
                            R.color.white));
                }
            }
        }

        return convertView;
    }

    public boolean hasStableIds() {
        return false;
    }

    /**
     * Every child can be tapped.
     */
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Replaces the group's children rather than appending, then refreshes; a null group at that
     * index does nothing, while an out-of-range index throws.
     */
    public void addChild(int groupPosition, List<PopChild> children) {
        PopGroup popGroup = groups.get(groupPosition);
        if (popGroup != null) {
            popGroup.setPopChilds(children);
            notifyDataSetChanged();
        }
    }

    /**
     * Shared by headers and children: header views fill groupName and the dividers, child views
     * fill only childName.
     */
    public class ViewHolder {
        TextView groupName;

        TextView childName;

        View dividerLeft;

        View dividerRight;

        View dividerBottom;
    }

}
