/*
 * Composite mail-recipient row. init inflates a layout and connects the name label, address text,
 * contact-picker button and address control, and sends taps on the surrounding frame to the
 * address control. Recipients reach the control in two ways: dealtSelectContact takes a list
 * returned in an Intent, and addContact takes one contact. Both build a Recipient and skip
 * addresses that the control's current address text already contains. setSelectBtnOnClick makes
 * the picker button open the contacts screen for a result. init must run first, because every
 * other method uses fields it sets.
 */
package com.elvania.crm.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvania.crm.activity.mail.MailContactsActivity;
import com.elvania.crm.activity.mail.MailSendActivity;
import com.elvania.crm.data.model.mail.MailContact;
import com.elvania.crm.data.model.mail.Recipient;
import com.elvania.crm.util.StringUtils;
import com.elvania.saas.crm.R;

import java.util.ArrayList;

/**
 * 邮件收件人模块
 */
public class MailAddressView extends LinearLayout {

    private TextView displayName;

    private TextView mAddressText;

    private XMailAddressView2 mailAddressView;

    private FrameLayout frameLayout;

    private ImageButton btnSelectAllContacts;

    public MailAddressView(Context context) {
        super(context);
    }

    public MailAddressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The constructors add no children, so the views exist only after this call. The address
     * control is handed the same text view and picker button that this view keeps.
     */
    public void init(final MailSendActivity activity, Long empId) {
        View view = View.inflate(getContext(), R.layout.mail_address_view, null);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        displayName = (TextView) view.findViewById(R.id.tv_mail_send_textView);
        btnSelectAllContacts = (ImageButton) view.findViewById(R.id.tv_select_all_contacts);

        mAddressText = (TextView) view.findViewById(R.id.compose_addr_view_textview);
        mailAddressView = (XMailAddressView2) view.findViewById(R.id.compose_addr_view_addrsviewcontrol);
        mailAddressView.init(activity, mAddressText, btnSelectAllContacts, empId);

        frameLayout = (FrameLayout) view.findViewById(R.id.compose_addr_view_ll);
        // A tap anywhere in the frame, not only on the address control, goes to the control's
        // onClicked handler.
        frameLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mailAddressView.onClicked();
            }
        });

    }

    /**
     * Takes a string resource id, not text.
     */
    public void setDisplayName(int resouceId) {
        displayName.setText(resouceId);
    }

    public XMailAddressView2 getMailAddressView() {
        return mailAddressView;
    }

    public ImageButton getBtnSelectAllContacts() {
        return btnSelectAllContacts;
    }

    /**
     * 邮件选择收件人
     * 
     * @param data
     */
    public void dealtSelectContact(Intent data) {
        // The extra must hold an ArrayList of MailContact under the key selectedItems; a missing
        // extra yields null and nothing is added.
        ArrayList<MailContact> selectedItems = (ArrayList<MailContact>) data.getSerializableExtra("selectedItems");
        MailContact mailContact;
        if (selectedItems != null && selectedItems.size() > 0) {
            // Read once, before any contact of this batch is added, and used as a substring test
            // against the whole text.
            String addressText = mailAddressView.getAddressText();
            for (int i = 0; i < selectedItems.size(); i++) {
                Recipient recipient = new Recipient();
                mailContact = selectedItems.get(i);
                String emailAddress = mailContact.getMailAddress();

                if (!StringUtils.hasLength(emailAddress)) {
                    continue;
                }

                if (addressText.contains(emailAddress)) {
                    continue;
                }

                recipient.setMail(emailAddress);
                recipient.setName(mailContact.getName());
                mailAddressView.addRecipent(recipient, true);
            }
        }
    }

    /**
     * 添加单个收件人
     * 
     * @param mailContact
     */
    public void addContact(MailContact mailContact) {
        // The typed text in the control's edit field is cleared even when the contact is null.
        mailAddressView.getmEdit().setText("");
        if (mailContact != null) {
            String addressText = mailAddressView.getAddressText();
            Recipient recipient = new Recipient();
            String mailAddress = mailContact.getMailAddress();
            recipient.setMail(mailAddress);
            recipient.setName(mailContact.getName());
            // An empty address is never added, because contains("") is always true; a null address
            // is skipped by the explicit check.
            if (mailAddress != null && !addressText.contains(mailAddress)) {
                mailAddressView.addRecipent(recipient, true);
            }
        }
    }

    public void setSelectBtnOnClick(final MailSendActivity activity, final int reqestCode) {
        btnSelectAllContacts.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent receiverIntent = new Intent(activity, MailContactsActivity.class);
                // CLEAR_TOP brings back a contacts screen already in the task and closes the
                // activities above it, instead of stacking another one.
                receiverIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivityForResult(receiverIntent, reqestCode);
            }
        });
    }
}
