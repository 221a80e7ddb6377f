/*
 * Pages full screen through a set of chat images passed in the intent as "image_urls",
 * "smallImgUrls", "image_index" and "show_indicator", one ImageDetailFragment per large URL. An
 * optional indicator shows the current page number and total, updated on each page change. The
 * current page is restored from saved state when present. The activity also stores filter and
 * selected employee sets in a SearchDataSetHolder, which the fragment reads after a forward picker
 * returns. It registers with MainApplication on create and removes itself on destroy.
 */
package com.elvania.crm.activity.im;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.elvania.crm.data.holder.SearchDataSetHolder;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.listener.SearchDataSetAccessible;
import com.elvania.crm.storage.MainApplication;
import com.elvania.saas.crm.R;

import java.util.List;

public class ImagePagerViewActivity extends FragmentActivity implements SearchDataSetAccessible<Employee>
{

    private ImageHackyViewPager mPager;
    private int pagerPosition;
    private TextView indicator;
    private boolean showIndicator;
    
    /**
     * ImageDetailFragment.onActivityResult reads the single forward recipient from this holder's
     * selected set.
     */
    private SearchDataSetHolder<Employee> searchDataSetHolder = new SearchDataSetHolder<Employee>();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        MainApplication.getInstance().addActivity(this);
        setContentView(R.layout.im_image_detail_pager);

        pagerPosition = getIntent().getIntExtra("image_index", 0);
        String[] smallImgUrls = getIntent().getStringArrayExtra("smallImgUrls");
        String[] imageUrls = getIntent().getStringArrayExtra("image_urls");
        showIndicator = getIntent().getBooleanExtra("show_indicator", false);

        mPager = (ImageHackyViewPager) findViewById(R.id.pager);
        ImagePagerAdapter mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), smallImgUrls, imageUrls);
        mPager.setAdapter(mAdapter);

        indicator = (TextView) findViewById(R.id.indicator);

        // The indicator string takes a 1-based page and the total, so index 0 of 5 shows 1 and 5.
        CharSequence text = getString(R.string.viewpager_indicator, 1, mPager.getAdapter().getCount());
        indicator.setText(text);
        indicator.setVisibility(showIndicator?View.VISIBLE:View.INVISIBLE);
        // 更新下标
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrollStateChanged(int state)
            {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public void onPageSelected(int position)
            {
                CharSequence text = getString(R.string.viewpager_indicator, position + 1, mPager.getAdapter().getCount());
                indicator.setText(text);
            }

        });
        if (savedInstanceState != null)
        {
            // After recreation the saved page replaces the intent's index.
            pagerPosition = savedInstanceState.getInt("state_position");
        }

        mPager.setCurrentItem(pagerPosition);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Stored under the same key that onCreate reads back.
        outState.putInt("state_position", mPager.getCurrentItem());
    }

    private class ImagePagerAdapter extends FragmentStatePagerAdapter
    {
        public String[] fileList;
        public String[] smallImgUrls;

        public ImagePagerAdapter(FragmentManager fm, String[] smallImgUrls, String[] fileList)
        {
            super(fm);
            this.smallImgUrls = smallImgUrls;
            this.fileList = fileList;
        }

        @Override
        public int getCount()
        {
            // Pages are counted from the large URLs; a null array gives an empty pager.
            return fileList == null ? 0 : fileList.length;
        }

        @Override
        public Fragment getItem(int position)
        {
            String smallImgUrl = null;
            // The preview array may be null or shorter than the large one; missing entries give a
            // null preview URL.
            if (smallImgUrls != null && smallImgUrls.length > position)
            {
                smallImgUrl = smallImgUrls[position];
            }
            String bigImgUrl = fileList[position];
            // A new fragment is built for each request; the state adapter may destroy off-screen
            // pages and rebuild them later.
            return ImageDetailFragment.newInstance(smallImgUrl, bigImgUrl, position);
        }

    }

    @Override
    public void onBackPressed()
    {
        finish();
        // Back closes with the same scale-out animation as a tap on the image.
        overridePendingTransition(0, R.anim.scale_out);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Unregisters by class name and hash code, the pair that identifies this instance in
        // MainApplication.
        MainApplication.getInstance().removeActivity(this.getClass().getName(), hashCode());
    }

	@Override
	public List<Employee> getFilterDataSet() {
		return searchDataSetHolder.getFilterDataSet();
	}

	@Override
	public void setFilterDataSet(List<Employee> filterDataSet) {
		searchDataSetHolder.setFilterDataSet(filterDataSet);
	}

	@Override
	public List<Employee> getSelectedDataSet() {
		return searchDataSetHolder.getSelectedDataSet();
	}

	@Override
	public void setSelectedDataSet(List<Employee> selectedDataSet) {
		searchDataSetHolder.setSelectedDataSet(selectedDataSet);
	}

	@Override
	public void clear() {
		searchDataSetHolder.clear();
	}
}
