/*
 * Serializable container for the result of a lead transfer. It carries conflicting fields, a
 * contact id, the lead, conflict details, a status, conflicting users and a Customer. Java
 * serialization writes every referenced list and object too, so each runtime element must itself
 * be Serializable or writing throws NotSerializableException.
 */
package com.elvania.crm.data.model.trail;

import com.elvania.crm.data.model.customer.saas.Customer;

import java.io.Serializable;
import java.util.List;

public class TrailTransferInfo implements Serializable {

	/**
	 * Fields are package-private, so same-package code can set them directly without the setters.
	 */
	List<TrailConflictFieldInfo> conflictField;
	
	String contactId;
	TrailInfo leads;
	List<TrailConflictInfo> infoConflict;
	ReStatusInfo retStatus;
	List<TrailMemberInfo> conflictUsers;
	Customer customer;

	public List<TrailConflictFieldInfo>getConflictField(){
		return conflictField;
	}

	/**
	 * Stores the given list reference as is, so later changes to that list show through this
	 * object.
	 */
	public void setConflictField(List<TrailConflictFieldInfo> conflictField) {
		this.conflictField = conflictField;
	}

	public Customer getCustomer() {
		return customer;
	}
	public void setCustomer(Customer customer) {
		this.customer = customer;
	}
	public String getContactId() {
		return contactId;
	}
	public void setContactId(String contactId) {
		this.contactId = contactId;
	}
	public TrailInfo getLeads() {
		return leads;
	}
	public void setLeads(TrailInfo leads) {
		this.leads = leads;
	}
	public ReStatusInfo getRetStatus() {
		return retStatus;
	}
	public void setRetStatus(ReStatusInfo retStatus) {
		this.retStatus = retStatus;
	}
	
	public List<TrailConflictInfo> getInfoConflict() {
		return infoConflict;
	}

	public void setInfoConflict(List<TrailConflictInfo> infoConflict) {
		this.infoConflict = infoConflict;
	}

	/**
	 * Returns the stored list, which is null until setConflictUsers is called.
	 */
	public List<TrailMemberInfo> getConflictUsers() {
		return conflictUsers;
	}

	public void setConflictUsers(List<TrailMemberInfo> conflictUsers) {
		this.conflictUsers = conflictUsers;
	}
}
