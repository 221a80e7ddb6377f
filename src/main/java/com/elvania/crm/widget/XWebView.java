/*
 * Extends WebView so that, while previewing mail, a fast horizontal swipe at a horizontal scroll
 * edge calls MailPreviewActivity.onTvLeftClick or onTvRightNextClick, and a vertical drag past the
 * top or bottom of the content lets the parent take the touch stream. onTouchEvent drives this:
 * ACTION_DOWN resets the per-gesture flags and checks the horizontal edges, ACTION_MOVE decides
 * parent interception and tests velocity and distance thresholds, and multi-touch events go
 * straight to WebView. setActivity supplies the activity and scales both thresholds through
 * DisplayUtil.dip2px. Two further helpers hide the zoom controls through reflection.
 */
package com.elvania.crm.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ZoomButtonsController;

import com.elvania.crm.activity.mail.MailPreviewActivity;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.Utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XWebView extends WebView {

    boolean            isZoom          = false;

    boolean            isScroll        = true;                            //为true时禁止父控件拦截触摸事件；滑到顶部或底部继续滑动时为false。

    /**
     * Holds the y of ACTION_DOWN; each move compares against it to tell whether the finger is
     * going up or down.
     */
    final PointF       curP            = new PointF();

    /**
     * Set only by canScrollHor at ACTION_DOWN, so the edge state is fixed for the whole gesture.
     */
    boolean            canSlidingRight = false;

    boolean            canSlidingLeft  = false;

    /**
     * Set once a swipe has triggered, so one gesture calls the activity at most once.
     */
    boolean            isSliding       = false;

    Logger             logger          = LoggerFactory.getLogger(XWebView.class);

    MailPreviewActivity mMailPreviewActivity;

    /**
     * Velocity threshold compared against the tracker's pixels-per-second value after setActivity
     * scales it.
     */
    int                 SNAP_VELOCITY   = 1000;

    /**
     * Minimum horizontal travel from the touch-down point for a swipe to count.
     */
    int                 XDIFF           = 50;

    int                 x, y;

    /**
     * Touch-down position; the move deltas are measured from here, not from the previous move.
     */
    int                 mLastX, mLastY;

    private VelocityTracker mVelocityTracker;

    public XWebView(Context context){
        super(context);

    }

    public XWebView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    /**
     * Scales both thresholds in place, so from here on they are in the units DisplayUtil.dip2px
     * returns.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void setActivity(MailPreviewActivity mailPreviewActivity) {
        mMailPreviewActivity = mailPreviewActivity;
        SNAP_VELOCITY = DisplayUtil.dip2px(SNAP_VELOCITY);
        XDIFF = DisplayUtil.dip2px(XDIFF);
    }

    /**
     * 判断是否能横向滚动
     */
    public void canScrollHor() {
        // Example: range 1000, extent 400, offset 600 gives 1000 - 400 - 600 = 0, so leftward
        // swipes are allowed; offset 0 allows rightward ones. Content that cannot scroll
        // horizontally allows both.
        int nScrollX = computeHorizontalScrollOffset();

        int totalWidth = computeHorizontalScrollRange();

        int contentWidth = computeHorizontalScrollExtent();

        if (nScrollX == 0) {
            //滚动到左边界
            canSlidingRight = true;
        }
        if (totalWidth - contentWidth == 0 || totalWidth - contentWidth - nScrollX <= 0) {
            //滚动到右边界
            canSlidingLeft = true;
        }
    }

    @Override
    @SuppressLint("Recycle")
    public boolean onTouchEvent(MotionEvent event) {
        // Pinch and other multi-finger events bypass the swipe logic and the velocity tracker.
        int pointerCount = event.getPointerCount();
        if (pointerCount > 1) {
            return super.onTouchEvent(event);
        }
        if (mVelocityTracker == null) {
            // Retrieve a new VelocityTracker object to watch the velocity of a
            // motion.
            mVelocityTracker = VelocityTracker.obtain();
        }
        // Add a user's movement to the tracker.
        mVelocityTracker.addMovement(event);
        x = (int) event.getX();
        y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isScroll = true;
                System.err.println("MotionEvent.ACTION_DOWN:");
                curP.y = event.getY();
                // At touch-down the parent is blocked from intercepting, so the page itself
                // scrolls first.
                getParent().requestDisallowInterceptTouchEvent(true);
                mLastX = x;
                mLastY = y;
                canSlidingRight = false;
                canSlidingLeft = false;
                isSliding = false;
                canScrollHor();
                // A tap more than 300 ms after the recorded first tap restarts the count.
                if (firstClick != 0 && System.currentTimeMillis() - firstClick > 300) {
                    count = 0;
                }

                count++;
                if (count == 1) {
                    firstClick = System.currentTimeMillis();
                } else if (count == 2) {
                    lastClick = System.currentTimeMillis();
                    if (lastClick - firstClick < 300) {
                        // 双击事件
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float yFinal = event.getY(event.getPointerCount() - 1);

                // At the bottom with the finger moving up, or at the top with it moving down, the
                // parent is allowed to intercept so its own scrolling can take over.
                if (isBottom() && (curP.y - yFinal) > 0f) {
                    // 拦截子控件的事件
                    isScroll = false;
                } else if (isTop() && (curP.y - yFinal) < 0) {
                    // 拦截子控件的事件
                    isScroll = false;
                } else {
                    // 不拦截子控件的事件
                    isScroll = true;
                }

                getParent().requestDisallowInterceptTouchEvent(isScroll);
                int deltaX = Math.abs(x - mLastX);
                int deltaY = Math.abs(y - mLastY);

                // Compute velocity in pixels per second
                final VelocityTracker velocityTracker = mVelocityTracker;
                // Units of 1000 make getXVelocity return pixels per second.
                velocityTracker.computeCurrentVelocity(1000);
                // 计算x的平均速度
                long averageVelocityXAbs = Math.abs((long) (velocityTracker.getXVelocity()));

                // Example: deltaX 120 and deltaY 70 passes the 1.5 ratio test because 120 > 105,
                // and the swipe counts if 120 also exceeds XDIFF and the speed is above
                // SNAP_VELOCITY.
                if (averageVelocityXAbs > SNAP_VELOCITY) {
                    // 垂直方向的差值很大的移动，将此次的移动视为上下移动，而非左右左右滑动
                    if (deltaX > 1.5 * deltaY && deltaX > XDIFF && !isSliding) {
                        // 向右滑动
                        if (x > mLastX) {
                            // A rightward swipe acts only when the page was at its left edge at
                            // touch-down.
                            if (canSlidingRight) {
                                isSliding = true;
                                if (mMailPreviewActivity != null) {
                                    mMailPreviewActivity.onTvLeftClick();
                                }
                            }
                        } else {// 向左滑动
                            if (canSlidingLeft) {
                                isSliding = true;
                                if (mMailPreviewActivity != null) {
                                    mMailPreviewActivity.onTvRightNextClick();
                                }
                            }
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                isScroll = true;
                break;
            case MotionEvent.ACTION_CANCEL:
                isScroll = true;
                break;
        }
        // Every single-finger event is still passed to WebView, so scrolling and links keep
        // working during swipes.
        return super.onTouchEvent(event);
    }

    /**
     * 通过反射隐藏缩放控件
     * @param view
     * @param args
     */
    public void setZoomControlGoneX(WebSettings view, Object[] args) {
        if (view != null) {
            try {
                Class classType = WebSettings.class;
                Method[] methods = classType.getMethods();
                for (int i = 0; i < methods.length; i++) {
                    if (methods[i].getName().equals("setDisplayZoomControls")) {
                        try {
                            methods[i].invoke(view, false);
                            break;
                        } catch (Exception e) {
                            logger.error("Exception: " + Utils.getStackTrace(e));
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("Exception: " + Utils.getStackTrace(e));
            }
        }
    }

    /**
     * 隐藏缩放控件
     * @param view
     */
    public void setZoomControlGone(View view) {
        if (view != null) {
            Field field;
            try {
                field = WebView.class.getDeclaredField("mZoomButtonsController");
                field.setAccessible(true);
                ZoomButtonsController mZoomButtonsController = new ZoomButtonsController(view);
                mZoomButtonsController.getZoomControls().setVisibility(View.GONE);
                try {
                    field.set(view, mZoomButtonsController);
                } catch (IllegalArgumentException e) {
                    logger.error("Exception: " + Utils.getStackTrace(e));
                } catch (IllegalAccessException e) {
                    logger.error("Exception: " + Utils.getStackTrace(e));
                }
            } catch (SecurityException e) {
                logger.error("Exception: " + Utils.getStackTrace(e));
            } catch (NoSuchFieldException e) {
                logger.error("Exception: " + Utils.getStackTrace(e));
            }
        }
    }

    private boolean isBottom() {
        // Content height is scaled by the zoom so it compares in the same units as the view height
        // and scroll offset; within 1 pixel of the end counts as the bottom.
        float webviewContentHeight = getContentHeight() * getScale();
        float currentPosition = getHeight() + getScrollY();

        if (webviewContentHeight - currentPosition < 1) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isTop() {
        return getScrollY() == 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * Tap timestamps in milliseconds, used with count to detect two taps within 300 ms.
     */
    private long firstClick, lastClick;

    private int  count;
}
