package com.elvania.crm.data.model.mail;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elvania.crm.data.model.DbEntity;
import com.elvania.crm.storage.dao.mail.MailPreviewDaoImpl;

import java.util.List;

/**
 * Persisted through OrmLite in table mail_preview, with MailPreviewDaoImpl as its DAO.
 */
@DatabaseTable(tableName = "mail_preview", daoClass = MailPreviewDaoImpl.class)
public class MailPreview extends DbEntity {

    /**
     * Fixed so serialized instances stay compatible while the class shape changes.
     */
    private static final long serialVersionUID = 2171050254147295383L;

    @DatabaseField
    private Long dataId;

    /**
     * OrmLite rejects a row whose subject is null, so set it before saving.
     */
    @DatabaseField(canBeNull = false)
    private String emailSubject;

    @DatabaseField
    private String fromAddr;

    @DatabaseField
    private String fromName;

    @DatabaseField
    private Long sendingDate;

    @DatabaseField
    private String emailContent;

    @DatabaseField
    private Long folderId;

    /**
     * Only the string form of each recipient list is stored in the table.
     */
    @DatabaseField
    private String toAddressesStr;

    /**
     * Not annotated, so OrmLite never stores this list; it is lost on reload unless rebuilt from
     * toAddressesStr.
     */
    private List<Recipient> toAddresses;

    @DatabaseField
    private String ccAddressesStr;

    /**
     * Not persisted either; ccAddressesStr is the stored form.
     */
    private List<Recipient> ccAddresses;

    @DatabaseField
    private String bccAddressesStr;

    /**
     * Not persisted either; bccAddressesStr is the stored form.
     */
    private List<Recipient> bccAddresses;

    @DatabaseField
    private Long emailAccountId;

    @DatabaseField
    private String emailOutState;

    /**
     * Primitive boolean columns read as false when never set.
     */
    @DatabaseField
    private boolean sentLater;

    @DatabaseField
    private String emailId;

    @DatabaseField
    private boolean read;

    @DatabaseField
    private boolean needReceipt;

    public Long getDataId() {
        return dataId;
    }

    public void setDataId(Long dataId) {
        this.dataId = dataId;
    }

    public String getEmailSubject() {
        return emailSubject;
    }

    public void setEmailSubject(String emailSubject) {
        this.emailSubject = emailSubject;
    }

    public String getFromAddr() {
        return fromAddr;
    }

    public void setFromAddr(String fromAddr) {
        this.fromAddr = fromAddr;
    }

    public String getFromName() {
        return fromName;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public Long getSendingDate() {
        return sendingDate;
    }

    public void setSendingDate(Long sendingDate) {
        this.sendingDate = sendingDate;
    }

    public String getEmailContent() {
        return emailContent;
    }

    public void setEmailContent(String emailContent) {
        this.emailContent = emailContent;
    }

    public Long getFolderId() {
        return folderId;
    }

    public void setFolderId(Long folderId) {
        this.folderId = folderId;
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

    public String getToAddressesStr() {
        return toAddressesStr;
    }

    public void setToAddressesStr(String toAddressesStr) {
        this.toAddressesStr = toAddressesStr;
    }

    public String getCcAddressesStr() {
        return ccAddressesStr;
    }

    public void setCcAddressesStr(String ccAddressesStr) {
        this.ccAddressesStr = ccAddressesStr;
    }

    public String getBccAddressesStr() {
        return bccAddressesStr;
    }

    public void setBccAddressesStr(String bccAddressesStr) {
        this.bccAddressesStr = bccAddressesStr;
    }

    public Long getEmailAccountId() {
        return emailAccountId;
    }

    public void setEmailAccountId(Long emailAccountId) {
        this.emailAccountId = emailAccountId;
    }

    public String getEmailOutState() {
        return emailOutState;
    }

    public void setEmailOutState(String emailOutState) {
        this.emailOutState = emailOutState;
    }

    public boolean isSentLater() {
        return sentLater;
    }

    public void setSentLater(boolean sentLater) {
        this.sentLater = sentLater;
    }

    public String getEmailId() {
        return emailId;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isNeedReceipt() {
        return needReceipt;
    }

    public void setNeedReceipt(boolean needReceipt) {
        this.needReceipt = needReceipt;
    }

}
