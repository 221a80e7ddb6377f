// Stand-in for Apache Cordova (org.apache.cordova): joins the Android WebView engine to the
// plugins: the page's calls come in through the engine's bridge, the answers go back as
// JavaScript run in the page.
package org.apache.cordova;

import android.view.View;

import org.apache.cordova.engine.SystemWebViewEngine;

import java.util.Map;

public class CordovaWebViewImpl implements CordovaWebView {

    private final SystemWebViewEngine mEngine;
    private PluginManager mPluginManager;

    public CordovaWebViewImpl(SystemWebViewEngine engine) {
        mEngine = engine;
    }

    @Override
    public void init(CordovaInterface cordova, Map<String, String> pluginClasses, CordovaPreferences preferences) {
        mPluginManager = new PluginManager(this, cordova, pluginClasses, preferences);
        mEngine.init(this, cordova);
    }

    @Override
    public View getView() {
        return mEngine.getView();
    }

    @Override
    public void loadUrl(String url) {
        mEngine.loadUrl(url);
    }

    @Override
    public String getUrl() {
        return mEngine.getUrl();
    }

    @Override
    public PluginManager getPluginManager() {
        return mPluginManager;
    }

    @Override
    public void sendPluginResult(String callbackId, boolean success, String message) {
        // Each answer runs at once as its own script and is dropped when the page lacks
        // window.cordova; Cordova queues answers for its bridge instead.
        mEngine.evaluateJavascript("window.cordova && cordova.callbackFromNative("
                + org.json.JSONObject.quote(callbackId) + "," + success + "," + message + ");");
    }

    @Override
    public void handleDestroy() {
        mEngine.destroy();
    }
}
