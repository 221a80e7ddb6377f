/*
 * Backs one field row on a payment edit form: a label, a field type code, required and editable
 * flags, a mapping name, a text value and a raw options object. getValues exposes the options only
 * for the combobox type, as a list of maps, and returns null for every other type.
 */
package com.elvania.crm.data.model.contract;

import com.elvania.crm.data.constant.Common;

import java.util.List;
import java.util.Map;

/**
 * Description: 合同中付款编辑页面item JavaBean</br>
 */
public class EditPayMentItem {
    public String mLable;
    public String ftype;
    public boolean isMust;
    public boolean isEditable;
    public String mappingName;
    public boolean isCommon;// 是否是常用字段
    public String value;
    /**
     * Raw options, kept as Object because they may arrive as a String or as a list of maps; only
     * getValues narrows them.
     */
    public Object values;

    public EditPayMentItem() {}

    /**
     * Leaves value and isCommon at their defaults, null and false; the seven-argument form also
     * sets value.
     */
    public EditPayMentItem(String lable, String ftype, boolean isMust, boolean isEditable,
            Object values, String mappingName) {
        this.mLable = lable;
        this.ftype = ftype;
        this.isMust = isMust;
        this.isEditable = isEditable;
        this.mappingName = mappingName;
        this.values = values;
    }

    public EditPayMentItem(String lable, String ftype, boolean isMust, boolean isEditable,
            Object values, String mappingName, String value) {
        this.mLable = lable;
        this.ftype = ftype;
        this.isMust = isMust;
        this.isEditable = isEditable;
        this.mappingName = mappingName;
        this.values = values;
        this.value = value;
    }

    public String getLable() {
        return mLable;
    }

    public void setLable(String lable) {
        this.mLable = lable;
    }

    public String getFtype() {
        return ftype;
    }

    public void setFtype(String ftype) {
        this.ftype = ftype;
    }

    public boolean isMust() {
        return isMust;
    }

    public void setMust(boolean must) {
        isMust = must;
    }

    public boolean isEditable() {
        return isEditable;
    }

    public void setEditable(boolean editable) {
        isEditable = editable;
    }

    public boolean isCommon() {
        return isCommon;
    }

    public void setCommon(boolean common) {
        isCommon = common;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getMappingName() {
        return mappingName;
    }

    public void setMappingName(String mappingName) {
        this.mappingName = mappingName;
    }

    /**
     * Returns null when ftype is not the combobox code or when values is a String; otherwise it
     * casts values unchecked, so a non-list object throws ClassCastException here. A null ftype
     * throws NullPointerException.
     */
    public List<Map<String, Object>> getValues() {
        if (ftype.equals(Common.CustomItemType.COMBOBOX.getValue())) {//单选框
            if (values instanceof String) {
                return null;
            }
            return (List<Map<String, Object>>) values;
        }
        return null;
    }

    public void setValues(Object values) {
        this.values = values;
    }
}
