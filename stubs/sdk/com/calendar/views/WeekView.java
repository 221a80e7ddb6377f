// Stand-in for the calendar picker library (com.calendar): one week row of the month grid: the
// week of the chosen day when it is in the shown month, else the month's first week. Paging moves
// by months as the month view does; taps tell OnDatePickedListener.
package com.calendar.views;

import android.content.Context;
import android.util.AttributeSet;

import com.calendar.entities.DPInfo;

import java.util.Calendar;

public class WeekView extends MonthView {

    public WeekView(Context context) {
        super(context);
    }

    public WeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int firstRow() {
        DPInfo[][] grid = grid();
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 7; j++) {
                if (grid[i][j].equals(chooseDay) && grid[i][j].month == centerMonth) {
                    return i;
                }
            }
        }
        return 0;
    }

    @Override
    protected int rowCount() {
        return 1;
    }

    /** Shows the week of today and chooses today. */
    public void currentWeek() {
        Calendar now = Calendar.getInstance();
        centerYear = now.get(Calendar.YEAR);
        centerMonth = now.get(Calendar.MONTH) + 1;
        chooseDay = new DPInfo(centerYear, centerMonth, now.get(Calendar.DAY_OF_MONTH));
        invalidate();
    }
}
