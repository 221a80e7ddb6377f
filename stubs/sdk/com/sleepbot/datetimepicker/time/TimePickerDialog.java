// Stand-in for the sleepbot datetimepicker library: a dialog fragment to pick a time of day on a
// RadialPickerLayout; "确定" (or, with close-on-single-tap, changing the minute) hands the chosen
// hour of day and minute to the listener.
package com.sleepbot.datetimepicker.time;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.NumberPicker;

public class TimePickerDialog extends DialogFragment {

    public interface OnTimeSetListener {
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute);
    }

    private OnTimeSetListener mListener;
    private int mHourOfDay;
    private int mMinute;
    private boolean mIs24HourMode;
    private boolean mVibrate;
    private boolean mCloseOnSingleTapMinute;
    private RadialPickerLayout mTimePicker;

    public TimePickerDialog() {
    }

    public static TimePickerDialog newInstance(OnTimeSetListener listener, int hourOfDay, int minute,
                                               boolean is24HourMode, boolean vibrate) {
        TimePickerDialog dialog = new TimePickerDialog();
        dialog.mListener = listener;
        dialog.mHourOfDay = hourOfDay;
        dialog.mMinute = minute;
        dialog.mIs24HourMode = is24HourMode;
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

    public void setCloseOnSingleTapMinute(boolean closeOnSingleTapMinute) {
        mCloseOnSingleTapMinute = closeOnSingleTapMinute;
    }

    public RadialPickerLayout getTimePicker() {
        return mTimePicker;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mTimePicker = new RadialPickerLayout(getActivity());
        mTimePicker.initialize(mHourOfDay, mMinute, mIs24HourMode);
        NumberPicker minutes = (NumberPicker) mTimePicker.getChildAt(1);
        // Fires on every step of the minute wheel, so with close-on-single-tap the first scroll
        // step already delivers and closes, while the sleepbot dialog closes once a minute is
        // tapped on its clock face.
        minutes.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (mCloseOnSingleTapMinute) {
                    deliver();
                    dismiss();
                }
            }
        });
        return new AlertDialog.Builder(getActivity())
                .setView(mTimePicker)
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
        mHourOfDay = mTimePicker.getHours();
        mMinute = mTimePicker.getMinutes();
        if (mListener != null) {
            mListener.onTimeSet(mTimePicker, mHourOfDay, mMinute);
        }
    }
}
