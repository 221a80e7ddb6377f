// Stand-in for the calendar picker library (com.calendar): one day cell of a month grid: its
// date (month 1-based, strG the day of month as text) and the marks the app and the view set.
package com.calendar.entities;

import java.util.Calendar;
import java.util.Date;

public class DPInfo {

    public int year;
    /** 1-based month. */
    public int month;
    public int day;
    /** Day of month as text. */
    public String strG;
    public boolean isToday;
    public boolean isWeekend;
    /** Set by the app: the day has a schedule; the view shows a dot. */
    public boolean isTask;

    public DPInfo(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.strG = String.valueOf(day);
        Calendar now = Calendar.getInstance();
        this.isToday = now.get(Calendar.YEAR) == year && now.get(Calendar.MONTH) + 1 == month
                && now.get(Calendar.DAY_OF_MONTH) == day;
        Calendar c = Calendar.getInstance();
        c.set(year, month - 1, day);
        int dow = c.get(Calendar.DAY_OF_WEEK);
        this.isWeekend = dow == Calendar.SATURDAY || dow == Calendar.SUNDAY;
    }

    public DPInfo(Date date) {
        this(fields(date)[0], fields(date)[1], fields(date)[2]);
    }

    private static int[] fields(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return new int[] {c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)};
    }

    /** Midnight (local time) of the day. */
    public long getTimeInMillis() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, 0, 0, 0);
        return c.getTimeInMillis();
    }

    public Date getDate() {
        return new Date(getTimeInMillis());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DPInfo)) {
            return false;
        }
        DPInfo other = (DPInfo) o;
        return year == other.year && month == other.month && day == other.day;
    }

    @Override
    public int hashCode() {
        return (year * 100 + month) * 100 + day;
    }

    @Override
    public String toString() {
        return year + "-" + month + "-" + day;
    }
}
