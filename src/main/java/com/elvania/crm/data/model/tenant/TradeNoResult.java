/*
 * Holds the order number and the price as strings exactly as received. Both are null until set,
 * and nothing here parses or checks them.
 */
package com.elvania.crm.data.model.tenant;

import java.io.Serializable;

/**
 * An order created on the server: its number and the price to pay for it, in yuan.
 */
public class TradeNoResult implements Serializable {

    private String orderNo;

    private String price;

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
