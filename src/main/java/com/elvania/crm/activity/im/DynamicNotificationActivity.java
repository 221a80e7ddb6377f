/*
 * Shows the unread dynamic notifications in a pull-to-refresh list, with a top-bar action to clear
 * them. initData registers on the EventBus, cancels shown dynamic notifications, shows an empty
 * list and requests the unread list; each COUNT event and each pull-down repeats the request, and
 * every reply replaces the whole list. Tapping a row marks that notification read and forwards to
 * its target, while confirming the clear dialog cancels and marks read every dynamic type. The
 * title comes from the "topBarName" extra, falling back to the system notification title.
 */
package com.elvania.crm.activity.im;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.netease.event.CustomNotificationChangeEvent;
import com.netease.helper.CustomNotificationManager;
import com.netease.helper.IMManager;
import com.netease.notification.CustomNotification;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.adapter.im.DynamicNotificationAdapter;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

public class DynamicNotificationActivity extends CommonActivity implements AdapterView.OnItemClickListener,
		PullToRefreshBase.OnRefreshListener2 {

	private PullToRefreshListView lvAlert;
	private DynamicNotificationAdapter alertAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTvLeft(0, R.mipmap.common_back);
		// topBarName is a string resource id; 0 means none was given.
		int topBarName = getIntent().getIntExtra("topBarName", 0);
		if(topBarName != 0) {
			getTopbarTitle().setText(topBarName);
		}else {
			getTopbarTitle().setText(R.string.im_main_system_notification);
		}
		setTvRightNextText(R.string.system_alter_clear);
		
		initData();
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Override
	protected void findView() {
		super.findView();
		lvAlert = (PullToRefreshListView) findViewById(R.id.lv_alert);
		// Both directions are enabled, but pull-up only completes the refresh without loading
		// anything.
		lvAlert.setMode(PullToRefreshBase.Mode.BOTH);
	}

	@Override
	protected void setListener() {
		super.setListener();
		lvAlert.setOnItemClickListener(this);
		lvAlert.setOnRefreshListener(this);
	}

	/**
	 * topbar左边按钮
	 */
	@Override
	protected void onTvLeftClick() {
		setResult(RESULT_OK);
		finish();
	}
	@Override
	public void onBackPressed() {
		onTvLeftClick();
	}

	@Override
	protected void onTvRightNextClick() {
		showConfirmDialog();
	}

	private void showConfirmDialog() {
		final ConfirmDialog dialog = new ConfirmDialog(this);
		dialog.setCenter(true);
		dialog.setmConfirmText(getResources().getString(R.string.confirm));
		dialog.setmCancelText(getResources().getString(R.string.cancel));
		dialog.setMessageText(getResources().getString(R.string.system_alter_clear_tips));
		dialog.setShowConfirm(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Cancels the shown notifications of dynamic types and marks them all read; the
				// list itself is not changed here.
				CustomNotificationManager.getInstance().cancleNotification(IMManager.getDynamicNotificationType());
				IMManager.readNotification(IMManager.getDynamicNotificationType());
			}
		});
		dialog.show();
	}
	
	@Override
	protected int getLayoutResID() {
		return R.layout.im_system_alert;
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {
		CustomNotification notification = (CustomNotification) parent.getAdapter().getItem(position);
		// Marks the tapped notification read before forwarding to its target.
		IMManager.readNotification(notification);
		CustomNotificationManager.getInstance().forwardTarget(this, notification);
	};
	
	
	/**
	 * Any COUNT event reloads the whole list; other event kinds are ignored.
	 */
	public void onEventMainThread(CustomNotificationChangeEvent event) {
		switch (event.getEvent()) {
		case COUNT:
			loadData();
			break;

		default:
			break;
		}
	}
	
	private void initData() {
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		CustomNotificationManager.getInstance().cancleNotification(IMManager.getDynamicNotificationType());
		// Showing an empty list first creates the adapter, shows the no-data tips and removes the
		// clear text until data arrives.
		showData(new ArrayList<CustomNotification>());
		loadData();
	}
	
	/**
	 * Null is treated as empty; once the adapter exists, its item list is cleared and refilled, so
	 * each load replaces the rows with no paging.
	 */
	private void showData(List<CustomNotification> data) {
		if (data == null) {
			data = new ArrayList<CustomNotification>();
		}
		
		if (alertAdapter == null) {
			alertAdapter = new DynamicNotificationAdapter(getApplicationContext(), data);
			lvAlert.setAdapter(alertAdapter);
		} else {
			alertAdapter.getItems().clear();
			alertAdapter.getItems().addAll(data);
			alertAdapter.notifyDataSetChanged();
		}
		
		if (data.isEmpty()) {
			lvAlert.showEmpty(getString(R.string.common_no_data_tips));
			setTvRightNextText(0);
		}else {
			setTvRightNextText(R.string.system_alter_clear);
		}
		
	}
	
	
	private void loadData() {
		// In experience mode no request is sent and the list stays as shown.
		if (!DataUtils.isExperienceType()) {
			Map<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put("dbId", String.valueOf(DataUtils.getDbId()));
			paramsMap.put("userId", String.valueOf(DataUtils.getUserId()));
			paramsMap.put("accountId", DataUtils.getAccount());
			// Only the first 20 unread notifications are requested, with no time bound.
			paramsMap.put("limit", String.valueOf(20));
			paramsMap.put("messageTypes", new Gson().toJson(IMManager.getDynamicNotificationType()));
			Type type = new TypeToken<Result<List<CustomNotification>>>() {
			}.getType();
			HttpRequestProxy.getInstance().request(type, R.string.action_get_notification_unread, paramsMap, new SubRequestCallback<List<CustomNotification>>() {
				@Override
				public void success(List<CustomNotification> data) {
					dismissDialog();
					lvAlert.onRefreshComplete(true);
					// Each successful reply replaces the rows and sets the clear text by whether
					// any are left.
					showData(data);
				}

				@Override
				public void responseError(int statusCode, String tips) {
					dismissDialog();
					lvAlert.onRefreshComplete(false);
					lvAlert.showEmpty("获取数据失败, 错误码：" + statusCode);
				}

				@Override
				public void serverFailure(RetrofitError error) {
					dismissDialog();
					lvAlert.onRefreshComplete(false);
					lvAlert.showEmpty("获取数据失败");
				}
			});
		}
	}
	
	/**
	 * 下拉刷新
	 */
	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		loadData();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		// Ends the pull-up gesture at once, since there is nothing further to load.
		lvAlert.onRefreshComplete();
	}

}
