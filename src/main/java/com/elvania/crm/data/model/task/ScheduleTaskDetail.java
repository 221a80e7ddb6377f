/*
 * Groups a task entity with its related employees, its attachments and its tags so they travel
 * together as one detail object. The constructors set the entity and employee list and optionally
 * the attachment list. Tags are only filled by setTags.
 */
package com.elvania.crm.data.model.task;

import com.elvania.crm.data.model.Employee;

import java.util.ArrayList;
import java.util.List;

/**
 * Description : 任务详情
 */
public class ScheduleTaskDetail {
    private ScheduleTask entity;
    private List<Employee> relUserInfo;
    private List<TaskAttachment> attList;
    private ArrayList<Tag> tags;

    /**
     * Leaves attList and tags null. The lists are kept by reference, so later changes the caller
     * makes to them show through here.
     */
    public ScheduleTaskDetail(ScheduleTask scheduleTask, List<Employee> employeeList) {
        super();
        this.entity = scheduleTask;
        this.relUserInfo = employeeList;
    }

    public ScheduleTaskDetail(ScheduleTask scheduleTask, List<Employee> employeeList,
            List<TaskAttachment> taskAttachmentList) {
        super();
        this.entity = scheduleTask;
        this.relUserInfo = employeeList;
        this.attList = taskAttachmentList;
    }

    public ScheduleTask getEntity() {
        return entity;
    }

    public void setEntity(ScheduleTask entity) {
        this.entity = entity;
    }

    public List<Employee> getRelUserInfo() {
        return relUserInfo;
    }

    public void setRelUserInfo(List<Employee> relUserInfo) {
        this.relUserInfo = relUserInfo;
    }

    public List<TaskAttachment> getAttList() {
        return attList;
    }

    public void setAttList(List<TaskAttachment> attList) {
        this.attList = attList;
    }

    /**
     * Typed as ArrayList, so setTags accepts only that concrete list type.
     */
    public ArrayList<Tag> getTags() {
        return tags;
    }

    public void setTags(ArrayList<Tag> tags) {
        this.tags = tags;
    }
}
