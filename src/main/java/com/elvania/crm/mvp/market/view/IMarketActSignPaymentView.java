/*
 * Contract for a screen that loads, receives a CustomerBase, shows toast text and redraws itself
 * when refreshUI is called.
 */
package com.elvania.crm.mvp.market.view;

import com.elvania.crm.data.model.customer.saas.CustomerBase;
import com.elvania.crm.mvp.common.CommView;

public interface IMarketActSignPaymentView extends CommView {
    void loadData();

    void setData(CustomerBase customer);

    void showUIToast(String message);

    /***
     * refresh ui operate
     */
    void refreshUI();
}
