/*
 * Shows SpeechTipDialogFragment from a host activity under the fixed tag "SpeechTipDialog",
 * replacing any fragment already shown with that tag. Closing the fragment, by the user or through
 * dismiss(), reports onChecked(2, true) to the listener. show() must come first, since dismiss()
 * acts on the fragment that show() created. Exceptions in both methods are logged, never thrown.
 */
package com.elvania.crm.fragment.speech;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.elvania.crm.listener.OnPreCheckListener;
import com.elvania.crm.util.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpeechTipDialog {

    Logger logger = LoggerFactory.getLogger(SpeechTipDialog.class);
    FragmentActivity mActivity;
    OnPreCheckListener onPreCheckListener;
    SpeechTipDialogFragment mdf;

    public SpeechTipDialog(FragmentActivity activity, OnPreCheckListener onPreCheckListener) {
        this.mActivity = activity;
        this.onPreCheckListener = onPreCheckListener;
    }

    /**
     * Synchronized so that concurrent show() calls on one instance each build and register their
     * fragment in turn.
     */
    public synchronized void show() {
        try {
            mdf = SpeechTipDialogFragment.newInstance();
            mdf.setDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dismiss();
                }
            });
            FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
            Fragment prev = mActivity.getSupportFragmentManager().findFragmentByTag(
                    "SpeechTipDialog");
            // Removing the old tagged fragment in the same transaction keeps at most one such
            // dialog attached.
            if (prev != null) {
                ft.remove(prev);
            }
            ft.add(mdf, "SpeechTipDialog");
            // Allowing state loss lets show() run after the activity has saved its state, at the
            // cost of the transaction not being restored.
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            logger.error("Exception: " + Utils.getStackTrace(e));
        }
    }

    public void dismiss() {
        try {
            mdf.dismissAllowingStateLoss();
            if (onPreCheckListener != null) {
                onPreCheckListener.onChecked(2, true);
            }
        } catch (Exception e) {
            logger.error("Exception: " + Utils.getStackTrace(e));
        }
    }
}
