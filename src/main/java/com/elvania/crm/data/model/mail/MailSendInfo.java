package com.elvania.crm.data.model.mail;

import java.util.List;

/**
 * Compose-screen data: sender accounts with a default, signatures with a default, and attachments
 * split into old and new lists.
 */
public class MailSendInfo {

	private List<Accounts> accounts;

	/**
	 * Held separately from accounts; nothing here checks that it is one of the listed entries.
	 */
	private Accounts defaultAccount;

	private EmailDetails emailDetails;

	private String editorContent;

	private String emailId;

	/**
	 * Kept apart from newEmailAttachments; either list may be null when unset.
	 */
	private List<MailAttachment> oldEmailAttachments;

	private List<MailAttachment> newEmailAttachments;

	private List<Signatures> signatures;

	/**
	 * Not checked against the signatures list.
	 */
	private Signatures defaultSignature;

	public EmailDetails getEmailDetails() {
		return emailDetails;
	}

	public Accounts getDefaultAccount() {
		return defaultAccount;
	}

	public void setDefaultAccount(Accounts defaultAccount) {
		this.defaultAccount = defaultAccount;
	}

	public List<Accounts> getAccounts() {
		return accounts;
	}

	public void setAccounts(List<Accounts> accounts) {
		this.accounts = accounts;
	}

	public void setEmailDetails(EmailDetails emailDetails) {
		this.emailDetails = emailDetails;
	}

	public String getEditorContent() {
		return editorContent;
	}

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public void setEditorContent(String editorContent) {
		this.editorContent = editorContent;
	}

	public List<MailAttachment> getOldEmailAttachments() {
		return oldEmailAttachments;
	}

	public void setOldEmailAttachments(List<MailAttachment> oldEmailAttachments) {
		this.oldEmailAttachments = oldEmailAttachments;
	}

	public List<MailAttachment> getNewEmailAttachments() {
		return newEmailAttachments;
	}

	public void setNewEmailAttachments(List<MailAttachment> newEmailAttachments) {
		this.newEmailAttachments = newEmailAttachments;
	}

	public List<Signatures> getSignatures() {
		return signatures;
	}

	public void setSignatures(List<Signatures> signatures) {
		this.signatures = signatures;
	}

	public Signatures getDefaultSignature() {
		return defaultSignature;
	}

	public void setDefaultSignature(Signatures defaultSignature) {
		this.defaultSignature = defaultSignature;
	}
}
