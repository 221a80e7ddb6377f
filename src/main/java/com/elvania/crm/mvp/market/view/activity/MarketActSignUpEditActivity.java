/*
 * Shows a tabbed batch-operations screen for one marketing activity, with sign-up, optional
 * payment, and sign-in tabs. onCreate reads the activity ID and a need-pay flag from the launching
 * Intent, builds the tab titles from that flag, and then hands fragments, titles, indicator and
 * pager to the base activity through the overridden hooks. Each fragment gets the activity ID in
 * its arguments. Selecting any tab asks the sign-in fragment to reload its data. The header,
 * drawer and right-menu hooks return null, and the refresh callbacks do nothing.
 */
package com.elvania.crm.mvp.market.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elvania.crm.activity.BaseHomePageActivity;
import com.elvania.crm.adapter.customer.RightMenuListAdapter;
import com.elvania.crm.mvp.market.view.fragment.MarketSignInFragment;
import com.elvania.crm.mvp.market.view.fragment.MarketSignPayFragment;
import com.elvania.crm.mvp.market.view.fragment.MarketSignUpFragment;
import com.elvania.crm.widget.SlidingTabIndicator;
import com.elvania.crm.widget.empty.BasicEmptyView;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

public class MarketActSignUpEditActivity extends BaseHomePageActivity {

    /**
     * Filled by ButterKnife.bind in onCreate through the matching binding class.
     */
    @BindView(R.id.market_sign_emptyview)
    public BasicEmptyView mEmptyView;

    public static final int ALL = 0;

    /**
     * Tab titles in tab order, with two entries when payment is off and three when it is on;
     * getFragments indexes into it.
     */
    private String[] mTitles;

    private String mActivityId;
    private boolean mNeedPay;

    /**
     * Tab fragments in the same order as mTitles; getFragments appends to this field rather than
     * building a fresh list.
     */
    private List<Fragment> fragments = new ArrayList<>();

    /**
     * Kept so the page-change listener can reach the sign-in tab; it stays null until getFragments
     * has run.
     */
    private MarketSignInFragment mSignInFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding searches the activity's content view, so the layout must already be in place at
        // this point.
        ButterKnife.bind(this);
        // The Intent must be read before initView, because the title set depends on mNeedPay.
        handleIntent(getIntent());
        initView();
        showContent();
        initListener();
    }

    private void initListener() {
        // The listener is attached to the indicator, so page changes are reported through it
        // rather than set directly on the pager.
        findTabIndicator().setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Runs for every selected position, not only the sign-in tab, so switching to any
                // tab reloads the sign-in data.
                if (mSignInFragment != null) {
                    mSignInFragment.loadDataItem();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void handleIntent(Intent intent) {
        // Returns null when the extra is absent, and that null is passed on unchanged to every
        // fragment's arguments.
        mActivityId = intent.getStringExtra("intent_param_activity_id");
        // Defaults to false, so a launch without this extra shows only the two-tab layout.
        mNeedPay = intent.getBooleanExtra("intent_param_need_pay", false);
    }


    private void initView() {
        // Sets a fixed title string for the top bar.
        getTopbarTitle().setText("\u6279\u91cf\u64cd\u4f5c");
        // With payment the titles are sign-up, pay and sign-in at indices 0, 1 and 2; without it
        // they are sign-up and sign-in at 0 and 1.
        if (mNeedPay) {
            mTitles = new String[]{getResources().getString(R.string.market_customer_list_baoming),
                    getResources().getString(R.string.market_customer_list_pay),
                    getResources().getString(R.string.market_customer_list_qiandao)};
        } else {
            mTitles = new String[]{getResources().getString(R.string.market_customer_list_baoming),
                    getResources().getString(R.string.market_customer_list_qiandao)};
        }

        // Shows the back icon in the left top-bar slot; its click is handled by onTvLeftClick.
        setTvLeft(0, R.mipmap.common_back);
    }

    @Override
    protected void onBtnCenterClick() {
        super.onBtnCenterClick();
    }


    @Override
    protected void onTvLeftClick() {
        super.onTvLeftClick();
        // The caller always receives RESULT_OK when this screen is left through the top-left
        // control.
        setResult(RESULT_OK);
        this.finish();
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_market_act_sign_up_edit;
    }

    @Override
    protected List<Fragment> getFragments() {
        // Relies on initView having set mTitles before the base activity asks for fragments, or
        // this index fails.
        MarketSignUpFragment signUpFragment = new MarketSignUpFragment(this, mTitles[0]);
        Bundle signUp = new Bundle();
        signUp.putString("intent_param_activity_id", mActivityId);
        signUpFragment.setArguments(signUp);
        fragments.add(signUpFragment);


        // Adds the pay tab only when mNeedPay is set, keeping fragments aligned with mTitles; for
        // example, with payment on, the sign-in fragment lands at index 2, and with it off, at
        // index 1.
        if (mNeedPay) {
            MarketSignPayFragment signPayFragment = new MarketSignPayFragment(this, mTitles[1]);
            Bundle signPay = new Bundle();
            signPay.putString("intent_param_activity_id", mActivityId);
            signPayFragment.setArguments(signPay);
            fragments.add(signPayFragment);
        }

        // The sign-in tab is always the last title
        mSignInFragment = new MarketSignInFragment(this, mTitles[mTitles.length - 1]);
        Bundle signIn = new Bundle();
        signIn.putString("intent_param_activity_id", mActivityId);
        // Only the sign-in tab also receives the need-pay flag.
        signIn.putBoolean("intent_param_need_pay", mNeedPay);
        mSignInFragment.setArguments(signIn);
        fragments.add(mSignInFragment);
        return fragments;
    }

    @Override
    protected String[] getTitles() {
        return mTitles;
    }

    @Override
    protected View findHeadView() {
        // No header, drawer or right menu on this screen, so these hooks give the base activity
        // null.
        return null;
    }

    @Override
    protected SlidingTabIndicator findTabIndicator() {
        return (SlidingTabIndicator) findViewById(R.id.indicator);
    }

    @Override
    protected ViewPager findViewPager() {
        return (ViewPager) findViewById(R.id.viewpager);
    }

    @Override
    protected DrawerLayout findDrawerLayout() {
        return null;
    }

    @Override
    protected View findRightMenu() {
        return null;
    }

    @Override
    protected ListView findRightMenuListTop() {
        return null;
    }

    @Override
    protected ListView findRightMenuListBottom() {
        return null;
    }

    @Override
    protected List<RightMenuListAdapter.RightMenuListItem> getMenuItemsTop() {
        return null;
    }

    @Override
    protected List<RightMenuListAdapter.RightMenuListItem> getMenuItemsBottom() {
        return null;
    }

    @Override
    protected void onMenuItemClick(RightMenuListAdapter.RightMenuListItem item, AdapterView<?> parent, long position) {

    }

    @Override
    protected void changPage(int poistion) {

    }

    @Override
    public void onRefreshComplete() {

    }

    @Override
    public void onRefreshing() {

    }
}
