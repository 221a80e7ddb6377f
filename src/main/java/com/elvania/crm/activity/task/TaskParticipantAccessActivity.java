/*
 * Shows a read-only list of task participants, which the calling screen passes as an ArrayList of
 * Employee under the extra "start", and a back button that simply finishes. onCreate relies on
 * findView having filled mEmptyView and mList during super.onCreate. It then shows the loading
 * state, and initData switches that to content or to empty.
 */
package com.elvania.crm.activity.task;

import android.os.Bundle;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.adapter.task.ParticpantAccessAdapter;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.util.ArrayList;

/**
 * 任务参与人员查看界面
 */
public class TaskParticipantAccessActivity extends CommonActivity {
    private ParticpantAccessAdapter mAccessAdapter;
    private PullToRefreshListView mList;
    private ArrayList<Employee> list;
    private BaseEmptyView mEmptyView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        getTopbarTitle().setText(R.string.task_participants_access);
        mEmptyView.showLoading();
        initData();
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // The extra may be absent, which leaves list null. The adapter still receives it, and the
        // check below then shows the empty view.
        list = (ArrayList<Employee>) getIntent().getSerializableExtra("start");
        mAccessAdapter = new ParticpantAccessAdapter(list,this);
        mList.setAdapter(mAccessAdapter);
        if(list != null && list.size()>0){
            mEmptyView.showContent();
        }else{
            mEmptyView.showEmpty();
        }
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_task_participant_access;
    }

    @Override
    protected void findView() {
        super.findView();
        mEmptyView = (BaseEmptyView)findViewById(R.id.emptyview);
        mList = (PullToRefreshListView)findViewById(R.id.participant_list);
    }

    @Override
    protected void onTvLeftClick() {
        finish();
    }
}
