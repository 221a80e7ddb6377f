/*
 * Draws a small underline bar below a row of tabs laid out by LinearLayout, adding the bar's 3 dp
 * height beneath the children. The bar is one tenth of the view's width, centred in the slot of
 * the current tab, and scroll moves it with a pager's position and offset.
 */
package com.elvania.crm.widget.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.elvania.crm.util.DisplayUtil;
import com.elvania.saas.crm.R;

public class TabIndicator extends LinearLayout {
	private int mWidth;
	private int mHeight = 3;
	private int mLeft;
	private int mTop;
	private int mPosition;
	private int mChildCount;
	private int mChildWidth;
	private Paint mPaint;

	public void setmChildCount(int mChildCount) {
		this.mChildCount = mChildCount;
	}

	public TabIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Giving the layout a background makes it run onDraw, which a ViewGroup otherwise skips.
		setBackgroundColor(Color.TRANSPARENT);

		mPaint = new Paint();
		mPaint.setColor(getResources().getColor(R.color.dark_blue));
		mPaint.setAntiAlias(true);

		mHeight = DisplayUtil.dip2px(3);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Child count taken from the inflated XML; setmChildCount replaces it when tabs are set up
		// in code.
		mChildCount = getChildCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		mTop = getMeasuredHeight();
		int screenWidth = getMeasuredWidth();
		int height = getMeasuredHeight() + mHeight;

		mWidth = screenWidth / 10;
		mChildWidth = mChildCount == 0 ? 0 : screenWidth / mChildCount;
		if (mChildWidth != 0) {
			// Width 1000 and 4 children give slots of 250 and a bar of 100; for position 1, left =
			// 75 + 250 = 325.
			mLeft = (mChildWidth - mWidth) / 2 + mChildWidth * mPosition;
		}

		setMeasuredDimension(screenWidth, height);
	}

	public void scroll(int position, float offset) {
		// An offset of 0.5 from position 1 moves the bar halfway to the next slot: 325 + 125 =
		// 450.
		mLeft = (int) ((mChildWidth - mWidth) / 2 + mChildWidth * position + mChildWidth * offset);
		mPosition = position;
		invalidate();
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		Rect rect = new Rect(mLeft, mTop, mLeft + mWidth, mTop + mHeight);
		canvas.drawRect(rect, mPaint);

		super.onDraw(canvas);
	}

}
