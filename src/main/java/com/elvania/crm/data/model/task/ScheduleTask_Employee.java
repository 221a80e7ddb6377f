/*
 * Maps a link row in task_employee through ORMLite, pairing a task id with a user id so that one
 * task can have many participants and one user many tasks.
 */
package com.elvania.crm.data.model.task;

import com.elvania.crm.data.model.DbEntity;
import com.elvania.crm.storage.dao.task.ScheduleTask_EmployeeDaoImpl;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 任务和参与员工的关系
 */
@DatabaseTable(tableName = "task_employee", daoClass = ScheduleTask_EmployeeDaoImpl.class)
public class ScheduleTask_Employee extends DbEntity {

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

    /**
     * No-argument constructor that ORMLite needs to build objects when it reads rows.
     */
    public ScheduleTask_Employee() {
    }

    /**
     * Sets both ids. Nulls are accepted and stored as given.
     */
    public ScheduleTask_Employee(Long taskId, Long userId) {
        this.taskId = taskId;
        this.userId = userId;
    }
}
