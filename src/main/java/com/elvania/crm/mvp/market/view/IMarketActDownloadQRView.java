/*
 * Contract for the QR download screen: it starts loading, then receives a GenerateQRInfo or toast
 * text.
 */
package com.elvania.crm.mvp.market.view;

import com.elvania.crm.mvp.common.CommView;
import com.elvania.crm.mvp.market.bean.GenerateQRInfo;

public interface IMarketActDownloadQRView extends CommView {
    void showToast(String message);

    void loadData();

    void setLoadData(GenerateQRInfo data);
}
