/*
 * Shows a paged, pull-to-refresh list of an activity's registrations that are not yet paid, and
 * hands them to the presenter for action code 2 after confirmation. The presenter is asked for
 * page currentPage of mActivityId. setLoadData keeps only not-signed-up and signed-up-but-unpaid
 * rows, adds them to items and the adapter, and advances currentPage. Unlike the sign-in list,
 * onActivityCreated requests page 1 itself, after handIntent has read the activity id. The
 * select-all button toggles every row, and isRefresh with totalPage limits pulls to one request at
 * a time and stops paging at the last page.
 */
package com.elvania.crm.mvp.market.view.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvania.crm.data.model.approval.DocumentDetail;
import com.elvania.crm.data.model.customer.saas.CustomItem;
import com.elvania.crm.fragment.CommonFragment;
import com.elvania.crm.listener.pagescroll.IScrollList;
import com.elvania.crm.listener.pagescroll.ScrollTabHolder;
import com.elvania.crm.mvp.market.adapter.MarketSignEditAdapter;
import com.elvania.crm.mvp.market.bean.MarketActListInfo;
import com.elvania.crm.mvp.market.bean.MarketActStateEnum;
import com.elvania.crm.mvp.market.presenter.MarketSignListPresenter;
import com.elvania.crm.mvp.market.view.MarketActiveListView;
import com.elvania.crm.util.UserInfoUtil;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

public class MarketSignPayFragment extends CommonFragment implements PullToRefreshBase.OnRefreshListener2<android.widget.ListView>,View.OnClickListener, IScrollList,MarketActiveListView{
    private PullToRefreshListView mListView;

    private MarketSignEditAdapter mAdapter;

    /**
     * Next page to request, starting at 1; each response in setLoadData moves it up by one.
     */
    private int currentPage = 1;

    /**
     * Page count from the most recent response, used as the upper bound for pull-up.
     */
    private int totalPage;

    private TextView mSelectAllTv;
    private TextView mOtherTextTv;

    private Context mContext;
    private String mTitle;
    private String mActivityId;

    /**
     * Blocks overlapping pull requests; set when a pull sends a request and cleared only by
     * setLoadData.
     */
    private boolean isRefresh;
    /**
     * Filtered rows of all pages received since page 1 was last loaded; submit reads checks from
     * here.
     */
    private List<MarketActListInfo.DataBean.MarketActInfo> items;

    private MarketSignListPresenter mPresenter;

    public MarketSignPayFragment(){

    }
    /**
     * Takes context and title directly; onSaveInstanceState stores the title under its own key so
     * a recreated fragment can restore it.
     */
    @SuppressLint("ValidFragment")
    public MarketSignPayFragment(Context context, String title){
        mContext = context;
        mTitle = title;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only a fragment recreated through the empty constructor has a null title, so only that
        // case reads the saved state.
        if (mTitle == null && savedInstanceState != null) {
            mTitle = savedInstanceState.getString("market_sign_pay_title");
        }

        // Must exist before the loadData call below.
        mPresenter = new MarketSignListPresenter(this);

        initView();
        handIntent();
        // Its return value is not used here.
        UserInfoUtil.getUnit();
        // Requests page 1, since currentPage starts at 1. isRefresh stays false, so a pull-down
        // during this load still sends its own request.
        loadData();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("market_sign_pay_title", mTitle);
    }

    private void initView() {
        mSelectAllTv.setText(getString(R.string.common_all_select));
        mOtherTextTv.setText(mTitle);
    }

    private void handIntent() {
        Bundle b = getArguments();
        if (b != null) {
            mActivityId = b.getString("intent_param_activity_id");
        }
    }

    @Override
    public void jumpEditPage(long id) {

    }

    protected void setListener() {
        super.setListener();
        mSelectAllTv.setOnClickListener(this);
        mOtherTextTv.setOnClickListener(this);
        mListView.setOnRefreshListener(this);
    }

    protected void findView(View view) {
        super.findView(view);
        mListView = (PullToRefreshListView) view.findViewById(R.id.detial_list);
        mSelectAllTv = (TextView) view.findViewById(R.id.tv_create_draft_save);
        mOtherTextTv = (TextView) view.findViewById(R.id.tv_create_approval_save_submit);
    }

    @Override
    public void setLoadData(MarketActListInfo.DataBean data) {
        // Turns on pulling in both directions and clears isRefresh, which lets the next pull go
        // through.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        isRefresh = false;
        if (data != null) {
            totalPage = data.getTotalPages();
        }
        // Advances even on a null response, so the next pull asks for the following page.
        currentPage++;
        mListView.onRefreshComplete();

        // Holds only the page just received; items accumulates all pages shown by the adapter,
        // so the submit counts and sends checked rows from every appended page.
        List<MarketActListInfo.DataBean.MarketActInfo> pageItems = new ArrayList<MarketActListInfo.DataBean.MarketActInfo>();
        if (data != null && data.getItems() != null) {
            for (MarketActListInfo.DataBean.MarketActInfo item : data.getItems()) {
                if (item != null) {
                    // Keeps rows that are signed up but unpaid, or not signed up; every other
                    // status is dropped.
                    if (item.getStatus() == MarketActStateEnum.SIGN_UP_NOT_PAY.getKey() || item.getStatus() == MarketActStateEnum.NOT_SIGN_UP.getKey()) {
                        pageItems.add(item);
                    }
                }
            }
        }
        // currentPage is 2 only right after page 1 arrives, so a reload to page 1 replaces items
        // instead of appending to the old pages.
        if (items == null || currentPage == 2) {
            items = new ArrayList<MarketActListInfo.DataBean.MarketActInfo>();
        }
        items.addAll(pageItems);
        // The first non-null page creates the adapter with code 2; later pages, including page 1
        // after clearData, are appended.
        if (data != null && data.getItems() != null) {
            if (mAdapter == null) {
                mAdapter = new MarketSignEditAdapter(getActivity(), pageItems, 2);
                mListView.setAdapter(mAdapter);
            } else {
                mAdapter.addData(pageItems);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void setFilterData(List<CustomItem> data) {

    }

    @Override
    public void refreshOwnerId(long currentSelectOwnerId) {

    }

    @Override
    public void refreshData() {
        mListView.setRefreshing(true);
    }

    @Override
    public void refreshUI() {
        // Shows a success toast, then reloads from page 1 and empties the adapter so the reloaded
        // rows replace the old ones.
        Utils.showToast("保存成功");
        currentPage=1;
        loadData();
        mAdapter.clearData();
    }

    @Override
    public void showErrorMessage(int resultCode) {

    }

    @Override
    public void setDocumentData(DocumentDetail data) {

    }

    @Override
    public void showToastMsg(int msg) {

    }

    @Override
    protected int getLayoutResID() {
        return R.layout.market_act_sign_up_edit_layout;
    }

    @Override
    public void loadData() {
        mPresenter.loadData(mActivityId,currentPage);
    }

    @Override
    public void loading() {

    }

    @Override
    public void loadNotData() {

    }

    @Override
    public void loadError() {

    }

    @Override
    public void loadContent() {

    }

    @Override
    public void jumpApproval() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_create_draft_save:
                if (mAdapter != null) {
                    // The label's current text picks the direction: the literal select-all text
                    // checks every row and switches to the uncheck label; any other text unchecks
                    // every row. Nothing happens before the adapter exists.
                    if (TextUtils.equals("全选", mSelectAllTv.getText().toString())) {
                        mSelectAllTv.setText(R.string.mail_center_bottom_uncheck);
                        mAdapter.setAllCheckOrAllRemove(true);
                    } else {
                        mSelectAllTv.setText(R.string.common_all_select);
                        mAdapter.setAllCheckOrAllRemove(false);
                    }
                }
                break;

            case R.id.tv_create_approval_save_submit:
                int count = 0;
                // Counts checked rows over every loaded page. Zero shows a toast, and a null items
                // list ignores the click.
                if(items!=null){
                    for (MarketActListInfo.DataBean.MarketActInfo marketActInfo:items){
                        if (marketActInfo.isChecked()){
                            count++;
                        }
                    }

                    if(count > 0){

                        // The presenter receives the whole loaded list with action code 2, but
                        // only after the user confirms.
                        final ConfirmDialog mConfirmDialog = new ConfirmDialog(getActivity());
                        mConfirmDialog.setMessageText("您确定对已选择报名信息执行付费操作吗？");
                        mConfirmDialog.setShowConfirm(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                mConfirmDialog.dismiss();
                                mPresenter.doAction(items,mActivityId,2);
                            }
                        });
                        mConfirmDialog.show();

                    }else{
                        Utils.showToast("请选择一条以上的活动");
                    }
                }
                break;
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<android.widget.ListView> refreshView) {
        // Ignored while a request is pending; otherwise it restarts at page 1 and empties the
        // adapter so the new rows are not appended after stale ones.
        if (!isRefresh) {
            isRefresh = true;
            currentPage = 1;
            loadData();
            if (mAdapter != null) {
                mAdapter.clearData();
            }
        }
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<android.widget.ListView> refreshView) {
        // With totalPage 2, currentPage is 3 after page 2 arrives, so the pull ends with a
        // no-more-data toast. A pending request ends the pull the same way.
        if (currentPage <= totalPage && !isRefresh) {
            isRefresh = true;
            loadData();
        } else {
            mListView.onRefreshComplete();
            Utils.showToast(R.string.common_no_more_data);
        }
    }



    /**
     * These IScrollList methods keep no state: the setters do nothing and both getters return 0.
     */
    @Override
    public void adjustScroll(int scrollHeight) {

    }

    @Override
    public void setFragmentPosition(int fragmentPosition) {

    }

    @Override
    public int getFragmentPosition() {
        return 0;
    }

    @Override
    public void setScrollTabHolder(ScrollTabHolder scrollTabHolder) {

    }

    @Override
    public void setListHeader() {

    }

    @Override
    public int getFirstVisiblePosition() {
        return 0;
    }



}
