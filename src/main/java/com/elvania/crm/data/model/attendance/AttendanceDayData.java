/*
 * Groups the check-in rows of one day under a day label. As a Serializable, it serializes only if
 * its list and every element in that list are serializable too.
 */
package com.elvania.crm.data.model.attendance;

import java.io.Serializable;
import java.util.List;

public class AttendanceDayData implements Serializable {
    private List<AttendanceCheckingData> dailyData;

    private String day;

    public List<AttendanceCheckingData> getDailyData() {
        return dailyData;
    }

    public void setDailyData(List<AttendanceCheckingData> dailyData) {
        this.dailyData = dailyData;
    }

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

}
