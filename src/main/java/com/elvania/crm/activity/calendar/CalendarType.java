/*
 * Describes one schedule type the edit screen lets the user attach.
 */
package com.elvania.crm.activity.calendar;

import java.io.Serializable;

/**
 * 日程类型
 */
public class CalendarType implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * id goes into the comma-joined calendar.tag_list on save; entries with a null id or name are
     * skipped there and in the type row.
     */
    private Long id;
    private String name;
    private String color;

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

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
