/*
 * Carries a price as text, so the value keeps the server's formatting. Callers that calculate with
 * it must parse it themselves.
 */
package com.elvania.crm.data.model.tenant;

import java.io.Serializable;

/**
 * The server's quote for an order, in yuan, e.g. "1200.00".
 */
public class CallPrice implements Serializable {

    private String price;

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
