/*
 * Wraps WaitDialogFragment so a caller can show or hide a progress dialog on a FragmentActivity.
 * show replaces any dialog already added under the "WaitDialog2" tag, and dismiss closes the one
 * this wrapper created last. Errors in either call are logged, not thrown.
 */
package com.elvania.crm.widget.customer;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WaitDialog2 {
    private String tip;

    Logger logger = LoggerFactory.getLogger(WaitDialog2.class);

    /**
     * The tip constructor leaves this true, so that dialog can be cancelled.
     */
    boolean canCancle = true;

    FragmentActivity mActivity;

    WaitDialogFragment mdf;

    public WaitDialog2(FragmentActivity activity, String tip) {
        this.mActivity = activity;
        this.tip = tip;
    }

    public WaitDialog2(FragmentActivity activity, boolean cancle) {
        this.mActivity = activity;
        canCancle = cancle;
    }

    public WaitDialog2(FragmentActivity activity) {
        this(activity, true);
    }

    public synchronized void show() {
        try {
            if (mActivity != null) {
                FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                // Removing the earlier fragment in the same transaction as the add keeps one wait
                // dialog under this tag.
                Fragment prev = mActivity.getSupportFragmentManager().findFragmentByTag("WaitDialog2");
                if (prev != null) {
                    ft.remove(prev);
                }
                mdf = WaitDialogFragment.newInstance();
                mdf.setCancelable(canCancle);
                if (StringUtils.hasLength(tip)) {
                    mdf.setSpinnerTip(tip);
                }
                ft.add(mdf, "WaitDialog2");
                // Allowing state loss lets show run after the activity saved its state, at the
                // cost of the add being lost on restore.
                ft.commitAllowingStateLoss();
            }
        } catch (Exception e) {
            logger.error("Exception: " + Utils.getStackTrace(e));
        }
    }

    public void dismiss() {
        try {
            // Only the most recent fragment from show is dismissed; calling it before show does
            // nothing.
            if (mdf != null) {
                mdf.dismissAllowingStateLoss();
            }
        } catch (Exception e) {
            logger.error("Exception: " + Utils.getStackTrace(e));
        }
    }
}
