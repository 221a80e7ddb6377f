/*
 * Shows a six-page swipeable promotion tour and sends the user on to login, trial or registration.
 * onCreate inflates six page layouts, puts a decoded bitmap into each, hands the views to a
 * WhatsNewsAdapter on the ViewPager, and wires three buttons, while MyOnPageChangeListener keeps
 * six indicator images in step with the visible page. The trial button first fetches init config
 * over HTTP and opens the trial login only after a non-null result has been stored in preferences.
 * The bitmaps and the pending request are kept as fields because onDestroy releases them, and the
 * activity registers with MainApplication on create and unregisters on destroy.
 */
package com.elvania.crm.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.login.ExperienceLoginActivity;
import com.elvania.crm.activity.login.LoginActivity;
import com.elvania.crm.activity.login.RegisterPhoneActivity;
import com.elvania.crm.adapter.WhatsNewsAdapter;
import com.elvania.crm.data.model.InitConfigInfo;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.storage.PrefercesService;
import com.elvania.crm.util.ImageUtil;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import java.util.ArrayList;

import retrofit.RetrofitError;

/**
 * App推广页
 */
public class MarketingPromotionActivity extends FragmentActivity {

    private TextView loginTv; // 登录提示语
    private Button experienceBtn; // 立即体验按钮
    private Button registerBtn; // 注册免费按钮
    private ViewPager mViewPager;

    /**
     * Indicator dots under the pager, one per page in order; MyOnPageChangeListener switches each
     * between the enabled and disabled icons.
     */
    private ImageView mPage1;
    private ImageView mPage2;
    private ImageView mPage3;
    private ImageView mPage4;
    private ImageView mPage5;
    private ImageView mPage6;

    /**
     * Decoded page images, each shown in the matching page's ImageView, kept as fields so
     * onDestroy can recycle them.
     */
    private Bitmap bitmap1;
    private Bitmap bitmap2;
    private Bitmap bitmap3;
    private Bitmap bitmap4;
    private Bitmap bitmap5;
    private Bitmap bitmap6;
    
    PrefercesService preferces;
    /**
     * Handle of the in-flight init-config request, or null; the trial button and onDestroy both
     * cancel it through this field.
     */
    private RequestResult<InitConfigInfo> iniConfigRequestResult;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched before any listener can fire, since the trial callback writes the config into
        // these preferences.
        preferces = MainApplication.getInstance().getPreferces();
        setContentView(R.layout.marketing_promotion_main);
        // Registers this activity with the application; onDestroy removes it again using its class
        // name and hashCode.
        MainApplication.getInstance().addActivity(this);
        loginTv = (TextView) findViewById(R.id.tv_login);
        experienceBtn = (Button) findViewById(R.id.btn_experience);
        registerBtn = (Button) findViewById(R.id.btn_register_free);
        mViewPager = (ViewPager) findViewById(R.id.marketing_promotion_viewpager);
        mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());
        mPage1 = (ImageView) findViewById(R.id.page1);
        mPage2 = (ImageView) findViewById(R.id.page2);
        mPage3 = (ImageView) findViewById(R.id.page3);
        mPage4 = (ImageView) findViewById(R.id.page4);
        mPage5 = (ImageView) findViewById(R.id.page5);
        mPage6 = (ImageView) findViewById(R.id.page6);

        View view1 = View.inflate(getApplicationContext(), R.layout.marketing_promotion_page_one, null);
        View view2 = View.inflate(getApplicationContext(), R.layout.marketing_promotion_page_two, null);
        View view3 = View.inflate(getApplicationContext(), R.layout.marketing_promotion_page_three, null);
        View view4 = View.inflate(getApplicationContext(), R.layout.marketing_promotion_page_four, null);
        View view5 = View.inflate(getApplicationContext(), R.layout.marketing_promotion_page_five, null);
        View view6 = View.inflate(getApplicationContext(), R.layout.marketing_promotion_page_six, null);

        // Each image goes into its own page, so bitmapN always belongs to viewN.
        bitmap1 = ImageUtil.readBitmap(R.mipmap.marketing_promotion_page1);
        bitmap2 = ImageUtil.readBitmap(R.mipmap.marketing_promotion_page2);
        bitmap3 = ImageUtil.readBitmap(R.mipmap.marketing_promotion_page3);
        bitmap4 = ImageUtil.readBitmap(R.mipmap.marketing_promotion_page4);
        bitmap5 = ImageUtil.readBitmap(R.mipmap.marketing_promotion_page5);
        bitmap6 = ImageUtil.readBitmap(R.mipmap.marketing_promotion_page6);

        ImageView newPage1 = (ImageView) view1.findViewById(R.id.iv_promotion_page1);
        ImageView newPage2 = (ImageView) view2.findViewById(R.id.iv_promotion_page2);
        ImageView newPage3 = (ImageView) view3.findViewById(R.id.iv_promotion_page3);
        ImageView newPage4 = (ImageView) view4.findViewById(R.id.iv_promotion_page4);
        ImageView newPage5 = (ImageView) view5.findViewById(R.id.iv_promotion_page5);
        ImageView newPage6 = (ImageView) view6.findViewById(R.id.iv_promotion_page6);

        newPage1.setImageBitmap(bitmap1);
        newPage2.setImageBitmap(bitmap2);
        newPage3.setImageBitmap(bitmap3);
        newPage4.setImageBitmap(bitmap4);
        newPage5.setImageBitmap(bitmap5);
        newPage6.setImageBitmap(bitmap6);

        // Order matters: index i in this list is page i of the pager, which case i of
        // MyOnPageChangeListener lights as dot mPage(i+1).
        ArrayList<View> views = new ArrayList<View>();
        views.add(view1);
        views.add(view2);
        views.add(view3);
        views.add(view4);
        views.add(view5);
        views.add(view6);
        WhatsNewsAdapter mPagerAdapter = new WhatsNewsAdapter(views);
        mViewPager.setAdapter(mPagerAdapter);

        // 登录
        loginTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MarketingPromotionActivity.this, LoginActivity.class);
                // Clears activities above an existing LoginActivity in the task, and finish()
                // removes this tour so back from login does not return to it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });

        // 立即体验
        experienceBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancels an earlier request that is still pending, so repeated taps leave only
                // one request whose callback can open the trial login.
                if (iniConfigRequestResult != null) {
                    iniConfigRequestResult.cancle();
                    iniConfigRequestResult = null;
                }
                iniConfigRequestResult = HttpRequestProxy.getInstance().request(new TypeToken<Result<InitConfigInfo>>() {
                }.getType(), R.string.act_init_config, null, new SubRequestCallback<InitConfigInfo>() {

                    @Override
                    public void responseError(int retCode, String msg) {
                    }

                    @Override
                    public void success(InitConfigInfo entity) {
                        // A null entity leads to no action at all; otherwise the config is saved
                        // to preferences before the trial login starts.
                        if (entity != null) {
                            preferces.setInitConfigInfo(entity);
                            Intent intent = new Intent(MarketingPromotionActivity.this, ExperienceLoginActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // Unlike the login path, this activity is not finished, so back from
                            // the trial login returns to the tour.
                            startActivity(intent);
                        }
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        // Transport failures only show the network-unavailable toast; the user can
                        // tap again to retry.
                        Utils.showToast(R.string.network_disable);
                    }
                }, true);
            }
        });

        // 注册免费
        registerBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MarketingPromotionActivity.this, RegisterPhoneActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The tour also stays open here, so back from registration returns to it.
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Each bitmap is recycled only if present and not already recycled, then cleared so a
        // later pass skips it.
        if (bitmap1 != null && !bitmap1.isRecycled()) {
            bitmap1.recycle();
            bitmap1 = null;
        }
        if (bitmap2 != null && !bitmap2.isRecycled()) {
            bitmap2.recycle();
            bitmap2 = null;
        }
        if (bitmap3 != null && !bitmap3.isRecycled()) {
            bitmap3.recycle();
            bitmap3 = null;
        }
        if (bitmap4 != null && !bitmap4.isRecycled()) {
            bitmap4.recycle();
            bitmap4 = null;
        }
        if (bitmap5 != null && !bitmap5.isRecycled()) {
            bitmap5.recycle();
            bitmap5 = null;
        }
        if (bitmap6 != null && !bitmap6.isRecycled()) {
            bitmap6.recycle();
            bitmap6 = null;
        }
        // Cancels any init-config request still pending when the activity goes away and drops the
        // reference.
        if (iniConfigRequestResult != null) {
            iniConfigRequestResult.cancle();
            iniConfigRequestResult = null;
        }
        super.onDestroy();
        // Unregisters using the same class name and hashCode pair that identifies this instance in
        // the application's list.
        MainApplication.getInstance().removeActivity(this.getClass().getName(), this.hashCode());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first asks the application to remove all registered activities, then still passes
        // the key on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            MainApplication.getInstance().removeAllActivities();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Lights the dot for the selected page and resets only the dots directly before and after it;
     * e.g. swiping from page 2 to page 3 hits case 3, which enables mPage4 and disables mPage3 and
     * mPage5.
     */
    private final class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageSelected(int i) {
            // The end pages have one neighbour each: case 0 resets only mPage2 and case 5 only
            // mPage5; any index outside 0..5 changes nothing.
            switch (i) {
            case 0:
                mPage1.setImageDrawable(getResources().getDrawable(R.mipmap.icon_page_enable));
                mPage2.setImageDrawable(getResources().getDrawable(R.mipmap.icon_page_disable));
                break;
            case 1:
                mPage2.setImageDrawable(getResources().getDrawable(R.mipmap.icon_page_enable));
                mPage1.setImageDrawable(getResources().getDrawable(R.mipmap.icon_page_disable));
                mPage3.setImageDrawable(getResources().getDrawable(R.mipmap.icon_page_disable));
                break;
            case 2:
                mPage3.setImageDrawable(getResources().getDrawable(R.mipmap.icon_page_enable));
                mPage2.setImageDrawable(getResources().getDrawable(R.mipmap.icon_page_disable));
                mPage4.setImageDrawable(getResources().getDrawable(R.mipmap.icon_page_disable));
                break;
            case 3:
                mPage4.setImageDrawable(getResources().getDrawable(R.mipmap.icon_page_enable));
                mPage3.setImageDrawable(getResources().getDrawable(R.mipmap.icon_page_disable));
                mPage5.setImageDrawable(getResources().getDrawable(R.mipmap.icon_page_disable));
                break;
            case 4:
                mPage5.setImageDrawable(getResources().getDrawable(R.mipmap.icon_page_enable));
                mPage4.setImageDrawable(getResources().getDrawable(R.mipmap.icon_page_disable));
                mPage6.setImageDrawable(getResources().getDrawable(R.mipmap.icon_page_disable));
                break;
            case 5:
                mPage6.setImageDrawable(getResources().getDrawable(R.mipmap.icon_page_enable));
                mPage5.setImageDrawable(getResources().getDrawable(R.mipmap.icon_page_disable));
                break;
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

    }
}
