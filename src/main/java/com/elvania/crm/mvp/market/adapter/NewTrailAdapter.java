/*
 * Lists marketing-activity leads in a swipe list whose rows slide open to reveal edit and delete
 * actions. The constructor's type picks the mode. Types 3 and 4 show a checkbox per row and keep
 * mBooleanList, one flag per item at the same index; type 3 also writes the selected count into
 * the assign label. Other types open the lead's detail screen when a row is tapped. Edit and
 * delete check privileges through DataUtils. A delete is confirmed, sent to the server, and on
 * success removes the row and its flag together so the indices stay aligned.
 */
package com.elvania.crm.mvp.market.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.Trail.TrailCreateActivity;
import com.elvania.crm.activity.Trail.TrailHomePageActivity;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.trail.TrailInfo;
import com.elvania.crm.mvp.market.view.activity.NewTrailActivity;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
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
import java.util.Map;

import retrofit.RetrofitError;

public class NewTrailAdapter extends SwipeLayoutAdapter<TrailInfo> {

    /**
     * Selection flags, where index x belongs to items index x. They are filled only for types 3
     * and 4 and kept empty otherwise.
     */
    private List<Boolean> mBooleanList = new ArrayList<>();
    private Activity mActivity;
    private PullToRefreshListView mListView;
    private String currentTypeString;
    /**
     * Count of checked rows, updated by row taps, allSelect, unAllSelect, resetSelectState,
     * clearData and successful deletes.
     */
    private int currentSelectNum;
    /**
     * May be null. It is only written for type 3.
     */
    private TextView mAssignTv;
    /**
     * Public buffer that getSelectedIdParamsString empties and rebuilds on each call.
     */
    public StringBuilder selectedParams = new StringBuilder();
    private int currentType;
    private boolean isOutTime;
    /**
     * Sent as the activity id with detail, edit and delete requests.
     */
    private String marketActId;

    public NewTrailAdapter(Context context, List<TrailInfo> datas, PullToRefreshListView listView,int type, TextView assignTv,String id) {
        // Type 4 uses a different action layout from the other types. The window width goes to the
        // base swipe layout.
        super(context, R.layout.new_trail_item_layout, type == 4?R.layout.market_new_trail_item_relative_action:R.layout.market_new_trail_item_action, DisplayUtil.getWindowWidth());
        currentType = type;
        // Flags are built only when a list is supplied, so a null list starts with no flags.
        if(datas != null){
            items = datas;
            setBooleanList(items.size());
        }

        mListView = listView;
        mAssignTv = assignTv;
        marketActId = id;
        handleCurrentTypeString(currentType);
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    private void handleCurrentTypeString(int currentType) {
        // Only type 0 sets this string; other types leave it null.
        if (currentType == 0) {
            currentTypeString = "AC";
        }
    }

    @Override
    public void setContentView(View contentView, final int position, HorizontalScrollView parent) {
        super.setContentView(contentView, position, parent);

        final  TextView mNameTv = (TextView) contentView.findViewById(R.id.cust_item_name);
        final TextView mAddressTv = (TextView) contentView.findViewById(R.id.cust_item_address);
        final CheckBox mSelectCB = (CheckBox) contentView.findViewById(R.id.checkbox);
        TextView mAssignStateTv = (TextView) contentView.findViewById(R.id.assign_status_tv);
        TextView mFollowTimerTv = (TextView) contentView.findViewById(R.id.new_trail_day);
        RelativeLayout mBottomLayout = (RelativeLayout) contentView.findViewById(R.id.new_trail_bottom_layout);
        View lineView = contentView.findViewById(R.id.new_trail_line);


        final TrailInfo newTrailInfo = items.get(position);
        handleContentData(newTrailInfo,mNameTv,mAddressTv,mSelectCB,mAssignStateTv,mFollowTimerTv,mBottomLayout,lineView);
        // Restores the checkbox from the stored flag, so a reused view does not keep another row's
        // checked state.
        handleSelectState(mSelectCB,position);


        // A new click listener is registered on every row bind. It reads the flag at
        // clickedPosition rather than at the bound position.
        setItemCliclListener(new ItemClickListener() {
            @Override
            public void onItemClick(View contentView, Object data, int clickedPosition) {
                if(3 == currentType||4 == currentType){
                    boolean isChecked;
                    // For example, a false flag becomes true and the count goes from 2 to 3. For
                    // type 3 the label then reads "分配(3)".
                    if(mBooleanList.get(clickedPosition)){
                        isChecked = false;
                    }else {
                        isChecked = true;
                    }
                    mBooleanList.set(clickedPosition,isChecked);
                    mSelectCB.setChecked(isChecked);

                    if(mSelectCB.isChecked()){
                        currentSelectNum++;
                    }else{
                        // The guard keeps the count from going negative.
                        if(currentSelectNum > 0){
                            currentSelectNum--;
                        }
                    }
                    setAssignNumTv();
                    // The refresh makes every visible row re-read its flag through
                    // handleSelectState.
                    notifyDataSetChanged();
                }else{
                     handleJumpToDetail(clickedPosition);
                }
            }

            @Override
            public void onItemLongClick(View contentView, Object data, int clickedPosition) {

            }
        });
    }

    private void handleJumpToDetail(int position) {
        // Opens the lead's detail screen only when the user is privileged and the host is
        // NewTrailActivity. Otherwise nothing opens, and a toast appears only when the privilege
        // is missing.
        boolean mDetailPrivileges = getJumpDetailPrivileged(position);
        if(mDetailPrivileges){
            if(mActivity instanceof NewTrailActivity ) {
                // The lead id is sent as a string. Request code 11 is also used by the edit
                // screen.
                mActivity.startActivityForResult(new Intent(mActivity,TrailHomePageActivity.class).putExtra("custId",""+items.get(position).getId())
                        .putExtra("activityId",marketActId).putExtra("isFromNewTrail",true),
                        11);
            }
        }else{
            Utils.showToast(R.string.not_query_trail_detail);
        }
    }

    private boolean getJumpDetailPrivileged(int position) {
        boolean isQueryPrivilege = DataUtils.isPrivileged("MarketActivity", "detailLeads", DataUtils.getUserId());
        // Two checks must both pass: the user-level MarketActivity/detailLeads privilege, and the
        // item not listing "detailLeads" among its deletePermissions. A null list counts as no
        // restriction; a list containing "detailLeads" blocks the detail screen.
        boolean isPrivilege = items.get(position).getDeletePermissions() == null || !items.get(position).getDeletePermissions().contains("detailLeads");
        if(isQueryPrivilege && isPrivilege)
            return true;
        else return false;
    }

    private void setAssignNumTv() {
            // Only type 3 has an assign label to update.
            if(currentType == 3){
                if(mAssignTv != null){
                    mAssignTv.setText("分配(" + currentSelectNum+")");
                }
            }
    }

    private void handleSelectState(final CheckBox mSelectCB,int position) {
        if(3 == currentType||4 == currentType){
            if(mBooleanList.get(position)){
                mSelectCB.setChecked(true);
            }else{
                mSelectCB.setChecked(false);
            }
        }
    }

    @Override
    public void setActionView(View actionView, final int position, HorizontalScrollView parent) {
        TextView mEditBtn = (TextView) actionView.findViewById(R.id.action_0);
        TextView mDeleteBtn = (TextView) actionView.findViewById(R.id.action_1);
        final TextView mApplyBtn = (TextView) actionView.findViewById(R.id.action_2);
        final TextView mSignInBtn = (TextView) actionView.findViewById(R.id.action_3);
        final TextView mPayBtn = (TextView) actionView.findViewById(R.id.action_4);
        if (actionView != null) {
            mEditBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The privilege is read at click time, so a change made after the row was
                    // bound still applies.
                    boolean mEditPrivileges = DataUtils.isPrivileged("Leads", "update", DataUtils.getUserId());
                    if (mEditPrivileges) {
                        mActivity.startActivityForResult(new Intent(mActivity, TrailCreateActivity.class)
                                .putExtra("marketActId",marketActId)
                                .putExtra("mCustomerId", "" + items.get(position).getId()).putExtra("isEdit", true)
                                .putExtra("isFromMarketAct", true)
                                .putExtra("type",""+items.get(position).getVisitorType()),
                                11);
                    } else {
                        Utils.showToast("没有编辑权限");
                    }
                }
            });
            mDeleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deleting needs Leads/delete plus the per-item check. Hiding the button uses
                    // MarketActivity/deleteLeads, so a visible button can still refuse with a
                    // toast.
                    boolean mDeletePrivileges = getDeleteActTrailPrivileged(position);
                    if(mDeletePrivileges){
                        showDialog(items.get(position).getId(),items.get(position).getVisitorType(),position);
                    }else{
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
        // This runs after the listeners are wired. It only hides buttons and never makes them
        // visible again.
        handleBtnShowOrHiddenByPrivileged(mEditBtn,mDeleteBtn,mApplyBtn,mSignInBtn,mPayBtn);

    }

    private boolean getDeleteActTrailPrivileged(int position) {
        boolean isDeletePrivilege = DataUtils.isPrivileged("Leads", "delete", DataUtils.getUserId());
        // For example, deletePermissions of ["delete"] refuses the delete even when the user holds
        // Leads/delete.
        boolean isPrivilege = items.get(position).getDeletePermissions() == null || !items.get(position).getDeletePermissions().contains("delete");
        if(isDeletePrivilege && isPrivilege){
            return true;
        }else{
            return false;
        }
    }

    private void handleBtnShowOrHiddenByPrivileged(TextView mEditBtn, TextView mDeleteBtn, TextView mApplyBtn, TextView mSignInBtn, TextView mPayBtn) {
            boolean mEditPrivileges = DataUtils.isPrivileged("Leads","update",DataUtils.getUserId());
            if(!mEditPrivileges) {
                mEditBtn.setVisibility(View.GONE);
            }

        boolean mDeletePrivileges = DataUtils.isPrivileged("MarketActivity","deleteLeads",DataUtils.getUserId());
            if(!mDeletePrivileges){
                mDeleteBtn.setVisibility(View.GONE);
            }
    }

    private void showDialog(final Long id, final String visitorType, final int position) {
        // The confirmation dialog needs a FragmentActivity host. With any other host the delete is
        // sent at once, without asking.
        if(mActivity instanceof FragmentActivity){
            final ConfirmDialog dialog = new ConfirmDialog((FragmentActivity) mActivity);
            dialog.setMessageText("您确认要删除该条线索吗?");
            dialog.setShowConfirm(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // The dialog is dismissed first, so the request runs after the user confirms.
                    deleteTrail(id,visitorType,position);
                }
            });
            dialog.show();
        }else{
            deleteTrail(id,visitorType,position);
        }
    }

    private void deleteTrail(final Long id, final String visitorType, final int position) {
        Map<String, String> mParamsMap = createDeletTrailParams(id,visitorType);
        // The request goes through the shared HttpRequestProxy. Only a success response changes
        // the list; both failure paths just show a toast.
        HttpRequestProxy.getInstance().request(new TypeToken<Result>() {
                                               }.getType(), R.string.action_market_act__trail_del, mParamsMap,
                new SubRequestCallback<Result>() {
                    @Override
                    public void success(Result result) {
                        Utils.showToast("删除成功");
                        // The row is found again by its id, and its flag is removed with it so
                        // flags stay in line with items.
                        int index = -1;
                        for (int x = 0; x < items.size(); x++) {
                            if (id != null && id.equals(items.get(x).getId())) {
                                index = x;
                                break;
                            }
                        }
                        // If the id is no longer in the list, for example because clearData ran
                        // while the request was pending, the list is left unchanged.
                        if (index >= 0) {
                            items.remove(index);
                            // Because index is an int, this calls the index-based remove, which
                            // returns the removed flag. The count drops only if that row was
                            // checked, for example from 3 to 2.
                            if (index < mBooleanList.size() && mBooleanList.remove(index) && currentSelectNum > 0) {
                                currentSelectNum--;
                                setAssignNumTv();
                            }
                            notifyDataSetChanged();
                        }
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

    private Map<String, String> createDeletTrailParams(Long id, String visitorType) {
        Map<String,String> mDeleteParams = new HashMap<>();
        // Concatenation turns a null id or visitor type into the text "null".
        mDeleteParams.put("leadsIds",""+id);
        mDeleteParams.put("visitorTypes",""+visitorType);
        mDeleteParams.put("activityId",marketActId);
        return mDeleteParams;
    }

    private void handleContentData(TrailInfo newTrailInfo,TextView mNameTv,TextView mAddressTv,CheckBox mSelectCB,TextView assignStateTv,TextView mFollowTv ,RelativeLayout mBottomLayout,View lineView) {
            if(newTrailInfo != null){
                // Concatenation shows a null field as the text "null" rather than leaving the view
                // blank.
                mNameTv.setText(""+newTrailInfo.getName());
                mAddressTv.setText(""+newTrailInfo.getCompName());
                assignStateTv.setText(""+newTrailInfo.getDistributeStatusVal());
                mFollowTv.setText(""+newTrailInfo.getLastFollowPeriodVal());
            }

            // Type 4 rows drop the bottom section and the divider line.
            if(currentType == 4){
                mBottomLayout.setVisibility(View.GONE);
                lineView.setVisibility(View.GONE);
            }

                if(currentType == 3||currentType == 4){
                    mSelectCB.setVisibility(View.VISIBLE);
                }else {
                    mSelectCB.setVisibility(View.GONE);
                }

            assignStateTv.setVisibility(View.VISIBLE);
    }

    private void setBooleanList(int size) {
        // Appends one false flag per new item in selection modes. For example, adding 20 items to
        // 10 leaves 30 flags. Any other type clears every flag.
        if(currentType == 3||currentType == 4){
            for(int x = 0;x < size;x++){
                mBooleanList.add(false);
            }
        }else{
            mBooleanList.clear();
        }
    }

    @Override
    public int getCount() {
        // Row count comes from items alone, not from mBooleanList.
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    /**
     * The type is updated before flags are appended, so the new type decides whether flags are
     * added or cleared. Items are added first so that new flags line up with the end of the list.
     */
    public void addData(List<TrailInfo> mDatas,int type) {
        currentType = type;
        items.addAll(mDatas);
        setBooleanList(mDatas.size());
        notifyDataSetChanged();
    }

    public void clearData() {
        // Items, flags and the count are all cleared together, so later adds start aligned at
        // index 0.
        items.clear();
        currentSelectNum = 0;
        mBooleanList.clear();
        setAssignNumTv();
        notifyDataSetChanged();
    }

    public void allSelect() {
        for(int x = 0;x < mBooleanList.size();x++){
            mBooleanList.set(x,true);
        }
        // The count is set to the number of flags. For example, 15 flagged rows give 15.
        currentSelectNum = mBooleanList.size();
        setAssignNumTv();
        notifyDataSetChanged();
    }

    /**
     * Unlike clearData, the items stay and their flags are set to false with no refresh; a following
     * addData refills flags only for the new items.
     */
    public void resetSelectState() {
        currentSelectNum = 0;
        setAssignNumTv();
        for(int x = 0;x < mBooleanList.size();x++){
            mBooleanList.set(x,false);
        }
    }

    /**
     * Joins the ids of checked rows with commas. Flags true at indexes 0 and 2, with ids 7 and 9,
     * give "7,9". No checked rows give an empty string, and the trailing comma is cut off.
     */
    public String getSelectedIdParamsString() {
        selectedParams.delete(0,selectedParams.length());
        for(int x = 0;x < mBooleanList.size();x++){
            if(mBooleanList.get(x)){
                // Skips flags that have no matching item.
                if(items.size() > x)
                    selectedParams.append(items.get(x).getId()+",");
            }
        }
        String selectParamsString = selectedParams.toString();
        if(!TextUtils.isEmpty(selectParamsString)){
            selectParamsString = selectParamsString.substring(0,selectParamsString.length()-1);
        }
        return selectParamsString;
    }

    public void setOutTime(boolean outTime){
        isOutTime = outTime;
    }

    public void unAllSelect() {
        // Same reset as resetSelectState, but it also refreshes so visible checkboxes clear at
        // once.
        for(int x = 0;x < mBooleanList.size();x++){
            mBooleanList.set(x,false);
        }
        currentSelectNum = 0;
        setAssignNumTv();
        notifyDataSetChanged();
    }
}
