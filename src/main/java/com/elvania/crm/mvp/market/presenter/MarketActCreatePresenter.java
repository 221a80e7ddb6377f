/*
 * Drives the screen for creating or editing a market activity. It loads the form fields through
 * the create model, validates them and flattens them into a string parameter map, then saves
 * drafts or edits and hands approval submission to the approve model. Results come back through
 * listener callbacks that update the view, close its dialog, show toasts or finish the page. Most
 * requests add their Subscription to mCompositeSubscription, which starts null, so
 * addCompositeSubscription must be called before them. startTime and endTime hold state only
 * during one checkStartTimeAndEndTime call and are reset to -1 when it ends.
 */
package com.elvania.crm.mvp.market.presenter;

import android.content.Intent;
import android.text.TextUtils;

import com.elvania.crm.data.model.approval.DocumentDetail;
import com.elvania.crm.data.model.customer.saas.CustomItem;
import com.elvania.crm.data.model.customer.saas.CustomerBase;
import com.elvania.crm.mvp.market.bean.ActivityInfo;
import com.elvania.crm.mvp.market.bean.IsApprovalInfo;
import com.elvania.crm.mvp.market.bean.MarketActStateEnum;
import com.elvania.crm.mvp.market.callback.onLoadCompleteListener;
import com.elvania.crm.mvp.market.callback.onLoadListener;
import com.elvania.crm.mvp.market.model.IMarketActCreateModel;
import com.elvania.crm.mvp.market.model.IMarketApproveModel;
import com.elvania.crm.mvp.market.model.impl.MarketActCreateModelImpl;
import com.elvania.crm.mvp.market.model.impl.MarketApproveModelImpl;
import com.elvania.crm.mvp.market.view.IMarketActCreateView;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.customer.CustomDataView;
import com.elvania.saas.crm.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class MarketActCreatePresenter extends BasePresenterImpl {
    private IMarketActCreateView mView;
    private IMarketActCreateModel mMarketModel;
    private IMarketApproveModel mMarketApproveModel;
    /**
     * -1 means the time has not been read yet; checkStartTimeAndEndTime fills these while scanning
     * items and resets both before it returns.
     */
    private long startTime = -1l;
    private long endTime = -1l;

    public MarketActCreatePresenter(
            IMarketActCreateView mView) {
        this.mView = mView;
        mMarketModel = new MarketActCreateModelImpl(this);
        mMarketApproveModel = new MarketApproveModelImpl();
    }

    /**
     * Maps the from_market_active_tag extra to a page mode: 0 gives 1, 1 gives 2, and a missing or
     * other value gives -1. Mode 2 is the value saveData treats as editing a draft.
     */
    public int handleIntent(Intent intent) {
        int currentIntent = intent.getIntExtra("from_market_active_tag", -1);
        if (currentIntent == 0) {
            return 1;
        } else if (currentIntent == 1) {
            return 2;
        }
        return -1;
    }

    /**
     * An empty actId sends an empty parameter map and, once loaded, locks the state field of the
     * new activity; a non-empty actId loads that activity without touching the state field. Null
     * data is ignored, so the view is not updated.
     */
    public void requestData(final String actId) {
        Map<String, String> mParamsMap = createParamsMap(actId);
        mMarketModel.requestData(new onLoadCompleteListener<CustomerBase>() {
            @Override
            public void loadComplete(CustomerBase data) {
                if (data != null) {
                    if(TextUtils.isEmpty(actId)) {
                        modifyStateForNotEdit(data);
                    }
                    mView.setData(data);
                }
            }
        }, mParamsMap, actId);
    }

    /**
     * Loads the form for an activity that is already in approval. Unlike requestData it never
     * locks the state field, and it tracks the request in mCompositeSubscription.
     */
    public void requestModifyData(Long actId) {
        Subscription subscription = mMarketModel.requestModifyData(new onLoadCompleteListener<CustomerBase>() {
            @Override
            public void loadComplete(CustomerBase data) {
                if (data != null) {
                    mView.setData(data);
                }
            }
        }, actId);
        mCompositeSubscription.add(subscription);
    }

    // 创建市场活动，如果不是修改草稿，不给修改状态
    private void modifyStateForNotEdit(CustomerBase data) {
        List<CustomItem> items = data.getItems();
        if (items != null) {
            // Every item whose mapping name is state is made read-only, not just the first one.
            // The items are changed in place, so the setData call that follows shows them locked.
            for (int x = 0; x < items.size(); x++) {
                if ("state".equals(items.get(x).getMappingName())) {
                    items.get(x).setEditable(false);
                }
            }
        }
    }

    private Map<String, String> createParamsMap(String actId) {
        Map<String, String> mParamsMap = new HashMap<>();
        // For a new activity the activityId key is left out entirely rather than sent empty.
        if (!TextUtils.isEmpty(actId)) {
            mParamsMap.put("activityId", actId);
        }
        return mParamsMap;
    }

    /**
     * Shows the message by resource id and then puts the view into its error state.
     */
    public void requestError(int errorMessage) {
        mView.showErrorMessage(errorMessage);
        mView.loadError();
    }

    public void requestError(String errorMessage) {
        // A null or empty message shows nothing, but loadError still runs.
        if(!TextUtils.isEmpty(errorMessage)) {
            mView.showErrorMessage(errorMessage);
        }
        mView.loadError();
    }

    /**
     * Saves a new activity or a draft. With isSubmit false the page closes after saving. With
     * isSubmit true and currentType 2, the draft-edit mode from handleIntent, it toasts and
     * closes. In any other case it starts approval for the activity id the server returned.
     */
    public void saveData(int type, CustomDataView mCustomDataView, List<CustomItem> mItems, final String id, String provinceStr, String cityStr, String areaStr, final boolean isSubmit, final int currentType,String applyForm) {
        Map<String, String> mParamsMap = getParamsMap(mItems, id, provinceStr, cityStr, areaStr, applyForm, type);
        mMarketModel.savaDatatoServer(new onLoadCompleteListener<ActivityInfo>() {
            @Override
            public void loadComplete(ActivityInfo data) {

                mView.dissmissDialog();
                // 判断是否提交审批
                if (isSubmit) {
                    // 是否修改草稿
                    if (currentType == 2) {
                        Utils.showToast("编辑保存成功！");
                        mView.finishCurrentPage();
                    } else {
                        mView.summitApproval(data.getActivityId());
                    }
                } else {
                    mView.finishCurrentPage();
                }
                Utils.showToast("");

            }
        }, mParamsMap, id);
    }

    // 保存修改
    public void saveModifyData(List<CustomItem> mItems, final String id, String provinceStr, String cityStr, String areaStr, final boolean isSubmit,String applyForm,int type) {
        // 进入审批后，无论是修改保存还是提交审批都将状态改为等待审批
        for (CustomItem item : mItems) {
            // This rewrites the caller's items in place before getParamsMap reads them, so the
            // state sent is always the MODIFY_APPROVAL key.
            if ("state".equals(item.getMappingName())) {
                item.setValue("" + MarketActStateEnum.MODIFY_APPROVAL.getKey());
            }
        }

        Map<String, String> mParamsMap = getParamsMap(mItems, id, provinceStr, cityStr, areaStr, applyForm, type);
        Subscription subscription = mMarketModel.savaModifyatatoServer(new onLoadCompleteListener<ActivityInfo>() {

            @Override
            public void loadComplete(ActivityInfo data) {
                mView.dissmissDialog();
                // 判断是否提交审批
                if (isSubmit) {
                    // id must be a numeric string here, or Long.valueOf throws
                    // NumberFormatException inside the callback.
                    mView.summitApproval(Long.valueOf(id));
                } else {
                    mView.finishCurrentPage();
                }
            }
        }, mParamsMap, id);
        mCompositeSubscription.add(subscription);
    }

    /**
     * Builds the request body: id and type go in first, then one entry per item keyed by its
     * mapping name, so an item mapped to id or type replaces those values. Audit fields and items
     * with no mapping name are skipped. ownerId sends the item's id rather than its value, and
     * applyForm sends the applyForm argument. Any other null value becomes an empty string.
     */
    private Map<String, String> getParamsMap(List<CustomItem> mItems, String id, String provinceStr, String cityStr, String areaStr, String applyForm, int type) {
        Map<String, String> mParamsMap = new HashMap<>();
        mParamsMap.put("id",id);
        mParamsMap.put("type",""+type);
        for (int x = 0; x < mItems.size(); x++) {
            CustomItem customItem = mItems.get(x);
            if ("createdDate".equals(customItem.getMappingName()) || "createdBy".equals(customItem.getMappingName()) || "updatedDate".equals(customItem.getMappingName()) || "updatedBy".equals(customItem.getMappingName()) || TextUtils.isEmpty(customItem.getMappingName())) { // 创建人，创建时间，更新人，更新时间
            } else if ("ownerId".equals(customItem.getMappingName())) {
                mParamsMap.put(customItem.getMappingName(), "" + customItem.getId());
            } else if("applyForm".equals(customItem.getMappingName())) {
                mParamsMap.put(customItem.getMappingName(),applyForm);
            }else {
                mParamsMap.put(customItem.getMappingName(), customItem.getValue() == null ? "" : customItem.getValue());
            }
            // The location keys are written inside the loop, so an empty item list sends none of
            // province, city or county. Province and city are sent only when both have length,
            // while county is always sent, as an empty string when areaStr is null. Example:
            // provinceStr set and cityStr empty sends only county.
            if (StringUtils.hasLength(provinceStr) && StringUtils.hasLength(cityStr)) {
                mParamsMap.put("province", provinceStr);
                mParamsMap.put("city", cityStr);
            }
            mParamsMap.put("county", areaStr==null?"":areaStr);
        }
        return mParamsMap;
    }

    /**
     * Closes the dialog before telling the view that the request timed out.
     */
    public void overTime() {
        dismissDialog();
        mView.overTime();
    }

    public void dismissDialog() {
        mView.dissmissDialog();
    }

    /**
     * Returns false when both times are set and the start is not strictly before the end, so equal
     * times fail too. Items are matched by their displayed label, not by mapping name. Values are
     * parsed as longs, so a non-numeric value throws NumberFormatException.
     */
    public boolean checkStartTimeAndEndTime(List<CustomItem> mItems) {
        /*
         * 输入时间逻辑校验
         * 当“开始时间”大于“结束时间”时，给出提示，“开始时间不能大于等于结束时间！”
         */
        boolean result = true;
        for (int x = 0; x < mItems.size(); x++) {
            CustomItem customItem = mItems.get(x);
            if("开始时间".equals(customItem.getLable())) {
                if(customItem.getValue() != null ) {
                    startTime = Long.parseLong(customItem.getValue());
                }
            }else if("结束时间".equals(customItem.getLable())) {
                if(customItem.getValue() != null) {
                    endTime = Long.parseLong(customItem.getValue());
                }
            }

            // The check runs after every item, so it can only fail once both times have been read.
            // Example: start 1000 then end 500 fails on the end item, and start 1000 with end 1000
            // fails because the test is strict. If either time is missing it stays -1 and passes.
            if(startTime == -1l || endTime == -1l || (startTime < endTime)) {
                result = true;
            }else {
                result = false;
                startTime = -1l;
                endTime = -1l;
                mView.dissmissDialog();
                Utils.showToast("开始时间不能大于等于结束时间！");
                break;
            }
        }
        // Reset again on the success path so the next call starts from -1 and cannot reuse a time
        // from an earlier form.
        startTime = -1l;
        endTime = -1l;
        return result;
    }

    /**
     * Returns false at the first of the four numeric fields whose non-empty value
     * Utils.isOverLength reports as too long. Before returning it shows a toast naming that field
     * and closes the dialog. Empty values are skipped.
     */
    public boolean checkFormat(List<CustomItem> mItems) {
        boolean result = true;
        for(int x = 0;x < mItems.size();x ++) {
            String currentValue = mItems.get(x).getValue();
            if("活动成本".equals(mItems.get(x).getLable()) || "预期收入".equals(mItems.get(x).getLable())
                    ||"邀请人数".equals(mItems.get(x).getLable()) || "实到人数".equals(mItems.get(x).getLable())) {
                if(!TextUtils.isEmpty(currentValue)) {
                    if(Utils.isOverLength(currentValue)) {
                        Utils.showToast(mItems.get(x).getLable() + "数字太大，请修改后再提交");
                        mView.dissmissDialog();
                        result = false;
                        break;
                    }
                }
            }
            // The break skips this line, so result stays false only when the loop ends on a
            // failing item.
            result = true;
        }
    return result;
    }

    /**
     * Loads the approval document for an activity and then moves to the approval page, handing the
     * document to the view first when one came back.
     */
    public void loadEditDocumentInfos(Long activeId) {
        Subscription subscription = mMarketApproveModel.loadEditDocumentInfos(activeId, new onLoadListener() {
            @Override
            public void loadComplete(Object data) {
                if(data != null && data instanceof DocumentDetail) {
                    mView.setDocumentData((DocumentDetail)data);
                }
                // Navigation happens even when data is missing or of another type; a failure closes
                // the dialog and shows the error instead.
                mView.jumpToContractApprove();
            }

            @Override
            public void loadFail(int code, String error) {
                dismissDialog();
                if(!TextUtils.isEmpty(error)) {
                    Utils.showToast(error);
                }
            }
        });
        mCompositeSubscription.add(subscription);
    }

    public void getApproveRight() {

    }

    /**
     * 重新发起审批
     */
    public void submitModifyContractApproveDocument(Long documentId, Long  processId, String cc, boolean isConfirm,Long employeeId) {
        // Resubmits an existing approval document. Both outcomes close the dialog and the page;
        // only the toast differs.
        Subscription subscription = mMarketApproveModel.submitModifyContractApproveDocument(documentId, processId, cc, isConfirm, employeeId, new onLoadListener() {
            @Override
            public void loadComplete(Object data) {
                mView.dissmissDialog();
                mView.showToastMsg(R.string.market_tip_modify_approval_success);
                mView.finishCurrentPage();
            }

            @Override
            public void loadFail(int code, String error) {
                dismissDialog();
                Utils.showToast(R.string.market_tip_sent_approval_fail);
                mView.finishCurrentPage();
            }
        });
        mCompositeSubscription.add(subscription);
    }

    /**
     * 发起审核
     */
    public void submitContractApproveDocument(Long activeId, Long processId, String cc, boolean isConfirm,Long employeeId) {
        // Starts approval for an activity. Like the resubmit, it closes the page on success or
        // failure, and here both messages are shown through the view.
        Subscription subscription = mMarketApproveModel.submitContractApproveDocument(activeId, processId, cc, isConfirm, employeeId,new onLoadListener() {
            @Override
            public void loadComplete(Object data) {
                mView.dissmissDialog();
                mView.showToastMsg(R.string.market_tip_modify_approval_success);
                mView.finishCurrentPage();
            }

            @Override
            public void loadFail(int code, String error) {
                dismissDialog();
                mView.showToastMsg(R.string.market_tip_sent_approval_fail);
                mView.finishCurrentPage();
            }
        });
        mCompositeSubscription.add(subscription);
    }

    /**
     * Asks whether activities need approval and stores the answer on the view. On failure only the
     * dialog closes, so the earlier flag stays as it was and a pending save does not continue.
     */
    public void checkIsSubmitApproval(final boolean isSave) {
        Subscription subscription = mMarketModel.checkIsSubmitApproval(new onLoadListener<IsApprovalInfo>() {
            @Override
            public void loadComplete(IsApprovalInfo data) {
                mView.dissmissDialog();
                if(data.isApprove()) {
                    mView.setIsNeedApproval(true);
                }else {
                    mView.setIsNeedApproval(false);
                }
                // Continues the save flow with mode 1 only when the approval button asked.
                if (isSave) {
                    mView.SaveByDraftOrApproval(1);
                }
            }
            @Override
            public void loadFail(int code, String error) {
                mView.dissmissDialog();
            }
        });
        mCompositeSubscription.add(subscription);
    }

    @Override
    public void addCompositeSubscription(CompositeSubscription compositeSubscription) {
        mCompositeSubscription = compositeSubscription;
    }
}
