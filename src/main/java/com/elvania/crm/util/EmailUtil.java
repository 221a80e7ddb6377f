/*
 * Starts the mail screens from elsewhere in the app: writing a mail to an address, and opening a
 * mail of a list in the preview. When a mail asks for a read receipt, showConfirmDialog asks the
 * user and answerReceipt sends the answer to the server. Then, whatever the server replies,
 * toMailPreviewActivity opens the mail. The list adapter and position are carried through this
 * chain. The preview gets the whole item list together with the position.
 */
package com.elvania.crm.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.elvania.crm.activity.mail.MailPreviewActivity;
import com.elvania.crm.activity.mail.MailSendActivity;
import com.elvania.crm.adapter.mail.MailListAdapter;
import com.elvania.crm.data.constant.MailConstant;
import com.elvania.crm.data.model.mail.MailItem;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import retrofit.RetrofitError;

/**
 * Mail shortcuts of the other screens: writing a mail to an address, and opening a found mail
 * (after the read-receipt question when the sender asked for one).
 */
public class EmailUtil {

    private EmailUtil() {
    }

    /**
     * Writes a mail to the address: in the app's mail when the user may use it, else with the
     * device's mail app.
     */
    public static void sendMail(Activity activity, String address, Long userId) {
        if (activity == null) {
            return;
        }
        // DataUtils.isPrivileged decides between the in-app composer and the device's mail app.
        // The composer gets the address as contactAddress and the write-mail title resource.
        if (DataUtils.isPrivileged("Email", "manager", userId)) {
            Intent intent = new Intent(activity, MailSendActivity.class);
            intent.putExtra("operation", MailConstant.MailSendOperation.MAIL_OPERATION_SEND.getValue());
            intent.putExtra("operationName", R.string.mail_write);
            intent.putExtra("contactAddress", address);
            activity.startActivity(intent);
        } else {
            // A null address gives a bare "mailto:", so a mail app still opens with an empty
            // recipient.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + (address == null ? "" : address)));
            try {
                activity.startActivity(intent);
            } catch (Exception e) {
                Utils.showToast(R.string.file_open_fail);
            }
        }
    }

    /**
     * Opens the mail at the position of the list in the preview.
     */
    public static void toMailPreviewActivity(int position, MailListAdapter adapter, Activity activity, Long folderId,
            String folderName) {
        ArrayList<MailItem> items = adapter.getItems();
        // Guards against a stale position, for example when the list changed while the receipt
        // request was running; in that case nothing opens.
        if (items == null || position < 0 || position >= items.size()) {
            return;
        }
        MailItem mailItem = items.get(position);
        if (mailItem == null) {
            return;
        }
        Intent intent = new Intent(activity, MailPreviewActivity.class);
        intent.putExtra("dataId", mailItem.getDataId());
        intent.putExtra("folderId", folderId);
        intent.putExtra("folderName", folderName);
        intent.putExtra("isRead", mailItem.isRead());
        intent.putExtra("isFlag", mailItem.getFlag());
        intent.putExtra("needReceipt", mailItem.isNeedReceipt());
        intent.putExtra("position", position);
        intent.putExtra("emailId", mailItem.getEmailId());
        intent.putExtra("openedCount", mailItem.getOpenedCount());
        // The whole list goes with the intent, so its items must be serializable for the intent to
        // be delivered.
        intent.putExtra("mailItems", items);
        // CLEAR_TOP removes the activities above an existing preview in the task instead of
        // stacking a second preview.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The caller's onActivityResult must check this same request code to read what the preview
        // returns.
        activity.startActivityForResult(intent, 3003);
    }

    /**
     * Asks whether to send the read receipt the sender asked for, tells the server the answer and
     * then opens the mail.
     */
    public static void showConfirmDialog(final FragmentActivity activity, final MailListAdapter adapter, final int position,
            final Long folderId, final String folderName) {
        ArrayList<MailItem> items = adapter.getItems();
        if (items == null || position < 0 || position >= items.size()) {
            return;
        }
        MailItem mailItem = items.get(position);
        // The item is read once here for the dialog. The later open reads the list again by
        // position, against whatever the adapter holds by then.
        final Long dataId = mailItem.getDataId();
        String address = mailItem.getAddress();
        final ConfirmDialog confirmDialog = new ConfirmDialog(activity);
        confirmDialog.setContentView(R.layout.confirm_dialog_center);
        confirmDialog.setCenter(true);
        String msg = activity.getResources().getString(R.string.require_receipt);
        if (StringUtils.hasLength(address)) {
            // The sender's address is put in front of the prompt text with no separator added.
            msg = address.concat(msg);
        }
        confirmDialog.setmConfirmText(activity.getResources().getString(R.string.send_receipt));
        confirmDialog.setmCancelText(activity.getResources().getString(R.string.no_send_receipt));
        confirmDialog.setMessageText(msg);
        // Both buttons dismiss the dialog first and differ only in the server action they request,
        // so the mail opens either way.
        confirmDialog.setShowConfirm(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
                answerReceipt(R.string.act_send_mail_receipt, dataId, position, adapter, activity, folderId, folderName);
            }
        });
        confirmDialog.setmCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
                answerReceipt(R.string.act_no_send_mail_receipt, dataId, position, adapter, activity, folderId, folderName);
            }
        });
        confirmDialog.show();
    }

    private static void answerReceipt(int action, Long dataId, final int position, final MailListAdapter adapter,
            final Activity activity, final Long folderId, final String folderName) {
        // The server gets only the mail's dataId; the user's choice is carried by which action is
        // requested.
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("dataId", String.valueOf(dataId));
        HttpRequestProxy.getInstance().request(String.class, action, paramsMap, new SubRequestCallback<String>() {
            @Override
            public void success(String result) {
                // Success, an error reply and a network failure all open the preview, so a failed
                // receipt never keeps the user from reading the mail.
                toMailPreviewActivity(position, adapter, activity, folderId, folderName);
            }

            @Override
            public void responseError(int resultCode, String errorMessage) {
                toMailPreviewActivity(position, adapter, activity, folderId, folderName);
            }

            @Override
            public void serverFailure(RetrofitError error) {
                toMailPreviewActivity(position, adapter, activity, folderId, folderName);
            }
        }, true);
    }
}
