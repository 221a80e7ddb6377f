/*
 * A search screen filters an in-memory list that the launching screen supplies, and the integer
 * search type from the intent decides which list, adapter and filter are used. onCreate calls
 * initData, which binds views and listeners, finds the launching activity through MainApplication,
 * and lets initData(int) choose the adapter and source list. Each edit in the search box runs
 * doSearch, which sends the keyword to a per-type filter; the filter builds a new result list,
 * gives it to the shared adapter field and switches the empty view. Selections go back through
 * setResult, through the caller's SearchDataSetAccessible methods, or through a local broadcast.
 */
package com.elvania.crm.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.netease.helper.IMManager;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.model.RecentContact;
import com.elvania.crm.ICommonBar;
import com.elvania.crm.activity.Trail.TrailListActivity;
import com.elvania.crm.activity.customer.CustomerListActivity;
import com.elvania.crm.activity.customer.HighSeasCustomerListActivity;
import com.elvania.crm.activity.customer.SearchCustomerActivity;
import com.elvania.crm.activity.customer.SearchCustomerContactActivity;
import com.elvania.crm.adapter.CommonBottomAdapter;
import com.elvania.crm.adapter.ContactsAdapter;
import com.elvania.crm.adapter.call.PhoneContactAdapter;
import com.elvania.crm.adapter.customer.CustomerListAdapter;
import com.elvania.crm.adapter.customer.HighSeaCustomerListAdapter;
import com.elvania.crm.adapter.im.HistoryAdapter;
import com.elvania.crm.adapter.mail.MailListAdapter;
import com.elvania.crm.adapter.mail.MailSearchAdapter;
import com.elvania.crm.adapter.trail.TrailListAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.constant.MailConstant;
import com.elvania.crm.data.model.Department;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.ManageUser;
import com.elvania.crm.data.model.call.CallContact;
import com.elvania.crm.data.model.customer.CustomerContact;
import com.elvania.crm.data.model.customer.saas.Customer;
import com.elvania.crm.data.model.mail.MailContact;
import com.elvania.crm.data.model.mail.MailItem;
import com.elvania.crm.data.model.trail.TrailInfo;
import com.elvania.crm.listener.SearchDataSetAccessible;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.EmailUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.ToastUtil;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.ViewHelper;
import com.elvania.crm.util.call.CallUtil;
import com.elvania.crm.widget.XCommonBottom;
import com.elvania.crm.widget.customer.XClearEditText;
import com.elvania.crm.widget.empty.BasicEmptyView;
import com.elvania.crm.widget.swipeLayout.SwipeLayoutAdapter;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SearchActivity extends CommonActivity implements View.OnClickListener, AdapterView.OnItemClickListener, SwipeLayoutAdapter.ItemClickListener<Object>, ExpandableListView.OnChildClickListener, ICommonBar {

    /**
     * Keys for intent extras. initData reads several of them as literal strings with the same
     * values ("search_old_data", "search_id", "search_type"), so renaming a constant here does not
     * change those reads.
     */
    public static final String SEARCH_OLD_DATA     = "search_old_data";
    public static final String SEARCH_SELECT_LIST  = "search_select_list";
    public static final String SEARCH_MULTIPLE_CHOICE = "search_multiple_choice";
    public static final String SEARCH_ID           = "search_id";
    public static final String SEARCH_TYPE         = "search_type";
    public static final String SEARCH_CURRENT_FOLDER_ID = "search_current_folder_id";
    public static final String SEARCH_FOLDER_ID 	       = "search_folder_id";
    public static final String SEARCH_FOLDER_NAME 	       = "search_folder_name";
    public static final String SEARCH_POSITION 	       = "search_position";
    public static final String CUSTOMER_LIST_TYPE    = "customer_list_type";

    /**
     * Codes compared with searchType in initData, doSearch, setResult and both item-click
     * handlers. Each code fixes the source list and the concrete adapter class, and every handler
     * casts to that class.
     */
    public static final int SEARCH_TYPE_MAIL = 10001;
    public static final int SEARCH_TYPE_NEWS = 10002;
    public static final int SEARCH_TYPE_CONTACTS = 10003;
    public static final int SEARCH_TYPE_CONTACT_LIST = 10004;
    public static final int SEARCH_TYPE_SEAS_CUSTOMER = 10005;
    public static final int SEARCH_TYPE_CUSTOMER_LIST = 10006;
    public static final int SEARCH_TYPE_NEARBY_CUSTOMER = 100061;
    public static final int SEARCH_TYPE_SELECT_EMAIL = 10007;
    public static final int SEARCH_TYPE_ENP = 10008;
    public static final int SEARCH_TYPE_TRAIL = 10009;

    /**
     * Flat-list adapter created by initData(int). Its concrete class depends on searchType, and
     * each filter and click handler casts it to the class that type created, so a type has to keep
     * the same adapter throughout.
     */
    private BaseAdapter adapter;
    private Button btnCacel;
    private XClearEditText xSearch;
    private ListView listView;
    /**
     * Shown only for the ENP type, which groups users by department through expandableListAdapter.
     */
    private ExpandableListView expandableListView;

    private Button nextBtn;
    /**
     * Source lists handed over by the caller through intent extras or SearchDataSetAccessible. The
     * filters only read them and put every result into a new list.
     */
    ArrayList<CallContact> callContacts;
    ArrayList<Employee> eployeeList;
    private Activity callingActivity;
    private ExpandableListAdapter expandableListAdapter;
    List<Customer> searsCustomerList;
    List<TrailInfo> mTrailrList;
    List<MailItem> mMailItems;
    private List<CustomerContact> custContactsList;
    ArrayList<MailContact> mailContacts;
    ArrayList<ManageUser> manageUserList;

    /**
     * Holds -1 when the extra is missing. No case matches -1, so no adapter is set and typing
     * filters nothing.
     */
    private int searchType = -1;
    private int module;
    /**
     * Shown when a filter returns zero rows and replaced by the list otherwise; see showEmptyView.
     */
    private BasicEmptyView basicEmptyView;

    /**
     * Filled asynchronously by loadRecents. Until that callback arrives the list is empty, so news
     * searches find nothing.
     */
    private List<RecentContact> recents = new ArrayList<>();

    /**
     * Read from CUSTOMER_LIST_TYPE. Only the value 0 shows the server-search button while
     * customers are being filtered.
     */
    private int mCustomerListType = 0;
    /**
     * Both folder ids start at the inbox value and nothing in this class reassigns them. Mail
     * filtering therefore takes the in/out branch, and the previews receive the inbox folder.
     */
    private Long folderId = MailConstant.MailFolder.INBOX.getValue();
    private String folderName;
    private long currentFolderId = MailConstant.MailFolder.INBOX.getValue();

    /**
     * Flags read from the intent for the contacts and ENP types: exceptme and radio are passed to
     * contact selection, and multipleChoice decides whether an ENP tap returns at once.
     */
    private boolean exceptme;
    private boolean radio;
    private boolean multipleChoice;
    private boolean isShowKeyboard;
    private Long id;
    /**
     * When true, contacts are also matched by phone number and the adapter shows the numbers.
     */
    private boolean isCompanyPhone;
    private ToastUtil mToastUtil;
    
    /**
     * Extras from a marketing entry point, passed on unchanged when a customer detail page is
     * opened.
     */
    private boolean isFromMarket = false;
    private Long activityId = 0L;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The bar inherited from CommonActivity is hidden because this layout has its own search
        // box and cancel button.
        super.onCreate(savedInstanceState);
        getCommonBar().setVisibility(View.GONE);
        isFromMarket = getIntent().getBooleanExtra("is_from_market", false);
        activityId = getIntent().getLongExtra("marketId", 0L);
        // All setup happens in initData, which binds views before it reads the search type,
        // because the per-type setup touches nextBtn and listView.
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The field points to another activity looked up in MainApplication; clearing it keeps
        // this instance from holding that screen after its own destruction.
        if (callingActivity != null) {
            callingActivity = null;
        }
    }

    @Override
    protected void findView() {
        super.findView();

        listView = (ListView) findViewById(R.id.activity_search_list);
        expandableListView = (ExpandableListView) findViewById(R.id.activity_search_expand_list);
        xSearch = (XClearEditText) findViewById(R.id.xSearch);
        btnCacel = (Button) findViewById(R.id.btn_cancel);
        nextBtn = (Button) findViewById(R.id.activity_search_next);
        basicEmptyView = (BasicEmptyView) findViewById(R.id.basicEmptyView);
        // The list starts empty, since nothing is filtered until the first keystroke or, for news,
        // until the recents arrive, so the empty view comes first.
        basicEmptyView.showEmpty(null);
        // The box gets focus and the keyboard opens at once, so the user can type without tapping.
        xSearch.requestFocus();
        ViewHelper.showKeyboard(xSearch);

    }

    @Override
    protected void setListener() {
        super.setListener();
        btnCacel.setOnClickListener(this);
        nextBtn.setOnClickListener(this);
        listView.setOnItemClickListener(this);
        // onTextChanged fires on every edit. Empty text becomes null, so each filter's hasLength
        // check fails and it takes its no-keyword branch, which clears or restores the list by
        // type.
        xSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String s1 = null;

                if (StringUtils.hasLength(s)) {
                    s1 = s.toString();
                }

                doSearch(s1);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });
        // Touching the list closes the keyboard. Returning false leaves the event unconsumed, so
        // scrolling and item clicks still work.
        listView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ViewHelper.hideKeyboard(xSearch);
                return false;
            }

        });

        // The expandable list gets its child listener only when the layout supplied the view.
        if (expandableListView != null) {
            expandableListView.setOnChildClickListener(this);
        }
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_search;
    }

    /**
     * Views and listeners come first because initData(int) changes nextBtn and fills listView. The
     * launching activity is found by class name plus the "hash_code" extra: first from
     * getCallingActivity(), which is set only for startActivityForResult launches, and otherwise
     * from the "callingActivity" string extra.
     */
    private void initData() {
        mToastUtil = new ToastUtil(getApplicationContext());
        findView();
        setListener();
        Intent intent = getIntent();
        searchType = intent.getIntExtra("search_type", -1);
        int callingActivityHashCode = getIntent().getIntExtra("hash_code", 0);
        if (getCallingActivity() != null) {
            callingActivity = MainApplication.getInstance().getActivity(
                    getCallingActivity().getClassName(), callingActivityHashCode);
        }

        if (callingActivity == null) {
            String callingActivityStr = intent.getStringExtra("callingActivity");
            if (StringUtils.hasLength(callingActivityStr)) {
                callingActivity = MainApplication.getInstance().getActivity(callingActivityStr,
                        callingActivityHashCode);
            }
        }
        initData(searchType);
    }

    /**
     * Chooses the adapter and source data for the type. Types with no case, including
     * SEARCH_TYPE_MAIL, leave both adapters null.
     */
    private void initData(int searchType) {
        switch (searchType) {
        case SEARCH_TYPE_NEWS: {
            adapter = new HistoryAdapter(null, this);
            loadRecents();
            break;
        }
        // Contacts depend on the caller implementing SearchDataSetAccessible: its filter set
        // becomes the searchable list (an empty list if it is null) and its selected set seeds the
        // adapter. Without such a caller no adapter is created.
        case SEARCH_TYPE_CONTACTS: {
            isCompanyPhone = getIntent().getBooleanExtra("isCompanyPhone", false);
            exceptme = getIntent().getBooleanExtra("exceptme", false);
            radio = getIntent().getBooleanExtra("radio", false);
            module = getIntent().getIntExtra("module", Common.Module.ADDRESSBOOK.getValue());
            if (callingActivity != null && callingActivity instanceof SearchDataSetAccessible) {
                eployeeList = (ArrayList<Employee>) ((SearchDataSetAccessible) callingActivity)
                        .getFilterDataSet();
                if (eployeeList == null) {
                    eployeeList = new ArrayList<Employee>();
                }
                ArrayList<Employee> selectedEmps = (ArrayList<Employee>) ((SearchDataSetAccessible) callingActivity)
                        .getSelectedDataSet();
                adapter = new ContactsAdapter(this, null, module, exceptme, true);
                ((ContactsAdapter) adapter).setSelectedEmps(selectedEmps);
                if (isCompanyPhone) {
                    ((ContactsAdapter) adapter).setIsShowPhoneNumber(true);
                }
                // Outside the address book module the screen is used for picking, so the next
                // button confirms the selection.
                if (module != Common.Module.ADDRESSBOOK.getValue()) {
                    nextBtn.setVisibility(View.VISIBLE);
                }
            }
            break;
        }
        case SEARCH_TYPE_CONTACT_LIST: {
            // Missing old data becomes an empty list, so doContactsListResult can loop without a
            // null check.
            id = getIntent().getLongExtra("search_id", -1);
            if (getIntent().getSerializableExtra("search_old_data") != null) {
                custContactsList = (ArrayList<CustomerContact>) getIntent().getSerializableExtra(
                        "search_old_data");
            } else {
                custContactsList = new ArrayList<CustomerContact>();
            }

            adapter = new com.elvania.crm.adapter.customer.ContactsAdapter(this, null, null, id, null);
            break;
        }

        // The list may be null when the extra is absent; doSearsCustomerResult then does nothing.
        case SEARCH_TYPE_SEAS_CUSTOMER: {
            searsCustomerList = (ArrayList<Customer>) getIntent().getSerializableExtra(
                    "search_old_data");
            adapter = new HighSeaCustomerListAdapter(this);
            break;
        }
        case SEARCH_TYPE_CUSTOMER_LIST: {
            searsCustomerList = (ArrayList<Customer>) getIntent().getSerializableExtra(
                    "search_old_data");
            // The employee id defaults to -1 when SEARCH_ID is absent and is handed to the
            // adapter.
            Long employeeId = getIntent().getLongExtra(SEARCH_ID, -1);
            adapter = new CustomerListAdapter(this, null, this, employeeId);
            mCustomerListType = getIntent().getIntExtra(CUSTOMER_LIST_TYPE, 0);
            ((CustomerListAdapter) adapter).setListType(mCustomerListType);
            break;
        }
        // Earlier selections from "search_select_list" are loaded into the adapter so they still
        // show as checked in the results.
        case SEARCH_TYPE_SELECT_EMAIL: {
            mailContacts = (ArrayList<MailContact>) getIntent().getSerializableExtra(
                    "search_old_data");
            adapter = new MailSearchAdapter(this, null);
            if (getIntent().getSerializableExtra("search_select_list") != null) {
                ((MailSearchAdapter) adapter).setSelectedItems((ArrayList<MailContact>) getIntent()
                        .getSerializableExtra("search_select_list"));
            }
            nextBtn.setVisibility(View.VISIBLE);
            break;
        }
        // Only this type uses the expandable adapter. The "flag" extra turns on multiple choice,
        // which shows the confirm button, and "sel_data" seeds the selection.
        case SEARCH_TYPE_ENP: {
            manageUserList = (ArrayList<ManageUser>) getIntent().getSerializableExtra(
                    "search_old_data");
            expandableListAdapter = new CommonBottomAdapter(this, null, this);
            multipleChoice = getIntent().getBooleanExtra("flag", false);
            ((CommonBottomAdapter) expandableListAdapter).setMultipleChoice(multipleChoice);
            ArrayList<ManageUser> selectMangeUsers = (ArrayList<ManageUser>) getIntent()
                    .getSerializableExtra("sel_data");
            ((CommonBottomAdapter) expandableListAdapter).setSelectedManageUsers(selectMangeUsers);
            if (multipleChoice) {
                nextBtn.setVisibility(View.VISIBLE);
            }
            break;
        }
        case SEARCH_TYPE_TRAIL: {
            mTrailrList = (ArrayList<TrailInfo>) getIntent().getSerializableExtra(
                    "search_old_data");
            Long trailEmployeeId = getIntent().getLongExtra(SEARCH_ID, -1);
            adapter = new TrailListAdapter(this, null, this, trailEmployeeId);
            break;
        }
        // Call contacts are read from the "data" extra first and replaced by the caller's filter
        // set when the caller implements SearchDataSetAccessible.
        case 30002: {
            callContacts = (ArrayList<CallContact>) getIntent().getSerializableExtra("data");
            if (callingActivity != null && callingActivity instanceof SearchDataSetAccessible) {
                callContacts = (ArrayList<CallContact>) ((SearchDataSetAccessible) callingActivity)
                        .getFilterDataSet();
            }
            adapter = new PhoneContactAdapter(callContacts,
                    R.layout.call_contact_item_all);
            break;
        }
        default:
            break;
        }

        // A flat adapter takes precedence; the expandable list is shown only when no flat adapter
        // was created.
        if (adapter != null) {
            listView.setAdapter(adapter);
        } else {
            if (expandableListAdapter != null) {
                expandableListView.setVisibility(View.VISIBLE);
                expandableListView.setAdapter(expandableListAdapter);
            }
        }
    }

    /**
     * Asks the NIMClient MsgService for recent sessions. On success recents is replaced and
     * doNesResult("") shows every session; on failure or exception the error is only logged and
     * the list stays empty.
     */
    private void loadRecents() {
        NIMClient.getService(MsgService.class).queryRecentContacts()
                .setCallback(new RequestCallback<List<RecentContact>>() {

                    @Override
                    public void onSuccess(List<RecentContact> recentContacts) {
                        recents.clear();
                        recents.addAll(recentContacts);
                        doNesResult("");
                    }

                    @Override
                    public void onFailed(int errorCode) {
                        logger.error("加载失败：" + errorCode);
                    }

                    @Override
                    public void onException(Throwable throwable) {
                        logger.error("加载失败：" + Utils.getStackTrace(throwable));
                    }

                });
    }

    /**
     * Sends the keyword to the filter for searchType. The keyword is null when the box is empty,
     * and unmatched types do nothing.
     */
    private void doSearch(String keyWord) {
        switch (searchType) {
        case SEARCH_TYPE_CONTACTS: {
            doContactsResult(keyWord);
            break;
        }
        case SEARCH_TYPE_NEWS: {
            doNesResult(keyWord);
            break;
        }
        case SEARCH_TYPE_CONTACT_LIST: {
            doContactsListResult(keyWord);
            break;
        }
        case SEARCH_TYPE_SEAS_CUSTOMER: {
            doSearsCustomerResult(keyWord);
            break;
        }
        case SEARCH_TYPE_CUSTOMER_LIST:
            doCustomerResult(keyWord);
            break;
        case SEARCH_TYPE_MAIL:
            doMailResult(keyWord);
            break;
        case SEARCH_TYPE_SELECT_EMAIL:
            doSelectMailResult(keyWord);
            break;
        case SEARCH_TYPE_ENP:
            doEnpResult(keyWord);
            break;
        case SEARCH_TYPE_TRAIL:
            doTrailResult(keyWord);
            break;
        case 30002:
            doPhoneResult(keyWord);
            break;
        default:
            break;
        }

    }

    /**
     * Case-insensitive substring match on display name, and also on phone number when
     * isCompanyPhone is set. A null or empty keyword gives an empty result, not the full list. For
     * example, "an" matches "Ann" and "Jordan".
     */
    private void doContactsResult(String keyString) {
        List<Employee> employees = new ArrayList<Employee>();
        List<Employee> filterEmployees = new ArrayList<Employee>();
        employees.clear();
        filterEmployees.clear();
        if (StringUtils.hasLength(keyString) && eployeeList != null && eployeeList.size() > 0) {
            for (Employee employee : eployeeList) {
                String name = employee.getDisplayName();
                if (isContainsContent(keyString, name) || (isCompanyPhone && isContainsContent(keyString, CallUtil.getEmpPhone(employee)))) {
                    employees.add(employee);
                }
            }
            filterEmployees.addAll(employees);
        }

        // The adapter is null when no SearchDataSetAccessible caller was found; the empty view is
        // still updated.
        if (adapter != null) {
            ((ContactsAdapter) adapter).setItems(filterEmployees, module);
            adapter.notifyDataSetChanged();
        }

        showEmptyView(filterEmployees.size());
    }

    /**
     * Both strings are lowercased in the default locale. A null or empty content never matches,
     * and callers must have checked that keyString is non-empty.
     */
    private boolean isContainsContent(String keyString, String content) {
        return StringUtils.hasLength(content) && content.toLowerCase()
            .contains(keyString.toLowerCase());
    }

    /**
     * With a keyword, sessions are matched by the contact name resolved through IMManager. Without
     * one, all recents are shown and the adapter is set on the list again instead of only being
     * notified.
     */
    private void doNesResult(String keyword) {
        List<RecentContact> recentContacts = new ArrayList<RecentContact>();
        if (StringUtils.hasLength(keyword)) {
            for (RecentContact recent : recents) {
                String contactName = IMManager.getContactName(recent.getContactId(), recent.getSessionType());
                if (StringUtils.hasLength(contactName) && contactName.toLowerCase().contains(keyword.toLowerCase())) {
                    recentContacts.add(recent);
                }
            }
            ((HistoryAdapter) adapter).setItems(recentContacts);
            adapter.notifyDataSetChanged();
        } else {
            ((HistoryAdapter) adapter).setItems(recents);
            listView.setAdapter(adapter);
        }
        showEmptyView(((HistoryAdapter) adapter).getItems().size());
    }

    /**
     * Matches contact name or customer name with a case-sensitive indexOf, so "wang" does not
     * match "Wang". A keyword also shows the button that searches the server; an empty box hides
     * it and shows no rows.
     */
    private void doContactsListResult(String keyString) {
        List<CustomerContact> custContactsList1 = new ArrayList<CustomerContact>();
        if (StringUtils.hasLength(keyString)) {
            for (CustomerContact custContacts : custContactsList) {
                String name = custContacts.getName();
                String custName = custContacts.getCustomerName();
                if (StringUtils.hasLength(name) && name.indexOf(keyString) != -1
                        || (StringUtils.hasLength(custName) && custName.indexOf(keyString) != -1)) {
                    custContactsList1.add(custContacts);
                }
            }
            nextBtn.setText(getResources().getString(R.string.common_search_from_service));
            nextBtn.setVisibility(View.VISIBLE);
        } else {
            nextBtn.setVisibility(View.GONE);
        }
        ((com.elvania.crm.adapter.customer.ContactsAdapter) adapter).setContactList(custContactsList1, id);
        adapter.notifyDataSetChanged();
        showEmptyView(custContactsList1.size());
    }

    /**
     * Does nothing while mMailItems is null. An empty keyword shows every item with the search
     * flag off and a null highlight string. Otherwise an item is kept when sender name, sender
     * address, receiver address or subject contains the keyword in any letter case.
     */
    private void doMailResult(String keyString) {
        if (mMailItems != null) {
            ArrayList<MailItem> mSearchMailItems = new ArrayList<MailItem>();
            mSearchMailItems.clear();
            boolean isSearchResult = false;
            String s = null;
            if (StringUtils.hasLength(keyString)) {
                s = keyString.toLowerCase(Locale.ENGLISH);
                for (MailItem mailItem : mMailItems) {
                    String senderName = mailItem.getSenderName();
                    String senderAddress = "";
                    String receiverAddress = "";
                    // In drafts, outbox and sent, the account is the sender and the receiver name
                    // is the other side. In other folders an inOrOut of "O" marks outgoing mail
                    // (account to address), and anything else is incoming (address to account).
                    if (folderId == MailConstant.MailFolder.DRAFTS.getValue()
                        || folderId == MailConstant.MailFolder.OUTBOX.getValue()
                        || folderId == MailConstant.MailFolder.SENTBOX.getValue()) {
                        senderAddress = mailItem.getAccount();
                        receiverAddress = mailItem.getReceiverName();
                    } else {
                        String inOrOut = mailItem.getInOrOut();
                        if ("O".equals(inOrOut)) {
                            senderAddress = mailItem.getAccount();
                            receiverAddress = mailItem.getAddress();
                        } else {
                            senderAddress = mailItem.getAddress();
                            receiverAddress = mailItem.getAccount();
                        }
                    }
                    String subject = mailItem.getSubject();

                    if ((StringUtils.hasLength(senderName) && senderName.toLowerCase()
                        .contains(s.toLowerCase()))
                        || (StringUtils.hasLength(senderAddress) && senderAddress
                            .toLowerCase().contains(
                                    s.toLowerCase()))
                        || (StringUtils.hasLength(receiverAddress) && receiverAddress
                            .toLowerCase().contains(
                                    s.toLowerCase()))
                        || (StringUtils.hasLength(subject) && subject.toLowerCase().contains(
                            s.toLowerCase()))) {
                        mSearchMailItems.add(mailItem);
                    }
                }
                isSearchResult = true;
            } else {
                mSearchMailItems.addAll(mMailItems);
            }
            
            // Besides the items, the adapter receives the folder, the search flag and the
            // lowercased keyword, which it can use for highlighting.
            MailListAdapter mAdapter = (MailListAdapter) adapter;
            mAdapter.setItems(mSearchMailItems);
            mAdapter.setCurrentFolderId(currentFolderId);
            mAdapter.setIsSeachResult(isSearchResult);
            mAdapter.setSearchStr(s);
            mAdapter.notifyDataSetChanged();
            
            showEmptyView(mSearchMailItems.size());
        }
    }

    /**
     * Case-insensitive match on the customer name with English lowercasing. An empty keyword gives
     * an empty result.
     */
    private void doSearsCustomerResult(String keyWord) {
        if (searsCustomerList != null) {
            List<Customer> mSearchCustomers = new ArrayList<Customer>();
            mSearchCustomers.clear();
            if (StringUtils.hasLength(keyWord)) {
                String s = keyWord.toLowerCase(Locale.ENGLISH);
                for (Customer custContacts : searsCustomerList) {
                    String custName = custContacts.getName();
                    if (StringUtils.hasLength(custName) && custName.toLowerCase(Locale.ENGLISH).contains(s)) {
                        mSearchCustomers.add(custContacts);
                    }
                }
            }

            ((HighSeaCustomerListAdapter) adapter).setItems(mSearchCustomers);
            adapter.notifyDataSetChanged();

            showEmptyView(mSearchCustomers.size());
        }
    }

    /**
     * Name-only match. The contains check drops duplicates by equals, so a contact listed twice is
     * shown once.
     */
    private void doSelectMailResult(String keyword) {
        ArrayList<MailContact> searchResults = new ArrayList<MailContact>();
        if (StringUtils.hasLength(keyword) && mailContacts != null) {
            for (MailContact mailContact : mailContacts) {
                String name = mailContact.getName();
                if (StringUtils.hasLength(name) && name.toLowerCase().contains(keyword.toLowerCase()) && !searchResults.contains(mailContact)) {
                    searchResults.add(mailContact);
                }
            }
        }

        ((MailSearchAdapter) adapter).setItems(searchResults);
        adapter.notifyDataSetChanged();
        showEmptyView(searchResults.size());
    }

    /**
     * Same name match as the high-seas filter. A keyword shows the server-search button only when
     * mCustomerListType is 0, and an empty box hides it. Checks are cleared before the new items
     * are set, so a selection does not carry over to rows of a different result.
     */
    private void doCustomerResult(String keyword) {
        if (searsCustomerList != null) {
            List<Customer> mSearchCustomers = new ArrayList<>();
            if (StringUtils.hasLength(keyword)) {
                String s = keyword.toLowerCase(Locale.ENGLISH);
                for (Customer custContacts : searsCustomerList) {
                    String custName = custContacts.getName();
                    if (StringUtils.hasLength(custName) && custName.toLowerCase(Locale.ENGLISH).contains(s)) {
                        mSearchCustomers.add(custContacts);
                    }
                }
                if(mCustomerListType == 0)
                	showSearchButton(true, getResources().getString(R.string.common_search_from_service));
            } else {
                showSearchButton(false, null);
            }
            // 供搜索之后多选功能使用
            CustomerListAdapter customerListAdapter = (CustomerListAdapter) adapter;
            customerListAdapter.unCheckAllItems();
            customerListAdapter.setItems(mSearchCustomers);

            showEmptyView(mSearchCustomers.size());
        }
    }

    /**
     * Matching users are grouped into departments by XCommonBottom.getDeptmentList. The result is
     * stored in departmentList, whose positions onChildClick relies on, and every group is
     * expanded. The empty view counts departments, not users.
     */
    private void doEnpResult(String keyWord) {
        ArrayList<ManageUser> searchResults = new ArrayList<ManageUser>();
        if (StringUtils.hasLength(keyWord) && manageUserList != null) {
            for (ManageUser manageUser : manageUserList) {
                String name = manageUser.getDisplayName();
                if (StringUtils.hasLength(name)
                        && name.toLowerCase().contains(keyWord.toLowerCase())
                        && !searchResults.contains(manageUser)) {
                    searchResults.add(manageUser);
                }
            }
        }

        departmentList = XCommonBottom.getDeptmentList(searchResults, null, null);
        ((CommonBottomAdapter) expandableListAdapter).setItems(departmentList);

        for (int i = 0; i < departmentList.size(); i++) {
            expandableListView.expandGroup(i);
        }
        showEmptyView(departmentList.size());
    }

    /**
     * Matches on company name only, case-insensitive, with duplicates dropped by equals.
     */
    private void doTrailResult(String keyWord) {
        List<TrailInfo> searchResults = new ArrayList<TrailInfo>();
        if (StringUtils.hasLength(keyWord) && mTrailrList != null) {
            for (TrailInfo trailInfo : mTrailrList) {
                String name = trailInfo.getCompName();
                if (StringUtils.hasLength(name)
                        && name.toLowerCase().contains(keyWord.toLowerCase())
                        && !searchResults.contains(trailInfo)) {
                    searchResults.add(trailInfo);
                }
            }
        }
        ((TrailListAdapter) adapter).setItems(searchResults);
        adapter.notifyDataSetChanged();
        showEmptyView(searchResults.size());
    }

    /**
     * Kept when the name or the phone contains the keyword and the contact is not already listed.
     * For example, "138" finds every contact whose number contains 138, even if the name does not.
     */
    private void doPhoneResult(String keyWord) {
        List<CallContact> searchResults = new ArrayList<CallContact>();
        if (StringUtils.hasLength(keyWord) && callContacts != null) {
            for (CallContact callContact : callContacts) {
                String name = callContact.getName();
                String phone = callContact.getPhone();
                if ((StringUtils.hasLength(name)
                        && name.toLowerCase().contains(keyWord.toLowerCase())
                        || StringUtils.hasLength(phone)
                                && phone.toLowerCase().contains(keyWord.toLowerCase()))
                        && !searchResults.contains(callContact)) {
                    searchResults.add(callContact);
                }
            }
        }
        ((PhoneContactAdapter) adapter).setItems(searchResults);
        adapter.notifyDataSetChanged();
        showEmptyView(searchResults.size());
    }

    /**
     * Zero items shows the empty view; any other count shows the list content.
     */
    private void showEmptyView(int items) {
        if (items == 0) {
            basicEmptyView.showEmpty(null);
        } else {
            basicEmptyView.showContent();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_cancel:
            goBack();
            break;
        // The next button has two roles: it confirms a selection or opens the server search,
        // depending on type.
        case R.id.activity_search_next: {
            setResult();
            break;
        }
        default:
            break;
        }
    }

    /**
     * The keyboard is closed before finishing so it does not stay open over the previous screen;
     * the fade replaces the default transition.
     */
    private void goBack() {
        ViewHelper.hideKeyboard(xSearch);
        finish();
        overridePendingTransition(R.anim.fading_in, R.anim.fading_out);
    }

    /**
     * For contacts and email picking, at least one item must be selected or a toast appears and
     * the screen stays open. Contacts write the selection back into the caller through
     * SearchDataSetAccessible (clear first) and return the launch intent. The two list types open
     * a server-side search with the current text. ENP returns the selected users under "data",
     * even if there are none.
     */
    private void setResult() {
        ArrayList<Employee> employeeelectedItems = null;
        ArrayList<MailContact> selectedItems = null;
        Intent intent = null;
        switch (searchType) {
        case SEARCH_TYPE_CONTACTS:
            employeeelectedItems = ((ContactsAdapter) adapter).getSelectedEmps();
            if (employeeelectedItems != null && employeeelectedItems.size() > 0) {
                intent = getIntent();
                if (callingActivity != null && callingActivity instanceof SearchDataSetAccessible) {
                    ((SearchDataSetAccessible) callingActivity).clear();
                    ((SearchDataSetAccessible) callingActivity)
                            .setSelectedDataSet(employeeelectedItems);
                }
                setResult(RESULT_OK, intent);
                finish();
            } else {
                showToast("请选择成员");
            }
            break;
        case SEARCH_TYPE_CONTACT_LIST:
            // Request code 0; onActivityResult handles no case for it.
            Intent contactSearchIntent = new Intent(this, SearchCustomerContactActivity.class);
            contactSearchIntent.putExtra("keyString", xSearch.getText().toString());
            startActivityForResult(contactSearchIntent, 0);
            break;
        case SEARCH_TYPE_CUSTOMER_LIST:
            Intent customerSearchIntent = new Intent(this, SearchCustomerActivity.class);
            customerSearchIntent.putExtra("keyString", xSearch.getText().toString());
            // Request code 40004; onActivityResult acts only on 40005.
            startActivityForResult(customerSearchIntent, 40004);
            break;
        case SEARCH_TYPE_SELECT_EMAIL:
            selectedItems = ((MailSearchAdapter) adapter).getSelectedItems();
            if (selectedItems != null && selectedItems.size() > 0) {
                intent = getIntent();
                intent.putExtra("selectedItems", selectedItems);
                setResult(RESULT_OK, intent);
                finish();

            } else {
                showToast("请选择邮箱地址");
            }
            break;
        case SEARCH_TYPE_ENP:
            intent = new Intent();
            intent.putExtra("data",
                            ((CommonBottomAdapter) expandableListAdapter).getSelectedManageUsers());
            setResult(Activity.RESULT_OK, intent);
            finish();
            break;
        default:
            break;
        }
    }

    /**
     * Contacts toggle selection through ContactsActivity.addSelectItme. Email picking flips the
     * contact's own flag and adds it to or removes it from the adapter's selected list. The 30002
     * type starts a call to the tapped number.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (searchType) {
        case SEARCH_TYPE_CONTACTS:
            ContactsActivity.addSelectItme((ContactsAdapter) adapter, position, exceptme, radio,
                                           view);
            break;
        case SEARCH_TYPE_SEAS_CUSTOMER:
            Customer customer = (Customer) adapter.getItem(position);
            HighSeasCustomerListActivity.toCustomerDynamicActivity(customer, this);
            break;
        case SEARCH_TYPE_SELECT_EMAIL:
            MailSearchAdapter mailSearchAdapter = (MailSearchAdapter) adapter;
            MailContact mailContact = mailSearchAdapter.getItemT(position);
            if (mailContact != null) {
                mailContact.toggle();
                if (!mailSearchAdapter.getSelectedItems().contains(mailContact)) {
                    mailSearchAdapter.getSelectedItems().add(mailContact);
                } else {
                    mailSearchAdapter.getSelectedItems().remove(mailContact);
                }
                mailSearchAdapter.notifyDataSetChanged();
            }
            break;
        case SEARCH_TYPE_ENP:
            // In single-choice mode the tap is sent back by local broadcast, and the screen closes
            // right away.
            if (!multipleChoice) {
                ManageUser manageUser = (ManageUser) adapter.getItem(position);
                Intent intent = new Intent("com.elvania.crm.ACTION_SEARCH_ENP");
                intent.putExtra("search_old_data", manageUser);
                // The loop does not stop at the first match, so when several users share a display
                // name the last index is sent. For example, matches at 1 and 4 send 4.
                for (int i = 0; i < manageUserList.size(); i++) {
                    String disName = manageUserList.get(i).getDisplayName();
                    if (disName != null && disName.equals(manageUser.getDisplayName())) {
                        intent.putExtra("search_position", i);
                    }
                }
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                finish();
            }
            break;
        case 30002:
            PhoneContactAdapter callPhoneAdapter = (PhoneContactAdapter) adapter;
            CallContact callContact = callPhoneAdapter.getItem(position);
            CallUtil.dealCallPhone(this, callContact.getPhone(),
                                   CallUtil.CALL_COMEFROM_TYPE_3, callContact.getName());
            break;
        default:
            break;
        }
    }

    /**
     * Toasts are skipped while the activity is finishing and for empty text.
     */
    @Override
    protected void showToast(String text) {
        if (!isFinishing() && !TextUtils.isEmpty(text)) {
            mToastUtil.showToast(text);
        }
    }

    /**
     * Row taps from swipe-layout adapters. Customers open their detail page with the market
     * extras. For mail, an item that needs a read receipt and is not in drafts first shows the
     * confirmation dialog; any other mail opens the preview directly.
     */
    @Override
    public void onItemClick(View contentView, Object data, int position) {
        switch (searchType) {
        case SEARCH_TYPE_CUSTOMER_LIST:
            CustomerListAdapter customerAdapter = (CustomerListAdapter) adapter;
            customerAdapter.getItem(position);
            CustomerListActivity.toCustomerDynamicActivity((Customer) data, this, isFromMarket, activityId);
            break;
        case SEARCH_TYPE_TRAIL:
            if (data != null) {
                TrailInfo trailInfo = (TrailInfo) data;
                TrailListActivity.toTrailDynamicActivity(trailInfo, this);
            }
            break;
        case SEARCH_TYPE_MAIL: {
            MailItem mailItem = (MailItem) adapter.getItem(position);
            if (mailItem != null && mailItem.getFolderId() != MailConstant.MailFolder.DRAFTS.getValue() && mailItem.isNeedReceipt()) {
                EmailUtil.showConfirmDialog(this, (MailListAdapter) adapter, position, folderId, folderName);
            } else {
                EmailUtil.toMailPreviewActivity(position, (MailListAdapter) adapter, this, folderId, folderName);
            }
            
            break;
        }
        }
    }

    @Override
    public void onItemLongClick(View contentView, Object data, int position) {

    }

    /**
     * The label changes only when btnName is non-empty, so hiding the button with null keeps the
     * previous label.
     */
    private void showSearchButton(boolean flag, String btnName) {
        if (flag) {
            nextBtn.setVisibility(View.VISIBLE);
        } else {
            nextBtn.setVisibility(View.GONE);
        }
        if (StringUtils.hasLength(btnName)) {
            nextBtn.setText(btnName);
        }
    }

    /**
     * Only successful results are handled. Code 40005 swaps the returned customer into the
     * customer list adapter in place.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case 40005:
                Customer customer = null;
                if (data != null && data.getSerializableExtra("customer") != null) {
                    customer = (Customer) data.getSerializableExtra("customer");
                    ((CustomerListAdapter) adapter).replaceItem(customer);
                }
                break;

            default:
                break;
            }
        }
    }

    /**
     * Written by doEnpResult and read by onChildClick, so child positions refer to the latest
     * filtered grouping.
     */
    private List<Department> departmentList;

    /**
     * finish() only schedules teardown, so the broadcast below still goes out. The user is read
     * from the department at groupPosition. Unlike dealtResult, no search_position is attached.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                int childPosition, long id) {
        finish();
        if (departmentList != null && departmentList.get(groupPosition) != null
                && departmentList.get(groupPosition).getManageUserList() != null) {
            ManageUser manageUser = departmentList.get(groupPosition).getManageUserList()
                    .get(childPosition);
            if (manageUser != null) {
                Intent intent = new Intent("com.elvania.crm.ACTION_SEARCH_ENP");
                intent.putExtra("search_old_data", manageUser);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        }
        return false;
    }

    /**
     * ICommonBar callback from the department adapter. It sends the chosen user by local
     * broadcast, with the index of the last same-named entry in manageUserList, and closes the
     * screen.
     */
    @Override
    public void dealtResult(ManageUser manageUser) {
        Intent intent = new Intent("com.elvania.crm.ACTION_SEARCH_ENP");
        intent.putExtra("search_old_data", manageUser);
        for (int i = 0; i < manageUserList.size(); i++) {
            String disName = manageUserList.get(i).getDisplayName();
            if (disName != null && disName.equals(manageUser.getDisplayName())) {
                intent.putExtra("search_position", i);
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }

}
