/*
 * Binds customer records to swipeable list rows that show a name with the search term tinted blue,
 * an address, a date or distance, and owner and favourite icons for the nearby and collection list
 * types. Every swipe action in a row is hidden. Private helpers send requests through
 * HttpRequestProxy to delete a customer, toggle its favourite flag or fetch its contacts. Each
 * helper keeps its pending request in a field, so a repeated call cancels the earlier one. Each
 * shows a progress dialog before sending and dismisses it in every callback. Fetched contacts fill
 * a picker dialog that starts a phone call or an email.
 */
package com.elvania.crm.adapter.approval;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.call.DialingActivity;
import com.elvania.crm.activity.customer.CustomerCreateActivity;
import com.elvania.crm.adapter.customer.ContactsDialogAdapter;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.customer.CustomerContact;
import com.elvania.crm.data.model.customer.saas.ContactsDialogData;
import com.elvania.crm.data.model.customer.saas.Customer;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.dao.customer.CustomerDaoImpl;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.DateUtils;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.EmailUtil;
import com.elvania.crm.util.PhoneUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.customer.HighSeasCusomerOperation;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.crm.widget.customer.ListDialog;
import com.elvania.crm.widget.swipeLayout.SwipeLayoutAdapter;
import com.elvania.saas.crm.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

public class ApprovalCustomerListAdapter extends SwipeLayoutAdapter<Customer> {

    /**
     * List-type codes stored in mListType by setListType; only TYPE_NEARBY and TYPE_COLLECTION
     * change how a row is drawn.
     */
    public static final int TYPE_NORMAL = 0;

    public static final int TYPE_NEARBY = 1;

    public static final int TYPE_COLLECTION = 2;

    public static final int TYPE_HIGHSEAS = 3;

    private FragmentActivity mContext;

    /**
     * Starts at TYPE_NORMAL, so the header and favourite icons stay hidden until a caller sets
     * another type.
     */
    private int mListType = 0;

    /**
     * Only the value 2 is tested; it selects DateUtils.timeToDate for the created date, and any
     * other value parses and reformats the date instead.
     */
    private int mTimeType = 1;

    /**
     * Each RequestResult field holds the pending request of one kind, so the next request of that
     * kind can cancel it first.
     */
    private RequestResult<Object> deleteCustomerRequestResult;

    private RequestResult<String> collectCustomerRequestResult;

    private RequestResult<List<CustomerContact>> customerContactsRequestResult;

    /**
     * Starts as an empty string rather than null, because setContentView calls
     * name.indexOf(search) and search.length() on it.
     */
    private String search = "";

    /**
     * Sent as CONSTANT_OWNERID with every request and compared with the owner id before a delete,
     * so it must be set before a delete is tried.
     */
    private Long employeeId;

    private boolean isLastTimeSort;

    private HighSeasCusomerOperation highSeasCusomerOperation;

    /**
     * Uses the approval row layout and forwards row clicks to itemListener; the width passed to
     * the base class is the full window width.
     */
    public ApprovalCustomerListAdapter(FragmentActivity context, List<Customer> items, ItemClickListener itemListener, Long employeeId) {
        super(context, R.layout.approval_customer_list_item, R.layout.customer_list_action2, DisplayUtil.getWindowWidth());
        mContext = context;
        this.items = items;
        this.employeeId = employeeId;
        this.itemCliclListener = itemListener;
    }

    /**
     * Uses the generic customer row layout and sets no click listener.
     */
    public ApprovalCustomerListAdapter(FragmentActivity context, List<Customer> items, Long employeeId) {
        super(context, R.layout.customer_list_item, R.layout.customer_list_action2, DisplayUtil.getWindowWidth());
        mContext = context;
        this.items = items;
        this.employeeId = employeeId;
    }

    public void setSearch(String search) {
        this.search = search;
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }

    /**
     * Returns null when there is no list, otherwise a new and possibly empty list of the rows
     * whose check state is set, in list order.
     */
    public List<Customer> getSelectedItems() {
        List<Customer> selectedItems = null;
        if (items == null) {
            return null;
        } else {
            selectedItems = new ArrayList<Customer>();
            for (int i = 0; i < items.size(); i++) {
                if (isChecked(i)) {
                    selectedItems.add(items.get(i));
                }
            }
        }
        return selectedItems;
    }

    /**
     * Same walk as getSelectedItems, but collects ids as strings; a null id becomes the text
     * "null" through string concatenation.
     */
    public List<String> getSeletedItemsId() {
        List<String> selectedItems = null;
        if (items == null) {
            return null;
        } else {
            selectedItems = new ArrayList<String>();
            for (int i = 0; i < items.size(); i++) {
                if (isChecked(i)) {
                    selectedItems.add(items.get(i).getId() + "");
                }
            }
        }
        return selectedItems;
    }

    public void setListType(int type) {
        this.mListType = type;
    }

    public void setTimeType(int type) {
        this.mTimeType = type;
    }

    /**
     * Keeps the caller's list itself, not a copy, and redraws at once.
     */
    public void setItems(List<Customer> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public List<Customer> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return null == items ? 0 : items.size();
    }

    @Override
    public Customer getItem(int position) {
        return null == items ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids shift whenever rows are removed or replaced.
        return position;
    }

    @Override
    public void setContentView(View contentView, int position, HorizontalScrollView parent) {
        super.setContentView(contentView, position, parent);

        TextView tvName = ((TextView) contentView.findViewById(R.id.cust_item_name));
        TextView tvAddress = ((TextView) contentView.findViewById(R.id.cust_item_address));
        TextView tvTime = ((TextView) contentView.findViewById(R.id.cust_item_time));
        ImageView ivHeader = ((ImageView) contentView.findViewById(R.id.iv_header));
        ImageView ivCollections = ((ImageView) contentView.findViewById(R.id.cust_item_collection));
        CheckBox cb = (CheckBox) contentView.findViewById(im.quar.autolayout.R.id.checkbox);

        // Reads the backing list directly, so items must be non-null whenever a row is drawn.
        Customer item = items.get(position);
        if (item != null) {
            if (mListType == TYPE_COLLECTION || mListType == TYPE_NEARBY) {
                ivHeader.setVisibility(View.VISIBLE);
                // A customer with no owner gets the high-seas head image; any owner gets the "my
                // customer" image.
                if (item.getOwnerId() == null) {
                    ivHeader.setImageResource(R.mipmap.customer_head_highsea);
                } else {
                    ivHeader.setImageResource(R.mipmap.customer_head_my);
                }
            } else {
                ivHeader.setVisibility(View.GONE);
            }

            String name = item.getName();
            SpannableString nameSpan = new SpannableString(name);

            // highlight the search text within the name
            int index = name.indexOf(search);
            // A match at 0 and no match (-1) both give start 0; with no match, end equals start
            // and the span is empty. Example: name "Acme Trading" and search "Trad" give index 5
            // and a span from 5 to 9.
            int start = index > 0 ? index : 0;
            int end = index < 0 ? start : start + search.length();

            nameSpan.setSpan(new ForegroundColorSpan(Color.BLUE), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

            tvName.setText(nameSpan);

            String address = item.getAddr();
            if (!StringUtils.hasLength(address)) {
                address = mContext.getResources().getString(R.string.customer_no_address);
            }

            tvAddress.setText(address);

            String createdDate = item.getCreatedDate();

            String time = "";
            // An empty or missing created date leaves the time text blank.
            if (StringUtils.hasLength(createdDate)) {
                if (this.mTimeType == 2) {
                    time = DateUtils.timeToDate(createdDate, "yyyy-MM-dd");
                } else {
                    time = DateUtils.getDateString(DateUtils.stringDateToDate(createdDate), "yyyy-MM-dd");
                }
            }
            tvTime.setText(time);

            // A non-empty distance replaces the date just set, so nearby rows show distance
            // instead of time.
            if (!TextUtils.isEmpty(item.getDistance())) {
                tvTime.setText(item.getDistance());
            }

            // Checkboxes appear on every row only while at least one row is checked, which acts as
            // a selection mode.
            if (getCheckedItemCount() > 0) {
                cb.setVisibility(View.VISIBLE);
                cb.setChecked(isChecked(position));
            } else {
                cb.setVisibility(View.GONE);
            }

            if (mListType == TYPE_NEARBY || mListType == TYPE_COLLECTION) {
                ivCollections.setVisibility(View.VISIBLE);
                ivCollections.setImageResource(item.isCollection() ? R.mipmap.collection : R.mipmap.uncollection);
            } else {
                ivCollections.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void setActionView(View actionView, final int position, HorizontalScrollView parent) {
        // The fetched item is not used; every action view and the tag are hidden, so a swipe
        // reveals no buttons.
        getItem(position);
        TextView tvAction0 = (TextView) actionView.findViewById(R.id.action_0);
        TextView tvAction1 = (TextView) actionView.findViewById(R.id.action_1);
        TextView tvAction2 = (TextView) actionView.findViewById(R.id.action_2);
        TextView tagView = (TextView) actionView.findViewById(R.id.action_tag);

        tvAction0.setVisibility(View.GONE);
        tvAction1.setVisibility(View.GONE);
        tvAction2.setVisibility(View.GONE);
        tagView.setVisibility(View.GONE);
    }

    /**
     * Opens the edit screen with request code 40005 only when the current user holds the Customer
     * update privilege; otherwise it shows a toast.
     */
    private void editCustomer(Customer customer) {
        boolean isPrivilegedCreate = DataUtils.isPrivileged("Customer", "update", DataUtils.getUserId());
        if (isPrivilegedCreate) {
            Intent intent = new Intent(mContext, CustomerCreateActivity.class);
            intent.putExtra("isEdit", true);
            intent.putExtra("mCustomerId", customer.getId() + "");
            mContext.startActivityForResult(intent, 40005);
        } else {
            Utils.showToast("没有编辑权限");
        }

    }

    /**
     * Confirm-then-delete entry point; the delete privilege is checked first, and the request
     * overload with the swapped arguments runs only after the user confirms.
     */
    private void deleteCustomer(final Customer customer, final int position) {
        if (customer != null) {
            boolean isPrivilegedDelete = DataUtils.isPrivileged("Customer", "delete", DataUtils.getUserId());
            if (!isPrivilegedDelete) {
                Utils.showToast("没有删除权限");
                return;
            }
            // Both conditions must hold: the customer's owner equals employeeId and its cstName
            // equals the literal "5010"; any other customer gets the not-your-customer toast.
            if (employeeId.equals(customer.getOwnerId()) && "5010".equals(customer.getCstName())) {
                final ConfirmDialog confirmDialog = new ConfirmDialog(mContext);
                confirmDialog.setMessageText(mContext.getResources().getString(R.string.customer_delete_message));
                confirmDialog.setShowConfirm(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        confirmDialog.dismiss();
                        // 这里做删除数据操作
                        deleteCustomer(position, customer);
                    }

                });
                confirmDialog.show();
            } else {// 不是自己负责的客户
                Utils.showToast(String.format(mContext.getResources().getString(R.string.not_you_customer_cooperation_tips), mContext.getResources().getString(R.string.delete)));
            }
        }
    }

    private void setActionProperty(TextView tvAction, int rid, int color) {
        tvAction.setText(rid);
        tvAction.setBackgroundResource(color);
    }

    private void setActionProperty(TextView tvAction, String content, int color) {
        tvAction.setText(content);
        tvAction.setBackgroundResource(color);
    }

    /**
     * Sends the delete request; on success the row leaves the in-memory list and the local
     * customer table, and its check state is cleared.
     */
    private void deleteCustomer(final int position, final Customer customer) {// 删除客户

        // Cancelling the previous delete keeps at most one delete in flight, so a stale success
        // cannot remove a second row.
        if (deleteCustomerRequestResult != null) {
            deleteCustomerRequestResult.cancle();
            deleteCustomerRequestResult = null;
        }

        Utils.showDialog(mContext);

        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("id", customer.getId() + "");
        paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));
        // The trailing Boolean array is passed through to HttpRequestProxy as given.
        deleteCustomerRequestResult = HttpRequestProxy.getInstance().request((Type) Result.class, R.string.action_deleteCustomer, paramsMap, new SubRequestCallback<Object>() {

            @Override
            public void success(Object result) {

                // Any exception during the local cleanup shows the delete-exception toast instead
                // of the success path; the finally block still closes the progress dialog.
                try {
                    removeItme(customer);
                    notifyDataSetChanged();
                    Utils.showToast(R.string.customer_delete_success);
                    CustomerDaoImpl customerDao = (CustomerDaoImpl) DBHelper.getInstance().getDao(Customer.class);
                    if (customerDao != null) {
                        customerDao.deleteById(customer.getId());
                    }
                    // Clears the check state at the old position after the list has shrunk, so the
                    // checked-row count no longer includes the deleted row.
                    setItemChecked(position, false);
                } catch (Exception e) {
                    Utils.showToast(R.string.customer_delete_exception);
                } finally {
                    Utils.dismissDialog();
                }

            }

            @Override
            public void serverFailure(RetrofitError error) {
                Utils.dismissDialog();
            }

            @Override
            public void responseError(int errorCode, String msg) {
                Utils.dismissDialog();
            }

        }, new Boolean[]{true});

    }

    /**
     * flag 0 means email and any other value means phone; the fetched contacts are stored on the
     * customer before showList reads them.
     */
    private void loadContactsMsg(final Customer customer, final int flag) {// 联系人信息

        if (customerContactsRequestResult != null) {
            customerContactsRequestResult.cancle();
            customerContactsRequestResult = null;
        }
        Utils.showDialog(mContext);

        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("ids", String.valueOf(customer.getId()));
        paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));

        Type type = new TypeToken<Result<List<CustomerContact>>>() {
        }.getType();
        customerContactsRequestResult = HttpRequestProxy.getInstance().request(type, R.string.action_customer_contacts, paramsMap, new SubRequestCallback<List<CustomerContact>>() {

            @Override
            public void success(List<CustomerContact> result) {
                try {
                    // Exceptions from storing or showing the list are swallowed, so a failure only
                    // closes the progress dialog.
                    customer.setContacts(result);
                    showList(customer, flag);
                } catch (Exception e) {

                } finally {
                    Utils.dismissDialog();
                }
            }

            @Override
            public void serverFailure(RetrofitError error) {
                Utils.dismissDialog();
            }

            @Override
            public void responseError(int errorCode, String msg) {
                Utils.dismissDialog();
            }

        }, true);

    }

    private void changeCollection(final Customer customer) {

        if (collectCustomerRequestResult != null) {
            collectCustomerRequestResult.cancle();
            collectCustomerRequestResult = null;
        }
        Utils.showDialog(mContext);
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("id", customer.getId() + "");

        paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));

        // Sends type 1 when the customer is already a favourite and 0 when it is not.
        boolean isCollection = customer.isCollection();
        if (isCollection) {
            paramsMap.put("type", String.valueOf(1));
        } else {
            paramsMap.put("type", String.valueOf(0));
        }

        collectCustomerRequestResult = HttpRequestProxy.getInstance().request(String.class, R.string.action_customer_collection, paramsMap, new SubRequestCallback<String>() {

            @Override
            public void success(String result) {
                // The local flag is flipped only on success, and the list redraws in finally so
                // the favourite icon matches the new state.
                try {
                    if (customer != null) {
                        if (customer.isCollection()) {
                            customer.setCollection(false);
                            Utils.showToast(R.string.customer_uncollection_success);
                        } else {
                            customer.setCollection(true);
                            Utils.showToast(R.string.customer_collection_success);
                        }
                    }
                } catch (Exception e) {

                } finally {
                    Utils.dismissDialog();
                    notifyDataSetChanged();
                }
            }

            @Override
            public void serverFailure(RetrofitError error) {
                Utils.dismissDialog();
            }

            @Override
            public void responseError(int errorCode, String msg) {
                Utils.dismissDialog();
            }

        }, true);

    }

    /**
     * Builds picker entries from contacts, then puts the customer's own address or number first.
     * Example for a phone lookup: one contact with tel and mobile plus a customer tel gives
     * [customer tel, contact tel, contact mobile].
     */
    private void showList(final Customer customer, int flag) {// 获取邮箱地址或联系方式并显示

        List<CustomerContact> items = customer.getContacts();
        final List<ContactsDialogData> dataList = new ArrayList<ContactsDialogData>();
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                CustomerContact contact = items.get(i);
                // Data type 2 marks an email entry and 0 a phone entry; the click handler below
                // switches on these same codes.
                if (flag == 0) {// 邮件
                    if (!TextUtils.isEmpty(contact.getEmail())) {
                        dataList.add(new ContactsDialogData(2, contact.getEmail(), contact.getName() == null ? null : contact.getName(), contact.getId()));
                    }
                } else {// 电话
                    if (!TextUtils.isEmpty(contact.getTel())) {
                        dataList.add(new ContactsDialogData(0, contact.getTel(), contact.getName() == null ? null : contact.getName(), contact.getId()));
                    }
                    // A contact with both a tel and a mobile gets two entries, one for each
                    // number.
                    if (!TextUtils.isEmpty(contact.getMobile())) {
                        dataList.add(new ContactsDialogData(0, contact.getMobile(), contact.getName() == null ? null : contact.getName(), contact.getId()));
                    }
                }
            }
        }

        if (flag == 0) {// 邮件
            if (!TextUtils.isEmpty(customer.getEmail())) {
                dataList.add(0, new ContactsDialogData(2, customer.getEmail(), customer.getName() == null ? null : customer.getName()));
            }
        } else {// 电话
            if (!TextUtils.isEmpty(customer.getTel())) {
                ContactsDialogData data = new ContactsDialogData(0, customer.getTel(), customer.getName() == null ? null : customer.getName());
                // The customer's own number is flagged so the dialer gets no linker extras for it.
                data.setIsCustomer(true);
                dataList.add(0, data);
            }
        }

        // With no usable address or number, a toast is shown and no dialog opens.
        if (dataList.size() == 0) {
            if (flag == 0) {
                Utils.showToast(R.string.contacts_not_found_mail_address);
            } else {
                Utils.showToast(R.string.contacts_not_found_contact);
            }
        } else {
            final long customerId = customer.getId();
            final String customerName = customer.getName();
            final ListDialog mDialog = new ListDialog(mContext);
            mDialog.setAdapter(new ContactsDialogAdapter(mContext, dataList));
            mDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    int type = dataList.get(position).getDataType();
                    String data = dataList.get(position).getData();
                    switch (type) {
                        case 0:
                            Intent intent = new Intent(mContext, DialingActivity.class);
                            // An id of 0 or less is sent as an empty string; a null name becomes
                            // the text "null" through String.valueOf.
                            intent.putExtra("customerId", customerId > 0 ? String.valueOf(customerId) : "");
                            intent.putExtra("customerName", String.valueOf(customerName));
                            if (!dataList.get(position).isCustomer()) {// 联系人
                                intent.putExtra("linkerId", dataList.get(position).getContactId() > 0 ? String.valueOf(dataList.get(position).getContactId()) : "");
                                intent.putExtra("linkerName", String.valueOf(dataList.get(position).getName()));
                            }
                            intent.putExtra("calleeNbr", String.valueOf(data));
                            PhoneUtils.callHbyPhone(mContext, intent);
                            break;

                        case 2:
                            EmailUtil.sendMail(mContext, data, DataUtils.getUserId());
                            break;
                        default:
                            break;
                    }

                }

            });

            mDialog.show();
        }

    }

    /**
     * Removes by equals, so it relies on how Customer defines equality rather than on position.
     */
    private void removeItme(Customer customer) {
        items.remove(customer);
    }

    /**
     * Replaces every row whose non-null id equals the given customer's id, and redraws even when
     * there is no list.
     */
    public void replaceItem(Customer customer) {
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getId() != null && items.get(i).getId().equals(customer.getId())) {
                    items.set(i, customer);
                }
            }

        }
        notifyDataSetChanged();
    }

    public void setHighSeasCusomerOperation(HighSeasCusomerOperation highSeasCusomerOperation) {
        this.highSeasCusomerOperation = highSeasCusomerOperation;
    }

    public void setmTimeType(int mTimeType) {
        this.mTimeType = mTimeType;
    }

}
