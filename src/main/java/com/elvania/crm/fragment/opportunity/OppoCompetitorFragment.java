/*
 * Lists the competitors linked to one opportunity in a pull-to-refresh list and lets the user add,
 * view and delete them. loadData fetches the list for the opportunity id and owner id and hands
 * the rows to showData. Pulling down, returning from the selection screen and a successful delete
 * each call loadData again. Row clicks open a detail screen and delete clicks ask for
 * confirmation, each after a privilege check for employeeId. Each kind of request keeps its
 * pending handle, which is cancelled before a new one is sent and again in onDestroy.
 */
package com.elvania.crm.fragment.opportunity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.elvania.crm.activity.opportunity.OppoCompetitorDetailActivity;
import com.elvania.crm.activity.opportunity.OppoSelectCompetitorActivity;
import com.elvania.crm.adapter.opportunity.OppoCompetitorAdapter;
import com.elvania.crm.data.constant.RequestCode;
import com.elvania.crm.data.model.customer.saas.CustomerBase;
import com.elvania.crm.data.model.opportunity.OppoCompetitorList;
import com.elvania.crm.fragment.CommonFragment;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.crm.widget.swipeLayout.SwipeLayoutAdapter;
import com.elvania.saas.crm.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

public class OppoCompetitorFragment extends CommonFragment implements PullToRefreshBase.OnRefreshListener2, SwipeLayoutAdapter.ItemClickListener<Map<String, String>>, View.OnClickListener {
    private PullToRefreshListView relatedinfoList;
    /**
     * Opportunity id from the arguments, or -1 when absent; sent as the list request's id and as
     * the delete request's oppoId.
     */
    private long itemid;
    private OppoCompetitorAdapter adapter;
    private RequestResult<OppoCompetitorList> oppoCompetitorListRequestResult;
    private RequestResult<Object> delCompetitorRequestResult;
    /**
     * Last successful list response; onItemClick passes its items, along with the tapped row, to
     * the detail screen.
     */
    private OppoCompetitorList oppoCompetitorList;

    /**
     * create
     *
     * @param opportunityId
     * @param employeeId
     * @return
     */
    public static Fragment newInstance(long opportunityId, Long employeeId) {
        // The opportunity id is stored under itemid and read back in onActivityCreated; employeeId
        // is stored in the arguments as well.
        Fragment fragment = new OppoCompetitorFragment();
        Bundle args = new Bundle();
        args.putLong("itemid", opportunityId);
        args.putLong("employeeId", employeeId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        getTopbarTitle().setText(R.string.menu_competitors);
        setTvRightNextDraw(R.mipmap.common_add);
        // Falls back to -1 when no itemid argument exists; the first load runs straight after.
        itemid = getArguments().getLong("itemid", -1);
        loadData();
    }

    private void loadData() {
        // Cancels and forgets any earlier list request, so only the newest response updates the
        // adapter.
        if (oppoCompetitorListRequestResult != null) {
            oppoCompetitorListRequestResult.cancle();
            oppoCompetitorListRequestResult = null;
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("id", String.valueOf(itemid));
        params.put("CONSTANT_OWNERID", String.valueOf(employeeId));

        oppoCompetitorListRequestResult = HttpRequestProxy.getInstance().request(OppoCompetitorList.class, R.string.action_oppo_loadCompetitors, params,
            new SubRequestCallback<OppoCompetitorList>() {
                @Override
                public void success(OppoCompetitorList oppoCompetitorList) {
                    // The fragment and the adapter are updated only when both the response and its
                    // competitors list are non-null.
                    if (oppoCompetitorList != null && oppoCompetitorList.getCompetitors() != null) {
                        OppoCompetitorFragment.this.oppoCompetitorList = oppoCompetitorList;
                        showData(oppoCompetitorList.getCompetitors());
                        relatedinfoList.onRefreshComplete(true);
                        relatedinfoList.showEmpty(null);
                    }
                }

                @Override
                public void responseError(int resultCode, String errorMessage) {
                    // On either failure the refresh indicator stops and the error view is shown;
                    // the adapter keeps its previous rows.
                    relatedinfoList.onRefreshComplete();
                    relatedinfoList.showError(null);
                }

                @Override
                public void serverFailure(RetrofitError error) {
                    relatedinfoList.onRefreshComplete();
                    relatedinfoList.showError(null);
                }
            }, true);
    }

    private void showData(List<Map<String, String>> oppoCompetitors) {
        // The adapter is built once, with this fragment as both its item listener and its click
        // listener; later loads only swap its items and notify the list.
        if (adapter == null) {
            adapter = new OppoCompetitorAdapter(getActivity(), this, oppoCompetitors, this, itemid);
            relatedinfoList.setAdapter(adapter);
        } else {
            adapter.setItems(oppoCompetitors);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void findView(View contentView) {
        super.findView(contentView);
        relatedinfoList = (PullToRefreshListView) contentView.findViewById(R.id.relatedinfo_list);
        relatedinfoList.setOnRefreshListener(this);
        relatedinfoList.setDefaultEmptyView();
        // Only pull-from-start is enabled, which is why onPullUpToRefresh has nothing to do.
        relatedinfoList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        contentView.findViewById(R.id.common_top_bar).setVisibility(View.VISIBLE);
    }

    @Override
    protected void setListener() {
        super.setListener();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any return from the selection screen reloads the list whatever resultCode says, so a
        // cancelled selection still refreshes it.
        switch (requestCode) {
            case RequestCode.OPPO_SELECT_COMPETITOR:
                loadData();
                break;
        }
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.oppo_competitor_list_layout;
    }

    @Override
    protected void onTvLeftClick() {
        // 关闭竞争对手列表
        getActivity().finish();
    }

    @Override
    protected void onTvRightNextClick() {
        Intent intent = new Intent(getActivity(), OppoSelectCompetitorActivity.class);
        // The selection screen gets the opportunity id under the key id; its result comes back
        // through onActivityResult.
        intent.putExtra("id", itemid);
        startActivityForResult(intent, RequestCode.OPPO_SELECT_COMPETITOR);
    }

    @Override
    public void onClick(final View v) {
        // Delete clicks are refused with a toast unless the employee holds the Competitor delete
        // privilege; this check runs before the tag is read.
        if (!DataUtils.isPrivileged("Competitor", "delete", employeeId)) {
            Utils.showToast("没有删除权限");
            return;
        }

        // The clicked view's tag carries the row map; a null or empty map is ignored.
        final Map<String, String> delCompetitor = (Map<String, String>) v.getTag();
        if (delCompetitor != null && delCompetitor.size() > 0) {
            // The row's id string is parsed as the competitor id; a negative id stops here, before
            // any dialog appears.
            final Long competitorId = Long.valueOf(delCompetitor.get("id"));
            if (competitorId < 0) {
                return;
            }

            final ConfirmDialog confirmDialog = new ConfirmDialog(getActivity());
            confirmDialog.setMessageText(getString(R.string.oppo_competitor_delete_msg));
            confirmDialog.setShowConfirm(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The confirm dialog closes before the request starts; deleteCompetitor then
                    // shows its own progress dialog.
                    confirmDialog.dismiss();
                    deleteCompetitor(itemid, competitorId);
                }
            });
            confirmDialog.show();
        }
    }

    @Override
    public void onItemClick(View contentView, Map<String, String> data, int position) {
        // Viewing details needs the Competitor detail privilege.
        if (!DataUtils.isPrivileged("Competitor", "detail", employeeId)) {
            Utils.showToast("没有查看详情的权限");
            return;
        }

        // When the listener supplies no row data, it is taken from the adapter by position, and a
        // position outside 0 to getCount() - 1 does nothing; with 3 rows, positions 0 to 2 are
        // accepted and 3 is rejected.
        if (data == null) {
            if (position < 0 || position > adapter.getCount() - 1) {
                return;
            }
            data = adapter.getItem(position);
        }
        Intent intent = new Intent(getActivity(), OppoCompetitorDetailActivity.class);
        // The detail screen receives a CustomerBase holding the tapped row as its entity and the
        // items of the last loaded list.
        CustomerBase customerBase = new CustomerBase();
        customerBase.setEntity(data);
        customerBase.setItems(oppoCompetitorList.getItems());
        intent.putExtra("competiterData", customerBase);
        startActivity(intent);
    }

    @Override
    public void onItemLongClick(View contentView, Map<String, String> data, int position) {
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        loadData();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
    }

    private void deleteCompetitor(long oppoId, Long competitorId) {
        // Cancels a still-pending delete so that only the latest delete's callback runs.
        if (delCompetitorRequestResult != null) {
            delCompetitorRequestResult.cancle();
            delCompetitorRequestResult = null;
        }
        Utils.showDialog(getActivity(), true);
        Map<String, String> deleParams = new HashMap<String, String>();
        deleParams.put("oppoId", String.valueOf(oppoId));
        deleParams.put("competitorId", String.valueOf(competitorId));
        deleParams.put("CONSTANT_OWNERID", String.valueOf(employeeId));
        delCompetitorRequestResult = HttpRequestProxy.getInstance().request(Object.class, R.string.action_oppo_deleteCompetitors, deleParams,
            new SubRequestCallback<Object>() {

                @Override
                public void success(Object result) {
                    // After a successful delete the list is fetched again instead of the row being
                    // removed locally.
                    Utils.dismissDialog();
                    Utils.showToast(R.string.oppo_competitor_delete_ok);
                    loadData();
                }

                @Override
                public void responseError(int resultCode, String errorMessage) {
                    // A failure leaves the list as it is and only reports that the delete failed.
                    Utils.dismissDialog();
                    Utils.showToast(R.string.oppo_competitor_delete_fail);
                }

                @Override
                public void serverFailure(RetrofitError error) {
                    Utils.dismissDialog();
                    Utils.showToast(R.string.oppo_competitor_delete_fail);
                }
            }, true);
    }

    /** {@inheritDoc} */
    @Override
    public void onDestroy() {
        // Both pending requests are cancelled and cleared before super.onDestroy runs.
        if (oppoCompetitorListRequestResult != null) {
            oppoCompetitorListRequestResult.cancle();
            oppoCompetitorListRequestResult = null;
        }
        if (delCompetitorRequestResult != null) {
            delCompetitorRequestResult.cancle();
            delCompetitorRequestResult = null;
        }
        super.onDestroy();
    }
}
