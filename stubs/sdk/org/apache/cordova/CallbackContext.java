// Stand-in for Apache Cordova (org.apache.cordova): a plugin's way to answer one cordova.exec call;
// the first answer is sent to the page's success or error function, later ones are dropped.
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallbackContext {

    private final String mCallbackId;
    private final CordovaWebView mWebView;
    private boolean mFinished;
    private boolean mSuccess;
    private String mMessage;

    public CallbackContext(String callbackId, CordovaWebView webView) {
        mCallbackId = callbackId;
        mWebView = webView;
    }

    public String getCallbackId() {
        return mCallbackId;
    }

    public boolean isFinished() {
        return mFinished;
    }

    /** Whether the answer sent was a success (once finished). */
    public boolean isSuccess() {
        return mSuccess;
    }

    /** The answer sent, as JavaScript source (a JSON value), once finished. */
    public String getMessage() {
        return mMessage;
    }

    public void success() {
        send(true, "null");
    }

    public void success(String message) {
        send(true, JSONObject.quote(message));
    }

    public void success(JSONObject message) {
        send(true, message.toString());
    }

    public void success(JSONArray message) {
        send(true, message.toString());
    }

    public void success(int message) {
        send(true, String.valueOf(message));
    }

    public void error(String message) {
        send(false, JSONObject.quote(message));
    }

    public void error(JSONObject message) {
        send(false, message.toString());
    }

    public void error(int message) {
        send(false, String.valueOf(message));
    }

    /**
     * Cordova lets a plugin answer one call many times by marking a PluginResult keepCallback;
     * this stub has no such result, so only the first answer ever reaches the page.
     */
    private synchronized void send(boolean success, String jsMessage) {
        if (mFinished) {
            return;
        }
        mFinished = true;
        mSuccess = success;
        mMessage = jsMessage;
        if (mWebView != null) {
            mWebView.sendPluginResult(mCallbackId, success, jsMessage);
        }
    }
}
