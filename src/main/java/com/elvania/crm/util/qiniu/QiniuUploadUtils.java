/*
 * Supports uploads to the Qiniu file store: getLocalUploadToken fetches and caches the token,
 * createKey names each object, and configuration builds the SDK setup, optionally pointing uploads
 * at another host. The cached token and its fetch time are static and guarded by the class lock,
 * so concurrent callers wait for a single fetch instead of each asking the server.
 */
package com.elvania.crm.util.qiniu;

import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.FileUtils;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;
import com.qiniu.android.common.Zone;
import com.qiniu.android.storage.Configuration;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The upload token and the storage keys of the file store. The token comes from the CRM server
 * and is kept for a while, so a batch of uploads asks for it once.
 */
public class QiniuUploadUtils {

    /**
     * How long a fetched token is used (the server's tokens live longer).
     */
    private static final long TOKEN_LIFETIME = 30 * Common.ONE_MINUTE;

    /**
     * Name of the setting (a system property, e.g. "http://localhost:8080") that sends the uploads
     * to the upload host it names instead of the file store's own.
     */
    public static final String UPLOAD_PROPERTY = "crm.upload.url";

    /**
     * Null until the first successful fetch, and replaced only by a later successful one.
     */
    private static String cachedToken;
    private static long cachedAt;

    private QiniuUploadUtils() {
    }

    /**
     * The upload token: the kept one while it is fresh, else a new one from the server (this call
     * blocks; don't call it on the main thread); null when the server gives none.
     */
    public static synchronized String getLocalUploadToken() {
        // Fresh means fewer than TOKEN_LIFETIME milliseconds have passed since cachedAt; after
        // that the server is asked again.
        if (cachedToken != null && System.currentTimeMillis() - cachedAt < TOKEN_LIFETIME) {
            return cachedToken;
        }
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("fileAccessType", "open");
            RequestResult<String> request = HttpRequestProxy.getInstance().request(String.class, R.string.get_upload_token,
                    params, null, false);
            Result<String> result = request == null ? null : request.getResult();
            // A token is accepted only when the result code equals SUCCESS_OK and the data is
            // non-empty. Otherwise null is returned and nothing is cached, so the next call asks
            // the server again.
            if (result != null && result.getResultCode() == Common.HttpStatusCode.SUCCESS_OK.getValue()
                    && result.getData() != null && result.getData().length() > 0) {
                cachedToken = result.getData();
                cachedAt = System.currentTimeMillis();
                return cachedToken;
            }
        } catch (Exception e) {
            MainApplication.logger.error(Utils.getStackTrace(e));
        }
        return null;
    }

    /**
     * The storage key of a file: tenant/item type/day/random id with the file's extension.
     */
    public static String createKey(Long comId, String itemType, String fileName) {
        String ext = FileUtils.getExtension(fileName);
        // The day follows the device's local time; Locale.US keeps the digits ASCII.
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        String id = UUID.randomUUID().toString().replace("-", "");
        // comId 12, itemType "customer" and "a.jpg" give "12/customer/yyyyMMdd/" followed by 32
        // hex characters and ".jpg"; an empty extension adds no dot.
        return comId + "/" + itemType + "/" + day + "/" + id + (ext.length() > 0 ? "." + ext : "");
    }

    /**
     * The upload manager's configuration: the SDK's own, or with the upload setting a zone whose
     * upload host is the one the setting names at each upload.
     */
    public static Configuration configuration() {
        Configuration.Builder builder = new Configuration.Builder();
        // The property is checked once, here; upHost reads it again at each upload, so a later
        // change to the setting takes effect.
        if (System.getProperty(UPLOAD_PROPERTY) != null) {
            builder.zone(new Zone() {
                @Override
                public String upHost(String token, boolean useHttps, String frozenDomain) {
                    return System.getProperty(UPLOAD_PROPERTY);
                }

                @Override
                public void frozenDomain(String upHostUrl) {
                }

                @Override
                public void preQuery(String token, QueryHandler complete) {
                    // Reports success at once, skipping the SDK's host lookup because the host
                    // comes from the setting.
                    complete.onSuccess();
                }

                @Override
                public boolean preQuery(String token) {
                    return true;
                }
            });
        }
        return builder.build();
    }
}
