/*
 * ORMLite-mapped row for one region of a tree, linked by parentId and stored through
 * AdministrativeDaoImpl. The coordinates are held twice: in the stored lng and lat columns, and in
 * the Center object, which is not a column and so is null on rows read back from the database.
 * Nothing in the class copies one into the other, so whoever stores a region has to fill lng and
 * lat.
 */
package com.elvania.crm.data.model;

import com.elvania.crm.storage.dao.AdministrativeDaoImpl;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.io.Serializable;

/**
 * An administrative region (province, city or district) with its centre, cached locally for the city picker.
 */
@DatabaseTable(tableName = "administrative_region", daoClass = AdministrativeDaoImpl.class)
public class AdministrativeRegion extends DbEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Region id as a plain column set by the caller, not a generated one.
     */
    @DatabaseField
    private Long id;
    @DatabaseField
    private String name;
    @DatabaseField
    private String code;
    /**
     * Id of the enclosing region; this is how the tree is rebuilt from flat rows.
     */
    @DatabaseField
    private Long parentId;
    /**
     * Depth in the tree as a primitive int, so it reads as 0 when never set.
     */
    @DatabaseField
    private int level;
    /**
     * Stored coordinates, 0.0 until set.
     */
    @DatabaseField
    private double lng;
    @DatabaseField
    private double lat;
    /**
     * Not a database column: it is not saved with the row and is null after the row is read back.
     */
    private Center center;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public Center getCenter() {
        return center;
    }

    public void setCenter(Center center) {
        this.center = center;
    }

    /**
     * The centre point of the region as the server sends it.
     */
    public static class Center implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * A plain serializable pair, separate from the outer lng and lat columns.
         */
        private double lng;
        private double lat;

        public double getLng() {
            return lng;
        }

        public void setLng(double lng) {
            this.lng = lng;
        }

        public double getLat() {
            return lat;
        }

        public void setLat(double lat) {
            this.lat = lat;
        }
    }
}
