/*
 * Contract for a presenter-driven list screen: it receives a MarketActListInfo.DataBean, an owner
 * id, a DocumentDetail and CustomItem filters, and it opens an approval page or an edit page by
 * id. It declares the same methods as MarketActiveListView.
 */
package com.elvania.crm.mvp.market.view;

import com.elvania.crm.data.model.approval.DocumentDetail;
import com.elvania.crm.data.model.customer.saas.CustomItem;
import com.elvania.crm.mvp.common.CommView;
import com.elvania.crm.mvp.market.bean.MarketActListInfo;

import java.util.List;

public interface ISignInH5View extends CommView {

    void loadData();

    void refreshData();

    void setLoadData(MarketActListInfo.DataBean data);

    /***
     * refresh ui operate
     */
    void refreshUI();

    void refreshOwnerId(long ownerId);

    void setDocumentData(DocumentDetail detail);

    void jumpApproval();

    void jumpEditPage(long id);

    void setFilterData(List<CustomItem> customItemList);

    void showErrorMessage(int resourceId);

    void showDialog();

    void dismissDialog();

    void showToastMsg(int resourceId);
}
