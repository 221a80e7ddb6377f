package com.elvania.crm.data.model.mail;

import java.util.List;

/**
 * Unread counts grouped into four lists: folders, contact boxes, red flag and tags.
 */
public class UnreadResult {

    private List<MailUnreadCount> folders;

    private List<MailUnreadCount> contactBoxes;

    /**
     * Holds a list of counts like the other three fields; any of them may be null.
     */
    private List<MailUnreadCount> redflag;

    private List<MailUnreadCount> tags;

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

    public List<MailUnreadCount> getRedflag() {
        return redflag;
    }

    public void setRedflag(List<MailUnreadCount> redflag) {
        this.redflag = redflag;
    }

    public List<MailUnreadCount> getTags() {
        return tags;
    }

    public void setTags(List<MailUnreadCount> tags) {
        this.tags = tags;
    }
}
