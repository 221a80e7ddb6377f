/*
 * Builds the attachment download dialog from values set before it is shown: an icon resource, name
 * and size labels, a round progress bar and a cancel link. onCreateDialog keeps the progress bar
 * reference so upDatePb can move it later. A call to upDatePb before the dialog is created finds
 * that reference null. The dialog ignores outside touches and is sized to five-sixths of the
 * display width.
 */
package com.elvania.crm.widget.customer;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvania.crm.widget.RoundProgressBar;
import com.elvania.saas.crm.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownAttachDialogFragment extends DialogFragment {
	private final Logger logger = LoggerFactory
			.getLogger(DownAttachDialogFragment.class);
	private ImageView ivAttach;
	private TextView attachName;
	private TextView attachSize;
	private RoundProgressBar attactPb;
	private TextView cancelText;

	View.OnClickListener mCancelClickListener;
	String mAttachNameText;
	int mAttactPb;
	String mAttachSizeText;
	int mAttachPath;
	int pbVisible,pbMax;
	public void setmCancelClickListener(
			View.OnClickListener cancelClickListener) {
		this.mCancelClickListener = cancelClickListener;
	}
	public void setmAttachNameText(String mAttachNameText) {
		this.mAttachNameText = mAttachNameText;
	}
	public void setmAttactPb(int mAttactPb) {
		this.mAttactPb = mAttactPb;
	}
	public void setmAttachPath(int mAttachPath) {
		this.mAttachPath = mAttachPath;
	}
	public void setmAttachSizeText(String mAttachSizeText) {
		this.mAttachSizeText = mAttachSizeText;
	}
	public static final DownAttachDialogFragment newInstance() {
		DownAttachDialogFragment f = new DownAttachDialogFragment();
		return f;
	}
	public void setPbVisible(int pbVisible) {
		this.pbVisible = pbVisible;
	}

	public void setPbMax(int pbMax) {
		this.pbMax = pbMax;
	}

	/**
	 * Requires onCreateDialog to have run. After that, it sets the value directly on the kept bar.
	 */
	public void upDatePb (int pb){
		attactPb.setProgress(pb);
	}



	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), R.style.customDialog);
		dialog.setContentView(R.layout.down_attach_dialog);
		ivAttach = (ImageView) dialog.findViewById(R.id.attach_image);
		// Zero means no icon was given, so the layout's image stays.
		if (mAttachPath != 0) {
			ivAttach.setBackgroundResource(mAttachPath);
		}
		attachName = (TextView) dialog.findViewById(R.id.attach_name);
		// Empty name or size texts keep the layout's text.
		if (!TextUtils.isEmpty(mAttachNameText)) {
			attachName.setText(mAttachNameText);
		}
		attachSize = (TextView) dialog.findViewById(R.id.attach_size);
		if (!TextUtils.isEmpty(mAttachSizeText)) {
			attachSize.setText(mAttachSizeText);
		}
		attactPb = (RoundProgressBar) dialog.findViewById(R.id.attach_pb);
		// Progress, visibility and max are applied only when the initial progress is non-zero. A
		// dialog shown at 0 keeps the layout's settings for all three, even if pbVisible or pbMax
		// were set.
		if (mAttactPb != 0) {
			attactPb.setProgress(mAttactPb);
			attactPb.setVisibility(pbVisible);
			attactPb.setMax(pbMax);
		}
		cancelText = (TextView) dialog.findViewById(R.id.attach_cancel);
		// Without a listener, the cancel text does nothing.
		if (mCancelClickListener != null) {
			cancelText.setOnClickListener(mCancelClickListener);
		}
		dialog.setCanceledOnTouchOutside(false);
		Window mWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = mWindow.getAttributes();
		lp.x = 0;
		// Integer math divides first, for example 1080/6*5 = 900 pixels. 1000/6*5 = 830, because
		// the remainder of 1000/6 is dropped.
		lp.width = getActivity().getWindowManager().getDefaultDisplay()
				.getWidth() / 6 * 5;
		lp.y = 0; // 新位置Y坐标

		// With x and y both 0, the window sits at its gravity position with no offset.
		dialog.getWindow().setAttributes(lp);
		return dialog;
	}
}
