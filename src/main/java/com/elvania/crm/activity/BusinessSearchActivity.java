/*
 * Lets the user pick one record from a paged list loaded from the server, covering customer,
 * contact, TRAIL, opportunity or MARKET_ACT rows, and hands the choice back to the caller as an
 * activity result. handleIntent reads the launch extras into fields, and onCreate uses module to
 * choose the title and the selection mode. loadData builds the request parameters for that module
 * and fills the adapter page by page through its callback. A tap goes through onItemClick to
 * returnResult, which finishes with the chosen id and name; in contact mode a tap only marks a
 * row, and the select button returns it through handleDataBack. The add button opens a create
 * screen, and its result either reloads the list or is returned directly as the pick.
 */
package com.elvania.crm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.customer.CustomerContactCreateActivity;
import com.elvania.crm.activity.customer.CustomerCreateActivity;
import com.elvania.crm.adapter.BusinessSearchAdapter;
import com.elvania.crm.data.constant.Common.CustomItemType;
import com.elvania.crm.data.constant.Common.Module;
import com.elvania.crm.data.model.BusinessData;
import com.elvania.crm.data.model.Filters;
import com.elvania.crm.data.model.PageList;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.customer.saas.CustomerBase;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.ListUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.ViewHelper;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.crm.widget.customer.XClearEditText;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

public class BusinessSearchActivity extends CommonActivity implements AdapterView.OnItemClickListener,
		PullToRefreshBase.OnRefreshListener2<ListView>, View.OnClickListener {
	/**
	 * Module name from the launch intent, compared against the Module constants' names to choose
	 * the title, request action, result extras and add behaviour. A value that matches none of
	 * them loads with the customer action and sets no title.
	 */
	private String module;
	/**
	 * Parent record id. When set, contact and opportunity requests are limited to it through
	 * custId, and a picked contact's customer is then left out of the result.
	 */
	private String parentId;
	private String parentName;
	private boolean isNeedAdd;
	/**
	 * Only adds the schedule flag to contact requests.
	 */
	private boolean isTaskModule;// 任务模块
	private String contactName;

	private PullToRefreshListView listView;
	/**
	 * Page of the last successful reply. The next pull-up requests currentPage + 1, so after page
	 * 2 arrives the next request asks for page 3.
	 */
	private int currentPage = 1;
	/**
	 * Total pages from the last reply; together with currentPage it decides whether pull-up
	 * loading stays enabled.
	 */
	private int totalPage = 1;
	/**
	 * The request in flight, kept so that a new load or onDestroy can cancel it before a stale
	 * reply lands.
	 */
	private RequestResult<PageList<BusinessData>> businessesRequestResult;
	/**
	 * Rows loaded so far. A fresh load replaces it, a pull-up load appends to it, and onItemClick
	 * uses its size to bound the tapped index.
	 */
	private List<BusinessData> businessList;
	private BusinessSearchAdapter mAdapter = null;
	private XClearEditText xSearch;
	private Button btnSearch;
	private Button select_customer_btn;
	/**
	 * Trimmed search text, captured when the search button is pressed; empty means no name filter.
	 */
	private String itemname;
	private String customerId;
	private String createDate;
	/**
	 * Read from the contractNames extra; its contract and opportunity name lists feed the market
	 * activity confirm prompt.
	 */
	private CustomerBase mCustomer;// 判断是否弹框的标准数据
	/**
	 * Prompt variant from the select_the_prompt extra: 1 lists contract names, 2 lists opportunity
	 * names and 3 uses mOpponame. Any other value leaves the dialog message unset.
	 */
	private int SelectType = 0;

	/**
	 * Only true in contact mode. There a tap marks a row instead of returning it, and the select
	 * button returns the marked row.
	 */
	private boolean mIsShowSelect;// 动态控制是否显示选中
	/**
	 * Opportunity name from the opponame extra; a non-empty value on its own is enough to show the
	 * market activity prompt.
	 */
	private String mOpponame;
    /**
     * Request codes for the customer and contact create screens; onActivityResult handles both the
     * same way.
     */
    static final int CUSTOMER = 0;
    static final int CONTACT = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The buttons and the list used below must already be found by the time super.onCreate
		// returns, or the visibility and adapter calls fail.
		super.onCreate(savedInstanceState);
		setTvLeft(0, R.mipmap.common_back);
		handleIntent();
		mIsShowSelect = false;
		select_customer_btn.setVisibility(View.GONE);
		// The constant is on the left, so a null module simply matches no branch.
		if (String.valueOf(Module.CUSTOMER.getName()).equals(module)) {
			getTopbarTitle().setText("选择客户");
		} else if (String.valueOf(Module.CONTACT.getName()).equals(module)) {
			getTopbarTitle().setText("关联联系人");
			mIsShowSelect = true;
			select_customer_btn.setVisibility(View.VISIBLE);
		} else if (String.valueOf(Module.TRAIL.getName()).equals(module)) {
			getTopbarTitle().setText("关联线索");
		} else if (String.valueOf(Module.opportunity.getName()).equals(module)) {
			getTopbarTitle().setText("选择商机");
		} else if (String.valueOf(Module.MARKET_ACT.getName()).equals(module)) {
			getTopbarTitle().setText("选择市场活动");
		}
		businessList = new ArrayList<BusinessData>();
		// Created before the first load, so showData's lazy creation is not needed on this path.
		mAdapter = new BusinessSearchAdapter(this, module, mIsShowSelect, contactName);
		listView.setAdapter(mAdapter);
		loadData(true);

		// The add button appears only when the caller asks for it; onTvRightNextClick still
		// decides per module whether it does anything.
		if (isNeedAdd) {
			setTvRightNextDraw(R.mipmap.common_add);
		}
	}

	@Override
	protected int getLayoutResID() {
		return R.layout.task_select_parent;
	}

	private void handleIntent() {
		Intent mIntent = getIntent();
		module = mIntent.getStringExtra("module");
		parentId = mIntent.getStringExtra("parentId");
		parentName = mIntent.getStringExtra("parentName");
		isNeedAdd = mIntent.getBooleanExtra("isNeedAdd", false);
		isTaskModule = mIntent.getBooleanExtra("isTaskModule", false);
		contactName = mIntent.getStringExtra("contactName");
		customerId = mIntent.getStringExtra("customerId");
		createDate = mIntent.getStringExtra("createDate");
		// Defaults to 0 when absent, which matches no prompt variant.
		SelectType = mIntent.getIntExtra("select_the_prompt", 0);
		// Null when the extra is absent, which skips the market activity prompt.
		mCustomer = (CustomerBase) mIntent.getSerializableExtra("contractNames");
		mOpponame = mIntent.getStringExtra("opponame");
	}

	@Override
	protected void findView() {
		super.findView();
		listView = (PullToRefreshListView) findViewById(R.id.task_list);
		xSearch = (XClearEditText) findViewById(R.id.xSearch);
		// The layout's cancel button is reused as the search button, so onClick handles it under
		// btn_cancel.
		btnSearch = (Button) findViewById(R.id.btn_cancel);
		select_customer_btn = (Button) findViewById(R.id.select_customer_btn);
		btnSearch.setText("搜索");
	}

	@Override
	protected void setListener() {
		super.setListener();
		listView.setOnRefreshListener(this);
		listView.setDefaultEmptyView();
		// Tapping the error view retries from page 1.
		listView.getEmptyView().setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {

			@Override
			public void onErrorViewClick(BaseEmptyView view) {
				loadData(true);
			}
		});
		listView.getRefreshableView().setOnItemClickListener(this);
		btnSearch.setOnClickListener(this);
		select_customer_btn.setOnClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		if (businessList == null || listView == null) {
			return;
		}
		// Header rows take list positions, so they are subtracted. With one header, tapping the
		// first data row gives position 1 and index 0; taps on headers or past the loaded rows are
		// ignored.
		int index = position - listView.getRefreshableView().getHeaderViewsCount();
		if (index < 0 || index >= businessList.size()) {
			return;
		}

		final BusinessData item = mAdapter.getItem(index);
		// Only market activity picks may need confirmation; every other module returns the tapped
		// row at once.
		if (String.valueOf(Module.MARKET_ACT.getName()).equals(module)) {
	           final ConfirmDialog  mConfirmDialog = new ConfirmDialog(BusinessSearchActivity.this);
            if (mCustomer != null) {
                // Builds the prompt by joining the names with commas and no trailing comma, so A,
                // B and C give A,B,C. A null or empty list gives an empty name part.
                if(SelectType==1){
                    // 市场活动的联系人弹框
                    StringBuffer oppoName = new StringBuffer();
                    if (mCustomer.getContractNames() != null && mCustomer.getContractNames().size() > 0) {
                        for (int i = 0; i < mCustomer.getContractNames().size(); i++) {
                            if (i == mCustomer.getContractNames().size() - 1) {
                                oppoName.append(mCustomer.getContractNames().get(i));
                            } else {
                                oppoName.append(mCustomer.getContractNames().get(i) + ",");
                            }
                        }
                    }
                    mConfirmDialog.setMessageText(String.format(getString(R.string.market_oppo_select_the_prompt), oppoName.toString()));
                }else if(SelectType==2){
                    //市场活动的商机弹框
                    StringBuffer contractName = new StringBuffer();
                    // Same join as above, over the opportunity names.
                    if (mCustomer.getOppoNames() != null && mCustomer.getOppoNames().size() > 0) {
                        for (int i = 0; i < mCustomer.getOppoNames().size(); i++) {
                            if (i == mCustomer.getOppoNames().size() - 1) {
                                contractName.append(mCustomer.getOppoNames().get(i));
                            } else {
                                contractName.append(mCustomer.getOppoNames().get(i) + ",");
                            }
                        }
                    }
                    mConfirmDialog.setMessageText(String.format(getString(R.string.market_contract_select_the_prompt),contractName.toString()));
                }else if(SelectType==3){
                    //市场活动的商机弹框
                    mConfirmDialog.setMessageText(String.format(getString(R.string.market_contract_select_the_prompt), mOpponame));
                }
				// Only the confirm action returns the row.
				mConfirmDialog.setShowConfirm(new View.OnClickListener() {

					@Override
					public void onClick(View mV) {
						mConfirmDialog.dismiss();
						returnResult(item, position - 1, false);
					}
				});
				// The dialog is shown only when there is something to name: a non-empty contract
				// or opportunity list, or a non-empty mOpponame. This check does not look at
				// SelectType.
				if ((mCustomer.getContractNames() != null && mCustomer.getContractNames().size() > 0)
						|| (mCustomer.getOppoNames() != null && mCustomer.getOppoNames().size() > 0)||StringUtils.hasLength(mOpponame)) {
					mConfirmDialog.show();
				} else {
					returnResult(item, position - 1, false);
				}
			} else {
				returnResult(item, position - 1, false);
			}
		} else {
			returnResult(item, position - 1, false);
		}
		// Runs right after the click is handled, even while the confirm dialog is still open.
		mAdapter.setClickSearch(false);
		Log.d("===tag===", "============onitemclick=======");
	}

	/**
	 * Returns the picked row to the caller, or in contact mode only marks it; isFromNewCreatePage
	 * forces the return for a record just created.
	 */
	private void returnResult(BusinessData item, int position, boolean isFromNewCreatePage) {
		if (item != null) {// 能找到
			if (!mIsShowSelect || isFromNewCreatePage) {
				Intent data = new Intent();
				data.putExtra("itemid", item.getId());
				data.putExtra("itemname", item.getName());
				// Only when no parent customer was given does the result carry the contact's own
				// customer id and name.
				if (Module.CONTACT.getName().equals(module) && parentId == null) {
					data.putExtra("customerId", item.getCust_id());
					data.putExtra("customerName", item.getCustomerName());
				}

				ViewHelper.retractKeyboard(this);
				data.putExtra("module", module);
				// For CONTRACT, the itemName extra the caller passed in is echoed back unchanged.
				if (String.valueOf(Module.CONTRACT.getName()).equals(module)) {
					data.putExtra("itemName", getIntent().getStringExtra("itemName"));
				}
				// Opportunity picks also carry the customer, the sales amount and the finish date.
				if (String.valueOf(Module.opportunity.getName()).equals(module)) {
					data.putExtra("custId", item.getCustId());
					data.putExtra("custName", item.getCustName());
					data.putExtra("salesAmount", item.getSalesAmount());
					data.putExtra("finishDate", item.getFinishDate());
				}
				setResult(RESULT_OK, data);
				finish();
			}
			// Runs even after finish, and is the only effect in contact mode when the row does not
			// come from a create page.
			refreshSelect(position);
		}
	}

	private void refreshSelect(int position) {
		mAdapter.setSelectPosition(position);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onTvLeftClick() {
		ViewHelper.retractKeyboard(this);
		finish();
	}

	@Override
	protected void onTvRightNextClick() {
		Intent in = new Intent();
		int requestCode = CUSTOMER;
		if (String.valueOf(Module.CUSTOMER.getName()).equals(module)) {
			// Creating a customer needs the Customer add privilege for the current user; without
			// it a toast is shown and nothing opens.
			boolean flag = DataUtils.isPrivileged("Customer", "add", DataUtils.getUserId());
			if (!flag) {
				Utils.showToast("没有新增客户的权限");
				return;
			}
			in.setClass(this, CustomerCreateActivity.class);
			in.putExtra("isAddOppoDialog", false);

			requestCode = CUSTOMER;
		} else if (String.valueOf(Module.CONTACT.getName()).equals(module)) {
			boolean flag = DataUtils.isPrivileged("Contact", "add", DataUtils.getUserId());
			if (!flag) {
				Utils.showToast("没有新增联系人的权限");
				return;
			}

			in.setClass(this, CustomerContactCreateActivity.class);
			in.putExtra("isAddOppoDialog", false);

			// A known parent customer is passed on to the create screen.
			if (!TextUtils.isEmpty(parentId)) {
				in.putExtra("customerId", parentId);
				in.putExtra("customerName", parentName);
			}

			requestCode = CONTACT;
		} else if (String.valueOf(Module.TRAIL.getName()).equals(module)) {
			// TRAIL and opportunity have no create flow here, so the add button does nothing for
			// them.
			return;
		} else if (String.valueOf(Module.opportunity.getName()).equals(module)) {
			return;
		}
		startActivityForResult(in, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// requestCode is not checked, so both create screens are handled alike; any result other
		// than RESULT_OK is ignored.
		if (resultCode == RESULT_OK) {
			// Without a new id, the list is put into its refreshing state after a 300 ms delay.
			if (data == null || data.getStringExtra("id") == null) {
				listView.postDelayed(new Runnable() {
					@Override
					public void run() {
						listView.setRefreshing(true);
					}
				}, 300);
			} else { // 新建
				// A new id means a record was created. It is wrapped in a BusinessData and
				// returned at once; isFromNewCreatePage makes this work in contact mode too, and
				// -1 is passed as the row to mark.
				BusinessData item = new BusinessData();
				item.setId(data.getStringExtra("id"));
				item.setName(data.getStringExtra("name"));
				if (Module.CONTACT.getName().equals(module)) {
					item.setCust_id(data.getStringExtra("customerId"));
					item.setCustomerName(data.getStringExtra("customerName"));
				}
				returnResult(item, -1, true);
			}
		}
	}

	/**
	 * Empties the shown rows before reloading page 1, so the old results are not shown while the
	 * search request runs.
	 */
	private void clearAndLoadData() {
		if (businessList != null) {
			businessList.clear();
		}
		mAdapter.notifyDataSetChanged();
		loadData(true);
	}

	/**
	 * Requests page 1 when isFresh is true, otherwise the page after currentPage; the reply in
	 * success replaces or extends businessList.
	 */
	public void loadData(final boolean isFresh) {
		// Only one request is kept alive. The older one is cancelled so its reply cannot overwrite
		// the newer results.
		if (businessesRequestResult != null) {
			businessesRequestResult.cancle();
			businessesRequestResult = null;
		}
		listView.showLoading(null);
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		ArrayList<Filters> filters = new ArrayList<Filters>();
		// A search term becomes one TEXT filter, on compName for TRAIL and on name for the other
		// modules. Contact and opportunity replace it with a plain name parameter below.
		if (!TextUtils.isEmpty(itemname)) {
			Filters filte = new Filters();
			filte.setType(CustomItemType.TEXT.getValue());
			filte.setValues(itemname);
			if (Module.TRAIL.getName().equals(module)) {
				filte.setFilter("compName");
			} else {
				filte.setFilter("name");
			}
			filters.add(filte);
		}
		// employeeId comes from the base class; null is sent as an empty string.
		paramsMap.put("CONSTANT_OWNERID", employeeId == null ? "" : "" + employeeId);
		// Page numbers go out as strings: with currentPage 2, a pull-up asks for 3.
		paramsMap.put("curpage", isFresh ? "1" : "" + (currentPage + 1));
		getIntent().getStringExtra("custId");
		// Customer listing is the default action for CUSTOMER and for any module not matched
		// below.
		int action = R.string.action_getCustomers;
		if (String.valueOf(Module.CONTACT.getName()).equals(module)) {
			action = R.string.action_contact_listView;
			// With a parent customer only its contacts are listed; otherwise the batch flag is
			// sent instead.
			if (parentId != null) {
				paramsMap.put("custId", parentId);
			} else {
				paramsMap.put("batch", "batch");
			}

			// Contacts take the search term as a name parameter, and the filter list is cleared so
			// the term is not sent twice.
			if (!TextUtils.isEmpty(itemname)) {
				paramsMap.put("name", itemname);
				filters.clear();
			}
			if (isTaskModule) {
				paramsMap.put("schedule", "schedule");
			}
		} else if (String.valueOf(Module.TRAIL.getName()).equals(module)) {
			action = R.string.action_trail_list;
		} else if (String.valueOf(Module.opportunity.getName()).equals(module)) {
			action = R.string.action_oppo_list;
			if (parentId != null) {
				paramsMap.put("custId", parentId);
			}

			if (!TextUtils.isEmpty(itemname)) {
				paramsMap.put("name", itemname);
				filters.clear();
			}
			// Forwarded as a boolean, defaulting to false when the caller did not set it.
			paramsMap.put("getOpportunityByContract",
					getIntent().getBooleanExtra("getOpportunityByContract", false));
		} else if (String.valueOf(Module.MARKET_ACT.getName()).equals(module)) {
			action = R.string.action_market_act_req;
			// Market activities are looked up by the customerId extra, with createDate added only
			// when it is non-empty.
			paramsMap.put("cust_id", customerId);
			if (!TextUtils.isEmpty(createDate)) {
				paramsMap.put("createDate", createDate);
			}
		}
		// Filters go out as one JSON string, and only when at least one is left.
		if (filters != null && filters.size() > 0) {
			paramsMap.put("filters", new Gson().toJson(filters));
		}

		// The TypeToken tells the proxy to parse a Result wrapping a page of BusinessData. The
		// returned handle is what the next load or onDestroy cancels.
		businessesRequestResult = HttpRequestProxy.getInstance().request(
				new TypeToken<Result<PageList<BusinessData>>>() {}.getType(), action, paramsMap,
				new SubRequestCallback<PageList<BusinessData>>() {

					@Override
					public void success(PageList<BusinessData> result) {
						// A reply without a page leaves the list and paging state as they were.
						if (result == null) {
							listView.showEmpty(null);
							listView.onRefreshComplete(true);
							return;
						}
						// A fresh load takes the reply's items as the whole list, even when it is
						// empty. A later page is appended only if it has items, and it starts the
						// list if none was held.
						if (isFresh) {
							businessList = result.getItems();
						} else {
							if (result.getItems() != null && result.getItems().size() > 0) {
								if (businessList != null) {
									businessList.addAll(result.getItems());
								} else {
									businessList = result.getItems();
								}
							}
						}

						showData(businessList);
						listView.showEmpty(null);

						listView.onRefreshComplete(true);

						// Paging state comes from the reply, not from the page that was asked for,
						// and it then decides whether pull-up stays available.
						currentPage = result.getCurrentPage();
						totalPage = result.getTotalPages();
						ListUtil.setListCanLoadMore(listView, totalPage, currentPage);
					}

					@Override
					public void responseError(int resultCode, String resultMessage) {
						// On a server or transport error the rows and paging state are left as
						// they were, and the error view is shown; clicking it reloads page 1.
						listView.onRefreshComplete();
						listView.showError(null);
					}

					@Override
					public void serverFailure(RetrofitError error) {
						listView.onRefreshComplete();
						listView.showError(null);
					}
				}, true);

	}

	/**
	 * Creates a plain adapter only if none exists yet, then hands the rows to it.
	 */
	private void showData(List<BusinessData> custContacts) {
		if (mAdapter == null) {
			mAdapter = new BusinessSearchAdapter(this);
			listView.setAdapter(mAdapter);
		}
		mAdapter.refreshItems(custContacts);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			ViewHelper.retractKeyboard(this);
			// The trimmed query is stored before reloading, so later pull-up pages keep using it.
			itemname = xSearch.getText().toString().trim();
			clearAndLoadData();
			mAdapter.setClickSearch(true);
			break;
		// Only visible in contact mode. It returns the marked contact, or RESULT_OK with no data
		// when nothing is marked.
		case R.id.select_customer_btn:
			if (mAdapter != null) {
				BusinessData currentSelectCustomer = mAdapter.getCurrentSelectCustomer();
				if (currentSelectCustomer != null) {
					handleDataBack(currentSelectCustomer);
				} else {
					setResult(RESULT_OK, null);
					finish();
				}
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Like the return path of returnResult, but without the CONTRACT and opportunity extras; it is
	 * called only from the contact select button.
	 */
	private void handleDataBack(BusinessData currentSelectCustomer) {
		Intent data = new Intent();
		data.putExtra("itemid", currentSelectCustomer.getId());
		data.putExtra("itemname", currentSelectCustomer.getName());
		if (Module.CONTACT.getName().equals(module) && parentId == null) {
			data.putExtra("customerId", currentSelectCustomer.getCust_id());
			data.putExtra("customerName", currentSelectCustomer.getCustomerName());
		}

		ViewHelper.retractKeyboard(this);
		data.putExtra("module", module);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	protected void onDestroy() {
		// The request is cancelled when the activity is destroyed, so its callbacks do not
		// touch the list after that point.
		if (businessesRequestResult != null) {
			businessesRequestResult.cancle();
			businessesRequestResult = null;
		}
		super.onDestroy();
	}

	/**
	 * Pull-down reloads page 1 and marks the adapter as after a search, the same as the search
	 * button does.
	 */
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		mAdapter.setClickSearch(true);
		loadData(true);
	}

	/**
	 * Pull-up loads the page after currentPage and appends it.
	 */
	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		loadData(false);
	}

}
