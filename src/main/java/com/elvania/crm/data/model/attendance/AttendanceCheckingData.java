/*
 * Maps one attendance check-in to a row of the attendanceCheckingIn table through ORMLite, with
 * CheckingInDaoImpl as its DAO. A row holds the date as text, the time as a long, the coordinates
 * signindimensionality and signinlongitude, the site, the check-in method and the owning user.
 * Every accessor reads or writes its field without checks.
 */
package com.elvania.crm.data.model.attendance;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elvania.crm.data.model.DbEntity;
import com.elvania.crm.storage.dao.attendance.CheckingInDaoImpl;

@DatabaseTable(daoClass = CheckingInDaoImpl.class, tableName = "attendanceCheckingIn")
public class AttendanceCheckingData extends DbEntity {

    /**
     * Boxed, so it reads null until a value is set or loaded.
     */
    @DatabaseField
    private Long id;

    @DatabaseField
    private String signindate;

    /**
     * Primitive, unlike id and userId, so a time that was never set reads as 0 rather than null.
     */
    @DatabaseField
    private long signintime;

    @DatabaseField
    private double signindimensionality;

    @DatabaseField
    private double signinlongitude;

    @DatabaseField
    private String signinsite;

    // 签到方式
    @DatabaseField
    private String signinname;

    /**
     * Boxed like id, so a row stored without a user reads back as null.
     */
    @DatabaseField
    private Long userId;



    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSignindate() {
        return signindate;
    }

    public void setSignindate(String signindate) {
        this.signindate = signindate;
    }

    public long getSignintime() {
        return signintime;
    }

    public void setSignintime(long signintime) {
        this.signintime = signintime;
    }

    public double getSignindimensionality() {
        return signindimensionality;
    }

    public void setSignindimensionality(double signindimensionality) {
        this.signindimensionality = signindimensionality;
    }

    public double getSigninlongitude() {
        return signinlongitude;
    }

    public void setSigninlongitude(double signinlongitude) {
        this.signinlongitude = signinlongitude;
    }

    public String getSigninsite() {
        return signinsite;
    }

    public void setSigninsite(String signinsite) {
        this.signinsite = signinsite;
    }

    public String getSigninname() {
        return signinname;
    }

    public void setSigninname(String signinname) {
        this.signinname = signinname;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }
    
    
}
