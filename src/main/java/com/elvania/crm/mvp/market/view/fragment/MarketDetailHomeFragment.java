package com.elvania.crm.mvp.market.view.fragment;

/**
 * Home tab of the market activity detail screen. It keeps no data of its own: loading and
 * refreshing reload the host's detail header and its info tab.
 */
public class MarketDetailHomeFragment extends MarketDetailBaseFragment {

    public void loadData() {
        if (mActivity != null) {
            mActivity.refreshStateAndInfoData();
        }
    }

    public void refreshData() {
        loadData();
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return false;
    }

    @Override
    public void onFlingOver(int y, long duration) {

    }
}
