/*
 * Loads the open log of one email, whose id comes from the launching intent's emailId extra, and
 * shows its entries in a pull-to-refresh list. Every load goes through loadData, which cancels any
 * request it still holds, shows the loading view and sends emailId to the server. Its callback
 * then fills the adapter, shows a toast when there are no entries, or shows the error view. The
 * first load, a pull refresh, a tap on the error view and a restart all call loadData the same
 * way. The loading flag and the held request link onStop and onRestart: a stop cancels the
 * request, and a restart repeats the load if the flag is still set.
 */
package com.elvania.crm.activity.mail;

import android.os.Bundle;
import android.widget.ListView;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.adapter.mail.MailLogsAdapter;
import com.elvania.crm.data.model.mail.MailLog;
import com.elvania.crm.data.model.mail.MailLogInfo;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

public class MailLogsActivity extends CommonActivity implements PullToRefreshBase.OnRefreshListener<ListView> {
    private String emailId;
    private PullToRefreshListView xListView;
    private MailLogsAdapter adapter;
    private RequestResult<MailLogInfo> mailLogInfoRequestResult;
    /**
     * True from the moment loadData sends a request until one of its callbacks runs; onRestart
     * reads it to tell whether a load was cut off by onStop.
     */
    private boolean loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTvLeft(0, R.mipmap.common_back);
        getTopbarTitle().setText(R.string.mail_log);

        // loadData uses xListView, so findView must already have set it when this runs; a missing
        // extra leaves emailId null, and that null is put into the request parameters as is.
        emailId = getIntent().getStringExtra("emailId");
        loadData(emailId);
    }

    @Override
    protected void findView() {
        super.findView();

        xListView = (PullToRefreshListView) findViewById(R.id.logs_list);
        xListView.setDefaultEmptyView();
        xListView.getEmptyView().setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {
            @Override
            public void onErrorViewClick(BaseEmptyView view) {
                loadData(emailId);
            }
        });
        xListView.setOnRefreshListener(this);

    }

    @Override
    protected void onTvLeftClick() {
        finish();
    }

    private void loadData(String emailId) {
        // Only the newest request is held; an earlier one still in flight is cancelled before the
        // new one replaces it.
        if (mailLogInfoRequestResult != null) {
            mailLogInfoRequestResult.cancle();
            mailLogInfoRequestResult = null;
        }
        xListView.showLoading(null);
        loading = true;

        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("emailId", emailId);
        mailLogInfoRequestResult = HttpRequestProxy.getInstance().request(MailLogInfo.class,
                R.string.act_view_email_opened_log, paramsMap, new SubRequestCallback<MailLogInfo>() {
                    @Override
                    public void success(MailLogInfo mailLogInfo) {
                        loading = false;

                        xListView.onRefreshComplete(true);
                        xListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        xListView.showEmpty(null);

                        List<MailLog> items = mailLogInfo.getLogs();
                        // An empty or missing log list leaves an existing adapter's items
                        // unchanged and only shows a toast.
                        if (null != items && items.size() > 0) {
                            showData(items);
                        } else {
                            showToast(R.string.common_no_data_tips);
                        }
                    }

                    @Override
                    public void responseError(int errorCode, String errorInfo) {
                        loading = false;
                        xListView.onRefreshComplete();
                        xListView.showError(null);
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        loading = false;
                        xListView.onRefreshComplete();
                        xListView.showError(null);
                    }
                }, true);
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.mail_logs;
    }

    /**
     * The adapter is built on the first non-empty result; later results replace its items and
     * refresh the list in place.
     */
    private void showData(List<MailLog> logs) {
        if (adapter == null) {
            adapter = new MailLogsAdapter(MailLogsActivity.this, logs);
            xListView.setAdapter(adapter);
        } else {
            adapter.setItems(logs);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        loadData(emailId);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (loading) {
            loadData(emailId);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // loading is left as it is, so a request cancelled here before any callback ran is sent
        // again by onRestart.
        if (mailLogInfoRequestResult != null) {
            mailLogInfoRequestResult.cancle();
            mailLogInfoRequestResult = null;
        }
    }

}
