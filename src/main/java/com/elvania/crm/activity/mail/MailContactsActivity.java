/*
 * Shows the signed-in user's mail contacts in three expandable groups (recent, internal, customer)
 * and lets the user pick recipients. On start it reads the contacts cached in the local database.
 * It calls the server only when that cache is empty, when the user pulls to refresh, or when the
 * user taps the error view. A server result replaces the user's cached rows and is then shown. The
 * fixed group ids 0, 1 and 2, with -2 marking top-level rows, must stay the same in getData and
 * saveContacts. Selection can come back as this activity's result directly or through the search
 * screen.
 */
package com.elvania.crm.activity.mail;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.activity.SearchActivity;
import com.elvania.crm.adapter.mail.ParentLevelAdapter;
import com.elvania.crm.data.model.mail.MailContact;
import com.elvania.crm.data.model.mail.MailContactsInfo;
import com.elvania.crm.data.model.mail.Recipient;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.dao.mail.MailContactsDaoImpl;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.ViewHelper;
import com.elvania.crm.widget.customer.XClearEditText;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshExpandableListView;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 邮件联系人
 *
 */
public class MailContactsActivity extends CommonActivity implements View.OnClickListener,
        PullToRefreshAdapterViewBase.IScrollListener, PullToRefreshBase.OnRefreshListener {
    private Logger logger = LoggerFactory.getLogger(MailContactsActivity.class);

    private ParentLevelAdapter adapter;
    private PullToRefreshExpandableListView contactsList;
    /**
     * Flat list built by showData from recent contacts plus the children of every internal and
     * customer group. It is handed to the search screen as its data to search.
     */
    private ArrayList<MailContact> mailContacts = new ArrayList<MailContact>();//存放所有读取的数据用来查询
    /**
     * Always rebuilt by showData as exactly three entries in the order recent, internal, customer.
     * The adapter shows them as the top-level groups.
     */
    private ArrayList<MailContact> groups = new ArrayList<MailContact>();

    private LinearLayout llSave;

    private View headerView;
    private View searchView;
    private View maskLayerView;
    private Button btnCacel;
    private XClearEditText xSearch;
    private View searchHeaderView;
    private LinearLayout rlSearch;

    /**
     * Recipients built by addSelectItem and returned by goBackward(false); kept in step with
     * emails, which holds their addresses so duplicates are skipped.
     */
    private ArrayList<Recipient> selectedItems = new ArrayList<Recipient>();
    private List<String> emails = new ArrayList<String>();

    private AsyncTask<Void, Void, MailContactsInfo> localDataTask;
    private MailContactsDaoImpl mailContactsDao;
    private AsyncTask<Void, Void, MailContactsInfo> remoteDataTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        getTopbarTitle().setText(R.string.mail_contacts);
        setTvRightNextText(R.string.confirm);
        // Opens the DAO and starts the local load; the remote load only follows from there when
        // the cache yields nothing.
        initData();
    }

    @Override
    protected void findView() {
        super.findView();
        contactsList = (PullToRefreshExpandableListView) findViewById(R.id.contacts_list);
        contactsList.setDefaultEmptyView();
        llSave = (LinearLayout) findViewById(R.id.ll_save);

        headerView = findViewById(R.id.common_header);
        searchView = findViewById(R.id.common_search);
        maskLayerView = findViewById(R.id.mask_layer_view);
        xSearch = (XClearEditText) findViewById(R.id.xSearch);
        btnCacel = (Button) findViewById(R.id.btn_cancel);
        rlSearch = (LinearLayout) findViewById(R.id.ll_search);

        // The search row scrolls with the list as a header view. If adding it throws, the list
        // simply has no header.
        searchHeaderView = View.inflate(this, R.layout.custom_search_pop, null);
        try {
            contactsList.getRefreshableView().addHeaderView(searchHeaderView);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onTvRightNextClick() {
        setResult();
    }

    /**
     * 设置返回数据
     */
    private void setResult() {
        // Returns the adapter's selected MailContact list under "selectedItems". Nothing happens
        // if no data has arrived yet and the adapter was never created.
        if (adapter != null) {
            ArrayList<MailContact> selectedItems = adapter.getSelectedContacts();
            if (selectedItems != null && selectedItems.size() > 0) {
                Intent intent = getIntent();
                intent.putExtra("selectedItems", selectedItems);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                showToast(R.string.mail_input_address);
            }
        }
    }

    private void changeList(String keyString) {
    }

    @Override
    protected void setListener() {
        super.setListener();
        contactsList.setOnRefreshListener(this);
        contactsList.setIScrollListener(this);
        if (contactsList.getEmptyView() != null) {
            contactsList.getEmptyView().setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {
                @Override
                public void onErrorViewClick(BaseEmptyView view) {
                    loadData();
                }
            });
        }
        llSave.setOnClickListener(this);
        maskLayerView.setOnClickListener(this);
        btnCacel.setOnClickListener(this);
        searchHeaderView.setOnClickListener(this);
        rlSearch.setOnClickListener(this);

        xSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // keyString stays null for empty input, so the mask covers the list while the box
                // is empty and is hidden once any text is typed.
                String keyString = null;

                if (StringUtils.hasLength(s)) {
                    keyString = s.toString();
                }
                if (StringUtils.hasLength(keyString)) {
                    maskLayerView.setVisibility(View.GONE);
                } else {
                    maskLayerView.setVisibility(View.VISIBLE);
                }
                changeList(keyString);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    protected void onTvLeftClick() {
        goBackward(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // 7003 is the request code showSearchView uses. The search screen's result intent
                // is passed back unchanged as this activity's result.
                case 7003:
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
                default:
                    break;
            }
        }
    }

    private void showData(boolean isLocal, MailContactsInfo mResult) {
        ArrayList<MailContact> contacts = mResult.getContacts();
        ArrayList<MailContact> internalContacts = mResult.getInternalContacts();
        ArrayList<MailContact> custContacts = mResult.getCustContacts();

        // mailContacts is cleared first so reloading local then remote data does not add entries
        // twice. Recent contacts are added as they are, while internal and customer groups add
        // only their children, not the group rows themselves.
        mailContacts.clear();
        if (contacts != null && contacts.size() > 0) {
            mailContacts.addAll(mResult.getContacts());
        }

        if (internalContacts != null && internalContacts.size() > 0) {
            for (MailContact mailContact : internalContacts) {
                if (mailContact.getContacts() != null) {
                    mailContacts.addAll(mailContact.getContacts());
                }
            }

        }

        if (custContacts != null && custContacts.size() > 0) {
            for (MailContact mailContact : custContacts) {
                if (mailContact.getContacts() != null) {
                    mailContacts.addAll(mailContact.getContacts());
                }
            }
        }

        groups.clear();
        // All three groups are added even when their list is null or empty, so group positions in
        // the adapter stay fixed at 0, 1 and 2.
        MailContact recentGroup = new MailContact();
        recentGroup.setName(getResources().getString(R.string.mail_recent_contacts));
        recentGroup.setContacts(contacts);
        groups.add(recentGroup);

        MailContact internalGroup = new MailContact();
        internalGroup.setName(getResources().getString(R.string.mail_internal_contacts));
        internalGroup.setContacts(internalContacts);
        groups.add(internalGroup);

        MailContact custGroup = new MailContact();
        custGroup.setName(getResources().getString(R.string.mail_cust_contacts));
        custGroup.setContacts(custContacts);
        groups.add(custGroup);

        showMailContactsData();
    }

    private void showMailContactsData() {
        // The adapter is created once on the first load; later loads hand it the same groups list
        // and refresh it.
        if (adapter == null) {
            adapter = new ParentLevelAdapter(this, groups);
            contactsList.getRefreshableView().setAdapter(adapter);
        } else {
            adapter.setItems(groups);
            adapter.notifyDataSetChanged();
        }
        // Every group is expanded after each load so all contacts are visible without tapping a
        // group.
        contactsList.showEmpty(null);
        for (int i = 0; i < groups.size(); i++) {
            contactsList.getRefreshableView().expandGroup(i);
        }
    }

    private void initData() {
        try {
            // If the DAO cannot be obtained, the error is only logged and no load starts, local or
            // remote.
            DBHelper helper = DBHelper.getInstance();
            mailContactsDao = (MailContactsDaoImpl) helper.getDao(MailContact.class);
            loadLocalData();
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
    }

    /**
     * 加载本地数据
     */
    private void loadLocalData() {
        if (localDataTask != null) {
            localDataTask.cancel(true);
        }
        new AsyncTask<Void, Integer, MailContactsInfo>() {

            @Override
            protected void onPreExecute() {
                // Runs on the UI thread before the database read, so the list shows its loading
                // state until onPostExecute.
                contactsList.showLoading(null);
                super.onPreExecute();
            }

            @Override
            protected MailContactsInfo doInBackground(Void... params) {
                try {
                    // firstGroupId picks the group: 0 is recent, 1 is internal and 2 is customer.
                    // A secondGroupId of -2 selects top-level rows, matching what loadData saves.
                    ArrayList<MailContact> contacts = getData(DataUtils.getUserId(), 0l, -2l);
                    ArrayList<MailContact> internalContacts = getData(DataUtils.getUserId(), 1l, -2l);
                    ArrayList<MailContact> custContacts = getData(DataUtils.getUserId(), 2l, -2l);
                    //联系人信息结构(最近联系人, 内部联系人, 客户联系人)
                    if ((contacts != null && contacts.size() > 0)
                            || (internalContacts != null && internalContacts.size() > 0)
                            || (custContacts != null && custContacts.size() > 0)) {
                        MailContactsInfo info = new MailContactsInfo();
                        info.setContacts(contacts);
                        info.setInternalContacts(internalContacts);
                        info.setCustContacts(custContacts);
                        return info;
                    }
                } catch (Exception e) {
                    logger.error(Utils.getStackTrace(e));
                }
                return null;
            }

            @Override
            protected void onPostExecute(MailContactsInfo mResult) {
                contactsList.onRefreshComplete();
                contactsList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                if (mResult != null) {
                    showData(true, mResult);
                } else {
                    // A null result covers both an empty cache and a failed read. In either case
                    // the error view is shown briefly and the remote load is started in its place.
                    contactsList.showError(null);
                    loadData();
                }
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                localDataTask = null;
            }
        }.execute();
    }

    /**
     * 获取联系人及其下一级联系人
     * @param userId   人ID
     * @param firstGroupId  第一组内容
     * @param secondGroupId  第二组内容
     */
    public ArrayList<MailContact> getData(Long userId, Long firstGroupId, Long secondGroupId) {
        // Reads two levels. The first query gets top-level rows, and then each row's children are
        // those stored with secondGroupId equal to that row's id. For example, an internal parent
        // with id 15 gets its children from getAllData(user, 1, 15).
        List<MailContact> contacts = mailContactsDao.getAllData(userId, firstGroupId, secondGroupId);
        if (contacts != null && contacts.size() > 0) {
            for (MailContact mailContact : contacts) {
                ArrayList<MailContact> cMailContacts = (ArrayList<MailContact>) mailContactsDao.getAllData(DataUtils
                                .getUserId(), firstGroupId,
                        Long.valueOf(mailContact.getId()));
                if (cMailContacts != null && cMailContacts.size() > 0) {
                    mailContact.setContacts(cMailContacts);
                }
            }
        }

        // Returns whatever the DAO returned for the top level, including null or an empty list;
        // callers check both.
        return (ArrayList<MailContact>) contacts;
    }

    /**
     * 加载远程数据
     */
    private void loadData() {
        // A previous remote load is cancelled before a new one starts, so pull-to-refresh and
        // error-view taps do not run side by side.
        if (remoteDataTask != null) {
            remoteDataTask.cancel(true);
        }
        remoteDataTask = new AsyncTask<Void, Void, MailContactsInfo>() {
            RequestResult<MailContactsInfo> mailContactsInfoRequestResult;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                contactsList.showLoading(null);
            }

            @Override
            protected MailContactsInfo doInBackground(Void... params) {
                MailContactsInfo result = null;
                if (mailContactsInfoRequestResult != null) {
                    mailContactsInfoRequestResult.cancle();
                    mailContactsInfoRequestResult = null;
                }

                Map<String, String> paramsMap = new HashMap<String, String>();
                // The only request parameter is the current user's id, sent as employeeId.
                paramsMap.put("employeeId", String.valueOf(DataUtils.getUserId()));

                mailContactsInfoRequestResult = HttpRequestProxy.getInstance().request(MailContactsInfo.class,
                        R.string.act_chg_contacts_without_sort, paramsMap, null, true);
                try {
                    // result is set before the cache is rewritten. If deleting or saving throws,
                    // the error is logged and the server data is still returned and shown.
                    if (mailContactsInfoRequestResult != null && mailContactsInfoRequestResult.getResultData() != null) {
                        result = mailContactsInfoRequestResult.getResultData();
                        if (result != null) {
                            // The user's cached rows are all deleted before the new lists are
                            // saved, so contacts removed on the server do not stay in the cache.
                            mailContactsDao.deleteAllData(DataUtils.getUserId());
                            ArrayList<MailContact> contacts = result.getContacts();
                            ArrayList<MailContact> internalContacts = result.getInternalContacts();
                            ArrayList<MailContact> custContacts = result.getCustContacts();

                            // The group ids and the -2 top-level marker must match the ones
                            // loadLocalData passes to getData, or the cached rows would not be
                            // found again.
                            saveContacts(contacts, 0l, -2l);

                            saveContacts(internalContacts, 1l, -2l);

                            saveContacts(custContacts, 2l, -2l);
                        }
                    }
                } catch (Exception e) {
                    logger.error(Utils.getStackTrace(e));
                }
                return result;
            }

            @Override
            protected void onPostExecute(MailContactsInfo mailContactsInfo) {
                super.onPostExecute(mailContactsInfo);
                if (mailContactsInfo != null) {
                    showData(false, mailContactsInfo);
                    // The list is shown before refresh completes. A null result keeps whatever was
                    // already on screen and adds the error view.
                    contactsList.onRefreshComplete(true);
                    contactsList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                } else {
                    contactsList.onRefreshComplete();
                    contactsList.showError(null);
                }
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                // Also cancels the network request held by this task if it is still in flight.
                if (mailContactsInfoRequestResult != null) {
                    mailContactsInfoRequestResult.cancle();
                    mailContactsInfoRequestResult = null;
                }
                // The error view is shown only when this task is still the current one, as after
                // onStop. A task replaced by a newer loadData call does not override that call's
                // loading state.
                if (remoteDataTask == this) {
                    contactsList.onRefreshComplete();
                    contactsList.showError(null);
                }
                remoteDataTask = null;
            }
        };
        remoteDataTask.execute();
    }

    /**
     * 保存联系人信息
     * @param contacts  联系人
     * @param firstGroupId  第一组
     * @param secondGroupId 第二组
     */
    private void saveContacts(ArrayList<MailContact> contacts, Long firstGroupId, Long secondGroupId) {
        // Null or empty lists save nothing. Each parent is saved with secondGroupId -2 before its
        // children.
        if (contacts != null && contacts.size() > 0) {
            synchronized (contacts) {
                Iterator<MailContact> iterator = contacts.iterator();
                while (iterator.hasNext()) {
                    MailContact mailContact = iterator.next();
                    mailContact.setFirstGroupId(firstGroupId);
                    mailContact.setSecondGroupId(secondGroupId);
                    mailContact.setEmpId(DataUtils.getUserId());
                    mailContactsDao.saveData(mailContact);

                    List<MailContact> mailContacts = mailContact.getContacts();
                    if (mailContacts != null && mailContacts.size() > 0) {
                        synchronized (mailContacts) {
                            for (MailContact mc : mailContacts) {
                                mc.setFirstGroupId(firstGroupId);
                                // Children point at their parent by its id. For example, the
                                // children of customer parent 42 are saved with first group 2 and
                                // second group 42, which is the pair getData queries.
                                mc.setSecondGroupId(Long.valueOf(mailContact.getId()));
                                mc.setEmpId(DataUtils.getUserId());
                                mailContactsDao.saveData(mc);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        boolean handled = true;

        // Only the first back event of a press finishes the activity. A back event with a repeat
        // count goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            goBackward(true);
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    /**
     * @param isBack  是否后撤一步
     */
    public void goBackward(boolean isBack) {
        // true closes the screen with no result. false returns the Recipient list built by
        // addSelectItem under "selectedItems", but only once the adapter exists.
        if (isBack) {
            finish();
        } else {
            if (adapter != null) {
                Intent intent = getIntent();
                intent.putExtra("selectedItems", selectedItems);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.mail_contacts;
    }

    /**
     * 勾选或取消勾选单个联系人时更新已选列表
     * @param name
     * @param addressId
     * @param address
     * @param isChecked
     */
    public void addSelectItem(String name, String addressId, String address, boolean isChecked) {
        Recipient recipient = new Recipient();
        recipient.setName(name);
        recipient.setMail(address);
        // Unchecking removes the first recipient whose mail matches the address, drops that
        // address from emails, and hides the save bar when nothing is left selected.
        if (!isChecked) {
            for (Iterator<Recipient> iter = selectedItems.iterator(); iter.hasNext(); ) {
                Recipient next = iter.next();
                String mail = next.getMail();
                if (StringUtils.hasLength(mail) && mail.equals(recipient.getMail())) {
                    iter.remove();
                    emails.remove(address);
                    break;
                }
            }
            if (selectedItems.size() == 0) {
                llSave.setVisibility(View.GONE);
            }
            return;
        }
        // Checking adds the recipient only when the address is non-empty and not already selected.
        // The save bar is shown even when a duplicate is skipped.
        if (StringUtils.hasLength(address) && !emails.contains(address)) {
            selectedItems.add(recipient);
            emails.add(address);
        }
        llSave.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both search entry points hide the floating search row with no animation (type 0) and
            // open the search screen.
            case R.id.ll_custom_search:
                rlSearch.setVisibility(View.GONE);
                hideViewTranslate(0);
                showSearchView();
                break;
            case R.id.ll_search:
                hideViewTranslate(0);
                showSearchView();
                break;
            case R.id.mask_layer_view:
                hideSearchView();
                ViewHelper.hideKeyboard(xSearch);
                break;
            case R.id.btn_cancel:
                hideSearchView();
                ViewHelper.hideKeyboard(xSearch);
                break;
            case R.id.ll_save:
                goBackward(false);
                break;
            default:
                break;
        }
    }

    /**
     * 显示搜索页面
     */
    private void showSearchView() {
        Intent intent = new Intent(this, SearchActivity.class);
        intent.putExtra("search_type", 10007);
        // Passes the flattened contact list and, when present, the adapter's current selection.
        // Request code 7003 is matched in onActivityResult.
        intent.putExtra("search_old_data", this.mailContacts);
        if (adapter != null && adapter.getSelectedContacts() != null) {
            intent.putExtra("search_select_list", adapter.getSelectedContacts());
        }
        startActivityForResult(intent, 7003);
    }

    public void hideSearchView() {
        // Clearing the text fires the TextWatcher with empty input, which shows the mask; the next
        // line hides it again.
        xSearch.setText("");
        headerView.setVisibility(View.VISIBLE);
        searchView.setVisibility(View.GONE);
        maskLayerView.setVisibility(View.GONE);
        if (searchHeaderView != null) {
            try {
                // Any existing entry for the header is removed first so it is only listed once;
                // exceptions are ignored on purpose.
                contactsList.getRefreshableView().removeHeaderView(searchHeaderView);
                contactsList.getRefreshableView().addHeaderView(searchHeaderView);
            } catch (Exception e) {
                // do nothing
            }
        }
    }

    public boolean isSearchViewVisible() {
        return searchView != null && searchView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onScrollDown() {
        // Scrolling down slides the floating search row out; reaching the top fades it out
        // instead.
        hideViewTranslate(1);
    }

    @Override
    public void onScrollUp() {
        // The floating search row slides back in on upward scroll, but not while the search view
        // is open.
        if (!isSearchViewVisible())
            showViewTranslate();
    }

    @Override
    public void onScrollTop() {
        hideViewTranslate(2);
    }

    /**
     * 隐藏放大镜
     * @param type
     */
    public void hideViewTranslate(int type) {
        // Acts only when the row is visible. Type 1 slides it out, type 2 fades it over 50 ms, and
        // any other type just hides it. The row is set to GONE right away while the animation
        // plays.
        if (rlSearch.getVisibility() == View.VISIBLE) {
            switch (type) {
                case 1:
                    Animation translateAnim = AnimationUtils.loadAnimation(this, R.anim.push_search_out);
                    rlSearch.startAnimation(translateAnim);
                    break;
                case 2:
                    AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                    alphaAnimation.setDuration(50);
                    rlSearch.startAnimation(alphaAnimation);
                    break;
                default:
                    break;
            }
            rlSearch.setVisibility(View.GONE);

        }
    }

    /**
     * 显示放大镜
     */
    public void showViewTranslate() {
        // Only a GONE row is animated back in, so repeated upward scrolls do not restart the
        // animation.
        if (rlSearch.getVisibility() == View.GONE) {
            Animation translateAnim = AnimationUtils.loadAnimation(this, R.anim.push_search_in);
            rlSearch.startAnimation(translateAnim);
            rlSearch.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 下拉刷新列表时回调
     */
    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        // Pull-to-refresh always goes to the server; it never rereads the local cache.
        loadData();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancelling a running remote load here reaches its onCancelled, which cancels the request
        // and shows the error view.
        if (localDataTask != null)
            localDataTask.cancel(true);
        if (remoteDataTask != null)
            remoteDataTask.cancel(true);
    }
}
