/*
 * Gathers the to, cc and bcc recipient lists and the subject of a mail into one Serializable
 * object. Each list is null until set. Each setter stores the caller's list itself, so later
 * changes to that list show through the getter.
 */
package com.elvania.crm.data.model.mail;

import java.io.Serializable;

/**
 * The details of a mail being written or forwarded.
 */
public class EmailDetails implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The three lists are separate, so the same Recipient can appear in more than one; nothing
     * here removes duplicates.
     */
    private java.util.List<Recipient> toAddresses;

    private java.util.List<Recipient> ccAddresses;

    private java.util.List<Recipient> bccAddresses;

    private String emailSubject;

    public java.util.List<Recipient> getToAddresses() {
        return toAddresses;
    }

    public void setToAddresses(java.util.List<Recipient> toAddresses) {
        this.toAddresses = toAddresses;
    }

    public java.util.List<Recipient> getCcAddresses() {
        return ccAddresses;
    }

    public void setCcAddresses(java.util.List<Recipient> ccAddresses) {
        this.ccAddresses = ccAddresses;
    }

    public java.util.List<Recipient> getBccAddresses() {
        return bccAddresses;
    }

    public void setBccAddresses(java.util.List<Recipient> bccAddresses) {
        this.bccAddresses = bccAddresses;
    }

    public String getEmailSubject() {
        return emailSubject;
    }

    public void setEmailSubject(String emailSubject) {
        this.emailSubject = emailSubject;
    }

}
