/*
 * Stores a draft of comment text in the comment_content table through ORMLite, with
 * CommentContentDaoImpl as its DAO. dynamicId and userId together locate a draft, and a stored
 * isComment flag is kept beside the text.
 */
package com.elvania.crm.data.model.dynamic;

import com.elvania.crm.data.model.DbEntity;
import com.elvania.crm.storage.dao.dynamic.CommentContentDaoImpl;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 未发出的评论草稿，按动态和用户保存
 */
@DatabaseTable(tableName = "comment_content", daoClass = CommentContentDaoImpl.class)
public class CommentContent extends DbEntity {

    private static final long serialVersionUID = 1L;

    @DatabaseField
    private String dynamicId;
    @DatabaseField
    private Long userId;
    @DatabaseField
    private String content;
    /**
     * The field is named isComment, while its accessors are isComment() and setComment(). As a
     * primitive boolean it defaults to false.
     */
    @DatabaseField
    private boolean isComment;

    public String getDynamicId() {
        return dynamicId;
    }

    public void setDynamicId(String dynamicId) {
        this.dynamicId = dynamicId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isComment() {
        return isComment;
    }

    public void setComment(boolean isComment) {
        this.isComment = isComment;
    }
}
