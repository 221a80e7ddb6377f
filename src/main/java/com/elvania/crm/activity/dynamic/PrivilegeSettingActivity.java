/*
 * Lets the user pick where a dynamic post is shared: public, private (left out when reposting),
 * one of their departments, or one of their groups. loadData fetches the departments and groups
 * and rebuilds allDatas with fixed entries and heading rows, then showDatas hands the list to the
 * adapter. Typing in the search box filters names through dealSearchGroup, and speech recognition
 * inserts spoken text into that box, which runs the same filter. Tapping a non-heading row returns
 * its id, name and department flag to the caller and closes the screen. onStop cancels a pending
 * request and onRestart reloads it.
 */
package com.elvania.crm.activity.dynamic;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.elvania.crm.activity.CommonNoTopBarActivity;
import com.elvania.crm.adapter.dynamic.PrivilegeSettingAadapter;
import com.elvania.crm.data.model.dynamic.DynamicGroup;
import com.elvania.crm.data.model.dynamic.PrivilegeSetting;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.FlyTekSpeechUtil;
import com.elvania.crm.util.FlyTekSpeechUtil.FlyTekRecordListener;
import com.elvania.crm.util.ImageUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.empty.BaseEmptyView.EmptyViewListener;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase.Mode;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

public class PrivilegeSettingActivity extends CommonNoTopBarActivity implements OnRefreshListener<ListView>,
    OnItemClickListener, OnClickListener, FlyTekRecordListener {

    /**
     * Id given to the "department" and "group" heading rows; onItemClick and dealSearchGroup
     * compare against it to ignore those rows.
     */
    public static long DYNAMIC_GROUP_ID = -10000l;
    private EditText xSearch;
    private ImageView btnCacel;
    private ImageView btnClear;
    private ImageView btnMicrophone;
    private PullToRefreshListView mList;
    private PrivilegeSettingAadapter adapter;

    /**
     * The pending request, kept so it can be cancelled; every callback path sets it back to null.
     */
    private RequestResult<PrivilegeSetting> privilegeSettingRequestResult;
    /**
     * Full unfiltered list, cleared and rebuilt on each successful load; the adapter is given this
     * same list object when nothing is filtered.
     */
    private List<DynamicGroup> allDatas = new ArrayList<DynamicGroup>();

    private final int RECENT_LOAD_LOACAL_DATA_SUCCESS = 1;
    private final int RECENT_LOAD_LOACAL_DATA_FAILED = 2;

    private FlyTekSpeechUtil speechUtil;
    private String keyString;

    /**
     * Read from the launching intent; it hides the private entry and is passed on to the adapter.
     */
    boolean isRepost;

    /**
     * Set only when onStop had to cancel a pending request, so onRestart knows to fetch again.
     */
    private boolean reloadOnRestart;

    /**
     * The success message ends the pull refresh and shows allDatas; the failure message starts a
     * fresh loadData.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case RECENT_LOAD_LOACAL_DATA_SUCCESS:
                    mList.onRefreshComplete();// 停止下拉刷新
                    mList.setMode(Mode.PULL_FROM_START);
                    showDatas(allDatas);
                    break;

                case RECENT_LOAD_LOACAL_DATA_FAILED:
                    loadData();
                    break;
                default:
            }
        }
    };
    /**
     * Reused for every search and cleared at the start of each one.
     */
    private List<DynamicGroup> searchList = new ArrayList<DynamicGroup>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before loadData, because the success callback checks it to decide whether to add
        // the private entry.
        isRepost = getIntent().getBooleanExtra("isRepost", false);
        loadData();
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.dynamic_privilege_setting;
    }

    @Override
    protected void findView() {
        super.findView();
        mList = (PullToRefreshListView) findViewById(R.id.privilege_list);
        mList.setDefaultEmptyView();
        mList.getRefreshableView().setFooterDividersEnabled(false);
        mList.getRefreshableView().setCacheColorHint(0);
        xSearch = (EditText) findViewById(R.id.et_keywords);
        btnCacel = (ImageView) findViewById(R.id.btn_back);
        btnClear = (ImageView) findViewById(R.id.btn_clear);
        btnMicrophone = (ImageView) findViewById(R.id.btn_microphone);
        xSearch.setHint(R.string.dynamic_group_menu_search_hint);
        TextView commonStatus = (TextView) findViewById(R.id.dynamic_privilege_setting_status);
        DisplayUtil.translucentStatus(this, commonStatus);
    }

    @Override
    protected void setListener() {
        super.setListener();
        mList.setOnItemClickListener(this);
        mList.setOnRefreshListener(this);
        mList.getEmptyView().setEmptyViewListener(new EmptyViewListener() {
            @Override
            public void onErrorViewClick(BaseEmptyView view) {
                loadData();
            }
        });
        // cancel
        btnCacel.setOnClickListener(this);
        // clear
        btnClear.setOnClickListener(this);
        // microphone
        btnMicrophone.setOnClickListener(this);
        xSearch.addTextChangedListener(new OnKeywordsChangeListener());
    }

    /**
     * The first call creates the adapter; later calls swap its items and notify, so the list keeps
     * one adapter.
     */
    private void showDatas(List<DynamicGroup> dynamicGroupList) {
        if (adapter == null) {
            adapter = new PrivilegeSettingAadapter(isRepost, dynamicGroupList);
            mList.setAdapter(adapter);
        } else {
            adapter.setItems(isRepost, dynamicGroupList);
            adapter.notifyDataSetChanged();
        }
        mList.showEmpty(null);
    }

    private void loadData() {
        // Cancels any earlier request so only one load is in flight at a time.
        if (privilegeSettingRequestResult != null) {
            privilegeSettingRequestResult.cancle();
            privilegeSettingRequestResult = null;
        }
        mList.showLoading(null);
        Map<String, String> paramsMap = new HashMap<String, String>();
        // The current time makes each request's parameters differ from the last.
        paramsMap.put("randomnumber", String.valueOf(System.currentTimeMillis()));
        privilegeSettingRequestResult =
            HttpRequestProxy.getInstance().request(PrivilegeSetting.class, R.string.action_get_all_dept_group, paramsMap,
                new SubRequestCallback<PrivilegeSetting>() {
                    @Override
                    public void success(PrivilegeSetting result) {
                        try {
                            // 清空无用的缓存文件
                            ImageUtil.clearCacheImageDir();
                            // Resulting order: public (id 10000), private (id 0), department
                            // heading, departments, group heading, groups. For example, with
                            // isRepost false, two departments and one group, allDatas holds 7
                            // rows. When result is null, allDatas holds only the fixed entries and
                            // showDatas is not called.
                            allDatas.clear();
                            addCreateDynamicGroup(getString(R.string.dynamic_public), 10000l);// 公开动态
                            if (!isRepost) {
                                addCreateDynamicGroup(getString(R.string.dynamic_private), 0l);// 私有动态
                            }
                            if (result != null) {
                                List<DynamicGroup> departmengList = result.getDepartmengList();
                                List<DynamicGroup> crmGroupList = result.getCrmGroupList();
                                addCreateDynamicGroup(getString(R.string.dynamic_department), DYNAMIC_GROUP_ID);
                                if (departmengList != null && departmengList.size() > 0) {
                                    for (DynamicGroup dynamicGroup : departmengList) {
                                        // Each received department and group is stamped with the
                                        // current user id and its department flag, which
                                        // onItemClick later returns.
                                        dynamicGroup.setUserId(DataUtils.getUserId());
                                        dynamicGroup.setDept(true);
                                    }
                                    allDatas.addAll(departmengList);
                                }
                                addCreateDynamicGroup(getString(R.string.dynamic_group), DYNAMIC_GROUP_ID);
                                if (crmGroupList != null && crmGroupList.size() > 0) {
                                    for (DynamicGroup dynamicGroup : crmGroupList) {
                                        dynamicGroup.setUserId(DataUtils.getUserId());
                                        dynamicGroup.setDept(false);
                                    }
                                    allDatas.addAll(crmGroupList);
                                }
                                showDatas(allDatas);
                            }
                        } catch (Exception e) {
                            showToast(R.string.server_error);
                        } finally {
                            // Runs after success and after a caught exception alike, so the
                            // refresh indicator always stops and the request reference is cleared.
                            mList.onRefreshComplete(true);
                            mList.setMode(Mode.PULL_FROM_START);
                            privilegeSettingRequestResult = null;
                        }
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        privilegeSettingRequestResult = null;
                        mList.onRefreshComplete();// 停止下拉刷新
                        mList.showError(null);
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        privilegeSettingRequestResult = null;
                        mList.onRefreshComplete();// 停止下拉刷新
                        mList.showError(null);
                    }
                }, true);
    }

    /**
     * Builds a fixed entry with no server data; its department flag is true, so picking public or
     * private returns isDept true.
     */
    private void addCreateDynamicGroup(String name, long dynamicGroupID) {
        DynamicGroup dynamicGroup = new DynamicGroup();
        dynamicGroup.setId(dynamicGroupID);
        dynamicGroup.setName(name);
        dynamicGroup.setDept(true);
        allDatas.add(dynamicGroup);
    }

    /**
     * Returns the choice as extras with RESULT_OK and closes the activity; deptId is sent as a
     * boxed Long.
     */
    private void setResult(Long deptId, String deptName, boolean isDept) {
        Intent data = new Intent();
        data.putExtra("deptId", deptId);
        data.putExtra("deptName", deptName);
        data.putExtra("isDept", isDept);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        int headViewsCount = mList.getRefreshableView().getHeaderViewsCount();// 获取headerView的个数
        // 注意，这里获取到的是结果集里面的第几个，然后通过结果集去获取实体否则报indexOutofBound.
        int index = position - headViewsCount;
        // A tap on a header view gives a negative index and is ignored, as is an index past the
        // adapter's current list.
        if (index >= 0 && adapter != null) {
            // The adapter's list is used rather than allDatas, because while searching the visible
            // rows come from searchList.
            List<DynamicGroup>  dynamicGroupList = adapter.getAllDatas();
            if((dynamicGroupList == null) || (index >= dynamicGroupList.size())) {
                return;
            }
            DynamicGroup dynamicGroup = dynamicGroupList.get(index);
            // Ids are compared as strings; a heading row with id -10000 yields "-10000" and the
            // tap is ignored.
            if (String.valueOf(DYNAMIC_GROUP_ID).equals("" + dynamicGroup.getId())) {
                return;
            }
            setResult(dynamicGroup.getId(), dynamicGroup.getName(), dynamicGroup.isDept());
        }
    }

    @Override
    public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
        loadData();
    }

    // 重写onStop方法，结束掉加载任务
    @Override
    protected void onStop() {
        // Only a request still in flight is cancelled and marked for reload; a finished load is
        // left as is.
        if (privilegeSettingRequestResult != null) {
            privilegeSettingRequestResult.cancle();
            privilegeSettingRequestResult = null;
            reloadOnRestart = true;
        }
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The flag is cleared before loading so one restart triggers only one reload.
        if (reloadOnRestart) {
            reloadOnRestart = false;
            loadData();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_microphone:
                // The speech helper is created once and kept, but the engine is initialised and
                // its parameters set again on every press before listening starts.
                if (speechUtil == null) {
                    speechUtil = new FlyTekSpeechUtil(this);
                }
                speechUtil.initFlyTechEngin();
                speechUtil.setParameter("vad_eos", "2000");
                speechUtil.setParameter("asr_ptt", "0");
                speechUtil.startSpeech(this);
                break;

            case R.id.btn_clear:
                // Setting the text also fires OnKeywordsChangeListener, which hides the clear
                // button and shows the microphone again.
                xSearch.setText(null);// 清理输入框
                showDatas(allDatas);
                break;
            default:
                break;
        }
    }

    /**
     * Switches between clear and microphone buttons and between filtered and full lists on every
     * edit, including programmatic ones.
     */
    private class OnKeywordsChangeListener implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Trimmed first, so input of only spaces counts as empty and shows the full list.
            keyString = s.toString().trim();
            if (StringUtils.hasLength(keyString)) {
                btnClear.setVisibility(View.VISIBLE);
                btnMicrophone.setVisibility(View.GONE);
                dealSearchGroup(keyString);// 搜索符合输入条件的分组
            } else {
                btnClear.setVisibility(View.GONE);
                btnMicrophone.setVisibility(View.VISIBLE);
                showDatas(allDatas);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Matching is a case-sensitive substring test, so "Sal" finds "Sales" but not "sales". Heading
     * rows are never included, while public and private can match by name.
     */
    private void dealSearchGroup(String keyString) {
        searchList.clear();
        if (allDatas != null) {
            for (DynamicGroup dynamicGroup : allDatas) {
                if (String.valueOf(DYNAMIC_GROUP_ID).equals("" + dynamicGroup.getId())) {
                    continue;
                }
                String groupName = dynamicGroup.getName();
                if (StringUtils.hasLength(groupName) && StringUtils.hasLength(keyString)) {
                    if (groupName.contains(keyString)) {
                        searchList.add(dynamicGroup);
                    }
                }
            }
        }
        // An empty result still replaces the list, so no rows are shown when nothing matches.
        showDatas(searchList);
    }

    // onspeech listener
    @Override
    public void onResult(String text, RecognizerResult recognizerResult, boolean isLast) {
        // Spoken text goes in at the cursor; a cursor that is missing or at the very end falls
        // back to appending. The edit fires the text watcher, so the search runs on the new text.
        int index = xSearch.getSelectionStart();
        Editable edit = xSearch.getEditableText();
        if (index < 0 || index >= edit.length()) {
            edit.append(text);
        } else {
            edit.insert(index, text);
        }

        // Unlike the watcher, this stores the untrimmed field text.
        keyString = xSearch.getText().toString();
    }

    @Override
    public void onInitError(int errorCode) {

    }

    @Override
    public void onError(SpeechError error) {

    }
}
