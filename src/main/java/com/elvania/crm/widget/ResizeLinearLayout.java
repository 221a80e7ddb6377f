/*
 * Remembers the tallest height the layout has had. On each later height change it reports whether
 * it is now below that height, and by how much.
 */
package com.elvania.crm.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout that tells a listener when it shrinks or grows back in height, as it does when the
 * soft keyboard opens or closes: true with the height taken away, false when it is given back.
 */
public class ResizeLinearLayout extends LinearLayout {

    public interface OnLinearLayoutResizeListener {
        void onResize(boolean isSoftKeyBoardShow, int softKeyboardHeight);
    }

    private OnLinearLayoutResizeListener mListener;
    private int mMaxHeight;

    public ResizeLinearLayout(Context context) {
        super(context);
    }

    public ResizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnLinearLayoutResizeListener(OnLinearLayoutResizeListener listener) {
        mListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mMaxHeight = Math.max(mMaxHeight, h);
        // An oldh of 0 is the first layout, which only seeds mMaxHeight. Example: with a tallest
        // height of 1200, a new height of 700 gives onResize(true, 500), and a return to 1200
        // gives onResize(false, 0).
        if (mListener != null && oldh != 0 && h != oldh) {
            boolean shrunk = h < mMaxHeight;
            mListener.onResize(shrunk, shrunk ? mMaxHeight - h : 0);
        }
    }
}
