/*
 * Binds a list of Customer records to swipeable rows: a content row with name, address and a date
 * or distance, and an action row revealed by swiping. The value passed to setListType picks which
 * fields and which action buttons each row gets. Button clicks check a privilege through DataUtils
 * and then do one of three things: launch an activity (edit, tags, dialing), hand a one-customer
 * list to the HighSeasCusomerOperation callback, or send an HTTP request through HttpRequestProxy
 * for delete, contact lookup or collection toggling. Each request kind keeps its pending
 * RequestResult in a field, so starting a new one first cancels the previous one of that kind.
 * Success callbacks change the shared items list or the Customer objects and then call
 * notifyDataSetChanged. Checked state lives in the superclass, and any checked row or select mode
 * hides the swipe actions and shows checkboxes instead.
 */
package com.elvania.crm.adapter.customer;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.call.DialingActivity;
import com.elvania.crm.activity.customer.CustomerCreateActivity;
import com.elvania.crm.activity.tag.TagActivity;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.constant.RequestCode;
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

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

/**
 * Rows are built from customer_list_item for the content and customer_list_action2 for the swipe
 * actions, with the window width handed to the superclass.
 */
public class CustomerListAdapter extends SwipeLayoutAdapter<Customer> {
    /**
     * The list types are consecutive ints from 0 to 4. setContentView and setActionView branch on
     * them. A value outside this range matches no branch, so a recycled row keeps whatever views
     * it was last bound with.
     */
    public static final int TYPE_NORMAL = 0;

    public static final int TYPE_NEARBY = TYPE_NORMAL + 1;

    public static final int TYPE_COLLECTION = TYPE_NEARBY + 1;

    public static final int TYPE_HIGHSEAS = TYPE_COLLECTION + 1;

    public static final int TYPE_MARKET_CUSTOMER = TYPE_HIGHSEAS + 1;

    /**
     * Kept as a FragmentActivity because startActivityForResult is called on it, so tag and edit
     * results return to that activity.
     */
    private FragmentActivity mContext;

    /**
     * May be null. The claim, allocate, move, sign-up and check-in buttons then do nothing after
     * their privilege check passes.
     */
    private HighSeasCusomerOperation highSeasCusomerOperation;

    /**
     * Used in three places: as the subject of the CustomerPool privilege checks, as the
     * CONSTANT_OWNERID request parameter, and to compare against a customer's owner before a
     * delete.
     */
    private Long employeeId;

    private int mListType = TYPE_NORMAL;

    private int mTimeType = 1; // 0.更新时间,1.创建时间,2.最后跟进时间。

    private boolean isSelectMode = false;//选择客户的模式

    private boolean isLastTimeSort = false;
    /**
     * Each holds the in-flight request of one kind so that a new request of that kind can cancel
     * it before starting.
     */
    private RequestResult<String> collectCustomerRequestResult;
    private RequestResult<Object> deleteCustomerRequestResult;
    private RequestResult<List<CustomerContact>> customerContactsRequestResult;
    private boolean isOutTime;
    /**
     * Set through setIsFromMarket. When true, deleteCustomer shows the confirm dialog without the
     * owner check.
     */
    private boolean isMarket;
    /**
     * Defaults to 0. A positive value makes editCustomer pass marketId, and makes a delete in the
     * market list send the unbind action instead of the plain delete.
     */
    private Long activityId = 0L;
    /**
     * Only stores the value. Rows and requests built afterwards use it.
     */
    public void setActivityId(Long activityId){
        this.activityId = activityId;
    }
    /**
     * Does not redraw. Checkbox and action visibility change on the next bind, so the caller must
     * notify the adapter.
     */
    public void setSelectMode(boolean b){
        isSelectMode = b;
    }

    /**
     * Stores the given list itself rather than a copy. Later removals and replacements therefore
     * change the caller's list too. This constructor leaves itemCliclListener unset.
     */
    public CustomerListAdapter(FragmentActivity context, List<Customer> items, Long employeeId) {
        super(context, R.layout.customer_list_item, R.layout.customer_list_action2,
            DisplayUtil.getWindowWidth());
        this.mContext = context;
        this.items = items;
        this.employeeId = employeeId;
    }
    /**
     * Read when a click happens, not when the row is bound, so the new id applies to every later
     * click.
     */
    public void setEmployeeId(Long employeeId){
        this.employeeId = employeeId;
    }

    /**
     * Same as the other constructor, but also sets the superclass row click listener.
     */
    public CustomerListAdapter(FragmentActivity context, List<Customer> items,
                    SwipeLayoutAdapter.ItemClickListener itemCliclListener, Long employeeId) {
        super(context, R.layout.customer_list_item, R.layout.customer_list_action2,
            DisplayUtil.getWindowWidth());
        this.mContext = context;
        this.items = items;
        this.employeeId = employeeId;
        this.itemCliclListener = itemCliclListener;
    }

    /**
     * Returns null when there is no list. Otherwise it returns a new list of the items whose
     * superclass checked flag is set, in position order. That list is empty when nothing is
     * checked.
     */
    public List<Customer> getSelectedItems(){
        List<Customer> result = null;
        if (items == null){
            result = null;
        }else {
            result = new ArrayList<>();
            for (int i = 0; i < items.size(); i++){
                if (isChecked(i)){
                    result.add(items.get(i));
                }
            }
        }

        return result;
    }
    /**
     * Ids are built by string concatenation, so a null id appears as the text "null".
     */
    public List<String> getSeletedItemsId(){
        List<String> result = null;
        if (items == null){
            result = null;
        }else {
            result = new ArrayList<>();
            for (int i = 0; i < items.size(); i++){
                if (isChecked(i)){
                    result.add(""+items.get(i).getId());
                }
            }
        }

        return result;
    }

    /**
     * Does not redraw. The new type takes effect when rows are next bound.
     */
    public void setListType(int mType) {
        this.mListType = mType;
    }

    public void setTimeType(int timeType) {//0.更新时间,1.创建时间,2.最后跟进时间
        this.mTimeType = timeType;
    }

    /**
     * Stores the list itself and redraws at once, unlike the type setters.
     */
    public void setItems(List<Customer> items) {
        this.items = items;
        this.notifyDataSetChanged();
    }

    public List<Customer> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Customer getItem(int position) {
        // Returns null only when there is no list. An out-of-range position throws from List.get.
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when items are removed.
        return position;
    }

    @Override
    public void setContentView(View contentView, final int position, HorizontalScrollView parent) {
        super.setContentView(contentView, position, parent);
        TextView tvName = (TextView) contentView.findViewById(R.id.cust_item_name);
        TextView tvAddress = (TextView) contentView.findViewById(R.id.cust_item_address);
        TextView tvTime = (TextView) contentView.findViewById(R.id.cust_item_time);
        ImageView ivHeader =(ImageView) contentView.findViewById(R.id.iv_header);
        ImageView ivCollections = (ImageView) contentView.findViewById(R.id.cust_item_collection);
        CheckBox cb = (CheckBox) contentView.findViewById(R.id.checkbox);
        RelativeLayout marketRel = (RelativeLayout)contentView.findViewById(R.id.market_cust_item_rel);
        TextView tvMarketTime = (TextView)contentView.findViewById(R.id.market_cust_item_time);
        TextView tvMarketLapse = (TextView)contentView.findViewById(R.id.market_cust_item_lapse);
        View marketLine = contentView.findViewById(R.id.market_cut_line);
        View customerDivider = contentView.findViewById(R.id.customer_gray_divider);
        final Customer item = items.get(position);

        if (item != null) {
            String name = item.getName();
            tvName.setText(name);
            String address = item.getAddr();
            // A missing or empty address falls back to the customer_no_address string.
            if (!StringUtils.hasLength(address)) {
                address = mContext.getResources().getString(R.string.customer_no_address);
            }
            tvAddress.setText(address);
            // The created date is the default. A time type of 2 switches to the last contact date,
            // 0 switches to the updated date, and any other value, including 1, keeps the created
            // date.
            String time = item.getCreatedDate();
            if (mTimeType == 2){
                time = item.getLastContactDate();
            }else if (mTimeType == 0){
                time = item.getUpdatedDate();
            }

            // The last-contact value goes through timeToDate. The others are parsed with
            // stringDateToDate and then formatted, both to yyyy-MM-dd. An empty or null source
            // gives an empty label.
            if (StringUtils.hasLength(time)) {
                if (mTimeType == 2){
                    time = DateUtils.timeToDate(time, "yyyy-MM-dd");
                }else {
                    time = DateUtils.getDateString(DateUtils.stringDateToDate(time), "yyyy-MM-dd");
                }
            } else {
                time = "";
            }
            // The normal and high-seas types share one layout, and so do nearby and collection.
            // The market type replaces the single time label with the market block.
            switch (mListType) {
                case TYPE_NORMAL:
                case TYPE_HIGHSEAS:
                    ivHeader.setVisibility(View.GONE);
                    tvTime.setVisibility(View.VISIBLE);
                    tvTime.setText(time);
                    // A non-empty distance overwrites the date just set, so a row shows either
                    // distance or date, never both.
                    if(!TextUtils.isEmpty(item.getDistance())){
                        tvTime.setText(item.getDistance());
                    }
                    marketRel.setVisibility(View.GONE);
                    marketLine.setVisibility(View.GONE);
                    customerDivider.setVisibility(View.GONE);
                    break;
                case TYPE_NEARBY:
                case TYPE_COLLECTION:
                    ivHeader.setVisibility(View.VISIBLE);
                    // A customer with no owner gets the high-seas head icon. An owned customer
                    // gets the "my customer" icon.
                    if (item.getOwnerId() == null){
                        ivHeader.setImageResource(R.mipmap.customer_head_highsea);
                    }else {
                        ivHeader.setImageResource(R.mipmap.customer_head_my);
                    }
                    tvTime.setVisibility(View.VISIBLE);
                    tvTime.setText(time);
                    if(!TextUtils.isEmpty(item.getDistance())){
                        tvTime.setText(item.getDistance());
                    }
                    marketRel.setVisibility(View.GONE);
                    marketLine.setVisibility(View.GONE);
                    customerDivider.setVisibility(View.GONE);
                    break;
                    case TYPE_MARKET_CUSTOMER:
                        ivHeader.setVisibility(View.GONE);
                        tvTime.setVisibility(View.GONE);

                        // Select mode hides the market block and its divider so only the name,
                        // address and checkbox remain.
                        if(!isSelectMode){
                            marketRel.setVisibility(View.VISIBLE);
                            marketLine.setVisibility(View.VISIBLE);
                            // The created date is reformatted into the market time template, and
                            // the lastFollowPeriodVal value is placed into the lapse template as
                            // is.
                            tvMarketTime.setText(String.format(mContext.getString(R.string.market_customer_list_item_time),
                                DateUtils.getDateString(DateUtils.stringDateToDate(item.getCreatedDate()), "yyyy-MM-dd")));
                            tvMarketLapse.setText(String.format(mContext.getString(R.string.market_customer_list_item_lapse), item.getLastFollowPeriodVal()));
                            customerDivider.setVisibility(View.VISIBLE);
                        }else{
                            marketRel.setVisibility(View.GONE);
                            marketLine.setVisibility(View.GONE);
                            customerDivider.setVisibility(View.GONE);

                        }


                        break;


            }

            // The checkbox is shown in select mode, or whenever at least one row is checked. Its
            // state is set on every bind because a recycled checkbox would otherwise keep the
            // previous row's tick.
            if (isSelectMode){

                cb.setVisibility(View.VISIBLE);
                cb.setChecked(isChecked(position));

            }else {
                if (getCheckedItemCount() > 0) {
                    cb.setVisibility(View.VISIBLE);
                    cb.setChecked(isChecked(position));
                } else {
                    cb.setVisibility(View.GONE);
                }
            }

            // The collection star appears only in the nearby and collection lists, where the swipe
            // action can toggle it.
            if (mListType == TYPE_NEARBY || mListType == TYPE_COLLECTION) {
                ivCollections.setVisibility(View.VISIBLE);
                ivCollections.setImageResource(item.isCollection() ? R.mipmap.collection
                                : R.mipmap.uncollection);
            } else {
                ivCollections.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void setActionView(View actionView, final int position, HorizontalScrollView parent) {
        final Customer customer = getItem(position);

        TextView tvAction0 = (TextView) actionView.findViewById(R.id.action_0);
        TextView tvAction1 = (TextView) actionView.findViewById(R.id.action_1);
        TextView tvAction2 = (TextView) actionView.findViewById(R.id.action_2);
        final TextView tagView = (TextView) actionView.findViewById(R.id.action_tag);
        final TextView tvAction3 = (TextView) actionView.findViewById(R.id.action_3);
        // During multi-select all five buttons are hidden, so swiping a row shows no actions.
        if (getCheckedItemCount() > 0 || isSelectMode){
            tvAction0.setVisibility(View.GONE);
            tvAction1.setVisibility(View.GONE);
            tvAction2.setVisibility(View.GONE);
            tagView.setVisibility(View.GONE);
            tvAction3.setVisibility(View.GONE);
        }else {
            // In these lists the claim button shows only for unowned customers, and the dial
            // button only for owned ones.
            if (mListType == TYPE_NEARBY || mListType == TYPE_COLLECTION) {
                // 领取
                tvAction0.setVisibility(customer.getOwnerId() == null ? View.VISIBLE : View.GONE);
                setActionProperty(tvAction0, R.string.highSea_customer_operate_claim, R.color.swipe_action_0);

                tvAction0.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The check uses the CustomerPool/receive privilege for employeeId. It
                        // then passes operation code 1 with a one-element list, so the callback
                        // can handle single and batch rows the same way.
                        if (DataUtils.isPrivileged("CustomerPool", "receive", employeeId)) {
                            if (highSeasCusomerOperation != null) {
                                List<Customer> selCustom = new ArrayList<Customer>();
                                selCustom.add(customer);

                                highSeasCusomerOperation.operation(1, selCustom);
                            }
                        } else {
                            // Without the privilege a fixed toast is shown and no request is made.
                            Utils.showToast("\u6ca1\u6709\u9886\u53d6\u6743\u9650");
                        }
                    }
                });
                // 拨号
                tvAction1.setVisibility(customer.getOwnerId() == null ? View.GONE : View.VISIBLE);
                setActionProperty(tvAction1, R.string.phone, R.color.swipe_action_3);

                tvAction1.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        // A flag of 1 makes showList collect phone numbers rather than email
                        // addresses.
                        loadContactsMsg(customer, 1);
                    }
                });
                // 收藏
                tvAction2.setVisibility(View.VISIBLE);
                // The label follows the current collection flag. changeCollection flips that flag
                // and redraws after the server accepts.
                setActionProperty(tvAction2, customer.isCollection() ? R.string.collection_cancel
                                : R.string.collection, R.color.swipe_action_2);

                tvAction2.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        changeCollection(customer);
                    }
                });
                tvAction3.setVisibility(View.GONE);
                tagView.setVisibility(View.VISIBLE);
                // The tag screen receives the module, the customer id and a true flag. Tags are
                // attached only when present. The result goes to the hosting activity under
                // RequestCode.CUSTOMER_TAG, which is where a refresh has to happen.
                tagView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, TagActivity.class);
                        intent.putExtra("module", Common.Module.CUSTOMER);
                        intent.putExtra("id", customer.getId());
                        intent.putExtra("flag", true);
                        if (customer.getTags() != null) {
                            intent.putExtra("tags", (Serializable)customer.getTags());
                        }
                        mContext.startActivityForResult(intent, RequestCode.CUSTOMER_TAG);
                    }
                });
            } else if (mListType == TYPE_NORMAL) {
                // 编辑
                tvAction0.setVisibility(View.VISIBLE);
                // The normal list shows edit, dial, delete and tag. Each button re-checks its own
                // privilege when clicked, inside the called method.
                setActionProperty(tvAction0, R.string.edit, R.color.swipe_action_0);

                tvAction0.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        editCustomer(customer);
                    }
                });
                // 拨号
                tvAction1.setVisibility(View.VISIBLE);
                setActionProperty(tvAction1, R.string.phone, R.color.swipe_action_3);

                tvAction1.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        if (customer != null) {
                            loadContactsMsg(customer, 1);
                        }
                    }
                });
                // 删除
                tvAction2.setVisibility(View.VISIBLE);
                setActionProperty(tvAction2, R.string.delete, R.color.swipe_action_2);

                tvAction2.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        // This overload does the privilege and ownership checks and asks for
                        // confirmation. The overload taking the position first sends the request.
                        deleteCustomer(customer, position);
                    }
                });

                tvAction3.setVisibility(View.GONE);
                tagView.setVisibility(View.VISIBLE);
                tagView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, TagActivity.class);
                        intent.putExtra("module", Common.Module.CUSTOMER);
                        intent.putExtra("id", customer.getId());
                        intent.putExtra("flag", true);
                        if (customer.getTags() != null){
                            intent.putExtra("tags", (Serializable)customer.getTags());
                        }
                        mContext.startActivityForResult(intent, RequestCode.CUSTOMER_TAG);
                    }
                });

            } else if (mListType == TYPE_HIGHSEAS) {
                // In the high-seas list, claim, allocate and move each check their own
                // CustomerPool privilege. Claim passes code 1 to operation, while allocate and
                // move pass codes 3 and 2 to confirmOperation.
                tvAction0.setVisibility(View.VISIBLE);
                setActionProperty(tvAction0, R.string.highSea_customer_operate_claim, R.color.swipe_action_0);

                tvAction0.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (DataUtils.isPrivileged("CustomerPool", "receive", employeeId)) {
                            if (highSeasCusomerOperation != null) {
                                List<Customer> selCustom = new ArrayList<Customer>();
                                selCustom.add(customer);

                                highSeasCusomerOperation.operation(1, selCustom);
                            }
                        } else {
                            Utils.showToast("\u6ca1\u6709\u9886\u53d6\u6743\u9650");
                        }
                    }
                });
                // 分配
                tvAction1.setVisibility(View.VISIBLE);
                setActionProperty(tvAction1, R.string.highSea_customer_operate_allocate, R.color.swipe_action_3);

                tvAction1.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        if (DataUtils.isPrivileged("CustomerPool", "assignment", employeeId)) {
                            if (highSeasCusomerOperation != null) {
                                List<Customer> selCustom = new ArrayList<Customer>();
                                selCustom.add(customer);
                                highSeasCusomerOperation.confirmOperation(3, selCustom);
                            }

                        } else {
                            Utils.showToast("\u6ca1\u6709\u5206\u914d\u6743\u9650");
                        }
                    }
                });
                // 移动
                tvAction2.setVisibility(View.VISIBLE);
                setActionProperty(tvAction2, R.string.highSea_customer_operate_move, R.color.swipe_action_2);

                tvAction2.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        if (DataUtils.isPrivileged("CustomerPool", "move", employeeId)) {
                            if (highSeasCusomerOperation != null) {
                                List<Customer> selCustom = new ArrayList<Customer>();
                                selCustom.add(customer);
                                highSeasCusomerOperation.confirmOperation(2, selCustom);
                            }
                        } else {
                            Utils.showToast("\u6ca1\u6709\u79fb\u52a8\u6743\u9650");
                        }
                    }
                });
                tvAction3.setVisibility(View.GONE);
                tagView.setVisibility(View.VISIBLE);
                tagView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, TagActivity.class);
                        intent.putExtra("module", Common.Module.CUSTOMER);
                        intent.putExtra("id", customer.getId());
                        intent.putExtra("flag", true);
                        if (customer.getTags() != null){
                            intent.putExtra("tags", (Serializable)customer.getTags());
                        }
                        mContext.startActivityForResult(intent, RequestCode.CUSTOMER_TAG);
                    }
                });

            } else if (mListType == TYPE_MARKET_CUSTOMER) {
                // 报名
                tvAction0.setVisibility(View.GONE);
                // In the market list the sign-up, check-in and tag buttons are set to GONE but
                // still get labels and listeners. Only edit and delete can be seen, and delete is
                // decided again below.
                setActionProperty(tvAction0, R.string.market_customer_list_baoming, R.color.swipe_action_3);
                tvAction0.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (DataUtils.isPrivileged("CustomerPool", "receive", employeeId)) {
                            if (highSeasCusomerOperation != null) {
                                List<Customer> selCustom = new ArrayList<>();
                                selCustom.add(customer);

                                highSeasCusomerOperation.operation(1, selCustom);
                            }
                        } else {
                            Utils.showToast("\u6ca1\u6709\u62a5\u540d\u6743\u9650");
                        }
                    }
                });
                // 签到
                tvAction1.setVisibility(View.GONE);
                setActionProperty(tvAction1, R.string.market_customer_list_qiandao, R.color.swipe_action_0);

                tvAction1.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        if (DataUtils.isPrivileged("CustomerPool", "assignment", employeeId)) {
                            if (highSeasCusomerOperation != null) {
                                List<Customer> selCustom = new ArrayList<>();
                                selCustom.add(customer);
                                highSeasCusomerOperation.confirmOperation(3, selCustom);
                            }

                        } else {
                            Utils.showToast("\u6ca1\u6709\u7b7e\u5230\u6743\u9650");
                        }
                    }
                });

                tagView.setVisibility(View.GONE);
                // Here the tag slot is relabelled with the pay text, and its click opens the edit
                // screen.
                setActionProperty(tagView, R.string.market_customer_list_pay, R.color.swipe_action_4);
                tagView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editCustomer(customer);
                    }
                });

                // 编辑
                tvAction2.setVisibility(View.VISIBLE);
                setActionProperty(tvAction2, R.string.edit, R.color.swipe_action_1);

                tvAction2.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        editCustomer(customer);
                    }
                });

                // 删除
                tvAction3.setVisibility(View.VISIBLE);
                setActionProperty(tvAction3, R.string.delete, R.color.swipe_action_2);

                tvAction3.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        deleteCustomer(customer, position);
                    }
                });
                // Gives all five buttons an 11dp bottom margin, used only in the market layout.
                setMarginBottom(tvAction0,tvAction1,tagView,tvAction2,tvAction3);
                // Runs last, so it overrides the VISIBLE just set on the delete button.
                handlePrivilegedByMarketAct(tvAction3,position);
            }
        }
    }

    /**
     * Hides delete when the current user lacks the MarketActivity/deleteCustomer privilege. With
     * the privilege, delete is hidden when the row's deletePermissions list contains
     * "deleteCustomer", and shown when it does not or the list is null.
     */
    private void handlePrivilegedByMarketAct(TextView tvAction3,int position) {
       if(DataUtils.isPrivileged("MarketActivity", "deleteCustomer", DataUtils.getUserId())){
           if(items.get(position).getDeletePermissions() != null && items.get(position).getDeletePermissions().contains("deleteCustomer")){
               tvAction3.setVisibility(View.GONE);
           }else{
               tvAction3.setVisibility(View.VISIBLE);
           }
       }else{
           tvAction3.setVisibility(View.GONE);
       }

    }

    /**
     * 编辑客户
     * @param customer
     */
    private void editCustomer(Customer customer) {
        // 跳转编辑
        boolean updatable = DataUtils.isPrivileged("Customer", "update",DataUtils.getUserId());

        // The update privilege is checked against DataUtils.getUserId(), not employeeId. The id
        // travels as a string, and is_from_market is true only for the market list type.
        if(updatable){
            Intent intent = new Intent(mContext,CustomerCreateActivity.class);
            intent.putExtra("isEdit",true);
            intent.putExtra("mCustomerId", customer.getId() + "");
            intent.putExtra("is_from_market", mListType == TYPE_MARKET_CUSTOMER);
            // marketId is added only for a positive activityId, which matches the condition
            // deleteCustomer uses to choose unbind.
            if (activityId > 0) {
                intent.putExtra("marketId",activityId);
            }
            // The edit result comes back to the hosting activity under the literal request code
            // 40005.
            mContext.startActivityForResult(intent, 40005);

        }else{
            Utils.showToast("\u6ca1\u6709\u7f16\u8f91\u6743\u9650");
        }
    }

    /**
     * 删除客户
     * @param customer
     * @param position
     */
    private void deleteCustomer(final Customer customer, final int position) {
        // A null customer does nothing. A missing delete privilege stops at a toast before any
        // dialog appears.
        if (customer != null) {
            boolean updatable = DataUtils.isPrivileged("Customer", "delete",DataUtils.getUserId());
            if(!updatable){
                Utils.showToast("\u6ca1\u6709\u5220\u9664\u6743\u9650");
                return;
            }
            // && binds tighter than ||, so confirmation is offered when isMarket is true, or when
            // the customer is owned by employeeId and getCstName() equals "5010". For example,
            // with isMarket false, an owner match and cstName "4000" give the not-your-customer
            // toast.
            if (isMarket || employeeId.equals(customer.getOwnerId()) && "5010".equals(customer.getCstName())) {
                final ConfirmDialog confirmDialog = new ConfirmDialog(mContext);
                confirmDialog.setMessageText(mContext.getResources().getString(R.string.customer_delete_message));
                confirmDialog.setShowConfirm(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        confirmDialog.dismiss();
                        // The dialog is dismissed before the request starts, so the progress
                        // dialog shown by the request does not overlap it.
                        deleteCustomer(position, customer);
                    }

                });
                confirmDialog.show();
            } else {
                // Fills the cooperation-tips template with the delete label.
                Utils.showToast(String.format(mContext.getResources().getString(
                                R.string.not_you_customer_cooperation_tips), mContext
                                .getResources().getString(R.string.delete)));
            }
        }
    }

    /**
     * Sets the label and uses the color resource as the button background. The String overload
     * does the same for literal text.
     */
    private void setActionProperty(TextView tvAction, int textResId, int colorResId) {
        tvAction.setText(textResId);
        tvAction.setBackgroundResource(colorResId);
    }
    private void setActionProperty(TextView tvAction, String text, int colorResId) {
        tvAction.setText(text);
        tvAction.setBackgroundResource(colorResId);
    }
    private void deleteCustomer(final int position, final Customer customer) {
        // Cancels any earlier delete still in flight so that only the latest callback runs.
        if (deleteCustomerRequestResult != null) {
            deleteCustomerRequestResult.cancle();
            deleteCustomerRequestResult = null;
        }
        Utils.showDialog(mContext);

        int action = R.string.action_deleteCustomer;
        Map<String, String> paramsMap = new HashMap<String, String>();
        // A market list tied to a positive activityId unbinds the customer from that activity,
        // sending customerIds and activityId. Every other case sends the plain delete with id and
        // CONSTANT_OWNERID.
        if (mListType == TYPE_MARKET_CUSTOMER && activityId > 0) {
            action = R.string.action_market_contract_unbind;
            paramsMap.put("customerIds",customer.getId()+"");
            paramsMap.put("activityId", activityId+"");
        }else{
            paramsMap.put("id", customer.getId() + "");
            paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));
        }

        deleteCustomerRequestResult = HttpRequestProxy
                        .getInstance().request((Type) Result.class, action, paramsMap,
                        new SubRequestCallback<Object>() {
                            @Override
                            public void success(Object result) {
                                try {
                                    // The item is removed before the redraw so that the redraw
                                    // sees the shorter list. The local database row is then
                                    // deleted when a DAO is available.
                                    removeItme(customer);
                                    CustomerListAdapter.this.notifyDataSetChanged();

                                    Utils.showToast(R.string.customer_delete_success);
                                    // 删除本地数据
                                    CustomerDaoImpl dao = (CustomerDaoImpl) DBHelper
                                        .getInstance().getDao(Customer.class);
                                    if (dao != null) {
                                        dao.deleteById(customer.getId());
                                    }
                                    // Clears the checked flag stored for the position the row had
                                    // before removal.
                                    setItemChecked(position, false);
                                } catch (Exception e) {
                                    // Any exception in these steps gives the delete-exception
                                    // toast. The finally block still closes the progress dialog.
                                    Utils.showToast(R.string.customer_delete_exception);
                                }finally {
                                    Utils.dismissDialog();
                                }
                            }

                            @Override
                            public void responseError(int errorCode, String msg) {
                                Utils.dismissDialog();
                            }

                            @Override
                            public void serverFailure(RetrofitError error) {
                                Utils.dismissDialog();
                            }
                        }, true);
    }

    /**
     * Cancels any earlier contact lookup, then requests the contacts of this one customer.
     */
    private void loadContactsMsg(final Customer customer, final int flag) {
        if (customerContactsRequestResult != null) {
            customerContactsRequestResult.cancle();
            customerContactsRequestResult = null;
        }
        Utils.showDialog(mContext);
        // A TypeToken carries the full generic type Result<List<CustomerContact>>, which a Class
        // object alone cannot express because of type erasure.
        TypeToken typeToken = new TypeToken<Result<List<CustomerContact>>>() {
        };
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("ids", String.valueOf(customer.getId()));
        paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));

        customerContactsRequestResult = HttpRequestProxy
            .getInstance().request(typeToken.getType(), R.string.action_customer_contacts,
                paramsMap, new SubRequestCallback<List<CustomerContact>>() {
                    @Override
                    public void success(List<CustomerContact> result) {
                        try {
                            // The fetched contacts are stored on the Customer before showList
                            // reads them. Exceptions here are swallowed, and the dialog is always
                            // closed.
                            customer.setContacts(result);
                            showList(customer, flag);
                        } catch (Exception e) {
                        }finally {
                            Utils.dismissDialog();
                        }
                    }

                    @Override
                    public void responseError(int errorCode, String msg) {
                        Utils.dismissDialog();
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        Utils.dismissDialog();
                    }
                }, true);
    }

    /**
     * Cancels any earlier toggle, then sends the opposite of the current state.
     */
    private void changeCollection(final Customer customer) {
        if (collectCustomerRequestResult != null) {
            collectCustomerRequestResult.cancle();
            collectCustomerRequestResult = null;
        }
        Utils.showDialog(mContext);

        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("id", customer.getId() + "");
        paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));
        // type is "1" when the customer is currently collected and "0" when it is not. For
        // example, a collected customer sends "1", and after success its flag becomes false and
        // the label reads "collection" again.
        boolean isCollection = customer.isCollection();
        if (isCollection) {
            paramsMap.put("type", String.valueOf(1));
        } else {
            paramsMap.put("type", String.valueOf(0));
        }
        collectCustomerRequestResult = HttpRequestProxy.getInstance()
                        .request(String.class, R.string.action_customer_collection, paramsMap,
                                        new SubRequestCallback<String>() {
                                            @Override
                                            public void success(String result) {
                                                try {
                                                    if (customer != null) {
                                                        // The local flag flips only after the server
                                                        // succeeds. The redraw in finally refreshes the star
                                                        // and the swipe label.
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
                                                    CustomerListAdapter.this.notifyDataSetChanged();
                                                }
                                            }

                                            @Override
                                            public void responseError(int errorCode, String msg) {
                                                Utils.dismissDialog();
                                            }

                                            @Override
                                            public void serverFailure(RetrofitError error) {
                                                Utils.dismissDialog();
                                            }
                                        }, true);
    }

    /**
     * Builds the dialog entries. A flag of 0 collects email addresses as type-2 entries. Any other
     * flag collects each contact's tel and then mobile as type-0 entries. The local items variable
     * is the contact list, and it shadows the adapter's items field.
     */
    private void showList(final Customer customer, int flag) {
        List<CustomerContact> items = customer.getContacts();
        final List<ContactsDialogData> dataList = new ArrayList<>();
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                CustomerContact contact = items.get(i);
                if (flag == 0) {
                    if (!TextUtils.isEmpty(contact.getEmail())) {
                        dataList.add(new ContactsDialogData(2, contact.getEmail(), (contact
                            .getName() == null ? null : contact.getName()),contact.getId()));
                    }
                } else {
                    if (!TextUtils.isEmpty(contact.getTel())) {
                        dataList.add(new ContactsDialogData(0, contact.getTel(), (contact
                            .getName() == null ? null : contact.getName()),contact.getId()));
                    }
                    if (!TextUtils.isEmpty(contact.getMobile())) {
                        dataList.add(new ContactsDialogData(0, contact.getMobile(), (contact
                            .getName() == null ? null : contact.getName()),contact.getId()));
                    }
                }
            }
        }
        // The customer's own email or tel is inserted at index 0, so it comes before all contacts.
        // Only the customer's tel entry is marked isCustomer. For example, a customer tel plus one
        // contact with tel and mobile gives three entries in that order.
        if (flag == 0) {
            if (!TextUtils.isEmpty(customer.getEmail())) {
                dataList.add(
                    0,
                    new ContactsDialogData(2, customer.getEmail(), (customer.getName() == null ? null
                                    : customer.getName())));
            }
        } else {
            if (!TextUtils.isEmpty(customer.getTel())) {
                ContactsDialogData contactsDialogData=new ContactsDialogData(0, customer.getTel(), (customer.getName() == null ? null
                    : customer.getName()));
                contactsDialogData.setIsCustomer(true);
                dataList.add(
                        0,contactsDialogData);
            }
        }

        // With no entries, a toast chosen by flag replaces the dialog.
        if (dataList.size() == 0) {
            if (flag == 0) {
                Utils.showToast(R.string.contacts_not_found_mail_address);
            } else {
                Utils.showToast(R.string.contacts_not_found_contact);
            }
        } else {
            // The id is unboxed here and, together with the name, captured for the click handler.
            // A non-positive id is sent as an empty string, and a null name becomes "null".
            final long customerId = customer.getId();
            final String customerName = customer.getName();

            final ListDialog mDialog = new ListDialog(mContext);
            mDialog.setAdapter(new ContactsDialogAdapter(mContext, dataList));
            mDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    // Type 0 opens the dialing flow, and type 2 opens mail to the chosen address.
                    // The position indexes the same dataList the dialog adapter was built from.
                    int type = dataList.get(position).getDataType();
                    String data = dataList.get(position).getData();
                    switch (type) {
                        case 0:
                            Intent intent = new Intent(mContext, DialingActivity.class);
                            intent.putExtra("customerId",
                                            (customerId > 0) ? (customerId + "") : "");
                            intent.putExtra("customerName", (customerName + ""));
                            // Linker id and name are added only for contact entries. A
                            // non-positive contact id is sent as an empty string.
                            if (!dataList.get(position).isCustomer()){//不是客户，是联系人
                                intent.putExtra("linkerId", dataList.get(position).getContactId()>0 ? (dataList.get(position).getContactId() + "") : "");
                                intent.putExtra("linkerName", (dataList.get(position).getName() + ""));
                            }
                            intent.putExtra("calleeNbr", data + "");
                            PhoneUtils.callHbyPhone(mContext, intent);
                            break;
                        case 2:
                            EmailUtil.sendMail(mContext, data,DataUtils.getUserId());
                            break;
                    }
                }
            });
            mDialog.show();
        }
    }

    /** 移除某个实体 */
    private void removeItme(Customer entity) {
        // Removes the first element equal to entity under Customer.equals. An absent entity leaves
        // the list unchanged.
        if(items.contains(entity)){
            items.remove(entity);
        }

    }

    /**
     * Replaces every element whose non-null id equals the entity's id. An entity with a null id
     * matches nothing. The adapter redraws even when there is no list.
     */
    public void replaceItem(Customer entity){
        if(items != null){
            for(int i=0; i<items.size(); i++){
                if(items.get(i).getId() != null && items.get(i).getId().equals(entity.getId())){
                    items.set(i, entity);
                }
            }

        }
        this.notifyDataSetChanged();
    }


    /**
     * Must be set before the claim, allocate or move buttons can have any effect.
     */
    public void setHighSeasCusomerOperation(HighSeasCusomerOperation highSeasCusomerOperation) {
        this.highSeasCusomerOperation = highSeasCusomerOperation;
    }


    /**
     *
     * 修改mTimeType
     */

    public void setmTimeType(int mTimeType) {
        // Does the same as setTimeType and likewise does not redraw.
        this.mTimeType = mTimeType;
    }

    /**
     * Casts each button's layout params to LinearLayout.LayoutParams, so the buttons must sit
     * inside a LinearLayout. Null entries are skipped.
     */
    private void setMarginBottom(TextView ... textView){
        if(textView == null || textView.length<1){
            return;
        }
        for(TextView tv : textView){
           if(tv == null){
               continue;
           }
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tv.getLayoutParams();
            float scale = mContext.getResources().getDisplayMetrics().density;
            // Converts 11dp to pixels with rounding. A density of 2.0 gives 11 × 2 + 0.5 = 22.5,
            // truncated to 22px, and a density of 1.5 gives 17px.
            params.bottomMargin = (int) (11*scale + 0.5f);
            tv.setLayoutParams(params);
        }
    }

    public void setOutTime(boolean isOutTime){
        this.isOutTime = isOutTime;
    }
    /**
     * Feeds isMarket, which lets deleteCustomer skip the owner check.
     */
    public void setIsFromMarket(boolean isFromMarket){
        this.isMarket = isFromMarket;
    }
}
