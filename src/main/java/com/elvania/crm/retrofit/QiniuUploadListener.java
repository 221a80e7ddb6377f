/*
 * Upload callback: receives the list of uploaded file records on success, or an error signal on
 * failure.
 */
package com.elvania.crm.retrofit;

import com.netease.notification.FileUploaded;

import java.util.List;

/**
 * @description 定义网易七牛的上传回调接口
 */
public interface QiniuUploadListener {

    public void onSucess(List<FileUploaded> fileUploadedList);

    public void onError();

}
