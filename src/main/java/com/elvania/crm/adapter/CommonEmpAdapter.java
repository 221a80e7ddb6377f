/*
 * Expandable list adapter that shows Employee entries grouped under their Department and keeps the
 * picked employees in selectedEmployee. In multiple mode, group rows get a checkbox that selects
 * or clears all of a department's users. Tapping a child row toggles that employee in multiple
 * mode, or otherwise makes it the sole selection. Each change goes through addItem, which mirrors
 * the employee's checked flag into the selection, then redraws and notifies the optional
 * UpdateSelEmpsListener.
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
import com.elvania.crm.data.model.Department;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.UserIconUtil;
import com.elvania.crm.widget.RoundCircleImageView;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

public class CommonEmpAdapter extends BaseExpandableListAdapter {

    private List<Department> departments = new ArrayList<Department>();

    /**
     * The selection owned by the adapter. addItem keeps it free of duplicates, relying on Employee
     * equality for contains and remove.
     */
    private ArrayList<Employee> selectedEmployee = new ArrayList<>();

    private ImageLoader imageLoader;

    private DisplayImageOptions options;

    private Context context;

    private boolean multipleChoice;

    /**
     * Optional. When it is null, selection changes show only in this list's own rows.
     */
    private UpdateSelEmpsListener updateSelEmpsListener;

    /**
     * Fired after each group or child tap, once the selection has been updated and a redraw
     * requested.
     */
    public interface UpdateSelEmpsListener {
        public void updateSelEmps();
    }

    public CommonEmpAdapter(Context context, List<Department> departments) {
        this.context = context;
        this.departments.clear();
        if (departments != null) {
            this.departments.addAll(departments);
        }

        imageLoader = ImageLoader.getInstance();

        // Every image state falls back to the default user icon. RGB_565 and in-sample scaling
        // shrink decoded avatars, which are cached in memory and on disk.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.icon_user_default)
                .showImageForEmptyUri(R.mipmap.icon_user_default).showImageOnFail(R.mipmap.icon_user_default)
                .bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true).build();
    }

    public List<Department> getDepartments() {
        return departments;
    }

    /**
     * Replaces the selection without redrawing, so rows show it only from their next bind.
     */
    public void setSelectedEmployee(List<Employee> employees) {
        this.selectedEmployee.clear();
        if (employees != null) {
            this.selectedEmployee.addAll(employees);
        }
    }

    /**
     * Returns the live list rather than a copy, so the caller sees later taps.
     */
    public ArrayList<Employee> getSelectedEmployee() {
        return selectedEmployee;
    }

    public void setMultipleChoice(boolean multipleChoice) {
        this.multipleChoice = multipleChoice;
    }

    public void setUpdateSelEmpsListener(UpdateSelEmpsListener updateSelEmpsListener) {
        this.updateSelEmpsListener = updateSelEmpsListener;
    }

    @Override
    public int getGroupCount() {
        return departments.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A null user list means the group has no children.
        return departments.get(groupPosition).getUserList() == null ? 0 : departments.get(groupPosition).getUserList()
                .size();
    }

    @Override
    public Department getGroup(int groupPosition) {
        return departments.get(groupPosition);
    }

    @Override
    public Employee getChild(int groupPosition, int childPosition) {
        // A null group or null user list gives a null child, which getChildView skips.
        return null == (departments.get(groupPosition)) || departments.get(groupPosition).getUserList() == null ? null
                : departments.get(groupPosition).getUserList().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Positions serve as IDs, and hasStableIds reports false.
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
            holder.deptName.setText(department.getName());
        }

        if (isExpanded) {
            holder.image.setBackgroundResource(R.mipmap.icon_more_up);
        } else {
            holder.image.setBackgroundResource(R.mipmap.icon_more_down);
        }

        if (multipleChoice) {
            holder.popGroupCk.setVisibility(View.VISIBLE);
            List<Employee> employeeList = department.getUserList();
            // The box is checked when all of the department's users are selected. An empty user
            // list counts as all selected, while a null list does not.
            if (null != employeeList && selectedEmployee.containsAll(employeeList)) {
                holder.popGroupCk.setChecked(true);
            } else {
                holder.popGroupCk.setChecked(false);
            }

            holder.popGroupCk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggling once, then again only on a mismatch, always leaves the department
                    // flag equal to the box's new state. Example: with the flag false and the box
                    // now true, the first toggle gives true, which matches. With the flag already
                    // true and the box true, the first toggle gives false, and the second restores
                    // true.
                    department.toggle();
                    if (department.getChecked() != ((CheckBox) v).isChecked()) {
                        department.toggle();
                    }
                    List<Employee> manageUsers = department.getUserList();
                    if (manageUsers != null && manageUsers.size() > 0) {
                        for (Employee employee : manageUsers) {
                            // Each user takes the department's flag, and addItem adds or removes
                            // it, so the selection follows the group box.
                            employee.setChecked(department.getChecked());
                            addItem(employee);
                        }
                    }

                    notifyDataSetChanged();
                    // The listener runs after the redraw request, with the selection already
                    // updated.
                    if (null != updateSelEmpsListener) {
                        updateSelEmpsListener.updateSelEmps();
                    }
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

        final Employee employee = getChild(groupPosition, childPosition);
        if (null != employee) {
            String imageUrl = DataUtils.getImageServer();
            String photoUrl = employee.getPhotoUrl();
            // A photo URL containing the marker string is used whole. Any other nonempty one is
            // appended to the image server base after the large size segment. Without one, the
            // bare base is used.
            if (StringUtils.hasLength(photoUrl)) {
                if (photoUrl.contains("resources.example")) {
                    imageUrl = photoUrl;
                } else {
                    imageUrl = imageUrl.concat(UserIconUtil.SizeType.large.getValue()).concat(photoUrl);
                }
            }

            imageLoader.displayImage(imageUrl, holder.popImage, options);
            String userName = employee.getUsername();
            holder.popName.setText(userName);
            // The child checkbox is shown in both modes, unlike the group box.
            holder.popChildCk.setVisibility(View.VISIBLE);
            if (selectedEmployee.contains(employee)) {
                holder.popChildCk.setChecked(true);
            } else {
                holder.popChildCk.setChecked(false);
            }

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The new flag is the opposite of current membership, so a selected employee
                    // becomes unselected and vice versa.
                    employee.setChecked(!selectedEmployee.contains(employee));
                    // In single pick the flag is forced on and the selection emptied, so addItem
                    // leaves exactly this employee selected, even if it was already the selected
                    // one.
                    if (!multipleChoice) {
                        employee.setChecked(true);
                        selectedEmployee.clear();
                    }

                    addItem(employee);
                    notifyDataSetChanged();
                    if (null != updateSelEmpsListener) {
                        updateSelEmpsListener.updateSelEmps();
                    }
                }
            });
        }

        return convertView;
    }

    /**
     * A checked employee is added once, and an unchecked one is removed if present.
     */
    private void addItem(Employee employee) {
        if (employee.isChecked()) {
            if (!selectedEmployee.contains(employee)) {
                selectedEmployee.add(employee);
            }
        } else {
            if (selectedEmployee.contains(employee)) {
                selectedEmployee.remove(employee);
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
     * Shared holder: group rows set the first three fields and child rows the last three.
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
