/*
 * A serializable bean of a contact's name, mobile and telephone number, each a plain string with a
 * getter and setter. Unlike LeadInfo, it has no company telephone.
 */
package com.elvania.crm.data.model.call;

import java.io.Serializable;

/**
 * The contact a call record is about.
 */
public class LinkerInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String mobile;

    private String tel;

    private String name;

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
