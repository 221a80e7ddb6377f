/*
 * Converts between Date objects, millisecond values held as text, and the date texts shown on
 * screens, always using the China locale. All formatting goes through one private step that
 * returns "" for null. All reading goes through a strict parser that tries patterns in order and
 * accepts one only when it reads the whole text; anyDate tries plain milliseconds before that. The
 * list time helpers compare calendar days with the device clock at call time. The week and month
 * helpers start from a Monday or the first of the month, so adding weeks or months stays on those
 * days.
 */
package com.elvania.crm.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Date helpers: formatting and parsing of dates, and the times shown in lists.
 */
public class DateUtils {

    public static final String DATE_FORMAT = "yyyy-MM-dd";
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_MINUTE_FORMAT = "yyyy-MM-dd HH:mm";
    public static final String TIME_FORMAT = "HH:mm";

    /**
     * Ordered Sunday first so that index DAY_OF_WEEK - 1 picks the name: SUNDAY (1) gives index 0.
     */
    private static final String[] WEEKDAYS = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};

    /**
     * How a time is shown in a list: a conversation row shows the day for older times, a message
     * shows the day and the time.
     */
    public enum Type {
        conversation, message
    }

    private DateUtils() {
    }

    private static String format(Date date, String pattern) {
        // A new formatter is made per call, since SimpleDateFormat keeps internal state and isn't
        // safe to share between threads.
        return date == null ? "" : new SimpleDateFormat(pattern, Locale.CHINA).format(date);
    }

    /**
     * Parses the text with the first of the given patterns that reads it whole; null if none does.
     */
    private static Date parse(String text, String... patterns) {
        if (text == null) {
            return null;
        }
        String value = text.trim();
        for (String pattern : patterns) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.CHINA);
                // Non-lenient parsing rejects out-of-range fields such as month 13 instead of
                // rolling them over.
                format.setLenient(false);
                java.text.ParsePosition position = new java.text.ParsePosition(0);
                // This form of parse returns null instead of throwing on failure and records how
                // far it read.
                Date date = format.parse(value, position);
                // The text must be read to its end: a date followed by a time is refused by the
                // date-only pattern and left for a longer one.
                if (date != null && position.getIndex() == value.length()) {
                    return date;
                }
            } catch (Exception e) {
                // tries the next pattern
            }
        }
        return null;
    }

    private static Long toMillis(String text) {
        if (text == null) {
            return null;
        }
        try {
            // Any text of digits only, with an optional sign, is taken as milliseconds, never as a
            // date written without separators.
            return Long.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Date anyDate(String text) {
        Long millis = toMillis(text);
        if (millis != null) {
            return new Date(millis);
        }
        // Milliseconds are tried first, then the dashed and slashed patterns, each of which must
        // fit the whole text.
        return parse(text, DATE_TIME_FORMAT, DATE_MINUTE_FORMAT, DATE_FORMAT, "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd");
    }

    public static String getDateString(Date date, String pattern) {
        return format(date, pattern);
    }

    public static String getDateTimeString(Date date) {
        return format(date, DATE_MINUTE_FORMAT);
    }

    public static String getTimeString(Date date) {
        return format(date, TIME_FORMAT);
    }

    public static String dateToString(Date date, String pattern) {
        return format(date, pattern);
    }

    /**
     * The time of a list row: today only the time, yesterday "昨天", this year the month and day,
     * earlier the whole date; a message adds the time to the day.
     */
    public static String dateToString(Date date, Type type) {
        if (date == null) {
            return "";
        }
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        // For today, both list types show only this time.
        String time = format(date, TIME_FORMAT);
        String day;
        if (sameDay(now, then)) {
            return time;
        }
        Calendar yesterday = Calendar.getInstance();
        // Moving the current time back one day handles month and year boundaries, so sameDay also
        // finds yesterday across a new year.
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        if (sameDay(yesterday, then)) {
            day = "昨天";
        } else if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)) {
            day = format(date, "MM-dd");
        } else {
            day = format(date, DATE_FORMAT);
        }
        // Example: yesterday at 10:20 gives "昨天" for a conversation and "昨天 10:20" for a message.
        return type == Type.message ? day + " " + time : day;
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        // Compares year and day of year only, so the time of day is ignored.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * "2016年07月10日".
     */
    public static String getDateCN(Date date) {
        return format(date, "yyyy年MM月dd日 HH:mm");
    }

    /**
     * "2016-07-10".
     */
    public static String getDateEN(Date date) {
        return format(date, DATE_FORMAT);
    }

    /**
     * The time of a dynamic: "刚刚", "5分钟前", "今天 10:20", "昨天 10:20", "07-10 10:20" or the
     * whole date of an earlier year.
     */
    public static String getDateStr3(Date date) {
        if (date == null) {
            return "";
        }
        long delta = System.currentTimeMillis() - date.getTime();
        // A date in the future gives a negative delta and skips both relative forms, falling
        // through to the day checks.
        if (delta >= 0 && delta < 60 * 1000L) {
            return "刚刚";
        }
        if (delta >= 0 && delta < 60 * 60 * 1000L) {
            // Counts whole minutes, rounded down: 5 minutes 59 seconds ago gives "5分钟前".
            return (delta / (60 * 1000L)) + "分钟前";
        }
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        if (sameDay(now, then)) {
            return "今天 " + format(date, TIME_FORMAT);
        }
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        if (sameDay(yesterday, then)) {
            return "昨天 " + format(date, TIME_FORMAT);
        }
        if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)) {
            return format(date, "MM-dd HH:mm");
        }
        return format(date, DATE_MINUTE_FORMAT);
    }

    /**
     * The time of a mail or log entry: today only the time, else the date and time.
     */
    public static String timeFormat(Date date) {
        if (date == null) {
            return "";
        }
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        if (sameDay(Calendar.getInstance(), then)) {
            return format(date, TIME_FORMAT);
        }
        return format(date, DATE_MINUTE_FORMAT);
    }

    /**
     * Milliseconds, as text, of a date written in the pattern (or to the minute, as the date and
     * time picker writes it); null if it can't be read.
     */
    public static String dateToTime(String date, String pattern) {
        // The given pattern is tried first and the minute pattern second; either must read the
        // whole text.
        Date parsed = parse(date, pattern, DATE_MINUTE_FORMAT);
        return parsed == null ? null : String.valueOf(parsed.getTime());
    }

    /**
     * A time in milliseconds (as text) written in the pattern; a text that is no number is read as
     * a date and written again in the pattern, or given back as it is.
     */
    public static String stringTimeToDate(String time, String pattern) {
        if (time == null || time.trim().length() == 0) {
            return "";
        }
        Date date = anyDate(time);
        // Unreadable text is returned unchanged rather than as "" or null.
        return date == null ? time : format(date, pattern);
    }

    public static String timeToDate(String time, String pattern) {
        return stringTimeToDate(time, pattern);
    }

    public static String convert2String(long time, String pattern) {
        return format(new Date(time), pattern);
    }

    public static String convert2String(Long time, String pattern) {
        // Null gives "" rather than a date at zero milliseconds.
        return time == null ? "" : convert2String(time.longValue(), pattern);
    }

    /**
     * Reads "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm" or "yyyy-MM-dd"; null if none fits.
     */
    public static Date stringDateTimeToDate(String date) {
        return anyDate(date);
    }

    public static Date stringDateToDate(String date) {
        return anyDate(date);
    }

    /**
     * Today at the time "HH:mm".
     */
    public static Date stringTimeToTime(String time) {
        // A text such as "09:30" reads as a time on the epoch day, so only its hour, minute and
        // second are copied onto today below.
        Date parsed = parse(time, TIME_FORMAT, "HH:mm:ss");
        if (parsed == null) {
            Date any = anyDate(time);
            // Text that is neither a time nor a date gives the current moment, never null.
            return any == null ? new Date() : any;
        }
        Calendar source = Calendar.getInstance();
        source.setTime(parsed);
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, source.get(Calendar.HOUR_OF_DAY));
        today.set(Calendar.MINUTE, source.get(Calendar.MINUTE));
        today.set(Calendar.SECOND, source.get(Calendar.SECOND));
        // Milliseconds are zeroed so the result falls exactly on the second.
        today.set(Calendar.MILLISECOND, 0);
        return today.getTime();
    }

    /**
     * Reads a date, a date and time, or milliseconds; null if none fits.
     */
    public static Date stringToDate(String date) {
        return anyDate(date);
    }

    public static Date parseToDate(String date) {
        return anyDate(date);
    }

    /**
     * The day of the date: "yyyy-MM-dd".
     */
    public static String getDay(Date date) {
        return format(date, DATE_FORMAT);
    }

    /**
     * Now: "yyyy-MM-dd HH:mm:ss".
     */
    public static String getCurrentDate() {
        return format(new Date(), DATE_TIME_FORMAT);
    }

    /**
     * Today: "yyyy-MM-dd".
     */
    public static String getTime() {
        return format(new Date(), DATE_FORMAT);
    }

    /**
     * The weekday of a date (text or milliseconds): "星期一".
     */
    public static String getWeekday(String date) {
        Date parsed = anyDate(date);
        if (parsed == null) {
            return "";
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(parsed);
        // DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7), so subtracting one gives an index from
        // 0 to 6.
        return WEEKDAYS[calendar.get(Calendar.DAY_OF_WEEK) - 1];
    }

    public static boolean isToday(long time) {
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        return sameDay(Calendar.getInstance(), then);
    }

    /**
     * A duration in seconds: "1小时2分3秒", "2分3秒" or "3秒".
     */
    public static String getFormatTime(long seconds) {
        // Example: 3723 seconds are 1 hour, 2 minutes and 3 seconds, giving "1小时2分3秒"; 123 seconds
        // give "2分3秒".
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long rest = seconds % 60;
        StringBuilder builder = new StringBuilder();
        if (hours > 0) {
            builder.append(hours).append("小时");
        }
        // Minutes are written whenever hours are, so 3603 seconds give "1小时0分3秒".
        if (hours > 0 || minutes > 0) {
            builder.append(minutes).append("分");
        }
        builder.append(rest).append("秒");
        return builder.toString();
    }

    public static String getFormatTime(int seconds) {
        return getFormatTime((long) seconds);
    }

    public static String getFormatTime(String seconds) {
        Long value = toMillis(seconds);
        // A text that is not a number is returned as it is, and null as "".
        return value == null ? (seconds == null ? "" : seconds) : getFormatTime(value.longValue());
    }

    /**
     * The Monday of this week moved by the given number of weeks: "yyyy-MM-dd".
     */
    public static String getMondayOfWeek(int weeks) {
        // Works on a fresh Calendar, since mondayOf changes the one it is given.
        Calendar calendar = mondayOf(Calendar.getInstance());
        calendar.add(Calendar.WEEK_OF_YEAR, weeks);
        return format(calendar.getTime(), DATE_FORMAT);
    }

    /**
     * The first day of this month moved by the given number of months: "yyyy-MM-dd".
     */
    public static String getFirstDayOfMonth(int months) {
        Calendar calendar = Calendar.getInstance();
        // Setting day 1 before adding keeps the result on the first; otherwise adding one month to
        // the 31st would land on the last day of a shorter month.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, months);
        return format(calendar.getTime(), DATE_FORMAT);
    }

    /**
     * This week and the given number of weeks before it, each "Monday{split}Sunday" with the days
     * as "yyyy-MM-dd".
     */
    public static List<String> getMondaySundayOfWeeks(int before, String split) {
        List<String> weeks = new ArrayList<String>();
        Calendar monday = mondayOf(Calendar.getInstance());
        // Produces before + 1 entries, this week first: 2 gives this week and the two weeks before
        // it.
        for (int i = 0; i <= before; i++) {
            Calendar sunday = (Calendar) monday.clone();
            sunday.add(Calendar.DAY_OF_MONTH, 6);
            weeks.add(format(monday.getTime(), DATE_FORMAT) + split + format(sunday.getTime(), DATE_FORMAT));
            monday.add(Calendar.WEEK_OF_YEAR, -1);
        }
        return weeks;
    }

    /**
     * This month and the given number of months before it: "yyyy-MM".
     */
    public static List<String> getLevelMonths(int before) {
        List<String> months = new ArrayList<String>();
        Calendar calendar = Calendar.getInstance();
        // Starting on the first keeps every step back on the first day of its month.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        for (int i = 0; i <= before; i++) {
            months.add(format(calendar.getTime(), "yyyy-MM"));
            calendar.add(Calendar.MONTH, -1);
        }
        return months;
    }

    private static Calendar mondayOf(Calendar calendar) {
        // The time is set to midnight so that the result is the start of the day.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        // Weeks run Monday to Sunday: Sunday moves back 6 days, and any other day moves by MONDAY
        // - day, so Wednesday (4) moves by 2 - 4 = -2.
        int offset = day == Calendar.SUNDAY ? -6 : Calendar.MONDAY - day;
        calendar.add(Calendar.DAY_OF_MONTH, offset);
        return calendar;
    }
}
