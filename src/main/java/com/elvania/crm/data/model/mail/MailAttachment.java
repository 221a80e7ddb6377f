/*
 * Maps one attachment row of the ORMLite table mail_attachment, read and written through
 * MailAttachmentDaoImpl. Every field is a column, so an attachment fetched for a mail by dataId
 * comes back with its name, path, sizes, type and load flag. The size is kept twice, as a Long in
 * fileSize and as text in displaySize, and nothing here keeps the two in step.
 */
package com.elvania.crm.data.model.mail;

import com.elvania.crm.data.model.DbEntity;
import com.elvania.crm.storage.dao.mail.MailAttachmentDaoImpl;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An attachment (of a mail, a task, a report, a comment...): its file, size and where it is kept; rows of mail attachments are kept by dataId.
 */
@DatabaseTable(tableName = "mail_attachment", daoClass = MailAttachmentDaoImpl.class)
public class MailAttachment extends DbEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed Long, so an attachment not yet tied to a mail stores null here.
     */
    @DatabaseField
    private Long dataId;

    @DatabaseField
    private String filePath;

    @DatabaseField
    private String fileName;

    @DatabaseField
    private String sourceId;

    /**
     * Boxed, so an unknown size is null; unboxing it to a long without a check throws
     * NullPointerException.
     */
    @DatabaseField
    private Long fileSize;

    @DatabaseField
    private String displaySize;

    @DatabaseField
    private Long attachId;

    /**
     * An int code that defaults to 0; no meaning is attached to its values here.
     */
    @DatabaseField
    private int type;

    @DatabaseField
    private String attExtension;

    /**
     * Primitive boolean, so a new row starts as false until set. Its getter is named getHasLoaded
     * rather than isHasLoaded.
     */
    @DatabaseField
    private boolean hasLoaded;

    public Long getDataId() {
        return dataId;
    }

    public void setDataId(Long dataId) {
        this.dataId = dataId;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public String getDisplaySize() {
        return displaySize;
    }

    public void setDisplaySize(String displaySize) {
        this.displaySize = displaySize;
    }

    public Long getAttachId() {
        return attachId;
    }

    public void setAttachId(Long attachId) {
        this.attachId = attachId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getAttExtension() {
        return attExtension;
    }

    public void setAttExtension(String attExtension) {
        this.attExtension = attExtension;
    }

    public boolean getHasLoaded() {
        return hasLoaded;
    }

    public void setHasLoaded(boolean hasLoaded) {
        this.hasLoaded = hasLoaded;
    }

}
