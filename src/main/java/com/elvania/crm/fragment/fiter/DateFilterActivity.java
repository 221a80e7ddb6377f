/*
 * Date version of the combobox filter screen. It uses the same Intent extras, the same "all" entry
 * seeding and the same result keys, but shows the options through DateFilterListAdapter, which
 * also receives the field type. On confirm, a custom-range selection must have both dates in
 * string and millisecond form and must not be reversed. For FDATE fields, a one-day pick is
 * widened to the whole day before the start and end millis are written into the selected value.
 */
package com.elvania.crm.fragment.fiter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.adapter.filter.DateFilterListAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.customer.FilterItem;
import com.elvania.crm.data.model.customer.FilterItemValue;
import com.elvania.crm.util.DateUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

public class DateFilterActivity extends CommonActivity implements AdapterView.OnItemClickListener {

    private ListView listView;

    private DateFilterListAdapter adapter;

    private List dataList;

    private int selPoistion = -1;

    private List<FilterItemValue> selValue;

    private boolean isManyCheck = false;

    private FilterItem filterItem;

    /**
     * Copied from filterItem in onCreate by calling getFtype on it directly, so the "filterItem"
     * extra has to be present. It is used both by the adapter and by the FDATE check in
     * sureOnclick.
     */
    private String fType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTvLeft(0, R.mipmap.common_back);
        setTvRightNextText(R.string.confirm);

        getTopbarTitle().setText(getIntent().getStringExtra("title"));

        selPoistion = getIntent().getIntExtra("position", -1);

        isManyCheck = getIntent().getBooleanExtra("flag", false);

        if (getIntent().getSerializableExtra("data") != null) {
            dataList = (ArrayList<?>) getIntent().getSerializableExtra("data");
        }

        if (getIntent().getSerializableExtra("sel_data") != null) {
            selValue = (ArrayList<FilterItemValue>) getIntent().getSerializableExtra("sel_data");
        }

        filterItem = (FilterItem) getIntent().getSerializableExtra("filterItem");

        fType = filterItem.getFtype();

        initData();
    }

    /**
     * fType is handed to the adapter before the selection, right after the adapter is built. Later
     * calls only replace dataList.
     */
    public void initData() {
        addFirstData();
        if (adapter == null) {
            adapter = new DateFilterListAdapter(this, dataList);
            adapter.setFtype(fType);
            adapter.setSelSortItem(selValue);
            adapter.setManyCheck(isManyCheck);
            listView.setAdapter(adapter);
        }
        else {
            adapter.setDataList(dataList);
        }
    }

    public void addFirstData() {
        if (dataList != null) {
            FilterItemValue filterItemValue = new FilterItemValue();
            filterItemValue.setId(20002l);
            filterItemValue.setLabel(getString(R.string.all));
            // Equality-based dedupe, so repeated opens keep a single "all" entry at index 0.
            if (!dataList.contains(filterItemValue)) {
                dataList.add(0, filterItemValue);
            }
            if (selValue == null) {
                selValue = new ArrayList<FilterItemValue>();
            }
            // Defaults an empty selection to "all", so the screen never opens with no row selected
            // when options exist.
            if (selValue.size() == 0) {
                selValue.add(filterItemValue);
            }
        }
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.combobox_filter_list;
    }

    @Override
    protected void findView() {
        super.findView();
        listView = findViewById(R.id.filter_list_fragment_listview);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        adapter.setSelSortItem(adapter.getItem(position));
    }

    @Override
    protected void onTvLeftClick() {
        finish();
    }

    @Override
    protected void onTvRightNextClick() {
        super.onTvRightNextClick();
        sureOnclick();
    }

    public void sureOnclick() {
        Intent intent = new Intent();
        intent.putExtra("position", selPoistion);
        List<FilterItemValue> valueList = adapter.getSelSortItem();
        if (valueList != null && valueList.size() > 0) {
            FilterItemValue value = valueList.get(0);
            // Only the first selected value is inspected. The 20001 entry is the one whose range
            // comes from the adapter's pickers.
            if (value.getId().intValue() == 20001) {
                String starDataTime = adapter.getStartTime();
                String endDataTime = adapter.getEndTime();
                Long starTimeL = adapter.getStartTimeL();
                Long endTimeL = adapter.getEndTimeL();

                // Every part of the range must be set. If either string is empty or either
                // millisecond value is null, the "no time" toast appears and nothing is returned.
                if (!StringUtils.hasLength(starDataTime) || !StringUtils.hasLength(endDataTime) || starTimeL == null || endTimeL == null) {
                    Utils.showToast(R.string.count_filter_notime_error);
                    return;
                }

                // A start later than the end is rejected. Identical date strings skip the
                // comparison, so a one-day pick never fails this check.
                if (starDataTime != null && !starDataTime.equals(endDataTime) && starTimeL > endTimeL) {
                    Utils.showToast(R.string.count_filter_time_error);
                    return;
                }

                // For FDATE fields with equal start and end strings, a day string D becomes "D
                // 00:00" and "D 23:59", parsed with "yyyy-MM-dd HH:mm". This way the range covers
                // that whole day. Other field types keep the adapter's millis.
                if (Common.CustomItemType.FDATE.getValue().equals(fType)) {
                    if (starDataTime.equals(endDataTime)) {
                        starTimeL = Long.valueOf(DateUtils.dateToTime(starDataTime + " 00:00", "yyyy-MM-dd HH:mm"));
                        endTimeL = Long.valueOf(DateUtils.dateToTime(starDataTime + " 23:59", "yyyy-MM-dd HH:mm"));
                    }

                }

                // Changes the selected FilterItemValue in place, so the list sent as sel_data
                // carries the range.
                value.setStartDate(starTimeL);
                value.setEndDate(endTimeL);

                // The label uses "至" for display; the value keeps the comma-separated form.
                value.setLabel(starDataTime + "至" + endDataTime);
                value.setValue(starDataTime + "," + endDataTime);
            }
            intent.putExtra("sel_data", (ArrayList<FilterItemValue>) valueList);
        }
        intent.putExtra("filterItem", filterItem);
        setResult(RESULT_OK, intent);
        finish();
    }
}
