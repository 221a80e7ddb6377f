/*
 * Wraps the market-activity remote calls in the instance returned by getInstance, whose getService
 * sets the inherited tips flag to true before each MarketActApiService lookup. Most methods pass
 * their String map or id straight to the service, so a null map arrives as null. getCreateActPage
 * instead folds its map and a method enum into one String through getEncapsulateData before
 * sending it. Every result is composed with applySchedulers.
 */
package com.elvania.crm.retrofit2.apiwrapper;

import com.elvania.crm.data.model.PageList;
import com.elvania.crm.data.model.customer.saas.CustomerBase;
import com.elvania.crm.data.model.trail.TrailInfo;
import com.elvania.crm.mvp.market.bean.ActivityInfo;
import com.elvania.crm.mvp.market.bean.BaseReqInfo;
import com.elvania.crm.mvp.market.bean.GenerateQRInfo;
import com.elvania.crm.mvp.market.bean.IsApprovalInfo;
import com.elvania.crm.mvp.market.bean.MarketActListInfo;
import com.elvania.crm.mvp.market.bean.MarketActReqMethodEnum;
import com.elvania.crm.retrofit2.HttpRetrofitClient;
import com.elvania.crm.retrofit2.api.MarketActApiService;

import java.util.Map;

import rx.Observable;

public class MarketApiWrapper extends HttpRetrofitClient {

    private static MarketApiWrapper marketApiWrapper;

    /**
     * Checks the field, locks on the class, then checks again, so only the caller that still finds
     * null inside the lock creates the instance.
     */
    public static MarketApiWrapper getInstance() {
        if (marketApiWrapper == null) {

            synchronized (MarketApiWrapper.class) {

                if (marketApiWrapper == null) {

                    marketApiWrapper = new MarketApiWrapper();

                }

            }

        }

        return marketApiWrapper;
    }


    /**
     * desc:获取新增列表页
     */
    public Observable<Object> getCreateActPage(Map<String, String> requestParams, MarketActReqMethodEnum methodNameEnum) {
        // Sends one String built by getEncapsulateData rather than the raw map, so the service
        // receives the data and the method name packed together.
        return getService(MarketActApiService.class).createView(getEncapsulateData(requestParams, methodNameEnum))
                .compose(applySchedulers());
    }

    /**
     * desc:获取转化活动列表接口
     */
    public Observable<PageList<TrailInfo>> getTrailTransformList(Map<String, String> paramsMap) {
        return getService(MarketActApiService.class).getTrailTransformList(paramsMap)
                .compose(applySchedulers());
    }

    /**
     * desc:获取修改详情
     */
    public Observable<CustomerBase> getMarketModifyData(Long activityId) {
        // activityId is a boxed Long with no null check and is forwarded as given.
        return getService(MarketActApiService.class).getMarketModifyData(activityId)
                .compose(applySchedulers());
    }

    /**
     * desc:如果有审核权限则ItemMap就不为空，如果没有权限，则ItemMap就为空
     */
    public Observable<Boolean> getApproveRight(String approveUserId) {
        return getService(MarketActApiService.class).getApproveRight(approveUserId)
                .compose(applySchedulers());
    }

    /**
     * desc:获取签到列表
     */
    public Observable<MarketActListInfo.DataBean> getSignlist(Map<String, String> requestParams) {
        // Returns the DataBean nested in MarketActListInfo, not the outer object.
        return getService(MarketActApiService.class).getSignlist(requestParams).compose(applySchedulers());
    }

    /**
     * desc:进入签到界面
     */
    public Observable<Object> getSignEntry(Map<String, String> requestParams) {
        return getService(MarketActApiService.class).getSignEntry(requestParams).compose(applySchedulers());
    }

    /**
     * desc:点击签到
     */
    public Observable<Object> getSign(Map<String, String> requestParams) {
        return getService(MarketActApiService.class).getSign(requestParams).compose(applySchedulers());
    }

    /**
     * desc:付费作用
     */
    public Observable<Object> getSignPayment(Map<String, String> requestParams) {
        return getService(MarketActApiService.class).getSignPayment(requestParams).compose(applySchedulers());
    }

    /**
     * desc:获取邀请报名二维码
     */
    public Observable<GenerateQRInfo> getQrCode(Map<String, String> requestParams) {
        return getService(MarketActApiService.class).getQrCode(requestParams).compose(applySchedulers());
    }

    /**
     * desc:创建活动编辑录入
     */
    public Observable<ActivityInfo> saveMarketModify(Map<String, String> requestParams) {
        // saveMarketModify and saveMarketEdit take the same map type and both return ActivityInfo;
        // they differ only in the service method called.
        return getService(MarketActApiService.class).saveMarketModify(requestParams).compose(applySchedulers());
    }

    /**
     * desc:编辑活动保存
     */
    public Observable<ActivityInfo> saveMarketEdit(Map<String, String> requestParams) {
        return getService(MarketActApiService.class).saveMarketEdit(requestParams).compose(applySchedulers());
    }

    /**
     * desc:获取封装后的data
     */
    private String getEncapsulateData(Map<String, String> requestParams, MarketActReqMethodEnum methodNameEnum) {
        // Builds a new BaseReqInfo on each call, with the map as data and the enum's value as
        // method; the String sent is whatever BaseReqInfo.toString produces. A null enum throws
        // NullPointerException at getValue.
        BaseReqInfo baseReqInfo = new BaseReqInfo();
        baseReqInfo.setData(requestParams);
        baseReqInfo.setMethod(methodNameEnum.getValue());
        return baseReqInfo.toString();
    }

    /**
     * desc:检查有无提交审批流权限
     */
    public Observable<IsApprovalInfo> checkIsSubmitApproval(){
        // Takes no parameters, so the request carries only what the service method itself defines.
        return getService(MarketActApiService.class).checkIsSubmitApproval().compose(applySchedulers());
    }

    @Override
    public MarketActApiService getService(Class clz) {
        // Runs before each service lookup, so the shared tips flag is set to true each time a call
        // here fetches the service.
        super.setIsShowTips(true);
        return (MarketActApiService) super.getService(clz);
    }

}
