/*
 * Holds one opportunity for display, with its name, customer name, finish date, sales amount and
 * stage name as Strings, a canDetail flag, and a Long id. Only id defines identity: equals and
 * hashCode ignore every other field, so two objects with the same id but different text are equal,
 * and a list or set treats them as one. The one-argument constructor builds a bare object that is
 * enough to find an equal entry with contains or indexOf.
 */
package com.elvania.crm.data.model.opportunity;

import java.io.Serializable;

/**
 * 商机: one opportunity of the lists. Two opportunities are equal when their ids are equal.
 */
public class OppoInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String custName;
    /**
     * finishDate and salesAmount are Strings, so sorting or summing them needs parsing by the
     * caller.
     */
    private String finishDate;
    private String salesAmount;
    private String stageName;
    private boolean canDetail;

    private Long id;

    public OppoInfo() {
    }

    public OppoInfo(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof OppoInfo)) {
            return false;
        }
        OppoInfo other = (OppoInfo) o;
        // Unlike MailItem, two null ids count as equal here. For example, new OppoInfo() equals
        // new OppoInfo(), and new OppoInfo(5L) equals new OppoInfo(5L).
        return id == null ? other.id == null : id.equals(other.id);
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, which agrees with equals treating all null ids as one.
        return id == null ? 0 : id.hashCode();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCustName() {
        return custName;
    }

    public void setCustName(String custName) {
        this.custName = custName;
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

    public String getStageName() {
        return stageName;
    }

    public void setStageName(String stageName) {
        this.stageName = stageName;
    }

    public boolean isCanDetail() {
        return canDetail;
    }

    public void setCanDetail(boolean canDetail) {
        this.canDetail = canDetail;
    }
}
