package com.elvania.crm.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.elvania.crm.storage.MainApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Emotions in texts: the phrases like "[微笑]" that stand for an emotion picture.
 */
public class EmojiUtils {

    /**
     * The indexes of the emotions the user picked recently, newest last.
     */
    public static final List<Integer> INDEX = new ArrayList<Integer>();

    private static final Pattern PHRASE = Pattern.compile("\\[[^\\[\\]]{1,8}\\]");
    /**
     * Characters outside the Basic Multilingual Plane (emoji of the input method), which the server
     * can't keep.
     */
    private static final Pattern FOUR_BYTE = Pattern.compile("[^\\u0000-\\uffff]");

    private EmojiUtils() {
    }

    /**
     * The text with each known emotion phrase shown as its picture in the given size (pixels).
     */
    public static SpannableString getExpressionString(String text, int size) {
        SpannableString spannable = new SpannableString(text == null ? "" : text);
        Map<String, Integer> emotions = MainApplication.getInstance().getPreferces().getEmotionsMap();
        if (text == null || emotions == null || emotions.isEmpty()) {
            return spannable;
        }
        Context context = MainApplication.getInstance().getContext();
        Matcher matcher = PHRASE.matcher(text);
        while (matcher.find()) {
            Integer resId = emotions.get(matcher.group());
            if (resId == null || resId == 0) {
                continue;
            }
            Drawable drawable = context.getResources().getDrawable(resId);
            if (drawable == null) {
                continue;
            }
            drawable.setBounds(0, 0, size, size);
            spannable.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), matcher.start(), matcher.end(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    /**
     * Removes the input method's emoji, which the server can't keep.
     */
    public static String filter(String text) {
        if (text == null) {
            return null;
        }
        return FOUR_BYTE.matcher(text).replaceAll("");
    }
}
