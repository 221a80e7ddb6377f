package com.elvania.crm.data.model.mail;

import java.util.List;

/**
 * Combines folders, tags and unread counts; each field stays null until set.
 */
public class MailUnreadAndFoldersInfo {

    private List<MailBox> emailFolders;

    /**
     * Tags use the same MailBox type as folders.
     */
    private List<MailBox> emailTags;

    private UnreadResult unreadResult;

    public List<MailBox> getEmailFolders() {
        return emailFolders;
    }

    public void setEmailFolders(List<MailBox> emailFolders) {
        this.emailFolders = emailFolders;
    }

    public List<MailBox> getEmailTags() {
        return emailTags;
    }

    public void setEmailTags(List<MailBox> emailTags) {
        this.emailTags = emailTags;
    }

    public UnreadResult getUnreadResult() {
        return unreadResult;
    }

    public void setUnreadResult(UnreadResult unreadResult) {
        this.unreadResult = unreadResult;
    }
}
