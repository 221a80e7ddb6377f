/*
 * Holds the settings for an update-notice dialog. On each show() it copies them into a fresh
 * CheckVersionDialogFragment and adds that fragment to the activity under a fixed tag, replacing
 * any earlier fragment with that tag. The setters must run before show(), because later changes
 * never reach a fragment that is already built.
 */
package com.elvania.crm.widget.customer;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.elvania.crm.data.model.Version;
import com.elvania.crm.util.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckVersionDialog {
	Logger logger = LoggerFactory.getLogger(CheckVersionDialog.class);
	FragmentActivity mActivity;
	CheckVersionDialogFragment mdf;
	Version mVersion;
	boolean autoDetected;
	View.OnClickListener mClickListener;

	public CheckVersionDialog(FragmentActivity activity) {
		mActivity = activity;
	}

	public void setAutoDetected(boolean autoDetected) {
		this.autoDetected = autoDetected;
	}

	public void setVersion(Version version) {
		mVersion = version;
	}

	public void setClickListener(View.OnClickListener clickListener) {
		mClickListener = clickListener;
	}

	public synchronized void show() {
		try {
			mdf = CheckVersionDialogFragment.newInstance();
			mdf.setAutoDetected(autoDetected);
			mdf.setClickListener(mClickListener);
			mdf.setVersion(mVersion);
			// The fragment is made non-cancelable, so the user cannot close the dialog with the
			// back key.
			mdf.setCancelable(false);
			FragmentTransaction ft = mActivity.getSupportFragmentManager()
					.beginTransaction();
			// Removing the earlier fragment in the same transaction leaves only one dialog under
			// this tag. commitAllowingStateLoss lets the commit go through even after the activity
			// has saved its state.
			Fragment prev = mActivity.getSupportFragmentManager()
					.findFragmentByTag("CheckVersionDialog");
			if (prev != null) {
				ft.remove(prev);
			}
			ft.add(mdf, "CheckVersionDialog");
			ft.commitAllowingStateLoss();
		} catch (Exception e) {
			logger.error("Exception: " + Utils.getStackTrace(e));
		}
	}

	/**
	 * Dismisses only the fragment from the latest show(). Before any show(), mdf is null, and the
	 * resulting exception is caught and logged.
	 */
	public void dismiss() {
		try {
			mdf.dismissAllowingStateLoss();
		} catch (Exception e) {
			logger.error("Exception: " + Utils.getStackTrace(e));
		}
	}
}
