/*
 * Maps one cached task row in the schedule_task table through ORMLite, extending DbEntity. The
 * server's task id and the owning userId are ordinary columns, which lets rows of several users
 * share the table. The alert, lock and finished flags are kept as strings exactly as received,
 * times as boxed Long values and dates as text. Only fields marked @DatabaseField are stored; the
 * parents list lives only in memory.
 */
package com.elvania.crm.data.model.task;

import com.elvania.crm.data.model.DbEntity;
import com.elvania.crm.storage.dao.task.ScheduleTaskDaoImpl;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.util.List;

/**
 * 任务（日程任务），按用户缓存在本地
 */
@DatabaseTable(tableName = "schedule_task", daoClass = ScheduleTaskDaoImpl.class)
public class ScheduleTask extends DbEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Not marked id = true, so ORMLite does not treat it as the key. The same value may appear in
     * more than one row, for example once for each userId.
     */
    @DatabaseField
    private Long id;
    /**
     * Ties the cached row to a user, which lets one table hold tasks for several users.
     */
    @DatabaseField
    private Long userId;
    @DatabaseField
    private String title;
    @DatabaseField
    private Long createdBy;
    @DatabaseField
    private String createrName;
    @DatabaseField
    private Long managerId;
    @DatabaseField
    private String managerName;
    /**
     * parentid and rootid are plain Long columns. Nothing here checks that they name existing
     * rows, or that rootid is reached by following parentid.
     */
    @DatabaseField
    private Long parentid;
    @DatabaseField
    private String parentTitle;
    @DatabaseField
    private Long rootid;
    @DatabaseField
    private Long itemid;
    @DatabaseField
    private String itemName;
    @DatabaseField
    private String module;
    @DatabaseField
    private String relDynamic;
    @DatabaseField
    private Long startTime;
    @DatabaseField
    private Long endTime;
    /**
     * Boxed Long like startTime and endTime, so null means the time was not given. No order
     * between start, end and alert times is enforced here.
     */
    @DatabaseField
    private Long alertTime;
    /**
     * Kept as text rather than boolean, so the value is compared as received. The three is-flags
     * have no defaults and are null until set.
     */
    @DatabaseField
    private String isAlert;
    @DatabaseField
    private String isLocked;
    @DatabaseField
    private String isFinished;
    /**
     * Primitive boolean, so it reads false when the reply or the row has no value.
     */
    @DatabaseField
    private boolean participator;
    /**
     * Priority and progress are primitive ints that default to 0 and have no range check; a
     * progress of 150 would be stored as is.
     */
    @DatabaseField
    private int priority;
    @DatabaseField
    private int progress;
    @DatabaseField
    private String remark;
    /**
     * Dates are strings in whatever form the server sends; they are not parsed or compared here.
     */
    @DatabaseField
    private String createdDate;
    @DatabaseField
    private String updatedDate;
    private List<ScheduleTask> parents;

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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Long getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(Long createdBy) {
        this.createdBy = createdBy;
    }

    public String getCreaterName() {
        return createrName;
    }

    public void setCreaterName(String createrName) {
        this.createrName = createrName;
    }

    public Long getManagerId() {
        return managerId;
    }

    public void setManagerId(Long managerId) {
        this.managerId = managerId;
    }

    public String getManagerName() {
        return managerName;
    }

    public void setManagerName(String managerName) {
        this.managerName = managerName;
    }

    public Long getParentid() {
        return parentid;
    }

    public void setParentid(Long parentid) {
        this.parentid = parentid;
    }

    public String getParentTitle() {
        return parentTitle;
    }

    public void setParentTitle(String parentTitle) {
        this.parentTitle = parentTitle;
    }

    public Long getRootid() {
        return rootid;
    }

    public void setRootid(Long rootid) {
        this.rootid = rootid;
    }

    public Long getItemid() {
        return itemid;
    }

    public void setItemid(Long itemid) {
        this.itemid = itemid;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getRelDynamic() {
        return relDynamic;
    }

    public void setRelDynamic(String relDynamic) {
        this.relDynamic = relDynamic;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    public Long getAlertTime() {
        return alertTime;
    }

    public void setAlertTime(Long alertTime) {
        this.alertTime = alertTime;
    }

    public String getIsAlert() {
        return isAlert;
    }

    public void setIsAlert(String isAlert) {
        this.isAlert = isAlert;
    }

    public String getIsLocked() {
        return isLocked;
    }

    public void setIsLocked(String isLocked) {
        this.isLocked = isLocked;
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

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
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

    public List<ScheduleTask> getParents() {
        return parents;
    }

    public void setParents(List<ScheduleTask> parents) {
        this.parents = parents;
    }
}
