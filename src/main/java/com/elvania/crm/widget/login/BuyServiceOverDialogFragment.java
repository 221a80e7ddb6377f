/*
 * Shows a titleless, centered pop-up that warns about a tenant's service, either near its end or
 * past it, with the text and buttons chosen by an integer type code. The caller must call
 * setLoginAndTenant and setType before the view is built, because onCreateView reads both.
 * dealBottooLayoutView picks which buttons are visible from type, and getTipContent builds an HTML
 * tip from tenant fields, splitting the end time through getDate. onActivityCreated then sizes the
 * window, and onClick handles each button tap before notifying the optional OnPreCheckListener.
 */
package com.elvania.crm.widget.login;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.elvania.crm.activity.tenant.RenewCallTimeActivity;
import com.elvania.crm.data.model.Login;
import com.elvania.crm.data.model.Tenant;
import com.elvania.crm.listener.OnPreCheckListener;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.StringUtils;
import com.elvania.saas.crm.R;

public class BuyServiceOverDialogFragment extends DialogFragment implements android.view.View.OnClickListener {

    private TextView tvTip;

    private View bottomLayout;

    private Button btnBuy;

    private Button btnKnow;

    private Button btnLogout;

    private OnPreCheckListener onPreCheckListener;

    public OnPreCheckListener getOnPreCheckListener() {
        return onPreCheckListener;
    }

    public void setOnPreCheckListener(OnPreCheckListener onPreCheckListener) {
        this.onPreCheckListener = onPreCheckListener;
    }

    private Login login;

    private Tenant tenant;

    /**
     * Starts at -1, which matches no TYPE_ constant, so if setType is never called the tip is
     * empty and no button visibility changes.
     */
    private int type = -1;

    public static final int TYPE_MANGER_BUY_7DAY = 1;  // 管理员 距离服务到期时间大于0天正整，小于等于7天

    public static final int TYPE_MANGER_BUY_OVER = 2;  // 管理员 已经过期的

    public static final int TYPE_NOT_MANGER_BUY_7DAY = 3; // 非管理员 距离服务期时间大于0天正整，小于等于7天

    public static final int TYPE_NOT_MANGER_BUY_OVER = 4; // 非管理员 已经过期的

    /**
     * No branch in getTipContent or dealBottooLayoutView handles this code, so it gives an empty
     * tip and leaves the layout's default button visibility.
     */
    public static final int TYPE_SERVICE_NORMAL = 5; // 正常的

    /**
     * Must be called before the dialog is shown, because a null tenant makes getTipContent throw a
     * NullPointerException when onCreateView runs.
     */
    public void setLoginAndTenant(Login login, Tenant tenant) {
        this.login = login;
        this.tenant = tenant;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's own layout size params are not applied and the
        // window size set in onActivityCreated decides the width.
        View view = inflater.inflate(R.layout.fragment_buy_service_over, null, false);
        tvTip = (TextView) view.findViewById(R.id.tv_buy_service_over_tip);
        bottomLayout = view.findViewById(R.id.layout_buy_service_over_bottom);
        btnBuy = (Button) view.findViewById(R.id.btn_buy_service_over_buy);
        btnKnow = (Button) view.findViewById(R.id.btn_buy_service_over_know);
        btnLogout = (Button) view.findViewById(R.id.btn_buy_service_logout);

        btnBuy.setOnClickListener(this);
        btnKnow.setOnClickListener(this);
        btnLogout.setOnClickListener(this);
        // Visibility is first adjusted for the type; the next line then hides the buy button
        // whatever the type set, so it stays hidden in every case.
        dealBottooLayoutView();
        btnBuy.setVisibility(View.GONE);
        // Html.fromHtml renders the font color tags and non-breaking spaces in the tip, and an
        // empty tip from an unhandled type leaves the text view blank.
        tvTip.setText(Html.fromHtml(getTipContent()));
        return view;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature has to be requested before the dialog's content is set, which is why
        // this is done here and not in onActivityCreated.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Window mWindow = getDialog().getWindow();
        // Width is four fifths of the display width, with integer division done first: a
        // 1080-pixel display gives 1080 / 5 = 216, times 4 = 864. Height wraps the content.
        mWindow.setLayout(getActivity().getWindowManager().getDefaultDisplay().getWidth() / 5 * 4,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setGravity(Gravity.CENTER);
        // Replaces the default dialog frame background, so only the inflated layout draws.
        mWindow.setBackgroundDrawableResource(android.R.color.transparent);
    }

    @Override
    public void onClick(View v) {
        // For an expired administrator the dialog is not dismissed on any tap and stays on screen;
        // every other type closes it first.
        if(type != TYPE_MANGER_BUY_OVER) {
            dismiss();
        }
        switch (v.getId()) {
        case R.id.btn_buy_service_over_buy:
            // Starts the renewal screen through the host activity with request code 1001, so the
            // result arrives in the activity's onActivityResult, not in this fragment's.
            Intent intent = new Intent(getActivity(), RenewCallTimeActivity.class);
            intent.getIntExtra("type", type);
            getActivity().startActivityForResult(intent, 1001);
            break;
        case R.id.btn_buy_service_logout:
            MainApplication.getInstance().clearPrefercesAndforwardLogin(getActivity());
            break;
        default:
            break;
        }
        // Reached after every tap, logout included, and reports onChecked(1, true) whether or not
        // the dialog was dismissed.
        if(onPreCheckListener != null) {
            onPreCheckListener.onChecked(1, true);
        }
    }

    private String getTipContent() {
        // day and compName are read for every type, so tenant must be set even when the type
        // produces no tip.
        int day = tenant.getServiceDaysAvailable();
        String compName = tenant.getServicesname();
        String tip = "";
        switch (type) {
        // The two seven-day branches build the same text with the end date, hour and remaining
        // days; the two expired branches leave out the remaining-day count.
        case TYPE_MANGER_BUY_7DAY:
            String[] date = getDate(tenant.getEndTime());
            tip = "<html><body>尊敬的用户:<br/>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
                    + "您的[<font color=\"#2A99E3\">" + compName
                    + "</font>]企业账号将于<font color=\"#2A99E3\">" + date[0] + "</font>年<font color=\"#2A99E3\">"
                    + date[1] + "</font>月<font color=\"#2A99E3\">" + date[2] + "</font>日<font color=\"#2A99E3\">"
                    + date[3] + "</font>时到期，截止目前仅剩<font color=\"#2A99E3\">" + day
                    + "</font>天。请联系星辰CRM人工客服热线<font color =\"#2A99E3\">400-000-0000</font>，进行续费。</body></html>";
            break;
        case TYPE_NOT_MANGER_BUY_7DAY:
            String[] date1 = getDate(tenant.getEndTime());
            tip = "<html><body>尊敬的用户:<br/>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
                    + "您的[<font color=\"#2A99E3\">" + compName
                    + "</font>]企业账号将于<font color=\"#2A99E3\">" + date1[0] + "</font>年<font color=\"#2A99E3\">"
                    + date1[1] + "</font>月<font color=\"#2A99E3\">" + date1[2] + "</font>日<font color=\"#2A99E3\">"
                    + date1[3] + "</font>时到期，截止目前仅剩<font color=\"#2A99E3\">" + day
                    + "</font>天。请联系星辰CRM人工客服热线<font color =\"#2A99E3\">400-000-0000</font>，进行续费。</body></html>";
            break;
        case TYPE_MANGER_BUY_OVER:
            String[] date2 = getDate(tenant.getEndTime());
            tip = "<html><body>尊敬的用户:<br/>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
                    + "您的[<font color=\"#2A99E3\">" + compName
                    + "</font>]企业账号已于<font color=\"#2A99E3\">" + date2[0] + "</font>年<font color=\"#2A99E3\">"
                    + date2[1] + "</font>月<font color=\"#2A99E3\">" + date2[2] + "</font>日<font color=\"#2A99E3\">"
                    + date2[3] + "</font>时到期，请联系星辰CRM人工客服热线<font color =\"#2A99E3\">400-000-0000</font>，进行续费。</body></html>";
            break;
        case TYPE_NOT_MANGER_BUY_OVER:
            String[] date3 = getDate(tenant.getEndTime());
            tip = "<html><body>尊敬的用户:<br/>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
                    + "您的[<font color=\"#2A99E3\">" + compName
                    + "</font>]企业账号已于<font color=\"#2A99E3\">" + date3[0] + "</font>年<font color=\"#2A99E3\">"
                    + date3[1] + "</font>月<font color=\"#2A99E3\">" + date3[2] + "</font>日<font color=\"#2A99E3\">"
                    + date3[3] + "</font>时到期，请联系星辰CRM人工客服热线<font color =\"#2A99E3\">400-000-0000</font>，进行续费。</body></html>";
            break;
        default:
            break;
        }
        return tip;
    }

    /**
     * Splits a timestamp by fixed offsets, so it expects a shape like yyyy-MM-dd HH: characters
     * 0–3 give the year, 5–6 the month, 8–9 the day and 11–12 the hour. A string that fails the
     * hasLength check or has 14 or fewer characters leaves all four slots null, and string
     * concatenation in getTipContent prints each of them as "null".
     */
    private String[] getDate(String dateStr) {
        String[] date = new String[4];
        if (StringUtils.hasLength(dateStr) && dateStr.length() > 14) {
            date[0] = dateStr.substring(0, 4);
            date[1] = dateStr.substring(5, 7);
            date[2] = dateStr.substring(8, 10);
            date[3] = dateStr.substring(11, 13);
        }
        return date;
    }

    /**
     * Only the two expired types and the non-administrator seven-day type change anything here.
     * The expired ones swap the acknowledge button for logout, while the administrator seven-day,
     * normal and unset types keep the layout's defaults.
     */
    private void dealBottooLayoutView() {
        if(type == TYPE_NOT_MANGER_BUY_OVER) {
            btnBuy.setVisibility(View.GONE);
            btnKnow.setVisibility(View.GONE);
            btnLogout.setVisibility(View.VISIBLE);
        }else if(type == TYPE_NOT_MANGER_BUY_7DAY) {
            btnBuy.setVisibility(View.GONE);
        }else if(type == TYPE_MANGER_BUY_OVER) {
            btnKnow.setVisibility(View.GONE);
            btnBuy.setVisibility(View.GONE);
            btnLogout.setVisibility(View.VISIBLE);
        }
    }
}
