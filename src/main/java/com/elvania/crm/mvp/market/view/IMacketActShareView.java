/*
 * Lets a presenter switch the share screen to QR generation or give it a GenerateQRInfo to show.
 */
package com.elvania.crm.mvp.market.view;

import com.elvania.crm.mvp.common.CommView;
import com.elvania.crm.mvp.market.bean.GenerateQRInfo;

public interface IMacketActShareView extends CommView {

    void jumpToGenerateRQ();

    void setListData(GenerateQRInfo info);
}
