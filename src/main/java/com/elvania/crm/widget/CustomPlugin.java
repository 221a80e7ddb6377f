/*
 * Cordova plugin that dispatches JavaScript calls by action name. It either closes the hosting
 * activity or opens a native list or analysis screen built from the first JSON object in args.
 * Some actions copy known keys from that object into Intent extras as strings and reply "success"
 * themselves. Others pass args, the activity and the callback to JsToJavaJump, which then owns the
 * reply. An unknown action gets error(0), and execute returns true in every case.
 */
package com.elvania.crm.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.elvania.crm.activity.contract.ContractListH5Activity;
import com.elvania.crm.activity.dynamic.DynamicBaseActivity;
import com.elvania.crm.activity.opportunity.OppoListH5Activity;
import com.elvania.crm.mvp.market.JsCall.JsToJavaJump;
import com.elvania.saas.crm.R;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomPlugin extends CordovaPlugin {
    private Logger logger = LoggerFactory.getLogger(CustomPlugin.class);

    private Activity activity;

    private JsToJavaJump jsToJavaJump = new JsToJavaJump();

    /**
     * The switch on a String needs Java 7. The annotation marks the method for API 21 in lint.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean execute(String action, final JSONArray args, CallbackContext callbackContext) throws JSONException {
        switch (action) {
        case "customPlugin":
            // overridePendingTransition is called right after finish so that the close uses the
            // left-to-right animations.
            cordova.getActivity().finish();
            cordova.getActivity().overridePendingTransition(R.anim.act_in_lefttoright, R.anim.act_out_lefttoright);
            callbackContext.success("success");
            break;
        case "countAnalysis":
            // A null args skips the screen but still replies "success". getJSONObject(0) throws
            // JSONException on an empty array or a non-object first element, and that exception
            // leaves execute before any reply.
            if (args != null) {
                JSONObject jsonObject = args.getJSONObject(0);
                Intent intent = new Intent(cordova.getActivity(), DynamicBaseActivity.class);
                intent.putExtra("toolbarVisible", true);
                // Fixed type code sent to DynamicBaseActivity for this screen.
                intent.putExtra("mDynamicType", 24);

                // Only keys present in the JSON are copied. Each value is turned into a String
                // with toString, so numbers and arrays arrive as their JSON text.
                if (jsonObject.has("topBarName")) {
                    intent.putExtra("topBarName", jsonObject.get("topBarName").toString());
                }
                if (jsonObject.has("staticsStyle")) {
                    intent.putExtra("staticsStyle", jsonObject.get("staticsStyle").toString());
                }
                if (jsonObject.has("depIds")) {
                    intent.putExtra("depIds", jsonObject.get("depIds").toString());
                }
                if (jsonObject.has("deptId")) {
                    intent.putExtra("deptId", jsonObject.get("deptId").toString());
                }
                if (jsonObject.has("departCode")) {
                    intent.putExtra("departCode", jsonObject.get("departCode").toString());
                }
                if (jsonObject.has("itemTypeIds")) {
                    intent.putExtra("itemTypeIds", jsonObject.get("itemTypeIds").toString());
                }
                if (jsonObject.has("createByIds")) {
                    intent.putExtra("createByIds", jsonObject.get("createByIds").toString());
                }
                if (jsonObject.has("dateStatus")) {
                    intent.putExtra("dateStatus", jsonObject.get("dateStatus").toString());
                }
                if (jsonObject.has("modules")) {
                    intent.putExtra("modules", jsonObject.get("modules").toString());
                }
                if (jsonObject.has("startDate")) {
                    intent.putExtra("startDate", jsonObject.get("startDate").toString());
                }
                if (jsonObject.has("endDate")) {
                    intent.putExtra("endDate", jsonObject.get("endDate").toString());
                }
                cordova.getActivity().startActivity(intent);
            }
            callbackContext.success("success");
            break;
        case "salesAnalysis":
            // Same copying pattern as countAnalysis, with the sales filter keys, opening
            // OppoListH5Activity.
            if (args != null) {
                JSONObject jsonObject = args.getJSONObject(0);
                Intent intent = new Intent(cordova.getActivity(), OppoListH5Activity.class);
                if (jsonObject.has("topBarName")) {
                    intent.putExtra("topBarName", jsonObject.get("topBarName").toString());
                }
                if (jsonObject.has("city")) {
                    intent.putExtra("city", jsonObject.get("city").toString());
                }
                if (jsonObject.has("contractStatus")) {
                    intent.putExtra("contractStatus", jsonObject.get("contractStatus").toString());
                }
                if (jsonObject.has("cooperationStatus")) {
                    intent.putExtra("cooperationStatus", jsonObject.get("cooperationStatus").toString());
                }
                if (jsonObject.has("createByIds")) {
                    intent.putExtra("createByIds", jsonObject.get("createByIds").toString());
                }
                if (jsonObject.has("depIds")) {
                    intent.putExtra("depIds", jsonObject.get("depIds").toString());
                }
                if (jsonObject.has("filterTime")) {
                    intent.putExtra("filterTime", jsonObject.get("filterTime").toString());
                }
                if (jsonObject.has("performanceStyle")) {
                    intent.putExtra("performanceStyle", jsonObject.get("performanceStyle").toString());
                }
                if (jsonObject.has("products")) {
                    intent.putExtra("products", jsonObject.get("products").toString());
                }
                if (jsonObject.has("startDate")) {
                    intent.putExtra("startDate", jsonObject.get("startDate").toString());
                }
                if (jsonObject.has("endDate")) {
                    intent.putExtra("endDate", jsonObject.get("endDate").toString());
                }
                cordova.getActivity().startActivity(intent);
            }
            callbackContext.success("success");
            break;
        // For the JsToJavaJump actions no reply is sent here. When args is null the JavaScript
        // callback never fires.
        case "actTrailAnalysis":
            if (args != null) {
                jsToJavaJump.handleTrailAnalysis(args, cordova.getActivity(), callbackContext);
            }
            break;
        case "actCustomerAnalysis":
            if (args != null) {
                jsToJavaJump.handleActCustomerAnalysis(args, cordova.getActivity(), callbackContext);
            }
            break;
        case "actApplyAnalysis":
            if (args != null) {
                jsToJavaJump.handleActCustomerTrailSignAnalysis(args, cordova.getActivity(), callbackContext);
            }
            break;
        case "actContractAnalysis":
            if (args != null) {
                jsToJavaJump.handleActContractAnalysis(args, cordova.getActivity(), callbackContext);
            }
            break;
        case "actOppoAnalysis":
            if (args != null) {
                jsToJavaJump.handleActOppoAnalysis(args, cordova.getActivity(), callbackContext);
            }
            break;
        // Three actions share one screen. The action name is put into the Intent (see "action"
        // below) so ContractListH5Activity can tell them apart.
        case "contractAmountAnalysis":
        case "backSectionAnalysis":
        case "billingAnalysis":
            if (args != null) {
                JSONObject jsonObject = args.getJSONObject(0);
                Intent intent = new Intent(cordova.getActivity(), ContractListH5Activity.class);
                if (jsonObject.has("topBarName")) {
                    intent.putExtra("topBarName", jsonObject.get("topBarName").toString());
                }
                if (jsonObject.has("city")) {
                    intent.putExtra("city", jsonObject.get("city").toString());
                }
                if (jsonObject.has("contractStatus")) {
                    intent.putExtra("contractStatus", jsonObject.get("contractStatus").toString());
                }
                if (jsonObject.has("cooperationStatus")) {
                    intent.putExtra("cooperationStatus", jsonObject.get("cooperationStatus").toString());
                }
                if (jsonObject.has("createByIds")) {
                    intent.putExtra("createByIds", jsonObject.get("createByIds").toString());
                }
                if (jsonObject.has("depIds")) {
                    intent.putExtra("depIds", jsonObject.get("depIds").toString());
                }
                if (jsonObject.has("filterTime")) {
                    intent.putExtra("filterTime", jsonObject.get("filterTime").toString());
                }
                if (jsonObject.has("performanceStyle")) {
                    intent.putExtra("performanceStyle", jsonObject.get("performanceStyle").toString());
                }
                if (jsonObject.has("products")) {
                    intent.putExtra("products", jsonObject.get("products").toString());
                }
                if (jsonObject.has("contractPaytype")) {
                    intent.putExtra("contractPaytype", jsonObject.get("contractPaytype").toString());
                }
                if (jsonObject.has("startDate")) {
                    intent.putExtra("startDate", jsonObject.get("startDate").toString());
                }
                if (jsonObject.has("endDate")) {
                    intent.putExtra("endDate", jsonObject.get("endDate").toString());
                }
                intent.putExtra("action", action);
                cordova.getActivity().startActivity(intent);
            }
            callbackContext.success("success");
            break;
        default:
            // execute still returns true after this, so Cordova treats the action as handled and
            // the caller receives only the error.
            callbackContext.error(0);
            break;
        }
        return true;
    }
}
