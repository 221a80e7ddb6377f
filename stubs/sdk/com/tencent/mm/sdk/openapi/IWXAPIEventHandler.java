// Stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi): receives what WeChat hands the
// app.
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {
    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
