/*
 * Adapter for the leads of one market activity, shown as swipe rows. setContentView fills each row
 * and registers a click handler that opens lead details. setActionView wires the edit and delete
 * buttons and hides them according to the user's privileges. Deleting checks the privilege, then
 * the converted-customer tag, then asks for confirmation, then sends the request; a successful
 * reply removes the row locally. Rows tagged TRANSFORMED_CUSTOM are blocked from details, edit and
 * delete, and marketActId is carried into every intent and the delete request.
 */
package com.elvania.crm.mvp.market.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.Trail.TrailCreateActivity;
import com.elvania.crm.activity.Trail.TrailHomePageActivity;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.trail.TrailInfo;
import com.elvania.crm.mvp.market.view.activity.TrailH5Activity;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.crm.widget.swipeLayout.SwipeLayoutAdapter;
import com.elvania.saas.crm.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

public class TrailH5Adapter extends SwipeLayoutAdapter<TrailInfo> {

    private Activity mActivity;
    private String marketActId;
    private boolean isOutTime;
    /**
     * A lead whose tag equals this value has been converted to a customer. Such a row shows a
     * badge and refuses details, edit and delete.
     */
    public static final String TRANSFORMED_CUSTOM = "tag.turned";

    /**
     * A non-Activity context leaves mActivity null, and the edit and detail paths then have no
     * activity to start from. A non-null datas is kept by reference, so later changes through this
     * adapter reach the caller's list.
     */
    public TrailH5Adapter(Context context, List<TrailInfo> datas, String marketId) {
        super(context, R.layout.macket_act_trail_item_layout, R.layout.market_new_trail_item_action, DisplayUtil.getWindowWidth());
        if (datas != null) {
            items = datas;
        }
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
        this.marketActId = marketId;
    }

    @Override
    public void setContentView(View contentView, final int position, HorizontalScrollView parent) {
        super.setContentView(contentView, position, parent);
        TextView mNameTv = (TextView) contentView.findViewById(R.id.cust_item_name);
        TextView mAddressTv = (TextView) contentView.findViewById(R.id.cust_item_address);
        TextView mAssignStateTv = (TextView) contentView.findViewById(R.id.assign_status_tv);
        TextView mFollowTimerTv = (TextView) contentView.findViewById(R.id.new_trail_day);
        TextView mTransCustomTv = (TextView) contentView.findViewById(R.id.market_act_trail_ananysis_transform_custom_tv);
        TrailInfo newTrailInfo = items.get(position);
        handleContentData(newTrailInfo, mNameTv, mAddressTv, mAssignStateTv, mFollowTimerTv, mTransCustomTv);
        // Each bind replaces the registered item listener with a new one. The callback uses the
        // position the superclass hands it, not the position captured here.
        setItemCliclListener(new ItemClickListener() {
            @Override
            public void onItemClick(View contentView, Object data, int position) {
                handleJumpToDetail(position);
            }

            @Override
            public void onItemLongClick(View contentView, Object data, int position) {

            }
        });
    }

    /**
     * UI界面操作，点击跳转到线索详情
     * @param position
     */
    private void handleJumpToDetail(int position) {
        // The privilege is checked before the tag, so a user without detail rights sees that
        // message even for a converted lead. Details open only when the host is a TrailH5Activity,
        // with request code 11. The id goes in as a string, so id 42 is sent as "42".
        if (getJumpDetailPrivileged(position)) {
            if (!TRANSFORMED_CUSTOM.equals(items.get(position).getTag())) {
                if (mActivity instanceof TrailH5Activity) {
                    mActivity.startActivityForResult(new Intent(mActivity, TrailHomePageActivity.class)
                            .putExtra("custId", "" + items.get(position).getId())
                            .putExtra("activityId", marketActId).putExtra("isFromNewTrail", true), 11);
                }
            } else {
                Utils.showToast(R.string.transformed_customer_not_login_detail_str);
            }
        } else {
            Utils.showToast(R.string.not_query_trail_detail);
        }
    }

    /**
     * 根据线索权限控制是否允许跳转到线索详情的方法
     * @param position 跳转到第几个
     * @return 是否允许跳转
     */
    private boolean getJumpDetailPrivileged(int position) {
        // Allowed only when the user holds MarketActivity detailLeads and the row's
        // deletePermissions is null or lacks "detailLeads". For example, a list of ["delete"]
        // still allows details, while ["detailLeads"] blocks them.
        return DataUtils.isPrivileged("MarketActivity", "detailLeads", DataUtils.getUserId())
                && (items.get(position).getDeletePermissions() == null || !items.get(position).getDeletePermissions().contains("detailLeads"));
    }

    @Override
    public void setActionView(View actionView, final int position, HorizontalScrollView parent) {
        TextView mEditBtn = (TextView) actionView.findViewById(R.id.action_0);
        TextView mDeleteBtn = (TextView) actionView.findViewById(R.id.action_1);
        TextView mApplyBtn = (TextView) actionView.findViewById(R.id.action_2);
        TextView mSignInBtn = (TextView) actionView.findViewById(R.id.action_3);
        TextView mPayBtn = (TextView) actionView.findViewById(R.id.action_4);
        if (actionView != null) {
            //编辑按钮
            mEditBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Edit checks only the user's Leads update privilege and not the row's
                    // deletePermissions. The editor opens with request code 11, the same code as
                    // the detail screen, along with the activity id, the lead id and its visitor
                    // type as strings.
                    if (DataUtils.isPrivileged("Leads", "update", DataUtils.getUserId())) {
                        if (!TRANSFORMED_CUSTOM.equals(items.get(position).getTag())) {
                            mActivity.startActivityForResult(new Intent(mActivity, TrailCreateActivity.class).putExtra("marketActId", marketActId)
                                    .putExtra("mCustomerId", "" + items.get(position).getId()).putExtra("isEdit", true).putExtra("isFromMarketAct", true)
                                    .putExtra("type", "" + items.get(position).getVisitorType()), 11);
                        } else {
                            Utils.showToast(R.string.transform_into_customer_not_edit_Str);
                        }
                    } else {
                        Utils.showToast("没有编辑权限");
                    }
                }
            });
            mDeleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both the user privilege and the row-level check must pass before the tag is
                    // looked at. For a deletable lead, its id, visitor type and current position
                    // go on to the confirm step.
                    if (getDeleteActTrailPrivileged(position)) {
                        if (!TRANSFORMED_CUSTOM.equals(items.get(position).getTag())) {
                            showDialog(items.get(position).getId(), items.get(position).getVisitorType(), position);
                        } else {
                            Utils.showToast(R.string.transform_into_customer_not_del_Str);
                        }
                    } else {
                        Utils.showToast("没有删除权限");
                    }
                }
            });
            mApplyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    
                }
            });
            mSignInBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            mPayBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
        // Visibility is set after the listeners are attached. The delete button stays visible only
        // with MarketActivity deleteLeads, and a click still needs Leads delete, so both
        // privileges are needed to delete.
        handleBtnShowOrHiddenByPrivileged(mEditBtn, mDeleteBtn, mApplyBtn, mSignInBtn, mPayBtn);
    }

    /**
     * 删除线索权限判断
     * true为可以删除，false不可以删除
     * @param position
     * @return
     */
    private boolean getDeleteActTrailPrivileged(int position) {
        // Returns true only when the user holds Leads delete and the row's deletePermissions is
        // null or lacks "delete".
        return DataUtils.isPrivileged("Leads", "delete", DataUtils.getUserId())
                && (items.get(position).getDeletePermissions() == null
                || !items.get(position).getDeletePermissions().contains("delete"));
    }

    /**
     * 权限控制
     * @param mEditBtn
     * @param mDeleteBtn
     * @param mApplyBtn
     * @param mSignInBtn
     * @param mPayBtn
     */
    private void handleBtnShowOrHiddenByPrivileged(TextView mEditBtn, TextView mDeleteBtn, TextView mApplyBtn, TextView mSignInBtn, TextView mPayBtn) {
        if (!DataUtils.isPrivileged("Leads", "update", DataUtils.getUserId())) {
            mEditBtn.setVisibility(View.GONE);
        }
        if (!DataUtils.isPrivileged("MarketActivity", "deleteLeads", DataUtils.getUserId())) {
            mDeleteBtn.setVisibility(View.GONE);
        }
    }

    /**
     * 删除状态显示提示框，点击确认之后删除
     * @param id 删除线索的ID
     * @param position 位置
     */
    private void showDialog(final Long id, final String visitorType, final int position) {
        // A FragmentActivity host asks for confirmation before deleting. Any other host deletes at
        // once with no dialog.
        if (mActivity instanceof FragmentActivity) {
            final ConfirmDialog dialog = new ConfirmDialog((FragmentActivity) mActivity);
            dialog.setMessageText("您确认要删除该条线索吗?");
            dialog.setShowConfirm(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    deleteTrail(id, visitorType, position);
                }
            });
            dialog.show();
        } else {
            deleteTrail(id, visitorType, position);
        }
    }

    /**
     * 删除操作
     *@param id 删除线索的ID,position 位置
     */
    private void deleteTrail(final Long id, String visitorType, final int position) {
        // The request runs asynchronously through the shared proxy. On success it removes the row
        // at the position captured when the button was bound, so the list should not be reordered
        // while a delete is pending. On either failure callback the list is left as it was and
        // only a toast is shown.
        Map<String, String> mParamsMap = createDeletTrailParams(id, visitorType);
        HttpRequestProxy.getInstance().request(new TypeToken<Result>() {
        }.getType(), R.string.action_market_act__trail_del, mParamsMap, new SubRequestCallback<Result>() {
            @Override
            public void success(Result result) {
                Utils.showToast("删除成功");
                items.remove(position);
                notifyDataSetChanged();
            }

            @Override
            public void responseError(int resultCode, String errorMessage) {
                Utils.showToast("删除失败");
            }

            @Override
            public void serverFailure(RetrofitError error) {
                Utils.showToast("删除失败");
            }
        }, true);
    }

    /**
     * 删除线索添加参数
     * @param id
     * @param visitorType
     * @return
     */
    private Map<String, String> createDeletTrailParams(Long id, String visitorType) {
        // Each value is built by string concatenation, so id 42 becomes "42" and a null id or
        // visitor type becomes "null". activityId is passed through as it is and may be null.
        Map<String, String> mDeleteParams = new HashMap<String, String>();
        mDeleteParams.put("leadsIds", "" + id);
        mDeleteParams.put("visitorTypes", "" + visitorType);
        mDeleteParams.put("activityId", marketActId);
        return mDeleteParams;
    }

    private void handleContentData(TrailInfo newTrailInfo, TextView mNameTv, TextView mAddressTv, TextView assignStateTv,
                                   TextView mFollowTv, TextView mTransCustomTv) {
        if (newTrailInfo != null) {
            // Concatenating with "" turns a null field into the text "null". A lead with no
            // company name therefore shows "null" rather than a blank.
            mNameTv.setText("" + newTrailInfo.getName());
            mAddressTv.setText("" + newTrailInfo.getCompName());
            assignStateTv.setText("" + newTrailInfo.getDistributeStatusVal());
            mFollowTv.setText("" + newTrailInfo.getLastFollowPeriodVal());
            //设置是否转化客户状态
            if (TRANSFORMED_CUSTOM.equals(newTrailInfo.getTag())) {
                mTransCustomTv.setVisibility(View.VISIBLE);
                mTransCustomTv.setText(R.string.transformed_custom_str);
            } else {
                mTransCustomTv.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public int getCount() {
        // There is no null guard, so items must be non-null before the list view asks for a count.
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * Appends in place and refreshes, and a null list makes addAll throw.
     */
    public void addData(List<TrailInfo> mDatas) {
        items.addAll(mDatas);
        notifyDataSetChanged();
    }

    /**
     * Clears the shared list in place and refreshes. items must be non-null.
     */
    public void clearData() {
        items.clear();
        notifyDataSetChanged();
    }
}
