/*
 * An action log entry stored by ORMLite in the "dynamicStream" table through DynamicStreamDaoImpl
 * and linked to its dynamic by dynamicId. actionValue holds JSON text that
 * getCallRecordActionValue parses with Gson into a CallRecordActionValue on first use, then caches
 * in a field that is not persisted. While parsing, initVoiceFilePath looks for a matching local
 * mp3 file and, if one exists, records its path and play status on the parsed object.
 */
package com.elvania.crm.data.model.dynamic;

import android.os.Environment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elvania.crm.data.model.DbEntity;
import com.elvania.crm.data.model.call.CallRecordActionValue;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.storage.dao.dynamic.DynamicStreamDaoImpl;
import com.elvania.crm.util.FileUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.saas.crm.R;

import java.io.File;

/**
 * 操作日志数据对象
 */
@DatabaseTable(daoClass = DynamicStreamDaoImpl.class, tableName = "dynamicStream")
public class Stream extends DbEntity {
    private static final long serialVersionUID = 978416254208666634L;

    public Stream(String action, String actionValue) {
        this.action = action;
        this.actionValue = actionValue;
    }

    public Stream() {
    }

    @DatabaseField
    private String action;

    @DatabaseField
    private String actionValue;

    @DatabaseField
    private String dynamicId;

    /**
     * 动态的附件信息(目前只有录音信息)
     */
    private CallRecordActionValue callRecordActionValue;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getActionValue() {
        return actionValue;
    }

    public void setActionValue(String actionValue) {
        this.actionValue = actionValue;
    }

    public String getDynamicId() {
        return dynamicId;
    }

    public void setDynamicId(String dynamicId) {
        this.dynamicId = dynamicId;
    }

    /**
     * Parses only when nothing is cached and StringUtils.hasLength accepts actionValue; later
     * setActionValue calls do not refresh a cached result, and a value passed to
     * setCallRecordActionValue is returned unchanged, without any file lookup.
     */
    public CallRecordActionValue getCallRecordActionValue() {
        if (callRecordActionValue == null && StringUtils.hasLength(actionValue)) {
            Gson gson = new Gson();
            callRecordActionValue = gson.fromJson(actionValue, new TypeToken<CallRecordActionValue>() {
            }.getType());
            // 初始化本地文件路径
            initVoiceFilePath(callRecordActionValue);
        }
        return callRecordActionValue;
    }

    public void setCallRecordActionValue(CallRecordActionValue callRecordActionValue) {
        this.callRecordActionValue = callRecordActionValue;
    }

    /**
     * Builds the name "call_voice_<detailId>-<detailId>.mp3" and checks the app folder under the
     * external storage root first, then the one under FileUtils.getStorageDirectory(). The first
     * existing file wins, and if neither exists, data is left untouched. For example, detailId 7
     * and folder X give ".../X/call_voice_7-7.mp3".
     */
    private void initVoiceFilePath(CallRecordActionValue data) {
        String appNameEn = MainApplication.getInstance().getContext().getResources().getString(R.string.app_name_en);
        String fileName = "call_voice_" + data.getDetailId() + "-" + data.getDetailId() + ".mp3";
        String folderPath = Environment.getExternalStorageDirectory() + "/" + appNameEn + "/";
        String filePath = folderPath + fileName;
        File tmpFile = new File(filePath);
        if (tmpFile.exists()) {
            // 保存本地文件路径
            data.setFilePath(filePath);
            // 开启播放状态
            data.setStatusPlay(2);
        } else {
            String folderPath2 = FileUtils.getStorageDirectory() + "/" + appNameEn + "/";
            String filePath2 = folderPath2 + fileName;
            File tmpFile2 = new File(filePath2);
            if (tmpFile2.exists()) {
                // 保存本地文件路径
                data.setFilePath(filePath2);
                data.setStatusPlay(2);
            }
        }
    }

    @Override
    public String toString() {
        return "Stream{"
                + "action='" + action + '\''
                + ", actionValue='" + actionValue + '\''
                + ", dynamicId='" + dynamicId + '\''
                + ", callRecordActionValue=" + callRecordActionValue
                + '}';
    }
}
