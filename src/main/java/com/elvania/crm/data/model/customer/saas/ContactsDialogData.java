/*
 * Describes one entry offered in a contact action dialog: a data type code, the data text, display
 * names, a contact id, a phone type and a customer flag. The constructors are widening overloads,
 * each setting the same leading fields as the shorter one plus one more. Fields a constructor does
 * not take stay at null, 0 or false. With no no-argument constructor, every instance starts with a
 * data type and data.
 */
package com.elvania.crm.data.model.customer.saas;

public class ContactsDialogData {
    /**
     * The two type codes are 0 and 2; dataType is a plain int, so any other value is accepted
     * without checks.
     */
    public static final int OPTION_TYPE_CALL = 0;// 拨打电话
    public static final int OPTION_TYPE_EMAIL = 2;// 发邮件
    private int dataType;
    private String data;
    private String name;
    private String realName;
    private Long contactId;
    /**
     * Only setIsCustomer sets this; no constructor takes it, so it starts false.
     */
    private boolean isCustomer;
    private int phoneType;
    public ContactsDialogData(int dataType, String data) {
        this.dataType = dataType;
        this.data = data;
    }
    
    public ContactsDialogData(int dataType, String data, String name) {
        this.dataType = dataType;
        this.data = data;
        this.name = name;
    }

    public ContactsDialogData(int dataType, String data, String name, Long contactId) {
        this.dataType = dataType;
        this.data = data;
        this.name = name;
        this.contactId = contactId;
    }

    public ContactsDialogData(int dataType, String data, String name, Long contactId, int phoneType) {
        this.dataType = dataType;
        this.data = data;
        this.name = name;
        this.contactId = contactId;
        this.phoneType = phoneType;
    }

    /**
     * The only overload that sets realName, which otherwise stays null.
     */
    public ContactsDialogData(int dataType, String data, String name, Long contactId, int phoneType, String realName) {
        this.dataType = dataType;
        this.data = data;
        this.name = name;
        this.contactId = contactId;
        this.phoneType = phoneType;
        this.realName = realName;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public Long getContactId() {
        return contactId;
    }

    public void setContactId(Long contactId) {
        this.contactId = contactId;
    }

    public boolean isCustomer() {
        return isCustomer;
    }

    public void setIsCustomer(boolean isCustomer) {
        this.isCustomer = isCustomer;
    }

    public int getPhoneType() {
        return phoneType;
    }

    public void setPhoneType(int phoneType) {
        this.phoneType = phoneType;
    }

}
