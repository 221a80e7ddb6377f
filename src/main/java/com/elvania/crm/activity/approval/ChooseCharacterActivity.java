/*
 * Lets the user pick an approval handler, either a role fetched from the server or an employee
 * found in the local database, and returns it to the caller. Roles load on each pull-to-refresh
 * through listRole and are cached in roleList. A keyword search queries the employee DAO and
 * replaces the list with user rows. Both modes turn their source into RoleAndUser rows in the
 * shared ruList, which the adapter displays. Clearing the search box rebuilds the role rows from
 * the cache. Tapping a row ends the activity with RESULT_OK and the chosen row in the "role"
 * extra.
 */
package com.elvania.crm.activity.approval;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.adapter.approval.ChooseCharacterAdapter;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.approval.Role;
import com.elvania.crm.data.model.approval.RoleAndUser;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.dao.EmployeeDaoImpl;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.customer.XClearEditText;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;

public class ChooseCharacterActivity extends CommonActivity implements PullToRefreshBase.OnRefreshListener<ListView>,
        AdapterView.OnItemClickListener, View.OnClickListener {

    private Logger logger = LoggerFactory.getLogger(ChooseCharacterActivity.class);

    private PullToRefreshListView listView;
    private ChooseCharacterAdapter mAdapter;

    private XClearEditText et;

    private Button btSearch;

    private View searchView;

    /**
     * Stays null if the DAO lookup throws, and then a keyword search does nothing.
     */
    private EmployeeDaoImpl eDao;

    /**
     * Single row buffer used by both showRole and showUser. It is cleared and refilled rather than
     * replaced, so after its first creation the adapter keeps getting the same list instance.
     */
    private List<RoleAndUser> ruList;
    /**
     * Last role list received from the server, kept so role rows can be rebuilt after a search
     * without another request.
     */
    private List<Role> roleList;

    /**
     * Handle of the pending role request, cancelled before a new one starts and again on destroy.
     */
    private RequestResult<List<Role>> rolesRequestResult;

    @Override
    protected int getLayoutResID() {
        return R.layout.approval_choose_character;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        getTopbarTitle().setText(R.string.approval_choose_character);
        initData();
        // After a 300 ms delay, puts the list into its refreshing state; the roles themselves are
        // requested in onRefresh.
        listView.postDelayed(new Runnable() {

            @Override
            public void run() {
                listView.setRefreshing(true);
            }
        }, 300);
    }

    /**
     * Needs listView to have been assigned by findView already. If the DAO lookup throws a
     * SQLException, the trace is printed and eDao stays null.
     */
    private void initData() {
        try {
            eDao = (EmployeeDaoImpl) DBHelper.getInstance().getDao(Employee.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        mAdapter = new ChooseCharacterAdapter(this);
        listView.setAdapter(mAdapter);
    }

    @Override
    protected void findView() {
        super.findView();
        listView = (PullToRefreshListView) findViewById(R.id.approval_choose_character_list);
        listView.setDefaultEmptyView();
        et = (XClearEditText) findViewById(R.id.xSearch);
        btSearch = (Button) findViewById(R.id.btn_cancel);
        searchView = findViewById(R.id.approval_choose_character_search);

        // The button with the cancel id gets fixed label text in code and serves as the search
        // trigger handled in onClick.
        btSearch.setText("搜索");
        // Pull is allowed only from the top; showUser switches this to DISABLED and showRole
        // restores it.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
    }

    @Override
    protected void setListener() {
        super.setListener();
        listView.setOnItemClickListener(this);
        listView.setOnRefreshListener(this);
        btSearch.setOnClickListener(this);
        et.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Emptying the search box returns to role mode using the cached roleList, without
                // a new request.
                if (TextUtils.isEmpty(s)) {
                    showRole();
                }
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
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions count the list's header views, so they are shifted first; with one header,
        // position 1 becomes index 0. Taps that map outside the adapter, such as on a header, are
        // ignored.
        int index = position - listView.getRefreshableView().getHeaderViewsCount();
        if ((index >= 0) && (index <= mAdapter.getCount() - 1)) {
            RoleAndUser ru = (RoleAndUser) mAdapter.getItem(index);
            Intent intent = new Intent();
            intent.putExtra("role", ru);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                // The keyword is trimmed, so input of only spaces does nothing. The search runs
                // against the local employee table, not the server, and a null result leaves the
                // rows unchanged.
                String keyWord = et.getText().toString().trim();
                if (!TextUtils.isEmpty(keyWord)) {
                    if (eDao != null) {
                        List<Employee> users = eDao.getEmployeeByKeyword(keyWord);
                        if (users != null) {
                            showUser(users);
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    private void listRole() {
        // Any earlier role request is cancelled before the new one is issued, so repeated pulls
        // replace the request rather than add to it.
        if (rolesRequestResult != null) {
            rolesRequestResult.cancle();
            rolesRequestResult = null;
        }
        rolesRequestResult = HttpRequestProxy.getInstance().request(new TypeToken<Result<List<Role>>>() {
        }.getType(), R.string.action_approval_list_role, null, new SubRequestCallback<List<Role>>() {
            @Override
            public void success(List<Role> result) {
                // The refresh stops before the null check, so a null result leaves the current
                // rows on screen. The search area is made visible after every successful response,
                // even a null one.
                listView.onRefreshComplete(true);
                if (result != null) {
                    // Errors while building rows are logged here and do not propagate out of the
                    // callback.
                    try {
                        roleList = result;
                        showRole();
                    } catch (Exception e) {
                        logger.error("Exception: " + Utils.getStackTrace(e));
                    }
                }
                searchView.setVisibility(View.VISIBLE);
            }

            @Override
            public void responseError(int resultCode, String errorMessage) {
                // Errors only stop the refresh indicator; roleList and the rows on screen stay as
                // they were.
                listView.onRefreshComplete();
            }

            @Override
            public void serverFailure(RetrofitError error) {
                listView.onRefreshComplete();
            }

        }, true);
    }

    /**
     * Rebuilds the rows from roleList as role rows carrying the role id plus its user's id, real
     * name and photo. If no roles have loaded yet, the rows are left untouched, but
     * pull-to-refresh is re-enabled in every case.
     */
    private void showRole() {
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        if (roleList != null) {
            if (ruList == null) {
                ruList = new ArrayList<RoleAndUser>();
            } else {
                ruList.clear();
            }
            for (int i = 0; i < roleList.size(); i++) {
                RoleAndUser ru = new RoleAndUser();
                Role role = roleList.get(i);
                ru.isRole = true;
                ru.userId = role.getUserId();
                ru.roleId = role.getId();
                ru.name = role.getName();
                ru.userName = role.getRealName();
                ru.photoUrl = role.getPhotoUrl();
                ruList.add(ru);
            }
            mAdapter.setData(ruList);
        }
    }

    /**
     * Replaces the rows with employee matches: isRole false, roleId 0, no photo, and the display
     * name in both name fields. Pull-to-refresh is disabled, so while these results show, a pull
     * cannot swap them for roles. An empty match list clears the list.
     */
    private void showUser(List<Employee> users) {
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        if (ruList == null) {
            ruList = new ArrayList<RoleAndUser>();
        } else {
            ruList.clear();
        }
        for (int i = 0; i < users.size(); i++) {
            RoleAndUser ru = new RoleAndUser();
            Employee user = users.get(i);
            ru.isRole = false;
            ru.userId = user.getId();
            ru.roleId = 0L;
            ru.name = user.getDisplayName();
            ru.userName = user.getDisplayName();
            ru.photoUrl = null;
            ruList.add(ru);
        }
        mAdapter.setData(ruList);
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // Every pull requests roles from the server again; the role rows are rebuilt only once the
        // response arrives.
        listRole();
    }

    @Override
    protected void onDestroy() {
        // Cancels any pending role request before the activity is torn down.
        if (rolesRequestResult != null) {
            rolesRequestResult.cancle();
            rolesRequestResult = null;
        }
        super.onDestroy();
    }
}
