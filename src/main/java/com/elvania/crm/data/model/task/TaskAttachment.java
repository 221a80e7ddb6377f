/*
 * Describes a file attached to a task, mapped by ORMLite to the task_attachment table through
 * TaskAttachmentDaoImpl. Fields marked @DatabaseField are persisted, while filePath, fileType,
 * isOnCloud and contentFile are held only in memory on the object. Equality counts two attachments
 * as the same file when any one of the id, the file path or the mongodbFileId matches.
 */
package com.elvania.crm.data.model.task;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elvania.crm.data.model.DbEntity;
import com.elvania.crm.data.model.dynamic.ContentFile;
import com.elvania.crm.storage.dao.task.TaskAttachmentDaoImpl;

/**
 * 任务附件
 */
@DatabaseTable(tableName = "task_attachment", daoClass = TaskAttachmentDaoImpl.class)
public class TaskAttachment extends DbEntity {
    @DatabaseField
    private String createdDate;
    @DatabaseField
    private Long eventId;// 任务ID
    @DatabaseField
    private String fileExt;
    @DatabaseField
    private String fileName;
    @DatabaseField
    private Long fileSize;
    @DatabaseField
    private String fileUrl;
    @DatabaseField
    private Long createdBy;
    @DatabaseField
    private Long id;// 附件ID
    @DatabaseField
    private String mongodbFileId;
    @DatabaseField
    private int storeType;
    /**
     * Not annotated, so ORMLite neither writes nor reads these four fields. After a load from the
     * table they keep their defaults (null, 0, false) until set.
     */
    private String filePath;
    private int fileType;
    private boolean isOnCloud;
    private ContentFile contentFile;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMongodbFileId() {
        return mongodbFileId;
    }

    public void setMongodbFileId(String mongodbFileId) {
        this.mongodbFileId = mongodbFileId;
    }

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public String getFileExt() {
        return fileExt;
    }

    public void setFileExt(String fileExt) {
        this.fileExt = fileExt;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public Long getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(Long createdBy) {
        this.createdBy = createdBy;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public int getStoreType() {
        return storeType;
    }

    public void setStoreType(int storeType) {
        this.storeType = storeType;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public boolean isOnCloud() {
        return isOnCloud;
    }

    /**
     * The setter drops the is prefix, so JavaBeans tools see this boolean property as onCloud.
     */
    public void setOnCloud(boolean onCloud) {
        isOnCloud = onCloud;
    }

    public ContentFile getContentFile() {
        return contentFile;
    }

    public void setContentFile(ContentFile contentFile) {
        this.contentFile = contentFile;
    }

    /**
     * Returns true when any one of id, filePath or mongodbFileId is non-null here and equal on the
     * other object; the three keys are checked independently and then OR-ed. Example: this object
     * has id 5 and filePath null, and the other has id 5 and a different path, so isId is true and
     * the result is true. A null argument leaves isEquals false.
     */
    @Override
    public boolean equals(Object o) {
        boolean isEquals = false;
        TaskAttachment attachment = (TaskAttachment)o;
        if (attachment != null) {
            Long tempId = attachment.getId();
            String tempPath = attachment.getFilePath();
            String tempMongoId = attachment.getMongodbFileId();
            boolean isId = false;
            boolean isPath = false;
            boolean isMongoId = false;
            // Each check needs this object's key to be non-null, so two attachments that both lack
            // all three keys are not equal.
            if (id != null && id.equals(tempId))
                isId = true;
            if (filePath != null && filePath.equals(tempPath))
                isPath = true;
            if (mongodbFileId != null && mongodbFileId.equals(tempMongoId))
                isMongoId = true;
            if (isId || isPath || isMongoId)
                isEquals = true;
        }
        return isEquals;
    }

}
