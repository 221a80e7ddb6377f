// Stand-in for the NetEase IM SDK: the result codes the stand-in's calls answer with.
package com.netease.nimlib.sdk;

public class ResponseCode {
    public static final int RES_SUCCESS = 200;
    public static final int RES_NOT_LOGGED_IN = 401;
    public static final int RES_WRONG_TOKEN = 302;
    public static final int RES_NO_PERMISSION = 403;
    public static final int RES_NOT_FOUND = 404;
    public static final int RES_BAD_PARAMETER = 414;
    public static final int RES_EXCEPTION = 1000;
}
