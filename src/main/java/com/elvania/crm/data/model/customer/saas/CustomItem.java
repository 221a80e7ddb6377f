/*
 * Describes one custom form field and its current value: label, mapping names, type code, maximum
 * length, flags, default value, sort order, option data and two extra text values. Most members
 * are plain accessors. getValues returns the stored option data as a list of maps only for
 * combo-box style fields, and equals matches items by id. The public string constants are not read
 * by this class. The two constructors prefill the common display fields and leave every other
 * field at its default.
 */
package com.elvania.crm.data.model.customer.saas;

import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.approval.CombboxValue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CustomItem implements Serializable {

    public static final String ID = "id";
    public static final String LABLE = "lable";
    public static final String ISNull = "isNull";
    public static final String HASSWIPEMENU = "hasSwipeMenu";
    public static final String STATUSNAME = "statusName";
    private String lable;
    private String mappingName;
    private String mappingFieldName;
    private boolean isCommon;
    private boolean isMust;
    private int maxLen;
    private boolean isUnique;
    private boolean isEditable;
    /**
     * getValues compares ftype against the combo-box type value only when comboxid is -1, so ftype
     * must be non-null in that case.
     */
    private String ftype;
    private Long id;
    private boolean isDefine;
    private boolean isDisable;
    private boolean deleteable;
    private boolean isDelete;
    /**
     * A boxed Long with no initial value; getValues calls longValue() on it, so it must be set
     * before getValues is called or a NullPointerException is thrown.
     */
    private Long comboxid;

    private boolean has_default_value;
    private String defaultValue;
    private int sortOrder;
    private String value;
    private boolean isFilter;
    private boolean isCheckRepeat;
    private boolean isNumber;
    private boolean isHelp;
    private boolean hasSwipeMenu;

    /**
     * A primitive long, so an unset parent reads as 0 rather than null.
     */
    private long parentId;

    private String money;
    private String people;

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public String getPeople() {
        return people;
    }

    public void setPeople(String people) {
        this.people = people;
    }

    public CustomItem() {

    }

    /**
     * Sets only the label, mapping name, common, must and editable flags, type and value; id and
     * comboxid stay null, so comboxid must be set before getValues is called on such an item.
     */
    public CustomItem(String lable, String mappingName, boolean isCommon, boolean isMust, boolean isEditable, String ftype,
            String value) {
        this.lable = lable;
        this.mappingName = mappingName;
        this.isCommon = isCommon;
        this.isMust = isMust;
        this.isEditable = isEditable;
        this.ftype = ftype;
        this.value = value;
    }

    /**
     * Same as the shorter constructor, plus the money and people texts.
     */
    public CustomItem(String lable, String mappingName, boolean isCommon, boolean isMust, boolean isEditable, String ftype,
            String value, String money, String people) {
        this.lable = lable;
        this.mappingName = mappingName;
        this.isCommon = isCommon;
        this.isMust = isMust;
        this.isEditable = isEditable;
        this.ftype = ftype;
        this.value = value;
        this.money = money;
        this.people = people;
    }
    /**
     * Holds the raw option data as Object; getValues decides whether it may be read as a list of
     * maps.
     */
    private Object values;
    private ArrayList<CombboxValue> valuesList;

    public Long getComboxid() {
        return comboxid;
    }

    public void setComboxid(Long comboxid) {
        this.comboxid = comboxid;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean isDeleteable() {
        return deleteable;
    }

    public void setDeleteable(boolean deleteable) {
        this.deleteable = deleteable;
    }

    public String getFtype() {
        return ftype;
    }

    public void setFtype(String ftype) {
        this.ftype = ftype;
    }

    public boolean isHas_default_value() {
        return has_default_value;
    }

    public void setHas_default_value(boolean has_default_value) {
        this.has_default_value = has_default_value;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public boolean isCheckRepeat() {
        return isCheckRepeat;
    }

    public void setIsCheckRepeat(boolean isCheckRepeat) {
        this.isCheckRepeat = isCheckRepeat;
    }

    public boolean isCommon() {
        return isCommon;
    }

    public void setCommon(boolean isCommon) {
        this.isCommon = isCommon;
    }

    public boolean isDefine() {
        return isDefine;
    }

    public void setDefine(boolean isDefine) {
        this.isDefine = isDefine;
    }

    public boolean isDelete() {
        return isDelete;
    }

    public void setDelete(boolean isDelete) {
        this.isDelete = isDelete;
    }

    public boolean isDisable() {
        return isDisable;
    }

    public void setDisable(boolean isDisable) {
        this.isDisable = isDisable;
    }

    public boolean isEditable() {
        return isEditable;
    }

    public void setEditable(boolean isEditable) {
        this.isEditable = isEditable;
    }

    public boolean isMust() {
        return isMust;
    }

    public void setMust(boolean isMust) {
        this.isMust = isMust;
    }

    public boolean isUnique() {
        return isUnique;
    }

    public void setUnique(boolean isUnique) {
        this.isUnique = isUnique;
    }

    public String getLable() {
        return lable;
    }

    public void setLable(String lable) {
        this.lable = lable;
    }

    public String getMappingName() {
        return mappingName;
    }

    public void setMappingName(String mappingName) {
        this.mappingName = mappingName;
    }

    public String getMappingFieldName() {
        return mappingFieldName;
    }

    public void setMappingFieldName(String mappingFieldName) {
        this.mappingFieldName = mappingFieldName;
    }

    public int getMaxLen() {
        return maxLen;
    }

    public void setMaxLen(int maxLen) {
        this.maxLen = maxLen;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isFilter() {
        return isFilter;
    }

    public void setIsFilter(boolean isFilter) {
        this.isFilter = isFilter;
    }

    public boolean isNumber() {
        return isNumber;
    }

    public void setNumber(boolean number) {
        isNumber = number;
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getValues() {
        // The option data is returned when comboxid is anything other than -1, or when ftype
        // equals the combo-box type value. For example, comboxid 5 returns the values whatever
        // ftype is, while comboxid -1 with a non-combo type returns null.
        if (comboxid.longValue() != -1L || ftype.equals(Common.CustomItemType.COMBOBOX.getValue())) {
            if (!(values instanceof String)) {// values 为字符串时返回 null
                // A value that is neither a String nor a List throws ClassCastException here, and
                // a null value is returned as null. List elements are not checked, so a wrong
                // element type fails only where the caller reads it.
                return (List<Map<String, Object>>) values;
            }
        }
        return null;
    }

    public void setValues(Object values) {
        this.values = values;
    }

    @Override
    public boolean equals(Object object) {
        // Matches when the other object is a CustomItem whose non-null id equals this one's;
        // otherwise it falls back to Object identity, so items without ids equal only themselves.
        if (object != null && object instanceof CustomItem) {
            Long itemId = ((CustomItem) object).getId();
            if (itemId != null && itemId.equals(getId())) {
                return true;
            }
        }
        return super.equals(object);
    }

    public boolean isHelp() {
        return isHelp;
    }

    public void setHelp(boolean help) {
        isHelp = help;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public boolean isHasSwipeMenu() {
        return hasSwipeMenu;
    }

    public void setHasSwipeMenu(boolean hasSwipeMenu) {
        this.hasSwipeMenu = hasSwipeMenu;
    }


}
