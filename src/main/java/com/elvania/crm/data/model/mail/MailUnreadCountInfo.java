package com.elvania.crm.data.model.mail;

import java.util.List;

/**
 * Unread counts kept in two lists, one for folders and one for contact boxes.
 */
public class MailUnreadCountInfo {

    private List<MailUnreadCount> folders;

    private List<MailUnreadCount> contactBoxes;

    public List<MailUnreadCount> getFolders() {
        return folders;
    }

    public void setFolders(List<MailUnreadCount> folders) {
        this.folders = folders;
    }

    public List<MailUnreadCount> getContactBoxes() {
        return contactBoxes;
    }

    public void setContactBoxes(List<MailUnreadCount> contactBoxes) {
        this.contactBoxes = contactBoxes;
    }
}
