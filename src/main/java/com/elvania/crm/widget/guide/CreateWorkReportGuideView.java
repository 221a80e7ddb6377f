/*
 * Shows a one-time guide overlay for creating a work report. showView checks and sets the
 * "guide_creat_workreport" flag in the "GuideShare" preferences, inflates the guide page, and
 * attaches this view to the activity's decor view. The page's button hides and detaches it again.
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
import com.elvania.saas.crm.R;

public class CreateWorkReportGuideView extends RelativeLayout {

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CreateWorkReportGuideView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    public CreateWorkReportGuideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public CreateWorkReportGuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CreateWorkReportGuideView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context mContext) {
    }

    public void showView(Activity activity) {
        SharedPreferences sharedPreferences = MainApplication.getInstance().getContext().getSharedPreferences("GuideShare", Context.MODE_PRIVATE);
        boolean isAreadGuide = sharedPreferences.getBoolean("guide_creat_workreport", false);
        if (!isAreadGuide) {
            // The flag is stored before the overlay appears, so it counts as seen even if never
            // dismissed.
            sharedPreferences.edit().putBoolean("guide_creat_workreport", true).commit();
            View rootView = LayoutInflater.from(activity).inflate(R.layout.guide_create_workreport_layout, null);
            // The null listener makes the page clickable, absorbing taps over the screen beneath.
            rootView.setOnClickListener(null);
            rootView.findViewById(R.id.guide_create_workreport_know_btn).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hiding before detaching leaves the view GONE even if it has no parent to be
                    // removed from.
                    CreateWorkReportGuideView.this.setVisibility(GONE);
                    removeMaterialView();
                }
            });
            addView(rootView);
            ((ViewGroup) activity.getWindow()
                    .getDecorView()).addView(this);
        }
    }

    private void removeMaterialView() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
