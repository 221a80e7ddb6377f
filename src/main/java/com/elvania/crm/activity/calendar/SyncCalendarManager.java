/*
 * Writes events and reminders into the Android system calendar through its content provider.
 * addCalendarEvent takes the id of the first calendar row and inserts an event into it. When an
 * alarm is asked for, it passes the new event id to addCalendarAlarm, which inserts a reminder
 * row. getLongTimes turns a "yyyy/MM/dd HH:mm" string into epoch milliseconds.
 */
package com.elvania.crm.activity.calendar;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.elvania.crm.util.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class SyncCalendarManager {

	/**
	 * Raw content URIs for the provider's calendars, events and reminders tables, parsed on each
	 * call.
	 */
	public static final String calanderURL = "content://com.android.calendar/calendars";

	public static final String calanderEventURL = "content://com.android.calendar/events";

	public static final String calanderRemiderURL = "content://com.android.calendar/reminders";

	/**
	 * 添加日程到系统日历
	 * 
	 * @return 新事件的ID，未添加时为 -1
	 */
	public static long addCalendarEvent(Context context, String title, String startTimes,
			String endTimes, boolean allday, boolean alarm, Long alarmTime) {
		// The method returns -1 when startTimes is empty or the event insert returns null.
		long eventID = -1;
		ContentValues event = new ContentValues();
		String calId = "";
		ContentResolver contentResolver = context.getContentResolver();
		Cursor userCursor = contentResolver.query(Uri.parse(calanderURL), null, null, null, null);
		// Only the first calendar row is used. With no rows, calId stays empty and is still
		// written as CALENDAR_ID.
		if (userCursor.getCount() > 0) {
			userCursor.moveToFirst();
			calId = userCursor.getString(userCursor.getColumnIndex(CalendarContract.Calendars._ID));
		}
		userCursor.close();

		// No event is inserted without a start time. The end time and the all-day flag are
		// optional.
		if (StringUtils.hasLength(startTimes)) {
			if (StringUtils.hasLength(endTimes)) {
				event.put(CalendarContract.Events.DTEND, endTimes);
			}

			if (allday) {
				event.put(CalendarContract.Events.ALL_DAY, 1);
			}

			event.put(CalendarContract.Events.CALENDAR_ID, calId);
			event.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
			event.put(CalendarContract.Events.TITLE, title); // 标题
			event.put(CalendarContract.Events.DTSTART, startTimes); // 开始时间
			event.put(CalendarContract.Events.HAS_ALARM, alarm ? 1 : 0);//设置有闹钟提醒

			Uri newEvent = contentResolver.insert(Uri.parse(calanderEventURL), event); // 添加事件
			if (newEvent == null) {
				return eventID;
			}
			// The insert returns the new row's URI, whose last path segment is the numeric id, so
			// ".../events/42" gives 42.
			long id = Long.parseLong(newEvent.getLastPathSegment());
			eventID = id;

			// 事件提醒的时间設定
			if (alarm) {
				// alarmTime is passed through unchanged as the reminder's minutes value.
				addCalendarAlarm(context, id, alarmTime);
			}
		}
		return eventID;
	}

	/**
	 * 设置日历到系统内提醒
	 * 
	 * @param alarmTime 提前提醒的分钟数
	 * @return 新提醒的ID
	 */
	public static long addCalendarAlarm(Context context, long eventId, Long alarmTime) {
		ContentValues values = new ContentValues();
		values.put(CalendarContract.Reminders.EVENT_ID, eventId);
		// MINUTES is how many minutes before the event the reminder fires.
		values.put(CalendarContract.Reminders.MINUTES, alarmTime);
		ContentResolver cr = context.getContentResolver();
		Uri uri = cr.insert(Uri.parse(calanderRemiderURL), values);
		// The reminder id comes from the returned URI the same way as the event id.
		long reminderId = Long.parseLong(uri.getLastPathSegment());
		return reminderId;
	}

	/**
	 * Parses in the device's default time zone. On a ParseException it prints the stack trace and
	 * returns 0, so "2016/12/13 09:30" parses but "2016-12-13 09:30" yields 0.
	 */
	public static long getLongTimes(String times) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");// 设置日期格式
		long startl = 0;
		Date date;
		try {
			date = sdf.parse(times);
			startl = date.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return startl;
	}

}
