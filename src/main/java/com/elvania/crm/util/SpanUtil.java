/*
 * Adds spans to a SpannableString in place. Topics, log names and search hits get plain colour
 * spans, and ImageSpan draws pictures in place of text. Names and @mentions get TouchableSpan so
 * they can show a pressed background. TouchableSpan does nothing on click itself; callers subclass
 * it, and the TextView must use LinkTouchMovementMethod. That method finds the span under the
 * finger, toggles its pressed state and the selection, and hands the release to LinkMovementMethod
 * so that onClick fires. The ranged methods skip silently when start and end fall outside the text
 * or span nothing. Every span is exclusive at both ends, so text typed at an edge is not coloured.
 */
package com.elvania.crm.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Coloured and clickable parts of texts: user names, "@" mentions, "#topics#" and search hits.
 */
public class SpanUtil {

    /**
     * The colour of names, mentions and topics.
     */
    private static final int LINK_COLOR = 0xff576b95;

    private static final Pattern AT = Pattern.compile("@[^\\s@]+");
    /**
     * The first character inside must be neither "#" nor whitespace, and the match runs to the
     * next "#". Inner spaces are allowed, so "#a b#" matches while "##" and "# x#" do not.
     */
    private static final Pattern TOPIC = Pattern.compile("#[^#\\s][^#]*#");

    private SpanUtil() {
    }

    /**
     * A clickable part of a text in the link colour (or the given one), with a background while it
     * is pressed; subclasses say what a click does.
     */
    public static class TouchableSpan extends ClickableSpan {

        protected final Context context;
        /**
         * Null means LINK_COLOR, which is the case for every span created in SpanUtil itself.
         */
        private Integer textColor;
        private int normalBackground = Color.TRANSPARENT;
        /**
         * The same grey that the short hilightAt and hilightUserName overloads pass.
         */
        private int pressedBackground = 0xffe0e0e0;
        /**
         * Set by LinkTouchMovementMethod and read only when the text is next drawn.
         */
        private boolean pressed;

        public TouchableSpan(Context context, Integer textColor) {
            this.context = context;
            this.textColor = textColor;
        }

        public TouchableSpan(Context context, Integer textColor, int normalBackground, int pressedBackground) {
            this(context, textColor);
            this.normalBackground = normalBackground;
            this.pressedBackground = pressedBackground;
        }

        public void setPressed(boolean pressed) {
            this.pressed = pressed;
        }

        /**
         * Replaces the link colour given to the constructor.
         */
        public void setmNormalTextColor(int textColor) {
            this.textColor = textColor;
        }

        /**
         * Empty, so the plain spans made by hilightAt and hilightUserName take clicks but do
         * nothing with them.
         */
        @Override
        public void onClick(View widget) {
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            paint.setColor(textColor == null ? LINK_COLOR : textColor);
            // bgColor is drawn behind the span's characters; transparent by default.
            paint.bgColor = pressed ? pressedBackground : normalBackground;
            // Turns off the underline that ClickableSpan draws by default.
            paint.setUnderlineText(false);
        }
    }

    /**
     * Lets the touchable parts of a text show when they are pressed and take the clicks.
     */
    public static class LinkTouchMovementMethod extends LinkMovementMethod {

        /**
         * The span pressed since ACTION_DOWN. The state lives in the instance, so one gesture at a
         * time is tracked.
         */
        private TouchableSpan pressedSpan;

        @Override
        public boolean onTouchEvent(TextView textView, Spannable spannable, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Marks the span pressed and selects its range; the selection change redraws the
                // text, so updateDrawState paints the pressed background.
                pressedSpan = getPressedSpan(textView, spannable, event);
                if (pressedSpan != null) {
                    pressedSpan.setPressed(true);
                    Selection.setSelection(spannable, spannable.getSpanStart(pressedSpan), spannable.getSpanEnd(pressedSpan));
                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                TouchableSpan touched = getPressedSpan(textView, spannable, event);
                // Sliding off the span cancels the press, so lifting the finger elsewhere does not
                // click.
                if (pressedSpan != null && touched != pressedSpan) {
                    pressedSpan.setPressed(false);
                    pressedSpan = null;
                    Selection.removeSelection(spannable);
                }
            } else {
                // Up and cancel both end here. LinkMovementMethod clicks only on ACTION_UP, so a
                // cancel resets the state without a click.
                if (pressedSpan != null) {
                    pressedSpan.setPressed(false);
                    super.onTouchEvent(textView, spannable, event);
                }
                pressedSpan = null;
                Selection.removeSelection(spannable);
            }
            // Reports every event as handled, including touches outside any span.
            return true;
        }

        private TouchableSpan getPressedSpan(TextView textView, Spannable spannable, MotionEvent event) {
            // Converts to layout coordinates: a touch at x=50 with 10 px of left padding and no
            // scroll gives 40.
            int x = (int) event.getX() - textView.getTotalPaddingLeft() + textView.getScrollX();
            int y = (int) event.getY() - textView.getTotalPaddingTop() + textView.getScrollY();
            Layout layout = textView.getLayout();
            if (layout == null) {
                return null;
            }
            int line = layout.getLineForVertical(y);
            // Returns the nearest character offset, so a touch right of a line's text maps to the
            // line's end.
            int offset = layout.getOffsetForHorizontal(line, x);
            // A zero-length query also returns spans that end at the offset. A touch just after a
            // name therefore still hits it, and where two spans meet the first returned wins.
            TouchableSpan[] spans = spannable.getSpans(offset, offset, TouchableSpan.class);
            return spans.length > 0 ? spans[0] : null;
        }
    }

    /**
     * Colours the "@name" mentions of the text.
     */
    public static void hilightAt(Context context, SpannableString text) {
        // The default backgrounds match the TouchableSpan defaults: transparent normally, grey
        // when pressed.
        hilight(context, text, AT, Color.TRANSPARENT, 0xffe0e0e0);
    }

    public static void hilightAt(Context context, SpannableString text, int normalBackground, int pressedBackground) {
        hilight(context, text, AT, normalBackground, pressedBackground);
    }

    /**
     * Colours the "#topic#" parts of the text.
     */
    public static void hilightTopic(SpannableString text) {
        if (text == null) {
            return;
        }
        Matcher matcher = TOPIC.matcher(text);
        while (matcher.find()) {
            // Topics are coloured but not clickable.
            text.setSpan(new ForegroundColorSpan(LINK_COLOR), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private static void hilight(Context context, SpannableString text, Pattern pattern, int normalBackground,
            int pressedBackground) {
        if (text == null) {
            return;
        }
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            // Each match gets its own span, with the null colour meaning LINK_COLOR.
            text.setSpan(new TouchableSpan(context, null, normalBackground, pressedBackground), matcher.start(), matcher.end(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Colours the user name between start and end.
     */
    public static void hilightUserName(Context context, SpannableString text, String name, int start, int end) {
        hilightUserName(context, text, name, start, end, Color.TRANSPARENT, 0xffe0e0e0);
    }

    public static void hilightUserName(Context context, SpannableString text, String name, int start, int end,
            int normalBackground, int pressedBackground) {
        // Needs 0 <= start < end <= length; for example, start 3 with end 3 adds nothing.
        if (text == null || start < 0 || end > text.length() || start >= end) {
            return;
        }
        text.setSpan(new TouchableSpan(context, null, normalBackground, pressedBackground), start, end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Colours a user name in a log line.
     */
    public static void getUserNameColor(SpannableString text, int start, int end) {
        if (text == null || start < 0 || end > text.length() || start >= end) {
            return;
        }
        text.setSpan(new ForegroundColorSpan(LINK_COLOR), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Puts the picture in place of the characters between start and end.
     */
    public static void setImageSpan(Context context, SpannableString text, int resId, int start, int end) {
        if (text == null || start < 0 || end > text.length() || start >= end) {
            return;
        }
        Drawable drawable = context.getResources().getDrawable(resId);
        if (drawable == null) {
            return;
        }
        // ImageSpan draws within the drawable's bounds, so they are set to its intrinsic size;
        // without bounds nothing would show.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // The characters stay in the text but are drawn as the picture, with its bottom on the
        // line's bottom.
        text.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Colours the part between start and end.
     */
    public static SpannableString setTextColor(SpannableString text, int start, int end, int color) {
        // Returns the same object, left unchanged when the range is invalid.
        if (text != null && start >= 0 && end <= text.length() && start < end) {
            text.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }

    public static SpannableString setTextColor(String text, int start, int end, int color) {
        // Null text becomes "", which no range can pass, so nothing is coloured.
        return setTextColor(new SpannableString(text == null ? "" : text), start, end, color);
    }

    /**
     * Shows the whole text in the normal colour and each hit of the search in the highlight colour.
     */
    public static void setSearchTextColor(SpannableString spannable, String text, String search, int normalColor,
            int highlightColor) {
        if (spannable == null) {
            return;
        }
        // The base colour is set before the early return, so text without a search is still
        // coloured. Hit spans added later draw over it.
        spannable.setSpan(new ForegroundColorSpan(normalColor), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Hits are searched in the spannable's own characters; the text argument only has to be
        // non-null.
        if (text == null || search == null || search.length() == 0) {
            return;
        }
        // Both sides are lowered with the default locale, so matching ignores case: "ab" in
        // "xAbab" hits at 1 and 3.
        String lowerText = spannable.toString().toLowerCase(Locale.getDefault());
        String lowerSearch = search.toLowerCase(Locale.getDefault());
        int index = lowerText.indexOf(lowerSearch);
        while (index >= 0) {
            spannable.setSpan(new ForegroundColorSpan(highlightColor), index, index + search.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The search resumes after the hit, so hits never overlap: "aa" in "aaa" colours only
            // the first two characters.
            index = lowerText.indexOf(lowerSearch, index + search.length());
        }
    }
}
