/*
 * Shows a one-page guide overlay for either the attendance list or the work report list, once per
 * preference key in "GuideShare". showView picks the key and layout from the type, marks the key
 * as seen, inflates the page and adds this view to the activity's decor view. The page's button
 * removes the overlay again. The context given to showView must be an Activity.
 */
package com.elvania.crm.widget.guide;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;

import com.elvania.crm.storage.MainApplication;
import com.elvania.saas.crm.R;

public class AttendanceListGuideView extends RelativeLayout implements View.OnClickListener {

    private int statusBarHeight;

    /**
     * These are instance constants, so callers need an instance to reach them. Any type other than
     * 1 selects the work report guide.
     */
    public final int TYPE_ATTENDANCE_LIST = 1;
    public final int TYPE_WORKREPORT_LIST = 2;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AttendanceListGuideView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public AttendanceListGuideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AttendanceListGuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AttendanceListGuideView(Context context) {
        super(context);
    }

    public void showView(Context mContext, int type) {
        SharedPreferences sharedPreferences = MainApplication.getInstance().getContext().getSharedPreferences("GuideShare", Context.MODE_PRIVATE);
        String areadGuide;
        // For example, type 2, or any other value such as 0, gives the key
        // "guide_workreport_list".
        if (type == TYPE_ATTENDANCE_LIST) {
            areadGuide = "attendance_list_guide";
        } else {
            areadGuide = "guide_workreport_list";
        }
        boolean isAreadGuide = sharedPreferences.getBoolean(areadGuide, false);
        if (!isAreadGuide) {
            // Written before showing, so each guide appears at most once per key even if the
            // screen closes first.
            sharedPreferences.edit().putBoolean(areadGuide, true).commit();
            View rootLayout;
            if (type == TYPE_ATTENDANCE_LIST) {
                rootLayout = LayoutInflater.from(mContext).inflate(R.layout.guide_addendance_list_layout, null);
            } else {
                rootLayout = LayoutInflater.from(mContext).inflate(R.layout.guide_workreport_list_layout, null);
            }
            Rect frame = new Rect();
            ((Activity)mContext).getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            statusBarHeight = frame.top;
            rootLayout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // Both layouts must contain this button ID; otherwise findViewById returns null and
            // this call throws.
            rootLayout.findViewById(R.id.guide_attendance_address_know_btn).setOnClickListener(this);
            // The null listener makes the page clickable, so it absorbs taps meant for the screen
            // beneath.
            rootLayout.setOnClickListener(null);
            addView(rootLayout);
            show((Activity) mContext);
        }
    }

    /**
     * Throws if this instance is still attached, because a view can have only one parent.
     */
    public void show(Activity activity) {
        ((ViewGroup) activity.getWindow()
                .getDecorView()).addView(AttendanceListGuideView.this);
    }

    private void removeMaterialView() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the acknowledge button closes the overlay; other clicks are ignored.
        switch (v.getId()) {
            case R.id.guide_attendance_address_know_btn:
                removeMaterialView();
                break;
        }
    }
}
