/*
 * Runs Linkify over a TextView's text and writes the result back to the view only when at least
 * one link was found. A text that is already Spannable is changed in place, and any other text is
 * wrapped in a SpannableString first. A touch movement method is installed only if the view has
 * none.
 */
package com.elvania.crm.util;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.widget.TextView;

/**
 * Makes the addresses in a text clickable while keeping the text's other spans.
 */
public class TextViewLinkUtils {

    private TextViewLinkUtils() {
    }

    /**
     * Links the parts of the view's text that the mask names (Linkify's WEB_URLS, EMAIL_ADDRESSES,
     * PHONE_NUMBERS, MAP_ADDRESSES bits).
     */
    public static void autoLink(TextView textView, int mask) {
        if (textView == null || textView.getText() == null) {
            return;
        }
        CharSequence text = textView.getText();
        Spannable spannable = text instanceof Spannable ? (Spannable) text : new SpannableString(text);
        // addLinks is false when nothing matched or the mask is 0, and then the view is left
        // untouched.
        if (Linkify.addLinks(spannable, mask)) {
            textView.setText(spannable);
            if (textView.getMovementMethod() == null) {
                textView.setMovementMethod(new SpanUtil.LinkTouchMovementMethod());
            }
        }
    }
}
