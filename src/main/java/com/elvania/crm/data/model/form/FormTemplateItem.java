/*
 * Describes one field of an approval form template: its label, type code, default and shown
 * values, bounds, choice list and read-only or required flags. It is a plain Serializable object
 * with no ORMLite annotations. Its choice list holds CombboxValue objects, and Java serialization
 * of an item also serializes each of them.
 */
package com.elvania.crm.data.model.form;

import com.elvania.crm.data.model.approval.CombboxValue;
import java.io.Serializable;
import java.util.List;

/**
 * 审批表单模板中的一个字段
 */
public class FormTemplateItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String fieldName;
    private String label;
    /**
     * An int code with no mapping to kinds of input here, so callers decide how to render each
     * value.
     */
    private int fieldType;
    /**
     * Kept apart from showValue below; the two are set independently and nothing here keeps them
     * in step.
     */
    private String defaultValue;
    private String showValue;
    /**
     * isReadonly and isRequire are int flags, not booleans, so any int can be stored and a caller
     * must decide how to read nonzero values.
     */
    private int isReadonly;
    private int isRequire;
    private String suffixLabel;
    private String placeholder;
    private String sourceText;
    /**
     * Null until set, since it has no initial value; callers that iterate it must check first.
     */
    private List<CombboxValue> values;
    /**
     * Boxed Long, so an absent relId stays null, while the primitive id above defaults to 0.
     */
    private Long relId;
    /**
     * maxValue and minValue are Strings, so any numeric bound must be parsed by the caller, and
     * that parse can fail.
     */
    private String maxValue;
    private String minValue;
    /**
     * An int flag stored as given; relFieldType below is a separate int code with no link to it
     * here.
     */
    private int isAprvRelCal;
    private int relFieldType;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getFieldType() {
        return fieldType;
    }

    public void setFieldType(int fieldType) {
        this.fieldType = fieldType;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getShowValue() {
        return showValue;
    }

    public void setShowValue(String showValue) {
        this.showValue = showValue;
    }

    public int getIsReadonly() {
        return isReadonly;
    }

    public void setIsReadonly(int isReadonly) {
        this.isReadonly = isReadonly;
    }

    public int getIsRequire() {
        return isRequire;
    }

    public void setIsRequire(int isRequire) {
        this.isRequire = isRequire;
    }

    public String getSuffixLabel() {
        return suffixLabel;
    }

    public void setSuffixLabel(String suffixLabel) {
        this.suffixLabel = suffixLabel;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    public String getSourceText() {
        return sourceText;
    }

    public void setSourceText(String sourceText) {
        this.sourceText = sourceText;
    }

    public List<CombboxValue> getValues() {
        return values;
    }

    public void setValues(List<CombboxValue> values) {
        this.values = values;
    }

    public Long getRelId() {
        return relId;
    }

    public void setRelId(Long relId) {
        this.relId = relId;
    }

    public String getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(String maxValue) {
        this.maxValue = maxValue;
    }

    public String getMinValue() {
        return minValue;
    }

    public void setMinValue(String minValue) {
        this.minValue = minValue;
    }

    public int getIsAprvRelCal() {
        return isAprvRelCal;
    }

    public void setIsAprvRelCal(int isAprvRelCal) {
        this.isAprvRelCal = isAprvRelCal;
    }

    public int getRelFieldType() {
        return relFieldType;
    }

    public void setRelFieldType(int relFieldType) {
        this.relFieldType = relFieldType;
    }
}
