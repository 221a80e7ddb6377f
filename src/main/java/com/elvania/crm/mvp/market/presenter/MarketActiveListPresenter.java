/*
 * Presents the market activity list. It turns list, sort, paging and filter choices into string
 * parameter maps, sends them through MarketActiveListModelImpl or the approval model, and routes
 * each answer back to MarketActiveListView; dialog dismissal can also reach an optional detail
 * view. Loading puts the view into its loading state first, then shows either the page or the
 * empty state. Delete, state change, owner transfer and approval submissions each build their own
 * small map and update the dialog, toasts and list when the model answers. It also builds the
 * scope menu and opens the edit screen for a result. It runs a six-page first-use guide whose
 * steps chain through guide listeners and share the activity stored by showGuideView.
 */
package com.elvania.crm.mvp.market.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elvania.crm.data.model.PopModel;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.approval.DocumentDetail;
import com.elvania.crm.data.model.customer.FilterItem;
import com.elvania.crm.data.model.customer.saas.CustomItem;
import com.elvania.crm.mvp.market.bean.MarketActListInfo;
import com.elvania.crm.mvp.market.bean.ModifyStateInfo;
import com.elvania.crm.mvp.market.callback.onLoadCompleteListener;
import com.elvania.crm.mvp.market.callback.onLoadListener;
import com.elvania.crm.mvp.market.model.IMarketApproveModel;
import com.elvania.crm.mvp.market.model.impl.MarketActiveListModelImpl;
import com.elvania.crm.mvp.market.model.impl.MarketApproveModelImpl;
import com.elvania.crm.mvp.market.view.IMarketActDetailView;
import com.elvania.crm.mvp.market.view.MarketActiveListView;
import com.elvania.crm.mvp.market.view.activity.MarketActiveCreateActivity;
import com.elvania.crm.mvp.market.view.activity.MarketActiveListActivity;
import com.elvania.crm.task.FunctionUpgradeTask;
import com.elvania.crm.util.AmountUtil;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.filter.FilterUtil;
import com.elvania.crm.widget.guide.XCommonGuideView;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MarketActiveListPresenter {
    /**
     * Guide overlay created only by showGuide; every later guide step reconfigures this same
     * instance and advances it with showNextView, so the steps depend on showGuide having run
     * first.
     */
    XCommonGuideView xCommonGuideView;
    /**
     * Activity saved by showGuideView; showGuide and every guide step take its center layout as
     * the target view, so it must be set before the guide starts.
     */
    MarketActiveListActivity mActivity;
    /** 详情界面View **/
    private IMarketActDetailView mDetailView;
    private MarketActiveListView mMarketActiveListView;
    private MarketActiveListModelImpl mMarketModel;
    private IMarketApproveModel mMarketApproveModel;
    private boolean isFirstLogin = true;

    public MarketActiveListPresenter(MarketActiveListView marketActiveListView) {
        this.mMarketActiveListView = marketActiveListView;
        mMarketModel = new MarketActiveListModelImpl(this);
        mMarketApproveModel = new MarketApproveModelImpl();
    }

    public void setDetailView(IMarketActDetailView view) {
        this.mDetailView = view;
    }

    /**
     * Marks the view as loading, then requests one page built from the state, sort, page, owner
     * ids, name and filters. The callback shows the empty state when the result, its item list or
     * its size is null or zero, and otherwise hands the whole page to setLoadData. Building the
     * map may rewrite labels inside the passed filter list.
     */
    public void loadData(int selectState, String currentSortType, int currentSortDesc, int currentPage, List<FilterItem> filterItems,
            String queryOwnerIds, String orname) {
        mMarketActiveListView.loading();
        Map<String, String> mParamsMap = fixedParamsMap(selectState, currentSortType, currentSortDesc, currentPage, filterItems, queryOwnerIds,
                orname);
        mMarketModel.loadData(new onLoadCompleteListener<MarketActListInfo.DataBean>() {

            @Override
            public void loadComplete(MarketActListInfo.DataBean data) {
                if (data == null || data.getItems() == null || data.getItems().size() == 0) {
                    mMarketActiveListView.loadNotData();
                } else {
                    mMarketActiveListView.setLoadData(data);
                }
            }

        }, mParamsMap);

    }

    /**
     * Always puts orderBy, desc, curpage and search, with the ints as decimal text, so desc 1 and
     * page 2 become "1" and "2". queryOwnerIds and name are added only when non-empty, and filters
     * only when the list has at least one element.
     */
    private Map<String, String> fixedParamsMap(int selectState, String currentSortType, int currentSortDesc, int currentPage, List<FilterItem> filterItems,
            String queryOwnerIds, String orname) {
        Map<String, String> mParamsMap = new HashMap<>();
        mParamsMap.put("orderBy", currentSortType);
        mParamsMap.put("desc", currentSortDesc + "");
        mParamsMap.put("curpage", currentPage + "");
        mParamsMap.put("search", selectState + "");
        if (!TextUtils.isEmpty(queryOwnerIds)) {// 空字符串则不传
            mParamsMap.put("queryOwnerIds", queryOwnerIds);
        }
        if (!TextUtils.isEmpty(orname)) {// 空字符串则不传
            mParamsMap.put("name", orname);
        }

        if (filterItems != null && filterItems.size() != 0) {
            for (int x = 0; x < filterItems.size(); x++) {
                if (filterItems.get(x) == null) {
                    continue;
                }
                if (TextUtils.isEmpty(filterItems.get(x).getMappingName())) {
                    continue;
                }
                if (filterItems.get(x).getSelItemValue() == null || filterItems.get(x).getSelItemValue().size() == 0 || filterItems.get(x).getSelItemValue().get(0) == null) {
                    continue;
                }
                // Only filters of type "twoNumRow" get their label rewritten; entries that are
                // null, have no mapping name or no first selected value are skipped before the
                // label is read below.
                if (!"twoNumRow".equals(filterItems.get(x).getFtype())) {
                    continue;
                }
                // Worked labels: "100以上" becomes "100," and "50以下" becomes ",50". The new label is
                // written back into the caller's FilterItem, so the list passed to loadData is
                // changed. A rewritten label has no marker left, so a second pass keeps it as it
                // is.
                String label = filterItems.get(x).getSelItemValue().get(0).getLabel();
                if (label.contains("以上")) {
                    label = label.replace("以上", "") + ",";
                }
                if (label.contains("以下")) {
                    label = "," + label.replace("以下", "");
                }
                // 区间的开放一端用","表示
                filterItems.get(x).getSelItemValue().get(0).setLabel(label);

            }

            // All filter items, including those the loop skipped, go to FilterUtil.getFilterList
            // together with the map, and its return value is stored under "filters".
            mParamsMap.put("filters", FilterUtil.getFilterList(filterItems, mParamsMap));
        }
        return mParamsMap;
    }

    /**
     * Returns ids 0 to 3 for every user and adds id 4 only when managerPrivilege[0] is true. The
     * array must have a first element, and a null there throws when unboxed.
     */
    public List<PopModel> loadPopData(Boolean[] managerPrivilege) {
        List<PopModel> mDatas = new ArrayList<PopModel>();
        mDatas.add(new PopModel(0, "全部活动"));
        mDatas.add(new PopModel(1, "我的活动"));
        mDatas.add(new PopModel(2, "我负责的活动"));
        mDatas.add(new PopModel(3, "我参与的活动"));
        if (managerPrivilege[0]) {// 团队的管理权限
            mDatas.add(new PopModel(4, "指定人员的活动"));
        }
        return mDatas;
    }

    /**
     * Sends one delete request whose only parameter, "ids", is the marketId as given. The caller's
     * listener receives the result directly, with no dialog handling here.
     */
    public void deleteDataReq(onLoadCompleteListener<Result> listener, String marketId) {
        Map<String, String> mParamsMap = createParamsMap(marketId);
        mMarketModel.deleteDataReq(listener, mParamsMap);
    }

    private Map<String, String> createParamsMap(String marketId) {
        Map<String, String> mParamsMap = new HashMap<>();
        mParamsMap.put("ids", marketId);
        return mParamsMap;
    }

    /**
     * Starts MarketActiveCreateActivity for result with request code 10. It passes a fixed
     * "from_market_active_tag" of 1, the id as text under "market_id", the submit flag and the
     * state, and the caller's onActivityResult sees code 10 when that screen returns.
     */
    public void jumpEditPage(Activity mActitiy, long id, String state, boolean submit) {
        mActitiy.startActivityForResult(new Intent(mActitiy, MarketActiveCreateActivity.class).putExtra("from_market_active_tag", 1)
                        .putExtra("market_id", id + "").putExtra(MarketActiveCreateActivity.IS_SUBMIT, submit).putExtra("marketActState", state),
                10);
    }

    /**
     * Both dialog helpers allow unset views. showDialog affects only the list view, while
     * dismissDialog also closes the detail view's dialog once setDetailView has been called.
     */
    public void showDialog() {
        if (mMarketActiveListView != null) {
            mMarketActiveListView.showDialog();
        }

    }

    public void dismissDialog() {
        if (mMarketActiveListView != null) {
            mMarketActiveListView.dismissDialog();
        }
        if (mDetailView != null) {
            mDetailView.dismissDialog();
        }

    }

    /**
     * Requests the custom filter definitions. On success they go straight to setFilterData; on
     * failure only code 999666 starts FunctionUpgradeTask with the returned error message, and
     * other failures are ignored.
     */
    public void loadFilterData(final Context context) {
        if (isFirstLogin) {
            isFirstLogin = false;
        }
        mMarketModel.loadFilterData(new onLoadListener<List<CustomItem>>() {
            @Override
            public void loadFail(int code, String error) {
                // 功能需要升级
                if (code == 999666) {
                    new FunctionUpgradeTask(context, error).execute();
                }
            }

            @Override
            public void loadComplete(List<CustomItem> data) {
                mMarketActiveListView.setFilterData(data);
            }
        });
    }

    /**
     * 修改活动状态
     *
     * @param listener
     * @param id
     * @param state
     */
    public void modifyState(final onLoadCompleteListener<ModifyStateInfo> listener, long id, String state) {
        // The dialog is shown before the request. It is dismissed through dismissDialog, so both
        // views are covered, before the caller's listener gets the result.
        showDialog();
        Map<String, String> mParamsMap = createParamsForModify(id, state);
        mMarketModel.modifyState(new onLoadCompleteListener<ModifyStateInfo>() {
            @Override
            public void loadComplete(ModifyStateInfo data) {
                dismissDialog();
                listener.loadComplete(data);
            }
        }, mParamsMap);
    }

    /**
     * "id" carries the activity id as decimal text, and "state" carries the new state string
     * unchanged.
     */
    private Map<String, String> createParamsForModify(long id, String state) {
        Map<String, String> mParamsMap = new HashMap<>();
        mParamsMap.put("id", id + "");
        mParamsMap.put("state", state);
        return mParamsMap;
    }

    public void loadNotData() {
        mMarketActiveListView.loadNotData();
    }

    /**
     * 市场活动转移管理者
     *
     * @param marketActId
     * @param currentSelectOwnerId
     */
    public void transformManager(long marketActId, long currentSelectOwnerId) {
        // On success the list dialog closes, a toast confirms the transfer and refreshData reloads
        // the list. On failure only the list dialog closes, and no message is shown.
        Map<String, String> mParamsMap = createParamsForTransform(marketActId, currentSelectOwnerId);
        mMarketModel.transormManager(new onLoadListener<Result>() {

            @Override
            public void loadComplete(Result data) {
                mMarketActiveListView.dismissDialog();
                Utils.showToast("转移活动负责人成功");
                mMarketActiveListView.refreshData();
            }

            @Override
            public void loadFail(int code, String error) {
                mMarketActiveListView.dismissDialog();
            }
        }, mParamsMap);
    }

    /**
     * The activity id goes under "ids" and the new owner under "userId"; "join" is always "1".
     */
    private Map<String, String> createParamsForTransform(long marketActId, long currentSelectOwnerId) {
        Map<String, String> mParamsMap = new HashMap<>();
        mParamsMap.put("ids", marketActId + "");
        mParamsMap.put("userId", currentSelectOwnerId + "");
        mParamsMap.put("join", "1");
        return mParamsMap;
    }

    /**
     * Fetches the approval document for an activity. Every successful reply calls jumpApproval,
     * and setDocumentData runs first only when the reply is a DocumentDetail. A failure neither
     * updates the view nor navigates.
     */
    public void loadEditDocumentInfos(Long activeId) {
        mMarketApproveModel.loadEditDocumentInfos(activeId, new onLoadListener() {
            @Override
            public void loadComplete(Object data) {
                if (data != null && data instanceof DocumentDetail) {
                    mMarketActiveListView.setDocumentData((DocumentDetail) data);
                }
                mMarketActiveListView.jumpApproval();
            }

            @Override
            public void loadFail(int code, String error) {
            }
        });
    }

    /**
     * On success the list refreshes before its dialog closes, and the success toast follows. On
     * failure the presenter's dismissDialog closes both the list and detail dialogs, and an error
     * message is shown.
     */
    public void submitModifyContractApproveDocument(Long documentId, Long processId, String cc, boolean isConfirm, Long employeeId) {
        mMarketApproveModel.submitModifyContractApproveDocument(documentId, processId, cc, isConfirm, employeeId, new onLoadListener() {
            @Override
            public void loadComplete(Object data) {
                // 更新数据
                mMarketActiveListView.refreshData();
                mMarketActiveListView.dismissDialog();
                mMarketActiveListView.showToastMsg(R.string.market_tip_modify_approval_success);
            }

            @Override
            public void loadFail(int code, String error) {
                dismissDialog();
                mMarketActiveListView.showErrorMessage(R.string.market_tip_sent_approval_fail);
            }
        });
    }

    /**
     * Submits a new approval for the activity. On success the list dialog closes and the list
     * refreshes before the toasts. Failure handling matches submitModifyContractApproveDocument.
     */
    public void submitContractApproveDocument(Long activeId, Long processId, String cc, boolean isConfirm, Long employeeId) {

        mMarketApproveModel.submitContractApproveDocument(activeId, processId, cc, isConfirm, employeeId, new onLoadListener() {

            @Override
            public void loadComplete(Object data) {
                mMarketActiveListView.dismissDialog();
                mMarketActiveListView.refreshData();
                mMarketActiveListView.showToastMsg(R.string.contract_tip_modify_approval_success);
                mMarketActiveListView.showToastMsg(R.string.market_tip_modify_approval_success);
            }

            @Override
            public void loadFail(int code, String error) {
                dismissDialog();
                mMarketActiveListView.showErrorMessage(R.string.market_tip_sent_approval_fail);
            }
        });
    }

    /**
     * Entry point for the guide; it stores the activity for the step methods before showing the
     * first page.
     */
    public void showGuideView(MarketActiveListActivity activity) {
        mActivity = activity;
        showGuide(activity);

    }

    /**
     * Shows page 0 of 6 only when AmountUtil.isGuideShow("guide_market_list") returns false. Each
     * page's next listener configures the following page, so pages advance from index 0 to 5. The
     * target view comes from mActivity, not from the parameter.
     */
    public void showGuide(MarketActiveListActivity activity) {
        boolean isGuideShow = AmountUtil.isGuideShow("guide_market_list");
        if (!isGuideShow) {
            xCommonGuideView = new XCommonGuideView(activity);
            xCommonGuideView.setCenterTipImage(R.mipmap.guide_market_1_tips, 0, RelativeLayout.CENTER_IN_PARENT);
            xCommonGuideView.setTargetView(mActivity.getCenterLayout());
            xCommonGuideView.setDirection(XCommonGuideView.Direction.CENTER);
            xCommonGuideView.setCurrentPage(6, 0);
            xCommonGuideView.setScaleType(ImageView.ScaleType.FIT_XY);
            xCommonGuideView.setGuideListener(new XCommonGuideView.GuideListener() {
                @Override
                public void onGuideNextListener() {
                    benefitsTimeGuide();

                }
            });
            xCommonGuideView.show();
        }
    }

    //2、下一步回调(效果效益时间设置)
    private void benefitsTimeGuide() {
        // Runs only from the page 0 listener, so xCommonGuideView already exists here; this and
        // each later step reuse it and switch pages with showNextView instead of show.
        xCommonGuideView.setCenterTipImage(R.mipmap.guide_market_2_tips, 0, RelativeLayout.CENTER_IN_PARENT);
        xCommonGuideView.setTargetView(mActivity.getCenterLayout());
        xCommonGuideView.setDirection(XCommonGuideView.Direction.CENTER);
        xCommonGuideView.setCurrentPage(6, 1);
        xCommonGuideView.setScaleType(ImageView.ScaleType.FIT_XY);
        xCommonGuideView.setGuideListener(new XCommonGuideView.GuideListener() {
            @Override
            public void onGuideNextListener() {
                activityRegistrationGuide();

            }
        });
        xCommonGuideView.showNextView();
    }

    //3、下一步回调(活动报名)
    private void activityRegistrationGuide() {
        xCommonGuideView.setCenterTipImage(R.mipmap.guide_market_3_tips, 0, RelativeLayout.CENTER_IN_PARENT);
        xCommonGuideView.setTargetView(mActivity.getCenterLayout());
        xCommonGuideView.setDirection(XCommonGuideView.Direction.CENTER);
        xCommonGuideView.setCurrentPage(6, 2);
        xCommonGuideView.setScaleType(ImageView.ScaleType.FIT_XY);
        xCommonGuideView.setGuideListener(new XCommonGuideView.GuideListener() {
            @Override
            public void onGuideNextListener() {
                saveApprovalGuide();

            }
        });
        xCommonGuideView.showNextView();
    }

    //4、下一步回调(保存审批)
    private void saveApprovalGuide() {
        xCommonGuideView.setCenterTipImage(R.mipmap.guide_market_4_tips, 0, RelativeLayout.CENTER_IN_PARENT);
        xCommonGuideView.setTargetView(mActivity.getCenterLayout());
        xCommonGuideView.setDirection(XCommonGuideView.Direction.CENTER);
        xCommonGuideView.setCurrentPage(6, 3);
        xCommonGuideView.setScaleType(ImageView.ScaleType.FIT_XY);
        xCommonGuideView.setGuideListener(new XCommonGuideView.GuideListener() {
            @Override
            public void onGuideNextListener() {
                relatedInformationGuide();

            }
        });
        xCommonGuideView.showNextView();
    }

    //5、下一步回调(相关信息)
    private void relatedInformationGuide() {
        xCommonGuideView.setCenterTipImage(R.mipmap.guide_market_5_tips, 0, RelativeLayout.CENTER_IN_PARENT);
        xCommonGuideView.setTargetView(mActivity.getCenterLayout());
        xCommonGuideView.setDirection(XCommonGuideView.Direction.CENTER);
        xCommonGuideView.setCurrentPage(6, 4);
        xCommonGuideView.setScaleType(ImageView.ScaleType.FIT_XY);
        xCommonGuideView.setGuideListener(new XCommonGuideView.GuideListener() {
            @Override
            public void onGuideNextListener() {
                activitiesConversionGuide();

            }
        });
        xCommonGuideView.showNextView();
    }

    //6、下一步回调(活动转化)
    private void activitiesConversionGuide() {
        // Last page, index 5 of 6; it registers no listener of its own, so no step method is
        // chained from here.
        xCommonGuideView.setCenterTipImage(R.mipmap.guide_market_6_tips, 0, RelativeLayout.CENTER_IN_PARENT);
        xCommonGuideView.setTargetView(mActivity.getCenterLayout());
        xCommonGuideView.setDirection(XCommonGuideView.Direction.CENTER);
        xCommonGuideView.setCurrentPage(6, 5);
        xCommonGuideView.setScaleType(ImageView.ScaleType.FIT_XY);
        xCommonGuideView.showNextView();
    }

}
