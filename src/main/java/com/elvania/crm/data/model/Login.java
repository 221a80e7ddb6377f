/*
 * Models a signed-in account as an ORMLite row in the "login" table, plus extra state that lives
 * only on the object. The @DatabaseField members are the columns. isChargeUser, isExpired,
 * services, isExperience and isRegister have no annotation, so they exist only in memory and in
 * Java serialization. getAreaCode and getPhoneNumber both work from userName, splitting an
 * optional Hong Kong or mainland China dialing prefix from the local number. equals and hashCode
 * use one shared set of fields, and that set includes the tenant list in services.
 */
package com.elvania.crm.data.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elvania.crm.storage.dao.LoginDaoImpl;
import com.elvania.crm.util.StringUtils;

import java.io.Serializable;
import java.util.List;

/**
 * daoClass makes ORMLite build LoginDaoImpl as this table's DAO, so queries and writes on login
 * rows go through that class.
 */
@DatabaseTable(daoClass = LoginDaoImpl.class, tableName = "login")
public class Login extends DbEntity implements Serializable {
    /**
     * A fixed serial id keeps Login objects serialized earlier readable after the class changes.
     * Changing this value makes them fail to deserialize.
     */
    private static final long serialVersionUID = 2723219822604684637L;
    /**
     * NORMAL and EXPERIENCE are plain int values 0 and 1. No member of this class reads them.
     */
    public static final int NORMAL = 0;
    public static final int EXPERIENCE = 1;

    @DatabaseField
    private String code;
    @DatabaseField
    private String password;
    @DatabaseField
    private Long userId;
    @DatabaseField
    private String userName;
    @DatabaseField
    private String displayName;
    @DatabaseField
    private Long updateTime;
    @DatabaseField
    private int tmpUser;
    @DatabaseField
    private String isActivated;
    @DatabaseField
    private int charge;
    @DatabaseField
    private long dbUserId;//默认租户id
    private String isChargeUser;
    /** 是否已过期(-1表示保持原状态，0表示未过期，1表示过期) **/
    private int isExpired;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Returns Hong Kong (+852) only when userName is non-empty, passes StringUtils.checkMobile,
     * and starts with "852" or "+852". Every other case, including a null userName, falls back to
     * mainland China (+86). For example, "+85291234567" gives +852 if checkMobile accepts it,
     * while "13800000000" gives +86.
     */
    public PhoneAreaCode getAreaCode() {
        return StringUtils.hasLength(userName) && StringUtils.checkMobile(userName) && (userName.startsWith("852")
                || userName.startsWith("+852")) ?
                new PhoneAreaCode("香港", "+852") :
                new PhoneAreaCode("中国", "+86");
    }

    /**
     * Strips the first matching dialing prefix, testing "852", "+852", "86" and "+86" in that
     * order, and returns the rest. A mobile userName with none of these prefixes comes back whole,
     * and a null, empty or non-mobile userName yields "". For example, "+8613800000000" fails the
     * first three tests, matches "+86" and returns "13800000000".
     */
    public String getPhoneNumber() {
        return StringUtils.hasLength(userName) && StringUtils.checkMobile(userName) ?
                (userName.startsWith("852") ? userName.substring("852".length(), userName.length()) :
                        (userName.startsWith("+852") ? userName.substring("+852".length(), userName.length()) :
                                (userName.startsWith("86") ? userName.substring("86".length(), userName.length()) :
                                        (userName.startsWith("+86") ? userName.substring("+86".length(), userName.length
                                                        ()) : userName)))) : "";
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public List<Tenant> getServices() {
        return services;
    }

    public void setServices(List<Tenant> services) {
        this.services = services;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Long updateTime) {
        this.updateTime = updateTime;
    }

    public int getTmpUser() {
        return tmpUser;
    }

    public void setTmpUser(int tmpUser) {
        this.tmpUser = tmpUser;
    }

    public String getIsActivated() {
        return isActivated;
    }

    public void setIsActivated(String isActivated) {
        this.isActivated = isActivated;
    }

    public int getCharge() {
        return charge;
    }

    public void setCharge(int charge) {
        this.charge = charge;
    }

    public long getDbUserId() {
        return dbUserId;
    }

    public void setDbUserId(long dbUserId) {
        this.dbUserId = dbUserId;
    }

    /**
     * Tenants tied to this login, held only in memory. equals compares them element by element, in
     * order, through List.equals and Tenant.equals.
     */
    private List<Tenant> services;

    /**
     * isExperience and isRegister are in-memory flags that take part in equals and hashCode but
     * are not stored as columns.
     */
    private boolean isExperience;
    private boolean isRegister;


    public boolean isExperience() {
        return isExperience;
    }

    public void setExperience(boolean experience) {
        isExperience = experience;
    }

    public boolean isRegister() {
        return isRegister;
    }

    public void setRegister(boolean register) {
        isRegister = register;
    }

    public String getIsChargeUser() {
        return isChargeUser;
    }

    public int getIsExpired() {
        return isExpired;
    }

    public void setIsExpired(int isExpired) {
        this.isExpired = isExpired;
    }

    public void setIsChargeUser(String isChargeUser) {
        this.isChargeUser = isChargeUser;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Login login = (Login) o;

        if (tmpUser != login.tmpUser) return false;
        if (charge != login.charge) return false;
        if (dbUserId != login.dbUserId) return false;
        if (isExperience != login.isExperience) return false;
        if (isRegister != login.isRegister) return false;
        if (code != null ? !code.equals(login.code) : login.code != null) return false;
        if (password != null ? !password.equals(login.password) : login.password != null) return false;
        if (userId != null ? !userId.equals(login.userId) : login.userId != null) return false;
        if (userName != null ? !userName.equals(login.userName) : login.userName != null) return false;
        if (displayName != null ? !displayName.equals(login.displayName) : login.displayName != null) return false;
        if (updateTime != null ? !updateTime.equals(login.updateTime) : login.updateTime != null) return false;
        if (isActivated != null ? !isActivated.equals(login.isActivated) : login.isActivated != null) return false;
        return services != null ? services.equals(login.services) : login.services == null;

    }

    @Override
    public int hashCode() {
        int result = code != null ? code.hashCode() : 0;
        result = 31 * result + (password != null ? password.hashCode() : 0);
        result = 31 * result + (userId != null ? userId.hashCode() : 0);
        result = 31 * result + (userName != null ? userName.hashCode() : 0);
        result = 31 * result + (displayName != null ? displayName.hashCode() : 0);
        result = 31 * result + (updateTime != null ? updateTime.hashCode() : 0);
        result = 31 * result + tmpUser;
        result = 31 * result + (isActivated != null ? isActivated.hashCode() : 0);
        result = 31 * result + charge;
        // Folds the 64-bit dbUserId into an int by XORing its high and low 32 bits, which gives
        // the same value as Long.hashCode.
        result = 31 * result + (int) (dbUserId ^ (dbUserId >>> 32));
        result = 31 * result + (services != null ? services.hashCode() : 0);
        result = 31 * result + (isExperience ? 1 : 0);
        result = 31 * result + (isRegister ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Login{" +
                "code='" + code + '\'' +
                ", password='" + password + '\'' +
                ", userId=" + userId +
                ", userName='" + userName + '\'' +
                ", displayName='" + displayName + '\'' +
                ", updateTime=" + updateTime +
                ", tmpUser=" + tmpUser +
                ", isActivated='" + isActivated + '\'' +
                ", charge=" + charge +
                ", dbUserId=" + dbUserId +
                ", services=" + services +
                ", isExperience=" + isExperience +
                ", isRegister=" + isRegister +
                '}';
    }
}
