package com.elvania.crm.data.model.mail;

import java.util.List;

/**
 * Plain holder for an outgoing mail's header data; recipient lists are stored as given, not
 * copied.
 */
public class Email {

	private Long emailAccountId;

	private Long userId;

	private String emailSubject;

	private String priority;

	/**
	 * Primitive boolean, so it defaults to false when never set.
	 */
	private boolean needReceipt;

	private String emailOutState;

	/**
	 * Each recipient list may be null when unset; callers must check before iterating.
	 */
	private List<Recipient> toAddresses;

	private List<Recipient> ccAddresses;

	private List<Recipient> bccAddresses;

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Long getEmailAccountId() {
		return emailAccountId;
	}

	public void setEmailAccountId(Long emailAccountId) {
		this.emailAccountId = emailAccountId;
	}

	public String getEmailSubject() {
		return emailSubject;
	}

	public void setEmailSubject(String emailSubject) {
		this.emailSubject = emailSubject;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public boolean isNeedReceipt() {
		return needReceipt;
	}

	public void setNeedReceipt(boolean needReceipt) {
		this.needReceipt = needReceipt;
	}

	public String getEmailOutState() {
		return emailOutState;
	}

	public void setEmailOutState(String emailOutState) {
		this.emailOutState = emailOutState;
	}

	public List<Recipient> getToAddresses() {
		return toAddresses;
	}

	public void setToAddresses(List<Recipient> toAddresses) {
		this.toAddresses = toAddresses;
	}

	public List<Recipient> getCcAddresses() {
		return ccAddresses;
	}

	public void setCcAddresses(List<Recipient> ccAddresses) {
		this.ccAddresses = ccAddresses;
	}

	public List<Recipient> getBccAddresses() {
		return bccAddresses;
	}

	public void setBccAddresses(List<Recipient> bccAddresses) {
		this.bccAddresses = bccAddresses;
	}
}
