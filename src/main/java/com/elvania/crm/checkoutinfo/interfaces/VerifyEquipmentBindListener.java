/*
 * Callback for the device-info lookup: the parsed record, or failure.
 */
package com.elvania.crm.checkoutinfo.interfaces;

import com.elvania.crm.checkoutinfo.beans.UserDeviceBean;

public interface VerifyEquipmentBindListener {
    void onSuccess(UserDeviceBean userDeviceBean);
    void onFailure();
}
