// Stand-in for the VoiceLineView library (com.carlos.voiceline.mylibrary): a wave line across the
// view whose height follows the last volume set; once started, each new volume moves the wave on.
package com.carlos.voiceline.mylibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class VoiceLineView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private float mVolume;
    private float mPhase;
    private boolean mRunning;

    public VoiceLineView(Context context) {
        this(context, null);
    }

    public VoiceLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(3);
        mPaint.setColor(Color.parseColor("#1E88E5"));
    }

    /** Wave height in pixels (the app passes the recognizer's volume scaled up). */
    public void setVolume(int volume) {
        mVolume = Math.max(0, volume);
        if (mRunning) {
            mPhase += 0.4f;
        }
        invalidate();
    }

    public void start() {
        mRunning = true;
        invalidate();
    }

    public void stop() {
        mRunning = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        float mid = getHeight() / 2f;
        float amplitude = Math.min(mVolume, mid);
        mPath.reset();
        mPath.moveTo(0, mid);
        for (int x = 0; x <= w; x += 4) {
            double angle = 2 * Math.PI * (x / (double) Math.max(1, w) * 3) + mPhase;
            // damped at both ends so the line meets the edges at the middle
            double envelope = Math.sin(Math.PI * x / Math.max(1, w));
            mPath.lineTo(x, (float) (mid + amplitude * envelope * Math.sin(angle)));
        }
        canvas.drawPath(mPath, mPaint);
    }
}
