/*
 * Collects a new mobile number in a dialog, checks it, writes it into the held UserDetail and
 * sends that user's profile fields as a save-user-info request. The caller must call setUserDetail
 * and setCallback before the user confirms, or the confirm path throws. onCreateView binds the
 * input and both buttons, onActivityCreated sizes the window, and onClick routes the buttons.
 * Empty or invalid input shows a toast and leaves the dialog open.
 */
package com.elvania.crm.widget.call;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.UserDetail;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import java.util.HashMap;
import java.util.Map;

public class CallBundleMobileAlertDialogFragment extends DialogFragment implements OnClickListener {

    private EditText        inputMobileEt;
    private Button          goBundBtn;
    private Button          noBundBtn;
    private UserDetail      userDetail;
    /**
     * Not used here; handed to the request proxy, which reports the save result to it.
     */
    private SubRequestCallback<UserDetail>  callback;

    public UserDetail getUserDetail() {
        return userDetail;
    }

    public void setUserDetail(UserDetail userDetail) {
        this.userDetail = userDetail;
    }

    public SubRequestCallback<UserDetail> getCallback() {
        return callback;
    }

    public void setCallback(SubRequestCallback<UserDetail>  callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.call_dialog_fragment_bundle_mobile, null, false);
        inputMobileEt = (EditText) view.findViewById(R.id.et_input_mobile);
        goBundBtn = (Button) view.findViewById(R.id.dialog_confirm);
        goBundBtn.setOnClickListener(this);
        noBundBtn = (Button) view.findViewById(R.id.dialog_cancel);
        noBundBtn.setOnClickListener(this);
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Drops the title bar so only the inflated layout shows; window features must be requested
        // before the dialog's content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Window mWindow = getDialog().getWindow();
        // Integer division runs first, so a 1080-pixel-wide display gives 1080 / 5 * 4 = 864, and
        // a 1083-pixel one also gives 864. Height is half the display height.
        mWindow.setLayout(getActivity().getWindowManager().getDefaultDisplay().getWidth() / 5 * 4,
                getActivity().getWindowManager().getDefaultDisplay().getHeight() / 2);
        mWindow.setGravity(Gravity.CENTER);
        mWindow.setBackgroundDrawableResource(android.R.color.transparent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_confirm:
                // Trimmed so input made only of spaces counts as empty.
                String newMobile = inputMobileEt.getText().toString().trim();
                if(!StringUtils.hasLength(newMobile)){
                    Utils.showToast(R.string.call_warning_bundle_toast_no_input);
                    break;
                }
                if(!StringUtils.checkMobile(newMobile)){
                    Utils.showToast(R.string.call_warning_bundle_toast_input_illegal);
                    break;
                }
                // Dismissed before the request starts, so a network failure cannot reopen or
                // update this dialog.
                dismiss();
                updateUserMobiile(newMobile);
                break;
            case R.id.dialog_cancel:
                this.dismiss();
                break;
            default:
                break;
        }
    }

    private void updateUserMobiile(String newMobile){
        // Reached after dismiss(), so a missing setter leaves the dialog closed and the exception
        // thrown from the click handler.
        if(null == userDetail || null == callback){
            throw new IllegalArgumentException("UserDetail or callback can not be null !");
        }
        // Changes the caller's UserDetail in place before the request is sent, so it holds the new
        // number even if the save fails.
        userDetail.setMobile(newMobile);
        // The cast requires the host to be a support FragmentActivity.
        Utils.showDialog((FragmentActivity) getActivity());
        Map<String, String> paramsMap = new HashMap<String, String>();
        // The user id comes from DataUtils, not from userDetail; concatenating with "" turns it
        // into a string.
        paramsMap.put("userId", "" + DataUtils.getUserId());
        paramsMap.put("mobile", userDetail.getMobile());
        paramsMap.put("displayName", userDetail.getDisplayName());
        paramsMap.put("addHome", userDetail.getHomeAddress());
        paramsMap.put("telWork", userDetail.getWorkTel());
        paramsMap.put("gender", userDetail.getGender() + "");
        paramsMap.put("remark", userDetail.getRemark());
        // The anonymous TypeToken subclass keeps the generic type Result<UserDetail>, which plain
        // Result.class would lose, so the response can be parsed as that type.
        HttpRequestProxy.getInstance().request(new TypeToken<Result<UserDetail>>(){}.getType(), R.string.act_save_user_info, paramsMap, callback, true);
    }
}
