/*
 * Draws a decoded GIF Movie scaled to fit and centred in the view, looping it by elapsed time, and
 * falls back to normal ImageView drawing when no usable movie is set.
 */
package com.elvania.crm.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * ImageView that can also play an animated GIF (setGifStream); clear() stops it and frees it.
 */
public class XGifImageView extends ImageView {

    private Movie mMovie;
    /**
     * Uptime of the first frame drawn. A value of 0 means not started, so setting a stream or
     * clearing restarts playback from the first frame.
     */
    private long mMovieStart;

    public XGifImageView(Context context) {
        super(context);
    }

    public XGifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XGifImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Plays the GIF read from the stream; a stream that is no GIF leaves the image as it is. */
    public void setGifStream(InputStream is) {
        mMovie = is != null ? Movie.decodeStream(is) : null;
        mMovieStart = 0;
        invalidate();
    }

    /** Stops any GIF and drops it. */
    public void clear() {
        mMovie = null;
        mMovieStart = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A missing or empty movie, including a stream that did not decode, draws the ImageView's
        // own image instead.
        if (mMovie == null || mMovie.width() <= 0 || mMovie.height() <= 0) {
            super.onDraw(canvas);
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (mMovieStart == 0) {
            mMovieStart = now;
        }
        // The frame time wraps at the duration so the GIF loops; a movie reporting no duration
        // loops over one second.
        int duration = mMovie.duration() > 0 ? mMovie.duration() : 1000;
        mMovie.setTime((int) ((now - mMovieStart) % duration));
        // Fits inside while keeping the aspect ratio, then centres: a 200×100 view and a 50×50
        // movie give scale 2 and an x offset of 50.
        float scale = Math.min(getWidth() / (float) mMovie.width(), getHeight() / (float) mMovie.height());
        canvas.save();
        canvas.translate((getWidth() - mMovie.width() * scale) / 2f, (getHeight() - mMovie.height() * scale) / 2f);
        canvas.scale(scale, scale);
        mMovie.draw(canvas, 0, 0);
        canvas.restore();
        // Asks for the next frame in 40 ms, about 25 frames per second, for as long as a movie is
        // set.
        postInvalidateDelayed(40);
    }
}
