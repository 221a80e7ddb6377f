/*
 * Wraps ContractApiWrapper calls for marketing activity approval: loading the editable document
 * details and submitting either a modified or a new approval document. Each method subscribes
 * immediately, forwards the outcome to an onLoadListener and returns the Subscription so the
 * caller can cancel. No scheduler is set here, so the callbacks run on whatever threads the
 * wrapper's Observables use.
 */
package com.elvania.crm.mvp.market.model.impl;

import com.elvania.crm.data.model.approval.DocumentDetail;
import com.elvania.crm.mvp.market.callback.onLoadListener;
import com.elvania.crm.mvp.market.model.IMarketApproveModel;
import com.elvania.crm.retrofit2.apiwrapper.ContractApiWrapper;
import com.elvania.crm.util.approval.ApprovalUtils;

import java.util.HashMap;
import java.util.Map;

import rx.Subscriber;
import rx.Subscription;

public class MarketApproveModelImpl implements IMarketApproveModel {

    @Override
    public Subscription loadEditDocumentInfos(Long documentId, final onLoadListener listener) {
        // The second argument is passed as null. Errors are logged and reach the listener with
        // their message.
        Subscription subscribe = ContractApiWrapper.getInstance().getDocumentInfos(documentId, null).subscribe(new Subscriber<DocumentDetail>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                ApprovalUtils.showExceptionToast(e, false);
                listener.loadFail(0, e.getMessage());
            }

            @Override
            public void onNext(DocumentDetail documentDetail) {
                // Each emitted DocumentDetail is passed on, and completion is ignored.
                listener.loadComplete(documentDetail);
            }
        });
        return subscribe;
    }

    @Override
    public Subscription submitModifyContractApproveDocument(Long documentId, Long processId, String cc, boolean isConfirm, Long employeeId, final onLoadListener listener) {
        // Map values are of mixed types: ids as Long, isConfirm as Boolean and cc as String. A
        // null argument is stored as a null value, since HashMap allows them.
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("CONSTANT_OWNERID",employeeId);
        paramsMap.put("flowId",processId);
        paramsMap.put("isConfirm", isConfirm);
        paramsMap.put("cc", cc);
        Subscription subscribe = ContractApiWrapper.getInstance().submitModifyContractApproveDocument(documentId, paramsMap).subscribe(new Subscriber<Object>() {
            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onCompleted() {
                // Success is signalled on completion with a null result, and emitted items are
                // ignored in onNext.
                listener.loadComplete(null);
            }

            @Override
            public void onError(Throwable e) {
                // Failures report code 0 and the throwable's toString text.
                listener.loadFail(0, e.toString());
            }

            @Override
            public void onNext(Object o) {

            }
        });
        return subscribe;
    }

    @Override
    public Subscription submitContractApproveDocument(Long activeId, Long processId, String cc, boolean isConfirm, Long employeeId, final onLoadListener listener) {
        // Unlike the modify variant, the process id is passed as its own argument instead of as
        // "flowId" in the map, and the document is identified by activeId.
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("CONSTANT_OWNERID",employeeId);
        paramsMap.put("isConfirm", isConfirm);
        paramsMap.put("cc", cc);
        Subscription subscribe = ContractApiWrapper.getInstance().submitContractApproveDocument(activeId, processId, paramsMap).subscribe(new Subscriber<Object>() {
            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onCompleted() {
                listener.loadComplete(null);
            }

            @Override
            public void onError(Throwable e) {
                listener.loadFail(0, e.toString());
            }

            @Override
            public void onNext(Object o) {

            }
        });
        return subscribe;
    }
}
