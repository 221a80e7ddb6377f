/*
 * Adapter that shows market activity rows in a swipe list, each with a hidden action panel.
 * setContentView fills the activity name and state code, and setActionView wires three buttons to
 * the presenter's dealJumpAction with action codes 1, 3 and 2. The constructor hands the host to
 * the presenter as its view only when the host is a MarketActSignUpActivity. Confirm dialogs and
 * the status popup record their outcome in fields (currentSummitApprovalMarketId,
 * currentTextViewState) rather than acting right away. The popup built by showPopwindow is kept so
 * the host can reach it through getPopupWindow.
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

public class SignInH5Adapter extends SwipeLayoutAdapter<MarketActListInfo.DataBean.MarketActInfo> {

    private String mActivityId;
    public static final String CONTINUE = "CONTINUE";
    private MarketSignListPresenter marketSignListPresenter;
    private Activity mActitiy;
    private CommPopWindow mPopupWindow;
    private PullToRefreshListView mListView;
    private Window mWindow;
    /**
     * Holds the id of the row whose approval submission was last confirmed; it stays 0 until a
     * confirm happens.
     */
    private long currentSummitApprovalMarketId;
    private String currentTextViewState;
    private HashMap<Integer, Boolean> checkBoxItems = new HashMap<Integer, Boolean>();
    private List<Integer> checkItems = new ArrayList<Integer>();
    /**
     * The constructor overwrites this default; only the value "createdDate" gets a branch in
     * handleDataInfo.
     */
    private String currentSortType = "createdDate";
    private int temp = -1;
    private String mChargeMode;
    private String mAmount;
    private int mClickItem;
    /**
     * A single-entry title set; "终止" is the one title that handleDialogTips and showPopwindow
     * compare against.
     */
    String[] titlesForPause = {"终止"};
    /**
     * Type codes passed to handleShowDialogAndDelete to pick which confirm message and confirm
     * action are used.
     */
    public static final int MARKET_LIST_DELETE = 0;
    public static final int MARKET_LIST_SUBMIT = 1;

    /**
     * A null datas leaves items as the superclass holds it, so getCount guards against null. When
     * datas is non-null, the adapter keeps a reference to the caller's list rather than a copy, so
     * addData and clearData change that list as well.
     */
    public SignInH5Adapter(Activity context, List<MarketActListInfo.DataBean.MarketActInfo> datas, PullToRefreshListView listView, String currentSortType, Window window) {
        super(context, R.layout.market_active_sign_list_item, R.layout.market_sign_up_list_item_action, DisplayUtil.getWindowWidth());
        if (mContext instanceof Activity) {
            mActitiy = (Activity) mContext;
        }
        if (datas != null) {
            items = datas;
        }
        mListView = listView;
        this.currentSortType = currentSortType;
        this.mWindow = window;
        // Only a MarketActSignUpActivity is cast to MarketActiveListView for the presenter. Any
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
        View payBtn = actionView.findViewById(R.id.action_2);
        handleButtonShowOrHidden(signUpBtn, payBtn, signInBtn, items.get(position));
        final ArrayList<MarketActListInfo.DataBean.MarketActInfo> list = new ArrayList<MarketActListInfo.DataBean.MarketActInfo>();
        list.add(items.get(position));
        signUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                marketSignListPresenter.dealJumpAction(mContext, list, mActivityId, items.get(position), "", 1);
            }
        });
        signInBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                marketSignListPresenter.dealJumpAction(mContext, list, mActivityId, items.get(position), "", 3);
            }
        });
        payBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                marketSignListPresenter.dealJumpAction(mContext, list, mActivityId, items.get(position), mChargeMode, 2);
            }
        });
    }

    /**
     * Reads the id stored by the submit branch of handleShowDialogAndDelete; it is 0 if no
     * submission was confirmed.
     */
    public long getCurrentSummitApprovalMarketId() {
        return currentSummitApprovalMarketId;
    }

    private boolean getCurrentViewVisibleState(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    private void handleButtonShowOrHidden(View signUpBtn, View payBtn, View signInBtn, MarketActListInfo.DataBean.MarketActInfo marketActInfo) {
        signUpBtn.setVisibility(View.GONE);
        payBtn.setVisibility(View.GONE);
        signInBtn.setVisibility(View.GONE);
    }

    /**
     * Casts the host to FragmentActivity, so a host of any other Activity type throws
     * ClassCastException here. For MARKET_LIST_DELETE, confirming only closes the dialog. For
     * MARKET_LIST_SUBMIT, confirming stores the row's id, read when the user taps. Any other type
     * shows a dialog with no message or confirm action set here.
     */
    private void handleShowDialogAndDelete(int type, final int position) {
        final ConfirmDialog confirmDialog = new ConfirmDialog((FragmentActivity) mActitiy);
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

    @Override
    public int getCount() {
        // Returns 0 while items is null, so the list view can draw before any data is attached.
        return items == null ? 0 : items.size();
    }

    @Override
    public MarketActListInfo.DataBean.MarketActInfo getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so the list cannot tell rows apart by id.
        return 0;
    }

    /**
     * Appends in place and refreshes. items must be non-null, and a null data list makes addAll
     * throw.
     */
    public void addData(List<MarketActListInfo.DataBean.MarketActInfo> data) {
        items.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * Clears in place, which also empties a list passed in through the constructor. Nothing
     * happens while items is null.
     */
    public void clearData() {
        if (items != null) {
            items.clear();
            notifyDataSetChanged();
        }
    }

    @Override
    public void setContentView(final View contentView, final int position, HorizontalScrollView parent) {
        // The superclass sets up the row first, and then the name and status fields are filled.
        super.setContentView(contentView, position, parent);
        TextView mActNameTv = (TextView) contentView.findViewById(R.id.market_act_list_item_name);
        ImageView mArrowIv = (ImageView) contentView.findViewById(R.id.market_act_list_item_arrow);
        TextView mActSelectStatus = (TextView) contentView.findViewById(R.id.market_act_list_item_status);
        MarketActListInfo.DataBean.MarketActInfo marketActInfo = items.get(position);
        handleDataInfo(mActNameTv, mArrowIv, mActSelectStatus, marketActInfo);
    }

    /**
     * Each call replaces mPopupWindow with a new popup anchored to the list view. A tap is refused
     * with a toast unless the user holds the MarketActivity update privilege and the row does not
     * withhold "update". For example, a row whose deletePermissions contains "update" always gets
     * the toast, whatever the user's privilege.
     */
    private void showPopwindow(final TextView statusTv, final MarketActListInfo.DataBean.MarketActInfo marketActInfo, final String[] titles) {
        mPopupWindow = new CommPopWindow(mContext, titles, new CommPopWindow.onCommPopItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, String mTitle) {
                // A null deletePermissions counts as no restriction on the row, so only the user
                // privilege decides.
                if (!(DataUtils.isPrivileged("MarketActivity", "update", DataUtils.getUserId()) &&
                        (marketActInfo.getDeletePermissions() == null || !marketActInfo.getDeletePermissions().contains("update")))) {
                    Utils.showToast("没有编辑权限");
                } else if ("终止".equals(mTitle)) {
                }
            }
        }, mWindow);
        mPopupWindow.showDialog(mListView);
    }

    /**
     * The confirm message includes mTitle. Only a confirmed "终止" records a new state, and any
     * other title just closes the dialog.
     */
    private void handleDialogTips(final TextView statusTv, final MarketActListInfo.DataBean.MarketActInfo marketActInfo, final String suspension, final String mTitle) {
        final ConfirmDialog mConfirmDialog = new ConfirmDialog((FragmentActivity) mActitiy);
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

    /**
     * A null item leaves the name and status text unchanged from the recycled view. Only the
     * color, clickability and arrow visibility are reset.
     */
    private void handleDataInfo(TextView mNameTv, ImageView mArrowIv, TextView mSelectStatus, MarketActListInfo.DataBean.MarketActInfo marketActInfo) {
        // 状态不可编辑，箭头隐藏
        mSelectStatus.setTextColor(mContext.getResources().getColor(R.color.call_dialing_system_pressed));
        mSelectStatus.setClickable(false);
        mArrowIv.setVisibility(View.GONE);
        if (marketActInfo != null) {
            // A null name is written as an empty string so a recycled view does not keep the
            // previous row's text.
            if (marketActInfo.getOriginName() != null) {
                mNameTv.setText(marketActInfo.getOriginName());
            } else {
                mNameTv.setText("");
            }
            if ("createdDate".equals(currentSortType)) {
                if (marketActInfo.getCreatedDate() != null) {
                }
            }
            // TextUtils.isEmpty treats both null and "" as empty, so both clear the status text.
            if (!TextUtils.isEmpty(marketActInfo.getStateCode())) {
                mSelectStatus.setText(marketActInfo.getStateCode());
            } else {
                mSelectStatus.setText("");
            }
        }
    }

    /**
     * Returns null until showPopwindow has run once, and after that the most recent popup.
     */
    public CommPopWindow getPopupWindow() {
        return mPopupWindow;
    }
}
