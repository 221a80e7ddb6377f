/*
 * Adds a failure path to the load callback, carrying a result code and a message.
 */
package com.elvania.crm.mvp.market.callback;

public interface onLoadListener<T> extends onLoadCompleteListener<T> {
	void loadFail(int resultCode, String errorMessage);
}
