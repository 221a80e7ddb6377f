/*
 * Binds market activity rows inside a swipeable list: setContentView fills the visible part with
 * name and status, and setActionView fills the swiped-out area with sign-up, sign-in and pay
 * buttons. Which buttons appear depends on the item's state code and on mIsNeedAply, which selects
 * one of two visibility rules. Sign-up and sign-in clicks go through a confirm dialog, and pay
 * does not; each marks the item checked and hands it to MarketSignListPresenter.dealJumpAction
 * with action code 1, 3 or 2. Other dialogs and a popup menu record results in fields that the
 * owner reads through getCurrentSummitApprovalMarketId and getPopupWindow.
 */
package com.elvania.crm.mvp.market.adapter;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvania.crm.mvp.common.CommPopWindow;
import com.elvania.crm.mvp.market.bean.MarketActListInfo;
import com.elvania.crm.mvp.market.bean.MarketActStateEnum;
import com.elvania.crm.mvp.market.presenter.MarketSignListPresenter;
import com.elvania.crm.mvp.market.view.MarketActiveListView;
import com.elvania.crm.mvp.market.view.activity.MarketActSignUpActivity;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.crm.widget.swipeLayout.SwipeLayoutAdapter;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 市场活动Adapter
 *
 */
public class MarketSignListAdapter extends SwipeLayoutAdapter<MarketActListInfo.DataBean.MarketActInfo> {

    private HashMap<Integer, Boolean> checkBoxItems = new HashMap<Integer, Boolean>();
    private List<Integer> checkItems = new ArrayList<>();

    /**
     * Sort key in effect, replaced by the constructor's argument; handleDataInfo compares it with
     * "createdDate".
     */
    private String currentSortType = "createdDate";

    public static final String CONTINUE = "CONTINUE";

    /**
     * Dialog kinds understood by handleShowDialogAndDelete.
     */
    public static final int MARKET_LIST_DELETE = 0;

    public static final int MARKET_LIST_SUBMIT = 1;

    private int temp = -1;

    String[] titlesForPause = {"终止"};

    private CommPopWindow mPopupWindow;

    /**
     * Set to "终止" when that choice is confirmed in handleDialogTips.
     */
    private String currentTextViewState;

    private long currentSummitApprovalMarketId;

    private final boolean mIsNeedAply;

    private final boolean mIsBatchOperation;

    /**
     * Host activity that the confirm dialogs are built on.
     */
    private FragmentActivity mActitiy;

    private PullToRefreshListView mListView;

    /**
     * Window handed to CommPopWindow when the popup menu is built.
     */
    private Window mWindow;

    private int mClickItem;

    private String mChargeMode;

    private String mActivityId;

    private MarketSignListPresenter marketSignListPresenter;

    private String mAmount;

    /**
     * 构造方法
     *
     * @param context
     * @param datas
     * @param listView
     */
    public MarketSignListAdapter(final Activity context, List<MarketActListInfo.DataBean.MarketActInfo> datas,
            PullToRefreshListView listView, String currentSortType, Window window, boolean isNeedAply,
            boolean isBatchOperation, String chargeMode, String activityId) {
        // The superclass gets the content layout, the action layout and the window width, which
        // the swipe row uses for its size.
        super(context, R.layout.market_active_sign_list_item, R.layout.market_sign_up_list_item_action, DisplayUtil
                .getWindowWidth());
        // mContext comes from the superclass; when it is not an Activity, mActitiy stays null and
        // the confirm dialogs are built on null.
        if (this.mContext instanceof Activity) {
            mActitiy = (FragmentActivity) mContext;
        }
        this.mActivityId = activityId;
        // A null list leaves in place whatever items the superclass already holds.
        if (datas != null) {
            this.items = datas;
        }
        this.mListView = listView;
        this.currentSortType = currentSortType;
        this.mWindow = window;
        this.mIsNeedAply = isNeedAply;
        this.mIsBatchOperation = isBatchOperation;
        this.mChargeMode = chargeMode;
        // Only the sign-up screen is passed to the presenter as its MarketActiveListView; any
        // other host gets a presenter with a null view.
        if (context instanceof MarketActSignUpActivity) {
            marketSignListPresenter = new MarketSignListPresenter((MarketActiveListView) context);
        } else {
            marketSignListPresenter = new MarketSignListPresenter(null);
        }
    }

    @Override
    public void setActionView(View actionView, final int position, HorizontalScrollView parent) {
        View signUpBtn = actionView.findViewById(R.id.action_0);
        View signInBtn = actionView.findViewById(R.id.action_1);
        TextView payBtn = (TextView) actionView.findViewById(R.id.action_2);

        if (mIsNeedAply) {
            handleButtonShowOrHiddenNeedApply(signUpBtn, payBtn, signInBtn, items.get(position));
        } else {
            handleButtonShowOrHidden(signUpBtn, payBtn, signInBtn, items.get(position));
        }
        // One list per bind, shared by the three listeners below; each accepted click appends the
        // row's item to it before passing the whole list to the presenter.
        final ArrayList<MarketActListInfo.DataBean.MarketActInfo> list = new ArrayList<>();
        signUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing changes until the dialog is confirmed; only then is the item checked,
                // added and sent with action code 1 and an empty charge mode.
                final ConfirmDialog mConfirmDialog = new ConfirmDialog(mActitiy);
                mConfirmDialog.setMessageText("您确定对已选择报名信息执行报名操作吗？");
                mConfirmDialog.setShowConfirm(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mConfirmDialog.dismiss();
                        MarketActListInfo.DataBean.MarketActInfo marketActInfo = items.get(position);
                        marketActInfo.setChecked(true);
                        list.add(marketActInfo);
                        marketSignListPresenter.dealJumpAction(mContext, list, mActivityId, items.get(position), "", 1);

                    }
                });
                mConfirmDialog.show();
            }
        });

        signInBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as sign-up, with action code 3.
                final ConfirmDialog mConfirmDialog = new ConfirmDialog(mActitiy);
                mConfirmDialog.setMessageText("您确定对已选择报名信息执行签到操作吗？");
                mConfirmDialog.setShowConfirm(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mConfirmDialog.dismiss();
                        MarketActListInfo.DataBean.MarketActInfo marketActInfo = items.get(position);
                        marketActInfo.setChecked(true);
                        list.add(marketActInfo);
                        marketSignListPresenter.dealJumpAction(mContext, list, mActivityId, items.get(position), "", 3);
                    }
                });
                mConfirmDialog.show();
            }
        });
        // Pay skips the confirm dialog and passes mChargeMode with action code 2.
        payBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MarketActListInfo.DataBean.MarketActInfo marketActInfo = items.get(position);
                marketActInfo.setChecked(true);
                list.add(marketActInfo);
                marketSignListPresenter.dealJumpAction(mContext, list, mActivityId, items.get(position), mChargeMode, 2);
            }
        });
    }

    /**
     * Id stored when a submit dialog is confirmed; 0 until that happens.
     */
    public long getCurrentSummitApprovalMarketId() {

        return currentSummitApprovalMarketId;
    }

    /**
     * Shows all three buttons, then trims them by state: not signed up keeps sign-up and pay
     * labelled "付费"; signed up but unpaid keeps only pay with that label; paid but not signed in
     * keeps sign-in and pay relabelled "修改付费"; signed in keeps only pay with "修改付费". Any other
     * state leaves all three visible and the pay text unchanged.
     */
    private void handleButtonShowOrHiddenNeedApply(View signUpBtn, TextView payBtn, View signInBtn,
            MarketActListInfo.DataBean.MarketActInfo marketActInfo) {
        if (mIsNeedAply) {
            signUpBtn.setVisibility(View.VISIBLE);
            payBtn.setVisibility(View.VISIBLE);
            signInBtn.setVisibility(View.VISIBLE);
            String currentState = marketActInfo.getStateCode();
            // 报名
            if (MarketActStateEnum.NOT_SIGN_UP.getValue().equals(currentState)) {
                signInBtn.setVisibility(View.GONE);
                payBtn.setText("付费");
            } else if (MarketActStateEnum.SIGN_UP_NOT_PAY.getValue().equals(currentState)) {
                signUpBtn.setVisibility(View.GONE);
                signInBtn.setVisibility(View.GONE);
                payBtn.setText("付费");
            } else if (MarketActStateEnum.PAY_NOT_SIGN_IN.getValue().equals(currentState)) {
                signUpBtn.setVisibility(View.GONE);
                payBtn.setText("修改付费");
            } else if (MarketActStateEnum.SIGN_IN.getValue().equals(currentState)) {
                signUpBtn.setVisibility(View.GONE);
                signInBtn.setVisibility(View.GONE);
                payBtn.setText("修改付费");
            }
        }
    }

    /**
     * True only for VISIBLE; INVISIBLE and GONE both count as not shown.
     */
    private boolean getCurrentViewVisibleState(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    /**
     * Pay is hidden in every state here. Sign-up and sign-in both show for not signed up, for a
     * failed approval and for any state not listed; only sign-in shows for signed up but unpaid;
     * none show while approval is pending or after sign-in.
     */
    private void handleButtonShowOrHidden(View signUpBtn, View payBtn, View signInBtn,
            MarketActListInfo.DataBean.MarketActInfo marketActInfo) {
        signUpBtn.setVisibility(View.VISIBLE);
        payBtn.setVisibility(View.GONE);
        signInBtn.setVisibility(View.VISIBLE);

        String currentState = marketActInfo.getStateCode();
        // 报名
        if (MarketActStateEnum.NOT_SIGN_UP.getValue().equals(currentState)) {
            payBtn.setVisibility(View.GONE);
        }
        // 已提交审批(审批中/待签到)
        else if (MarketActStateEnum.APPROVAL_SUMMITING.getValue().equals(currentState)) {
            signUpBtn.setVisibility(View.GONE);
            payBtn.setVisibility(View.GONE);
            signInBtn.setVisibility(View.GONE);
        } else if (MarketActStateEnum.APPROVAL_NOT_PASS.getValue().equals(currentState)) {
            payBtn.setVisibility(View.GONE);
        }
        // 签到
        else if (MarketActStateEnum.SIGN_IN.getValue().equals(currentState)) {
            signUpBtn.setVisibility(View.GONE);
            payBtn.setVisibility(View.GONE);
            signInBtn.setVisibility(View.GONE);
        } else if (MarketActStateEnum.SIGN_UP_NOT_PAY.getValue().equals(currentState)) {
            signUpBtn.setVisibility(View.GONE);
            payBtn.setVisibility(View.GONE);
        }
    }

    /**
     * 点击弹出提交框
     *
     * @param type
     */
    private void handleShowDialogAndDelete(final int type, final int position) {

        // On confirm, delete only closes the dialog, while submit also stores the row's id for
        // getCurrentSummitApprovalMarketId. A type matching neither constant shows the dialog
        // without a message set here.
        final ConfirmDialog confirmDialog = new ConfirmDialog(mActitiy);
        if (type == MARKET_LIST_DELETE) {
            confirmDialog.setMessageText("确认要删除该活动吗？");
            confirmDialog.setShowConfirm(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    confirmDialog.dismiss();
                }
            });

        } else if (type == MARKET_LIST_SUBMIT) {
            confirmDialog.setMessageText("确认把该市场活动提交审批？");
            confirmDialog.setShowConfirm(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    confirmDialog.dismiss();
                    long marketId = items.get(position).getId();
                    currentSummitApprovalMarketId = marketId;
                }
            });
        }
        confirmDialog.show();

    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return (null == items ? 0 : items.size());
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public MarketActListInfo.DataBean.MarketActInfo getItem(int position) {
        return null == items ? null : items.get(position);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so row ids do not tell items apart.
        return 0;
    }

    public void addData(List<MarketActListInfo.DataBean.MarketActInfo> data) {
        // When the constructor received a list, items is that same list, so the caller's list
        // grows in place.
        items.addAll(data);
        this.notifyDataSetChanged();
    }

    public void clearData() {
        if (null != items) {
            items.clear();
            this.notifyDataSetChanged();
        }
    }

    @Override
    public void setContentView(View contentView, final int position, HorizontalScrollView parent) {
        // The superclass call runs first, and the row's text is bound after it.
        super.setContentView(contentView, position, parent);
        TextView mActNameTv = (TextView) contentView.findViewById(R.id.market_act_list_item_name);
        ImageView mArrowIv = (ImageView) contentView.findViewById(R.id.market_act_list_item_arrow);

        TextView mActSelectStatus = (TextView) contentView.findViewById(R.id.market_act_list_item_status);

        final MarketActListInfo.DataBean.MarketActInfo marketActInfo = items.get(position);
        handleDataInfo(mActNameTv, mArrowIv, mActSelectStatus, marketActInfo);
    }

    private void showPopwindow(final TextView statusTv, final MarketActListInfo.DataBean.MarketActInfo marketActInfo,
            final String[] titles) {
        // Builds a menu from titles and anchors it on mListView. A menu click goes ahead only if
        // the current user holds the MarketActivity update privilege and the activity's
        // deletePermissions is null or lacks "update"; otherwise a toast reports missing edit
        // rights.
        mPopupWindow = new CommPopWindow(mContext, titles, new CommPopWindow.onCommPopItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, String mTitle) {
                if (DataUtils.isPrivileged("MarketActivity", "update", DataUtils.getUserId())
                        && (marketActInfo.getDeletePermissions() == null
                        || !marketActInfo.getDeletePermissions().contains("update"))) {
                    if ("终止".equals(mTitle)) {

                    }
                } else {
                    Utils.showToast("没有编辑权限");
                }
            }
        }, mWindow);
        mPopupWindow.showDialog(mListView);

    }

    private void handleDialogTips(TextView statusTv, MarketActListInfo.DataBean.MarketActInfo marketActInfo, String suspension,
            final String mTitle) {
        final ConfirmDialog mConfirmDialog = new ConfirmDialog(mActitiy);
        // The confirm message embeds mTitle; on confirm, a "终止" title is recorded in
        // currentTextViewState.
        mConfirmDialog.setMessageText("您确认" + mTitle + "此条活动吗?");
        mConfirmDialog.setShowConfirm(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mConfirmDialog.dismiss();
                if ("终止".equals(mTitle)) {
                    currentTextViewState = "终止";
                }

            }
        });

        mConfirmDialog.show();
    }

    private void handleDataInfo(TextView mNameTv, ImageView mArrowIv, TextView mSelectStatus,
            MarketActListInfo.DataBean.MarketActInfo marketActInfo) {
        // Reset on every bind because rows are recycled: fixed status colour, not clickable, arrow
        // hidden.
        mSelectStatus.setTextColor(mContext.getResources().getColor(R.color.call_dialing_system_pressed));
        mSelectStatus.setClickable(false);
        mArrowIv.setVisibility(View.GONE);
        if (marketActInfo == null) {
            return;
        }

        if (marketActInfo.getOriginName() != null) {
            mNameTv.setText(marketActInfo.getOriginName());
        } else {
            mNameTv.setText("");
        }

        if ("createdDate".equals(currentSortType) && marketActInfo.getCreatedDate() != null) {
        }
        // Falls back to an empty string so a recycled row never keeps another item's status text.
        if (!TextUtils.isEmpty(marketActInfo.getStatusVal())) {
            marketActInfo.getStateCode();
            mSelectStatus.setText(marketActInfo.getStatusVal());

        } else {
            mSelectStatus.setText("");
        }
    }

    public CommPopWindow getPopupWindow() {
        return mPopupWindow;
    }

}
