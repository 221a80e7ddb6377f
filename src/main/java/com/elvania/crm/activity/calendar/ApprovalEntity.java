/*
 * Carries one leave or trip approval as the calendar day request returns it; CalendarREAdapter
 * lists it with its start time and a title built from name and stateDes, and a tap opens
 * ApplyInfoActivity with it.
 */
package com.elvania.crm.activity.calendar;

import java.io.Serializable;

/**
 * 日历上显示的请假、出差等审批
 */
public class ApprovalEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    /**
     * Appended to the row title in full-width parentheses when not null.
     */
    private String stateDes;
    private Long createon;
    /**
     * Read by CalendarREAdapter as epoch milliseconds and shown as HH:mm; a null start leaves the
     * row's time blank.
     */
    private Long startTime;
    private Long endTime;
    private String display_name;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStateDes() {
        return stateDes;
    }

    public void setStateDes(String stateDes) {
        this.stateDes = stateDes;
    }

    public Long getCreateon() {
        return createon;
    }

    public void setCreateon(Long createon) {
        this.createon = createon;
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

    public String getDisplay_name() {
        return display_name;
    }

    public void setDisplay_name(String display_name) {
        this.display_name = display_name;
    }
}
