/*
 * Backs the market activity detail screen. It loads the activity and its share text, transfers the
 * owner, deletes through a list presenter, and runs the approval check and submission calls. Each
 * result reaches IMarketActDetailView through listener callbacks. Most requests are added to
 * mCompositeSubscription, so addCompositeSubscription must be called before them. Only deleteAct
 * closes the screen; the other results update the view in place.
 */
package com.elvania.crm.mvp.market.presenter;

import android.content.Context;

import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.approval.DocumentDetail;
import com.elvania.crm.mvp.market.bean.IsApprovalInfo;
import com.elvania.crm.mvp.market.bean.MarketActDetailInfo;
import com.elvania.crm.mvp.market.callback.onLoadCompleteListener;
import com.elvania.crm.mvp.market.callback.onLoadListener;
import com.elvania.crm.mvp.market.model.IMarketActDetailModel;
import com.elvania.crm.mvp.market.model.IMarketApproveModel;
import com.elvania.crm.mvp.market.model.impl.MarketActDetailModelImpl;
import com.elvania.crm.mvp.market.model.impl.MarketApproveModelImpl;
import com.elvania.crm.mvp.market.view.IMarketActDetailView;
import com.elvania.crm.mvp.market.view.activity.MarketActiveDetailActivity;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import java.util.HashMap;
import java.util.Map;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class MarketActDetailPresenter extends BasePresenterImpl {
    private IMarketActDetailView mDetailView;
    private Context mContext;

    private IMarketActDetailModel mDetailModel;
    private MarketActiveListPresenter marketActiveListPresenter;
    private IMarketApproveModel mMarketApproveModel;

    /**
     * The list presenter is built with a null view and is used only for its delete request in
     * deleteAct.
     */
    public MarketActDetailPresenter(IMarketActDetailView mView) {
        this.mDetailView = mView;
        mContext = mDetailView.getContext();
        mDetailModel = new MarketActDetailModelImpl(this);
        marketActiveListPresenter = new MarketActiveListPresenter(null);
        mMarketApproveModel = new MarketApproveModelImpl();
    }

    /**
     * The result goes to setLoadData as it is, without the null check that the create presenter
     * applies.
     */
    public void loadMarketDetailData(String marketActId) {
        Map<String, String> mParamsMap = createParams(marketActId);
        Subscription subscription = mDetailModel.loadMakretDetailData(new onLoadCompleteListener<MarketActDetailInfo>() {
            @Override
            public void loadComplete(MarketActDetailInfo data) {
                mDetailView.setLoadData(data);
            }
        }, mParamsMap);
        mCompositeSubscription.add(subscription);
    }

    private Map<String, String> createParams(String marketActId) {
        Map<String, String> mParamsMap = new HashMap<>();
        mParamsMap.put("id", marketActId);
        return mParamsMap;
    }

    /**
     * The id is sent as a decimal string under activityId, and the response string goes straight
     * to setShareToFriendData.
     */
    public void handleShareToFriendReq(long marketActId) {
        Map<String, String> mParamsMap = createShareToFriend(marketActId);
        Subscription subscription = mDetailModel.handleShareToFriendReq(new onLoadCompleteListener<String>() {
            @Override
            public void loadComplete(String data) {
                mDetailView.setShareToFriendData(data);
            }
        }, mParamsMap);
        mCompositeSubscription.add(subscription);
    }

    private Map<String, String> createShareToFriend(long marketActId) {
        Map<String, String> mParamsMap = new HashMap<>();
        mParamsMap.put("activityId", marketActId + "");
        return mParamsMap;
    }

    public void dismissDialog() {
        mDetailView.dismissDialog();
    }

    /**
     * Moves the activity to the selected owner. On success the view refreshes with the id passed
     * in here, not one read from the response. On failure only the dialog closes.
     */
    public void transformManager(final long marketActId, final long currentSelectOwnerId) {

        Map<String, String> mParamsMap = createParamsForTransform(marketActId, currentSelectOwnerId);
        mDetailModel.transormManager(new onLoadListener<Result>() {
            @Override
            public void loadComplete(Result data) {
                mDetailView.dismissDialog();
                Utils.showToast("转移活动负责人成功");
                mDetailView.refreshOwnerId(currentSelectOwnerId);
            }

            @Override
            public void loadFail(int code, String error) {
                mDetailView.dismissDialog();
            }
        }, mParamsMap);
    }

    /**
     * ids and userId are sent as decimal strings, and join is fixed at 1.
     */
    private Map<String, String> createParamsForTransform(long marketActId, long currentSelectOwnerId) {
        Map<String, String> mParamsMap = new HashMap<>();
        mParamsMap.put("ids", marketActId + "");
        mParamsMap.put("userId", "" + currentSelectOwnerId);
        mParamsMap.put("join", "1");
        return mParamsMap;
    }

    /**
     * Finishes the activity passed in rather than going through the view, and shows the toast
     * after finish.
     */
    public void deleteAct(final MarketActiveDetailActivity activity, String marketId) {
        marketActiveListPresenter.deleteDataReq(new onLoadCompleteListener<Result>() {
            @Override
            public void loadComplete(Result data) {
                activity.finish();
                Utils.showToast("删除成功");
            }
        }, marketId);
    }

    /**
     * Only hands a DocumentDetail to the view. Unlike the create screen it does not navigate, and
     * a failure is ignored without closing any dialog.
     */
    public void loadEditDocumentInfos(Long activeId) {
        Subscription subscription = mMarketApproveModel.loadEditDocumentInfos(activeId, new onLoadListener() {
            @Override
            public void loadComplete(Object data) {
                if (data != null && data instanceof DocumentDetail) {
                    mDetailView.setDocumentData((DocumentDetail) data);
                }
            }

            @Override
            public void loadFail(int code, String error) {
            }
        });
        mCompositeSubscription.add(subscription);
    }

    /**
     * On failure the dialog closes, and requestError shows the message and puts the view into its
     * error state.
     */
    public void submitModifyContractApproveDocument(Long documentId, Long processId, String cc, boolean isConfirm, Long employeeId) {
        Subscription subscription = mMarketApproveModel.submitModifyContractApproveDocument(documentId, processId, cc, isConfirm, employeeId, new onLoadListener() {
            @Override
            public void loadComplete(Object data) {
                mDetailView.dismissDialog();
                mDetailView.showToastMsg(R.string.market_tip_modify_approval_success);
            }
            @Override
            public void loadFail(int code, String error) {
                dismissDialog();
                requestError(R.string.market_tip_sent_approval_fail);
            }
        });
        mCompositeSubscription.add(subscription);
    }

    /**
     * On success the view refreshes its state and info data; on failure it only shows a toast.
     */
    public void submitContractApproveDocument(Long activeId, Long processId, String cc, boolean isConfirm, Long employeeId) {
        Subscription subscription = mMarketApproveModel.submitContractApproveDocument(activeId, processId, cc, isConfirm, employeeId, new onLoadListener() {
            @Override
            public void loadComplete(Object data) {
                dismissDialog();
                mDetailView.showToastMsg(R.string.market_tip_modify_approval_success);
                mDetailView.refreshStateAndInfoData();
            }
            @Override
            public void loadFail(int code, String error) {
                dismissDialog();
                mDetailView.showToastMsg(R.string.market_tip_sent_approval_fail);
            }
        });
        mCompositeSubscription.add(subscription);
    }

    public void requestError(int errorMessage) {
        mDetailView.showErrorMessage(errorMessage);
        mDetailView.loadError();
    }

    /**
     * Runs the same approval check as the create presenter, but it only stores the flag and never
     * continues a save.
     */
    public void checkIsSubmitApproval() {
        Subscription subscription = mDetailModel.checkIsSubmitApproval(new onLoadListener<IsApprovalInfo>() {
            @Override
            public void loadFail(int code, String error) {
                mDetailView.dismissDialog();
            }

            @Override
            public void loadComplete(IsApprovalInfo data) {
                mDetailView.dismissDialog();
                if (data.isApprove()) {
                    mDetailView.setIsNeedApproval(true);
                } else {
                    mDetailView.setIsNeedApproval(false);
                }
            }
        });
        mCompositeSubscription.add(subscription);
    }

    @Override
    public void addCompositeSubscription(CompositeSubscription compositeSubscription) {
        mCompositeSubscription = compositeSubscription;
    }
}
