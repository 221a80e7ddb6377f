/*
 * Shows the team of one record (customer, contact, opportunity, contract or market activity) as
 * three expandable groups: the owner, the "middle" collaborators and the other sales staff.
 * initData reads the record id, module and role flags from the intent and calls loadData. loadData
 * fetches the employees through a module-specific action, splits them into owner, paticipants and
 * sales, and then showData rebuilds the adapter groups. Adding a member opens ContactsActivity for
 * a result, passing the current group and a filter list through searchDataSetHolder; removing a
 * member deletes the child in place. Both paths end in shareCustEmps, which posts the changed
 * group's full id list and, on success, sets the activity result with the group sizes.
 */
package com.elvania.crm.activity.customer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.activity.ContactsActivity;
import com.elvania.crm.adapter.customer.PaticipantAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.constant.Common.Module;
import com.elvania.crm.data.holder.SearchDataSetHolder;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.customer.PaticipantItem;
import com.elvania.crm.listener.SearchDataSetAccessible;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.empty.BaseEmptyView.EmptyViewListener;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase.Mode;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshExpandableListView;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

public class PaticipantActivity extends CommonActivity
		implements PullToRefreshBase.OnRefreshListener<ExpandableListView>, PaticipantAdapter.PaticipantListener,
		        SearchDataSetAccessible<Employee> {

	/**
	 * Request code for picking collaborators, and also the flag that means group 1 in
	 * dealtParticipant and shareCustEmps.
	 */
	private static final int				CHOOSE_PARTICIPANT			= 0;

	/**
	 * Request code for picking sales staff (group 2); also the default flag whenever the group is
	 * not 1.
	 */
	private static final int				CHOOSE_SALE_EMP				= 1;

	/**
	 * initData overwrites this with the intent's "module" extra whenever an intent exists, which
	 * gives null if that extra is absent.
	 */
	private Module							module						= Common.Module.CUSTOMER;
	private PullToRefreshExpandableListView	list;
	private PaticipantAdapter				mAdapter;
	private List<PaticipantItem>			items;


	/**
	 * Caller-supplied role flags; together with isOwner and isPaticipant they decide in showData
	 * which groups offer an add entry.
	 */
	private boolean							isOwnerOrOwnerLeader;

	private boolean							isMiddleOrMiddleLeader;

	/**
	 * Set true in loadData when the employee flagged as owner has the same id as the current
	 * employeeId.
	 */
	private boolean							isOwner;

	/**
	 * Set true in loadData when the current employee is among the employees flagged middle.
	 */
	private boolean							isPaticipant;



	/**
	 * Record id, sent as "id" when loading and under a module-specific key when sharing.
	 */
	private String							itemId;

	/**
	 * Held so that a new load can cancel one that is still pending.
	 */
	private RequestResult<List<Employee>>	customerEmployeesRequestResult;			// 获取协作人、销售人员

	/**
	 * Held so that a new share request can cancel one that is still pending.
	 */
	private RequestResult<List<Employee>>	shearCustomerEmployeesRequestResult;

	/**
	 * Employees flagged middle; showData gives this same list to group 1, so edits to it change
	 * what the adapter shows.
	 */
	private List<Employee>					paticipants;

	/**
	 * Employees that are neither owner nor middle; showData gives this same list to group 2.
	 */
	private List<Employee>					sales;
	
	/**
	 * Owner from the last load; it fills group 0 and is the first filter entry when picking.
	 */
	private Employee owner;
	
	/**
	 * Shared with the picker through the SearchDataSetAccessible methods: onAddClcik fills the
	 * selected and filter sets before starting it, and dealtParticipant reads the selected set
	 * back afterwards.
	 */
	private SearchDataSetHolder<Employee> searchDataSetHolder = new SearchDataSetHolder<Employee>();

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setTvLeft(null, R.mipmap.common_back);
		getTopbarTitle().setText(R.string.sale_emps);
		
		initData();
	}

	private void initData() {
		Intent intent = getIntent();
		if (intent != null) {
			itemId = intent.getStringExtra("id");
			module = (Module) intent.getSerializableExtra("module");
			isOwnerOrOwnerLeader = intent.getBooleanExtra("isOwnerOrOwnerLeader", false);
			isMiddleOrMiddleLeader = intent.getBooleanExtra("isMiddleOrMiddleLeader", false);
		}
		// loadData calls list.showLoading, so findView must already have assigned list before this
		// runs.
		loadData(true);
	}

	@Override
    protected void findView() {
		super.findView();
		list = (PullToRefreshExpandableListView) findViewById(R.id.paticipant_list);
		mAdapter = new PaticipantAdapter(this);
		// The activity receives the adapter's onAddClcik and onRemoveClick callbacks.
		mAdapter.setListener(this);
		list.getRefreshableView().setAdapter(mAdapter);
	}

	@Override
    protected void setListener() {
		super.setListener();
		list.setOnRefreshListener(this);
		// The load success handler sets this mode again after each refresh.
		list.setMode(Mode.PULL_FROM_START);
		list.setDefaultEmptyView();
		list.getEmptyView().setEmptyViewListener(new EmptyViewListener() {
			
			@Override
			public void onErrorViewClick(BaseEmptyView view) {
				// Tapping the error view reloads and shows the loading state again.
				loadData(true);
			}
		});
		list.getRefreshableView().setOnGroupClickListener(new OnGroupClickListener() {
			
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// Consuming every group click stops groups from collapsing; showData expands them
				// all.
				return true;
			}
		});
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// -1 is Activity.RESULT_OK; any other result is ignored, and each known request code is
		// passed on as the group flag.
		if (-1 == resultCode) {
			switch (requestCode) {
				case CHOOSE_PARTICIPANT:
					dealtParticipant(data, CHOOSE_PARTICIPANT);
					break;
				case CHOOSE_SALE_EMP:
					dealtParticipant(data, CHOOSE_SALE_EMP);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Replaces the contents of sales or paticipants with the selection held in
	 * searchDataSetHolder, then posts that selection. It does nothing more if data is null, and
	 * returns if the holder has no selection.
	 */
	private void dealtParticipant(Intent data, int flag) {
		countParticipant( module,  flag);
		if (data != null ) {
			List<Employee> employees = searchDataSetHolder.getSelectedDataSet();
			if (employees == null) {
			    return;
			}
			if (flag == CHOOSE_SALE_EMP) {
				sales.clear();
				sales.addAll(employees);
			} else {
				paticipants.clear();
				paticipants.addAll(employees);
			}
				// For the collaborator flag middle is true, which adds "middle"="0" to the
				// request.
				shareCustEmps(DataUtils.employeeListToString(employees), flag == CHOOSE_PARTICIPANT ? true : false);
			}
	}

	@Override
    protected void onTvLeftClick() {
		onBackPressed();
	}

	@Override
    protected int getLayoutResID() {
		return R.layout.activity_paticipant;
	}

	@Override
	public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
		loadData(false);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Builds the groups in a fixed order: owner 0, collaborators 1, sales 2. onAddClcik,
	 * onRemoveClick and the size check in the share success handler all rely on these positions.
	 * If no owner was found, group 0 holds a single null entry.
	 */
	private void showData() {
		if (this.items == null) {
			this.items = new ArrayList<PaticipantItem>();
		} else {
			this.items.clear();
		}
		PaticipantItem ownerItem = new PaticipantItem();
		List<Employee> ownerList = new ArrayList<>();
		ownerList.add(owner);
		// A module not listed here, such as CUSTOMER_HIGHSEA, leaves the owner group's name unset.
		if (module == Module.CUSTOMER) {
			ownerItem.setName(getResources().getString(R.string.customer_owners));
		} else if (module == Module.CONTACT) {
			ownerItem.setName(getResources().getString(R.string.contact_owners));
		} else if (module == Module.opportunity) {
            ownerItem.setName(getResources().getString(R.string.oppo_owners));
        } else if (module == Module.CONTRACT) {
            ownerItem.setName(getResources().getString(R.string.contract_owners));
        } else if (module == Module.MARKET_ACT) {
            ownerItem.setName(getResources().getString(R.string.market_act_head));
        }
		ownerItem.setCanAdd(false);
		ownerItem.setItems(ownerList);
		this.items.add(ownerItem);

		PaticipantItem paticipantItem = new PaticipantItem();
		paticipantItem.setName(getResources().getString(R.string.customer_sales_charge));
		// Only the owner or an owner-leader may add collaborators.
		paticipantItem.setCanAdd(isOwnerOrOwnerLeader || isOwner);
		paticipantItem.setAddName(getResources().getString(R.string.customer_sales_charge_add));
		paticipantItem.setItems(paticipants);
		this.items.add(paticipantItem);

		PaticipantItem salesItem = new PaticipantItem();
		salesItem.setName(getResources().getString(R.string.customer_sales_person));
		// Sales staff may be added by anyone holding one of the four roles, collaborators
		// included.
		salesItem.setCanAdd(isOwnerOrOwnerLeader || isMiddleOrMiddleLeader || isOwner || isPaticipant ? true : false);
		salesItem.setAddName(getResources().getString(R.string.customer_sales_person_add));
		salesItem.setItems(sales);
		this.items.add(salesItem);
		if (mAdapter != null) {
		mAdapter.setItems(this.items);
		}
		// Expanding every group after the adapter is set, together with the consumed group clicks,
		// keeps all groups open.
		for (int i = 0; i < items.size(); i++) {
			list.getRefreshableView().expandGroup(i);
		}

	}

	/**
	 * Cancels any pending load and shows the loading view only when asked; pull-to-refresh passes
	 * false. It then picks the load action by module.
	 */
	private void loadData(boolean isShowDialog) {
		if (customerEmployeesRequestResult != null) {
			customerEmployeesRequestResult.cancle();
			customerEmployeesRequestResult = null;
		}
		if(isShowDialog)
			list.showLoading(null);
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("id", itemId);
		int loadSharedUsersActionId = -1;
		if (module == Module.CUSTOMER) {
			loadSharedUsersActionId = R.string.action_customer_loadSharedUsers;
		} else if (module == Module.opportunity) {
            loadSharedUsersActionId = R.string.action_oppo_loadSharedUsers;
        } else if (module == Module.CONTRACT) {
            loadSharedUsersActionId = R.string.action_contract_loadSharedUsers;
        }else if (module == Module.MARKET_ACT){
            loadSharedUsersActionId = R.string.action_market_detail_team_member;
        } else {
			// Any module not listed above, CONTACT included, uses the contact load action.
			loadSharedUsersActionId = R.string.action_contact_loadSharedUsers;
		}
		customerEmployeesRequestResult = HttpRequestProxy.getInstance().request(
				new TypeToken<Result<List<Employee>>>() {}.getType(), loadSharedUsersActionId,
				paramsMap, new SubRequestCallback<List<Employee>>() {

					@Override
					public void success(List<Employee> result) {
						try {
							// The existing lists are cleared in place rather than replaced, so
							// adapter groups that already hold them see the new contents.
							if (paticipants == null) {
								paticipants = new ArrayList<Employee>();
							} else {
								paticipants.clear();
							}
							if (sales == null) {
								sales = new ArrayList<Employee>();
							} else {
								sales.clear();
							}
							List<Employee> employees = result;
							if (employees != null && employees.size() > 0) {
								for (Employee employee : employees) {
									// Entries that are null or have no id are skipped.
									if (employee == null || employee.getId() == null) {
										continue;
									}
									// Comparing through String.valueOf matches ids by text, so a
									// numeric employeeId of 42 equals an id of 42 whatever its
									// boxed type.
									boolean isSelf = String.valueOf(employeeId).equals(String.valueOf(employee.getId()));
									if (employee.isOwner()) {
										owner = employee;
										if (isSelf) {
											isOwner = true;
										}
									}
									// An employee flagged as both owner and middle becomes the
									// owner and also appears in group 1; an owner that is not
									// middle never appears in sales.
									if (employee.isMiddle()) {
										paticipants.add(employee);
										if (isSelf) {
											isPaticipant = true;
										}
									} else if (!employee.isOwner()) {
										sales.add(employee);
									}
								}
								// Only a non-empty result rebuilds the groups; a null or empty
								// result shows a toast and leaves the previous groups unchanged.
								showData();
							} else {
								Utils.showToast(R.string.common_no_data_tips);
							}
						} catch (Exception e) {
                            e.printStackTrace();
                        }finally{
							// This cleanup runs whether parsing succeeded, threw an exception or
							// found no data.
							dismissDialog();
							list.onRefreshComplete(true);
							list.setMode(Mode.PULL_FROM_START);
							list.showEmpty(null);
						}
					}

					@Override
					public void responseError(int resultCode, String errorMessage) {
						// Ends the refresh and shows the error view, whose tap reloads through the
						// listener set in setListener.
						dismissDialog();
						list.onRefreshComplete();
						list.showError(null);
					}

					@Override
					public void serverFailure(RetrofitError error) {
						dismissDialog();
						list.onRefreshComplete();
						list.showError(null);
					}
				}, true);

	}

	/**
	 * Cancels any pending share and shows a dialog, then posts the given ids for the module's
	 * share action. For a module not listed, actionId stays 0.
	 */
	private void shareCustEmps(String userIds, boolean middle) {
		if (shearCustomerEmployeesRequestResult != null) {
			shearCustomerEmployeesRequestResult.cancle();
			shearCustomerEmployeesRequestResult = null;
		}
		showDialog();
		int actionId = 0;
		if (module == Module.CUSTOMER) {
			actionId = R.string.action_updateCustShareAclsForBatch;
		} else if (module == Module.opportunity) {
            actionId = R.string.action_oppo_share;
        } else if (module == Module.CONTACT) {
            actionId = R.string.action_updateContactShareAclsForBatch;
        }else if (module == Module.CONTRACT) {
            actionId = R.string.action_contract_share;
        }
		else if (module == Module.MARKET_ACT) {
            actionId = R.string.action_market_detail_update_team_member;
        }
		shearCustomerEmployeesRequestResult = HttpRequestProxy.getInstance().request(
				new TypeToken<Result<List<Employee>>>() {}.getType(), actionId,
				getLoadDataParams(userIds, middle), new SubRequestCallback<List<Employee>>() {

					@Override
					public void success(List<Employee> employees) {
						showToast(R.string.customer_add_cust_success);
						dismissDialog();
						// dealtParticipant and onRemoveClick have already edited the group lists,
						// so a redraw is enough here.
						if (mAdapter != null) {
							mAdapter.notifyDataSetChanged();
						}
						Intent intent = new Intent();
						List<PaticipantItem> itemData = mAdapter.getItems();
						// Returns the group sizes to the caller; for example, 2 collaborators and
						// 3 sales staff give chargeNum 2 and personNum 3. The check passes only
						// when the three groups from showData are present.
						if (itemData != null && itemData.size() == 3) {
							intent.putExtra("chargeNum",
							        itemData.get(1).getItems() == null ? 0 : itemData.get(1).getItems().size());
							intent.putExtra("personNum",
							        itemData.get(2).getItems() == null ? 0 : itemData.get(2).getItems().size());
						}
						setResult(RESULT_OK, intent);
					}

					@Override
					public void responseError(int resultCode, String errorMessage) {
						// On failure the dialog closes, and list edits made before the call stay
						// as they are.
						dismissDialog();
					}

					@Override
					public void serverFailure(RetrofitError error) {
						dismissDialog();
					}
				}, true);

	}

	/**
	 * Puts the record id under a key chosen by module; CONTACT and other unlisted modules use
	 * "id", and the key is left out when itemId is null. "middle"="0" is added only for
	 * collaborator updates, and the current employeeId goes in as CONSTANT_OWNERID.
	 */
	private Map<String, String> getLoadDataParams(String userIds, boolean middle) {
		Map<String, String> paramsMap = new HashMap<String, String>();
		if (itemId != null) {
			if (module == Module.CUSTOMER) {
				paramsMap.put("custId", itemId);
			} else if (module == Module.opportunity) {
                paramsMap.put("oppoId", itemId);
            } else if (module == Module.CONTRACT) {
                paramsMap.put("contractId", itemId);
            }
			else if (module == Module.MARKET_ACT) {
                paramsMap.put("activityId", itemId);
            }
			else {
				paramsMap.put("id", itemId);
			}
		}
		paramsMap.put("userIds", userIds);
		if (middle) {
			paramsMap.put("middle", "0");
		}
		paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));
		return paramsMap;
	}

	@Override
	public void onRemoveClick(int groupPosition, int childPosition) {
		int pos = CHOOSE_SALE_EMP;
		if (groupPosition == 1) {
			pos = CHOOSE_PARTICIPANT;
		}
		countDeleteParticipant(module, pos);
		List<Employee> employes = mAdapter.getGroup(groupPosition).getItems();
		try {
			employes.remove(childPosition);
		} catch (Exception e) {
			logger.error("Exception:" +Utils.getStackTrace(e));
		}
		shareCustEmps(DataUtils.employeeListToString(employes), groupPosition == 1 ? true : false);
	}
	
	
	/**
	 * These five methods delegate to searchDataSetHolder so that the picker can read and write the
	 * selected and filter sets.
	 */
	@Override
    public List<Employee> getFilterDataSet() {
        return searchDataSetHolder.getFilterDataSet();
    }

    @Override
    public void setFilterDataSet(List<Employee> filterDataSet) {
        searchDataSetHolder.setFilterDataSet(filterDataSet);
    }

    @Override
    public List<Employee> getSelectedDataSet() {
       return searchDataSetHolder.getSelectedDataSet();
    }

    @Override
    public void setSelectedDataSet(List<Employee> selectedDataSet) {
        searchDataSetHolder.setSelectedDataSet(selectedDataSet);
    }

    @Override
    public void clear() {
        searchDataSetHolder.clear();
    }
    
    @Override
	public void onAddClcik(int groupPosition) {
		int flag = CHOOSE_SALE_EMP;
		if (groupPosition == 1) {
			flag = CHOOSE_PARTICIPANT;
		}
		Intent intent = new Intent(this, ContactsActivity.class);
		intent.putExtra("module", module.getValue());
		// Clearing first drops the sets left over from an earlier pick.
		searchDataSetHolder.clear();
		searchDataSetHolder.setSelectedDataSet(mAdapter.getGroup(groupPosition).getItems());
		ArrayList<Employee> filters = new ArrayList<Employee>();
		filters.add(owner);
		int pos = 2;
		if (groupPosition != 1) {
			pos = 1;
		}
		List<Employee> fs = mAdapter.getGroup(pos).getItems();
		if (fs != null) {
		    filters.addAll(fs);
		}
		searchDataSetHolder.setFilterDataSet(filters);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Both branches give a request code equal to flag.
		startActivityForResult(intent, groupPosition == 1 ? flag : CHOOSE_SALE_EMP);
	}
	
	private void countParticipant(Module module, int flag) {
		if (Common.Module.CUSTOMER.equals(module) || Common.Module.CUSTOMER_HIGHSEA.equals(module)) {
		} else if (Common.Module.opportunity.equals(module)) {
			if (flag == CHOOSE_PARTICIPANT) {
			}
		}
	}
	
	private void countDeleteParticipant(Module module, int pos) {
		if (Common.Module.CUSTOMER.equals(module) || Common.Module.CUSTOMER_HIGHSEA.equals(module)) {
		} else if (Common.Module.opportunity.equals(module)) {
			if (pos == CHOOSE_PARTICIPANT) {
			}
		}
	}
}
