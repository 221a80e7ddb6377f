/*
 * Shows activity-record counts in an expandable list, with one group per record item and one child
 * row per creator, filtered by activity type, users, modules and a time span. onCreate starts two
 * requests: one builds a map from user id to display name, and one fetches the counts. Filter
 * choices reach the four sel* fields either from the in-page filter fragments, through the sure,
 * cancel and reset callbacks, or from CountFilterActivity through onActivityResult. getParmasMap
 * turns those fields into request parameters, loadData sends the request, and showData fills the
 * adapter. Tapping a child row opens a detail list that carries the same module and date filters.
 */
package com.elvania.crm.activity.Count;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.activity.dynamic.DynamicBaseActivity;
import com.elvania.crm.adapter.Count.ActiveRecordCountAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.Count.ActiveRecordCount;
import com.elvania.crm.data.model.Count.CountInfo;
import com.elvania.crm.data.model.Count.ProfessionInfo;
import com.elvania.crm.data.model.ManageUser;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.customer.CboValue;
import com.elvania.crm.data.model.customer.SortItem;
import com.elvania.crm.fragment.Count.ActiveTypeFragment;
import com.elvania.crm.fragment.Count.CountFilterFragment;
import com.elvania.crm.fragment.Count.CountSubordinateFragment;
import com.elvania.crm.fragment.Count.CountTimeFragment;
import com.elvania.crm.fragment.Count.ProfessionFragment;
import com.elvania.crm.listener.Count.ChangeFilterFragmentLister;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.DateUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.empty.BasicEmptyView;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

public class ActiveRecordCountActivity extends CommonActivity implements
        ChangeFilterFragmentLister, ExpandableListView.OnChildClickListener{
    /**
     * Current filter selections, where null means no filter for that dimension. getParmasMap and
     * onChildClick read them. sure, reset and onActivityResult write them.
     */
    private List<CboValue> selActiveTypeInfoList = null;
    private ArrayList<ManageUser> selUserList = null;
    private List<ProfessionInfo> selProfessionList = null;
    private SortItem selSortItem = null;

    private ExpandableListView listView;
    private TextView tvSort;
    private CountFilterFragment filterFragment;
    private ActiveTypeFragment activeTypeFragment;
    private CountSubordinateFragment subordinateFragment;
    private ProfessionFragment professionFragment;
    private CountTimeFragment countTimeFragment;
    /**
     * True while the in-page CountFilterFragment is the fragment shown in the filter container. It
     * is false while one of the single-dimension pickers is shown.
     */
    private boolean isCountFilterFragment = true;
    private BasicEmptyView emptyView;
    private ActiveRecordCountAdapter adapter;
    /**
     * Nothing in this class assigns this list. The subordinate names used for display come from
     * userMap instead.
     */
    private List<ManageUser> subordinateUserList;

    /**
     * These flags do two jobs: they choose the fragment in changeFilterContentLister, and they are
     * the type argument that fragments pass back through sure.
     */
    public static final int TYPE_ACTIVE = 1000;
    public static final int TYPE_USER = 1001;
    public static final int TYPE_PROFESSION = 1002;
    public static final int TYPE_TIME = 1003;
    public static final int TYPE_FILTER = 1004;

    /**
     * Bundle key under which a picker fragment returns its selection to sure.
     */
    public static final String DATA_LIST = "data_list";

    /**
     * Intent extra keys used both ways with CountFilterActivity: to send the current selections
     * out and to read the chosen ones back.
     */
    public static final String TYPE_ACTIVE_STRING = "type_active_string";
    public static final String TYPE_USER_STRING = "type_user_string";
    public static final String TYPE_PROFESSIO_STRING = "type_professio_string";
    public static final String TYPE_TIME_STRING = "type_time_string";

    private SharedPreferences sharedPreferences;
    /**
     * Handles to the two in-flight requests. They are kept so that a new request, or onDestroy,
     * can cancel the old one first.
     */
    RequestResult<List<ActiveRecordCount>> activeRecordCountRequestResult;
    RequestResult<List<ManageUser>> mangeRequestResult;
    /**
     * Maps user id to display name. The same instance is handed to the adapter, so the adapter
     * sees later puts after notifyDataSetChanged.
     */
    private HashMap<Long, String> userMap = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        setTvRightNextDraw(R.mipmap.img_filter_title);
        getTopbarTitle().setText(R.string.count_active_record);
        // The user-map request and the count request run at the same time. If the counts arrive
        // first, the adapter starts with an empty map and is refreshed when success below runs.
        initSubordinateUserList();
        // Puts the combined filter fragment into the filter container before any data loads.
        changeFilterContentLister(TYPE_FILTER);
        loadData();
    }

    //获取下属
    private void initSubordinateUserList() {
        // Cancels any earlier user request so that two responses cannot both write into userMap.
        if (mangeRequestResult != null) {
            mangeRequestResult.cancle();
            mangeRequestResult = null;
        }
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("userId", String.valueOf(DataUtils.getUserId()));
        paramsMap.put("module", Common.ModuleName.CUSTOMER.getValue());
        // Asks for the users managed by the current user in the customer module. Each one is
        // stored under its id, and the current user is added too, so the user's own rows also
        // resolve to a name.
        mangeRequestResult = HttpRequestProxy.getInstance().request(new TypeToken<Result<List<ManageUser>>>() {
                }.getType(), R.string.action_crmRight_getManageredUsers, paramsMap,
                new SubRequestCallback<List<ManageUser>>() {
                    @Override
                    public void success(List<ManageUser> result) {
                        if (result != null) {
                            for (ManageUser manageUser : result) {
                                userMap.put(manageUser.getId(), manageUser.getDisplayName());
                            }
                            if (DataUtils.getUserId() != null)
                                userMap.put(DataUtils.getUserId(), DataUtils.getDisplayName());
                            // The adapter may not exist yet. In that case showData attaches
                            // userMap when it creates the adapter.
                            if (adapter != null) {
                                adapter.setUserMap(userMap);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    // Failures are silent here. The error view's retry calls this method again
                    // while userMap is still empty.
                    @Override
                    public void responseError(int resultCode, String errorMessage) {

                    }

                    @Override
                    public void serverFailure(RetrofitError error) {

                    }
                }, true);

    }

    @Override
    protected int getLayoutResID() {
        return R.layout.count_active_record_activity;
    }

    @Override
    protected void findView() {
        super.findView();
        listView = (ExpandableListView) findViewById(R.id.count_active_record_listview);
        emptyView = (BasicEmptyView) findViewById(R.id.emptyview);
        tvSort = (TextView) findViewById(R.id.filter_head_filter);
    }

    @Override
    protected void setListener() {
        super.setListener();
        // Returning true consumes every group click, so groups cannot collapse. showData expands
        // all of them after each load.
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });
        listView.setOnChildClickListener(this);
        emptyView.setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {
            @Override
            public void onErrorViewClick(BaseEmptyView view) {
                // An empty map means the user request failed or never completed, so tapping retry
                // requests it again along with the counts.
                if (userMap.size() == 0) {
                    initSubordinateUserList();
                }
                loadData();
            }
        });
    }

    @Override
    protected void onTvLeftClick() {
        finish();
    }

    @Override
    protected void onTvRightNextClick() {
        super.onTvRightNextClick();
        Intent intent = new Intent(this, CountFilterActivity.class);
        // Only non-null selections are sent. The casts to ArrayList assume the stored lists are
        // ArrayLists, which holds for lists deserialized from extras or bundles.
        if(selActiveTypeInfoList != null){
            intent.putExtra(TYPE_ACTIVE_STRING, (ArrayList<CboValue>)selActiveTypeInfoList);
        }
        if(selUserList != null){
            intent.putExtra(TYPE_USER_STRING, selUserList);
        }
        if(selProfessionList != null){
            intent.putExtra(TYPE_PROFESSIO_STRING, (ArrayList<ProfessionInfo>)selProfessionList);
        }
        if(selSortItem != null){
            intent.putExtra(TYPE_TIME_STRING,selSortItem);
        }
        // The result comes back in onActivityResult, which checks only for result code 100.
        // Request code 10 is not checked there.
        startActivityForResult(intent, 10);
    }

    // 加载数据
    private void loadData() {
        // Cancels a pending count request so that a slower, older response cannot overwrite the
        // newer filter results.
        if (activeRecordCountRequestResult != null) {
            activeRecordCountRequestResult.cancle();
            activeRecordCountRequestResult = null;
        }
        // Old rows are cleared before the loading view appears, so stale counts never show under
        // new filters.
        if(adapter != null) {
            adapter.cleanData();
        }
        emptyView.showLoading();
        Map<String, String> paramsMap = getParmasMap();
        // On success the list goes to showData. Both failure paths show the same load-failed
        // message, and the empty view's retry calls this method again.
        activeRecordCountRequestResult = HttpRequestProxy.getInstance().request(new TypeToken<Result<List<ActiveRecordCount>>>() {
        }.getType(), R.string.action_get_count_info, paramsMap,
                new SubRequestCallback<List<ActiveRecordCount>>() {
                    @Override
                    public void success(List<ActiveRecordCount> result) {
                        showData(result);
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        emptyView.showError(getString(R.string.common_load_fail_tips));
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        emptyView.showError(getString(R.string.common_load_fail_tips));
                    }
                }, true);
    }

    public Map<String, String> getParmasMap() {
        Map<String, String> paramsMap = new HashMap<>();
        // A dimension is sent only when the selection is non-empty and its first entry does not
        // carry -1. For example, a type list whose first value is "-1" adds no itemTypeIds key at
        // all.
        if(selActiveTypeInfoList != null && selActiveTypeInfoList.size() > 0 && !selActiveTypeInfoList.get(0).getValue().equals("-1")){
            paramsMap.put("itemTypeIds",getActiveTypeIDString());
        }
        if(selUserList!= null && selUserList.size() > 0 && selUserList.get(0).getId().intValue() != -1){
            paramsMap.put("createByIds",getUserIDString());
        }
        if(selProfessionList != null && selProfessionList.size() > 0 && selProfessionList.get(0).getType() != -1){
            paramsMap.put("modules",getModulesString());
        }
        // dateStatus is always the item's id. For id 6 only, startDate and endDate are added as
        // yyyy-MM-dd strings, and for other ids the server receives the status alone.
        if(selSortItem != null){
            paramsMap.put("dateStatus",selSortItem.getId()+"");
            if(selSortItem.getId() == 6){
                paramsMap.put("startDate",com.elvania.crm.util.DateUtils.convert2String(selSortItem.getStartDate(), "yyyy-MM-dd"));
                paramsMap.put("endDate",com.elvania.crm.util.DateUtils.convert2String(selSortItem.getEndDate(), "yyyy-MM-dd"));
            }
        }
        return paramsMap;
    }

    //获取活动id
    private String getActiveTypeIDString(){
        String activeTypeString = "";
        for (CboValue activeTypeInfo:selActiveTypeInfoList){
            activeTypeString = activeTypeString + activeTypeInfo.getValue() + ",";
        }
        if(activeTypeString.indexOf(",") != -1){
            activeTypeString = activeTypeString.substring(0, activeTypeString.lastIndexOf(","));
        }
        return activeTypeString;
    }
    //获取工作CreateBy
    private String getUserIDString(){
        String userIdString = "";
        for (ManageUser mangeUser:selUserList){
            userIdString = userIdString + mangeUser.getId() + ",";
        }
        if(userIdString.indexOf(",") != -1){
            userIdString = userIdString.substring(0, userIdString.lastIndexOf(","));
        }
        return userIdString;
    }
    //获取专业modules
    private String getModulesString(){
        String modulString = "";
        for (ProfessionInfo professionInfo:selProfessionList){
            modulString = modulString + professionInfo.getTypeEngLish() + ",";
        }
        if(modulString.indexOf(",") != -1){
            modulString = modulString.substring(0, modulString.lastIndexOf(","));
        }
        return modulString;
    }

    private void showData(List<ActiveRecordCount> items) {
        // The largest count is the scale the adapter uses for its bars. A maximum of 0 means every
        // count is zero or there are no rows, and then the empty view is shown instead of the
        // list.
        int maxProgress = getMaxProgress(items);
        if(maxProgress == 0){
            emptyView.showEmpty("没有符合条件的数据");
        }else {
            emptyView.showContent();
            // The first load creates and attaches the adapter. Later loads reuse it, refreshing
            // its scale, names and items, so the list keeps its adapter across filters.
            if(adapter == null) {
                    adapter = new ActiveRecordCountAdapter(this, items);
                adapter.setMaxProgress(maxProgress);
                adapter.setUserMap(userMap);
                listView.setAdapter(adapter);
            }else {
                adapter.setMaxProgress(maxProgress);
                adapter.setUserMap(userMap);
                adapter.setItems(items);
                    adapter.notifyDataSetChanged();
            }
            // Expands every group because group clicks are blocked in setListener and could not
            // open them otherwise.
            if (items != null) {
                for (int i = 0; i < items.size(); i ++) {
                    listView.expandGroup(i);
                }
            }
        }
    }

    /**
     * Walks every child count of every group and keeps the largest. For counts 2, 7 and 4 it
     * returns 7. A null or empty list at either level adds nothing, so the result starts and can
     * stay at 0.
     */
    private int getMaxProgress(List<ActiveRecordCount> recordCountList) {
        int maxProgress = 0;
        if(recordCountList != null && recordCountList.size() > 0) {
            for (ActiveRecordCount recordCountInfo : recordCountList) {
                List<CountInfo> countInfoList = recordCountInfo.getCountInfo();
                if(countInfoList != null && countInfoList.size() > 0) {
                    for (CountInfo countInfo : countInfoList) {
                       int count = countInfo.getCount();
                        if (maxProgress < count) {
                            maxProgress = count;
                        }
                    }
                }
            }
        }
        return maxProgress;
    }

    // 点击筛选选项后回调
    @Override
    public void changeFilterContentLister(int flag) {
        isCountFilterFragment = false;
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        switch (flag) {
            case TYPE_ACTIVE://活动类型
                if(activeTypeFragment == null) {
                    activeTypeFragment = new ActiveTypeFragment();
                }
                activeTypeFragment.setChangeFilterFragmentLister(this);
                activeTypeFragment.setSelData(selActiveTypeInfoList);
                transaction.replace(R.id.count_active_record_filter_layout, activeTypeFragment);
                break;
            case TYPE_USER://下属
                if(subordinateFragment == null) {
                    subordinateFragment = new CountSubordinateFragment();
                }
                subordinateFragment.setChangeFilterFragmentLister(this);
                subordinateFragment.setSelData(selUserList);
                transaction.replace(R.id.count_active_record_filter_layout, subordinateFragment);
                break;
            case TYPE_PROFESSION://专业
                if(professionFragment == null) {
                    professionFragment = new ProfessionFragment();
                }
                professionFragment.setChangeFilterFragmentLister(this);
                professionFragment.setSelData(selProfessionList);
                transaction.replace(R.id.count_active_record_filter_layout, professionFragment);
                break;
            case TYPE_TIME:// 时间跨度
                if(countTimeFragment == null) {
                    countTimeFragment = new CountTimeFragment();
                }
                countTimeFragment.setChangeFilterFragmentLister(this);
                countTimeFragment.setSelData(selSortItem);
                transaction.replace(R.id.count_active_record_filter_layout, countTimeFragment);
                break;
            // Only this branch sets the flag back to true. This method's first line cleared it for
            // the picker branches.
            case TYPE_FILTER:// 筛选
                isCountFilterFragment = true;
                if(filterFragment == null) {
                    filterFragment = new CountFilterFragment();
                }
                filterFragment.setChangeFilterFragmentLister(this);
                transaction.replace(R.id.count_active_record_filter_layout, filterFragment);
                break;

        }
        // commit runs the replace asynchronously, so the new fragment is not attached yet when
        // this method returns.
        transaction.commit();
    }

    @Override
    public void cancel() {
        // A picker was dismissed without choosing. Showing the combined filter fragment again
        // leaves the selections unchanged.
        isCountFilterFragment = true;
        changeFilterContentLister(TYPE_FILTER);

    }

    @Override
    public void sure(int type, Bundle bundle) {
        isCountFilterFragment = true;
        tvSort.setSelected(false);
        if(type == TYPE_FILTER){
            loadData();
        }else {
            changeFilterContentLister(TYPE_FILTER);
            if(bundle != null){
                switch (type) {
                    case TYPE_ACTIVE:// 活动类型
                        selActiveTypeInfoList = (List<CboValue>) bundle.getSerializable(DATA_LIST);
                        break;
                    case TYPE_USER:// 下属
                        selUserList = (ArrayList<ManageUser>) bundle.getSerializable(DATA_LIST);
                        break;
                    case TYPE_PROFESSION:// 专业
                        selProfessionList = (List<ProfessionInfo>) bundle.getSerializable(DATA_LIST);
                        break;
                    case TYPE_TIME:// 时间跨度
                        selSortItem = (SortItem) bundle.getSerializable(DATA_LIST);
                        break;
                }
                // filterFragment is not null here because onCreate already ran the TYPE_FILTER
                // branch, which creates it. The bundle is passed on so that fragment can show the
                // new choice.
                filterFragment.setSortData(type, bundle);
            }
        }
    }

    @Override
    public void reset() {
        selActiveTypeInfoList = null;
        selUserList = null;
        selProfessionList = null;
        selSortItem = null;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

        if(adapter != null){
            // The group supplies the activity type and the child supplies the creator. Both are
            // passed to the detail screen so it lists the records behind this count.
            ActiveRecordCount activeRecordCount = adapter.getGroup(groupPosition);
            CountInfo countInfo = adapter.getChild(groupPosition, childPosition);
            if(countInfo != null){
                Intent intent = new Intent(this, DynamicBaseActivity.class);
                if(activeRecordCount!= null){
                    String activeTypeName = activeRecordCount.getItemTypeName();
                    // Type names longer than 8 characters are cut to 8 and end in "...". For
                    // example, a 12-character name shows its first 8 characters plus "...".
                    if(StringUtils.hasLength(activeTypeName) && activeTypeName.length() > 8) {
                        activeTypeName = activeTypeName.substring(0,8)+"...";
                    }
                    intent.putExtra("topBarName",activeTypeName);
                }

                // The detail activity gets the fixed value 24 as its mDynamicType.
                intent.putExtra("mDynamicType", 24);
                if(activeRecordCount.getItemTypeId() != null) {
                    intent.putExtra("itemTypeId", activeRecordCount.getItemTypeId() + "");
                }
                intent.putExtra("createByIds", countInfo.getCreateBy() + "");
                // Repeats the module and date rules of getParmasMap, so the detail list is
                // filtered the same way as the counts. Activity-type and user selections are not
                // copied; the row's own type and creator are sent instead.
                if(selProfessionList != null && selProfessionList.size() > 0 && selProfessionList.get(0).getType() != -1){
                    intent.putExtra("modules",getModulesString());
                }
                if(selSortItem != null){
                    intent.putExtra("dateStatus",selSortItem.getId()+"");
                    if(selSortItem.getId() == 6){
                        intent.putExtra("startDate", DateUtils.convert2String(selSortItem.getStartDate().longValue(), "yyyy-MM-dd"));
                        intent.putExtra("endDate",DateUtils.convert2String(selSortItem.getEndDate().longValue(), "yyyy-MM-dd"));
                    }
                }
                startActivity(intent);
            }
        }
        // Returns false, so the click is reported as not handled even after the detail screen is
        // started.
        return false;
    }

    private void show(View view) {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.push_top_in);
        view.startAnimation(animation);
    }

    private void saveSelFilter() {
        if (isDatalList(selActiveTypeInfoList)) {
            String typeJson = new Gson().toJson(selActiveTypeInfoList);
            sharedPreferences.edit().putString("typeJson", typeJson).commit();
        } else {
            sharedPreferences.edit().remove("typeJson").commit();
        }
        if (isDatalList(selUserList)) {
            String userJson = new Gson().toJson(selUserList);
            sharedPreferences.edit().putString("userJson", userJson).commit();
        } else {
            sharedPreferences.edit().remove("userJson").commit();
        }
        if (isDatalList(selProfessionList)) {
            String professionJson = new Gson().toJson(selProfessionList);
            sharedPreferences.edit().putString("professionJson", professionJson).commit();
        } else {
            sharedPreferences.edit().remove("professionJson").commit();
        }
        if (selSortItem != null) {
            String sortJson = new Gson().toJson(selSortItem);
            sharedPreferences.edit().putString("sortJson", sortJson).commit();
        } else {
            sharedPreferences.edit().remove("sortJson").commit();
        }
    }

    /**
     * Despite its local variable's name, it returns true only for a non-null, non-empty list.
     */
    private boolean isDatalList(List objectList) {
        boolean isNullData = false;
        if (objectList != null && objectList.size() > 0) {
            isNullData = true;
        }
        return isNullData;
    }

    private void initSelData() {
        sharedPreferences = getSharedPreferences("TaskListFilter",
                Context.MODE_PRIVATE);
        String typeJson = sharedPreferences.getString("typeJson", null);
        String userJson = sharedPreferences.getString("userJson", null);
        String professionJson = sharedPreferences.getString("professionJson", null);
        String sortJson = sharedPreferences.getString("sortJson", null);
        if (StringUtils.hasLength(typeJson))
            selActiveTypeInfoList = new Gson().fromJson(
                    typeJson,
                    new TypeToken<List<CboValue>>() {
                    }.getType());
        if (StringUtils.hasLength(userJson))
            selUserList = new Gson().fromJson(
                    userJson,
                    new TypeToken<List<ManageUser>>() {
                    }.getType());
        if (StringUtils.hasLength(professionJson))
            selProfessionList= new Gson().fromJson(
                    professionJson,
                    new TypeToken<List<ProfessionInfo>>() {
        }.getType());
        if (StringUtils.hasLength(sortJson))
            selSortItem = new Gson().fromJson(sortJson, SortItem.class);
        filterFragment.setSelData(selActiveTypeInfoList, selUserList,selProfessionList,selSortItem);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both requests are cancelled here so their callbacks do not touch emptyView or the
        // adapter after the activity is destroyed.
        if (activeRecordCountRequestResult != null) {
            activeRecordCountRequestResult.cancle();
            activeRecordCountRequestResult = null;
        }
        if (mangeRequestResult != null) {
            mangeRequestResult.cancle();
            mangeRequestResult = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Result code 100 replaces all four selections at once. A missing extra clears that
        // dimension to null rather than keeping the old value, and then the data reloads.
        switch (resultCode) {
            case 100:
                if(intent.getSerializableExtra(TYPE_ACTIVE_STRING) != null){
                    selActiveTypeInfoList =
                            (List<CboValue>) intent.getSerializableExtra(TYPE_ACTIVE_STRING);
                }else {
                    selActiveTypeInfoList = null;
                }
                if(intent.getSerializableExtra(TYPE_USER_STRING) != null){
                    selUserList =
                            (ArrayList<ManageUser>) intent.getSerializableExtra(TYPE_USER_STRING);
                }else {
                    selUserList = null;
                }
                if(intent.getSerializableExtra(TYPE_PROFESSIO_STRING) != null){
                    selProfessionList =
                            (List<ProfessionInfo>) intent.getSerializableExtra(TYPE_PROFESSIO_STRING);
                }else {
                    selProfessionList = null;
                }
                if(intent.getSerializableExtra(TYPE_TIME_STRING) != null){
                    selSortItem =
                            (SortItem) intent.getSerializableExtra(TYPE_TIME_STRING);
                }else {
                    selSortItem = null;
                }
                loadData();
                break;
        }
    }


}
