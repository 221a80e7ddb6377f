/*
 * Maps the place attached to a post to the dynamic_location table through ORMLite, with
 * DynamicLocationDaoImpl as its DAO. Each row is tied to a post by its string dynamicId.
 */
package com.elvania.crm.data.model.dynamic;

import com.elvania.crm.data.model.DbEntity;
import com.elvania.crm.storage.dao.dynamic.DynamicLocationDaoImpl;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 动态的位置
 */
@DatabaseTable(tableName = "dynamic_location", daoClass = DynamicLocationDaoImpl.class)
public class DynamicLocation extends DbEntity {

    private static final long serialVersionUID = 1L;

    @DatabaseField
    private String dynamicId;
    @DatabaseField
    private String name;
    @DatabaseField
    private String locationAddress;
    /**
     * latitude and longitude are primitive doubles, so a row without a position reads 0.0, 0.0
     * rather than null. Unlike the customer models, which use lat and lng, this table uses the
     * full names.
     */
    @DatabaseField
    private double latitude;
    @DatabaseField
    private double longitude;

    public String getDynamicId() {
        return dynamicId;
    }

    public void setDynamicId(String dynamicId) {
        this.dynamicId = dynamicId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocationAddress() {
        return locationAddress;
    }

    public void setLocationAddress(String locationAddress) {
        this.locationAddress = locationAddress;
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
}
