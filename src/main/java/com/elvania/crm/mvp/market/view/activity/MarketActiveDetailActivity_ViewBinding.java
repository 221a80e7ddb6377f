/*
 * Binds the marketing-activity detail screen's views onto a MarketActiveDetailActivity and clears
 * them. The constructor fills twenty-six fields from the source view: the pager, tab indicator and
 * scrollable container, the drawer with its right-menu action rows, title, time and state views,
 * and the dynamic-entry controls. unbind() nulls the same twenty-six fields in the same order and
 * then drops the target. Construction needs every listed ID to be present in the layout, and
 * unbind may be called only once per binder.
 */
package com.elvania.crm.mvp.market.view.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elvania.crm.commview.scrollable.ScrollableLayout;
import com.elvania.crm.widget.NoScrollViewPager;
import com.elvania.crm.widget.SlidingTabIndicator;
import com.elvania.saas.crm.R;

/**
 * Bounded to MarketActiveDetailActivity so that every field assigned below exists on the target.
 */
public class MarketActiveDetailActivity_ViewBinding<T extends MarketActiveDetailActivity> implements Unbinder {
    protected T target;

    @UiThread
    public MarketActiveDetailActivity_ViewBinding(T target, View source) {
        this.target = target;

        // Each required lookup throws an IllegalStateException that names the field when its ID is
        // absent from source or the view has another class.
        target.mViewPager = Utils.findRequiredViewAsType(source, R.id.test_pager, "field 'mViewPager'", NoScrollViewPager.class);
        target.mIndicator = Utils.findRequiredViewAsType(source, R.id.tab_layout, "field 'mIndicator'", SlidingTabIndicator.class);
        target.scrollable = Utils.findRequiredViewAsType(source, R.id.scroll_layout, "field 'scrollable'", ScrollableLayout.class);
        // The drawer and the right-menu rows after it all come from the same source view, so the
        // drawer's menu must be inflated into this layout.
        target.mDrawerLayout = Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'mDrawerLayout'", DrawerLayout.class);
        target.mTitleLayout = Utils.findRequiredViewAsType(source, R.id.market_detail_title_layout, "field 'mTitleLayout'", RelativeLayout.class);
        // The right-menu rows are bound as RelativeLayout, so the layout must use that class for
        // each of these IDs.
        target.mDeleteLayout = Utils.findRequiredViewAsType(source, R.id.market_detail_right_menu_delete_layout, "field 'mDeleteLayout'", RelativeLayout.class);
        target.mSummitApprovalLayout = Utils.findRequiredViewAsType(source, R.id.market_detail_right_menu_summit_approval_layout, "field 'mSummitApprovalLayout'", RelativeLayout.class);
        target.mModifyLayout = Utils.findRequiredViewAsType(source, R.id.market_detail_right_menu_modify_layout, "field 'mModifyLayout'", RelativeLayout.class);
        target.mDownloadRQLayout = Utils.findRequiredViewAsType(source, R.id.market_detail_right_menu_download_qr_layout, "field 'mDownloadRQLayout'", RelativeLayout.class);
        target.mAddTaskLayout = Utils.findRequiredViewAsType(source, R.id.market_detail_right_menu_add_task_layout, "field 'mAddTaskLayout'", RelativeLayout.class);
        target.mShareActLayout = Utils.findRequiredViewAsType(source, R.id.market_detail_right_menu_share_act_layout, "field 'mShareActLayout'", RelativeLayout.class);
        target.mShareFriendLayout = Utils.findRequiredViewAsType(source, R.id.market_detail_right_menu_share_friend_layout, "field 'mShareFriendLayout'", RelativeLayout.class);
        // Title, start time, end time and state text are plain TextView fields; the state icon
        // beside them is an ImageView.
        target.mMarketActTitleTv = Utils.findRequiredViewAsType(source, R.id.market_detail_title_tv, "field 'mMarketActTitleTv'", TextView.class);
        target.mMarketStartTime = Utils.findRequiredViewAsType(source, R.id.market_detail_start_time_tv, "field 'mMarketStartTime'", TextView.class);
        target.mMarketEndTime = Utils.findRequiredViewAsType(source, R.id.market_detail_end_time_tv, "field 'mMarketEndTime'", TextView.class);
        target.mMarketStateTv = Utils.findRequiredViewAsType(source, R.id.market_detail_state_tv, "field 'mMarketStateTv'", TextView.class);
        target.mMarketStateIv = Utils.findRequiredViewAsType(source, R.id.market_detail_act_state_iv, "field 'mMarketStateIv'", ImageView.class);
        // The field named mEditBtn is bound to a RelativeLayout, not a Button, so code on the
        // activity must treat it as a layout.
        target.mEditBtn = Utils.findRequiredViewAsType(source, R.id.market_act_detail_info_btn_layout, "field 'mEditBtn'", RelativeLayout.class);
        target.mDynamicLayout = Utils.findRequiredViewAsType(source, R.id.market_act_detail_dynamic_add, "field 'mDynamicLayout'", RelativeLayout.class);
        target.mTransformLayout = Utils.findRequiredViewAsType(source, R.id.market_detail_right_menu_transfer_layout, "field 'mTransformLayout'", RelativeLayout.class);
        target.mDynamicMenu = Utils.findRequiredViewAsType(source, R.id.market_act_detail_dynamic_menu, "field 'mDynamicMenu'", ImageView.class);
        target.mAddTrailLayout = Utils.findRequiredViewAsType(source, R.id.market_detail_right_menu_add_trail_layout, "field 'mAddTrailLayout'", RelativeLayout.class);
        target.mSayWhat = Utils.findRequiredViewAsType(source, R.id.market_act_detail_et_search, "field 'mSayWhat'", TextView.class);
        target.mEditLayout = Utils.findRequiredViewAsType(source, R.id.market_detail_right_menu_edit_layout, "field 'mEditLayout'", RelativeLayout.class);
        target.mAddCustomLayout = Utils.findRequiredViewAsType(source, R.id.market_detail_right_menu_add_customer_layout, "field 'mAddCustomLayout'", RelativeLayout.class);
        // This is the only LinearLayout among the bindings, so its ID must resolve to that class.
        target.mClickStateLayout = Utils.findRequiredViewAsType(source, R.id.market_detail_ll_approval, "field 'mClickStateLayout'", LinearLayout.class);
    }

    /**
     * Subclasses that override this must call super to keep these fields released.
     */
    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        // After the first unbind target is null, so any further call throws here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        // Releases every field set in the constructor, so the activity no longer holds any bound
        // view.
        target.mViewPager = null;
        target.mIndicator = null;
        target.scrollable = null;
        target.mDrawerLayout = null;
        target.mTitleLayout = null;
        target.mDeleteLayout = null;
        target.mSummitApprovalLayout = null;
        target.mModifyLayout = null;
        target.mDownloadRQLayout = null;
        target.mAddTaskLayout = null;
        target.mShareActLayout = null;
        target.mShareFriendLayout = null;
        target.mMarketActTitleTv = null;
        target.mMarketStartTime = null;
        target.mMarketEndTime = null;
        target.mMarketStateTv = null;
        target.mMarketStateIv = null;
        target.mEditBtn = null;
        target.mDynamicLayout = null;
        target.mTransformLayout = null;
        target.mDynamicMenu = null;
        target.mAddTrailLayout = null;
        target.mSayWhat = null;
        target.mEditLayout = null;
        target.mAddCustomLayout = null;
        target.mClickStateLayout = null;

        // Dropping the activity reference last lets the guard above detect a repeated call.
        this.target = null;
    }
}
