/*
 * Maps one cached work report row in schedule_work_report through ORMLite, extending DbEntity. The
 * server's id and the owning userId are ordinary columns, so reports of several users can share
 * the table. Fields marked @DatabaseField are stored as received, with dates as text and flags as
 * strings. Check records, attachments and related activity are held only in memory and are null
 * after a row is read back. Several columns mirror those of ScheduleTask.
 */
package com.elvania.crm.data.model.workreport;

import com.elvania.crm.data.model.DbEntity;
import com.elvania.crm.data.model.PageList;
import com.elvania.crm.data.model.dynamic.Dynamic;
import com.elvania.crm.storage.dao.workreport.ScheduleWorkReportDaoImpl;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.util.List;

/**
 * 工作报告（日报、周报、月报），按用户缓存在本地
 */
@DatabaseTable(tableName = "schedule_work_report", daoClass = ScheduleWorkReportDaoImpl.class)
public class ScheduleWorkReport extends DbEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Not marked id = true, so ORMLite does not use it as the key, and the same value may appear
     * in several rows, for example under different userId values.
     */
    @DatabaseField
    private Long id;
    @DatabaseField
    private Long userId;
    /**
     * Primitive int with a default of 0 and no range check; this class fixes no meaning for its
     * values.
     */
    @DatabaseField
    private int type;
    @DatabaseField
    private Long reporter;
    @DatabaseField
    private String reportName;
    @DatabaseField
    private String content;
    @DatabaseField
    private String plan;
    @DatabaseField
    private String realize;
    /**
     * The period bounds are kept as text and never parsed here, so comparing or sorting them
     * depends on the server's format.
     */
    @DatabaseField
    private String startdate;
    @DatabaseField
    private String enddate;
    @DatabaseField
    private String createTime;
    /**
     * Both are stored as a single string rather than a list. Splitting them into ids is left to
     * callers, and no separator is defined here.
     */
    @DatabaseField
    private String checkerIds;
    @DatabaseField
    private String ccIds;
    /**
     * Primitive, so it reads 0 when absent. The isdraft string flag below is separate, and nothing
     * here keeps the two consistent.
     */
    @DatabaseField
    private int status;
    @DatabaseField
    private String isdraft;
    @DatabaseField
    private Long createdBy;
    @DatabaseField
    private String createdDate;
    @DatabaseField
    private String updatedDate;
    @DatabaseField
    private Long managerId;
    @DatabaseField
    private Long itemid;
    @DatabaseField
    private String isFinished;
    /**
     * These primitive fields default to false and 0 when the reply or the row lacks them, whereas
     * the boxed Long columns stay null.
     */
    @DatabaseField
    private boolean participator;
    @DatabaseField
    private int priority;
    @DatabaseField
    private int progress;
    /**
     * A boxed Long time, unlike startdate and enddate, which are strings; the two forms are not
     * kept in step.
     */
    @DatabaseField
    private Long endTime;
    private List<WorkReportCheckInfo> checkInfo;
    private List<WorkReportAttachment> files;
    /**
     * Typed as a PageList of Dynamic entries; how it pages is defined by PageList, not here.
     */
    private PageList<Dynamic> dynamicResult;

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

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Long getReporter() {
        return reporter;
    }

    public void setReporter(Long reporter) {
        this.reporter = reporter;
    }

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPlan() {
        return plan;
    }

    public void setPlan(String plan) {
        this.plan = plan;
    }

    public String getRealize() {
        return realize;
    }

    public void setRealize(String realize) {
        this.realize = realize;
    }

    public String getStartdate() {
        return startdate;
    }

    public void setStartdate(String startdate) {
        this.startdate = startdate;
    }

    public String getEnddate() {
        return enddate;
    }

    public void setEnddate(String enddate) {
        this.enddate = enddate;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getCheckerIds() {
        return checkerIds;
    }

    public void setCheckerIds(String checkerIds) {
        this.checkerIds = checkerIds;
    }

    public String getCcIds() {
        return ccIds;
    }

    public void setCcIds(String ccIds) {
        this.ccIds = ccIds;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getIsdraft() {
        return isdraft;
    }

    public void setIsdraft(String isdraft) {
        this.isdraft = isdraft;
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

    public Long getManagerId() {
        return managerId;
    }

    public void setManagerId(Long managerId) {
        this.managerId = managerId;
    }

    public Long getItemid() {
        return itemid;
    }

    public void setItemid(Long itemid) {
        this.itemid = itemid;
    }

    public String getIsFinished() {
        return isFinished;
    }

    public void setIsFinished(String isFinished) {
        this.isFinished = isFinished;
    }

    public boolean getParticipator() {
        return participator;
    }

    public void setParticipator(boolean participator) {
        this.participator = participator;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public Long getEndTime() {
        return endTime;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    public List<WorkReportCheckInfo> getCheckInfo() {
        return checkInfo;
    }

    public void setCheckInfo(List<WorkReportCheckInfo> checkInfo) {
        this.checkInfo = checkInfo;
    }

    public List<WorkReportAttachment> getFiles() {
        return files;
    }

    public void setFiles(List<WorkReportAttachment> files) {
        this.files = files;
    }

    public PageList<Dynamic> getDynamicResult() {
        return dynamicResult;
    }

    public void setDynamicResult(PageList<Dynamic> dynamicResult) {
        this.dynamicResult = dynamicResult;
    }
}
