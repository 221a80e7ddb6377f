/*
 * Drives a list of date-filter choices where each row shows a label and a check mark, and the row
 * whose id is 20001, when selected, also reveals start and end time fields. The selection lives in
 * selfilterItemValueList. The setSelSortItem overloads either replace it or toggle entries through
 * dealManyCheck, and getView reads it through checkStatus to draw each row. Tapping a time field
 * opens a DatePickUtil picker whose mode and parsing follow ftype, so setFtype should be called
 * before the range is edited or shown. The chosen range is kept both as display strings and as
 * Long values, which the getters expose.
 */
package com.elvania.crm.adapter.filter;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.customer.FilterItemValue;
import com.elvania.crm.util.DatePickUtil;
import com.elvania.crm.util.DateUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.attendance.AttendanceUtil;
import com.elvania.saas.crm.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 时间筛选适配器
 * 
 */
public class DateFilterListAdapter extends BaseAdapter implements View.OnClickListener {
    private Context mContext;
    private List<FilterItemValue> dataList;

    private Long startTimeL;
    private Long endTimeL;

    private int selectId = -10;
    private SimpleDateFormat format;
    private String startTime;
    private String endTime;
    private DatePickUtil datePickUtil;
    /**
     * Currently selected items, created lazily by whichever method needs it first; equality checks
     * on it rely on FilterItemValue.equals.
     */
    private List<FilterItemValue> selfilterItemValueList;
    /**
     * When true the adapter is single-choice: selecting an item clears every other entry first.
     * setManyCheck sets it.
     */
    private boolean isRidioCheck = false;
    /**
     * Compared against the Common.CustomItemType FDATE, FTIME and FDT values; any other value,
     * including null, matches none of them.
     */
    private String ftype;// 字段类型

    public DateFilterListAdapter(Context mContext, List<FilterItemValue> dataList) {
        this.mContext = mContext;
        this.dataList = dataList;
        // Used only by getCurrentTime; picked and preset values are formatted through DateUtils
        // instead.
        format = new SimpleDateFormat("yyyy-MM-dd");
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

    public void setDataList(List dataList) {
        this.dataList = dataList;
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflated without a parent; the holder is cached in the tag so recycled rows skip the
            // findViewById lookups.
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
        FilterItemValue sortItem = getItem(position);
        // The item with id 20001 shows a fixed string resource instead of its own label.
        if (sortItem.getId() != null && sortItem.getId().equals(20001L)) {
            holder.nameTv.setText(R.string.work_report_filter_item_diy);
        } else {
            holder.nameTv.setText(sortItem.getLabel());
        }
        if (sortItem.getId() != null && sortItem.getId().intValue() == 20001) {
        }
        // The range strings are adapter-wide, so every row receives the same text; checkStatus
        // decides which row actually shows the time fields.
        holder.starTimeTv.setText(startTime);
        holder.endTimeTv.setText(endTime);
        // One shared listener for all rows; onClick tells start from end by view id, not by row.
        holder.starTimeTv.setOnClickListener(DateFilterListAdapter.this);
        holder.endTimeTv.setOnClickListener(DateFilterListAdapter.this);
        checkStatus(holder.checkImg, sortItem, holder.llCountSortTime, position);
        return convertView;
    }

    private void getCurrentTime() {
        Date currentDate = new Date(System.currentTimeMillis());
        startTime = format.format(currentDate);
        endTime = format.format(currentDate);
        // Both ends get the same instant, so the range starts out empty rather than inverted.
        startTimeL = endTimeL = System.currentTimeMillis();
    }

    private void setTime(FilterItemValue filterItemValue) {
        // Only the item with id 20001 carries its own range; selecting any other item leaves the
        // current range untouched. The id must be non-null here.
        if (filterItemValue.getId().intValue() == 20001) {
            if (filterItemValue.getStartDate() != null && filterItemValue.getEndDate() != null) {
                startTimeL = filterItemValue.getStartDate();
                endTimeL = filterItemValue.getEndDate();
                if (startTimeL != null && endTimeL != null) {
                    startTime = getDate(startTimeL);
                    endTime = getDate(endTimeL);
                }
            }
        }
    }

    class ViewHolder {
        TextView starTimeTv;
        TextView endTimeTv;
        TextView nameTv;
        ImageView checkImg;
        LinearLayout llCountSortTime;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.count_sort_time_item_start_time:
            setSelectTime(0);
            break;
        case R.id.count_sort_time_item_end_time:
            setSelectTime(1);
            break;
        default:
            break;
        }
    }

    /**
     * viewId 0 edits the start of the range and any other value edits the end. The picker opens at
     * the current Long value and needs mContext to be a FragmentActivity for its fragment manager.
     */
    private void setSelectTime(final int viewId) {
        String initialDate = "";
        if (viewId == 0) {
            initialDate = "" + startTimeL;
        } else {
            initialDate = "" + endTimeL;
        }
        if (datePickUtil == null) {
            datePickUtil = new DatePickUtil();
        }
        datePickUtil.showAndPickTime(getDateType(), initialDate, new DatePickUtil.DatePickListener() {

            @Override
            public void onDatePick(Date date, String dataString, DatePickUtil.DateType type) {
                String time = "";
                // FTIME pickers return only hours and minutes, so a fixed date is prefixed to make
                // the text parseable; for example "09:30" becomes "2000-01-01 09:30" before
                // conversion.
                if (Common.CustomItemType.FDATE.getValue().equals(ftype)) {
                    time = DateUtils.dateToTime(dataString, "yyyy-MM-dd");
                } else if (Common.CustomItemType.FTIME.getValue().equals(ftype)) {
                    time = DateUtils.dateToTime("2000-01-01 " + dataString, "yyyy-MM-dd HH:mm");
                } else if (Common.CustomItemType.FDT.getValue().equals(ftype)) {
                    time = DateUtils.dateToTime(dataString, "yyyy-MM-dd HH:mm:ss");
                }
                if (viewId == 0) {
                    startTimeL = Long.valueOf(time);
                    startTime = dataString;
                } else {
                    // The end is stored tentatively and the old values are kept, so an end earlier
                    // than the start can be rolled back. For example, with a start of 1000 and a
                    // picked end of 900, the end reverts and a toast is shown. The start is never
                    // checked against the end.
                    String temp = endTime;
                    Long tempL = endTimeL;
                    endTimeL = Long.valueOf(time);
                    endTime = dataString;
                    if (endTimeL != null && startTime != null) {
                        if (endTimeL < startTimeL) {
                            endTime = temp;
                            endTimeL = tempL;
                            Utils.showToast(R.string.count_filter_time_error);
                        }
                    }
                }
                // Both display strings go through AttendanceUtil.subSting with a length of 10, the
                // length of the yyyy-MM-dd pattern.
                startTime = AttendanceUtil.subSting(startTime, "yyyy-MM-dd".length());
                endTime = AttendanceUtil.subSting(endTime, "yyyy-MM-dd".length());
                // Redraws the rows so the time fields pick up the new strings.
                notifyDataSetChanged();
            }
        }, ((FragmentActivity) mContext).getSupportFragmentManager());
    }

    public void setManyCheck(boolean isRidioCheck) {
        this.isRidioCheck = isRidioCheck;
    }

    /**
     * A null or empty list leaves the previous selection as it was. Otherwise the selection is
     * replaced and the range is taken from the first item. This overload does not call
     * notifyDataSetChanged.
     */
    public void setSelSortItem(List<FilterItemValue> filterItemValueList) {
        if (selfilterItemValueList == null) {
            selfilterItemValueList = new ArrayList<FilterItemValue>();
        }
        if (filterItemValueList == null || filterItemValueList.size() == 0) {
            return;
        } else {
            cleanSelList();
            setTime(filterItemValueList.get(0));
            selfilterItemValueList.addAll(filterItemValueList);
        }
    }

    public void setSelSortItem(FilterItemValue filterItemValue) {
        if (filterItemValue == null) {
            return;
        } else {
            if (selfilterItemValueList == null) {
                selfilterItemValueList = new ArrayList<FilterItemValue>();
            }
            // Re-selecting an item that is already chosen in single-choice mode does nothing, so
            // its edited range is not overwritten by setTime.
            if (isRidioCheck && selfilterItemValueList.contains(filterItemValue)) {
                // already selected in single-choice mode: nothing to do
            } else {
                if (isRidioCheck) {
                    cleanSelList();
                }
                setTime(filterItemValue);
                if (!isRidioCheck) {
                    dealManyCheck(filterItemValue);
                } else {
                    selfilterItemValueList.add(filterItemValue);
                }
                notifyDataSetChanged();
            }
        }
    }

    public void cleanSelList() {
        if (selfilterItemValueList != null)
            selfilterItemValueList.clear();
    }

    /**
     * The item with id 20002 is exclusive: choosing it drops everything else. While the first data
     * item is selected, choosing another item swaps it out; otherwise the choice toggles. For
     * example, with {first} selected, tapping C gives {C}, tapping D gives {C, D}, and tapping C
     * again gives {D}.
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
     * Requires a non-empty dataList.
     */
    private FilterItemValue getFirstValue() {
        return dataList.get(0);
    }

    /**
     * Returns the live list rather than a copy, so changes made by the caller change what the rows
     * show.
     */
    public List<FilterItemValue> getSelSortItem() {
        return selfilterItemValueList;
    }

    private void checkStatus(ImageView checkImg, FilterItemValue sortItem, LinearLayout llCountSortTime, int position) {
        // Created here as well, because getView can run before any selection has been made.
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

    public void setFtype(String ftype) {
        this.ftype = ftype;
    }

    /**
     * Falls back to DT when ftype is null or unrecognised.
     */
    private DatePickUtil.DateType getDateType() {
        DatePickUtil.DateType dateType = DatePickUtil.DateType.DT;
        if (Common.CustomItemType.FDT.getValue().equals(ftype)) {
            dateType = DatePickUtil.DateType.DT;
        } else if (Common.CustomItemType.FTIME.getValue().equals(ftype)) {
            dateType = DatePickUtil.DateType.TIME;
        } else if (Common.CustomItemType.FDATE.getValue().equals(ftype)) {
            dateType = DatePickUtil.DateType.DATE;
        }
        return dateType;
    }

    /**
     * Returns an empty string for null and for an unrecognised ftype. FDT values are shown with a
     * date-only pattern, like FDATE values.
     */
    private String getDate(Long time) {
        String s = "";
        if (time == null) {
            return s;
        }
        if (Common.CustomItemType.FDT.getValue().equals(ftype)) {
            s = DateUtils.stringTimeToDate("" + time, "yyyy-MM-dd");
        } else if (Common.CustomItemType.FTIME.getValue().equals(ftype)) {
            s = DateUtils.stringTimeToDate("" + time, "HH:mm");
        } else if (Common.CustomItemType.FDATE.getValue().equals(ftype)) {
            s = DateUtils.stringTimeToDate("" + time, "yyyy-MM-dd");
        }
        return s;
    }
}
