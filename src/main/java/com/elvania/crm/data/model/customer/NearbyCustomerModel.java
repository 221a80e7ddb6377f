/*
 * Holds one point of the nearby customers map as a serializable bean. Its identity is the
 * top-level lat and lng pair alone, so sets and list lookups treat several entries at the same
 * coordinates as one point. The fields id, name, level, num and loc take no part in equality.
 */
package com.elvania.crm.data.model.customer;

import java.io.Serializable;

/**
 * One point of the nearby customers map: a district or street with its customer count, or a
 * customer (id) at a building location.
 */
public class NearbyCustomerModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String level;
    private int num;
    /**
     * These top-level coordinates decide equality and hashing. The nested loc carries its own lat
     * and lng, which equals and hashCode ignore.
     */
    private double lat;
    private double lng;
    private Loc loc;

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

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public Loc getLoc() {
        return loc;
    }

    public void setLoc(Loc loc) {
        this.loc = loc;
    }

    /**
     * Customers at the same building are the same point: equality is on the location.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NearbyCustomerModel)) {
            return false;
        }
        NearbyCustomerModel other = (NearbyCustomerModel) o;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==. It
        // agrees with the bit patterns that hashCode uses, so equal points always hash alike.
        return Double.compare(lat, other.lat) == 0 && Double.compare(lng, other.lng) == 0;
    }

    @Override
    public int hashCode() {
        // Long multiplication wraps on overflow, which is harmless for a hash. The high and low 32
        // bits are then folded together with XOR. For lat 0.0 and lng 0.0 both bit patterns are 0,
        // so the hash is 0.
        long bits = Double.doubleToLongBits(lat) * 31 + Double.doubleToLongBits(lng);
        return (int) (bits ^ (bits >>> 32));
    }

    /**
     * Location of a customer as the server sends it.
     */
    public static class Loc implements Serializable {

        private static final long serialVersionUID = 1L;

        private double lat;
        private double lng;

        public double getLat() {
            return lat;
        }

        public void setLat(double lat) {
            this.lat = lat;
        }

        public double getLng() {
            return lng;
        }

        public void setLng(double lng) {
            this.lng = lng;
        }
    }
}
