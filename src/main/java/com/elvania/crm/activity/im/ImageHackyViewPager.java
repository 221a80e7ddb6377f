/*
 * ViewPager that catches IllegalArgumentException and ArrayIndexOutOfBoundsException thrown while
 * deciding whether to intercept a touch, logs them, and then does not intercept.
 */
package com.elvania.crm.activity.im;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.elvania.crm.util.Utils;

public class ImageHackyViewPager extends ViewPager {

	private String TAG="HackyViewPager";
    public ImageHackyViewPager(Context context) {
        super(context);
    }

    public ImageHackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
        	Log.e(TAG, "hacky viewpager error1"+Utils.getStackTrace(e));
        } catch (ArrayIndexOutOfBoundsException e) {
        	Log.e(TAG, "hacky viewpager error2"+Utils.getStackTrace(e));
        }
        // False leaves the event to the child view, such as the zoomable image, instead of
        // starting a page swipe.
        return false;
    }
}
