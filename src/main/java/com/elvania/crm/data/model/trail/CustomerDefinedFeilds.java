/*
 * Serializable bean for one custom field definition: label, type, sort order, length limit,
 * behaviour flags, a default value and a list of option entries. It only stores and returns values
 * and does no checking. Boolean getters use the is prefix on names that already start with is,
 * such as isIsMust, so bean introspection reports properties named isMust and so on. Option
 * entries are ValuesEntity objects, which can only be created through an enclosing instance.
 */
package com.elvania.crm.data.model.trail;

import java.io.Serializable;
import java.util.List;

public class CustomerDefinedFeilds implements Serializable {
    private boolean isCommon;
    private int sortOrder;
    /**
     * Primitive, so it reads 0 rather than null when the source gave no value.
     */
    private int maxLen;
    /**
     * Underscored name is kept in the setter and getter, setHas_default_value and
     * isHas_default_value, so the bean property is has_default_value.
     */
    private boolean has_default_value;
    private String lable;
    private boolean isMust;
    private boolean isDefine;
    private boolean isDisable;
    private boolean deleteable;
    /**
     * int here, while ValuesEntity.id is long, so option ids can go beyond the int range but field
     * ids cannot.
     */
    private int id;
    private boolean isDelete;
    /**
     * Null until setValues is called.
     */
    private List<ValuesEntity> values;
    private boolean isUnique;
    private int comboxid;
    private boolean isCheckRepeat;
    private String defaultValue;
    private String ftype;
    private String mappingName;
    private boolean isEditable;

    public void setIsCommon(boolean isCommon) {
        this.isCommon = isCommon;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setMaxLen(int maxLen) {
        this.maxLen = maxLen;
    }

    public void setHas_default_value(boolean has_default_value) {
        this.has_default_value = has_default_value;
    }

    public void setLable(String lable) {
        this.lable = lable;
    }

    public void setIsMust(boolean isMust) {
        this.isMust = isMust;
    }

    public void setIsDefine(boolean isDefine) {
        this.isDefine = isDefine;
    }

    public void setIsDisable(boolean isDisable) {
        this.isDisable = isDisable;
    }

    public void setDeleteable(boolean deleteable) {
        this.deleteable = deleteable;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIsDelete(boolean isDelete) {
        this.isDelete = isDelete;
    }

    /**
     * Stores the caller's list reference, not a copy.
     */
    public void setValues(List<ValuesEntity> values) {
        this.values = values;
    }

    public void setIsUnique(boolean isUnique) {
        this.isUnique = isUnique;
    }

    public void setComboxid(int comboxid) {
        this.comboxid = comboxid;
    }

    public void setIsCheckRepeat(boolean isCheckRepeat) {
        this.isCheckRepeat = isCheckRepeat;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setFtype(String ftype) {
        this.ftype = ftype;
    }

    public void setMappingName(String mappingName) {
        this.mappingName = mappingName;
    }

    public void setIsEditable(boolean isEditable) {
        this.isEditable = isEditable;
    }

    public boolean isIsCommon() {
        return isCommon;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public int getMaxLen() {
        return maxLen;
    }

    public boolean isHas_default_value() {
        return has_default_value;
    }

    public String getLable() {
        return lable;
    }

    public boolean isIsMust() {
        return isMust;
    }

    public boolean isIsDefine() {
        return isDefine;
    }

    public boolean isIsDisable() {
        return isDisable;
    }

    public boolean isDeleteable() {
        return deleteable;
    }

    public int getId() {
        return id;
    }

    public boolean isIsDelete() {
        return isDelete;
    }

    /**
     * Returns the stored list itself, so changes made through it show up in this object.
     */
    public List<ValuesEntity> getValues() {
        return values;
    }

    public boolean isIsUnique() {
        return isUnique;
    }

    public int getComboxid() {
        return comboxid;
    }

    public boolean isIsCheckRepeat() {
        return isCheckRepeat;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getFtype() {
        return ftype;
    }

    public String getMappingName() {
        return mappingName;
    }

    public boolean isIsEditable() {
        return isEditable;
    }

    /**
     * Because this is an inner class rather than a static nested one, each instance holds a
     * reference to an enclosing CustomerDefinedFeilds. Creating one needs an outer instance. It
     * implements Serializable, and serializing one also writes its enclosing instance.
     */
    public class ValuesEntity implements Serializable {
        /**
         * Primitive long, so an unset id reads 0 and can't be told apart from a real 0.
         */
        private long id;
        private String lable;

        public void setId(long id) {
            this.id = id;
        }

        public void setLable(String lable) {
            this.lable = lable;
        }

        public long getId() {
            return id;
        }

        public String getLable() {
            return lable;
        }
    }
}
