/*
 * Draws a circular task-progress indicator: a background ring, a coloured arc for the current
 * percentage with a centred label, or a right-pointing triangle when progress is zero. Progress is
 * kept as a whole number from 0 to 100 and exposed as a fraction from 0 to 1. When adjustment is
 * enabled through setCanAdjustProgress, a click opens a popup with a SeekBar placed to the left of
 * the view; dragging redraws the circle live, and releasing reports the new fraction to the
 * listener and closes the popup. Popup size is recomputed on each measure pass, so values from the
 * two window setters hold only until the next one.
 */
package com.elvania.crm.widget.task;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.j256.ormlite.logger.Logger;
import com.j256.ormlite.logger.LoggerFactory;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

public class CircleProgressView extends View {
    private final Logger logger = LoggerFactory.getLogger(CircleProgressView.class);
    /**
     * Scale between the stored integer and the public fraction, also used as the SeekBar maximum.
     */
    private final int maxProgress = 100;
    private View contentView;
    private PopupWindow mPopupWindow;
    private SeekBar seekBar;
    private RectF mCircleRect;

    private Context mContext;
    private Paint paint;
    /**
     * mCircleWidth is the ring's stroke width; mProgress is the integer percentage.
     */
    private int mWidth, mHeight, mCircleWidth, mProgress;
    private int mWindowWidth, mWindowHeight;
    private int textSize;
    //control circle bg color
    private int initialCircleColor;
    // control circle ring color
    private int circleColor;
    //control triangle color
    private int triangleColor;
    //control text color
    private int textColor;

    private OnProgressChangeListener mListener;
    private Path path;

    public interface OnProgressChangeListener {
        void onProgressChange(CircleProgressView view, float progress);
    }


    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    /**
     * Any exception while loading colours or building the popup is logged and swallowed instead of
     * failing view inflation.
     */
    private void init(Context context, AttributeSet attrs) {
        try {
            mContext = context;

            paint = new Paint();

            paint.setAntiAlias(true);

            this.initialCircleColor = mContext.getResources().getColor(R.color.task_progress_initial);

            this.circleColor = mContext.getResources().getColor(R.color.task_progress);

            this.triangleColor = mContext.getResources().getColor(R.color.task_progress_initial);

            this.textColor = mContext.getResources().getColor(R.color.task_progress);

            initPopupWindow();
        } catch (Exception e) {
            logger.error("Exception: " + Utils.getStackTrace(e));
        }
    }

    private void initPopupWindow() {
        contentView = View.inflate(mContext, R.layout.circleprogress_setprogress, null);

        seekBar = (SeekBar) contentView.findViewById(R.id.circleprogress_setprogress_seekbar);
        seekBar.setMax(maxProgress);

        // Measuring with UNSPECIFIED specs lets the popup content work out its natural size before
        // it is attached to a window.
        int w = View.MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        contentView.measure(w, h);

        mPopupWindow = new PopupWindow();
        // A non-null background together with outside-touchable and focusable lets a tap outside
        // the popup dismiss it.
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setContentView(contentView);
        mPopupWindow.setAnimationStyle(R.style.Animation_right_in);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // By the time the finger lifts, onProgressChanged has already copied the seek
                // position into mProgress, so a seek at 45 reports 0.45.
                if (mListener != null)
                    mListener.onProgressChange(CircleProgressView.this, mProgress / (float) maxProgress);
                mPopupWindow.dismiss();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags update the view; the programmatic setProgress call in
                // showSetProgressWindow arrives with fromUser false and is ignored, so it cannot
                // feed back into the view.
                if (fromUser)
                    setProgress((float) progress / maxProgress);
            }
        });
    }

    private void showSetProgressWindow() {
        try {
            mPopupWindow.setWidth(mWindowWidth);
            mPopupWindow.setHeight(mWindowHeight);
            // Syncs the seek bar to the current value before the popup appears.
            seekBar.setProgress(mProgress);

            // place the window to the left of this view, vertically centered
            int[] location = new int[2];
            getLocationOnScreen(location);
            // x puts the popup's right edge at the view's left edge; y centres it vertically, e.g.
            // a view at y = 500 with height 100 and a window height of 60 gives y = 500 + 50 - 30
            // = 520.
            int x = location[0] - mWindowWidth;
            int y = location[1] + mHeight / 2 - mWindowHeight / 2;

            mPopupWindow.showAtLocation(this, Gravity.NO_GRAVITY, x, y);
        } catch (Exception e) {
            logger.error("Exception: " + Utils.getStackTrace(e));
        }
    }

    public void setProgress(float progress) {
        // Truncates instead of rounding and does not clamp, so 0.456 becomes 45 and 1.2 becomes
        // 120.
        int pro = (int) (progress * maxProgress);
        this.mProgress = pro;
        invalidate();
    }

    public void setProgressWindowWidth(int width) {
        this.mWindowWidth = width;
    }

    public void setProgressWindowHeight(int height) {
        this.mWindowHeight = height;
    }

    public float getProgress() {
        return mProgress / (float) maxProgress;
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        this.mListener = listener;
    }

    /**
     * Each call replaces any earlier click listener; when adjustment is disabled, a click only
     * shows the toast if one was given.
     */
    public void setCanAdjustProgress(boolean isCanAdjustProgress, final String toast) {
        if (isCanAdjustProgress) {
            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSetProgressWindow();
                }
            });
        } else {
            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (toast != null)
                        Utils.showToast(toast);
                }
            });
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // A spec value of 0 (UNSPECIFIED with size 0) would give zero sizes, so the previous
        // dimensions are kept.
        if (widthMeasureSpec != 0 && heightMeasureSpec != 0) {
            mWidth = MeasureSpec.getSize(widthMeasureSpec);
            mHeight = MeasureSpec.getSize(heightMeasureSpec);
            // A 160 px wide view gets a 10 px ring, and textSize 160 / 4.7 = 34 px.
            mCircleWidth = mWidth / 16;

            // The popup takes the screen width left over after this view, minus 15 dp on each
            // side.
            mWindowWidth = DisplayUtil.getWindowWidth() - mWidth - DisplayUtil.dip2px(15) * 2;
            mWindowHeight = mHeight;
        }
        textSize = (int) (mWidth / 4.7);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Inset by half the stroke plus padding plus 2 px so the thick stroke is not clipped at
        // the edges; built once on the first draw and not rebuilt if the size changes later.
        if (mCircleRect == null)
            mCircleRect = new RectF(mCircleWidth / 2 + getPaddingLeft() + 2,
                    mCircleWidth / 2 + getPaddingTop() + 2, mWidth - mCircleWidth / 2
                    - getPaddingRight() - 2, mHeight - mCircleWidth / 2
                    - getPaddingBottom() - 2);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(initialCircleColor);
        paint.setStrokeWidth(mCircleWidth);
        // Full 360-degree track starting at twelve o'clock, drawn under the progress arc.
        canvas.drawArc(mCircleRect, -90, 360, false, paint);
        if (mProgress == 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(triangleColor);
            if (path == null) {

                //3 points of the triangle
                Point point1 = new Point(mWidth / 2 + mWidth / 10, mHeight / 2), point2 = new Point(
                        mWidth / 2 - mWidth / 10, mHeight / 2 - mHeight / 10), point3 = new Point(
                        mWidth / 2 - mWidth / 10, mHeight / 2 + mHeight / 10);

                path = new Path();

                path.moveTo(point1.x, point1.y);
                path.lineTo(point2.x, point2.y);
                path.lineTo(point3.x, point3.y);
                path.lineTo(point1.x, point1.y);
            }
            paint.setStrokeWidth(1);
            canvas.drawPath(path, paint);
        } else {
            paint.setStrokeWidth(mCircleWidth);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(circleColor);
            // Sweep is 3.6 degrees per percent, clockwise from the top, so 25 draws a quarter arc.
            canvas.drawArc(mCircleRect, -90, mProgress * 3.6f, false, paint);

            paint.setTextSize(textSize);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(textColor);
            String text = "";
            // At exactly 100 the finish string replaces the percentage label.
            if (mProgress == 100) {
                text = mContext.getResources().getString(R.string.finish);
            } else {
                text = mProgress + "%";
            }
            float width = paint.measureText(text);
            // Centred horizontally by measured text width; adding half the text size to the centre
            // line roughly centres the baseline vertically.
            canvas.drawText(text, mWidth / 2 - width / 2f, mHeight / 2 + paint.getTextSize() / 2f, paint);
        }
    }
}
