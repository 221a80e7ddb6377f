/*
 * Maps one customer to the cust_customer table through ORMLite, with CustomerDaoImpl as its DAO.
 * The same object also serves as the serializable bean the lists show. Only fields marked
 * @DatabaseField are stored. The remaining fields live only in memory and read as null or 0 after
 * a row is loaded from the table. Identity rests on id alone through equals and hashCode.
 */
package com.elvania.crm.data.model.customer.saas;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elvania.crm.data.model.DbEntity;
import com.elvania.crm.storage.dao.customer.CustomerDaoImpl;

import com.elvania.crm.data.model.customer.CustomerContact;
import com.elvania.crm.data.model.task.Tag;

import java.io.Serializable;
import java.util.List;

/**
 * 客户: one row of the customer lists, cached locally per user. Two customers are equal when their
 * ids are equal, which the lists rely on to remove and merge items.
 */
@DatabaseTable(tableName = "cust_customer", daoClass = CustomerDaoImpl.class)
public class Customer extends DbEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * ownerId is boxed, so it reads null when the row has no owner value.
     */
    @DatabaseField
    private Long ownerId;
    /**
     * The field is named isHighSea, while its accessors drop the prefix and are called isHighSea()
     * and setHighSea().
     */
    @DatabaseField
    private boolean isHighSea;
    @DatabaseField
    private String name;
    @DatabaseField
    private String addr;
    @DatabaseField
    private String tel;
    @DatabaseField
    private String email;
    @DatabaseField
    private String cstName;
    /**
     * Dates are kept as strings, just as received. Nothing here parses them, so ordering by them
     * compares text, not time.
     */
    @DatabaseField
    private String createdDate;
    @DatabaseField
    private String updatedDate;
    @DatabaseField
    private String lastContactDate;
    @DatabaseField
    private String lastFollowPeriodVal;
    /**
     * distance, lat and lng are not persisted. lat and lng are boxed, so a customer without
     * coordinates reads null rather than 0.0.
     */
    private String distance;
    private Double lat;
    private Double lng;
    @DatabaseField
    private String poolId;
    @DatabaseField
    private boolean collection;
    private int num;
    private String locationAddress;
    /**
     * These lists are not persisted and stay null until set. The getters return the stored list
     * itself, so a caller's changes show up in the customer.
     */
    private List<String> deletePermissions;
    private List<Tag> tags;
    private List<CustomerContact> contacts;

    /**
     * Both id and userId are stored columns. Equality ignores userId, so the same id cached for
     * two users still compares equal.
     */
    @DatabaseField
    private Long id;
    @DatabaseField
    private Long userId;

    public Customer() {
    }

    /**
     * Builds a customer with only its id, which is enough to match a full customer through equals.
     * For example, list.remove(new Customer(5L)) removes the item whose id is 5.
     */
    public Customer(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Customer)) {
            return false;
        }
        Customer other = (Customer) o;
        // Two customers whose ids are both null count as equal to each other.
        return id == null ? other.id == null : id.equals(other.id);
    }

    @Override
    public int hashCode() {
        // Keeps hashCode consistent with equals: a null id hashes to 0, and otherwise
        // Long.hashCode is used, which gives 5 for an id of 5L.
        return id == null ? 0 : id.hashCode();
    }

    public Long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
    }

    public boolean isHighSea() {
        return isHighSea;
    }

    public void setHighSea(boolean isHighSea) {
        this.isHighSea = isHighSea;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddr() {
        return addr;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCstName() {
        return cstName;
    }

    public void setCstName(String cstName) {
        this.cstName = cstName;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getUpdatedDate() {
        return updatedDate;
    }

    public void setUpdatedDate(String updatedDate) {
        this.updatedDate = updatedDate;
    }

    public String getLastContactDate() {
        return lastContactDate;
    }

    public void setLastContactDate(String lastContactDate) {
        this.lastContactDate = lastContactDate;
    }

    public String getLastFollowPeriodVal() {
        return lastFollowPeriodVal;
    }

    public void setLastFollowPeriodVal(String lastFollowPeriodVal) {
        this.lastFollowPeriodVal = lastFollowPeriodVal;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public Double getLat() {
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Double getLng() {
        return lng;
    }

    public void setLng(Double lng) {
        this.lng = lng;
    }

    public String getPoolId() {
        return poolId;
    }

    public void setPoolId(String poolId) {
        this.poolId = poolId;
    }

    public boolean isCollection() {
        return collection;
    }

    public void setCollection(boolean collection) {
        this.collection = collection;
    }

    /**
     * num is not persisted and reads 0 after a load from the table.
     */
    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public String getLocationAddress() {
        return locationAddress;
    }

    public void setLocationAddress(String locationAddress) {
        this.locationAddress = locationAddress;
    }

    public List<String> getDeletePermissions() {
        return deletePermissions;
    }

    public void setDeletePermissions(List<String> deletePermissions) {
        this.deletePermissions = deletePermissions;
    }

    public List<Tag> getTags() {
        return tags;
    }

    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }

    public List<CustomerContact> getContacts() {
        return contacts;
    }

    public void setContacts(List<CustomerContact> contacts) {
        this.contacts = contacts;
    }
}
