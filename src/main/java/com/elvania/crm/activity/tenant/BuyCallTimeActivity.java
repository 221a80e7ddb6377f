/*
 * Lets a tenant buy domestic call time in blocks of ten thousand minutes. Each edit of the amount
 * field turns the entered count into minutes, builds an order JSON from the stored tenant, and
 * asks the server for a price, which is shown with two decimals. Pressing pay checks the minute
 * total against fixed bounds, requests a trade number for the same order JSON, and opens the
 * payment screen with it. A successful payment result is passed back to this screen's caller and
 * the screen closes. The minute field is shared state that both requests read, so it must be set
 * before the order JSON is built.
 */
package com.elvania.crm.activity.tenant;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
 * 购买国内通话时间
 * 
 */
public class BuyCallTimeActivity extends CommonActivity implements View.OnClickListener
{
    /**
     * Item name and detail copied into the TradeInfo handed to the payment screen.
     */
    public static String GOOD_NAME = "国内通话时间";
    public static String GOOD_DETAIL = "示例云商务电话国内通话时间";

    private EditText et;
    private TextView tvPrice;
    private Button payButton;
    /**
     * Last quoted amount, rounded to two decimals; the amount handed to payment comes from the
     * trade-number response instead.
     */
    private double price;
    /**
     * Total minutes in the order, set as the entered count times 10000; its starting value equals
     * one block, so the pay checks pass even before any edit.
     */
    private long minute = 10000;
    /**
     * Two-decimal formatter, created lazily and reused for every later quote.
     */
    DecimalFormat format;

    /**
     * Handles to the latest trade-number and price requests, kept so they can be cancelled when
     * replaced or when the screen is destroyed.
     */
    private RequestResult<TradeNoResult> tradeNoRequestResult;
    private RequestResult<CallPrice> getOdrderPriceRequestResult;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        getTopbarTitle().setText(R.string.buy);
        // setListener's watcher already exists, so seeding the field with "1" asks for a quote, and
        // the explicit calculatePrice(1) below asks again, cancelling the first.
        et.setText("1");
        et.setSelection(et.getText().toString().length());
        calculatePrice(1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the one goToPayActivity uses, so only a finished payment with
        // RESULT_OK forwards PayActivity's returned intent to this screen's caller and closes the
        // purchase screen.
        if (resultCode == RESULT_OK && requestCode == 0)
        {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    protected void findView()
    {
        super.findView();
        et = (EditText) findViewById(im.quar.autolayout.R.id.time);
        tvPrice = (TextView) findViewById(R.id.price);
        payButton = (Button) findViewById(R.id.btn_pay);
    }

    @Override
    protected void onTvLeftClick()
    {
        finish();
    }

    @Override
    protected void setListener()
    {
        super.setListener();
        payButton.setOnClickListener(this);

        et.addTextChangedListener(new TextWatcher()
           {

               @Override
               public void onTextChanged(CharSequence s, int start, int before, int count)
               {

               }

               @Override
               public void beforeTextChanged(CharSequence s, int start, int count, int after)
               {

               }

               @Override
               public void afterTextChanged(Editable s)
               {
                   // Runs after every change to the amount field: the text is parsed with
                   // Utils.parseLong and a new quote is requested, e.g. typing "5" asks for 50000
                   // minutes.
                   long minute = Utils.parseLong(s.toString());
                   calculatePrice(minute);
               }
           });
    }

    /**
     * 计算价格
     * 
     * @param minute
     *            分钟（万）
     */
    private void calculatePrice(long minute)
    {
        // Converts blocks to minutes before getTradeInfo reads the field, e.g. 3 becomes 30000;
        // the order JSON would carry the old total if these two steps were swapped.
        this.minute = minute*10000;
        String orderVOJson = getTradeInfo();
        // Only the newest quote request is kept: the previous one gets cancle() and its handle is
        // cleared before a new one is issued.
        if (getOdrderPriceRequestResult != null)
        {
            getOdrderPriceRequestResult.cancle();
            getOdrderPriceRequestResult = null;
        }
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("orderVOJson", orderVOJson);
        getOdrderPriceRequestResult = HttpRequestProxy.getInstance().request(CallPrice.class, R.string.action_trade_get_order_price, paramsMap,
                new SubRequestCallback<CallPrice>()
                {

                    @Override
                    public void success(CallPrice result)
                    {
                        try
                        {
                            // The server returns the price as a string; a null or non-numeric
                            // value throws, is caught and logged below, and leaves the label
                            // showing the previous quote.
                            price = Double.valueOf(result.getPrice());

                            if (format == null)
                            {
                                format = new DecimalFormat("0.00");
                            }
                            // Formatting and then re-parsing keeps the field equal to what is
                            // displayed, e.g. "12" becomes "12.00" and the label reads 12.00元.
                            String strPrice = format.format(price);
                            price = Utils.parseDouble(strPrice);
                            tvPrice.setText(strPrice + "元");
                        } catch (Exception e)
                        {
                            logger.error(Utils.getStackTrace(e));
                        }
                    }

                    // Errors and failures are ignored, so the label keeps the quote it last
                    // showed.
                    @Override
                    public void responseError(int resultCode, String errorMessage)
                    {

                    }

                    @Override
                    public void serverFailure(RetrofitError error)
                    {

                    }
                }, true);
        if (format == null)
        {
            format = new DecimalFormat("0.00");
        }
    }

    @Override
    protected int getLayoutResID()
    {
        return R.layout.activity_buy_calltime;
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.btn_pay:
                // Only orders from 10000 to 500000 minutes, i.e. entries 1 to 50, go on to
                // createTrade; an entry of 0 or 51 shows a tip and stops here.
                if(minute<10000){
                    showToast(R.string.calltime_tips_less_10000);
                    break;
                }
                if(minute>500000){
                    showToast(R.string.calltime_tips_more_500000);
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
    private void createTrade()
    {
        // The progress dialog is shown first, and each callback of the trade request dismisses it.
        showDialog();
        String orderVOJson = getTradeInfo();

        // A null JSON means no tenant is stored, and no trade request is made.
        if (orderVOJson != null)
        {
            if (tradeNoRequestResult != null)
            {
                tradeNoRequestResult.cancle();
            }

            Map<String, String> paramsMap = new HashMap<String, String>();
            paramsMap.put("orderVOJson", orderVOJson);

            // A generic type such as Result<TradeNoResult> can't be written as a class literal, so
            // it is captured with a TypeToken; the quote request passes CallPrice.class directly.
            Type type = new TypeToken<Result<TradeNoResult>>()
            {
            }.getType();

            tradeNoRequestResult = HttpRequestProxy.getInstance().request(type, R.string.action_trade_no, paramsMap, new SubRequestCallback<TradeNoResult>()
            {

                @Override
                public void success(TradeNoResult result)
                {
                    dismissDialog();

                    if (result != null)
                    {
                        // The order number and the payable amount both come from this response.
                        goToPayActivity(result.getOrderNo(), result.getPrice());
                    }
                }

                @Override
                public void responseError(int resultCode, String errorMessage)
                {
                    dismissDialog();
                }

                @Override
                public void serverFailure(RetrofitError error)
                {
                    dismissDialog();
                }
            }, true);
        }
    }

    /**
     * 获取交易信息
     * 
     */
    private String getTradeInfo()
    {
        // Returns null when DataUtils has no tenant; otherwise Gson serializes an order holding
        // one item built from the current minute total and the tenant's dbid, together with the
        // tenant's company id and the current user id.
        Tenant tenant = DataUtils.getTenant();
        String orderVOJson = null;

        if (tenant == null)
        {
            return null;
        }
        TradeInfoDetail tradeInfoDetail = new TradeInfoDetail(Long.valueOf(minute), "upgrade", "CALL_DURATION", 0, tenant.getDbid());
        List<TradeInfoDetail> orderItemList = new ArrayList<TradeInfoDetail>();
        orderItemList.add(tradeInfoDetail);
        CreateTradeInfo tradeInfo = new CreateTradeInfo(tenant.getCompanyId(), 2001l, DataUtils.getUserId(), 2, orderItemList);
        Gson gson = new Gson();
        orderVOJson = gson.toJson(tradeInfo);
        logger.info("CreateTradeInfo -> " + orderVOJson);
        return orderVOJson;
    }

    private void goToPayActivity(String orderNo, String price)
    {
        TradeInfo tradeInfo = new TradeInfo();
        tradeInfo.setPrice(price);
        tradeInfo.setTradeName(GOOD_NAME);
        tradeInfo.setTradeDetail(GOOD_DETAIL);
        tradeInfo.setTradeNo(orderNo);
        Intent intent = new Intent(this, PayActivity.class);
        intent.putExtra("data", tradeInfo);
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Cancels whichever requests are still held when the screen goes away and clears their
        // handles.
        if (tradeNoRequestResult != null)
        {
            tradeNoRequestResult.cancle();
            tradeNoRequestResult = null;
        }
        if (getOdrderPriceRequestResult != null)
        {
            getOdrderPriceRequestResult.cancle();
            getOdrderPriceRequestResult = null;
        }
    }
}
