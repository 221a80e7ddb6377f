/*
 * Shows the list of statistics entries fetched from the server. The request action depends on
 * whether the screen was opened from the market flow. Tapping an entry logs an analytics event for
 * known types, then opens either a native record-count screen or a Cordova page for the entry's
 * module.
 */
package com.elvania.crm.activity.Count;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.activity.CommonCordovaActivity;
import com.elvania.crm.adapter.Count.CountListAdapter;
import com.elvania.crm.data.constant.Config;
import com.elvania.crm.data.model.Count.CountMenuInfo;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.task.FunctionUpgradeTask;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.UserInfoUtil;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.util.HashMap;
import java.util.List;

import retrofit.RetrofitError;

public class CountListActivity extends CommonActivity implements AdapterView.OnItemClickListener {
	private PullToRefreshListView listView;
	private CountListAdapter adapter;
	/**
	 * Intent-supplied settings: isFromMarket picks the server action, acticityId is forwarded to
	 * opened pages, and mNeedApply is passed to the adapter.
	 */
	private boolean isFromMarket;
	private Context mContext;
	private String acticityId;
	/**
	 * The in-flight menu request, kept so that a reload can cancel it.
	 */
	private RequestResult<List<CountMenuInfo>> requestResult;
	private boolean mNeedApply;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handleIntent(getIntent());
		setTvLeft(0,R.mipmap.common_back);
		getTopbarTitle().setText(R.string.count_main);

		UserInfoUtil.getUnit();

		loadData();
		mContext=this;
	}

	private void handleIntent(Intent intent){
		isFromMarket=intent.getBooleanExtra("isFromMarket",false);
		acticityId=intent.getStringExtra("activityId");
		mNeedApply = intent.getBooleanExtra("mNeedApply",false);
	}

	@Override
	protected int getLayoutResID() {
		return R.layout.count_list_activity;
	}

	@Override
	protected void findView() {
		super.findView();
		listView = (PullToRefreshListView) findViewById(R.id.count_list_listview);
		listView.setOnItemClickListener(this);
		listView.setDefaultEmptyView();
		// Pull gestures are turned off, so the only reload path is a click on the error view set
		// up in setListener.
		listView.setMode(PullToRefreshBase.Mode.DISABLED);
	}

	@Override
	protected void setListener() {
		super.setListener();
		listView.getEmptyView().setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {
			@Override
			public void onErrorViewClick(BaseEmptyView view) {
				loadData();
			}
		});
	}

	private void loadData() {
		// Cancels any earlier request so that only the latest response updates the list.
		if (requestResult != null) {
			requestResult.cancle();
			requestResult = null;
		}

		int action;
		if(isFromMarket){
			action = R.string.action_market_act_analysis_list;
		}else{
			action = R.string.action_get_count_getMenu;
		}
		HashMap<String, String> params = new HashMap<String, String>();
		// The owner id is sent as a string and the access URL comes from Config.
		params.put("CONSTANT_OWNERID", "" + DataUtils.getUserId());
		params.put("apiurl", Config.getAccessUrl());
		requestResult = HttpRequestProxy.getInstance().request(
				new TypeToken<Result<List<CountMenuInfo>>>() {
				}.getType(), action, params, new SubRequestCallback<List<CountMenuInfo>>() {
					@Override
					public void success(List<CountMenuInfo> data) {
						// The list's empty view is switched to its empty state before the data is
						// shown, so an empty result shows the empty view rather than the error
						// view.
						listView.showEmpty(null);
						listView.onRefreshComplete(true);
						showData(data);
					}

					@Override
					public void responseError(int resultCode, String errorMessage) {
						// Both failure paths show the error view, whose click calls loadData
						// again.
						listView.showError(null);
						listView.onRefreshComplete(true);
						// server asks for a newer app version
						if (resultCode == 999666) {
							FunctionUpgradeTask task = new FunctionUpgradeTask(mContext,
									errorMessage);
							task.execute();
						}
					}

					@Override
					public void serverFailure(RetrofitError error) {
						listView.showError(null);
						listView.onRefreshComplete(true);
					}
				}, false);
	}

	private void showData(final List<CountMenuInfo> items) {
		// The adapter is built on the first response only; later responses replace its data in
		// place.
		if (adapter == null) {
			adapter = new CountListAdapter(this, items,mNeedApply);
			listView.setAdapter(adapter);
		} else {
			adapter.setListData(items);
		}
	}

	@Override
	protected void onTvLeftClick() {
		super.onTvLeftClick();
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		int headerViewCount=listView.getRefreshableView().getHeaderViewsCount();
		// ListView positions include header views such as the refresh header, so they are
		// subtracted; with one header, a tap at position 3 reads item 2.
		position=position-headerViewCount;
		CountMenuInfo item=(CountMenuInfo) adapter.getItem(position);
		if (item != null) {
			mobileCount(item.getType());
			// Type -1 opens the native record-count screen; any other type opens a Cordova page
			// driven by the item's module.
			if (item.getType() == -1) {
				Intent intent = new Intent(this, ActiveRecordCountActivity.class);
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, CommonCordovaActivity.class);
				intent.putExtra("module", item.getModule());
				intent.putExtra("activityId", acticityId);
				startActivity(intent);
			}
		}
	}

	/**
	 * 自定义事件 - 统计
	 */
	private void mobileCount(int position){
		// Maps types 1 to 4 to analytics event keys; type 5 and unknown types leave the key empty,
		// so no event is sent.
		String key ="";
		switch (position) {
			case 1:
				key = "aj_Activity_statistical_analysis";
				break;
			case 2:
				key = "aj_Contract_amount_statistics";
				break;
			case 3:
				key = "aj_Sales_statistics";
				break;
			case 4:
				key = "aj_The_amount_of_payment_statistics";
				break;
			case 5:
				key = "";
				break;
			default:
				break;
		}

		if(StringUtils.hasLength(key)){
			MobclickAgent.onEvent(this, key);
		}
	}
}
