package com.elvania.crm.data.model.mail;

import java.util.List;

/**
 * Wrapper holding the contactboxes list; the list may be null if never set.
 */
public class ContactBoxInfo {

    private List<ContactBox> contactboxes;

    public List<ContactBox> getContactboxes() {
        return contactboxes;
    }

    public void setContactboxes(List<ContactBox> contactboxes) {
        this.contactboxes = contactboxes;
    }
}
