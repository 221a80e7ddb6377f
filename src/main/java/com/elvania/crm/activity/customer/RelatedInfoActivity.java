/*
 * Shows one fragment of data related to a record, chosen by the integer "type" extra: 10 contacts,
 * 11 tasks, 12 mail, 13 documents, 16 products and 17 competitors. onCreate reads all extras,
 * falls back to UserInfoUtil.unit when unit is empty, builds the chosen fragment's arguments and
 * commits a replace into frame_layout. Key presses are forwarded to the product fragment, which is
 * found again by its tag.
 */
package com.elvania.crm.activity.customer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.activity.task.TaskCreateActivity;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.contract.ContractProductInfo;
import com.elvania.crm.fragment.ContactFragment;
import com.elvania.crm.fragment.MailListFragment;
import com.elvania.crm.fragment.TaskFragment2;
import com.elvania.crm.fragment.opportunity.OppoCompetitorFragment;
import com.elvania.crm.fragment.opportunity.OppoProductFragment;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.UserInfoUtil;
import com.elvania.saas.crm.R;

import java.util.List;

/**
 * 与客户关联的信息列表
 */
public class RelatedInfoActivity extends CommonActivity {

	/**
	 * Module name passed to the fragments; for mail, the CUSTOMER_HIGHSEA name is replaced with
	 * CUSTOMER's.
	 */
	private String						module;

	private Fragment					fragment;
	private String						itemId;
	private String						itemName;
	private String						marketId;

	/**
	 * When true, the product fragment is opened with approvalFlag and isAddProduct both forced
	 * true.
	 */
	private boolean						isCreate;													// 是否是创建

	/**
	 * Both discount values are passed unchanged to OppoProductFragment.newInstance.
	 */
	private String						disCount;													// 默认折扣率
	private String						discountNew;												// 修改后折扣率 修改时传值

	private MailListFragment			mailFragment;

	private TaskFragment2				taskFragment;
	public final int					REQUEST_ADD_CONTACT	= 0;
	public final int					REQUEST_ADD_TASK	= 1;

	private String						name;

	private ContactFragment				contactFragment;

	private OppoProductFragment			oppoProductFragment;
	private CustomerDocumentFrament		documentFragment;

	/**
	 * The extra overrides this default; when it is missing or empty, onCreate uses
	 * UserInfoUtil.unit.
	 */
	private String						unit				= "";
	/**
	 * Selects the fragment; 0, the default for a missing extra, means no fragment is shown.
	 */
	private int							type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		module = getIntent().getStringExtra("module");
		itemId = getIntent().getStringExtra("itemId");
		itemName = getIntent().getStringExtra("itemName");
		marketId = getIntent().getStringExtra("marketId");
		isCreate = getIntent().getBooleanExtra("isCreate", false);
		disCount = getIntent().getStringExtra("discount");
		discountNew = getIntent().getStringExtra("discountNew");
		name = getIntent().getStringExtra("name");
		type = getIntent().getIntExtra("type", 0);
		unit = getIntent().getStringExtra("unit");
		if (!StringUtils.hasLength(unit)) {
			unit = UserInfoUtil.unit;
		}
		// Without itemId, name or a non-zero type, onCreate returns before any transaction starts,
		// leaving the frame empty.
		if (itemId == null || name == null || type == 0) {
			return;
		}

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		switch (type) {
			case 10:
				contactFragment = new ContactFragment();
				Bundle data = new Bundle();
				data.putString("module", module);
				data.putString("itemId", itemId);
				data.putString("itemName", itemName);
				data.putLong("employeeId", employeeId);
				contactFragment.setArguments(data);
				ft.replace(R.id.frame_layout, contactFragment);
				break;
			case 11:
				countTask(module);
				taskFragment = new TaskFragment2();
				Bundle taskData = new Bundle();
				// Types 11, 13, 16 and 17 parse itemId with Long.valueOf, which throws
				// NumberFormatException for non-numeric text; types 10 and 12 pass it on as a
				// string.
				taskData.putLong("itemid", Long.valueOf(itemId));
				taskData.putString("itemName", itemName);
				taskData.putLong("employeeId", employeeId);
				taskData.putString("module", module);
				taskData.putInt("taskType", 1);
				taskData.putBoolean("initParams", true);
				taskData.putString("marketId", marketId);
				taskFragment.setArguments(taskData);
				ft.replace(R.id.frame_layout, taskFragment);
				break;
			case 12:
				countMail(module);
				mailFragment = new MailListFragment();
				// Mail is loaded under the CUSTOMER name even for records that came from
				// CUSTOMER_HIGHSEA.
				if (Common.Module.CUSTOMER_HIGHSEA.getName().equals(module)) {
					module = Common.Module.CUSTOMER.getName();
				}
				mailFragment.setModule(module);
				mailFragment.setItemId(itemId);
				String foldName = getResources().getString(R.string.menu_email);
				mailFragment.setFolderName(foldName);
				ft.replace(R.id.frame_layout, mailFragment);
				break;
			case 13:
				countDocument(module);
				documentFragment = CustomerDocumentFrament.newInstance(Long.valueOf(itemId), employeeId, module);
				ft.replace(R.id.frame_layout, documentFragment);
				break;
			case 16:
				if ("Opportunity".equals(module)) {
				}
				boolean approvalFlag = getIntent().getBooleanExtra("approvalFlag", false);
				boolean approvalModify = getIntent().getBooleanExtra("approvalModify", false);
				// These lists come as Serializable extras and are cast unchecked to List of
				// ContractProductInfo.
				List<ContractProductInfo> productList = (List<ContractProductInfo>) getIntent().getSerializableExtra("productList");
				List<ContractProductInfo> productNewList = (List<ContractProductInfo>) getIntent().getSerializableExtra("productNewList");
				boolean isAddProduct = false;
				// Creating a record forces the product fragment into approval and add mode,
				// whatever the intent says.
				if (isCreate) {
					approvalFlag = true;
					isAddProduct = true;
				}
				oppoProductFragment = OppoProductFragment.newInstance(Long.valueOf(itemId), employeeId, module, approvalFlag,
				        approvalModify, unit, isAddProduct, disCount, discountNew, getIntent().getStringExtra("custId"), productList, productNewList);
				// The tag lets onKeyDown find this fragment again.
				ft.replace(R.id.frame_layout, oppoProductFragment, "OppoProductFragment");
				break;
			case 17:
				if ("Opportunity".equals(module)) {
				}
				fragment = OppoCompetitorFragment.newInstance(Long.valueOf(itemId), employeeId);
				ft.replace(R.id.frame_layout, fragment);
				break;
			// An unknown type still commits, but the transaction is empty.
			default:
				break;
		}
		// commitAllowingStateLoss lets the commit go ahead even after state has been saved, at the
		// cost of losing it on restore.
		ft.commitAllowingStateLoss();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Looks the fragment up by tag on each press, so it is found even after recreation. The
		// fragment's return value is ignored, and super decides whether the key is handled.
		oppoProductFragment = (OppoProductFragment) getSupportFragmentManager().findFragmentByTag("OppoProductFragment");
		if (oppoProductFragment != null) {
			oppoProductFragment.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected int getLayoutResID() {
		return R.layout.frame_layout;
	}

	private void addTasks() {
		// Opens TaskCreateActivity for REQUEST_ADD_TASK; itemId must parse as a long.
		Intent intent = new Intent(this, TaskCreateActivity.class);
		intent.putExtra("itemid", Long.valueOf(itemId));
		intent.putExtra("itemName", itemName);
		intent.putExtra("module", module);
		startActivityForResult(intent, REQUEST_ADD_TASK);
	}

	private void countTask(String module) {
		if (!StringUtils.hasLength(module)) {
			return;
		}
		String event = "";
		switch (module) {
			case "Leads":
				event = "a_readLeadsDetailCallTask";
				break;
			case "Customer":
			case "Customer_Highsea":
				event = "b_readCustomerDetailTask";
				break;
			case "Opportunity":
				event = "c_seeBusinessOpportunitiesDetailsForTask";
				break;
			default:
				break;
		}
		if (!StringUtils.hasLength(event)) {
			return;
		}
	}

	private void countMail(String module) {
		if (!StringUtils.hasLength(module)) {
			return;
		}
		String event = "";
		switch (module) {
			case "Customer":
			case "Customer_Highsea":
				event = "b_readCustomerDetailEmail";
				break;
			default:
				break;
		}
		if (!StringUtils.hasLength(event)) {
			return;
		}
	}

	private void countDocument(String module) {
		if (!StringUtils.hasLength(module)) {
			return;
		}
		String event = "";
		switch (module) {
			case "Customer":
			case "Customer_Highsea":
				event = "b_readCustomerDetailDocument";
				break;
			case "Opportunity":
				event = "c_seeBusinessOpportunitiesDetailsForDocument";
				break;
			default:
				break;
		}
		if (!StringUtils.hasLength(event)) {
			return;
		}
	}
}
