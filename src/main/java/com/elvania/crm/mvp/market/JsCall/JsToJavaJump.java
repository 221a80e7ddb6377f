/*
 * Turns page-jump requests from a Cordova web page into Android screen launches for the
 * market-activity analysis views. Each public handler reads the first JSON object of the arguments
 * and copies the shared fields through getActCommonParams. It then adds extras for its own screen,
 * starts the target activity and reports "success" to the JavaScript callback. Filter fields go
 * through encapsulateFilterData into a FilterReqParamsInfo list, which is passed as its toString()
 * text under "filters". Four handlers launch through marketActCommJumpParams, which adds a
 * bottom-in transition; handleTrailAnalysis starts its activity directly and has no transition.
 */
package com.elvania.crm.mvp.market.JsCall;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.elvania.crm.activity.contract.ContractListActivity;
import com.elvania.crm.activity.customer.CustomerListActivity;
import com.elvania.crm.activity.opportunity.OppoListActivity;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.mvp.market.view.activity.SignInH5Activity;
import com.elvania.crm.mvp.market.view.activity.TrailH5Activity;
import com.elvania.saas.crm.R;

import common.info.FilterReqParamsInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JS到Java 页面跳转
 */
public class JsToJavaJump {

    /**
     * 跳转到跟进分析
     */
    public void handleTrailAnalysis(JSONArray args, Activity activity, CallbackContext callbackContext) throws JSONException{
        Intent intent = new Intent(activity, TrailH5Activity.class);
        // Only the first array element is read. An empty array or a non-object element throws
        // JSONException, which propagates to the caller before any screen is started.
        JSONObject jsonObject = args.getJSONObject(0);
        getActCommonParams(intent, jsonObject);
        List<FilterReqParamsInfo> filterReqParamsInfoList = new ArrayList<>();
        // A key is used only if it is present and its string form is non-empty. A JSON null is
        // still accepted here, because its string form is "null".
        if(jsonObject.has("status") && !TextUtils.isEmpty(jsonObject.get("status").toString())){
            // Here status is tagged TEXT, while the sign-in handler tags the same key as COMBOBOX.
            FilterReqParamsInfo statusParams =  encapsulateFilterData(jsonObject, "status", Common.CustomItemType.TEXT.getValue());
            filterReqParamsInfoList.add(statusParams);
        }

        if(jsonObject.has("closeReason") && !TextUtils.isEmpty(jsonObject.get("closeReason").toString())){
            FilterReqParamsInfo closeReasonParams =  encapsulateFilterData(jsonObject, "closeReason", Common.CustomItemType.COMBOBOX.getValue());
            filterReqParamsInfoList.add(closeReasonParams);
        }

        if(jsonObject.has("district") && !TextUtils.isEmpty(jsonObject.get("district").toString())){
            FilterReqParamsInfo statusParams =  encapsulateFilterData(jsonObject, "district", Common.CustomItemType.LINKAGE.getValue());
            filterReqParamsInfoList.add(statusParams);
        }

        if(jsonObject.has("city") && !TextUtils.isEmpty(jsonObject.get("city").toString())){
            FilterReqParamsInfo statusParams =  encapsulateFilterData(jsonObject, "city", Common.CustomItemType.TEXT.getValue());
            filterReqParamsInfoList.add(statusParams);
        }

        // Owner ids travel as their own extra, not as an entry in the filters list.
        if(jsonObject.has("queryOwnerIds") && !TextUtils.isEmpty(jsonObject.get("queryOwnerIds").toString())){
            intent.putExtra("queryOwnerIds", jsonObject.get("queryOwnerIds").toString());
        }

        if(jsonObject.has("source") && !TextUtils.isEmpty(jsonObject.get("source").toString())){
            FilterReqParamsInfo queryOwnerIdsParmas =  encapsulateFilterData(jsonObject, "source", Common.CustomItemType.COMBOBOX.getValue());
            filterReqParamsInfoList.add(queryOwnerIdsParmas);
        }

        // The extra is set even when no filter matched, so the target then receives an empty
        // list's text, "[]".
        intent.putExtra("filters", filterReqParamsInfoList.toString());

        activity.startActivity(intent);
        callbackContext.success("success");
    }

    /**
     * Builds one filter entry in which the JSON key doubles as the filter name. The value is the
     * JSON value's string form, so an array such as ["a","b"] arrives as that JSON text.
     */
    private FilterReqParamsInfo encapsulateFilterData(JSONObject jsonObject, String filter, String filterType) throws JSONException{
        FilterReqParamsInfo filterReqParamsInfo = new FilterReqParamsInfo();
        filterReqParamsInfo.setFilter(filter);
        filterReqParamsInfo.setType(filterType);
        filterReqParamsInfo.setValues(jsonObject.get(filter).toString());
        return filterReqParamsInfo;
    }

    /**
     * 跳转到市场活动->客户分析
     */
    public void handleActCustomerAnalysis(JSONArray args,Activity activity, CallbackContext callbackContext)
            throws JSONException {
        Intent intent = new Intent(activity, CustomerListActivity.class);
        JSONObject jsonObject = args.getJSONObject(0);
        getActCommonParams(intent, jsonObject);
        // Only one reqParamsKey/reqParamsValue pair can be carried, so each later match overwrites
        // the earlier ones. If both transferedFromLeads and transferedIntoOpps are present,
        // transferedIntoOpps wins. transferedFromLeads always sends "true", whatever its JSON
        // value is.
        if (jsonObject.has("transferedFromLeads")) {
            intent.putExtra("reqParamsKey","transferedFromLeads");
            intent.putExtra("reqParamsValue", "true");
        }

        if (jsonObject.has("customerExistsBefore")) {
            intent.putExtra("reqParamsKey", "customerExistsBefore");
            intent.putExtra("reqParamsValue", jsonObject.get("customerExistsBefore").toString());
        }

        if (jsonObject.has("transferedIntoContracts")) {
            intent.putExtra("reqParamsKey", "transferedIntoContracts");
            intent.putExtra("reqParamsValue", jsonObject.get("transferedIntoContracts").toString());
        }

        if (jsonObject.has("transferedIntoOpps")) {
            intent.putExtra("reqParamsKey", "transferedIntoOpps");
            intent.putExtra("reqParamsValue", jsonObject.get("transferedIntoOpps").toString());
        }

        List<FilterReqParamsInfo> filterReqParamsInfoList = new ArrayList<FilterReqParamsInfo>();

        if(jsonObject.has("district") && !TextUtils.isEmpty(jsonObject.get("district").toString())){
            FilterReqParamsInfo statusParams =  encapsulateFilterData(jsonObject, "district", Common.CustomItemType.LINKAGE.getValue());
            filterReqParamsInfoList.add(statusParams);
        }

        if(jsonObject.has("city") && !TextUtils.isEmpty(jsonObject.get("city").toString())){
            FilterReqParamsInfo statusParams =  encapsulateFilterData(jsonObject, "city", Common.CustomItemType.TEXT.getValue());
            filterReqParamsInfoList.add(statusParams);
        }

        if(jsonObject.has("queryOwnerIds") && !TextUtils.isEmpty(jsonObject.get("queryOwnerIds").toString())){
            intent.putExtra("queryOwnerIds", jsonObject.get("queryOwnerIds").toString());
        }

        if(jsonObject.has("source") && !TextUtils.isEmpty(jsonObject.get("source").toString())){
            FilterReqParamsInfo queryOwnerIdsParmas =  encapsulateFilterData(jsonObject, "source", Common.CustomItemType.COMBOBOX.getValue());
            filterReqParamsInfoList.add(queryOwnerIdsParmas);
        }

        // Unlike the other handlers, this one leaves out the filters extra when the list is empty.
        if(filterReqParamsInfoList.size() > 0) {
            intent.putExtra("filters", filterReqParamsInfoList.toString());
        }
        marketActCommJumpParams(activity, callbackContext, intent);
    }

    /**
     * 市场活动->跟进签到分析页
     */
    public void handleActCustomerTrailSignAnalysis(JSONArray args,Activity activity, CallbackContext callbackContext) throws JSONException {
        Intent intent     = new Intent(activity, SignInH5Activity.class);
        JSONObject jsonObject = args.getJSONObject(0);
        getActCommonParams(intent, jsonObject);
        List<FilterReqParamsInfo> filterReqParamsInfoList = new ArrayList<FilterReqParamsInfo>();
        if(jsonObject.has("status") && !TextUtils.isEmpty(jsonObject.get("status").toString())){
            FilterReqParamsInfo statusParams =  encapsulateFilterData(jsonObject, "status", Common.CustomItemType.COMBOBOX.getValue());
            filterReqParamsInfoList.add(statusParams);
        }

        if(jsonObject.has("source") && !TextUtils.isEmpty(jsonObject.get("source").toString())){
            FilterReqParamsInfo queryOwnerIdsParmas =  encapsulateFilterData(jsonObject, "source", Common.CustomItemType.COMBOBOX.getValue());
            filterReqParamsInfoList.add(queryOwnerIdsParmas);
        }

        intent.putExtra("filters", filterReqParamsInfoList.toString());
        marketActCommJumpParams(activity, callbackContext, intent);
    }

    /**
     * 从市场活动分析跳转到合同列表页
     */
    public void handleActContractAnalysis(JSONArray args,Activity activity, CallbackContext callbackContext)
            throws JSONException {
        Intent intent = new Intent(activity, ContractListActivity.class);
        JSONObject jsonObject = args.getJSONObject(0);
        getActCommonParams(intent, jsonObject);

        // The same single-pair rule applies: unpaidOnly overrides paymentOnly, which overrides
        // transferedFromOpps.
        if(jsonObject.has("transferedFromOpps")){
            intent.putExtra("reqParamsKey","transferedFromOpps");
            intent.putExtra("reqParamsValue",jsonObject.get("transferedFromOpps").toString());

        }
        if(jsonObject.has("paymentOnly")){
            intent.putExtra("reqParamsKey","paymentOnly");
            intent.putExtra("reqParamsValue",jsonObject.get("paymentOnly").toString());

        }
        if(jsonObject.has("unpaidOnly")){
            intent.putExtra("reqParamsKey","unpaidOnly");
            intent.putExtra("reqParamsValue",jsonObject.get("unpaidOnly").toString());

        }

        marketActCommJumpParams(activity, callbackContext, intent);
    }

    /**
     * 从市场活动分析跳转到机会列表页
     */
    public void handleActOppoAnalysis(JSONArray args,Activity activity, CallbackContext callbackContext) throws JSONException{
        // The opportunity list receives only the common parameters.
        Intent intent = new Intent(activity, OppoListActivity.class);
        JSONObject jsonObject = args.getJSONObject(0);
        getActCommonParams(intent, jsonObject);
        marketActCommJumpParams(activity, callbackContext, intent);
    }

    /**
     * 市场活动页面跳转的公共设置
     */
    private void marketActCommJumpParams(Activity activity, CallbackContext callbackContext, Intent intent){
        // overridePendingTransition must follow startActivity to apply to this launch. An exit
        // animation of 0 leaves the current screen without one. The JavaScript side is told
        // "success" as soon as the launch is requested, not when the new screen closes.
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_bottom_in_emp, 0);
        callbackContext.success("success");
    }

    /**
     * 读取市场活动的公共部分参数
     */
    private void getActCommonParams(Intent intent, JSONObject jsonObject) throws JSONException{
        if(jsonObject.has("topBarName")){
            intent.putExtra("topBarName", jsonObject.get("topBarName").toString());
        }

        if(jsonObject.has("activityId")){
            // The id is parsed from the value's string form, so 12 becomes "12" and then 12L. A
            // fractional or non-numeric value throws NumberFormatException rather than
            // JSONException.
            intent.putExtra("activityId", Long.parseLong(jsonObject.get("activityId").toString()));
        }

        // Both origin flags are set on every launch, whatever the input contains.
        intent.putExtra("is_from_market", true);
        intent.putExtra("isFromAnalysis", true);
    }



}
