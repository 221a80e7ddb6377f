package com.elvania.crm.data.model.mail;

import com.elvania.crm.data.model.DbEntity;
import com.elvania.crm.storage.dao.mail.MailContactsDaoImpl;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;

/**
 * A mail contact of an employee, in its first and second level groups.
 */
@DatabaseTable(tableName = "mail_contact", daoClass = MailContactsDaoImpl.class)
public class MailContact extends DbEntity {

    private static final long serialVersionUID = 1L;

    @DatabaseField
    private Long empId;

    @DatabaseField
    private Long firstGroupId;

    @DatabaseField
    private Long secondGroupId;

    @DatabaseField
    private String name;

    @DatabaseField
    private boolean checked;

    @DatabaseField
    private String mailAddress;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ArrayList<MailContact> contacts;

    @DatabaseField
    private String id;

    @DatabaseField
    private Long userId;

    public Long getEmpId() {
        return empId;
    }

    public void setEmpId(Long empId) {
        this.empId = empId;
    }

    public Long getFirstGroupId() {
        return firstGroupId;
    }

    public void setFirstGroupId(Long firstGroupId) {
        this.firstGroupId = firstGroupId;
    }

    public Long getSecondGroupId() {
        return secondGroupId;
    }

    public void setSecondGroupId(Long secondGroupId) {
        this.secondGroupId = secondGroupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getMailAddress() {
        return mailAddress;
    }

    public void setMailAddress(String mailAddress) {
        this.mailAddress = mailAddress;
    }

    public ArrayList<MailContact> getContacts() {
        return contacts;
    }

    public void setContacts(ArrayList<MailContact> contacts) {
        this.contacts = contacts;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }


    /**
     * Flips whether the contact is checked in the picker.
     */
    public void toggle() {
        checked = !checked;
    }
}
