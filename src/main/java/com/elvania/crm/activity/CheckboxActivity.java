/*
 * Shows a list of checkable items passed in through the data extra, lets the user toggle them one
 * by one or all at once, and on confirm reports the result on RxBus. onCreate binds the views,
 * reads the data and title extras, then builds the CheckboxAdapter over the list and sets the
 * all-select label from its state. The adapter holds the per-row check flags. Confirm copies them
 * back into the items and posts a CheckboxEvent tagged with the title before finishing.
 */
package com.elvania.crm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elvania.crm.adapter.CheckboxAdapter;
import com.elvania.crm.data.model.CheckboxEvent;
import com.elvania.crm.data.model.CheckboxItem;
import com.elvania.crm.util.RxBus;
import com.elvania.saas.crm.R;

import java.util.List;

/**
 * 通用复选框Activity
 */
public class CheckboxActivity extends CommonActivity implements View.OnClickListener {

    @BindView(R.id.common_checkbox_list)
    RecyclerView mList;
    @BindView(R.id.topbar_title)
    TextView mTopTitle;
    @BindView(R.id.count_filter_reset)
    TextView mAllSelectTv; //全选 / 取消全选
    @BindView(R.id.count_filter_sure)
    TextView mConfirmTv; //确认

    private String titleName;
    private List<CheckboxItem> mData; // 数据, 包括是否选中
    private CheckboxAdapter mAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ButterKnife.bind needs the layout in place, so it follows super.onCreate.
        ButterKnife.bind(this);
        handleIntent(getIntent());
        initView();
        initData();
    }

    private void initData(){
        LinearLayoutManager manager = new LinearLayoutManager(this);
        mList.setLayoutManager(manager);
        mAdapter = new CheckboxAdapter(this, mData);
        mList.setAdapter(mAdapter);
        if(mAdapter.isAllCheck()){
            mAllSelectTv.setText(R.string.mail_center_bottom_uncheck);
        }else{
            mAllSelectTv.setText(R.string.common_all_select);
        }
    }

    private void initView(){
        getTopbarTitle().setText(titleName);
        setTvLeft(0, R.mipmap.common_back);
        mConfirmTv.setOnClickListener(this);
        mAllSelectTv.setOnClickListener(this);
    }

    private void handleIntent(Intent intent){
        // Unchecked cast. The caller must pass a List of CheckboxItem under data, since initData
        // and confirm use it without a null check.
        mData = (List<CheckboxItem>)intent.getSerializableExtra("data");
        titleName = intent.getStringExtra("title");
    }

    @Override
    protected void onTvRightNextClick() {

    }

    @Override
    protected void onTvLeftClick() {
        super.onTvLeftClick();
        finish();
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.common_checkbox_layout;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.count_filter_reset:
                // Chooses a branch by comparing the label's current text with a literal; any other
                // label text clears all.
                if("全选".equals(mAllSelectTv.getText().toString())){
                    mAllSelectTv.setText(R.string.mail_center_bottom_uncheck);
                    mAdapter.setAllCheckOrAllRemove(true);
                }else{
                    mAllSelectTv.setText(R.string.common_all_select);
                    mAdapter.setAllCheckOrAllRemove(false);
                }
                break;
            case R.id.count_filter_sure:
                // Relies on the adapter keeping one boolean per item in the same order, since the
                // index i reads both.
                for(int i = 0 ; i < mData.size() ; i ++){
                    mData.get(i).setChecked(mAdapter.getBooleanState().get(i));
                }
                CheckboxEvent event = new CheckboxEvent();
                event.setmData(mData);
                // The title doubles as the event flag, so subscribers can tell which list the
                // result is for.
                event.setFlag(titleName);
                RxBus.getDefault().post(event);
                finish();
                break;
        }
    }

    /**
     * Takes whether every row is checked. True shows the uncheck label and false the all-select
     * label, matching what initData sets.
     */
    public void handleBtnText(boolean allCheck){
        if(allCheck){
            mAllSelectTv.setText(R.string.mail_center_bottom_uncheck);
        }else{
            mAllSelectTv.setText(R.string.common_all_select);
        }
    }
}
