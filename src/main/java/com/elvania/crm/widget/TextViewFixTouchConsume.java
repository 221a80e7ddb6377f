/*
 * Claims a touch only when it lands on a ClickableSpan and otherwise returns false, so the parent
 * row handles it. spanAt maps the touch to a character offset through the text layout, and
 * onTouchEvent clicks that span on release. setText keeps spannable text in a form spanAt can
 * read.
 */
package com.elvania.crm.widget;

import android.content.Context;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * TextView with clickable spans (names, links) inside a list row: a touch on a span clicks the
 * span, any other touch is left to the row, so the row's own click still works.
 */
public class TextViewFixTouchConsume extends TextView {

    private boolean linkHit;

    public TextViewFixTouchConsume(Context context) {
        super(context);
    }

    public TextViewFixTouchConsume(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewFixTouchConsume(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Reset on every event, so isLinkHit describes only the latest one.
        linkHit = false;
        CharSequence text = getText();
        if (text instanceof Spanned) {
            ClickableSpan span = spanAt(event);
            if (span != null) {
                linkHit = true;
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    span.onClick(this);
                }
                // Returning true on ACTION_DOWN over a span keeps the rest of the gesture coming
                // here. The click fires only if the finger is still over a span when it lifts.
                return true;
            }
        }
        return false;
    }

    /** True when the last touch landed on a clickable span. */
    public boolean isLinkHit() {
        return linkHit;
    }

    private ClickableSpan spanAt(MotionEvent event) {
        Layout layout = getLayout();
        if (layout == null) {
            return null;
        }
        // Total padding includes compound drawables, and adding the scroll turns view coordinates
        // into layout coordinates.
        int x = (int) event.getX() - getTotalPaddingLeft() + getScrollX();
        int y = (int) event.getY() - getTotalPaddingTop() + getScrollY();
        int line = layout.getLineForVertical(y);
        // getOffsetForHorizontal snaps to the nearest character, so taps in the blank space beside
        // a short line are rejected here instead of hitting its last span.
        if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) {
            return null;
        }
        int off = layout.getOffsetForHorizontal(line, x);
        ClickableSpan[] spans = ((Spanned) getText()).getSpans(off, off, ClickableSpan.class);
        return spans.length > 0 ? spans[0] : null;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Any Spannable is stored with BufferType.SPANNABLE, whatever type the caller passed.
        // getText() then returns a Spannable, which passes the Spanned check in onTouchEvent.
        super.setText(text, text instanceof Spannable ? BufferType.SPANNABLE : type);
    }
}
