/*
 * Drives a searchable, pageable list of opportunities from which one is picked for an approval
 * form. doSearch or a pull gesture calls loadData, which either re-shows the opportunities already
 * held or asks the server for a page filtered by name and owner. Replies are kept in oppoList and
 * reach the screen through showData, which builds the adapter on its first call and only swaps its
 * rows after that. Tapping a row turns the opportunity into a one-item CombboxValue list, returns
 * it as the "data" extra with RESULT_OK and finishes the host, so the Context given must be an
 * Activity.
 */
package com.elvania.crm.util.approval;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.adapter.approval.ApprovalOppoListAdapter;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.approval.CombboxValue;
import com.elvania.crm.data.model.opportunity.OppoInfo;
import com.elvania.crm.data.model.opportunity.OppoPreInfo;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.ListUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.search.BaseSearchUtil;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.crm.widget.swipeLayout.SwipeLayoutAdapter;
import com.elvania.saas.crm.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;

/**
 * Serves both as the search helper for the pull-to-refresh list and as the adapter's row click
 * listener, which is why showData passes this to the adapter.
 */
public class ApprovalSearchOppo extends BaseSearchUtil implements SwipeLayoutAdapter.ItemClickListener<OppoInfo>{
	private final int REQUEST_CODE_DETIALS = 0;
	
    private Context mContext;
    private ApprovalOppoListAdapter adapter;
    /**
     * loadData cancels this handle before starting a new request, so at most one list request is
     * held at a time.
     */
    private RequestResult<OppoPreInfo> listContactsRequestResult;
    private PullToRefreshListView xlvContacts;
    /**
     * Results for the current search: replaced on a fresh load, appended to on load more without
     * repeating ids, and null until the first reply that carries items.
     */
    private List<OppoInfo> oppoList;
    /**
     * Page number last reported by the server; load more asks for this plus one.
     */
    private int mCurrentPage;
    private String keyString;
    private Long employeeId;
    private Logger logger;

    public ApprovalSearchOppo(Context mContext, PullToRefreshListView xlvContacts, Long employeeId) {
        this.mContext = mContext;
        this.xlvContacts = xlvContacts;
        this.employeeId = employeeId;
        // The logger is named after the host Context's class, not this class.
        logger = LoggerFactory.getLogger(mContext.getClass());
    }

    @Override
    public void onPullUpToRefresh() {
        super.onPullUpToRefresh();
        // Pull up fetches the next page and appends it; pull down below restarts at page 1 and
        // replaces the rows.
        loadData(false);
    }

    @Override
    public void onPullDownToRefresh() {
        super.onPullDownToRefresh();
        loadData(true);
    }

    @Override
    public void doSearch(String keyString) {
        this.keyString = keyString;

        // Clears the visible rows first, so old results don't linger while the new search loads or
        // while an empty term re-shows oppoList.
        if (adapter != null) {
            adapter.setItems(null);
        }
        loadData(true);
    }

    @Override
    public void onItemClick(int position) {
        super.onItemClick(position);
        if (null != oppoList && null != xlvContacts) {
            // List positions count the list view's header views, so they are shifted back to list
            // indices; with one header, a tap at position 3 selects oppoList.get(2).
            position -= xlvContacts.getRefreshableView().getHeaderViewsCount();
            if (position >= 0 && position < oppoList.size()) {
            	OppoInfo oppoInfo = oppoList.get(position);
                if (oppoInfo != null) {
                	ArrayList<CombboxValue> selectedItems = new ArrayList<CombboxValue>();
                	CombboxValue item = new CombboxValue();
                	item.setId(oppoInfo.getId());
                	item.setLabel(oppoInfo.getName());
                	selectedItems.add(item);
                	// The Intent that started the Activity is reused as the result, so its
                	// original extras go back along with the selection.
                	Intent intent = ((Activity)mContext).getIntent();
                	intent.putExtra("data", selectedItems);
                	((Activity)mContext).setResult(Activity.RESULT_OK, intent);
                	((Activity)mContext).finish();
                }
            }
        }
    }


    public void loadData(final boolean isFresh) {
    	// An empty term sends no request and only re-shows whatever oppoList holds from earlier
    	// loads.
    	boolean hasSearch = StringUtils.hasLength(keyString);
    	if(!hasSearch){
    		showData(oppoList);
    	}else{
	        if (listContactsRequestResult != null) {
	            listContactsRequestResult.cancle();
	            listContactsRequestResult = null;
	        }
	
	        xlvContacts.showLoading(null);
	        Map<String, String> paramsMap = new HashMap<String, String>();
	        // The employee id is sent twice, as employeeId and as CONSTANT_OWNERID.
	        paramsMap.put("employeeId", String.valueOf(employeeId));
	        paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));
	        // A fresh load always asks for page 1, while load more asks for the next page, e.g.
	        // page 3 once mCurrentPage is 2.
	        if (isFresh) {
	            paramsMap.put("curpage", String.valueOf(1));
	        } else {
	            paramsMap.put("curpage", String.valueOf(mCurrentPage + 1));
	        }
	        paramsMap.put("name", keyString);
	        // Base-class filters are sent only when non-empty; results are always ordered newest
	        // created first.
	        if(StringUtils.hasLength(filters)){
	        	paramsMap.put("filters", filters);
	        }
	    	paramsMap.put("orderBy", "createdDate");
	    	paramsMap.put("desc", "1");
	        Type returnType = new TypeToken<Result<OppoPreInfo>>(){}.getType();
	        listContactsRequestResult = HttpRequestProxy.getInstance().request(returnType, R.string.action_oppo_list, paramsMap, new SubRequestCallback<OppoPreInfo>() {
	
	            @Override
	            public void success(OppoPreInfo result) {
	
	                // The refresh indicator stops before the reply is examined; a null reply or
	                // one with null items leaves the rows and page count unchanged.
	                xlvContacts.onRefreshComplete(true);
	                if (null != result) {
	                    if (result.getItems() != null) {
	                        mCurrentPage = result.getCurrentPage();
	                        // Load more stays available only while the server's total page count
	                        // is above the current page.
	                        ListUtil.setListCanLoadMore(xlvContacts, result.getTotalPages(), mCurrentPage);
	                        xlvContacts.showEmpty(null);
	                        if (isFresh) {
	                            // A fresh page replaces the held list outright.
	                            oppoList = result.getItems();
	                            showData(oppoList);
	                            if (null == oppoList) {
	                                Utils.showToast(R.string.common_no_data_tips);
	                            }
	                        } else {
	                            List<OppoInfo> oppoInfosListMore = result.getItems();
	                            if (oppoInfosListMore != null && oppoInfosListMore.size() > 0) {
	                                if (null == oppoList) {
	                                	oppoList = new ArrayList<OppoInfo>();
	                                }
	
	                                // Ids already held are collected so opportunities already
	                                // present are not added twice; Long ids are compared by
	                                // equals.
	                                ArrayList<Long> tempKey = new ArrayList<Long>();
	                                for (OppoInfo contact : oppoList) {
	                                    tempKey.add(contact.getId());
	                                }
	                                for (OppoInfo contact : oppoInfosListMore) {
	                                    if (!tempKey.contains(contact.getId())) {
	                                    	oppoList.add(contact);
	                                    }
	                                }
	                                showData(oppoList);
	                            } else {
	                                // An empty next page only tells the user there is no more
	                                // data; the rows stay as they are.
	                                Utils.showToast(R.string.common_no_more_data);
	                            }
	                        }
	                    }
	                }
	
	            }
	
	            @Override
	            public void responseError(int errorCode, String msg) {
	                // Both failure callbacks stop the indicator, show the error state and leave
	                // the current rows in place.
	                xlvContacts.onRefreshComplete();
	                xlvContacts.showError(null);
	                Utils.showToast(R.string.common_load_fail);
	
	            }
	
	            @Override
	            public void serverFailure(RetrofitError arg1) {
	                xlvContacts.onRefreshComplete();
	                xlvContacts.showError(null);
	                Utils.showToast(R.string.common_load_fail);
	            }
	        }, true);
    	}
    }

    private void showData(List<OppoInfo> contacts) {
        if (adapter == null) {
            // Built lazily on the first call and attached to the list; later calls only pass the
            // current term and the new rows.
            adapter = new ApprovalOppoListAdapter(mContext, contacts, this, employeeId, null);
            adapter.setSearch(keyString);
            xlvContacts.setAdapter(adapter);
        } else {
            adapter.setSearch(keyString);
            adapter.setItems(contacts);
        }
    }

    @Override
    public void doRemove(Bundle bundle) {
        super.doRemove(bundle);
        // Expects the removed OppoInfo under the "data" key.
        OppoInfo oppoInfo = (OppoInfo) bundle.getSerializable("data");
        if(null != adapter){
            adapter.romoveItem(oppoInfo);
        }
    }
    
    public void doRemove(OppoInfo oppoInfo) {
        if(null != adapter){
            adapter.romoveItem(oppoInfo);
        }
    }

    @Override
    public void doUpdate(Bundle bundle) {
        super.doUpdate(bundle);
        // Does nothing when the bundle or its "data" entry is missing.
        if (bundle != null && bundle.getSerializable("data") != null) {
            OppoInfo oppoInfo = (OppoInfo) bundle.getSerializable("data");
            if(null != adapter){
                adapter.updateItem(oppoInfo);
            }
        }
    }

	@Override
	public void onItemClick(View contentView, OppoInfo data, int position) {
    	// Gives the same result as the position-based onItemClick, but the adapter supplies the
    	// OppoInfo directly, so no header offset or bounds check is needed.
    	ArrayList<CombboxValue> selectedItems = new ArrayList<CombboxValue>();
    	CombboxValue item = new CombboxValue();
    	item.setId(data.getId());
    	item.setLabel(data.getName());
    	selectedItems.add(item);
    	Intent intent = ((Activity)mContext).getIntent();
    	intent.putExtra("data", selectedItems);
    	((Activity)mContext).setResult(Activity.RESULT_OK, intent);
    	((Activity)mContext).finish();
	}

	/**
	 * Long presses are ignored.
	 */
	@Override
	public void onItemLongClick(View contentView, OppoInfo data, int position) {
	}
	
}
