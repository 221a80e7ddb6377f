/*
 * Draws a full-screen guide overlay on an Activity window that points at one target view with
 * images and a bottom bar of page dots and buttons. Callers configure images, direction, page
 * numbers and the target through setters, then call show(), which adds the view to the decor view
 * and waits for a layout pass in which the target has a non-zero size. onGlobalLayout records the
 * target's window position, builds the image views for the chosen Direction, then adds the bottom
 * bar. Tapping next clears the children and per-page state through restoreState and calls
 * GuideListener, and a later showNextView rebuilds from whatever the setters then hold. The other
 * two buttons detach the overlay, and each button tap ends by reporting the page to GuideDismiss.
 */
package com.elvania.crm.widget.guide;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.saas.crm.R;

/**
 * Acts as its own click listener for the bottom buttons and as the global layout listener on the
 * target's ViewTreeObserver.
 */
public class XCommonGuideView extends RelativeLayout implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener {

    private Context mContext;

    /**
     * Page count and zero-based current page choose between the page dots and the final know
     * layout in addBottomLayout; restoreState puts them back to 3 and 0.
     */
    private int pageTotal = 3; // 总共页数

    private int currentPage = 0; // 当前页码

    /**
     * Becomes true once the target has a non-zero width and height; it gates the size, radius and
     * background drawing.
     */
    private boolean isMeasured;

    /**
     * Guards addBottomLayout so the bar is inflated once per page; restoreState clears it.
     */
    private boolean isAddBottomLayout;

    private View targetView;

    /**
     * Target centre in window coordinates, taken once per page from location plus half the width
     * and height.
     */
    private int[] center;

    /**
     * Target top-left in window coordinates from getLocationInWindow, used directly as margins
     * inside this view.
     */
    private int[] location;

    /**
     * Half the target's diagonal, or -1 when computed before the target was measured.
     */
    private int radius;

    private int tagViewImagId;

    private int arrowImagId;

    private int tipImagId;

    private int centerBackgrout;

    private int centerType;

    private int centerBackgrouthight;

    private int backgroundColor;

    private Paint mCirclePaint;

    /**
     * Offscreen bitmap and canvas holding the dimmed layer with its cut-out; created on the first
     * drawBackground at the view's size, then reused.
     */
    private Bitmap bitmap;

    private Canvas canvas;

    private Direction direction;

    private GuideListener guideListener;

    private GuideDismiss guideDismiss;

    private ImageView.ScaleType scaleType = ImageView.ScaleType.MATRIX;

    private int xArrowPadding;

    /**
     * Set by show() when it registers the listener and nulled after the first build;
     * onGlobalLayout waits for a measured target only while it is set.
     */
    private ViewTreeObserver viewTreeObserver = null;

    private boolean isDrawBackgroud;

    /**
     * @param context
     */
    public XCommonGuideView(Context context) {
        super(context);
        this.mContext = context;
        // ViewGroups skip onDraw by default; without this the dimmed background would never be
        // painted.
        setWillNotDraw(false);
    }

    public static enum Direction {
        LEFT, TOP, RIGHT, BOTTOM, LEFT_TOP, LEFT_BOTTOM, RIGHT_TOP, RIGHT_BOTTOM, CURRENT_POSITION, CENTER;
    }

    /**
     * Returns the per-page fields to their initial values so the next page is configured from
     * scratch; direction and both listeners are kept.
     */
    public void restoreState() {
        setWillNotDraw(false);
        pageTotal = 3; // 总共页数
        currentPage = 0; // 当前页码
        isMeasured = false;
        isAddBottomLayout = false;
        targetView = null;
        center = null;
        location = null;
        radius = 0;
        tagViewImagId = 0;
        arrowImagId = 0;
        tipImagId = 0;
        centerBackgrout = 0;
        centerType = 0;
        centerBackgrouthight = 0;
        backgroundColor = 0;
        mCirclePaint = null;
        bitmap = null;
        canvas = null;
        scaleType = ImageView.ScaleType.MATRIX;
        xArrowPadding = 0;
        isDrawBackgroud = false;
        // Puts back the solid guide colour, which setDrawBackgroud(true) may have replaced with
        // transparent.
        setBackgroundColor(MainApplication.getInstance().getResources().getColor(R.color.color_guide_bg));
    }

    public void setTargetView(View targetView) {
        this.targetView = targetView;
    }

    public void setLeftTipImage(int tagViewImagId, int arrowImagId, int tipImagId) {
        this.tagViewImagId = tagViewImagId;
        this.arrowImagId = arrowImagId;
        this.tipImagId = tipImagId;
    }

    public void setCenterTipImage(int tipImagId, int centerBackgrout, int centerType) {
        this.centerType = centerType;
        this.centerBackgrout = centerBackgrout;
        this.tipImagId = tipImagId;
    }

    public void setCenterBackgrouthight(int centerBackgrouthight) {
        this.centerBackgrouthight = centerBackgrouthight;
    }

    public void setGuideListener(GuideListener guideListener) {
        this.guideListener = guideListener;
    }

    public void setGuideDismiss(GuideDismiss guideDismiss) {
        this.guideDismiss = guideDismiss;
    }

    public void setCurrentPage(int pageTotal, int currentPage) {
        this.currentPage = currentPage;
        this.pageTotal = pageTotal;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }
    
	public void setDrawBackgroud(boolean isDrawBackgroud) {
		this.isDrawBackgroud = isDrawBackgroud;
		// With a transparent background, onDraw's bitmap supplies the dimming and the cut-out;
		// passing false changes nothing here, and the colour returns at the next onDraw.
		if (isDrawBackgroud) {
			setBackgroundColor(Color.TRANSPARENT);
		}
	}

    public void setxArrowPadding(int xArrowPadding) {
        // Stored after DisplayUtil.dip2px and later used as a raw pixel right margin on the arrow
        // in creatCurrentPositionGuideView.
        this.xArrowPadding = DisplayUtil.dip2px(xArrowPadding);
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    /**
     * 底部布局.
     */
    private void addBottomLayout() {
        // Runs once per page, so a repeated build on the same page does not inflate a second bar.
        if (!isAddBottomLayout) {
            {
                // 引入底部字和底部左右按钮的布局
                isAddBottomLayout = true;
                View bottomLaoyout = LayoutInflater.from(mContext).inflate(R.layout.guide_bottom_layout, null);
                // Sized to full width and DisplayUtil.getWindowHight(); it is added after the
                // guide images, so it draws above them.
                bottomLaoyout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, DisplayUtil.getWindowHight()));

                View nextImag = bottomLaoyout.findViewById(R.id.guide_bottom_next);
                View setupImag = bottomLaoyout.findViewById(R.id.guide_bottom_setup);
                View konwImag = bottomLaoyout.findViewById(R.id.guide_bottom_know);

                nextImag.setOnClickListener(this);
                setupImag.setOnClickListener(this);
                konwImag.setOnClickListener(this);

                View knowLayout = bottomLaoyout.findViewById(R.id.guide_bottom_know_layout);
                View bottomLayout = bottomLaoyout.findViewById(R.id.guide_bottom_layout);
                
                // 最后一页显示知道了布局,其余页显示底部按钮布局
                if (pageTotal - 1 == currentPage) {
                    knowLayout.setVisibility(VISIBLE);
                    bottomLayout.setVisibility(GONE);
                } else {
                    knowLayout.setVisibility(GONE);
                    bottomLayout.setVisibility(VISIBLE);
                }
                
                LinearLayout pageLayout = (LinearLayout)bottomLaoyout.findViewById(R.id.guide_bottom_pageLayout);
                addPageImage(pageLayout);
                removeView(bottomLaoyout);
                addView(bottomLaoyout);
            }
        }
    }
    
    /**
     * 添加页数
     * @param linearLayout
     */
    private void addPageImage(LinearLayout linearLayout){
    	// A single page shows no dots; the container is left as inflated.
    	if(pageTotal==1){
    		return;
    	}
    	linearLayout.removeAllViews();
    	// One params object is shared by every dot, giving each a 15dp left margin.
    	LinearLayout.LayoutParams imagParams= new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
    	imagParams.setMargins(DisplayUtil.dip2px(15), 0, 0, 0);
    	for(int i=0;i<pageTotal;i++){
    		ImageView imageView = new ImageView(mContext);
    		imageView.setLayoutParams(imagParams);
    		// Only the current page's dot uses the selected image; if currentPage is out of range
    		// every dot is unselected.
    		if(i==currentPage){
    			imageView.setImageResource(R.mipmap.guide_sel_page);
        		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
    		}else{
    			imageView.setImageResource(R.mipmap.guide_unsel_page);
    		}
    		linearLayout.addView(imageView);
    	}
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.guide_bottom_next:
            // Children and page state are cleared before the listener runs, so whatever the
            // listener sets for the next page is not wiped afterwards; the overlay itself stays
            // attached.
            hideView();
            // 清状态
            restoreState();
            if (guideListener != null) {
                guideListener.onGuideNextListener();
            }
            break;
        case R.id.guide_bottom_setup:
            removeMaterialView();
            break;
        case R.id.guide_bottom_know:
            removeMaterialView();
            break;
        default:
            break;
        }
        // Runs for every button; after next, currentPage is 0 from restoreState unless the
        // listener called setCurrentPage.
        if (guideDismiss != null) {
            guideDismiss.onGuideDismissListener(currentPage);
        }
    }

    public interface GuideListener {
        public void onGuideNextListener();
    }
    
    public interface GuideDismiss {
        public void onGuideDismissListener(int currentPage);
    }

    public void show() {
        try {
            // Throws ClassCastException when the context is not an Activity; the catch below only
            // prints it and nothing is shown.
            Activity activity = (Activity)mContext;
            Window mWindow = activity.getWindow();
            // Makes the window fill the screen so the overlay added to its decor view covers it
            // all.
            WindowManager.LayoutParams lp = mWindow.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            mWindow.setAttributes(lp);
            setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            {
                // Without a target no listener is registered and onGlobalLayout builds nothing, so
                // the overlay shows only its background.
                if (targetView != null) {
                    viewTreeObserver = targetView.getViewTreeObserver();
                    viewTreeObserver.addOnGlobalLayoutListener(this);
                }
                ViewGroup decorView = (ViewGroup)activity.getWindow().getDecorView();
                // Removing first lets a repeated show() re-add the view instead of failing because
                // it already has this parent.
                decorView.removeView(this);
                decorView.addView(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the build directly for later pages; since viewTreeObserver is null by then, it builds
     * even if the target is still 0×0.
     */
    public void showNextView() {
        onGlobalLayout();
    }

    private void hideView() {
        // Drops the guide images and the bottom bar but keeps the overlay attached for the next
        // page.
        removeAllViews();
    }

    /**
     * 去除父布局同时去除引导原理.
     */
    private void removeMaterialView() {

        try {
            // Detaching ends the guide; fields are left as they are.
            if(getParent()!=null){
        	((ViewGroup)getParent()).removeView(this);
	       }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the page once the target is measured. While the listener from show() is registered, a
     * 0×0 target waits for a later layout pass. Otherwise the views are built anyway, radius stays
     * -1 and isMeasured stays false, so a later pass builds them again.
     */
    @Override
    public void onGlobalLayout() {
        // Once a page is built, further layout passes and showNextView calls do nothing until
        // restoreState clears the flag.
        if (!isMeasured) {
            // 获取是否完成layout的状态
            if (targetView != null && targetView.getHeight() > 0 && targetView.getWidth() > 0) {
                isMeasured = true;
            }
            if (!isMeasured && viewTreeObserver != null) {
                return;
            }
            if (targetView != null) {
                // 获取目标控件的四点位置
                if (center == null) {
                    location = new int[2];
                    targetView.getLocationInWindow(location);
                    center = new int[2];
                    center[0] = location[0] + targetView.getWidth() / 2;// 获取圆心x
                    center[1] = location[1] + targetView.getHeight() / 2;// 获取圆心y
                }
                // A -1 from an unmeasured target is not 0, so it is kept until restoreState.
                if (radius == 0) {
                    radius = getTargetViewRadius();
                }
                // 创建引导页面布局
                createGuideView();
                addBottomLayout();
                // View.setOnClickListener makes the view clickable even with a null listener, so
                // taps outside the buttons are consumed by the overlay instead of reaching the
                // screen below.
                setOnClickListener(null);
                if(viewTreeObserver!=null){
                    try {
						{
						    // removeOnGlobalLayoutListener exists from API 16; on older versions
						    // the listener stays registered, but the target is measured here, so
						    // isMeasured blocks any rebuild.
						    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
						        viewTreeObserver.removeOnGlobalLayoutListener(this);
						    }
						}
					} catch (Exception e) {
						// Removal throws IllegalStateException when the observer is no longer
						// alive; the finally block still clears the field.
						return;
					} finally {
						viewTreeObserver = null;
					}
                }
            }
        }
    }

    /**
     * 获取目标控件的大小
     * @return 返回目标控件的宽高数组
     */
    private int[] getTargetViewSize() {
        // -1 marks an unmeasured target.
        int[] size = { -1, -1 };
        if (isMeasured) {
            size[0] = targetView.getWidth();
            size[1] = targetView.getHeight();
        }
        return size;
    }

    /**
     * 获取目标控件的半径
     * @return 返回目标控件的半径
     */
    private int getTargetViewRadius() {
        int value = -1;
        if (isMeasured) {
            int[] size = getTargetViewSize();
            int w = size[0];
            int h = size[1];
            // Half the diagonal, so a circle of this radius around the centre encloses the target.
            // Example: 100×40 gives sqrt(11600) ≈ 107.7, halved and truncated to 53.
            value = (int)(Math.sqrt(Double.valueOf((w * w + h * h)).doubleValue()) / 2);
        }
        return value;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // In solid mode the guide colour is re-applied on every draw.
        if(!isDrawBackgroud){
        	setBackgroundColor(MainApplication.getInstance().getResources().getColor(R.color.color_guide_bg));
        }else{
	        if (isMeasured && targetView != null) {
	            drawBackground(canvas);
	        }
        }
    }

    private void drawBackground(Canvas canvas1) {
        // The bitmap keeps the size the view had at first draw; restoreState drops it so the next
        // page allocates a new one.
        if (bitmap == null || canvas == null) {
            if (bitmap != null) {
                bitmap.recycle();
            }
            bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
        }
        // Clears the previous frame, then lays a translucent dark fill over the whole layer.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawColor(0x70000000);
        mCirclePaint = new Paint();
        mCirclePaint.setColor(Color.WHITE);
        // CLEAR erases the pixels under the shape, leaving a transparent window through which the
        // target shows; the white colour has no visible effect.
        mCirclePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mCirclePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        RectF rf = new RectF();
        // The hole spans the target's width plus 5dp on each side but has a fixed height of 12dp
        // above and below the centre, whatever the target's height. Example: centre x 200 and
        // width 100 give left 150 minus 5dp and right 250 plus 5dp.
        rf.left = center[0] - targetView.getWidth() / 2 - DisplayUtil.dip2px(5);
        rf.top = center[1] - DisplayUtil.dip2px(12);
        rf.right = center[0] + targetView.getWidth() / 2 + DisplayUtil.dip2px(5);
        rf.bottom = center[1] + DisplayUtil.dip2px(12);
        canvas.drawRoundRect(rf, DisplayUtil.dip2px(3), DisplayUtil.dip2px(3), mCirclePaint);
        canvas1.drawBitmap(bitmap, 0, 0, null);
    }

    private void createGuideView() {
        // Only LEFT_TOP, CURRENT_POSITION and CENTER add views; a null or any other direction
        // leaves just the bottom bar.
        if (direction != null)
            switch (direction) {
            case LEFT_TOP:
                creatLeftTopGuideView();
                break;
            case CURRENT_POSITION:
                creatCurrentPositionGuideView();
                break;
            case CENTER:
                creatCenterCustomGuideView();
                break;
            default:
                break;
            }
    }

    /**
     * 适用于在当前控件位置的上方标注
     */
    private void creatCurrentPositionGuideView() {
        int width = getWidth();
        // 引入上方可见标注背景图片(左边可见图)
        ImageView currentImag = new ImageView(mContext);
        // The image and its wrapper share guide_tagView; the LEFT_OF rule below resolves against
        // the wrapper, which is the direct child.
        currentImag.setId(R.id.guide_tagView);
        if(tagViewImagId!=0){
        	currentImag.setImageResource(tagViewImagId);
        }
        LinearLayout currentImagLayout = new LinearLayout(mContext);
        currentImagLayout.setId(R.id.guide_tagView);
        // The wrapper is the target's size, aligned right with a right margin of width minus x
        // minus target width and a top margin of y, so it lies over the target. Example: width
        // 1080, x 800 and target width 200 give a right margin of 80.
        RelativeLayout.LayoutParams currentImagLayoutParams = new LayoutParams(targetView.getWidth(), targetView.getHeight());
        currentImagLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        currentImagLayout.setLayoutParams(currentImagLayoutParams);
        currentImagLayout.setGravity(Gravity.CENTER);
        currentImagLayoutParams.setMargins(0, location[1], width - location[0] - targetView.getWidth(), 0);
        currentImagLayout.removeAllViews();
        currentImagLayout.addView(currentImag);
        removeView(currentImagLayout);
        addView(currentImagLayout, currentImagLayoutParams);
        if (arrowImagId != 0) {
            ImageView arrowImag = new ImageView(mContext);
            arrowImag.setId(R.id.guide_arrowView);
            RelativeLayout.LayoutParams arrowImagParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            arrowImagParams.addRule(RelativeLayout.LEFT_OF, R.id.guide_tagView);
            // The arrow's top sits at the target's vertical centre, left of the target and
            // xArrowPadding pixels from it.
            arrowImagParams.setMargins(0, center[1], xArrowPadding, 0);
            arrowImag.setImageResource(arrowImagId);
            removeView(arrowImag);
            addView(arrowImag, arrowImagParams);
            if (tipImagId != 0) {
                ImageView tipImag = new ImageView(mContext);
                RelativeLayout.LayoutParams tipImagParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                // The tip hangs below the arrow, centred across the whole overlay.
                tipImagParams.addRule(RelativeLayout.BELOW, R.id.guide_arrowView);
                tipImagParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                tipImag.setScaleType(scaleType);
                tipImag.setImageResource(tipImagId);
                removeView(tipImag);
                addView(tipImag, tipImagParams);
            }
        }
    }

    /**
     * 适用于在当前控件的左上方的标注
     */
    private void creatLeftTopGuideView() {
        int width = getWidth();
        // 引入上方可见标注背景图片(左边可见图)
        ImageView currentImag = new ImageView(mContext);
        currentImag.setImageResource(tagViewImagId);
        LinearLayout currentImagLayout = new LinearLayout(mContext);
        currentImagLayout.setId(R.id.guide_tagView);
        RelativeLayout.LayoutParams currentImagLayoutParams = new LayoutParams(targetView.getWidth(), targetView.getHeight());
        currentImagLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        currentImagLayout.setLayoutParams(currentImagLayoutParams);
        currentImagLayout.setGravity(Gravity.CENTER);
        currentImagLayoutParams.setMargins(0, location[1], width - location[0] - targetView.getWidth(), 0);
        currentImagLayout.removeAllViews();
        currentImagLayout.addView(currentImag);
        removeView(currentImagLayout);
        addView(currentImagLayout, currentImagLayoutParams);
        if (arrowImagId != 0) {
            ImageView arrowImag = new ImageView(mContext);
            arrowImag.setId(R.id.guide_arrowView);
            RelativeLayout.LayoutParams arrowImagParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            arrowImagParams.addRule(RelativeLayout.LEFT_OF, R.id.guide_tagView);
            // Aligned to the bottom with a bottom margin of height minus y, so the arrow's bottom
            // edge sits on the target's top. Example: height 1920 and y 600 give a margin of 1320
            // and a bottom edge at 600.
            arrowImagParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            arrowImagParams.setMargins(0, 0, 0, getHeight() - location[1]);
            arrowImag.setImageResource(arrowImagId);
            removeView(arrowImag);
            addView(arrowImag, arrowImagParams);
            if (tipImagId != 0) {
                ImageView tipImag = new ImageView(mContext);
                RelativeLayout.LayoutParams tipImagParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                // The tip sits above the arrow, centred horizontally, and keeps ImageView's
                // default scale type rather than scaleType.
                tipImagParams.addRule(RelativeLayout.ABOVE, R.id.guide_arrowView);
                tipImagParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                tipImag.setImageResource(tipImagId);
                removeView(tipImag);
                addView(tipImag, tipImagParams);
            }
        }
    }

    /**
     * 适用于在当前控件中间的自定义控件
     */
    private void creatCenterCustomGuideView() {
        LinearLayout currentImagLayout = new LinearLayout(mContext);
        currentImagLayout.removeAllViews();
        RelativeLayout.LayoutParams currentImagLayoutParams;
        // A zero height selects a centred panel; a non-zero height places a panel with
        // centerBackgrout just below the target.
        if (centerBackgrouthight == 0) {
            //透明背景特殊处理
            if(scaleType==ImageView.ScaleType.FIT_XY){
                // FIT_XY makes both panel and image fill the overlay; other scale types get a
                // full-width panel as tall as its content.
                currentImagLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            }else{
            	currentImagLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            }
            currentImagLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        } else {
            currentImagLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, centerBackgrouthight);
            currentImagLayout.setBackgroundResource(centerBackgrout);
            int paddWidth = DisplayUtil.dip2px(5);
            // Top margin is the target's bottom plus 5dp. Example: y 400 and height 100 place the
            // panel at 500 plus 5dp, inset 5dp on the left and right.
            currentImagLayoutParams.setMargins(paddWidth, location[1] + targetView.getHeight() + paddWidth, paddWidth, 0);
        }
        currentImagLayout.setGravity(Gravity.CENTER);
        // With no tip image the panel is empty, though it still shows its background when a height
        // was given.
        if (tipImagId != 0) {
            ImageView currentImag = new ImageView(mContext);
            //透明背景特殊处理
            if(scaleType==ImageView.ScaleType.FIT_XY){
            	currentImag.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
            currentImag.setImageResource(tipImagId);
            currentImag.setScaleType(scaleType);
            currentImagLayout.addView(currentImag);
        }
        removeView(currentImagLayout);
        addView(currentImagLayout, currentImagLayoutParams);
    }
}
