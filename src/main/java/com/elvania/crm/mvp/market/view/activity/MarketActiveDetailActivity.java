/*
 * Shows the detail screen for one market activity: a header with name, start and end time and
 * state, a three-page pager (dynamic feed, info, related records) and a right-side drawer of
 * actions. The activity arrives as a serialized list item in the intent's "data" extra. onCreate
 * fills the header from that item, wires the views, then creates the presenter; later, setLoadData
 * applies a fresh detail to the header and to the held item. Drawer visibility is built in layers:
 * handleBtnShowOrHidden sets it from the state, handleisPrivilegedShow narrows it by privilege and
 * by the item's deny list, and setIsNeedApproval adjusts it from the approval flag and the
 * intent's isSubmit. Actions open other screens with request codes, and onActivityResult uses
 * those codes to refresh data, submit approval documents or finish a transfer.
 */
package com.elvania.crm.mvp.market.view.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.activity.ContactsActivity;
import com.elvania.crm.activity.Trail.TrailCreateActivity;
import com.elvania.crm.activity.approval.ApprovalProcessActivity;
import com.elvania.crm.activity.contract.ContractApprovalActivity;
import com.elvania.crm.activity.customer.CustomerCreateActivity;
import com.elvania.crm.activity.task.TaskCreateActivity;
import com.elvania.crm.commview.scrollable.CanScrollVerticallyDelegate;
import com.elvania.crm.commview.scrollable.OnFlingOverListener;
import com.elvania.crm.commview.scrollable.OnScrollChangedListener;
import com.elvania.crm.commview.scrollable.ScrollableLayout;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.holder.SearchDataSetHolder;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.approval.DocumentDetail;
import com.elvania.crm.fragment.DynamicFragment;
import com.elvania.crm.listener.SearchDataSetAccessible;
import com.elvania.crm.mvp.common.CommPopWindow;
import com.elvania.crm.mvp.market.adapter.MarketDetailFragmentAdapter;
import com.elvania.crm.mvp.market.bean.MarketActDetailInfo;
import com.elvania.crm.mvp.market.bean.MarketActListInfo;
import com.elvania.crm.mvp.market.bean.MarketActStateEnum;
import com.elvania.crm.mvp.market.bean.ModifyStateInfo;
import com.elvania.crm.mvp.market.callback.onLoadCompleteListener;
import com.elvania.crm.mvp.market.presenter.MarketActDetailPresenter;
import com.elvania.crm.mvp.market.presenter.MarketActiveListPresenter;
import com.elvania.crm.mvp.market.view.IMarketActDetailView;
import com.elvania.crm.mvp.market.view.fragment.MarketDetailHomeFragment;
import com.elvania.crm.mvp.market.view.fragment.MarketDetailInfoFragment;
import com.elvania.crm.mvp.market.view.fragment.MarketDetailRelativeFragment;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.DateUtils;
import com.elvania.crm.util.ShareHelper;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.NoScrollViewPager;
import com.elvania.crm.widget.SlidingTabIndicator;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Also acts as the SearchDataSetAccessible for employees. All five of those methods delegate to
 * searchDataSetHolder, which toContactsActivity fills before opening the contacts screen and
 * handleTransformBack reads after it returns.
 */
public class MarketActiveDetailActivity extends CommonActivity implements View.OnClickListener, IMarketActDetailView, SearchDataSetAccessible<Employee> {
    @BindView(R.id.market_detail_title_layout)
    RelativeLayout mTitleLayout;
    @BindView(R.id.market_detail_right_menu_delete_layout)
    RelativeLayout mDeleteLayout;
    @BindView(R.id.market_detail_right_menu_summit_approval_layout)
    RelativeLayout mSummitApprovalLayout;
    @BindView(R.id.market_detail_right_menu_modify_layout)
    RelativeLayout mModifyLayout;
    @BindView(R.id.market_detail_right_menu_download_qr_layout)
    RelativeLayout mDownloadRQLayout;
    @BindView(R.id.market_detail_right_menu_share_act_layout)
    RelativeLayout mShareActLayout;
    @BindView(R.id.market_detail_right_menu_share_friend_layout)
    RelativeLayout mShareFriendLayout;
    @BindView(R.id.market_detail_right_menu_add_task_layout)
    RelativeLayout mAddTaskLayout;
    @BindView(R.id.market_detail_right_menu_add_trail_layout)
    RelativeLayout mAddTrailLayout;
    @BindView(R.id.market_detail_right_menu_transfer_layout)
    RelativeLayout mTransformLayout;
    @BindView(R.id.market_detail_right_menu_edit_layout)
    RelativeLayout mEditLayout;
    @BindView(R.id.drawer_layout)
    DrawerLayout mDrawerLayout;
    @BindView(R.id.market_detail_start_time_tv)
    TextView mMarketStartTime;
    @BindView(R.id.market_detail_end_time_tv)
    TextView mMarketEndTime;
    @BindView(R.id.market_detail_state_tv)
    TextView mMarketStateTv;
    @BindView(R.id.market_detail_title_tv)
    TextView mMarketActTitleTv;
    @BindView(R.id.market_detail_right_menu_add_customer_layout)
    RelativeLayout mAddCustomLayout;
    @BindView(R.id.tab_layout)
    SlidingTabIndicator mIndicator;
    @BindView(R.id.market_detail_act_state_iv)
    ImageView mMarketStateIv;
    @BindView(R.id.market_act_detail_et_search)
    TextView           mSayWhat;
    @BindView(R.id.market_act_detail_dynamic_add)
    RelativeLayout     mDynamicLayout;
    @BindView(R.id.market_act_detail_dynamic_menu)
    ImageView          mDynamicMenu;
    /**
     * Shown only while the info page (index 1) is selected and no approval is in progress;
     * onPageSelected sets it and getEditBtn exposes it.
     */
    @BindView(R.id.market_act_detail_info_btn_layout)
    RelativeLayout     mEditBtn;
    /**
     * Tapping it opens the approval process screen, but only while the item is in one of the two
     * approval-in-progress states.
     */
    @BindView(R.id.market_detail_ll_approval)
    LinearLayout mClickStateLayout;
    @BindView(R.id.scroll_layout)
    ScrollableLayout scrollable;

    /**
     * initView sets setNoScroll(true), so pages change through the tab indicator rather than by
     * swiping.
     */
    @BindView(R.id.test_pager)
    NoScrollViewPager mViewPager;

    /**
     * The value 1 is also a case label in onActivityResult, so a result with this request code
     * refreshes homeFragment.
     */
    public final int cardScanReqCode = 1;

    private ShareHelper                           mHelper;
    public static final int                       REQ_TO_NEW_TRAIL = 10;
    /**
     * Read from the intent. When true, it blocks adding trails and customers with a toast, even in
     * states that would otherwise allow them.
     */
    private boolean                               outTime;
    /**
     * handleDialogTips sets this before it calls requestModifyState, and the callback in
     * requestModifyState reads it, so that order must be kept.
     */
    private String currentTextViewState;
    private CommPopWindow mPopupWindow;
    private boolean mNeedAproval;
    /**
     * Starts as the intent's "intent_param_document_id" extra (default 0) and is replaced by
     * setLoadData; it is passed to ApprovalProcessActivity.
     */
    private long mAprvDocumentId;
    private String mState;
    private MarketActDetailPresenter mPresenter;
    /**
     * When set, an approval result (request 910) is submitted as a change to this document instead
     * of a new submission for marketActId.
     */
    private DocumentDetail documentDetailAsEdit;
    private boolean isOwnerOrOwnerLeader;
    private boolean isMiddleOrMiddleLeader;
    private boolean isSubmit;
    private boolean isJoin;
    private boolean isManager;

    /**
     * The held activity item. getFragments, setIsNeedApproval, onClick and the popup flow read it
     * without checks, so the intent must carry the "data" extra.
     */
    private MarketActListInfo.DataBean.MarketActInfo mItemDatas;
    private MarketDetailHomeFragment                 homeFragment;
    private MarketDetailRelativeFragment             mRelativeFragment;
    private MarketDetailInfoFragment                 infoFragment;
    private DynamicFragment                          dynamicFragment;
    public static String                             MARKET_ITEM_ID   = "market_item_id";
    private long marketActId;
    /**
     * -1 means no owner is known. toContactsActivity builds an owner filter only when this is not
     * -1, and refreshOwnerId replaces it.
     */
    private long ownerId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Views must be bound before anything below touches them, and handleIntent must fill
        // mItemDatas before setHomePageData and initData read it.
        ButterKnife.bind(this);
        handleIntent(getIntent());
        setHomePageData(mItemDatas);
        initView();
        initData();
    }

    /**
     * Shows the item's stateCode directly as the state label, so stateCode holds display text.
     * Checks against MarketActStateEnum getValue() therefore compare display text. With null data
     * the header stays empty and no state-based menu pass runs here.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void setHomePageData(MarketActListInfo.DataBean.MarketActInfo data) {
        if (data != null) {
            mMarketActTitleTv.setText(data.getName());
            mMarketStartTime.setText(DateUtils.convert2String(data.getStartDate(), "yyyy-MM-dd HH:mm"));
            mMarketEndTime.setText(DateUtils.convert2String(data.getEndDate(), "yyyy-MM-dd HH:mm"));
            mMarketStateTv.setText(data.getStateCode());
            setStateShow(data.getStateCode());
            marketActId = data.getId();
            handleBtnShowOrHidden(data.getStateCode());
        }
    }

    /**
     * Adjusts drawer entries after a state pass, using needAproval together with the intent's
     * isSubmit and isOwnerOrOwnerLeader flags. Apart from the edit entry of an ended activity, it
     * only hides entries.
     */
    public void setIsNeedApproval(boolean needAproval) {
        mNeedAproval = needAproval;
        if (!isSubmit || !mNeedAproval) {//新建市场活动  需要初始化时 审批按钮的展示
            mSummitApprovalLayout.setVisibility(View.GONE);
        }

        // The modify entry survives only if at least one of isSubmit and needAproval is true and
        // the user is owner or owner leader. For example, isSubmit=true, needAproval=false and
        // owner=true leaves it as it was.
        if ((!isSubmit && !mNeedAproval) || !isOwnerOrOwnerLeader) {
            mModifyLayout.setVisibility(View.GONE);
        }

        // For an ended activity the edit entry follows needAproval alone, so this call decides its
        // final visibility even after the privilege pass has run.
        if (MarketActStateEnum.END.getValue().equals(mItemDatas.getStateCode())) {
            if(needAproval){
                mEditLayout.setVisibility(View.GONE);
            }else{
                mEditLayout.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * The icon appears only for planned or ongoing states, which are the same states in which
     * tapping the state label opens the termination popup.
     */
    private void setStateShow(String state) {
        if (MarketActStateEnum.PLANNED.getValue().equals(state) || MarketActStateEnum.ONGOING.getValue().equals(state)) {
            mMarketStateIv.setVisibility(View.VISIBLE);
        } else {
            mMarketStateIv.setVisibility(View.GONE);
        }
    }

    /**
     * Missing extras fall back to false or 0. Without "data", ownerId stays -1 and marketActId
     * stays 0.
     */
    private void handleIntent(Intent intent) {
        mItemDatas = (MarketActListInfo.DataBean.MarketActInfo) intent.getSerializableExtra("data");
        outTime = intent.getBooleanExtra("outTime", false);
        isOwnerOrOwnerLeader = intent.getBooleanExtra("isOwnerOrOwnerLeader", false);
        isMiddleOrMiddleLeader = intent.getBooleanExtra("isMiddleOrMiddleLeader", false);
        mAprvDocumentId = getIntent().getLongExtra("intent_param_document_id", 0L);
        isSubmit = intent.getBooleanExtra("isSubmit", false);
        if (mItemDatas != null) {
            ownerId = mItemDatas.getOwnerId();
            marketActId = mItemDatas.getId();
        }
    }

    private void initView() {
        // With swiping off, the tab indicator is the only way to change pages.
        mViewPager.setNoScroll(true);
        getTopbarTitle().setText("市场活动");
        setTvRightNextDraw(R.mipmap.catalog);
        setTvLeft(0, R.mipmap.common_back);
        // Unlocked mode lets the user open the action drawer with a gesture as well as with the
        // top-right button.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        mDynamicLayout.setVisibility(View.VISIBLE);
        // Every drawer entry and both state views share one listener, and onClick tells them apart
        // by view id.
        mDeleteLayout.setOnClickListener(this);
        mSummitApprovalLayout.setOnClickListener(this);
        mModifyLayout.setOnClickListener(this);
        mDownloadRQLayout.setOnClickListener(this);
        mAddTaskLayout.setOnClickListener(this);
        mShareActLayout.setOnClickListener(this);
        mShareFriendLayout.setOnClickListener(this);
        mMarketStateTv.setOnClickListener(this);
        mDynamicMenu.setOnClickListener(this);
        mSayWhat.setOnClickListener(this);
        mTransformLayout.setOnClickListener(this);
        mAddTrailLayout.setOnClickListener(this);
        mEditLayout.setOnClickListener(this);
        mAddCustomLayout.setOnClickListener(this);
        mClickStateLayout.setOnClickListener(this);

        // The page listener switches the edit button and the dynamic input bar as pages change.
        mIndicator.setOnPageChangeListener(onPageChangeListener);
    }

    /**
     * All five entries are reset to visible first, so hiding from an earlier state does not carry
     * over; a state that matches no branch leaves all five visible. For example, PLANNED hides
     * submit-approval and delete, keeps edit, transfer and modify, and then passes them through
     * the privilege checks.
     */
    private void handleBtnShowOrHidden(String currentState){
        mTransformLayout.setVisibility(View.VISIBLE);
        mEditLayout.setVisibility(View.VISIBLE);
        mDeleteLayout.setVisibility(View.VISIBLE);
        mSummitApprovalLayout.setVisibility(View.VISIBLE);
        mModifyLayout.setVisibility(View.VISIBLE);
        if (MarketActStateEnum.NOT_SUMMIT_APPROVAL.getValue().equals(currentState)) {
            mModifyLayout.setVisibility(View.GONE);
        } else if (MarketActStateEnum.APPROVAL_SUMMITING.getValue().equals(currentState)) {
            mEditLayout.setVisibility(View.GONE);
            mTransformLayout.setVisibility(View.GONE);
            mDeleteLayout.setVisibility(View.GONE);
            mSummitApprovalLayout.setVisibility(View.GONE);
            mModifyLayout.setVisibility(View.GONE);
        } else if (MarketActStateEnum.APPROVAL_NOT_PASS.getValue().equals(currentState)) {
            mModifyLayout.setVisibility(View.GONE);
        } else if (MarketActStateEnum.PLANNED.getValue().equals(currentState) || MarketActStateEnum.ONGOING.getValue().equals(currentState)) {
            mSummitApprovalLayout.setVisibility(View.GONE);
            mDeleteLayout.setVisibility(View.GONE);
        } else if (MarketActStateEnum.TERMINATION.getValue().equals(currentState)) {
            // 终止后不能变更、编辑、删除或提交审批
            mModifyLayout.setVisibility(View.GONE);
            mEditLayout.setVisibility(View.GONE);
            mDeleteLayout.setVisibility(View.GONE);
            mSummitApprovalLayout.setVisibility(View.GONE);
        } else if(MarketActStateEnum.MODIFY_APPROVAL.getValue().equals(currentState)){
            mModifyLayout.setVisibility(View.GONE);
            mEditLayout.setVisibility(View.GONE);
            mTransformLayout.setVisibility(View.GONE);
        } else if(MarketActStateEnum.END.getValue().equals(currentState)){
            mEditLayout.setVisibility(View.GONE);
            mDeleteLayout.setVisibility(View.GONE);
            mSummitApprovalLayout.setVisibility(View.GONE);
        }
        // The privilege pass runs after the state pass, so it can only hide entries that the state
        // allowed.
        handleisPrivilegedShow(mDeleteLayout, mDownloadRQLayout, mTransformLayout, mAddTrailLayout, mEditLayout, mAddCustomLayout);
    }


    /**
     * The parameters shadow the fields of the same names. Each checked entry stays visible only if
     * it is visible now, the employee holds the MarketActivity privilege for that action, and the
     * item's getDeletePermissions list does not name the action, so that list works as a list of
     * denied actions.
     */
    private void handleisPrivilegedShow(RelativeLayout mDeleteLayout, RelativeLayout mDownloadRQLayout, RelativeLayout mTransformLayout, RelativeLayout mAddTrailLayout, RelativeLayout mEditLayout, RelativeLayout mAddCustomLayout) {
        // A null item skips every privilege check and leaves the state-based visibility as it is.
        if(mItemDatas != null){
            List<?> deletePermissions = mItemDatas.getDeletePermissions();
            if (!getViewVisiableState(mEditLayout) || !DataUtils.isPrivileged("MarketActivity", "update", employeeId) || (deletePermissions != null && deletePermissions.contains("update"))) {
                mEditLayout.setVisibility(View.GONE);
            }
            if (!getViewVisiableState(mDeleteLayout) || !DataUtils.isPrivileged("MarketActivity", "delete", employeeId) || (deletePermissions != null && deletePermissions.contains("delete"))) {
                mDeleteLayout.setVisibility(View.GONE);
            }
            // Submit-approval is hidden whenever the item is not in a submit state, whatever the
            // earlier passes decided.
            if (!mItemDatas.isSubmit()) {
                mSummitApprovalLayout.setVisibility(View.GONE);
            }
            if (!getViewVisiableState(mTransformLayout) || !DataUtils.isPrivileged("MarketActivity", "transfer", employeeId) || (deletePermissions != null && mItemDatas.getDeletePermissions().contains("transfer"))) {
                mTransformLayout.setVisibility(View.GONE);
            }
            if (!getViewVisiableState(mAddTrailLayout) || !DataUtils.isPrivileged("MarketActivity", "addLeads", employeeId) || (deletePermissions != null && deletePermissions.contains("addLeads"))) {
                mAddTrailLayout.setVisibility(View.GONE);
            }
            if (!getViewVisiableState(mAddCustomLayout) || !DataUtils.isPrivileged("MarketActivity", "addCustomer", employeeId) || (deletePermissions != null && deletePermissions.contains("addCustomer"))) {
                mAddCustomLayout.setVisibility(View.GONE);
            }
        }
    }

    private boolean getViewVisiableState(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    /**
     * The presenter shares the activity's inherited mCompositeSubscription. The pager adapter is
     * built before setScrollableListener because the scroll delegate asks that adapter, and the
     * document info is loaded with the id taken from the intent.
     */
    private void initData() {
        mPresenter = new MarketActDetailPresenter(this);
        mPresenter.addCompositeSubscription(mCompositeSubscription);
        mPresenter.checkIsSubmitApproval();
        MarketDetailFragmentAdapter marketDetailFragmentAdapter = bindAdapter();
        setScrollableListener(marketDetailFragmentAdapter);
        mPresenter.loadEditDocumentInfos(marketActId);
    }

    private void loadData(String marketActId) {
        mPresenter.loadMarketDetailData(marketActId);
    }

    /**
     * Requires mItemDatas to be non-null, since the item is updated in place.
     */
    public void setLoadData(MarketActDetailInfo data) {
        if (data != null) {
            mState = data.getState();
            mAprvDocumentId = data.getAprvdocumentid();
            mMarketActTitleTv.setText(data.getName());
            mMarketStartTime.setText(DateUtils.convert2String(data.getStartDate(), "yyyy-MM-dd HH:mm"));
            mMarketEndTime.setText(DateUtils.convert2String(data.getEndDate(), "yyyy-MM-dd HH:mm"));
            mMarketStateTv.setText(handleState(data.getState()));
            setStateShow(data.getState());
            marketActId = data.getId();
            // Stores the same label that the state TextView shows, so later stateCode checks and
            // getState() match the header.
            mItemDatas.setStateCode(handleState(data.getState()));
            mItemDatas.setState(data.getStateCode());
            mItemDatas.setNeedApply(data.getNeedApplyCode());
            mItemDatas.setNeedCharge(data.getNeedChargeCode());

            // Passes the refreshed need-apply and need-charge flags (the literal "是" compares as
            // true) to the related page, if that page exists.
            if(mRelativeFragment != null){
                mRelativeFragment.setNeedApply(TextUtils.equals(mItemDatas.getNeedApply(), "是"), TextUtils.equals(mItemDatas.getNeedCharge(), "是"));
            }

            // The menu is rebuilt and the approval check is run again in the same order initData
            // uses, so the approval adjustments apply on top of the new state.
            handleBtnShowOrHidden(data.getStateDesc());
            mPresenter.checkIsSubmitApproval();
        }
    }

    /**
     * The ShareHelper is created once and reused. The invitation text uses the title as currently
     * shown in the header, not the item's name.
     */
    public void setShareToFriendData(String data) {
        if (mHelper == null) {
            mHelper = new ShareHelper(this);
        }
        mHelper.showRegisterDialog("[" + mMarketActTitleTv.getText().toString() + "]即将举行，盛况空前", "您的好朋友[" + DataUtils.getDisplayName() + "]诚挚邀请您参加此次活动", "" + data);
    }

    /**
     * The next transfer uses this owner as the default filter entry.
     */
    public void refreshOwnerId(long currentSelectOwnerId) {
        ownerId = currentSelectOwnerId;
    }

    public void showErrorMessage(String errorMessage) {
        Utils.showToast(errorMessage);
    }

    public void showErrorMessage(int errorMessage) {
        Utils.showToast(errorMessage);
    }

    public void setDocumentData(DocumentDetail data) {
        documentDetailAsEdit = data;
    }

    public void showToastMsg(int resId) {
        showToast(resId);
    }

    /**
     * Requests the detail again by id and also refreshes the info page when it exists.
     */
    public void refreshStateAndInfoData() {
        loadData("" + marketActId);
        if (infoFragment != null) {
            infoFragment.refreshData();
        }
    }

    /**
     * Turns a state code into the label shown in the header; for example "4002" becomes "进行中". The
     * result becomes both the TextView text and the item's stateCode.
     */
    private String handleState(String state) {
        String currentStateTv = null;
        // A switch on a String throws NullPointerException when state is null.
        switch (state) {
            case "4001":
                currentStateTv = "已计划";
                break;
            case "4002":
                currentStateTv = "进行中";
                break;
            case "4003":
                currentStateTv = "已结束";
                break;
            case "4004":
                currentStateTv = "已终止";
                break;
            case "4008":
                currentStateTv = "草稿";
                break;
            case "4009":
                currentStateTv = "（新建）审批中";
                break;
            case "4010":
                currentStateTv = "已否决";
                break;
            case "4011":
                currentStateTv = "（变更）审批中";
                break;
        }
        return "" + currentStateTv;
    }


    /**
     * The order matters: the fragments are built first, the indicator becomes the draggable view
     * of the scroll layout, and the indicator is attached only after the pager has its adapter.
     */
    @NonNull
    private MarketDetailFragmentAdapter bindAdapter() {
        List<Fragment> mFragments = getFragments();
        MarketDetailFragmentAdapter marketDetailFragmentAdapter = new MarketDetailFragmentAdapter(getSupportFragmentManager(), mFragments);
        scrollable.setDraggableView(mIndicator);
        mViewPager.setAdapter(marketDetailFragmentAdapter);
        mIndicator.setViewPager(mViewPager);
        return marketDetailFragmentAdapter;
    }

    /**
     * Vertical scrolling is handed to the page currently selected in the pager, through the
     * adapter.
     */
    private void setScrollableListener(final MarketDetailFragmentAdapter marketDetailFragmentAdapter) {
        scrollable.setCanScrollVerticallyDelegate(new CanScrollVerticallyDelegate() {
            @Override
            public boolean canScrollVertically(int direction) {
                return marketDetailFragmentAdapter.canScrollVertically(mViewPager.getCurrentItem(), direction);
            }
        });
        // Fling-over events are accepted and ignored.
        scrollable.setOnFlingOverListener(new OnFlingOverListener() {
            @Override
            public void onFlingOver(int y, long duration) {

            }
        });
        scrollable.setOnScrollChangedListener(new OnScrollChangedListener() {
            @Override
            public void onScrollChanged(int y, int oldY, int maxY) {
                float tabsTranslationY;
                if (y < maxY) {
                    tabsTranslationY = 0;
                } else {
                    tabsTranslationY = y - maxY;
                }
                mTitleLayout.setTranslationY(tabsTranslationY);
            }
        });
    }

    ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Index 1 is infoFragment in the order that getFragments builds. The edit button is
            // hidden there while new or change approval is pending.
            if (position == 1) {
                if (MarketActStateEnum.APPROVAL_SUMMITING.getValue().equals(mItemDatas.getStateCode()) || MarketActStateEnum.MODIFY_APPROVAL.getValue().equals(mItemDatas.getStateCode())) {
                    mEditBtn.setVisibility(View.GONE);
                } else {
                    mEditBtn.setVisibility(View.VISIBLE);
                }
            } else {
                mEditBtn.setVisibility(View.GONE);
            }
            // The dynamic input bar belongs to page 0, the dynamic feed.
            if (position == 0) {
                mDynamicLayout.setVisibility(View.VISIBLE);
            } else {
                mDynamicLayout.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    public RelativeLayout getEditBtn() {
        return mEditBtn;
    }

    public long getMarketActId() {
        return marketActId;
    }

    /**
     * The top-right button opens the action drawer from the end edge.
     */
    protected void onTvRightNextClick() {
        super.onTvRightNextClick();
        mDrawerLayout.openDrawer(GravityCompat.END);
    }


    /**
     * Result code 1 tells the caller to return to this screen.
     */
    protected void onTvLeftClick() {
        super.onTvLeftClick();
        setResult(1);
        finish();
    }

    protected int getLayoutResID() {
        return R.layout.market_active_detail_act_layout;
    }

    /**
     * The list order fixes the page indices that onPageSelected relies on: 0 dynamic, 1 info, 2
     * related. Fragments that the FragmentManager already holds under these tags are reused with
     * their own arguments, and only newly created ones receive a Bundle.
     */
    private List<Fragment> getFragments() {
        List<Fragment> mFragments = new ArrayList<>();

        FragmentManager manager = getSupportFragmentManager();
        /*dynamic 第一个添加*/
        dynamicFragment = (DynamicFragment) manager.findFragmentByTag("DynamicFragment.tag");
        if (dynamicFragment == null) {
            dynamicFragment = DynamicFragment.newInstance();
            Bundle bundle = new Bundle();
            // The dynamic feed is keyed by the activity id and name, and the owner is passed as
            // its employeeId.
            bundle.putLong("id", mItemDatas.getId());
            bundle.putString("name", mItemDatas.getName());
            bundle.putInt("mDynamicType", 27);
            bundle.putInt("mGroupTypeId", Common.ItemTypeEnum.market_act.getValue());
            bundle.putLong("employeeId", mItemDatas.getOwnerId());
            dynamicFragment.setArguments(bundle);
        }
        mFragments.add(dynamicFragment);

        infoFragment = (MarketDetailInfoFragment) manager.findFragmentByTag("MarketDetailInfoFragment.tag");
        if (infoFragment == null) {
            infoFragment = MarketDetailInfoFragment.newInstance();
        }
        mFragments.add(infoFragment);

        mRelativeFragment = (MarketDetailRelativeFragment) manager.findFragmentByTag("MarketDetailRelativeFragment.tag");
        if (mRelativeFragment == null) {
            mRelativeFragment = MarketDetailRelativeFragment.newInstance();
            Bundle bundle = new Bundle();
            // The literal "是" becomes true for both flags. The charge amount and the activity id
            // are passed as strings.
            bundle.putBoolean("needApply", TextUtils.equals(mItemDatas.getNeedApply(), "是"));
            bundle.putBoolean("needCharge", TextUtils.equals(mItemDatas.getNeedCharge(), "是"));
            bundle.putString("intent_param_activity_id", marketActId + "");
            bundle.putString("intent_param_charge_amount", mItemDatas.getChargeAmount() + "");
            bundle.putString("intent_param_charge_mode", mItemDatas.getChargeMode());
            mRelativeFragment.setArguments(bundle);
        }
        mFragments.add(mRelativeFragment);

        return mFragments;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // In any state other than the two approval-in-progress states, the tap does nothing.
            case R.id.market_detail_ll_approval:
                if (MarketActStateEnum.APPROVAL_SUMMITING.getValue().equals(mItemDatas.getStateCode()) || MarketActStateEnum.MODIFY_APPROVAL.getValue().equals(mItemDatas.getStateCode())) {
                    Intent intent = new Intent(MarketActiveDetailActivity.this, ApprovalProcessActivity.class);
                    intent.putExtra("intent_param_document_id", mAprvDocumentId);
                    startActivity(intent);
                }

                break;
            case R.id.market_detail_state_tv:
                // In planned or ongoing states the tap opens the termination popup; in an
                // approval-in-progress state it opens the approval process. No state matches both.
                if (MarketActStateEnum.PLANNED.getValue().equals(mItemDatas.getStateCode()) || MarketActStateEnum.ONGOING.getValue().equals(mItemDatas.getStateCode())) {
                    showPopwindow(mMarketStateTv, mItemDatas, titlesForPause);
                }

                if (MarketActStateEnum.APPROVAL_SUMMITING.getValue().equals(mItemDatas.getStateCode()) || MarketActStateEnum.MODIFY_APPROVAL.getValue().equals(mItemDatas.getStateCode())) {
                    Intent intent = new Intent(MarketActiveDetailActivity.this, ApprovalProcessActivity.class);
                    intent.putExtra("intent_param_document_id", mAprvDocumentId);
                    startActivity(intent);
                }

                break;
            case R.id.market_act_detail_et_search:
                // The quick-entry bar hands off to the dynamic fragment's own create screen.
                dynamicFragment.toDynamicCreateActivity();
                break;

            case R.id.market_detail_right_menu_edit_layout:
                closeDrawer();
                // Opens the create screen in edit mode with request 11, whose result reloads the
                // detail and the info page.
                startActivityForResult(new Intent(MarketActiveDetailActivity.this, MarketActiveCreateActivity.class)
                        .putExtra("from_market_active_tag", 1)
                        .putExtra("market_id", "" + marketActId)
                        .putExtra("marketActState", getState()), 11);
                break;
            case R.id.market_detail_right_menu_transfer_layout:
                toContactsActivity();
                break;
            case R.id.market_detail_right_menu_summit_approval_layout:
                closeDrawer();
                handleDialogAndCommit();
                break;
            case R.id.market_detail_right_menu_modify_layout:
                closeDrawer();
                // Same as edit, plus is_act_modify=true, and the result also comes back under
                // request 11.
                startActivityForResult(new Intent(MarketActiveDetailActivity.this, MarketActiveCreateActivity.class)
                        .putExtra("from_market_active_tag", 1)
                        .putExtra("market_id", "" + marketActId)
                        .putExtra("marketActState", getState())
                        .putExtra("is_act_modify", true), 11);
                break;

            case R.id.market_detail_right_menu_delete_layout:
                handleDeleteAct();
                break;
            // This entry only closes the drawer.
            case R.id.market_detail_right_menu_download_qr_layout:
                closeDrawer();
                break;
            case R.id.market_detail_right_menu_add_trail_layout:
                closeDrawer();
                // The checks run on the numeric state in order, and the first match shows its
                // toast; both approval-pending states share one message. Only the remaining states
                // reach the outTime check and then the create screen.
                if (MarketActStateEnum.APPROVAL_NOT_PASS.getKey() == mItemDatas.getState()) {
                    Utils.showToast(R.string.add_trail_by_not_approval_customer);
                } else if (MarketActStateEnum.TERMINATION.getKey() == mItemDatas.getState()) {
                    Utils.showToast(R.string.add_trail_by_termination);
                } else if (MarketActStateEnum.APPROVAL_SUMMITING.getKey() == mItemDatas.getState()) {
                    Utils.showToast(R.string.add_trail_by__approval_summiting);
                } else if(MarketActStateEnum.MODIFY_APPROVAL.getKey() == mItemDatas.getState()){
                    Utils.showToast(R.string.add_trail_by__approval_summiting);
                } else if (MarketActStateEnum.NOT_SUMMIT_APPROVAL.getKey() == mItemDatas.getState()) {
                    Utils.showToast(R.string.add_trail_by_not_summit_approva_customer);
                } else {
                    if (outTime) {
                        Utils.showToast(R.string.out_time_tips_str);
                    } else {
                        // Request 12 refreshes homeFragment on return.
                        startActivityForResult(new Intent(MarketActiveDetailActivity.this, TrailCreateActivity.class).putExtra("marketActId", "" + marketActId), 12);
                    }
                }
                break;
            case R.id.market_detail_right_menu_add_customer_layout: {
                closeDrawer();
                if (MarketActStateEnum.APPROVAL_NOT_PASS.getKey() == mItemDatas.getState()) {
                    Utils.showToast(R.string.add_customer_by_not_approval_customer);
                } else if (MarketActStateEnum.TERMINATION.getKey() == mItemDatas.getState()) {
                    Utils.showToast(R.string.add_customer_by_termination);
                } else if (MarketActStateEnum.APPROVAL_SUMMITING.getKey() == mItemDatas.getState()) {
                    Utils.showToast(R.string.add_customer_by__approval_summiting);
                } else if(MarketActStateEnum.MODIFY_APPROVAL.getKey() == mItemDatas.getState()){
                    Utils.showToast(R.string.add_customer_by__approval_summiting);
                } else if (MarketActStateEnum.NOT_SUMMIT_APPROVAL.getKey() == mItemDatas.getState()) {
                    Utils.showToast(R.string.add_customer_by_not_summit_approva_customer);
                } else {
                    if (outTime) {
                        Utils.showToast(R.string.out_time_tips_str);
                    } else {
                        Intent intent = new Intent(MarketActiveDetailActivity.this, CustomerCreateActivity.class);
                        // The current user becomes the employee, and the activity link is added
                        // only for a positive id, so an id of 0 opens a plain customer form.
                        intent.putExtra("employeeId", DataUtils.getUserId());
                        if (marketActId > 0) {
                            intent.putExtra("is_from_market", true);
                            intent.putExtra("marketId", marketActId);
                        }
                        startActivityForResult(intent, 12);
                    }
                }
                break;
            }
            case R.id.market_detail_right_menu_add_task_layout:
                closeDrawer();
                // The task screen is started without a request code, so nothing is refreshed when
                // it returns.
                startActivity(new Intent(MarketActiveDetailActivity.this, TaskCreateActivity.class).putExtra("itemid", marketActId).putExtra("itemName", mItemDatas.getName()).putExtra("module", Common.Module.MARKET_ACT.getName()));
                break;
            case R.id.market_detail_right_menu_share_act_layout:
                // The shared name is taken from the header text, which setLoadData and
                // refreshDetialTitle keep current.
                startActivity(new Intent(MarketActiveDetailActivity.this, MarketActShareActivity.class).putExtra("marketId", "" + marketActId).putExtra("marketName", mMarketActTitleTv.getText().toString()));
                closeDrawer();
                break;
            case R.id.market_detail_right_menu_share_friend_layout:
                closeDrawer();
                handleShareToFriendReq(marketActId);
                break;
        }
    }

    /**
     * After confirmation it opens the approval picker; the answer returns as request 910.
     */
    private void handleDialogAndCommit() {
        ConfirmDialog confirmDialog = new ConfirmDialog(MarketActiveDetailActivity.this);
        confirmDialog.setMessageText("确认把该市场活动提交审批？");
        // 提交审批
        confirmDialog.setShowConfirm(new View.OnClickListener() {
            public void onClick(View view) {
                confirmDialog.dismiss();
                jumpToContractApprove();
            }
        });
        confirmDialog.show();
    }

    /**
     * After confirmation the delete request is issued and the list screen is started straight
     * away, without waiting for the delete to finish.
     */
    private void handleDeleteAct() {
        final ConfirmDialog confirmDialog = new ConfirmDialog(this);
        confirmDialog.setMessageText("确认要删除该活动吗?");
        confirmDialog.setShowConfirm(new View.OnClickListener() {
            public void onClick(View view) {
                confirmDialog.dismiss();
                mPresenter.deleteAct(MarketActiveDetailActivity.this, "" + marketActId);
                startActivity(new Intent(MarketActiveDetailActivity.this, MarketActiveListActivity.class));
            }
        });
        confirmDialog.show();
    }

    /**
     * When an owner is known, the filter gets exactly one employee: the first one already
     * selected, or the owner if nothing is selected. The holder is cleared before that filter is
     * stored, and the result returns as request 40001.
     */
    private void toContactsActivity() {
        Intent intent = new Intent(MarketActiveDetailActivity.this, ContactsActivity.class);
        if (ownerId != -1) {
            List<Employee> filterEmps = new ArrayList<>();
            Employee employee = new Employee();
            if (searchDataSetHolder.getSelectedDataSet() == null || searchDataSetHolder.getSelectedDataSet().size() == 0) {
                employee.setId(ownerId);
            } else {
                employee.setId(searchDataSetHolder.getSelectedDataSet().get(0).getId());
            }
            filterEmps.add(employee);
            searchDataSetHolder.clear();
            searchDataSetHolder.setFilterDataSet(filterEmps);
        }
        intent.putExtra("module", Common.Module.CUSTOMER.getValue());
        intent.putExtra("radio", true);
        startActivityForResult(intent, 40001);
    }

    /**
     * The loading dialog is shown before the request is made.
     */
    private void handleShareToFriendReq(long marketActId) {
        showDialog();
        mPresenter.handleShareToFriendReq(marketActId);
    }


    /**
     * Only titlesForPause is passed to the popup, so its one choice is termination.
     */
    String[] titlesForPause   = {"终止"};
    String[] titlesForOther = {"继续", "终止"};

    /**
     * The privilege check uses the current user id and also requires the item's deny list to leave
     * out "update"; otherwise a toast is shown and nothing is sent. Only the termination title
     * goes on to the confirm dialog, with "TERMINATION" as the state to send.
     */
    private void showPopwindow(final TextView statusTv, final MarketActListInfo.DataBean.MarketActInfo marketActInfo, String[] titles) {
        mPopupWindow = new CommPopWindow(MarketActiveDetailActivity.this, titles, new CommPopWindow.onCommPopItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, String mTitle) {
                String suspension = "TERMINATION";
                if (DataUtils.isPrivileged("MarketActivity", "update", DataUtils.getUserId()) && (marketActInfo.getDeletePermissions() == null || !marketActInfo.getDeletePermissions().contains("update"))) {
                    if ("终止".equals(mTitle)) {
                        suspension = "TERMINATION";
                        handleDialogTips(statusTv, marketActInfo, suspension, mTitle);
                    }
                } else {
                    Utils.showToast("没有编辑权限");
                }
            }
        }, getWindow());


        mPopupWindow.showDialog(mViewPager);
    }


    /**
     * The message inserts the chosen title, and nothing happens unless the user confirms.
     */
    private void handleDialogTips(final TextView statusTv, final MarketActListInfo.DataBean.MarketActInfo marketActInfo, final String suspension, final String mTitle) {
        final ConfirmDialog mConfirmDialog = new ConfirmDialog(this);
        mConfirmDialog.setMessageText("您确认" + mTitle + "此条活动吗?");
        mConfirmDialog.setShowConfirm(new View.OnClickListener() {
            public void onClick(View view) {
                mConfirmDialog.dismiss();
                if ("终止".equals(mTitle)) {
                    currentTextViewState = "终止";
                }
                requestModifyState(statusTv, marketActInfo, suspension);
            }
        });
        mConfirmDialog.show();
    }


    /**
     * Uses a list presenter created with a null view and this activity as its detail view. The
     * loading dialog is dismissed in the callback.
     */
    private void requestModifyState(final TextView statusTv, final MarketActListInfo.DataBean.MarketActInfo marketActInfo, final String state) {
        MarketActiveListPresenter marketActiveListPresenter = new MarketActiveListPresenter(null);
        marketActiveListPresenter.setDetailView(this);
        showDialog();
        marketActiveListPresenter.modifyState(new onLoadCompleteListener<ModifyStateInfo>() {

            @Override
            public void loadComplete(ModifyStateInfo data) {
                dismissDialog();
                // For termination, the label and stateCode both become "已终止", and the numeric
                // state becomes 4004L, the code that handleState maps to that same label. The
                // icon, the menu and the approval check are then refreshed from it.
                if (currentTextViewState.equals("终止")) {
                    statusTv.setText("已" + currentTextViewState);
                    marketActInfo.setStateCode("已" + currentTextViewState);
                    marketActInfo.setState(4004L);
                    setStateShow("已" + currentTextViewState);
                    handleBtnShowOrHidden("已" + currentTextViewState);
                    mPresenter.checkIsSubmitApproval();
                } else {
                    statusTv.setText(currentTextViewState);
                    marketActInfo.setStateCode(currentTextViewState);
                    setStateShow(currentTextViewState);
                }
                // The info page is refreshed only when it is attached to an activity.
                if (infoFragment != null && infoFragment.getInfoActivity() != null) {
                    infoFragment.refreshData();
                }
            }
        }, marketActInfo.getId(), state);
    }

    public MarketActListInfo.DataBean.MarketActInfo getCurrentActInfo() {
        return mItemDatas;
    }

    public String getMarketId() {
        return "" + marketActId;
    }

    private void closeDrawer() {
        mDrawerLayout.closeDrawer(GravityCompat.END);
    }

    public void loading() {

    }

    public void loadNotData() {

    }

    public void loadError() {

    }

    public void loadContent() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(data != null) {
            data.getStringExtra("data");
        }
        // Requests 11 (edit or modify), 12 (new trail or customer), 910 (approval picker) and
        // 40001 (transfer) come from this class. The homeFragment cases refresh only when that
        // fragment is set.
        switch (requestCode) {
            case 0:
                if (homeFragment != null) {
                    homeFragment.refreshData();
                }
                break;
            case cardScanReqCode:
                if (homeFragment != null) {
                    homeFragment.refreshData();
                }
                break;
            case 2:
                if (homeFragment != null) {
                    homeFragment.loadData();
                }
                break;
            case REQ_TO_NEW_TRAIL:
                if (homeFragment != null) {
                    homeFragment.refreshData();
                }
                break;
            case 11:
                // With the info page attached, the page is refreshed and then
                // refreshStateAndInfoData reloads the detail and refreshes the page again;
                // otherwise only the detail is reloaded.
                if (infoFragment != null && infoFragment.getInfoActivity() != null) {
                    infoFragment.refreshData();
                    refreshStateAndInfoData();
                } else {
                    loadData("" + marketActId);
                }
                break;
            case 12:
                if (homeFragment != null) {
                    homeFragment.refreshData();
                }
                break;
            case 910:
                if (data != null) {
                    // A missing processId reads as -1 and nothing is submitted. notifyExecuted
                    // equal to "1" becomes true, and a held document turns the submission into a
                    // change of that document.
                    Long processId = data.getLongExtra("processId", -1);
                    String notifyExecuted = data.getStringExtra("notifyExecuted");
                    String cc = data.getStringExtra("cc");
                    if (processId != -1) {
                        if (documentDetailAsEdit != null) {
                            mPresenter.submitModifyContractApproveDocument(documentDetailAsEdit.getId(), processId, cc, "1".equals(notifyExecuted), employeeId);
                        } else {
                            mPresenter.submitContractApproveDocument(marketActId, processId, cc, "1".equals(notifyExecuted), employeeId);
                        }
                    }
                }
                break;
            case 40001:
                handleTransformBack(data);
                break;
            default:
                break;
        }
    }

    /**
     * Needs a non-null result and a non-empty selection in the holder. The loop leaves the id of
     * the last selected employee: for ids [7, 9] the owner sent is 9.
     */
    private void handleTransformBack(Intent data) {
        if (data != null) {
            List<Employee> selectedDataSet = searchDataSetHolder.getSelectedDataSet();
            if(selectedDataSet != null && selectedDataSet.size() != 0){
                long currentSelectOwnerId = -1;
                for(int x = 0 ; x < selectedDataSet.size(); x++){
                    currentSelectOwnerId = selectedDataSet.get(x).getId();
                }
                showDialog();
                mPresenter.transformManager(marketActId, currentSelectOwnerId);
            }
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key sets result 1 and finishes the activity, and the event is still passed to
        // the superclass afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(1);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public Context getContext() {
        return null;
    }

    /**
     * Updates only the label and the icon; mItemDatas keeps its previous stateCode.
     */
    public void refreshState(String currentState) {
        mMarketStateTv.setText("" + currentState);
        setStateShow(currentState);
    }

    public void refreshDetialTitle(String name) {
        mMarketActTitleTv.setText("" + name);
    }

    /**
     * Created when the activity is constructed, so it exists before onCreate and before any of the
     * delegating methods below run.
     */
    private SearchDataSetHolder<Employee> searchDataSetHolder = new SearchDataSetHolder<>();

    public boolean getIsManager() {
        return isManager;
    }

    @Override
    public List<Employee> getFilterDataSet() {
        return searchDataSetHolder.getFilterDataSet();
    }

    @Override
    public void setFilterDataSet(List<Employee> filterDataSet) {
        searchDataSetHolder.setFilterDataSet(filterDataSet);
    }

    @Override
    public List<Employee> getSelectedDataSet() {
        return searchDataSetHolder.getSelectedDataSet();
    }

    @Override
    public void setSelectedDataSet(List<Employee> selectedDataSet) {
        searchDataSetHolder.setSelectedDataSet(selectedDataSet);
    }

    @Override
    public void clear() {
        searchDataSetHolder.clear();
    }

    /**
     * Opens the approval picker with a fixed id, the Contract item type and hasRight=true, and
     * attaches the held document when there is one; the answer returns as request 910.
     */
    private void jumpToContractApprove() {
        Intent intent = new Intent(MarketActiveDetailActivity.this, ContractApprovalActivity.class);
        intent.putExtra("id", 100001L);
        intent.putExtra("type", Common.ItemTypeEnum.Contract.getValue());
        intent.putExtra("hasRight", true);
        if (documentDetailAsEdit != null) {
            intent.putExtra("intent_approval_document_detail", documentDetailAsEdit);
        }
        startActivityForResult(intent, 910);
    }

    public List<?> getDeletePermissions() {
        return mItemDatas.getDeletePermissions();
    }

    public boolean isOutTime() {
        return outTime;
    }

    /**
     * Returns the display-text state, which edit and modify pass to the create screen as
     * "marketActState".
     */
    public String getState() {
        return mItemDatas.getStateCode();
    }

    public boolean isMiddleOrMiddleLeader() {
        return isMiddleOrMiddleLeader;
    }

    public boolean isOwnerOrOwnerLeader() {
        return isOwnerOrOwnerLeader;
    }

    /**
     * Compares against the header label text, so it reflects whatever setHomePageData,
     * setLoadData, refreshState or requestModifyState last wrote there.
     */
    public boolean isTermanition() {
        return MarketActStateEnum.TERMINATION.getValue().equals(mMarketStateTv.getText().toString());
    }
}
