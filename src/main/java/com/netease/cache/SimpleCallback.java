/*
 * Callback reporting whether an operation succeeded, together with its result.
 */
package com.netease.cache;

public interface SimpleCallback<T> {
	void onResult(boolean success, T result);
}
