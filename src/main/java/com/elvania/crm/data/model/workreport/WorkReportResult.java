/*
 * Plain holder for one work report record: the author, receiver, checker ids, content, plan and
 * results text, status, type code, dates and attachments. It has no logic, and each getter returns
 * exactly what the matching setter last stored.
 */
package com.elvania.crm.data.model.workreport;

import java.util.List;

/**
 * The date fields are plain strings and nothing here parses them. Only numeric and list fields
 * carry types, so any date format or checking happens in the code that fills this object.
 */
public class WorkReportResult {
    // id
    private Long id;
    //上级ID
    private String checkerIds;
    // 内容
    private String content;
    // 接收人id
    private Long reporter;
    // 创建人id
    private Long createdBy;
    // 构建周月时间
    private String startdate;
    // 实现和成果
    private String realize;
    // 计划和收获
    private String plan;

    // 状态
    private int status;
    // 类型 1：日志 2：周报 3：月报 4：评论 6：系统提醒 7：工作申请
    private int type;

    //创建时间
    private String createdDate;

    // 附件列表
    private List<WorkReportAttachment> attList;

    public Long getId() {
        return id;
    }

    public String getCheckerIds() {
        return checkerIds;
    }

    public String getContent() {
        return content;
    }

    public Long getCreatedBy() {
        return createdBy;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public String getPlan() {
        return plan;
    }

    public String getRealize() {
        return realize;
    }

    public Long getReporter() {
        return reporter;
    }

    public String getStartdate() {
        return startdate;
    }

    /**
     * An int with no setter call yet reads as 0, which callers cannot tell apart from a real
     * status 0.
     */
    public int getStatus() {
        return status;
    }

    /**
     * Returns the raw type code. Nothing here limits it to the codes listed on the field, and an
     * unset value is 0.
     */
    public int getType() {
        return type;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setCheckerIds(String checkerIds) {
        this.checkerIds = checkerIds;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCreatedBy(Long createdBy) {
        this.createdBy = createdBy;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public void setPlan(String plan) {
        this.plan = plan;
    }

    public void setRealize(String realize) {
        this.realize = realize;
    }

    public void setReporter(Long reporter) {
        this.reporter = reporter;
    }

    public void setStartdate(String startdate) {
        this.startdate = startdate;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Accepts any int, so a code outside the listed set is stored unchanged.
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * Null until setAttList is called. The stored list is returned directly, not copied.
     */
    public List<WorkReportAttachment> getAttList() {
        return attList;
    }

    public void setAttList(List<WorkReportAttachment> attList) {
        this.attList = attList;
    }
}
