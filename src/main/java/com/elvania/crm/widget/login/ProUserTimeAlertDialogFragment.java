/*
 * Shows a titleless, centered dialog warning that one day of a trial remains, worded according to
 * the user's role. onCreateView inflates the layout, wires the close button and fills the first
 * tip text from DataUtils.isAdmin(). onActivityCreated sizes the window, and onClick dismisses the
 * dialog and notifies an optional OnPreCheckListener.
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
import com.elvania.crm.util.DataUtils;
import com.elvania.saas.crm.R;

public class ProUserTimeAlertDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * 提示
     */
    private TextView adminTips1Tv;

    private TextView adminTips2Tv;

    private TextView adminTips3Tv;

    private TextView adminTips4Tv;

    private Button closeBtn;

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
        View view = inflater.inflate(R.layout.fragment_pro_version_time, null, false);
        closeBtn = (Button) view.findViewById(R.id.time_pro_dialog_close);
        closeBtn.setOnClickListener(this);

        adminTips1Tv = (TextView) view.findViewById(R.id.tv_admin_tips_1);

        // The administrator wording addresses the user directly and gives a contact line; the
        // other wording asks the user to have the system administrator upgrade. The one-day count
        // is fixed in both texts and not read from tenant.
        adminTips1Tv.setText(DataUtils.isAdmin() ? "　　您的星辰CRM专业版体验时间只剩1天了，您可以致电免费咨询热线：400-000-0000" : "　　贵公司的星辰CRM专业版体验时间只剩1天了，请联系系统管理员升级为专业版。免费咨询电话：400-000-0000");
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
        // Integer division runs first: a 1080-pixel display gives 1080 / 5 * 4 = 864 pixels of
        // width.
        mWindow.setLayout(getActivity().getWindowManager().getDefaultDisplay().getWidth() / 5 * 4,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setGravity(Gravity.CENTER);
        mWindow.setBackgroundDrawableResource(android.R.color.transparent);
    }

    @Override
    public void onClick(View v) {
        // Every tap on the registered close button reaches the lone default case, so closing
        // always reports onChecked(1, true) when a listener is set.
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
