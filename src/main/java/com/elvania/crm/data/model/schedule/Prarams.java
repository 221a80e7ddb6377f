/*
 * Packs a method name with either a data map or a fitler list, optionally with a sort list. The
 * constructor chosen decides which fields get set and leaves the rest null.
 */
package com.elvania.crm.data.model.schedule;

import com.elvania.crm.activity.calendar.CalendarFilter;

import java.util.List;
import java.util.Map;

public class Prarams {
    String method;
    List<Filter> fitler;
    List<Sort> sort;
    List<CalendarFilter> userSetting;
    Map<String, Object> data;

    public Prarams(String method, Map<String, Object> map) {
        this.method = method;
        this.data = map;
    }

    public Prarams(String method, List<Filter> fitler) {
        this.method = method;
        this.fitler = fitler;
    }

    public Prarams(String method, List<Filter> fitler, List<Sort> sort) {
        this.method = method;
        this.fitler = fitler;
        this.sort = sort;
    }

    /**
     * userSetting is set only through this accessor pair, never by a constructor, and it is the
     * only field with accessors.
     */
    public List<CalendarFilter> getUserSetting() {
        return userSetting;
    }

    public void setUserSetting(List<CalendarFilter> userSetting) {
        this.userSetting = userSetting;
    }
}
