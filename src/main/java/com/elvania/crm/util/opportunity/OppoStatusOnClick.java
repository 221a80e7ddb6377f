/*
 * Lets the user change an opportunity's stage from a list row: a click shows a dialog of stages,
 * and the chosen stage is sent to the server. A status of "输单" first asks for a lose reason from a
 * server list, and "赢单" first asks for confirmation. The instance path caches the stage list in
 * the OppoListAdapter and fetches it only when that copy is empty. The static methods chain the
 * dialog, the optional second step and updateStageList, with each result flowing back through
 * OnSelectStageListener. Each Context passed in must be a FragmentActivity, because the dialogs
 * cast it.
 */
package com.elvania.crm.util.opportunity;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.elvania.crm.adapter.DialogItemWithColorAdapter;
import com.elvania.crm.adapter.opportunity.OppoListAdapter;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.opportunity.OppoInfo;
import com.elvania.crm.data.model.opportunity.OppoStageInfo;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.crm.widget.customer.ListDialog;
import com.elvania.saas.crm.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

public class OppoStatusOnClick implements View.OnClickListener {
    private Context mContext;
    private String id;
    /**
     * Optional; when set, its stage name is updated after a successful change so the row model
     * matches the text view.
     */
    private OppoInfo oppoInfo;
    private TextView statusTv;
    /**
     * The stage list in use; reloaded from the adapter on each click and replaced by a server
     * fetch when that copy is empty.
     */
    private List<OppoStageInfo> stageInfoList;
    private Long employeeId;
    /**
     * Scrolled back to its start on each click; null when built with the second constructor.
     */
    private HorizontalScrollView parent;
    private OppoListAdapter.OnSelectStageListener listener;
    private OppoListAdapter adapter;

    public OppoStatusOnClick(Context mContext, TextView statusTv, OppoInfo oppoInfo, OppoListAdapter adapter,
            HorizontalScrollView parent, Long employeeId, OppoListAdapter.OnSelectStageListener listener) {
        this.mContext = mContext;
        this.oppoInfo = oppoInfo;
        // String concatenation turns the id into the value sent as oppoId, e.g. id 42 becomes
        // "42".
        this.id = oppoInfo.getId() + "";
        this.statusTv = statusTv;
        this.adapter = adapter;
        this.parent = parent;
        this.listener = listener;
        this.employeeId = employeeId;
        // Reports the analytics event when the listener is built, not when it is clicked.
        MobclickAgent.onEvent(mContext, "z_Business_opportunity_type_switch");
    }

    /**
     * Leaves oppoInfo, adapter and parent null, so every click fetches the stage list from the
     * server and no row model is updated.
     */
    public OppoStatusOnClick(Context mContext, TextView statusTv, String id, Long employeeId, OppoListAdapter.OnSelectStageListener listener) {
        this.mContext = mContext;
        this.id = id;
        this.statusTv = statusTv;
        this.listener = listener;
        this.employeeId = employeeId;
    }

    @Override
    public void onClick(View v) {
        if (parent != null) {
            parent.smoothScrollTo(0, 0);
        }
        // Reads the adapter's copy first; without this step every click would request the list
        // again.
        getStageInfoList();
        if (isStageList(stageInfoList)) {
            ShowOppoStatus();
        } else {/* 1、获取阶段列表，刷新本地列表 */
            getStageList(mContext, new OppoListAdapter.StageListListener() {
                @Override
                public void onComplete(List<OppoStageInfo> oppoStageInfos) {
                    // A failed fetch delivers null, which replaces the cached list, is passed to
                    // the adapter too, and shows no dialog.
                    stageInfoList = oppoStageInfos;
                    if (adapter != null) {
                        adapter.setStageInfosList(stageInfoList);
                    }
                    if (isStageList(oppoStageInfos)) {/* 2、弹窗提示，展示阶段 */
                        ShowOppoStatus();
                    }
                }
            });
        }
    }

    private boolean isStageList(List<OppoStageInfo> oppoStageInfos) {
        return oppoStageInfos != null && oppoStageInfos.size() > 0;
    }

    /**
     * Description: [状态点击显示]
     */
    private void ShowOppoStatus() {
        // The cast requires mContext to be a FragmentActivity. A null stage, which updateStageList
        // delivers on failure, leaves the row unchanged.
        ShowOppoStatus((FragmentActivity) mContext, stageInfoList, id, employeeId, new OppoListAdapter.OnSelectStageListener() {
            @Override
            public void onComplete(OppoStageInfo oppoStageInfo) {
                if (oppoStageInfo != null) {
                    String stageName = oppoStageInfo.getName();
                    if (oppoInfo != null) {
                        oppoInfo.setStageName(stageName);
                    }
                    if (listener != null) {
                        listener.onComplete(oppoStageInfo);
                    }
                    statusTv.setText(stageName);
                }
            }
        });
    }

    /**
     * Shared by all instances; a new stage-list fetch cancels the pending one before it starts.
     */
    public static RequestResult<List<OppoStageInfo>> stageListRequestResult;

    /**
     * Description: [获取商机阶段列表]
     * @param mContext
     */
    public static void getStageList(Context mContext, final OppoListAdapter.StageListListener listListener) {
        if (stageListRequestResult != null) {
            stageListRequestResult.cancle();
            stageListRequestResult = null;
        }
        // The loading dialog is dismissed in each of the three callbacks below.
        Utils.showDialog((FragmentActivity) mContext);
        Map<String, String> paramsMap = new HashMap<>();
        Type type = new TypeToken<Result<List<OppoStageInfo>>>() {}.getType();
        stageListRequestResult = HttpRequestProxy.getInstance().request(type, R.string.action_oppo_stage_findList, paramsMap,
                new SubRequestCallback<List<OppoStageInfo>>() {

                    @Override
                    public void success(List<OppoStageInfo> result) {
                        Utils.dismissDialog();
                        if (listListener != null) {
                            listListener.onComplete(result);
                        }
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        // Both error paths report null to the listener, so callers treat a null
                        // list as failure.
                        Utils.dismissDialog();
                        if (listListener != null) {
                            listListener.onComplete(null);
                        }
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        Utils.dismissDialog();
                        if (listListener != null) {
                            listListener.onComplete(null);
                        }
                    }
                }, true);
    }

    /**
     * Description: [商机状态点击显示]
     * @param activity
     * @param stageInfoList
     * @param oppoId
     * @param employeeId
     * @param listener
     */
    public static void ShowOppoStatus(final FragmentActivity activity, final List<OppoStageInfo> stageInfoList, final String oppoId,
            final Long employeeId, final OppoListAdapter.OnSelectStageListener listener) {
        // Items are built in list order, so a clicked position indexes stageInfoList directly; an
        // empty list gives an empty dialog.
        List<DialogItemWithColorAdapter.ItemWithColor> itemWithColors = new ArrayList<>();
        for (OppoStageInfo oppoStageInfo : stageInfoList) {
            itemWithColors.add(new DialogItemWithColorAdapter.ItemWithColor(oppoStageInfo.getName(), R.color.dialog_bg_normal));
        }
        final ListDialog mDialog = new ListDialog(activity);
        mDialog.setAdapter(new DialogItemWithColorAdapter(activity, itemWithColors));
        mDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                if (mDialog != null) {
                    mDialog.dismiss();
                }
                // Items are labelled with getName, but the branch compares getStatusName with the
                // two literals; any other status goes straight to updateStageList with no reason.
                String stageName = stageInfoList.get(position).getStatusName();
                if ("输单".equals(stageName)) {
                    // A lost stage first needs a reason picked from a list fetched from the
                    // server.
                    failFindList(activity, stageInfoList.get(position), oppoId, employeeId, listener);
                } else if ("赢单".equals(stageName)) {
                    // A won stage needs a confirmation before the update is sent.
                    selectWin(activity, stageInfoList.get(position), oppoId, employeeId, listener);
                } else {
                    updateStageList(activity, stageInfoList.get(position), oppoId, listener, null, employeeId);
                }
            }
        });
        mDialog.show();
    }

    /**
     * Shared across instances like stageListRequestResult; typed with OppoStageInfo because reason
     * entries are parsed into that model.
     */
    public static RequestResult<List<OppoStageInfo>> findListRequestResult;

    /**
     * Description: [失败原因单据请求]
     * @param mContext
     * @param oppoStageInfo
     * @param oppoId
     * @param employeeId
     */
    public static void failFindList(final Context mContext, final OppoStageInfo oppoStageInfo, final String oppoId,
            final Long employeeId, final OppoListAdapter.OnSelectStageListener listener) {
        if (findListRequestResult != null) {
            findListRequestResult.cancle();
            findListRequestResult = null;
        }
        Utils.showDialog((FragmentActivity) mContext);
        Map<String, String> paramsMap = new HashMap<>();
        // A fixed list id sent as-is, selecting which list the server returns.
        paramsMap.put("listId", "1010");
        Type type = new TypeToken<Result<List<OppoStageInfo>>>() {}.getType();
        findListRequestResult = HttpRequestProxy.getInstance().request(type, R.string.action_oppo_fail_findlist, paramsMap,
                new SubRequestCallback<List<OppoStageInfo>>() {

                    @Override
                    public void success(List<OppoStageInfo> result) {
                        Utils.dismissDialog();
                        selectFildList(mContext, oppoStageInfo, oppoId, listener, result, employeeId);
                    }

                    // Neither error path calls the listener, so after a failed reason fetch the
                    // caller gets no completion at all.
                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        Utils.dismissDialog();
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        Utils.dismissDialog();
                    }
                }, true);
    }

    /**
     * Description: [列表展示输单原因]
     * @param mContext
     * @param stageInfoList
     */
    public static void selectFildList(final Context mContext, final OppoStageInfo oppoStageInfo, final String oppoId,
            final OppoListAdapter.OnSelectStageListener listener, final List<OppoStageInfo> stageInfoList, final Long employeeId) {
        List<DialogItemWithColorAdapter.ItemWithColor> itemWithColors = new ArrayList<>();
        // Reasons are shown by getItemLabel, but the update sends their ids, not their labels.
        for (OppoStageInfo stageInfo : stageInfoList) {
            itemWithColors.add(new DialogItemWithColorAdapter.ItemWithColor(stageInfo.getItemLabel(), R.color.dialog_bg_normal));
        }
        final ListDialog mDialog = new ListDialog((FragmentActivity) mContext);
        mDialog.setAdapter(new DialogItemWithColorAdapter(mContext, itemWithColors));
        mDialog.setTitleText(mContext.getResources().getString(R.string.oppo_tip_loseReson));
        mDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                if (mDialog != null) {
                    mDialog.dismiss();
                }
                // The reason id is sent as a decimal string, e.g. id 7 becomes loseReason "7".
                Long failId = stageInfoList.get(position).getId();
                updateStageList(mContext, oppoStageInfo, oppoId, listener, String.valueOf(failId), employeeId);
            }
        });
        mDialog.show();
    }

    /**
     * Description: [选择赢单的提示]
     * @param mContext
     * @param oppoStageInfo
     * @param oppoId
     * @param employeeId
     * @param listener
     */
    public static void selectWin(final Context mContext, final OppoStageInfo oppoStageInfo, final String oppoId,
            final Long employeeId, final OppoListAdapter.OnSelectStageListener listener) {
        final ConfirmDialog confirmDialog = new ConfirmDialog((FragmentActivity) mContext);
        confirmDialog.setCenter(true);
        confirmDialog.setmCancelText(mContext.getResources().getString(R.string.cancel));
        confirmDialog.setMessageText(mContext.getString(R.string.oppo_tip_win));
        confirmDialog.setShowConfirm(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
                // The marker "oppoWinId" goes in the loseReason slot; updateStageList recognises
                // it and keeps it out of the request.
                updateStageList(mContext, oppoStageInfo, oppoId, listener, "oppoWinId", employeeId);
            }
        });
        confirmDialog.show();
    }

    /**
     * Shared across instances; typed Object because the update response body is not read.
     */
    public static RequestResult<Object> updateStageRequestResult;

    /**
     * Description: [修改商机的状态]
     * @param mContext
     * @param oppoStageInfo
     * @param oppoId
     * @param listListener
     * @param loseReason
     */
    public static void updateStageList(final Context mContext, final OppoStageInfo oppoStageInfo, final String oppoId,
            final OppoListAdapter.OnSelectStageListener listListener, final String loseReason, final Long employeeId) {
        // Cancels any pending stage update, so of two quick selections only the later one is
        // started last.
        if (updateStageRequestResult != null) {
            updateStageRequestResult.cancle();
            updateStageRequestResult = null;
        }
        Utils.showDialog((FragmentActivity) mContext);
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("stageId", oppoStageInfo.getId() + "");
        paramsMap.put("oppoId", oppoId);
        paramsMap.put("CONSTANT_OWNERID", employeeId + "");
        // Only a non-empty reason other than the win marker is sent; for a plain stage change the
        // parameter is absent.
        if (StringUtils.hasLength(loseReason)) {
            if (!"oppoWinId".equals(loseReason)) {
                paramsMap.put("loseReason", loseReason);
            }
        }
        // The raw Result class is enough, since success ignores the body.
        Type type = Result.class;
        updateStageRequestResult = HttpRequestProxy.getInstance().request(type, R.string.action_oppo_update_stage, paramsMap,
                new SubRequestCallback<Object>() {
                    @Override
                    public void success(Object result) {
                        Utils.dismissDialog();
                        if (listListener != null) {
                            // The reason is stored on the stage object before it is handed back:
                            // for a won stage loseReason holds "oppoWinId", and for a plain change
                            // it is null.
                            oppoStageInfo.setLoseReason(loseReason);
                            listListener.onComplete(oppoStageInfo);
                        }
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        Utils.dismissDialog();
                        if (listListener != null) {
                            listListener.onComplete(null);
                        }
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        Utils.dismissDialog();
                        if (listListener != null) {
                            listListener.onComplete(null);
                        }
                    }
                }, Boolean.TRUE);
    }

    /**
     * Description: [从适配器获取本地阶段列表]
     */
    private void getStageInfoList() {
        if (adapter != null) {
            // Without an adapter the field keeps its previous value, which starts as null, so the
            // list is fetched from the server.
            stageInfoList = adapter.getStageInfosList();
        }
    }
}
