/*
 * Runs one icon upload per start request on the IntentService worker thread. It reads the file
 * path and action id from the intent, posts the file and the user id as a multipart upload, and
 * stores the returned picture URL for the user on success. It then always sends a local broadcast,
 * with "photoUrl" empty when nothing was uploaded and "actionId" echoed back so receivers can
 * match the answer to their request.
 */
package com.elvania.crm.service;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.dao.UserDetailDaoImpl;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.FileUtils;
import com.elvania.crm.util.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.mime.TypedFile;

/**
 * Uploads the user's new head picture ("iconPath") with the given action ("actionId"), keeps the
 * picture path the server answers for the user, and broadcasts
 * "com.elvania.crm.UPLOAD_CONTACTS_ICON" with "photoUrl" (empty when the upload failed) and
 * "actionId".
 */
public class UploadIconService extends IntentService {

    public static final String ACTION_UPLOAD_ICON = "com.elvania.crm.UPLOAD_CONTACTS_ICON";

    private final Logger logger = LoggerFactory.getLogger(UploadIconService.class);

    public UploadIconService() {
        super("UploadIconService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent ends the call with no broadcast at all, unlike every other failure below.
        if (intent == null) {
            return;
        }
        String iconPath = intent.getStringExtra("iconPath");
        // -1 when the starter gave no action id; the value is passed to the upload and echoed back
        // unchanged.
        int actionId = intent.getIntExtra("actionId", -1);
        String photoUrl = null;
        try {
            File file = iconPath == null ? null : new File(iconPath);
            // A missing path, or a path naming a directory or an absent file, skips the upload, so
            // the broadcast carries an empty photoUrl.
            if (file != null && file.isFile()) {
                Map<String, Object> parts = new HashMap<String, Object>();
                parts.put("file", new TypedFile(FileUtils.getMimeType(file), file));
                parts.put("userId", String.valueOf(DataUtils.getUserId()));
                RequestResult<String> request = HttpRequestProxy.getInstance()
                        .upload(String.class, actionId, parts, "icon", null, null, false);
                Result<String> result = request == null ? null : request.getResult();
                // Only a SUCCESS_OK result code counts; any other code, or a null request or
                // result, leaves photoUrl null and the stored URL untouched.
                if (result != null && result.getResultCode() == Common.HttpStatusCode.SUCCESS_OK.getValue()) {
                    photoUrl = result.getData();
                    UserDetailDaoImpl.getInstance().updatePhotoUrl(DataUtils.getUserId(), photoUrl);
                }
            }
        } catch (Exception e) {
            // Any exception is logged and swallowed so that the broadcast below still goes out.
            logger.error(Utils.getStackTrace(e));
        }
        Intent broadcast = new Intent(ACTION_UPLOAD_ICON);
        // Null becomes "" so receivers always read a non-null string and can treat empty as
        // failure.
        broadcast.putExtra("photoUrl", photoUrl == null ? "" : photoUrl);
        broadcast.putExtra("actionId", actionId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
