/*
 * Maps one mail folder row of the ORMLite table mail_box, read and written through
 * MailBoxsDaoImpl, with the folder's name, tag name, unread count and system-folder flag. Its id
 * is a String, while folderId in MailItem and MailUnreadCount is a Long. Comparing them therefore
 * needs a conversion such as Long.parseLong, which throws on non-numeric text.
 */
package com.elvania.crm.data.model.mail;

import com.elvania.crm.data.model.DbEntity;
import com.elvania.crm.storage.dao.mail.MailBoxsDaoImpl;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A mail folder of a user, with its unread count.
 */
@DatabaseTable(tableName = "mail_box", daoClass = MailBoxsDaoImpl.class)
public class MailBox extends DbEntity {

    private static final long serialVersionUID = 1L;

    @DatabaseField
    private String id;

    @DatabaseField
    private Long userId;

    @DatabaseField
    private boolean systemFolder;

    @DatabaseField
    private String folderName;

    /**
     * Primitive int, so a folder saved without a count holds 0. Nothing here ties it to the
     * MailUnreadCount rows, so the two can differ.
     */
    @DatabaseField
    private int unreadCount;

    @DatabaseField
    private String tagName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public boolean isSystemFolder() {
        return systemFolder;
    }

    public void setSystemFolder(boolean systemFolder) {
        this.systemFolder = systemFolder;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

}
