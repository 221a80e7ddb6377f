/*
 * A serializable bean holding a customer's name and telephone number as plain strings, with
 * getters and setters and no validation or formatting.
 */
package com.elvania.crm.data.model.call;

import java.io.Serializable;

/**
 * The customer a call record is about.
 */
public class CustomerInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private String tel;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

}
