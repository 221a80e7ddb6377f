// Stand-in for Apache Cordova (org.apache.cordova): an activity showing a web page with the
// app's plugins. onCreate reads res/xml/config.xml (start page, preferences, plugins); the first
// loadUrl makes the web view (makeWebView), shows it (createViews) and joins the plugins to it.
package org.apache.cordova;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

import java.util.Map;

public class CordovaActivity extends Activity {

    protected CordovaWebView appView;
    protected String launchUrl;
    protected CordovaPreferences preferences;
    protected Map<String, String> pluginClasses;
    protected CordovaInterface cordovaInterface = new CordovaInterface() {
        @Override
        public Activity getActivity() {
            return CordovaActivity.this;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        loadConfig();
        super.onCreate(savedInstanceState);
    }

    protected void loadConfig() {
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(this);
        preferences = parser.getPreferences();
        launchUrl = parser.getLaunchUrl();
        pluginClasses = parser.getPluginClasses();
    }

    protected void init() {
        appView = makeWebView();
        createViews();
        appView.init(cordovaInterface, pluginClasses, preferences);
    }

    protected CordovaWebView makeWebView() {
        return new CordovaWebViewImpl(new SystemWebViewEngine(new SystemWebView(this)));
    }

    protected void createViews() {
        appView.getView().setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(appView.getView());
        appView.getView().requestFocusFromTouch();
    }

    public void loadUrl(String url) {
        if (appView == null) {
            init();
        }
        appView.loadUrl(url);
    }

    /**
     * Only destroy reaches the web view here; Cordova's activity also passes pause, resume, new
     * intents and activity results on to the web view and its plugins.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (appView != null) {
            appView.handleDestroy();
        }
    }
}
