/*
 * Holds the server's answer to an order payment-status query. PayActivity compares the status
 * string against the constants below, and when the order reads as paid it passes the TenantInfo in
 * service back to its caller.
 */
package com.elvania.crm.activity.pay;

import com.elvania.crm.data.model.TenantInfo;

import java.io.Serializable;

public class OrderStatus implements Serializable {

    public static final String STATUS_NOT_PAYED = "not_payed";

    public static final String STATUS_PAYED = "payed";

    public static final String STATUS_CANCELED = "canceled";

    public static final String STATUS_CLOSED = "closed";

    public static final String STATUS_EXPIRED = "Expired";

    /**
     * Compared with equals against the constants, so case must match exactly, as in "Expired".
     */
    private String orderStatus;

    private TenantInfo service;

    public String getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(String orderStatus) {
        this.orderStatus = orderStatus;
    }

    public TenantInfo getService() {
        return service;
    }

    public void setService(TenantInfo service) {
        this.service = service;
    }
}
