/*
 * Lets a screen pick a province, city and area, and holds shared intent keys and small conversion
 * helpers. getAreaInfo checks the local territory table through the DAO. When the table is empty
 * it fetches the territory list from the server, stores it, and then opens the city dialog;
 * otherwise it opens the dialog at once. The chosen province, city and area stay in instance
 * fields, so a later call on the same instance reopens the dialog at that choice. The static
 * helpers convert between dp and pixels and join employee ids or names with commas.
 */
package com.elvania.crm.mvp.market.utils;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.approval.Territories;
import com.elvania.crm.data.model.approval.TerritoriesList;
import com.elvania.crm.mvp.market.callback.AreaSelectListener;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.dao.approval.TerritoriesDaoImpl;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.customer.CustomerUtil;
import com.elvania.crm.widget.approval.CityDialog;
import com.elvania.saas.crm.R;

import java.sql.SQLException;
import java.util.List;

import retrofit.RetrofitError;

public class CommUtils {

    /**
     * Dialog for the current pick; a new one is made on each showSelectCity call and set back to
     * null once an area is chosen.
     */
    private CityDialog dialog = null;

    /**
     * Last chosen province; together with cityStr it decides whether the next dialog opens
     * preselected.
     */
    private String provinceStr;

    private String cityStr;

    private String areaStr;

    /**
     * Set by getAreaInfo and read in the request callback, so getAreaInfo must run before a load
     * can store territories.
     */
    private TerritoriesDaoImpl daoImpl;

    /**
     * Handle of the latest territory request, kept so a new load can cancel the one before it.
     */
    private RequestResult<TerritoriesList> territoriesListRequestResult;

    public final static String PAYMENT = "payment"; // 回款

    public final static String AMOUT = "amount"; // 金额

    /**
     * Intent extra keys shared across screens; MarketActDownloadQRActivity reads the activity id
     * with INTENT_PARAM_ACTIVITY_ID.
     */
    public final static String INTENT_PARAM_SIGN_TYPE = "intent_param_sign_type";

    public final static String INTENT_PARAM_ACTIVITY_ID = "intent_param_activity_id";

    public final static String INTENT_PARAM_NEED_PAY = "intent_param_need_pay";

    public final static String INTENT_PARAM_CHARGE_MODE = "intent_param_charge_mode";

    public final static String INTENT_PARAM_CHARGE_AMOUNT = "intent_param_charge_amount";

    public final static String INTENT_PARAM_SIGN_LIST_ITEM = "intent_param_sign_list_item";

    /**
     * 选择省市区，本地无地区数据时先从服务器加载
     *
     * @param activity
     * @param listener
     */
    public void getAreaInfo(FragmentActivity activity, AreaSelectListener listener) {
        // A SQLException while getting the DAO or checking for data is only printed, and neither
        // the request nor the dialog follows.
        try {
            // The cast throws ClassCastException if the helper returns another DAO type for
            // Territories.
            daoImpl = (TerritoriesDaoImpl) DBHelper.getInstance().getDao(Territories.class);
            if (!daoImpl.hasData()) {
                // getAreaInfo passes true, so the loading dialog is shown and the city dialog
                // opens after a successful load.
                loadTerritories(activity, true, listener);
            } else {
                showSelectCity(activity, listener);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void loadTerritories(final FragmentActivity activity, final boolean isShowDialog, final AreaSelectListener listener) {
        // An earlier request that is still held is cancelled and dropped before a new one starts.
        if (territoriesListRequestResult != null) {
            territoriesListRequestResult.cancle();
            territoriesListRequestResult = null;
        }
        if (isShowDialog) {
            Utils.showDialog(activity);
        }
        // The anonymous TypeToken subclass keeps the full generic type Result<TerritoriesList>,
        // which a class literal cannot express, so the response can be parsed into it.
        territoriesListRequestResult = HttpRequestProxy.getInstance().request(new TypeToken<Result<TerritoriesList>>() {
        }.getType(), R.string.action_get_territories, null, new SubRequestCallback<TerritoriesList>() {
            @Override
            public void success(TerritoriesList result) {
                // A null body or a null territory list is ignored, and only the loading dialog is
                // dismissed in that case.
                if (result != null && result.getTerritories() != null) {
                    // Territories are stored and the city dialog is opened only while the activity
                    // exists and is not finishing.
                    if (activity != null && !activity.isFinishing()) {
                        daoImpl.addTerritories(result.getTerritories());
                        Utils.dismissDialog();
                        if (isShowDialog) {
                            showSelectCity(activity, listener);
                        }
                    }
                } else {
                    Utils.dismissDialog();
                }
            }

            @Override
            public void responseError(int resultCode, String errorMessage) {
                // An error reply and a transport failure both only close the loading dialog;
                // nothing is stored and the listener is not called.
                Utils.dismissDialog();
            }

            @Override
            public void serverFailure(RetrofitError error) {
                Utils.dismissDialog();
            }
        }, true);
    }

    private void showSelectCity(FragmentActivity activity, final AreaSelectListener listener) {
        // Each call builds a new dialog and sets setNeedArea(true) before it listens for
        // onAreaSelected.
        dialog = CityDialog.newInstance();
        dialog.setNeedArea(true);
        dialog.setOnCitySelectListener(new CityDialog.OnCitySelected() {
            @Override
            public void onCitySelected(String province, String city, int provinceID) {
            }

            @Override
            public void onAreaSelected(String province, String city, String area) {
                // The choice is kept to preselect the next dialog, then passed to the listener
                // with the combined place string from CustomerUtil.getPlace.
                provinceStr = province;
                cityStr = city;
                areaStr = area;
                String place = CustomerUtil.getPlace(province, city, area);
                listener.area(place, province, city, area);
                dialog = null;
            }
        });

        // Preselection needs a non-empty province and city; the area may be empty and is passed as
        // stored.
        if (!TextUtils.isEmpty(provinceStr) && !TextUtils.isEmpty(cityStr)) { // 如果之前选择过
            dialog.show(activity, provinceStr, cityStr, areaStr);
        } else {
            dialog.show(activity);
        }
    }

    /**
     * Multiplies by display density and adds 0.5 before the int cast, which rounds non-negative
     * values to the nearest pixel: 3 dp at density 1.5 is 4.5 + 0.5 = 5.0, so 5 px.
     */
    public static int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Divides by density with the same +0.5 rounding: 25 px at density 2.0 is 12.5 + 0.5 = 13.0,
     * so 13 dp.
     */
    public static int px2dp(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * Joins each employee's user id with commas and puts none after the last: ids 3, 7 and 9 give
     * 3,7,9. An empty list gives an empty string, and the list and its elements must not be null.
     */
    public static String specialEmploeeTransform(List<Employee> emploeeList) {
        String returnString = "";
        for (int x = 0; x < emploeeList.size(); x++) {
            if (x == emploeeList.size() - 1) {
                returnString = returnString + emploeeList.get(x).getUserId();
            } else {
                returnString = returnString + emploeeList.get(x).getUserId() + ",";
            }
        }
        return returnString;
    }

    /**
     * Joins the same way as specialEmploeeTransform but uses usernames, so names A and B give A,B.
     */
    public static String specialEmploeeTransformForName(List<Employee> emploeeList) {
        String returnString = "";
        for (int x = 0; x < emploeeList.size(); x++) {
            if (x == emploeeList.size() - 1) {
                returnString = returnString + emploeeList.get(x).getUsername();
            } else {
                returnString = returnString + emploeeList.get(x).getUsername() + ",";
            }
        }
        return returnString;
    }
}
