/*
 * Stores one approval opinion as an ORMLite row in table approve_opinion, with
 * ApproveOpinionDaoImpl as its DAO. Each row is identified by a string id and linked to its order
 * through orderId. Only id, orderId and createDate are mapped columns. createUser, content and
 * commentList carry no @DatabaseField, so ORMLite neither saves nor loads them.
 */
package com.elvania.crm.data.model.approval;

import com.elvania.crm.data.model.DbEntity;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.dynamic.Comment;
import com.elvania.crm.data.model.dynamic.DynamicContent;
import com.elvania.crm.storage.dao.approval.ApproveOpinionDaoImpl;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.util.List;

/**
 * 审批意见（审批动态），内容和评论另存在各自的表里
 */
@DatabaseTable(tableName = "approve_opinion", daoClass = ApproveOpinionDaoImpl.class)
public class ApproveOpinion extends DbEntity {

    private static final long serialVersionUID = 1L;

    /**
     * id is a String while orderId is a Long of the same type as Approval's orderId, so linking an
     * opinion to a cached order goes through orderId.
     */
    @DatabaseField
    private String id;
    @DatabaseField
    private Long orderId;
    @DatabaseField
    private String createDate;
    /**
     * These three fields are filled in memory only; an ApproveOpinion read back from its table has
     * them null until they are loaded and set separately.
     */
    private Employee createUser;
    private DynamicContent content;
    private List<Comment> commentList;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Long getOrderId() {
        return orderId;
    }

    public void setOrderId(Long orderId) {
        this.orderId = orderId;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public Employee getCreateUser() {
        return createUser;
    }

    public void setCreateUser(Employee createUser) {
        this.createUser = createUser;
    }

    public DynamicContent getContent() {
        return content;
    }

    public void setContent(DynamicContent content) {
        this.content = content;
    }

    public List<Comment> getCommentList() {
        return commentList;
    }

    public void setCommentList(List<Comment> commentList) {
        this.commentList = commentList;
    }
}
