/*
 * Shows one market activity's basic information in a pull-to-refresh list and opens the edit
 * screen for it. A request keyed by the host's market id starts in onCreate, before any view
 * exists. Its result flows through setData into an adapter holding a single row. The host activity
 * (mActivity) supplies the id, the edit button, the permissions and the state, and it receives the
 * refreshed title and state back. refreshData sets isRefreshState so that only a reload, not the
 * first load, pushes title and state to the host.
 */
package com.elvania.crm.mvp.market.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elvania.crm.data.model.customer.saas.CustomItem;
import com.elvania.crm.data.model.customer.saas.CustomerBase;
import com.elvania.crm.mvp.market.adapter.MarketActDetailInfoAdapter;
import com.elvania.crm.mvp.market.bean.MarketActStateEnum;
import com.elvania.crm.mvp.market.view.activity.MarketActiveCreateActivity;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.empty.BasicEmptyView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import retrofit.RetrofitError;

public class MarketDetailInfoFragment extends MarketDetailBaseFragment implements View.OnClickListener {

    public static final String TAG = "MarketDetailInfoFragment.tag";

    @BindView(R.id.market_act_detail_info_list)
    PullToRefreshListView mListView;

    @BindView(R.id.empty_view)
    BasicEmptyView mEmptyView;

    /**
     * Not bound from this fragment's layout; it is taken from the host activity in
     * onActivityCreated.
     */
    RelativeLayout mEditBtn;

    /**
     * Last successful response, kept so the edit click can read its id; null until the first
     * success.
     */
    private CustomerBase mDatas;

    private MarketActDetailInfoAdapter marketActDetailInfoAdapter;
    /**
     * True from refreshData until the next setData, and gates updating the host's title and state.
     */
    private boolean isRefreshState;

    /**
     * Display value of the matched state; it keeps its earlier value when no enum key matches.
     */
    private String currentState;

    private int marketId;

    /**
     * Tapping the error view simply repeats the same request.
     */
    BaseEmptyView.EmptyViewListener emptyViewListener = new BaseEmptyView.EmptyViewListener() {
        @Override
        public void onErrorViewClick(BaseEmptyView view) {
            loadData();
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loading begins here, before onCreateView, so the views are usually not bound yet when
        // loadData runs.
        loadData();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = LayoutInflater.from(inflater.getContext()).inflate(R.layout.market_act_detail_info_layout, null);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The edit button belongs to the host activity, so it is fetched and wired here, after the
        // views are bound and the activity exists.
        mEditBtn = mActivity.getEditBtn();
        initView();
    }

    private void initView() {
        mEmptyView.setEmptyViewListener(emptyViewListener);
        mEditBtn.setOnClickListener(this);
    }

    private void loadData() {
        // mEmptyView is still null on the call from onCreate, so the loading state shows only on
        // retries and refreshes.
        if (mEmptyView != null) {
            mEmptyView.showLoading();
        }
        Map<String, String> mParamsMap = createParamsMap();
        // Each failure path shows the error view, and its retry listener runs loadData again.
        HttpRequestProxy.getInstance().request(CustomerBase.class, R.string.action_market_act_edit_req, mParamsMap, new SubRequestCallback<CustomerBase>() {

            @Override
            public void success(CustomerBase dataBean) {
                setData(dataBean);
            }

            @Override
            public void responseError(int resultCode, String errorMessage) {
                if (mEmptyView != null) {
                    mEmptyView.showError();
                }
            }

            @Override
            public void serverFailure(RetrofitError error) {
                if (mEmptyView != null) {
                    mEmptyView.showError();
                }

            }
        });
    }

    /**
     * On a refresh, it first pushes the new state and name to the host. It then shows the content,
     * clears the help flags and fills or refreshes the adapter.
     */
    private void setData(CustomerBase dataBean) {
        if (isRefreshState) {
            getCurrentState(dataBean);
            mActivity.refreshDetialTitle(dataBean.getEntity().get("name"));
        }
        mEmptyView.showContent();
        mDatas = dataBean;
        handleHelpBtnHidden(mDatas);
        // The adapter gets a list with one element holding the whole response.
        ArrayList<CustomerBase> items = new ArrayList<>();
        items.add(dataBean);
        // The adapter is created on the first load; later loads replace its data in place.
        if (marketActDetailInfoAdapter == null) {
            marketActDetailInfoAdapter = new MarketActDetailInfoAdapter(getActivity(), items);
            mListView.setAdapter(marketActDetailInfoAdapter);
        } else {
            marketActDetailInfoAdapter.refreshListData(items);
        }
        // Reset so the next load counts as a plain load unless refreshData is called again.
        isRefreshState = false;
    }

    /**
     * Clears the help flag in place on every item before display, so no item is shown with it set.
     * A null response or null item list is skipped.
     */
    private void handleHelpBtnHidden(CustomerBase mDatas) {
        if (mDatas == null || mDatas.getItems() == null)
            return;
        for (int x = 0; x < mDatas.getItems().size(); x++) {
            CustomItem item = mDatas.getItems().get(x);
            if (item.isHelp()) {
                item.setHelp(false);
            }
        }
    }

    /**
     * The state string is parsed as an int and compared with each enum key. For example, "3" picks
     * the entry whose getKey is 3. The loop does not break, so the last matching entry wins.
     */
    private void getCurrentState(CustomerBase dataBean) {
        String state = dataBean.getEntity().get("state");
        for (int x = 0; x < MarketActStateEnum.values().length; x++) {
            if (MarketActStateEnum.values()[x].getKey() == Integer.parseInt(state)) {
                currentState = MarketActStateEnum.values()[x].getValue();
            }
        }
        mActivity.refreshState(currentState);
    }

    /**
     * Without a host activity the map is empty, and the request carries no activityId.
     */
    private Map<String, String> createParamsMap() {
        Map<String, String> mParamsMap = new HashMap<>();
        if (mActivity != null) {
            mParamsMap.put("activityId", mActivity.getMarketId());
        }
        return mParamsMap;
    }

    public Activity getInfoActivity() {
        return mActivity;
    }

    @Override
    public boolean canScrollVertically(int direction) {
        // Returns false for every direction.
        return false;
    }

    @Override
    public void onFlingOver(int y, long duration) {

    }

    public static MarketDetailInfoFragment newInstance() {
        return new MarketDetailInfoFragment();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.market_act_detail_info_btn_layout:
                // Editing needs the user's update privilege and also needs "update" to be absent
                // from the host's getDeletePermissions list; a null list counts as absent.
                // Otherwise a toast is shown.
                if (DataUtils.isPrivileged("MarketActivity", "update", DataUtils.getUserId()) && !(mActivity.getDeletePermissions() != null && mActivity.getDeletePermissions().contains("update"))) {
                    // Nothing opens before the first successful load. The request goes through the
                    // host activity with code 11, so the host's onActivityResult receives the
                    // result.
                    if (mDatas != null) {
                        getActivity().startActivityForResult(new Intent(getActivity(),
                                MarketActiveCreateActivity.class)
                                .putExtra("market_id", mDatas.getEntity().get("id"))
                                .putExtra(MarketActiveCreateActivity.IS_SUBMIT, mActivity.getCurrentActInfo().isSubmit()).putExtra("from_market_active_tag", 1)
                                .putExtra("marketActState",mActivity.getState()), 11);
                    }
                } else {
                    Utils.showToast("没有编辑权限");
                    return;
                }
                break;
        }

    }

    /**
     * Marks the next successful load as a refresh so setData also updates the host's title and
     * state, then reloads.
     */
    public void refreshData() {
        isRefreshState = true;
        loadData();
    }
}
