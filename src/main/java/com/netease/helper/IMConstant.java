/*
 * Shared constants for the IM layer: intent action strings, numeric codes for kinds of system
 * alerts, and limits used when displaying messages.
 */
package com.netease.helper;

public class IMConstant {

    /**
     * Action strings are prefixed with the application package name so they stay distinct from
     * other apps' actions.
     */
    public static final String ACTION_REFRESH_MAIN_LIST = "com.elvania.crm.IM_ACTION_REFRESH_MAIN_LIST";

    public static final String ACTION_MESSAGE_LOCAL_DELETED = "com.elvania.crm.IM_ACTION_MESSAGE_LOCAL_DELETED";

    /**
     * 系统提醒
     */
    public static final int STATUS_SYSTEM_ALERT_EMAIL = 70000;
    /**
     * Alert codes run consecutively from 70000 to 70013; the MMKT code jumps to 70022.
     */
    public static final int STATUS_SYSTEM_ALERT_ALTER = 70001;
    public static final int STATUS_SYSTEM_ALERT_SCEDULE = 70002;
    public static final int STATUS_SYSTEM_ALERT_APPROVAL = 70003;
    public static final int STATUS_SYSTEM_ALERT_WORK_REPORT = 70004;
    public static final int STATUS_SYSTEM_ALERT_CUSTOMER_POOL = 70005;
    public static final int STATUS_SYSTEM_ALERT_CONTACT = 70006;
    public static final int STATUS_SYSTEM_ALERT_LEADS = 70007;
    public static final int STATUS_SYSTEM_ALERT_OPPORTUNITY = 70008;
    public static final int STATUS_SYSTEM_ALERT_CONTRACT = 70009;
    public static final int STATUS_SYSTEM_ALERT_FEEDBACK = 70010;
    public static final int STATUS_SYSTEM_ALERT_CALENDAR = 70011;
    public static final int STATUS_SYSTEM_ALERT_NEAR_CUSTOMER = 70012;
    public static final int STATUS_SYSTEM_ALERT_ANNOUNCEMENT = 70013;
    public static final int STATUS_SYSTEM_ALERT_MMKT = 70022;
    public static final int STATUS_USER_DETAIL = 7007;
    /**
     * One minute in milliseconds: 1000 * 60 = 60000.
     */
    public static final int MESSAGE_TIME_SPLITERS = 1000 * 60;
    public static final int MESSAGE_COUNT_MAX = 99;
}
