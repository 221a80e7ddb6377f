/*
 * Callbacks through which a file transfer reports percent progress, completion or failure.
 */
package com.netease.runnable;

import java.io.File;

public interface FileLoadListener {
	public void onProgressUpdate(long progress);

	public void onComplete(String url, File file);

	public void onError(Exception e);
}
