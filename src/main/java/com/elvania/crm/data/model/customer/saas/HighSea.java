/*
 * Describes one customer pool as a serializable bean: its id, name, creator, receive settings and
 * the users who can see it. Identity rests on the string id alone through equals and hashCode.
 */
package com.elvania.crm.data.model.customer.saas;

import java.io.Serializable;
import java.util.List;

public class HighSea implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private Long createdBy;
    /**
     * receiveMaxNum and receiveDate are strings, so they must be parsed before numeric or date use
     * and may be null.
     */
    private String receiveMaxNum;
    private String receiveDate;
    /**
     * The list stays null until set, and the getter returns the stored list itself.
     */
    private List<HighSeasUsers> visibleUsers;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(Long createdBy) {
        this.createdBy = createdBy;
    }

    public String getReceiveMaxNum() {
        return receiveMaxNum;
    }

    public void setReceiveMaxNum(String receiveMaxNum) {
        this.receiveMaxNum = receiveMaxNum;
    }

    public String getReceiveDate() {
        return receiveDate;
    }

    public void setReceiveDate(String receiveDate) {
        this.receiveDate = receiveDate;
    }

    public List<HighSeasUsers> getVisibleUsers() {
        return visibleUsers;
    }

    public void setVisibleUsers(List<HighSeasUsers> visibleUsers) {
        this.visibleUsers = visibleUsers;
    }

    /**
     * Pools are the same pool when their ids are equal, so a pool built from an id alone finds
     * the loaded one in a list.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof HighSea)) {
            return false;
        }
        HighSea other = (HighSea) o;
        // Two pools whose ids are both null are equal. Ids compare as exact strings, so "7"
        // matches "7" but not " 7".
        return id == null ? other.id == null : id.equals(other.id);
    }

    @Override
    public int hashCode() {
        // Uses String.hashCode, so an id of "1" hashes to 49, and a null id gives 0, consistent
        // with equals.
        return id == null ? 0 : id.hashCode();
    }
}
