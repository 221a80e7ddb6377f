/*
 * Generic callback: onSuccess carries a typed result, onFailure carries nothing.
 */
package com.elvania.crm.checkoutinfo.interfaces;

public interface CommHttpListener<T> {
    void onSuccess(T t);
    void onFailure();
}
