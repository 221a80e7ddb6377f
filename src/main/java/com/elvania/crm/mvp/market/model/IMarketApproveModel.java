/*
 * Contract for an activity's approval documents: loading the editable document and submitting a
 * new or modified one, each with a flow id, content, submit flag and user id.
 */
package com.elvania.crm.mvp.market.model;

import com.elvania.crm.mvp.market.callback.onLoadListener;

import rx.Subscription;

public interface IMarketApproveModel {
	Subscription loadEditDocumentInfos(Long activityId, onLoadListener listener);

	Subscription submitContractApproveDocument(Long activityId, Long flowId, String content, boolean isSubmit, Long userId, onLoadListener listener);

	Subscription submitModifyContractApproveDocument(Long activityId, Long flowId, String content, boolean isSubmit, Long userId, onLoadListener listener);
}
