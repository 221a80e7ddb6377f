/*
 * Callback pair: expiry info on success, or failure without details.
 */
package com.elvania.crm.checkoutinfo.interfaces;

import com.elvania.crm.data.model.ChecklsExpireInfo;

public interface ChecklsAboutToExpireListener {
    void onSuccess(ChecklsExpireInfo expireInfo);
    void onFailure();
}
