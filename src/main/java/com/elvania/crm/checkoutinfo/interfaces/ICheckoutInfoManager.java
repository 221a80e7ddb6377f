/*
 * Contract for the checkout-info network calls: device-bind lookup, code binding, code request and
 * expiry check, each answering through a listener instead of a return value.
 */
package com.elvania.crm.checkoutinfo.interfaces;

import java.util.Map;

public interface ICheckoutInfoManager {


    public void verifyEquipmentBindCode(VerifyEquipmentBindListener listener, boolean isDealBindEquipment);
    public void bindEquipmentCode(CommHttpListener<Object> listener, Map<String, String> paramsMap);
    public void getVerifyCode(CommHttpListener<Object> listener, Map<String, String> paramsMap);

    public void checklsAboutToExpire(ChecklsAboutToExpireListener listener);
}
