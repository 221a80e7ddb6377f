/*
 * Adds nothing to NoScrollListView except the two usual constructors, so it lays out exactly as
 * its parent class does.
 */
package com.elvania.crm.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * List of mail folders shown one after another in a scrolling page: a NoScrollListView, as tall
 * as its rows.
 */
public class XListViewMeasure extends NoScrollListView {

    public XListViewMeasure(Context context) {
        super(context);
    }

    public XListViewMeasure(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
