/*
 * Contract for a view that switches between content, empty, error and loading displays, each with
 * an optional message, plus a listener for taps on the error display.
 */
package com.elvania.crm.widget.empty;

public interface EmptyView {
	/** 显示内容视图 */
	public void showContent();

	/** 显示空视图,同时显示提示语msg */
	public void showEmpty(String msg);

	/** 显示错误视图,同时显示提示语errorMsg */
	public void showError(String errorMsg);

	/** 显示加载视图,text 为显示的文字 */
	public void showLoading(String text);

	/** 显示空视图 */
	public void showEmpty();

	/** 显示错误视图 */
	public void showError();

	/** 显示加载视图 */
	public void showLoading();

	public void setEmptyViewListener(final BaseEmptyView.EmptyViewListener listener);

}
