/*
 * A dynamic record mapped by ORMLite to the "dynamic" table via DynamicDaoImpl, extending
 * AbstractGroupDynamic and exposing its comments through IComments. Of the fields declared here,
 * only those marked @DatabaseField are stored: the counters, the approvered and favorited flags,
 * repostDynamicId, custName, isSendFailed and userId. The attached Stream, the comment list, the
 * approvers, the location and relDy are not filled by ORMLite when a row is read. getCommentCount
 * returns the stored counter rather than commentList's size, so the two can differ.
 */
package com.elvania.crm.data.model.dynamic;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.storage.dao.dynamic.DynamicDaoImpl;

import java.util.List;

/**
 * 客户动态
 */
@DatabaseTable(daoClass = DynamicDaoImpl.class, tableName = "dynamic")
public class Dynamic extends AbstractGroupDynamic implements IComments {

    private static final long serialVersionUID = 1038466096956393856L;

    /**
     * Not a column here; Stream rows carry their own dynamicId in the dynamicStream table.
     */
    private Stream stream;

    private List<Comment> commentList;

    /**
     * Stored separately from commentList and never recomputed in this class; setCommentCount is
     * its only writer here.
     */
    @DatabaseField
    private int commentCount;

    @DatabaseField
    private int approveCount;

    @DatabaseField
    private int approvered;

    /**
     * 是否收藏0没有收藏， 大于0收藏
     */
    @DatabaseField
    private int favorited;

    private List<Employee> approvers;

    private DynamicLocation location;

    /**
     * 转发的原动态
     */
    private Dynamic relDy;

    /**
     * 是否是转发动态
     */
    @DatabaseField
    private String repostDynamicId;

    @DatabaseField
    private String custName;

    /**
     * 临时字段1为失败
     */
    @DatabaseField
    private int isSendFailed;

    @DatabaseField
    private Long userId;

    public Dynamic() {
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public int getIsSendFailed() {
        return isSendFailed;
    }

    public void setIsSendFailed(int isSendFailed) {
        this.isSendFailed = isSendFailed;
    }

    @Override
    public List<Comment> getCommentList() {
        return commentList;
    }

    public void setCommentList(List<Comment> commentList) {
        this.commentList = commentList;
    }

    public Stream getStream() {
        return stream;
    }

    public void setStream(Stream stream) {
        this.stream = stream;
    }

    @Override
    public int getCommentCount() {
        return commentCount;
    }

    /**
     * Accepts an Integer, which is unboxed into the int field; getCommentCount reads it back as a
     * plain int.
     */
    public void setCommentCount(Integer commentCount) {
        this.commentCount = commentCount;
    }

    public int getApproveCount() {
        return approveCount;
    }

    public void setApproveCount(int approveCount) {
        this.approveCount = approveCount;
    }

    public int getApprovered() {
        return approvered;
    }

    public void setApprovered(int approvered) {
        this.approvered = approvered;
    }

    public List<Employee> getApprovers() {
        return approvers;
    }

    public void setApprovers(List<Employee> approvers) {
        this.approvers = approvers;
    }

    public int getFavorited() {
        return favorited;
    }

    public void setFavorited(int favorited) {
        this.favorited = favorited;
    }

    public DynamicLocation getLocation() {
        return location;
    }

    public void setLocation(DynamicLocation location) {
        this.location = location;
    }

    public Dynamic getRelDy() {
        return relDy;
    }

    public void setRelDy(Dynamic relDy) {
        this.relDy = relDy;
    }

    public String getRepostDynamicId() {
        return repostDynamicId;
    }

    public void setRepostDynamicId(String repostDynamicId) {
        this.repostDynamicId = repostDynamicId;
    }

    public String getCustName() {
        return custName;
    }

    public void setCustName(String custName) {
        this.custName = custName;
    }

    /**
     * Prints relDy through its own toString, so a repost nests the original dynamic's full text;
     * commentList and approvers are printed through List.toString.
     */
    @Override
    public String toString() {
        return "Dynamic{" +
                "stream=" + stream +
                ", commentList=" + commentList +
                ", commentCount=" + commentCount +
                ", approveCount=" + approveCount +
                ", approvered=" + approvered +
                ", favorited=" + favorited +
                ", approvers=" + approvers +
                ", location=" + location +
                ", relDy=" + relDy +
                ", repostDynamicId='" + repostDynamicId + '\'' +
                ", custName='" + custName + '\'' +
                ", isSendFailed=" + isSendFailed +
                ", userId=" + userId +
                '}';
    }
}
