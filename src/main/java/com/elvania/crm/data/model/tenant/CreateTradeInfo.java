/*
 * All fields are set by the single constructor, and there are no getters or setters. Its values
 * are therefore read only by a serializer that inspects fields directly.
 */
package com.elvania.crm.data.model.tenant;

import java.io.Serializable;
import java.util.List;

/**
 * An order the tenant places (sent as the orderVOJson form field, for a quote or to create the
 * order): the company, the product, the user who orders, the kind of order (1 renew, 2 upgrade)
 * and its items.
 */
public class CreateTradeInfo implements Serializable {

    private Long companyId;

    private Long productId;

    private Long userId;

    /**
     * Primitive int; the constructor accepts any value and does not check that it is 1 or 2.
     */
    private int orderType;

    private List<TradeInfoDetail> orderItemList;

    public CreateTradeInfo(Long companyId, Long productId, Long userId, int orderType, List<TradeInfoDetail> orderItemList) {
        this.companyId = companyId;
        this.productId = productId;
        this.userId = userId;
        this.orderType = orderType;
        this.orderItemList = orderItemList;
    }
}
