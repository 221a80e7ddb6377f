/*
 * Shows a date, date-and-time or time picker dialog seeded from a string and reports the user's
 * choice to a DatePickListener as a Date, a formatted string and the DateType. showAndPickTime
 * sends DATE and DT to showAndSetDate and TIME to showAndSetTime. One lazily created Calendar,
 * mDialogDate, is shared by every call and callback of an instance: it carries the seed value in
 * and collects each picked field. In DT mode the day is chosen first, then the hour and minute on
 * the same Calendar, before the listener is called.
 */
package com.elvania.crm.util;

import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import java.util.Calendar;
import java.util.Date;

public class DatePickUtil {

    /**
     * Reused across calls, so any field a pick does not set, such as the seconds in DATE mode,
     * keeps its value from the seed or from an earlier pick.
     */
    private Calendar mDialogDate;
    /**
     * Held in a field so the DT date callback can show the time dialog built before it.
     */
    private TimePickerDialog timePickerDialog;
    private DatePickerDialog datePickerDialog;

    public enum DateType {
        DATE("date"), DT("dt"), TIME("time");

        private String value;

        DateType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public interface DatePickListener {
        public void onDatePick(Date date, String dateString, DateType dataType);
    }

    public void showAndPickTime(DateType dateType, String date, DatePickListener datePickListener,
            FragmentManager fragmentManager) {
        // Switching on a null dateType throws NullPointerException, so the default branch only
        // matters if new constants are added.
        switch (dateType) {
        case DATE:
            showAndSetDate(false, date, datePickListener, fragmentManager);
            break;
        case TIME:
            showAndSetTime(date, datePickListener, fragmentManager);
            break;
        case DT:
            showAndSetDate(true, date, datePickListener, fragmentManager);
            break;
        default:
            break;
        }
    }

    private void showAndSetDate(boolean isTime, String date, final DatePickListener datePickListener,
            final FragmentManager fragmentManager) {
        if (mDialogDate == null) {
            mDialogDate = Calendar.getInstance();
        }
        if (isTime) {
            Date temp = DateUtils.stringDateTimeToDate(date);
            // If the conversion yields null, the Calendar keeps the current time or the last
            // picked value as its starting point.
            if (temp != null) {
                mDialogDate.setTime(temp);
            }
            // Built before the date dialog but shown only from onDateSet; its starting hour and
            // minute come from the seed, which the date pick leaves unchanged.
            timePickerDialog = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {

                @Override
                public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
                    // Keeps the day set in onDateSet and replaces only hour and minute; seconds
                    // and milliseconds are cleared, so choosing 14:30 reports exactly
                    // 14:30:00.000.
                    mDialogDate.set(mDialogDate.get(Calendar.YEAR), mDialogDate.get(Calendar.MONTH),
                            mDialogDate.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);
                    mDialogDate.set(Calendar.SECOND, 0);
                    mDialogDate.set(Calendar.MILLISECOND, 0);
                    datePickListener.onDatePick(mDialogDate.getTime(),
                            DateUtils.getDateTimeString(mDialogDate.getTime()), DateType.DT);
                }
            }, mDialogDate.get(Calendar.HOUR_OF_DAY), mDialogDate.get(Calendar.MINUTE), false, true);

            // the date picker opens the time picker once a day has been chosen
            datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePickerDialog datePickerDialog, int year, int monthOfYear, int dayOfMonth) {
                    // monthOfYear is passed straight to Calendar.set, matching the Calendar.MONTH
                    // value the dialog was seeded with.
                    mDialogDate.set(year, monthOfYear, dayOfMonth, mDialogDate.get(Calendar.HOUR_OF_DAY),
                            mDialogDate.get(Calendar.MINUTE));
                    timePickerDialog.setVibrate(true);
                    timePickerDialog.setCloseOnSingleTapMinute(false);
                    timePickerDialog.show(fragmentManager, "TimePickerDialog");
                }
            }, mDialogDate.get(Calendar.YEAR), mDialogDate.get(Calendar.MONTH), mDialogDate
                    .get(Calendar.DAY_OF_MONTH), true);

        } else {
            Date temp = DateUtils.stringDateToDate(date);
            if (temp != null) {
                mDialogDate.setTime(temp);
            }
            datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePickerDialog datePickerDialog, int year, int monthOfYear, int dayOfMonth) {
                    // DATE mode keeps the seed's hour and minute in the Date, but the reported
                    // string shows only the day in yyyy-MM-dd form.
                    mDialogDate.set(year, monthOfYear, dayOfMonth, mDialogDate.get(Calendar.HOUR_OF_DAY),
                            mDialogDate.get(Calendar.MINUTE));
                    if (datePickListener != null) {
                        datePickListener.onDatePick(mDialogDate.getTime(),
                                DateUtils.getDateString(mDialogDate.getTime(), "yyyy-MM-dd"), DateType.DATE);
                    }
                }
            }, mDialogDate.get(Calendar.YEAR), mDialogDate.get(Calendar.MONTH), mDialogDate.get(Calendar.DAY_OF_MONTH),
                    true);
        }
        // Both branches assign datePickerDialog, so this shared setup and show run for DATE and DT
        // alike.
        datePickerDialog.setVibrate(true);
        datePickerDialog.setYearRange(1900, 2050);
        datePickerDialog.setCloseOnSingleTapDay(false);
        datePickerDialog.show(fragmentManager, "DatePickerDialog");
    }

    private void showAndSetTime(String timeStr, final DatePickListener datePickListener, FragmentManager fragmentManager) {
        if (mDialogDate == null) {
            mDialogDate = Calendar.getInstance();
        }
        // An empty or null string leaves the current time as the seed.
        Date mTime = new Date();
        if (!TextUtils.isEmpty(timeStr)) {
            mTime = DateUtils.stringTimeToTime(timeStr);
        }
        mDialogDate.setTime(mTime);
        timePickerDialog = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
                // Only hour and minute change; the date, seconds and milliseconds stay as set from
                // mTime, unlike the DT path, which clears seconds.
                mDialogDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
                mDialogDate.set(Calendar.MINUTE, minute);
                datePickListener.onDatePick(mDialogDate.getTime(), DateUtils.getTimeString(mDialogDate.getTime()),
                        DateType.TIME);
            }
        }, mDialogDate.get(Calendar.HOUR_OF_DAY), mDialogDate.get(Calendar.MINUTE), false, true);
        timePickerDialog.setVibrate(true);
        timePickerDialog.setCloseOnSingleTapMinute(false);
        timePickerDialog.show(fragmentManager, "TimePickerDialog");
    }
}
