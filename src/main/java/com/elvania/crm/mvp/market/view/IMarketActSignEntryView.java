/*
 * Contract for a screen that loads, receives a CustomerBase, shows toast text and opens a sign-in
 * screen.
 */
package com.elvania.crm.mvp.market.view;

import com.elvania.crm.data.model.customer.saas.CustomerBase;
import com.elvania.crm.mvp.common.CommView;

public interface IMarketActSignEntryView extends CommView {
    void loadData();

    void showToast(String tips);

    void jumpToSignInActivity();

    void setData(CustomerBase customer);
}
