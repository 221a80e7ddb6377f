package com.elvania.crm.data.model.mail;

import java.util.List;

/**
 * Wrapper holding the emailFolders list; null until set.
 */
public class MailBoxInfo {

    private List<MailBox> emailFolders;

    public List<MailBox> getEmailFolders() {
        return emailFolders;
    }

    public void setEmailFolders(List<MailBox> emailFolders) {
        this.emailFolders = emailFolders;
    }
}
