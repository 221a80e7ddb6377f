/*
 * Builds its whole view tree in code. It is a horizontal row with a square logo and a column
 * holding a main label and a sub-label. The three state methods switch the main label among three
 * stored texts, and only refreshing starts the logo animation, while reset stops it. The label
 * setters only store the new text, so the next state call picks it up, except for the pull label,
 * which is shown at once.
 */
package com.elvania.crm.widget.pulltorefresh.library.internal;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvania.crm.widget.pulltorefresh.library.ILoadingLayout;

/**
 * Header or footer shown while a PullToRefreshBase is pulled: the logo animation and one label
 * telling the user to pull, to release, or that the refresh runs.
 */
public class LoadingLayout extends LinearLayout implements ILoadingLayout {

    private final LoadingLogoView mLogoView;
    private final TextView mLabel;
    private final TextView mSubLabel;
    private CharSequence mPullLabel;
    private CharSequence mReleaseLabel;
    private CharSequence mRefreshingLabel;

    public LoadingLayout(Context context, CharSequence pullLabel, CharSequence releaseLabel, CharSequence refreshingLabel) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        mPullLabel = pullLabel;
        mReleaseLabel = releaseLabel;
        mRefreshingLabel = refreshingLabel;
        // The logo is 34 dp square and converted to pixels for the current screen density, for
        // example 68 px at density 2.0.
        int logoSize = dp(context, 34);
        mLogoView = new LoadingLogoView(context, null);
        addView(mLogoView, new LayoutParams(logoSize, logoSize));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        mLabel = new TextView(context);
        mLabel.setTextColor(0xff666666);
        mLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mSubLabel = new TextView(context);
        mSubLabel.setTextColor(0xff999999);
        mSubLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        // The sub-label starts hidden and is shown only by setLastUpdatedLabel with non-empty
        // text.
        mSubLabel.setVisibility(GONE);
        texts.addView(mLabel);
        texts.addView(mSubLabel);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.leftMargin = dp(context, 10);
        addView(texts, lp);
        // reset runs last because it uses mLabel and mLogoView, so both must exist before it is
        // called.
        reset();
    }

    static int dp(Context context, float value) {
        // Converts dp to pixels with the display's density and rounds to the nearest pixel, for
        // example 10 dp at density 1.5 gives 15 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics()));
    }

    /** Back to the resting state: pull label, animation stopped. */
    public void reset() {
        mLabel.setText(mPullLabel);
        mLogoView.stop();
    }

    public void pullToRefresh() {
        mLabel.setText(mPullLabel);
    }

    public void releaseToRefresh() {
        mLabel.setText(mReleaseLabel);
    }

    public void refreshing() {
        mLabel.setText(mRefreshingLabel);
        mLogoView.start();
    }

    @Override
    public void setLoadingDrawable(Drawable imageDrawable) {
        // The logo is drawn by LoadingLogoView; a drawable is shown as the label's left icon.
        mLabel.setCompoundDrawablesWithIntrinsicBounds(imageDrawable, null, null, null);
    }

    @Override
    public void setPullLabel(CharSequence pullLabel) {
        // Unlike the other label setters, this one shows the text at once, on the assumption that
        // the layout is in the pull state.
        mPullLabel = pullLabel;
        mLabel.setText(pullLabel);
    }

    @Override
    public void setRefreshingLabel(CharSequence refreshingLabel) {
        // Only stored here. It becomes visible on the next refreshing() call.
        mRefreshingLabel = refreshingLabel;
    }

    @Override
    public void setReleaseLabel(CharSequence releaseLabel) {
        // Only stored here. It becomes visible on the next releaseToRefresh() call.
        mReleaseLabel = releaseLabel;
    }

    @Override
    public void setTextTypeface(Typeface typeface) {
        mLabel.setTypeface(typeface);
    }

    @Override
    public void setLastUpdatedLabel(CharSequence label) {
        mSubLabel.setText(label);
        // Null or empty text hides the sub-label completely (GONE), so it takes up no space.
        mSubLabel.setVisibility(label == null || label.length() == 0 ? GONE : VISIBLE);
    }
}
