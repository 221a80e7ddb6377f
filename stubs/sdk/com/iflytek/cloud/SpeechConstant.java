// Stand-in for the iFlytek speech SDK (com.iflytek.cloud): the parameter names and values the app
// sets on the recognizer.
package com.iflytek.cloud;

public class SpeechConstant {
    public static final String ENGINE_TYPE = "engine_type";
    public static final String TYPE_CLOUD = "cloud";
    public static final String SUBJECT = "subject";
    /** Milliseconds of silence after which speech is taken as ended. */
    public static final String VAD_EOS = "vad_eos";
}
