/*
 * Shows the employees attached to a customer, contact or task in a pull-to-refresh grid and lets
 * permitted users add or remove them. For customers and contacts it loads the shared-user list
 * from the server, splits it into participants (isMiddle) and sales-team members, and shows one
 * group according to type. For tasks it shows the employees passed in the intent instead. Adding
 * goes through ContactsActivity, with searchDataSetHolder carrying the current selection and
 * filter out and the chosen set back. Every change is pushed with shareCustEmps, and on back a
 * changed list is returned to the caller.
 */
package com.elvania.crm.activity.customer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.activity.ContactsActivity;
import com.elvania.crm.adapter.task.ParticpantAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.holder.SearchDataSetHolder;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.listener.SearchDataSetAccessible;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshGridView;
import com.elvania.saas.crm.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

/**
 * 客户参与人
 */
public class CustomerPaticipantActivity extends CommonActivity implements PullToRefreshBase.OnRefreshListener<GridView>,
		SearchDataSetAccessible<Employee> {
	private PullToRefreshGridView gridView;
	private String customerId;
	private String module;
	private ParticpantAdapter mAdapter;
	/**
	 * String resource id used as the load request action; it stays 0 for tasks, and then loadData
	 * only ends the refresh.
	 */
	private int showAction;

	/**
	 * 1 shows participants and 2 shows the sales team; it is also the picker request code,
	 * matching CHOOSE_PARTICIPANT and CHOOSE_SALE_EMP.
	 */
	private int type;

	/**
	 * Copy of the group currently displayed after the last successful load.
	 */
	private ArrayList<Employee> custEmps = new ArrayList<Employee>();

	/**
	 * Employees handed to the picker as its filter set: the group not shown plus the owner, or for
	 * tasks the selected manager and the "filterEmps" extra.
	 */
	private ArrayList<Employee> filterEmps = new ArrayList<Employee>();

	/**
	 * Set when the adapter is built with the add title; item clicks do nothing while it is false.
	 */
	private boolean isShowAdd;

	private int shareAction;

	private String isPaticipant;

	/**
	 * Pending requests are kept so a newer call or onDestroy can cancel them.
	 */
	private RequestResult<List<Employee>> customerEmployeesRequestResult;
	private RequestResult<List<Employee>> shearCustomerEmployeesRequestResult;
	// 判断参与人是否发生变化
	private boolean isChangePaticipant;
	// 工作汇报抄送|传阅
	private String isReadPeople;
	// 负责人ID
	private Long ownerId;
	// 任务分配createId
	private Long creatorId;
	// 调整参与者后传回上层界面的数据
	private ArrayList<Employee> employees;
	// 判断当前登录用户是否是客户参与人
	private boolean isPaticiUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTvLeft(0, R.mipmap.common_back);
		Intent i = getIntent();
		TextView topbarTitle = getTopbarTitle();
		if (null != i) {
			module = i.getStringExtra("module");
			customerId = i.getStringExtra("id");
			isPaticipant = i.getStringExtra("isPaticipant");

			// Any value other than "Y", including a missing extra, selects the sales team.
			type = "Y".equals(isPaticipant) ? 1 : 2;
			if (Common.ModuleName.CUSTOMER.getValue().equals(module)) {
				showAction = R.string.action_customer_loadSharedUsers;
				shareAction = R.string.action_updateCustShareAclsForBatch;
				topbarTitle.setText(R.string.cust_participant);
				loadData(true);
			}

			if (Common.ModuleName.CONTACT.getValue().equals(module)) {
				showAction = R.string.action_contact_loadSharedUsers;
				shareAction = R.string.action_updateContactShareAclsForBatch;
				topbarTitle.setText(R.string.contact_participant);
				loadData(true);
			}

			if (Common.ModuleName.TASK.getValue().equals(module)) {
				// Missing extras read as 0, and a manager id of 0 adds nothing to the filter.
				Long selectedManagerId = i.getLongExtra("selectedManagerId", 0);
				ownerId = i.getLongExtra("ownerId", 0);
				creatorId = i.getLongExtra("creatorId", 0);
				// Set up front so back always returns the list for tasks, even when nothing was
				// edited.
				isChangePaticipant = true;
				employees = (ArrayList<Employee>) i.getSerializableExtra("employees");
				filterEmps = new ArrayList<Employee>();
				if (selectedManagerId != 0) {
					filterEmps.add(new Employee(selectedManagerId, null, null));
				}
				ArrayList<Employee> workReportFilter = (ArrayList<Employee>) i.getSerializableExtra("filterEmps");
				if (null != workReportFilter) {
					filterEmps.addAll(workReportFilter);
				}
				topbarTitle.setText(R.string.task_participants);
				// Runs after ownerId and creatorId are read, because showParticipant uses them to
				// decide whether adding is allowed.
				showParticipant(employees);
			}
			// Overrides the module title, including for tasks opened without "isPaticipant" set to
			// "Y".
			if (type == 2) {
				topbarTitle.setText(R.string.sale_emps);
			}
			// Checked last, so a read/copy title wins over every title set above.
			isReadPeople = i.getStringExtra("isReadPeople");
			if (isReadPeople != null && isReadPeople.equals("Y")) {
				topbarTitle.setText(R.string.work_report_read_people);
			} else if (isReadPeople != null && isReadPeople.equals("N")) {
				topbarTitle.setText(R.string.work_report_copy_people);
			}
		} else {
			finish();
		}

		// The listener captures type now and later uses it as the request code.
		gridView.setOnItemClickListener(new OnSelectParticpantListener(type));
		gridView.setOnRefreshListener(this);
	}

	private final int CHOOSE_PARTICIPANT = 1;
	private final int CHOOSE_SALE_EMP = 2;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// -1 is Activity.RESULT_OK, so a cancelled picker leaves the list untouched.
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

	@Override
	public void onBackPressed() {
		if (isChangePaticipant && mAdapter.getItems() != null) {
			Intent intent = new Intent();
			// "num" is the adapter's item count at the moment back is pressed.
			intent.putExtra("num", mAdapter.getItems().size());
			intent.putExtra("employees", employees);
			setResult(RESULT_OK, intent);
		}
		super.onBackPressed();
	}

	@Override
	protected void findView() {
		super.findView();
		gridView = (PullToRefreshGridView) findViewById(R.id.customer_participant);
		gridView.setDefaultEmptyView();
	}

	@Override
	protected void setListener() {
		super.setListener();
		gridView.getEmptyView().setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {
			@Override
			public void onErrorViewClick(BaseEmptyView view) {
				// Retrying from the error view reloads with the loading indicator.
				loadData(true);
			}
		});
	}

	@Override
	protected int getLayoutResID() {
		return R.layout.customer_paticipant;
	}

	@Override
	protected void onTvLeftClick() {
		onBackPressed();
	}

	private void loadData(boolean isShowDialog) {
		// Without an action there is nothing to fetch. Otherwise the previous load is cancelled,
		// so only the newest response updates the grid.
		if (showAction == 0) {
			gridView.onRefreshComplete();
			return;
		} else {
			if (customerEmployeesRequestResult != null) {
				customerEmployeesRequestResult.cancle();
				customerEmployeesRequestResult = null;
			}
		}
		if (isShowDialog) {
			gridView.showLoading(null);
		}
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("id", customerId);
		// The anonymous TypeToken subclass keeps the full generic type for Gson to parse the
		// result.
		Type returnType = new TypeToken<Result<List<Employee>>>() {
		}.getType();
		customerEmployeesRequestResult = HttpRequestProxy.getInstance().request(returnType, showAction, paramsMap,
				new SubRequestCallback<List<Employee>>() {

					@Override
					public void success(List<Employee> t) {
						try {

							List<Employee> employees = t;
							ArrayList<Employee> custParticpant = new ArrayList<Employee>();
							ArrayList<Employee> saleEmpsList = new ArrayList<Employee>();
							Employee owner = null;
							// Example: owner A, participant B and non-participant C. With type 1,
							// B is shown and filterEmps is [C, A]. With type 2, C is shown and
							// filterEmps is [B, A]. The owner is never shown, only filtered.
							if (employees != null && employees.size() > 0) {
								for (Employee employee : employees) {
									// Entries without an id are skipped.
									if (employee == null || employee.getId() == null) {
										continue;
									}

									if (employee.isOwner()) {
										ownerId = employee.getId();
										owner = employee;
									}
									// Must be set during the loop, before showSaleEmpsData, which
									// reads it to grant add rights.
									if (employeeId.equals(employee.getId()) && employee.isMiddle()) {
										isPaticiUser = true;
									}
									if (employee.isMiddle()) {
										custParticpant.add(employee);
									} else {
										if (!employee.isOwner())
											saleEmpsList.add(employee);
									}
								}
								// The filter is rebuilt on every non-empty load. On an empty
								// response it and the shown items stay as they were.
								filterEmps.clear();
								if (type == 1) {
									custEmps.clear();
									custEmps.addAll(custParticpant);
									showParticipant(custParticpant);
									if (null != owner) {
										saleEmpsList.add(owner);
									}
									filterEmps.addAll(saleEmpsList);
								} else {
									custEmps.clear();
									custEmps.addAll(saleEmpsList);
									showSaleEmpsData(saleEmpsList);
									if (null != owner) {
										custParticpant.add(owner);
									}
									filterEmps.addAll(custParticpant);
								}
							} else {
								Utils.showToast(R.string.common_no_data_tips);
							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							dismissDialog();
							gridView.onRefreshComplete(true);
							// After the first load only pull-down refresh remains enabled.
							gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
							gridView.showEmpty(null);
						}
					}

					@Override
					public void responseError(int resultCode, String errorMessage) {
						dismissDialog();
						gridView.onRefreshComplete();
						gridView.showError(null);
					}

					@Override
					public void serverFailure(RetrofitError error) {
						dismissDialog();
						gridView.onRefreshComplete();
						gridView.showError(null);
					}
				}, true);
	}

	/**
	 * The chosen set is read from searchDataSetHolder, not from the intent; data only has to be
	 * non-null.
	 */
	private void dealtParticipant(Intent data, final int type) {
		if (null != data) {
			List<Employee> list = null;
			// employees is replaced so that back returns the picked set.
			employees = (ArrayList<Employee>) searchDataSetHolder.getSelectedDataSet();
			list = employees;

			if (list != null) {
				List<Long> userIds = new ArrayList<Long>();
				StringBuilder userIdStr = new StringBuilder();
				for (Employee emp : list) {
					userIds.add(emp.getId());
					userIdStr.append(emp.getId());
					userIdStr.append(",");
				}

				if (type == CHOOSE_SALE_EMP) {
					showSaleEmpsData(employees);
				} else {
					showParticipant(employees);
				}

				// Drops the trailing comma: ids 5 and 7 give "5,7", and an empty pick gives "".
				if (userIdStr.indexOf(",") != -1) {
					userIdStr.deleteCharAt(userIdStr.lastIndexOf(","));
				}
				shareCustEmps(userIdStr.toString(), type);
			}
		}
	}

	/**
	 * <p>
	 * 分享内容:包括分享参与人和销售团队
	 */
	private void shareCustEmps(String userIds, final int type) {
		if (shareAction == 0) {
			return;
		} else {
			// Cancels a share still in flight, so only the latest list is sent.
			if (shearCustomerEmployeesRequestResult != null) {
				shearCustomerEmployeesRequestResult.cancle();
				shearCustomerEmployeesRequestResult = null;
			}
		}
		if (shareAction == 0) {
			return;
		}

		showDialog();
		Type returnType = new TypeToken<Result<List<Employee>>>() {
		}.getType();
		shearCustomerEmployeesRequestResult = HttpRequestProxy.getInstance().request(returnType, shareAction,
				getLoadDataParams(userIds, type), new SubRequestCallback<List<Employee>>() {

					@Override
					public void success(List<Employee> t) {
						showToast(R.string.customer_add_cust_success);
						// Marks the change so onBackPressed returns the new list.
						isChangePaticipant = true;
						dismissDialog();
					}

					@Override
					public void responseError(int resultCode, String errorMessage) {
						// Errors only close the dialog; the grid keeps showing the new list.
						dismissDialog();

					}

					@Override
					public void serverFailure(RetrofitError error) {
						dismissDialog();
					}
				}, true);
	}

	/**
	 * <p>
	 * 构造请求参数 map
	 * 
	 * @param userIds
	 *            员工ID列表,多个用英文逗号隔开
	 * @param type
	 *            1:参与人 2：销售团队
	 */
	private Map<String, String> getLoadDataParams(String userIds, int type) {
		Map<String, String> paramsMap = new HashMap<String, String>();
		// Sends the same id under both keys, and neither when customerId is null.
		if (customerId != null) {
			paramsMap.put("custId", customerId);
			paramsMap.put("id", customerId);
		}
		paramsMap.put("userIds", userIds);
		// Only participant updates send middle=0; sales-team updates omit the key.
		if (type == 1) {
			paramsMap.put("middle", "0");
		}

		// A null employeeId is sent as the text "null".
		paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));
		return paramsMap;
	}

	/**
	 * <p>
	 * 展示参与人
	 */
	private void showParticipant(ArrayList<Employee> items) {
		Integer titleRes = R.string.customer_add_particpant;

		// The adapter is created once, and add rights are fixed at that moment: only the owner or
		// task creator gets the add title and remove listener. Later calls swap the items and
		// re-set the title for those users.
		if (mAdapter == null) {
			if (employeeId.equals(ownerId) || employeeId.equals(creatorId)) {
				isShowAdd = true;
				mAdapter = new ParticpantAdapter(items, titleRes, new ParticpantAdapter.OnRemoveListener() {

					@Override
					public void afterRemove(List<Employee> emps) {
						// Removal updates employees, so back returns the remaining participants,
						// then pushes their ids as type 1.
						employees = (ArrayList<Employee>) emps;
						StringBuilder userIdStr = new StringBuilder("");
						if (emps != null) {
							for (Employee employee : emps) {
								userIdStr.append(employee.getId());
								userIdStr.append(",");
							}
							if (userIdStr.indexOf(",") != -1) {
								userIdStr.deleteCharAt(userIdStr.lastIndexOf(","));
							}
						}
						shareCustEmps(userIdStr.toString(), 1);
					}
				});
			} else {
				isShowAdd = false;
				mAdapter = new ParticpantAdapter(items, null);
			}
			gridView.setAdapter(mAdapter);
		} else {
			mAdapter.setItems(items);
			if (employeeId.equals(ownerId) || employeeId.equals(creatorId)) {
				mAdapter.setTitleRes(titleRes);
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * <p>
	 * 展示销售团队中的员工
	 */
	private void showSaleEmpsData(ArrayList<Employee> items) {
		Integer titleRes = R.string.customer_add_particpant;

		if (mAdapter == null) {
			// Besides the owner or creator, a user who is a participant may edit the sales team.
			if (employeeId.equals(ownerId) || employeeId.equals(creatorId) || isPaticiUser) {
				isShowAdd = true;
				mAdapter = new ParticpantAdapter(items, titleRes, new ParticpantAdapter.OnRemoveListener() {

					@Override
					public void afterRemove(List<Employee> emps) {
						// Removal here pushes the remaining ids as type 2 but leaves employees
						// unchanged.
						StringBuilder userIdStr = new StringBuilder("");
						if (emps != null) {
							for (Employee employee : emps) {
								userIdStr.append(employee.getId());
								userIdStr.append(",");
							}
							if (userIdStr.indexOf(",") != -1) {
								userIdStr.deleteCharAt(userIdStr.lastIndexOf(","));
							}
						}
						shareCustEmps(userIdStr.toString(), 2);
					}
				});
			} else {
				isShowAdd = false;
				mAdapter = new ParticpantAdapter(items, null);
			}
			gridView.setAdapter(mAdapter);
		} else {
			mAdapter.setItems(items);
			if (employeeId.equals(ownerId) || employeeId.equals(creatorId) || isPaticiUser) {
				mAdapter.setTitleRes(titleRes);
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Filled just before the picker starts and read back in dealtParticipant; the
	 * SearchDataSetAccessible methods below delegate to it.
	 */
	private SearchDataSetHolder searchDataSetHolder = new SearchDataSetHolder<Employee>();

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

	class OnSelectParticpantListener implements AdapterView.OnItemClickListener {

		/**
		 * Overwritten by the constructor with the activity's type.
		 */
		int type = 1;

		public OnSelectParticpantListener(int type) {
			this.type = type;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Clicks are ignored unless add rights were granted when the adapter was built.
			if (isShowAdd) {
				ParticpantAdapter adapter = (ParticpantAdapter) parent.getAdapter();
				if (adapter != null) {
					int count = adapter.getCount();
					// 最后一项为添加按钮
					if (position == (count - 1)) {
						Intent intent = new Intent(CustomerPaticipantActivity.this, ContactsActivity.class);
						intent.putExtra("module", Common.Module.CUSTEMP.getValue());
						// Cleared first so no stale selection or filter leaks into the picker.
						searchDataSetHolder.clear();
						searchDataSetHolder.setSelectedDataSet(adapter.getItems());
						searchDataSetHolder.setFilterDataSet(filterEmps);
						// Brings back an existing ContactsActivity instead of stacking another
						// copy.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// The request code equals type, so onActivityResult routes 1 to
						// participants and 2 to the sales team.
						startActivityForResult(intent, type);
					}
				}
			}
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<GridView> refreshView) {
		// Pull-to-refresh reloads without the loading indicator, since the list already shows
		// progress.
		loadData(false);
	}

	@Override
	protected void onDestroy() {
		// Both requests are cancelled when the screen is destroyed, so callbacks cannot touch views
		// that are gone.
		if (customerEmployeesRequestResult != null) {
			customerEmployeesRequestResult.cancle();
			customerEmployeesRequestResult = null;
		}
		if (shearCustomerEmployeesRequestResult != null) {
			shearCustomerEmployeesRequestResult.cancle();
			shearCustomerEmployeesRequestResult = null;
		}
		super.onDestroy();
	}
}
