/*
 * Adds a shared top bar to CommonNoTopBarActivity. findView binds the bar's views, and setListener
 * sends every clickable part through one listener that picks an empty hook by view id for
 * subclasses to override. The setters show or hide the side buttons and attach icons, and
 * setCenterSwichButton turns the center area into a two-option switch. Because the parent onCreate
 * calls findView and setListener before this class's onCreate body runs, views are bound before
 * any setter is used, but mCompositeSubscription does not exist yet during those two calls.
 * onResume and onPause report the page to Umeng analytics under the current title text.
 */
package com.elvania.crm.activity;

import android.content.BroadcastReceiver;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.saas.crm.R;

import rx.subscriptions.CompositeSubscription;

public abstract class CommonActivity extends CommonNoTopBarActivity {

    public TextView tvLeft;

    public TextView tvRightLast;

    public TextView tvRightNext;

    private TextView tvCenterLeft;

    private TextView tvCenterRight;

    private TextView commonStatus;

    private ImageView btnCenter;

    private View centerLayout;

    private ImageView ivCenterBackground;

    public RelativeLayout rlCenterOnOff;

    public TextView topbarTitle;

    public TextView topbarAddNumber;

    public RelativeLayout commonBar;

    private ProgressBar progress;

    private BroadcastReceiver iconChangeReceiver;

    /**
     * Created in onCreate after findView and setListener have run, and unsubscribed in onDestroy;
     * subscriptions added here end with the activity.
     */
    protected CompositeSubscription mCompositeSubscription;

    /**
     * One listener instance serves all six views; the clicked view's id picks the hook, and any
     * other id is ignored.
     */
    private OnClickListener commOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_left:
                    onTvLeftClick();
                    break;
                case R.id.tv_right_last:
                    onTvRightLastClick();
                    break;
                case R.id.tv_right_next:
                    onTvRightNextClick();
                    break;
                case R.id.center_ll:
                    onBtnCenterClick();
                    break;
                case R.id.tv_center_left:
                    onCenterSwichLeftClick();
                    break;
                case R.id.tv_center_right:
                    onCenterSwichRightClick();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Hooks default to doing nothing, so a subclass overrides only the buttons it uses.
     */
    protected void onTvLeftClick() {
    }

    protected void onTvRightLastClick() {
    }

    protected void onTvRightNextClick() {
    }

    protected void onBtnCenterClick() {
    }

    protected void onCenterSwichLeftClick() {
    }

    protected void onCenterSwichRightClick() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCompositeSubscription = new CompositeSubscription();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The page name is the title text at this moment, and onPause reads it again, so changing
        // the title while resumed reports the start and end under different names. Subclasses set
        // the title in onCreate so it is in place before the first onResume.
        MobclickAgent.onPageStart(String.valueOf(getTopbarTitle().getText()));
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(String.valueOf(getTopbarTitle().getText()));
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Skipped when the set is null or already unsubscribed.
        if (null != mCompositeSubscription && !mCompositeSubscription.isUnsubscribed()) {
            mCompositeSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    /**
     * Each id must exist in the layout from getLayoutResID; a missing one leaves its field null,
     * and setListener or the setters then fail on it.
     */
    protected void findView() {
        topbarTitle = (TextView) findViewById(R.id.topbar_title);
        topbarAddNumber = (TextView) findViewById(R.id.topbar_tv_add_number);
        tvLeft = (TextView) findViewById(R.id.tv_left);
        tvRightLast = (TextView) findViewById(R.id.tv_right_last);
        tvRightNext = (TextView) findViewById(R.id.tv_right_next);
        btnCenter = (ImageView) findViewById(R.id.btn_center);
        centerLayout = findViewById(R.id.center_ll);
        rlCenterOnOff = (RelativeLayout) findViewById(R.id.rl_center_on_off);
        ivCenterBackground = (ImageView) findViewById(R.id.iv_center_background);
        tvCenterLeft = (TextView) findViewById(R.id.tv_center_left);
        tvCenterRight = (TextView) findViewById(R.id.tv_center_right);

        commonBar = (RelativeLayout) findViewById(R.id.common_bar);
        commonStatus = (TextView) findViewById(R.id.common_status);
        DisplayUtil.translucentStatus(this, commonStatus);

        progress = (ProgressBar) findViewById(R.id.common_progress);
    }

    /**
     * An override must call super, or the bar's buttons never reach their hooks.
     */
    protected void setListener() {
        tvLeft.setOnClickListener(commOnClickListener);
        tvRightLast.setOnClickListener(commOnClickListener);
        tvRightNext.setOnClickListener(commOnClickListener);
        centerLayout.setOnClickListener(commOnClickListener);
        tvCenterLeft.setOnClickListener(commOnClickListener);
        tvCenterRight.setOnClickListener(commOnClickListener);
    }

    /**
     * A resource id of 0 clears the text, and a drawable id of 0 keeps whatever icon is already
     * there; the button is made visible in every case.
     */
    public void setTvLeft(int resoursId, int drawableId) {
        if (0 != resoursId) {
            tvLeft.setText(resoursId);
        } else {
            tvLeft.setText(null);
        }

        if (0 != drawableId) {
            Drawable img = getResources().getDrawable(drawableId);
            // setCompoundDrawables draws with the drawable's own bounds, so they are set to its
            // minimum size first; without this the icon would have no size.
            img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
            tvLeft.setCompoundDrawables(img, null, null, null);
        }
        tvLeft.setVisibility(View.VISIBLE);
    }

    /**
     * Unlike setTvRightNextText, an id of 0 changes nothing here: text and visibility stay as they
     * were.
     */
    public void setTvRightLastText(int resoursId) {
        if (0 != resoursId) {
            tvRightLast.setText(resoursId);
            tvRightLast.setVisibility(View.VISIBLE);
        }
    }

    public void setTvRightLastDraw(int drawableId) {
        if (0 != drawableId) {
            Drawable img = getResources().getDrawable(drawableId);
            img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
            tvRightLast.setCompoundDrawables(null, null, img, null);
            tvRightLast.setVisibility(View.VISIBLE);
        }

    }

    /**
     * 0 clears the text and hides the button; any other id sets the text and shows it.
     */
    public void setTvRightNextText(int resoursId) {
        if (0 != resoursId) {
            tvRightNext.setText(resoursId);
            tvRightNext.setVisibility(View.VISIBLE);
        } else {
            tvRightNext.setText(null);
            tvRightNext.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the view so callers can keep configuring it; an id of 0 leaves icon and visibility
     * as they were.
     */
    public TextView setTvRightNextDraw(int drawableId) {
        if (0 != drawableId) {
            Drawable img = getResources().getDrawable(drawableId);
            img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
            tvRightNext.setCompoundDrawables(null, null, img, null);
            tvRightNext.setVisibility(View.VISIBLE);
        }
        return tvRightNext;
    }

    /**
     * The text step can hide the view and the icon step can show it again, so the icon wins. For
     * example, (0, icon) clears the text, sets GONE, then VISIBLE with the icon alone; (0, 0)
     * leaves it hidden with no icon; (text, 0) shows the text and removes any old icon.
     */
    public TextView setTvRightNext(int resoursId, int drawableId) {
        if (0 != resoursId) {
            tvRightNext.setText(resoursId);
            tvRightNext.setVisibility(View.VISIBLE);
        } else {
            tvRightNext.setText(null);
            tvRightNext.setVisibility(View.GONE);
        }

        if (0 != drawableId) {
            Drawable img = getResources().getDrawable(drawableId);
            img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
            tvRightNext.setCompoundDrawables(null, null, img, null);
            tvRightNext.setVisibility(View.VISIBLE);
        } else {
            tvRightNext.setCompoundDrawables(null, null, null, null);
        }
        return tvRightNext;
    }

    public TextView getTvRightNext() {
        return tvRightNext;
    }

    /**
     * Same rules as the resource-id version, with a null or empty name clearing the text.
     */
    public void setTvLeft(String name, int drawableId) {
        if (StringUtils.hasLength(name)) {
            tvLeft.setText(name);
        } else {
            tvLeft.setText(null);
        }

        if (0 != drawableId) {
            Drawable img = getResources().getDrawable(drawableId);
            img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
            tvLeft.setCompoundDrawables(img, null, null, null);
        }
        tvLeft.setVisibility(View.VISIBLE);
    }

    public ProgressBar getProgressBar() {
        return progress;
    }

    public TextView getTopbarTitle() {
        return topbarTitle;
    }

    public TextView getTopbarAddNumber() {
        return topbarAddNumber;
    }

    public ImageView getIvCenterBackground() {
        return ivCenterBackground;
    }

    public TextView getTvCenterLeft() {
        return tvCenterLeft;
    }

    public TextView getTvCenterRight() {
        return tvCenterRight;
    }

    public TextView getCommonStatus() {
        return commonStatus;
    }

    public TextView getTvLeft() {
        return tvLeft;
    }

    public TextView getTvRightLast() {
        return tvRightLast;
    }

    /**
     * Swaps the plain center image for the two-option switch, with the left option and the
     * background starting selected. The switch hooks do nothing here, so any change of selection
     * after a tap is up to the subclass.
     */
    public void setCenterSwichButton(int textResIdLeft, int textResIdRight) {
        btnCenter.setVisibility(View.GONE);
        rlCenterOnOff.setVisibility(View.VISIBLE);
        tvCenterLeft.setText(textResIdLeft);
        tvCenterRight.setText(textResIdRight);
        ivCenterBackground.setSelected(true);
        tvCenterLeft.setSelected(true);
    }

    public ImageView getBtnCenter() {
        return btnCenter;
    }

    public RelativeLayout getCommonBar() {
        return commonBar;
    }

    public View getCenterLayout() {
        return centerLayout;
    }

}
