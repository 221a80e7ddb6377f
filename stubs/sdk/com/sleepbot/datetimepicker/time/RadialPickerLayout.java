// Stand-in for the sleepbot datetimepicker library: the time face of the time picker dialog,
// here an hour wheel and a minute wheel side by side (hours 0-23, or 1-12 with an AM/PM wheel).
package com.sleepbot.datetimepicker.time;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

public class RadialPickerLayout extends LinearLayout {

    private final NumberPicker mHours;
    private final NumberPicker mMinutes;
    private final NumberPicker mAmPm;
    private boolean mIs24HourMode = true;

    public RadialPickerLayout(Context context) {
        this(context, null);
    }

    public RadialPickerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        mHours = new NumberPicker(context);
        mMinutes = new NumberPicker(context);
        mMinutes.setMinValue(0);
        mMinutes.setMaxValue(59);
        mMinutes.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return value < 10 ? "0" + value : String.valueOf(value);
            }
        });
        mAmPm = new NumberPicker(context);
        mAmPm.setMinValue(0);
        mAmPm.setMaxValue(1);
        // These AM/PM labels are fixed Chinese strings whatever the locale, while the sleepbot
        // picker takes its labels from the locale's date format symbols.
        mAmPm.setDisplayedValues(new String[] {"上午", "下午"});
        addView(mHours);
        addView(mMinutes);
        addView(mAmPm);
        initialize(0, 0, true);
    }

    public void initialize(int hourOfDay, int minute, boolean is24HourMode) {
        mIs24HourMode = is24HourMode;
        if (is24HourMode) {
            mHours.setMinValue(0);
            mHours.setMaxValue(23);
        } else {
            mHours.setMinValue(1);
            mHours.setMaxValue(12);
        }
        mAmPm.setVisibility(is24HourMode ? GONE : VISIBLE);
        setTime(hourOfDay, minute);
    }

    public void setTime(int hourOfDay, int minute) {
        if (mIs24HourMode) {
            mHours.setValue(hourOfDay);
        } else {
            int h = hourOfDay % 12;
            mHours.setValue(h == 0 ? 12 : h);
            mAmPm.setValue(hourOfDay < 12 ? 0 : 1);
        }
        mMinutes.setValue(minute);
    }

    /** Hour of day, 0-23. */
    public int getHours() {
        if (mIs24HourMode) {
            return mHours.getValue();
        }
        return mHours.getValue() % 12 + (mAmPm.getValue() == 1 ? 12 : 0);
    }

    public int getMinutes() {
        return mMinutes.getValue();
    }

    public boolean is24HourMode() {
        return mIs24HourMode;
    }
}
