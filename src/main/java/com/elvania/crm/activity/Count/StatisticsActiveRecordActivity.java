/*
 * Opens the bundled statistics HTML page in a Cordova activity. The query string carries the login
 * code, database id, display name, image server, access URL, the module taken from the launching
 * intent, and the app version.
 */
package com.elvania.crm.activity.Count;

import android.os.Bundle;

import com.elvania.crm.activity.CommonCordovaActivity;
import com.elvania.crm.data.constant.Config;
import com.elvania.crm.util.DataUtils;

import java.net.URLEncoder;

public class StatisticsActiveRecordActivity extends CommonCordovaActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StringBuilder builder = new StringBuilder();
        builder.append("file:///android_asset/www/index_statistics_main.html").append("?");
        builder.append("code=").append(DataUtils.getLogin().getCode());
        builder.append("&dbid=").append(DataUtils.getDbId());
        // Only the display name is URL-encoded, so spaces and non-ASCII characters survive in the
        // query; the other values are appended as they are.
        builder.append("&name=").append(URLEncoder.encode(DataUtils.getDisplayName()));
        builder.append("&imageServer=").append(DataUtils.getImageServer());
        builder.append("&accessUrl=").append(Config.getAccessUrl());
        // The module comes from the intent extra, so a missing extra appends the text null.
        builder.append("&module=").append(getIntent().getStringExtra("module"));
        // The version is prefixed, so version code 57 is sent as android_57.
        builder.append("&version=").append("android_" + DataUtils.getVersionCode());

        loadUrl(builder.toString());
    }
}
