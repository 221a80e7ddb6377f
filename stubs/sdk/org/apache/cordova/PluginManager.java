// Stand-in for Apache Cordova (org.apache.cordova): keeps the plugins of res/xml/config.xml by
// service name, makes each on first use and hands it the page's calls.
package org.apache.cordova;

import org.json.JSONException;

import java.util.HashMap;
import java.util.Map;

public class PluginManager {

    private final CordovaWebView mWebView;
    private final CordovaInterface mCordova;
    private final CordovaPreferences mPreferences;
    private final Map<String, String> mPluginClasses;
    private final Map<String, CordovaPlugin> mPlugins = new HashMap<String, CordovaPlugin>();

    public PluginManager(CordovaWebView webView, CordovaInterface cordova, Map<String, String> pluginClasses, CordovaPreferences preferences) {
        mWebView = webView;
        mCordova = cordova;
        mPluginClasses = pluginClasses;
        mPreferences = preferences;
    }

    public synchronized CordovaPlugin getPlugin(String service) {
        CordovaPlugin plugin = mPlugins.get(service);
        if (plugin == null && mPluginClasses.containsKey(service)) {
            try {
                plugin = (CordovaPlugin) Class.forName(mPluginClasses.get(service)).newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("can't make plugin " + service, e);
            }
            plugin.privateInitialize(mCordova, mWebView, mPreferences);
            mPlugins.put(service, plugin);
        }
        return plugin;
    }

    /**
     * Runs one call of the page; the answer goes out through the callback id.
     */
    public CallbackContext exec(String service, String action, String callbackId, String rawArgs) {
        CallbackContext callbackContext = new CallbackContext(callbackId, mWebView);
        CordovaPlugin plugin = getPlugin(service);
        if (plugin == null) {
            // Failures go out as plain error strings here, where Cordova answers with PluginResult
            // statuses such as class not found, invalid action or JSON error.
            callbackContext.error("Class not found: " + service);
            return callbackContext;
        }
        try {
            if (!plugin.execute(action, rawArgs, callbackContext)) {
                callbackContext.error("Invalid action: " + action);
            }
        } catch (JSONException e) {
            callbackContext.error("JSON error: " + e.getMessage());
        }
        return callbackContext;
    }
}
