/*
 * Hosts the contact list screen. It first loads the contact filter definitions; on success it
 * hides the common top bar and places a new ContactFragment built from those filters, and on
 * failure it shows an error view whose click retries the load. A broadcast receiver, registered in
 * onCreate and removed in onDestroy, reloads the fragment whenever a customer update is broadcast.
 * Activity results, back presses and employee-bundle calls are passed to the fragment once it
 * exists.
 */
package com.elvania.crm.activity.customer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.data.model.customer.FilterItem;
import com.elvania.crm.data.model.task.Tag;
import com.elvania.crm.fragment.ContactFragment;
import com.elvania.crm.listener.SelEmpSetAccessible;
import com.elvania.crm.util.filter.FilterUtil;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.empty.BasicEmptyView;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

public class ContactListActivity extends CommonActivity implements SelEmpSetAccessible {
    private ContactFragment fragment;

    private FilterUtil filterUtil;

    private BasicEmptyView emptyView;

    private View commonLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTvLeft(0, R.mipmap.common_back);
        loadDate();

        // receiver is a field initialised when the object is built, so it is already non-null
        // here.
        regiestBroadcast();
    }

    private void regiestBroadcast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("customer_update_action");
        registerReceiver(receiver, filter);
    }

    /**
     * Only the "customer_update_action" action triggers a reload, and a broadcast that arrives
     * before the fragment exists is dropped.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            logger.debug("receiver update contact data :" + intent.getAction());
            if ("customer_update_action".equals(intent.getAction())) {
                if (fragment != null) {
                    fragment.loadData(true, true);
                }
            }
        }
    };

    @Override
    protected void findView() {
        super.findView();
        emptyView = (BasicEmptyView) findViewById(R.id.emptyview);
        commonLayout = findViewById(R.id.common_top_bar_layout);
        // A retry reuses the same FilterUtil through loadDate.
        emptyView.setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {

            @Override
            public void onErrorViewClick(BaseEmptyView emptyView) {
                loadDate();
            }
        });
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.contact_list_activity;
    }

    private void loadDate() {

        // FilterUtil is created lazily once and reused across retries; onDestroy cancels its
        // request and clears it.
        if (filterUtil == null) {
            filterUtil = new FilterUtil();
        }
        filterUtil.loadFilterData(this, R.string.action_contact_createSearchView, null,
                new FilterUtil.FilterResult() {

                    @Override
                    public void success(List<FilterItem> filterItem, List<Tag> tags) {
                        commonLayout.setVisibility(View.GONE);
                        emptyView.showContent();
                        init(filterItem);
                    }

                    @Override
                    public void fail() {
                        emptyView.showError();
                    }
                }, false);

    }

    /**
     * Each call creates a new ContactFragment that replaces the previous one in frame_layout.
     * commitAllowingStateLoss lets the commit go through even when the filter callback arrives
     * after the state was saved, at the cost of the change possibly being lost on restore.
     */
    private void init(List<FilterItem> list) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        fragment = new ContactFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", (ArrayList<FilterItem>) list);
        fragment.setArguments(bundle);
        transaction.replace(R.id.frame_layout, fragment);
        transaction.commitAllowingStateLoss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The fragment gets results first, so requests started through the activity, such as the
        // editor opened with code 30003, still reach it.
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // A back press first closes the employee list in the bottom bar when hideEmpList reports
        // that it did so; otherwise the activity goes back as usual.
        if (fragment != null && fragment.getBottomBar() != null
                && fragment.getBottomBar().hideEmpList()) {
            fragment.getBottomBar().hideEmpList();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The pending filter request is cancelled so that its callback does not touch views after
        // destruction.
        if (filterUtil != null) {
            filterUtil.cancelHttp();
            filterUtil = null;
        }

        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    @Override
    public void setEmpBundle(Bundle bundle) {
        // With no fragment yet, the bundle is dropped, and getEmpBundle returns null.
        if (fragment != null) {
            fragment.setEmpBundle(bundle);
        }
    }

    @Override
    public Bundle getEmpBundle() {
        return fragment != null ? fragment.getEmpBundle() : null;
    }

}
