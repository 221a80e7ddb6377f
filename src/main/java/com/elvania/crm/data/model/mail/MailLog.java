/*
 * Pairs a mail address with an openedDate value in one Serializable object. openedDate is a boxed
 * Long, so it is null when not set.
 */
package com.elvania.crm.data.model.mail;

import java.io.Serializable;

/**
 * A log line of a mail (opened, forwarded...).
 */
public class MailLog implements Serializable {

    private static final long serialVersionUID = 1L;

    private String mailAddress;

    private Long openedDate;

    public String getMailAddress() {
        return mailAddress;
    }

    public void setMailAddress(String mailAddress) {
        this.mailAddress = mailAddress;
    }

    public Long getOpenedDate() {
        return openedDate;
    }

    public void setOpenedDate(Long openedDate) {
        this.openedDate = openedDate;
    }

}
