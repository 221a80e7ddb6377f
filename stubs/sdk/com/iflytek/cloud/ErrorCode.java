// Stand-in for the iFlytek speech SDK (com.iflytek.cloud): the result codes the recognizer
// stand-in answers with.
package com.iflytek.cloud;

public class ErrorCode {
    public static final int SUCCESS = 0;
    /** No speech was recognised (no text is set). */
    public static final int MSP_ERROR_NO_DATA = 10118;
}
