/*
 * Wraps a list of Accounts in one Serializable object. The list is null until set, and the setter
 * keeps the caller's list itself, not a copy.
 */
package com.elvania.crm.data.model.mail;

import java.io.Serializable;

/**
 * The mail accounts of the user as the server lists them.
 */
public class AccountsInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private java.util.List<Accounts> accounts;

    public java.util.List<Accounts> getAccounts() {
        return accounts;
    }

    public void setAccounts(java.util.List<Accounts> accounts) {
        this.accounts = accounts;
    }

}
