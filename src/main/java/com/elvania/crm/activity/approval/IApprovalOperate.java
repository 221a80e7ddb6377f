/*
 * Callback pair telling whether an approval Order loaded, passing it on success.
 */
package com.elvania.crm.activity.approval;

import com.elvania.crm.data.model.approval.Order;

public interface IApprovalOperate {

    void onLoadSuccess(Order order);

    void onLoadFail();
}
