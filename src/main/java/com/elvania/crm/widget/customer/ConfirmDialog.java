/*
 * Collects the texts, listeners, style flags, optional layout and dismiss listener for a confirm
 * dialog. On show() it copies all of them into a new ConfirmDialogFragment and adds it under a
 * fixed tag, removing any earlier fragment with that tag in the same transaction. The cancel and
 * confirm labels start as the app's cancel and confirm strings, and everything else starts unset.
 * Values set after show() do not reach the fragment on screen.
 */
package com.elvania.crm.widget.customer;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfirmDialog {
	Logger logger = LoggerFactory.getLogger(ConfirmDialog.class);
	FragmentActivity mActivity;
	ConfirmDialogFragment mdf;
	CharSequence mExitText;
	CharSequence mMessageText;
	CharSequence mConfirmText;
	CharSequence mCancelText;
	CharSequence mTitleText;
	View.OnClickListener mConfirmClickListener;
	View.OnClickListener mCancelClickListener;
	View.OnClickListener mExitClickListener;
	ListAdapter mAdapter;
	AdapterView.OnItemClickListener mOnItemClickListener;
	/**
	 * True by default, which gives the centered style and geometry. False switches the fragment to
	 * full width, shifted down by half the display height.
	 */
	private boolean isCenter = true;
	/**
	 * Passed to the DialogFragment and true by default.
	 */
	private boolean cancelable = true;

	DialogInterface.OnDismissListener dismissListener;

	public ConfirmDialog(FragmentActivity activity) {
		mActivity = activity;
		// The default labels mean the cancel button shows text even when no cancel text is set. In
		// centered mode, that keeps the button visible.
		mCancelText = MainApplication.getInstance().getContext().getResources()
				.getString(R.string.cancel);
		mConfirmText = MainApplication.getInstance().getContext().getResources()
				.getString(R.string.confirm);
	}

	public void setMessageText(CharSequence messageText) {
		mMessageText = messageText;
	}

	public void setmConfirmText(String mConfirmText) {
		this.mConfirmText = mConfirmText;
	}

	/**
	 * A null or empty value hides the cancel button and its divider when the dialog is centered.
	 */
	public void setmCancelText(String mCancelText) {
		this.mCancelText = mCancelText;
	}

	public void setmTitleText(String mTitleText) {
		this.mTitleText = mTitleText;
	}

	public void setmExitText(String mExitText) {
		this.mExitText = mExitText;
	}

	/**
	 * Only stores the confirm click listener. The fragment attaches it to the confirm button.
	 */
	public void setShowConfirm(View.OnClickListener confirmClickListener) {
		mConfirmClickListener = confirmClickListener;
	}

	public void setmCancelClickListener(View.OnClickListener mCancelClickListener) {
		this.mCancelClickListener = mCancelClickListener;
	}

	public void setmExitClickListener(View.OnClickListener mExitClickListener) {
		this.mExitClickListener = mExitClickListener;
	}

	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
	}

	public void setAdapter(ListAdapter adapter){
		this.mAdapter = adapter;
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener){
		this.mOnItemClickListener = onItemClickListener;
	}
	public void setCenter(boolean isCenter){
		this.isCenter = isCenter;

	}
	/**
	 * Layout resource id. 0, the default, makes the fragment fall back to confirm_dialog. A custom
	 * layout must contain the message, confirm, cancel, line2 and exit ids.
	 */
	private int contentView;
	public void setContentView(int contentView) {
		this.contentView = contentView;
	}
	/**
	 * Every stored value, including contentView and the dismiss listener, is pushed into the new
	 * fragment before the transaction commits.
	 */
	public synchronized void show() {
		try {
			mdf = ConfirmDialogFragment.newInstance();
			mdf.setCenter(isCenter);
			mdf.setCancelable(cancelable);
			mdf.setMessageText(mMessageText);
			mdf.setConfirmListener(mConfirmClickListener);
			mdf.setmCancelClickListener(mCancelClickListener);
			mdf.setmExitClickListener(mExitClickListener);
			mdf.setmConfirmText(mConfirmText);
			mdf.setmCancelText(mCancelText);
			mdf.setmTitleText(mTitleText);
			mdf.setmExitText(mExitText);
			mdf.setContentView(this.contentView);
			mdf.setDismissListener(dismissListener);
			FragmentTransaction ft = mActivity.getSupportFragmentManager()
					.beginTransaction();
			Fragment prev = mActivity.getSupportFragmentManager()
					.findFragmentByTag("ConfirmDialog");
			if (prev != null) {
				ft.remove(prev);
			}
			ft.add(mdf, "ConfirmDialog");
			ft.commitAllowingStateLoss();
		} catch (Exception e) {
			logger.error("Exception: " + Utils.getStackTrace(e));
		}
	}

	/**
	 * Works only after show(). Before that, mdf is null, and the exception is caught and logged.
	 */
	public void dismiss() {
		try {
			mdf.dismissAllowingStateLoss();
		} catch (Exception e) {
			logger.error("Exception: " + Utils.getStackTrace(e));
		}
	}

	/**
	 * Must be set before show(), since the fragment calls it from its own onDismiss.
	 */
	public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
		this.dismissListener = dismissListener;
	}
}
