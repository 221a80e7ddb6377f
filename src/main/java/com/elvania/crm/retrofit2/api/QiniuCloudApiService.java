/*
 * Declares two upload-related calls: one logs a batch of uploaded files from list fields, the
 * other checks a set of file types and sizes.
 */
package com.elvania.crm.retrofit2.api;

import android.support.annotation.NonNull;

import com.elvania.crm.retrofit2.HttpResult;

import java.util.Map;

import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import rx.Observable;

public interface QiniuCloudApiService {
	@FormUrlEncoded
	@POST("/qiniufile/batchAddUploadLog1")
	Observable<HttpResult<Object>> batchUploadLogs(@Field("fileAccessTypeList") @NonNull String accessLevelList,
			@Field("itemTypeList") @NonNull String itemTypeList, @Field("fileKeyList") @NonNull String fileKeyList,
			@Field("fileNameList") @NonNull String fileNameList, @Field("fileSizeList") @NonNull String fileSizeList,
			@Field("storeType") @NonNull int storeType, @FieldMap Map<String, String> params);

	/**
	 * Each array element becomes its own pair under the bracketed name, so types {"png","pdf"}
	 * send fileTypes[]=png and fileTypes[]=pdf; an empty array sends none.
	 */
	@FormUrlEncoded
	@POST("/qiniufile/checkFileUpload")
	Observable<HttpResult<String>> checkStorage(@Field("fileTypes[]") @NonNull String[] filesTypes,
			@Field("fileSizes[]") @NonNull String[] filesSizes, @FieldMap Map<String, String> params);

}
