// Stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi): a request from WeChat to the app.
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {
    public String transaction;
}
