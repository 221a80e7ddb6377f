/*
 * Stores one service (tenant) the account can use, as an ORMLite row in the "tenant" table keyed
 * by dbid. The columns hold endpoint addresses, identity, admin and trial status, and the service
 * period, which is kept as raw strings with no parsing here. appFlag and userFlag exist only in
 * memory. equals and hashCode cover exactly the twenty stored columns, and Login compares its
 * services lists through this equals.
 */
package com.elvania.crm.data.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elvania.crm.storage.dao.TenantDaoImpl;

import java.io.Serializable;

/**
 * daoClass makes ORMLite create TenantDaoImpl as this table's DAO, so lookups and writes on tenant
 * rows go through it.
 */
@DatabaseTable(daoClass = TenantDaoImpl.class, tableName = "tenant")
public class Tenant implements Serializable {
    /**
     * A fixed serial id keeps Tenant objects serialized earlier, for example inside a Login's
     * services list, readable after fields change.
     */
    private static final long serialVersionUID = 8565426392333195490L;
    /**
     * dbid is the row id that ORMLite uses for id-based queries, updates and deletes.
     * canBeNull=false means a tenant must have one before it is stored.
     */
    @DatabaseField(canBeNull = false, id = true, unique = true)
    private Long dbid;
    @DatabaseField
    private String accessUrl;
    /**
     * servicestype is a boxed Long, so an unset value is null rather than 0, and it is compared
     * with equals rather than ==.
     */
    @DatabaseField
    private Long servicestype;
    @DatabaseField
    private String servicesname;
    
	/** 体验状态：1 表示体验 */
	@DatabaseField
	private int experienceStatus;
	
    @DatabaseField
    private Long companyId;
    @DatabaseField
    private Long userId;
    @DatabaseField
    private String userName;
    @DatabaseField
    private String displayName;

    /**
     * imOFPort is a primitive int, so a missing value reads as 0 rather than null.
     */
    @DatabaseField
    private int imOFPort;
    @DatabaseField
    private String imSynUrl;
    @DatabaseField
    private String imageServer;
    @DatabaseField
    private String openfireUrl;
    
    
	/** 是否服务管理员：1表示服务管理员, 0否 */
    @DatabaseField
    private int isadmin;
    
    /**
     * startTime and endTime are stored and compared as text, so their format is whatever the
     * supplier of the data provides.
     */
    @DatabaseField
    private String startTime;
    
    @DatabaseField
    private String endTime;

    /**
     * Kept exactly as given; nothing here recalculates it from startTime and endTime.
     */
    @DatabaseField
    private int serviceDaysAvailable;

    @DatabaseField
    private String nimAppKey;

    @DatabaseField
    private String webappUrl;
    @DatabaseField
    private String webappVer;
    private int appFlag;
    private int userFlag;

    public Long getDbid() {
        return dbid;
    }

    public void setDbid(Long dbid) {
        this.dbid = dbid;
    }

    public int getIsadmin() {
        return isadmin;
    }

    public void setIsadmin(int isadmin) {
        this.isadmin = isadmin;
    }

    public String getAccessUrl() {
        return accessUrl;
    }

    public void setAccessUrl(String accessUrl) {
        this.accessUrl = accessUrl;
    }

    public Long getServicestype() {
        return servicestype;
    }

    public void setServicestype(Long servicestype) {
        this.servicestype = servicestype;
    }

    public String getServicesname() {
        return servicesname;
    }

    public void setServicesname(String servicesname) {
        this.servicesname = servicesname;
    }

    public int getExperienceStatus() {
        return experienceStatus;
    }

    public void setExperienceStatus(int experienceStatus) {
        this.experienceStatus = experienceStatus;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getImOFPort() {
        return imOFPort;
    }

    public void setImOFPort(int imOFPort) {
        this.imOFPort = imOFPort;
    }

    public String getImSynUrl() {
        return imSynUrl;
    }

    public void setImSynUrl(String imSynUrl) {
        this.imSynUrl = imSynUrl;
    }

    public String getImageServer() {
        return imageServer;
    }

    public void setImageServer(String imageServer) {
        this.imageServer = imageServer;
    }

    public String getOpenfireUrl() {
        return openfireUrl;
    }

    public void setOpenfireUrl(String openfireUrl) {
        this.openfireUrl = openfireUrl;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public int getServiceDaysAvailable() {
        return serviceDaysAvailable;
    }

    public void setServiceDaysAvailable(int serviceDaysAvailable) {
        this.serviceDaysAvailable = serviceDaysAvailable;
    }

    public String getNimAppKey() {
        return nimAppKey;
    }

    public void setNimAppKey(String nimAppKey) {
        this.nimAppKey = nimAppKey;
    }

    public String getWebappUrl() {
        return webappUrl;
    }

    public void setWebappUrl(String webappUrl) {
        this.webappUrl = webappUrl;
    }

    public String getWebappVer() {
        return webappVer;
    }

    public void setWebappVer(String webappVer) {
        this.webappVer = webappVer;
    }

    public int getAppFlag() {
        return appFlag;
    }

    public void setAppFlag(int appFlag) {
        this.appFlag = appFlag;
    }

    public int getUserFlag() {
        return userFlag;
    }

    public void setUserFlag(int userFlag) {
        this.userFlag = userFlag;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Tenant tenant = (Tenant) o;

        if (isadmin != tenant.isadmin) return false;
        if (experienceStatus != tenant.experienceStatus) return false;
        if (imOFPort != tenant.imOFPort) return false;
        if (serviceDaysAvailable != tenant.serviceDaysAvailable) return false;
        if (dbid != null ? !dbid.equals(tenant.dbid) : tenant.dbid != null) return false;
        if (accessUrl != null ? !accessUrl.equals(tenant.accessUrl) : tenant.accessUrl != null) return false;
        if (servicestype != null ? !servicestype.equals(tenant.servicestype) : tenant.servicestype != null)
            return false;
        if (servicesname != null ? !servicesname.equals(tenant.servicesname) : tenant.servicesname != null)
            return false;
        if (companyId != null ? !companyId.equals(tenant.companyId) : tenant.companyId != null) return false;
        if (userId != null ? !userId.equals(tenant.userId) : tenant.userId != null) return false;
        if (userName != null ? !userName.equals(tenant.userName) : tenant.userName != null) return false;
        if (displayName != null ? !displayName.equals(tenant.displayName) : tenant.displayName != null)
            return false;
        if (imSynUrl != null ? !imSynUrl.equals(tenant.imSynUrl) : tenant.imSynUrl != null) return false;
        if (imageServer != null ? !imageServer.equals(tenant.imageServer) : tenant.imageServer != null)
            return false;
        if (openfireUrl != null ? !openfireUrl.equals(tenant.openfireUrl) : tenant.openfireUrl != null)
            return false;
        if (startTime != null ? !startTime.equals(tenant.startTime) : tenant.startTime != null) return false;
        if (endTime != null ? !endTime.equals(tenant.endTime) : tenant.endTime != null) return false;
        if (nimAppKey != null ? !nimAppKey.equals(tenant.nimAppKey) : tenant.nimAppKey != null) return false;
        if (webappUrl != null ? !webappUrl.equals(tenant.webappUrl) : tenant.webappUrl != null) return false;
        return webappVer != null ? webappVer.equals(tenant.webappVer) : tenant.webappVer == null;

    }

    @Override
    public int hashCode() {
        int result = dbid != null ? dbid.hashCode() : 0;
        result = 31 * result + isadmin;
        result = 31 * result + (accessUrl != null ? accessUrl.hashCode() : 0);
        result = 31 * result + (servicestype != null ? servicestype.hashCode() : 0);
        result = 31 * result + (servicesname != null ? servicesname.hashCode() : 0);
        result = 31 * result + experienceStatus;
        result = 31 * result + (companyId != null ? companyId.hashCode() : 0);
        result = 31 * result + (userId != null ? userId.hashCode() : 0);
        result = 31 * result + (userName != null ? userName.hashCode() : 0);
        result = 31 * result + (displayName != null ? displayName.hashCode() : 0);
        result = 31 * result + imOFPort;
        result = 31 * result + (imSynUrl != null ? imSynUrl.hashCode() : 0);
        result = 31 * result + (imageServer != null ? imageServer.hashCode() : 0);
        result = 31 * result + (openfireUrl != null ? openfireUrl.hashCode() : 0);
        result = 31 * result + (startTime != null ? startTime.hashCode() : 0);
        result = 31 * result + (endTime != null ? endTime.hashCode() : 0);
        result = 31 * result + serviceDaysAvailable;
        result = 31 * result + (nimAppKey != null ? nimAppKey.hashCode() : 0);
        result = 31 * result + (webappUrl != null ? webappUrl.hashCode() : 0);
        result = 31 * result + (webappVer != null ? webappVer.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Tenant{" +
                "dbid=" + dbid +
                ", isadmin=" + isadmin +
                ", accessUrl='" + accessUrl + '\'' +
                ", servicestype=" + servicestype +
                ", servicesname='" + servicesname + '\'' +
                ", experienceStatus=" + experienceStatus +
                ", companyId=" + companyId +
                ", userId=" + userId +
                ", userName='" + userName + '\'' +
                ", displayName='" + displayName + '\'' +
                ", imOFPort=" + imOFPort +
                ", imSynUrl='" + imSynUrl + '\'' +
                ", imageServer='" + imageServer + '\'' +
                ", openfireUrl='" + openfireUrl + '\'' +
                ", startTime='" + startTime + '\'' +
                ", endTime='" + endTime + '\'' +
                ", serviceDaysAvailable=" + serviceDaysAvailable +
                ", nimAppKey='" + nimAppKey + '\'' +
                ", webappUrl='" + webappUrl + '\'' +
                ", webappVer='" + webappVer + '\'' +
                '}';
    }
}
