/*
 * For bitmap drawables, ImageView's drawing is replaced by a circle filled through a BitmapShader,
 * scaled and centred so the bitmap covers the whole circle. Other drawables and zero-sized views
 * fall back to ImageView's normal drawing. scaleType does not apply in the circle path.
 */
package com.elvania.crm.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows its picture cut to a circle (head portraits).
 */
public class RoundCircleImageView extends ImageView {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix mMatrix = new Matrix();

    public RoundCircleImageView(Context context) {
        super(context);
    }

    public RoundCircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundCircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (!(drawable instanceof BitmapDrawable) || ((BitmapDrawable) drawable).getBitmap() == null
                || getWidth() == 0 || getHeight() == 0) {
            super.onDraw(canvas);
            return;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        // The diameter is the smaller padded side. The circle sits at the padding's top-left, so
        // in a non-square view it hugs the left or top edge.
        int size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0 || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return;
        }
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // Taking the larger ratio crops rather than letterboxes. A 200x100 bitmap at size 50
        // scales by 0.5 to 100x50, and a horizontal translate of (50 - 100) / 2 = -25 keeps its
        // middle.
        float scale = Math.max(size / (float) bitmap.getWidth(), size / (float) bitmap.getHeight());
        mMatrix.setScale(scale, scale);
        mMatrix.postTranslate(getPaddingLeft() + (size - bitmap.getWidth() * scale) / 2f,
                getPaddingTop() + (size - bitmap.getHeight() * scale) / 2f);
        shader.setLocalMatrix(mMatrix);
        mPaint.setShader(shader);
        float radius = size / 2f;
        canvas.drawCircle(getPaddingLeft() + radius, getPaddingTop() + radius, radius, mPaint);
    }
}
