/*
 * Serializable holder for one field that conflicts between a source and a destination record. It
 * keeps the field names and values on each side, a flag and the side that is chosen. selectValue
 * starts as "source", so an object that never has setSelectValue called picks the source side.
 */
package com.elvania.crm.data.model.trail;

import java.io.Serializable;

public class TrailConflictFieldInfo implements Serializable {
	private String fieldName;
	private String flag;
	private String destValue;
	private String sourceValue;
	private String sourceField;
	private String destField;
	/**
	 * This default is set at construction. A later setSelectValue(null) replaces it with null
	 * instead of restoring "source".
	 */
	private String selectValue="source";
	public void setSourceValue(String sourceValue){
		this.sourceValue=sourceValue;
	}
	public void setFlag(String flag){
		this.flag=flag;
	}
	public void setSourceField(String sourceField){
		this.sourceField=sourceField;
	}
	public void setDestField(String destField){
		this.destField=destField;
	}
	public void setFieldName(String fieldName){this.fieldName=fieldName;}
	public void setDestValue(String destValue){
		this.destValue=destValue;
	}
	public void setSelectValue(String selectValue) {
		this.selectValue = selectValue;
	}
	public String getSourceValue(){
		return sourceValue;
	}
	public String getFlag(){
		return flag;
	}
	public String getSourceField(){return sourceField;}
	public String getDestField(){
		return destField;
	}
	public String getFieldName(){
		return fieldName;
	}
	public String getDestValue(){
		return destValue;
	}
	public String getSelectValue(){
		return selectValue;
	}
}
