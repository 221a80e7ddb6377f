/*
 * Shows a one-time tip overlay over a work report detail screen whose list is scrolled into place
 * first. showView checks the "guide_workreport_detail" flag in the "GuideShare" preferences, sets
 * it, and scrolls the list by a computed amount. It then inflates the tip page with a fixed-height
 * top spacer and attaches this view to the activity's decor view. The known button detaches the
 * overlay and scrolls the list back by the same amount, using the list and offset stored during
 * showView.
 */
package com.elvania.crm.widget.guide;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkReportDetailGuideView extends RelativeLayout implements View.OnClickListener {
    protected final Logger logger = LoggerFactory.getLogger(getClass());
    private Context mContext;
    /**
     * Amount the list was scrolled in showView; onClick scrolls by its negative to restore the
     * position.
     */
    private int scrollHeight;
    /**
     * Stored only when the guide is shown, so onClick's null check skips the scroll-back
     * otherwise.
     */
    private PullToRefreshListView prListView;
    private int statusBarHeight;

    public WorkReportDetailGuideView(Context context) {
        super(context);
        init(context);
    }

    public WorkReportDetailGuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WorkReportDetailGuideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WorkReportDetailGuideView(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
    }

    public void showView(PullToRefreshListView prListView, int checkerAboverHeight) {
        SharedPreferences guideShare =
                MainApplication.getInstance().getContext()
                        .getSharedPreferences("GuideShare", Context.MODE_PRIVATE);
        boolean isAreadGuide =
                guideShare.getBoolean("guide_workreport_detail", false);
        // Because the flag is saved before any view work, the guide shows at most once per
        // preferences store.
        if (!isAreadGuide) {
            guideShare.edit().putBoolean("guide_workreport_detail", true).commit();
            // Example: with checkerAboverHeight 900 and dip2px(265.0F) giving 530, the list
            // scrolls down 370; a smaller input gives a negative value, which scrolls up.
            scrollHeight = checkerAboverHeight - DisplayUtil.dip2px(265.0F);
            prListView.getRefreshableView().scrollBy(0, scrollHeight);
            statusBarHeight = DisplayUtil.getStatusHeight((Activity) mContext);
            this.prListView = prListView;
            int height = 0;
            // The spacer height is dip2px(308.0F) plus the status bar height, whatever the list
            // offset.
            height = DisplayUtil.dip2px(308.0F);
            height += statusBarHeight;

            View rootLayout =
                    LayoutInflater.from(mContext).inflate(R.layout.guide_workreport_detail_layout,
                            null);
            rootLayout.setLayoutParams(new AbsListView.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            rootLayout.findViewById(R.id.guide_workreport_detail_know_btn).setOnClickListener(this);
            // A null listener still makes the root clickable, so touches outside the button do not
            // fall through to the list.
            rootLayout.setOnClickListener(null);
            LinearLayout topLayout =
                    (LinearLayout) rootLayout.findViewById(R.id.guide_workreport_detail_topLayout);
            LinearLayout.LayoutParams topLayoutParams =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
            topLayout.setLayoutParams(topLayoutParams);
            this.addView(rootLayout);
            // The cast needs mContext to be an Activity, the same as the status bar lookup above.
            show((Activity) mContext);
        }
    }

    /**
     * 把当前布局添加到根布局上
     * 
     * @param activity
     */
    public void show(Activity activity) {
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        root.addView(this);
    }

    /**
     * 将当前视图移除
     */
    private void removeMaterialView() {
        if (this.getParent() != null) {
            ((ViewGroup) this.getParent()).removeView(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.guide_workreport_detail_know_btn:
                removeMaterialView();
                if (prListView != null) {
                    // Undoing the scroll after detaching returns the list to where it was before
                    // the guide opened.
                    prListView.getRefreshableView().scrollBy(0, -scrollHeight);
                }
                break;
            default:
                break;
        }
    }
}
