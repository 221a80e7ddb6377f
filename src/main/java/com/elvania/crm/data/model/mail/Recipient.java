/*
 * Holds one recipient as a name and a mail address string. Both are null until set, and nothing
 * here checks that the address is well formed.
 */
package com.elvania.crm.data.model.mail;

import java.io.Serializable;

/**
 * A recipient of a mail: name and address.
 */
public class Recipient implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private String mail;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

}
