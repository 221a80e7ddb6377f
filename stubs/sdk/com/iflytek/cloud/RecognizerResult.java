// Stand-in for the iFlytek speech SDK (com.iflytek.cloud): one recognition result, as the JSON
// text the app parses ({"ws":[{"cw":[{"w":word,"sc":score}]}]}).
package com.iflytek.cloud;

public class RecognizerResult {

    private final String mResultString;

    public RecognizerResult(String resultString) {
        mResultString = resultString;
    }

    public String getResultString() {
        return mResultString;
    }
}
