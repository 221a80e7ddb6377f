/*
 * Offers a multi-choice list of business record types for a count filter, with an "all" row at
 * index 0. setData builds the fixed rows, and initData restores a prior choice passed through
 * setSelData by matching types against those rows. The item click handler drives the adapter's
 * selection and its select-all flag: picking "all" raises the flag, and tapping a single type
 * drops the "all" row first. Confirm sends the adapter's selected list through
 * ChangeFilterFragmentLister with code 1002 and refuses an empty selection.
 */
package com.elvania.crm.fragment.Count;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvania.crm.adapter.Count.CountProfessionAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.Count.ProfessionInfo;
import com.elvania.crm.fragment.CommonFragment;
import com.elvania.crm.listener.Count.ChangeFilterFragmentLister;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

public class ProfessionFragment extends CommonFragment implements View.OnClickListener {
    private ListView listView;
    private TextView typeName;
    private TextView mCancelTv;
    private TextView mSureTv;
    private CountProfessionAdapter adapter;
    /**
     * Created with the field so setData fills it only while it is empty; a second initData on the
     * same instance reuses the rows instead of adding duplicates.
     */
    private List<ProfessionInfo> dataList = new ArrayList<ProfessionInfo>();
    private ChangeFilterFragmentLister changeFilterFragmentLister;
    /**
     * Prior choice from setSelData; null or empty means the "all" row is preselected.
     */
    private List<ProfessionInfo> selDataList;

    @Override
    protected int getLayoutResID() {
        return R.layout.count_active_type_fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initData();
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
        mCancelTv.setOnClickListener(this);
        mSureTv.setOnClickListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                ProfessionInfo professionInfo = (ProfessionInfo) adapter.getItem(position);
                // Row 0 is the "all" entry with type -1; choosing it hands that row to
                // setSelectData and raises the select-all flag.
                if (position == 0) {
                    adapter.setSelectData(professionInfo);
                    adapter.setSelAll(true);
                } else {
                    // 取消全部
                    if (adapter.isSelAll()) {
                        // Index 0 is always the "all" row, so removing it clears that choice
                        // before a single type is toggled. Example: with "all" selected, tapping
                        // Contact removes "all" and then adds Contact.
                        adapter.delSelectData((ProfessionInfo) adapter.getItem(0));
                        adapter.setSelAll(false);
                    }
                    // 处理选择后数据
                    if (adapter.isSelectData(professionInfo)) {
                        // A second tap on a selected type removes it, so the selection can become
                        // empty; onClick catches that case.
                        adapter.delSelectData(professionInfo);
                    } else {
                        adapter.addSelectData(professionInfo);
                    }
                }

            }
        });
    }

    private void initData() {
        setData();
        adapter = new CountProfessionAdapter(this.getActivity(), dataList);
        if (selDataList == null || selDataList.size() <= 0) {
            adapter.setSelectData(dataList.get(0));
            adapter.setSelAll(true);
        } else {
            // The prior list is mapped onto the rows of dataList by type, and the result follows
            // dataList order, so an "all" entry always lands at index 0. Example: a prior list of
            // [Leads, all] becomes [all, Leads], and the flag is set.
            List<ProfessionInfo> newSelDataList = getSelDataList(selDataList, dataList);
            // If none of the prior types match a row, nothing is preselected.
            if (newSelDataList != null && newSelDataList.size() > 0) {
                adapter.setSelectData(newSelDataList);
                if (newSelDataList.get(0).getType() == -1) {
                    adapter.setSelAll(true);
                }
            }

        }
        listView.setAdapter(adapter);
        typeName.setText(this.getResources().getString(R.string.count_profession));
        mCancelTv.setText(this.getResources().getString(R.string.cancel));
    }

    private void setData() {
        if (dataList == null || dataList.size() <= 0) {
            // Type -1 marks the "all" row that the click handler and initData look for at index 0.
            dataList.add(new ProfessionInfo(-1, this.getResources().getString(R.string.all), "all"));
            dataList.add(new ProfessionInfo(Common.ItemTypeEnum.Customer.getValue(), Common.ItemTypeEnum.Customer.getText(), "Customer"));
            dataList.add(new ProfessionInfo(Common.ItemTypeEnum.Contact.getValue(), Common.ItemTypeEnum.Contact.getText(), "Contact"));
            dataList.add(new ProfessionInfo(Common.ItemTypeEnum.Contract.getValue(), Common.ItemTypeEnum.Contract.getText(), "Contract"));
            dataList.add(new ProfessionInfo(Common.ItemTypeEnum.Leads.getValue(), Common.ItemTypeEnum.Leads.getText(), "Leads"));
            dataList.add(new ProfessionInfo(Common.ItemTypeEnum.Opportunity.getValue(), "商机", "Opportunity"));
        }
    }

    public void setChangeFilterFragmentLister(ChangeFilterFragmentLister changeFilterFragmentLister) {
        this.changeFilterFragmentLister = changeFilterFragmentLister;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.count_filter_reset:
                changeFilterFragmentLister.cancel();
                break;
            case R.id.count_filter_sure:
                List<ProfessionInfo> selectData = adapter.getSelectData();
                // An empty selection shows a tip and returns without calling the listener.
                if (selectData == null || (selectData != null && selectData.size() == 0)) {
                    showToast(getString(R.string.count_tip_sel_profession));
                    return;
                }
                Bundle bundle = new Bundle();
                // The cast requires the adapter to hand back an ArrayList, which the Bundle stores
                // as the Serializable value.
                bundle.putSerializable("data_list", (ArrayList<ProfessionInfo>) selectData);
                // 1002 identifies this result to the listener.
                changeFilterFragmentLister.sure(1002, bundle);
                break;
        }
    }

    public void setSelData(List<ProfessionInfo> selDataList) {
        this.selDataList = selDataList;
    }

    /**
     * Returns null when either list is null. Otherwise it returns the rows of resultList whose
     * type appears in selDataList, in resultList order. The inner break adds each row at most
     * once, even if selDataList repeats a type. An empty result means no type matched.
     */
    private List<ProfessionInfo> getSelDataList(List<ProfessionInfo> selDataList, List<ProfessionInfo> resultList) {
        List<ProfessionInfo> newSelDataList = null;
        if (selDataList != null && resultList != null) {
            newSelDataList = new ArrayList<ProfessionInfo>();
            for (ProfessionInfo resultInfo : resultList) {
                for (ProfessionInfo professionInfo : selDataList) {
                    if (resultInfo.getType() == professionInfo.getType()) {
                        newSelDataList.add(resultInfo);
                        break;
                    }
                }
            }
        }
        return newSelDataList;
    }
}
