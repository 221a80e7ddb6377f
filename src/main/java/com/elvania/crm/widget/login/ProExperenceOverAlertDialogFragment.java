/*
 * Shows a titleless, centered dialog from a fixed layout whose one wired view is a close control.
 * onCreateView registers that control, onActivityCreated sizes the window to four fifths of the
 * display width, and onClick dismisses on every tap. Unlike the sibling dialogs in this package, a
 * tap on the close control does not reach the OnPreCheckListener; only taps from other views sent
 * to this handler would.
 */
package com.elvania.crm.widget.login;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.elvania.crm.data.model.Login;
import com.elvania.crm.data.model.Tenant;
import com.elvania.crm.listener.OnPreCheckListener;
import com.elvania.saas.crm.R;

public class ProExperenceOverAlertDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * 管理员提示
     */
    private TextView adminTips0Tv;

    private TextView adminTips2Tv;

    private TextView closeBtn;

    private OnPreCheckListener onPreCheckListener;

    private TextView goFreeBtn;

    private Button goProBtn;

    private Login login;

    private Tenant tenant;

    public void setLoginAndTenant(Login login, Tenant tenant) {
        this.login = login;
        this.tenant = tenant;
    }

    public OnPreCheckListener getOnPreCheckListener() {
        return onPreCheckListener;
    }

    public void setOnPreCheckListener(OnPreCheckListener onPreCheckListener) {
        this.onPreCheckListener = onPreCheckListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's own layout size params are ignored and the
        // window size set in onActivityCreated applies.
        View view = inflater.inflate(R.layout.fragment_pro_experence_over, null, false);
        closeBtn = (TextView) view.findViewById(R.id.time_over_pro_dialog_close);

        closeBtn.setOnClickListener(this);
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Window mWindow = getDialog().getWindow();
        // Integer division runs first: a 1440-pixel display gives 1440 / 5 = 288, times 4 = 1152
        // pixels of width.
        mWindow.setLayout(getActivity().getWindowManager().getDefaultDisplay().getWidth() / 5 * 4,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setGravity(Gravity.CENTER);
        mWindow.setBackgroundDrawableResource(android.R.color.transparent);
    }

    @Override
    public void onClick(View v) {
        dismiss();
        switch (v.getId()) {
        // The close control is the only view registered in onCreateView, so its taps end here and
        // skip the listener, and the caller gets no onChecked call when the user closes this
        // dialog.
        case R.id.time_over_pro_dialog_close:
            break;
        default:
            if (onPreCheckListener != null) {
                onPreCheckListener.onChecked(1, true);
            }
            break;
        }
    }

}
