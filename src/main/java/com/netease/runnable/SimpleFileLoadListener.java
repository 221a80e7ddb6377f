/*
 * Empty FileLoadListener implementation, so callers can override only the callbacks they need.
 */
package com.netease.runnable;

import java.io.File;

public class SimpleFileLoadListener implements FileLoadListener {
    @Override
    public void onProgressUpdate(long progress) {

    }

    @Override
    public void onComplete(String url, File file) {

    }

    @Override
    public void onError(Exception e) {

    }
}
