/*
 * Lets the user pick employees, singly or several, from a department tree or by a name search, and
 * passes the choice back to the activity that opened it. On start, initDate takes the department
 * tree, current selection and flat employee list from the caller's bundle, or loads them from the
 * server when no departments came in. The selection lives in CommonEmpAdapter; every change path
 * (tree taps, search taps, select-all, chip taps) ends by calling addEmpToGridView or
 * setConfirmText. Those two keep the confirm count, the select-all label and the horizontal chip
 * strip in step with it. Confirm writes the lists back through SelEmpSetAccessible and finishes
 * with RESULT_OK.
 */
package com.elvania.crm.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.elvania.crm.adapter.CommonEmpAdapter;
import com.elvania.crm.adapter.ContactsRecyclerAdapter;
import com.elvania.crm.adapter.SearchAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.Department;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.SubordinateInfo;
import com.elvania.crm.listener.SelEmpSetAccessible;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.ViewHelper;
import com.elvania.crm.widget.customer.XClearEditText;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshExpandableListView;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import retrofit.RetrofitError;

/**
 * Acts as its own click listener for the search field, cancel and confirm buttons, and as the item
 * listener for the search overlay list.
 */
public class XCommonEmpActivity extends CommonActivity implements View.OnClickListener, AdapterView.OnItemClickListener, CommonEmpAdapter.UpdateSelEmpsListener {
    private PullToRefreshExpandableListView listView;
    private ListView maskLayerView;
    private Button btnConfirm;
    private Button btnCacel;
    private XClearEditText xSearch;
    private RecyclerView gvContacts;


    private CommonEmpAdapter adapter;
    private SearchAdapter searchAdapter;

    /**
     * Not read or written anywhere in this class.
     */
    private ArrayList<Employee> filterEmps;

    private SubordinateInfo subordinateInfo;
    private List<Department> departmentsList;
    private RequestResult<SubordinateInfo> requestResult;

    /**
     * Selection handed in by the caller under "sel_data"; it is given to the adapter once, when
     * the adapter is first created.
     */
    private ArrayList<Employee> selectedEmps;
    private String module;
    /**
     * True when only one employee may be chosen; it turns off the adapter's multiple choice and
     * hides the select-all action.
     */
    private boolean radio;
    /**
     * Initialised true and never changed here, so the chip click listener is always installed.
     */
    private boolean clickable = true;

    private ContactsRecyclerAdapter recyclerAdapter;
    /**
     * Tracks whether the right top-bar action last selected everyone; addEmpToGridView also sets
     * it from the selection size.
     */
    private boolean isAllChecked = false;
    /**
     * Live instance of the opener, looked up through MainApplication; it supplies and receives the
     * data bundle.
     */
    private Activity callingActivity;

    /**
     * Flat list of every selectable employee, used for name search and for the "all selected" size
     * check. It starts empty and is replaced from the bundle or refilled in place after a load.
     */
    private ArrayList<Employee> allEmps = new ArrayList<Employee>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTvLeft(0, R.mipmap.common_back);
        // Read before the top bar is set up, because the select-all text is only shown in
        // multi-choice mode.
        radio = this.getIntent().getBooleanExtra("radio", false);
        getTopbarTitle().setText(getResources().getString(R.string.sel_user));

        if(!radio){
            setTvRightNextText(R.string.mail_center_bottom_check);
        }


        initDate();
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_common_emp;
    }

    @Override
    protected void onTvLeftClick() {
        finish();
    }

    /**
     * Toggles select-all. Example: with isAllChecked false and four employees in allEmps, a tap
     * sets it true and selects all four, and addEmpToGridView then switches the label to
     * "uncheck". The next tap clears the selection.
     */
    @Override
    protected void onTvRightNextClick() {
        // Does nothing until the tree adapter exists, since the selection is held there.
        if(adapter!=null) {
            isAllChecked=!isAllChecked;
            if(isAllChecked&&allEmps!=null&&allEmps.size()>0){
                // The adapter copies allEmps into its own list, so a later tap that removes from
                // the selection leaves allEmps whole.
                adapter.setSelectedEmployee(allEmps);
            }else{
                // Also reached when allEmps is empty, so select-all on an empty list just clears
                // the selection.
                adapter.setSelectedEmployee(new ArrayList<Employee>());
            }
            adapter.notifyDataSetChanged();
            addEmpToGridView();
        }
    }

    @Override
    protected void findView() {
        super.findView();
        listView = (PullToRefreshExpandableListView) findViewById(R.id.lv_pop);
        // A zero cache colour hint keeps the list background from being painted over while
        // scrolling.
        listView.getRefreshableView().setCacheColorHint(0);
        // The Universal Image Loader listener keeps loading images during a normal scroll and
        // pauses them during a fling.
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));
        listView.setDefaultEmptyView();
        // Pull-to-refresh is switched off; the widget is used only for its list and its loading,
        // empty and error views.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        listView.getEmptyView().setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {
            @Override
            public void onErrorViewClick(BaseEmptyView view) {
            }
        });
        maskLayerView = (ListView)findViewById(R.id.emp_mask_layer_view);
        xSearch = (XClearEditText) findViewById(R.id.xSearch);
        // With touch focus off, the first tap on the search field reaches onClick, which opens the
        // search overlay and only then gives it focus.
        xSearch.setFocusableInTouchMode(false);
        xSearch.setHint(getString(R.string.oppo_search_ed_hint));
        btnCacel = (Button) findViewById(R.id.btn_cancel);
        btnCacel.setVisibility(View.GONE);
        btnConfirm = (Button) findViewById(R.id.btn_confirm);
        gvContacts = (RecyclerView) findViewById(R.id.gv_contacts);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        gvContacts.setLayoutManager(layoutManager);

    }

    @Override
    protected void setListener() {
        super.setListener();
        xSearch.setOnClickListener(this);
        btnCacel.setOnClickListener(this);
        // Every edit reruns the name filter; empty text is passed as null so changeList takes its
        // no-key branch.
        xSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String s1 = null;
                if (StringUtils.hasLength(s)) {
                    s1 = s.toString();
                }
                changeList(s1);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        maskLayerView.setOnItemClickListener(this);
        btnConfirm.setOnClickListener(this);


    }

    /**
     * Handles a tap in the search overlay: it toggles that employee in the adapter's selection,
     * then refreshes the summary and closes the overlay. Rows with no employee or a null id are
     * ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Employee selectEmployee = searchAdapter.getItemT(position);
        if(selectEmployee!=null&&selectEmployee.getId()!=null&&adapter!=null) {
            ArrayList<Employee> selectedItems = adapter.getSelectedEmployee();
            if(selectedItems.contains(selectEmployee)){
                selectedItems.remove(selectEmployee);
            }else{
                // In single-choice mode the old selection is dropped first, so at most one
                // employee stays selected.
                if (radio) {

                    adapter.getSelectedEmployee().clear();
                }
                selectedItems.add(selectEmployee);

            }
            adapter.notifyDataSetChanged();
            addEmpToGridView();
            hideSearchView();
        }
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.xSearch:
                showSearchView();
                break;
            case R.id.btn_cancel:
                hideSearchView();
                break;
            case R.id.btn_confirm:
                setTaskResult();
                break;
            default:
                break;
        }
    }

    /**
     * Finds the opening activity and takes its data, then either shows the tree at once or starts
     * a load.
     */
    private void initDate() {

        module = getIntent().getStringExtra("module");
        // The caller's hash code separates several live instances of the same activity class; it
        // defaults to 0 when not passed.
        int callingHashCode = this.getIntent().getIntExtra("hash_code", 0);
        if (this.getCallingActivity() != null) {
            callingActivity = MainApplication.getInstance().getActivity(this.getCallingActivity().getClassName(), callingHashCode);
        }

        //如果不是正常的通过ForResult调用的，通过传值获得
        if (callingActivity == null) {
            String callingActivityStr = getIntent().getStringExtra("callingActivity");
            if (StringUtils.hasLength(callingActivityStr)) {
                callingActivity = MainApplication.getInstance().getActivity(callingActivityStr, callingHashCode);
            }
        }

        // The bundle keys "data", "sel_data" and "all_data" match the ones setTaskResult writes
        // back.
        if (callingActivity != null && callingActivity instanceof SelEmpSetAccessible) {
            Bundle bundle = ((SelEmpSetAccessible) callingActivity).getEmpBundle();
            if (bundle != null) {
                if (bundle.getSerializable("data") != null) {
                    departmentsList = (List<Department>) bundle.getSerializable("data");
                }
                if (bundle.getSerializable("sel_data") != null) {
                    selectedEmps = (ArrayList<Employee>) bundle.getSerializable("sel_data");
                }
                if (bundle.getSerializable("all_data") != null) {
                    allEmps = (ArrayList<Employee>) bundle.getSerializable("all_data");
                }
            }

        }

        // A missing or empty department list always triggers a server load, even when a selection
        // came in.
        if (departmentsList == null || departmentsList.size() <= 0) {
            loadData();
        } else {
            setData(departmentsList);
            // The selection summary is only drawn here; after a network load it is first drawn
            // when the user changes the selection.
            addEmpToGridView();
        }

    }

    /**
     * Fetches subordinates and departments, builds the tree and shows it, or an empty or error
     * state.
     */
    private void loadData() {
        listView.showLoading(null);
        // Any request still in flight is cancelled first so an older response cannot overwrite a
        // newer one.
        if (requestResult != null) {
            requestResult.cancle();
            requestResult = null;
        }
        int action;
        HashMap<String, String> keyMap = new HashMap<String, String>();
        // The sign-in module uses a department endpoint with no parameters; every other module
        // sends its name as "module".
        if (Common.ModuleName.SIGNIN.getValue().equals(module)) {
            action = R.string.action_department_getUnderDepartInfo;
        } else {
            action = R.string.action_crmRight_getUnderUserInfoByMRgiht;
            keyMap.put("module", module);
        }
        requestResult = HttpRequestProxy.getInstance().request(SubordinateInfo.class,
                action, keyMap, new SubRequestCallback<SubordinateInfo>() {
                    @Override
                    public void success(SubordinateInfo subordinateInfo) {
                        if (subordinateInfo != null && subordinateInfo.getUsers() != null && subordinateInfo.getUsers().size() > 0) {
                            // allEmps is cleared and refilled rather than replaced, so it stays
                            // the same list object.
                            XCommonEmpActivity.this.allEmps.clear();
                            XCommonEmpActivity.this.allEmps.addAll(subordinateInfo.getUsers());
                            departmentsList = getDeptmentList(subordinateInfo.getUsers(), subordinateInfo.getDepartments());
                            if (departmentsList != null && departmentsList.size() > 0) {
                                listView.showEmpty(null);
                                setData(departmentsList);
                            } else {
                                listView.showEmpty(getString(R.string.common_no_module_user));
                            }

                        } else {
                            listView.showEmpty(getString(R.string.common_no_module_user));
                        }
                    }


                    @Override
                    public void responseError(int resultCode, final String resultMessage) {
                        listView.showError(null);
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        listView.showError(null);
                    }


                }, new Boolean[]{true});
    }


    /**
     * Creates the tree adapter once with the caller's selection and choice mode; later calls only
     * swap in new department items.
     */
    private void setData(List<Department> items) {
        if (adapter == null) {
            adapter = new CommonEmpAdapter(XCommonEmpActivity.this, items);
            adapter.setUpdateSelEmpsListener(this);
            adapter.setSelectedEmployee(selectedEmps);
            adapter.setMultipleChoice(!radio);
            listView.getRefreshableView().setAdapter(adapter);
        } else {
            adapter.setItems(items);
        }

    }


    /**
     * 获取代下属所在部门
     */
    public static List<Department> getDeptmentList(List<Employee> mUsers, List<Department> departments) {
        List<Department> departmentsList = new ArrayList<Department>();
        LinkedHashMap<Long, Department> departmentLinkedHashMap = new LinkedHashMap<Long, Department>();
        for (Department department : departments) {
            departmentLinkedHashMap.put(department.getId(), department);
        }

        for (Employee employee : mUsers) {
            if (departmentLinkedHashMap.containsKey(employee.getDepartmentId())) {
                Department department = departmentLinkedHashMap.get(employee.getDepartmentId());
                List<Employee> childUser = department.getUserList();
                // A department with no list yet gets a new one, which is set back on it after the
                // add.
                if (childUser == null) {
                    childUser = new ArrayList<Employee>();
                }
                childUser.add(employee);
                department.setUserList(childUser);
            }
        }
        Iterator<Long> iterator = departmentLinkedHashMap.keySet().iterator();
        while (iterator.hasNext()) {
            Object key = iterator.next();
            departmentsList.add(departmentLinkedHashMap.get(key));
        }
        return departmentsList;

    }

    /**
     * Requires at least one selection; if there is none it shows a toast and stays open.
     */
    private void setTaskResult(){
        ArrayList<Employee> selectedItems = null;
        if (adapter != null) {
            selectedItems = adapter.getSelectedEmployee();
        }
        if (selectedItems == null || selectedItems.size() == 0) {
            Utils.showToast("请先选择人员");
        } else {
            // The incoming intent is returned as the result unchanged; the data itself travels
            // through the caller's setEmpBundle.
            Intent i = this.getIntent();
            if (callingActivity != null
                    && callingActivity instanceof SelEmpSetAccessible) {
                Bundle bundle = new Bundle();
                if (selectedItems != null) {
                    bundle.putSerializable("sel_data", selectedItems);
                }
                if (departmentsList != null && departmentsList.size() > 0) {
                    bundle.putSerializable("data", (ArrayList<Department>) departmentsList);
                }
                if (allEmps != null) {
                    bundle.putSerializable("all_data", allEmps);
                }
                ((SelEmpSetAccessible) callingActivity).setEmpBundle(bundle);// 取回需要传的值
            }
            setResult(Activity.RESULT_OK, i);// 取回界面信息
            finish();

        }
    }

    @Override
    public void updateSelEmps() {
            addEmpToGridView();
    }

     /**
      * Redraws the selection summary from the adapter's selection, so it needs adapter to be
      * non-null. Example: with 5 of 5 employees selected in multi-choice mode, the confirm button
      * shows the count 5, isAllChecked becomes true and the top action reads "uncheck".
      */
     private void addEmpToGridView(){
         ArrayList<Employee> selectedItems = adapter.getSelectedEmployee();
         int selSize = selectedItems.size();
         if(selSize==0){
             btnConfirm.setSelected(false);
             btnConfirm.setText(R.string.confirm);
             isAllChecked=false;
             if(!radio){
                 setTvRightNextText(R.string.mail_center_bottom_check);
             }
         }else{
             btnConfirm.setSelected(true);
             setConfirmText(selSize);
             // A selection the same size as allEmps counts as all selected; the check only
             // compares sizes.
             if(selectedItems.size() == allEmps.size()&&!radio) {
                 isAllChecked=true;
                 setTvRightNextText(R.string.mail_center_bottom_uncheck);

             }else if(!radio){
                 setTvRightNextText(R.string.mail_center_bottom_check);
             }
         }

         initRecyclerAdapter(selectedItems);
         // Scrolls the horizontal strip toward its end, where the latest addition from a search
         // tap appears.
         gvContacts.smoothScrollToPosition(recyclerAdapter.getItemCount());

     }

    /**
     * Creates the chip strip adapter on first use, otherwise gives it the new list, and installs
     * the chip click listener again on every call.
     */
    private void initRecyclerAdapter(ArrayList<Employee> selectedItems){
        if (recyclerAdapter == null) {
            recyclerAdapter = new ContactsRecyclerAdapter(this,selectedItems);
            gvContacts.setAdapter(recyclerAdapter);
        } else {
            recyclerAdapter.setItems(selectedItems);

        }

        if(clickable){
            recyclerAdapter.setOnItemClickListener(new ContactsRecyclerAdapter.OnRecyclerViewItemClickListener() {
                @Override
                public void onItemClick(View view, Employee data) {
                    if(data!=null&&recyclerAdapter!=null&&adapter!=null) {
                        recyclerAdapter.getItems().remove(data);
                        recyclerAdapter.notifyDataSetChanged();
                        adapter.getSelectedEmployee().remove(data);
                        adapter.notifyDataSetChanged();
                        setConfirmText(adapter.getSelectedEmployee().size());
                    }

                }
            });

        }
    }

    /**
     * Example: a size of 3 gives the confirm string followed by "(3)".
     */
    private void setConfirmText(int sizer){
        String text =getString(R.string.confirm) + "("+sizer+")";
        btnConfirm.setText(text);

    }

    /**
     * Filters allEmps by a case-insensitive substring of the display name; for example "an"
     * matches "Ann". Employees without a display name never match.
     */
    private void changeList(String keyString) {
        if (adapter != null) {
            List<Employee> matchedEmployees = new ArrayList<Employee>();
            List<Employee> filterEmployees = new ArrayList<Employee>();
            matchedEmployees.clear();
            filterEmployees.clear();

            if (StringUtils.hasLength(keyString)) {
                for (Employee employee : allEmps) {
                    String name = employee.getDisplayName();
                    if (StringUtils.hasLength(name)) {
                        if (name.toLowerCase().contains(keyString.toLowerCase())) {
                            matchedEmployees.add(employee);
                        }
                    }
                }
                filterEmployees.addAll(matchedEmployees);
                showSearchData(filterEmployees);
            } else {
                // With the overlay open, an empty key shows an empty result list; with it closed,
                // the department tree is shown again.
                if (maskLayerView.getVisibility() == View.VISIBLE) {
                    showSearchData(new ArrayList<Employee>());
                } else {
                    filterEmployees.addAll(allEmps);
                    setData(departmentsList);
                }

            }
        }
    }

    /**
     * Builds the overlay adapter on first use; on each call the adapter's current selection is
     * passed in again so matching rows can show as selected.
     */
    private void showSearchData(List<Employee> items){
        if (searchAdapter == null) {
            searchAdapter = new SearchAdapter(XCommonEmpActivity.this, items, Common.Module.CUSTEMP.getValue(),false);
            searchAdapter.setSelectedEmps(adapter.getSelectedEmployee());
            maskLayerView.setAdapter(searchAdapter);
        } else {
            searchAdapter.setItems(items);
            searchAdapter.setSelectedEmps(adapter.getSelectedEmployee());
            searchAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Clearing the text runs the text watcher while the overlay is still visible, so changeList
     * takes its empty-results branch before the overlay is hidden.
     */
    public void hideSearchView(){
        btnCacel.setVisibility(View.GONE);
        xSearch.setText("");
        if(searchAdapter!=null){
            searchAdapter.clear();
        }
        maskLayerView.setVisibility(View.GONE);
        // Touch focus is turned off again so the next tap on the field goes back through onClick
        // to reopen the overlay.
        xSearch.setFocusableInTouchMode(false);
        xSearch.setFocusable(false);

        ViewHelper.hideKeyboard(this.xSearch);

    }

    /**
     * Touch focus is enabled only here, right before focus is requested and the keyboard is shown.
     */
    private void showSearchView(){
        btnCacel.setVisibility(View.VISIBLE);
        maskLayerView.setVisibility(View.VISIBLE);

        xSearch.setFocusableInTouchMode(true);
        xSearch.requestFocus();
        ViewHelper.showKeyboard(this.xSearch);

    }
}
