/*
 * Lets the user pick related contacts for an approval by first fetching contact filter definitions
 * and then handing them to an ApprovalContactFragment, which renders the list. onCreate reads the
 * launching intent, sets the top-bar title and starts loadDate. loadDate moves the empty view
 * through loading, then content or error, and a tap on the error view runs it again. A RESULT_OK
 * coming back from any activity started here is passed unchanged to this activity's caller, which
 * then closes. The FilterUtil instance is created lazily, reused across retries and cancelled on
 * destroy.
 */
package com.elvania.crm.activity.approval;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.approval.CombboxValue;
import com.elvania.crm.data.model.customer.FilterItem;
import com.elvania.crm.data.model.task.Tag;
import com.elvania.crm.fragment.approval.ApprovalContactFragment;
import com.elvania.crm.util.filter.FilterUtil;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.empty.BasicEmptyView;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 审批 - 相关联系人 -- 列表
 */
public class ApprovalContactListActivity extends CommonActivity {
    private BasicEmptyView emptyView;// 加载中、出错时显示的view

    private ApprovalContactFragment fragment;

    private FilterUtil filterUtil;

    private boolean isRadio;// 是否是单选标识

    private View commonLayout; // 顶部栏布局

    private String title;

    private List<CombboxValue> items;
    private Common.Module module;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        Intent intent = getIntent();
        // All extras are optional; without an intent the fields keep their defaults (false or
        // null), so no title is set and the search icon is not shown.
        if (null != intent) {
            this.isRadio = intent.getBooleanExtra("isRadio", false);
            title = intent.getStringExtra("label");
            items = (ArrayList<CombboxValue>) intent.getSerializableExtra("data");
            module = (Common.Module) intent.getSerializableExtra("module");
        }
        if (!TextUtils.isEmpty(title)) {
            getTopbarTitle().setText(title);
            setTvRightNextDraw(R.mipmap.common_search);
        }
        loadDate();
    }

    @Override
    protected void findView() {
        super.findView();
        emptyView = (BasicEmptyView) findViewById(R.id.emptyview);
        commonLayout = findViewById(R.id.common_top_bar_layout);

        this.emptyView.setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {
            @Override
            public void onErrorViewClick(BaseEmptyView view) {
                loadDate();
            }
        });
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.approval_contact_list_activity;
    }

    /**
     * Runs from onCreate and from the error view; it uses emptyView, so findView must already have
     * assigned it.
     */
    private void loadDate() {
        this.emptyView.showLoading();
        // Reused across retries, so the error-view retry does not build a second loader.
        if (this.filterUtil == null) {
            this.filterUtil = new FilterUtil();
        }
        this.filterUtil.loadFilterData(this, R.string.action_contact_createSearchView, null,
                new FilterUtil.FilterResult() {
                    @Override
                    public void success(List<FilterItem> filterItems, List<Tag> tags) {
                        // On success the activity's own top bar is hidden and the fragment takes
                        // over the screen below it.
                        commonLayout.setVisibility(View.GONE);
                        emptyView.showContent();
                        init(filterItems);
                    }

                    @Override
                    public void fail() {
                        emptyView.showError();
                    }
                }, false);
    }

    private void init(List<FilterItem> filterItems) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // A new fragment is built on every successful load, and replace discards any earlier one
        // held in frame_layout.
        fragment = new ApprovalContactFragment();
        Bundle bundle = new Bundle();
        bundle.putString("label", title);
        // The cast requires FilterUtil to deliver an ArrayList; any other List type would throw
        // ClassCastException here.
        bundle.putSerializable("data", (ArrayList<FilterItem>) filterItems);
        fragment.setArguments(bundle);
        transaction.replace(R.id.frame_layout, fragment);
        // commitAllowingStateLoss lets the transaction go through even when the network callback
        // arrives after the activity state was saved, where commit would throw.
        transaction.commitAllowingStateLoss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code is accepted; a cancelled child result is ignored and this screen stays
        // open.
        if (resultCode == RESULT_OK) {
            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the pending filter request keeps success or fail from touching views after
        // the activity is gone.
        if (filterUtil != null) {
            filterUtil.cancelHttp();
            filterUtil = null;
        }
    }
}
