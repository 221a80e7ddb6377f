// Stand-in for the fourmob datetimepicker library: a dialog fragment to pick a day. It shows a
// date picker set to the given day within the year range; "确定" (or, with close-on-single-tap,
// tapping a day) hands the chosen year, month (0-based) and day to the listener.
package com.fourmob.datetimepicker.date;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

public class DatePickerDialog extends DialogFragment {

    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day);
    }

    private OnDateSetListener mListener;
    private int mYear;
    private int mMonth;
    private int mDay;
    private boolean mVibrate;
    private boolean mCloseOnSingleTapDay;
    private int mMinYear = 1900;
    private int mMaxYear = 2100;
    private DatePicker mDatePicker;

    public DatePickerDialog() {
    }

    public static DatePickerDialog newInstance(OnDateSetListener listener, int year, int month, int day, boolean vibrate) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.mListener = listener;
        dialog.mYear = year;
        dialog.mMonth = month;
        dialog.mDay = day;
        dialog.mVibrate = vibrate;
        return dialog;
    }

    /** Whether a pick would buzz the device (there is none to buzz here; the choice is kept). */
    public void setVibrate(boolean vibrate) {
        mVibrate = vibrate;
    }

    public boolean isVibrate() {
        return mVibrate;
    }

    public void setYearRange(int minYear, int maxYear) {
        if (maxYear < minYear) {
            throw new IllegalArgumentException("Year end must be larger than year start");
        }
        mMinYear = minYear;
        mMaxYear = maxYear;
    }

    public void setCloseOnSingleTapDay(boolean closeOnSingleTapDay) {
        mCloseOnSingleTapDay = closeOnSingleTapDay;
    }

    public DatePicker getDatePicker() {
        return mDatePicker;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The platform DatePicker inside a plain AlertDialog is shown here, whereas the library
        // lays out its own dialog with a date header, a month-by-month day list and a year list.
        mDatePicker = new DatePicker(getActivity());
        Calendar min = Calendar.getInstance();
        min.set(mMinYear, Calendar.JANUARY, 1, 0, 0, 0);
        Calendar max = Calendar.getInstance();
        max.set(mMaxYear, Calendar.DECEMBER, 31, 23, 59, 59);
        mDatePicker.setMinDate(min.getTimeInMillis());
        mDatePicker.setMaxDate(max.getTimeInMillis());
        mDatePicker.init(mYear, mMonth, mDay, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int month, int day) {
                if (mCloseOnSingleTapDay) {
                    deliver();
                    dismiss();
                }
            }
        });
        return new AlertDialog.Builder(getActivity())
                .setView(mDatePicker)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deliver();
                    }
                })
                .setNegativeButton("取消", null)
                .create();
    }

    private void deliver() {
        mDatePicker.clearFocus();
        mYear = mDatePicker.getYear();
        mMonth = mDatePicker.getMonth();
        mDay = mDatePicker.getDayOfMonth();
        if (mListener != null) {
            mListener.onDateSet(this, mYear, mMonth, mDay);
        }
    }
}
