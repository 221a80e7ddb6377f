/*
 * ORMLite-mapped entity stored in table work_report_save_read_employee. For a user id, it records
 * the read-only people and the copied people as string columns, and the named DAO class handles
 * reads and writes.
 */
package com.elvania.crm.data.model.workreport;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elvania.crm.data.model.DbEntity;
import com.elvania.crm.storage.dao.workreport.WorkReportSaveReadEmployeeDaoImpl;

/**
 * 工作报存用户可读的员工关系
 */
@DatabaseTable(daoClass = WorkReportSaveReadEmployeeDaoImpl.class, tableName = "work_report_save_read_employee")
public class WorkReportSaveReadEmployee extends DbEntity {

    @DatabaseField
    private Long userId;
    @DatabaseField
    private String readPeopleId;
    @DatabaseField
    private String copyPeopleId;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getReadPeopleId() {
        return readPeopleId;
    }

    public void setReadPeopleId(String readPeopleId) {
        this.readPeopleId = readPeopleId;
    }

    public String getCopyPeopleId() {
        return copyPeopleId;
    }

    public void setCopyPeopleId(String copyPeopleId) {
        this.copyPeopleId = copyPeopleId;
    }
}
