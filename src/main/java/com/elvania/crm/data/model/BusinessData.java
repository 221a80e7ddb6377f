/*
 * Plain serializable holder for one business record, read and written only through its getters and
 * setters. The customer id and name each have two fields, cust_id/custId and
 * custName/customerName, which are never kept in sync, so readers have to check whichever one
 * their source fills.
 */
package com.elvania.crm.data.model;

import java.io.Serializable;

/**
 * A business record (opportunity, contract ...) offered for selection, with the customer it belongs to.
 */
public class BusinessData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The id is kept as a string; nothing here parses it as a number.
     */
    private String id;
    private String name;
    private String compName;
    /**
     * cust_id and custId are independent; setting one leaves the other untouched.
     */
    private String cust_id;
    private String custId;
    /**
     * custName and customerName likewise hold separate values.
     */
    private String custName;
    private String customerName;
    /**
     * The date and the amount are kept as strings; this class neither parses nor formats them.
     */
    private String finishDate;
    private String salesAmount;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCompName() {
        return compName;
    }

    public void setCompName(String compName) {
        this.compName = compName;
    }

    public String getCust_id() {
        return cust_id;
    }

    public void setCust_id(String cust_id) {
        this.cust_id = cust_id;
    }

    public String getCustId() {
        return custId;
    }

    public void setCustId(String custId) {
        this.custId = custId;
    }

    public String getCustName() {
        return custName;
    }

    public void setCustName(String custName) {
        this.custName = custName;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getFinishDate() {
        return finishDate;
    }

    public void setFinishDate(String finishDate) {
        this.finishDate = finishDate;
    }

    public String getSalesAmount() {
        return salesAmount;
    }

    public void setSalesAmount(String salesAmount) {
        this.salesAmount = salesAmount;
    }
}
