/*
 * A serializable bean for one attendance location: an id, a site name, a local address, its
 * coordinates and the allowed clock-in radius in metres, each with plain accessors.
 */
package com.elvania.crm.data.model.attendance;

import java.io.Serializable;

/**
 * 考勤地点：位置、经纬度和允许打卡的半径（米）
 */
public class AttendanceAddressInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String site;
    private String localAddr;
    /**
     * The coordinates and the radius are primitive doubles, so an unset value reads as 0.0 rather
     * than null. Nothing here checks their range or sign.
     */
    private double latitude;
    private double longitude;
    private double radius;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getLocalAddr() {
        return localAddr;
    }

    public void setLocalAddr(String localAddr) {
        this.localAddr = localAddr;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }
}
