/*
 * Shows a paged, pull-to-refresh list of the activity entries for one activity that are still not
 * signed up, lets the user check rows, and submits them for sign-up after a confirmation dialog.
 * The presenter loads a page for the activity id taken from the arguments and calls back into
 * setLoadData. That method filters the page, advances currentPage, and feeds both the adapter and
 * the accumulated items list. Pulling down restarts from page 1, and pulling up asks for the next
 * page until totalPage is passed. A successful sign-up arrives through refreshUI, which reloads
 * from page 1.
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

public class MarketSignUpFragment extends CommonFragment implements PullToRefreshBase.OnRefreshListener2<ListView>,
        View.OnClickListener, IScrollList, MarketActiveListView {

    private PullToRefreshListView  mListView;
    private MarketSignEditAdapter  mAdapter;
    private Context                mContext;
    private MarketSignListPresenter mPresenter;
    private TextView                   mSelectAllTv;
    private TextView                   mOtherTextTv;
    /**
     * Next page to request, starting at 1. setLoadData increments it after each page, so it stays
     * one past the last loaded page.
     */
    private int                    currentPage = 1;
    /**
     * Page count from the latest response. Pull-up stops once currentPage is greater than this.
     */
    private int                    totalPage   = 0;
    /**
     * True while a pull-triggered load is pending, so a second pull does not start another.
     * setLoadData clears it.
     */
    private boolean                isRefresh;
    private String                 mTitle;
    private String                 mActivityId;
    /**
     * Stays null until the first page arrives, and the submit click returns early while it is
     * null.
     */
    private List<MarketActListInfo.DataBean.MarketActInfo> items;

    public MarketSignUpFragment() {
    }

    /**
     * The view references set here are only used for the title text. The title is kept in the
     * saved state so a fragment recreated through the no-argument constructor still has it.
     */
    @SuppressLint("ValidFragment")
    public MarketSignUpFragment(Context context, String title) {
        mContext = context;
        mTitle = title;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mPresenter = new MarketSignListPresenter(this);
        // The title is read from saved state only when the two-argument constructor did not set
        // it.
        if (mTitle == null && savedInstanceState != null) {
            mTitle = savedInstanceState.getString("state_title");
        }
        initView();
        // handIntent must run before loadData so that the first request carries the activity id.
        // The presenter created above must also exist before loadData.
        handIntent();
        loadData();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("state_title", mTitle);
    }

    private void handIntent() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            mActivityId = bundle.getString("intent_param_activity_id");
        }
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.market_act_sign_up_edit_layout;
    }

    private void initView() {
        mSelectAllTv.setText(getString(R.string.common_all_select));
        mOtherTextTv.setText(mTitle);
    }

    @Override
    protected void setListener() {
        super.setListener();
        mSelectAllTv.setOnClickListener(this);
        mOtherTextTv.setOnClickListener(this);
        mListView.setOnRefreshListener(this);
    }

    @Override
    protected void findView(View contentView) {
        super.findView(contentView);
        mListView = (PullToRefreshListView) contentView.findViewById(R.id.detial_list);
        mSelectAllTv = (TextView) contentView.findViewById(R.id.tv_create_draft_save);
        mOtherTextTv = (TextView) contentView.findViewById(R.id.tv_create_approval_save_submit);
    }

    /**
     * The scroll and tab-holder hooks from IScrollList are left empty in this fragment.
     */
    @Override
    public void adjustScroll(int scrollHeight) {

    }

    @Override
    public void setLoadData(MarketActListInfo.DataBean data) {
        // BOTH turns on pull-up loading for further pages once a page has arrived.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        isRefresh = false;
        totalPage = data.getTotalPages();
        // For example, the first response moves currentPage from 1 to 2, and the second moves it
        // to 3.
        currentPage++;
        mListView.onRefreshComplete();
        // pageItems holds the latest page's filtered rows; items collects those of every loaded
        // page, and the submit handler counts checked rows from it.
        List<MarketActListInfo.DataBean.MarketActInfo> pageItems = new ArrayList<>();
        if (data != null) {
            for (MarketActListInfo.DataBean.MarketActInfo item : data.getItems()) {
                // Only rows whose status equals NOT_SIGN_UP's key are kept. All other rows are
                // dropped from both the adapter and items.
                if (item != null && (item.getStatus() == MarketActStateEnum.NOT_SIGN_UP.getKey())) {
                    pageItems.add(item);
                }
            }
        }
        // currentPage is exactly 2 right after page 1 has been handled. So a fresh first page (the
        // initial load, a pull-down, or the reload after sign-up) replaces the accumulated list
        // instead of appending to it.
        if (items == null || currentPage == 2) {
            items = new ArrayList<>();
        }
        items.addAll(pageItems);
        if (data == null || data.getItems() == null) {
            return;
        }
        // The first page creates the adapter with that page's rows, and later pages are appended.
        // Pull-down and refreshUI clear the adapter beforehand, so that page 1 starts from an
        // empty list.
        if (mAdapter == null) {
            mAdapter = new MarketSignEditAdapter(getActivity(), pageItems, 1);
            mListView.setAdapter(mAdapter);
        } else {
            mAdapter.addData(pageItems);
        }
    }

    @Override
    public void setFragmentPosition(int position) {

    }

    @Override
    public int getFragmentPosition() {
        // Always 0, since setFragmentPosition ignores its argument.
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

    /**
     * The loading-state callbacks from the view interface do nothing here.
     */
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
    public void jumpEditPage(long id) {
    }

    @Override
    public void setFilterData(List<CustomItem> data) {

    }

    @Override
    public void refreshOwnerId(long currentSelectOwnerId) {

    }

    @Override
    public void refreshData() {
        mListView.setRefreshing(false);
    }

    @Override
    public void refreshUI() {
        Utils.showToast("报名成功");
        // Restarting at page 1 makes the reloaded first page reset items through the currentPage
        // == 2 check in setLoadData.
        currentPage = 1;
        loadData();
        // Empties the adapter so the reloaded first page is not appended to the old rows.
        mAdapter.clearData();
    }

    @Override
    public void showErrorMessage(int errorMessage) {

    }

    @Override
    public void setDocumentData(DocumentDetail data) {

    }

    @Override
    public void showToastMsg(int resId) {

    }

    @Override
    public void loadData() {
        // Requests page currentPage for mActivityId. The result comes back through setLoadData.
        mPresenter.loadData(mActivityId, currentPage);
    }

    @Override
    public void jumpApproval() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tv_create_draft_save:
            if (mAdapter == null) {
                return;
            }
            // The branch follows the label's current text. After initView sets the select-all
            // label, the first click checks every row and switches the label, and the next click
            // unchecks all rows.
            if (TextUtils.equals("全选", mSelectAllTv.getText().toString())) {
                mSelectAllTv.setText(R.string.mail_center_bottom_uncheck);
                mAdapter.setAllCheckOrAllRemove(true);
            } else {
                mSelectAllTv.setText(R.string.common_all_select);
                mAdapter.setAllCheckOrAllRemove(false);
            }
            break;
        case R.id.tv_create_approval_save_submit:
            if (items == null) {
                return;
            }
            // Counts checked rows across every loaded page, not only the last page added.
            int count = 0;
            for (MarketActListInfo.DataBean.MarketActInfo item : items) {
                if (item.isChecked()) {
                    count++;
                }
            }
            // The confirmation dialog is shown only if at least one loaded row is checked.
            // Otherwise the user gets a toast.
            if (count > 0) {
                final ConfirmDialog mConfirmDialog = new ConfirmDialog(getActivity());
                mConfirmDialog.setMessageText("您确定对已选择报名信息执行报名操作吗？");
                mConfirmDialog.setShowConfirm(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mConfirmDialog.dismiss();
                        // The whole loaded list is passed to the presenter, checked or not.
                        mPresenter.doAction(items, mActivityId, 1);
                    }
                });
                mConfirmDialog.show();
            } else {
                Utils.showToast("请选择一条以上的活动");
            }
            break;
        }

    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Ignored while another pull-triggered load is pending.
        if (!isRefresh) {
            isRefresh = true;
            currentPage = 1;
            loadData();
            // mAdapter is still null if no page has arrived yet.
            if (mAdapter != null) {
                mAdapter.clearData();
            }
        }
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Example: with totalPage 3, once pages 1 to 3 are loaded currentPage is 4. The pull then
        // ends at once with the no-more-data toast.
        if (currentPage <= totalPage && !isRefresh) {
            isRefresh = true;
            loadData();
        } else {
            mListView.onRefreshComplete();
            Utils.showToast(R.string.common_no_more_data);
        }
    }
}
