/*
 * Holds the outcome of a bulk customer operation: a result string plus one list of customer
 * entries that failed and one that succeeded. Each setter stores the given list reference as it
 * is.
 */
package com.elvania.crm.data.model.customer;

import java.util.ArrayList;

public class HighSeaCustomerResult {

    private String result;
    private ArrayList<String> failCusts;
    private ArrayList<String> successCusts;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public ArrayList<String> getFailCusts() {
        return failCusts;
    }

    public void setFailCusts(ArrayList<String> failCusts) {
        this.failCusts = failCusts;
    }

    public ArrayList<String> getSuccessCusts() {
        return successCusts;
    }

    public void setSuccessCusts(ArrayList<String> successCusts) {
        this.successCusts = successCusts;
    }
}
