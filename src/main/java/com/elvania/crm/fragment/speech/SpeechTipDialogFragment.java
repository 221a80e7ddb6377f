/*
 * Shows a full-width speech tip dialog that closes when its content or the area outside it is
 * touched. onCreateDialog builds the window and also builds a listener that, on dismissal, stores
 * false under a version-specific key in the "speechTip" preferences. The fragment's onDismiss runs
 * that listener first and then any listener given through setDismissListener.
 */
package com.elvania.crm.fragment.speech;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.elvania.crm.storage.MainApplication;
import com.elvania.saas.crm.R;

public class SpeechTipDialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Optional listener supplied by the caller; when it is null, only the preference write runs on
     * dismiss.
     */
    private DialogInterface.OnDismissListener dismissListener;
    private DialogInterface.OnDismissListener tipDismissListener;

    public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public static final SpeechTipDialogFragment newInstance() {
        SpeechTipDialogFragment dialog = new SpeechTipDialogFragment();
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog mDialog = new Dialog(getActivity(), R.style.customDialog);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.speech_tip_dialog, null);
        mDialog.setContentView(view);
        // A tap anywhere on the inflated layout reaches onClick and dismisses the tip.
        view.setOnClickListener(this);
        mDialog.setCanceledOnTouchOutside(true);
        Window mWindow = mDialog.getWindow();
        WindowManager.LayoutParams lp = mWindow.getAttributes();
        lp.x = 0;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        // The display height in pixels, e.g. 1920, becomes the window's vertical offset, and the
        // width is stretched to MATCH_PARENT.
        long height = getActivity().getWindowManager().getDefaultDisplay().getHeight();

        lp.y = (int) height;
        // The attributes were edited in place, so the dialog is told they changed and applies the
        // new width and offset.
        mDialog.onWindowAttributesChanged(lp);

        // This is kept apart from any listener passed through setDismissListener, so both are
        // called when the tip is dismissed.
        tipDismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                SharedPreferences sharedPreferences = MainApplication
                .getInstance()
                .getSharedPreferences("speechTip", Context.MODE_PRIVATE);
                // 按照版本号
                String currentVersion = MainApplication.getInstance().getCurrentVersion();
                // The key includes the version name, e.g. "speechTipFlag3.8.17", so a new version
                // starts with no stored flag and shows the tip again.
                sharedPreferences.edit().putBoolean("speechTipFlag" + currentVersion, false).commit();

            }
        };
        mDialog.setOnDismissListener(tipDismissListener);
        return mDialog;
    }

    @Override
    public void onClick(View v) {
        dismissAllowingStateLoss();
        this.dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The preference write runs before the caller's listener, so that listener can already
        // read the flag stored as false.
        if (tipDismissListener != null) {
            tipDismissListener.onDismiss(dialog);
        }
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

}
