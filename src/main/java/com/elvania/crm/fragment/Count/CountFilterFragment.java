/*
 * Main statistics filter screen with four rows (type, submitter, position, submit time), each
 * showing a summary of its current choice, plus reset and confirm. Tapping a row passes flag 1000
 * to 1003 to ChangeFilterFragmentLister.changeFilterContentLister. A sub-picker's result comes
 * back through setSortData under the same flag and the "data_list" Bundle key; it is stored and
 * shown as comma-joined labels. setSelData seeds the stored choices, and initDataView renders them
 * when the view is first built. Text equal to "全部" is shown grey and any other text orange.
 */
package com.elvania.crm.fragment.Count;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvania.crm.data.model.Count.ProfessionInfo;
import com.elvania.crm.data.model.ManageUser;
import com.elvania.crm.data.model.customer.CboValue;
import com.elvania.crm.data.model.customer.SortItem;
import com.elvania.crm.listener.Count.ChangeFilterFragmentLister;
import com.elvania.crm.util.StringUtils;
import com.elvania.saas.crm.R;

import java.util.List;

/**
 * 报表筛选的主Fragment
 */
public class CountFilterFragment extends Fragment implements View.OnClickListener {

    /**
     * The view is cached, so initDataView runs only on first creation. After that, setSortData
     * updates the labels directly.
     */
    private View rootView = null;
    private View typeBtn;
    private View commitUserBtn;
    private View professionBtn;
    private View commitTimeBtn;
    private TextView typeTv;
    private TextView commitUserTv;
    private TextView professionTv;
    private TextView commitTimeTv;
    private ChangeFilterFragmentLister changeFilterFragmentLister;
    /**
     * 客户状态选中数据集合
     */
    private List<CboValue> selActiveTypeInfoList;
    /**
     * 提交人选中数据集合
     */
    private List<ManageUser> manageUserList;
    /**
     * 岗位数据选中集合
     */
    private List<ProfessionInfo> selProfessionList;
    /**
     * 提交时间选中项
     */
    private SortItem sortItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.count_filter_flagment, null);
            findView(rootView);
            setListener();
            initDataView();
        }
        return rootView;
    }

    protected void findView(View contentView) {
        this.typeBtn = contentView.findViewById(R.id.count_filter_type_btn);
        this.commitUserBtn = contentView.findViewById(R.id.count_filter_commit_user_btn);
        this.professionBtn = contentView.findViewById(R.id.count_filter_profession_btn);
        this.commitTimeBtn = contentView.findViewById(R.id.count_filter_commit_time_btn);
        this.typeTv = (TextView) contentView.findViewById(R.id.count_filter_type_tv);
        this.commitUserTv = (TextView) contentView.findViewById(R.id.count_filter_commit_user_tv);
        this.professionTv = (TextView) contentView.findViewById(R.id.count_filter_profession_tv);
        this.commitTimeTv = (TextView) contentView.findViewById(R.id.count_filter_commit_time_tv);
        // Reset and confirm are wired here rather than in setListener. Both route to the same
        // onClick.
        contentView.findViewById(R.id.count_filter_reset).setOnClickListener(this);
        contentView.findViewById(R.id.count_filter_sure).setOnClickListener(this);

    }

    protected void setListener() {
        this.typeBtn.setOnClickListener(this);
        this.commitUserBtn.setOnClickListener(this);
        this.professionBtn.setOnClickListener(this);
        this.commitTimeBtn.setOnClickListener(this);

    }

    /**
     * Each multi-select label first gets the "all" string resource, but setTextColor then writes
     * the literal "全部" itself, so that literal stays and selects the grey color. The time row gets
     * the "today" text and keeps its current color.
     */
    private void restViewData() {
        typeTv.setText(getString(R.string.all));
        setTextColor(typeTv, "全部");
        commitUserTv.setText(getString(R.string.all));
        setTextColor(commitUserTv, "全部");
        professionTv.setText(getString(R.string.all));
        setTextColor(professionTv, "全部");
        commitTimeTv.setText(getString(R.string.date_today));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        // Flag 0 means no sub-picker. changeFragment ignores it, so reset and confirm do not also
        // switch content.
        int flag = 0;
        switch (v.getId()) {
            case R.id.count_filter_type_btn:
                flag = 1000;
                break;
            case R.id.count_filter_commit_user_btn:
                flag = 1001;
                break;
            case R.id.count_filter_profession_btn:
                flag = 1002;
                break;
            case R.id.count_filter_commit_time_btn:
                flag = 1003;
                break;
            case R.id.count_filter_reset:
                restViewData();
                changeFilterFragmentLister.reset();
                break;
            case R.id.count_filter_sure:
                // Flag 1004 with a null bundle tells the listener that the whole filter was
                // confirmed.
                changeFilterFragmentLister.sure(1004, null);
                break;
            default:
                break;
        }
        changeFragment(flag);
    }

    private void changeFragment(int type) {
        // Only this path checks for a null listener. The reset and confirm branches call the
        // listener directly.
        if (changeFilterFragmentLister != null && type != 0) {
            changeFilterFragmentLister.changeFilterContentLister(type);
        }
    }

    public void setChangeFilterFragmentLister(ChangeFilterFragmentLister changeFilterFragmentLister) {
        this.changeFilterFragmentLister = changeFilterFragmentLister;
    }

    /**
     * The type matches the flag a sub-picker passes to sure: 1000 from ActiveTypeFragment and 1001
     * from CountSubordinateFragment. For 1003 the "data_list" value is a single SortItem, not a
     * list. The bundle must be non-null for 1000 to 1003.
     */
    public void setSortData(int type, Bundle bundle) {
        switch (type) {
            case 1000:
                selActiveTypeInfoList = (List<CboValue>) bundle.getSerializable("data_list");
                String selActiveTypeString = getSpileString(type, selActiveTypeInfoList);
                setTextColor(typeTv, selActiveTypeString);
                break;
            case 1001:
                manageUserList = (List<ManageUser>) bundle.getSerializable("data_list");
                String selUserString = getSpileString(type, manageUserList);
                setTextColor(commitUserTv, selUserString);
                break;
            case 1002:
                selProfessionList = (List<ProfessionInfo>) bundle.getSerializable("data_list");
                String selProfessionString = getSpileString(type, selProfessionList);
                setTextColor(professionTv, selProfessionString);
                break;
            case 1003:
                sortItem = (SortItem) bundle.getSerializable("data_list");
                setTextColor(commitTimeTv, sortItem.getLabel());
                break;
            default:
                break;
        }
    }

    /**
     * Sets the text as well as the color. Only the exact string "全部" turns grey.
     */
    private void setTextColor(TextView textView, String textStr) {
        if (textView != null) {
            textView.setText(textStr);
            if ("全部".equals(textStr)) {
                textView.setTextColor(Color.parseColor("#999999"));
            } else {
                textView.setTextColor(Color.parseColor("#fa9b2b"));
            }
        }
    }

    /**
     * Joins each item's label, display name or type name depending on type, adding a comma after
     * each. Example: [A, B] gives "A,B," and then "A,B". A null or empty list, or a type without a
     * case such as 1003, yields "全部".
     */
    private String getSpileString(int type, List obectList) {
        String spileString = "";
        if (obectList != null) {
            for (Object object : obectList) {
                switch (type) {
                    case 1000:
                        spileString += ((CboValue) object).getLabel() + ",";
                        break;
                    case 1001:
                        spileString += ((ManageUser) object).getDisplayName() + ",";
                        break;
                    case 1002:
                        spileString += ((ProfessionInfo) object).getTypeName() + ",";
                        break;
                    default:
                        break;
                }
            }
        }
        // This check runs before the trailing comma is cut, so a single item "A," counts as
        // non-empty and becomes "A".
        if (!StringUtils.hasLength(spileString)) {
            spileString = "全部";
        }
        if (spileString.indexOf(",") != -1) {
            spileString = spileString.substring(0, spileString.lastIndexOf(","));
        }
        return spileString;
    }

    /**
     * Only stores the values. They appear on screen when initDataView runs on first view creation,
     * so calling this later does not refresh existing labels.
     */
    public void setSelData(List<CboValue> selActiveTypeInfoList, List<ManageUser> manageUserList, List<ProfessionInfo> selProfessionList, SortItem sortItem) {
        this.selActiveTypeInfoList = selActiveTypeInfoList;
        this.manageUserList = manageUserList;
        this.selProfessionList = selProfessionList;
        this.sortItem = sortItem;
    }

    private void initDataView() {
        String selActiveTypeString = getSpileString(1000, selActiveTypeInfoList);
        setTextColor(typeTv, selActiveTypeString);

        String selUserString = getSpileString(1001, manageUserList);
        setTextColor(commitUserTv, selUserString);

        String selProfessionString = getSpileString(1002, selProfessionList);
        setTextColor(professionTv, selProfessionString);

        // Without a SortItem the time row keeps its layout text.
        if (sortItem != null) {
            setTextColor(commitTimeTv, sortItem.getLabel());
        }
    }
}
