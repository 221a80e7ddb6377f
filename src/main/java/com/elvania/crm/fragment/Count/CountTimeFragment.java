/*
 * Offers a single-choice list of commit-time ranges for a count filter and hands the chosen
 * SortItem back through ChangeFilterFragmentLister. initSortData builds seven ranges and wraps
 * them in CountSortTimeAdapter. The adapter holds the current selection and, for the custom range,
 * the picked start and end times. A caller may pass a prior choice through setSelData before the
 * activity is created; otherwise the first range is preselected. Pressing the confirm view reads
 * the adapter's selection, checks a custom range, and reports it with code 1003.
 */
package com.elvania.crm.fragment.Count;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvania.crm.adapter.Count.CountSortTimeAdapter;
import com.elvania.crm.data.model.customer.SortItem;
import com.elvania.crm.fragment.CommonFragment;
import com.elvania.crm.listener.Count.ChangeFilterFragmentLister;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

public class CountTimeFragment extends CommonFragment implements View.OnClickListener {
    private ListView listView;
    private TextView typeName;
    private TextView mCancelTv;
    private TextView mSureTv;
    private CountSortTimeAdapter adapter;
    private List<SortItem> sortItems;
    private ChangeFilterFragmentLister changeFilterFragmentLister;
    /**
     * Prior choice given by setSelData; null means none, and initData then falls back to the first
     * range.
     */
    private SortItem selSortItem;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initData();
    }

    /**
     * Relies on findView having already assigned listView and the text views. setSelData must be
     * called before this runs for a prior choice to be shown.
     */
    private void initData() {
        initSortData();
        adapter = new CountSortTimeAdapter(this.getActivity(), sortItems, this.getFragmentManager());
        if (selSortItem == null) {
            // Index 0 is the today range from initSortData, so the list always opens with one item
            // selected.
            adapter.setSelItem(sortItems.get(0));
        } else {
            adapter.setSelItem(selSortItem);
        }
        listView.setAdapter(adapter);
        typeName.setText(this.getResources().getString(R.string.count_commit_time));
        mCancelTv.setText(this.getResources().getString(R.string.cancel));
    }

    /**
     * The Long ids 0 to 6 follow list order; onClick treats id 6, the last entry, as the custom
     * range that needs start and end times.
     */
    private void initSortData() {
        sortItems = new ArrayList<SortItem>();
        sortItems.add(new SortItem(getString(R.string.date_today), 0L));
        sortItems.add(new SortItem(getString(R.string.date_yesterday), 1L));
        sortItems.add(new SortItem(getString(R.string.date_this_week), 2L));
        sortItems.add(new SortItem(getString(R.string.date_last_week), 3L));
        sortItems.add(new SortItem(getString(R.string.date_this_month), 4L));
        sortItems.add(new SortItem(getString(R.string.date_last_month), 5L));
        sortItems.add(new SortItem(getString(R.string.date_custom), 6L));
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.count_active_type_fragment;
    }

    @Override
    protected void findView(View contentView) {
        super.findView(contentView);
        listView = (ListView) contentView.findViewById(R.id.count_active_type_frag_listview);
        typeName = (TextView) contentView.findViewById(R.id.count_active_type_frag_type_name);
        mCancelTv = (TextView) contentView.findViewById(R.id.count_filter_reset);
        mCancelTv.setVisibility(View.GONE);
        mSureTv = (TextView) contentView.findViewById(R.id.count_filter_sure);
    }

    @Override
    protected void setListener() {
        super.setListener();
        mSureTv.setOnClickListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                SortItem sortItem = adapter.getItem(position);
                // Only moves the adapter's selection; nothing is reported until the confirm view
                // is pressed.
                adapter.setSelItem(sortItem);
            }
        });
    }

    public void setChangeFilterFragmentLister(ChangeFilterFragmentLister changeFilterFragmentLister) {
        this.changeFilterFragmentLister = changeFilterFragmentLister;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            /*************** Count - 重置 ************************/
            case R.id.count_filter_reset:
                changeFilterFragmentLister.cancel();
                break;
            /************ Count - 确定 ******************/
            case R.id.count_filter_sure:
                // 获取选中的SortItem
                SortItem sortItem = adapter.getSelSortItem();
                // Only the custom range (id 6) carries dates; the fixed ranges are sent as built.
                if (sortItem.getId().intValue() == 6) {
                    String starDataTime = adapter.getStartTime();
                    String endDataTime = adapter.getEndTime();
                    // The order check is skipped when no start was picked or when both strings are
                    // equal, so a single-day range passes. Example: a start time of 2000 and an
                    // end time of 1000 show the error toast, and the break leaves without calling
                    // sure.
                    if (starDataTime != null && !starDataTime.equals(endDataTime)) {
                        if (adapter.getStartTimeL() > adapter.getEndTimeL()) {
                            this.showToast(R.string.count_filter_time_error);
                            break;
                        }
                    } // 补上字符串时间至显示框
                    // The numeric bounds go into the item so the receiver gets them alongside the
                    // label text.
                    sortItem.setStartDate(adapter.getStartTimeL());
                    sortItem.setEndDate(adapter.getEndTimeL());
                    // The label joins the picked start and end strings.
                    sortItem.setLabel(starDataTime + "至" + endDataTime);
                }
                Bundle bundle = new Bundle();
                bundle.putSerializable("data_list", sortItem);
                // 1003 identifies this result to the listener; ProfessionFragment reports with
                // 1002.
                changeFilterFragmentLister.sure(1003, bundle);
                break;
        }
    }

    public void setSelData(SortItem selSortItem) {
        this.selSortItem = selSortItem;
    }
}
