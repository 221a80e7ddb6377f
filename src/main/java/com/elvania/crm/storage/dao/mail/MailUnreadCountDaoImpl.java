/*
 * Stores the unread count of each folder per user, scoped to the current dbId, and keeps the count
 * at zero or above. Reads fall back to 0, writes create the row on first use, and a single read or
 * unread change is applied as read, adjust by one, then store.
 */
package com.elvania.crm.storage.dao.mail;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.elvania.crm.data.model.mail.MailUnreadCount;
import com.elvania.crm.storage.dao.DbBaseDaoImpl;
import com.elvania.crm.util.Utils;

import java.sql.SQLException;

/**
 * DAO for the unread counts of the mail folders, one row per user and folder (or tag, customer,
 * contact id) within the current dbId.
 */
public class MailUnreadCountDaoImpl extends DbBaseDaoImpl<MailUnreadCount, Long> {

    public MailUnreadCountDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, MailUnreadCount.class);
    }

    /**
     * Takes the first row for the user and folder; a SQLException goes to the caller, which logs
     * it.
     */
    private MailUnreadCount find(Long userId, Long folderId) throws SQLException {
        return queryBuilder().where().eq("dbId", getDbId()).and().eq("userId", userId).and().eq("folderId", folderId)
                .queryForFirst();
    }

    /**
     * The kept unread count of the folder, 0 when none is kept.
     */
    public int getUnreadCount(Long userId, Long folderId, boolean systemFolder) {
        try {
            MailUnreadCount count = find(userId, folderId);
            return count == null ? 0 : count.getUnreadCount();
        } catch (SQLException e) {
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
        return 0;
    }

    public void savaOrUpdateUnreadCount(Long userId, Long folderId, int unreadCount) {
        try {
            MailUnreadCount count = find(userId, folderId);
            if (count == null) {
                count = new MailUnreadCount();
                count.setUserId(userId);
                count.setFolderId(folderId);
                // Negative counts are stored as 0, so a kept count of 0 lowered by one stays 0.
                count.setUnreadCount(Math.max(0, unreadCount));
                saveData(count);
            } else {
                count.setUnreadCount(Math.max(0, unreadCount));
                update(count);
            }
        } catch (SQLException e) {
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
    }

    /**
     * One mail of the folder was read (isRead: one less unread) or made unread (one more).
     */
    public void saveOrUpdateOneUnreadCount(Long userId, Long folderId, boolean isRead) {
        // Read, change and store are separate steps with no lock, so two calls at once can both
        // start from the same count. Example: with a kept 3, isRead true stores 2 and isRead false
        // stores 4.
        savaOrUpdateUnreadCount(userId, folderId, getUnreadCount(userId, folderId, true) + (isRead ? -1 : 1));
    }

    public int deleteByuserId(Long userId) {
        try {
            DeleteBuilder<MailUnreadCount, Long> builder = deleteBuilder();
            builder.where().eq("dbId", getDbId()).and().eq("userId", userId);
            // Removes the rows of every folder of the user in the current dbId and returns how
            // many were removed; 0 on failure.
            return builder.delete();
        } catch (SQLException e) {
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
        return 0;
    }
}
