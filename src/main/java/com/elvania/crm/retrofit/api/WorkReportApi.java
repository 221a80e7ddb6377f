/*
 * Declares the work-report endpoints. They list one's own reports, reports copied to the user,
 * reports the user has reviewed and reports awaiting review; fetch one report; review it; delete
 * it; list the subordinates the user may review; and write reports and plans. Every operation
 * comes in two forms on the same path: a blocking one that returns the Result, and a void one that
 * hands the Result to a Callback. The list, detail, review, delete and subordinate calls post
 * their map as form fields. The writing calls send the map as multipart parts, one part per entry.
 */
package com.elvania.crm.retrofit.api;

import com.elvania.crm.data.model.Result;

import java.util.Map;

import retrofit.Callback;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.PartMap;

/**
 * Several method names share a path, so the server receives them as the same request.
 * requestWorkReportDetail and wrokReportDetail both post to /workreport/get, newWrokReport and
 * updateSchedule to /workreport/add, and creatWrokReport and updatWorkReport to
 * /workreport/addWorkReport. updateSchedule and updatWorkReport differ from the other methods on
 * their paths only by sending the description string as an extra part named exactly "decription"
 * beside the map parts.
 */
public interface WorkReportApi {

	/** 我的日报周报计划列表 */
	@FormUrlEncoded
	@POST("/workreport/findMyReport")
	<V, T> void requestWorkReportList(@FieldMap Map<String, V> fields, Callback<Result<T>> response);

	/** 我的日报周报计划列表 */
	@FormUrlEncoded
	@POST("/workreport/findMyReport")
	<V, T> Result<T> requestWorkReportList(@FieldMap Map<String, V> fields);



	/**
	 * 抄送给我的日报周报计划列表
	 */
	@FormUrlEncoded
	@POST("/workreport/findCCtoMe")
	<V, T> void requestWorkReportCopyMeList(@FieldMap Map<String, V> fields, Callback<Result<T>> response);

	/**
	 * 抄送给我的日报周报计划列表
	 */
	@FormUrlEncoded
	@POST("/workreport/findCCtoMe")
	<V, T> Result<T> requestWorkReportCopyMeList(@FieldMap Map<String, V> fields);

	/**
	 * 我批阅的日报周报计划列表
	 */
	@FormUrlEncoded
	@POST("/workreport/findCheckedReport")
	<V, T> void requestWorkReportHadReadList(@FieldMap Map<String, V> fields, Callback<Result<T>> response);

	/**
	 * 我批阅的日报周报计划列表
	 */
	@FormUrlEncoded
	@POST("/workreport/findCheckedReport")
	<V, T> Result<T> requestWorkReportHadReadList(@FieldMap Map<String, V> fields);

	/**
	 * 待我审阅的日报周报计划列表
	 */
	@FormUrlEncoded
	@POST("/workreport/findUncheckedReport")
	<V, T> void requestWorkReportUncheckedList(@FieldMap Map<String, V> fields, Callback<Result<T>> response);

	/**
	 * 待我审阅的日报周报计划列表
	 */
	@FormUrlEncoded
	@POST("/workreport/findUncheckedReport")
	<V, T> Result<T> requestWorkReportUncheckedList(@FieldMap Map<String, V> fields);

	/**
	 * 查看日报周报计划详情
	 */
	@FormUrlEncoded
	@POST("/workreport/get")
	<V, T> void requestWorkReportDetail(@FieldMap Map<String, V> fields, Callback<Result<T>> response);

	/**
	 * 查看日报周报计划详情
	 */
	@FormUrlEncoded
	@POST("/workreport/get")
	<V, T> Result<T> requestWorkReportDetail(@FieldMap Map<String, V> fields);


	/**
	 * 批阅
	 */
	@FormUrlEncoded
	@POST("/workreport/approvalReport")
	<V, T> void requestWorkReportRead(@FieldMap Map<String, V> fields, Callback<Result<T>> response);

	/***
	 * 批阅
	 */
	@FormUrlEncoded
	@POST("/workreport/approvalReport")
	<V, T> Result<T> requestWorkReportRead(@FieldMap Map<String, V> fields);

	/**
	 * 写周报
	 */
	@Multipart
	@POST("/workreport/addWorkReport")
	<V, T> void creatWrokReport(@PartMap Map<String, V> fields, Callback<Result<T>> response);

	/**
	 * 写周报
	 */
	@Multipart
	@POST("/workreport/addWorkReport")
	<V, T> Result<T> creatWrokReport(@PartMap Map<String, V> fields);

	/**
	 * 写日报
	 */
	@Multipart
	@POST("/workreport/add")
	<V, T> void newWrokReport(@PartMap Map<String, V> fields, Callback<Result<T>> response);

	/**
	 * 写日报
	 */
	@Multipart
	@POST("/workreport/add")
	<V, T> Result<T> newWrokReport(@PartMap Map<String, V> fields);

	/**
	 * 查看周报
	 */
	@FormUrlEncoded
	@POST("/workreport/get")
	<V, T> void wrokReportDetail(@FieldMap Map<String, V> fields, Callback<Result<T>> response);

	/**
	 * 查看周报
	 */
	@FormUrlEncoded
	@POST("/workreport/get")
	<V, T> Result<T> wrokReportDetail(@FieldMap Map<String, V> fields);


	/**
	 * 删除某条周报计划
	 */
	@FormUrlEncoded
	@POST("/workreport/delete")
	<V, T> void requestWorkReportDelete(@FieldMap Map<String, V> fields, Callback<Result<T>> response);

	/**
	 * 删除某条周报计划
	 */
	@FormUrlEncoded
	@POST("/workreport/delete")
	<V, T> Result<T> requestWorkReportDelete(@FieldMap Map<String, V> fields);


	/**
	 * 获取有权批阅的下属
	 */
	@FormUrlEncoded
	@POST("/workreport/getUserIdsOfCanApproval")
	<V, T> void requestWorkReportSubUser(@FieldMap Map<String, V> fields, Callback<Result<T>> response);

	/**
	 * 获取有权批阅的下属
	 */
	@FormUrlEncoded
	@POST("/workreport/getUserIdsOfCanApproval")
	<V, T> Result<T> requestWorkReportSubUser(@FieldMap Map<String, V> fields);



	/**
	 * 写计划
	 */
	@Multipart
	@POST("/workreport/add")
	<V, T> void updateSchedule(@PartMap Map<String, V> fields, @Part("decription") String eventDecription, Callback<Result<T>> response);


	/**
	 * 写计划
	 */
	@Multipart
	@POST("/workreport/add")
	<V, T> Result<T> updateSchedule(@PartMap Map<String, V> fields, @Part("decription") String eventDecription);


	/**
	 * 写计划
	 */
	@Multipart
	@POST("/workreport/addWorkReport")
	<V, T> void updatWorkReport(@PartMap Map<String, V> fields, @Part("decription") String eventDecription, Callback<Result<T>> response);


	/**
	 * 写计划
	 */
	@Multipart
	@POST("/workreport/addWorkReport")
	<V, T> Result<T> updatWorkReport(@PartMap Map<String, V> fields, @Part("decription") String eventDecription);
}
