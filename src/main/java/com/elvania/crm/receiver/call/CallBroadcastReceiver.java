/*
 * Shared keys for call-status broadcasts: the extra key, the intent action, and four status codes
 * numbered 0 to 3 for start, dialing, hang-up and failure.
 */
package com.elvania.crm.receiver.call;

import android.content.BroadcastReceiver;

public abstract class CallBroadcastReceiver extends BroadcastReceiver {
    public static final String CALL_STATUS_KEY     = "call_status_key";
    public static final String INTENT_ACTION_CALL  = "intent.action.call";
    public static final int    CALL_START          = 0;
    public static final int    CALL_DIALING      = 1;
    public static final int    CALL_HANG_UP      = 2;
    public static final int    CALL_FAILURE        = 3;

}
