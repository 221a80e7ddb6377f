/*
 * A serializable base for contact data. Its fields carry ORMLite @DatabaseField annotations but
 * the class has no @DatabaseTable, so the columns belong to whichever table class extends it.
 * Dates are kept as strings and are not parsed.
 */
package com.elvania.crm.data.model.customer;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * 联系人: the fields a contact has wherever it is kept; CustomerContact stores them per customer.
 */
public class Contact implements Serializable {

    private static final long serialVersionUID = 1L;

    @DatabaseField
    private String name;
    @DatabaseField
    private String title;
    @DatabaseField
    private String tel;
    @DatabaseField
    private String mobile;
    @DatabaseField
    private String createdDate;
    @DatabaseField
    private String updatedDate;

    /**
     * This is the only field marked id = true, which makes it the primary key of any table built
     * on this class. It is protected so subclasses can reach it directly. Because it is not
     * generated, it must be set before a row is created.
     */
    @DatabaseField(id = true)
    protected Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getUpdatedDate() {
        return updatedDate;
    }

    public void setUpdatedDate(String updatedDate) {
        this.updatedDate = updatedDate;
    }
}
