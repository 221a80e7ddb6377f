/*
 * Carries one service response: an integer result code, a typed payload and an error message.
 * Equality and hashing cover all three fields.
 */
package com.elvania.crm.retrofit2;

/**
 * 提供给每个Service的异步结果
 */
public class HttpResult<T> {

    // 结果码
    private int resultCode;

    //结果对象
    private T data;

    //消息错误
    private String errorMsg;

    /**
     * Has no null checks: data and errorMsg may be null, and equals, hashCode and toString all
     * handle that.
     */
    public HttpResult(int resultCode, T data, String errorMsg) {
        this.resultCode = resultCode;
        this.data = data;
        this.errorMsg = errorMsg;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    /**
     * Success means exactly code 200. A result with 0, 505 or any other code is not a success,
     * whatever data holds.
     */
    public boolean isSuccess() {
        return BusinessStatusCodeEnum.SUCCESS_OK.getValue() == resultCode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares with getClass, so a subclass instance never equals a plain HttpResult, even
        // with equal fields.
        if (o == null || getClass() != o.getClass()) return false;

        HttpResult<?> that = (HttpResult<?>) o;

        return resultCode == that.resultCode
                && (data != null ? data.equals(that.data) : that.data == null)
                && (errorMsg != null ? errorMsg.equals(that.errorMsg) : that.errorMsg == null);
    }

    @Override
    public int hashCode() {
        // Combines the three fields with the usual 31 multiplier, counting null fields as 0, so
        // results that are equal hash equally.
        int result = resultCode;
        result = 31 * result + (data != null ? data.hashCode() : 0);
        result = 31 * result + (errorMsg != null ? errorMsg.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "HttpResult{" +
                "resultCode=" + resultCode +
                ", data=" + data +
                ", errorMsg='" + errorMsg + '\'' +
                '}';
    }
}
