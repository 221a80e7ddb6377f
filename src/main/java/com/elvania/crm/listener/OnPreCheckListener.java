/*
 * Callback that reports a pass or fail result for one pre-check, identified by one of the five
 * type constants below.
 */
package com.elvania.crm.listener;

public interface OnPreCheckListener {
    public static final int PRE_CHECK_VERSION = 0;
    public static final int PRE_CHECK_PRO_USER = 1;
    public static final int PRE_CHECK_SPEECH_TIPS = 2;
    public static final int PRE_CHECK_SYNC_DEVICE_DATA = 3;
    public static final int PRE_CHECK_CLIPBOARD = 4;

    public void onChecked(int checkType, boolean result);
}
