package com.elvania.crm.data.model.mail;

import java.util.ArrayList;

/**
 * Holds three separate contact lists typed as ArrayList rather than List, so setters accept only
 * ArrayList instances.
 */
public class MailContactsInfo {

    private ArrayList<MailContact> contacts;

    private ArrayList<MailContact> custContacts;

    private ArrayList<MailContact> internalContacts;

    public ArrayList<MailContact> getContacts() {
        return contacts;
    }

    public void setContacts(ArrayList<MailContact> contacts) {
        this.contacts = contacts;
    }

    public ArrayList<MailContact> getCustContacts() {
        return custContacts;
    }

    public void setCustContacts(ArrayList<MailContact> custContacts) {
        this.custContacts = custContacts;
    }

    public ArrayList<MailContact> getInternalContacts() {
        return internalContacts;
    }

    public void setInternalContacts(ArrayList<MailContact> internalContacts) {
        this.internalContacts = internalContacts;
    }
}
