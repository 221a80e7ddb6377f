/*
 * Wraps one MediaPlayer that is rebuilt for every recording. startPlay releases any current
 * player, sets up a new one and prepares it asynchronously; playback begins only in the prepared
 * callback. While playing, a runnable on the main-thread handler reports the position every 200 ms
 * and reposts itself; pause, completion, errors and stop remove it. The prepared flag guards every
 * call into the player, because a player that is still preparing does not accept start, seek or
 * position calls. Listeners are iterated over a copy, so one may remove itself while being called.
 * The position field is only stored and echoed back to them.
 */
package com.elvania.crm.util;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.elvania.crm.storage.MainApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays one call recording at a time (a file or an address) and tells its listeners, on the main
 * thread, the progress in milliseconds, the end and any error. The position is the row of the list
 * whose recording plays.
 */
public class RecordPlayer {

    /**
     * The gap in milliseconds between onPlaying reports.
     */
    private static final long PROGRESS_INTERVAL = 200L;

    /**
     * Hears the progress of the playing recording; times are in milliseconds.
     */
    public interface PlayerListener {
        void onPlayCompelete(int position, String filePath);

        void onPlaying(int position, int totalSecond, int currentSecond, String filePath);

        void onPlayError(int position, String filePath);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<PlayerListener> listeners = new ArrayList<PlayerListener>();
    private MediaPlayer mediaPlayer;
    private String filePath;
    /**
     * Stays -1 until setPosition is called, and is passed unchanged to every callback.
     */
    private int position = -1;
    private int totalMilliSeconds;
    /**
     * Set only in onPrepared and cleared by stop. While it is false, the player is never queried
     * or started.
     */
    private boolean prepared;

    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            // The task stops reposting itself as soon as playback is not running, so a pause or
            // the end of the recording leaves no loop behind.
            if (mediaPlayer != null && prepared && mediaPlayer.isPlaying()) {
                int current = mediaPlayer.getCurrentPosition();
                // Iterates over a copy so that a listener can add or remove listeners during its
                // callback without a ConcurrentModificationException.
                for (PlayerListener listener : new ArrayList<PlayerListener>(listeners)) {
                    listener.onPlaying(position, totalMilliSeconds, current, filePath);
                }
                handler.postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    public void setPlayerListener(PlayerListener listener) {
        // Null and duplicates are ignored, so registering the same listener twice still yields one
        // call per event.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.remove(listener);
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * The length of the recording; the length given at start until the player knows it.
     */
    public int getTotalMilliSeconds() {
        return totalMilliSeconds;
    }

    public int getCurrentPosition() {
        if (mediaPlayer != null && prepared) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    /**
     * Plays the recording from its start; duration is its expected length in milliseconds.
     */
    public void startPlay(String path, int duration) {
        // Starting another recording first releases the one playing; its listeners get no
        // completion or error for it.
        stop();
        filePath = path;
        totalMilliSeconds = duration;
        prepared = false;
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    prepared = true;
                    // Keeps the caller's duration when the player reports none; getDuration gives
                    // -1, for example, for a stream of unknown length.
                    if (player.getDuration() > 0) {
                        totalMilliSeconds = player.getDuration();
                    }
                    player.start();
                    // The first progress report goes out at once, and then one follows every
                    // interval.
                    handler.post(progressTask);
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    // The player stays prepared after completion, so a later play() starts the
                    // same recording again from its beginning.
                    handler.removeCallbacks(progressTask);
                    for (PlayerListener listener : new ArrayList<PlayerListener>(listeners)) {
                        listener.onPlayCompelete(position, filePath);
                    }
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer player, int what, int extra) {
                    notifyError();
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                }
            });
            // Takes a file path or a network address. A bad source throws, and the catch below
            // tells the listeners about the error before startPlay returns.
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            MainApplication.logger.error(Utils.getStackTrace(e));
            notifyError();
        }
    }

    private void notifyError() {
        handler.removeCallbacks(progressTask);
        for (PlayerListener listener : new ArrayList<PlayerListener>(listeners)) {
            listener.onPlayError(position, filePath);
        }
    }

    /**
     * Goes on after a pause.
     */
    public void play() {
        // Does nothing before preparation or while already playing.
        if (mediaPlayer != null && prepared && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            handler.post(progressTask);
        }
    }

    public void pause() {
        if (mediaPlayer != null && prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        // Removed even when nothing was playing, so no progress report can follow a pause.
        handler.removeCallbacks(progressTask);
    }

    public void seekTo(int milliSeconds) {
        if (mediaPlayer != null && prepared) {
            // Milliseconds from the start; ignored until the player is prepared.
            mediaPlayer.seekTo(milliSeconds);
        }
    }

    private void stop() {
        handler.removeCallbacks(progressTask);
        if (mediaPlayer != null) {
            try {
                // stop throws IllegalStateException when the player never finished preparing; it
                // is ignored so that release still runs.
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                // not started yet
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    /**
     * Stops and frees the player; the listeners are dropped.
     */
    public void release() {
        stop();
        // The instance can still start a new recording afterwards, but listeners must be
        // registered again.
        listeners.clear();
    }
}
