/*
 * Callback pair for equipment binding: the device record, or failure.
 */
package com.elvania.crm.checkoutinfo.interfaces;

import com.elvania.crm.checkoutinfo.beans.UserDeviceBean;

public interface BindEquipmentListener {
    void onSuccess(UserDeviceBean bean);
    void onFailure();
}
