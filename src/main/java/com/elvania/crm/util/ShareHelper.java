/*
 * Shows a grid dialog of three share targets. A tap dismisses the dialog and joins the title,
 * description and link into one text on three lines. It then opens the SMS compose screen, a
 * system chooser for text, or copies only the link.
 */
package com.elvania.crm.util;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.widget.customer.GridViewDialog;
import com.elvania.saas.crm.R;
import com.sina.weibo.sdk.auth.sso.SsoHandler;

/**
 * Shares an invitation (title, text and link) by short message, by any app that takes text, or by
 * copying the link.
 */
public class ShareHelper {

    /**
     * The app ids the share platforms know the app by.
     */
    public enum AppID {
        weixin(R.string.share_app_id_weixin);

        private final int resId;

        AppID(int resId) {
            this.resId = resId;
        }

        public String getValue() {
            // The id is read from the string resources on each call, through the application.
            return MainApplication.getInstance().getString(resId);
        }
    }

    /**
     * The order fixes the positions read in onItemClick: 0 is SMS, 1 is the chooser, and any other
     * position copies the link.
     */
    private static final String[] TARGETS = {"短信", "更多", "复制链接"};

    private final FragmentActivity activity;
    /**
     * Replaced by each showRegisterDialog call.
     */
    private GridViewDialog dialog;
    private SsoHandler mSsoHandler;

    public ShareHelper(FragmentActivity activity) {
        this.activity = activity;
    }

    public GridViewDialog getDialog() {
        return dialog;
    }

    /**
     * The Weibo sign-in under way, or null.
     */
    public SsoHandler getmSsoHandler() {
        return mSsoHandler;
    }

    /**
     * Shows the share targets for the invitation.
     */
    public void showRegisterDialog(final String title, final String description, final String url) {
        dialog = new GridViewDialog(activity);
        dialog.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, TARGETS));
        dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                // Null parts become empty but keep their line: title "A", no description and link
                // "u" give "A\n\nu".
                String text = (title == null ? "" : title) + "\n" + (description == null ? "" : description) + "\n"
                        + (url == null ? "" : url);
                switch (position) {
                    case 0:
                        // "smsto:" with no number opens messaging with the recipient left empty,
                        // and "sms_body" prefills the text.
                        Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
                        sms.putExtra("sms_body", text);
                        start(sms);
                        break;
                    case 1:
                        Intent send = new Intent(Intent.ACTION_SEND);
                        send.setType("text/plain");
                        send.putExtra(Intent.EXTRA_SUBJECT, title);
                        send.putExtra(Intent.EXTRA_TEXT, text);
                        start(Intent.createChooser(send, title));
                        break;
                    default:
                        // Copies the raw link, not the joined text.
                        ViewHelper.copy(url);
                        Utils.showToast("链接已复制");
                        break;
                }
            }
        });
        dialog.show();
    }

    private void start(Intent intent) {
        // When no app handles the intent, startActivity throws ActivityNotFoundException; the user
        // gets a toast instead of a crash.
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            Utils.showToast(R.string.file_open_fail);
        }
    }
}
