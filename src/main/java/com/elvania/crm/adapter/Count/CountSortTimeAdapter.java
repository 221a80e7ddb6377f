/*
 * Lists time-range filter options as single-choice rows that share one start date and one end date
 * for a custom range. Each row shows the option label, a check icon and the same start and end
 * date texts. Tapping a date text opens a date picker, and the picked date updates the shared
 * range and redraws the list. setSelItem records the checked option by id, and checkStatus shows
 * the date inputs only when the checked option is at the last position. Callers read the range
 * from the getters as yyyy-MM-dd strings or millisecond values.
 */
package com.elvania.crm.adapter.Count;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.elvania.crm.data.model.customer.SortItem;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CountSortTimeAdapter extends BaseAdapter implements View.OnClickListener {
    private FragmentManager fm;
    private Fragment fragment;
    private Context mContext;
    private List<SortItem> dataList;
    private SimpleDateFormat format;
    /**
     * Display strings in yyyy-MM-dd form, shared by every row; the constructor sets both to
     * today's date.
     */
    private String startTime;
    private String endTime;
    /**
     * Millisecond versions of startTime and endTime; every path that sets a string also sets its
     * matching value here.
     */
    private Long startTimeL;
    private Long endTimeL;
    private SortItem selSortItem;

    /**
     * The format must be created before getCurrentTime runs, because that call uses it to set both
     * dates to today.
     */
    public CountSortTimeAdapter(Context mContext, List<SortItem> dataList, FragmentManager fm) {
        this.mContext = mContext;
        this.dataList = dataList;
        this.fm = fm;
        format = new SimpleDateFormat("yyyy-MM-dd");
        getCurrentTime();

    }

    @Override
    public int getCount() {
        return (dataList == null ? 0 : dataList.size());
    }

    @Override
    public SortItem getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Only the last position gets type 1, and checkStatus uses this to decide whether the date
     * inputs may appear; with 5 items, position 4 is type 1 and positions 0 to 3 are type 0.
     */
    @Override
    public int getItemViewType(int position) {
        int type = 0;
        if (dataList.size() - 1 == position) {
            type = 1;
        }
        return type;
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.count_sort_time_item, null);
            holder = new ViewHolder();
            holder.starTimeTv = (TextView) convertView.findViewById(R.id.count_sort_time_item_start_time);
            holder.endTimeTv = (TextView) convertView.findViewById(R.id.count_sort_time_item_end_time);
            holder.nameTv = (TextView) convertView.findViewById(R.id.count_sort_time_item_name);
            holder.checkImg = (ImageView) convertView.findViewById(R.id.count_sort_time_item_check);
            holder.llCountSortTime = (LinearLayout) convertView
                    .findViewById(R.id.ll_count_sort_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        SortItem sortItem = getItem(position);
        holder.nameTv.setText(sortItem.getLabel());
        // Every row gets the same shared date texts, so after notifyDataSetChanged a changed range
        // shows on all rows.
        holder.starTimeTv.setText(startTime);
        holder.endTimeTv.setText(endTime);

        // The adapter handles these taps itself, and onClick tells start from end by the view id.
        holder.starTimeTv.setOnClickListener(this);
        holder.endTimeTv.setOnClickListener(this);

        checkStatus(holder.checkImg, sortItem, holder.llCountSortTime, position);
        return convertView;
    }

    /**
     * Both strings and both millisecond values come from the current moment, so the first range
     * covers a single day.
     */
    private void getCurrentTime() {
        Date currentDate = new Date(System.currentTimeMillis());
        startTime = format.format(currentDate);
        endTime = format.format(currentDate);

        endTimeL = startTimeL = System.currentTimeMillis();
    }

    /**
     * Maps the start-date view to picker mode 0 and the end-date view to mode 1; other ids are
     * ignored.
     */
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
     * Opens a date picker set to today; viewId 0 writes the start date and 1 writes the end date,
     * while any other value changes nothing but still redraws.
     */
    public void setSelectTime(final int viewId) {
        final Calendar mDialogTime = Calendar.getInstance();
        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
                // The picked day keeps the hour and minute from when the picker opened, so the
                // millisecond value carries that time of day, not midnight.
                mDialogTime.set(year, month, day, mDialogTime.get(Calendar.HOUR_OF_DAY), mDialogTime.get(Calendar.MINUTE));
                Date date = mDialogTime.getTime();
                if (viewId == 0) {
                    startTime = format.format(date);
                    startTimeL = mDialogTime.getTimeInMillis();
                } else if (viewId == 1) {
                    // The old end values are saved so they can be put back if the new end date
                    // falls before the start.
                    String temp = endTime;
                    Long tempL = endTimeL;
                    endTime = format.format(date);
                    endTimeL = mDialogTime.getTimeInMillis();
                    // With a start on the 10th, picking the 5th as the end makes endTimeL smaller,
                    // so the old end is restored and an error toast appears; a picked start date
                    // is not checked against the end.
                    if (endTimeL < startTimeL) {
                        endTime = temp;
                        endTimeL = tempL;
                        Utils.showToast(R.string.count_filter_time_error);
                    }
                }
                
                notifyDataSetChanged();
            }
        }, mDialogTime.get(Calendar.YEAR), mDialogTime.get(Calendar.MONTH), mDialogTime.get(Calendar.DAY_OF_MONTH), true);

        datePickerDialog.setVibrate(true);
        // Limits selectable years to 1900 through 2050, and the next line keeps the dialog open
        // after a day is tapped.
        datePickerDialog.setYearRange(1900, 2050);
        datePickerDialog.setCloseOnSingleTapDay(false);
        // The dialog fragment is added to the manager given to the constructor, under this tag.
        datePickerDialog.show(fm, "DatePickerDialog");
    }

    /**
     * Id of the checked option as an int; -1 means nothing is checked yet.
     */
    private int selectId = -1;

    /**
     * The long id is narrowed to int, the same way checkStatus compares row ids; choosing the
     * option that is already checked does nothing, not even a redraw.
     */
    public void setSelItem(SortItem sortItem) {
        int selectId = new Long(sortItem.getId()).intValue();
        if (this.selectId != selectId) {
            this.selectId = selectId;
            selSortItem = sortItem;
            // Only the option with id 6 can bring its own dates, and they replace the shared range
            // only when both are present; otherwise the current range stays.
            if (selSortItem.getId() == 6 && selSortItem.getStartDate() != null && selSortItem.getEndDate() != null) {
                startTime = format.format(selSortItem.getStartDate());
                endTime = format.format(selSortItem.getEndDate());
                startTimeL = selSortItem.getStartDate();
                endTimeL = selSortItem.getEndDate();
            }
            notifyDataSetChanged();
        }
    }

    public SortItem getSelSortItem() {
        return selSortItem;
    }

    class ViewHolder {
        TextView nameTv;
        TextView starTimeTv;
        TextView endTimeTv;
        ImageView checkImg;
        LinearLayout llCountSortTime;
    }

    /**
     * Shows the checked icon on the row whose id matches selectId; that row shows its date inputs
     * only at the last position, and every other row hides them.
     */
    private void checkStatus(ImageView checkImg, SortItem sortItem, LinearLayout llCountSortTime, int position) {
        int selId = new Long(sortItem.getId()).intValue();
        if (selectId == selId) {
            checkImg.setImageResource(R.mipmap.single_checked);
            if (getItemViewType(position) == 1) {
                llCountSortTime.setVisibility(View.VISIBLE);
            } else {
                llCountSortTime.setVisibility(View.GONE);
            }
        } else {
            checkImg.setImageResource(R.mipmap.unchecked);
            llCountSortTime.setVisibility(View.GONE);
        }
    }
}
