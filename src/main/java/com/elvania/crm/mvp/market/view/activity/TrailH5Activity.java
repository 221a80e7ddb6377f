package com.elvania.crm.mvp.market.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.data.model.trail.TrailInfo;
import com.elvania.crm.mvp.market.adapter.TrailH5Adapter;
import com.elvania.crm.mvp.market.presenter.TrailH5Presenter;
import com.elvania.crm.mvp.market.view.ITrailH5View;
import com.elvania.crm.util.ListUtil;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.util.List;

/**
 * 市场活动分析-->线索列表：the leads of one market activity that the analysis page picked, by the
 * filters and owners it passed, paged with pull-to-refresh. Opened from the web page, it slides in
 * from the bottom.
 */
public class TrailH5Activity extends CommonActivity implements ITrailH5View, PullToRefreshBase.OnRefreshListener2<ListView> {

    private PullToRefreshListView mListView;

    private TrailH5Presenter mPresenter;

    private TrailH5Adapter mAdapter;

    private String mFilters;

    private String mActivityId;

    private String mQueryOwnerIds;

    private int currentPage = 1;

    private boolean isRefresh = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        Intent intent = getIntent();
        String topBarName = intent.getStringExtra("topBarName");
        getTopbarTitle().setText(TextUtils.isEmpty(topBarName) ? "线索" : topBarName);
        mActivityId = "" + intent.getLongExtra("activityId", 0L);
        mFilters = intent.getStringExtra("filters");
        mQueryOwnerIds = intent.getStringExtra("queryOwnerIds");
        mPresenter = new TrailH5Presenter(this);
        refresh();
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.market_act_trail_h5_layout;
    }

    @Override
    protected void findView() {
        super.findView();
        mListView = (PullToRefreshListView) findViewById(R.id.market_act_trail_h5_list);
        mListView.setDefaultEmptyView();
    }

    @Override
    protected void setListener() {
        super.setListener();
        mListView.setOnRefreshListener(this);
        mListView.getEmptyView().setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {
            @Override
            public void onErrorViewClick(BaseEmptyView view) {
                refresh();
            }
        });
    }

    @Override
    protected void onTvLeftClick() {
        finish();
    }

    private void refresh() {
        isRefresh = true;
        currentPage = 1;
        mPresenter.loadListData(mFilters, mActivityId, currentPage, mQueryOwnerIds);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        refresh();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        isRefresh = false;
        mPresenter.loadListData(mFilters, mActivityId, currentPage + 1, mQueryOwnerIds);
    }

    @Override
    public void loading() {
        if (isRefresh && (mAdapter == null || mAdapter.getCount() == 0)) {
            mListView.showLoading(null);
        }
    }

    @Override
    public void loadCompleted() {
        mListView.onRefreshComplete(true);
    }

    @Override
    public void loadError() {
        mListView.onRefreshComplete(true);
        mListView.showError(null);
    }

    @Override
    public void loadEmpty() {
        mListView.onRefreshComplete(true);
        if (isRefresh && mAdapter != null) {
            mAdapter.clearData();
        }
        mListView.showEmpty(null);
    }

    /**
     * totalPages is the page count the server reported.
     */
    @Override
    public void setListData(List<TrailInfo> infoList, int totalPages) {
        if (!isRefresh) {
            currentPage++;
        }
        if (mAdapter == null) {
            mAdapter = new TrailH5Adapter(this, infoList, mActivityId);
            mListView.setAdapter(mAdapter);
        } else {
            if (isRefresh) {
                mAdapter.clearData();
            }
            mAdapter.addData(infoList);
        }
        ListUtil.setListCanLoadMore(mListView, totalPages, currentPage);
    }

    /**
     * The lead detail and edit screens (request code 11) may have changed a lead: reload.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 11) {
            refresh();
        }
    }
}
