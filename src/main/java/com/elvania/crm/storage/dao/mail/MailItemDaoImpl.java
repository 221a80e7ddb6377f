package com.elvania.crm.storage.dao.mail;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.elvania.crm.data.model.mail.MailItem;
import com.elvania.crm.storage.dao.DbBaseDaoImpl;
import com.elvania.crm.util.Utils;

import java.sql.SQLException;
import java.util.List;

/**
 * DAO for MailItem.
 */
public class MailItemDaoImpl extends DbBaseDaoImpl<MailItem, Long> {

    public MailItemDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, MailItem.class);
    }
}
