/*
 * A serializable bean that pairs a customer (customerid, customerName) with an owner id and a pool
 * (poolid, poolName), plus name, describre and an int type. All of these go through plain
 * accessors with no validation.
 */
package com.elvania.crm.data.model.customer;

import java.io.Serializable;

public class CustomerCheckingItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * customerid, ownerId and poolid are nullable Longs, so any of them may be absent, and nothing
     * here requires them to be set together.
     */
    private Long customerid;
    private String customerName;
    private String name;
    private String describre;
    private Long ownerId;
    private Long poolid;
    private String poolName;
    /**
     * This is a primitive int, so an unset type reads as 0, and no constants here name its values.
     */
    private int type;

    public Long getCustomerid() {
        return customerid;
    }

    public void setCustomerid(Long customerid) {
        this.customerid = customerid;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescribre() {
        return describre;
    }

    public void setDescribre(String describre) {
        this.describre = describre;
    }

    public Long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
    }

    public Long getPoolid() {
        return poolid;
    }

    public void setPoolid(Long poolid) {
        this.poolid = poolid;
    }

    public String getPoolName() {
        return poolName;
    }

    public void setPoolName(String poolName) {
        this.poolName = poolName;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
