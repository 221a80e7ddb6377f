/*
 * An ORMLite entity for call contacts, kept in the call_contact table and accessed through
 * CallContactDaoImpl. Each row carries the owning userId, a flag string, three phone fields
 * (compTel, phone, tel), a name, a string id, the related customer's name and id, and an
 * updatedDate. The public constants give the column names of flag, id and updatedDate, so queries
 * can name those columns without literal strings. clone returns a field-by-field copy.
 */
package com.elvania.crm.data.model.call;

import com.elvania.crm.data.model.DbEntity;
import com.elvania.crm.storage.dao.call.CallContactDaoImpl;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A contact of the call screens (a linker, customer or lead with a phone number), kept per user.
 */
@DatabaseTable(tableName = "call_contact", daoClass = CallContactDaoImpl.class)
public class CallContact extends DbEntity implements Cloneable {

    private static final long serialVersionUID = 1L;

    /**
     * These strings must match the Java field names, because ORMLite names a column after its
     * field when no columnName is given. Renaming a field breaks every query that uses these
     * constants.
     */
    public static final String FLAG = "flag";
    public static final String ID = "id";
    public static final String UPDATED_DATE = "updatedDate";

    @DatabaseField
    private Long userId;

    @DatabaseField
    private String flag;

    @DatabaseField
    private String compTel;

    @DatabaseField
    private String phone;

    @DatabaseField
    private String tel;

    @DatabaseField
    private String name;

    /**
     * Unlike most ids in this model, this id is a String, and it is not marked as the table key.
     */
    @DatabaseField
    private String id;

    @DatabaseField
    private String custName;

    @DatabaseField
    private Long custId;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public String getCompTel() {
        return compTel;
    }

    public void setCompTel(String compTel) {
        this.compTel = compTel;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCustName() {
        return custName;
    }

    public void setCustName(String custName) {
        this.custName = custName;
    }

    public Long getCustId() {
        return custId;
    }

    public void setCustId(Long custId) {
        this.custId = custId;
    }


    /**
     * This narrows Object.clone to return CallContact, which Cloneable permits. Every field is a
     * String or a Long, so the copy shares those immutable values with the original.
     */
    @Override
    public CallContact clone() throws CloneNotSupportedException {
        return (CallContact) super.clone();
    }

    @DatabaseField
    private Long updatedDate;

    public Long getUpdatedDate() {
        return updatedDate;
    }

    public void setUpdatedDate(Long updatedDate) {
        this.updatedDate = updatedDate;
    }
}
