/*
 * Callback that hands a chosen ManageUser back to the bar's owner.
 */
package com.elvania.crm;

import com.elvania.crm.data.model.ManageUser;

public interface ICommonBar {
    void dealtResult(ManageUser user);
}
