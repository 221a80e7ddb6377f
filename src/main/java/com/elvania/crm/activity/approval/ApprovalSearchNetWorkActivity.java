/*
 * Runs a server-backed search whose behaviour is chosen by the "search_type" extra. initData maps
 * each supported type to a BaseSearchUtil subclass bound to the list and the employee id, sets the
 * title and registers broadcasts. getActionsLocal supplies the action names for the same type.
 * After that, text edits, pulls, item taps, retries and remove/update broadcasts are all forwarded
 * to that util. onActivityResult handles two picker results: an opportunity transfer (9014) and a
 * customer allocation (50001).
 */
package com.elvania.crm.activity.approval;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.opportunity.OppoInfo;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.OperationListener;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.ViewHelper;
import com.elvania.crm.util.approval.ApprovalSearchCustomer;
import com.elvania.crm.util.approval.ApprovalSearchCustomerContact;
import com.elvania.crm.util.approval.ApprovalSearchOppo;
import com.elvania.crm.util.approval.ApprovalTrailSearch;
import com.elvania.crm.util.approval.AprovalSearchContract;
import com.elvania.crm.util.opportunity.OppoUtil;
import com.elvania.crm.util.search.BaseSearchUtil;
import com.elvania.crm.util.search.SearchCustomer;
import com.elvania.crm.util.search.SearchOppo;
import com.elvania.crm.widget.customer.XClearEditText;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.crm.widget.swipeLayout.SwipeLayoutAdapter;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

public class ApprovalSearchNetWorkActivity extends CommonActivity implements
		View.OnClickListener, SwipeLayoutAdapter.ItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView>, AdapterView.OnItemClickListener {
	private BaseSearchUtil baseSearchUtil;
	/**
	 * Stays -1 when the caller passes no type; then no search util is created and getActionsLocal
	 * returns null.
	 */
	private int searchType=-1;
	private boolean isFromNewTrail;
	private String marketId;
	private XClearEditText xSearch;// 搜索框
	private PullToRefreshListView mList;
	private Button btnCacel;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTvLeft(0, R.mipmap.common_back);
		
		initData();
	}

	@Override
	protected int getLayoutResID() {
		
		return R.layout.approval_search_from_service;
	}

	@Override
	protected void findView() {
		super.findView();
		mList = (PullToRefreshListView) findViewById(R.id.list);
		mList.setDefaultEmptyView();
		xSearch = (XClearEditText) findViewById(R.id.xSearch);
		btnCacel=(Button)findViewById(R.id.btn_cancel);
		// Focus and the keyboard are requested while the views are looked up, so typing can start
		// at once.
		xSearch.requestFocus();
		ViewHelper.showKeyboard(xSearch);
		xSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String keyword = s.toString();
				// onTextChanged fires on every edit. Each change that leaves non-blank text starts
				// a new search; emptying the field or typing only spaces shows a toast instead.
				if(!StringUtils.hasLength(keyword.trim())){
					Utils.showToast(R.string.search_null);
				}else{
					baseSearchUtil.doSearch(keyword);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	protected void setListener() {
		super.setListener();
		mList.setOnRefreshListener(this);
		mList.setOnItemClickListener(this);
		btnCacel.setOnClickListener(this);
		mList.getEmptyView().setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {
			
			@Override
			public void onErrorViewClick(BaseEmptyView view) {
				// Retrying from the error view calls the util's pull-up (load more) path, not a
				// refresh.
				baseSearchUtil.onPullUpToRefresh();
			}
		});
	}
	
	private void initData() {
		Intent intent= getIntent();
		searchType = intent.getIntExtra("search_type", -1);
		// Supported types are 10004 contacts, 10006 customers, 10009 trails, 30001 opportunities
		// and 30002 contracts; any other value leaves baseSearchUtil unset.
		switch (searchType) {
		case 10004:
			getTopbarTitle().setText(R.string.contacts_search);
			// search_id overrides employeeId; the field's current value is the fallback.
			employeeId = intent.getLongExtra("search_id", employeeId);
			baseSearchUtil = new ApprovalSearchCustomerContact(this, mList, employeeId);
			// Broadcasts are registered only after baseSearchUtil is assigned, since
			// onBroadcastReceive forwards to it.
			registerBroadcast();
			break;
		case 10006:
			getTopbarTitle().setText(R.string.customer_search_title);
			employeeId = intent.getLongExtra("search_id", employeeId);
			baseSearchUtil = new ApprovalSearchCustomer(this, mList, employeeId,
					this, searchType);
			registerBroadcast();
			break;
		case 10009:
			getTopbarTitle().setText(R.string.trail_search);
			employeeId = intent.getLongExtra("search_id", employeeId);
			isFromNewTrail= intent.getBooleanExtra("isFromNewTrail", false);
			marketId= intent.getStringExtra("marketId");
			// currentType defaults to -1 and is handed to setMarketParams with isFromNewTrail,
			// marketId and the window before registration.
			int currentType=intent.getIntExtra("currentType", -1);
				
			baseSearchUtil = new ApprovalTrailSearch(this, mList, employeeId,
					this);
			baseSearchUtil.setMarketParams(isFromNewTrail,marketId,currentType,getWindow());
			registerBroadcast();
			break;
		case 30001:
			getTopbarTitle().setText(R.string.oppo_search);
			employeeId = intent.getLongExtra("search_id", employeeId);
			baseSearchUtil = new ApprovalSearchOppo(this, mList, employeeId);
			registerBroadcast();
			break;
		case 30002:
			getTopbarTitle().setText(R.string.contract_search);
			employeeId = intent.getLongExtra("search_id", employeeId);
			baseSearchUtil = new AprovalSearchContract(this, mList, employeeId);
			registerBroadcast();
			break;
		default:
			break;
		}
	}

	@Override
	protected List<String> getActionsLocal() {
		List<String> actions=null;
		// Actions depend on searchType, which initData sets before registering. Types 10005, 10006
		// and 100061 share the customer actions, and 10005 also gets the high-seas update action,
		// giving three in total.
		switch (searchType) {
		case 30001:
			actions=new ArrayList<String>();
			actions.add("com.action.oppo.info.remove");
			actions.add("com.action.oppo.info.update");
			break;
		case 10009:
			actions=new ArrayList<String>();
			actions.add("com.action.trail_info_remove");
			actions.add("com.action.trail.info.update");
			break;
		case 10004:
			actions=new ArrayList<String>();
			actions.add("com.action.contact.info.remove");
			actions.add("com.action.contact.info.update");
			break;
		case 10005:
		case 10006:
		case 100061:
			actions=new ArrayList<String>();
			actions.add("com.action.customer.info.remove");
			actions.add("com.action.customer.info.update");
			if(10005==searchType){//公海客户更新
				actions.add("com.action.highseascustomer.info.update");
			}
			break;
		case 30002:
			actions=new ArrayList<String>();
			actions.add("com.action.contract.info.remove");
			actions.add("com.action.contract.info.update");
			break;
		default:
			break;
		}
		return actions;
	}

	@Override
	protected void onBroadcastReceive(String action, Bundle bundle) {
		// Any remove action goes to doRemove and any update action goes to doUpdate. Only the
		// current type's actions are registered, so the util receives only its own module's
		// events.
		if ("com.action.trail_info_remove".equals(action)
				||"com.action.oppo.info.remove".equals(action)
				||"com.action.customer.info.remove".equals(action)
				||"com.action.contact.info.remove".equals(action)
				||"com.action.contract.info.remove".equals(action)) {
			baseSearchUtil.doRemove(bundle);
		} else if ("com.action.trail.info.update".equals(action) 
				||"com.action.oppo.info.update".equals(action)
				||"com.action.customer.info.update".equals(action)
				||"com.action.contact.info.update".equals(action)
				||"com.action.contract.info.update".equals(action)
				||"com.action.highseascustomer.info.update".equals(action)) {
			baseSearchUtil.doUpdate(bundle);
		} 
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// 9014: the opportunity is transferred to the selected employees, joined into one
			// string by DataUtils. On success it is removed from the results only when the util is
			// a SearchOppo.
			case 9014:
				if(data != null && data.getSerializableExtra("data") != null){
					final OppoInfo oppoInfo = (OppoInfo) data.getSerializableExtra("data");
					// Without an "employees" list no transfer is attempted.
					List<Employee> eList = (List<Employee>) data.getSerializableExtra("employees");
					if(eList != null){
						OppoUtil.oppoToTransferHttp(this, oppoInfo.getId()+"",
								employeeId, DataUtils.employeeListToString(eList),
								new OperationListener() {
									@Override
									public void successful() {
										if (baseSearchUtil instanceof SearchOppo) {
											((SearchOppo)baseSearchUtil).doRemove(oppoInfo);
										}
									}
								});
					}
				}
				break;
			// 50001: only the first selected employee's user id is used, and only when the util is
			// a SearchCustomer.
			case 50001:
				if(null != data){
					@SuppressWarnings("unchecked")
					List<Employee> eList = (List<Employee>) data.getSerializableExtra("employees");
					if(null != eList && eList.size()>0){
						String allocateUserId = eList.get(0).getUserId()+"";
						if (null != baseSearchUtil && baseSearchUtil instanceof SearchCustomer) {
							((SearchCustomer)baseSearchUtil).dealoperation(allocateUserId);
						}
					}
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onItemClick(View contentView, Object data, int position) {
		// Swipe-adapter clicks and plain list clicks both forward only the position to the util;
		// the plain list path hides the keyboard first.
		baseSearchUtil.onItemClick(position);
	}

	@Override
	public void onItemLongClick(View contentView, Object data, int position) {

	}
	
	@Override
	public void onClick(View v) {
		// Only the cancel button is given this listener, so any click here closes the screen.
		finish();
	}
	
	@Override
	protected void onTvLeftClick() {
		super.onTvLeftClick();
		finish();
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		 // Both pull directions hide the keyboard before asking the util to reload or load more.
		 ViewHelper.hideKeyboard(xSearch);
		baseSearchUtil.onPullDownToRefresh();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		 ViewHelper.hideKeyboard(xSearch);
		 baseSearchUtil.onPullUpToRefresh();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ViewHelper.hideKeyboard(this.xSearch);
		baseSearchUtil.onItemClick(position);
	}
}
