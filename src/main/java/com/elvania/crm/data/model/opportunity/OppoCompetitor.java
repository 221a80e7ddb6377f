/*
 * Holds one competitor record as a serializable bean: identity and audit fields (id, createdBy,
 * createdDate, updatedBy, updatedDate), ownership fields (ownerId, deptId) and contact details,
 * each reached through a plain setter and getter. No method validates, parses or derives a value.
 * Setters store the argument as given and getters return it unchanged, so the class carries data
 * between callers without enforcing any rule of its own.
 */
package com.elvania.crm.data.model.opportunity;

import java.io.Serializable;

public class OppoCompetitor implements Serializable {
	private String address;
    /**
     * Primitive long, so a creator that was never set reads back as 0, not null, and callers
     * cannot tell an absent creator from id 0.
     */
    private long createdBy;
    /**
     * Dates are kept as raw strings, and nothing here parses or checks their format.
     */
    private String createdDate;
    private long deptId;
    private String fax;
    private String fdescribe;
    /**
     * Also a primitive long, so an unset id is 0.
     */
    private long id;
    private String microblog;
    private String name;
    private long ownerId;
    private String phone;
    private String postcode;
    private String province;
    private long updatedBy;
    private String updatedDate;
    private String website;

    /**
     * Setters store the argument unchanged, including null for the String fields.
     */
    public void setAddress(String address) {
        this.address = address;
    }

    public void setCreatedBy(long createdBy) {
        this.createdBy = createdBy;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public void setDeptId(long deptId) {
        this.deptId = deptId;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public void setFdescribe(String fdescribe) {
        this.fdescribe = fdescribe;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setMicroblog(String microblog) {
        this.microblog = microblog;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setUpdatedBy(long updatedBy) {
        this.updatedBy = updatedBy;
    }

    public void setUpdatedDate(String updatedDate) {
        this.updatedDate = updatedDate;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    /**
     * Getters return the stored field directly, so unset String fields come back as null.
     */
    public String getAddress() {
        return address;
    }

    public long getCreatedBy() {
        return createdBy;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public long getDeptId() {
        return deptId;
    }

    public String getFax() {
        return fax;
    }

    public String getFdescribe() {
        return fdescribe;
    }

    public long getId() {
        return id;
    }

    public String getMicroblog() {
        return microblog;
    }

    public String getName() {
        return name;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public String getPhone() {
        return phone;
    }

    public String getPostcode() {
        return postcode;
    }

    public String getProvince() {
        return province;
    }

    public long getUpdatedBy() {
        return updatedBy;
    }

    public String getUpdatedDate() {
        return updatedDate;
    }

    public String getWebsite() {
        return website;
    }
}
