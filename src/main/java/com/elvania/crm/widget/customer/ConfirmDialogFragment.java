/*
 * Renders a confirm dialog from values pushed in by setters before it is shown. These are the
 * title, message, confirm/cancel/exit labels and listeners, an optional layout id and the centered
 * flag. onCreateDialog picks the style, outside-touch behaviour and window geometry from isCenter,
 * and shows the title only when one is set. When no cancel listener is given, this fragment
 * handles cancel itself and simply dismisses. onDismiss forwards to an optional external listener.
 * None of these values go into the saved instance state.
 */
package com.elvania.crm.widget.customer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.elvania.saas.crm.R;

public class ConfirmDialogFragment extends DialogFragment implements
		View.OnClickListener {
	private TextView mTitle;
	private View mLine;
	private View mLine2;
	private TextView mMessage;
	private Button mConfirm;
	private Button mCancel;
	private Button mExit;

	private boolean isCenter = true;
	CharSequence mExitText;
	CharSequence mMessageText;
	CharSequence mConfirmText;
	CharSequence mCancelText;
	CharSequence mTitleText;
	View.OnClickListener mConfirmClickListener;
	View.OnClickListener mCancelClickListener;
	View.OnClickListener mExitClickListener;
	DialogInterface.OnDismissListener dismissListener;

	public static final ConfirmDialogFragment newInstance() {
		ConfirmDialogFragment f = new ConfirmDialogFragment();
		return f;
	}

	public void setCenter(boolean isCenter) {
		this.isCenter = isCenter;
	}

	private int contentView;

	public void setContentView(int contentView) {
		this.contentView = contentView;
	}

	public void setMessageText(CharSequence messageText) {
		this.mMessageText = messageText;
	}

	public void setmConfirmText(CharSequence mConfirmText) {
		this.mConfirmText = mConfirmText;
	}

	public void setmCancelText(CharSequence mCancelText) {
		this.mCancelText = mCancelText;
	}

	public void setmTitleText(CharSequence mTitleText) {
		this.mTitleText = mTitleText;
	}

	public void setmExitText(CharSequence mExitText) {
		this.mExitText = mExitText;
	}

	public void setConfirmListener(View.OnClickListener confirmClickListener) {
		this.mConfirmClickListener = confirmClickListener;
	}

	public void setmCancelClickListener(View.OnClickListener mCancelClickListener) {
		this.mCancelClickListener = mCancelClickListener;
	}

	public void setmExitClickListener(View.OnClickListener mExitClickListener) {
		this.mExitClickListener = mExitClickListener;
	}

	public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
		this.dismissListener = dismissListener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Centered mode uses customDialog3 and ignores outside touches. The other mode uses
		// customDialog and closes on an outside touch.
		int s = R.style.customDialog;
		if (isCenter) {
			s = R.style.customDialog3;
		}
		Dialog dialog = new Dialog(getActivity(), s);
		// A custom layout must still contain dialog_message, dialog_confirm, dialog_cancel,
		// dialog_line2 and dialog_exit, because they are used below without null checks. The title
		// and line views are optional.
		if (contentView != 0) {
			dialog.setContentView(contentView);
		} else {
			dialog.setContentView(R.layout.confirm_dialog);
		}
		if (isCenter) {
			dialog.setCanceledOnTouchOutside(false);
		} else {
			dialog.setCanceledOnTouchOutside(true);
		}
		mTitle = (TextView) dialog.findViewById(R.id.dialog_title);
		mLine = dialog.findViewById(R.id.dialog_line);
		// The title and its divider appear together: both are visible for a non-empty title and
		// both are gone otherwise.
		if (!TextUtils.isEmpty(mTitleText)) {
			if (mTitle != null) {
				mTitle.setVisibility(View.VISIBLE);
				mTitle.setText(mTitleText);
			}
			if (mLine != null) {
				mLine.setVisibility(View.VISIBLE);
			}
		} else {
			if (mTitle != null) {
				mTitle.setVisibility(View.GONE);
			}
			if (mLine != null) {
				mLine.setVisibility(View.GONE);
			}
		}
		mMessage = (TextView) dialog.findViewById(R.id.dialog_message);
		// Empty texts keep whatever the layout defines.
		if (!TextUtils.isEmpty(mMessageText)) {
			mMessage.setText(mMessageText);
		}
		mConfirm = (Button) dialog.findViewById(R.id.dialog_confirm);
		if (!TextUtils.isEmpty(mConfirmText)) {
			mConfirm.setText(mConfirmText);
		}
		// With no confirm listener, the confirm button gets no handler here, so a tap on it does
		// not dismiss.
		if (mConfirmClickListener != null) {
			mConfirm.setOnClickListener(mConfirmClickListener);
		}

		mCancel = (Button) dialog.findViewById(R.id.dialog_cancel);
		mLine2 = dialog.findViewById(R.id.dialog_line2);
		if (!TextUtils.isEmpty(mCancelText)) {
			mCancel.setText(mCancelText);
		}
		mExit = (Button) dialog.findViewById(R.id.dialog_exit);
		if (!TextUtils.isEmpty(mExitText)) {
			mExit.setText(mExitText);
		}
		if (mExitClickListener != null) {
			mExit.setOnClickListener(mExitClickListener);
		}
		// In centered mode, an empty cancel label removes the cancel button and its divider. In
		// the other mode they stay.
		if (isCenter && TextUtils.isEmpty(mCancelText)) {
			mCancel.setVisibility(View.GONE);
			mLine2.setVisibility(View.GONE);
		}
		// Falling back to this fragment means cancel always closes the dialog, even when no
		// listener was supplied.
		if (mCancelClickListener != null) {
			mCancel.setOnClickListener(mCancelClickListener);
		} else {
			mCancel.setOnClickListener(this);
		}

		Window mWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = mWindow.getAttributes();
		// Centered width uses integer steps, for example 1080/5*4 = 864 pixels, with no offsets.
		// Otherwise the width is full and y is half the display height, for example 1920/2 = 960.
		if (isCenter) {
			lp.x = 0;
			lp.width = getActivity().getWindowManager().getDefaultDisplay()
					.getWidth() / 5 * 4;
			lp.y = 0; // 新位置Y坐标
		} else {
			lp.x = 0;
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			lp.y = getActivity().getWindowManager().getDefaultDisplay()
					.getHeight() / 2;
		}

		dialog.onWindowAttributesChanged(lp);
		return dialog;
	}

	@Override
	public void onClick(View v) {
		dismissAllowingStateLoss();
		switch (v.getId()) {
		case R.id.dialog_cancel:

			break;
		case R.id.dialog_exit:

			break;
		case R.id.dialog_confirm:

			break;
		default:
			break;
		}
	}

	/**
	 * The superclass runs first so DialogFragment finishes its own dismissal. The external
	 * listener then runs for every way the dialog closes.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (dismissListener != null)
			dismissListener.onDismiss(dialog);
	}
}
