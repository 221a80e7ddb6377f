/*
 * Describes one menu button through a fluent setter chain, since each setter returns this.
 * Resource ids are resolved at once with the stored context. SwipeMenuLayout reads the getters
 * when it builds the button TextViews.
 */
package com.elvania.crm.widget.swipe;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.ViewGroup;

/**
 * One button of a swipe menu: its text, text colour and size (sp), background and size in px.
 */
public class SwipeMenuItem {

    private final Context mContext;
    private Drawable background;
    private String title;
    /**
     * Defaults: a title size of 16 sp, a width that wraps the text and a height that fills the
     * row. The background stays null, and then the button gets none.
     */
    private int titleColor = 0xffffffff;
    private int titleSize = 16;
    private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int height = ViewGroup.LayoutParams.MATCH_PARENT;

    public SwipeMenuItem(Context context) {
        mContext = context;
    }

    public SwipeMenuItem setText(String title) {
        this.title = title;
        return this;
    }

    /**
     * The string is looked up now, so later locale changes do not alter this item.
     */
    public SwipeMenuItem setText(int resId) {
        return setText(mContext.getString(resId));
    }

    public String getText() {
        return title;
    }

    public SwipeMenuItem setTextColor(int color) {
        this.titleColor = color;
        return this;
    }

    public int getTextColor() {
        return titleColor;
    }

    public SwipeMenuItem setTextSize(int sp) {
        this.titleSize = sp;
        return this;
    }

    public int getTextSize() {
        return titleSize;
    }

    /**
     * The drawable is loaded now through ContextCompat, so it works the same on all API levels.
     */
    public SwipeMenuItem setBackgroundDrawable(int resId) {
        this.background = ContextCompat.getDrawable(mContext, resId);
        return this;
    }

    public SwipeMenuItem setBackgroundDrawable(Drawable drawable) {
        this.background = drawable;
        return this;
    }

    public SwipeMenuItem setBackgroundColor(int color) {
        this.background = new ColorDrawable(color);
        return this;
    }

    public Drawable getBackground() {
        return background;
    }

    /**
     * Used as the layout width of the button: a size in pixels or one of the
     * ViewGroup.LayoutParams constants.
     */
    public SwipeMenuItem setWidth(int width) {
        this.width = width;
        return this;
    }

    public int getWidth() {
        return width;
    }

    public SwipeMenuItem setHeight(int height) {
        this.height = height;
        return this;
    }

    public int getHeight() {
        return height;
    }
}
