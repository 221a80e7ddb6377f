/*
 * Shows a one-time settings guide overlay whose top band is sized to line up with a view on the
 * screen below. showCallHistory checks and sets the "guide_seting" flag in "GuideShare", inflates
 * the guide page, and sets the band height from the target view's top. It then attaches this view
 * to the activity's decor view through show, and the page's button removes the overlay. The
 * context must be an Activity, and the target view must already be laid out, since getTop is zero
 * before layout.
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
import com.elvania.saas.crm.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingGuideView  extends RelativeLayout implements View.OnClickListener {

	/**状态栏的高度*/
    private int statusBarHeight;
    /**
     * Traces each step of showing the guide at debug level.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());
	public SettingGuideView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
	}
	public SettingGuideView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public SettingGuideView(Context context,
			AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	public SettingGuideView(Context context) {
		super(context);
		
	}
	/**显示引导蒙版*/
	public void showCallHistory(final Context mContext, final View view) {
		logger.debug("SettingGuideView---->showCallHistory");
		SharedPreferences sharedPreferences = MainApplication.getInstance().getContext().getSharedPreferences("GuideShare", Context.MODE_PRIVATE);
		boolean isAreadGuide = sharedPreferences.getBoolean("guide_seting", false);
		if (!isAreadGuide) {
	    	// Written before showing, so the guide never appears again even if the screen closes
	    	// first.
	    	sharedPreferences.edit().putBoolean("guide_seting", true).commit();

            statusBarHeight = DisplayUtil.getStatusHeight((Activity) mContext);
            View rootLayout = LayoutInflater.from(mContext).inflate(R.layout.guide_setting_layout, null);
            rootLayout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            rootLayout.findViewById(R.id.guide_setting_know_btn).setOnClickListener(this);
            // The null listener makes the page clickable, absorbing taps over the screen beneath.
            rootLayout.setOnClickListener(null);
            LinearLayout topLayout = (LinearLayout) rootLayout.findViewById(R.id.guide_setting_topLayout);
            LinearLayout.LayoutParams  topLayoutParams;
            // For example, with a target top of 200 px and a 50 px status bar, the band is 200 px
            // on API 19 and up and 250 px below. getTop is measured from the target's own parent.
            int hight = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // 大于等于4.4
                hight = view.getTop();
            } else {
                //其它版本重新测量高度
                hight = view.getTop() + statusBarHeight;
            }
            topLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,hight);

            topLayout.setLayoutParams(topLayoutParams);
            addView(rootLayout);
            logger.debug("SettingGuideView --->addView");
            show((Activity) mContext);
        }

    }

    /**显示*/
    public void show(Activity activity) {
    	logger.debug("SettingGuideView --->show");
        ((ViewGroup) activity.getWindow()
                .getDecorView()).addView(SettingGuideView.this);
    }
    private void removeMaterialView() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
    @Override
    public void onClick(View v) {
        // Only the know button closes the overlay; other clicks are ignored.
        switch (v.getId()) {
        case R.id.guide_setting_know_btn:
        	removeMaterialView();
        	break;
        }
        
    }

}
