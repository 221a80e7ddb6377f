package com.elvania.crm.data.model.customer;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elvania.crm.storage.dao.customer.CustomerContactDaoImpl;

import java.io.Serializable;

/**
 * 
 * <b>Description</b>: 客户联系人 <br>
 */
@DatabaseTable(tableName = "cust_contacts", daoClass = CustomerContactDaoImpl.class)
public class CustomerContact extends Contact implements Serializable {

    /**
     * Fixed serial id keeps previously serialized contacts readable; change it only when the
     * stored form is meant to become incompatible.
     */
    private static final long serialVersionUID = -6931081105818640980L;
    /**
     * Column is named after the field, so renaming cust_id changes the cust_contacts column name
     * and breaks existing rows.
     */
    @DatabaseField
    private Long cust_id;
    @DatabaseField
    private String customerName;
    @DatabaseField
    private Long ownerId;
    @DatabaseField
    private String email;
    @DatabaseField
    private int participantsNum;
    @DatabaseField
    private int personNum;
    @DatabaseField
    private boolean fromDetail;

    /**
     * Primitive long stores 0 when unset, so no pool value is indistinguishable from pool 0.
     */
    @DatabaseField
    private long cusPool;

    public CustomerContact() {

    }

    /**
     * Sets the inherited id directly; every other field stays at its default, so this only builds
     * a reference carrying the key.
     */
    public CustomerContact(Long id) {
        this.id = id;
    }

    /**
     * Accessor names differ from the field name; code that maps by field name sees cust_id, not
     * customerId.
     */
    public Long getCustomerId() {
        return cust_id;
    }

    public void setCustomerId(Long cusId) {
        this.cust_id = cusId;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    /**
     * 获取 ownerId 属性值
     * 
     * @return Long
     **/
    public Long getOwnerId() {
        return ownerId;
    }

    /**
     * 设置 ownerId 属性值
     */
    public void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
    }

    /**
     * 获取 email 属性值
     * 
     * @return String
     **/
    public String getEmail() {
        return email;
    }

    /**
     * 设置 email 属性值
     */
    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Getter method for property <tt>participantsNum</tt>.
     * 
     * @return property value of participantsNum
     */
    public int getParticipantsNum() {
        return participantsNum;
    }

    /**
     * Setter method for property <tt>participantsNum</tt>.
     * 
     * @param participantsNum value to be assigned to property participantsNum
     */
    public void setParticipantsNum(int participantsNum) {
        this.participantsNum = participantsNum;
    }

    /**
     * Getter method for property <tt>personNum</tt>.
     * 
     * @return property value of personNum
     */
    public int getPersonNum() {
        return personNum;
    }

    /**
     * Setter method for property <tt>personNum</tt>.
     * 
     * @param personNum value to be assigned to property personNum
     */
    public void setPersonNum(int personNum) {
        this.personNum = personNum;
    }

    public boolean isFromDetail() {
        return fromDetail;
    }

    public void setFromDetail(boolean fromDetail) {
        this.fromDetail = fromDetail;
    }

    public long getCusPool() {
        return cusPool;
    }

    public void setCusPool(long cusPool) {
        this.cusPool = cusPool;
    }
}
