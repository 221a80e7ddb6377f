/*
 * Draws a column of index letters, each in an equal slice of the view height. A touch is mapped to
 * a slice. The listener is called, and the optional TextView updated, only when the touched slice
 * changes. The highlighted index is cleared on release. Every touch event is consumed.
 */
package com.elvania.crm.widget.sortlist;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Letter index at the side of an alphabetical list: A to Z and #, with ↑ on top when
 * setShowHeader(true). Touching or sliding over a letter tells the listener and shows the letter
 * large in the TextView given to setTextView.
 */
public class SideBar extends View {

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};
    private static final String HEADER = "↑";

    private String[] letters = LETTERS;
    private OnTouchingLetterChangedListener listener;
    /**
     * Index of the highlighted letter in letters, or -1 when nothing is touched. onDraw reads it
     * to colour and embolden one letter.
     */
    private int choose = -1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private TextView mTextDialog;

    public SideBar(Context context) {
        super(context);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTextView(TextView textDialog) {
        this.mTextDialog = textDialog;
    }

    /** With true, ↑ (back to the top of the list) comes before A. */
    public void setShowHeader(boolean showHeader) {
        if (showHeader) {
            // Builds a new array, one longer, with the header first, so the shared LETTERS array
            // is never changed.
            letters = new String[LETTERS.length + 1];
            letters[0] = HEADER;
            System.arraycopy(LETTERS, 0, letters, 1, LETTERS.length);
        } else {
            letters = LETTERS;
        }
        invalidate();
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        int width = getWidth();
        if (letters.length == 0 || height == 0) {
            return;
        }
        // Each letter gets height divided by the letter count, for example 540 px with 27 letters
        // gives 20 px per letter. The text size is 80% of the smaller of that slice and the width,
        // so letters fit a narrow bar.
        float singleHeight = height / (float) letters.length;
        paint.setTextSize(Math.min(singleHeight * 0.8f, width * 0.8f));
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < letters.length; i++) {
            paint.setColor(i == choose ? 0xff1e88e5 : 0xff666666);
            paint.setFakeBoldText(i == choose);
            // ascent is negative and descent positive, so subtracting half their sum moves the
            // baseline until the glyph is centred in its slice. For example, slice 1 of 20 px is
            // centred at y = 30 before this shift.
            float y = singleHeight * i + singleHeight / 2f - (paint.descent() + paint.ascent()) / 2f;
            canvas.drawText(letters[i], width / 2f, y, paint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final int oldChoose = choose;
        // Maps the touch height to a slice. For example, y = 45 in a 540 px view with 27 letters
        // gives 2.25, which is slice 2, "C". The int cast truncates toward zero, so a touch
        // slightly above the top, as in y = -10 giving -0.5, still becomes slice 0.
        final int c = (int) (event.getY() / getHeight() * letters.length);
        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting or cancelling the touch clears the highlight and hides the large letter.
                choose = -1;
                invalidate();
                if (mTextDialog != null) {
                    mTextDialog.setVisibility(View.INVISIBLE);
                }
                break;
            default:
                // The listener fires only when the slice changes, not on every move event, and
                // positions outside the letter range are ignored.
                if (oldChoose != c && c >= 0 && c < letters.length) {
                    if (listener != null) {
                        listener.onTouchingLetterChanged(letters[c]);
                    }
                    if (mTextDialog != null) {
                        mTextDialog.setText(letters[c]);
                        mTextDialog.setVisibility(View.VISIBLE);
                    }
                    choose = c;
                    invalidate();
                }
                break;
        }
        // Always returns true, so the bar keeps the whole gesture and no child or other handler
        // sees it.
        return true;
    }
}
