/*
 * Maps one cached lead row in trail_info through ORMLite, extending DbEntity and adding identity
 * by id. Because equals and hashCode look only at id, two objects with the same id but different
 * names or owners count as the same lead in sets, maps and list lookups. Tags and delete
 * permissions are kept only in memory, while every field marked @DatabaseField is stored. The
 * userId column ties a cached row to a user.
 */
package com.elvania.crm.data.model.trail;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elvania.crm.data.model.DbEntity;
import com.elvania.crm.storage.dao.Trail.TrailDaoImpl;

import com.elvania.crm.data.model.task.Tag;

import java.io.Serializable;
import java.util.List;

/**
 * 线索: one lead of the lead lists, cached locally per user. Two leads are equal when their ids
 * are equal.
 */
@DatabaseTable(tableName = "trail_info", daoClass = TrailDaoImpl.class)
public class TrailInfo extends DbEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<String> deletePermissions;

    @DatabaseField
    private Long ownerId;
    /**
     * Primitive, so a missing value reads false. Its accessors are isHighSea and setHighSea rather
     * than get/set names.
     */
    @DatabaseField
    private boolean isHighSea;
    @DatabaseField
    private String name;
    @DatabaseField
    private String compName;
    @DatabaseField
    private String compTel;
    @DatabaseField
    private String mobile;
    @DatabaseField
    private String tel;
    @DatabaseField
    private Long dept;
    @DatabaseField
    private String statusName;
    @DatabaseField
    private String visitorType;
    @DatabaseField
    private String tag;
    @DatabaseField
    private String distributeStatusVal;
    @DatabaseField
    private String lastFollowPeriodVal;
    @DatabaseField
    private String createdDate;
    @DatabaseField
    private String updatedDate;
    /**
     * Also kept only in memory, beside the tag string column above.
     */
    private List<Tag> tags;

    /**
     * An ordinary column, not the table key, and the only field that equals and hashCode use.
     */
    @DatabaseField
    private Long id;
    @DatabaseField
    private Long userId;

    public TrailInfo() {
    }

    /**
     * Builds an object that carries only the id. That is enough to compare against a full lead or
     * look one up, because equality uses nothing else.
     */
    public TrailInfo(Long id) {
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
        // instanceof also accepts subclasses, so a subclass instance with the same id compares
        // equal.
        if (!(o instanceof TrailInfo)) {
            return false;
        }
        TrailInfo other = (TrailInfo) o;
        // Two leads with null ids are equal to each other, for example two unsaved new TrailInfo()
        // objects.
        return id == null ? other.id == null : id.equals(other.id);
    }

    @Override
    public int hashCode() {
        // Matches equals: every null-id lead hashes to 0, and equal ids give equal hashes. The
        // object can serve as a HashMap key as long as its id is not changed while it is in the
        // map.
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

    public String getCompName() {
        return compName;
    }

    public void setCompName(String compName) {
        this.compName = compName;
    }

    public String getCompTel() {
        return compTel;
    }

    public void setCompTel(String compTel) {
        this.compTel = compTel;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public Long getDept() {
        return dept;
    }

    public void setDept(Long dept) {
        this.dept = dept;
    }

    public String getStatusName() {
        return statusName;
    }

    public void setStatusName(String statusName) {
        this.statusName = statusName;
    }

    public String getVisitorType() {
        return visitorType;
    }

    public void setVisitorType(String visitorType) {
        this.visitorType = visitorType;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getDistributeStatusVal() {
        return distributeStatusVal;
    }

    public void setDistributeStatusVal(String distributeStatusVal) {
        this.distributeStatusVal = distributeStatusVal;
    }

    public String getLastFollowPeriodVal() {
        return lastFollowPeriodVal;
    }

    public void setLastFollowPeriodVal(String lastFollowPeriodVal) {
        this.lastFollowPeriodVal = lastFollowPeriodVal;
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

    public List<Tag> getTags() {
        return tags;
    }

    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }

    public List<String> getDeletePermissions() {
        return deletePermissions;
    }

    public void setDeletePermissions(List<String> deletePermissions) {
        this.deletePermissions = deletePermissions;
    }
}
