/*
 * Timeouts shared by the HTTP layer, each 120 * 1000 = 120000.
 */
package com.elvania.crm.retrofit2;

public class HttpConstant {
    public static final int HTTP_REQUEST_CONNECT_TIMEOUT = 120 * 1000;

    public static final int HTTP_REQUEST_READ_TIMEOUT = 120 * 1000;
}
