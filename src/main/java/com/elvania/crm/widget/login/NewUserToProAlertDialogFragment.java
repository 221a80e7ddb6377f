/*
 * Shows a titleless, centered dialog from a fixed layout and reports to an optional
 * OnPreCheckListener when it is closed. onCreateView registers only the close view with this
 * class, and onActivityCreated sizes the window to four fifths of the display width. onClick then
 * dismisses the dialog and notifies the listener.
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

public class NewUserToProAlertDialogFragment extends DialogFragment implements View.OnClickListener {

    private TextView closeBtn;

    private OnPreCheckListener onPreCheckListener;

    public OnPreCheckListener getOnPreCheckListener() {
        return onPreCheckListener;
    }

    public void setOnPreCheckListener(OnPreCheckListener onPreCheckListener) {
        this.onPreCheckListener = onPreCheckListener;
    }

    private TextView goFreeBtn;

    private Button goProBtn;

    private Login login;

    private Tenant tenant;

    public void setLoginAndTenant(Login login, Tenant tenant) {
        this.login = login;
        this.tenant = tenant;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's own layout size params are ignored and the
        // window size set in onActivityCreated applies.
        View view = inflater.inflate(R.layout.fragment_login_go_pro_version, null, false);

        closeBtn = (TextView) view.findViewById(R.id.go_pro_dialog_close);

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
        // Integer division runs first: a 720-pixel display gives 720 / 5 * 4 = 576 pixels of
        // width.
        mWindow.setLayout(getActivity().getWindowManager().getDefaultDisplay().getWidth() / 5 * 4,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setGravity(Gravity.CENTER);
        mWindow.setBackgroundDrawableResource(android.R.color.transparent);
    }

    @Override
    public void onClick(View v) {
        // The switch has only a default case, so a tap on the one registered view, the close
        // control, dismisses the dialog and then calls onChecked(1, true) if a listener is set.
        dismiss();
        switch (v.getId()) {

        default:
            if (onPreCheckListener != null) {
                onPreCheckListener.onChecked(1, true);
            }
            break;
        }
    }

}
