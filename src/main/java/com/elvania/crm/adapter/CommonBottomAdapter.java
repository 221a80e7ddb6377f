/*
 * Expandable list adapter that groups ManageUser entries under their Department and supports
 * either single pick or multiple selection. In single-pick mode with an ICommonBar set, tapping a
 * user hands that user straight to the callback. Otherwise a tap toggles the user's checked flag,
 * and addItem mirrors the flag into selectedManageUsers, the list the caller reads back. In
 * multiple mode each group row carries a checkbox that checks or clears all of the department's
 * users at once, and its state is recomputed on each bind from the selection.
 */
package com.elvania.crm.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.elvania.crm.ICommonBar;
import com.elvania.crm.data.model.Department;
import com.elvania.crm.data.model.ManageUser;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.UserIconUtil;
import com.elvania.crm.widget.RoundCircleImageView;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

public class CommonBottomAdapter extends BaseExpandableListAdapter {

    /**
     * The adapter's own copy of the department list. The constructors and setItems clear and
     * refill it, so later changes to the caller's list are not seen, though the Department objects
     * themselves are shared.
     */
    private List<Department> departments = new ArrayList<Department>();

    /**
     * The current selection, kept free of duplicates by addItem. Its contains and remove calls
     * rely on ManageUser equality.
     */
    private ArrayList<ManageUser> selectedManageUsers = new ArrayList<>();

    private ImageLoader imageLoader;

    private DisplayImageOptions options;

    private Context context;

    private boolean multipleChoice;

    /**
     * Optional single-pick callback. It is null with the two-argument constructor, and then child
     * taps always toggle the selection.
     */
    private ICommonBar iCommonBar;

    public CommonBottomAdapter(Context context, List<Department> departments) {
        this.context = context;
        this.departments.clear();
        if (departments != null) {
            this.departments.addAll(departments);
        }
        this.initImageLoad();
    }

    public CommonBottomAdapter(Context context, List<Department> departments, ICommonBar iCommonBar) {
        this.context = context;
        this.departments.clear();
        if (departments != null) {
            this.departments.addAll(departments);
        }
        this.iCommonBar = iCommonBar;
        this.initImageLoad();
    }

    public List<Department> getDepartments() {
        return departments;
    }

    /**
     * Replaces the selection wholesale without redrawing, so visible rows keep their old checks
     * until the next bind.
     */
    public void setSelectedManageUsers(List<ManageUser> manageUsers) {
        this.selectedManageUsers.clear();
        if (manageUsers != null) {
            this.selectedManageUsers.addAll(manageUsers);
        }
    }

    /**
     * Returns the live list, so the caller sees later taps and its own edits change the adapter's
     * selection.
     */
    public ArrayList<ManageUser> getSelectedManageUsers() {
        return selectedManageUsers;
    }

    public void setMultipleChoice(boolean multipleChoice) {
        this.multipleChoice = multipleChoice;
    }

    private void initImageLoad() {
        imageLoader = ImageLoader.getInstance();

        // Loading, empty URI and failure all show the default user icon. RGB_565 and in-sample
        // scaling keep decoded avatars small, and results are cached in memory and on disk.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.icon_user_default)
                .showImageForEmptyUri(R.mipmap.icon_user_default).showImageOnFail(R.mipmap.icon_user_default)
                .bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true).build();
    }

    @Override
    public int getGroupCount() {
        return departments.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A department with a null user list has no children.
        return departments.get(groupPosition).getManageUserList() == null ? 0 : departments.get(groupPosition)
                .getManageUserList().size();
    }

    @Override
    public Department getGroup(int groupPosition) {
        return departments.get(groupPosition);
    }

    @Override
    public ManageUser getChild(int groupPosition, int childPosition) {
        // Yields null instead of failing when the group or its user list is null, and getChildView
        // then leaves that row unbound.
        return null == (departments.get(groupPosition)) || departments.get(groupPosition).getManageUserList() == null ? null
                : departments.get(groupPosition).getManageUserList().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // IDs are plain positions, and hasStableIds reports false, so the list does not rely on
        // them across data changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ExpandableListHolder holder = null;

        if (null == convertView) {
            holder = new ExpandableListHolder();
            convertView = MainApplication.getInstance().getInflater().inflate(R.layout.common_bottom_pop_group_item, null);
            holder.deptName = (TextView) convertView.findViewById(R.id.group_name);
            holder.image = (ImageView) convertView.findViewById(R.id.collapsible);
            holder.popGroupCk = (CheckBox) convertView.findViewById(R.id.pop_group_ck);
            convertView.setTag(holder);
        } else {
            holder = (ExpandableListHolder) convertView.getTag();
        }

        final Department department = getGroup(groupPosition);
        if (null != department) {
            holder.deptName.setText(department.getDeptName());
        }

        if (isExpanded) {
            holder.image.setBackgroundResource(R.mipmap.icon_more_up);
        } else {
            holder.image.setBackgroundResource(R.mipmap.icon_more_down);
        }

        if (multipleChoice) {
            holder.popGroupCk.setVisibility(View.VISIBLE);

            // Checked when the selection holds all of the department's users. An empty user list
            // counts as all contained and shows checked, while a null list shows unchecked. For
            // users A and B with only A selected, the box is unchecked.
            if (department.getManageUserList() != null
                    && selectedManageUsers.containsAll(department.getManageUserList())) {
                holder.popGroupCk.setChecked(true);
            } else {
                holder.popGroupCk.setChecked(false);
            }

            holder.popGroupCk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A CheckBox has already flipped itself when onClick runs, so isChecked gives
                    // the new state. The department flag is brought to match it before being
                    // pushed to each user.
                    boolean checked = ((CheckBox) v).isChecked();
                    if (department.getChecked() != checked) {
                        department.toggle();
                    }
                    List<ManageUser> manageUsers = department.getManageUserList();
                    if (manageUsers != null && manageUsers.size() > 0) {
                        for (ManageUser manageUser : manageUsers) {
                            manageUser.setChecked(department.getChecked());
                            // addItem adds or removes each user according to the flag just set, so
                            // the selection follows the group box.
                            addItem(manageUser);
                        }
                    }

                    // The redraw lets the child boxes and the group box reflect the new selection.
                    notifyDataSetChanged();
                }
            });
        } else {
            holder.popGroupCk.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
        ExpandableListHolder holder = null;

        if (null == convertView) {
            holder = new ExpandableListHolder();
            convertView = MainApplication.getInstance().getInflater().inflate(R.layout.common_bottom_pop_item, null);
            holder.popImage = (RoundCircleImageView) convertView.findViewById(R.id.pop_image);
            holder.popName = (TextView) convertView.findViewById(R.id.pop_name);
            holder.popChildCk = (CheckBox) convertView.findViewById(R.id.pop_child_ck);
            convertView.setTag(holder);
        } else {
            holder = (ExpandableListHolder) convertView.getTag();
        }

        final ManageUser manageUser = getChild(groupPosition, childPosition);
        if (null != manageUser) {
            String imageUrl = DataUtils.getImageServer();
            String photoUrl = UserIconUtil.getPhotoUrl(manageUser.getId(), DataUtils.getDbId());
            // A photo URL containing the marker string is used as is. Any other nonempty one is
            // appended to the image server base after the large size segment. With no photo the
            // bare server base is passed.
            if (StringUtils.hasLength(photoUrl)) {
                if (photoUrl.contains("resources.example")) {
                    imageUrl = photoUrl;
                } else {
                    imageUrl = imageUrl.concat(UserIconUtil.SizeType.large.getValue()).concat(photoUrl);
                }
            }

            imageLoader.displayImage(imageUrl, holder.popImage, options);

            holder.popName.setText(manageUser.getDisplayName());

            if (multipleChoice) {
                holder.popChildCk.setVisibility(View.VISIBLE);
                if (selectedManageUsers.contains(manageUser)) {
                    holder.popChildCk.setChecked(true);
                } else {
                    holder.popChildCk.setChecked(false);
                }
            } else {
                holder.popChildCk.setVisibility(View.GONE);
            }

            // The listener is replaced on every bind so it always refers to the user now shown in
            // this recycled row.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Single pick with a callback delivers the user and leaves the selection
                    // untouched. Every other case toggles the user and syncs the selection.
                    if (iCommonBar != null && !multipleChoice) {
                        iCommonBar.dealtResult(manageUser);
                    } else {
                        manageUser.toggle();
                        addItem(manageUser);
                        notifyDataSetChanged();
                    }
                }
            });
        }

        return convertView;
    }

    /**
     * Mirrors the user's checked flag into the selection: a checked user is added once, and an
     * unchecked one is removed if present.
     */
    private void addItem(ManageUser manageUser) {
        if (manageUser.isChecked()) {
            if (!selectedManageUsers.contains(manageUser)) {
                selectedManageUsers.add(manageUser);
            }
        } else {
            if (selectedManageUsers.contains(manageUser)) {
                selectedManageUsers.remove(manageUser);
            }
        }
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Replaces the departments and redraws, keeping the current selection.
     */
    public void setItems(List<Department> departments) {
        this.departments.clear();
        if (departments != null) {
            this.departments.addAll(departments);
        }
        this.notifyDataSetChanged();
    }

    /**
     * One holder type serves both row kinds: group rows fill only the first three fields and child
     * rows only the last three.
     */
    private final class ExpandableListHolder {
        TextView deptName;
        ImageView image;
        CheckBox popGroupCk;

        ImageView popImage;
        TextView popName;
        CheckBox popChildCk;
    }
}
