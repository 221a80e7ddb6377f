/*
 * Single-method callback telling a listener that the home page menu should be shown.
 */
package com.elvania.crm.listener.customer;

public interface IHomePageMenuListener {
    void onMenuShouldShow();

}
