/*
 * Maps text and its attachments to the dynamic_content table through ORMLite, with ContentDaoImpl
 * as its DAO. dynamicId and opinionId are the two link columns, title and content hold the stored
 * text, and orderId is a boxed number stored with them.
 */
package com.elvania.crm.data.model.dynamic;

import com.elvania.crm.data.model.DbEntity;
import com.elvania.crm.storage.dao.dynamic.ContentDaoImpl;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.util.List;

/**
 * 动态、评论或审批意见的内容及附件，按 dynamicId 或 opinionId 关联
 */
@DatabaseTable(tableName = "dynamic_content", daoClass = ContentDaoImpl.class)
public class DynamicContent extends DbEntity {

    private static final long serialVersionUID = 1L;

    @DatabaseField
    private String dynamicId;
    @DatabaseField
    private String opinionId;
    @DatabaseField
    private Long orderId;
    @DatabaseField
    private String title;
    @DatabaseField
    private String content;
    private List<ContentFile> fileList;

    public String getDynamicId() {
        return dynamicId;
    }

    public void setDynamicId(String dynamicId) {
        this.dynamicId = dynamicId;
    }

    public String getOpinionId() {
        return opinionId;
    }

    public void setOpinionId(String opinionId) {
        this.opinionId = opinionId;
    }

    public Long getOrderId() {
        return orderId;
    }

    public void setOrderId(Long orderId) {
        this.orderId = orderId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public List<ContentFile> getFileList() {
        return fileList;
    }

    public void setFileList(List<ContentFile> fileList) {
        this.fileList = fileList;
    }

    public DynamicContent() {
    }

    /**
     * Sets only content and leaves both link ids null. Set dynamicId or opinionId before saving so
     * the row can be found again by its link.
     */
    public DynamicContent(String content) {
        this.content = content;
    }
}
