/*
 * Carries one request's parameter map and server method name and turns both into a single JSON
 * string through Gson in toString. A field left null is dropped from that JSON, since Gson skips
 * nulls by default, and each call builds a new Gson.
 */
package com.elvania.crm.mvp.market.bean;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.Map;

/**
 * Request envelope: the request's data map and the server method name, sent as one JSON string.
 */
public class BaseReqInfo implements Serializable {

    private Map<String, String> data;

    private String method;

    public Map<String, String> getData() {
        return data;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    /**
     * The JSON form, e.g. {"data":{"id":"5"},"method":"createView"}.
     */
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
