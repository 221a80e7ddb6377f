/*
 * Shows playback of a call recording in a title-less dialog, tying a SeekBar and a time label to a
 * RecordPlayer. The host supplies the player and record data, and onCreateView registers the
 * dialog as the player's listener. Playing, completion and error callbacks then update the stored
 * position, the bar and the label, and dragging the bar seeks the player. On dismissal the dialog
 * unregisters and, unless playback completed, hands the record data and last position to the
 * dismiss listener.
 */
package com.elvania.crm.widget.media;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elvania.crm.data.model.call.CallRecordActionValue;
import com.elvania.crm.data.model.call.CallRecordDetail;
import com.elvania.crm.util.RecordPlayer;
import com.elvania.saas.crm.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @desc 展示通话记录播放视图
 */
public class MediaPlayerDialog extends DialogFragment implements SeekBar.OnSeekBarChangeListener,
        RecordPlayer.PlayerListener {

    private CallRecordDetail callRecordDetail;

    private RecordPlayer recordPlayer;

    private SeekBar seekBar;

    private int position;

    /**
     * Holds milliseconds despite the name, since the callbacks divide it by 1000 for display;
     * onCreateView uses it as the starting progress, so a host can restore a previous offset
     * through the setter.
     */
    private int currentSecond;
    
    /**
     * Set by the completion callback and cleared by the playing and error callbacks; while it is
     * true, onDismiss skips the dismiss listener.
     */
    private boolean isComplete;

    public void setRecordPlayer(RecordPlayer recordPlayer) {
        this.recordPlayer = recordPlayer;
    }

    public RecordPlayer getRecordPlayer() {
        return recordPlayer;
    }

    private RecordPlayer.PlayerListener playerListener;

    public void setPlayerListener(RecordPlayer.PlayerListener playerListener) {
        this.playerListener = playerListener;
    }

    private Logger logger = LoggerFactory.getLogger(MediaPlayerDialog.class);

    private TextView timeTv;

    private CallRecordActionValue callRecordActionValue;

    public int getPosition() {
        return position;
    }

    public int getCurrentSecond() {
        return currentSecond;
    }

    public void setCurrentSecond(int currentSecond) {
        this.currentSecond = currentSecond;
    }

    public CallRecordActionValue getCallRecordActionValue() {
        return callRecordActionValue;
    }

    public void setCallRecordActionValue(CallRecordActionValue callRecordActionValue) {
        this.callRecordActionValue = callRecordActionValue;
    }

    public CallRecordDetail getCallRecordDetail() {
        return callRecordDetail;
    }

    public void setCallRecordDetail(CallRecordDetail callRecordDetail) {
        this.callRecordDetail = callRecordDetail;
    }

    /**
     * 初始化
     */
    public static MediaPlayerDialog newInstance() {
        MediaPlayerDialog mediaPlayerDialog = new MediaPlayerDialog();
        return mediaPlayerDialog;
    }

    /**
     * 初始化
     */
    public static MediaPlayerDialog newInstance(RecordPlayer recordPlayer) {
        MediaPlayerDialog mediaPlayerDialog = new MediaPlayerDialog();
        mediaPlayerDialog.recordPlayer = recordPlayer;
        return mediaPlayerDialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_call_media_palyer, null, false);
        seekBar = (SeekBar) view.findViewById(R.id.call_player_seekbar);
        seekBar.setOnSeekBarChangeListener(this);
        if (recordPlayer != null) {
            // This registration sits in the same branch that finds timeTv, so the label exists
            // before the dialog is registered for the callbacks that write to it.
            recordPlayer.setPlayerListener(this);
            int duration = recordPlayer.getTotalMilliSeconds();
            // The max is the total length in milliseconds, so progress values and seekTo share
            // that unit.
            seekBar.setMax(duration);
            seekBar.setProgress(currentSecond);
            timeTv = (TextView) view.findViewById(R.id.call_player_duration);
            timeTv.setText(String.format(getString(R.string.call_player_duration), "00", "00", "00", "00"));
        }
        return view;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The fromUser check keeps the setProgress calls in onPlaying from being sent back to the
        // player as seeks.
        if (fromUser && recordPlayer != null) {
            recordPlayer.seekTo(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onPlayCompelete(final int position, String filePath) {
        this.position = position;
        isComplete = true;
        // The bar's max serves as the total length and fills both the current and total fields,
        // e.g. 778000 ms gives 12 and 58.
        int total = seekBar.getMax();
        seekBar.setProgress(total);
        // 00:00/12:58
        int totalMinutes = total / 1000 / 60;
        int totalSeconds = total / 1000 % 60;

        timeTv.setText(String.format(getString(R.string.call_player_duration), addZero(totalMinutes),
                        addZero(totalSeconds), addZero(totalMinutes), addZero(totalSeconds)));

        try {
            // isComplete is already true, so the onDismiss triggered here skips the dismiss
            // listener; the catch keeps an IllegalStateException out of the player callback.
            dismissAllowingStateLoss();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPlaying(final int position, final int totalSecond, int currentSecond, String filePath) {
        isComplete = false;
        this.position = position;
        this.currentSecond = currentSecond;
        seekBar.setProgress(currentSecond);
        // 00:00/12:58
        int currentMinutes = currentSecond / 1000 / 60;
        int currentSeconds = currentSecond / 1000 % 60;

        int totalMinutes = totalSecond / 1000 / 60;
        int totalSeconds = totalSecond / 1000 % 60;

        timeTv.setText(String.format(getString(R.string.call_player_duration), addZero(currentMinutes),
                        addZero(currentSeconds), addZero(totalMinutes), addZero(totalSeconds)));
    }

    /**
     * Pads 0 to 9 with a leading zero and returns larger values unchanged, e.g. 7 becomes 07 and
     * 58 stays 58.
     */
    private String addZero(int time) {
        if (time >= 10) {
            return time + "";
        } else {
            return "0" + time;
        }
    }

    @Override
    public void onPlayError(final int position, final String filePath) {
        // With isComplete cleared, the onDismiss that follows reports the record and position to
        // the dismiss listener.
        isComplete = false;
        this.position = position;
        // Errors can arrive after the host has saved its state, so dismiss without state loss as
        // the completion path does.
        dismissAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Drops the title bar; this has to happen before the dialog's content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // 获取Dialog所在的窗体
        Window mWindow = getDialog().getWindow();
        // 设置宽度
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // 设置Dialog居中显示
        mWindow.setGravity(Gravity.CENTER);
        // The transparent background lets the layout draw its own background, while the window
        // spans the screen width and wraps its content height.
        mWindow.setBackgroundDrawableResource(android.R.color.transparent);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (recordPlayer != null) {
            recordPlayer.removePlayerListener(this);
        }
        // Runs after user dismissal or an error, never after completion.
        if (dismissListener != null && !isComplete) {
            dismissListener.onDismiss(dialog, callRecordActionValue, callRecordDetail, position);
        }
    }

    private OnDismissListener dismissListener;

    public interface OnDismissListener {
        public void onDismiss(DialogInterface dialog, CallRecordActionValue callRecordActionValue,
                        CallRecordDetail callRecordDetail, int position);
    }

    public void setDismissListener(OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }
}
