/*
 * Contract for loading, saving and approval-checking a marketing activity's create or edit form;
 * methods that return a Subscription let the caller cancel the request, and the void ones do not.
 */
package com.elvania.crm.mvp.market.model;

import com.elvania.crm.mvp.market.bean.ActivityInfo;
import com.elvania.crm.mvp.market.bean.IsApprovalInfo;
import com.elvania.crm.mvp.market.callback.onLoadCompleteListener;
import com.elvania.crm.mvp.market.callback.onLoadListener;

import java.util.Map;

import rx.Subscription;

/**
 * Only checkIsSubmitApproval takes an onLoadListener, so it alone can report failure through its
 * callback.
 */
public interface IMarketActCreateModel {
	//获取数据
	void requestData(onLoadCompleteListener listener, Map<String, String> paramsMap, String id);
	//获取编辑数据
	Subscription requestModifyData(onLoadCompleteListener listener, Long actId);
	//根据类型，查询新增保存或编辑保存的结果
	void savaDatatoServer(onLoadCompleteListener<ActivityInfo> listener, Map<String, String> mParamsMap, String id);
	//保存编辑接口数据
	Subscription savaModifyatatoServer(onLoadCompleteListener<ActivityInfo> listener, Map<String, String> mParamsMap, String userId);
	//验证当前审批是否正在审批中
	Subscription checkIsSubmitApproval(onLoadListener<IsApprovalInfo> listener);
}
