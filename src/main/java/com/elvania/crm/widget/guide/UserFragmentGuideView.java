/*
 * Shows a one-time, two-page tip overlay on top of an activity window. showComTip reads the
 * "guide_user" flag from the "GuideShare" preferences. If the flag is unset, it sets it, inflates
 * the first page and attaches this view to the decor view. The top spacer of each page is as tall
 * as the distance down to the view the page points at. The next button swaps in the second page
 * through showFriend, which reuses the bar heights and target view stored by showComTip. The setup
 * button and the experience button detach the whole overlay.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.saas.crm.R;

public class UserFragmentGuideView extends RelativeLayout implements View.OnClickListener {
    private Context mContext;
    /**
     * Top bar height given to showComTip, kept so that showFriend sizes its spacer the same way as
     * the first page.
     */
    private int topBarHight;
    private int statusBarHeight;
    /**
     * First tip page; showFriend removes it before adding the second page.
     */
    View changeCompLayout;
    /**
     * Target view for the second page; it stays null until showComTip gets past the flag check.
     */
    private View friendLayout;

    public UserFragmentGuideView(Context context) {
        super(context);
        init(context);
    }

    public UserFragmentGuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public UserFragmentGuideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public UserFragmentGuideView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
    }

    /**
     * The mContext parameter shadows the field, so this page is inflated from the parameter while
     * showFriend inflates from the constructor's context; both casts need an Activity.
     */
    public void showComTip(Context mContext, View changeCompTipV, View friendTipV, int topBarHight) {
        SharedPreferences guideShare =
                MainApplication.getInstance().getContext()
                        .getSharedPreferences("GuideShare", Context.MODE_PRIVATE);
        boolean isAreadGuide = guideShare.getBoolean("guide_user", false);
        if (!isAreadGuide) {
            // The flag is written before anything is inflated, so any later call, even on a new
            // instance, returns without showing anything.
            guideShare.edit().putBoolean("guide_user", true).commit();
            this.statusBarHeight = DisplayUtil.getStatusHeight((Activity) mContext);
            this.topBarHight = topBarHight;
            this.friendLayout = friendTipV;
            changeCompLayout =
                    LayoutInflater.from(mContext).inflate(R.layout.guide_user_change_comp_layout, null);
            changeCompLayout.findViewById(R.id.guide_user_comp_next).setOnClickListener(this);
            changeCompLayout.findViewById(R.id.guide_user_comp_setup).setOnClickListener(this);
            // Setting even a null listener makes the page root clickable, so taps on empty areas
            // are consumed instead of reaching the screen below.
            changeCompLayout.setOnClickListener(null);
            LinearLayout topLayout =
                    (LinearLayout) changeCompLayout.findViewById(R.id.guide_user_comp_topLayout);
            int hight;
            // Example: a target top of 200 and a top bar of 48 give a 248 spacer on KitKat and
            // later; below KitKat a status bar of 50 is added, giving 298.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                hight = changeCompTipV.getTop() + topBarHight;
            } else {
                hight = changeCompTipV.getTop() + topBarHight + statusBarHeight;
            }
            LinearLayout.LayoutParams topLayoutParams =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, hight);
            topLayout.setLayoutParams(topLayoutParams);
            this.addView(changeCompLayout);
            show((Activity) mContext);
        }

    }

    /**
     * Must only run after showComTip, because it reads friendLayout, topBarHight and
     * statusBarHeight from that call.
     */
    private void showFriend() {
        if (changeCompLayout != null) {
            this.removeView(changeCompLayout);
        }
        View friendRootLayout =
                LayoutInflater.from(this.mContext).inflate(R.layout.guide_user_friend_layout, null);
        friendRootLayout.findViewById(R.id.guide_user_friend_experience_btn).setOnClickListener(this);
        friendRootLayout.setOnClickListener(null);
        LinearLayout topLayout =
                (LinearLayout) friendRootLayout.findViewById(R.id.guide_user_friend_topLayout);
        int hight;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            hight = friendLayout.getTop() + topBarHight;
        } else {
            hight = friendLayout.getTop() + topBarHight + statusBarHeight;
        }
        LinearLayout.LayoutParams topLayoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, hight);
        topLayout.setLayoutParams(topLayoutParams);
        this.addView(friendRootLayout);
    }

    /**
     * 把当前布局添加到根布局上
     * 
     * @param activity
     */
    public void show(Activity activity) {
        // Adding to the decor view places the overlay above all of the activity's content.
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        root.addView(this);
    }

    /**
     * 将当前视图移除
     */
    private void removeMaterialView() {
        // The parent check makes a repeated dismiss do nothing.
        if (this.getParent() != null) {
            ((ViewGroup) this.getParent()).removeView(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.guide_user_comp_next:
                showFriend();
                break;
            case R.id.guide_user_comp_setup:
                removeMaterialView();
                break;
            case R.id.guide_user_friend_experience_btn:
                removeMaterialView();
                break;
            default:
                break;
        }
    }
}
