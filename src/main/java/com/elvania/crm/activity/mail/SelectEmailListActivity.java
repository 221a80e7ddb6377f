/*
 * Shows the current mail employee's mail accounts and hands the one tapped back to the caller.
 * loadLocalData reads the stored accounts in a background task; when none are found, loadData
 * fetches them from the server in a second task, replaces that employee's stored rows and fills
 * the same accounts list that showData puts into the adapter. A tap returns the account's id and
 * address with RESULT_OK, while the top-left button leaves through the normal back handling with
 * no result. A pull refresh and a tap on the error view both reload from the server. onStop
 * cancels the tasks, and onRestart decides how to start again.
 */
package com.elvania.crm.activity.mail;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.adapter.mail.SelectEmailAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.mail.Accounts;
import com.elvania.crm.data.model.mail.AccountsInfo;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.dao.mail.AccountsDaoImpl;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectEmailListActivity extends CommonActivity implements AdapterView.OnItemClickListener,
        PullToRefreshBase.OnRefreshListener<ListView> {

    private PullToRefreshListView mailList;
    private SelectEmailAdapter adapter;
    private Logger logger = LoggerFactory.getLogger(SelectEmailListActivity.class);
    /**
     * Shared list behind the adapter: each load clears it and refills it on the main thread before
     * showData is called.
     */
    private List<Accounts> accounts = new ArrayList<Accounts>();
    private AsyncTask<Void, Void, List<Accounts>> localDataTask;
    private AsyncTask<Void, Void, AccountsInfo> remoteDataTask;
    /**
     * Set by onStop when it cancels a server load that had not finished, and cleared by every
     * onRestart.
     */
    private boolean reloadOnRestart;
    private Long employeeId;
    private AccountsDaoImpl selectEmailDao;

    /**
     * Null until loadLocalData has obtained the DAO.
     */
    public AccountsDaoImpl getSelectEmailDao() {
        return selectEmailDao;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTvLeft(0, R.mipmap.common_back);
        getTopbarTitle().setText(R.string.mail_select_email_title);

        loadLocalData();
    }

    private void loadLocalData() {
        try {
            employeeId = DataUtils.getModuleEmpId(Common.ModuleName.MAIL);
            final DBHelper helper = DBHelper.getInstance();
            selectEmailDao = (AccountsDaoImpl) helper.getDao(Accounts.class);

            if (localDataTask != null) {
                localDataTask.cancel(true);
            }

            localDataTask = new AsyncTask<Void, Void, List<Accounts>>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // Clearing happens on the main thread before the read, so a reload never
                    // appends to entries from an earlier one.
                    accounts.clear();
                };

                @Override
                protected List<Accounts> doInBackground(Void... params) {
                    List<Accounts> allData = null;
                    // With no employee id or no DAO nothing is read, and the null result leads to
                    // a server load as if the table were empty.
                    if (null != selectEmailDao && null != employeeId) {
                        allData = selectEmailDao.getAllData(employeeId.longValue());
                    }
                    return allData;
                };

                @Override
                protected void onPostExecute(List<Accounts> allData) {
                    super.onPostExecute(allData);
                    if (null != allData && allData.size() != 0) {
                        mailList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        accounts.addAll(allData);
                        showData(accounts);
                    } else {
                        // Passes true so the loading view is shown; this path runs only while no
                        // accounts have been shown yet.
                        loadData(true);
                    }
                };

                @Override
                protected void onCancelled() {
                    super.onCancelled();
                    if (localDataTask == this) {
                        localDataTask = null;
                    }
                }
            };
            localDataTask.execute();
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
    }

    private void showData(List<Accounts> accounts) {
        if (null == adapter) {
            adapter = new SelectEmailAdapter(SelectEmailListActivity.this, accounts);
            mailList.setAdapter(adapter);
        } else {
            adapter.setItems(accounts);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void findView() {
        super.findView();

        mailList = (PullToRefreshListView) findViewById(R.id.mail_list);
        mailList.setDefaultEmptyView();
    }

    @Override
    protected void setListener() {
        super.setListener();

        mailList.setOnItemClickListener(this);
        mailList.setOnRefreshListener(this);
        mailList.getEmptyView().setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {
            @Override
            public void onErrorViewClick(BaseEmptyView view) {
                loadData(true);
            }
        });
    }

    @Override
    protected void onTvLeftClick() {
        goBackward(null, null);
    }

    private void loadData(final boolean isShowProgress) {

        if (null != remoteDataTask) {
            remoteDataTask.cancel(true);
        }

        remoteDataTask = new AsyncTask<Void, Void, AccountsInfo>() {
            RequestResult<AccountsInfo> accountsInfoRequestResult;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (isShowProgress) {
                    // Only the first server load and the error-view retry pass true; a pull
                    // refresh passes false.
                    mailList.showLoading(null);
                }
            }

            @Override
            protected AccountsInfo doInBackground(Void... params) {
                AccountsInfo result = null;

                if (accountsInfoRequestResult != null) {
                    accountsInfoRequestResult.cancle();
                    accountsInfoRequestResult = null;
                }
                Map<String, String> paramsMap = new HashMap<String, String>();
                paramsMap.put("employeeId", String.valueOf(employeeId));

                // Requested with no callback; the outcome is read with getResultData on this
                // background thread.
                accountsInfoRequestResult = HttpRequestProxy.getInstance().request(AccountsInfo.class,
                        R.string.act_mail_change_email_accounts, paramsMap, null, true);
                try {
                    if (accountsInfoRequestResult != null) {
                        result = accountsInfoRequestResult.getResultData();
                        // Each fetched account is stamped with the employee id before saving, so a
                        // later local read by that id finds it. A failed request leaves the table
                        // untouched, while a result with no accounts still clears it.
                        if (null != result) {
                            List<Accounts> datas = result.getAccounts();
                            // 清除数据库
                            selectEmailDao.delete(employeeId);
                            // 重新加载数据
                            if (null != datas && datas.size() > 0) {
                                for (Accounts account : datas) {
                                    account.setUserId(employeeId.longValue());
                                    selectEmailDao.saveData(account);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.error(e.getStackTrace().toString());
                }

                // A failure while writing the table is only logged; the server result is still
                // returned and shown.
                return result;
            }

            @Override
            protected void onPostExecute(AccountsInfo result) {
                super.onPostExecute(result);

                // Any non-null result replaces the shown list, even with an empty one, after
                // setting the empty view; a null result shows the error view, whose tap retries.
                if (null != result) {
                    mailList.onRefreshComplete(true);
                    mailList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    mailList.showEmpty(null);
                    accounts.clear();
                    if (null != result.getAccounts()) {
                        accounts.addAll(result.getAccounts());
                    }
                    showData(accounts);
                } else {
                    mailList.onRefreshComplete();
                    mailList.showError(null);
                }
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();

                if (accountsInfoRequestResult != null) {
                    accountsInfoRequestResult.cancle();
                    accountsInfoRequestResult = null;
                }
                // Clears the field only when it still refers to this task, so cancelling an older
                // task never drops a newer one.
                if (remoteDataTask == this) {
                    remoteDataTask = null;
                }
            }
        };
        remoteDataTask.execute();

    }

    /**
     * Both arguments null means no selection and leaves with no result; otherwise both extras are
     * set, either of them possibly null.
     */
    public void goBackward(Long selectedAddressId, String selectedAdress) {
        if (selectedAddressId == null && selectedAdress == null) {
            super.onBackPressed();
        } else {
            Intent intent = new Intent();
            intent.putExtra("selectedAddressId", selectedAddressId);
            intent.putExtra("selectedAdress", selectedAdress);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.mail_send_select_email;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Accounts selectedAccount = (Accounts) parent.getAdapter().getItem(position);
        goBackward(selectedAccount.getId(), selectedAccount.getEmailAccount());
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // A refresh goes straight to the server and skips the stored accounts.
        loadData(false);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A load that onStop cancelled before any account was shown starts again; a server load
        // it cancelled later (a pull refresh or a retry) is made again.
        if (null == adapter) {
            loadLocalData();
        } else if (reloadOnRestart) {
            loadData(false);
        }
        reloadOnRestart = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (null != remoteDataTask) {
            // Status is read before cancelling: a task still pending or running sets the flag, and
            // one that already finished clears it.
            reloadOnRestart = remoteDataTask.getStatus() != AsyncTask.Status.FINISHED;
            remoteDataTask.cancel(true);
        }

        // A cancelled local read does not set reloadOnRestart; onRestart relies on the adapter
        // still being unset instead.
        if (null != localDataTask) {
            localDataTask.cancel(true);
        }
    }
}
