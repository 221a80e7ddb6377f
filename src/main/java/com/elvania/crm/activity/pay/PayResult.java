/*
 * Parses the SDK's result string in the constructor by splitting it on semicolons and taking each
 * part's braced value. Unrecognised parts are ignored, and empty input leaves every field null.
 */
package com.elvania.crm.activity.pay;

import android.text.TextUtils;

/**
 * The result text the payment SDK hands back, in the form
 * resultStatus={9000};memo={...};result={...}, split into its three parts.
 */
public class PayResult {

    private String resultStatus;

    private String result;

    private String memo;

    public PayResult(String rawResult) {
        if (TextUtils.isEmpty(rawResult)) {
            return;
        }
        for (String resultParam : rawResult.split(";")) {
            // resultStatus must be tested before result, because it also starts with "result" and
            // would otherwise be taken as the result part.
            if (resultParam.startsWith("resultStatus")) {
                resultStatus = getValue(resultParam, "resultStatus");
            } else if (resultParam.startsWith("result")) {
                result = getValue(resultParam, "result");
            } else if (resultParam.startsWith("memo")) {
                memo = getValue(resultParam, "memo");
            }
        }
    }

    /**
     * Returns the text between key={ and the last }, so resultStatus={9000} gives 9000 and memo={}
     * gives an empty string. It returns null if the part doesn't begin with the prefix or has no
     * closing brace after it.
     */
    private String getValue(String content, String key) {
        String prefix = key + "={";
        int start = content.indexOf(prefix);
        int end = content.lastIndexOf("}");
        if (start != 0 || end < prefix.length()) {
            return null;
        }
        return content.substring(prefix.length(), end);
    }

    public String getResultStatus() {
        return resultStatus;
    }

    /**
     * True only when the result part reports success="true".
     */
    public boolean isSuccess() {
        return result != null && result.contains("success=\"true\"");
    }
}
