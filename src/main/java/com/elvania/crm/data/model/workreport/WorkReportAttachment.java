/*
 * Maps one work-report file attachment to the work_report_attachment table via ORMLite. Every
 * annotated field is a column: the file's name, extension, size, URL and storage ids, its owner
 * and creator, plus numeric type codes. filePath alone has no annotation, so it lives only in
 * memory. Callers fill and read the fields through plain accessors, and the DAO class in the
 * annotation does the storing.
 */
package com.elvania.crm.data.model.workreport;

import com.elvania.crm.data.model.DbEntity;
import com.elvania.crm.storage.dao.workreport.WorkReportAttachmentDaoImpl;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 工作报告附件
 */
@DatabaseTable(tableName = "work_report_attachment", daoClass = WorkReportAttachmentDaoImpl.class)
public class WorkReportAttachment extends DbEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Numeric columns use boxed types, so a column with no value loads as null rather than 0.
     * Callers must check for null before unboxing.
     */
    @DatabaseField
    private Long id;
    @DatabaseField
    private Long eventId;
    @DatabaseField
    private String name;
    @DatabaseField
    private String fileExt;
    @DatabaseField
    private Long filesize;
    @DatabaseField
    private String fileUrl;
    @DatabaseField
    private String mongodbFileId;
    @DatabaseField
    private String sourceId;
    @DatabaseField
    private String module;
    /**
     * The creation time is kept as the text the source supplied and is never parsed here. Any
     * ordering by this value is text ordering.
     */
    @DatabaseField
    private String createdDate;
    @DatabaseField
    private Long createdBy;
    @DatabaseField
    private Long itemid;
    @DatabaseField
    private String permission;
    @DatabaseField
    private Long pid;
    /**
     * storeType and type are integer codes whose meanings are not set in this class. They are
     * stored and returned unchanged.
     */
    @DatabaseField
    private Integer storeType;
    @DatabaseField
    private Integer type;
    @DatabaseField
    private String filetype;
    private String filePath;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFileExt() {
        return fileExt;
    }

    public void setFileExt(String fileExt) {
        this.fileExt = fileExt;
    }

    public Long getFilesize() {
        return filesize;
    }

    public void setFilesize(Long filesize) {
        this.filesize = filesize;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getMongodbFileId() {
        return mongodbFileId;
    }

    public void setMongodbFileId(String mongodbFileId) {
        this.mongodbFileId = mongodbFileId;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public Long getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(Long createdBy) {
        this.createdBy = createdBy;
    }

    public Long getItemid() {
        return itemid;
    }

    public void setItemid(Long itemid) {
        this.itemid = itemid;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public Long getPid() {
        return pid;
    }

    public void setPid(Long pid) {
        this.pid = pid;
    }

    public Integer getStoreType() {
        return storeType;
    }

    public void setStoreType(Integer storeType) {
        this.storeType = storeType;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getFiletype() {
        return filetype;
    }

    public void setFiletype(String filetype) {
        this.filetype = filetype;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
