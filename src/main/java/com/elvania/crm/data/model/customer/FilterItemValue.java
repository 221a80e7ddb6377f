/*
 * A serializable filter choice: an id and an optional parentId, a label and a value, a checked
 * flag, a start and end date, and province, city and area strings. Three constructors cover the
 * empty case, id with label, and the full set of parentId, label, id and value. equals and
 * hashCode decide identity by id first, and by value only when neither side has an id, so checked,
 * label and the dates never affect matching.
 */
package com.elvania.crm.data.model.customer;

import java.io.Serializable;

public class FilterItemValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Long parentId;
    private String label;
    private String value;
    private boolean checked;
    private Long startDate;
    private Long endDate;
    private String province;
    private String city;
    private String area;

    public FilterItemValue() {
    }

    public FilterItemValue(Long id, String label) {
        this.id = id;
        this.label = label;
    }

    /**
     * Mind the argument order: parentId comes first and id third, unlike the two-argument
     * constructor, where id leads.
     */
    public FilterItemValue(Long parentId, String label, Long id, String value) {
        this.parentId = parentId;
        this.label = label;
        this.id = id;
        this.value = value;
    }

    /**
     * Two values are the same choice when their ids are equal (or, without ids, their values), so
     * a selection kept from an earlier screen matches the freshly loaded rows.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FilterItemValue)) {
            return false;
        }
        FilterItemValue other = (FilterItemValue) o;
        // If either side has an id, the ids alone decide. One with id 5 equals another with id 5
        // even when their values differ, and one with a null id never equals one with id 5.
        if (id != null || other.id != null) {
            return id != null && id.equals(other.id);
        }
        // Both ids are null here, so the values are compared null-safely, and two items with a
        // null id and a null value are equal.
        return value == null ? other.value == null : value.equals(other.value);
    }

    @Override
    public int hashCode() {
        // This mirrors equals: equal ids give equal hashes, and without an id the value's hash is
        // used, or 0 for null, so equal items always land in the same HashSet or HashMap bucket.
        return id != null ? id.hashCode() : (value == null ? 0 : value.hashCode());
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public Long getStartDate() {
        return startDate;
    }

    public void setStartDate(Long startDate) {
        this.startDate = startDate;
    }

    public Long getEndDate() {
        return endDate;
    }

    public void setEndDate(Long endDate) {
        this.endDate = endDate;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }
}
