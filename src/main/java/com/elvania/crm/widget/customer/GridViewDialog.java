/*
 * Shows a GridViewDialogFragment through the activity's support FragmentManager under the tag
 * "gridViewDialog". The adapter, click listener and max line are forwarded to the one fragment
 * made in the constructor, and should be set before show because the fragment applies them when it
 * builds its dialog. Exceptions in show and dismiss are logged, not thrown.
 */
package com.elvania.crm.widget.customer;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.elvania.crm.util.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GridViewDialog {
    private Logger mLogger = LoggerFactory.getLogger(GridViewDialog.class);
    private FragmentManager mFragmentManager;
    private GridViewDialogFragment mLdf;

    public GridViewDialog(FragmentActivity activity) {
        mFragmentManager = activity.getSupportFragmentManager();
        mLdf = GridViewDialogFragment.newInstance();
    }

    public GridViewDialog(FragmentActivity activity, int maxLine) {
        mFragmentManager = activity.getSupportFragmentManager();
        mLdf = GridViewDialogFragment.newInstance();
        mLdf.setMaxLine(maxLine);
    }

    public void setAdapter(ListAdapter adapter) {
        mLdf.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        mLdf.setOnItemClickListener(onItemClickListener);
    }

    /**
     * Removing any fragment with the same tag in the same transaction keeps a single dialog
     * attached; commitAllowingStateLoss lets the commit go through after the activity's state is
     * saved.
     */
    public synchronized void show() {
        try {
            FragmentTransaction ft = mFragmentManager.beginTransaction();
            Fragment prev = mFragmentManager.findFragmentByTag("gridViewDialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.add(mLdf, "gridViewDialog");
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            mLogger.error("Exception: " + Utils.getStackTrace(e));
        }
    }

    public void dismiss() {
        try {
            // Exceptions here are logged and swallowed.
            mLdf.dismissAllowingStateLoss();
        } catch (Exception e) {
            mLogger.error("Exception: " + Utils.getStackTrace(e));
        }
    }

}
