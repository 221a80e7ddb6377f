// Stand-in for the kubility MP3 recorder (com.kubility.demo): a device (microphone and encoder),
// not rebuilt. start makes the named file (and its folder) and shows a prompt dialog; stop closes
// it: released more than 150 px above the press area it is a cancel (the file is deleted),
// otherwise OnRecorderListener gets the file and the seconds recorded (at least 1). No sound is
// captured: the file holds that many seconds of silent MP3 frames (128 kbit/s, mono, at the sample rate).
package com.kubility.demo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MP3Recorder {

    public interface OnRecorderListener {
        void onComplete(String fileName, int recordTime);
    }

    private static final float CANCEL_Y = -150;

    private final Context mContext;
    private final int mSampleRate;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private OnRecorderListener mListener;
    private String mFileName;
    private long mStartTime;
    private Dialog mDialog;
    private TextView mPrompt;

    public MP3Recorder(Context context, int sampleRate) {
        mContext = context;
        mSampleRate = sampleRate;
    }

    public void setRecorderListener(OnRecorderListener listener) {
        mListener = listener;
    }

    public synchronized void start(String fileName) {
        File file = new File(fileName);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        try {
            file.createNewFile();
        } catch (IOException e) {
            mFileName = null;
            return;
        }
        mFileName = fileName;
        mStartTime = SystemClock.elapsedRealtime();
        showDialog("手指上滑，取消发送");
    }

    public void updateRecorderDialog(final String text) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mPrompt != null) {
                    mPrompt.setText(text);
                }
            }
        });
    }

    /**
     * Ends the recording; upY is where the finger was released, relative to the press area.
     */
    public synchronized void stop(float upY) {
        final String fileName = mFileName;
        mFileName = null;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDialog != null) {
                    mDialog.dismiss();
                    mDialog = null;
                    mPrompt = null;
                }
            }
        });
        if (fileName == null) {
            return;
        }
        if (upY < CANCEL_Y) {
            new File(fileName).delete();
            return;
        }
        final int seconds = (int) Math.max(1, (SystemClock.elapsedRealtime() - mStartTime + 999) / 1000);
        writeSilence(fileName, seconds);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onComplete(fileName, seconds);
                }
            }
        });
    }

    /** MPEG-1 layer III frames of silence (a header, then zeros) for the seconds, at 128 kbit/s mono. */
    private void writeSilence(String fileName, int seconds) {
        int rateIndex = mSampleRate == 48000 ? 1 : mSampleRate == 32000 ? 2 : 0;
        int rate = rateIndex == 1 ? 48000 : rateIndex == 2 ? 32000 : 44100;
        byte[] frame = new byte[144 * 128000 / rate];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) (0x90 | rateIndex << 2);
        frame[3] = (byte) 0xC0;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(fileName);
            for (int i = 0; i < seconds * rate / 1152; i++) {
                out.write(frame);
            }
        } catch (IOException e) {
            // the file stays as far as it was written
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // closed as far as it could be
                }
            }
        }
    }

    private void showDialog(final String text) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!(mContext instanceof Activity) || ((Activity) mContext).isFinishing()) {
                    return;
                }
                mPrompt = new TextView(mContext);
                mPrompt.setGravity(Gravity.CENTER);
                mPrompt.setPadding(48, 48, 48, 48);
                mPrompt.setText(text);
                mDialog = new Dialog(mContext);
                mDialog.setContentView(mPrompt);
                mDialog.show();
            }
        });
    }
}
