/*
 * Lists filter options with a check mark and lets the user choose one or several of them. A
 * start/end date range appears only under a selected option with id 20001. The selection lives in
 * selfilterItemValueList: the setSelSortItem overloads change it, and checkStatus reads it on each
 * getView, as does getSelSortItem. The dates start at today. They change either through setTime,
 * which copies them from a chosen item, or through a DatePickerDialog opened by tapping a date
 * field. Both the formatted text and the millisecond values are kept in step.
 */
package com.elvania.crm.adapter.filter;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.elvania.crm.data.model.customer.FilterItemValue;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 工作报告页面的筛选信息对应的adapter
 */
public class ComboboxFilterListAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * May be null, in which case the list is empty. The first entry has a special role in
     * dealManyCheck.
     */
    private List<FilterItemValue> dataList;
    private Context mContext;
    /**
     * yyyy-MM-dd text of the range, kept together with the millisecond values below. Every row
     * shows the same two dates.
     */
    private String startTime;
    private String endTime;

    private Long startTimeL;
    private Long endTimeL;
    private SimpleDateFormat format;
    private FragmentManager fm;
    private int selectId = -10;
    private List<FilterItemValue> selfilterItemValueList;
    // false 可多选，true 单选
    private boolean isRidioCheck = false;

    public ComboboxFilterListAdapter(Context mContext, List<FilterItemValue> dataList, FragmentManager fm) {
        super();
        this.mContext = mContext;
        this.dataList = dataList;
        this.fm = fm;

        format = new SimpleDateFormat("yyyy-MM-dd");
        getCurrentTime();// 获得当前时间
    }

    @Override
    public int getCount() {
        return dataList == null ? 0 : dataList.size();
    }

    @Override
    public FilterItemValue getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public Long getStartTimeL() {
        return startTimeL;
    }

    public Long getEndTimeL() {
        return endTimeL;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    /**
     * Takes a raw List, so its elements must be FilterItemValue or getItem will throw a
     * ClassCastException. It does not reset the selection or the dates.
     */
    public void setDataList(List dataList) {
        this.dataList = dataList;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.count_sort_time_item, null);
            holder = new ViewHolder();
            holder.starTimeTv = (TextView) convertView.findViewById(R.id.count_sort_time_item_start_time);
            holder.endTimeTv = (TextView) convertView.findViewById(R.id.count_sort_time_item_end_time);
            holder.nameTv = (TextView) convertView.findViewById(R.id.count_sort_time_item_name);
            holder.checkImg = (ImageView) convertView.findViewById(R.id.count_sort_time_item_check);
            holder.llCountSortTime = (LinearLayout) convertView.findViewById(R.id.ll_count_sort_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final FilterItemValue sortItem = getItem(position);

        // Compares with a Long literal, because an int literal would box to Integer and never be
        // equal. Id 20001 shows a fixed string instead of its label.
        if (sortItem.getId() != null && sortItem.getId().equals(20001L)) {
            holder.nameTv.setText(R.string.work_report_filter_item_diy);
        } else {
            holder.nameTv.setText(sortItem.getLabel());
        }

        holder.starTimeTv.setText(startTime);
        holder.endTimeTv.setText(endTime);
        // Both date fields route to this adapter's onClick, which tells start from end by view id.
        holder.starTimeTv.setOnClickListener(this);
        holder.endTimeTv.setOnClickListener(this);

        checkStatus(holder.checkImg, sortItem, holder.llCountSortTime, position);
        return convertView;
    }

    // 获取现在时间
    private void getCurrentTime() {
        // Both ends of the range start at the current day.
        Date date = new Date(System.currentTimeMillis());
        startTime = format.format(date);
        endTime = format.format(date);
        startTimeL = endTimeL = System.currentTimeMillis();
    }

    /**
     * Only an item with id 20001 that carries both dates replaces the range. The dates are
     * millisecond values, which DateFormat.format accepts as a Number.
     */
    private void setTime(FilterItemValue filterItemValue) {
        if (filterItemValue.getId().intValue() == 20001) {
            if (filterItemValue.getStartDate() != null && filterItemValue.getEndDate() != null) {
                startTime = format.format(filterItemValue.getStartDate());
                endTime = format.format(filterItemValue.getEndDate());
                startTimeL = filterItemValue.getStartDate();
                endTimeL = filterItemValue.getEndDate();
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.count_sort_time_item_start_time:
                setSelectTime(0);
                break;
            case R.id.count_sort_time_item_end_time:
                setSelectTime(1);
                break;
        }
    }

    /**
     * viewId 0 edits the start date and 1 edits the end date. The dialog opens on today's date,
     * not on the current range.
     */
    public void setSelectTime(final int viewId) {

        final Calendar mDialogTime = Calendar.getInstance();
        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
                // Only the date changes; the hour and minute are kept from when the dialog was
                // opened.
                mDialogTime.set(year, month, day, mDialogTime.get(Calendar.HOUR_OF_DAY), mDialogTime.get((Calendar.MINUTE)));
                Date date = mDialogTime.getTime();
                if (viewId == 0) {
                    startTime = format.format(date);
                    startTimeL = mDialogTime.getTimeInMillis();
                } else if (viewId == 1) {
                    // The old end is saved so an end earlier than the start can be rolled back.
                    // Picking an end day before the start day restores the previous end and shows
                    // an error toast.
                    String temp = endTime;
                    Long tempL = endTimeL;
                    endTime = format.format(date);
                    endTimeL = mDialogTime.getTimeInMillis();
                    if (endTimeL < startTimeL) {
                        endTime = temp;
                        endTimeL = tempL;
                        Utils.showToast(R.string.count_filter_time_error);
                    }
                }
                // Refreshes every row, since all rows show the same dates.
                notifyDataSetChanged();
            }
        }, mDialogTime.get(Calendar.YEAR), mDialogTime.get(Calendar.MONTH), mDialogTime.get(Calendar.DAY_OF_MONTH), true);
        datePickerDialog.setVibrate(true);
        datePickerDialog.setYearRange(1900, 2050);
        datePickerDialog.setCloseOnSingleTapDay(false);
        // Uses the FragmentManager given to the constructor; the tag names the dialog fragment.
        datePickerDialog.show(fm, "DatePickerDialog");
    }

    /**
     * Passing true switches to single selection; false, the default, allows multiple selection.
     */
    public void setManyCheck(boolean isRidioCheck) {
        this.isRidioCheck = isRidioCheck;
    }

    /**
     * Replaces the whole selection with the given items. If the first item has id 20001, the date
     * range is taken from it. A null or empty list leaves the selection as it was, and the list is
     * not refreshed.
     */
    public void setSelSortItem(List<FilterItemValue> filterItemValueList) {
        if (selfilterItemValueList == null) {
            selfilterItemValueList = new ArrayList<FilterItemValue>();
        }
        if (filterItemValueList != null && filterItemValueList.size() != 0) {
            cleanSelList();
            setTime(filterItemValueList.get(0));
            selfilterItemValueList.addAll(filterItemValueList);
        }
    }

    public void setSelSortItem(FilterItemValue filterItemValue) {
        if (filterItemValue != null) {
            if (selfilterItemValueList == null) {
                selfilterItemValueList = new ArrayList<FilterItemValue>();
            }
            // In single mode, choosing an already selected item does nothing, so it cannot be
            // unchecked; any other item replaces the selection.
            if (isRidioCheck) {
                if (!selfilterItemValueList.contains(filterItemValue)) {
                    cleanSelList();
                    setTime(filterItemValue);
                    selfilterItemValueList.add(filterItemValue);
                    notifyDataSetChanged();
                }
            } else {
                // In multiple mode the dates are taken first, then the toggle rules in
                // dealManyCheck apply.
                setTime(filterItemValue);
                dealManyCheck(filterItemValue);
                notifyDataSetChanged();
            }
        }
    }

    public void cleanSelList() {
        if (selfilterItemValueList != null) {
            selfilterItemValueList.clear();
        }
    }

    /**
     * Toggle rules for multiple mode, with membership tested by equals. Id 20002 always becomes
     * the only selection. If the first data entry is selected, the new item replaces it; otherwise
     * the item is toggled. For example, [first] then tap B gives [B], tap C gives [B, C], and tap
     * B again gives [C].
     */
    private void dealManyCheck(FilterItemValue filterItemValue) {
        if (filterItemValue.getId().intValue() == 20002) {
            cleanSelList();
            selfilterItemValueList.add(filterItemValue);
        } else {
            if (selfilterItemValueList.contains(getFirstValue())) {
                selfilterItemValueList.remove(getFirstValue());
                selfilterItemValueList.add(filterItemValue);
            } else {
                if (selfilterItemValueList.contains(filterItemValue)) {
                    selfilterItemValueList.remove(filterItemValue);
                } else {
                    selfilterItemValueList.add(filterItemValue);
                }
            }
        }
    }

    /**
     * Requires dataList to hold at least one entry.
     */
    private FilterItemValue getFirstValue() {
        return dataList.get(0);
    }

    /**
     * Returns the live list, which may still be null if no setter or getView has created it yet.
     */
    public List<FilterItemValue> getSelSortItem() {
        return selfilterItemValueList;
    }

    /**
     * Shows a check for selected items. The date row is visible only for a selected item with id
     * 20001, and it is hidden in every other case, recycled views included.
     */
    private void checkStatus(ImageView checkImg, FilterItemValue sortItem, LinearLayout llCountSortTime, int position) {
        if (selfilterItemValueList == null) {
            selfilterItemValueList = new ArrayList<FilterItemValue>();
        }
        if (selfilterItemValueList.contains(sortItem)) {
            checkImg.setImageResource(R.mipmap.checked);
            if (sortItem.getId() != null && sortItem.getId().intValue() == 20001) {
                llCountSortTime.setVisibility(View.VISIBLE);
            } else {
                llCountSortTime.setVisibility(View.GONE);
            }
        } else {
            checkImg.setImageResource(R.mipmap.unchecked);
            llCountSortTime.setVisibility(View.GONE);
        }
    }

    class ViewHolder {
        TextView starTimeTv;
        TextView endTimeTv;
        TextView nameTv;
        ImageView checkImg;
        LinearLayout llCountSortTime;
    }
}
