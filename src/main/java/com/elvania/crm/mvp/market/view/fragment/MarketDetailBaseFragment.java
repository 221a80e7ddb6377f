package com.elvania.crm.mvp.market.view.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.elvania.crm.commview.scrollable.CanScrollVerticallyDelegate;
import com.elvania.crm.commview.scrollable.OnFlingOverListener;
import com.elvania.crm.mvp.market.view.activity.MarketActiveDetailActivity;

/**
 * Base of the tabs of the market activity detail screen: each tab answers the scrollable header's
 * questions, and reaches its host, the detail activity, through mActivity once attached.
 */
public abstract class MarketDetailBaseFragment extends Fragment implements CanScrollVerticallyDelegate, OnFlingOverListener {

    protected MarketActiveDetailActivity mActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MarketActiveDetailActivity) {
            mActivity = (MarketActiveDetailActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }
}
