/*
 * Maps one row of the ORMLite table mail_contact_box, read and written through ContactboxDaoImpl.
 * The only column declared here is userId, which ties the group to a user.
 */
package com.elvania.crm.data.model.mail;

import com.elvania.crm.data.model.DbEntity;
import com.elvania.crm.storage.dao.mail.ContactboxDaoImpl;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A group of mail contacts of a user.
 */
@DatabaseTable(tableName = "mail_contact_box", daoClass = ContactboxDaoImpl.class)
public class ContactBox extends DbEntity {

    private static final long serialVersionUID = 1L;

    @DatabaseField
    private Long userId;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

}
