/*
 * Shows a paged, pull-to-refresh list of an activity's registrations that can be signed in, and
 * hands them to the presenter for action code 3 after the user confirms. MarketSignListPresenter
 * is asked for page currentPage of mActivityId. setLoadData then filters the rows by status,
 * appends them to the adapter and to items, and advances currentPage. The two bottom buttons
 * either toggle the check on every row or submit items. isRefresh, currentPage and totalPage are
 * shared by the pull handlers, loadDataItem and setLoadData, so only one pull request runs at a
 * time and paging stops after the last page. No load starts in onActivityCreated; loadDataItem or
 * a pull-down starts it.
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
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

public class MarketSignInFragment extends CommonFragment implements PullToRefreshBase.OnRefreshListener2<android.widget.ListView>,View.OnClickListener, IScrollList,MarketActiveListView{
    private PullToRefreshListView mListView;

    private MarketSignEditAdapter mAdapter;

    /**
     * The next page to request, starting at 1. setLoadData increments it after each response, so a
     * value of 2 means page 1 has just arrived.
     */
    private int currentPage = 1;

    /**
     * Total page count from the latest response; pull-up stops requesting once currentPage passes
     * it.
     */
    private int totalPage;

    private TextView mSelectAllTv;
    private TextView mOtherTextTv;

    private Context mContext;
    private String mTitle;
    private String mActivityId;

    /**
     * Set when a pull or loadDataItem sends a request, and cleared only in setLoadData; while it
     * is set, further pull and loadDataItem requests are skipped.
     */
    private boolean isRefresh;
    /**
     * Filtered rows of every page received since the last reset to page 1. The submit button
     * counts and sends this list, not the adapter's rows.
     */
    private List<MarketActListInfo.DataBean.MarketActInfo> items;

    private MarketSignListPresenter mPresenter;
    /**
     * Read from the arguments, default false; when true, rows not signed up and rows signed up but
     * unpaid are dropped from the list.
     */
    private boolean mNeedPay;

    public MarketSignInFragment(){

    }
    /**
     * This constructor takes its context and title directly instead of from arguments; the title
     * is kept in the saved state so a fragment recreated through the empty constructor still has it.
     */
    @SuppressLint("ValidFragment")
    public MarketSignInFragment(Context context, String title){
        mContext = context;
        mTitle = title;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Created before any request, since loadData and the confirm dialog both call into it.
        mPresenter = new MarketSignListPresenter(this);

        // The saved title is used only when mTitle is null, as it is after recreation through the
        // empty constructor.
        if (mTitle == null && savedInstanceState != null) {
            mTitle = savedInstanceState.getString("state_title");
        }
        initView();
        handIntent();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("state_title", mTitle);
    }

    /**
     * Needs the two buttons from findView; the submit button shows the title that was passed in or
     * restored.
     */
    private void initView() {
        mSelectAllTv.setText(getString(R.string.common_all_select));
        mOtherTextTv.setText(mTitle);
    }

    /**
     * Must run before the first load, because loadData sends mActivityId and the filter in
     * setLoadData reads mNeedPay.
     */
    private void handIntent() {
        Bundle b = getArguments();
        if (b != null) {
            mActivityId = b.getString("intent_param_activity_id");
            mNeedPay = b.getBoolean("intent_param_need_pay", false);
        }
    }

    /**
     * Both bottom buttons go to onClick, and the list's pulls go to onPullDownToRefresh and
     * onPullUpToRefresh.
     */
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
    public void jumpEditPage(long id) {

    }

    @Override
    public void setLoadData(MarketActListInfo.DataBean data) {
        // Turns on pulling in both directions once a response arrives, and clears isRefresh so the
        // next pull can send a request.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        isRefresh = false;
        if (data != null) {
            totalPage = data.getTotalPages();
        }
        // Advances even when data is null, so the next request asks for the following page.
        currentPage++;
        mListView.onRefreshComplete();

        // Holds only the page just received; it is appended to items below so the submit button
        // counts and sends checked rows from every loaded page.
        List<MarketActListInfo.DataBean.MarketActInfo> pageItems = new ArrayList<MarketActListInfo.DataBean.MarketActInfo>();
        if (data != null && data.getItems() != null) {
            for (MarketActListInfo.DataBean.MarketActInfo item : data.getItems()) {
                if (item != null) {
                    // Paid-but-not-signed-in rows are always kept. Not-signed-up and
                    // signed-up-but-unpaid rows are kept only when mNeedPay is false.
                    if (item.getStatus() == MarketActStateEnum.PAY_NOT_SIGN_IN.getKey()
                            || (item.getStatus() == MarketActStateEnum.NOT_SIGN_UP.getKey() && !mNeedPay)
                            || (item.getStatus() == MarketActStateEnum.SIGN_UP_NOT_PAY.getKey() && !mNeedPay)) {
                        pageItems.add(item);
                    }
                }
            }
        }
        if (data != null && data.getItems() != null) {
            // The first non-null page creates the adapter with code 3. Every later page is
            // appended, including page 1 after a reset, because the reset has already emptied the
            // adapter with clearData.
            if (mAdapter == null) {
                mAdapter = new MarketSignEditAdapter(getActivity(), pageItems, 3);
                mListView.setAdapter(mAdapter);
            } else {
                mAdapter.addData(pageItems);
                mAdapter.notifyDataSetChanged();
            }
        }
        // currentPage is 2 only right after page 1 arrives, so a reset starts items over. For
        // example, pages 1 and 2 leave both pages in items, and a later pull-down leaves only the
        // new page 1 rows.
        if (items == null || currentPage == 2) {
            items = new ArrayList<MarketActListInfo.DataBean.MarketActInfo>();
        }
        items.addAll(pageItems);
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
        // Shows a success toast, then restarts at page 1 and empties the adapter, so the reloaded
        // page 1 replaces the old rows.
        Utils.showToast("活动签到成功");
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
    /**
     * Same reset as a pull-down: ignored while a request is pending, otherwise it requests page 1
     * and empties the adapter.
     */
    public void loadDataItem(){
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
                    // The button's current text picks the direction. The literal select-all text
                    // checks every row and switches the label to the uncheck string; any other
                    // text unchecks every row and restores the select-all label. Before the first
                    // page creates the adapter, the click does nothing.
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
                // Counts checked rows across all loaded pages. With none checked a toast asks for
                // a selection, and while items is still null the click does nothing.
                if(items!=null){
                    for (MarketActListInfo.DataBean.MarketActInfo marketActInfo:items){
                        if (marketActInfo.isChecked()){
                            count++;
                        }
                    }

                    if(count > 0){
                        final ConfirmDialog mConfirmDialog = new ConfirmDialog(getActivity());
                        mConfirmDialog.setMessageText("您确定对已选择报名信息执行签到操作吗？");
                        mConfirmDialog.setShowConfirm(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                mConfirmDialog.dismiss();
                                // Sends the whole loaded list; the presenter is given action
                                // code 3, the same value passed to the adapter.
                                mPresenter.doAction(items,mActivityId,3);
                            }
                        });
                        mConfirmDialog.show();

                    }else {
                        Utils.showToast("请选择一条以上的活动");
                    }
                }
                break;
        }
    }


    @Override
    public void onPullDownToRefresh(PullToRefreshBase<android.widget.ListView> refreshView) {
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
        // Loads the next page only while currentPage is within totalPage and no request is
        // pending. For example, with totalPage 3, currentPage becomes 4 after page 3 arrives, so
        // the pull ends at once with a no-more-data toast.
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
