/*
 * Declares the Retrofit 1 HTTP client for customer, high-seas pool, contact, favourite, document
 * and filter-option requests. Each server path is declared twice: one method returns Result<T> and
 * blocks the calling thread until the response is converted, and one returns void and delivers the
 * same Result<T> to a Callback. Every request is a form-url-encoded POST whose fields come from
 * the caller's map. A Retrofit RestAdapter generates the implementation at runtime. The interface
 * holds no state, and no method needs another to be called first.
 */
package com.elvania.crm.retrofit.api;

import com.elvania.crm.data.model.Result;

import java.util.Map;

import retrofit.Callback;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

/**
 * Both methods of a pair share a name and a path and differ only in the trailing Callback, so Java
 * picks the variant by argument count. The type parameters V and T are inferred separately at each
 * call site. V lets any map value type be passed. T is whatever payload type the caller expects
 * inside Result, and no concrete type is fixed here. When a path changes, both methods of the pair
 * must be edited together, or the blocking and callback variants will reach different endpoints.
 */
public interface CustomerApi {
	/************** 客户部分接口 */

	
	//获取共享人员列表
	@FormUrlEncoded
	@POST("/customer/loadSharedUsers")
	public <V, T> void listCustomerShearedUsers(
			@FieldMap Map<String, V> map, Callback<Result<T>> callback);
	
	//获取共享人员列表
	@FormUrlEncoded
	@POST("/customer/loadSharedUsers")
	public <V, T> Result<T> listCustomerShearedUsers(
			@FieldMap Map<String, V> map);
	
	
	//客户共享
	@FormUrlEncoded
    @POST("/customer/share")
    public <V, T> void shearCustomerEmployees(
    		@FieldMap Map<String, V> map, Callback<Result<T>> callback);
	
	//客户共享
	@FormUrlEncoded
    @POST("/customer/share")
    public <V, T> Result<T> shearCustomerEmployees(
    		@FieldMap Map<String, V> map);
	
	
	//获取客户筛选初始化数据
	@FormUrlEncoded
    @POST("/customer/createSearchView")
    public <V, T> void loadFilterData(
    		@FieldMap Map<String, V> params, Callback<Result<T>> callback);
	
	//获取客户筛选初始化数据
	@FormUrlEncoded
    @POST("/customer/createSearchView")
    public <V, T> Result<T> loadFilterData(
    		@FieldMap Map<String, V> params);
	
	
	
	//获取客户列表
    @FormUrlEncoded
	@POST("/customer/listView")
	public <V, T> void listCustomers(
			@FieldMap Map<String, V> map, Callback<Result<T>> callback);
    
    //获取客户列表
    @FormUrlEncoded
  	@POST("/customer/listView")
  	public <V, T> Result<T> listCustomers(
  			@FieldMap Map<String, V> map);

    
    
    //获取组织架构
    @FormUrlEncoded
    @POST("/customer/groupCust")
    public <V, T> void listGroupCustomer(
    		 @FieldMap Map<String, V> map, Callback<Result<T>> callback);
    
    //获取组织架构
    @FormUrlEncoded
    @POST("/customer/groupCust")
    public <V, T> Result<T> listGroupCustomer(
    		 @FieldMap Map<String, V> map);
    
    

    //获取附近的客户
    @FormUrlEncoded
    @POST("/customer/queryByArea")
    public <V, T> void getNearbyCustomers(
    		 @FieldMap Map<String, V> map, Callback<Result<T>> callback);

    //获取附近的客户
    @FormUrlEncoded
    @POST("/customer/queryByArea")
    public <V, T> Result<T> getNearbyCustomers(
    		 @FieldMap Map<String, V> map);



    //获取客户联系人
    @FormUrlEncoded
	@POST("/customer/loadContacts")
	public <V, T> void listCustomerContacts(
			@FieldMap Map<String, V> map, Callback<Result<T>> callback);
    
    //获取客户联系人
    @FormUrlEncoded
	@POST("/customer/loadContacts")
	public <V, T> Result<T> listCustomerContacts(
			@FieldMap Map<String, V> map);
    

    //获取行政区域列表
    @FormUrlEncoded
	@POST("/lbs/getAMapList")
	public <V, T> void listAdministrativeRegion(
			@FieldMap Map<String, V> map, Callback<Result<T>> callback);
    
    //获取行政区域列表
    @FormUrlEncoded
	@POST("/lbs/getAMapList")
	public <V, T> Result<T> listAdministrativeRegion(
			@FieldMap Map<String, V> map);
    
    


    // 加载新建客户页面数据
    @FormUrlEncoded
	@POST("/customer/createView")
	public <V, T> void loadCustomer(
			@FieldMap Map<String, V> map, Callback<Result<T>> callback);

    // 加载新建客户页面数据
    @FormUrlEncoded
	@POST("/customer/createView")
	public <V, T> Result<T> loadCustomer(
			@FieldMap Map<String, V> map);
    
    
    //添加新客户
    @FormUrlEncoded
	@POST("/customer/saveCustomer")
	public <V, T> Result<T> addCustomer(
			@FieldMap Map<String, V> map);

    //添加新客户
    @FormUrlEncoded
   	@POST("/customer/saveCustomer")
   	public <V, T> void addCustomer(
   			@FieldMap Map<String, V> map,
   			Callback<Result<T>> callback);
    
    
    
    /**
     * Blocking variant of the customer update. It returns only after the response body has been
     * converted into a Result<T>. Retrofit 1 reports a network or conversion failure by throwing
     * RetrofitError from this call, not by returning a Result, so callers that need to handle
     * failure must catch it. The path is joined to the server URL configured on the RestAdapter,
     * so it starts with a slash and carries no host.
     */
    @FormUrlEncoded
	@POST("/customer/updateCustomer")
	public <V, T> Result<T> updateCustomer(
			@FieldMap Map<String, V> map);

    /**
     * Callback variant of the same update. It returns at once, and Retrofit later calls either
     * success with the converted Result<T> or failure with a RetrofitError. Callers must not read
     * any result right after this call returns, because nothing has been received yet. Both
     * variants send identical form bodies built from the same map, so the server cannot tell which
     * one was used.
     */
    @FormUrlEncoded
	@POST("/customer/updateCustomer")
	public <V, T> void updateCustomer(
			@FieldMap Map<String, V> map, Callback<Result<T>> callback);
    
    
    
    // 删除客户
    @FormUrlEncoded
	@POST("/customer/del")
	public <V, T> void deleteCustomer(
			@FieldMap Map<String, V> map, Callback<Result<T>> callback);
    
    // 删除客户
    @FormUrlEncoded
   	@POST("/customer/del")
   	public <V, T> Result<T> deleteCustomer(
   			@FieldMap Map<String, V> map);

    


    /**
     * 转移客户
     * @param map {"ids":"940baf745fbc8b15015fbc8cef49034b"}
     */
    @FormUrlEncoded
	@POST("/customer/move")
	public <V, T> void transferCustomer(
			@FieldMap Map<String, V> map, Callback<Result<T>> callback);
    
    /**
     * 转移客户
     * @param map {"ids":"940baf745fbc8b15015fbc8cef49034b"}
     */
    @FormUrlEncoded
	@POST("/customer/move")
	public <V, T> Result<T> transferCustomer(
			@FieldMap Map<String, V> map);
    
    
    
    
    //收藏客户
    @FormUrlEncoded
	@POST("/customer/collection")
	public <V, T> Result<T> collect(
			@FieldMap Map<String, V> map);
    
    //收藏客户
    @FormUrlEncoded
  	@POST("/customer/collection")
  	public <V, T> void collect(
  			@FieldMap Map<String, V> map,
  			Callback<Result<T>> callback);
    
    
    
    //清空我的收藏
    @FormUrlEncoded
   	@POST("/customer/clearCollections")
   	public <V, T> Result<T> clearMyCollection(
   			@FieldMap Map<String, V> map);

    //清空我的收藏
    @FormUrlEncoded
   	@POST("/customer/clearCollections")
   	public <V, T> void clearMyCollection(
   			@FieldMap Map<String, V> map,
   			Callback<Result<T>> callback);
    
    
    
    //查看我的收藏
    @FormUrlEncoded
   	@POST("/customer/findCollections")
   	public <V, T> Result<T> listMyCollection(
   			@FieldMap Map<String, V> map);

    //查看我的收藏
    @FormUrlEncoded
   	@POST("/customer/findCollections")
   	public <V, T> void listMyCollection(
   			@FieldMap Map<String, V> map,
   			Callback<Result<T>> callback);
    
    


    /********************** 公海部分接口 */

    //获取公海列表
    @FormUrlEncoded
	@POST("/highSeas/listPool")
	public <V, T> Result<T> listHighSeasPool(
			@FieldMap Map<String, V> map);

    
    //获取公海列表
    @FormUrlEncoded
	@POST("/highSeas/listPool")
	public <V, T> void listHighSeasPool(
			@FieldMap Map<String, V> map,
			Callback<Result<T>> callback);
    


    
    //移出公海
    @FormUrlEncoded
	@POST("/highSeas/moveCustFromCommon")
	public <V, T> Result<T> moveCustFromCommon(
			@FieldMap Map<String, V> map);

    //移出公海
    @FormUrlEncoded
	@POST("/highSeas/moveCustFromCommon")
	public <V, T> void moveCustFromCommon(
			@FieldMap Map<String, V> map,
			Callback<Result<T>> callback);
    

    
    //设置负责人
    @FormUrlEncoded
    @POST("/highSeas/setCustomerHead")
    public <V, T> Result<T> setCustomerHead(
    		@FieldMap Map<String, V> map);
    
    //设置负责人
    @FormUrlEncoded
    @POST("/highSeas/setCustomerHead")
    public <V, T> void setCustomerHead(
    		@FieldMap Map<String, V> map, Callback<Result<T>> callback);


	// 获取所有可以和客户关联的用户
	@FormUrlEncoded
	@POST("/highSeas/chooseUser")
	public <V, T> Result<T> listEmployees(
			@FieldMap Map<String, V> map);

	// 获取所有可以和客户关联的用户
    @FormUrlEncoded
	@POST("/highSeas/chooseUser")
	public <V, T> void listEmployees(
			@FieldMap Map<String, V> map,
			Callback<Result<T>> callback);
    
    
    
    
    //转移客户负责人
    @FormUrlEncoded
    @POST("/highSeas/moveCustomer")
    public <V, T> Result<T> moveCustomer(
    		 @FieldMap Map<String, V> map);
    
    //转移客户负责人
    @FormUrlEncoded
    @POST("/highSeas/moveCustomer")
    public <V, T> void moveCustomer(
    		 @FieldMap Map<String, V> map, Callback<Result<T>> callback);
    
    

    
    //联系人新增修改
    @FormUrlEncoded
	@POST("/contact/save")
	public <V, T> Result<T> saveContact(
			@FieldMap Map<String, V> map);

    //联系人新增修改
    @FormUrlEncoded
	@POST("/contact/save")
	public <V, T> void saveContact(
			 @FieldMap Map<String, V> map,
			Callback<Result<T>> callback);

    
    //获取联系人列表
    @FormUrlEncoded
   	@POST("/contact/listView")
   	public <V, T> Result<T> listContacts(
   			 @FieldMap Map<String, V> map);

    //获取联系人列表
    @FormUrlEncoded
   	@POST("/contact/listView")
   	public <V, T> void listContacts(
   			 @FieldMap Map<String, V> map,
   			Callback<Result<T>> callback);
    
    

    // 删除联系人
    @FormUrlEncoded
	@POST("/contact/del")
	public <V, T> Result<T> deleteContact(
			@FieldMap Map<String, V> map);

    // 删除联系人
    @FormUrlEncoded
   	@POST("/contact/del")
   	public <V, T> void deleteContact(
   			@FieldMap Map<String, V> map,
   			Callback<Result<T>> callback);
    
    
    //联系人详情
    @FormUrlEncoded
	@POST("/contact/detail")
	public <V, T> void loadContactDetail(
			@FieldMap Map<String, V> map,
			Callback<Result<T>> callback);

    // 联系人详情
    @FormUrlEncoded
	@POST("/contact/detail")
	public <V, T> Result<T> loadContactDetail(
			@FieldMap Map<String, V> map);
    
    
    
    //客户部分下面的列表(包括联系人详情)
    @FormUrlEncoded
	@POST("/customer/loadContactMsg")
	public <V, T> void loadContactMsg(
			@FieldMap Map<String, V> map,
			Callback<Result<T>> callback);

    //客户部分下面的列表(包括联系人详情)
    @FormUrlEncoded
	@POST("/customer/loadContactMsg")
	public <V, T> Result<T> loadContactMsg(
			@FieldMap Map<String, V> map);

    
    
    //关注
    @FormUrlEncoded
	@POST("/contact/attention")
	public <V, T> Result<T> attention(
			@FieldMap Map<String, V> map);
    
    
    /**
     * Callback variant of the attention request under the contact path. DynamicApi declares
     * attentionCustomer against a separate customer path. Editing either declaration leaves the
     * other untouched, so a change meant for both must be made in both interfaces.
     */
    @FormUrlEncoded
   	@POST("/contact/attention")
   	public <V, T> void attention(
   			 @FieldMap Map<String, V> map,
   			Callback<Result<T>> callback);
    
    
    
    // 客户修改
    @FormUrlEncoded
	@POST("/customer/updateProperty")
	public <V, T> void updateProperty(
			@FieldMap Map<String, V> map,
			Callback<Result<T>> callback);

    // 客户修改
    @FormUrlEncoded
	@POST("/customer/updateProperty")
	public <V, T> Result<T> updateProperty(
			@FieldMap Map<String, V> map);
    
    


    
    // 地址坐标修改
    @FormUrlEncoded
	@POST("/customer/updateCoordinate")
	public <V, T> Result<T> updateCoordinate(
			@FieldMap Map<String, V> map);
    
    
    
    /**
     * Callback variant of the coordinate update. Each map entry becomes one form field named by
     * its key, with the value turned into text by toString. For example, a Double value 31.2 is
     * sent as 31.2. As with every method here, the interface does not check which keys the map
     * holds; a misspelled key is sent as it stands.
     */
    @FormUrlEncoded
	@POST("/customer/updateCoordinate")
	public <V, T> void updateCoordinate(
			 @FieldMap Map<String, V> map,
			Callback<Result<T>> callback);
    
    
    

    //获取客户详情
	@FormUrlEncoded
    @POST("/customer/initDetail")
    public <V, T> void getCustomerBase(
    		@FieldMap Map<String, V> params, Callback<Result<T>> callback);

	//获取客户详情
	@FormUrlEncoded
    @POST("/customer/initDetail")
    public <V, T> Result<T> getCustomerBase(
    		@FieldMap Map<String, V> params);


    //客户动态
    @FormUrlEncoded
    @POST("/customer/loadFeeds")
    public <V, T> void loadCustomerDynamic(
            @FieldMap Map<String, V> params,
            Callback<Result<T>> callback);

    //客户动态
    @FormUrlEncoded
    @POST("/customer/loadFeeds")
    public <V, T> Result<T> loadCustomerDynamic(
            @FieldMap Map<String, V> params);

    
    
    //客户下载
    @FormUrlEncoded
    @POST("/document/down")
    public <V, T> void download(
            @FieldMap Map<String, V> params,
            Callback<Result<T>> callback);
	
	//客户下载
	@FormUrlEncoded
    @POST("/document/down")
    public <V, T> Result<T> download(
            @FieldMap Map<String, V> params);
	
	
	
	//客户附件详情
	@FormUrlEncoded
    @POST("/document/getList")
    public <V, T> void listDocuments(
            @FieldMap Map<String, V> params,
            Callback<Result<T>> callback);

	
	
	
	//客户附件详情
	@FormUrlEncoded
    @POST("/document/getList")
    public <V, T> Result<T> listDocuments(
            @FieldMap Map<String, V> params);

	
	//公海管理_新增
	@FormUrlEncoded
	@POST("/highSeas/savePool")
	public <V, T> Result<T> newHighSeasPool(
			@FieldMap Map<String, V> map);

	//公海管理_新增
	@FormUrlEncoded
	@POST("/highSeas/savePool")
	public <V, T> void newHighSeasPool(
			@FieldMap Map<String, V> map,
			Callback<Result<T>> callback);
	

	//公海管理_修改
	@FormUrlEncoded
	@POST("/highSeas/modifyPool")
	public <V, T> Result<T> upateHighSeasPool(
			@FieldMap Map<String, V> map);

	//公海管理_修改
	@FormUrlEncoded
	@POST("/highSeas/modifyPool")
	public <V, T> void upateHighSeasPool(
			@FieldMap Map<String, V> map,
			Callback<Result<T>> callback);
	

	//公海管理_删除
	@FormUrlEncoded
	@POST("/highSeas/deletePool")
	public <V, T> Result<T> deleteHighSeasPool(
			@FieldMap Map<String, V> map);

	//公海管理_删除
	@FormUrlEncoded
	@POST("/highSeas/deletePool")
	public <V, T> void deleteHighSeasPool(
			@FieldMap Map<String, V> map,
			Callback<Result<T>> callback);
	
	
	
	
	//客户搜索筛选框 ，条件选项
	@FormUrlEncoded
    @POST("/common/loadCboValue")
    public <V, T> void loadCboValue(
    		@FieldMap Map<String, V> params, Callback<Result<T>> callback);
	
	//客户搜索筛选框 ，条件选项
	@FormUrlEncoded
    @POST("/common/loadCboValue")
    public <V, T> Result<T> loadCboValue(
    		@FieldMap Map<String, V> params);
	
}
