/*
 * Shows the caller's filter options in a ComboboxFilterListAdapter and returns the chosen values
 * as an activity result. onCreate reads the title, position, multi-select flag, option list, prior
 * selection and FilterItem from the launching Intent. It then calls initData, which puts an "all"
 * entry first and binds the adapter. Row clicks only change the adapter's selection. Confirm runs
 * sureOnclick, which reads the selection back, fills in a date range for the 20001 entry, and
 * sends position, sel_data and filterItem back with RESULT_OK.
 */
package com.elvania.crm.fragment.fiter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.adapter.filter.ComboboxFilterListAdapter;
import com.elvania.crm.data.model.customer.FilterItem;
import com.elvania.crm.data.model.customer.FilterItemValue;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

public class ComboboxFilterActivity extends CommonActivity implements AdapterView.OnItemClickListener {
    private ListView listView;

    private ComboboxFilterListAdapter adapter;

    /**
     * Raw List so it can hold whatever serializable list the caller passed. It stays null when
     * there is no "data" extra, and then addFirstData adds nothing.
     */
    private List dataList;

    /**
     * Sent back unchanged under "position" so the caller can match this result to the row that
     * opened the screen.
     */
    private int selPoistion = -1;

    private List<FilterItemValue> selValue;

    private boolean isManyCheck = false;

    private FilterItem filterItem;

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

        // Must run after the extras are read, because addFirstData seeds dataList and selValue
        // from them. listView must already be bound by findView, since initData sets the adapter
        // on it.
        initData();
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
    protected void onTvLeftClick() {
        finish();
    }

    @Override
    protected void onTvRightNextClick() {
        super.onTvRightNextClick();
        sureOnclick();

    }

    /**
     * The first call builds the adapter with the seeded selection and multi-select flag. Later
     * calls only swap in dataList and leave the adapter's selection as it is.
     */
    public void initData() {
        addFirstData();
        if (adapter == null) {
            adapter = new ComboboxFilterListAdapter(this, dataList, getSupportFragmentManager());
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
            // contains depends on FilterItemValue equality, so reopening with a list that already
            // holds the "all" entry does not add a second one.
            if (!dataList.contains(filterItemValue)) {
                dataList.add(0, filterItemValue);
            }
            if (selValue == null) {
                selValue = new ArrayList<FilterItemValue>();
            }
            // An absent or empty prior selection defaults to the "all" entry, so the list opens
            // with a row selected.
            if (selValue.size() == 0) {
                selValue.add(filterItemValue);
            }
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        adapter.setSelSortItem(adapter.getItem(position));
    }

    public void sureOnclick() {
        Intent intent = new Intent();
        intent.putExtra("position", selPoistion);
        List<FilterItemValue> valueList = adapter.getSelSortItem();

        if (valueList != null && valueList.size() > 0) {
            FilterItemValue value = valueList.get(0);
            // Only the first selected value is checked. The 20001 entry takes its range from the
            // times picked in the adapter, not from fixed data.
            if (value.getId().intValue() == 20001) {
                String starDataTime = adapter.getStartTime();
                String endDataTime = adapter.getEndTime();
                // A reversed range shows a toast and keeps the screen open. If the start and end
                // strings are equal, the millisecond comparison is skipped.
                if (starDataTime != null && !starDataTime.equals(endDataTime) && adapter.getStartTimeL() > adapter.getEndTimeL()) {
                    Utils.showToast(R.string.count_filter_time_error);
                    return;
                }
                value.setStartDate(adapter.getStartTimeL());
                value.setEndDate(adapter.getEndTimeL());

                // The label joins the two times with "至" for display, while the value joins them
                // with a comma.
                value.setLabel(starDataTime + "至" + endDataTime);
                value.setValue(starDataTime + "," + endDataTime);
            }
            // When nothing is selected, sel_data is left out and the caller receives only position
            // and filterItem.
            intent.putExtra("sel_data", (ArrayList<FilterItemValue>) valueList);
        }
        intent.putExtra("filterItem", filterItem);

        setResult(RESULT_OK, intent);
        finish();
    }
}
