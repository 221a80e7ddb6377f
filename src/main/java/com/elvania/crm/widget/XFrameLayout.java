/*
 * A FrameLayout that, on API 19 and later, zeroes the left, right and top system-window insets
 * before the default handling, so only the bottom inset is padded. Older versions keep the default
 * behaviour.
 */
package com.elvania.crm.widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class XFrameLayout extends FrameLayout {

    public XFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public XFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XFrameLayout(Context context) {
        super(context);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // keep only the bottom inset on API 19+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            insets.left = 0;
            insets.right = 0;
            insets.top = 0;
        }

        // The insets are changed in place and then passed on, so the superclass sees the reduced
        // values.
        return super.fitSystemWindows(insets);
    }
}
