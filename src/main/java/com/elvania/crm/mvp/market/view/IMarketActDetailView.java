/*
 * Contract for a detail screen: it receives MarketActDetailInfo, a new owner id, the approval
 * flag, a DocumentDetail and a share code, and it refreshes, dismisses its dialog and shows toasts
 * and errors by resource id or text.
 */
package com.elvania.crm.mvp.market.view;

import com.elvania.crm.data.model.approval.DocumentDetail;
import com.elvania.crm.mvp.common.CommView;
import com.elvania.crm.mvp.market.bean.MarketActDetailInfo;

public interface IMarketActDetailView extends CommView {

    public void setLoadData(MarketActDetailInfo data);

    public void refreshOwnerId(long ownerId);

    public void refreshStateAndInfoData();

    public void setIsNeedApproval(boolean NeedApproval);

    public void setShareToFriendData(String sharedCode);

    public void setDocumentData(DocumentDetail data);

    public void showErrorMessage(int resourceId);

    public void dismissDialog();

    public void showErrorMessage(String errorMessage);

    public void showToastMsg(int resourceId);
}
