/*
 * Swaps between a content view and caller-supplied empty, error and loading views, each set
 * through its own setter. Each show method throws IllegalStateException when the view it needs is
 * missing. Otherwise updateViewsVisibility makes only that view visible and hides the other views
 * that are set. The state is passed as an argument, so the inherited state field keeps its initial
 * CONTENT value. The message and listener variants do nothing here.
 */
package com.elvania.crm.widget.empty;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * 用于listview,gridview等状态显示<br/>
 * 包含载状态，内容状态，空状态，错误状态，状态切换时的动画方法
 */

/**
 * 只可放置一个contentView
 */
public class MultiEmptyView extends BaseEmptyView {

	protected View emptyView;
	protected View errorView;
	protected View loadingView;

	public MultiEmptyView(Context context) {
		super(context);
	}

	public MultiEmptyView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MultiEmptyView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public View getEmptyView() {
		return emptyView;
	}

	public void setEmptyView(View emptyView) {
		if (this.emptyView != null) { // 若已经设置了空视图，则删除
			removeView(this.emptyView);
		}
		this.emptyView = emptyView; // 重新配置
		// The int-index addView passes the base's one-time gate, so these views never become the
		// content view and are added before or after it alike.
		if (emptyView != null) {
			// The added view's visibility isn't touched here; the next show call decides whether
			// it stays visible.
			addView(emptyView, LayoutParams.MATCH_PARENT);
		}
	}

	public View getErrorView() {
		return errorView;
	}

	/**
	 * Same replace-then-add pattern as setEmptyView: the old error view is detached before the new
	 * one is added.
	 */
	public void setErrorView(View errorView) {
		if (this.errorView != null) {
			removeView(this.errorView);
		}
		this.errorView = errorView;
		if (errorView != null) {
			addView(errorView, LayoutParams.MATCH_PARENT);
		}
	}

	public View getLoadingView() {
		return loadingView;
	}

	/**
	 * Same replace-then-add pattern; passing null just removes the current loading view.
	 */
	public void setLoadingView(View loadingView) {
		if (this.loadingView != null) {
			removeView(this.loadingView);
		}
		this.loadingView = loadingView;
		if (loadingView != null) {
			addView(loadingView, LayoutParams.MATCH_PARENT);
		}
	}

	@Override
	public void showEmpty() {
		if (getEmptyView() == null) {
			throw new IllegalStateException("emptyView must not be null");
		}

		updateViewsVisibility(EmptyViewState.EMPTY);
	}

	@Override
	public void showError() {
		if (getErrorView() == null) {
			throw new IllegalStateException("errorView must not be null");
		}

		updateViewsVisibility(EmptyViewState.ERROR);
	}

	@Override
	public void showLoading() {
		if (getLoadingView() == null) {
			throw new IllegalStateException("loadingView must not be null");
		}

		updateViewsVisibility(EmptyViewState.LOADING);
	}

	@Override
	public void showContent() {
		// The base initWidget assigns contentView before calling showContent, so this check passes
		// during that first add.
		if (getContentView() == null) {
			throw new IllegalStateException("contentView must not be null");
		}

		updateViewsVisibility(EmptyViewState.CONTENT);
	}

	/**
	 * Views left null are skipped. For example, with only content and loading set, showLoading
	 * hides the content and shows the loading view.
	 */
	private void updateViewsVisibility(EmptyViewState state) {
		if (getEmptyView() != null) {
			getEmptyView().setVisibility(state == EmptyViewState.EMPTY ? View.VISIBLE : View.GONE);
		}

		if (getErrorView() != null) {
			getErrorView().setVisibility(state == EmptyViewState.ERROR ? View.VISIBLE : View.GONE);
		}

		if (getLoadingView() != null) {
			getLoadingView().setVisibility(state == EmptyViewState.LOADING ? View.VISIBLE : View.GONE);
		}

		if (getContentView() != null) {
			getContentView().setVisibility(state == EmptyViewState.CONTENT ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Does nothing, so the text is dropped and the loading view is not shown.
	 */
	@Override
	public void showLoading(String text) {}

	@Override
	public void setEmptyViewListener(EmptyViewListener listener) {}

	@Override
	public void showError(String errorMsg) {}

	@Override
	public void showEmpty(String msg) {}
}
