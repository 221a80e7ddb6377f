/*
 * Contract for the activity detail screen: loading the detail record, requesting a share string,
 * the manager transform call and the check for a pending approval.
 */
package com.elvania.crm.mvp.market.model;

import com.elvania.crm.data.model.Result;
import com.elvania.crm.mvp.market.bean.IsApprovalInfo;
import com.elvania.crm.mvp.market.bean.MarketActDetailInfo;
import com.elvania.crm.mvp.market.callback.onLoadCompleteListener;
import com.elvania.crm.mvp.market.callback.onLoadListener;

import java.util.Map;

import rx.Subscription;

public interface IMarketActDetailModel {
	Subscription loadMakretDetailData(onLoadCompleteListener<MarketActDetailInfo> listener, Map<String, String> mParamsMap);
	Subscription handleShareToFriendReq(onLoadCompleteListener<String> listener, Map<String, String> mParamsMap);
	/**
	 * This method returns nothing, so unlike the others here the caller cannot cancel this
	 * request.
	 */
	void transormManager(onLoadListener<Result> onLoadCompleteListener, Map<String, String> mParamsMap);
	//验证当前审批是否正在审批中
	Subscription checkIsSubmitApproval(onLoadListener<IsApprovalInfo> listener);
}
