/*
 * Holds the constants that tune GSLB: a debug switch, the minimum gaps between IP loads (normal
 * and after a network change), retry and timeout limits for server requests, and a flag that
 * forces retries on GSLB IPs.
 */
package com.meizu.gslb.config;

/**
 * GSLB 内部用到的配置可以通过此类配置
 */
public class GslbConfigValue {
    public static final String GSLB_VERSION = "3.0.9"; // GSLB版本号
    private static final boolean DEBUG = true; // 输出更多日志的开关

    public static final int MIN_LOAD_IP_INTERVAL = 5 * 60 * 1000; // 每次加载IP间隔的最小时间, 5*60*1000
    public static final int MIN_LOAD_IP_INTERVAL_NETWORK_CHANGE = 10 * 1000; // 网络变化后加载IP间隔的最小时间, 10*1000
    /**
     * This is 4320, not a millisecond count like the values above; it means three days only if
     * read as minutes.
     */
    public static final int LOAD_INTERVAL_NO_RULE = 3 * 24 * 60; // 3天

    public static final int MAX_SERVER_ERROR_RETRY_COUNT = 2; // 服务器返回出错,最多尝试次数
    public static final int TRANSFORM_REQUEST_TIMEOUT = 8 * 1000; // 转换请求的超时时间
    public static final int REQUEST_TIMEOUT_FOR_USAGE = 20*1000; //汇报使用情况最多连接超时时间

    public static final boolean FORCE_GSLB_RETRY = true; // 强制开启允许重试使用GSLB ip
}
