/*
 * Bundles a MailPreview with its list of MailAttachment objects in one Serializable object. Both
 * start null, and serializing this object also serializes the MailPreview and each attachment.
 */
package com.elvania.crm.data.model.mail;

import java.io.Serializable;

/**
 * A mail preview as the server answers it.
 */
public class MailPreviewInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private java.util.List<MailAttachment> attachments;

    private MailPreview email;

    public java.util.List<MailAttachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(java.util.List<MailAttachment> attachments) {
        this.attachments = attachments;
    }

    public MailPreview getEmail() {
        return email;
    }

    public void setEmail(MailPreview email) {
        this.email = email;
    }

}
