/*
 * Wraps a list of MailAttachment in one Serializable object. The list is null until set, and the
 * setter keeps the given list itself rather than a copy.
 */
package com.elvania.crm.data.model.mail;

import java.io.Serializable;

/**
 * The attachments of a mail as the server lists them.
 */
public class MailAttachmentInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private java.util.List<MailAttachment> atts;

    public java.util.List<MailAttachment> getAtts() {
        return atts;
    }

    public void setAtts(java.util.List<MailAttachment> atts) {
        this.atts = atts;
    }

}
