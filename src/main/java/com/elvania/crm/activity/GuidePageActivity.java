/*
 * Shows a four-page swipeable introduction that leads to the login screen. onCreate registers the
 * activity with MainApplication, stores a preference flag marking that the app is no longer on its
 * first start, and builds the pages. initView inflates four page layouts, loads one bitmap for
 * each, and pages them through a WhatsNewsAdapter, while MyOnPageChangeListener moves the
 * highlighted dot among the four indicator images. The login button on the fourth page opens
 * PreLoginActivity and finishes this one, and onDestroy recycles the four bitmaps.
 */
package com.elvania.crm.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.elvania.crm.activity.login.PreLoginActivity;
import com.elvania.crm.adapter.WhatsNewsAdapter;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.ImageUtil;
import com.elvania.saas.crm.R;

import java.util.ArrayList;

public class GuidePageActivity extends Activity implements View.OnClickListener {
    private ViewPager mViewPager;
    /**
     * There is one indicator dot per page, and index i in this array matches ViewPager page i.
     */
    private ImageView[] mPageImage = new ImageView[4];
    /**
     * This starts at 0, the first page, so the first page change greys dot 0 before lighting the
     * new dot.
     */
    private int oldPage = 0;
    private ImageView loginBtn;
    /**
     * Slot i holds the bitmap shown on page i, and onDestroy reads the slots back from this array.
     */
    private Bitmap[] bitmapList = new Bitmap[4]; // 用于清理图片

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide_page_activity);

        // 将activity加入管理类
        MainApplication.getInstance().addActivity(this);

        // 标记非第一次安装
        MainApplication.getInstance().getPreferces().putBoolean("pref_is_not_first_install_and_first_start", true);
        initView();
    }

    private void initView() {
        mViewPager = (ViewPager) findViewById(R.id.guide_page_promotion_viewpager);
        mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());

        mPageImage[0] = (ImageView) findViewById(R.id.page1);
        mPageImage[1] = (ImageView) findViewById(R.id.page2);
        mPageImage[2] = (ImageView) findViewById(R.id.page3);
        mPageImage[3] = (ImageView) findViewById(R.id.page4);

        // Each page is inflated with the application context and no parent, and the pager attaches
        // the views later through the adapter.
        View view1 = View.inflate(getApplicationContext(), R.layout.marketing_promotion_page_one, null);
        View view2 = View.inflate(getApplicationContext(), R.layout.marketing_promotion_page_two, null);
        View view3 = View.inflate(getApplicationContext(), R.layout.marketing_promotion_page_three, null);
        View view4 = View.inflate(getApplicationContext(), R.layout.marketing_promotion_page_four, null);

        // The bitmaps are kept in this array as well as in the ImageViews, so onDestroy can
        // recycle every one of them.
        bitmapList[0] = ImageUtil.readBitmap(R.mipmap.marketing_promotion_page1);
        bitmapList[1] = ImageUtil.readBitmap(R.mipmap.marketing_promotion_page2);
        bitmapList[2] = ImageUtil.readBitmap(R.mipmap.marketing_promotion_page3);
        bitmapList[3] = ImageUtil.readBitmap(R.mipmap.marketing_promotion_page4);

        ImageView newPage1 = (ImageView) view1.findViewById(R.id.iv_promotion_page1);
        ImageView newPage2 = (ImageView) view2.findViewById(R.id.iv_promotion_page2);
        ImageView newPage3 = (ImageView) view3.findViewById(R.id.iv_promotion_page3);
        ImageView newPage4 = (ImageView) view4.findViewById(R.id.iv_promotion_page4);

        // Only the fourth page has the login button, so leaving the guide requires swiping to the
        // end.
        loginBtn = (ImageView) view4.findViewById(R.id.btn_promotion_page4_login);
        loginBtn.setOnClickListener(this);

        newPage1.setImageBitmap(bitmapList[0]);
        newPage2.setImageBitmap(bitmapList[1]);
        newPage3.setImageBitmap(bitmapList[2]);
        newPage4.setImageBitmap(bitmapList[3]);

        ArrayList<View> views = new ArrayList<View>();
        views.add(view1);
        views.add(view2);
        views.add(view3);
        views.add(view4);

        // The order of the views list sets the page order: views.get(0) is page 0, and so on up to
        // page 3.
        WhatsNewsAdapter mPagerAdapter = new WhatsNewsAdapter(views);
        mViewPager.setAdapter(mPagerAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_promotion_page4_login:
            // 跳转活动为登录页面
            Intent intent = new Intent(this, PreLoginActivity.class);
            startActivity(intent);
            // Finishing after starting the login screen removes the guide from the back stack, so
            // back from login does not return here.
            finish();
            break;

        default:
            break;
        }
    }

    /**
     * A page change greys the dot at oldPage and lights the dot at the new page, and the bounds
     * checks keep both indices within 0..3. For example, going from page 1 to page 2 greys
     * mPageImage[1], lights mPageImage[2], and sets oldPage to 2.
     */
    private final class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageSelected(int page) {
            // 覆盖旧页面状态
            if (oldPage > -1 && oldPage < mPageImage.length) {
                mPageImage[oldPage].setImageDrawable(getResources().getDrawable(R.mipmap.icon_page_disable));
            }

            // 设置当前页面状态
            if (page > -1 && page < mPageImage.length) {
                mPageImage[page].setImageDrawable(getResources().getDrawable(R.mipmap.icon_page_enable));
            }
            oldPage = page;
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

    }

    /*
     * 回收引导页图片，释放内存
     */
    @Override
    protected void onDestroy() {
        // Empty slots skip recycle through the null check, and every slot is still cleared before
        // the array itself is dropped.
        for (int i = 0; i < bitmapList.length; i++) {
            Bitmap bitmapChilde = bitmapList[i];
            if (null != bitmapChilde) {
                bitmapChilde.recycle();
            }
            bitmapList[i] = null;
        }
        bitmapList = null;
        mPageImage = null;
        super.onDestroy();
    }

}
