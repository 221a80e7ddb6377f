/*
 * Generic callback that delivers one loaded result of type T to its caller.
 */
package com.elvania.crm.mvp.market.callback;

public interface onLoadCompleteListener<T> {

	void loadComplete(T dataBean);

}
