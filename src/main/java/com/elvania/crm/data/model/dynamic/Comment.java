/*
 * A comment entity mapped by ORMLite to the "comment" table through CommentDaoImpl, building on
 * AbstractDynamic for the inherited content field. dynamicId, opinionId, replyTo and orderId are
 * stored columns. itemId and atsUsers carry no @DatabaseField, so they exist only on the in-memory
 * object and are not filled when a row is read back.
 */
package com.elvania.crm.data.model.dynamic;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elvania.crm.storage.dao.dynamic.CommentDaoImpl;

/**
 * 评论
 */
@DatabaseTable(daoClass = CommentDaoImpl.class, tableName = "comment")
public class Comment extends AbstractDynamic {

    private static final long serialVersionUID = 7852853658165071261L;

    @DatabaseField
    private String dynamicId;

    @DatabaseField
    private String opinionId;

    private String itemId;

    @DatabaseField
    private Long replyTo;

    @DatabaseField
    private Long orderId;

    private UserCommVO[] atsUsers;

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public UserCommVO[] getAtsUsers() {
        return atsUsers;
    }

    public void setAtsUsers(UserCommVO[] atsUsers) {
        this.atsUsers = atsUsers;
    }

    /**
     * Replaces any existing array with a new one-element array holding atUser, so earlier @-users
     * are dropped rather than appended; a null atUser still yields an array of length 1.
     */
    public void setAtsUser(UserCommVO atUser) {
        this.atsUsers = new UserCommVO[1];
        this.atsUsers[0] = atUser;
    }

    /**
     * Wraps the raw text in a DynamicContent and stores it in the inherited content field; ORMLite
     * builds objects from rows through the no-argument constructor below, which leaves content
     * unset.
     */
    public Comment(String content) {
        this.content = new DynamicContent(content);
    }

    public Comment() {
    }

    public String getDynamicId() {
        return dynamicId;
    }

    public void setDynamicId(String dynamicId) {
        this.dynamicId = dynamicId;
    }

    public Long getReplyTo() {
        return replyTo;
    }

    public void setReplyTo(Long replyTo) {
        this.replyTo = replyTo;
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
}
