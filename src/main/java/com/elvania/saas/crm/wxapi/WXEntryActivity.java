/*
 * Receives the result of a share sent through the WeChat SDK. On creation it builds an API handle
 * with the share app ID and passes the launching intent to it, which calls back onResp with the
 * outcome. The result code picks a toast message and closes the screen. Incoming requests are
 * ignored.
 */
package com.elvania.saas.crm.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.elvania.crm.util.ShareHelper;
import com.elvania.saas.crm.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    private final Logger logger = LoggerFactory.getLogger(WXEntryActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, ShareHelper.AppID.weixin.getValue(), false);
        // Parses the intent that started this activity and dispatches its contents to onReq or
        // onResp on this handler.
        api.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {

    }
    @Override
    public void onResp(BaseResp resp) {

        logger.error("resp.errCode:" + resp.errCode + ",resp.errStr:" + resp.errStr, Integer.valueOf(1));
        // Only success, user cancel and auth denied show a toast and finish the activity; any
        // other code leaves the activity open with no message.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                Toast.makeText(getApplicationContext(), R.string.share_result_ok, Toast.LENGTH_SHORT).show();
                logger.error("ERR_OK");
                this.finish();
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                Toast.makeText(getApplicationContext(), R.string.share_result_cancel, Toast.LENGTH_SHORT).show();
                logger.error("ERR_USER_CANCEL");
                this.finish();
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                Toast.makeText(getApplicationContext(), R.string.share_result_fail, Toast.LENGTH_SHORT).show();
                logger.error("ERR_AUTH_DENIED");
                this.finish();
                break;
        }
    }
}
