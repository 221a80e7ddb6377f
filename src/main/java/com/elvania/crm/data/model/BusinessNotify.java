/*
 * Carries six plain string settings: an end-date pair and a plan-date pair, each a value plus a
 * notify entry, then an end-date money notify entry and a remit notify entry. Nothing here parses,
 * defaults or validates them. Every field starts null, and each setter stores whatever string it
 * is given.
 */
package com.elvania.crm.data.model;

public class BusinessNotify {

	private String beforeEnddate;
	private String beforeEnddateNotify;
	private String beforePlanDate;
	private String beforePlanDateNotify;
	private String enddateMoneyNotify;
	private String remitNotify;
	public String getBeforeEnddate() {
		return beforeEnddate;
	}
	public void setBeforeEnddate(String beforeEnddate) {
		this.beforeEnddate = beforeEnddate;
	}

	public String getBeforeEnddateNotify() {
		return beforeEnddateNotify;
	}
	public void setBeforeEnddateNotify(String beforeEnddateNotify) {
		this.beforeEnddateNotify = beforeEnddateNotify;
	}
	
	public String getBeforePlanDate() {
		return beforePlanDate;
	}
	public void setBeforePlanDate(String beforePlanDate) {
		this.beforePlanDate = beforePlanDate;
	}
	public String getBeforePlanDateNotify() {
		return beforePlanDateNotify;
	}
	public void setBeforePlanDateNotify(String beforePlanDateNotify) {
		this.beforePlanDateNotify = beforePlanDateNotify;
	}
	public String getEnddateMoneyNotify() {
		return enddateMoneyNotify;
	}
	public void setEnddateMoneyNotify(String enddateMoneyNotify) {
		this.enddateMoneyNotify = enddateMoneyNotify;
	}
	public String getRemitNotify() {
		return remitNotify;
	}
	public void setRemitNotify(String remitNotify) {
		this.remitNotify = remitNotify;
	}
	
	
}
