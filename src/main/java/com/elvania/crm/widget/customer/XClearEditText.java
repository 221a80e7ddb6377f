/*
 * Shows its right compound drawable as a clear button only while the field is focused and not
 * empty, driven by its own focus listener and text watcher. An up touch on that drawable's area
 * empties the text. It keeps the real focus listener for itself and forwards to any outside one,
 * and passes each text change on to an EditTextChanged listener.
 */
package com.elvania.crm.widget.customer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * EditText with a clear button at its right end, shown while it has focus and holds text; a tap
 * on the button empties it. setTextChnagedListener hears every change of the text.
 */
public class XClearEditText extends EditText implements View.OnFocusChangeListener {

    /** Told the new text after each change. */
    public interface EditTextChanged {
        void onTextChanged(CharSequence s);
    }

    private Drawable mClearDrawable;
    /**
     * Last focus state seen in onFocusChange; the text watcher reads it so typing without focus
     * never shows the button.
     */
    private boolean hasFocus;
    private OnFocusChangeListener mOuterFocusListener;
    private EditTextChanged mTextChangedListener;

    public XClearEditText(Context context) {
        this(context, null);
    }

    public XClearEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public XClearEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Index 2 of the compound drawables is the right one. A right drawable set in the layout
        // becomes the clear button; without one, the platform's clear icon is used.
        mClearDrawable = getCompoundDrawables()[2];
        if (mClearDrawable == null) {
            mClearDrawable = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
        }
        setClearBounds();
        // Hidden at start, since the field has no focus yet.
        setClearIconVisible(false);
        // Registered through super so the overridden setter below cannot replace it.
        super.setOnFocusChangeListener(this);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (hasFocus) {
                    setClearIconVisible(s.length() > 0);
                }
                if (mTextChangedListener != null) {
                    mTextChangedListener.onTextChanged(s);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void setClearBounds() {
        if (mClearDrawable != null) {
            // setCompoundDrawables draws with the drawable's own bounds, so they are set here as a
            // square 1.2 times the text size, for example 48 px for 40 px text.
            int size = Math.round(getTextSize() * 1.2f);
            mClearDrawable.setBounds(0, 0, size, size);
        }
    }

    /** Sets the clear button's image; 0 leaves the field with no clear button. */
    public void setmClearDrawable(int resId) {
        mClearDrawable = resId == 0 ? null : getResources().getDrawable(resId);
        setClearBounds();
        setClearIconVisible(hasFocus && getText().length() > 0);
    }

    public void setTextChnagedListener(EditTextChanged listener) {
        mTextChangedListener = listener;
    }

    /**
     * Stores an outside listener to be called after this view's own focus handling, rather than
     * replacing it.
     */
    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener l) {
        mOuterFocusListener = l;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only an up touch while the button is shown counts. The band between width − total right
        // padding and width − right padding is the area taken by the right drawable and its
        // padding.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null) {
            boolean touchable = event.getX() > (getWidth() - getTotalPaddingRight())
                    && event.getX() < (getWidth() - getPaddingRight());
            if (touchable) {
                // Emptying the text also fires the watcher, which hides the button and tells the
                // change listener.
                setText("");
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        this.hasFocus = hasFocus;
        setClearIconVisible(hasFocus && getText().length() > 0);
        if (mOuterFocusListener != null) {
            mOuterFocusListener.onFocusChange(v, hasFocus);
        }
    }

    protected void setClearIconVisible(boolean visible) {
        // Keeps the left, top and bottom drawables and only swaps the right one.
        Drawable right = visible ? mClearDrawable : null;
        Drawable[] ds = getCompoundDrawables();
        setCompoundDrawables(ds[0], ds[1], right, ds[3]);
    }
}
