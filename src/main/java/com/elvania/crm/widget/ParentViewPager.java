/*
 * A ViewPager whose paging can be switched off entirely with setNoScroll, or only in one zone. On
 * the page at index faceCurrentItem, touches with Y greater than childVPHeight are neither
 * intercepted nor handled. A childVPHeight of 0 disables the zone.
 */
package com.elvania.crm.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ParentViewPager extends ViewPager {
	
	private boolean noScroll = false;

	public ParentViewPager(Context context) {
		super(context);
	}

	public ParentViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setNoScroll(boolean noScroll) {
		this.noScroll = noScroll;
	}
	
	private int childVPHeight = 0;

	public void setChildVPHeight(int childVPHeight) {
		this.childVPHeight = childVPHeight;
	}

	
	private int faceCurrentItem = 0;
	
	public void setFaceCurrentItem(int faceCurrentItem) {
		this.faceCurrentItem = faceCurrentItem;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Example: with childVPHeight 400 on the face page, a touch at y 300 pages, but one at y
		// 500 returns false. Both methods apply the same test.
		if((getCurrentItem() != faceCurrentItem || !(ev.getY()>childVPHeight)) || childVPHeight == 0){
			if (!noScroll)
				return super.onTouchEvent(ev); 
			
		}
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if((getCurrentItem() != faceCurrentItem || !(ev.getY()>childVPHeight)) ||childVPHeight == 0){
			if (!noScroll)
				return super.onInterceptTouchEvent(ev);
		}
		return false;
	}

}
