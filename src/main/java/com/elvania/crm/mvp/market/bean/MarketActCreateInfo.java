/*
 * Models a creation result as a result code plus a DataBean. The DataBean carries an activity id
 * and a list of ItemsBean entries, each of which describes one field through its name, type
 * strings, default value, flags, length limit and sort order. Data reaches an entry through
 * getData, then getItems, then the list element. None of the three classes checks or links its
 * values. Unset references stay null, numbers 0 and booleans false, so every step of that chain
 * can return null.
 */
package com.elvania.crm.mvp.market.bean;

import java.util.List;

public class MarketActCreateInfo {
    /**
     * Null until setData runs, so callers must null-check before reading items or the activity id.
     */
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    /**
     * Defaults to 0 when never set, and this class gives no code value any special meaning.
     */
    private int resultCode;

    /**
     * Static nested class, so it can be built without an outer instance and passed to setData.
     */
    public static class DataBean {
        /**
         * setItems keeps the caller's list reference, so later changes to that list show through
         * getItems, and the field is null if never set.
         */
        private List<ItemsBean> items;
        /**
         * Kept apart from each ItemsBean's own activityId, and nothing here keeps the two in step.
         */
        private long activityId;

        public List<ItemsBean> getItems() {
            return items;
        }

        public void setItems(List<ItemsBean> items) {
            this.items = items;
        }

        public long getActivityId() {
            return activityId;
        }

        public void setActivityId(long activityId) {
            this.activityId = activityId;
        }

        /**
         * One field descriptor made only of plain get/set pairs, with no validation and no links
         * between its properties.
         */
        public static class ItemsBean {
            private String column_field_name;
            private int comboxid;
            private String defaultValue;
            /**
             * deleteable and isDelete are separate flags, so setting one leaves the other
             * unchanged.
             */
            private boolean deleteable;
            private String fieldProperty;
            private String field_type_ex;
            private String field_type_value;
            private String ftype;
            /**
             * Not derived from defaultValue, so a non-null defaultValue can sit beside a false
             * flag, and the reverse can happen too.
             */
            private boolean has_default_value;
            private int id;
            private boolean isCheckRepeat;
            private boolean isCommon;
            private boolean isDefine;
            private boolean isDelete;
            private boolean isDisable;
            private boolean isEditable;
            private boolean isFilter;
            private boolean isMust;
            private boolean isNumber;
            private boolean isUnique;
            private String lable;
            private String mappingName;
            /**
             * maxLen and sortOrder take any int, including negatives. Every entry whose sortOrder
             * is never set shares the value 0, so ordering by it alone does not separate those
             * entries.
             */
            private int maxLen;
            private int sortOrder;
            /**
             * As a wildcard list, getValues yields elements only as Object, and callers can add
             * nothing but null through it, while setValues accepts a list of any element type.
             */
            private List<?> values;
            /**
             * Each entry has its own activity id, separate from DataBean's, and the two can
             * differ.
             */
            private long activityId;

            public String getColumn_field_name() {
                return column_field_name;
            }

            public void setColumn_field_name(String column_field_name) {
                this.column_field_name = column_field_name;
            }

            public int getComboxid() {
                return comboxid;
            }

            public void setComboxid(int comboxid) {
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

            public String getFieldProperty() {
                return fieldProperty;
            }

            public void setFieldProperty(String fieldProperty) {
                this.fieldProperty = fieldProperty;
            }

            public String getField_type_ex() {
                return field_type_ex;
            }

            public void setField_type_ex(String field_type_ex) {
                this.field_type_ex = field_type_ex;
            }

            public String getField_type_value() {
                return field_type_value;
            }

            public void setField_type_value(String field_type_value) {
                this.field_type_value = field_type_value;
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

            public int getId() {
                return id;
            }

            public void setId(int id) {
                this.id = id;
            }

            /**
             * The is-prefixed flag fields keep that prefix in their accessors, giving isIsX and
             * setIsX pairs from here through isIsUnique, so renaming a field means renaming both
             * methods with it.
             */
            public boolean isIsCheckRepeat() {
                return isCheckRepeat;
            }

            public void setIsCheckRepeat(boolean isCheckRepeat) {
                this.isCheckRepeat = isCheckRepeat;
            }

            public boolean isIsCommon() {
                return isCommon;
            }

            public void setIsCommon(boolean isCommon) {
                this.isCommon = isCommon;
            }

            public boolean isIsDefine() {
                return isDefine;
            }

            public void setIsDefine(boolean isDefine) {
                this.isDefine = isDefine;
            }

            public boolean isIsDelete() {
                return isDelete;
            }

            public void setIsDelete(boolean isDelete) {
                this.isDelete = isDelete;
            }

            public boolean isIsDisable() {
                return isDisable;
            }

            public void setIsDisable(boolean isDisable) {
                this.isDisable = isDisable;
            }

            public boolean isIsEditable() {
                return isEditable;
            }

            public void setIsEditable(boolean isEditable) {
                this.isEditable = isEditable;
            }

            public boolean isIsFilter() {
                return isFilter;
            }

            public void setIsFilter(boolean isFilter) {
                this.isFilter = isFilter;
            }

            public boolean isIsMust() {
                return isMust;
            }

            public void setIsMust(boolean isMust) {
                this.isMust = isMust;
            }

            public boolean isIsNumber() {
                return isNumber;
            }

            public void setIsNumber(boolean isNumber) {
                this.isNumber = isNumber;
            }

            public boolean isIsUnique() {
                return isUnique;
            }

            public void setIsUnique(boolean isUnique) {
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

            public List<?> getValues() {
                return values;
            }

            public void setValues(List<?> values) {
                this.values = values;
            }

            public long getActivityId() {
                return activityId;
            }

            public void setActivityId(long activityId) {
                this.activityId = activityId;
            }
        }
    }
}
