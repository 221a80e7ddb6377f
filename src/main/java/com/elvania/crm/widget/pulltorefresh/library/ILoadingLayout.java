package com.elvania.crm.widget.pulltorefresh.library;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Contract for the header/footer loading view: the three state labels, the loading drawable and
 * the typeface set here are the ones shown while pulling, when past the release point and while
 * refreshing.
 */
public interface ILoadingLayout{
    /**
     * Set the Drawable to be used as the Loading Drawable in this View. This will override any currently set
     * drawable.
     * 
     * @param imageDrawable - Drawable to display
     */
    public void setLoadingDrawable(Drawable imageDrawable);

    /**
     * Set text to display when the user has pulled the Layout enough to begin the Refresh. This will be
     * displayed when pulling down.
     * 
     * @param pullLabel - Label to display
     */
    public void setPullLabel(CharSequence pullLabel);

    /**
     * Set text to display when the Layout is actually Refreshing. This will be displayed when refreshing.
     * 
     * @param refreshingLabel - Label to display
     */
    public void setRefreshingLabel(CharSequence refreshingLabel);

    /**
     * Set text to display when the user has pulled enough so that, when released, the Layout will
     * refresh. This will be displayed when the user has pulled far enough, and then further pulling is becomes
     * harder.
     * 
     * @param releaseLabel - Label to display
     */
    public void setReleaseLabel(CharSequence releaseLabel);

    /**
     * Set the Typeface for PullLabel, RefreshingLabel and ReleaseLabel font
     * @param typeface
     */
    public void setTextTypeface(Typeface typeface);

    /**
     * Set last updated text once  
     * @param label
     */
    public void setLastUpdatedLabel(CharSequence label);

}
