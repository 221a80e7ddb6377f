/*
 * Dial-pad screen for placing calls. Digits come from an on-screen grid keypad, with the system
 * soft keyboard suppressed, and go into a number field. Once the cleaned number has at least three
 * digits, matching contacts are shown in a list. Device contacts and company employees are loaded
 * once in a background task. Remote contacts are fetched once per leading three-digit prefix and
 * then filtered locally. The flags isLoadLocalDate and isLoadNetDate let whichever load finishes
 * second merge both sources. Tapping a row or the call button builds an Intent for DialingActivity
 * and passes it to PhoneUtils.callHbyPhone.
 */
package com.elvania.crm.activity.call;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.activity.customer.CustomerContactCreateActivity;
import com.elvania.crm.adapter.call.CallKeyboardAdapter;
import com.elvania.crm.adapter.call.CallPhoneAdapter;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.call.CallContact;
import com.elvania.crm.data.model.call.CallContactPage;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.dao.EmployeeDaoImpl;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.PhoneUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.call.CallUtil;
import com.elvania.crm.widget.PhoneNumberTextWatcher;
import com.elvania.saas.crm.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

/**
 * 拨打电话页面
 *
 */
public class CallPhoneActivity extends CommonActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    private LinearLayout phoneInputLayout;
    private EditText phoneEd;
    private GridView phoneGd;
    private ListView listView;
    private ImageView addContactIv;
    private ImageView delPhoneImg;
    private View keyboardView;
    private View keyboardRootView;
    private Button btnCall;
    private EmployeeDaoImpl employeeDao;
    /**
     * Filled on the background thread by loadLocalData; the UI thread reads it only after
     * isLoadLocalDate becomes true in onPostExecute.
     */
    private List<CallContact> localContactList = new ArrayList<CallContact>();
    private CallPhoneAdapter callPhoneAdapter = null;
    /**
     * Kept so a running load can be cancelled on re-entry and in onDestroy.
     */
    private AsyncTask localDateTask;
    private List<CallContact> netContactList = new ArrayList<CallContact>();
    /**
     * True once the local load has ended, even if it threw, so merging does not wait forever.
     */
    private boolean isLoadLocalDate;
    /**
     * True after the first remote request succeeds or fails; it is never reset to false.
     */
    private boolean isLoadNetDate;
    /**
     * Handle to the in-flight remote search, kept so that issuing a new search cancels the
     * previous one.
     */
    private RequestResult<CallContactPage> remoteContactDataRequestResult;
    /**
     * Three-digit prefix for which netContactList was fetched; an empty value forces the next
     * search to hit the server.
     */
    private String currThirdPhone = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        getTopbarTitle().setText(getResources().getString(R.string.call_phone));
        initData();
        // The local load starts at creation, so it is usually finished before the user has typed
        // three digits.
        loadLocalData();
    }

    private void initData() {
        CallKeyboardAdapter callKeyboardAdapter = new CallKeyboardAdapter(this);
        phoneGd.setAdapter(callKeyboardAdapter);
        callPhoneAdapter = new CallPhoneAdapter(this);
        listView.setAdapter(callPhoneAdapter);

    }

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_call_phone;
    }

    @Override
    protected void findView() {
        super.findView();
        phoneInputLayout = (LinearLayout) findViewById(R.id.call_phone_input_ll);
        phoneEd = (EditText) findViewById(R.id.call_phone_number_ed);
        phoneGd = (GridView) findViewById(R.id.call_phone_number_gd);
        listView = (ListView) findViewById(R.id.call_phone_listview);
        addContactIv = (ImageView) findViewById(R.id.call_btn_add_contact);
        delPhoneImg = (ImageView) findViewById(R.id.call_phone_del_img);
        keyboardView = findViewById(R.id.call_keyboard_ll);
        keyboardRootView = findViewById(R.id.call_keyboard_root);
        btnCall = (Button) findViewById(R.id.call_phone_sure_btn);

    }

    @Override
    protected void setListener() {
        super.setListener();
        // Two text watchers are attached. Searching always reads the number through getViewNumber,
        // which passes the text through StringUtils.getCleanNumber rather than using it raw.
        phoneEd.addTextChangedListener(new PhoneNumberTextWatcher(phoneEd));
        phoneGd.setOnItemClickListener(this);
        addContactIv.setOnClickListener(this);
        delPhoneImg.setOnClickListener(this);
        btnCall.setOnClickListener(this);
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the list hides the keypad when there are results or the input row is
                // showing. Returning false leaves scrolling and item clicks to the list.
                if (listView.getAdapter().getCount() > 0 || phoneInputLayout.getVisibility() == View.VISIBLE) {
                    dealViewVisible();
                }
                return false;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CallPhoneAdapter adapter = (CallPhoneAdapter) parent.getAdapter();
                CallContact data = adapter.getItem(position);
                if (data != null) {
                    String callNumber = "";
                    // Number priority is compTel, then phone, then tel. For example, a contact
                    // with no compTel and phone "13812345678" is called on that phone.
                    if (StringUtils.hasLength(data.getCompTel())) {
                        callNumber = data.getCompTel();
                    } else if (StringUtils.hasLength(data.getPhone())) {
                        callNumber = data.getPhone();
                    } else {
                        callNumber = data.getTel();
                    }
                    Intent intent = new Intent(CallPhoneActivity.this, DialingActivity.class);
                    // The flag decides which extras identify the callee. Leads, contacts and other
                    // records pass ids and names, while device and company entries pass a comeFrom
                    // type and display name.
                    if ("leads".equals(data.getFlag())) {
                        intent.putExtra("leadId", String.valueOf(data.getId()));
                        intent.putExtra("leadName", data.getCustName());
                        // identity is 0 when the chosen number is the company line, 1 when it is
                        // the phone or tel, and -1 otherwise.
                        if (callNumber.contentEquals(StringUtils.hasLength(data.getCompTel()) ? data.getCompTel() : "")) {
                            intent.putExtra("identity", 0);
                        } else if ((StringUtils.hasLength(data.getPhone()) && callNumber.contentEquals(data.getPhone())) || (StringUtils.hasLength(data.getTel()) && callNumber.contentEquals(data.getTel()))) {
                            intent.putExtra("identity", 1);
                        } else {
                            intent.putExtra("identity", -1);
                        }
                    } else if ("contact".equals(data.getFlag())) {
                        intent.putExtra("customerId", String.valueOf(data.getCustId()));
                        intent.putExtra("customerName", data.getCustName());
                        intent.putExtra("linkerId", String.valueOf(data.getId()));
                        intent.putExtra("linkerName", data.getName());
                    } else if ("localPhone".equals(data.getFlag())) {
                        intent.putExtra("calleeNbr", callNumber);
                        intent.putExtra("comeFrom", CallUtil.CALL_COMEFROM_TYPE_3);
                        intent.putExtra("calleeName", data.getCustName());
                    } else if ("companyPhone".equals(data.getFlag())) {
                        intent.putExtra("calleeNbr", callNumber);
                        intent.putExtra("comeFrom", CallUtil.CALL_COMEFROM_TYPE_2);
                        intent.putExtra("calleeName", data.getCustName());
                    } else {
                        intent.putExtra("customerId", String.valueOf(data.getCustId()));
                        intent.putExtra("customerName", data.getCustName());
                    }
                    // Set after all branches so every flag carries the chosen number; for
                    // localPhone and companyPhone this rewrites the same value.
                    intent.putExtra("calleeNbr", callNumber);
                    PhoneUtils.callHbyPhone(CallPhoneActivity.this, intent);
                }
            }
        });
        phoneEd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the field brings back a keypad that a list touch had hidden.
                if (keyboardView.getVisibility() == View.GONE) {
                    keyboardView.setVisibility(View.VISIBLE);
                }
            }
        });
        phoneEd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String phone = getViewNumber();
                // Any edit shows the input row. Clearing the number also reopens the keypad so the
                // user can type again.
                phoneInputLayout.setVisibility(View.VISIBLE);
                if (!StringUtils.hasLength(phone) && keyboardView.getVisibility() == View.GONE) {
                    keyboardView.setVisibility(View.VISIBLE);
                }
                // Searching starts at three cleaned digits. For example, "13" clears the list
                // through setCallPhoneAdapter(null), while "138" searches.
                if (phone.length() > 2) {
                    dealNetSearch();
                } else {
                    setCallPhoneAdapter(null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Runs at the end of listener setup, so the field keeps its cursor but focusing it does
        // not pop up the system keyboard.
        disableShowSoftInput();
    }

    public void disableShowSoftInput() {
        int currentapiVersion = Build.VERSION.SDK_INT;
        // On API 10 and below, TYPE_NULL blocks the keyboard. Newer levels try two method names by
        // reflection, each in its own try, so a missing name does not stop the other.
        if (currentapiVersion <= 10) {
            phoneEd.setInputType(InputType.TYPE_NULL);
        } else {
            Class<EditText> cls = EditText.class;
            try {
                Method setShowSoftInputOnFocus = cls.getMethod("setShowSoftInputOnFocus", boolean.class);
                setShowSoftInputOnFocus.setAccessible(true);
                setShowSoftInputOnFocus.invoke(phoneEd, false);
            } catch (Exception e) {
            }
            try {
                Method setSoftInputShownOnFocus = cls.getMethod("setSoftInputShownOnFocus", boolean.class);
                setSoftInputShownOnFocus.setAccessible(true);
                setSoftInputShownOnFocus.invoke(phoneEd, false);
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onTvLeftClick() {
        super.onTvLeftClick();
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CallKeyboardAdapter callPhoneAdapter = (CallKeyboardAdapter) parent.getAdapter();
        // Keypad items are strings, so the tapped key's text is inserted as is.
        dealAddPhoneEd(callPhoneAdapter.getItem(position));
    }

    /**
     * 添加内容到号码框
     *
     * @param number
     */
    private void dealAddPhoneEd(String number) {
        // Inserts at the cursor rather than appending, so digits can be added in the middle of the
        // number.
        int index = phoneEd.getSelectionStart();
        Editable editable = phoneEd.getText();
        editable.insert(index, number);
    }

    private void dealdelPhoneEd() {
        int index = phoneEd.getSelectionStart();
        // Deletes the character before the cursor; with the cursor at position 0 nothing happens.
        if (index >= 1) {
            Editable editable = phoneEd.getText();
            editable.delete(index - 1, index);
        }
    }

    private void dealViewVisible() {
        if (keyboardView.getVisibility() == View.VISIBLE) {
            keyboardView.setVisibility(View.GONE);
        }
    }

    private void addAnimation() {
        AnimationSet animationSet = new AnimationSet(true);
        // Slides the keypad root down by half its own height over 400 ms; setFillAfter keeps it at
        // the end position.
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
            0.5f);
        animationSet.setDuration(400);
        animationSet.addAnimation(translateAnimation);
        animationSet.setFillAfter(true);
        keyboardRootView.startAnimation(animationSet);
    }

    private String getViewNumber() {
        return StringUtils.getCleanNumber(phoneEd.getText().toString());
    }

    @Override
    public void onClick(View v) {
        // Cleaned once and shared by every button case below.
        String callNumber = getViewNumber();
        switch (v.getId()) {
            case R.id.call_btn_add_contact:
                // Permission is checked before the number, so a user without contact-add rights
                // sees that message even for a bad number.
                if (!DataUtils.isPrivileged("Contact", "add", DataUtils.getUserId())) {
                    Utils.showToast("没有新增联系人权限");
                    break;
                }
                // The number must be non-empty and pass either the mobile or the landline check
                // before it is handed to the contact-creation screen.
                if (!StringUtils.hasLength(callNumber) || !(StringUtils.checkMobile(callNumber) || StringUtils.checkPhone(callNumber))) {
                    Utils.showToast(R.string.call_error_number_illegal);
                    break;
                }
                Intent intentContact = new Intent(this, CustomerContactCreateActivity.class);
                intentContact.putExtra("contact_number", callNumber);
                startActivity(intentContact);
                break;
            case R.id.call_phone_del_img:
                dealdelPhoneEd();
                break;
            case R.id.call_phone_sure_btn:
                // An empty number makes the call button do nothing.
                if (StringUtils.hasLength(callNumber)) {
                    Intent intent = new Intent(this, DialingActivity.class);
                    intent.putExtra("calleeNbr", callNumber);
                    intent.putExtra("comeFrom", CallUtil.CALL_COMEFROM_TYPE_1);
                    PhoneUtils.callHbyPhone(this, intent);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 加载本地用户和公司通讯录
     */
    private void loadLocalData() {
        if (localDateTask != null) {
            // Cancelling first keeps two tasks from appending into localContactList at once.
            localDateTask.cancel(true);
        }
        localDateTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                try {
                    // The employee DAO is obtained on the worker thread, together with the
                    // database read.
                    employeeDao = (EmployeeDaoImpl) DBHelper.getInstance().getDao(Employee.class);
                    List<Employee> localEmps = employeeDao.getAllData();
                    List<Employee> newEmployee = removeNotPhone(localEmps);
                    List<CallContact> conpanyPhone = conpanyPhone(newEmployee);
                    List<CallContact> loacatPhone = CallUtil.getPhoneContacts(CallPhoneActivity.this);
                    // Device contacts are added before company ones, so they come first in the
                    // merged results.
                    if (loacatPhone != null && loacatPhone.size() > 0) {
                        localContactList.addAll(loacatPhone);
                    }
                    if (conpanyPhone != null && conpanyPhone.size() > 0) {
                        localContactList.addAll(conpanyPhone);
                    }
                } catch (Exception e) {
                    logger.error(Utils.getStackTrace(e));
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // Set even when the load threw, so searching proceeds with whatever contacts were
                // added.
                isLoadLocalDate = true;
                String keyword = getViewNumber();
                // Both loads must finish before results are merged. Whichever of this callback and
                // a remote callback finishes second runs the search, so a keyword typed
                // while the device and company contacts were still loading is not lost.
                if (isLoadNetDate && StringUtils.hasLength(keyword) && keyword.length() > 2) {
                    dealNetSearch();
                }
            }
        }.execute();
    }

    /**
     * 同时有手机和电话号码的员工拆成两条,去除两者都为空的员工
     *
     * @param localEmps:用户列表
     * @return
     */
    private List<Employee> removeNotPhone(List<Employee> localEmps) {
        // Employees with both numbers become two entries: a clone keeping only the phone, and the
        // original keeping only the mobile. Employees with neither are dropped, and null input
        // gives null.
        List<Employee> employees = new ArrayList<Employee>();
        if (localEmps == null) {
            employees = null;
        } else {
            for (int i = 0; i < localEmps.size(); i++) {
                Employee employee = localEmps.get(i);
                String phone = employee.getPhone();
                String mobile = employee.getMobile();
                if (StringUtils.hasLength(phone) && StringUtils.hasLength(mobile)) {
                    try {
                        Employee newEmplyee = employee.clone();
                        newEmplyee.setMobile("");
                        employees.add(newEmplyee);

                        employee.setPhone("");
                        employee.setMobile(mobile);
                        employees.add(employee);
                    } catch (CloneNotSupportedException e) {
                        // If cloning fails, that employee is left out of the result entirely.
                        logger.error("Error ocurred in removeNotPhone()" + Utils.getStackTrace(e));
                    }
                } else if (StringUtils.hasLength(phone) || StringUtils.hasLength(mobile)) {
                    employees.add(employee);
                }
            }
        }
        return employees;
    }

    private List<CallContact> conpanyPhone(List<Employee> localEmps) {
        // Each employee becomes a contact whose phone field holds the mobile if present, else the
        // landline. The companyPhone flag routes its calls with CALL_COMEFROM_TYPE_2.
        List<CallContact> conpanyPhone;
        if (localEmps == null) {
            conpanyPhone = null;
        } else {
            conpanyPhone = new ArrayList<CallContact>();
            for (Employee employee : localEmps) {
                String mobile = employee.getMobile();
                String phone = employee.getPhone();
                CallContact callContact = new CallContact();
                if (StringUtils.hasLength(mobile)) {
                    callContact.setPhone(mobile);
                } else if (StringUtils.hasLength(phone)) {
                    callContact.setPhone(phone);
                }
                callContact.setCustName(employee.getDisplayName());
                callContact.setUserId(employee.getId());
                callContact.setFlag("companyPhone");
                conpanyPhone.add(callContact);
            }
        }
        return conpanyPhone;
    }

    /**
     * 筛选号码包含输入内容的联系人
     *
     * @param dateList
     * @return
     */
    private List<CallContact> sortDateList(List<CallContact> dateList) {
        List<CallContact> callContacts;
        // Filters by substring on phone, tel and compTel. For example, keyword "1385" matches
        // "13851234567" in any of the three. A null list or empty keyword returns null, which
        // callers treat as no matches.
        String content = getViewNumber();
        if (dateList == null || !StringUtils.hasLength(content)) {
            callContacts = null;
        } else {
            callContacts = new ArrayList<CallContact>();
            for (CallContact callContact : dateList) {
                String phone = callContact.getPhone();
                String tel = callContact.getTel();
                String compTel = callContact.getCompTel();
                if (containsPhone(phone, content) || containsPhone(tel, content) || containsPhone(compTel, content)) {
                    callContacts.add(callContact);
                } else {
                    continue;
                }
            }
        }
        return callContacts;
    }

    private boolean containsPhone(String number, String content) {
        return StringUtils.hasLength(number) && number.contains(content);
    }

    /**
     * 网络搜索
     */
    private void dealNetSearch() {
        String keyword = getViewNumber();
        if (keyword.length() > 2) {
            // Prefix cache: after a fetch for "138", typing "1381" re-filters the cached list,
            // while changing to "139" starts a new request. The request sends the whole keyword at
            // that moment, and later keystrokes with the same prefix only filter what came back.
            String thirdPhone = keyword.substring(0, 3);
            if (thirdPhone.equals(currThirdPhone)) {
                dealSortData(netContactList);
            } else {
                currThirdPhone = thirdPhone;
                loadContactRemoteData(keyword);
            }
        }
    }

    private void dealSortData(List<CallContact> netContactList) {
        // Local contacts are used only after their load has ended; remote ones are always
        // filtered. Local matches are listed first.
        List<CallContact> sortLocalList = isLoadLocalDate ? sortDateList(localContactList) : null;
        List<CallContact> sortNetList = sortDateList(netContactList);
        List<CallContact> sortDateList = new ArrayList<CallContact>();
        if (sortLocalList != null && sortLocalList.size() > 0) {
            sortDateList.addAll(sortLocalList);
        }
        if (sortNetList != null && sortNetList.size() > 0) {
            sortDateList.addAll(sortNetList);
        }
        setCallPhoneAdapter(sortDateList);
    }

    private void setCallPhoneAdapter(List<CallContact> sortDateList) {
        // The adapter gets the list together with the current keyword; a null list from the
        // threshold check clears the results.
        String keyword = getViewNumber();
        callPhoneAdapter.setCallContacts(sortDateList);
        callPhoneAdapter.setSearchKey(keyword);
    }

    /**
     * 按关键字加载远程通讯录
     */
    private void loadContactRemoteData(String keyword) {
        if (StringUtils.hasLength(keyword)) {
            // The earlier request is cancelled and dropped before a new one is issued.
            if (remoteContactDataRequestResult != null) {
                remoteContactDataRequestResult.cancle();
                remoteContactDataRequestResult = null;
            }
            Map<String, String> paramsMap = new HashMap<>();
            // Only the first page, of up to 100 contacts, is requested.
            paramsMap.put("curpage", String.valueOf(1));
            paramsMap.put("pageSize", String.valueOf(100));
            paramsMap.put("keyword", keyword);
            remoteContactDataRequestResult = HttpRequestProxy.getInstance().request(new TypeToken<com.elvania.crm.data.model.Result<CallContactPage>>() {
            }.getType(), R.string.action_call_find_mail_list, paramsMap, new SubRequestCallback<CallContactPage>() {
                @Override
                public void success(CallContactPage data) {
                    // The previous prefix's results are cleared before the new ones are stored,
                    // including when the response is empty.
                    netContactList.clear();
                    if (data != null && data.getItems() != null && data.getItems().size() > 0) {
                        // Stores the result of CallUtil.splitContact rather than the raw page
                        // items.
                        List<CallContact> spiltCallContact = CallUtil.splitContact(data.getItems());
                        netContactList.addAll(spiltCallContact);
                    }
                    // The flag is also set in both failure callbacks, so a failed request still
                    // lets the local load finish and merge, using an empty remote list.
                    isLoadNetDate = true;
                    // If local contacts are still loading, this merge is skipped; the local task's
                    // onPostExecute runs the search instead.
                    if (isLoadLocalDate) {
                        dealSortData(netContactList);
                    }
                    logger.debug("本地数据=====" + localContactList.size());
                }

                @Override
                public void responseError(int errorCode, String msg) {
                    onRemoteSearchFailed();
                }

                @Override
                public void serverFailure(RetrofitError failure) {
                    onRemoteSearchFailed();
                }

            }, true);
        }
    }

    private void onRemoteSearchFailed() {
        netContactList.clear();
        // Clearing the prefix makes the next keystroke retry the request rather than filtering an
        // empty cache.
        currThirdPhone = "";
        isLoadNetDate = true;
        if (isLoadLocalDate) {
            dealSortData(netContactList);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (localDateTask != null) {
            // Cancels the local load on destroy; with cancel(true), AsyncTask skips onPostExecute
            // for a cancelled task.
            localDateTask.cancel(true);
        }
    }
}
