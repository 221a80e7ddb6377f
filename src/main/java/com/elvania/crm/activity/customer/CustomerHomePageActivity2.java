/*
 * Shows one customer's home page: a header with the name and follow state, three tabbed fragments
 * (dynamics, details, related info) and a right-hand drawer of actions, all keyed on the customer
 * id from the launch extras. onCreate starts location updates and calls loadData. The first
 * successful response fills mCustomer, entity and customItems and builds the page; later reloads
 * only refresh the header and the detail fragment. Header buttons and drawer items either start
 * other activities for a result, handled in onActivityResult, or send requests through
 * HttpRequestProxy. Each request handle is kept in a field, cancelled before the request is sent
 * again, and cancelled once more in onDestroy.
 */
package com.elvania.crm.activity.customer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.elvania.crm.activity.BaseHomePageActivity;
import com.elvania.crm.activity.ContactsActivity;
import com.elvania.crm.activity.call.DialingActivity;
import com.elvania.crm.activity.contract.ContractCreatActivity;
import com.elvania.crm.activity.dynamic.DynamicCreateActivity;
import com.elvania.crm.activity.opportunity.OppoCreatActivity;
import com.elvania.crm.activity.task.TaskCreateActivity;
import com.elvania.crm.adapter.DialogItemStrAdapter;
import com.elvania.crm.adapter.DialogItemWithColorAdapter;
import com.elvania.crm.adapter.DialogItemWithColorAdapter.ItemWithColor;
import com.elvania.crm.adapter.customer.ContactsDialogAdapter;
import com.elvania.crm.adapter.customer.RightMenuListAdapter;
import com.elvania.crm.adapter.customer.RightMenuListAdapter.RightMenuListItem;
import com.elvania.crm.data.constant.Common.HttpStatusCode;
import com.elvania.crm.data.constant.Common.ItemTypeEnum;
import com.elvania.crm.data.constant.Common.Module;
import com.elvania.crm.data.constant.RequestCode;
import com.elvania.crm.data.holder.NaviAppDataHolder;
import com.elvania.crm.data.holder.SearchDataSetHolder;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.Login;
import com.elvania.crm.data.model.PointInfo;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.customer.CboValue;
import com.elvania.crm.data.model.customer.CustomerContact;
import com.elvania.crm.data.model.customer.saas.ContactsDialogData;
import com.elvania.crm.data.model.customer.saas.CustomItem;
import com.elvania.crm.data.model.customer.saas.Customer;
import com.elvania.crm.data.model.customer.saas.CustomerBase;
import com.elvania.crm.data.model.task.Tag;
import com.elvania.crm.fragment.DynamicFragment;
import com.elvania.crm.fragment.customer.CustomerDetailFragment;
import com.elvania.crm.fragment.customer.RelatedInfoFragment;
import com.elvania.crm.listener.SearchDataSetAccessible;
import com.elvania.crm.listener.customer.IHomePageMenuListener;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.storage.dao.CboValueDaoImpl;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.EmailUtil;
import com.elvania.crm.util.PhoneUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.customer.CustomerRequestUtil;
import com.elvania.crm.util.map.NavigationUtils;
import com.elvania.crm.widget.SlidingTabIndicator;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.crm.widget.customer.ListDialog;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.empty.BaseEmptyView.EmptyViewListener;
import com.elvania.crm.widget.navigation.NavigationAppGridDialog;
import com.elvania.saas.crm.R;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

/**
 * Implements AMapLocationListener so onLocationChanged keeps sourcePoint current for navigation.
 * Implements SearchDataSetAccessible so the employee picker's filter and selection are held in
 * searchDataSetHolder.
 */
public class CustomerHomePageActivity2 extends BaseHomePageActivity implements OnClickListener,
		IHomePageMenuListener, AMapLocationListener, SearchDataSetAccessible<Employee> {

	/**
	 * Customer id string taken from the "custId" extra and sent as the id in every request.
	 * Several places parse it with Long.valueOf, which throws NumberFormatException if it is not
	 * numeric.
	 */
	private String mCustId;
	private ListDialog mDialog;
	/**
	 * Null until the first successful load; loadData's success callback uses this null check to
	 * choose between building the page and refreshing it.
	 */
	private CustomerBase mCustomer;
	/**
	 * Labels of mTypes, built once by getMenuItems in the same order, so a dialog position indexes
	 * both lists.
	 */
	private List<String> mItems;
	/**
	 * Follow-up types for the dynamic menu, read from the local database under id "7" or fetched
	 * from the server when the database gives nothing.
	 */
	private List<CboValue> mTypes;

	private DynamicFragment mDynamicFragment;
	private CustomerDetailFragment mDetailFragment;
	private RelatedInfoFragment mRelatedInfoFragment;
	/**
	 * Filled by getFragments in tab order (dynamics, details, related info), matching the order of
	 * getTitles.
	 */
	private List<Fragment> fragments = new ArrayList<Fragment>();
	/**
	 * Custom field definitions of the loaded customer; changeCooperation and changePools search it
	 * by mapping name for their choice lists.
	 */
	private List<CustomItem> customItems;
	/**
	 * Field map of the loaded customer. Keys read here include "name", "attention" ("1" means
	 * followed), "ownerId" (null switches the page to a reduced mode), "lat", "lng", "email" and
	 * "tel". Results from other activities write edits straight into it.
	 */
	private Map<String, String> entity;
	/**
	 * Set from the "is_from_market" extra; it switches loadData to the market detail action and,
	 * together with a positive activityId, switches delete to unbinding.
	 */
	private boolean isFromMarket = false;
	/**
	 * Read from the "marketId" extra, defaulting to 0; it is sent with the detail request and with
	 * transfers.
	 */
	private Long activityId = 0L;

	/**
	 * Handles of in-flight requests, one per operation, so a repeated action or onDestroy can
	 * cancel the pending call.
	 */
	private RequestResult<Customer> loadDynamicRequestResult;
	private RequestResult<Object> deleteCustomerRequestResult;
	private RequestResult<String> attentionRequestResult;
	private RequestResult<String> changePoolsRequestResult;
	private RequestResult<String> changeCoopRequestResult;
	private RequestResult<List<CustomerContact>> customerContactsRequestResult;
	private RequestResult<List<CboValue>> cboValuesRequestResult;
	private RequestResult<CustomerBase> loadCustomerRequestResult;
	private RequestResult<Object> shareRequestResult;

	/**
	 * Rebuilt from entity's coordinates on each navigation tap; reused between taps.
	 */
	private PointInfo destPoint;
	/**
	 * Stays null until the first location fix arrives, and navigation does nothing while it is
	 * null.
	 */
	private PointInfo sourcePoint;
	private AMapLocationClient mlocationClient;
	private AMapLocationClientOption mLocationOption;
	private ImageView ivFocus;
	private ImageView ivNavigation;
	private ImageView ivPlace;
	private ImageView ivMail;
	private ImageView ivCall;
	private TextView tvName;
	private BaseEmptyView emptyView;
	/**
	 * Set in findView from the login's activation flag; the "public" drawer item is offered only
	 * when it is true.
	 */
	private boolean isHighSeaActived;
	/**
	 * Read from the "isHighSea" extra; it selects the detail action and the analytics event ids in
	 * changPage.
	 */
	private boolean isHighSea;

	/**
	 * mHandler is passed to CustomerRequestUtil.transferCustomer and openCustomer. This activity
	 * only reacts to the four message codes below and ignores every other code.
	 */
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Codes -1108 and -1102 take the same path. If the message carries data, its
			// "customers" list is re-broadcast as "key_customers" on the local remove action and
			// the page closes. Without data, the page stays open.
			case -1108: {
				dismissDialog();

				Bundle transferBundle = msg.getData();
				if (transferBundle != null) {
					ArrayList<String> customers = (ArrayList<String>) transferBundle.getSerializable("customers");
					Bundle data = new Bundle();
					data.putSerializable("key_customers", customers);
					sendBroadcastLocal("com.action.customer.info.remove", data);
					finish();
				}
				break;
			}
			// Codes -1109 and -1103 only dismiss the progress dialog.
			case -1109:
				dismissDialog();

				break;
			case -1102: {
				dismissDialog();

				Bundle openBundle = msg.getData();
				if (openBundle != null) {
					ArrayList<String> customers = (ArrayList<String>) openBundle.getSerializable("customers");
					Bundle data = new Bundle();
					data.putSerializable("key_customers", customers);
					sendBroadcastLocal("com.action.customer.info.remove", data);
					finish();
				}
				break;
			}
			case -1103:
				dismissDialog();

				break;
			default:
				break;
			}
		}
	};
	/**
	 * Shared by the transfer and share flows. Each fills the filter set before launching
	 * ContactsActivity, and onActivityResult reads the selected set afterwards.
	 */
	private SearchDataSetHolder searchDataSetHolder = new SearchDataSetHolder<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both extras are read before the null check below; activityId falls back to 0 when
		// absent.
		isFromMarket = getIntent().getBooleanExtra("is_from_market", false);
		activityId = getIntent().getLongExtra("marketId", 0l);
		setTvLeft(0, R.mipmap.common_back);
		getTopbarTitle().setText(R.string.customer_main);

		// Without extras the activity finishes, but the remaining steps of onCreate still run.
		if (getIntent() != null) {
			Bundle datas = getIntent().getExtras();
			if (datas != null) {
				isHighSea = datas.getBoolean("isHighSea", false);
				mCustId = datas.getString("custId");
			} else {
				finish();
			}
		}

		// Location updates start before the load, so a fix may already be available when the user
		// first taps navigation.
		initLocation();

		// emptyView is assigned only in findView, so findView must have run before this line.
		emptyView.showLoading();
		loadData();

		setTvRightNextDraw(R.mipmap.catalog);
	}

	// 加载客户详情数据
	private void loadData() {
		// Cancels any earlier detail request so that only the latest response updates the page.
		if (loadCustomerRequestResult != null) {
			loadCustomerRequestResult.cancle();
			loadCustomerRequestResult = null;
		}
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("id", mCustId);
		paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));
		paramsMap.put("activityId", "" + activityId);
		// Chooses the action in two steps, and a market launch overrides the high-seas choice. For
		// example, isHighSea true with isFromMarket true ends up with
		// action_market_contract_detail.
		int action = isHighSea ? R.string.action_highSeas_detailView : R.string.action_customer_detailView;
		if (isFromMarket) {
			action = R.string.action_market_contract_detail;
		}
		loadCustomerRequestResult = HttpRequestProxy.getInstance().request(CustomerBase.class, action, paramsMap,

		new SubRequestCallback<CustomerBase>() {

			@Override
			public void success(CustomerBase customer) {
				try {
					emptyView.showContent();
					if (customer != null) {
						// mCooperationState is refreshed on every successful load. delete()
						// relies on it.
						mCooperationState = customer.getEntity().get("cstName");
						// On the first load showDetail builds the page. Later loads (after an
						// edit, a pool change or a cooperation change) replace the model and only
						// refresh the header and the detail fragment.
						if (mCustomer == null) {
							mCustomer = customer;
							entity = mCustomer.getEntity();
							customItems = mCustomer.getItems();
							showDetail();
						} else {
							mCustomer = customer;
							entity = mCustomer.getEntity();
							customItems = mCustomer.getItems();
							setData();
							if (mDetailFragment != null) {
								mDetailFragment.setData(mCustomer);
							}
						}
					}
				} catch (Exception e) {
					// Errors while applying the response are only logged; the finally block still
					// dismisses the progress dialog.
					logger.error("Exception: " + Utils.getStackTrace(e));
				} finally {
					dismissDialog();
				}
			}

			@Override
			public void responseError(int resultCode, String errorMessage) {
				emptyView.showError();
				dismissDialog();
				// A not-found result is treated as a removed customer: its id is broadcast on the
				// remove action and the page closes. Other error codes leave the error view
				// showing, and tapping it retries.
				if (resultCode == HttpStatusCode.URL_NOT_FOUND.getValue()) {
					Bundle data = new Bundle();
					ArrayList<String> customers = new ArrayList<String>();
					customers.add(mCustId);
					data.putSerializable("key_customers", customers);
					sendBroadcastLocal("com.action.customer.info.remove", data);
					finish();
				}
			}

			@Override
			public void serverFailure(RetrofitError error) {
				emptyView.showError();
				dismissDialog();
			}
		}, true);
	}

	// 设置客户数据
	private void setData() {
		// Refreshes the header from entity; both loadData and changeAttention call this after
		// entity changes.
		tvName.setText(entity.get("name"));
		// Only the exact string "1" shows the followed icon; null or any other value shows the
		// unfollowed one.
		ivFocus.setImageResource("1".equals(entity.get("attention")) ? R.mipmap.homepage_focus : R.mipmap.homepage_unfocus);
	}

	// 显示右上角编辑等功能
	private void showInfo() {
		// A customer without "ownerId" gets a reduced page: the catalog button is hidden, the
		// drawer is locked closed and the action buttons are gone.
		if (entity == null || entity.get("ownerId") == null) {
			setTvRightNextDraw(R.mipmap.catalog).setVisibility(View.GONE);
			getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			findViewById(R.id.ll_customer_homepage_focus).setVisibility(View.GONE);
			findViewById(R.id.ll_customer_homepage_navi).setVisibility(View.GONE);
			findViewById(R.id.ll_customer_homepage_place).setVisibility(View.GONE);
			findViewById(R.id.ll_customer_homepage_mail).setVisibility(View.GONE);
			findViewById(R.id.ll_customer_homepage_call).setVisibility(View.GONE);

			ivFocus.setVisibility(View.GONE);
			ivNavigation.setVisibility(View.GONE);
			ivPlace.setVisibility(View.GONE);
		} else {
			// With an owner, the drawer is unlocked and the focus and navigation buttons are
			// shown. Mail and call keep their layout visibility, and the place button is hidden in
			// both branches.
			setTvRightNextDraw(R.mipmap.catalog);
			getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			findViewById(R.id.ll_customer_homepage_focus).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_customer_homepage_navi).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_customer_homepage_place).setVisibility(View.GONE);
		}
	}

	/**
	 * Called once, after the first successful load. Views are shown first and then filled, so
	 * entity and mCustomer must already be set.
	 */
	private void showDetail() {
		showContent();
		showInfo();
		setData();
	}

	@Override
	protected List<Fragment> getFragments() {
		// 动态
		int id = 0;
		mDynamicFragment = new DynamicFragment();
		Bundle bundle = new Bundle();
		// The dynamics tab gets the customer id as a long, its name, fixed type codes and the
		// current follow state.
		bundle.putLong("id", Long.valueOf(mCustId));
		bundle.putString("name", entity.get("name"));
		bundle.putInt("mDynamicType", 18);
		bundle.putInt("mGroupTypeId", ItemTypeEnum.Customer.getValue());
		bundle.putBoolean("isFocus", "1".equals(entity.get("attention")));
		bundle.putLong("employeeId", employeeId);

		mDynamicFragment.setArguments(bundle);
		mDynamicFragment.setScrollTabHolder(this);
		mDynamicFragment.setFragmentPosition(id);
		fragments.add(mDynamicFragment);

		// 资料
		mDetailFragment = CustomerDetailFragment.newInstance(employeeId, mCustomer);
		mDetailFragment.setScrollTabHolder(this);
		mDetailFragment.setFragmentPosition(++id);

		fragments.add(mDetailFragment);

		// 相关信息
		mRelatedInfoFragment = RelatedInfoFragment.newInstance(employeeId, mCustId, entity.get("name"),
				entity.get("ownerId") == null ? Module.CUSTOMER_HIGHSEA : Module.CUSTOMER);
		mRelatedInfoFragment.setScrollTabHolder(this);
		mRelatedInfoFragment.setFragmentPosition(++id);

		fragments.add(mRelatedInfoFragment);

		return fragments;
	}

	@Override
	protected List<String> getActionsLocal() {
		List<String> actions = new ArrayList<String>();
		actions.add("com.action.customer_tag_edit");
		actions.add("com.action.customer_tag_delete");
		return actions;
	}

	@Override
	protected void onBroadcastReceive(String action, Bundle data) {
		// Ignores broadcasts that arrive before the customer has loaded or that carry no data.
		if (mCustomer == null || data == null) {
			return;
		}
		Tag tag = (Tag) data.getSerializable("tag");
		List<Tag> tags = mCustomer.getTags();
		if (tags == null) {
			return;
		}
		Tag currentTag = null;
		// The loop does not stop at the first match, so if two tags share an id, the last one is
		// updated.
		for (Tag tag1 : tags) {
			if (tag1.getTagid().equals(tag.getTagid())) {
				currentTag = tag1;
			}
		}
		if (currentTag == null) {
			return;
		}
		// An edit copies colour and name onto the matching tag whatever module sent it. A delete
		// removes the tag only when the broadcast's "module" is CUSTOMER.
		if ("com.action.customer_tag_edit".equals(action)) {
			currentTag.setTagcolor(tag.getTagcolor());
			currentTag.setTagname(tag.getTagname());
		} else if ("com.action.customer_tag_delete".equals(action)) {
			Module module = (Module) data.getSerializable("module");
			if (Module.CUSTOMER == module) {
				tags.remove(currentTag);
			}
		}
		// The detail fragment is handed the same mCustomer, so it redraws the tags changed in
		// place above.
		if (mDetailFragment != null) {
			mDetailFragment.setData(mCustomer);
		}
	}

	@Override
	protected String[] getTitles() {
		// The first title comes from resources and the other two are literal strings; the order
		// matches getFragments.
		String[] titles = { getResources().getString(R.string.menu_dynamic), "资料", "相关信息" };
		return titles;
	}

	@Override
	protected View findHeadView() {
		return findViewById(R.id.header);
	}

	@Override
	protected SlidingTabIndicator findTabIndicator() {
		return (SlidingTabIndicator) findViewById(R.id.indicator);
	}

	@Override
	protected ViewPager findViewPager() {
		return (ViewPager) findViewById(R.id.viewpager);
	}

	@Override
	protected DrawerLayout findDrawerLayout() {
		return (DrawerLayout) findViewById(R.id.drawer_layout);
	}

	@Override
	protected View findRightMenu() {
		return findViewById(R.id.right_menu);
	}

	@Override
	protected ListView findRightMenuListTop() {
		return (ListView) findViewById(R.id.right_menu_list1);
	}

	@Override
	protected ListView findRightMenuListBottom() {
		return (ListView) findViewById(R.id.right_menu_list2);
	}

	@Override
	protected List<RightMenuListAdapter.RightMenuListItem> getMenuItemsTop() {
		List<RightMenuListItem> menuItemsTop = new ArrayList<RightMenuListAdapter.RightMenuListItem>();
		// 编辑
		if (DataUtils.isPrivileged("Customer", "update", DataUtils.getUserId())) {
			menuItemsTop.add(new RightMenuListItem(getResources().getString(R.string.customer_detail_edit),
					R.mipmap.rightmenu_cust_edit, 40005));
		}

		// Transfer and public are offered only for customers with an owner. Ownerless customers
		// never see this menu anyway, because showInfo locks the drawer.
		if (entity != null && entity.get("ownerId") != null) {
			// 转移
			if (DataUtils.isPrivileged("Customer", "transfer", employeeId)) {
				menuItemsTop.add(new RightMenuListItem(getResources().getString(R.string.translate_customer),
						R.mipmap.rightmenu_cust_translate, 40001));
			}
			// 公海
			if (DataUtils.isPrivileged("Customer", "public", DataUtils.getUserId()) && isHighSeaActived) {
				menuItemsTop.add(new RightMenuListItem(getResources().getString(R.string.public_customer),
						R.mipmap.rightmenu_cust_open, 40013));
			}
		}

		// 共享
		menuItemsTop.add(new RightMenuListItem(getResources().getString(R.string.contact_share),
				R.mipmap.rightmenu_cust_share, -4));
		if (DataUtils.isPrivileged("Customer", "delete", DataUtils.getUserId())) {
			// 删除
			menuItemsTop.add(new RightMenuListItem(getResources().getString(R.string.customer_delete),
					R.mipmap.rightmenu_cust_delete, -1));
		}

		// 合作状态
		if (DataUtils.isPrivileged("Customer", "confirmCust", employeeId)) {
			menuItemsTop.add(new RightMenuListItem(getResources().getString(R.string.customer_change_cooperation),
					R.mipmap.rightmenu_cust_cooperation, -2));
		}
		// 公海类型
		if (DataUtils.isPrivileged("Customer", "updatepool", employeeId)) {
			menuItemsTop.add(new RightMenuListItem(getResources().getString(R.string.customer_change_pool),
					R.mipmap.rightmenu_cust_pool, -3));
		}
		return menuItemsTop;
	}

	@Override
	protected List<RightMenuListAdapter.RightMenuListItem> getMenuItemsBottom() {
		List<RightMenuListItem> menuItemsBottom = new ArrayList<RightMenuListAdapter.RightMenuListItem>();
		// 添加联系人
		if (DataUtils.isPrivileged("Contact", "add", DataUtils.getUserId())) {
			menuItemsBottom.add(new RightMenuListItem(getResources().getString(R.string.add_contacts),
					R.mipmap.rightmenu_cust_addcontact, 40011));
		}

		// 撰写商机
		if (DataUtils.isPrivileged("Opportunity", "add", DataUtils.getUserId())) {
			menuItemsBottom.add(new RightMenuListItem(getResources().getString(R.string.add_oppo),
					R.mipmap.rightmenu_cust_add_oppo, 40013));
		}

		// 撰写合同
		if (DataUtils.isPrivileged("Contract", "add", DataUtils.getUserId())) {
			menuItemsBottom.add(new RightMenuListItem(getResources().getString(R.string.add_contract),
					R.mipmap.rightmenu_contract_add_contract, 40015));
		}

		// 撰写任务
		menuItemsBottom.add(new RightMenuListItem(getResources().getString(R.string.add_tasks),
				R.mipmap.rightmenu_cust_addtask, 40012));
		return menuItemsBottom;
	}

	@Override
	protected void onMenuItemClick(RightMenuListItem item, AdapterView<?> parent, long position) {
		// Dispatch first checks which list was tapped, then the item's type code.
		switch (parent.getId()) {
		case R.id.right_menu_list2:
			switch (item.getType()) {
			case 40011:
				MobclickAgent.onEvent(this, "s_Add_contacts");
				addContacts();
				break;
			case 40013:
				MobclickAgent.onEvent(this, "s_Add_business_opportunities");
				addOppo();
				break;
			case 40012:
				MobclickAgent.onEvent(this, "s_Add_task");
				addTasks();
				break;
			case 40015:
				MobclickAgent.onEvent(this, "s_Add_business_contract");
				addContract();
				break;
			default:
				break;
			}
			break;
		case R.id.right_menu_list1:
			switch (item.getType()) {
			case 40005:
				// 编辑
				MobclickAgent.onEvent(this, "s_edit");
				editCustomer();

				break;
			case 40001:
				// 转移
				MobclickAgent.onEvent(this, "s_transfer");
				transfer();
				break;
			case -4:
				// 共享
				MobclickAgent.onEvent(this, "s_Modify_the_state_of_cooperation");
				// Share opens the employee picker without the "radio" extra; the picked employees
				// come back under RequestCode.CUSTOMER_SHARE.
				closeDrawerLayout();
				Intent intent = new Intent(this, ContactsActivity.class);
				// The current owner is put in the filter set so the picker can exclude them. The
				// holder is cleared first so that an earlier selection does not leak into this
				// pick.
				if (entity != null && entity.get("ownerId") != null) {
					List<Employee> filterEmps = new ArrayList<Employee>();
					Employee employee = new Employee();
					employee.setId(Long.valueOf(entity.get("ownerId")));
					filterEmps.add(employee);
					searchDataSetHolder.clear();
					searchDataSetHolder.setFilterDataSet(filterEmps);
				}

				intent.putExtra("module", Module.CUSTOMER.getValue());

				startActivityForResult(intent, RequestCode.CUSTOMER_SHARE);
				break;
			case -1:
				// 删除
				MobclickAgent.onEvent(this, "s_delete");
				// Deleting asks for confirmation first; delete then applies its own rules based on
				// the cooperation state.
				final ConfirmDialog confirmDialog = new ConfirmDialog(this);
				confirmDialog.setMessageText(getString(R.string.customer_delete_message));
				confirmDialog.setShowConfirm(new OnClickListener() {
					@Override
					public void onClick(View v) {
						confirmDialog.dismiss();
						delete();
					}
				});
				confirmDialog.show();
				break;
			case -2:
				// 合作状态
				MobclickAgent.onEvent(this, "s_Modify_the_state_of_cooperation");
				closeDrawerLayout();
				changeCooperation();
				break;
			case -3:
				// 公海类型
				MobclickAgent.onEvent(this, "s_Modify_the_high_seas");
				closeDrawerLayout();
				changePools();
				break;
			case 40013:
				MobclickAgent.onEvent(this, "s_open");
				// Making the customer public also asks for confirmation. The request is sent by
				// CustomerRequestUtil, and its outcome arrives through mHandler.
				final ConfirmDialog dialog = new ConfirmDialog(this);
				dialog.setMessageText(getResources().getString(R.string.public_customer_confirm));
				dialog.setShowConfirm(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						showDialog();
						List<String> customers = new ArrayList<String>();
						customers.add(mCustId);
						CustomerRequestUtil.openCustomer(CustomerHomePageActivity2.this, mHandler, customers, "",
								String.valueOf(employeeId));

					}
				});
				dialog.setmCancelClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.show();
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void changPage(int poistion) {
		String mobileId = "";
		switch (poistion) {
		case 0:// 动态
			if (isHighSea) {
				mobileId = "ah_dynamic";
			} else {
				mobileId = "s_dynamic";
			}
			break;
		case 1:// 资料
			if (isHighSea) {
				mobileId = "ah_data";
			} else {
				mobileId = "s_data";
			}
			break;
		}
		if (StringUtils.hasLength(mobileId)) {
			MobclickAgent.onEvent(this, mobileId);
		}
	}

	/**
	 * Cooperation state code taken from the "cstName" entry of the latest load; delete compares it
	 * against two fixed codes.
	 */
	private String mCooperationState;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK results are handled, and the drawer is closed before acting on them.
		if (resultCode == Activity.RESULT_OK) {
			closeDrawerLayout();
			switch (requestCode) {
			case RequestCode.CUSTOMER_TRANSFER:
				// 转让
				if (data != null) {
					// The transfer target is read from searchDataSetHolder, not from the returned
					// intent. The intent must still be non-null for this branch to run.
					List<Employee> eList = searchDataSetHolder.getSelectedDataSet();
					if (eList != null) {
						showDialog();
						List<String> customers = new ArrayList<String>();
						customers.add(mCustId);
						CustomerRequestUtil.transferCustomer(this, mHandler, customers,
								DataUtils.employeeListToString(eList), String.valueOf(employeeId), isFromMarket, activityId);
					}
				}
				break;
			case RequestCode.CUSTOMER_SHARE:
				// 共享
				if (data != null) {
					List<Employee> eList = searchDataSetHolder.getSelectedDataSet();
					if (eList != null) {
						// This local employeeId shadows the field of the same name within this
						// block; it holds the joined string of selected employees.
						String employeeId = DataUtils.employeeListToString(eList);
						shareCust(employeeId);
					}
				}
				break;
			// Request code used by editCustomer. The customer is reloaded from the server so every
			// field reflects the edit.
			case 40005:
				// 编辑
				// 编辑客户时重新加载数据
				showDialog();
				loadData();
			case 40008:
				// Copies two counts from the result extras into entity, each defaulting to 0 when
				// the extra is missing, and redraws the detail fragment.
				if (data != null && entity != null) {
					entity.put("participantsNum", data.getIntExtra("chargeNum", 0) + "");
					entity.put("personNum", data.getIntExtra("personNum", 0) + "");
					if (mDetailFragment != null) {
						mDetailFragment.setData(mCustomer);
					}
				}
				break;
			case RequestCode.CUSTOMER_LOCATION:
				if (data != null) {
					PointInfo info = (PointInfo) data.getSerializableExtra("location");
					if (info != null && entity != null) {

						// The address is stored as the picked address followed directly by the
						// place name, with no separator.
						entity.put("addr", info.address + info.name);

						// Country, city and province overwrite the old values only when the new
						// ones are non-empty; latitude and longitude are always overwritten.
						if (!TextUtils.isEmpty(info.country))
							entity.put("country", info.country);

						if (!TextUtils.isEmpty(info.city)) {
							entity.put("city", info.city);
						}

						if (!TextUtils.isEmpty(info.province)) {
							entity.put("province", info.province);
						}

						entity.put("lat", String.valueOf(info.latitude));
						entity.put("lng", String.valueOf(info.longitude));
						if (mDetailFragment != null) {
							mDetailFragment.setData(mCustomer);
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
	protected int getLayoutResID() {
		return R.layout.customer_homepage2;
	}

	@Override
	protected void findView() {
		super.findView();
		// isHighSeaActived becomes false only for an "N" activation flag. With any other flag it
		// is true, and with no login it keeps its default of false.
		Login login = MainApplication.getInstance().getPreferces().getLogin();
		if (login != null) {
			if ("N".equals(login.getIsActivated())) {
				isHighSeaActived = false;
			} else {
				isHighSeaActived = true;
			}
		}
		ivFocus = (ImageView) findViewById(R.id.customer_homepage_focus);
		ivNavigation = (ImageView) findViewById(R.id.customer_homepage_navi);
		ivPlace = (ImageView) findViewById(R.id.customer_homepage_place);
		ivMail = (ImageView) findViewById(R.id.customer_homepage_mail);
		ivCall = (ImageView) findViewById(R.id.customer_homepage_call);
		tvName = (TextView) findViewById(R.id.customer_homepage_name);
		emptyView = (BaseEmptyView) findViewById(R.id.cust_empty);

		TextView status = (TextView) findViewById(R.id.right_common_status);
		// Adjusts the status bar view for a translucent status bar.
		DisplayUtil.translucentStatus(this, status);
	}

	@Override
	protected void setListener() {
		super.setListener();
		ivFocus.setOnClickListener(this);
		ivNavigation.setOnClickListener(this);
		ivPlace.setOnClickListener(this);
		ivMail.setOnClickListener(this);
		ivCall.setOnClickListener(this);
		// Tapping the error view retries the load, using the same loadData path as onCreate.
		emptyView.setEmptyViewListener(new EmptyViewListener() {

			@Override
			public void onErrorViewClick(BaseEmptyView view) {
				emptyView.showLoading();
				loadData();
			}
		});
	}

	@Override
	protected void onTvLeftClick() {
		// Calls super.finish directly, bypassing any finish override in this class hierarchy.
		super.finish();
	}

	@Override
	protected void onTvRightNextClick() {
		// The drawer opens only for customers with an owner, matching the lock set in showInfo.
		if (entity != null && entity.get("ownerId") != null) {
			showDrawerLayout();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.customer_homepage_focus:
			// 关注
			MobclickAgent.onEvent(this, "s_follow");
			changeAttention();
			break;
		case R.id.customer_homepage_navi:
			// 导航
			if (entity != null && (StringUtils.hasLength(entity.get("lat")) || StringUtils.hasLength(entity.get("lng")))) {
				if (destPoint == null) {
					destPoint = new PointInfo();
				}
				// When only one coordinate is stored, the missing one is filled with a fixed
				// default string before parsing.
				destPoint.latitude = Double.valueOf(StringUtils.hasLength(entity.get("lat")) ? entity.get("lat") : "39.98871");
				destPoint.longitude = Double.valueOf(StringUtils.hasLength(entity.get("lng")) ? entity.get("lng") : "116.43234");
				destPoint.name = entity.get("name");
				// With no location fix yet, sourcePoint is null and the tap does nothing, with no
				// message.
				if (sourcePoint == null || destPoint == null) {
					// 未得到经纬度
				} else {
					goToNavigation(sourcePoint, destPoint);
				}

			} else {
				Utils.showToast(R.string.customer_location_no_tip);
			}
			break;
		case R.id.customer_homepage_place:
			// 定位
			MobclickAgent.onEvent(this, "s_Location");

			updateLocation();
			break;
		case R.id.customer_homepage_mail:
			// 邮箱
			MobclickAgent.onEvent(this, "s_mail");
			// Flag 0 makes showList build email entries; flag 1 makes it build phone entries.
			loadContactsMsg(0);
			break;
		case R.id.customer_homepage_call:
			// 电话
			MobclickAgent.onEvent(this, "s_Telephone");
			loadContactsMsg(1);
			break;
		default:
			break;
		}
	}

	@Override
	public void onLocationChanged(AMapLocation aMapLocation) {
		// Each fix overwrites sourcePoint, so navigation always starts from the most recent fix.
		if (aMapLocation != null) {
			if (sourcePoint == null) {
				sourcePoint = new PointInfo();
			}
			sourcePoint.latitude = aMapLocation.getLatitude();
			sourcePoint.longitude = aMapLocation.getLongitude();
		}
	}

	/**
	 * Runs only once per client: the null check stops a second call from creating another
	 * AMapLocationClient.
	 */
	private void initLocation() {
		if (mlocationClient == null) {
			mlocationClient = new AMapLocationClient(this);
			mLocationOption = new AMapLocationClientOption();
			mlocationClient.setLocationListener(this);
			mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
			// Requests a fix every 20 seconds (1000 * 20 milliseconds) in high-accuracy mode.
			mLocationOption.setInterval(1000 * 20);
			mlocationClient.setLocationOption(mLocationOption);
			mlocationClient.startLocation();
		}
	}

	/**
	 * 停止定位
	 */
	public void deactivate() {
		// Stops and destroys the client, then clears the field so initLocation could create a new
		// one. Calling it twice is harmless.
		if (mlocationClient != null) {
			mlocationClient.stopLocation();
			mlocationClient.onDestroy();
		}
		mlocationClient = null;
	}

	/**
	 * 转去导航
	 * 
	 * @param sourcePoint
	 * @param destPoint
	 */
	private void goToNavigation(PointInfo sourcePoint, PointInfo destPoint) {
		if (sourcePoint == null || destPoint == null) {
			return;
		}
		PackageManager packageManager = getPackageManager();
		List<NaviAppDataHolder> appDataHolders = new ArrayList<NaviAppDataHolder>();
		// Scans installed packages for the two supported map apps, tagging them with app type 0
		// and 1.
		List<PackageInfo> packages = packageManager.getInstalledPackages(0);
		if (packages != null) {
			for (PackageInfo packageInfo : packages) {
				// 获取APP包名
				if ("com.autonavi.minimap".equals(packageInfo.packageName)) {
					NaviAppDataHolder tmpHolder = new NaviAppDataHolder(sourcePoint, destPoint);
					tmpHolder.setPackageInfo(packageInfo);
					tmpHolder.setNaviAppType(0);
					appDataHolders.add(tmpHolder);
				}
				if ("com.baidu.BaiduMap".equals(packageInfo.packageName)) {
					NaviAppDataHolder tmpHolder = new NaviAppDataHolder(sourcePoint, destPoint);
					tmpHolder.setPackageInfo(packageInfo);
					tmpHolder.setNaviAppType(1);
					appDataHolders.add(tmpHolder);
				}
			}
		}

		// No app gives a toast. Exactly one app starts a direct intent, trying the AMap builder
		// first and the Baidu builder when it returns null. Two apps open a grid dialog so the
		// user can choose.
		if (appDataHolders.size() < 1) {
			Utils.showToast(R.string.navi_no_app_available);
		} else if (appDataHolders.size() == 1) {
			// 只有一个选择，就走高德->百度
			Intent intent = NavigationUtils.naviWithAMap(sourcePoint, destPoint);
			if (intent == null) {
				intent = NavigationUtils.naviWithBaiduMap(sourcePoint, destPoint);
			}
			if (intent != null) {
				startActivity(intent);
			}
		} else {
			// 弹出对话框，由用户自行选择
			NavigationAppGridDialog navigationAppGridDialog = NavigationAppGridDialog.newInstance(appDataHolders);
			navigationAppGridDialog.show(getFragmentManager(), "Fragment-Dialog-Navigation_app_list");
		}
	}

	private void updateLocation() {
		// Setting the location requires the customer update privilege. The picked point returns
		// under RequestCode.CUSTOMER_LOCATION and is written into entity.
		boolean updatable = DataUtils.isPrivileged("Customer", "update", DataUtils.getUserId());
		if (updatable) {
			Intent intent = new Intent(this, CustomerLocationActivity.class);
			intent.putExtra("isReportLocation", true);
			intent.putExtra("custId", mCustId);
			startActivityForResult(intent, RequestCode.CUSTOMER_LOCATION);
		} else {
			Utils.showToast("没有编辑权限");
		}
	}

	/**
	 * 关注
	 */
	private void changeAttention() {
		// The local update broadcast is sent before the request, so it goes out whether or not the
		// change succeeds.
		Bundle data = new Bundle();

		sendBroadcastLocal("com.action.customer.info.update", data);

		showDialog();
		if (attentionRequestResult != null) {
			attentionRequestResult.cancle();
			attentionRequestResult = null;
		}
		final String attention = entity.get("attention");
		Map<String, String> paramsMap = new HashMap<String, String>();
		// The type sent is the current state: "1" when followed, "0" otherwise. For example,
		// attention "1" sends type "1"; on success attention becomes "0" and the unfollow toast
		// shows.
		paramsMap.put("type", "1".equals(attention) ? String.valueOf(1) : String.valueOf(0));
		paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));
		paramsMap.put("id", mCustId);

		attentionRequestResult = HttpRequestProxy.getInstance().request(String.class, R.string.action_customer_attention, paramsMap,

		new SubRequestCallback<String>() {
			@Override
			public void success(String s) {
				try {
					// On success the local flag is flipped without reloading, and the dynamics
					// fragment is told the new state.
					if ("1".equals(attention)) {
						if (entity != null) {
							entity.put("attention", "0");
						}
						showToast(R.string.customer_unfollow_success);
					} else {
						if (entity != null) {
							entity.put("attention", "1");
						}
						showToast(R.string.customer_followed_success);
					}
					mDynamicFragment.setIsFocus("1".equals(entity.get("attention")));
				} catch (Exception e) {
					logger.error("Exception: " + Utils.getStackTrace(e));
				} finally {
					// setData runs in finally, so the header icon is redrawn even if applying the
					// result threw.
					dismissDialog();
					setData();
				}
			}

			@Override
			public void responseError(int resultCode, String errorMessage) {
				dismissDialog();
			}

			@Override
			public void serverFailure(RetrofitError error) {
				dismissDialog();
			}
		}, true);
	}

	/**
	 * Fetches the customer's contacts fresh on every tap, then lets showList build the email or
	 * phone picker from them.
	 */
	private void loadContactsMsg(final int flag) {
		// 邮箱加载客户联系人信息
		if (customerContactsRequestResult != null) {
			customerContactsRequestResult.cancle();
			customerContactsRequestResult = null;
		}
		showDialog();
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("ids", mCustId);
		paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));
		customerContactsRequestResult = HttpRequestProxy.getInstance().request(new TypeToken<Result<List<CustomerContact>>>() {
		}.getType(), R.string.action_customer_contacts, paramsMap, new SubRequestCallback<List<CustomerContact>>() {

			@Override
			public void success(List<CustomerContact> result) {
				try {
					// The fetched contacts replace those on mCustomer. Exceptions from building
					// the list are swallowed, and the dialog is still dismissed.
					mCustomer.setContacts(result);
					showList(mCustomer, flag);
				} catch (Exception e) {
				} finally {
					Utils.dismissDialog();
				}
			}

			@Override
			public void responseError(int resultCode, String errorMessage) {
				Utils.dismissDialog();
			}

			@Override
			public void serverFailure(RetrofitError error) {
				Utils.dismissDialog();
			}
		}, true);
	}

	/**
	 * Sends the chosen pool id for this customer. On success the page reloads through loadData,
	 * which refreshes mCustomer and the detail fragment.
	 */
	private void doChangePools(final CustomItem item, String poolId) {
		showDialog();
		if (changePoolsRequestResult != null) {
			changePoolsRequestResult.cancle();
			changePoolsRequestResult = null;
		}
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));
		paramsMap.put("ids", mCustId);
		paramsMap.put("poolId", poolId);

		changePoolsRequestResult = HttpRequestProxy.getInstance().request(String.class, R.string.action_change_pools, paramsMap,

		new SubRequestCallback<String>() {
			@Override
			public void success(String s) {
				dismissDialog();
				showToast(R.string.contacts_update_success);
				showDialog();
				loadData();
			}

			@Override
			public void responseError(int resultCode, String errorMessage) {
				dismissDialog();
			}

			@Override
			public void serverFailure(RetrofitError error) {
				dismissDialog();
			}
		}, true);

	}

	/**
	 * Sends the chosen cooperation status id. On success the page reloads, and the reload also
	 * refreshes mCooperationState.
	 */
	private void doChangeCooperation(final CustomItem item, String statusId) {
		showDialog();
		if (changeCoopRequestResult != null) {
			changeCoopRequestResult.cancle();
			changeCoopRequestResult = null;
		}
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));
		paramsMap.put("ids", mCustId);
		paramsMap.put("statusId", statusId);
		changeCoopRequestResult = HttpRequestProxy.getInstance().request(String.class, R.string.action_change_cooperation, paramsMap,
				new SubRequestCallback<String>() {

					@Override
					public void success(String s) {
						dismissDialog();
						showToast(R.string.contacts_update_success);
						showDialog();
						loadData();
					}

					@Override
					public void responseError(int resultCode, String errorMessage) {
						dismissDialog();
					}

					@Override
					public void serverFailure(RetrofitError error) {
						dismissDialog();
					}
				}, true);
	}

	/**
	 * Builds dialog rows of type 0x02 (email) for flag 0 and type 0x00 (phone) otherwise, skipping
	 * empty values.
	 */
	private void showList(CustomerBase customer, int flag) {
		final List<ContactsDialogData> dataList = new ArrayList<ContactsDialogData>();
		List<CustomerContact> items = customer.getContacts();
		if (items != null) {
			for (int i = 0; i < items.size(); i++) {
				CustomerContact contact = items.get(i);
				if (flag == 0) {
					if (!TextUtils.isEmpty(contact.getEmail())) {
						dataList.add(new ContactsDialogData(0x02, contact.getEmail(), contact.getName() == null ? null : contact
								.getName(), contact.getId()));
					}
				} else {
					// A contact with both a telephone and a mobile number yields two rows.
					if (!TextUtils.isEmpty(contact.getTel())) {
						dataList.add(new ContactsDialogData(0x00, contact.getTel(), contact.getName() == null ? null : contact
								.getName(), contact.getId()));
					}
					if (!TextUtils.isEmpty(contact.getMobile())) {
						dataList.add(new ContactsDialogData(0x00, contact.getMobile(), contact.getName() == null ? null : contact
								.getName(), contact.getId()));
					}
				}

			}
		}

		// The customer's own email or telephone goes in at index 0, ahead of all contacts. For
		// example, a customer tel plus one contact with tel and mobile gives three rows, the
		// customer first.
		if (flag == 0) {
			if (!TextUtils.isEmpty(entity.get("email"))) {
				dataList.add(0, new ContactsDialogData(0x02, entity.get("email"), entity.get("name")));
			}
		} else {
			if (!TextUtils.isEmpty(entity.get("tel"))) {
				ContactsDialogData contactsDialogData = new ContactsDialogData(0x00, entity.get("tel"), entity.get("name"));
				// Rows marked as the customer's own number are dialled without linker extras.
				contactsDialogData.setIsCustomer(true);
				dataList.add(0, contactsDialogData);
			}
		}

		// With no rows, a toast matching the flag is shown instead of a dialog.
		if (dataList.size() == 0) {
			if (flag == 0) {
				Utils.showToast(R.string.contacts_not_found_mail_address);
			} else {
				Utils.showToast(R.string.contacts_not_found_contact);
			}

		} else {
			final ListDialog mDialog = new ListDialog(this);
			mDialog.setAdapter(new ContactsDialogAdapter(this, dataList));
			mDialog.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (mDialog != null) {
						mDialog.dismiss();
					}
					int type = dataList.get(position).getDataType();
					String data = dataList.get(position).getData();
					switch (type) {
					case 0x00:
						// calling
						Intent intent = new Intent(CustomerHomePageActivity2.this, DialingActivity.class);
						intent.putExtra("customerId", mCustId);// customerid
						intent.putExtra("customerName", entity.get("name"));// customername
						if (dataList.get(position).isCustomer()) {
							// 拨打客户电话
						} else {
							// A contact id of 0 or less is sent as an empty linkerId.
							intent.putExtra("linkerId", dataList.get(position).getContactId() > 0 ? dataList.get(position)
									.getContactId() + "" : "");
							intent.putExtra("linkerName", dataList.get(position).getName() + "");// linkername

						}
						intent.putExtra("calleeNbr", String.valueOf(data));
						// The DialingActivity intent is handed to PhoneUtils.callHbyPhone rather
						// than started directly.
						PhoneUtils.callHbyPhone(CustomerHomePageActivity2.this, intent);
						break;
					case 0x02:
						// send mail
						EmailUtil.sendMail(CustomerHomePageActivity2.this, data, DataUtils.getUserId());
						break;
					default:
						break;
					}
				}
			});
			mDialog.show();
		}

	}

	/**
	 * Opens the same contact picker for the action_1 and action_2 views from a list given at
	 * construction. Its item handling matches the listener in showList.
	 */
	class MyOnClickListener implements OnClickListener, OnItemClickListener {
		private ListDialog mDialog;
		private List<ContactsDialogData> dataList;

		public MyOnClickListener(List<ContactsDialogData> dataList) {
			this.dataList = dataList;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.action_1:
			case R.id.action_2:
				if (dataList != null && dataList.size() > 0) {
					mDialog = new ListDialog(CustomerHomePageActivity2.this);
					mDialog.setAdapter(new ContactsDialogAdapter(CustomerHomePageActivity2.this, dataList));
					mDialog.setOnItemClickListener(this);
					mDialog.show();
				} else {
					Utils.showToast(R.string.contacts_not_found_contact);
				}
				break;
			default:
				break;
			}

		}

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			if (mDialog != null) {
				mDialog.dismiss();
			}
			int type = dataList.get(position).getDataType();
			String data = dataList.get(position).getData();
			switch (type) {
			case 0x00:
				// calling
				Intent intent = new Intent(CustomerHomePageActivity2.this, DialingActivity.class);
				intent.putExtra("customerId", mCustId);// customerid
				intent.putExtra("customerName", entity.get("name"));// customername
				if (dataList.get(position).isCustomer()) {
					// 拨打客户电话
				} else {
					intent.putExtra("linkerId", dataList.get(position).getContactId() > 0 ? dataList.get(position).getContactId() + ""
							: "");
					intent.putExtra("linkerName", dataList.get(position).getName() + "");// linkername
				}
				intent.putExtra("calleeNbr", String.valueOf(data));
				PhoneUtils.callHbyPhone(CustomerHomePageActivity2.this, intent);
				break;
			case 0x02:
				// send mail
				EmailUtil.sendMail(CustomerHomePageActivity2.this, data, DataUtils.getUserId());
				break;
			default:
				break;
			}

		}

	}

	/**
	 * Shows a dialog of follow-up type labels; nothing is shown when the list is empty.
	 */
	private void showCustomerFollowMenu() {
		List<String> mItems = getMenuItems();
		if (mItems.size() > 0) {
			mDialog = new ListDialog(this);
			mDialog.setAdapter(new DialogItemStrAdapter(this, mItems));
			mDialog.setOnItemClickListener(new MyDialogItemClickListener());
			mDialog.show();
		}
	}

	class MyDialogItemClickListener implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			// The tapped position indexes mTypes directly, relying on mItems having been built in
			// the same order.
			if (mDialog != null) {
				mDialog.dismiss();
			}
			CboValue value = mTypes.get(position);
			// Type value "66" opens DynamicCreateActivity with its own title and attachment
			// options. Every other type opens it with the general compose title and the type
			// picker visible.
			if ("66".equals(value.getValue())) {
				Intent intent = new Intent(CustomerHomePageActivity2.this, DynamicCreateActivity.class);
				intent.putExtra("actionType", 2);
				intent.putExtra("groupTypeId", ItemTypeEnum.Customer.getValue());
				intent.putExtra("groupId", mCustId);
				intent.putExtra("groupName", entity.get("name"));

				intent.putExtra("changeable", false);
				intent.putExtra("mDynamicType", 18);
				intent.putExtra("id", Long.valueOf(mCustId));
				intent.putExtra("topBarTitle", getResources().getString(R.string.business_callon));
				intent.putExtra("isBtnFaceVisible", true);
				intent.putExtra("isBtnImageVisible", true);
				intent.putExtra("isEmpty2Visible", true);
				intent.putExtra("isBtnFileVisible", true);
				intent.putExtra("isEmpty3Visible", true);
				intent.putExtra("cboValue", value);

				intent.putExtra("isFocus", "1".equals(entity.get("attention")));
				startActivity(intent);
			} else {
				Intent intent = new Intent(CustomerHomePageActivity2.this, DynamicCreateActivity.class);
				intent.putExtra("groupTypeId", ItemTypeEnum.Customer.getValue());
				intent.putExtra("mDynamicType", 18);
				intent.putExtra("groupId", mCustId);
				intent.putExtra("groupName", entity.get("name"));

				intent.putExtra("changeable", false);
				intent.putExtra("cboValue", value);
				intent.putExtra("id", Long.valueOf(mCustId));
				intent.putExtra("topBarTitle", "写动态");

				intent.putExtra("isTypeLayoutVisible", true);
				intent.putExtra("isBtnFaceVisible", true);
				intent.putExtra("isTypeLayoutVisible", true);
				intent.putExtra("isBtnFaceVisible", true);
				intent.putExtra("isBtnAtVisible", true);
				intent.putExtra("isEmpty1Visible", true);
				intent.putExtra("isFromDynamic", true);
				intent.putExtra("isBtnAddVisible", true);
				intent.putExtra("isBtnFirstvisitVisible", true);

				intent.putExtra("isFocus", "1".equals(entity.get("attention")));

				startActivity(intent);
			}
		}

	}

	@Override
	public void onMenuShouldShow() {
		getDynamicType();
	}

	@Override
	public void onRefreshComplete() {

	}

	@Override
	public void onRefreshing() {

	}

	private List<String> getMenuItems() {
		// Labels are built only on the first call and then reused.
		if (mItems == null) {
			mItems = new ArrayList<String>();
			for (int i = 0; i < mTypes.size(); i++) {
				mItems.add(mTypes.get(i).getLabel());
			}
		}
		return mItems;
	}

	private void getDynamicType() {
		// The local database is tried once; a SQLException is printed and falls through to the
		// server request.
		if (mTypes == null) {
			DBHelper helper = DBHelper.getInstance();
			try {
				CboValueDaoImpl cboValueDao = (CboValueDaoImpl) helper.getDao(CboValue.class);
				mTypes = cboValueDao.getById("7");
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		// A non-null database result shows the menu at once, even if it is empty, in which case
		// showCustomerFollowMenu shows nothing. Only a null result triggers the request.
		if (mTypes != null) {
			showCustomerFollowMenu();
		} else {
			if (cboValuesRequestResult != null) {
				cboValuesRequestResult.cancle();
				cboValuesRequestResult = null;
			}
			showDialog();
			Map<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put("id", "7");
			cboValuesRequestResult = HttpRequestProxy.getInstance().request(new TypeToken<Result<List<CboValue>>>() {
			}.getType(), R.string.action_common_loadCboValue, paramsMap, new SubRequestCallback<List<CboValue>>() {

				@Override
				public void success(List<CboValue> cboValues) {
					try {
						mTypes = cboValues;
						// An empty or null server response stores the result but shows no menu.
						if (mTypes != null && mTypes.size() > 0) {
							showCustomerFollowMenu();
						}
					} catch (Exception e) {
					} finally {
						dismissDialog();
					}
				}

				@Override
				public void responseError(int resultCode, String errorMessage) {
					dismissDialog();
				}

				@Override
				public void serverFailure(RetrofitError error) {
					dismissDialog();
				}
			}, true);
		}
	}

	private void delete() {
		// Deletion is refused, with a toast, when mCooperationState equals either of two fixed
		// codes; no request is sent then.
		if ("5011".equals(mCooperationState)) {
			showToast("正在合作的客户不允许删除");
		} else if ("5012".equals(mCooperationState)) {
			showToast("曾经为合作的客户不允许删除");
		} else {
			if (deleteCustomerRequestResult != null) {
				deleteCustomerRequestResult.cancle();
				deleteCustomerRequestResult = null;
			}
			showDialog();
			// 删除
			int action = R.string.action_deleteCustomer;
			Map<String, String> paramsMap = new HashMap<String, String>();

			// A customer opened from a market with a positive activityId is unbound from that
			// activity instead of deleted, using different parameter names.
			if (isFromMarket && activityId > 0) {
				action = R.string.action_market_contract_unbind;
				paramsMap.put("customerIds", mCustId);
				paramsMap.put("activityId", "" + activityId);
			} else {
				paramsMap.put("id", mCustId);
				paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));
			}

			deleteCustomerRequestResult = HttpRequestProxy.getInstance().request((Type) Result.class, action, paramsMap,
					new SubRequestCallback<Object>() {

						@Override
						public void success(Object o) {
							try {
								showToast(R.string.customer_delete_success);

								Bundle data = new Bundle();
								ArrayList<String> customers = new ArrayList<String>();
								customers.add(mCustId);
								data.putSerializable("key_customers", customers);
								// On success the id is broadcast on the local remove action and
								// the page closes.
								sendBroadcastLocal("com.action.customer.info.remove", data);
								finish();
							} catch (Exception e) {
								logger.error("Exception: " + Utils.getStackTrace(e));
								showToast(R.string.customer_delete_exception);
							} finally {
								dismissDialog();
							}
						}

						@Override
						public void responseError(int resultCode, String errorMessage) {
							dismissDialog();
						}

						@Override
						public void serverFailure(RetrofitError error) {
							dismissDialog();
						}

					}, true);
		}

	}

	private void editCustomer() {
		Intent intent = new Intent(this, CustomerCreateActivity.class);
		intent.putExtra("isEdit", true);
		intent.putExtra("customer", mCustomer);
		// Request code 40005 is handled in onActivityResult by reloading the customer.
		startActivityForResult(intent, 40005);
	}

	private void addContacts() {
		// The privilege is checked again here, even though the menu item is added only for
		// privileged users.
		if (!DataUtils.isPrivileged("Contact", "add", DataUtils.getUserId())) {
			Utils.showNoPrivilegesTips();
			return;
		}
		Intent intent = new Intent(this, CustomerContactCreateActivity.class);
		intent.putExtra("customerId", mCustId);// customerid
		intent.putExtra("customerName", entity.get("name"));// customername

		startActivityForResult(intent, RequestCode.CUSTOMER_ADD_CONTACT);
	}

	/**
	 * Unlike the other add actions, this one checks no privilege.
	 */
	private void addTasks() {
		Intent intent = new Intent(this, TaskCreateActivity.class);
		intent.putExtra("itemid", Long.valueOf(mCustId));
		intent.putExtra("itemName", entity.get("name"));
		intent.putExtra("module", "Customer");

		startActivityForResult(intent, RequestCode.CUSTOMER_ADD_TASK);
	}

	private void addOppo() {
		if (!DataUtils.isPrivileged("Opportunity", "add", DataUtils.getUserId())) {
			Utils.showNoPrivilegesTips();
			return;
		}
		Intent intent = new Intent(this, OppoCreatActivity.class);
		intent.putExtra("customerId", mCustId);
		intent.putExtra("customerName", entity.get("name"));
		intent.putExtra("module", Module.CUSTOMER.getName());

		startActivityForResult(intent, RequestCode.CUSTOMER_ADD_OPPO);
	}

	private void addContract() {
		if (!DataUtils.isPrivileged("Contract", "add", DataUtils.getUserId())) {
			Utils.showNoPrivilegesTips();
			return;
		}
		Intent intent = new Intent(this, ContractCreatActivity.class);
		intent.putExtra("customerId", mCustId);
		intent.putExtra("customerName", entity.get("name"));
		intent.putExtra("module", Module.CUSTOMER.getName());
		startActivityForResult(intent, RequestCode.CUSTOMER_ADD_CONTRACT);

	}

	private void transfer() {
		toContactsActivity();
	}

	/**
	 * Returns true only when the string form of employeeId equals the entity's "ownerId", and
	 * shows a toast otherwise.
	 */
	private boolean judgeRight() {
		if (!String.valueOf(employeeId).equals(entity.get("ownerId"))) {
			showToast(R.string.common_not_your_customer);
			return false;
		}
		return true;
	}

	/**
	 * Finds the custom item mapped as "cstName" and lists its values by their "lable" entries. If
	 * no item matches, no dialog appears.
	 */
	private void changeCooperation() {
		CustomItem item = null;
		for (int i = 0; i < customItems.size(); i++) {
			if ("cstName".equals(customItems.get(i).getMappingName())) {
				item = customItems.get(i);
				break;
			}
		}
		final CustomItem item1 = item;
		if (item != null) {
			final List<Map<String, Object>> values = item.getValues();
			List<ItemWithColor> itemWithColors = new ArrayList<DialogItemWithColorAdapter.ItemWithColor>();
			for (int i = 0; i < values.size(); i++) {
				itemWithColors.add(new ItemWithColor(String.valueOf(values.get(i).get("lable")), R.color.dialog_bg_normal));
			}
			final ListDialog mDialog = new ListDialog(this);
			mDialog.setAdapter(new DialogItemWithColorAdapter(this, itemWithColors));
			mDialog.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					mDialog.dismiss();

					// The id goes through BigDecimal so that a number held as a decimal is sent as
					// a whole number: for example, 12.0 becomes "12".
					String statusId = String.valueOf(new BigDecimal(String.valueOf(values.get(position).get("id"))).longValue());
					doChangeCooperation(item1, statusId);
				}
			});
			mDialog.show();
		}
	}

	/**
	 * Same flow as changeCooperation, for the item mapped as "cust_pool", ending in doChangePools.
	 */
	private void changePools() {
		CustomItem item = null;
		for (int i = 0; i < customItems.size(); i++) {
			if ("cust_pool".equals(customItems.get(i).getMappingName())) {
				item = customItems.get(i);
				break;
			}
		}
		final CustomItem item1 = item;
		if (item != null) {
			final List<Map<String, Object>> values = item.getValues();
			List<ItemWithColor> itemWithColors = new ArrayList<DialogItemWithColorAdapter.ItemWithColor>();
			for (int i = 0; i < values.size(); i++) {
				itemWithColors.add(new ItemWithColor(String.valueOf(values.get(i).get("lable")), R.color.dialog_bg_normal));
			}
			final ListDialog mDialog = new ListDialog(this);
			mDialog.setAdapter(new DialogItemWithColorAdapter(this, itemWithColors));
			mDialog.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					mDialog.dismiss();
					String poolId = String.valueOf(new BigDecimal(String.valueOf(values.get(position).get("id"))).longValue());
					doChangePools(item1, poolId);
				}
			});
			mDialog.show();
		}

	}

	/**
	 * Opens the employee picker for a transfer, with "radio" set. The owner is put in the filter
	 * set after clearing earlier selections, and the choice comes back under
	 * RequestCode.CUSTOMER_TRANSFER.
	 */
	private void toContactsActivity() {
		Intent intent = new Intent(this, ContactsActivity.class);
		if (entity != null && entity.get("ownerId") != null) {
			List<Employee> filterEmps = new ArrayList<Employee>();
			Employee employee = new Employee();
			employee.setId(Long.valueOf(entity.get("ownerId")));
			filterEmps.add(employee);
			searchDataSetHolder.clear();
			searchDataSetHolder.setFilterDataSet(filterEmps);
		}
		intent.putExtra("module", Module.CUSTOMER.getValue());
		intent.putExtra("radio", true);
		startActivityForResult(intent, RequestCode.CUSTOMER_TRANSFER);
	}

	/**
	 * Grants the listed users access to this customer. On success it only shows a toast and does
	 * not reload.
	 */
	private void shareCust(String employeeIds) {
		showDialog();
		if (shareRequestResult != null) {
			shareRequestResult.cancle();
			shareRequestResult = null;
		}
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));
		paramsMap.put("userIds", employeeIds);
		paramsMap.put("custId", mCustId);
		paramsMap.put("batch", "batch");
		shareRequestResult = HttpRequestProxy.getInstance().request(Object.class, R.string.action_updateCustShareAclsForBatch, paramsMap,
				new SubRequestCallback<Object>() {
					@Override
					public void success(Object object) {
						dismissDialog();
						showToast(R.string.customer_add_cust_success);
					}

					@Override
					public void responseError(int resultCode, String errorMessage) {
						dismissDialog();
					}

					@Override
					public void serverFailure(RetrofitError error) {
						dismissDialog();
					}
				}, true);
	}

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
	protected void onDestroy() {
		// Cancels every outstanding request handle that is still set, then stops location updates.
		super.onDestroy();
		if (loadDynamicRequestResult != null) {
			loadDynamicRequestResult.cancle();
			loadDynamicRequestResult = null;
		}
		if (deleteCustomerRequestResult != null) {
			deleteCustomerRequestResult.cancle();
			deleteCustomerRequestResult = null;
		}
		if (attentionRequestResult != null) {
			attentionRequestResult.cancle();
			attentionRequestResult = null;
		}
		if (customerContactsRequestResult != null) {
			customerContactsRequestResult.cancle();
			customerContactsRequestResult = null;
		}
		if (cboValuesRequestResult != null) {
			cboValuesRequestResult.cancle();
			cboValuesRequestResult = null;
		}
		if (shareRequestResult != null) {
			shareRequestResult.cancle();
			shareRequestResult = null;
		}
		if (loadCustomerRequestResult != null) {
			loadCustomerRequestResult.cancle();
			loadCustomerRequestResult = null;
		}
		if (changePoolsRequestResult != null) {
			changePoolsRequestResult.cancle();
			changePoolsRequestResult = null;
		}
		if (changeCoopRequestResult != null) {
			changeCoopRequestResult.cancle();
			changeCoopRequestResult = null;
		}
		deactivate();

	}

}
