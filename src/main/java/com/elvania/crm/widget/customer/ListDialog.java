/*
 * Shows a ListDialogFragment under the tag "ListDialog" and forwards title, cancel text, confirm
 * button, adapter, item listener, mobile id and reset listener to the one fragment made in the
 * constructor. It keeps its own isShowing flag, and only show and dismiss here change it.
 * Exceptions in show and dismiss are logged, not thrown.
 */
package com.elvania.crm.widget.customer;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.elvania.crm.util.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListDialog {
    private Logger mLogger = LoggerFactory.getLogger(ListDialog.class);
    private FragmentManager mFragmentManager;
    private ListDialogFragment mLdf;
    /**
     * Local flag only: true after a show whose commit did not throw, false after dismiss.
     */
    private boolean isShowing;

    /**
     * Stored here and also forwarded to the fragment.
     */
    private ListDialogFragment.ResetDialog resetDialogListener;

    public ListDialog(FragmentActivity activity) {
        mFragmentManager = activity.getSupportFragmentManager();
        mLdf = ListDialogFragment.newInstance();
    }

    public ListDialog(FragmentActivity activity, int maxLine) {
        mFragmentManager = activity.getSupportFragmentManager();
        mLdf = ListDialogFragment.newInstance();
        mLdf.setMaxLine(maxLine);
    }

    public ListDialogFragment getmLdf() {
        return mLdf;
    }

    public void setMobileId(String mobileId) {
        if (mLdf != null) {
            mLdf.setMobileId(mobileId);
        }
    }

    public void setCancelText(String cancelText) {
        mLdf.setCancelText(cancelText);
    }

    public void setShowConfirm(boolean isShowConfirm, View.OnClickListener onClickListener) {
        mLdf.setShowConfirm(isShowConfirm, onClickListener);
    }

    public void setAdapter(ListAdapter adapter) {
        mLdf.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        mLdf.setOnItemClickListener(onItemClickListener);
    }

    public void setTitleText(String mTitleText) {
        mLdf.setTitleText(mTitleText);
    }

    /**
     * Removes any fragment with the same tag before adding, so one dialog stays attached;
     * commitAllowingStateLoss works even after state is saved.
     */
    public synchronized void show() {
        try {
            FragmentTransaction ft = mFragmentManager.beginTransaction();
            Fragment prev = mFragmentManager.findFragmentByTag("ListDialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.add(mLdf, "ListDialog");
            ft.commitAllowingStateLoss();

            // Set only after the commit returns, so a failed show leaves the flag unchanged.
            isShowing = true;
        } catch (Exception e) {
            mLogger.error("Exception: " + Utils.getStackTrace(e));
        }
    }

    public void dismiss() {
        try {
            // Cleared before dismissing, so the flag reads false even if the dismiss call throws.
            isShowing = false;
            mLdf.dismissAllowingStateLoss();
        } catch (Exception e) {
            mLogger.error("Exception: " + Utils.getStackTrace(e));
        }
    }

    public boolean isShowing() {
        return isShowing;
    }

    /**
     * Always the inverse of isShowing.
     */
    public boolean isDismiss() {
        return !isShowing;
    }

    public void setResetDiglogListener(ListDialogFragment.ResetDialog listener) {
        this.resetDialogListener = listener;

        if (mLdf != null) {
            mLdf.setResetDiglogListener(listener);
        }
    }
}
