package com.elvania.crm.retrofit.callback;

/**
 * 请求响应
 */
public interface PreRequestCallBack {

	/**
	 * 前一个请求完成没有
	 */
	public void onPreviousRequest();

}
