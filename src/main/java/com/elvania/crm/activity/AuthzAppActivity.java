/*
 * Cordova host screen that loads a web app for one authorized app inside the layout's own
 * SystemWebView. onCreate sets the layout first, then builds the launch URL from launchUrl, a
 * timestamp and a client ID, and passes it to loadUrl. makeWebView and createViews replace
 * Cordova's defaults so that the web view from the layout is used. The top bar gets a title and a
 * close button that finishes the activity.
 */
package com.elvania.crm.activity;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elvania.crm.data.model.AuthzApp;
import com.elvania.crm.util.DataUtils;
import com.elvania.saas.crm.R;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthzAppActivity extends CordovaActivity {

    private final Logger LOG = LoggerFactory.getLogger(this.getClass());

    private TextView topbarTitle;
    private TextView tvLeft;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before loadUrl, because loadUrl builds the web view through
        // makeWebView, which looks up cordovaWebView in this layout.
        setContentView(R.layout.authz_app);

        // The caller must supply the "authzApp" extra; the code reads getAppId from it with no
        // null check.
        AuthzApp authzApp = (AuthzApp) getIntent().getSerializableExtra("authzApp");
        StringBuilder url = new StringBuilder();
        // The millisecond timestamp makes each request URL unique. For example, with dbId 7,
        // userId 42 and appId 9 the URL is launchUrl?_=<millis>&clientID=7.42.9.
        url.append(this.launchUrl).append("?_=").append(System.currentTimeMillis()).append("&");
        url.append("clientID=").append(DataUtils.getDbId());
        url.append(".").append(DataUtils.getUserId());
        url.append(".").append(authzApp.getAppId());

        this.loadUrl(url.toString());

        topbarTitle = (TextView) findViewById(R.id.topbar_title);
        topbarTitle.setText(R.string.commerce);

        tvLeft = (TextView) findViewById(R.id.tv_left);
        // The close icon is given bounds from its own minimum size, because setCompoundDrawables
        // draws nothing for a drawable whose bounds are unset.
        Drawable drawable = getResources().getDrawable(R.mipmap.common_close);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        tvLeft.setCompoundDrawables(drawable, null, null, null);
        tvLeft.setVisibility(View.VISIBLE);
        tvLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected CordovaWebView makeWebView() {
        SystemWebView webView = (SystemWebView) findViewById(R.id.cordovaWebView);
        return new CordovaWebViewImpl(new SystemWebViewEngine(webView));
    }

    @Override
    protected void createViews() {
        if (preferences.contains("BackgroundColor")) {
            int background = preferences.getInteger("BackgroundColor", Color.BLACK);
            appView.getView().setBackgroundColor(background);
        }

        appView.getView().requestFocusFromTouch();
    }
}
