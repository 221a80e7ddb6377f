/*
 * Serves as the base for stored posts and comments: subclasses inherit the id, index, creator and
 * creation date columns. content points to a DynamicContent that is not a column here, so it must
 * be loaded and attached separately.
 */
package com.elvania.crm.data.model.dynamic;

import com.elvania.crm.data.model.DbEntity;
import com.j256.ormlite.field.DatabaseField;

/**
 * 动态和评论共有的部分：id、发布人、发布时间和内容（内容另存在 DynamicContent 表）
 */
public abstract class AbstractDynamic extends DbEntity {

    private static final long serialVersionUID = 1L;

    @DatabaseField
    private String id;
    /**
     * index and createBy are boxed, so unset values read null.
     */
    @DatabaseField
    private Long index;
    @DatabaseField
    private Long createBy;
    @DatabaseField
    private String createDate;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Long getIndex() {
        return index;
    }

    public void setIndex(Long index) {
        this.index = index;
    }

    public Long getCreateBy() {
        return createBy;
    }

    public void setCreateBy(Long createBy) {
        this.createBy = createBy;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    protected DynamicContent content;

    public DynamicContent getContent() {
        return content;
    }

    public void setContent(DynamicContent content) {
        this.content = content;
    }
}
