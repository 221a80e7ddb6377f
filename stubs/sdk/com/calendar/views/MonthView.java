// Stand-in for the calendar picker library (com.calendar): a month grid (6 weeks of 7 days from
// DPCManager). It shows the centre month's days (other months' days in grey), today in blue, the
// chosen day on a blue disc and a dot under days marked isTask. Tapping a day of the month chooses
// it (OnDatePickedListener gets "yyyy.MM.dd"); tapping a day of another month goes to that month.
// setDate and the select calls tell OnDateChangeListener the month, the chosen day and the grid's
// first and last cells. Months are 1-based.
package com.calendar.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.calendar.bizs.calendars.DPCManager;
import com.calendar.cons.DPMode;
import com.calendar.entities.DPInfo;

import java.util.Calendar;
import java.util.Locale;

public class MonthView extends View {

    public interface OnDateChangeListener {
        void onDateChange(int year, int month, DPInfo chooseDay, DPInfo startDay, DPInfo endDay);
    }

    public interface OnDatePickedListener {
        void onDatePicked(String date);
    }

    private static final int COLOR_DAY = Color.parseColor("#333333");
    private static final int COLOR_OTHER_MONTH = Color.parseColor("#BBBBBB");
    private static final int COLOR_TODAY = Color.parseColor("#1E88E5");
    private static final int COLOR_CHOSEN = Color.parseColor("#1E88E5");
    private static final int COLOR_TASK = Color.parseColor("#FF9800");

    public int centerYear;
    public int centerMonth;
    public DPInfo chooseDay;

    protected DPMode mode = DPMode.SINGLE;
    protected boolean festivalDisplay = true;
    protected boolean todayDisplay = true;
    protected OnDateChangeListener onDateChangeListener;
    protected OnDatePickedListener onDatePickedListener;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MonthView(Context context) {
        this(context, null);
    }

    public MonthView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Calendar now = Calendar.getInstance();
        centerYear = now.get(Calendar.YEAR);
        centerMonth = now.get(Calendar.MONTH) + 1;
        chooseDay = new DPInfo(centerYear, centerMonth, now.get(Calendar.DAY_OF_MONTH));
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, getResources().getDisplayMetrics()));
    }

    public void setDPMode(DPMode mode) {
        this.mode = mode;
    }

    public void setFestivalDisplay(boolean festivalDisplay) {
        this.festivalDisplay = festivalDisplay;
    }

    public void setTodayDisplay(boolean todayDisplay) {
        this.todayDisplay = todayDisplay;
        invalidate();
    }

    public void setOnDateChangeListener(OnDateChangeListener listener) {
        onDateChangeListener = listener;
    }

    public void setOnDatePickedListener(OnDatePickedListener listener) {
        onDatePickedListener = listener;
    }

    /**
     * Shows the month and chooses the day; the change is told once the view is ready.
     */
    public void setDate(int year, int month, int day) {
        centerYear = year;
        centerMonth = month;
        chooseDay = new DPInfo(year, month, day);
        invalidate();
        post(new Runnable() {
            @Override
            public void run() {
                notifyDateChange();
            }
        });
    }

    /** Shows the previous month (the chosen day stays until a day is selected). */
    public void moveBack() {
        moveMonths(-1);
    }

    /** Shows the next month. */
    public void moveForwad() {
        moveMonths(1);
    }

    private void moveMonths(int delta) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(centerYear, centerMonth - 1, 1);
        c.add(Calendar.MONTH, delta);
        centerYear = c.get(Calendar.YEAR);
        centerMonth = c.get(Calendar.MONTH) + 1;
        invalidate();
    }

    /** Shows the current month. */
    public void currentMonth() {
        Calendar now = Calendar.getInstance();
        centerYear = now.get(Calendar.YEAR);
        centerMonth = now.get(Calendar.MONTH) + 1;
        invalidate();
    }

    public void seletFirstDayOfMonth() {
        seletDay(1);
    }

    /** Chooses a day of the shown month and tells the change. */
    public void seletDay(int day) {
        chooseDay = new DPInfo(centerYear, centerMonth, day);
        invalidate();
        notifyDateChange();
    }

    protected DPInfo[][] grid() {
        return DPCManager.getInstance().obtainDPInfo(centerYear, centerMonth);
    }

    protected void notifyDateChange() {
        if (onDateChangeListener != null) {
            DPInfo[][] grid = grid();
            onDateChangeListener.onDateChange(centerYear, centerMonth, chooseDay, grid[0][0], grid[5][6]);
        }
    }

    /** The grid rows shown. */
    protected int firstRow() {
        return 0;
    }

    protected int rowCount() {
        return 6;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (width == 0) {
            width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, getResources().getDisplayMetrics());
        }
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(heightMeasureSpec) : width / 7 * rowCount();
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        DPInfo[][] grid = grid();
        float cellW = getWidth() / 7f;
        float cellH = getHeight() / (float) rowCount();
        for (int r = 0; r < rowCount(); r++) {
            for (int j = 0; j < 7; j++) {
                DPInfo info = grid[firstRow() + r][j];
                float cx = cellW * j + cellW / 2;
                float cy = cellH * r + cellH / 2;
                boolean inMonth = info.month == centerMonth;
                boolean chosen = mode != DPMode.NONE && info.equals(chooseDay);
                if (chosen) {
                    mPaint.setColor(COLOR_CHOSEN);
                    canvas.drawCircle(cx, cy, Math.min(cellW, cellH) * 0.4f, mPaint);
                    mPaint.setColor(Color.WHITE);
                } else if (todayDisplay && info.isToday) {
                    mPaint.setColor(COLOR_TODAY);
                } else {
                    mPaint.setColor(inMonth ? COLOR_DAY : COLOR_OTHER_MONTH);
                }
                canvas.drawText(info.strG, cx, cy - (mPaint.descent() + mPaint.ascent()) / 2, mPaint);
                if (info.isTask) {
                    mPaint.setColor(chosen ? Color.WHITE : COLOR_TASK);
                    canvas.drawCircle(cx, cy + cellH * 0.28f, cellH * 0.05f, mPaint);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP && getWidth() > 0 && getHeight() > 0) {
            int col = Math.min(6, Math.max(0, (int) (event.getX() / (getWidth() / 7f))));
            int row = Math.min(rowCount() - 1, Math.max(0, (int) (event.getY() / (getHeight() / (float) rowCount()))));
            pick(grid()[firstRow() + row][col]);
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Chooses a day as a tap does.
     */
    public void pick(DPInfo info) {
        if (mode == DPMode.NONE) {
            return;
        }
        if (info.month != centerMonth || info.year != centerYear) {
            centerYear = info.year;
            centerMonth = info.month;
            seletDay(info.day);
            return;
        }
        chooseDay = info;
        invalidate();
        if (onDatePickedListener != null) {
            onDatePickedListener.onDatePicked(String.format(Locale.US, "%04d.%02d.%02d", info.year, info.month, info.day));
        }
    }
}
