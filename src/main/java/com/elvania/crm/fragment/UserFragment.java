/*
 * Shows the signed-in user's profile tab: name, company and avatar from local storage, plus rows
 * that open dynamic-feed lists, contacts, settings, feedback, tenant info, tenant switching and an
 * invite share. onCreateView reads the login, user id, image server and tenant name from
 * preferences; findView and setListener then use the login to decide whether tenant switching is
 * offered. onActivityCreated fills the header from the UserDetail table, registers with EventBus
 * and two local broadcast receivers, and asks the IM helper for the feedback notification count;
 * onDestroyView undoes those registrations. Feedback notification events drive a red dot on this
 * page and, through the hosting activity, on the tab indicator.
 */
package com.elvania.crm.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.githang.viewpagerindicator.IconTabPageIndicator;
import com.githang.viewpagerindicator.IndicatorUpdateListener;
import com.google.gson.reflect.TypeToken;
import com.netease.event.CustomNotificationChangeEvent;
import com.netease.helper.IMManager;
import com.netease.notification.CustomNotification;
import com.netease.notification.NotificationCountInfo;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.umeng.analytics.MobclickAgent;
import com.elvania.crm.activity.ChooseTenantActivity;
import com.elvania.crm.activity.ContactsActivity;
import com.elvania.crm.activity.FeedBackActivity;
import com.elvania.crm.activity.MainPagerIndicatorActivity;
import com.elvania.crm.activity.NewVersionInfoActivity;
import com.elvania.crm.activity.SettingActivity;
import com.elvania.crm.activity.UserDetailActivity;
import com.elvania.crm.activity.dynamic.DynamicBaseActivity;
import com.elvania.crm.activity.dynamic.DynamicTopicActivity;
import com.elvania.crm.activity.dynamic.UserDynamicActivity;
import com.elvania.crm.activity.tenant.TenantInfoActivity;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.holder.SearchDataSetHolder;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.Login;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.UserDetail;
import com.elvania.crm.listener.SearchDataSetAccessible;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.storage.PrefercesService;
import com.elvania.crm.storage.dao.UserDetailDaoImpl;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.ImageUtil;
import com.elvania.crm.util.ShareHelper;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.UserIconUtil;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.crm.widget.customer.GridViewDialog;
import com.elvania.crm.widget.guide.UserFragmentGuideView;
import com.elvania.saas.crm.R;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.List;

import retrofit.RetrofitError;

/**
 * 用户Fragment
 */
public class UserFragment extends CommonFragment implements View.OnClickListener, SearchDataSetAccessible<Employee> {

	/**
	 * Row containers found by id in findView and wired to onClick in setListener, so they are null
	 * until findView has run.
	 */
	private LinearLayout myDynamic, dynamicTopics, dynamicInterested, dynamicConcerned, dynamicAtMe, dynamicReplyToMe,
	        contacts, inviteRegister, setting, loginOut, tenantInfo;
	private RelativeLayout llUserInfo, llFeedback;
	private LinearLayout switchTenant;
	private ImageView userIcon, ivUnread;
	private TextView userName, userCompany, feedbackNameTv;
	private ShareHelper shareHelper;

	/**
	 * Prefix for relative avatar paths, read in onCreateView; when it is empty, a relative photo
	 * path is never loaded into the header icon.
	 */
	private String imageServer;
	/**
	 * Holds the filter and selection lists for the employee search the hosting activity runs; the
	 * SearchDataSetAccessible methods below only delegate to it, and opening contacts clears it.
	 */
	private SearchDataSetHolder<Employee> searchDataSetHolder = new SearchDataSetHolder<>();

	// 顶部小红点
	private IndicatorUpdateListener indicatorUpdateListener;
	private UserDetailDaoImpl userDetaildao;
	/**
	 * Read once in onCreateView; used as the key for the cached UserDetail row.
	 */
	private Long userId;
	private FragmentActivity activity;
	/**
	 * Tenant service name shown as the company line; it stays null when preferences hold no
	 * tenant.
	 */
	private String serviceName;
	/**
	 * Kept so that onDestroyView can unregister the same receiver instances from the
	 * LocalBroadcastManager they were registered on.
	 */
	private BroadcastReceiver iconChangeReceiver, userInfoChangeReceiver;
	/**
	 * Its services list decides whether the company line gets an arrow drawable and whether the
	 * switch-tenant row reacts to clicks.
	 */
	private Login login;

	private LinearLayout newVersionInfoTv;
	private View topBarLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		PrefercesService preferces = MainApplication.getInstance().getPreferces();
		login = preferces.getLogin();
		userId = DataUtils.getUserId();
		imageServer = DataUtils.getImageServer();

		// getTenant can return null; the caught NullPointerException leaves serviceName null, and
		// the company TextView later receives that null text.
		try {
			serviceName = preferces.getTenant().getServicesname();
		} catch (NullPointerException e) {
			logger.error("getTenant = null ");
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getTopbarTitle().setText(R.string.user);
		activity = getActivity();
		shareHelper = new ShareHelper(activity);

		// Only a host that implements IndicatorUpdateListener gets its tab indicator refreshed;
		// otherwise only this page's own red dot changes.
		if (activity instanceof IndicatorUpdateListener) {
			indicatorUpdateListener = (IndicatorUpdateListener) activity;
		}

		// onActivityCreated can run again on the same instance after the view is rebuilt, and
		// EventBus throws if an already registered subscriber registers twice; onDestroyView
		// removes the registration again.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}

		// Only admins get the tenant info row, and the feedback label's border background is
		// swapped only in that case.
		if (DataUtils.isAdmin()) {
			tenantInfo.setVisibility(View.VISIBLE);
			feedbackNameTv.setBackgroundResource(R.drawable.mail_send_linearlayout_border);
		} else {
			tenantInfo.setVisibility(View.GONE);
		}

		// Closes the share grid dialog if the helper holds one and any progress dialog shown
		// through Utils, so no dialog is left open when the page is built.
		forceCloseShareDialog();

		registerIconChangeReceiver();
		registerUserInfoChangeReceiver();

		// The default icon is set first, so a missing row, an empty photo URL or a database error
		// all leave it showing.
		try {
			userIcon.setBackgroundResource(R.mipmap.icon_user_default);
			DBHelper helper = DBHelper.getInstance();
			userDetaildao = (UserDetailDaoImpl)helper.getDao(UserDetail.class);
			userCompany.setText(serviceName);

			UserDetail data = userDetaildao.getDataByUserId(userId);

			if (data != null) {
				userName.setText(data.getDisplayName());

				String url = data.getPhotoUrl();
				if (StringUtils.hasLength(url)) {
					// A photo URL containing this host is loaded unchanged; anything else is
					// treated as a relative path and built as imageServer + large size segment +
					// path, e.g. server "S", segment "L", path "p.jpg" gives "SLp.jpg".
					if (url.contains("images.vendor.example")) {
						showIcon(url);
					} else {
						if (StringUtils.hasLength(imageServer)) {
							showIcon(imageServer.concat(UserIconUtil.SizeType.large.getValue()).concat(url));
						}
					}
				}
			}
		} catch (SQLException e) {
			// A database failure is only printed; the header keeps the default icon, the company
			// text and an unset name.
			e.printStackTrace();
		}

		// 获取反馈的未读消息数
		IMManager.getBusinessNotificationCount(IMManager.getFeedbackNotificationType());
	}

	private void showIcon(String imageUrl) {
		// The default user icon covers the loading, empty-URL and failure states; the empty
		// listener adds no behaviour.
		ImageUtil.loadImage(imageUrl, userIcon, 12, R.mipmap.icon_user_default, R.mipmap.icon_user_default, R.mipmap.icon_user_default, new SimpleImageLoadingListener() {
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				// Result of the user detail page opened from the header with the same request
				// code; only an OK result carrying isSuccess true updates the header.
				case 7007:
					if (data != null) {
						boolean isSuccess = data.getBooleanExtra("isSuccess", false);
						if (isSuccess) {
							String photoUrl = data.getStringExtra("photoUrl");
							String displayName = data.getStringExtra("userName");

							String imageUrl = null;
							// Unlike the header load in onActivityCreated, a relative path here is
							// joined to imageServer directly, without the large size segment, and
							// the circular default icon is used; an empty photoUrl leaves the
							// current icon.
							if (StringUtils.hasLength(photoUrl)) {
								if (photoUrl.contains("images.vendor.example")) {
									imageUrl = photoUrl;
								} else {
									if (StringUtils.hasLength(imageServer)) {
										imageUrl = imageServer.concat(photoUrl);
									}
								}

								ImageUtil.loadImage(imageUrl, userIcon, 12, R.mipmap.icon_user_default_circle, R.mipmap.icon_user_default_circle, R.mipmap.icon_user_default_circle, null);
							}

							// The name is set whenever isSuccess is true, even when the photo was
							// unchanged; a missing userName extra sets null text.
							userName.setText(displayName);
						}
					}
					break;

				default:
					break;
			}
		}

		// Every result, whatever its request code or result code, is passed to the Weibo SSO
		// handler kept by shareHelper, so a share authorization started from the share dialog can
		// finish.
		if (shareHelper != null) {
			SsoHandler mSsoHandler = shareHelper.getmSsoHandler();
			if (mSsoHandler != null) {
				mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
			}
		}
	}

	@Override
	protected void findView(View contentView) {
		super.findView(contentView);
		userName = (TextView)contentView.findViewById(R.id.user_name);
		userCompany = (TextView)contentView.findViewById(R.id.user_company);
		myDynamic = (LinearLayout)contentView.findViewById(R.id.my_dynamic);
		dynamicTopics = (LinearLayout)contentView.findViewById(R.id.dynamic_topics);
		dynamicInterested = (LinearLayout)contentView.findViewById(R.id.dynamic_interested);
		dynamicConcerned = (LinearLayout)contentView.findViewById(R.id.dynamic_concerned);
		dynamicAtMe = (LinearLayout)contentView.findViewById(R.id.dynamic_at_me);
		dynamicReplyToMe = (LinearLayout)contentView.findViewById(R.id.dynamic_reply_to_me);
		contacts = (LinearLayout)contentView.findViewById(R.id.contacts);
		inviteRegister = (LinearLayout)contentView.findViewById(R.id.invite_register);
		setting = (LinearLayout)contentView.findViewById(R.id.setting);
		switchTenant = (LinearLayout)contentView.findViewById(R.id.switch_tenant);
		// The arrow drawable is set only when the login lists more than one service; with zero or
		// one service, or a null list, no drawable is set.
		if (login != null) {
			userCompany.setCompoundDrawables(null, login.getServices() != null && login.getServices().size() > 1 ? getResources().getDrawable(R.mipmap.icon_mail_arrow_gray_normal) : null, null, null);
		}

		loginOut = (LinearLayout)contentView.findViewById(R.id.logout);
		userIcon = (ImageView)contentView.findViewById(R.id.user_icon);
		llUserInfo = (RelativeLayout)contentView.findViewById(R.id.ll_user_info);
		tenantInfo = (LinearLayout)contentView.findViewById(R.id.tenant_info);
		llFeedback = (RelativeLayout)contentView.findViewById(R.id.ll_feedback);
		feedbackNameTv = (TextView)contentView.findViewById(R.id.ll_feedback_name);
		ivUnread = (ImageView)contentView.findViewById(R.id.iv_unread);
		newVersionInfoTv = (LinearLayout)contentView.findViewById(R.id.new_version_info);

		this.topBarLayout = contentView.findViewById(R.id.user_top_bar_layout);
	}

	@Override
	protected void setListener() {
		myDynamic.setOnClickListener(this);
		dynamicTopics.setOnClickListener(this);
		dynamicInterested.setOnClickListener(this);
		dynamicConcerned.setOnClickListener(this);
		dynamicAtMe.setOnClickListener(this);
		dynamicReplyToMe.setOnClickListener(this);
		contacts.setOnClickListener(this);
		inviteRegister.setOnClickListener(this);
		setting.setOnClickListener(this);
		// Same rule as in findView: the switch row is clickable only with more than one service;
		// with a null login no listener is set at all.
		if (login != null) {
			switchTenant.setOnClickListener(login.getServices() != null && login.getServices().size() > 1 ? this : null);
		}
		loginOut.setOnClickListener(this);
		llUserInfo.setOnClickListener(this);
		tenantInfo.setOnClickListener(this);
		llFeedback.setOnClickListener(this);
		newVersionInfoTv.setOnClickListener(this);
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

	private boolean isBackground = false;
	private int count = 0;

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.ll_user_info: {
				MobclickAgent.onEvent(getActivity(), "at_Name");
				// Request code 7007 is the one onActivityResult checks to refresh the name and
				// avatar.
				startActivityForResult(new Intent(getActivity(), UserDetailActivity.class), 7007);
				break;
			}

			case R.id.user_icon: {
				Intent userDynamicIntent = new Intent(getActivity(), UserDynamicActivity.class);
				userDynamicIntent.putExtra("userId", userId);
				startActivity(userDynamicIntent);
				break;
			}
			case R.id.switch_tenant: {
				MobclickAgent.onEvent(getActivity(), "at_Switching_enterprise");
				Bundle bundle = new Bundle();
				// The whole login is passed as a Serializable together with a tag that tells the
				// chooser it was opened from the user page; FLAG_ACTIVITY_CLEAR_TOP is set on the
				// intent.
				bundle.putSerializable("login", login);
				bundle.putInt(ChooseTenantActivity.FORM_TAGS, ChooseTenantActivity.FORM_TAGS_USER);
				Intent intentTenant = new Intent(activity, ChooseTenantActivity.class);
				intentTenant.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intentTenant.putExtras(bundle);
				activity.startActivity(intentTenant);
				break;
			}
			case R.id.my_dynamic: {
				// DynamicBaseActivity serves several lists: topBarName sets its title and
				// mDynamicType selects the list; the rows here pass 10, 7, 0, 2 and 4.
				Intent intent = new Intent(getActivity(), DynamicBaseActivity.class);
				intent.putExtra("topBarName", getResources().getString(R.string.dynamic_my_dynamic));
				intent.putExtra("mDynamicType", 10);
				startActivity(intent);
				break;
			}
			case R.id.dynamic_interested: {
				MobclickAgent.onEvent(getActivity(), "at_My_collection");// 我收藏的
				Intent interestedIntent = new Intent(getActivity(), DynamicBaseActivity.class);
				interestedIntent.putExtra("topBarName", getResources().getString(R.string.dynamic_interested));
				interestedIntent.putExtra("mDynamicType", 7);
				startActivity(interestedIntent);
				break;
			}
			case R.id.dynamic_topics: {
				MobclickAgent.onEvent(getActivity(), "at_My_topic");// 我发的话题
				Intent intent = new Intent(getActivity(), DynamicTopicActivity.class);
				startActivity(intent);
				break;
			}
			case R.id.contacts: {
				MobclickAgent.onEvent(getActivity(), "at_Mail_list");
				Intent contactsIntent = new Intent(getActivity(), ContactsActivity.class);
				contactsIntent.putExtra("exceptme", true);
				contactsIntent.putExtra("module", Common.Module.ADDRESSBOOK.getValue());
				contactsIntent.putExtra("isHideGroup", false);

				// Before contacts opens, the host's search index is set to 4 and the holder is
				// emptied, so an earlier filter or selection does not carry over into the new
				// search.
				if (getActivity() instanceof MainPagerIndicatorActivity) {
					MainPagerIndicatorActivity activity = (MainPagerIndicatorActivity)getActivity();
					activity.setSearchIndex(4);
					searchDataSetHolder.clear();
				}

				startActivity(contactsIntent);
				break;
			}
			case R.id.dynamic_concerned: {
				Intent concernedIntent = new Intent(getActivity(), DynamicBaseActivity.class);
				concernedIntent.putExtra("topBarName", getResources().getString(R.string.dynamic_concerned));
				concernedIntent.putExtra("mDynamicType", 0);
				startActivity(concernedIntent);
				break;
			}
			case R.id.dynamic_at_me: {
				Intent atMeIntent = new Intent(getActivity(), DynamicBaseActivity.class);
				atMeIntent.putExtra("topBarName", getResources().getString(R.string.dynamic_at_me));
				atMeIntent.putExtra("mDynamicType", 2);
				startActivity(atMeIntent);
				break;
			}
			case R.id.dynamic_reply_to_me: {
				Intent replyToMeIntent = new Intent(getActivity(), DynamicBaseActivity.class);
				replyToMeIntent.putExtra("topBarName", getResources().getString(R.string.dynamic_reply_to_me));
				replyToMeIntent.putExtra("mDynamicType", 4);
				startActivity(replyToMeIntent);
				break;
			}
			case R.id.invite_register:
				MobclickAgent.onEvent(getActivity(), "at_Recommend_to_a_friend");
				checkAndInvite();
				break;
			case R.id.new_version_info:
				MobclickAgent.onEvent(getActivity(), "at_Introduction_of_new_functions");
				startActivity(new Intent(getActivity(), NewVersionInfoActivity.class));
				break;

			case R.id.ll_feedback:
				// Feedback notifications are marked read through the IM helper before the feedback
				// page opens.
				IMManager.readNotification(IMManager.getFeedbackNotificationType());
				startActivity(new Intent(getActivity(), FeedBackActivity.class));
				break;
			case R.id.tenant_info:
				startActivity(new Intent(getActivity(), TenantInfoActivity.class));
				break;

			case R.id.setting:
				startActivity(new Intent(getActivity(), SettingActivity.class));
				break;

			default:
				break;
		}
	}

	// 向服务器获取邀请链接并保存到本地，然后弹出分享对话框
	private void checkAndInvite() {
		// The user's display name goes into the share title only when a login exists; otherwise,
		// or when it is empty, an empty string is formatted in.
		PrefercesService preferces = MainApplication.getInstance().getPreferces();
		Login login = preferces.getLogin();

		String displayName = null;
		if (login != null) {
			displayName = DataUtils.getDisplayName();
		}

		if (!StringUtils.hasLength(displayName)) {
			displayName = "";
		}

		String shareUrl = null;
		String title = String.format(getString(R.string.share_title), displayName);
		String description = getString(R.string.share_description);

		if (!StringUtils.hasLength(shareUrl)) {
			// A loading toast and a progress dialog are shown here, and each of the three
			// callbacks below dismisses the dialog.
			Utils.showToast(R.string.share_get_invite_link_loading);
			Utils.showDialog(getActivity());

			// Only one invite-link request is kept in flight. A repeated tap cancels the previous
			// one before starting a new one, so at most one callback shows the dialog. onDestroy
			// also cancels it.
			if (linkRequestResult != null) {
				linkRequestResult.cancle();
			}

			// The request handle is stored so that a later tap or onDestroy can cancel it with
			// cancle.
			linkRequestResult = HttpRequestProxy.getInstance().request(new TypeToken<Result<String>>() {
			}.getType(), R.string.invite_link, null, new SubRequestCallback<String>() {

				@Override
				public void success(String result) {
					Utils.dismissDialog();
					// The returned link is saved under INVITE_LINK in preferences before the share
					// dialog opens with the title, description and link built above.
					preferces.put("INVITE_LINK", result);
					// 显示分享对话框
					shareHelper.showRegisterDialog(title, description, result);
				}

				@Override
				public void responseError(int resultCode, String errorMessage) {
					Utils.dismissDialog();
					// A server error code and a transport failure end the same way: the dialog
					// closes and an error toast appears, with no retry.
					Utils.showToast(R.string.share_get_invite_link_error);
				}

				@Override
				public void serverFailure(RetrofitError error) {
					Utils.dismissDialog();
					Utils.showToast(R.string.share_get_invite_link_error);
				}

			}, true);
		} else {
			// 显示分享对话框
			shareHelper.showRegisterDialog(title, description, shareUrl);
		}
	}

	/**
	 * Pending invite-link request; it is replaced on every tap of the invite row and cancelled in
	 * onDestroy.
	 */
	private RequestResult<String> linkRequestResult;

	private void forceCloseShareDialog() {
		GridViewDialog dialog = shareHelper.getDialog();
		if (dialog != null) {
			dialog.dismiss();
		}

		Utils.dismissDialog();
	}

	private void registerIconChangeReceiver() {
		// Listens for local avatar-change broadcasts that carry a photoUrl extra and reloads the
		// header icon with the same URL rule as onActivityResult; an empty photoUrl is ignored.
		iconChangeReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				System.err.println("接收到用户头像改变的广播");
				String photoUrl = intent.getStringExtra("photoUrl");

				String imageUrl = null;
				if (StringUtils.hasLength(photoUrl)) {
					if (photoUrl.contains("images.vendor.example")) {
						imageUrl = photoUrl;
					} else {
						if (StringUtils.hasLength(imageServer)) {
							imageUrl = imageServer.concat(photoUrl);
						}
					}

					ImageUtil.loadImage(imageUrl, userIcon, 12, R.mipmap.icon_user_default_circle, R.mipmap.icon_user_default_circle, R.mipmap.icon_user_default_circle, null);
				}
			}
		};

		// Registered on the application context's LocalBroadcastManager, so it stays registered
		// until onDestroyView removes it, even after the view is gone.
		LocalBroadcastManager.getInstance(MainApplication.getInstance().getContext()).registerReceiver(iconChangeReceiver, new IntentFilter("com.elvania.crm.UPLOAD_CONTACTS_ICON"));
	}

	private void registerUserInfoChangeReceiver() {
		userInfoChangeReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Replaces the header name with the displayName extra; a broadcast without that
				// extra sets null text.
				userName.setText(intent.getStringExtra("displayName"));
			}
		};

		LocalBroadcastManager.getInstance(MainApplication.getInstance().getContext()).registerReceiver(userInfoChangeReceiver, new IntentFilter("com.elvania.crm.ACTION_USER_INFO"));
	}

	@Override
	protected int getLayoutResID() {
		return R.layout.me;
	}

	@Override
	public String getTitle() {
		// Falls back to the user string when the base class has no title, so the tab always shows
		// a label.
		String title = super.getTitle();

		if (!StringUtils.hasLength(title)) {
			title = MainApplication.getInstance().getString(R.string.user);
		}

		return title;
	}

	@Override
	public int getIconId() {
		int iconId = super.getIconId();

		// A value of zero or less means the base class has no icon, and the tab selector drawable
		// is used.
		if (iconId <= 0) {
			iconId = R.drawable.tab_user_selector;
		}

		return iconId;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling here keeps the invite-link callbacks from touching dialogs or the share
		// helper after the fragment has been destroyed.
		if (linkRequestResult != null) {
			linkRequestResult.cancle();
		}
	}

	@Override
	public void onDestroyView() {
		// Undoes the EventBus and broadcast registrations made in onActivityCreated before the
		// base class tears the view down, so neither can reach the views once they are released.
		EventBus.getDefault().unregister(this);
		if (iconChangeReceiver != null) {
			LocalBroadcastManager.getInstance(MainApplication.getInstance().getContext()).unregisterReceiver(iconChangeReceiver);
		}

		if (userInfoChangeReceiver != null) {
			LocalBroadcastManager.getInstance(MainApplication.getInstance().getContext()).unregisterReceiver(userInfoChangeReceiver);
		}
		super.onDestroyView();
	}

	/**
	 * 网易IM相关代码*****************************************
	 * ***********************************
	 */
	/**
	 * 接收消息通知
	 * 
	 * @param event
	 */
	public void onEventMainThread(CustomNotificationChangeEvent event) {
		// Integer.MIN_VALUE is passed as a marker meaning unread feedback exists, which shows the
		// red dot; 0 hides it. A COUNT event shows the dot when any feedback type has a positive
		// count but never hides it for counts of zero.
		switch (event.getEvent()) {
			case COUNT:
				for (NotificationCountInfo countInfo : event.getCountList()) {
					// The message type must be the name of a CustomNotification.Type constant,
					// because valueOf throws IllegalArgumentException for any other string.
					if (IMManager.isFeedbackNotification(CustomNotification.Type.valueOf(countInfo.getMessageType()))) {
						if (countInfo.getCount() > 0) {
							showNotificationUnReadCount(Integer.MIN_VALUE);
						}
					}
				}
				break;
			case DELETE:
				// 如果是该类型的通知，就将其计数器置为0；
				if (event.getTypes().equals(IMManager.getFeedbackNotificationType())) {
					showNotificationUnReadCount(0);
				}
				break;
			case RECIEVE:
				// A newly received feedback notification shows the dot without counting, using the
				// same marker as COUNT.
				if (IMManager.isFeedbackNotification(event.getnotificaton().getType())) {
					showNotificationUnReadCount(Integer.MIN_VALUE);
				}
				break;
		}
	}

	/**
	 * 收到tab拖拽事件时，若为本页tab则将反馈通知置为已读
	 */
	public void onEventMainThread(IconTabPageIndicator.DragEvent dragEvent) {
		// Index 4 is the same tab index used for the contacts search and the guide check, so
		// dragging onto this tab marks feedback read.
		switch (dragEvent.getIndex()) {

			case 4:
				// 取消反馈的未读数
				IMManager.readNotification(IMManager.getFeedbackNotificationType());
				break;
		}
	}

	/**
	 * 显示通知数量
	 */
	private void showNotificationUnReadCount(int unReadCount) {

		// 小红点控制
		if (unReadCount == Integer.MIN_VALUE)
			ivUnread.setVisibility(View.VISIBLE);
		else
			ivUnread.setVisibility(View.GONE);
		// The same value, marker or 0, is handed to setUnReadCount and the host is asked to redraw
		// its indicator; without a listener only ivUnread changes.
		if (indicatorUpdateListener != null) {
			setUnReadCount(unReadCount);
			indicatorUpdateListener.notifyUpdate();
		}
	}

	/////////////////////////////////////////// 网易IM相关代码***********************************************************************/
	private void uploadMobileLogFile() {
		getTopbarTitle().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isBackground) {
					isBackground = true;
					if (getActivity() != null) {
						new Handler(getActivity().getMainLooper()) {
							@Override
							public void handleMessage(Message msg) {
								super.handleMessage(msg);
								isBackground = false;
								count = 0;
							}
						}.sendEmptyMessageDelayed(0, 4000);
					}

				} else {
					if (count > 6) {
						showConfirmDialog();
						count = 0;
					}
				}
				count++;
			}
		});
	}

	private void showConfirmDialog() {
		final ConfirmDialog confirmDialog = new ConfirmDialog(getActivity());
		confirmDialog.setMessageText(getString(R.string.log_upload_dialog_msg));
		confirmDialog.setCenter(true);
		confirmDialog.setmConfirmText(getString(R.string.log_upload_dialog_ok));
		confirmDialog.setmCancelText(getString(R.string.cancel));
		confirmDialog.setShowConfirm(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				confirmDialog.dismiss();
				uploadLog();
			}
		});
		confirmDialog.show();
	}

	private void uploadLog() {
	}

	public void showGuideView() {
		// The guide is shown only when the host is MainPagerIndicatorActivity and tab 4 is
		// selected; it highlights the switch-tenant and invite rows and is offset by the top bar
		// height, which reads 0 before the bar has been laid out.
		if (activity != null && activity instanceof MainPagerIndicatorActivity) {
			MainPagerIndicatorActivity activity = (MainPagerIndicatorActivity)this.activity;
			int selectPage = activity.getmSelectedTabIndex();
			if (switchTenant != null && selectPage == 4) {
				UserFragmentGuideView userFragmentGuideView = new UserFragmentGuideView(getActivity());
				userFragmentGuideView.showComTip(getActivity(), switchTenant, inviteRegister, topBarLayout.getHeight());
			}
		}

	}
}
