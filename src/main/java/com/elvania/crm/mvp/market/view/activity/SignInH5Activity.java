package com.elvania.crm.mvp.market.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.data.model.approval.DocumentDetail;
import com.elvania.crm.data.model.customer.saas.CustomItem;
import com.elvania.crm.mvp.common.CommPopWindow;
import com.elvania.crm.mvp.market.adapter.SignInH5Adapter;
import com.elvania.crm.mvp.market.bean.MarketActListInfo;
import com.elvania.crm.mvp.market.bean.MarketActStateEnum;
import com.elvania.crm.mvp.market.presenter.SignInH5Presenter;
import com.elvania.crm.mvp.market.view.ISignInH5View;
import com.elvania.crm.util.ListUtil;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.crm.widget.swipeLayout.SwipeLayoutAdapter;
import com.elvania.saas.crm.R;

import java.util.List;

/**
 * 市场活动分析-->跟进签到分析：the people signed up to one market activity that the analysis page
 * picked (by its filters and owners), paged with pull-to-refresh; a row opens the customer or
 * lead it stands for.
 */
public class SignInH5Activity extends CommonActivity implements ISignInH5View, PullToRefreshBase.OnRefreshListener2<ListView>,
        SwipeLayoutAdapter.ItemClickListener<MarketActListInfo.DataBean.MarketActInfo> {

    private PullToRefreshListView mListView;

    private SignInH5Presenter mPresenter;

    private SignInH5Adapter mAdapter;

    private String mFilters;

    private String mActivityId;

    private String mQueryOwnerIds;

    private String currentSortType = "createdDate";

    private int currentPage = 1;

    private int totalPage;

    private boolean isRefresh = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        Intent intent = getIntent();
        String topBarName = intent.getStringExtra("topBarName");
        getTopbarTitle().setText(TextUtils.isEmpty(topBarName) ? "签到" : topBarName);
        mActivityId = "" + intent.getLongExtra("activityId", 0L);
        mFilters = intent.getStringExtra("filters");
        mQueryOwnerIds = intent.getStringExtra("queryOwnerIds");
        mPresenter = new SignInH5Presenter(this);
        loadData();
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.market_act_sign_in_h5_layout;
    }

    @Override
    protected void findView() {
        super.findView();
        mListView = (PullToRefreshListView) findViewById(R.id.market_act_sign_in_h5_list);
        mListView.setDefaultEmptyView();
    }

    @Override
    protected void setListener() {
        super.setListener();
        mListView.setOnRefreshListener(this);
        mListView.getEmptyView().setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {
            @Override
            public void onErrorViewClick(BaseEmptyView view) {
                loadData();
            }
        });
    }

    @Override
    protected void onTvLeftClick() {
        finish();
    }

    /**
     * Loads the first page again.
     */
    @Override
    public void loadData() {
        isRefresh = true;
        currentPage = 1;
        mPresenter.loadSignList(mFilters, mActivityId, 0, currentSortType, 1, currentPage, null, mQueryOwnerIds, null);
    }

    @Override
    public void refreshData() {
        loadData();
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        loadData();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        isRefresh = false;
        mPresenter.loadSignList(mFilters, mActivityId, 0, currentSortType, 1, currentPage + 1, null, mQueryOwnerIds, null);
    }

    @Override
    public void setLoadData(MarketActListInfo.DataBean data) {
        mListView.onRefreshComplete(true);
        mListView.showContent();
        totalPage = data.getTotalPages();
        if (!isRefresh) {
            currentPage++;
        }
        initStateCode(data.getItems());
        if (mAdapter == null) {
            mAdapter = new SignInH5Adapter(this, data.getItems(), mListView, currentSortType, getWindow());
            mAdapter.setItemCliclListener(this);
            mListView.setAdapter(mAdapter);
        } else {
            if (isRefresh) {
                mAdapter.clearData();
            }
            mAdapter.addData(data.getItems());
        }
        ListUtil.setListCanLoadMore(mListView, totalPage, currentPage);
    }

    /**
     * The status column shows the sign-up state's text, e.g. status 4 shows "已签到".
     */
    private void initStateCode(List<MarketActListInfo.DataBean.MarketActInfo> items) {
        MarketActStateEnum[] states = {MarketActStateEnum.NOT_SIGN_UP, MarketActStateEnum.SIGN_UP_NOT_PAY,
                MarketActStateEnum.PAY_NOT_SIGN_IN, MarketActStateEnum.SIGN_IN};
        for (MarketActListInfo.DataBean.MarketActInfo item : items) {
            for (MarketActStateEnum state : states) {
                if (item.getStatus() == state.getKey()) {
                    item.setStateCode(state.getValue());
                }
            }
        }
    }

    @Override
    public void onItemClick(View contentView, MarketActListInfo.DataBean.MarketActInfo data, int position) {
        mPresenter.jumpToOtherPart(this, data, mActivityId);
    }

    @Override
    public void onItemLongClick(View contentView, MarketActListInfo.DataBean.MarketActInfo data, int position) {
    }

    /**
     * A sign-up, payment or sign-in was done: reload.
     */
    @Override
    public void refreshUI() {
        loadData();
    }

    @Override
    public void refreshOwnerId(long ownerId) {
    }

    @Override
    public void setDocumentData(DocumentDetail detail) {
    }

    @Override
    public void jumpApproval() {
    }

    @Override
    public void jumpEditPage(long id) {
    }

    @Override
    public void setFilterData(List<CustomItem> customItemList) {
    }

    @Override
    public void showErrorMessage(int resourceId) {
        Utils.showToast(resourceId);
    }

    @Override
    public void showToastMsg(int resourceId) {
        showToast(resourceId);
    }

    @Override
    public void loading() {
        if (isRefresh && (mAdapter == null || mAdapter.getCount() == 0)) {
            mListView.showLoading(null);
        }
    }

    @Override
    public void loadNotData() {
        mListView.onRefreshComplete(true);
        if (isRefresh) {
            if (mAdapter != null) {
                mAdapter.clearData();
            }
            mListView.showEmpty(null);
        }
    }

    @Override
    public void loadError() {
        mListView.onRefreshComplete(true);
        mListView.showError(null);
    }

    @Override
    public void loadContent() {
        mListView.showContent();
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && mAdapter != null) {
            CommPopWindow popWindow = mAdapter.getPopupWindow();
            if (popWindow != null && popWindow.isShowing()) {
                popWindow.dismiss();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
