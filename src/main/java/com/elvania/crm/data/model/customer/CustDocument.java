/*
 * An ORMLite entity for document rows, kept in cust_document and reached through
 * CustDocumentDaoImpl. A document is tied to a record by itemid and to a module by pid, alongside
 * a userId, its creator, its dates and file metadata such as name, filetype and filesize. No field
 * is marked id = true, so this class declares no table key of its own, and id is an ordinary
 * column. Dates stay strings, and the numeric fields are nullable wrappers.
 */
package com.elvania.crm.data.model.customer;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elvania.crm.data.model.DbEntity;
import com.elvania.crm.storage.dao.customer.CustDocumentDaoImpl;

import java.io.Serializable;

/**
 * 文档: a document attached to a record (itemid) of a module (pid).
 */
@DatabaseTable(tableName = "cust_document", daoClass = CustDocumentDaoImpl.class)
public class CustDocument extends DbEntity implements Serializable {

    private static final long serialVersionUID = 1L;


    @DatabaseField
    private String name;
    /**
     * type and storeType are nullable Integers, and nothing here names their values. Callers must
     * handle null as well as any number that is stored.
     */
    @DatabaseField
    private Integer type;
    @DatabaseField
    private String module;
    @DatabaseField
    private String filetype;
    @DatabaseField
    private Long filesize;
    /**
     * A string file id, kept separate from the numeric id of the document row.
     */
    @DatabaseField
    private String mongodbFileId;
    @DatabaseField
    private Integer storeType;
    /**
     * The permission is kept as a raw string, and nothing here parses or enforces it.
     */
    @DatabaseField
    private String permission;
    @DatabaseField
    private Long createdBy;
    @DatabaseField
    private String createdDate;
    @DatabaseField
    private String updatedDate;

    @DatabaseField
    private Long id;
    /**
     * itemid and pid together place a document on a record of a module. Matching on itemid alone
     * could mix documents of different modules whose records share a number.
     */
    @DatabaseField
    private Long userId;
    @DatabaseField
    private Long itemid;
    @DatabaseField
    private Long pid;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getFiletype() {
        return filetype;
    }

    public void setFiletype(String filetype) {
        this.filetype = filetype;
    }

    public Long getFilesize() {
        return filesize;
    }

    public void setFilesize(Long filesize) {
        this.filesize = filesize;
    }

    public String getMongodbFileId() {
        return mongodbFileId;
    }

    public void setMongodbFileId(String mongodbFileId) {
        this.mongodbFileId = mongodbFileId;
    }

    public Integer getStoreType() {
        return storeType;
    }

    public void setStoreType(Integer storeType) {
        this.storeType = storeType;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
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

    public String getUpdatedDate() {
        return updatedDate;
    }

    public void setUpdatedDate(String updatedDate) {
        this.updatedDate = updatedDate;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getItemid() {
        return itemid;
    }

    public void setItemid(Long itemid) {
        this.itemid = itemid;
    }

    public Long getPid() {
        return pid;
    }

    public void setPid(Long pid) {
        this.pid = pid;
    }
}
