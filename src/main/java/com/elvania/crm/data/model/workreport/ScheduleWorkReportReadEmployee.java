/*
 * Defines one ORMLite table row that links a work report, through taskId, to one employee who
 * reviews it. Several reviewers of the same report give several rows with the same taskId.
 * Persistence goes through the DAO class named in the annotation.
 */
package com.elvania.crm.data.model.workreport;

import com.elvania.crm.data.model.DbEntity;
import com.elvania.crm.storage.dao.workreport.ScheduleWorkReportReadEmployeeDaoImpl;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 工作报告和批阅员工的关系
 */
@DatabaseTable(tableName = "work_report_read_employee", daoClass = ScheduleWorkReportReadEmployeeDaoImpl.class)
public class ScheduleWorkReportReadEmployee extends DbEntity {

    private static final long serialVersionUID = 1L;

    @DatabaseField
    private Long taskId;
    @DatabaseField
    private Long userId;

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }
}
