// Stand-in for the Alipay SDK (com.alipay.sdk.app): a billing service, not rebuilt. Every payment
// answers unpaid (resultStatus 4000, payment failed) and no account exists, unless a test's own
// call to setPaidForTest(true) makes payments answer paid (resultStatus 9000, success="true").
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    private static volatile boolean sPaidForTest;

    private final Activity mActivity;

    public PayTask(Activity activity) {
        mActivity = activity;
    }

    /** For tests only: whether payments answer paid. */
    public static void setPaidForTest(boolean paid) {
        sPaidForTest = paid;
    }

    /**
     * Pays the order; the answer is "resultStatus={..};memo={..};result={..}".
     */
    public String pay(String orderInfo) {
        if (sPaidForTest) {
            return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
        }
        // Alipay's real pay runs its payment flow; here orderInfo is ignored and this fixed answer
        // returns at once.
        return "resultStatus={4000};memo={no payment service};result={}";
    }

    public boolean checkAccountIfExist() {
        return false;
    }
}
