/*
 * Click handler that lets the user change one trail's status from a pick list and reports the
 * chosen stage to a SelectItemListener. On click it shows the status list from a process-wide
 * static cache, fetching it from the server first when the cache is null or empty. Picking a
 * status other than the one named "关闭" sends updateTrail at once; picking that one stores the
 * stage in mOppoStageInfo, loads close reasons, shows them, submits the chosen reason, and only
 * then calls updateTrail with the stored stage. Each server step shows a progress dialog through
 * Utils and dismisses it when the step ends.
 */
package com.elvania.crm.util.trail;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.adapter.DialogItemWithColorAdapter;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.customer.saas.CustomItem;
import com.elvania.crm.data.model.opportunity.OppoStageInfo;
import com.elvania.crm.data.model.trail.TrailInfo;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.retrofit2.apiwrapper.TrailApiWrapper;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.customer.ListDialog;
import com.elvania.saas.crm.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit.RetrofitError;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class TrailStatusOnclick implements View.OnClickListener {

    /**
     * Shared by every instance and kept after the first non-empty fetch, so later clicks on any
     * trail reuse it without a request.
     */
    private static List<OppoStageInfo> customerList;
    /**
     * Pending requests of this instance; starting one calls cancle on the previous request of the
     * same kind first.
     */
    private RequestResult<List<OppoStageInfo>> statusListRequestResult;
    private RequestResult<TrailInfo> updateTrailRequestResult;

    private FragmentActivity fragmentActivity;
    private SelectItemListener listener;
    private String trailId;
    private Long employeeId;

    /**
     * Stage picked when it is the closing status; held until a close reason has been saved, then
     * passed to updateTrail.
     */
    private OppoStageInfo mOppoStageInfo;

    /**
     * Called with the selected stage only after the status update succeeds on the server.
     */
    public interface SelectItemListener {

        void selListener(OppoStageInfo oppoStageInfo);

    }

    public TrailStatusOnclick(FragmentActivity fragmentActivity, String trailId, Long employeeId, SelectItemListener listener) {
        this.fragmentActivity = fragmentActivity;
        this.listener = listener;
        this.trailId = trailId;
        this.employeeId = employeeId;
    }

    @Override
    public void onClick(View v) {

        // An empty cached list counts as missing, so an empty server result is fetched again on
        // the next click.
        if (TrailStatusOnclick.customerList != null && TrailStatusOnclick.customerList.size() > 0) {

            ShowOppoStatus(TrailStatusOnclick.customerList);

        } else {
            getStatusList();
        }
    }

    private void getStatusList() {

        if (statusListRequestResult != null) {
            statusListRequestResult.cancle();
            statusListRequestResult = null;
        }
        // The progress dialog stays up until one of the three callbacks dismisses it.
        Utils.showDialog(fragmentActivity);
        Map<String, String> paramsMap = new HashMap<String, String>();

        statusListRequestResult = HttpRequestProxy.getInstance().request(new TypeToken<Result<List<OppoStageInfo>>>() {
        }.getType(), R.string.action_trail_findStatus, paramsMap, new SubRequestCallback<List<OppoStageInfo>>() {

            @Override
            public void success(List<OppoStageInfo> result) {
                Utils.dismissDialog();
                // Caches the result for all instances before showing it; error callbacks leave the
                // cache as it was and show no list.
                TrailStatusOnclick.customerList = result;
                ShowOppoStatus(result);
            }

            @Override
            public void responseError(int errorCode, String errorMsg) {
                Utils.dismissDialog();
            }

            @Override
            public void serverFailure(RetrofitError error) {
                Utils.dismissDialog();
            }
        }, true);

    }

    /**
     * Builds one dialog row per stage in list order, so a clicked position indexes straight back
     * into result.
     */
    private void ShowOppoStatus(final List<OppoStageInfo> result) {
        List<DialogItemWithColorAdapter.ItemWithColor> itemWithColors = new ArrayList<DialogItemWithColorAdapter.ItemWithColor>();
        for (OppoStageInfo customer : result) {
            itemWithColors.add(new DialogItemWithColorAdapter.ItemWithColor(customer.getStatusName(), R.color.dialog_bg_normal));
        }

        final ListDialog mDialog = new ListDialog(fragmentActivity);
        mDialog.setAdapter(new DialogItemWithColorAdapter(fragmentActivity, itemWithColors));
        mDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                if (mDialog != null) {
                    mDialog.dismiss();
                }
                // The closing status is matched by its display name, not by its status code.
                String closeStatusName = "关闭";
                if (closeStatusName.equals(result.get(position).getStatusName())) {
                    // Kept in the field because the status update happens later, at the end of the
                    // close reason chain.
                    mOppoStageInfo = result.get(position);
                    mDialog.dismiss();
                    reqCloseReasonList();
                } else {
                    updateTrail(result.get(position));
                }
            }
        });
        mDialog.show();

    }

    /**
     * 获取关闭原因列表请求
     */
    private void reqCloseReasonList() {
        // Work is subscribed on the io scheduler and results delivered on the main thread, so the
        // dialog code reached from onNext runs on the UI thread; onStart runs on the calling
        // thread when subscribe is invoked.
        TrailApiWrapper.getInstence().getCloseReasonList().observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<List<CustomItem>>() {
                    @Override
                    public void onStart() {
                        Utils.showDialog(fragmentActivity);
                        super.onStart();
                    }

                    @Override
                    public void onCompleted() {
                        Utils.dismissDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On error no reason list is shown and the trail status is left unchanged.
                        Utils.dismissDialog();
                    }

                    @Override
                    public void onNext(List<CustomItem> customItem) {
                        showCloseReasonList(customItem);
                    }
                });
    }

    /**
     * 显示关闭原因列表
     */
    private void showCloseReasonList(List<CustomItem> customItemList) {
        // Reads only the first CustomItem; each of its value maps adds its "id" value to mItemKeys
        // and its "lable" value as a row label, so a row's position picks the matching key. Values
        // are turned to text with String.valueOf, which handleUpdateCloseReason later reduces to a
        // whole number.
        List<DialogItemWithColorAdapter.ItemWithColor> itemWithColors = new ArrayList<DialogItemWithColorAdapter.ItemWithColor>();
        final List<String> mItemKeys = new ArrayList<>();
        final List<Object> mItemValue = new ArrayList<>();
        CustomItem customItem = customItemList.get(0);
        // When the first item is null no dialog is shown.
        if (customItem != null) {
            for (int x = 0; x < customItem.getValues().size(); x++) {
                Map<String, Object> valueMap = customItem.getValues().get(x);
                Set<String> keySet = valueMap.keySet();
                for (String keyId : keySet) {
                    String valueName = String.valueOf(valueMap.get(keyId));
                    if ("id".equals(keyId)) {
                        mItemKeys.add(valueName);
                    }
                    if ("lable".equals(keyId)) {
                        mItemValue.add(valueName);
                        itemWithColors.add(new DialogItemWithColorAdapter.ItemWithColor(valueName, R.color.dialog_bg_normal));
                    }
                }
            }
            final ListDialog mDialog = new ListDialog(fragmentActivity);
            mDialog.setTitleText(fragmentActivity.getResources().getString(R.string.select_close_reason_str));
            mDialog.setAdapter(new DialogItemWithColorAdapter(fragmentActivity, itemWithColors));
            mDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    mDialog.dismiss();
                    // The key at the clicked position is the id of the chosen reason.
                    handleUpdateCloseReason(mItemKeys.get(position));
                }
            });
            mDialog.show();
        }
    }

    private void handleUpdateCloseReason(String key) {
        // Drops any fractional part from the id before sending it together with this trail's id.
        key = handleKeyNotDot(key);
        TrailApiWrapper.getInstence().updateCloseReason(key, trailId).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<TrailInfo>() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        Utils.showDialog(fragmentActivity);
                    }

                    @Override
                    public void onCompleted() {
                        Utils.dismissDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Utils.dismissDialog();
                    }

                    @Override
                    public void onNext(TrailInfo s) {
                        // Only after the reason is saved is the stored closing stage applied
                        // through updateTrail.
                        updateTrail(mOppoStageInfo);
                    }
                });
    }

    /**
     * Parses the key as a decimal and keeps the whole-number part: "12.0" becomes "12" and "12.7"
     * becomes "12". A key that is not a number makes the BigDecimal constructor throw
     * NumberFormatException.
     */
    private String handleKeyNotDot(String key) {
        BigDecimal decimal = new BigDecimal(key);
        return decimal.longValue() + "";
    }

    /**
     * 修改状态,选择关闭时在提交关闭原因后调用
     */
    private void updateTrail(final OppoStageInfo oppoStageInfo) {
        // A null stage, for example when mOppoStageInfo was never set, sends no request.
        if (oppoStageInfo != null) {
            Map<String, String> paramsMap = new HashMap<>();
            // Sends the stage's status code, the trail id and the employee id as strings; a null
            // employeeId becomes "null".
            paramsMap.put("status", oppoStageInfo.getStatus() + "");
            paramsMap.put("id", trailId);
            paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));

            if (updateTrailRequestResult != null) {
                updateTrailRequestResult.cancle();
                updateTrailRequestResult = null;
            }
            Utils.showDialog(fragmentActivity);

            updateTrailRequestResult = HttpRequestProxy.getInstance().request(TrailInfo.class, R.string.action_updateForMobile_trail, paramsMap,
                    new SubRequestCallback<TrailInfo>() {

                        @Override
                        public void success(TrailInfo result) {
                            Utils.dismissDialog();
                            // The listener receives the stage that was sent, not the TrailInfo
                            // returned by the server.
                            if (listener != null) listener.selListener(oppoStageInfo);
                        }

                        @Override
                        public void responseError(int errorCode, String errorMsg) {
                            Utils.dismissDialog();

                        }

                        @Override
                        public void serverFailure(RetrofitError error) {
                            Utils.dismissDialog();
                        }
                    }, true);

        }
    }

}
