/*
 * Gathers the attachment icon resource, name, size text, progress values and a cancel listener for
 * a download progress dialog. On show() it copies them into a new non-cancelable
 * DownAttachDialogFragment added under a fixed tag, replacing any earlier one with that tag.
 * upDatePb forwards later progress to that fragment so the bar can move while the dialog is open.
 */
package com.elvania.crm.widget.customer;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.elvania.crm.util.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownAttachDialog {
	Logger logger = LoggerFactory.getLogger(DownAttachDialog.class);
	FragmentActivity mActivity;
	DownAttachDialogFragment mdf;
	View.OnClickListener mCancelClickListener;
	String mAttachNameText;
	/**
	 * Initial progress. 0 makes the fragment skip applying progress, visibility and max.
	 */
	int mAttactPb;
	String mAttachSizeText;
	/**
	 * Holds a drawable resource id for the icon. 0 leaves the layout's own image.
	 */
	int mAttachPath;
	/**
	 * pbVisible is handed to View.setVisibility, so it must be VISIBLE, INVISIBLE or GONE.
	 */
	int pbVisible,pbMax;
	public void setmCancelClickListener(View.OnClickListener cancelClickListener) {
		this.mCancelClickListener = cancelClickListener;
	}
	public void setmAttachNameText(String mAttachNameText) {
		this.mAttachNameText = mAttachNameText;
	}

	public void setmAttachSizeText(String mAttachSizeText) {
		this.mAttachSizeText = mAttachSizeText;
	}
	public void setmAttachPath(int mAttachPath) {
		this.mAttachPath = mAttachPath;
	}
	public void setmAttactPb(int mAttactPb) {
		this.mAttactPb = mAttactPb;
	}
	public void setPbVisible(int pbVisible) {
		this.pbVisible = pbVisible;
	}
	public void setPbMax(int pbMax) {
		this.pbMax = pbMax;
	}
	public DownAttachDialog(FragmentActivity activity) {
		mActivity = activity;
	}
	public synchronized void show() {
		try {
			mdf = DownAttachDialogFragment.newInstance();
			mdf.setmAttachPath(mAttachPath);
			mdf.setmAttachNameText(mAttachNameText);
			mdf.setmAttachSizeText(mAttachSizeText);
			mdf.setmAttactPb(mAttactPb);
			mdf.setPbVisible(pbVisible);
			mdf.setPbMax(pbMax);
			// The dialog cannot be closed with the back key, only through dismiss() or the cancel
			// listener.
			mdf.setCancelable(false);
			mdf.setmCancelClickListener(mCancelClickListener);
			FragmentTransaction ft = mActivity.getSupportFragmentManager()
					.beginTransaction();
			Fragment prev = mActivity.getSupportFragmentManager()
					.findFragmentByTag("DownAttachDialog");
			if (prev != null) {
				ft.remove(prev);
			}
			ft.add(mdf, "DownAttachDialog");
			ft.commitAllowingStateLoss();
		} catch (Exception e) {
			logger.error("Exception: " + Utils.getStackTrace(e));
		}
	}

	public void dismiss() {
		try {
			mdf.dismissAllowingStateLoss();
		} catch (Exception e) {
			logger.error("Exception: " + Utils.getStackTrace(e));
		}
	}

	/**
	 * Needs a prior show() whose dialog has already been created. Before that, mdf or the
	 * fragment's progress bar is null. Unlike show and dismiss, this call does not catch
	 * exceptions.
	 */
	public void upDatePb(int pb) {
		mdf.upDatePb(pb);
	}
}
