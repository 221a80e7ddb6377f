/*
 * Holds the data for one detail screen: the report or schedule entity, the read-only and copied
 * employees, and the attachments. Each constructor fills a different subset of the fields, and
 * setters can replace any of them later.
 */
package com.elvania.crm.data.model.workreport;

import com.elvania.crm.data.model.Employee;

import java.util.List;

/**
 * 工作详情包括：日程，日志周报月报
 *
 */
public class ScheduleWorkReportDetail {
    //查询详情单个对象
    private ScheduleWorkReport entity;

    //只读员工
    private List<Employee> readPeopleInfo;
    //抄送员工
    private List<Employee> copyPeopleInfo;
    //附件信息
    private List<WorkReportAttachment> attList;


    /**
     * 获取日程明细
     * @param entity
     * @param copyPeopleInfo 参与人
     */
    public ScheduleWorkReportDetail(ScheduleWorkReport entity, List<Employee> copyPeopleInfo) {
        // Schedule form: only the entity and the participant list are set, so getReadPeopleInfo
        // and getAttList return null until their setters are called.
        this.entity = entity;
        this.copyPeopleInfo = copyPeopleInfo;
    }

    /**
     * 获取日志、周报、月报明细
     * @param entity
     * @param readPeopleInfo
     * @param copyPeopleInfo
     * @param attList
     */
    public ScheduleWorkReportDetail(ScheduleWorkReport entity, List<Employee> readPeopleInfo, List<Employee> copyPeopleInfo, List<WorkReportAttachment> attList) {
        // Log and weekly or monthly report form: sets all four fields. Each argument may be null,
        // because none is checked.
        this.entity = entity;
        this.readPeopleInfo = readPeopleInfo;
        this.copyPeopleInfo = copyPeopleInfo;
        this.attList = attList;
    }

    public ScheduleWorkReport getEntity() {
        return entity;
    }

    public void setEntity(ScheduleWorkReport entity) {
        this.entity = entity;
    }

    /**
     * Returns the list this object holds, not a copy, so callers that change it change this
     * object's state.
     */
    public List<Employee> getReadPeopleInfo() {
        return readPeopleInfo;
    }

    public void setReadPeopleInfo(List<Employee> readPeopleInfo) {
        this.readPeopleInfo = readPeopleInfo;
    }

    public List<Employee> getCopyPeopleInfo() {
        return copyPeopleInfo;
    }

    public void setCopyPeopleInfo(List<Employee> copyPeopleInfo) {
        this.copyPeopleInfo = copyPeopleInfo;
    }

    public List<WorkReportAttachment> getAttList() {
        return attList;
    }

    public void setAttList(List<WorkReportAttachment> attList) {
        this.attList = attList;
    }
}
