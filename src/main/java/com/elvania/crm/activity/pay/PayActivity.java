/*
 * Shows a single-choice list of payment modes for the order in tradeInfo. When the pay button is
 * tapped, it signs an Alipay order string and hands it to PayTask on a worker thread. The SDK's
 * result string comes back through mHandler on the main thread, which shows a success, pending or
 * failure dialog. A pending result, and either reply the user gives to it, leads to a server query
 * of the order's status by trade number. tradeInfo and checkedPosition survive recreation through
 * the saved-state bundle. onDestroy sets mDestroyed, clears queued messages and cancels any status
 * request so late results reach no finished screen.
 */
package com.elvania.crm.activity.pay;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.alipay.sdk.app.PayTask;
import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.activity.customer.CustomerListActivity;
import com.elvania.crm.data.constant.AlipayConfig;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.saas.crm.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;

public class PayActivity extends CommonActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    Logger logger = LoggerFactory.getLogger(CustomerListActivity.class);

    /**
     * 支付
     */
    private static final int SDK_PAY_FLAG = 1;

    /**
     * 检查
     */
    private static final int SDK_CHECK_FLAG = 2;

    /**
     * The order being paid, read from the "data" extra or the saved bundle; alipay and
     * checkPayStatus read its fields without a null check, so it must be present.
     */
    private TradeInfo tradeInfo;

    private PaymentAdapter mAdapter;

    private List<PaymentMode> mList;

    private ListView listView;

    private Button btnSure;

    /**
     * Index of the chosen mode in mAdapter, or -1 when none is chosen; it starts at 0 because the
     * only entry, Alipay, is built already checked.
     */
    private int checkedPosition = 0;

    // 支付结果类
    private PayResult payResult;

    /**
     * Mode picked on the last pay tap, kept so the SDK_CHECK_FLAG branch can resume paying with
     * the same mode.
     */
    private PaymentMode mCurrentMode;

    /**
     * Handle on the in-flight status query, kept so that a newer query or onDestroy can cancel it.
     */
    private RequestResult<OrderStatus> payStatusRequestResult;

    /**
     * Set in onDestroy and read by the handler, so results from worker threads that finish after
     * the screen is gone are dropped.
     */
    private boolean mDestroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        getTopbarTitle().setText(R.string.pay);
        // A non-null bundle means the activity is being recreated, so the saved order and
        // selection are used instead of the launch Intent.
        if (savedInstanceState != null) {
            checkedPosition = savedInstanceState.getInt("checkedPosition");
            tradeInfo = (TradeInfo) savedInstanceState.getSerializable("data");
        } else {
            Intent i = getIntent();
            if (i != null) {
                tradeInfo = (TradeInfo) i.getSerializableExtra("data");
            }
        }

        initPayInfo();
    }

    /**
     * Rebuilds the mode list from scratch with Alipay as its only entry, created checked to match
     * the default checkedPosition of 0. It sets the adapter on listView, so findView must already
     * have bound that view.
     */
    private void initPayInfo() {
        mList = new ArrayList<>();

        // 支付宝支付
        mList.add(new PaymentMode(R.mipmap.alipay_logo, getResources().getString(R.string.alipay), Common.PaymentType.Alipay, true));

        mAdapter = new PaymentAdapter(this, mList);
        listView.setAdapter(mAdapter);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Uses the same keys that onCreate reads back.
        outState.putSerializable("data", tradeInfo);
        outState.putInt("checkedPosition", checkedPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void findView() {
        super.findView();
        listView = (ListView) findViewById(R.id.pay_list);
        btnSure = (Button) findViewById(R.id.btn_pay);
    }

    @Override
    protected void setListener() {
        super.setListener();
        btnSure.setOnClickListener(this);
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void onTvLeftClick() {
        finish();
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_pay;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_pay:  //页面上的支付按钮
                // -1 means the user unchecked every mode, so the tap does nothing; with the
                // default of 0, item 0 (Alipay) is paid.
                if (checkedPosition != -1) {
                    mCurrentMode = mAdapter.getItem(checkedPosition);
                    pay(mCurrentMode);
                }

                break;
            default:
                break;
        }
    }

    /**
     * Asks the server for the order's status by trade number and acts on the reply. "payed" shows
     * a toast, returns RESULT_OK with the TenantInfo under "data" and closes. "not_payed" shows
     * the failure dialog. Any other status only hides the progress dialog. Any earlier query is
     * cancelled first so only the latest reply is handled.
     */
    private void checkPayStatus() {
        showDialog();
        if (payStatusRequestResult != null) {
            payStatusRequestResult.cancle();
        }
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("orderNo", tradeInfo.getTradeNo());
        // The anonymous TypeToken keeps the full generic type Result<OrderStatus> so the response
        // can be parsed into an OrderStatus.
        payStatusRequestResult = HttpRequestProxy.getInstance().request(new TypeToken<Result<OrderStatus>>() {
        }.getType(), R.string.action_check_pay_status, paramsMap, new SubRequestCallback<OrderStatus>() {
            @Override
            public void success(OrderStatus orderStatus) {
                if (OrderStatus.STATUS_PAYED.equals(orderStatus.getOrderStatus())) {
                    showToast(getResources().getString(R.string.pay_tips_success));
                    Intent data = new Intent();
                    data.putExtra("data", orderStatus.getService());
                    setResult(RESULT_OK, data);
                    PayActivity.this.finish();
                } else if (OrderStatus.STATUS_NOT_PAYED.equals(orderStatus.getOrderStatus())) {
                    showFailureDialog(getString(R.string.pay_tips_failure_sure));
                }
                dismissDialog();
            }

            // Request errors only hide the progress dialog; the user stays on this screen and can
            // tap pay again.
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

    /**
     * Dispatches on the mode's type; any type other than Alipay does nothing.
     */
    private void pay(PaymentMode mode) {
        switch (mode.getType()) {
            case Alipay:
                alipay();
                break;
            default:
                break;
        }
    }

    /**
     * Created as a field while the activity is built on the main thread, so handleMessage runs
     * there and may touch views. Worker threads only send it messages.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages still delivered after onDestroy are ignored so that no dialog opens on a
            // finished activity.
            if (mDestroyed) {
                return;
            }
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // msg.obj is the raw result string returned by PayTask.pay; PayResult parses
                    // it into the status and success flag used below.
                    payResult = new PayResult((String) msg.obj);

                    /**
                     * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    String resultStatus = payResult.getResultStatus();
                    // 支付成功
                    if (TextUtils.equals(resultStatus, AlipayUtils.PAY_SUCCESS) && payResult.isSuccess()) {
                        // Success requires both the success status code and isSuccess; confirming
                        // the dialog returns RESULT_OK with no data.
                        showSuccessDialog();
                    } else if (TextUtils.equals(resultStatus, AlipayUtils.PAY_OPERATING)
                            || TextUtils.equals(resultStatus, AlipayUtils.CONNECTION_ERROR)) {
                        // 结果待确认，向服务端查询
                        showConfirmDialog();
                    } else {
                        // 支付失败
                        showFailureDialog(getString(R.string.pay_tips_failure_sure));
                    }

                    break;
                }

                // Reply from checkAlipay: true resumes paying with mCurrentMode, false shows the
                // no-account message.
                case SDK_CHECK_FLAG: {
                    dismissDialog();
                    // The worker boxes the boolean into msg.obj, and it is unboxed here.
                    boolean isExist = (boolean) msg.obj;
                    if (isExist) {
                        // 存在支付宝帐号
                        pay(mCurrentMode);
                    } else {
                        showFailureDialog(getResources().getString(R.string.pay_no_account));
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    private void alipay() {
        // Builds the unsigned order string from the trade's name, detail, price and number, then
        // signs it. If the signature is null the method returns without starting a payment.
        String orderInfo = AlipayUtils.getOrderInfo(tradeInfo.getTradeName(), tradeInfo.getTradeDetail(), tradeInfo.getPrice(), tradeInfo.getTradeNo());
        String sign = AlipayUtils.sign(orderInfo);
        if (null != sign) {
            try {
                // The signature is URL-encoded in the configured charset before being joined to
                // the order string.
                sign = URLEncoder.encode(sign, AlipayConfig.input_charset);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Declared final so the worker Runnable can capture it.
            final String payInfo = AlipayUtils.getWholePayInfo(orderInfo, sign);

            // PayTask.pay returns its result string only when the payment flow ends, so it runs on
            // its own thread and posts the string back as SDK_PAY_FLAG.
            Runnable payRunnable = new Runnable() {
                @Override
                public void run() {
                    PayTask alipay = new PayTask(PayActivity.this);
                    String result = alipay.pay(payInfo);

                    Message msg = new Message();
                    msg.what = SDK_PAY_FLAG;
                    msg.obj = result;
                    mHandler.sendMessage(msg);
                }
            };

            Thread payThread = new Thread(payRunnable);
            payThread.start();
        }
    }

    /**
     * Asks on a worker thread whether an Alipay account exists and posts the boolean as
     * SDK_CHECK_FLAG. The progress dialog shown here is dismissed in that branch of mHandler.
     */
    private void checkAlipay() {
        showDialog();
        Runnable checkRunnable = new Runnable() {
            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(PayActivity.this);
                // 调用查询接口，获取查询结果
                boolean isExist = alipay.checkAccountIfExist();
                logger.error("alipay Account（支付宝账号）:" + isExist);

                Message msg = new Message();
                msg.what = SDK_CHECK_FLAG;
                msg.obj = isExist;
                mHandler.sendMessage(msg);
            }
        };

        Thread checkThread = new Thread(checkRunnable);
        checkThread.start();
    }

    /**
     * Shown when the SDK reports the payment as still processing or hits a connection error. Both
     * buttons dismiss the dialog and query the server, so the server's status decides the outcome
     * whichever one the user taps. The dialog is not cancelable, so back cannot skip the query.
     */
    private void showConfirmDialog() {
        final ConfirmDialog confirmDialog = new ConfirmDialog(this);
        confirmDialog.setCenter(true);
        confirmDialog.setCancelable(false);
        confirmDialog.setmCancelText(getResources().getString(R.string.pay_tips_problem));
        confirmDialog.setmConfirmText(getResources().getString(R.string.pay_tips_success));
        confirmDialog.setMessageText(getString(R.string.pay_tips_title));
        confirmDialog.setmCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPayStatus();
                confirmDialog.dismiss();
            }
        });
        confirmDialog.setShowConfirm(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkPayStatus();
                confirmDialog.dismiss();
            }
        });

        confirmDialog.show();
    }

    /**
     * Passes null cancel text and is not cancelable, so the activity finishes only through the
     * confirm click, which returns RESULT_OK.
     */
    private void showSuccessDialog() {
        final ConfirmDialog confirmDialog = new ConfirmDialog(this);
        confirmDialog.setCenter(true);
        confirmDialog.setCancelable(false);
        confirmDialog.setmCancelText(null);
        confirmDialog.setMessageText(getString(R.string.pay_tips_success_sure));
        confirmDialog.setShowConfirm(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDialog.dismiss();
                setResult(RESULT_OK);
                PayActivity.this.finish();
            }
        });

        confirmDialog.show();
    }

    /**
     * Shows the given message with a single action that only dismisses the dialog, leaving the
     * user on this screen to try again.
     */
    private void showFailureDialog(String message) {
        final ConfirmDialog confirmDialog = new ConfirmDialog(this);
        confirmDialog.setCenter(true);
        confirmDialog.setCancelable(false);
        confirmDialog.setmCancelText(null);
        confirmDialog.setMessageText(message);
        confirmDialog.setShowConfirm(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDialog.dismiss();
            }
        });

        confirmDialog.show();
    }

    /**
     * Works as a single-choice list with toggling. Tapping the checked mode unchecks it, disables
     * pay and sets -1; tapping another mode checks only that one and enables pay. With the single
     * Alipay row at 0, the first tap unchecks it (checkedPosition -1) and the second checks it
     * again (checkedPosition 0).
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (null != mAdapter) {
            PaymentMode mode = mAdapter.getItem(position);
            if (mode.isChecked()) {
                mode.setIsChecked(false);
                btnSure.setEnabled(false);
                checkedPosition = -1;
            } else {
                btnSure.setEnabled(true);
                checkedPosition = position;

                for (int i = 0; i < mAdapter.getCount(); i++) {
                    if (i == position) {
                        mAdapter.getItem(i).setIsChecked(true);
                    } else {
                        mAdapter.getItem(i).setIsChecked(false);
                    }
                }
            }
            // Redraws the rows so the check icons follow the flags just changed.
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // removeCallbacksAndMessages clears only messages already queued, so mDestroyed is still
        // needed for any message a worker thread sends later. Cancelling the status request keeps
        // its callbacks from opening dialogs.
        mDestroyed = true;
        mHandler.removeCallbacksAndMessages(null);
        if (payStatusRequestResult != null) {
            payStatusRequestResult.cancle();
            payStatusRequestResult = null;
        }
    }
}
