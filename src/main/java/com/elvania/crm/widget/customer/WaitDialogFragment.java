/*
 * Shows a non-cancellable-by-touch progress dialog with an animated logo and optional tip text.
 * setSpinnerTip must be called before the dialog is created, since onCreateDialog reads the tip
 * once. If building the custom dialog fails, including out of memory, it logs, dismisses itself
 * and returns the default dialog. The destroy, dismiss and low-memory hooks stop or hide the
 * animation and dismiss the dialog.
 */
package com.elvania.crm.widget.customer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.pulltorefresh.library.internal.LoadingLogoView;
import com.elvania.saas.crm.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WaitDialogFragment extends DialogFragment {
    public LoadingLogoView progress;

    private TextView spinnerTip;

    private Dialog dialog;

    /**
     * Text shown under the spinner; empty or unset leaves the tip view as the layout defines it.
     */
    private String tip;

    private Logger logger = LoggerFactory.getLogger(WaitDialogFragment.class);

    public static final WaitDialogFragment newInstance() {
        WaitDialogFragment df = new WaitDialogFragment();
        return df;
    }

    private Context mContext;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        try {
            mContext = getActivity();
            dialog = new Dialog(mContext, R.style.progress_hud);
            dialog.setContentView(R.layout.progress_hud);
            progress = (LoadingLogoView) dialog.findViewById(R.id.spinner_progress);
            progress.setVisibility(View.VISIBLE);
            progress.start();
            spinnerTip = (TextView) dialog.findViewById(R.id.spinner_tip);
            progress.setDrawingCacheEnabled(true);
            progress.buildDrawingCache(true);
            dialog.setCanceledOnTouchOutside(false);
            // The layout may lack the tip view, so a missing view skips the tip without failing.
            if (spinnerTip != null) {
                if (StringUtils.hasLength(tip)) {
                    spinnerTip.setVisibility(View.VISIBLE);
                    spinnerTip.setText(tip);
                }
            }
        } catch (OutOfMemoryError e) {
            logger.error(Utils.getStackTrace(e));
            if (dialog != null) {
                dialog.dismiss();
            }
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
            if (dialog != null) {
                dialog.dismiss();
            }
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }
        // On success the custom dialog is returned; the else branch falls back the same way as the
        // error paths.
        if (dialog != null) {
            return dialog;
        } else {
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }
    }

    public void setSpinnerTip(String tip) {
        this.tip = tip;
    }

    @Override
    public void onDestroy() {
        // Stops the animation and frees its drawing cache before the fragment goes away.
        if (progress != null) {
            progress.setVisibility(View.GONE);
            progress.destroyDrawingCache();
            progress.stop();
        }
        if (dialog != null) {
            dialog.dismiss();
        }
        mContext = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onStop();
    }

    @Override
    public void onDismiss(DialogInterface _dialog) {
        // Stops the animation when the dialog is closed by any route, not only on destroy.
        if (progress != null) {
            progress.setVisibility(View.GONE);
            progress.stop();
        }
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onDismiss(_dialog);
    }

    @Override
    public void onLowMemory() {
        if (progress != null) {
            progress.setVisibility(View.GONE);
            progress.destroyDrawingCache();
        }
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onLowMemory();
    }
}
