/*
 * Shows one contact's homepage: it reads the contact id and module from the launching intent,
 * fetches the contact's detail from the server, and fills a header (name, follow icon, mail and
 * call actions) from the returned entity map. The loaded CustomerBase is handed to three tab
 * fragments (dynamic, detail, related info) that the base class requests through getFragments. A
 * right-side drawer menu offers edit, delete, add task and add opportunity, each shown or allowed
 * only when the user has the matching privilege. Results from the activities it starts come back
 * through onActivityResult, which updates entity and refreshes the header and detail fragment.
 * Each network call is kept in a RequestResult field and cancelled before a new call of the same
 * kind starts.
 */
package com.elvania.crm.activity.customer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.elvania.crm.activity.BaseHomePageActivity;
import com.elvania.crm.activity.ContactsActivity;
import com.elvania.crm.activity.opportunity.OppoCreatActivity;
import com.elvania.crm.activity.task.TaskCreateActivity;
import com.elvania.crm.adapter.customer.RightMenuListAdapter.RightMenuListItem;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.constant.RequestCode;
import com.elvania.crm.data.holder.SearchDataSetHolder;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.customer.saas.CustomItem;
import com.elvania.crm.data.model.customer.saas.CustomerBase;
import com.elvania.crm.fragment.DynamicFragment;
import com.elvania.crm.fragment.customer.RelatedInfoFragment;
import com.elvania.crm.listener.SearchDataSetAccessible;
import com.elvania.crm.listener.contact.OnContactClickListener;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.SlidingTabIndicator;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

/**
 * Implements SearchDataSetAccessible by delegating every method to searchDataSetHolder, which is
 * where the contact-picker selection used for transfers is read back.
 */
public class ContactMainActivity2 extends BaseHomePageActivity implements View.OnClickListener, SearchDataSetAccessible<Employee> {

    /** 提交转移联系人结果 */
    private RequestResult<Result> transferResult;

    /** 取消/添加关注 */
    private RequestResult<String> attentionResult;

    /** 删除联系人结果 */
    private RequestResult<Object> deleteRequestResult;

    /**
     * Pending detail request; loadData cancels it before issuing a new one, so a retry from the
     * error view keeps only one response in flight.
     */
    private RequestResult<CustomerBase> loadCustomerRequestResult;

    /** 获取客户关注状态 */
    private RequestResult<Attention> getAttentionInfoResult;

    /**
     * Custom field items from the last loaded or edited CustomerBase, replaced together with
     * mCustomer and entity.
     */
    private List<CustomItem> customItems;

    /**
     * Kept so changeAttention can push the new follow state into the dynamic tab; it is only set
     * once getFragments has run.
     */
    private DynamicFragment mDynamicFragment;
    private ContactDetialsFragment mDetailFragment;
    private RelatedInfoFragment mRelatedInfoFragment;

    /**
     * Full server response; passed whole to the detail fragment, while most header code reads the
     * flattened entity map instead.
     */
    private CustomerBase mCustomer;

    /**
     * Switches between loading, error and content states around the detail request; its error view
     * retries loadData.
     */
    private BaseEmptyView emptyView;

    /**
     * Built in getFragments, where the order of adds matches the positions 0, 1 and 2 given to
     * each fragment.
     */
    private List<Fragment> fragments = new ArrayList<Fragment>();

    /**
     * Overwritten in onCreate by the "module" extra, so it can become null; a null module never
     * equals the high-sea name and is treated as a normal contact.
     */
    private String module = Common.Module.CUSTOMER.getName();

    private View headerTopLayout;
    private TextView tvName;
    /**
     * Flattened field map (name, attention, id, cust_id, customerName and others) read by almost
     * every method here; it stays null until the first successful load, so those methods depend on
     * that load having completed.
     */
    private Map<String, String> entity;

    /**
     * Defaults to 0 when the intent carries no "contactId" extra.
     */
    private Long contactId;
    private ImageView ivFocus, ivPlace, ivMail, ivCall;
    /**
     * Shared between the contact picker and the transfer flow: cleared before the picker opens and
     * read after it returns.
     */
    private SearchDataSetHolder<Employee> searchDataSetHolder = new SearchDataSetHolder<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        this.getTopbarTitle().setText(R.string.contacts_dynamic);
        if (getIntent() != null) {
            // Intent extras override the field defaults.
            module = getIntent().getStringExtra("module");
            contactId = getIntent().getLongExtra("contactId", 0L);
        } else {
            finish();
        }
        // Runs even when finish() was called above.
        loadData();
    }

    @Override
    protected void onDestroy() {
        // Cancels each outstanding request held in a field and drops the reference before the base
        // teardown.
        if (getAttentionInfoResult != null) {
            getAttentionInfoResult.cancle();
            getAttentionInfoResult = null;
        }
        if (loadCustomerRequestResult != null) {
            loadCustomerRequestResult.cancle();
            loadCustomerRequestResult = null;
        }
        if (transferResult != null) {
            transferResult.cancle();
            transferResult = null;
        }
        if (attentionResult != null) {
            attentionResult.cancle();
            attentionResult = null;
        }
        super.onDestroy();

    }

    private void loadData() {
        if (loadCustomerRequestResult != null) {
            loadCustomerRequestResult.cancle();
            loadCustomerRequestResult = null;
        }
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("id", String.valueOf(contactId));
        // employeeId comes from the base activity and is sent as the owner context of every
        // request in this class.
        paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));
        emptyView.showLoading();
        loadCustomerRequestResult = HttpRequestProxy.getInstance().request(CustomerBase.class, R.string.action_contact_detailView, paramsMap, new SubRequestCallback<CustomerBase>() {

            @Override
            public void success(CustomerBase t) {

                // A return inside try still runs finally, so content is shown on success, on a
                // null body and after a logged exception in showDetail alike.
                try {
                    if (t != null) {
                        mCustomer = t;
                        entity = mCustomer.getEntity();
                        customItems = mCustomer.getItems();
                        showDetail();
                        return;
                    }
                } catch (Exception e) {
                    logger.error("Exception: " + Utils.getStackTrace(e));
                } finally {
                    emptyView.showContent();
                }
            }

            @Override
            public void serverFailure(RetrofitError error) {
                emptyView.showError();

            }

            @Override
            public void responseError(int resultCode, String msg) {
                emptyView.showError();

                // A not-found response closes the page instead of leaving only the error view.
                if (resultCode == Common.HttpStatusCode.URL_NOT_FOUND.getValue()) {
                    finish();
                }
            }
        }, true);

    }

    private void setData() {
        // Only the exact string "1" shows the followed icon; anything else, including null, shows
        // unfollowed.
        tvName.setText(entity.get("name"));
        ivFocus.setImageResource("1".equals(entity.get("attention")) ? R.mipmap.homepage_focus : R.mipmap.homepage_unfocus);
    }

    private void showAttention(String attention) {
        // Opposite default to setData: only "0" shows unfollowed, so null or any other value shows
        // followed.
        ivFocus.setImageResource("0".equals(attention) ? R.mipmap.homepage_unfocus : R.mipmap.homepage_focus);
    }

    /**
     * Order matters for the icon: showAttention runs before setData, so setData's rule wins; with
     * attention null, showAttention sets the focus icon and setData then replaces it with unfocus.
     */
    private void showDetail() {
        showAttention(entity.get("attention"));
        showContent();
        showInfo();
        setData();
        setOnIconClickListener();

    }

    private void showInfo() {
        // High-sea contacts get a locked-closed drawer and no follow or place controls; every
        // other module gets the catalog button and an unlocked drawer.
        if (!Common.Module.CUSTOMER_HIGHSEA.getName().equals(module)) {
            setTvRightNextDraw(R.mipmap.catalog);
            getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            findViewById(R.id.ll_customer_homepage_focus).setVisibility(View.VISIBLE);
        } else {
            getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            findViewById(R.id.ll_customer_homepage_focus).setVisibility(View.GONE);
            ivFocus.setVisibility(View.GONE);
            ivPlace.setVisibility(View.GONE);
        }
    }

    private void setOnIconClickListener() {
        // 2: 邮件, 0: 电话
        ivMail.setOnClickListener(new OnContactClickListener(this, entity, employeeId, 2));
        // These replace the listeners set in setListener, and are re-created after an edit so they
        // capture the new entity map.
        ivCall.setOnClickListener(new OnContactClickListener(this, entity, employeeId, 0));
    }

    @Override
    protected List<Fragment> getFragments() {

        // 动态
        mDynamicFragment = new DynamicFragment();
        // Arguments for the dynamic tab; isFocus uses the same "1" rule as setData.
        Bundle bundle = new Bundle();
        bundle.putLong("id", contactId);
        bundle.putString("name", entity.get("name"));
        bundle.putInt("mDynamicType", 19);
        bundle.putInt("mGroupTypeId", Common.ItemTypeEnum.Contact.getValue());
        bundle.putBoolean("isFocus", "1".equals(entity.get("attention")));
        bundle.putLong("employeeId", employeeId);
        mDynamicFragment.setArguments(bundle);
        mDynamicFragment.setScrollTabHolder(this);
        mDynamicFragment.setFragmentPosition(0);
        fragments.add(mDynamicFragment);

        // 个人详情
        mDetailFragment = ContactDetialsFragment.newInstance(employeeId, mCustomer, !Common.Module.CUSTOMER_HIGHSEA.getName().equals(module));
        mDetailFragment.setScrollTabHolder(this);
        mDetailFragment.setFragmentPosition(1);
        fragments.add(mDetailFragment);

        // 相关信息
        mRelatedInfoFragment = RelatedInfoFragment.newInstance(employeeId, String.valueOf(contactId), entity.get("name"), Common.Module.CONTACT);
        mRelatedInfoFragment.setCustomerId(entity.get("cust_id"));
        mRelatedInfoFragment.setScrollTabHolder(this);
        mRelatedInfoFragment.setFragmentPosition(2);
        mRelatedInfoFragment.setCustomerId(entity.get("cust_id"));
        mRelatedInfoFragment.setCustomerName(entity.get("customerName"));
        fragments.add(mRelatedInfoFragment);
        // Returns the field list, so later code can reach the same fragment objects through the
        // mDynamicFragment, mDetailFragment and mRelatedInfoFragment fields.
        return fragments;
    }

    @Override
    protected String[] getTitles() {
        // Title order must match the fragment positions set in getFragments: dynamic, detail,
        // related info.
        return new String[] { getResources().getString(R.string.menu_dynamic), "资料", "相关信息" };
    }

    @Override
    protected View findHeadView() {
        return findViewById(R.id.header);
    }

    @Override
    protected SlidingTabIndicator findTabIndicator() {
        return (SlidingTabIndicator) findViewById(R.id.indicator);
    }

    @Override
    protected ViewPager findViewPager() {
        return (ViewPager) findViewById(R.id.viewpager);
    }

    @Override
    protected DrawerLayout findDrawerLayout() {
        return (DrawerLayout) findViewById(R.id.drawer_layout);
    }

    @Override
    protected View findRightMenu() {
        return findViewById(R.id.right_menu);
    }

    @Override
    protected ListView findRightMenuListTop() {
        return (ListView) findViewById(R.id.right_menu_list1);
    }

    @Override
    protected ListView findRightMenuListBottom() {
        return (ListView) findViewById(R.id.right_menu_list2);
    }

    @Override
    protected List<RightMenuListItem> getMenuItemsTop() {
        List<RightMenuListItem> menuItemsTop = new ArrayList<>();
        // Privilege is checked against the logged-in user id; the item types 30003 and 30004 are
        // the keys matched in onMenuItemClick.
        if (DataUtils.isPrivileged("Contact", "update", DataUtils.getUserId())) {
            menuItemsTop.add(new RightMenuListItem(getString(R.string.customer_detail_edit), R.mipmap.rightmenu_cust_edit,
                    30003));
        }
        if (DataUtils.isPrivileged("Contact", "delete", DataUtils.getUserId())) {
            menuItemsTop.add(new RightMenuListItem(getString(R.string.contact_delete), R.mipmap.rightmenu_cust_delete,
                    30004));
        }
        return menuItemsTop;
    }

    @Override
    protected List<RightMenuListItem> getMenuItemsBottom() {
        List<RightMenuListItem> menuItemsBottom = new ArrayList<>();
        // Add task is always listed; add opportunity only with the Opportunity add privilege.
        menuItemsBottom.add(new RightMenuListItem(getString(R.string.add_tasks), R.mipmap.rightmenu_cust_addtask, 30005));
        if (DataUtils.isPrivileged("Opportunity", "add", DataUtils.getUserId())) {
            menuItemsBottom
                    .add(new RightMenuListItem(getString(R.string.add_oppo), R.mipmap.rightmenu_cust_add_oppo, 30006));
        }
        return menuItemsBottom;
    }

    @Override
    protected void onMenuItemClick(RightMenuListItem item, AdapterView<?> parent, long id) {
        // Dispatches first on which list was tapped, then on item type, so type codes only need to
        // be unique within one list.
        switch (parent.getId()) {
        case R.id.right_menu_list1:
            switch (item.getType()) {
            case 30001:// 转移联系人
                transfer();
                break;
            case 30003:// 编辑
                MobclickAgent.onEvent(this, "w_edit");
                if (mDetailFragment != null) {
                    mDetailFragment.editContact();
                }
                break;
            case 30004:// 删除
                MobclickAgent.onEvent(this, "w_delete");
                deleteContact();
                break;

            }
            break;
        case R.id.right_menu_list2:
            switch (item.getType()) {
            case 30005:// 添加任务
                MobclickAgent.onEvent(this, "w_Add_task");
                addTasks();
                break;
            case 30006:// 添加机会
                MobclickAgent.onEvent(this, "w_Add_business_opportunities");
                addOppo();
                break;
            }
            break;
        }
    }

    @Override
    protected void changPage(int poistion) {
        // Only the first two tabs log an analytics event; position 2 is ignored.
        switch (poistion) {
        case 0: // 动态
            MobclickAgent.onEvent(this, "w_dynamic");
            break;
        case 1: // 资料
            MobclickAgent.onEvent(this, "w_data");
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any non-OK result is ignored entirely; on OK the drawer is closed before the
        // request-specific handling.
        if (resultCode == RESULT_OK) {
            closeDrawerLayout();// 关闭
            List<Employee> eList;
            switch (requestCode) {
            case RequestCode.CONTACT_TRANSFER:
                // 转移联系人
                if (data != null) {
                    // The picked employee is read from searchDataSetHolder, not from the returned
                    // intent; data only gates the branch, and only the first selected employee
                    // becomes the new owner.
                    eList = searchDataSetHolder.getSelectedDataSet();
                    if (eList != null && eList.size() > 0) {
                        transferContact(entity.get("id"), String.valueOf(eList.get(0).getId()));
                    }
                }
                break;
            case 30002:
                if (data != null && entity != null) {
                    // Counts are stored as strings, defaulting to "0" when the extras are missing,
                    // before the detail fragment is refreshed.
                    entity.put("participantsNum", "" + data.getIntExtra("chargeNum", 0));
                    entity.put("personNum", "" + data.getIntExtra("personNum", 0));
                    if (mDetailFragment != null) {
                        mDetailFragment.setData(mCustomer);
                    }
                }
                break;
            case 30003:
                if (data != null) {
                    // An edit result carries the whole updated CustomerBase, which replaces
                    // mCustomer, entity and customItems and refreshes header and detail.
                    CustomerBase c = (CustomerBase) data.getSerializableExtra("mCustomer");
                    if (c != null) {
                        mCustomer = c;
                        entity = mCustomer.getEntity();
                        customItems = mCustomer.getItems();
                        setData();
                        setOnIconClickListener();
                        if (mDetailFragment != null) {
                            mDetailFragment.setData(mCustomer);
                        }
                    }
                }
                // Reported to this activity's caller even when no updated customer came back.
                setResult(RESULT_OK);
                break;
            default:
                break;
            }
        }
    }

    /**
     * 转移联系人
     */
    public void transferContact(String id, final String userId) {
        // Drops any earlier transfer request before starting a new one.
        if (transferResult != null) {
            transferResult.cancle();
            transferResult = null;
        }
        showDialog();
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("id", id);
        paramsMap.put("ownerId", userId);
        // The server receives the contact id, the new owner id, and the current employee as
        // context.
        paramsMap.put("CONSTANT_OWNERID", "" + employeeId);

        transferResult = HttpRequestProxy.getInstance().request(Result.class, R.string.action_updateContactOwner, paramsMap,
                new SubRequestCallback<Result>() {

                    @Override
                    public void success(Result t) {
                        showToast("转移联系人成功");
                        dismissDialog();
                        Bundle bundle = new Bundle();
                        // On success the same local broadcast as deletion is sent and the page
                        // closes, since the contact now belongs to someone else.
                        sendBroadcastLocal("com.action.contact.info.remove", bundle);
                        finish();
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        // Network failure only hides the progress dialog, with no toast; a server
                        // error response shows the failure toast.
                        dismissDialog();
                    }

                    @Override
                    public void responseError(int resultCode, String msg) {

                        showToast("转移联系人失败");
                        dismissDialog();
                    }
                }, true);

    }

    @Override
    protected int getLayoutResID() {

        return R.layout.customer_homepage2;
    }

    @Override
    protected void findView() {
        // The base class looks up its own views first; the fields below depend on
        // R.layout.customer_homepage2.
        super.findView();
        ivFocus = (ImageView) findViewById(R.id.customer_homepage_focus);
        ivPlace = (ImageView) findViewById(R.id.customer_homepage_place);
        ivMail = (ImageView) findViewById(R.id.customer_homepage_mail);
        ivCall = (ImageView) findViewById(R.id.customer_homepage_call);
        tvName = (TextView) findViewById(R.id.customer_homepage_name);
        emptyView = (BaseEmptyView) findViewById(R.id.cust_empty);
        // The place row is hidden for contacts, so the place icon's click handler is never
        // reachable through it.
        findViewById(R.id.ll_customer_homepage_place).setVisibility(View.GONE);
        TextView status = (TextView) findViewById(R.id.right_common_status);
        DisplayUtil.translucentStatus(this, status);
    }

    @Override
    protected void setListener() {
        super.setListener();
        // Mail and call start out routed to this activity's onClick, which ignores them;
        // setOnIconClickListener later replaces those two listeners.
        ivFocus.setOnClickListener(this);
        ivPlace.setOnClickListener(this);
        ivMail.setOnClickListener(this);
        ivCall.setOnClickListener(this);

        emptyView.setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {

            @Override
            public void onErrorViewClick(BaseEmptyView view) {
                // Retry from the error view reloads from scratch; loadData cancels any request
                // still pending.
                emptyView.showLoading();
                loadData();
            }
        });
    }

    @Override
    protected void onTvLeftClick() {
        // Calls super.finish() directly.
        super.finish();
    }

    @Override
    protected void onTvRightNextClick() {
        // Mirrors showInfo: the drawer only opens outside the high-sea module.
        if (!Common.Module.CUSTOMER_HIGHSEA.getName().equals(module))
            showDrawerLayout();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.customer_homepage_focus:

            MobclickAgent.onEvent(this, "w_follow");

            changeAttention();
            break;
        case R.id.customer_homepage_place:

            updateLocation();

            break;

        default:
            break;

        }
    }

    private void updateLocation() {
        // Location editing is gated by the Customer update privilege of the logged-in user, and
        // the contact id is passed as custId.
        boolean updatable = DataUtils.isPrivileged("Customer", "update", DataUtils.getUserId());
        // 判断是否有权限
        if (updatable) {
            Intent intent = new Intent(this, CustomerLocationActivity.class);
            intent.putExtra("isReportLocation", true);
            intent.putExtra("custId", contactId);
            startActivityForResult(intent, RequestCode.CUSTOMER_LOCATION);
        } else {
            Utils.showToast("没有编辑权限");
        }
    }

    /**
     * 改变关注
     */
    private void changeAttention() {
        if (attentionResult != null) {
            attentionResult.cancle();
            attentionResult = null;
        }
        // With no attention value in entity nothing is sent; the request sends the current state
        // as "type", and the server toggles it.
        final String attention = entity.get("attention");
        if (attention != null) {
            Map<String, String> paramsMap = new HashMap<>();
            paramsMap.put("type", attention);
            paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));
            paramsMap.put("id", String.valueOf(contactId));
            showDialog();
            attentionResult = HttpRequestProxy.getInstance().request(String.class, R.string.action_contact_attention, paramsMap, new SubRequestCallback<String>() {

                @Override
                public void success(String t) {
                    dismissDialog();
                    String resultAttention;
                    // Flip rule: "0" becomes "1", any other value becomes "0"; for example "1"
                    // turns into "0", shows the unfollowed icon and the unfollow toast.
                    if ("0".equals(attention)) {
                        resultAttention = "1";
                    } else {
                        resultAttention = "0";
                    }
                    int msgResId = "0".equals(resultAttention) ? R.string.contacts_unfollow_success : R.string.contacts_followed_success;
                    showAttention(resultAttention);
                    showToast(msgResId);
                    // The local map and the dynamic tab are updated only after the server
                    // confirms, so a failed call leaves the previous state shown.
                    entity.put("attention", String.valueOf(resultAttention));
                    mDynamicFragment.setIsFocus("1".equals(entity.get("attention")));

                }

                @Override
                public void serverFailure(RetrofitError error) {
                    dismissDialog();
                }

                @Override
                public void responseError(int resultCode, String msg) {
                    dismissDialog();
                }
            }, true);
        }
    }

    @Override
    public void onRefreshComplete() {

    }

    @Override
    public void onRefreshing() {

    }

    private void addTasks() {
        Intent intent = new Intent(this, TaskCreateActivity.class);

        // Long.valueOf throws NumberFormatException if entity has no numeric id; request code
        // 40012 falls to the default branch of onActivityResult.
        intent.putExtra("itemid", Long.valueOf(entity.get("id")));
        intent.putExtra("itemName", entity.get("name"));
        intent.putExtra("module", "Contact");

        startActivityForResult(intent, 40012);

    }

    private void addOppo() {
        // Rechecks the privilege here even though the menu item is only added when it is granted.
        if (!DataUtils.isPrivileged("Opportunity", "add", DataUtils.getUserId())) {
            Utils.showNoPrivilegesTips();
        } else {
            Intent intent = new Intent(this, OppoCreatActivity.class);

            // The opportunity is prefilled with both the contact and its customer, taken from
            // entity.
            intent.putExtra("customerId", entity.get("cust_id"));
            intent.putExtra("customerName", entity.get("customerName"));
            intent.putExtra("contactId", entity.get("id"));
            intent.putExtra("contactName", entity.get("name"));
            intent.putExtra("module", Common.Module.CONTACT.getName());
            startActivityForResult(intent, RequestCode.CONTACT_ADD_OPPO);
        }
    }

    /**
     * 转移
     */
    private void transfer() {
        toContactsActivity();

    }

    @Override
    public List<Employee> getFilterDataSet() {
        return searchDataSetHolder.getFilterDataSet();
    }

    @Override
    public void setFilterDataSet(List<Employee> filterDataSet) {
        searchDataSetHolder.setFilterDataSet(filterDataSet);
    }

    @Override
    public List<Employee> getSelectedDataSet() {
        return searchDataSetHolder.getSelectedDataSet();
    }

    @Override
    public void setSelectedDataSet(List<Employee> selectedDataSet) {
        searchDataSetHolder.setSelectedDataSet(selectedDataSet);
    }

    @Override
    public void clear() {
        searchDataSetHolder.clear();
    }

    private void toContactsActivity() {
        // Clears any earlier selection so the transfer branch of onActivityResult cannot reuse a
        // stale employee.
        searchDataSetHolder.clear();
        Intent intent = new Intent(ContactMainActivity2.this, ContactsActivity.class);
        intent.putExtra("module", Common.Module.CUSTOMER.getValue());
        // The "radio" flag asks for a single-choice picker, matching the single owner read back
        // from the holder.
        intent.putExtra("radio", true);
        startActivityForResult(intent, RequestCode.CONTACT_TRANSFER);
    }

    private void deleteContact() {
        // Unlike the menu, which checks the logged-in user id, this check uses employeeId.
        if (!DataUtils.isPrivileged("Contact", "delete", employeeId)) {
            Utils.showToast("没有删除权限");
            return;
        }
        final ConfirmDialog confirmDialog = new ConfirmDialog(this);
        confirmDialog.setMessageText(getString(R.string.contacts_delete_message));
        confirmDialog.setShowConfirm(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
                // Re-checks entity when the user confirms, because the dialog may be confirmed
                // before any detail has loaded.
                if (entity == null) {
                    showToast(R.string.contacts_cannot_delete);
                } else {
                    deleteServiceContacts();
                }

            }
        });

        confirmDialog.show();
    }

    private void deleteServiceContacts() {

        if (deleteRequestResult != null) {
            deleteRequestResult.cancle();
            deleteRequestResult = null;
        }

        showDialog();

        Map<String, String> paramsMap = new HashMap<>();
        // The contact id comes from entity rather than contactId, so deletion targets the id the
        // server returned.
        paramsMap.put("id", entity.get("id"));
        paramsMap.put("CONSTANT_OWNERID", employeeId + "");

        deleteRequestResult = HttpRequestProxy.getInstance().request(Result.class, R.string.action_contacts_delete, paramsMap, new SubRequestCallback() {

            @Override
            public void success(Object object) {
                dismissDialog();
                showToast(R.string.common_delete_success);
                // Sends the same local removal broadcast as a transfer, then closes the page.
                sendBroadcastLocal("com.action.contact.info.remove", new Bundle());
                finish();
            }

            @Override
            public void serverFailure(RetrofitError error) {
                dismissDialog();
            }

            @Override
            public void responseError(int resultCode, String msg) {
                dismissDialog();
            }
        }, true);
    }

    /**
     * Response type of the follow-state request held in getAttentionInfoResult; it holds the state
     * as an int, unlike the string "0"/"1" values kept in entity.
     */
    private class Attention {
        int attention;

        public int getAttention() {
            return attention;
        }

    }

}
