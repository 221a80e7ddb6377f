/*
 * Shows a list inside a full-width bottom-positioned dialog, with a cancel button and an optional
 * confirm button. Callers build it with newInstance, set the adapter, title, button texts and
 * listeners through the setters, then show it; onCreateDialog reads those fields only once, so
 * later changes do not reach a dialog that already exists. The list's height is capped when the
 * adapter has more items than the line limit. The cancel button is handled by this class's
 * onClick, and the confirm button uses the caller's listener.
 */
package com.elvania.crm.widget.customer;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.saas.crm.R;

public class ListDialogFragment extends DialogFragment implements View.OnClickListener {
    private TextView mDialogTitle;

    /**
     * Item count above which the list gets a fixed height; zero or negative means the default of 4
     * is used.
     */
    private int mMaxLine;
    // adapter
    private ListAdapter mAdapter;
    // item的点击事件
    private AdapterView.OnItemClickListener mOnItemClickListener;

    private Dialog listDialog;

    // 是否显示确认按钮
    private boolean mIsShowConfirm;

    private String mCancelText;

    /**
     * Analytics event id sent when cancel is tapped; when it is empty, no event is sent.
     */
    private String mobileId;

    private View.OnClickListener mConfirmClickListener;

    private String mTitleText;

    private final int DEFULT_DIALOG_MAX_LINE = 4;

    /**
     * Height in dp for a capped list, converted to pixels before use.
     */
    private final int DIALOG_MAX_HEIGHT = 210;

    private ResetDialog resetDialogListener;

    public static final ListDialogFragment newInstance() {
        ListDialogFragment df = new ListDialogFragment();
        return df;
    }

    public void setMaxLine(int maxLine) {
        this.mMaxLine = maxLine;
    }

    public void setCancelText(String cancelText) {
        this.mCancelText = cancelText;
    }

    public void setTitleText(String titleText) {
        this.mTitleText = titleText;
    }

    /**
     * The confirm button stays hidden unless isConfirm is true; a null listener shows the button
     * with no click handler.
     */
    public void setShowConfirm(boolean isConfirm, View.OnClickListener onClickListener) {
        this.mIsShowConfirm = isConfirm;
        this.mConfirmClickListener = onClickListener;
    }

    public void setAdapter(ListAdapter adapter) {
        this.mAdapter = adapter;
    }

    public ListAdapter getmAdapter() {
        return mAdapter;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    public void setMobileId(String mobileId) {
        this.mobileId = mobileId;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Builds the content, then positions it, then sets the title, buttons and list, all from
        // the fields set before showing.
        listDialog = new Dialog(getActivity(), R.style.customDialog);
        listDialog.setContentView(R.layout.customer_dialog);
        listDialog.setCanceledOnTouchOutside(true);
        setDialogLocation(listDialog);
        settDialogTitle(listDialog);
        setDialogClickListner(listDialog);
        setDialogAdapter(listDialog);
        // Runs after all default setup, so the caller can change any view the steps above
        // configured.
        if (resetDialogListener != null) {
            resetDialogListener.callBackDialog(listDialog);
        }
        mDialogTitle = (TextView) listDialog.findViewById(R.id.dialog_title);
        return listDialog;
    }

    private void setDialogClickListner(Dialog listDialog) {
        Button cancle = (Button) listDialog.findViewById(R.id.dialog_cancel);
        cancle.setOnClickListener(this);
        if (!TextUtils.isEmpty(mCancelText)) {
            cancle.setText(mCancelText);
        }
        // With a confirm button shown, the cancel button's background is swapped, likely so the
        // two buttons look like a pair.
        if (mIsShowConfirm) {
            Button confirm = (Button) listDialog.findViewById(R.id.dialog_confirm);
            confirm.setVisibility(View.VISIBLE);
            cancle.setBackgroundResource(R.drawable.ic_preference_last);
            if (mConfirmClickListener != null) {
                confirm.setOnClickListener(mConfirmClickListener);
            }
        }
    }

    private void settDialogTitle(Dialog listDialog) {
        TextView titleTv = (TextView) listDialog.findViewById(R.id.dialog_list_title);
        if (StringUtils.hasLength(mTitleText)) {
            titleTv.setVisibility(View.VISIBLE);
            titleTv.setText(mTitleText);
        }
    }

    private void setDialogAdapter(Dialog listDialog) {
        ListView list = (ListView) listDialog.findViewById(R.id.dialog_list);
        if (mAdapter != null) {
            setListHeight(list);
            list.setAdapter(mAdapter);
            list.setCacheColorHint(0);
            if (null != mOnItemClickListener) {
                list.setOnItemClickListener(mOnItemClickListener);
            }
        }
    }

    private void setListHeight(ListView list) {
        // A value set to zero or less is replaced permanently, so later calls see 4.
        if (mMaxLine <= 0) {
            mMaxLine = DEFULT_DIALOG_MAX_LINE;
        }
        // Example: 6 items with the default limit of 4 gives a fixed 210dp height and the list
        // scrolls; 4 items keep the layout's own height.
        if (mAdapter.getCount() > mMaxLine) {
            ViewGroup.LayoutParams params = list.getLayoutParams();
            int height = DisplayUtil.dip2px(DIALOG_MAX_HEIGHT);
            params.height = height;
            list.setLayoutParams(params);
        }
    }

    private void setDialogLocation(Dialog listDialog) {
        Window mWindow = listDialog.getWindow();
        WindowManager.LayoutParams lp = mWindow.getAttributes();
        lp.x = 0; // 新位置X坐标
        // Moves the window down by half the screen height, measured from where the dialog's style
        // places it.
        lp.y = getActivity().getWindowManager().getDefaultDisplay().getHeight() / 2; // 新位置Y坐标
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        listDialog.getWindow().setAttributes(lp);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.dialog_cancel:
            // Logs the analytics event before dismissing, so the event fires even if the dismiss
            // is state-loss tolerant.
            if (StringUtils.hasLength(mobileId)) {
                MobclickAgent.onEvent(MainApplication.getInstance().getContext(), mobileId);
            }
            dismissAllowingStateLoss();
            break;
        default:
            break;
        }
    }

    public void setResetDiglogListener(ResetDialog resetDialogListener) {
        this.resetDialogListener = resetDialogListener;
    }

    public interface ResetDialog {
        void callBackDialog(Dialog listDialog);
    }
}
