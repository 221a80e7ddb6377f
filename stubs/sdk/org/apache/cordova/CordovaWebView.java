// Stand-in for Apache Cordova (org.apache.cordova): the page view of a Cordova activity.
package org.apache.cordova;

import android.view.View;

import java.util.Map;

public interface CordovaWebView {

    void init(CordovaInterface cordova, Map<String, String> pluginClasses, CordovaPreferences preferences);

    View getView();

    void loadUrl(String url);

    String getUrl();

    PluginManager getPluginManager();

    /** Hands a plugin's answer to the page's callback (message is a JavaScript value). */
    void sendPluginResult(String callbackId, boolean success, String message);

    void handleDestroy();
}
