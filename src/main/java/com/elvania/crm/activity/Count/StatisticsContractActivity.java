/*
 * Opens the bundled statistics HTML page in a Cordova activity with the module fixed to
 * statistics. The query string also carries the session's login code, database id, encoded display
 * name, image server, access URL and a version tag.
 */
package com.elvania.crm.activity.Count;

import android.os.Bundle;

import com.elvania.crm.activity.CommonCordovaActivity;
import com.elvania.crm.data.constant.Config;
import com.elvania.crm.util.DataUtils;

import java.net.URLEncoder;

public class StatisticsContractActivity extends CommonCordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StringBuilder builder = new StringBuilder();
        builder.append("file:///android_asset/www/index_statistics_main.html").append("?");
        builder.append("code=").append(DataUtils.getLogin().getCode());
        builder.append("&dbid=").append(DataUtils.getDbId());
        // The display name is URL-encoded to keep spaces and non-ASCII characters valid in the
        // query.
        builder.append("&name=").append(URLEncoder.encode(DataUtils.getDisplayName()));
        builder.append("&imageServer=").append(DataUtils.getImageServer());
        builder.append("&accessUrl=").append(Config.getAccessUrl());
        // The module is fixed here, unlike the record-count page, which reads it from the intent.
        builder.append("&module=").append("statistics");
        builder.append("&version=").append("android_" + DataUtils.getVersionCode());

        loadUrl(builder.toString());
    }
}
