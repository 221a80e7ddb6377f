// Stand-in for the iFlytek speech SDK (com.iflytek.cloud): there is no microphone or speech
// cloud here. A listening run hands the listener the text held by the system property
// "iflytek.recognized.text" (a setting or a test sets it) as a recognition result in the SDK's
// JSON shape, when listening is stopped or after the VAD_EOS silence time; with no text set it
// ends with a "no speech" error.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Always returns a recognizer and reports SUCCESS to onInit, while the iFlytek SDK gives null from
 * createRecognizer unless SpeechUtility.createUtility was called first.
 */
public class SpeechRecognizer {

    public static final String TEXT_PROPERTY = "iflytek.recognized.text";
    private static final long DEFAULT_VAD_EOS = 2000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, String> mParameters = new HashMap<String, String>();
    private RecognizerListener mListener;
    private final Runnable mEndOfSpeech = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    private SpeechRecognizer() {
    }

    public static SpeechRecognizer createRecognizer(Context context, final InitListener listener) {
        SpeechRecognizer recognizer = new SpeechRecognizer();
        if (listener != null) {
            recognizer.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onInit(ErrorCode.SUCCESS);
                }
            });
        }
        return recognizer;
    }

    public boolean setParameter(String key, String value) {
        mParameters.put(key, value);
        return true;
    }

    public String getParameter(String key) {
        return mParameters.get(key);
    }

    public int startListening(RecognizerListener listener) {
        mListener = listener;
        listener.onBeginOfSpeech();
        long eos = DEFAULT_VAD_EOS;
        try {
            if (mParameters.get(SpeechConstant.VAD_EOS) != null) {
                eos = Long.parseLong(mParameters.get(SpeechConstant.VAD_EOS));
            }
        } catch (NumberFormatException e) {
            // keeps the default silence time
        }
        mHandler.postDelayed(mEndOfSpeech, eos);
        return ErrorCode.SUCCESS;
    }

    public boolean isListening() {
        return mListener != null;
    }

    /**
     * Ends the run now; the result follows on the main thread.
     */
    public void stopListening() {
        if (mListener != null) {
            mHandler.removeCallbacks(mEndOfSpeech);
            mHandler.post(mEndOfSpeech);
        }
    }

    /**
     * Ends the run with no result.
     */
    public void cancel() {
        mHandler.removeCallbacks(mEndOfSpeech);
        mListener = null;
    }

    public boolean destroy() {
        cancel();
        return true;
    }

    private void finish() {
        RecognizerListener listener = mListener;
        mListener = null;
        if (listener == null) {
            return;
        }
        listener.onEndOfSpeech();
        String text = System.getProperty(TEXT_PROPERTY);
        if (text == null || text.length() == 0) {
            listener.onError(new SpeechError(ErrorCode.MSP_ERROR_NO_DATA, "no speech recognised"));
            return;
        }
        try {
            JSONObject word = new JSONObject().put("w", text).put("sc", 100);
            JSONObject ws = new JSONObject().put("cw", new JSONArray().put(word));
            JSONObject result = new JSONObject().put("sn", 1).put("ls", true).put("ws", new JSONArray().put(ws));
            listener.onResult(new RecognizerResult(result.toString()), true);
        } catch (JSONException e) {
            listener.onError(new SpeechError(ErrorCode.MSP_ERROR_NO_DATA, e.getMessage()));
        }
    }
}
