/*
 * Lets a module screen switch between showing the logged-in user's data and that of an employee
 * they manage. The chosen employee's id and name are kept per module in preferences, and the
 * logged-in user is the default. getModuleUser loads the managed users from the local database, or
 * from the server if none are stored, and lays a grid over the root view with the current user
 * first. Tapping a cell switches straight back to oneself, but for anyone else it first checks
 * department rights, again locally and then on the server. Each switch saves the choice and calls
 * the subclass's setModuleUser(boolean) so it can reload.
 */
package com.elvania.crm.activity.customer;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.adapter.task.ParticpantAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.ManageUser;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.customer.saas.Right;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.storage.PrefercesService;
import com.elvania.crm.storage.dao.EmployeeDaoImpl;
import com.elvania.crm.storage.dao.ManageUserDaoImpl;
import com.elvania.crm.storage.dao.RightDaoImpl;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import retrofit.RetrofitError;

/**
 * 自定义功能活动抽象类
 * <p/>
 * 更改user时调用 getModuleUser()
 */
public abstract class BaseModuleUserActivity extends CommonActivity {

	/**
	 * The employee currently selected for this module; the click handlers compare against these so
	 * re-selecting the same person does nothing.
	 */
	private Long employeeId;
	private String employeeName;

	/**
	 * Root layout found in findView; the grid overlay is added to it as the last child.
	 */
	private ViewGroup contentView;
	/**
	 * Non-null exactly while the overlay is attached, so getModuleUser and setModuleUser use it to
	 * toggle the grid.
	 */
	private View empGridView;

	/**
	 * Users the current user may manage; grid cell n (n ≥ 1) maps to mUsers.get(n - 1).
	 */
	private List<ManageUser> mUsers = new ArrayList<>();

	/**
	 * Kept so a newer rights request cancels the pending one, and so onDestroy can cancel it.
	 */
	private RequestResult<List<Right>> rightsRequestResult;

	private RequestResult<List<ManageUser>> managersRequestResult;

	/**
	 * Set only inside getModuleUser; while non-null, setModuleUser also saves each user when given
	 * a module name.
	 */
	private ManageUserDaoImpl manageUserDao;

	@Override
	protected void findView() {
		super.findView();
		contentView = (ViewGroup) findViewById(R.id.root_view);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On a module's first use this also writes the logged-in user's id and name into
		// preferences as the default.
		employeeId = getModuleUserId(getModuleName());
		// By this point the id is stored, so the inner getModuleUserId call only reads it.
		employeeName = getModuleUserName(getModuleName());
		// A boolean argument resolves to the subclass hook, not the private String overload.
		setModuleUser(false);
	}

	private Long getModuleUserId(Common.ModuleName modelName) {
		Long moduleUserId = null;
		PrefercesService preferces = MainApplication.getInstance().getPreferces();
		moduleUserId = preferces.getModelUserId(modelName);
		// No stored choice yet: default to the logged-in user and save it so later reads find it.
		if (moduleUserId == null) {
			preferces.setModelDisplayName(modelName, DataUtils.getDisplayName());
			preferces.setModelUserId(modelName, DataUtils.getUserId());
			moduleUserId = DataUtils.getUserId();
		}
		return moduleUserId;
	}

	private String getModuleUserName(Common.ModuleName modelName) {
		try {
			EmployeeDaoImpl dao = (EmployeeDaoImpl) DBHelper.getInstance().getDao(Employee.class);
			Employee employee = dao.getEmployee(getModuleUserId(modelName));
			if (employee != null) {
				// An empty display name falls back to the real name; a missing row or SQLException
				// gives null.
				return StringUtils.hasLength(employee.getDisplayName()) ? employee.getDisplayName() : employee.getRealName();
			}
		} catch (SQLException e) {
			logger.error(Utils.getStackTrace(e));
		}
		return null;
	}

	private void setModuleUserId(Long empId) {
		PrefercesService preferces = MainApplication.getInstance().getPreferces();
		preferces.setModelUserId(getModuleName(), empId);
	}

	private void setModuleUserName(String empName) {
		PrefercesService preferces = MainApplication.getInstance().getPreferces();
		preferces.setModelDisplayName(getModuleName(), empName);

	}

	protected void getModuleUser(final String moduleName) {
		// A second call while the grid is open closes it instead of reloading.
		if (empGridView != null) {
			hideEmpList();
		} else {
			final Long userId = DataUtils.getUserId();
			try {
				DBHelper helper = DBHelper.getInstance();
				manageUserDao = (ManageUserDaoImpl) helper.getDao(ManageUser.class);
				List<ManageUser> datas = manageUserDao.getAllUserByModule(userId, moduleName);
				mUsers.clear();
				// Cache hit: passing null selects the String overload with no module name, so
				// nothing is written back.
				if (datas != null && datas.size() > 0) {
					mUsers.addAll(datas);
					setModuleUser(null);
					return;
				}
			} catch (SQLException e1) {
				e1.printStackTrace();
			}

			// Drops any earlier managers request so only the newest callback fills mUsers.
			if (managersRequestResult != null) {
				managersRequestResult.cancle();
				managersRequestResult = null;
			}
			showDialog();
			Map<String, String> paramsMap = new HashMap<>();
			paramsMap.put("userId", String.valueOf(userId));
			paramsMap.put("module", moduleName);

			// The anonymous subclass keeps the full generic type so Gson can parse the nested
			// list.
			Type type = new TypeToken<Result<List<ManageUser>>>() {
			}.getType();
			managersRequestResult = HttpRequestProxy.getInstance().request(type, R.string.action_crmRight_getManageredUsers, paramsMap,
					new SubRequestCallback<List<ManageUser>>() {

						@Override
						public void success(List<ManageUser> result) {
							try {
								mUsers.clear();
								//没有可管理的员工时提示
								if (result != null && result.size() > 0) {
									mUsers.addAll(result);
									// Passing the module name makes setModuleUser store each user,
									// so the next call is served by the local path.
									setModuleUser(moduleName);
								} else {
									showToast(R.string.common_no_module_user);
								}
							} catch (Exception e) {
								showToast(R.string.server_error);
							} finally {
								dismissDialog();
							}

						}

						@Override
						public void serverFailure(RetrofitError error) {
							dismissDialog();
						}

						@Override
						public void responseError(int resultCode, String errorMessage) {
							dismissDialog();
						}
					}, true);
		}

	}

	/**
	 * Builds the grid items with the current user first, then one Employee per managed user
	 * holding only id and display name. With an empty mUsers no items are built and the grid stays
	 * as it is.
	 */
	private void setModuleUser(String moduleName) {
		try {
			ArrayList<Employee> items = new ArrayList<Employee>();
			if (mUsers != null && mUsers.size() > 0) {

				EmployeeDaoImpl dao = (EmployeeDaoImpl) DBHelper.getInstance().getDao(Employee.class);
				// 添加自己至首位
				Employee employee = dao.getEmployee(DataUtils.getUserId());
				items.add(employee);
				for (ManageUser u : mUsers) {
					if(manageUserDao != null) {
						if (StringUtils.hasLength(moduleName)) {
							// Stamps each record with the owner and module so
							// getAllUserByModule(userId, module) can return it later.
							u.setUserId(DataUtils.getUserId());
							u.setModule(moduleName);
							manageUserDao.saveData(u);
						}

					}
					Employee temp = new Employee();
					temp.setId(u.getId());
					temp.setDisplayName(u.getDisplayName());
					items.add(temp);
				}
			}
			if (items.size() > 0) {
				if (contentView != null) {
					int childCount = contentView.getChildCount();
					View lastView = contentView.getChildAt(childCount - 1);
					// If the overlay is already the top child the call toggles it off; otherwise a
					// new grid is added.
					if (empGridView != null && lastView == empGridView) {
						hideEmpList();
					} else {
						showEmpList(items);
					}
				}
			}

		} catch (Exception e) {
			logger.error(Utils.getStackTrace(e));
		}
	}

	protected void showEmpList(ArrayList<Employee> items) {
		// 显示底部空间布局
		empGridView = View.inflate(this, R.layout.common_popupwindows, null);
		ParticpantAdapter adapter = new ParticpantAdapter(items, null);
		empGridView.setBackgroundResource(R.color.white);
		GridView gridView = (GridView) empGridView.findViewById(R.id.gv_pop);
		gridView.setAdapter(adapter);
		gridView.setNumColumns(4);
		gridView.setBackgroundResource(R.color.white);
		gridView.setOnItemClickListener(onItemClickListener);
		// An empty listener makes the overlay clickable, so taps on its blank area are consumed
		// and do not reach the views under it.
		empGridView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
			}
		});
		// 布局动画
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.push_bottom_in_emp);
		empGridView.setAnimation(animation);

		/** 将列表视图加到父容器中 */
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// From KitKat on, the top margin is set to the status bar height so the grid starts below
		// the status bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			params.topMargin = DisplayUtil.getStatusHeight(this);
		}
		// A 50dp bottom margin keeps the bottom strip of the screen uncovered by the overlay.
		params.bottomMargin = DisplayUtil.dip2px(50);

		// Added last, which is the position setModuleUser checks when it decides whether to toggle
		// the grid off.
		contentView.addView(empGridView, params);
	}

	protected boolean hideEmpList() {
		// Returns true only if an overlay was actually removed.
		boolean result = false;
		if (empGridView != null) {
			// 布局动画
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.push_bottom_out_emp);
			empGridView.setAnimation(animation);

			contentView.removeView(empGridView);
			empGridView = null;
			result = true;
		}
		return result;
	}

	/**
	 * Subclass hook to reload for the stored employee: false on creation, true after a switch.
	 */
	protected abstract void setModuleUser(boolean filterCallback);

	protected abstract Common.ModuleName getModuleName();

	protected void onMeClicked() {
		final Long userId = DataUtils.getUserId();
		final String displayName = DataUtils.getDisplayName();
		// Only switches when the id or the name differs from the current selection.
		if (!employeeId.equals(userId) || !employeeName.equalsIgnoreCase(displayName)) {
			changeModuleUser(userId, displayName);
		}
	}

	/**
	 * The fields and preferences are updated before the hook runs, so the subclass reads the new
	 * selection.
	 */
	private void changeModuleUser(final Long id, final String name) {
		employeeId = id;
		employeeName = name;
		setModuleUserId(employeeId);
		setModuleUserName(name);
		setModuleUser(true);
	}

	private void getRightByempId(final ManageUser mu) {
		Long userId = DataUtils.getUserId();
		final Long targetId = mu.getId();
		final String targetName = mu.getDisplayName();
		// Selecting oneself needs no rights check.
		if (userId.equals(targetId)) {
			changeModuleUser(targetId, targetName);
		} else {
			final Long deptId = mu.getDeptId();
			try {
				DBHelper helper = DBHelper.getInstance();
				RightDaoImpl dao = (RightDaoImpl) helper.getDao(Right.class);
				List<Right> rights = dao.getRightByDepartment(deptId, userId);
				// Any stored right for the target's department is taken as permission, and no
				// request is sent.
				if (rights != null && rights.size() > 0) {
					changeModuleUser(targetId, targetName);
					return;
				}
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			if (rightsRequestResult != null) {
				rightsRequestResult.cancle();
				rightsRequestResult = null;
			}
			showDialog();
			Map<String, String> paramsMap = new HashMap<>();
			paramsMap.put("userId", String.valueOf(userId));
			paramsMap.put("departId", String.valueOf(deptId));

			Type type = new TypeToken<Result<List<Right>>>() {
			}.getType();
			rightsRequestResult = HttpRequestProxy.getInstance().request(type, R.string.action_crmRight_getDepartManagerRightByUserId, paramsMap,
					new SubRequestCallback<List<Right>>() {

						@Override
						public void success(List<Right> result) {
							try {
								// A null result leaves the module user unchanged. The dialog shown
								// above is dismissed in every case.
								if (result != null) {
									// A non-null but empty list still switches. Saving runs on
									// another thread while the switch happens at once.
									saveEmpTrands(result, deptId);
									changeModuleUser(targetId, targetName);
								}
							} catch (Exception e) {
								showToast(R.string.get_privilege_error);
							} finally {
								dismissDialog();
							}

						}

						@Override
						public void serverFailure(RetrofitError error) {
							dismissDialog();
						}

						@Override
						public void responseError(int resultCode, String errorMessage) {
							dismissDialog();
						}
					}, true);
		}
	}

	/**
	 * Saves in one batch on a background thread, stamping each right with the current user and the
	 * department. These are the same values the local lookup in getRightByempId queries. Any
	 * failure is only logged.
	 */
	private void saveEmpTrands(final List<Right> rights, final Long deptId) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					final RightDaoImpl rightDao = (RightDaoImpl) DBHelper.getInstance().getDao(Right.class);
					rightDao.callBatchTasks(new Callable<Integer>() {
						@Override
						public Integer call() throws Exception {
							for (Right r : rights) {
								r.setUserId(DataUtils.getUserId());
								r.setDeptId(deptId);
								rightDao.saveData(r);
							}
							// The batch result is unused.
							return null;
						}
					});
				} catch (Exception e) {
					logger.error(Utils.getStackTrace(e));
				}
			}
		}).start();
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int cellPosition, long id) {
			// Cell 0 is the current user and cell n is mUsers[n-1], so the grid holds
			// mUsers.size() + 1 cells. Clicks are ignored unless a managed user exists.
			if (mUsers != null && mUsers.size() > 0 && cellPosition != mUsers.size() + 1) {
				final int position = cellPosition;
				// The grid is removed first and the switch runs on the main thread 400 ms later.
				// Example: with 3 managed users, cells 0–3 exist and cell 2 selects mUsers.get(1).
				hideEmpList();
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (position == 0) {
							final Long eid = DataUtils.getUserId();
							final String name = DataUtils.getDisplayName();
							if (!employeeId.equals(eid) || !employeeName.equalsIgnoreCase(name)) {
								changeModuleUser(eid, name);
							}
						} else {
							// Offset by one because cell 0 is the current user.
							ManageUser mu = mUsers.get(position - 1);
							if (mu != null) {
								final Long eid = mu.getId();
								final String name = mu.getDisplayName();
								if (!employeeId.equals(eid) || !employeeName.equalsIgnoreCase(name)) {
									// Other users must pass the rights check before the switch.
									getRightByempId(mu);
								}
							}
						}
					}
				}, 400);
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Pending requests are cancelled so their callbacks do not update the UI or show dialogs
		// after the activity is destroyed.
		if (rightsRequestResult != null) {
			rightsRequestResult.cancle();
			rightsRequestResult = null;
		}
		if (managersRequestResult != null) {
			managersRequestResult.cancle();
			managersRequestResult = null;
		}
		// Called after cancelling, so no callback can still run against a destroyed activity.
		super.onDestroy();
	}
}
