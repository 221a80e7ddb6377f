/*
 * Draws a logo outline (a base line, four arcs and three dots) in the normal colour, then, while
 * running, traces it again in the select colour one segment at a time. start() sets isStop to
 * true, which here means running, resets the phase and begins a 20 ms Handler loop that
 * invalidates the view. Each onDraw redraws the base logo and then calls nextDraw, which draws the
 * next frame on top. nextDraw steps through five phases and then loops back to the first. stop()
 * clears the flag, resets the phase, redraws once without the overlay and cancels the loop. All
 * geometry is recomputed from the measured width on every draw.
 */
package com.elvania.crm.widget.pulltorefresh.library.internal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.elvania.saas.crm.R;

/**
 * 加载动画自定义控件
 */
public class LoadingLogoView extends View
{

    /**
     * 动画当前角度
     */
    private float angle;

    /**
     * 当前执行画图位置。初次目标：画线条->画左圆弧->画右圆弧（亏损）->画直线->画右圆弧（复位）->画左圆弧（复位）<br/>
     * 1.画线条->2.画左圆弧
     */
    private int draw_number;

    /**
     * 按钮线条颜色
     */
    private Paint mNormalPaint;

    /**
     * 选中的线条颜色
     */
    private Paint mBluePaint;

    /**
     * LOGO中间椭圆形
     */
    private Paint mNormalRoundPaint;

    /**
     * Paint for the dots in the select colour; its style is left at the default FILL, so the
     * full-circle arcs render as solid dots.
     */
    private Paint mBlueRoundPaint;

    /**
     * Posts the frame Runnable; start() and stop() use it without a null check, so it must exist
     * before either is called.
     */
    private Handler mHandler;

    /**
     * Frame callback; each run invalidates the view and schedules itself again, until stop() or
     * start() removes it.
     */
    private Runnable mRunnable;

    /**
     * 是否停止加载
     */
    private boolean isStop;

    /**
     * One thirty-fourth of the measured width, recomputed in every onDraw.
     */
    private float mLineWidth;

    /**
     * LOGO圆弧直径比例
     */
    private float mRatio;

    /**
     * Canvas from the latest onDraw; nextDraw draws straight onto it, so nextDraw is only
     * meaningful when called from inside onDraw.
     */
    private Canvas mCanvas;

    /**
     * LOGO加载圆弧1
     */
    private RectF mRectF1;

    /**
     * Bounds for the second arc. mRectF4 and mRectF5 bound the two right-hand arcs and mRectF6 to
     * mRectF8 bound the dots; all are rebuilt in onDraw from mRatio.
     */
    private RectF mRectF2;

    private RectF mRectF4;

    private RectF mRectF5;

    private RectF mRectF6;

    private RectF mRectF7;

    private RectF mRectF8;

    public LoadingLogoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        if (mHandler == null)
        {
            mHandler = new Handler();
        }
        mNormalPaint = new Paint();
        mNormalPaint.setAntiAlias(true);
        mNormalPaint.setColor(context.getResources().getColor(R.color.color_logo_numal));
        mNormalPaint.setStyle(Paint.Style.STROKE);

        mBluePaint = new Paint();
        mBluePaint.setAntiAlias(true);
        mBluePaint.setColor(context.getResources().getColor(R.color.color_logo_select));
        mBluePaint.setStyle(Paint.Style.STROKE);

        mNormalRoundPaint = new Paint();
        mNormalRoundPaint.setAntiAlias(true);
        mNormalRoundPaint.setColor(context.getResources().getColor(R.color.color_logo_numal));

        mBlueRoundPaint = new Paint();
        mBlueRoundPaint.setAntiAlias(true);
        mBlueRoundPaint.setColor(context.getResources().getColor(R.color.color_logo_select));

    }

    @Override
    protected void onDraw(final Canvas canvas)
    {
        super.onDraw(canvas);

        /**
         * 线宽为控件宽度的1/34，圆弧比例单位为两倍线宽
         */
        int width = getMeasuredWidth();
        // For example, a width of 340 gives mLineWidth 10 and mRatio 20, so arcs are stroked 20
        // wide, and the logo reaches x = 16 × 20 = 320 and y = 11 × 20 = 220.
        mLineWidth = width / 34f;
        mRatio = mLineWidth * 2;
        mNormalPaint.setStrokeWidth(mLineWidth * 2);
        mBluePaint.setStrokeWidth(mLineWidth * 2);
        mNormalRoundPaint.setStrokeWidth(mLineWidth);
        mBlueRoundPaint.setStrokeWidth(mLineWidth);
        mCanvas = canvas;
        if (mHandler == null)
        {
            mHandler = new Handler();
        }
        // With mRatio 20 this is the 120-pixel square (80, 40, 200, 160).
        mRectF1 = new RectF(mRatio * 4, mRatio * 2, mRatio * 10, mRatio * 8);
        mRectF2 = new RectF(mRatio * 1, mRatio * 5, mRatio * 7, mRatio * 11);
        mRectF4 = new RectF(mRatio * 8, mRatio * 3, mRatio * 16, mRatio * 11);
        mRectF5 = new RectF(mRatio * 10, mRatio * 3, mRatio * 14, mRatio * 7);

        // First dot centre, for mRatio 20: sqrt(1.8) ≈ 1.342, so x1 ≈ 140 + 26.8 = 166.8 and y1 ≈
        // 100 − 53.7 = 46.3, with radius mLineWidth.
        float x = (float) Math.sqrt(1.8);
        float x1 = mRatio * 7 + mRatio * x;
        float y1 = mRatio * 5 - 2 * x * mRatio;
        mRectF6 = new RectF(x1 - mLineWidth, y1 - mLineWidth, x1 + mLineWidth, y1 + mLineWidth);
        mRectF7 = new RectF(mRatio * 4 - mLineWidth, mRatio * 5 - mLineWidth, mRatio * 4 + mLineWidth, mRatio * 5 + mLineWidth);
        mRectF8 = new RectF(mRatio * 12 - mLineWidth, mRatio * 7 - mLineWidth, mRatio * 12 + mLineWidth, mRatio * 7 + mLineWidth);

        // The full base logo is painted every frame, so the select-colour phases only need to draw
        // over it.
        canvas.drawLine(mRatio * 4, mRatio * 11, mRatio * 12, mRatio * 11, mNormalPaint);
        canvas.drawArc(mRectF1, -60, -120, false, mNormalPaint);
        canvas.drawArc(mRectF2, -90, -180, false, mNormalPaint);
        canvas.drawArc(mRectF4, 90, -180, false, mNormalPaint);
        canvas.drawArc(mRectF5, -90, -180, false, mNormalPaint);

        canvas.drawArc(mRectF6, 0, 360, false, mNormalRoundPaint);
        canvas.drawArc(mRectF7, 0, 360, false, mNormalRoundPaint);
        canvas.drawArc(mRectF8, 0, 360, false, mNormalRoundPaint);
        // True only between start() and stop(); without it nextDraw would keep advancing phases on
        // every layout-driven redraw.
        if (isStop)
        {
            nextDraw();
        }
    }

    /**
     * 开始绘制图片边框
     */
    public void start()
    {

        isStop = true;
        draw_number = 1;
        angle = 0;
        // Removing any pending callback keeps a repeated start() from running two frame loops at
        // once.
        mHandler.removeCallbacks(mRunnable);
        startAnimation();
    }

    private void startAnimation()
    {

        if (isStop)
        {
            mRunnable = new Runnable(){
                @Override
                public void run()
                {
                    invalidate();
                    startAnimation();
                }
            };
        }
        if (mHandler == null)
        {
            mHandler = new Handler();
        }
        // A 20 ms delay gives at most about 50 frames per second; the loop only ends through
        // removeCallbacks.
        mHandler.postDelayed(mRunnable, 20);
    }

    /**
     * 绘制下一步动画，绘制下一步动画接口
     */
    public void nextDraw()
    {

        // Each phase redraws its finished segments and then extends the current one. Phase 1 draws
        // before decrementing, so it shows sweeps 0 to −105 over 8 frames. Phase 2 shows −15 to
        // −180 over 12 frames. Phase 3 moves the line end from 5r to 12r, 8 frames for mRatio r.
        // Phase 4 takes 12 frames. Phase 5 steps by 30, so it takes 6 frames. A full cycle is 46
        // frames, about 0.9 s or more.
        switch (draw_number)
        {
        case 1:
            mCanvas.drawArc(mRectF6, 0, 360, false, mBlueRoundPaint);
            mCanvas.drawArc(mRectF1, -60, angle, false, mBluePaint);

            angle -= 15;
            if (angle <= -120)
            {

                angle = 0;
                draw_number = 2;
            }
            break;
        case 2:
            mCanvas.drawArc(mRectF6, 0, 360, false, mBlueRoundPaint);
            mCanvas.drawArc(mRectF7, 0, 360, false, mBlueRoundPaint);
            mCanvas.drawArc(mRectF1, -60, -120, false, mBluePaint);
            angle -= 15;
            mCanvas.drawArc(mRectF2, -90, angle, false, mBluePaint);

            if (angle <= -180)
            {
                // Phase 3 reuses angle as the x end of the base line, starting at its left end, 4
                // × mRatio.
                angle = mRatio * 4;
                draw_number = 3;
            }
            break;
        case 3:
            mCanvas.drawArc(mRectF6, 0, 360, false, mBlueRoundPaint);
            mCanvas.drawArc(mRectF7, 0, 360, false, mBlueRoundPaint);
            mCanvas.drawArc(mRectF2, -90, -181, false, mBluePaint);
            mCanvas.drawArc(mRectF1, -60, -120, false, mBluePaint);

            angle += mRatio;
            mCanvas.drawLine(mRatio * 4, mRatio * 11, angle, mRatio * 11, mBluePaint);

            if (angle >= mRatio * 12)
            {
                angle = 0;
                draw_number = 4;
            }
            break;
        case 4:
            mCanvas.drawArc(mRectF6, 0, 360, false, mBlueRoundPaint);
            mCanvas.drawArc(mRectF7, 0, 360, false, mBlueRoundPaint);
            mCanvas.drawArc(mRectF2, -90, -181, false, mBluePaint);
            mCanvas.drawArc(mRectF1, -60, -120, false, mBluePaint);
            mCanvas.drawLine(mRatio * 4, mRatio * 11, mRatio * 12, mRatio * 11, mBluePaint);

            angle -= 15;
            mCanvas.drawArc(mRectF4, 91, angle, false, mBluePaint);

            if (angle <= -180)
            {
                angle = 0;
                draw_number = 5;
            }
            break;
        case 5:
            mCanvas.drawArc(mRectF6, 0, 360, false, mBlueRoundPaint);
            mCanvas.drawArc(mRectF7, 0, 360, false, mBlueRoundPaint);
            mCanvas.drawArc(mRectF2, -90, -181, false, mBluePaint);
            mCanvas.drawArc(mRectF1, -60, -120, false, mBluePaint);
            mCanvas.drawLine(mRatio * 4, mRatio * 11, mRatio * 12, mRatio * 11, mBluePaint);
            mCanvas.drawArc(mRectF4, 91, -182, false, mBluePaint);
            angle -= 30;
            mCanvas.drawArc(mRectF5, -88, angle, false, mBluePaint);

            if (angle <= -180)
            {
                angle = 0;
                // Going back to phase 1 makes the trace loop for as long as the view keeps
                // running.
                draw_number = 1;
            }

            break;
        }
    }

    /**
     * 关闭动画,停掉动画接口（停止动画）
     */
    public void stop()
    {

        // With the flag cleared, the invalidated redraw shows only the base logo.
        isStop = false;
        draw_number = 1;
        angle = 0;
        invalidate();

        mHandler.removeCallbacks(mRunnable);
    }
}
