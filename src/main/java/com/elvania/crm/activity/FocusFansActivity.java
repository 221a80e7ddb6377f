/*
 * Shows one of two user lists for the user named in the intent, in a pull-to-refresh list, and the
 * boolean "isFocus" extra picks both the title and the request action. onCreate reads userId,
 * isFocus and userName from the intent, sets the top bar and runs the first loadData. Later loads
 * come from pull-to-refresh or from a tap on the error view. loadData sends one request through
 * HttpRequestProxy, and each of its callbacks ends the refresh state, then either passes the list
 * to showData or shows the error view.
 */
package com.elvania.crm.activity;

import android.os.Bundle;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.adapter.FocusFansAdapter;
import com.elvania.crm.data.model.FocusFans;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

/***
 * 关注、粉丝
 * 
 */
public class FocusFansActivity extends CommonActivity implements PullToRefreshBase.OnRefreshListener {
    private PullToRefreshListView listView;
    private Long userId;
    private String userName;
    private boolean isFocus;

    private FocusFansAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the extra is absent userId is 0, and loadData then sends the string "0" as the
        // userId parameter.
        userId = getIntent().getLongExtra("userId", 0L);
        isFocus = getIntent().getBooleanExtra("isFocus", false);
        userName = getIntent().getStringExtra("userName");
        if (isFocus) {
            getTopbarTitle().setText("关注");
        } else {
            getTopbarTitle().setText("粉丝");
        }

        // The left top-bar item shows the user's name beside the back icon, and tapping it
        // finishes the activity through onTvLeftClick.
        setTvLeft(userName, R.mipmap.common_back);

        loadData();
    }

    @Override
    protected void findView() {
        super.findView();
        listView = (PullToRefreshListView) findViewById(R.id.listView);
        // setListener later attaches its retry listener to the empty view installed here, reached
        // through getEmptyView().
        listView.setDefaultEmptyView();
    }

    @Override
    protected void setListener() {
        super.setListener();
        listView.setOnRefreshListener(this);
        // A tap on the error view repeats the same request with the same userId and action.
        listView.getEmptyView().setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {
            @Override
            public void onErrorViewClick(BaseEmptyView emptyView) {
                loadData();
            }
        });
    }

    @Override
    protected void onTvLeftClick() {
        finish();
    }

    private void loadData() {
        // Every load, including a pull-to-refresh reload, first switches the list to its loading
        // state.
        listView.showLoading(null);

        // The anonymous TypeToken subclass keeps the full generic type Result<List<FocusFans>>
        // past erasure, so the proxy can parse the response into that shape.
        Type type = new TypeToken<Result<List<FocusFans>>>() {
        }.getType();
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("userId", String.valueOf(userId));

        // The non-focus action is the default and isFocus only overrides it; for example,
        // isFocus=false keeps findAttentionMeUsers, which matches the "粉丝" title set in onCreate.
        int actionId = R.string.action_feed_findAttentionMeUsers;
        if (isFocus) {
            actionId = R.string.action_feed_findMyAttentionUsers;
        }

        HttpRequestProxy.getInstance().request(type, actionId, paramsMap, new SubRequestCallback<List<FocusFans>>() {
            @Override
            public void success(List<FocusFans> focusFanseList) {
                // Every callback ends the refresh first, so the pull header stops spinning on both
                // success and failure.
                listView.onRefreshComplete();
                showData(focusFanseList);
                listView.showEmpty(null);
            }

            @Override
            public void responseError(int resultCode, String errorMessage) {
                listView.onRefreshComplete();
                listView.showError(null);
            }

            @Override
            public void serverFailure(RetrofitError error) {
                listView.onRefreshComplete();
                listView.showError(null);
            }

        }, Boolean.valueOf(true));
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.focus_fans;
    }

    /**
     * The first successful load creates the adapter and attaches it. Later loads replace its items
     * and notify, so the list keeps the same adapter instance.
     */
    private void showData(List<FocusFans> focusFanseList) {
        if (adapter == null) {
            adapter = new FocusFansAdapter(this, focusFanseList);
            listView.setAdapter(adapter);
        } else {
            adapter.setItems(focusFanseList);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        loadData();
    }
}
