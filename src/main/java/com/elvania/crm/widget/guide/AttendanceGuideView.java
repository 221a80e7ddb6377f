/*
 * Shows a three-page attendance guide once, as an overlay added to the activity's decor view.
 * showAttendance checks and sets a flag in the "GuideShare" preferences, then adds the settings
 * page. Its next button leads to the rule page, whose next button leads to the sign page; the
 * setup or experience buttons remove the overlay. Each page replaces the previous one and is
 * padded by the status bar height measured for the first page. The constructor's context must be
 * an Activity, since it is cast to one.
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
import android.widget.RelativeLayout;

import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.saas.crm.R;

public class AttendanceGuideView extends RelativeLayout implements View.OnClickListener {

    private View settingLayout;
    private View ruleRootLayout;
    /**
     * Used both for inflating pages and for the Activity casts.
     */
    private Context mContext;
    /**
     * Measured once in showAttendance and reused by the rule and sign pages.
     */
    private int statusBarHeight;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AttendanceGuideView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    public AttendanceGuideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public AttendanceGuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AttendanceGuideView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context mContext) {
        this.mContext = mContext;
    }

    public void showAttendance() {
        SharedPreferences sharedPreferences = MainApplication.getInstance().getContext().getSharedPreferences("GuideShare", Context.MODE_PRIVATE);
        boolean isAreadGuide = sharedPreferences.getBoolean("attendance_guide", false);
        if (!isAreadGuide) {
            // The flag is written before the guide is shown, so leaving the screen early still
            // counts as seen.
            sharedPreferences.edit().putBoolean("attendance_guide", true).commit();
            statusBarHeight = DisplayUtil.getStatusHeight((Activity) mContext);
            settingLayout = LayoutInflater.from(mContext).inflate(R.layout.guide_attendance_set_layout, null);
            // Top padding keeps the page's content below the status bar, because the decor view
            // spans the whole window.
            settingLayout.setPadding(0, statusBarHeight, 0, 0);
            settingLayout.findViewById(R.id.guide_attendance_set_next).setOnClickListener(this);
            settingLayout.findViewById(R.id.guide_attendance_set_setup).setOnClickListener(this);
            // A null click listener still makes the page clickable, so taps on empty overlay areas
            // are absorbed instead of reaching the screen underneath.
            settingLayout.setOnClickListener(null);
            addView(settingLayout);
            show((Activity) mContext);
        }
    }

    private void showRule() {
        if (settingLayout != null) {
            removeView(settingLayout);
        }
        ruleRootLayout = LayoutInflater.from(mContext).inflate(R.layout.guide_attendance_rule_layout, null);
        ruleRootLayout.setPadding(0, statusBarHeight, 0, 0);
        ruleRootLayout.findViewById(R.id.guide_attendance_rule_next).setOnClickListener(this);
        settingLayout.findViewById(R.id.guide_attendance_set_setup).setOnClickListener(this);
        ruleRootLayout.setOnClickListener(null);
        addView(ruleRootLayout);
    }

    private void showSign() {
        if (ruleRootLayout != null) {
            removeView(ruleRootLayout);
        }
        View signRootLayout = LayoutInflater.from(mContext).inflate(R.layout.guide_attendance_sign_layout, null);
        signRootLayout.setPadding(0, statusBarHeight, 0, 0);
        signRootLayout.findViewById(R.id.guide_attendance_sign_experience_btn).setOnClickListener(this);
        signRootLayout.setOnClickListener(null);
        addView(signRootLayout);
    }

    /**
     * Adding this instance again while it is attached throws, because a view can have only one
     * parent.
     */
    public void show(Activity activity) {
        ((ViewGroup) activity.getWindow()
                .getDecorView()).addView(AttendanceGuideView.this);
    }

    private void removeMaterialView() {
        // Does nothing when the overlay is already detached.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    public void onClick(View v) {
        // IDs from every page share one handler: the next buttons advance a page, and the setup
        // and experience buttons close the guide.
        switch (v.getId()) {
            case R.id.guide_attendance_set_next:
                showRule();
                break;
            case R.id.guide_attendance_set_setup:
                removeMaterialView();
                break;
            case R.id.guide_attendance_rule_next:
                showSign();
                break;
            case R.id.guide_attendance_sign_experience_btn:
                removeMaterialView();
                break;
        }
    }
}
