/*
 * Bean with the same field set and accessors as CustomerDefinedFeilds, holding one field item for
 * a create request. It does not implement Serializable, and its inner ValuesEntity keeps a boxed
 * Long id. Each boolean starts false and each int starts 0 until a setter runs. Getters named
 * isIsX expose properties named isX to bean introspection.
 */
package com.elvania.crm.data.model.trail;

import java.util.List;

public class TrailCreateItemInfo {

	private boolean isCommon;
	private int sortOrder;
	private int maxLen;
	private boolean has_default_value;
	private String lable;
	private boolean isMust;
	private boolean isDefine;
	private boolean isDisable;
	private boolean deleteable;
	/**
	 * int, while ValuesEntity.id is Long.
	 */
	private int id;
	private boolean isDelete;
	private boolean isUnique;
	/**
	 * Null until setValues runs. The list is stored and returned by reference, so callers share
	 * it.
	 */
	private List<ValuesEntity> values;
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
	 * A non-static inner class, so each instance needs an enclosing TrailCreateItemInfo to be
	 * created and keeps a reference to it. It is not Serializable.
	 */
	public class ValuesEntity {
		/**
		 * Boxed, so an unset id is null, and assigning getId() to a long then throws
		 * NullPointerException.
		 */
		private Long id;
		private String lable;

		public void setId(Long id) {
			this.id = id;
		}

		public void setLable(String lable) {
			this.lable = lable;
		}

		public Long getId() {
			return id;
		}

		public String getLable() {
			return lable;
		}
	}
}
