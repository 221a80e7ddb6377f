/*
 * Holds one entry of the user's calendar display settings as it travels between the server, the
 * calendar screen and the settings screen.
 */
package com.elvania.crm.activity.calendar;

import java.io.Serializable;

/**
 * 日历显示设置的一项（key 是设置名，value 为 0 表示显示）
 */
public class CalendarFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * CalendarReActivity keeps a list of these as userSetting, sends it with every day request,
     * and swaps it for the non-empty list a reply carries or for the list the settings screen
     * returns.
     */
    private Long id;
    private Long userId;
    private String key;
    private int value;
    private String code;
    private String description;
    private int sort;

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

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }
}
