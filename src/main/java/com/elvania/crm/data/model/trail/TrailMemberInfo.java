/*
 * Serializable record of one user, holding a numeric id, a display name and a deleted marker.
 */
package com.elvania.crm.data.model.trail;

import java.io.Serializable;

public class TrailMemberInfo implements Serializable {
	private long userId;
	/**
	 * Kept as a String, not a boolean, so callers compare text values.
	 */
	private String isDeleted;
	private String displayName;

	public void setUserId(long userId){
		this.userId=userId;
	}
	public void setIsDeleted(String isDeleted){
		this.isDeleted=isDeleted;
	}
	public void setDisplayName(String displayName){
		this.displayName=displayName;
	}
	 
	public long getUserId(){
		return userId;
	}
	 
	public String getIsDeleted(){
		return isDeleted;
	}
	 
	public String getDisplayName(){
		return displayName;
	}
}
