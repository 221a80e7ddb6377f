/*
 * Contract for a creation form: it is filled from a CustomerBase, told whether approval is needed
 * and given a DocumentDetail, saves by an int type or submits to an approval owner id, and reports
 * errors by resource id or text.
 */
package com.elvania.crm.mvp.market.view;

import com.elvania.crm.data.model.approval.DocumentDetail;
import com.elvania.crm.data.model.customer.saas.CustomerBase;
import com.elvania.crm.mvp.common.CommView;

public interface IMarketActCreateView extends CommView {
    void setData(CustomerBase data);

    void setResult(int resultCode);

    void finish();

    void showErrorMessage(int resourceId);

    void setIsNeedApproval(boolean NeedApproval);

    void setDocumentData(DocumentDetail detail);

    void SaveByDraftOrApproval(int type);

    void summitApproval(long approvalOwnerId);

    void finishCurrentPage();

    void jumpToContractApprove();

    void overTime();

    void showToastMsg(int resourceId);

    void showErrorMessage(String errorMessage);

    void dissmissDialog();
}
