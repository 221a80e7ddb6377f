/*
 * Groups four lists for the calendar: schedules, schedule tasks, the user's calendar filter
 * settings and approvals. It has only getters and setters, and a list that is never set stays
 * null, so callers must check before iterating.
 */
package com.elvania.crm.activity.calendar;

import com.elvania.crm.data.model.task.ScheduleTask;

import java.util.List;

public class CalendarEntity
{
    private List<Schedlues> calendarList;

    private List<ScheduleTask> taskList;

    private List<CalendarFilter> userSetting;

    private List<ApprovalEntity> aprvList;


    public List<Schedlues> getCalendarList()
    {
        return calendarList;
    }

    public void setCalendarList(List<Schedlues> calendarList)
    {
        this.calendarList = calendarList;
    }

    public List<ScheduleTask> getTaskList()
    {
        return taskList;
    }

    public void setTaskList(List<ScheduleTask> taskList)
    {
        this.taskList = taskList;
    }

    public List<CalendarFilter> getUserSetting()
    {
        return userSetting;
    }

    public void setUserSetting(List<CalendarFilter> userSetting)
    {
        this.userSetting = userSetting;
    }

    public List<ApprovalEntity> getAprvList()
    {
        return aprvList;
    }

    public void setAprvList(List<ApprovalEntity> aprvList)
    {
        this.aprvList = aprvList;
    }
}
