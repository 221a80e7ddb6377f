// Stand-in for Huawei push (com.huawei.hms.support.api.push): a push call that failed.
package com.huawei.hms.support.api.push;

public class PushException extends Exception {
    public PushException(String message) {
        super(message);
    }
}
