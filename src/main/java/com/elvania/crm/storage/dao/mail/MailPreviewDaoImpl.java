/*
 * Keeps one cached preview per mail, found by its dataId within the current dbId. The mail screens
 * use it to read the read flag and to change the folder, read and receipt flags one column at a
 * time. When the SQL step fails, lookups return null and deletes return 0, so callers get defaults
 * instead of exceptions.
 */
package com.elvania.crm.storage.dao.mail;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.elvania.crm.data.model.mail.MailPreview;
import com.elvania.crm.storage.dao.DbBaseDaoImpl;
import com.elvania.crm.util.Utils;

import java.sql.SQLException;

/**
 * DAO for the cached mail previews (one per mail, by dataId, within the current dbId).
 */
public class MailPreviewDaoImpl extends DbBaseDaoImpl<MailPreview, Long> {

    public MailPreviewDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, MailPreview.class);
    }

    public MailPreview getDataById(Long dataId) {
        try {
            // Not limited to a user; the first match is returned.
            return queryBuilder().where().eq("dbId", getDbId()).and().eq("dataId", dataId).queryForFirst();
        } catch (SQLException e) {
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
        return null;
    }

    /**
     * Whether the cached mail is read; false when it is not cached.
     */
    public boolean getReadStatus(Long dataId) {
        MailPreview preview = getDataById(dataId);
        return preview != null && preview.isRead();
    }

    /**
     * Updates every preview row with this dataId in the current dbId; a failure is only logged.
     */
    private void updateColumn(Long dataId, String column, Object value) {
        try {
            UpdateBuilder<MailPreview, Long> builder = updateBuilder();
            builder.updateColumnValue(column, value);
            builder.where().eq("dbId", getDbId()).and().eq("dataId", dataId);
            builder.update();
        } catch (SQLException e) {
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
    }

    public void updateFolderId(Long dataId, Long folderId) {
        updateColumn(dataId, "folderId", folderId);
    }

    public void updateReadStatus(boolean isRead, Long dataId) {
        updateColumn(dataId, "read", isRead);
    }

    public void updateReadAndNeedReceiptStatus(Long dataId) {
        // Done as two separate updates, in the same order as for the mail list rows.
        updateColumn(dataId, "read", true);
        updateColumn(dataId, "needReceipt", false);
    }

    public int deleteDataById(Long dataId) {
        try {
            DeleteBuilder<MailPreview, Long> builder = deleteBuilder();
            builder.where().eq("dbId", getDbId()).and().eq("dataId", dataId);
            // Returns how many rows were removed, or 0 if none matched or the delete failed.
            return builder.delete();
        } catch (SQLException e) {
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
        return 0;
    }
}
