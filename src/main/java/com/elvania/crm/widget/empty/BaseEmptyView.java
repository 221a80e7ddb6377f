/*
 * Wraps exactly one content view and lets subclasses swap it with loading, empty or error
 * displays. The first view added through either addView override becomes the content view:
 * initWidget records it, closes the one-time gate and calls showContent. Later calls through those
 * overrides are ignored. If the child already sits in another layout, this view takes the child's
 * slot at the same index, so wrapping an existing view reparents it. Subclasses implement the show
 * methods and keep the state field in sync with what is visible.
 */
package com.elvania.crm.widget.empty;

import android.animation.LayoutTransition;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * 用于listview,gridview等状态显示<br/>
 * 包含载状态，内容状态，空状态，错误状态，状态切换时的动画方法
 */

/**
 * 只可放置一个contentView
 */
public abstract class BaseEmptyView extends RelativeLayout implements EmptyView {
	protected static enum EmptyViewState {
		EMPTY, ERROR, LOADING, CONTENT
	}
	
	public interface EmptyViewListener {
		/** error 状态被点击时被触发 */
		public void onErrorViewClick(BaseEmptyView v);
	}

	/**
	 * Null until the first view passes through the gated addView overloads.
	 */
	protected View contentView;
	/**
	 * Starts as CONTENT, matching the showContent call made when the content view is first added.
	 */
	protected EmptyViewState state = EmptyViewState.CONTENT;
	private boolean initialized;

	public BaseEmptyView(Context context) {
		super(context);
	}
	
	public BaseEmptyView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public BaseEmptyView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public final void addView(View child) {
		if (child != null) {
			// Uses the child's own params, which may be null for a view never attached to a
			// layout.
			ViewGroup.LayoutParams params = child.getLayoutParams();
			addView(child, params);
		}
	}
	
	@Override
	public final void addView(View child, ViewGroup.LayoutParams params) {
		if (child != null && !initialized) { // 若未初始化才允许添加
			if (child.getParent() != null) { // 若布局里面已经有了此子布局，则重新指定父布局
				ViewGroup parent = (ViewGroup) child.getParent();
				// The index is read before removal so this view lands exactly where the child used
				// to be.
				int index = parent.indexOfChild(child);
				parent.removeView(child);
				if (params != null) {
					// MATCH_PARENT (-1) is passed here as the index argument, which ViewGroup
					// treats as appending at the end. The int-index overloads are not overridden,
					// so this inner call does not re-enter the gate.
					addView(child, LayoutParams.MATCH_PARENT, params);
					parent.addView(this, index, params);
				} else {
					addView(child, LayoutParams.MATCH_PARENT);
					parent.addView(this, index);
				}
			}else{
				if (params != null) {
					addView(child, LayoutParams.MATCH_PARENT, params);
				} else {
					addView(child, LayoutParams.MATCH_PARENT);
				}
			}
			initWidget(child);
		}
	}
	
	protected void initWidget(View contentView) {
		this.contentView = contentView;
		initialized = true;
		showContent();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setFadeAnimation(boolean enabled) {
		// Below API 11 the call does nothing, whatever the argument.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (enabled) { // if, 有淡入淡出的动画
				// An existing transition is kept, so repeated enabling does not replace it.
				if (getLayoutTransition() == null) {
					setLayoutTransition(new LayoutTransition());
				}
			} else { // else, 取消淡入淡出的动画
				setLayoutTransition(null);
			}
		}
	}

	public final View getContentView() {
		return contentView;
	}
	
	/**
	 * Only assigns the field; no view changes visibility until a subclass refreshes its views.
	 */
	protected void setEmptyViewState(EmptyViewState state) {
		this.state = state;
	}
}
