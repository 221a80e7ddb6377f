// Stand-in for Apache Cordova (org.apache.cordova.engine): drives a SystemWebView. It turns on
// JavaScript, adds the "_cordovaNative" bridge whose exec(service, action, callbackId, argsJson)
// runs the plugin call on the UI thread, and on each loaded page defines window.cordova
// (exec and callbackFromNative) and fires "deviceready".
package org.apache.cordova.engine;

import android.annotation.SuppressLint;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

public class SystemWebViewEngine {

    static final String BRIDGE_JS = "(function(){if(window.cordova&&window.cordova.exec)return;"
            + "var c=window.cordova=window.cordova||{},n=0;c.callbacks={};"
            + "c.exec=function(s,f,service,action,args){var id=service+(n++);c.callbacks[id]={s:s,f:f};"
            + "_cordovaNative.exec(service,action,id,JSON.stringify(args||[]));};"
            + "c.callbackFromNative=function(id,ok,msg){var cb=c.callbacks[id];if(!cb)return;"
            + "delete c.callbacks[id];var fn=ok?cb.s:cb.f;if(fn)fn(msg);};"
            + "var e=document.createEvent('Events');e.initEvent('deviceready',false,false);document.dispatchEvent(e);})();";

    private final SystemWebView mWebView;
    private CordovaWebView mParent;
    private CordovaInterface mCordova;

    public SystemWebViewEngine(SystemWebView webView) {
        mWebView = webView;
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void init(CordovaWebView parent, CordovaInterface cordova) {
        mParent = parent;
        mCordova = cordova;
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.addJavascriptInterface(new Bridge(), "_cordovaNative");
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Cordova pages include cordova.js themselves; here the script is injected only
                // after each page finishes loading, so deviceready fires no earlier than that.
                view.evaluateJavascript(BRIDGE_JS, null);
            }
        });
    }

    public View getView() {
        return mWebView;
    }

    public void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

    public String getUrl() {
        return mWebView.getUrl();
    }

    public void evaluateJavascript(final String js) {
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.evaluateJavascript(js, null);
            }
        });
    }

    public void destroy() {
        mWebView.destroy();
    }

    /** The page's way in: cordova.exec lands here. */
    public class Bridge {
        @JavascriptInterface
        public void exec(final String service, final String action, final String callbackId, final String argsJson) {
            // Plugin calls are moved to the UI thread here; Cordova calls execute on the bridge's
            // own thread and leaves thread changes to the plugin.
            mCordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mParent.getPluginManager().exec(service, action, callbackId, argsJson);
                }
            });
        }
    }
}
