/*
 * Lists approval form templates in a pull-to-refresh grid and starts creating an approval from a
 * tapped template. loadData fetches the templates over Rx, retrying once on a socket timeout,
 * removes two fixed template ids and copies the rest into items; onCompleted then binds items to
 * the adapter. Pull-to-refresh and the error view's retry both call loadData again. A tap opens
 * the create screen only for a user with the Approve query privilege. Subscriptions are collected
 * in a CompositeSubscription created in onActivityCreated and cancelled in onDestroy.
 */
package com.elvania.crm.fragment.approval;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.elvania.crm.activity.approval.ApprovalCreateActivity;
import com.elvania.crm.adapter.approval.ApprovalFormTypeAdapter;
import com.elvania.crm.data.model.form.FormTemplate;
import com.elvania.crm.retrofit2.apiwrapper.ApprovalApiWrapper;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshGridView;
import com.elvania.saas.crm.R;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Subscriber;
import rx.Subscription;
import rx.functions.Func2;
import rx.subscriptions.CompositeSubscription;

public class ApprovalFormFragment extends Fragment implements PullToRefreshBase.OnRefreshListener<GridView>, AdapterView.OnItemClickListener {
    private final Logger                logger  = LoggerFactory.getLogger(ApprovalFormFragment.class);
    private PullToRefreshGridView       gridView;
    private ApprovalFormTypeAdapter     adapter;
    /**
     * Cleared and refilled on each successful load; the adapter is given this same list object.
     */
    private List<FormTemplate>          items   = new ArrayList<FormTemplate>();
    /**
     * Defaults to true and is overwritten from the arguments in onActivityCreated.
     */
    private boolean                     isGetAllForm = true;

    protected CompositeSubscription     mCompositeSubscription;

    
    public static ApprovalFormFragment newInstance(boolean isGetAllForm) {
        ApprovalFormFragment fragment = new ApprovalFormFragment();
        Bundle data = new Bundle();
        data.putBoolean("isGetAllForm", isGetAllForm);
        fragment.setArguments(data);
        return fragment;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.common_approval_form, null);
        findView(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must be created before loadData below, which adds its subscription to it.
        mCompositeSubscription = new CompositeSubscription();
        Bundle data = getArguments();
        if (data != null) {
            isGetAllForm = data.getBoolean("isGetAllForm", true);
        }
        loadData();
    }

    private void findView(View view) {
        gridView = (PullToRefreshGridView) view.findViewById(R.id.gv_form_type);
        gridView.setDefaultEmptyView();
        gridView.setOnRefreshListener(this);
        gridView.setOnItemClickListener(this);
        gridView.getEmptyView().setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {

            @Override
            public void onErrorViewClick(BaseEmptyView view) {
                loadData();
            }
        });
    }
    
    private void loadData()
    {
        Subscription subscription = ApprovalApiWrapper.getInstance().getFormTemplates(null, null)
                .retry(new Func2<Integer, Throwable, Boolean>() {

                    @Override
                    public Boolean call(Integer integer, Throwable throwable) {
                        if (throwable instanceof SocketTimeoutException && integer < 2)
                        {
                            return true;
                        }else {
                            return false;
                        }
                    }
                }).subscribe(new Subscriber<List<FormTemplate>>() {

            @Override
            public void onStart() {
                super.onStart();
                gridView.showLoading(null);
            }

            @Override
            public void onCompleted() {
                // The data is bound only here, after onNext has filled items; pull-to-refresh is
                // set back to pull from the start.
                gridView.onRefreshComplete(true);
                gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                gridView.showEmpty(null);
                setData();
            }

            @Override
            public void onError(Throwable e) {
                // The error view replaces the grid, and its retry calls loadData again.
                gridView.onRefreshComplete();
                gridView.showError(null);
            }

            @Override
            public void onNext(List<FormTemplate> listHttpResult) {
                // Filtering edits the received list in place before the copy, so the hidden
                // templates never reach items. A list that is empty after filtering clears items
                // and shows a no-data toast.
                handleActivityAndContractHidden(listHttpResult);
                items.clear();
                if (listHttpResult != null && listHttpResult.size() > 0) {
                    items.addAll(listHttpResult);
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.common_no_data_tips), Toast.LENGTH_SHORT).show();
                }
            }
        });
        mCompositeSubscription.add(subscription);
    }
    
    // Drops the templates with ids 100000 and 100001 from the list
    private void handleActivityAndContractHidden(List<FormTemplate> listHttpResult) {
        for (int i = 0; i < listHttpResult.size(); i++) {
            if (i >= 0 && (("100000").equals("" + listHttpResult.get(i).getId())||("100001").equals("" + listHttpResult.get(i).getId() ))) {
                listHttpResult.remove(i);
                // Stepping back after a removal keeps the element that shifted into index i from
                // being skipped; for ids [100000, 100001, 7], both are removed and [7] remains.
                i--;
            }
        }
    }
    
    private void setData() {
        // The adapter is created on the first load and given the new items on each later load.
        if (adapter == null) {
            adapter = new ApprovalFormTypeAdapter(items);
            gridView.setAdapter(adapter);
        } else {
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Without the Approve query privilege for the current user, a tap only shows a toast.
        // Otherwise the tapped template is sent to the create screen in new, non-edit mode.
        if (DataUtils.isPrivileged("Approve", "query", DataUtils.getUserId())) {
            FormTemplate formTemplate = adapter.getItem(position);
            Intent i = new Intent(getActivity(), ApprovalCreateActivity.class);
            i.putExtra("approval_temple", formTemplate);
            i.putExtra("is_edit", false);
            i.putExtra("flowName", formTemplate.getName());
            startActivity(i);
        } else {
            Utils.showToast(R.string.common_no_privilege);
        }
        
    }

    @Override
    public void onRefresh(PullToRefreshBase<GridView> refreshView) {
        loadData();
    }

    @Override
    public void onDestroy() {
        if (mCompositeSubscription != null && !mCompositeSubscription.isUnsubscribed()) {
            mCompositeSubscription.unsubscribe();
        }
        super.onDestroy();
    }
}
