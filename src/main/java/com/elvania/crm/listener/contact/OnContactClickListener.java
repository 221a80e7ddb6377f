/*
 * Offers a customer contact's phone numbers or email in a list dialog and acts on the chosen
 * entry. Each constructor fills dataList once from either a string map or a CustomerContact,
 * chosen by optionType. With 0 it adds mobile then tel as type-0 entries, with 2 it adds the email
 * as a type-2 entry, and any other value adds nothing. onClick shows the list, or a toast when the
 * list is empty. onItemClick dismisses the dialog and then either starts DialingActivity through
 * PhoneUtils or sends mail through EmailUtil.
 */
package com.elvania.crm.listener.contact;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;

import com.umeng.analytics.MobclickAgent;
import com.elvania.crm.activity.call.DialingActivity;
import com.elvania.crm.adapter.customer.ContactsDialogAdapter;
import com.elvania.crm.data.model.customer.CustomerContact;
import com.elvania.crm.data.model.customer.saas.ContactsDialogData;
import com.elvania.crm.util.EmailUtil;
import com.elvania.crm.util.PhoneUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.customer.ListDialog;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OnContactClickListener implements View.OnClickListener,
    AdapterView.OnItemClickListener {
    private Activity activity;
    private List<ContactsDialogData> dataList;
    /**
     * Set only by the CustomerContact constructor; onItemClick reads it before falling back to
     * entity.
     */
    private CustomerContact customerContact;
    /**
     * Set only by the map constructor; the keys read are mobile, tel, email, cust_id,
     * customerName, id and name.
     */
    private Map<String, String> entity;
    private Long employeeId;
    /**
     * Created anew on each click that has entries; onItemClick dismisses it before acting.
     */
    private ListDialog mDialog;

    public OnContactClickListener(Activity activity,
                                  Map<String, String> entity, Long employeeId, int optionType) {
        super();
        this.activity = activity;
        this.employeeId = employeeId;
        dataList = new ArrayList<>();
        this.entity = entity;

        // Type codes 0 and 2 match the cases in onItemClick; optionType 1 or any other value falls
        // to default and leaves dataList empty.
        switch (optionType) {
            case 0: {
                // Analytics events are sent only from this constructor, and only when the listener
                // is built, not when the list is shown.
                MobclickAgent.onEvent(activity, "w_Telephone");
                String mobile = entity.get("mobile");
                String tel = entity.get("tel");
                // Values that fail hasLength are skipped; for example, a present mobile and an
                // empty tel give a single entry.
                if (StringUtils.hasLength(mobile)) {
                    dataList.add(new ContactsDialogData(
                                     0, mobile));
                }
                if (StringUtils.hasLength(tel)) {
                    dataList.add(new ContactsDialogData(
                                     0, tel));
                }
            }
            break;
            case 2: {
                MobclickAgent.onEvent(activity, "w_mail");
                String mail = entity.get("email");
                if (StringUtils.hasLength(mail)) {
                    dataList.add(new ContactsDialogData(
                                     2, mail));
                }
            }
            break;
            default:
                break;
        }
    }

    public OnContactClickListener(Activity activity,
                                  CustomerContact contact, Long employeeId, int optionType) {
        super();
        this.activity = activity;
        this.employeeId = employeeId;
        dataList = new ArrayList<>();
        this.customerContact = contact;
        String mobile = "";
        switch (optionType) {
            case 0:
                // contact must be non-null for optionType 0 or 2, because its getters are called
                // directly.
                mobile = contact.getMobile();
                String tel = contact.getTel();
                if (StringUtils.hasLength(mobile)) {
                    dataList.add(new ContactsDialogData(
                                     0, mobile));
                }
                if (StringUtils.hasLength(tel)) {
                    dataList.add(new ContactsDialogData(
                                     0, tel));
                }
                break;
            case 2:
                String mail = contact.getEmail();
                if (StringUtils.hasLength(mail)) {
                    dataList.add(new ContactsDialogData(
                                     2, mail));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        if (activity != null) {
            // An empty list, from an unmatched optionType or from no usable values, shows the
            // not-found toast instead of a dialog.
            if (dataList != null && dataList.size() > 0) {
                // The activity must be a FragmentActivity, or this cast throws ClassCastException.
                mDialog = new ListDialog(((FragmentActivity) activity));
                mDialog.setAdapter(new ContactsDialogAdapter(activity, dataList));
                mDialog.setOnItemClickListener(this);
                mDialog.show();
            } else {
                Utils.showToast(R.string.contacts_not_found_contact);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        if (mDialog != null) {
            mDialog.dismiss();
        }
        // position indexes dataList directly, which holds because the adapter was built on that
        // same list in the same order.
        int type = dataList.get(position).getDataType();
        String data = dataList.get(position).getData();

        switch (type) {
            case 0:
                Intent intent = new Intent(activity, DialingActivity.class);
                // Null ids become empty strings, while names pass through String.valueOf, so a
                // null name arrives as the text "null".
                if (customerContact != null) {
                    intent.putExtra(
                    "customerId",
                    customerContact.getCustomerId() != null ? String
                    .valueOf(customerContact.getCustomerId()) : "");
                    intent.putExtra("customerName",
                                    String.valueOf(customerContact.getCustomerName()));
                    intent.putExtra(
                    "linkerId",
                    customerContact.getId() != null ? String.valueOf(customerContact
                    .getId()) : "");
                    intent.putExtra("linkerName",
                                    String.valueOf(customerContact.getName()));
                } else if (entity != null) {
                    intent.putExtra("customerId", entity.get("cust_id"));
                    intent.putExtra("customerName", entity.get("customerName"));
                    intent.putExtra("linkerId", entity.get("id"));
                    intent.putExtra("linkerName", entity.get("name"));
                }
                intent.putExtra("calleeNbr", String.valueOf(data));
                PhoneUtils.callHbyPhone((FragmentActivity) activity, intent);
                break;
            case 2:
                // Type 2 hands the chosen address and employeeId to EmailUtil.
                EmailUtil.sendMail(activity, data, employeeId);
                break;
            default:
                break;
        }
    }

}
