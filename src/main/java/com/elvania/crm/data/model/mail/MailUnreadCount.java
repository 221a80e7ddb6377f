/*
 * Maps the ORMLite table mail_unread_count, read and written through MailUnreadCountDaoImpl. Each
 * row records, for one user and one folder, the unread count and whether the folder is a system
 * folder. Looking up a count therefore needs both userId and folderId.
 */
package com.elvania.crm.data.model.mail;

import com.elvania.crm.data.model.DbEntity;
import com.elvania.crm.storage.dao.mail.MailUnreadCountDaoImpl;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The unread count of one mail folder of a user.
 */
@DatabaseTable(tableName = "mail_unread_count", daoClass = MailUnreadCountDaoImpl.class)
public class MailUnreadCount extends DbEntity {

    private static final long serialVersionUID = 1L;

    @DatabaseField
    private Long userId;

    @DatabaseField
    private Long folderId;

    @DatabaseField
    private boolean systemFolder;

    /**
     * Primitive int, so a row saved without a count holds 0; nothing here stops a negative value.
     */
    @DatabaseField
    private int unreadCount;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getFolderId() {
        return folderId;
    }

    public void setFolderId(Long folderId) {
        this.folderId = folderId;
    }

    public boolean isSystemFolder() {
        return systemFolder;
    }

    public void setSystemFolder(boolean systemFolder) {
        this.systemFolder = systemFolder;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }
}
