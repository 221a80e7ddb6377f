/*
 * Shows a four-page introduction in a ViewPager, with a row of four indicator images. onCreate
 * inflates one layout per page and decodes a bitmap for each page from resources, keeping them in
 * fields so onDestroy can recycle them. The start button exists only on the fourth page. It
 * records in preferences that the intro was shown, together with the app's version code, then
 * opens PreLoginActivity and closes this screen. MyOnPageChangeListener keeps the indicator images
 * in step with the selected page.
 */
package com.elvania.crm.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.elvania.crm.activity.login.PreLoginActivity;
import com.elvania.crm.adapter.WhatsNewsAdapter;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.ImageUtil;
import com.elvania.saas.crm.R;

import java.util.ArrayList;

public class WhatsNewsActivity extends FragmentActivity {
    private ViewPager mViewPager;
    private ImageView mPage1;
    private ImageView mPage2;
    private ImageView mPage3;
    private ImageView mPage4;
    /**
     * Held in fields rather than locals so onDestroy can recycle them.
     */
    private Bitmap bitmap1;
    private Bitmap bitmap2;
    private Bitmap bitmap3;
    private Bitmap bitmap4;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        DisplayUtil.translucentStatus(this, null);
        setContentView(R.layout.whats_news_main);
        MainApplication.getInstance().addActivity(this);
        mViewPager = (ViewPager) findViewById(R.id.whatsnew_viewpager);
        mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());
        mPage1 = (ImageView) findViewById(R.id.page1);
        mPage2 = (ImageView) findViewById(R.id.page2);
        mPage3 = (ImageView) findViewById(R.id.page3);
        mPage4 = (ImageView) findViewById(R.id.page4);
        View view1 = View.inflate(getApplicationContext(), R.layout.whats_news_page_one, null);
        View view2 = View.inflate(getApplicationContext(), R.layout.whats_news_page_two, null);
        View view3 = View.inflate(getApplicationContext(), R.layout.whats_news_page_three, null);
        View view4 = View.inflate(getApplicationContext(), R.layout.whats_news_page_four, null);
        bitmap1 = ImageUtil.readBitmap(R.mipmap.whats_news_page1);
        bitmap2 = ImageUtil.readBitmap(R.mipmap.whats_news_page2);
        bitmap3 = ImageUtil.readBitmap(R.mipmap.whats_news_page3);
        bitmap4 = ImageUtil.readBitmap(R.mipmap.whats_news_page4);
        ImageView newPage1 = (ImageView) view1.findViewById(R.id.iv_news_page1);
        ImageView newPage2 = (ImageView) view2.findViewById(R.id.iv_news_page2);
        ImageView newPage3 = (ImageView) view3.findViewById(R.id.iv_news_page3);
        ImageView newPage4 = (ImageView) view4.findViewById(R.id.iv_news_page4);
        newPage1.setImageBitmap(bitmap1);
        newPage2.setImageBitmap(bitmap2);
        newPage3.setImageBitmap(bitmap3);
        newPage4.setImageBitmap(bitmap4);
        View btnStart = view4.findViewById(R.id.btn_whats_news_start);
        btnStart.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The shown flag is always written, but the version code is written, as a decimal
                // string, only when package info is available.
                MainApplication.getInstance().getPreferces().putBoolean("isWhatsNewsShown", true);
                PackageInfo packageInfo = MainApplication.getInstance().getPackageInfo();
                if (packageInfo != null) {
                    MainApplication.getInstance().getPreferces().put("APP_VERSION_CODE", String.valueOf(packageInfo.versionCode));
                }
                
                // PreLoginActivity receives "operation" = 1, CLEAR_TOP removes any activities
                // above an existing instance, and finishing here keeps Back from returning to the
                // intro.
                Intent intent = new Intent(WhatsNewsActivity.this, PreLoginActivity.class);
                intent.putExtra("operation", 1);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                WhatsNewsActivity.this.startActivity(intent);
                WhatsNewsActivity.this.finish();
            }
        });
        // List order is page order, which the listener's case numbers 0 to 3 rely on.
        ArrayList<View> views = new ArrayList<View>();
        views.add(view1);
        views.add(view2);
        views.add(view3);
        views.add(view4);
        WhatsNewsAdapter mPagerAdapter = new WhatsNewsAdapter(views);
        mViewPager.setAdapter(mPagerAdapter);
    }
    
    @Override
    protected void onDestroy() {
        // The isRecycled check avoids recycling twice, and nulling the field makes a repeat pass
        // skip it; all four bitmaps are released before super.onDestroy.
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
        
        super.onDestroy();
    }

    /**
     * Updates the indicator row whenever the pager settles on a new page.
     */
    private final class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageSelected(int page) {
            // Only the new page and its direct neighbours are updated, which relies on the
            // selection moving one page at a time. For example, going from page 1 to page 2 marks
            // page3 enabled and page2 and page4 disabled.
            switch (page) {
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
                    break;
            }
        }
        
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            
        }
        
        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }
}
