/*
 * Computes the start of the current day for the calendar screens.
 */
package com.elvania.crm.activity.calendar;

import java.util.Calendar;

/**
 * Date helpers of the calendar screens.
 */
public class DateUtil {

    /**
     * Milliseconds of today's 00:00:00.000 in the device time zone; the same value all day long,
     * so it can key things that happen once a day.
     */
    public static long getCurrenteDayStartTime() {
        Calendar calendar = Calendar.getInstance();
        // Only the time-of-day fields are cleared, so the date stays the same: 14:35:12.345
        // becomes 00:00:00.000 of that day.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
