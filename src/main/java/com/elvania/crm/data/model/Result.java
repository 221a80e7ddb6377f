/*
 * Generic holder for the reply of a server action: an int resultCode, an errorMsg text and a
 * payload of type T, with a Retrofit Callback kept beside them. Nothing is validated or derived,
 * so data and errorMsg may both be null on any instance.
 */
package com.elvania.crm.data.model;

import java.io.Serializable;

import retrofit.Callback;

/**
 * The answer of every server action: its result code, the error message when it failed and the
 * data it carries.
 */
public class Result<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private int resultCode;
    private String errorMsg;
    private T data;
    /**
     * The callback that receives this result when the request runs asynchronously; not sent.
     */
    private transient Callback requestCallback;

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public Callback getRequestCallback() {
        return requestCallback;
    }

    public void setRequestCallback(Callback requestCallback) {
        this.requestCallback = requestCallback;
    }

    @Override
    public String toString() {
        // Uses the payload's own toString, so a null payload prints as data=null.
        return "Result{resultCode=" + resultCode + ", errorMsg='" + errorMsg + "', data=" + data + "}";
    }
}
