// Stand-in for Apache Cordova (org.apache.cordova): base of the app's plugins. The page's
// cordova.exec(service, action, args) reaches execute of the plugin registered under the service.
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONException;

public class CordovaPlugin {

    public CordovaInterface cordova;
    public CordovaWebView webView;
    protected CordovaPreferences preferences;

    public void privateInitialize(CordovaInterface cordova, CordovaWebView webView, CordovaPreferences preferences) {
        this.cordova = cordova;
        this.webView = webView;
        this.preferences = preferences;
        initialize(cordova, webView);
    }

    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    }

    /**
     * Parses the page's argument array and runs the action.
     */
    public boolean execute(String action, String rawArgs, CallbackContext callbackContext) throws JSONException {
        // A null or empty argument string counts as [] here; Cordova parses the string as given,
        // so an empty one fails there.
        return execute(action, new JSONArray(rawArgs == null || rawArgs.length() == 0 ? "[]" : rawArgs), callbackContext);
    }

    /**
     * Runs an action; false means the plugin has no such action.
     */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return false;
    }
}
