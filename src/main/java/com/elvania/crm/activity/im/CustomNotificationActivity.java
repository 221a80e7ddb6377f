/*
 * Shows the custom notifications whose types come from the launching intent, loading pages from
 * the server or, for announcements, showing only the one notification passed in. initData
 * registers on the EventBus, reads the types and branches: announcements are marked read and a
 * DELETE event is posted, while other types go through loadData, whose callback feeds showData and
 * then showStart. showStart uses the first notification's type to send a second request for email
 * read status or work report status, and the reply is pushed into the adapter. New notifications
 * of a matching type arrive through onEventMainThread and take the same path. The pending list
 * request and the EventBus registration are released in onDestroy.
 */
package com.elvania.crm.activity.im;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.netease.event.CustomNotificationChangeEvent;
import com.netease.helper.CustomNotificationManager;
import com.netease.helper.IMManager;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.notification.Announcement;
import com.netease.notification.CustomNotification;
import com.netease.notification.Email;
import com.netease.notification.WorkReport;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.adapter.im.CustomNotificationAdapter;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.mail.MailReadStatus;
import com.elvania.crm.data.model.workreport.WorkReportStatus;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.retrofit2.apiwrapper.EmailApiWrapper;
import com.elvania.crm.retrofit2.apiwrapper.WorkReportApiWrapper;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.crm.widget.swipeLayout.SweepeViewAdapter;
import com.elvania.saas.crm.R;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * 定制通知列表
 */
public class CustomNotificationActivity extends CommonActivity implements AdapterView.OnItemClickListener,
		PullToRefreshBase.OnRefreshListener2, SweepeViewAdapter.ItemClickListener<CustomNotification> {
	private PullToRefreshListView listView;
	private CustomNotificationAdapter adapter;
	/**
	 * Message types this screen shows, read from the intent in initData; loadData sends them as
	 * JSON, and the first entry picks the title and the announcement branch, so the list must not
	 * be empty.
	 */
	private List<CustomNotification.Type> module;

	/**
	 * 列表界面跳转
	 *
	 * @param context
	 * @param module 消息类型集合
	 */
	public static void create(Context context, List<CustomNotification.Type> module) {
		Intent intent = new Intent(context, CustomNotificationActivity.class);
		// The cast throws if the list is not Serializable, so callers must pass a serializable
		// implementation such as ArrayList.
		intent.putExtra("module", (Serializable) module);
		context.startActivity(intent);
	}

	/**
	 * 列表界面跳转
	 *
	 * @param context
	 * @param module 消息类型集合
	 * @param notification 要显示的具体定制消息
	 */
	public static void create(Context context, List<CustomNotification.Type> module,
			CustomNotification notification) {
		Intent intent = new Intent(context, CustomNotificationActivity.class);
		intent.putExtra("module", (Serializable) module);
		// The notification is read only when the first type is version_announcement; for other
		// types it is ignored.
		intent.putExtra("notification", notification);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTvLeft(0, R.mipmap.common_back);

		initData();
	}

	@Override
	protected void onDestroy() {
		// Cancels the list request still pending, if any, and drops the handle before the views go
		// away.
		if (listRequestResult != null) {
			listRequestResult.cancle();
			listRequestResult = null;
		}

		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Override
	protected void findView() {
		super.findView();
		listView = (PullToRefreshListView) findViewById(R.id.lv_alert);
		listView.setDefaultEmptyView();
		// The list starts in its loading state; only pulling from the top is allowed, and each
		// pull calls loadData bounded by getEndTime.
		listView.showLoading(null);
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
	}

	@Override
	protected void setListener() {
		super.setListener();
		listView.setOnRefreshListener(this);
	}

	/**
	 * topbar左边按钮
	 */
	@Override
	protected void onTvLeftClick() {
		// Back press routes here too, so the caller always gets RESULT_OK however the screen is
		// left.
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onBackPressed() {
		onTvLeftClick();
	}

	@Override
	protected int getLayoutResID() {
		return R.layout.im_custom_notification;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		CustomNotification notification = (CustomNotification) parent.getAdapter().getItem(position);
		CustomNotificationManager.getInstance().forwardTarget(this, notification);
	}

	/**
	 * Handles only RECIEVE events whose notification type is in module; the item is wrapped in a
	 * one-element list so it can pass through filterEmail, the adapter and showStart before the
	 * module types are marked read, and the break stops a type listed twice from adding the item
	 * twice.
	 */
	public void onEventMainThread(CustomNotificationChangeEvent event) {
		if (event.getEvent() == CustomNotificationChangeEvent.Event.RECIEVE) {
			CustomNotification notification = event.getnotificaton();
			for (int i = 0; i < this.module.size(); i++) {
				if (notification.getType() == this.module.get(i)) {//进入当前页面如果有消息来那就添加显示
					List<CustomNotification> list = new ArrayList<CustomNotification>();
					list.add(notification);
					CustomNotificationManager.getInstance().filterEmail(list);
					// With no adapter yet, showData creates it; otherwise the item is appended
					// with the flag false, whereas loaded pages pass true.
					if (adapter == null) {
						showData(list);
					} else {
						adapter.addAndShowItems(list, false);
					}
					showStart(list);
					listView.getRefreshableView().setSelection(listView.getBottom());
					IMManager.readNotification(this.module);
					break;
				}
			}

		}
	}

	/**
	 * Handle of the current list request; loadData cancels it before starting another and
	 * onDestroy cancels it.
	 */
	private RequestResult<List<CustomNotification>> listRequestResult;

	private void initData() {
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}

		// If the extra is missing, module is null and the get(0) below throws.
		module = (List<CustomNotification.Type>) getIntent().getSerializableExtra("module");

		getTopbarTitle().setText(IMManager.getContactName(module.get(0).name(), SessionTypeEnum.System));
		CustomNotificationManager.getInstance().cancleNotification(IMManager.getWorkTipsNotificationType());
		switch (module.get(0)) {//区分是否是公告，公告特殊处理
		// Announcements have no paging: only the passed notification is shown, its JSON content is
		// parsed as an Announcement whose dataId is saved as read, and a DELETE event carrying
		// every module type name is posted.
		case version_announcement:
			listView.setMode(PullToRefreshBase.Mode.DISABLED);
			CustomNotification notification = (CustomNotification) getIntent().getSerializableExtra("notification");

			List<CustomNotification> notifications = new ArrayList<CustomNotification>();
			if (notification != null) {
				notifications.add(notification);
				//设置公告已读
				Gson gson = new Gson();
				Announcement announcement = gson.fromJson(notification.getContent(), Announcement.class);
				CustomNotificationManager.getInstance().saveAnnouncementIsRead(announcement.getDataId());

				ArrayList<String> eventList = new ArrayList<>();
				for (CustomNotification.Type type : module) {
					eventList.add(type.name());
				}
				EventBus.getDefault().post(
						new CustomNotificationChangeEvent(CustomNotificationChangeEvent.Event.DELETE, eventList));
			}

			// Without a notification the list is empty, so showData shows the no-data tips and
			// showStart returns at once.
			showData(notifications);
			showStart(notifications);
			break;

		default:
			loadData();
			break;
		}
	}

	/**
	 * An empty list only switches to the empty view and leaves the adapter alone; the first
	 * non-empty list creates the adapter, later ones are added with addAndShowItems(list, true).
	 */
	private void showData(List<CustomNotification> notifications) {
		if (notifications.isEmpty()) {
			listView.showEmpty(getString(R.string.common_no_data_tips));
		} else {
			if (adapter == null) {
				adapter = new CustomNotificationAdapter(CustomNotificationActivity.this, notifications, this);
				listView.setAdapter(adapter);
			} else {
				adapter.addAndShowItems(notifications, true);
			}
			listView.getRefreshableView().setSelection(listView.getBottom());
		}
	}

	/**
	 * Returns the created time of the row at position 0, or null when nothing is loaded; loadData
	 * sends it as endToTime, so the first load is unbounded and later pulls are bounded by the top
	 * row.
	 */
	private Long getEndTime() {
		return adapter == null || adapter.getCount() <= 0 ? null : adapter.getItem(0).getCreatedTime();
	}

	private void loadData() {
		if (module != null) {
			Map<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put("dbId", String.valueOf(DataUtils.getDbId()));
			paramsMap.put("userId", String.valueOf(DataUtils.getUserId()));
			paramsMap.put("accountId", DataUtils.getAccount());
			// Page size of 20 notifications per request.
			paramsMap.put("limit", String.valueOf(20));
			paramsMap.put("messageTypes", new Gson().toJson(module));
			if (getEndTime() != null) {
				paramsMap.put("endToTime", String.valueOf(getEndTime()));
			}
			Type type = new TypeToken<Result<List<CustomNotification>>>() {
			}.getType();
			// In experience mode nothing is requested and the list keeps whatever state it has.
			if (!DataUtils.isExperienceType()) {
				// Cancels an earlier request so only the newest request's handle is kept.
				if (this.listRequestResult != null) {
					this.listRequestResult.cancle();
					this.listRequestResult = null;
				}
				listRequestResult = HttpRequestProxy.getInstance().request(type, R.string.action_get_notification_query2,
						paramsMap, new SubRequestCallback<List<CustomNotification>>() {
							@Override
							public void success(List<CustomNotification> data) {
								listView.onRefreshComplete(true);
								// An empty page shows the no-data view when nothing is loaded yet,
								// otherwise a toast saying there is no more data.
								if (data.isEmpty()) {
									if (adapter == null || adapter.getCount() <= 0) {
										listView.showEmpty(getString(R.string.common_no_data_tips));
									} else {
										showToast("没有更多数据了");
									}
								} else {
									// Runs filterEmail on the page before showing it, then
									// requests statuses and marks the module types read.
									CustomNotificationManager.getInstance().filterEmail(data);
									showData(data);
									showStart(data);
									IMManager.readNotification(module);
								}
							}

							@Override
							public void responseError(int statusCode, String tips) {
								listView.onRefreshComplete(false);
								listView.showEmpty("获取数据失败, 错误码：" + statusCode);
							}

							@Override
							public void serverFailure(RetrofitError error) {
								listView.onRefreshComplete(false);
								listView.showEmpty("获取数据失败");
							}
						}, false);
			}
		}
	}

	/**
	 * Chooses the status request by the first item's type, so a page is treated as one type; the
	 * helpers skip items of other types, and the adapter exists here because showStart only runs
	 * after showData has shown a non-empty list.
	 */
	private void showStart(List<CustomNotification> notifications) {
		if (notifications.isEmpty()) {
			return;
		}
		CustomNotification notification = notifications.get(0);
		CustomNotification.Type type = notification.getType();

		switch (type) {
		case workreport:
			getWorkReportStatus(notifications);
			break;
		case email:
			getEmailStatus(notifications);
			break;
		default:
			break;
		}
	}

	/**
	 * Each email notification's content is a JSON array of Email, and the first element's dataId
	 * is used; for ids 11 and 12 the request gets "11,12". Statuses arrive on the main thread and
	 * are added to the adapter, errors are ignored, and the subscription is kept in
	 * mCompositeSubscription.
	 */
	private void getEmailStatus(List<CustomNotification> notifications) {
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		StringBuffer buffer = new StringBuffer();
		//拼接逗号分隔的邮件id
		for (int i = 0; i < notifications.size(); i++) {
			CustomNotification customNotification = notifications.get(i);
			String content = customNotification.getContent();
			CustomNotification.Type type = customNotification.getType();
			if (type == CustomNotification.Type.email) {
				Type listType = new TypeToken<List<Email>>() {
				}.getType();
				List<Email> emails = gson.fromJson(content, listType);
				Email email = emails.get(0);
				long id = email.getDataId();
				if (i == notifications.size() - 1) {
					buffer.append(id + "");
				} else {
					buffer.append(id + ",");
				}
			}
		}
		HashMap<String, Object> requestParams = new HashMap<>();
		String ids = buffer.toString();
		requestParams.put("ids", ids);
		Subscription subscription = EmailApiWrapper.getInstance().getEmailStatus(requestParams)
				.observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<List<MailReadStatus>>() {
					@Override
					public void onCompleted() {

					}

					@Override
					public void onError(Throwable e) {

					}

					@Override
					public void onNext(List<MailReadStatus> mailReadStatuses) {
						if (mailReadStatuses != null) {
							adapter.addStatus(mailReadStatuses);
						}
					}
				});
		this.mCompositeSubscription.add(subscription);
	}

	/**
	 * Each work report notification's content is one WorkReport object whose id goes into the
	 * comma-separated list, built as for emails; the returned statuses replace the adapter's
	 * status items through setItems.
	 */
	private void getWorkReportStatus(List<CustomNotification> notifications) {
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		StringBuffer buffer = new StringBuffer();
		//拼接逗号分隔的工作报告id
		for (int i = 0; i < notifications.size(); i++) {
			CustomNotification customNotification = notifications.get(i);
			String content = customNotification.getContent();
			CustomNotification.Type type = customNotification.getType();
			if (type == CustomNotification.Type.workreport) {
				WorkReport workReport = gson.fromJson(content, WorkReport.class);
				long id = workReport.getId();
				if (i == notifications.size() - 1) {
					buffer.append(id + "");
				} else {
					buffer.append(id + ",");
				}
			}
		}
		HashMap<String, Object> requestParams = new HashMap<>();
		String ids = buffer.toString();
		requestParams.put("ids", ids);
		Subscription subscription = WorkReportApiWrapper.getInstance().getWorkReportStatus(requestParams)
				.observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<List<WorkReportStatus>>() {
					@Override
					public void onCompleted() {

					}

					@Override
					public void onError(Throwable e) {

					}

					@Override
					public void onNext(List<WorkReportStatus> customItems) {
						if (customItems != null) {
							adapter.setItems(customItems);
						}
					}
				});
		this.mCompositeSubscription.add(subscription);
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		// Pull-down loads the next page bounded by the top row's created time.
		loadData();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Request code 1 reloads only when the returned checkSuccessfully extra is true; 3003
			// always reloads, and clearing first makes getEndTime see no rows so the first page is
			// fetched again.
			case 1:
				if (data != null) {
					boolean checkSuccessfully = data.getBooleanExtra("checkSuccessfully", false);//是否审批成功
					if (checkSuccessfully) {
						adapter.clearItems();
						loadData();
					}
				}
				break;
			case 3003:
				adapter.clearItems();
				loadData();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onItemClick(View contentView, CustomNotification data, int position) {
		if (data != null) {
			CustomNotificationManager.getInstance().forwardTarget(this, data);
		}
	}

	@Override
	public void onItemLongClick(View contentView, CustomNotification data, int position) {
	}

}
