/*
 * Custom view that draws a circular record-player control: a ring whose look depends on a status
 * code and a progress value, plus a centred icon or percentage. Callers set status and progress
 * through the setters, each of which invalidates the view. onMeasure derives the stroke, icon and
 * text sizes from the measured width. onDraw builds its rectangles and scaled icons lazily and
 * reuses them. Unloaded shows a grey ring with the unload icon; loading shows a progress ring with
 * the percentage; loaded shows a full ring with the play icon; playing or paused shows a progress
 * ring with the playing or play icon.
 */
package com.elvania.crm.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.elvania.saas.crm.R;

/**
 * 录音播放器
 */
public class RecordPlayerView extends View {

    public static final int STATUS_UNLOAD = 0;
    public static final int STATUS_LOADING = 1;
    public static final int STATUS_LOADED = 2;
    public static final int STATUS_PLAYING = 3;
    public static final int STATUS_PAUSE = 4;

    /**
     * Holds one of the STATUS constants and starts as STATUS_UNLOAD; any other value draws
     * nothing.
     */
    private int status = 0;

    /**
     * Read from resources in field initializers, which run after the View constructor, so
     * getResources is available.
     */
    private int color_unload = getResources().getColor(R.color.color_999999);
    private int color_loaded = getResources().getColor(R.color.dark_blue);
    private int color_backgroud = getResources().getColor(R.color.space_line_color);

    /**
     * Read as a percentage: each unit is 3.6 degrees of arc, so 25 draws a quarter circle and 100
     * a full one.
     */
    private int progress;

    private int mCircleWidth;
    private int mPlayingWidth;
    private Paint mPaint;
    private RectF mCircleRect;
    private Rect mPlayingRect;

    private int mWidth;
    private int mHeight;

    private Bitmap mUnLoadBitmap;
    private Bitmap mPlayingBitmap;
    private Bitmap mPlayBitmap;

    private int textSize;

    public RecordPlayerView(Context context) {
        super(context);
        init();
    }

    public RecordPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true); // 设置画笔的抗锯齿效果
    }

    public void setStatusAndProgress(int status, int progress) {
        this.status = status;
        this.progress = progress;
        this.invalidate();
    }

    public void setStatus(int status) {
        this.status = status;
        this.invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        this.invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Measure specs pack mode bits into the top of the int, so only the size part is tested;
        // a zero size leaves the old sizes in place. For a 300 px width AT_MOST spec: stroke
        // 12, icon 100, text size 100.
        if (MeasureSpec.getSize(widthMeasureSpec) > 0 && MeasureSpec.getSize(heightMeasureSpec) > 0) {
            this.mWidth = MeasureSpec.getSize(widthMeasureSpec);
            this.mHeight = MeasureSpec.getSize(heightMeasureSpec);
            this.mCircleWidth = this.mWidth / 25;
            this.mPlayingWidth = this.mWidth / 3;
        }
        this.textSize = this.mWidth / 3;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Built only on the first draw, from the sizes known then. The ring is inset by half the
        // stroke, the padding and 2 px so the stroke stays inside the view: with a 300 px width,
        // stroke 12 and no padding, it spans 8 to 292.
        if (this.mCircleRect == null) {
            this.mCircleRect = new RectF(mCircleWidth / 2 + getPaddingLeft() + 2, mCircleWidth / 2
                    + getPaddingTop() + 2, mWidth - mCircleWidth / 2 - getPaddingRight() - 2,
                    mHeight - mCircleWidth / 2 - getPaddingBottom() - 2);
        }
        // A square whose side is mPlayingWidth, centred in the view; at 300 by 300 with icon side
        // 100 it spans 100 to 200 on both axes.
        if (this.mPlayingRect == null) {
            this.mPlayingRect = new Rect(mWidth / 2 - mPlayingWidth / 2, mHeight / 2
                    - mPlayingWidth / 2, mWidth / 2 + mPlayingWidth / 2, mHeight / 2 + mPlayingWidth
                    / 2);
        }

        this.mPaint.setStyle(Paint.Style.STROKE);
        this.mPaint.setStrokeWidth(mCircleWidth);
        switch (this.status) {
            case STATUS_UNLOAD:
                this.mPaint.setColor(this.color_unload);
                // Angles start at -90, the top of the circle, and grow clockwise.
                canvas.drawArc(this.mCircleRect, -90, 360, false, this.mPaint);

                // Each icon is decoded and scaled to the icon side once, then cached, so later
                // draws reuse the scaled copy.
                if (null == this.mUnLoadBitmap) {
                    Bitmap bmp = BitmapFactory.decodeResource(getResources(),
                            R.mipmap.icon_unload);
                    this.mUnLoadBitmap = Bitmap.createScaledBitmap(bmp, mPlayingWidth, mPlayingWidth,
                            true);
                }
                canvas.drawBitmap(this.mUnLoadBitmap, null, this.mPlayingRect, this.mPaint);
                break;
            case STATUS_LOADING:
                this.mPaint.setColor(this.color_backgroud);
                canvas.drawArc(this.mCircleRect, -90, 360, false, this.mPaint);

                this.mPaint.setColor(this.color_loaded);
                // Zero progress skips the coloured arc, leaving only the background ring.
                if (this.progress != 0) {
                    canvas.drawArc(this.mCircleRect, -90, this.progress * 3.6f, false,
                            this.mPaint);
                }

                this.mPaint.setTextSize(this.textSize);
                this.mPaint.setStyle(Paint.Style.FILL);
                this.mPaint.setColor(this.color_loaded);
                String text = this.progress + "%";
                float width = this.mPaint.measureText(text);
                // Centres the text horizontally by its measured width. Adding half the text size
                // to the centre Y puts the baseline so the digits sit roughly on the middle.
                canvas.drawText(text, (this.mWidth / 2 - width / 2),
                        (this.mHeight / 2 + this.mPaint.getTextSize() / 2), this.mPaint);
                break;
            case STATUS_LOADED:
                this.mPaint.setColor(this.color_loaded);
                canvas.drawArc(this.mCircleRect, -90, 360, false, this.mPaint);

                if (null == this.mPlayBitmap) {
                    Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_play);
                    this.mPlayBitmap = Bitmap.createScaledBitmap(bmp, mPlayingWidth, mPlayingWidth,
                            true);
                }
                canvas.drawBitmap(this.mPlayBitmap, null, this.mPlayingRect, this.mPaint);
                break;
            case STATUS_PAUSE:
            case STATUS_PLAYING:
                this.mPaint.setColor(this.color_backgroud);
                canvas.drawArc(this.mCircleRect, -90, 360, false, this.mPaint);

                this.mPaint.setColor(this.color_loaded);
                if (this.progress != 0) {
                    canvas.drawArc(this.mCircleRect, -90, this.progress * 3.6f, false,
                            this.mPaint);
                }

                // Paused shares the ring with playing and differs only in showing the play icon.
                if (this.status == STATUS_PLAYING) {
                    if (null == this.mPlayingBitmap) {
                        Bitmap bmp = BitmapFactory.decodeResource(getResources(),
                                R.mipmap.icon_playing);
                        this.mPlayingBitmap = Bitmap.createScaledBitmap(bmp, mPlayingWidth,
                                mPlayingWidth, true);
                    }
                    canvas.drawBitmap(this.mPlayingBitmap, null, this.mPlayingRect, this.mPaint);
                } else {
                    if (null == this.mPlayBitmap) {
                        Bitmap bmp = BitmapFactory
                                .decodeResource(getResources(), R.mipmap.icon_play);
                        this.mPlayBitmap = Bitmap.createScaledBitmap(bmp, mPlayingWidth,
                                mPlayingWidth, true);
                    }
                    canvas.drawBitmap(this.mPlayBitmap, null, this.mPlayingRect, this.mPaint);
                }
                break;
        }

    }

}
