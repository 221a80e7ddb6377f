/*
 * Plays one audio file at a time through a single shared instance, preparing and starting a
 * MediaPlayer on an AsyncTask background thread. Calling player with the path already playing just
 * stops it, so the same call acts as a play/stop toggle. Completion or a playback error posts a
 * message to a handler. The handler's stop releases the MediaPlayer, fires the listener's onStop
 * and clears the current task, so getCurrentPath then returns null.
 */
package com.elvania.crm.activity.im;

import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.elvania.crm.util.StringUtils;

public class Player {

    private static Player instance;

    private PlayerThread thread;

    private OnStopListener onStopListener;

    /**
     * @param onStopListener the onStopListener to set
     */
    public void setOnStopListener(OnStopListener onStopListener) {
        this.onStopListener = onStopListener;
    }

    public static Player getInstance() {
        if (instance == null) {
            instance = new Player();
        }
        return instance;
    }

    /**
     * @return the path being played, or null
     */
    public String getCurrentPath() {
        return thread != null ? thread.getPath() : null;
    }

    public void player(String path, OnStopListener onStopListener) {
        // The old path is read before stop(), because stopping nulls the thread and would lose it;
        // e.g. while a.amr plays, player("a.amr", l) only stops, while player("b.amr", l) stops
        // a.amr and starts b.amr.
        String oldPath = null;
        if (thread != null) {
            oldPath = thread.getPath();
        }
        stop();
        if (path != null && !path.equals(oldPath)) {
            // The new listener is set only after stop(), so the previous listener, not this one,
            // receives onStop for the interrupted clip.
            this.onStopListener = onStopListener;
            thread = new PlayerThread(path);
            thread.execute();
        }
    }

    public void stop() {
        if (thread != null) {
            thread.stop();
        }
    }

    class PlayerThread extends AsyncTask<String, Integer, String> {

        private final int STOP = 0;

        private MediaPlayer player;

        private String path;

        public PlayerThread(String path) {
            this.path = path;
        }

        /**
         * @return the path
         */
        public String getPath() {
            return path;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work, so onStart fires before
            // preparation begins.
            if (onStopListener != null) {
                onStopListener.onStart();
            }
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                if (StringUtils.hasLength(path)) {
                    player = new MediaPlayer();
                    player.setDataSource(path);
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                        @Override
                        public void onCompletion(MediaPlayer player) {
                            handler.obtainMessage(STOP).sendToTarget();
                        }
                    });
                    // prepare is synchronous and blocks this background thread until the source is
                    // ready.
                    player.prepare();
                    player.start();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (player != null) {
                    player.release();
                    player = null;
                }
                // A failure releases any partly built player and then takes the same stop path as
                // normal completion, so the listener still gets onStop.
                handler.obtainMessage(STOP).sendToTarget();
            }
            return null;
        }

        private void stop() {
            try {
                if (player != null) {
                    player.stop();
                    player.reset();
                    player.release();
                    player = null;
                }
                if (onStopListener != null) {
                    onStopListener.onStop();
                    // Clearing the listener means a repeated stop for the same clip does not call
                    // onStop again.
                    onStopListener = null;
                }
                thread = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Created when the task is constructed, so it binds to that thread's looper and stop runs
         * on that thread.
         */
        private Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case STOP:
                        stop();
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }
        };
    }

    public interface OnStopListener {

        void onStart();

        void onStop();
    }
}
