/*
 * Declares the Retrofit 1 client for feed, group, comment, topic, follow and approval requests,
 * plus department and group lookups and one customer-follow request. Each server path is paired
 * the same way as in CustomerApi: a blocking method returns Result<T>, and a void method hands the
 * Result<T> to a Callback. All calls are form-url-encoded POSTs built from a caller-supplied map.
 * The implementation comes from a RestAdapter, and the interface keeps no state between calls.
 */
package com.elvania.crm.retrofit.api;

import com.elvania.crm.data.model.Result;

import java.util.Map;

import retrofit.Callback;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

/**
 * Overloads are again told apart only by the Callback argument, and V and T are inferred per call.
 * The paths are not all under one prefix: some sit under the feed path, and others under the
 * group, department and customer paths. Any prefix set on the RestAdapter therefore applies to
 * every one of them. The customer attention path here differs from the contact attention path
 * declared in CustomerApi.
 */
public interface DynamicApi {
	/************** 动态部分接口 */

	    /**
	     * 动态部分列表
	     * @param map {"noLimit":"false", "limit":"5","start":"0"}
	     */
	    @FormUrlEncoded
		@POST("/feed/find")
		public <V, T> void findFeed(
				@FieldMap Map<String, V> map, Callback<Result<T>> callback);
	    
	    /**
	     * 动态部分列表
	     * @param map {"noLimit":"false", "limit":"5","start":"0"}
	     */
	    @FormUrlEncoded
		@POST("/feed/find")
		public <V, T> Result<T> findFeed(
				@FieldMap Map<String, V> map);
	    
	    
	    /**
	     * 根据ids查询相应的动态列表
	     * @param map {"ids":"5"}
	     */
	    @FormUrlEncoded
		@POST("/feed/findDyByIds")
		public <V, T> void findDyByIds(
				@FieldMap Map<String, V> map, Callback<Result<T>> callback);
	    
	    /**
	     * 根据ids查询相应的动态列表
	     * @param map {"ids":"5"}
	     */
	    @FormUrlEncoded
		@POST("/feed/findDyByIds")
		public <V, T> Result<T> findDyByIds(
				@FieldMap Map<String, V> map);

	    
	    /**
	     * 批准
	     * @param map {"feedId":"402880955039d721015039d83cca0000"}
	     */
	    @FormUrlEncoded
		@POST("/feed/approve")
		public <V, T> void approve(
				@FieldMap Map<String, V> map, Callback<Result<T>> callback);
	    
	    /**
	     * 批准
	     * @param map {"feedId":"402880955039d721015039d83cca0000"}
	     */
	    @FormUrlEncoded
		@POST("/feed/approve")
		public <V, T> Result<T> approve(
				@FieldMap Map<String, V> map);
	    
	    
	    //创建群组
	    @FormUrlEncoded
		@POST("/feed/createGroup")
		public <V, T> void createGroup(
				@FieldMap Map<String, V> map, Callback<Result<T>> callback);

	    
	    //创建群组
	    @FormUrlEncoded
		@POST("/feed/createGroup")
		public <V, T> Result<T> createGroup(
				@FieldMap Map<String, V> map);
	    
	    
	    //增加留言
	    @FormUrlEncoded
		@POST("/feed/addGroupComments")
		public <V, T> void addGroupComments(
				@FieldMap Map<String, V> map, Callback<Result<T>> callback);
	    
	    
	    //增加留言
	    @FormUrlEncoded
		@POST("/feed/addGroupComments")
		public <V, T> Result<T> addGroupComments(
				@FieldMap Map<String, V> map);
	    
	    

	    //删除群组
	    @FormUrlEncoded
		@POST("/feed/delGroupFeed")
		public <V, T> void delGroupFeed(
				@FieldMap Map<String, V> map, Callback<Result<T>> callback);

	    
	    //删除群组
	    @FormUrlEncoded
		@POST("/feed/delGroupFeed")
		public <V, T> Result<T> delGroupFeed(
				@FieldMap Map<String, V> map);
	    

	    
	    //删除群组中已回复的留言
	    @FormUrlEncoded
		@POST("/feed/delGroupComments")
		public <V, T> void delGroupComments(
				@FieldMap Map<String, V> map, Callback<Result<T>> callback);
	    
	    
	    //删除群组中已回复的留言
	    @FormUrlEncoded
		@POST("/feed/delGroupComments")
		public <V, T> Result<T> delGroupComments(
				@FieldMap Map<String, V> map);

	    	    
	    //兴趣动态
	    @FormUrlEncoded
		@POST("/feed/findIntrestDy")
		public <V, T> void findIntrestDy(
				@FieldMap Map<String, V> map, Callback<Result<T>> callback);

	    
	    //兴趣动态
	    @FormUrlEncoded
		@POST("/feed/findIntrestDy")
		public <V, T> Result<T> findIntrestDy(
				@FieldMap Map<String, V> map);
	    

	    
	    //我的关注
	    @FormUrlEncoded
		@POST("/feed/findAttention")
		public <V, T> void findAttention(
				@FieldMap Map<String, V> map, Callback<Result<T>> callback);
	    
	    
	    //我的关注
	    @FormUrlEncoded
		@POST("/feed/findAttention")
		public <V, T> Result<T> findAttention(
				@FieldMap Map<String, V> map);

	    

	    //关注数量
	    @FormUrlEncoded
		@POST("/feed/findAttentionNum")
		public <V, T> void findAttentionNum(
				@FieldMap Map<String, V> map, Callback<Result<T>> callback);

	    
	    //关注数量
	    @FormUrlEncoded
		@POST("/feed/findAttentionNum")
		public <V, T> Result<T> findAttentionNum(
				@FieldMap Map<String, V> map);

	    //查找所有的话题
	    @FormUrlEncoded
		@POST("/feed/findAllTopics")
		public <V, T> void findAllTopics(
				@FieldMap Map<String, V> map, Callback<Result<T>> callback);
	    

	    //查找所有的话题
	    @FormUrlEncoded
		@POST("/feed/findAllTopics")
		public <V, T> Result<T> findAllTopics(
				@FieldMap Map<String, V> map);

	    

	    //我的话题
	    @FormUrlEncoded
		@POST("/feed/findMyTopics")
		public <V, T> void findMyTopics(
				@FieldMap Map<String, V> map, Callback<Result<T>> callback);
	    
	    
	    //我的话题
	    @FormUrlEncoded
		@POST("/feed/findMyTopics")
		public <V, T> Result<T> findMyTopics(
				@FieldMap Map<String, V> map);
	    

	    

	    //关注话题
	    @FormUrlEncoded
		@POST("/feed/attentionTopic")
		public <V, T> void attentionTopic(
				@FieldMap Map<String, V> map, Callback<Result<T>> callback);

	    
	    //关注话题
	    @FormUrlEncoded
		@POST("/feed/attentionTopic")
		public <V, T> Result<T> attentionTopic(
				@FieldMap Map<String, V> map);
	    
	    

	    // 我查看相关话题名下的动态
	    @FormUrlEncoded
		@POST("/feed/findByTopic")
		public <V, T> void findByTopic(
				@FieldMap Map<String, V> map, Callback<Result<T>> callback);
 
	    // 我查看相关话题名下的动态
	    @FormUrlEncoded
		@POST("/feed/findByTopic")
		public <V, T> Result<T> findByTopic(
				@FieldMap Map<String, V> map);
	    


	    
	    //我关注的话题
	    @FormUrlEncoded
		@POST("/feed/findMyAttenTopic")
		public <V, T> void findMyAttenTopic(
				@FieldMap Map<String, V> map, Callback<Result<T>> callback);
	    
	    //我关注的话题
	    @FormUrlEncoded
		@POST("/feed/findMyAttenTopic")
		public <V, T> Result<T> findMyAttenTopic(
				@FieldMap Map<String, V> map);

	    

	    //关注某人
	    @FormUrlEncoded
		@POST("/feed/attentionSomebody")
		public <V, T> void attentionSomebody(
				@FieldMap Map<String, V> map, Callback<Result<T>> callback);

	    
	    //关注某人
	    @FormUrlEncoded
		@POST("/feed/attentionSomebody")
		public <V, T> Result<T> attentionSomebody(
				@FieldMap Map<String, V> map);

	    

	    //查看我的审批
	    @FormUrlEncoded
		@POST("/feed/findMyApproved")
		public <V, T> void findMyApproved(
				@FieldMap Map<String, V> map, Callback<Result<T>> callback);
	    
	    //查看我的审批
	    @FormUrlEncoded
		@POST("/feed/findMyApproved")
		public <V, T> Result<T> findMyApproved(
				@FieldMap Map<String, V> map);
	    

	    
	    //查看我的回复
	    @FormUrlEncoded
		@POST("/feed/findMyReply")
		public <V, T> void findMyReply(
				@FieldMap Map<String, V> map, Callback<Result<T>> callback);
	    

	    //查看我的回复
	    @FormUrlEncoded
		@POST("/feed/findMyReply")
		public <V, T> Result<T> findMyReply(
				@FieldMap Map<String, V> map);
	    
	    
	    
	    //查看相关消息
	    @FormUrlEncoded
		@POST("/feed/findRefMes")
		public <V, T> void findRefMes(
				@FieldMap Map<String, V> map, Callback<Result<T>> callback);
	    
	    //查看相关消息
	    @FormUrlEncoded
		@POST("/feed/findRefMes")
		public <V, T> Result<T> findRefMes(
				@FieldMap Map<String, V> map);

	    
	    //根据用户Id查看动态
	    @FormUrlEncoded
		@POST("/feed/findDynamicByUserId")
		public <V, T> void findDynamicByUserId(
				@FieldMap Map<String, V> map, Callback<Result<T>> callback);
	    

	    //根据用户Id查看动态
	    @FormUrlEncoded
		@POST("/feed/findDynamicByUserId")
		public <V, T> Result<T> findDynamicByUserId(
				@FieldMap Map<String, V> map);
	    
	    //根据用户Id查看群组
	    @FormUrlEncoded
		@POST("/crmGroup/getSelfList")
		public <V, T> void getSelfList(
				@FieldMap Map<String, V> map, Callback<Result<T>> callback);

	    
	    //根据用户Id查看群组
	    @FormUrlEncoded
		@POST("/crmGroup/getSelfList")
		public <V, T> Result<T> getSelfList(
				@FieldMap Map<String, V> map);
	    

	    
	    //获取所有部门和群组
	    @FormUrlEncoded
		@POST("/department/getAllDepartmentAndCrmGroup")
		public <V, T> void getAllDepartmentAndCrmGroup(
				@FieldMap Map<String, V> map, Callback<Result<T>> callback);
	    

	    //获取所有部门和群组
	    @FormUrlEncoded
		@POST("/department/getAllDepartmentAndCrmGroup")
		public <V, T> Result<T> getAllDepartmentAndCrmGroup(
				@FieldMap Map<String, V> map);

	    
	    
	    //获取包含关系的部门
	    @FormUrlEncoded
		@POST("/department/getRealtionDept")
		public <V, T> void getRealtionDept(
				@FieldMap Map<String, V> map, Callback<Result<T>> callback);
	    
	    
	    //获取包含关系的部门
	    @FormUrlEncoded
		@POST("/department/getRealtionDept")
		public <V, T> Result<T> getRealtionDept(
				@FieldMap Map<String, V> map);

	    
	    
	    //关注动态
	    @FormUrlEncoded
		@POST("/feed/interest")
		public <V, T> void interest(
				@FieldMap Map<String, V> map, Callback<Result<T>> callback);

	    //关注动态
	    @FormUrlEncoded
		@POST("/feed/interest")
		public <V, T> Result<T> interest(
				@FieldMap Map<String, V> map);

	    //客户关注
	    @FormUrlEncoded
		@POST("/customer/attention")
		public <V, T> void attentionCustomer(
				@FieldMap Map<String, V> map,
				Callback<Result<T>> callback);

	    // 客户关注
	    @FormUrlEncoded
		@POST("/customer/attention")
		public <V, T> Result<T> attentionCustomer(
				@FieldMap Map<String, V> map);

	    

}
