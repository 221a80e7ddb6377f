/*
 * A serializable bean of four strings that are set and read as given, with no checks on format or
 * null.
 */
package com.elvania.crm.activity.pay;

import java.io.Serializable;

/**
 * What the pay screen charges for: the order number, the goods' name and description, and the
 * price in yuan.
 */
public class TradeInfo implements Serializable {

    private String tradeNo;

    private String tradeName;

    private String tradeDetail;

    /**
     * Held as text rather than a number, so a value such as 30.00 keeps its formatting exactly as
     * set.
     */
    private String price;

    public String getTradeNo() {
        return tradeNo;
    }

    public void setTradeNo(String tradeNo) {
        this.tradeNo = tradeNo;
    }

    public String getTradeName() {
        return tradeName;
    }

    public void setTradeName(String tradeName) {
        this.tradeName = tradeName;
    }

    public String getTradeDetail() {
        return tradeDetail;
    }

    public void setTradeDetail(String tradeDetail) {
        this.tradeDetail = tradeDetail;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
