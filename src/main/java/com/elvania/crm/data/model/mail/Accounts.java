/*
 * Maps one row of the ORMLite table mail_accounts, read and written through AccountsDaoImpl. Each
 * row links a user, by userId, to one email account string.
 */
package com.elvania.crm.data.model.mail;

import com.elvania.crm.data.model.DbEntity;
import com.elvania.crm.storage.dao.mail.AccountsDaoImpl;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A mail account (sending address) of a user.
 */
@DatabaseTable(tableName = "mail_accounts", daoClass = AccountsDaoImpl.class)
public class Accounts extends DbEntity {

    private static final long serialVersionUID = 1L;

    @DatabaseField
    private Long userId;

    /**
     * Both ids are boxed Long, so an unset value is stored as null.
     */
    @DatabaseField
    private Long id;

    @DatabaseField
    private String emailAccount;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEmailAccount() {
        return emailAccount;
    }

    public void setEmailAccount(String emailAccount) {
        this.emailAccount = emailAccount;
    }

}
