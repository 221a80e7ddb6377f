/*
 * Lets a tenant renew call time by whole years. Each edit of the year field is parsed, capped at
 * three, converted to months and sent as an order JSON to get a price, which is shown with two
 * decimals. Pressing pay checks the month total against one to three years, requests a trade
 * number for the same JSON and opens the payment screen. The times field is shared state: it holds
 * the raw entry during parsing and the month count once calculatePrice runs, and getTradeInfo
 * reads it. A successful payment returns RESULT_OK to this screen's caller, together with the
 * intent that started this screen.
 */
package com.elvania.crm.activity.tenant;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.activity.pay.PayActivity;
import com.elvania.crm.activity.pay.TradeInfo;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.Tenant;
import com.elvania.crm.data.model.tenant.CallPrice;
import com.elvania.crm.data.model.tenant.CreateTradeInfo;
import com.elvania.crm.data.model.tenant.TradeInfoDetail;
import com.elvania.crm.data.model.tenant.TradeNoResult;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

/**
 * 续费通话时间
 * 
 */
public class RenewCallTimeActivity extends CommonActivity implements View.OnClickListener {
    public static final int PAY_SUCCESS_RESULT = 1001;
    public static String GOOD_NAME = "国内通话时间";
    public static String GOOD_DETAIL = "示例云商务电话国内通话时间";

    private EditText et;
    private TextView tvPrice;
    private Button payButton;
    private double price;
    /**
     * Holds the typed year count briefly inside the watcher, then months after calculatePrice;
     * e.g. typing 2 leaves 24.
     */
    private long times = 1;
    DecimalFormat format;

    private RequestResult<TradeNoResult> tradeNoRequestResult;
    private RequestResult<CallPrice> getOdrderPriceRequestResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        getTopbarTitle().setText(R.string.buy);
        et.setText("1");
        et.setSelection(et.getText().toString().length());
        calculatePrice(1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 0) {
            // The intent that launched this screen goes back to the caller, not the one
            // PayActivity returned.
            setResult(RESULT_OK, getIntent());
            finish();
        }
    }

    @Override
    protected void findView() {
        super.findView();
        et = (EditText) findViewById(im.quar.autolayout.R.id.time);
        tvPrice = (TextView) findViewById(R.id.price);
        payButton = (Button) findViewById(R.id.btn_pay);
    }

    @Override
    protected void onTvLeftClick() {
        finish();
    }

    @Override
    protected void setListener() {
        super.setListener();
        payButton.setOnClickListener(this);

        et.addTextChangedListener(new TextWatcher() {

            // Reacts on every edit: Integer.valueOf throws on empty or non-numeric text, which is
            // caught and printed, so no quote is requested for such text.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 计算价格

                try {
                    times = Integer.valueOf(s.toString());
                    // Above three years a tip is shown and the field is cleared; clearing fires
                    // this watcher again with empty text, which fails to parse and is caught.
                    if (times > 3) {
                        showToast(getString(R.string.calltime_tips_more_3));
                        et.setText("");
                    } else {
                        calculatePrice(times);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * 计算价格
     * 
     * @param year
     *            续费年数
     */
    private void calculatePrice(long year) {
        // Years become months before getTradeInfo reads the field, e.g. 3 becomes 36.
        this.times = (long) year * 12L;
        String orderVOJson = getTradeInfo();
        // Only the newest quote request is kept: the earlier one gets cancle() and its handle is
        // cleared first.
        if (getOdrderPriceRequestResult != null) {
            getOdrderPriceRequestResult.cancle();
            getOdrderPriceRequestResult = null;
        }
        // 拼装上传的参数
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("orderVOJson", orderVOJson);
        // The parameter map is logged as text before it is sent.
        String params = paramsMap.toString();
        Log.i(RenewCallTimeActivity.class.getSimpleName(), "---->需要上传的参数为：" + params);
        getOdrderPriceRequestResult = HttpRequestProxy.getInstance().request(
                CallPrice.class,
                R.string.action_trade_get_order_price,
                paramsMap,
                new SubRequestCallback<CallPrice>() {

                    @Override
                    public void success(CallPrice result) {
                        try {
                            // A null or non-numeric price string throws, is caught and logged, and
                            // leaves the label unchanged.
                            price = Double.valueOf(result.getPrice());

                            if (format == null) {
                                format = new DecimalFormat("0.00");
                            }
                            // Formatting and re-parsing keeps the field equal to the displayed
                            // text, e.g. "360" shows as 360.00元.
                            String strPrice = format.format(price);
                            price = Utils.parseDouble(strPrice);
                            tvPrice.setText(strPrice + "元");
                        } catch (Exception e) {
                            logger.error(Utils.getStackTrace(e));
                        }
                    }

                    // Errors and failures are ignored, so the last quote stays on screen.
                    @Override
                    public void responseError(int resultCode, String errorMessage) {

                    }

                    @Override
                    public void serverFailure(RetrofitError error) {

                    }
                }, true);
        if (format == null) {
            format = new DecimalFormat("0.00");
        }
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_renew_calltime;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_pay:
                // Integer division decides both checks: 0 months gives 0 and a tip, 36 gives 3 and
                // passes, so only 12 to 47 months reach createTrade.
                if (times / 12 < 1) {
                    showToast(R.string.calltime_tips_less_1_year);
                    break;
                }

                if (times / 12 > 3) {
                    showToast(R.string.calltime_tips_more_3);
                    break;
                }

                createTrade();
                break;
        }
    }

    /**
     * 生成交易号
     * 
     */
    private void createTrade() {
        // The dialog is shown first, and each trade callback dismisses it.
        showDialog();
        String orderVOJson = getTradeInfo();

        // A null JSON means no tenant is stored, and no trade request is made.
        if (orderVOJson != null) {
            if (tradeNoRequestResult != null) {
                tradeNoRequestResult.cancle();
            }

            Map<String, String> paramsMap = new HashMap<String, String>();
            paramsMap.put("orderVOJson", orderVOJson);

            // The generic response type Result<TradeNoResult> can't be a class literal, so it is
            // captured with a TypeToken.
            Type type = new TypeToken<Result<TradeNoResult>>() {
            }.getType();

            tradeNoRequestResult = HttpRequestProxy.getInstance().request(type, R.string.action_trade_no, paramsMap,
                    new SubRequestCallback<TradeNoResult>() {

                        @Override
                        public void success(TradeNoResult result) {
                            dismissDialog();

                            if (result != null) {
                                goToPayActivity(result.getOrderNo(), result.getPrice());
                            }
                        }

                        @Override
                        public void responseError(int resultCode, String errorMessage) {
                            dismissDialog();
                        }

                        @Override
                        public void serverFailure(RetrofitError error) {
                            dismissDialog();
                        }
                    }, true);
        }
    }

    /**
     * 获取交易信息
     * 
     */
    private String getTradeInfo() {
        // Returns null without a stored tenant; otherwise one item tagged "renew", carrying the
        // month count and the tenant's dbid, is wrapped in an order with the company and user ids
        // and serialized by Gson.
        Tenant tenant = DataUtils.getTenant();
        String orderVOJson = null;

        if (tenant == null) {
            return null;
        }
        TradeInfoDetail tradeInfoDetail = new TradeInfoDetail("renew", 0, tenant.getDbid(), Long.valueOf(times));
        List<TradeInfoDetail> orderItemList = new ArrayList<TradeInfoDetail>();
        orderItemList.add(tradeInfoDetail);
        CreateTradeInfo tradeInfo = new CreateTradeInfo(tenant.getCompanyId(), 2001L, DataUtils.getUserId(), 1, orderItemList);
        Gson gson = new Gson();
        orderVOJson = gson.toJson(tradeInfo);
        logger.info("CreateTradeInfo -> " + orderVOJson);
        return orderVOJson;
    }

    private void goToPayActivity(String orderNo, String price) {
        TradeInfo tradeInfo = new TradeInfo();
        tradeInfo.setPrice(price);
        tradeInfo.setTradeName(GOOD_NAME);
        tradeInfo.setTradeDetail(GOOD_DETAIL);
        tradeInfo.setTradeNo(orderNo);
        Intent intent = new Intent(this, PayActivity.class);
        intent.putExtra("data", tradeInfo);
        // Request code 0 is what onActivityResult matches before it reports success.
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any request still held when the screen is destroyed and clears its handle.
        if (tradeNoRequestResult != null) {
            tradeNoRequestResult.cancle();
            tradeNoRequestResult = null;
        }
        if (getOdrderPriceRequestResult != null) {
            getOdrderPriceRequestResult.cancle();
            getOdrderPriceRequestResult = null;
        }
    }
}
