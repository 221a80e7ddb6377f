/*
 * Maps one mail of the mail list to the ORMLite table mail_item, read and written through
 * MailItemDaoImpl. Each row holds the mail's sender and receiver, subject, flags, counts, send
 * time and customer and contact ids. Identity rests on dataId alone: equals and hashCode ignore
 * every other field, so two copies of the same mail with different read state or folder are equal,
 * and a HashSet or a list removal treats them as one. Items with a null dataId are equal only to
 * themselves, yet all hash to 0, which still keeps the equals and hashCode contract.
 */
package com.elvania.crm.data.model.mail;

import com.elvania.crm.data.model.DbEntity;
import com.elvania.crm.storage.dao.mail.MailItemDaoImpl;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A mail of the mail list, kept per user and folder.
 */
@DatabaseTable(tableName = "mail_item", daoClass = MailItemDaoImpl.class)
public class MailItem extends DbEntity {

    private static final long serialVersionUID = 1L;

    /**
     * This is the key used by equals and hashCode. Changing it on an item already in a HashSet or
     * HashMap leaves the item in the wrong bucket, so set it before adding.
     */
    @DatabaseField
    private Long dataId;

    @DatabaseField
    private Long userId;

    /**
     * Boxed Long, so an item not placed in a folder stores null.
     */
    @DatabaseField
    private Long folderId;

    @DatabaseField
    private String senderName;

    @DatabaseField
    private String account;

    @DatabaseField
    private String receiverName;

    /**
     * Free text; nothing here limits it to particular values.
     */
    @DatabaseField
    private String inOrOut;

    @DatabaseField
    private String address;

    @DatabaseField
    private String subject;

    @DatabaseField
    private boolean needReceipt;

    @DatabaseField
    private boolean read;

    @DatabaseField
    private String flag;

    @DatabaseField
    private String emailId;

    @DatabaseField
    private int openedCount;

    /**
     * Primitive long, so an unset send time reads as 0 and sorts before any positive time in an
     * ascending sort.
     */
    @DatabaseField
    private long sentDateTime;

    @DatabaseField
    private boolean attach;

    /**
     * Stored in the same row as the list fields, so every query that loads whole items also loads
     * the content.
     */
    @DatabaseField
    private String content;

    @DatabaseField
    private String custId;

    @DatabaseField
    private String contactId;

    /**
     * Primitive long, so an untagged item reads as 0 rather than null.
     */
    @DatabaseField
    private long tagId;

    /**
     * The field is named isRedFlag, so its accessors are isIsRedFlag and setIsRedFlag.
     */
    @DatabaseField
    private boolean isRedFlag;

    @DatabaseField
    private boolean systemFolder;

    public Long getDataId() {
        return dataId;
    }

    public void setDataId(Long dataId) {
        this.dataId = dataId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getFolderId() {
        return folderId;
    }

    public void setFolderId(Long folderId) {
        this.folderId = folderId;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public String getInOrOut() {
        return inOrOut;
    }

    public void setInOrOut(String inOrOut) {
        this.inOrOut = inOrOut;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public boolean isNeedReceipt() {
        return needReceipt;
    }

    public void setNeedReceipt(boolean needReceipt) {
        this.needReceipt = needReceipt;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public String getEmailId() {
        return emailId;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

    public int getOpenedCount() {
        return openedCount;
    }

    public void setOpenedCount(int openedCount) {
        this.openedCount = openedCount;
    }

    public long getSentDateTime() {
        return sentDateTime;
    }

    public void setSentDateTime(long sentDateTime) {
        this.sentDateTime = sentDateTime;
    }

    public boolean isAttach() {
        return attach;
    }

    public void setAttach(boolean attach) {
        this.attach = attach;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCustId() {
        return custId;
    }

    public void setCustId(String custId) {
        this.custId = custId;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public long getTagId() {
        return tagId;
    }

    public void setTagId(long tagId) {
        this.tagId = tagId;
    }

    public boolean isIsRedFlag() {
        return isRedFlag;
    }

    public void setIsRedFlag(boolean isRedFlag) {
        this.isRedFlag = isRedFlag;
    }

    public boolean isSystemFolder() {
        return systemFolder;
    }

    public void setSystemFolder(boolean systemFolder) {
        this.systemFolder = systemFolder;
    }


    /**
     * Two items are the same mail when their dataId is the same.
     */
    @Override
    public boolean equals(Object o) {
        // A reference compared with itself is equal here, which also makes an item with a null
        // dataId equal to itself.
        if (this == o) {
            return true;
        }
        // instanceof also rejects null, so equals(null) returns false.
        if (!(o instanceof MailItem)) {
            return false;
        }
        MailItem other = (MailItem) o;
        // A null dataId never matches, not even another null. For example, two new items that both
        // have a null dataId are unequal, while items whose dataId values are both 42 are equal.
        return dataId != null && dataId.equals(other.dataId);
    }

    @Override
    public int hashCode() {
        // Hashes only dataId, which matches equals. A null dataId gives 0, so all items without a
        // dataId share one bucket but stay distinct.
        return dataId == null ? 0 : dataId.hashCode();
    }
}
