/*
 * Wraps one iFlytek SpeechRecognizer per instance, created lazily by initFlyTechEngin, so
 * setParameter and startSpeech can be called in any order. startSpeech registers a fresh
 * recognizer callback for each run. That callback forwards every result block to the caller's
 * listener, turned into plain text by parseResult and passed along with the raw result. The
 * listener from the latest startSpeech is also kept in a field, so that a failed engine start can
 * be reported through onInitError.
 */
package com.elvania.crm.util;

import android.content.Context;
import android.os.Bundle;

import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Speech input through the iFlytek recognizer: starts a listening run and hands each recognised
 * text (the words of the result joined) to the screen's listener.
 */
public class FlyTekSpeechUtil {

    /**
     * Hears the recognised text, the errors, and a failed start of the engine.
     */
    public interface FlyTekRecordListener {
        void onResult(String result, RecognizerResult recognizerResult, boolean isLast);

        void onError(SpeechError error);

        void onInitError(int errorCode);
    }

    private final Context context;
    /**
     * Created once and reused for every run; stays null until the first call that needs it.
     */
    private SpeechRecognizer recognizer;
    /**
     * Set by startSpeech and read only by the init callback, so an init failure that comes before
     * any startSpeech call reaches no one.
     */
    private FlyTekRecordListener recordListener;

    public FlyTekSpeechUtil(Context context) {
        this.context = context;
    }

    /**
     * Makes the recognizer (Mandarin dictation, plain text) if it is not there yet.
     */
    public void initFlyTechEngin() {
        // Repeat calls return here, so parameters set earlier on the same recognizer are kept.
        if (recognizer != null) {
            return;
        }
        recognizer = SpeechRecognizer.createRecognizer(context, new InitListener() {
            @Override
            public void onInit(int code) {
                if (code != ErrorCode.SUCCESS && recordListener != null) {
                    recordListener.onInitError(code);
                }
            }
        });
        // These two values are set on every creation, before any caller parameter, so setParameter
        // can still override them.
        recognizer.setParameter(SpeechConstant.VAD_EOS, "2000");
        recognizer.setParameter("asr_ptt", "1");
    }

    public void setParameter(String key, String value) {
        initFlyTechEngin();
        recognizer.setParameter(key, value);
    }

    /**
     * Listens once and hands the text to the listener.
     */
    public void startSpeech(final FlyTekRecordListener listener) {
        initFlyTechEngin();
        recordListener = listener;
        recognizer.startListening(new RecognizerListener() {
            @Override
            public void onVolumeChanged(int volume, byte[] data) {
            }

            @Override
            public void onBeginOfSpeech() {
            }

            @Override
            public void onEndOfSpeech() {
            }

            @Override
            public void onResult(RecognizerResult result, boolean isLast) {
                // A null listener does not stop the run; its results are just dropped.
                if (listener != null) {
                    // Called once per result block; isLast marks the final block of the run, so
                    // callers that join the texts know when to stop.
                    listener.onResult(parseResult(result.getResultString()), result, isLast);
                }
            }

            @Override
            public void onError(SpeechError error) {
                if (listener != null) {
                    listener.onError(error);
                }
            }

            @Override
            public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
            }
        });
    }

    /**
     * The words of a dictation result: {"ws":[{"cw":[{"w":"..."}]}, ...]}.
     */
    private static String parseResult(String json) {
        StringBuilder text = new StringBuilder();
        try {
            // Example: {"ws":[{"cw":[{"w":"ab"}]},{"cw":[{"w":"c"}]}]} gives "abc". Only the first
            // candidate of each word is taken, and a word with no candidates adds nothing.
            JSONArray words = new JSONObject(json).getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                JSONArray candidates = words.getJSONObject(i).getJSONArray("cw");
                if (candidates.length() > 0) {
                    text.append(candidates.getJSONObject(0).getString("w"));
                }
            }
        } catch (Exception e) {
            // Text not in this shape comes back unchanged, so the caller still sees something; a
            // null string gives an empty string.
            return json == null ? "" : json;
        }
        return text.toString();
    }
}
