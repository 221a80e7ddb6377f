/*
 * Builds a loading pane and a tips pane from one inflated layout and shows them beside the single
 * content view, one at a time. Each show method sets the state and a default text and image, then
 * calls updateViewsVisibility. That method hides every pane, reveals the one for the current
 * state, and starts or stops the logo animation. The string variants call their plain variant
 * first and replace the default text only when one is given. The listener reacts to taps on the
 * tips pane only in the error state.
 */
package com.elvania.crm.widget.empty;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvania.crm.widget.pulltorefresh.library.internal.LoadingLogoView;
import com.elvania.saas.crm.R;

public class BasicEmptyView extends BaseEmptyView {
	View loadingView;
	View tipsView;

	TextView tvLoading;
	TextView tvTips;
	ImageView ivTips;

	private LoadingLogoView mLogoView;

	public BasicEmptyView(Context context) {
		super(context);
		initWidget();
	}

	public BasicEmptyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWidget();
	}

	public BasicEmptyView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initWidget();
	}

	/**
	 * Runs from each constructor. The inflated pane is added through the int-index addView, which
	 * the base does not gate, so it never becomes the content view. The first child added later
	 * through the gated overloads, such as one inflated from XML, becomes the content.
	 */
	private void initWidget() {
		// Taken only when exactly one child is already present at construction time.
		if (getChildCount() == 1) {
			initWidget(getChildAt(0));
		}

		View view = LayoutInflater.from(getContext()).inflate(R.layout.default_loading, this, false);
		tvLoading = (TextView) view.findViewById(R.id.loading_tv);
		tvTips = (TextView) view.findViewById(R.id.tips_tv);
		ivTips = (ImageView) view.findViewById(R.id.tips_iv);

		mLogoView = (LoadingLogoView) view.findViewById(R.id.logo_view);

		loadingView = view.findViewById(R.id.loading_view);
		tipsView = view.findViewById(R.id.tips_view);

		addView(view, LayoutParams.MATCH_PARENT);
	}

	@Override
	public void showLoading(String text) {
		showLoading();

		// A null text keeps the default loading text that showLoading() has just set.
		if (tvLoading != null && text != null) {
			tvLoading.setText(text);
		}
	}

	@Override
	public void setEmptyViewListener(final EmptyViewListener listener) {
		// A null listener changes nothing, so any earlier click listener stays on the tips pane.
		if (listener != null) {
			tipsView.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					if (state == EmptyViewState.ERROR) {
						listener.onErrorViewClick(BasicEmptyView.this); // 若处于错误状态，则触发事件
					}
				}
			});
			// Starts the logo animation at registration time, whatever the current state.
			mLogoView.start();
		}
	}

	@Override
	public void showError(String errorMsg) {
		showError();

		if (tvTips != null && errorMsg != null) {
			tvTips.setText(errorMsg);
		}
	}

	@Override
	public void showEmpty(String msg) {
		showEmpty();

		// A null msg leaves the default no-data text from showEmpty().
		if (tvTips != null && msg != null) {
			tvTips.setText(msg);
		}
	}

	@Override
	public void showEmpty() {
		state = EmptyViewState.EMPTY;
		tvTips.setText(R.string.common_no_data_tips);
		ivTips.setImageResource(R.mipmap.logo_gray_blue_zdy);
		updateViewsVisibility();
	}

	@Override
	public void showError() {
		state = EmptyViewState.ERROR;
		tvTips.setText(R.string.common_load_fail_tips);
		ivTips.setImageResource(R.mipmap.logo_gray_blue_zdy);
		// updateViewsVisibility starts the logo for ERROR; the stop that follows halts it again,
		// so the error pane shows the logo at rest.
		updateViewsVisibility();
		mLogoView.stop();
	}

	@Override
	public void showLoading() {
		state = EmptyViewState.LOADING;
		tvLoading.setText(R.string.pulltorefresh_header_hint_loading);
		updateViewsVisibility();
	}

	@Override
	public void showContent() {
		state = EmptyViewState.CONTENT;
		updateViewsVisibility();
	}

	private void updateViewsVisibility() {

		// Everything is hidden first, so afterwards at most one pane is visible: the one for the
		// state, or none if that view is missing.
		if (contentView != null) {
			contentView.setVisibility(View.GONE);
		}
		if (tipsView != null) {
			tipsView.setVisibility(View.GONE);
			mLogoView.stop();
		}
		if (loadingView != null) {
			loadingView.setVisibility(View.GONE);
		}

		switch (state) {
		case CONTENT:
			if (contentView != null) {
				contentView.setVisibility(View.VISIBLE);
				mLogoView.stop();
			}
			break;

		case LOADING:
			if (loadingView != null) {
				loadingView.setVisibility(View.VISIBLE);
				mLogoView.start();
			}
			break;

		// Empty and error share the tips pane; they differ only in the text and image their show
		// methods set beforehand.
		case EMPTY:
		case ERROR:
			if (tipsView != null) {
				tipsView.setVisibility(View.VISIBLE);
				mLogoView.start();
			}
			break;

		default:
			break;
		}
	}
}
