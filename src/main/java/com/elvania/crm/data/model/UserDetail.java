/*
 * Maps a user's profile to the ORMLite table user_detail, with persistence going through
 * UserDetailDaoImpl and base fields inherited from DbEntity. It holds identity (userId, loginId,
 * staffNo), display data, contact details, department and position names and IM account data. Only
 * fields annotated with @DatabaseField are stored, so isAttention lives in memory only.
 */
package com.elvania.crm.data.model;

import com.elvania.crm.storage.dao.UserDetailDaoImpl;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.io.Serializable;

/**
 * The details of a user, cached locally per tenant.
 */
@DatabaseTable(tableName = "user_detail", daoClass = UserDetailDaoImpl.class)
public class UserDetail extends DbEntity {

    private static final long serialVersionUID = 1L;

    /**
     * userId is a Long, so it can be null, unlike gender; it is a plain column here and is not
     * marked as an id.
     */
    @DatabaseField
    private Long userId;
    @DatabaseField
    private String loginId;
    @DatabaseField
    private String staffNo;
    @DatabaseField
    private String displayName;
    @DatabaseField
    private String photoUrl;
    /**
     * A primitive int column, so a gender never set is stored and read as 0; what each number
     * means is not defined in this class.
     */
    @DatabaseField
    private int gender;
    @DatabaseField
    private String email;
    @DatabaseField
    private String mobile;
    @DatabaseField
    private String workTel;
    @DatabaseField
    private String homeAddress;
    @DatabaseField
    private String remark;
    @DatabaseField
    private String deptName;
    @DatabaseField
    private String posName;
    /**
     * imAccountId and imToken are written to the local table as ordinary columns, next to the rest
     * of the profile.
     */
    @DatabaseField
    private String imAccountId;
    @DatabaseField
    private String imToken;
    private String isAttention;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getLoginId() {
        return loginId;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    public String getStaffNo() {
        return staffNo;
    }

    public void setStaffNo(String staffNo) {
        this.staffNo = staffNo;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getWorkTel() {
        return workTel;
    }

    public void setWorkTel(String workTel) {
        this.workTel = workTel;
    }

    public String getHomeAddress() {
        return homeAddress;
    }

    public void setHomeAddress(String homeAddress) {
        this.homeAddress = homeAddress;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getDeptName() {
        return deptName;
    }

    public void setDeptName(String deptName) {
        this.deptName = deptName;
    }

    public String getPosName() {
        return posName;
    }

    public void setPosName(String posName) {
        this.posName = posName;
    }

    public String getImAccountId() {
        return imAccountId;
    }

    public void setImAccountId(String imAccountId) {
        this.imAccountId = imAccountId;
    }

    public String getImToken() {
        return imToken;
    }

    public void setImToken(String imToken) {
        this.imToken = imToken;
    }

    public String getIsAttention() {
        return isAttention;
    }

    public void setIsAttention(String isAttention) {
        this.isAttention = isAttention;
    }
}
