/*
 * Keeps the local copy of the mail list in one table and answers the list screens from it. Each
 * query is scoped to the current dbId and, for lists, to one user. All list reads go through one
 * private query step that sorts newest first and turns any SQL failure into an empty list, so
 * callers never get a null list. Writes either replace a whole row found by the mail's dataId or
 * change a single column on every row with that dataId. Plain folder rows and rows cached for a
 * customer or contact are kept apart by whether custId or contactId is set.
 */
package com.elvania.crm.storage.dao.mail;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.elvania.crm.data.model.mail.MailItem;
import com.elvania.crm.storage.dao.DbBaseDaoImpl;
import com.elvania.crm.util.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * DAO for the cached mail list: mails of a user by folder, tag, red flag, customer or contact,
 * always within the current dbId.
 */
public class MailItemDaoImpl extends DbBaseDaoImpl<MailItem, Long> {

    /**
     * The connection source comes from the caller; a SQLException from setup reaches the caller
     * unchanged.
     */
    public MailItemDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, MailItem.class);
    }

    private List<MailItem> query(QueryBuilder<MailItem, Long> builder) {
        try {
            // false means descending, so the newest sentDateTime comes first.
            builder.orderBy("sentDateTime", false);
            return builder.query();
        } catch (SQLException e) {
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
        // An empty list rather than null on failure, so callers can iterate without a check.
        return new ArrayList<MailItem>();
    }

    /**
     * The mails of a folder (not those cached for a customer or contact), newest first.
     */
    public List<MailItem> getAllData(Long userId, Long folderId) {
        QueryBuilder<MailItem, Long> builder = queryBuilder();
        try {
            // Rows with a custId or contactId are excluded, so customer and contact copies of a
            // mail don't appear in the folder list.
            builder.where().eq("dbId", getDbId()).and().eq("userId", userId).and().eq("folderId", folderId)
                    .and().isNull("custId").and().isNull("contactId");
        } catch (SQLException e) {
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
        return query(builder);
    }

    public List<MailItem> getRedFlagData(Long userId) {
        QueryBuilder<MailItem, Long> builder = queryBuilder();
        try {
            // Red-flag and tag lists filter neither on folder nor on custId/contactId, so they can
            // include rows cached for customers or contacts.
            builder.where().eq("dbId", getDbId()).and().eq("userId", userId).and().eq("isRedFlag", true);
        } catch (SQLException e) {
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
        return query(builder);
    }

    public List<MailItem> getTagsData(Long userId, Long tagId) {
        QueryBuilder<MailItem, Long> builder = queryBuilder();
        try {
            builder.where().eq("dbId", getDbId()).and().eq("userId", userId).and().eq("tagId", tagId);
        } catch (SQLException e) {
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
        return query(builder);
    }

    /**
     * The mails cached for a customer (isCustomer) or a contact.
     */
    public List<MailItem> getContactsData(Long userId, String itemId, boolean isCustomer) {
        QueryBuilder<MailItem, Long> builder = queryBuilder();
        try {
            // The flag picks the column: a customer id is matched on custId, any other id on
            // contactId.
            builder.where().eq("dbId", getDbId()).and().eq("userId", userId).and()
                    .eq(isCustomer ? "custId" : "contactId", itemId);
        } catch (SQLException e) {
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
        return query(builder);
    }

    public MailItem getDataByDataId(Long dataId) {
        try {
            // Not limited to a user: the first row found within dbId is returned, or null if there
            // is none or the query fails.
            return queryBuilder().where().eq("dbId", getDbId()).and().eq("dataId", dataId).queryForFirst();
        } catch (SQLException e) {
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
        return null;
    }

    /**
     * How many of the given mails (dataIds joined by commas) are cached already.
     */
    public int getLocalCount(String dataIds) {
        List<Long> ids = new ArrayList<Long>();
        // Blank pieces are skipped, so "12, ,34," gives the ids 12 and 34. A piece that is not a
        // number throws NumberFormatException to the caller, since only SQLException is caught
        // below.
        for (String id : dataIds.split(",")) {
            if (id.trim().length() > 0) {
                ids.add(Long.valueOf(id.trim()));
            }
        }
        // When there is nothing to look for, 0 is returned without touching the database.
        if (ids.isEmpty()) {
            return 0;
        }
        try {
            // Counts rows, not distinct mails, so a mail cached for two users counts twice; the
            // long count is cast to int.
            return (int) queryBuilder().setCountOf(true).where().eq("dbId", getDbId()).and().in("dataId", ids).countOf();
        } catch (SQLException e) {
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
        return 0;
    }

    /**
     * Saves the mail, replacing the cached row of the same mail (dataId) of the same user.
     */
    public void saveOrUpdate(MailItem item) {
        try {
            // The lookup uses the current dbId, the user and the dataId, so the same mail of
            // another user gets a separate row.
            MailItem old = queryBuilder().where().eq("dbId", getDbId()).and().eq("userId", item.getUserId()).and()
                    .eq("dataId", item.getDataId()).queryForFirst();
            if (old != null) {
                // Taking over the old row's local key and dbId makes update() write over that row
                // instead of adding a new one.
                item.setLocPkId(old.getLocPkId());
                item.setDbId(old.getDbId());
                update(item);
            } else {
                saveData(item);
            }
        } catch (SQLException e) {
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
    }

    /**
     * Writes the mail over every cached row of the same mail (dataId).
     */
    public void updateItem(MailItem item) {
        try {
            // Every row with this dataId in the dbId is overwritten, whatever its user.
            List<MailItem> rows = queryBuilder().where().eq("dbId", getDbId()).and().eq("dataId", item.getDataId()).query();
            for (MailItem row : rows) {
                item.setLocPkId(row.getLocPkId());
                item.setDbId(row.getDbId());
                // The same item object is reused for each row and given that row's key, dbId and
                // user, so each row keeps its owner; afterwards the item holds the last row's
                // values.
                item.setUserId(row.getUserId());
                update(item);
            }
        } catch (SQLException e) {
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
    }

    /**
     * Changes one column on all rows with this dataId within dbId, for every user; on failure the
     * error is only logged and the rows stay as they were.
     */
    private void updateColumn(Long dataId, String column, Object value) {
        try {
            UpdateBuilder<MailItem, Long> builder = updateBuilder();
            builder.updateColumnValue(column, value);
            builder.where().eq("dbId", getDbId()).and().eq("dataId", dataId);
            builder.update();
        } catch (SQLException e) {
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
    }

    public void updateFlagStatus(String flag, Long dataId) {
        updateColumn(dataId, "flag", flag);
    }

    public void updateFolderId(Long dataId, Long folderId) {
        updateColumn(dataId, "folderId", folderId);
    }

    public void updateReadStatus(boolean isRead, Long dataId) {
        updateColumn(dataId, "read", isRead);
    }

    /**
     * The mail was opened and its receipt answered: read, no receipt asked any more.
     */
    public void updateReadAndNeedReceiptStatus(Long dataId) {
        // Two separate updates: if the second one fails, the mail stays marked as read with its
        // receipt flag still set.
        updateColumn(dataId, "read", true);
        updateColumn(dataId, "needReceipt", false);
    }

    public int deleteByDataId(Long dataId) {
        try {
            DeleteBuilder<MailItem, Long> builder = deleteBuilder();
            builder.where().eq("dbId", getDbId()).and().eq("dataId", dataId);
            // Returns the number of rows removed, or 0 when none matched or the delete failed.
            return builder.delete();
        } catch (SQLException e) {
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
        return 0;
    }

    /**
     * Drops the cached mails of a folder before a refresh: the customer or contact mails
     * (isContactMail) or the plain folder mails.
     */
    public int delete(Long userId, Long folderId, boolean isContactMail) {
        try {
            DeleteBuilder<MailItem, Long> builder = deleteBuilder();
            Where<MailItem, Long> where = builder.where();
            where.eq("dbId", getDbId()).and().eq("userId", userId).and().eq("folderId", folderId);
            if (isContactMail) {
                where.and(where, where.or(where.isNotNull("custId"), where.isNotNull("contactId")));
            } else {
                where.and().isNull("custId").and().isNull("contactId");
            }
            // Returns the number of rows deleted, or 0 when the delete failed.
            return builder.delete();
        } catch (SQLException e) {
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
        return 0;
    }
}
