/*
 * Shows one contract's home page: it loads the contract detail by id, fills a header with subject,
 * customer, dates, stage and approval label, and hosts four tabbed fragments plus a right-hand
 * drawer menu chosen from the contract's checkstatus code. Abolish, terminate and submit either
 * call the server directly, when the approval check answered "N", or open an approval screen and
 * finish the submission in onActivityResult. Every successful state change goes through
 * updateApprovalData, which rewrites the header and menu and broadcasts the new code. Broadcasts
 * about contract info or payments reload the detail, and the picked transfer target comes back
 * through searchDataSetHolder.
 */
package com.elvania.crm.activity.contract;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.elvania.crm.activity.BaseHomePageActivity;
import com.elvania.crm.activity.ContactsActivity;
import com.elvania.crm.activity.approval.ApprovalProcessActivity;
import com.elvania.crm.activity.document.DocumentUploadActivity;
import com.elvania.crm.activity.task.TaskCreateActivity;
import com.elvania.crm.adapter.DialogItemWithColorAdapter;
import com.elvania.crm.adapter.customer.RightMenuListAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.constant.RequestCode;
import com.elvania.crm.data.holder.SearchDataSetHolder;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.approval.DocumentDetail;
import com.elvania.crm.data.model.contract.ContractFormInfo;
import com.elvania.crm.data.model.contract.ContractInfo;
import com.elvania.crm.data.model.customer.saas.CustomItem;
import com.elvania.crm.data.model.customer.saas.CustomerBase;
import com.elvania.crm.data.model.opportunity.OppoInfo;
import com.elvania.crm.fragment.DynamicFragment;
import com.elvania.crm.fragment.contract.PayMentsFragment;
import com.elvania.crm.fragment.customer.RelatedInfoFragment;
import com.elvania.crm.fragment.opportunity.OppoDetailFragment;
import com.elvania.crm.listener.SearchDataSetAccessible;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.retrofit2.apiwrapper.ContractApiWrapper;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.OperationListener;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.UserInfoUtil;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.approval.ApprovalUtils;
import com.elvania.crm.util.contract.ContractUtil;
import com.elvania.crm.util.opportunity.OppoUtil;
import com.elvania.crm.widget.SlidingTabIndicator;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.crm.widget.customer.ListDialog;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.saas.crm.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

import rx.Subscriber;
import rx.Subscription;

/**
 * 合同首页
 */
public class ContractHomePageActivity extends BaseHomePageActivity implements View.OnClickListener, SearchDataSetAccessible<Employee> {
	/**
	 * Contract id from the "id" extra; onCreate closes the screen when it is empty, and many
	 * methods parse it with Long.valueOf.
	 */
	private String mContractId;
	private CustomerBase mCustomerBase;

	/**
	 * Switches between loading, error and content; clicking the error state repeats loadData.
	 */
	private BaseEmptyView emptyView;
	private List<Fragment> fragments = new ArrayList<Fragment>();
	private OppoDetailFragment mDetailFragment;

	private TextView tvName;

	private View llAttentStatus;
	private DynamicFragment mDynamicFragment;
	private PayMentsFragment mPayMentsFragment;
	/**
	 * Status choices taken from the item whose mapping name is "status"; each map holds an "id"
	 * and a "lable". Built once by setStageMap and kept across later loads.
	 */
	private List<Map<String, Object>> stageMap = null;
	private RequestResult<CustomerBase> loadDynamicRequestResult;

	private RelatedInfoFragment relatedInfFragmentS;
	private String mName;

	private TextView stageStatusTv;
	private View ApprovalLayout;
	private View stageLayout;
	private TextView tvApproval;
	private TextView tvTime;
	private TextView tvCustomerName;
	/**
	 * Approval document id from the intent extra or the loaded detail when positive, or from a
	 * modify-approval result; the approval label opens the process only when this is above zero.
	 */
	private long aprvDocumentId;
	/**
	 * Field map of the loaded contract; null until the first successful load, and read without a
	 * null check by getFragments, getMenuItemsTop and the submit methods.
	 */
	private Map<String, String> entity;
	/**
	 * Value of mApprovelStates meaning no approval is needed: status changes then go straight to
	 * submitContractWithoutApproal instead of an approval screen.
	 */
	private String NO_APPROVEL_STATES = "N";
	/**
	 * Answer of loadCheckApproval; null until the server replies, and set to "N" when the check
	 * fails.
	 */
	private String mApprovelStates;
	private String ownerId;

	/**
	 * State code as a string, read from entity and then overwritten by menu actions just before a
	 * submission; getMenuItemsTop picks the menu items from it.
	 */
	private String checkstatus;
	private String mType;
	/**
	 * Id carried by an update broadcast; once set, loadData requests it instead of mContractId.
	 */
	private String mContractNewId;
	private ConfirmDialog confirmDialog;
	/**
	 * Existing approval document found by loadEditDocumentInfos; when present it is passed to
	 * approval screens and a submission result is sent as a modification of it.
	 */
	private DocumentDetail documentDetailAsEdit;

	/**
	 * Each request kind keeps its own subscription so a new call first unsubscribes the one still
	 * running; each is also added to mCompositeSubscription.
	 */
	private Subscription withoutContractApproveSubscription;
	private Subscription newContractApproveSubscription;
	private Subscription editContractApproveSubscription;
	private Subscription getDocumentSubscription;
	private Subscription getCheckApprovelSubscription;

	private RequestResult<Object> moveRequestResult;
	private RequestResult<Object> attentRequestResult;
	private RequestResult<Object> updateStatusReques = null;

	private RequestResult<ContractFormInfo> fromReques = null;

	/**
	 * Holds the employees picked in the contact screen, exposed through the
	 * SearchDataSetAccessible methods; onActivityResult reads the selection for request 9014.
	 */
	private SearchDataSetHolder<Employee> searchDataSetHolder = new SearchDataSetHolder<Employee>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTvLeft(0, R.mipmap.common_back);
		setTvRightNextDraw(R.mipmap.catalog);
		getTopbarTitle().setText(R.string.contract_main);

		this.mContractId = getIntent().getStringExtra("id");
		// The default 0 when the extra is missing leaves aprvDocumentId untouched.
		long documentId = getIntent().getLongExtra("intent_param_document_id", 0);
		if (documentId > 0) {
			aprvDocumentId = documentId;
		}

		// Without an id nothing can be loaded, so the screen closes before any request starts.
		if (!StringUtils.hasLength(mContractId)) {
			finish();
			return;
		}

		// Three requests now run at once: the detail, any existing approval document, and whether
		// approval is needed; their answers can arrive in any order.
		loadData();

		if (StringUtils.hasLength(mContractId)) {
			loadEditDocumentInfos(Long.valueOf(mContractId));
		}
		loadCheckApproval();
	}

	/**
	 * Asks the server whether contract changes need approval and stores the answer in
	 * mApprovelStates. A failure shows a toast and falls back to "N", so later actions take the
	 * direct path.
	 */
	private void loadCheckApproval() {
		if (null != getCheckApprovelSubscription && !getCheckApprovelSubscription.isUnsubscribed()) {
			getCheckApprovelSubscription.unsubscribe();
		}
		getCheckApprovelSubscription =
						ContractApiWrapper.getInstance().getCheckApproval(null).subscribe(new Subscriber<String>() {
			@Override
			public void onCompleted() {
			}

			@Override
			public void onError(Throwable e) {
				ApprovalUtils.showExceptionToast(e, false);
				mApprovelStates = NO_APPROVEL_STATES;
			}

			@Override
			public void onNext(String result) {
				mApprovelStates = result;
			}
		});
		mCompositeSubscription.add(getCheckApprovelSubscription);
	}

	/**
	 * Fetches the approval document tied to the contract id; on error documentDetailAsEdit keeps
	 * its value, so a later approval result is submitted as a new document.
	 */
	private void loadEditDocumentInfos(Long businessId) {
		if (null != getDocumentSubscription && !getDocumentSubscription.isUnsubscribed()) {
			getDocumentSubscription.unsubscribe();
		}
		getDocumentSubscription = ContractApiWrapper.getInstance().getDocumentInfos(businessId, null).subscribe(new Subscriber<DocumentDetail>() {
			@Override
			public void onCompleted() {
			}

			@Override
			public void onError(Throwable e) {
				ApprovalUtils.showExceptionToast(e, false);
			}

			@Override
			public void onNext(DocumentDetail documentDetail) {
				documentDetailAsEdit = documentDetail;
			}
		});
		mCompositeSubscription.add(getDocumentSubscription);
	}

	/**
	 * Loads the contract detail; on success it updates the detail fragment, strips payment items,
	 * caches entity and refreshes the header. A pending load is cancelled first so only the latest
	 * answer is applied.
	 */
	private void loadData() {
		if (loadDynamicRequestResult != null) {
			loadDynamicRequestResult.cancle();
			loadDynamicRequestResult = null;
		}
		Map<String, String> paramsMap = new HashMap<String, String>();
		// An id sent by a broadcast takes precedence over the one from the intent.
		paramsMap.put("id", TextUtils.isEmpty(mContractNewId) ? mContractId : mContractNewId);
		paramsMap.put("CONSTANT_OWNERID", employeeId + "");
		loadDynamicRequestResult = HttpRequestProxy.getInstance().request(CustomerBase.class, R.string.action_contract_detailView, paramsMap, new SubRequestCallback<CustomerBase>() {

			@Override
			public void success(CustomerBase customerBase) {
				emptyView.showContent();
				mCustomerBase = customerBase;
				// A positive id from the server replaces the one from the intent; zero or less
				// keeps the current value.
				if (mCustomerBase.getAprvDocumentId() > 0) {
					aprvDocumentId = mCustomerBase.getAprvDocumentId();
				}
				// If the detail fragment rejects the data, the screen closes and starts a fresh
				// copy of itself with the same id and document id.
				try {
					if (mDetailFragment != null) {
						mDetailFragment.setData(mCustomerBase);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					finish();
					Intent intent = new Intent(ContractHomePageActivity.this, ContractHomePageActivity.class);
					intent.putExtra("id", mContractId);
					intent.putExtra("intent_param_document_id", aprvDocumentId);
					startActivity(intent);
				}

				// Stores the currency unit in the static UserInfoUtil.unit.
				UserInfoUtil.unit = customerBase.getUnit();
				// removeItem runs before showDetail, so payment items are gone before setStageMap
				// walks the same list.
				removeItem();
				entity = mCustomerBase.getEntity();
				showDetail();
			}

			@Override
			public void responseError(int resultCode, String errorMessage) {
				emptyView.showError();
				// A missing user or forbidden answer closes the screen; other errors leave the
				// error view, whose click retries.
				if ((resultCode == Common.HttpStatusCode.LOGIN_USER_NOT_FOUND.getValue()) || (resultCode == Common.HttpStatusCode.CLIENT_ERROR_FORBIDDEN.getValue())) {
					finish();
				}
			}

			@Override
			public void serverFailure(RetrofitError error) {
				emptyView.showError();
			}
		}, new Boolean[] { true });
	}

	/**
	 * Removes, in place, every item mapped to "payment" or "invoicePayment". The index advances
	 * only when nothing was removed, because removal shifts the next item into the same slot: for
	 * [payment, invoicePayment, status] index 0 is checked three times and the loop ends at 1.
	 */
	private void removeItem() {
		if (mCustomerBase == null || mCustomerBase.getItems() == null) {
			return;
		}
		List<CustomItem> customItemList = mCustomerBase.getItems();
		for (int i = 0; i < customItemList.size();) {
			CustomItem customItem = customItemList.get(i);
			if ("payment".equals(customItem.getMappingName())) {
				customItemList.remove(customItem);
			} else if ("invoicePayment".equals(customItem.getMappingName())) {
				customItemList.remove(customItem);
			} else {
				i++;
			}
		}
	}

	/**
	 * Fills the header from entity; it does nothing until both the detail and its entity map
	 * exist.
	 */
	private void initDataView() {
		if (mCustomerBase == null || entity == null) {
			return;
		}

		ownerId = entity.get("ownerId");
		mName = entity.get("subject");
		tvName.setText(mName);
		tvCustomerName.setText(entity.get("customName"));
		String beginDate = entity.get("begindate");
		String endDate = entity.get("enddate");
		String time = "";
		// Both dates empty shows a single unfilled text; with one empty, the filled value appears
		// and the unfilled resource string takes the empty side of the separator.
		if (TextUtils.isEmpty(beginDate) && TextUtils.isEmpty(endDate)) {
			time = "未填写";
		} else {
			time = (TextUtils.isEmpty(beginDate) ? getResources().getString(R.string.unfilled) : beginDate) + " 至 " + (TextUtils.isEmpty(endDate) ? getResources().getString(R.string.unfilled) : endDate);
		}
		tvTime.setText(time);
		// setStageName also builds stageMap on its first call.
		this.setStageName(entity.get("status"));
		checkstatus = entity.get("checkstatus");
		// The approval label is set only for a non-empty code, which Integer.valueOf requires to
		// be numeric.
		if (StringUtils.hasLength(checkstatus)) {
			tvApproval.setText(ContractUtil.getCheckStatus(Integer.valueOf(checkstatus)));
		}

		// The stage area becomes clickable only once a detail has been shown.
		stageLayout.setOnClickListener(this);
	}

	private void setMoney() {
		String payments = "0";
		if (entity.containsKey("payment")) {
			payments = entity.get("payment");
		}
		payments = OppoUtil.numberFormat(new BigDecimal(payments), "") + mCustomerBase.getUnit();
		String totalMoney = entity.get("total");
		if (TextUtils.isEmpty(totalMoney)) {
			totalMoney = "0";
		}
		totalMoney = OppoUtil.numberFormat(new BigDecimal(totalMoney), "") + mCustomerBase.getUnit();
		tvTime.setText(getString(R.string.contract_payments) + payments + "/" + getString(R.string.contract_total_money) + totalMoney);
	}

	/**
	 * Shows the label whose id matches stageId, or a prompt when stageId is empty. Ids are
	 * normalized through BigDecimal, so a stored id of 3.0 becomes "3" and matches status "3";
	 * with no match the text stays as it was.
	 */
	private void setStageName(String stageId) {
		setStageMap();
		if (!StringUtils.hasLength(stageId)) {
			stageStatusTv.setText(getString(R.string.contract_tip_sel_status));
		} else if (stageMap != null) {
			for (Map<String, Object> map : stageMap) {
				BigDecimal decimal = new BigDecimal(String.valueOf(map.get("id")));
				String valuesId = String.valueOf(decimal.longValue());
				if (stageId.equals(valuesId)) {
					stageStatusTv.setText(String.valueOf(map.get("lable")));
				}
			}
		}
	}

	/**
	 * Builds stageMap once from the item mapped to "status" and then removes that item from the
	 * list, so it is not listed with the other fields. With several matches the last one wins;
	 * since it only runs while stageMap is null, reloads keep the first list.
	 */
	private void setStageMap() {
		if (stageMap == null && mCustomerBase != null && mCustomerBase.getItems() != null) {
			List<CustomItem> customItemList = mCustomerBase.getItems();
			CustomItem stageItem = null;
			for (CustomItem customItem : customItemList) {
				if ("status".equals(customItem.getMappingName())) {
					stageMap = customItem.getValues();
					stageItem = customItem;
				}
			}

			if (stageItem != null) {
				customItemList.remove(stageItem);
			}
		}
	}

	/**
	 * 更新合同状态，需要判断权限
	 */
	public void showContractStatus() {
		// Editing needs the Contract update privilege for the current employee; without stageMap
		// no dialog appears.
		if (!DataUtils.isPrivileged("Contract", "update", employeeId)) {
			Utils.showToast("没有编辑权限");
		} else if (stageMap != null) {
			List<DialogItemWithColorAdapter.ItemWithColor> itemWithColors = new ArrayList<DialogItemWithColorAdapter.ItemWithColor>();

			for (Map<String, Object> map : stageMap) {
				final String lable = String.valueOf(map.get("lable"));

				itemWithColors.add(new DialogItemWithColorAdapter.ItemWithColor(lable, R.color.dialog_bg_normal));
			}
			final ListDialog mDialog = new ListDialog(this);
			mDialog.setAdapter(new DialogItemWithColorAdapter(this, itemWithColors));
			mDialog.setTitleText(getResources().getString(R.string.contract_status));
			mDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					mDialog.dismiss();
					// Dialog positions line up with stageMap because the item list was built from
					// it in the same order.
					final Map<String, Object> map = stageMap.get(position);
					BigDecimal decimal = new BigDecimal(String.valueOf(map.get("id")));
					final String statusId = String.valueOf(decimal.longValue());
					final String lable = String.valueOf(map.get("lable"));

					updateContractStatus(statusId, lable);
				}
			});
			mDialog.show();
		}
	}

	/**
	 * Sends a single-property update setting "status" to statusId; on success only the stage text
	 * changes, without reloading the detail.
	 */
	public void updateContractStatus(final String statusId, final String lable) {
		if (updateStatusReques != null) {
			updateStatusReques.cancle();
			updateStatusReques = null;
		}
		showDialog();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", mContractId);
		map.put("value", statusId);
		map.put("propertyName", "status");
		map.put("CONSTANT_OWNERID", employeeId);
		moveRequestResult = HttpRequestProxy.getInstance().request(Result.class, R.string.action_contract_updateProperty, map, new SubRequestCallback<Object>() {

			@Override
			public void success(Object result) {
				dismissDialog();
				showToast(R.string.contract_tip_update_success);
				stageStatusTv.setText(lable);
			}

			@Override
			public void responseError(int resultCode, String errorMessage) {
				dismissDialog();
			}

			@Override
			public void serverFailure(RetrofitError error) {
				Utils.dismissDialog();
			}
		}, new Boolean[] { true });
	}

	/**
	 * Submits the contract for approval. When approval is not needed and both code and id are set,
	 * the current checkstatus goes straight to the server; otherwise the approval screen opens and
	 * its answer returns to onActivityResult under CONTRACT_SUBMITTED_FOR_APPROVAL.
	 */
	public void getFormByTypeId() {
		if (TextUtils.equals(NO_APPROVEL_STATES, mApprovelStates)) {
			if (!TextUtils.isEmpty(checkstatus) && !TextUtils.isEmpty(mContractId)) {
				submitContractWithoutApproal(Long.valueOf(mContractId), Integer.valueOf(checkstatus));
			}
		} else {
			Intent intent = new Intent(this, ContractApprovalActivity.class);
			intent.putExtra("id", 100000L);
			intent.putExtra("type", Common.ItemTypeEnum.Contract.getValue());
			intent.putExtra("hasRight", true);
			if (documentDetailAsEdit != null) {
				intent.putExtra("intent_approval_document_detail", documentDetailAsEdit);
			}
			startActivityForResult(intent, RequestCode.CONTRACT_SUBMITTED_FOR_APPROVAL);
		}
	}

	private void showDetail() {
		initDataView();
		showContent();
	}

	@Override
	protected List<String> getActionsLocal() {
		List<String> actions = new ArrayList<String>();
		actions.add("com.action.contract.info.update");
		return actions;
	}

	@Override
	protected List<String> getActions() {
		List<String> actions = new ArrayList<String>();
		actions.add("com.action.contract.payment.update");
		actions.add("com.action.contract.payment.remove");
		return actions;
	}

	@Override
	protected void onBroadcastReceive(String action, Bundle data) {
		switch (action) {
			case "com.action.contract.info.update":
			case "com.action.contract.payment.update":
			case "com.action.contract.payment.remove":
				if (data != null) {
					ContractInfo contractInfo = (ContractInfo) data.getSerializable("data");
					if (contractInfo != null && contractInfo.getId() != null && contractInfo.getId() > 0L) {
						this.mContractNewId = contractInfo.getId() + "";
					}
				}
				loadData();
				break;
		}
	}

	@Override
	protected List<Fragment> getFragments() {
		int id = 0;
		mDynamicFragment = new DynamicFragment();
		Bundle dynamicBundle = new Bundle();
		dynamicBundle.putLong("id", Long.valueOf(mContractId));
		dynamicBundle.putString("name", mName);
		dynamicBundle.putInt("mDynamicType", 26);
		dynamicBundle.putInt("mGroupTypeId", Common.ItemTypeEnum.Contract.getValue());
		dynamicBundle.putLong("employeeId", employeeId);
		mDynamicFragment.setArguments(dynamicBundle);
		mDynamicFragment.setScrollTabHolder(this);
		mDynamicFragment.setFragmentPosition(id);
		fragments.add(mDynamicFragment);

		double payments = 0.0D;
		if (entity.containsKey("payment")) {
			payments = Double.valueOf(entity.get("payment"));
		}
		String totalMoney = entity.get("total");
		if (TextUtils.isEmpty(totalMoney)) {
			totalMoney = "0";
		}
		mPayMentsFragment = PayMentsFragment.newInstance(
						Double.valueOf(totalMoney),
						payments,
						mContractId
						);
		mPayMentsFragment.setScrollTabHolder(this);
		mPayMentsFragment.setFragmentPosition(++id);
		fragments.add(mPayMentsFragment);

		mDetailFragment = OppoDetailFragment.newInstance(employeeId, mCustomerBase, mContractId, Common.ItemTypeEnum.Contract.getValue(),
						("1".equals(checkstatus) || "9".equals(checkstatus)));
		mDetailFragment.setScrollTabHolder(this);
		mDetailFragment.setFragmentPosition(++id);
		fragments.add(mDetailFragment);

		relatedInfFragmentS = RelatedInfoFragment.newInstance(employeeId, mContractId, mName, Common.Module.CONTRACT);
		relatedInfFragmentS.setScrollTabHolder(this);
		relatedInfFragmentS.setFragmentPosition(++id);
		fragments.add(relatedInfFragmentS);

		return fragments;
	}

	@Override
	protected String[] getTitles() {
		return new String[] {
						getResources().getString(R.string.contract_homepage_dynamic),
						getResources().getString(R.string.contract_homepage_payments),
						getResources().getString(R.string.contract_homepage_data),
						getResources().getString(R.string.contract_homepage_info) };
	}

	@Override
	protected int getLayoutResID() {
		return R.layout.contract_activity_home_page;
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
		List<RightMenuListAdapter.RightMenuListItem> menuItemsTop = new ArrayList<RightMenuListAdapter.RightMenuListItem>();
		//新建，退回：提交审批
		if ("1".equals(checkstatus) || "9".equals(checkstatus)) {
			menuItemsTop.add(new RightMenuListAdapter.RightMenuListItem(getResources().getString(R.string.contract_operation_submit_to_approval), R.mipmap.contract_img_commit_approval,
							RequestCode.CONTRACT_SUBMITTED_FOR_APPROVAL));
		}
		//新建，退回，作废: 删除
		if ("1".equals(checkstatus) || "9".equals(checkstatus) || "7".equals(checkstatus)) {
			menuItemsTop.add(new RightMenuListAdapter.RightMenuListItem(getResources().getString(R.string.oppo_del), R.mipmap.rightmenu_cust_delete, RequestCode.CONTRACT_DELETE));
		}
		//除作废状态：转移
		RightMenuListAdapter.RightMenuListItem terminal = null;
		if (!"7".equals(checkstatus)) {
			menuItemsTop.add(new RightMenuListAdapter.RightMenuListItem(getResources().getString(R.string.contract_operation_transfer), R.mipmap.rightmenu_contract_translate, RequestCode.CONTRACT_FOR_TRANSFER));
		}
		//生效
		if ("5".equals(checkstatus)) {
			menuItemsTop.add(new RightMenuListAdapter.RightMenuListItem(getResources().getString(R.string.contract_operation_modify), R.mipmap.rightmenu_contract_modify,
							RequestCode.CONTRACT_MODIFY));
			terminal = new RightMenuListAdapter.RightMenuListItem(getResources().getString(R.string.contract_operation_terminate), R.mipmap.rightmenu_contract_terminal,
							RequestCode.CONTRACT_TERMINATE);
			menuItemsTop.add(terminal);
			menuItemsTop.add(new RightMenuListAdapter.RightMenuListItem(getResources().getString(R.string.contract_operation_abolish), R.mipmap.rightmenu_contract_abolish,
							RequestCode.CONTRACT_ABOLISH));
		}

		//合同到期一天后：以“到期关闭”替换“终止”
		if ("5".equals(checkstatus)) {
			// endDBDate is a millisecond time plus one day of 86,400,000 ms: with endDBDate
			// 1,000,000,000,000 the switch happens once the clock passes 1,000,086,400,000. The
			// expire-close item is appended at the end, not in terminate's old slot.
			long currentDate = getCurrentTime();
			if (!TextUtils.isEmpty(entity.get("endDBDate"))) {
				final Long endDBDate = Long.valueOf(entity.get("endDBDate")) + 24 * 60 * 60 * 1000;
				if ((currentDate - endDBDate) > 0) {
					menuItemsTop.remove(terminal);
					menuItemsTop.add(new RightMenuListAdapter.RightMenuListItem(getResources().getString(R.string.contract_confirm_expire_close), R.mipmap.rightmenu_contract_expice_close,
							RequestCode.CONTRACT_EXPIRE_CLOSE));
				}
			}
		}

		return menuItemsTop;
	}

	public long getCurrentTime() {
		return System.currentTimeMillis();
	}

	@Override
	protected List<RightMenuListAdapter.RightMenuListItem> getMenuItemsBottom() {
		// Type codes 40012 and 9003 are the ones onMenuItemClick matches for the bottom list;
		// 40012 is also the request code addTasks uses.
		List<RightMenuListAdapter.RightMenuListItem> menuItemsBottom = new ArrayList<RightMenuListAdapter.RightMenuListItem>();
		menuItemsBottom.add(new RightMenuListAdapter.RightMenuListItem(getResources().getString(R.string.trail_add_task), R.mipmap.rightmenu_cust_addtask, 40012));

		// The upload item appears only when DataUtils.isPrivileged grants the checked right to the
		// current user id.
		if (DataUtils.isPrivileged("Competitor", "add", DataUtils.getUserId())) {
			menuItemsBottom.add(new RightMenuListAdapter.RightMenuListItem(getResources().getString(R.string.upload_file), R.mipmap.rightmenu_oppo_upload, 9003));
		}
		return menuItemsBottom;

	}

	@Override
	protected void onMenuItemClick(final RightMenuListAdapter.RightMenuListItem item, AdapterView<?> parent, long position) {
		ContractInfo contractInfo = new ContractInfo(Long.valueOf(mContractId));

		switch (parent.getId()) {
			case R.id.right_menu_list1:
				switch (item.getType()) {
					case RequestCode.CONTRACT_SUBMITTED_FOR_APPROVAL:
						// The check started here answers later; the branch below uses the
						// mApprovelStates already stored. "N" records code 5, anything else code
						// 2, before getFormByTypeId reads it.
						loadCheckApproval();
						if (TextUtils.equals(NO_APPROVEL_STATES, mApprovelStates)) {
							checkstatus = String.valueOf(5);
						} else {
							checkstatus = String.valueOf(2);
						}
						getFormByTypeId();

						break;
					case RequestCode.CONTRACT_DELETE:
						ContractUtil.deleteContract(this, contractInfo, employeeId, new OperationListener() {

							@Override
							public void successful() {
								finish();
							}
						});
						break;
					case RequestCode.CONTRACT_FOR_TRANSFER:
						MobclickAgent.onEvent(this, "af_transfer");
						transferContract(this, contractInfo);
						break;
					case RequestCode.CONTRACT_MODIFY:
						// Code 6 is recorded before the edit form opens; its approval result
						// returns through onActivityResult under CONTRACT_MODIFY.
						checkstatus = String.valueOf(6);
						modify();
						break;
					case RequestCode.CONTRACT_EIDT:
						ContractUtil.editContract(this, mContractId);
						break;
					case RequestCode.CONTRACT_ABOLISH:
					case RequestCode.CONTRACT_TERMINATE:
						loadCheckApproval();
						// Codes 3 and 4 are recorded before confirmation; on the direct path
						// abolish and terminate then replace them with 7 and 8.
						if (item.getType() == RequestCode.CONTRACT_ABOLISH) {
							checkstatus = String.valueOf(3);
						} else if (item.getType() == RequestCode.CONTRACT_TERMINATE) {
							checkstatus = String.valueOf(4);
						}
						// The confirm dialog is built once; its listener is set again on each
						// click, so it confirms the item just chosen.
						// setTipText changes only the message.
						if (confirmDialog == null) {
							confirmDialog = new ConfirmDialog(this);
						}
						confirmDialog.setShowConfirm(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								onConfirmClick(item.getType());
								confirmDialog.dismiss();
							}
						});
						// Only the direct, no-approval path asks for confirmation; otherwise the
						// approval screen opens at once.
						if (NO_APPROVEL_STATES.equals(mApprovelStates)) {
							setTipText(item.getType());
							confirmDialog.show();
						} else {
							onConfirmClick(item.getType());
						}
						break;
					case RequestCode.CONTRACT_EXPIRE_CLOSE:
						// Expire close always asks for confirmation and always takes the direct
						// path.
						if (confirmDialog == null) {
							confirmDialog = new ConfirmDialog(this);
						}
						confirmDialog.setShowConfirm(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								onConfirmClick(item.getType());
								confirmDialog.dismiss();
							}
						});
						setTipText(item.getType());
						confirmDialog.show();
						break;
				}
				break;

			case R.id.right_menu_list2:
				switch (item.getType()) {
					case 9003:
						MobclickAgent.onEvent(this, "ab_Upload_files");
						// The upload screen gets the contract id as item id, a parent id of 0 and
						// the contract module name.
						Intent i = new Intent(this, DocumentUploadActivity.class);
						i.putExtra("itemid", Long.valueOf(mContractId));
						i.putExtra("pid", Long.valueOf(0L));
						i.putExtra("module", Common.Module.CONTRACT.getName());
						startActivity(i);
						break;
					case 40012:
						MobclickAgent.onEvent(this, "ab_Add_task");
						addTasks();
						break;
				}
				break;
		}
	}

	private void addTasks() {
		// Opens task creation for this contract with request code 40012; onActivityResult has no
		// case for it.
		Intent intent = new Intent(this, TaskCreateActivity.class);
		intent.putExtra("itemid", Long.valueOf(mContractId));
		intent.putExtra("itemName", mName);
		intent.putExtra("module", Common.ItemTypeEnum.Contract.name());
		startActivityForResult(intent, 40012);
	}

	/**
	 * Maps a menu type to its action; any other type is ignored.
	 */
	private void onConfirmClick(int type) {
		if (type == RequestCode.CONTRACT_ABOLISH) {
			abolish();
		} else if (type == RequestCode.CONTRACT_TERMINATE) {
			terminate();
		} else if (type == RequestCode.CONTRACT_EXPIRE_CLOSE) {
			expireClose();
		}
	}

	/**
	 * Opens the contract form in modify mode; "flag" is true unless the approval check answered
	 * "N". Customer extras are added only once entity has loaded.
	 */
	private void modify() {
		Intent intent = new Intent(getApplicationContext(), ContractCreatActivity.class);
		intent.putExtra("type", "modify");
		intent.putExtra("id", mContractId);
		intent.putExtra("flag", !NO_APPROVEL_STATES.equals(mApprovelStates));
		if (entity != null) {
			intent.putExtra("customerId", entity.get("customerid"));
			intent.putExtra("customerName", entity.get("customName"));
		}
		startActivityForResult(intent, RequestCode.CONTRACT_MODIFY);
	}

	/**
	 * Direct path records code 7 and submits it, or shows a retry toast when code or id is empty.
	 * Approval path opens the approval screen named "abolish", whose result returns under
	 * CONTRACT_ABOLISH and sets mType.
	 */
	private void abolish() {
		if (NO_APPROVEL_STATES.equals(mApprovelStates)) {
			if (!TextUtils.isEmpty(checkstatus) && !TextUtils.isEmpty(mContractId)) {
				checkstatus = String.valueOf(7);
				submitContractWithoutApproal(Long.valueOf(mContractId), Integer.valueOf(checkstatus));
			} else {
				showToast("合同状态异常，请重试！");
			}
		} else {
			Intent intent = new Intent(getApplicationContext(), ContractApprovalActivity.class);
			intent.putExtra("id", 100000L);
			intent.putExtra("contractId", Long.valueOf(mContractId == null ? "" : mContractId));
			intent.putExtra("type", Common.ItemTypeEnum.Contract.getValue());
			intent.putExtra("hasRight", true);
			if (documentDetailAsEdit != null) {
				intent.putExtra("intent_approval_document_detail", documentDetailAsEdit);
			}
			intent.putExtra("name", "abolish");
			startActivityForResult(intent, RequestCode.CONTRACT_ABOLISH);
		}
	}

	/**
	 * Same flow as abolish, with code 8 on the direct path and the name "terminal" for the
	 * approval screen.
	 */
	private void terminate() {
		if (NO_APPROVEL_STATES.equals(mApprovelStates)) {
			if (!TextUtils.isEmpty(checkstatus) && !TextUtils.isEmpty(mContractId)) {
				checkstatus = String.valueOf(8);
				submitContractWithoutApproal(Long.valueOf(mContractId), Integer.valueOf(checkstatus));
			} else {
				showToast("合同状态异常，请重试！");
			}
		} else {
			Intent intent = new Intent(getApplicationContext(), ContractApprovalActivity.class);
			intent.putExtra("id", 100000L);
			intent.putExtra("contractId", Long.valueOf(mContractId == null ? "" :  mContractId));
			intent.putExtra("type", Common.ItemTypeEnum.Contract.getValue());
			intent.putExtra("hasRight", true);
			if (documentDetailAsEdit != null) {
				intent.putExtra("intent_approval_document_detail", documentDetailAsEdit);
			}
			intent.putExtra("name", "terminal");
			startActivityForResult(intent, RequestCode.CONTRACT_TERMINATE);
		}
	}

	/**
	 * Submits code 10 with no approval step; checkstatus is set first so updateApprovalData shows
	 * the new state afterwards.
	 */
	private void expireClose() {
		if (mContractId != null) {
			checkstatus = 10 + "";
			submitContractWithoutApproal(Long.valueOf(mContractId), 10);
		}
	}

	/**
	 * Picks the confirmation message for the action; an unknown type leaves an empty message.
	 * confirmDialog must already exist.
	 */
	private void setTipText(int type) {
		String tip = "";
		if (type == RequestCode.CONTRACT_ABOLISH) {
			tip = getString(R.string.contract_operation_tip_abolish);
		} else if (type == RequestCode.CONTRACT_TERMINATE) {
			tip = getString(R.string.contract_operation_tip_terminate);
		} else if (type == RequestCode.CONTRACT_EXPIRE_CLOSE) {
			tip = getString(R.string.contract_operation_tip_expire_close);
		}
		confirmDialog.setMessageText(tip);
	}

	@Override
	protected void changPage(int poistion) {
		// Only tab positions 0 and 1 log an analytics event.
		switch (poistion) {
			case 0:
				MobclickAgent.onEvent(this, "af_dynamic");
				break;
			case 1:
				MobclickAgent.onEvent(this, "af_data");
				break;
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
			case R.id.ll_contract_homepage_stage:
				MobclickAgent.onEvent(this, "af_Demand_determination");
				showContractStatus();
				break;
			case R.id.contract_homepage_tv_approval:
				// Does nothing while checkstatus is empty; throws if it is non-numeric. The
				// approval process opens only for states 2, 3, 4 or 6 when a document id is known.
				if (TextUtils.isEmpty(checkstatus)) {
					break;
				}
				Integer status = Integer.valueOf(checkstatus);
				// A document id above zero is needed, as the process screen is looked up by it.
				if (aprvDocumentId > 0 && (status == 2 || status == 3 || status == 4 || status == 6)) {
					intent = new Intent(this, ApprovalProcessActivity.class);
					intent.putExtra("intent_param_document_id", aprvDocumentId);
					startActivity(intent);
				}
				break;
		}
	}

	@Override
	protected void onTvLeftClick() {
		setReultBack();
		Bundle bundle = new Bundle();
		bundle.putSerializable("data", null);
		Intent intent = new Intent();
		intent.setAction("com.action.contract.info.checkstatus");
		intent.putExtras(bundle);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		super.finish();
	}

	@Override
	protected void onTvRightNextClick() {
		showDrawerLayout();
	}

	@Override
	protected void findView() {
		// super.findView runs first so the base views are bound before these header views.
		super.findView();
		emptyView = (BaseEmptyView) findViewById(R.id.cust_empty);
		tvName = (TextView) findViewById(R.id.contract_homepage_name);
		stageStatusTv = (TextView) findViewById(R.id.contract_homepage_stage_tv);
		tvApproval = (TextView) findViewById(R.id.contract_homepage_tv_approval);
		stageLayout = findViewById(R.id.ll_contract_homepage_stage);
		ApprovalLayout = findViewById(R.id.contract_homepage_ll_approval);
		this.llAttentStatus = findViewById(R.id.ll_oppo_homepage_attent);
		tvCustomerName = (TextView) findViewById(R.id.contract_homepage_tv_customer_name);
		tvTime = (TextView) findViewById(R.id.contract_homepage_tv_time);
		TextView status = (TextView) findViewById(R.id.right_common_status);
		DisplayUtil.translucentStatus(this, status);
	}

	@Override
	protected void setListener() {
		super.setListener();
		llAttentStatus.setOnClickListener(this);
		emptyView.setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {

			@Override
			public void onErrorViewClick(BaseEmptyView view) {
				emptyView.showLoading();
				loadData();
			}
		});
		tvApproval.setOnClickListener(this);
	}

	@Override
	public void onRefreshComplete() {
	}

	@Override
	public void onRefreshing() {
	}

	/**
	 * When entity exists, packs its "name", "custName" and "salesAmount" plus the current stage
	 * text into an OppoInfo, stores it on this activity's intent and sends it as a local update
	 * broadcast; with no entity nothing is sent.
	 */
	private void setReultBack() {
		OppoInfo oppoInfo = new OppoInfo(Long.valueOf(mContractId));
		if (entity != null) {
			Intent intent = getIntent();
			oppoInfo.setName(entity.get("name"));
			oppoInfo.setCustName(entity.get("custName"));
			oppoInfo.setSalesAmount(entity.get("salesAmount"));
			oppoInfo.setStageName(stageStatusTv.getText().toString());

			intent.putExtra("data", oppoInfo);
			Bundle data = new Bundle();
			data.putSerializable("data", oppoInfo);
			sendBroadcastLocal("com.action.oppo.info.update", data);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result closes the drawer; only RESULT_OK results are acted on.
		super.onActivityResult(requestCode, resultCode, data);
		closeDrawerLayout();
		if (resultCode == RESULT_OK) {
			Long processId;
			String notifyExecuted;
			String cc;
			switch (requestCode) {
				// 9014 is the contact picker opened by transferContract(Context, ContractInfo);
				// the selected employees are joined into a user id string.
				case 9014:
					List<Employee> eList = searchDataSetHolder.getSelectedDataSet();
					if (eList != null) {
						transferContract(DataUtils.employeeListToString(eList));
					}

					break;
				case RequestCode.CONTRACT_SUBMITTED_FOR_APPROVAL:
					// A processId of -1, the default when the extra is missing, sends nothing.
					// With an existing approval document the submission modifies it; otherwise a
					// new document is created with an empty reason.
					if (data != null) {
						processId = data.getLongExtra("processId", -1);
						notifyExecuted = data.getStringExtra("notifyExecuted");
						cc = data.getStringExtra("cc");
						if (processId != -1) {
							if (this.documentDetailAsEdit != null) {
								submitModifyContractApproveDocument(this.documentDetailAsEdit.getId(), processId, cc, "1".equals(notifyExecuted));
							} else {
								submitContractApproveDocument(Long.valueOf(mContractId), processId, cc, "1".equals(notifyExecuted), "");
							}
						}
					}
					break;
				// These results carry a reason and a "name" that becomes mType, which later
				// chooses operateflag and whether the reason is sent.
				case RequestCode.CONTRACT_ABOLISH:
				case RequestCode.CONTRACT_TERMINATE:
				case RequestCode.CONTRACT_MODIFY:
					if (data != null) {
						processId = data.getLongExtra("processId", -1);
						notifyExecuted = data.getStringExtra("notifyExecuted");
						cc = data.getStringExtra("cc");
						String reason = data.getStringExtra("reason");
						this.mType = data.getStringExtra("name");
						if (processId != -1) {
							this.submitContractApproveDocument(Long.valueOf(mContractId), processId, cc, "1".equals(notifyExecuted), reason);
						}
					}
					break;
			}
		}
	}

	/**
	 * Moves the contract to the chosen users; success broadcasts a remove action for this contract
	 * id and closes the screen, while errors only hide the progress dialog.
	 */
	private void transferContract(String userId) {
		if (moveRequestResult != null) {
			moveRequestResult.cancle();
			moveRequestResult = null;
		}
		showDialog();
		Map<String, String> paramsMap = new HashMap<>();
		paramsMap.put("userId", userId);
		paramsMap.put("CONSTANT_OWNERID", employeeId + "");
		paramsMap.put("contractId", mContractId);
		moveRequestResult = HttpRequestProxy.getInstance().request(Result.class, R.string.action_contract_move, paramsMap, new SubRequestCallback<Object>() {
			@Override
			public void success(Object result) {
				dismissDialog();
				ContractInfo contractInfo = new ContractInfo(Long.valueOf(mContractId));
				Bundle bundle = new Bundle();
				bundle.putSerializable("data", contractInfo);
				Intent intent = new Intent();
				intent.setAction("com.action.contract.info.remove");
				intent.putExtras(bundle);
				LocalBroadcastManager.getInstance(ContractHomePageActivity.this).sendBroadcast(intent);

				finish();
			}

			@Override
			public void responseError(int resultCode, String errorMessage) {
				dismissDialog();
			}

			@Override
			public void serverFailure(RetrofitError error) {
				dismissDialog();
			}
		}, new Boolean[] { true });
	}

	/**
	 * Sends the state code straight to the server. Progress shows on start and completion runs
	 * updateApprovalData; the parameter hides the field of the same name, which the caller has
	 * already set.
	 */
	private void submitContractWithoutApproal(Long contractId, final int checkstatus) {
		if (null != withoutContractApproveSubscription && !withoutContractApproveSubscription.isUnsubscribed()) {
			withoutContractApproveSubscription.unsubscribe();
		}
		withoutContractApproveSubscription =
						ContractApiWrapper.getInstance().submitContractWithoutApproal(contractId, checkstatus).subscribe(new Subscriber<Object>() {
			@Override
			public void onStart() {
				super.onStart();
				showDialog();
			}

			@Override
			public void onCompleted() {
				dismissDialog();
				updateApprovalData();
			}

			@Override
			public void onError(Throwable e) {
				ApprovalUtils.showExceptionToast(e, true);
				dismissDialog();
			}

			@Override
			public void onNext(Object o) {
				// A toast appears only for codes 3 and 4; other codes complete silently.
				if (checkstatus == 3) {
					showToast(R.string.contract_abolish_submit_success);
				} else if (checkstatus == 4) {
					showToast(R.string.contract_terminal_submit_success);
				}

			}
		});
		mCompositeSubscription.add(withoutContractApproveSubscription);
	}

	/**
	 * Resubmits an existing approval document with the chosen flow. Here onCompleted only hides
	 * the dialog; the toast and refresh happen in onNext, which also takes a returned non-null id
	 * as aprvDocumentId.
	 */
	private void submitModifyContractApproveDocument(Long documentId, Long processId, String cc, boolean isConfirm) {
		if (null != editContractApproveSubscription && !editContractApproveSubscription.isUnsubscribed()) {
			editContractApproveSubscription.unsubscribe();
		}
		Map<String, Object> paramsMap = new HashMap<>();
		paramsMap.put("CONSTANT_OWNERID", employeeId);
		paramsMap.put("flowId", processId);
		paramsMap.put("isConfirm", isConfirm);
		if ("abolish".equals(this.mType) || "terminal".equals(this.mType)) {
			paramsMap.put("description", R.id.reason);
		}
		paramsMap.put("cc", cc);
		// mType "abolish" gives "1", "terminal" gives "2", "modify" gives "3", and null or any
		// other value gives "0".
		String operateflag = "0";
		if ("abolish".equals(this.mType)) {
			operateflag = "1";
		} else if ("terminal".equals(this.mType)) {
			operateflag = "2";
		} else if ("modify".equals(this.mType)) {
			operateflag = "3";
		}
		paramsMap.put("operateflag", operateflag);
		// entity must already be loaded, as it is read without a null check.
		paramsMap.put("ownerId", entity.get("ownerId"));
		editContractApproveSubscription =
				ContractApiWrapper.getInstance().submitModifyContractApproveDocument(documentId, paramsMap).subscribe(new Subscriber<Integer>() {
					@Override
					public void onStart() {
						super.onStart();
						showDialog();
					}

					@Override
					public void onCompleted() {
						dismissDialog();
					}

					@Override
					public void onError(Throwable e) {
						ApprovalUtils.showExceptionToast(e, true);
						dismissDialog();
						showToast(R.string.contract_tip_modify_approval_fail);
					}

					@Override
					public void onNext(Integer o) {
						showToast(R.string.contract_tip_modify_approval_success);
						updateApprovalData();

						if (o != null) {
							aprvDocumentId = o;
						}
					}
				});
		mCompositeSubscription.add(editContractApproveSubscription);

	}

	/**
	 * Creates a new approval document for the contract with the chosen flow; reason goes out as
	 * "description" only for abolish or terminal. operateflag follows the same mapping as the
	 * modify submission.
	 */
	private void submitContractApproveDocument(Long businessId, Long processId, String cc, boolean isConfirm, String reason) {
		if (null != newContractApproveSubscription && !newContractApproveSubscription.isUnsubscribed()) {
			newContractApproveSubscription.unsubscribe();
		}
		Map<String, Object> paramsMap = new HashMap<>();
		paramsMap.put("CONSTANT_OWNERID", employeeId);
		paramsMap.put("isConfirm", isConfirm);
		if ("abolish".equals(this.mType) || "terminal".equals(this.mType)) {
			paramsMap.put("description", reason);
		}
		paramsMap.put("cc", cc);
		String operateflag = "0";
		if ("abolish".equals(this.mType)) {
			operateflag = "1";
		} else if ("terminal".equals(this.mType)) {
			operateflag = "2";
		} else if ("modify".equals(this.mType)) {
			operateflag = "3";
		}
		paramsMap.put("operateflag", operateflag);
		paramsMap.put("ownerId", entity.get("ownerId"));
		newContractApproveSubscription =
				ContractApiWrapper.getInstance().submitContractApproveDocument(businessId, processId, paramsMap).subscribe(new Subscriber<Object>() {
					@Override
					public void onStart() {
						super.onStart();
						showDialog();
					}

					@Override
					public void onCompleted() {
						dismissDialog();
						// Refreshing on completion shows the checkstatus recorded before the
						// approval screen opened.
						updateApprovalData();
					}

					@Override
					public void onError(Throwable e) {
						ApprovalUtils.showExceptionToast(e, true);
						dismissDialog();
					}

					@Override
					public void onNext(Object o) {
						showToast(R.string.contract_tip_sent_approval_success);
					}
				});
		mCompositeSubscription.add(newContractApproveSubscription);
	}

	/**
	 * Header and menu are refreshed before the broadcast, so listeners and this screen see the
	 * same code.
	 */
	private void updateApprovalData() {
		updateApprovalUI();
		updateApprovalState();
	}

	/**
	 * Writes checkstatus back into entity, shows its label and rebuilds the top menu, so the
	 * drawer matches the new code.
	 */
	private void updateApprovalUI() {
		entity.put("checkstatus", String.valueOf(checkstatus));
		if (checkstatus != null) {
			tvApproval.setText(ContractUtil.getCheckStatus(Integer.valueOf(checkstatus)));
		}
		RightMenuListAdapter adapter = getMenuAdapterTop();
		if (adapter != null) {
			adapter.setListData(getMenuItemsTop());
		}
	}

	/**
	 * Broadcasts the new code as a ContractInfo; an empty code is first replaced by "0".
	 */
	private void updateApprovalState() {
		ContractInfo contractInfo = new ContractInfo(Long.valueOf(mContractId));
		if (TextUtils.isEmpty(checkstatus)) {
			checkstatus = "0";
		}
		contractInfo.setCheckstatus(Integer.valueOf(checkstatus));
		Bundle bundle = new Bundle();
		bundle.putSerializable("data", contractInfo);
		Intent intent = new Intent();
		intent.setAction("com.action.contract.info.update");
		intent.putExtras(bundle);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	protected void onDestroy() {
		// Cancels the detail and attention requests; the Rx subscriptions were registered in
		// mCompositeSubscription.
		super.onDestroy();
		if (loadDynamicRequestResult != null) {
			loadDynamicRequestResult.cancle();
			loadDynamicRequestResult = null;
		}

		if (attentRequestResult != null) {
			attentRequestResult.cancle();
			attentRequestResult = null;
		}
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

	/**
	 * Opens the contact picker in single-choice mode for the contract module; the pick returns to
	 * onActivityResult as request 9014. mContext must be a FragmentActivity because of the cast.
	 */
	public void transferContract(Context mContext, ContractInfo contractInfo) {
		Intent intent = new Intent(mContext, ContactsActivity.class);
		intent.putExtra("module", Common.Module.CONTRACT.getValue());
		intent.putExtra("radio", true);
		intent.putExtra("data", contractInfo);
		((FragmentActivity) mContext).startActivityForResult(intent, 9014);
	}

	private boolean isCurrentUser() {
		boolean flag = false;
		Long userId = DataUtils.getUserId();
		if (userId != null && userId.equals(employeeId)) {
			if (StringUtils.hasLength(ownerId) && ownerId.equals(String.valueOf(userId))) {
				flag = true;
			}
		}
		return flag;
	}
}
