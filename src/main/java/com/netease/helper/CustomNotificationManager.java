/*
 * Turns CRM push notifications into Android status-bar alerts, local data changes and screen
 * navigation, all through one shared instance. notificationAndSave rings when allowed, parses each
 * alert's JSON content by type and passes a title and text to updateNotification, which posts one
 * status-bar entry per notification id. forwardTarget handles a user's tap on an alert: it clears
 * that type's entry, parses the same JSON and opens the matching detail screen after a privilege
 * check, with a receipt dialog first for emails that ask for one. paserAndSave applies user and
 * department changes to the local database. The instance holds a Gson, the application context,
 * preferences, the mail DAO and at most one pending receipt request.
 */
package com.netease.helper;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.netease.notification.Alter;
import com.netease.notification.Announcement;
import com.netease.notification.Contacter;
import com.netease.notification.Contract;
import com.netease.notification.CustomNotification;
import com.netease.notification.CustomerPool;
import com.netease.notification.Email;
import com.netease.notification.Examine;
import com.netease.notification.Leads;
import com.netease.notification.MicroMarketing;
import com.netease.notification.Opportunity;
import com.netease.notification.Scheduled;
import com.netease.notification.WorkReport;
import com.elvania.crm.activity.MainPagerIndicatorActivity;
import com.elvania.crm.activity.Trail.TrailHomePageActivity;
import com.elvania.crm.activity.approval.ApprovalDetailActivity;
import com.elvania.crm.activity.calendar.CalendarDetailREActivity;
import com.elvania.crm.activity.calendar.Schedlues;
import com.elvania.crm.activity.contract.ContractHomePageActivity;
import com.elvania.crm.activity.customer.ContactMainActivity2;
import com.elvania.crm.activity.customer.CustomerHomePageActivity2;
import com.elvania.crm.activity.customer.SystemNearCustomActivity;
import com.elvania.crm.activity.dynamic.DynamicDetailActivity;
import com.elvania.crm.activity.mail.MailPreviewActivity;
import com.elvania.crm.activity.opportunity.OppoHomePageActivity;
import com.elvania.crm.activity.workreport.WorkReportDetailActivity;
import com.elvania.crm.data.constant.ApprovalConstant;
import com.elvania.crm.data.constant.RequestCode;
import com.elvania.crm.data.model.Department;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.customer.saas.Customer;
import com.elvania.crm.data.model.dynamic.DynamicAlertContent;
import com.elvania.crm.data.model.mail.MailItem;
import com.elvania.crm.data.model.schedule.Schedlue;
import com.elvania.crm.data.model.task.ScheduleTask;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.service.BaseDataUpdateService;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.storage.PrefercesService;
import com.elvania.crm.storage.dao.DepartmentDaoImpl;
import com.elvania.crm.storage.dao.EmployeeDaoImpl;
import com.elvania.crm.storage.dao.mail.MailItemDaoImpl;
import com.elvania.crm.storage.dao.task.ScheduleTaskDaoImpl;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.DateUtils;
import com.elvania.crm.util.NotificationUtils;
import com.elvania.crm.util.PhoneUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.task.TaskUtils;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.saas.crm.R;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;

public class CustomNotificationManager
{
	private Logger logger = LoggerFactory.getLogger(CustomNotificationManager.class);

	private Context context;

	private PrefercesService preferces;

	private MailItemDaoImpl mailItemDao;

	private Gson gson;

	/**
	 * Holds the receipt request that is still in flight, so sendReceipt can cancel it before
	 * starting another; only one receipt request is outstanding at a time.
	 */
	private RequestResult<String> sendReceiptRequestResult;
	
	/**
	 * The holder class is loaded on the first call, so the instance is built once, lazily, and the
	 * JVM's class-initialisation locking guards its construction.
	 */
	public static CustomNotificationManager getInstance()
	{
		return CustomNotificationManagerHelpre.customNotificationManager;
	}
	
	/**
	 * Needs MainApplication to be initialised first. HTML escaping is off so characters such as <
	 * and & in mail fields stay unchanged when handleEmailAlert serialises them again. If the DAO
	 * lookup fails, the error is logged and mailItemDao stays null, so later email alerts fail
	 * inside handleEmailAlert's own catch.
	 */
	private CustomNotificationManager()
	{
		gson = new GsonBuilder().disableHtmlEscaping().create();
		context = MainApplication.getInstance().getApplicationContext();
		preferces = MainApplication.getInstance().getPreferces();

		try
		{
			mailItemDao = (MailItemDaoImpl) DBHelper.getInstance().getDao(MailItem.class);
		}
		catch (Exception e)
		{
			logger.error(Utils.getStackTrace(e));
		}
	}

	/**
	 * Holder idiom: the static field is initialised only when getInstance first touches this
	 * class.
	 */
	private static class CustomNotificationManagerHelpre
	{
		private static CustomNotificationManager customNotificationManager = new CustomNotificationManager();
	}

	/**
	 * Notification ids equal the type's value, so the first step removes the status-bar entry for
	 * the whole type being opened. Each case parses the content JSON into that type's model before
	 * routing.
	 */
	public void forwardTarget(FragmentActivity activity, CustomNotification item)
	{
		NotificationUtils.getInstance().cancleNotification(item.getType().value);
		Gson gson = new Gson();
		String content = item.getContent();
		Schedlues schedlues;
		switch (item.getType())
		{
			case alter:
			case alter_like:
			case alter_reply:
			case alter_comment:
				toDynamicDetatilActivity(activity, content);
				break;
			case email:
				// Email content is a JSON array. Only its first element is used, because
				// filterEmail and handleEmailAlert store one mail per notification.
				List<Email> emails = gson.fromJson(content, new TypeToken<List<Email>>()
				{
				}.getType());
				Email email = emails.get(0);
				// A mail that asks for a receipt goes through the dialog, whose buttons send the
				// receipt choice and then open the preview; other mails open the preview directly.
				if (email.isNeedReceipt())
				{
					showConfirmDialog(activity, email);
				}
				else
				{
					forwardMailPreview(activity, email);
				}
				break;
			case examine:
				Examine examine = gson.fromJson(content, Examine.class);
				forwardApprovalDetail(activity, examine);
				break;
			case scheduled:
				Scheduled scheduled = gson.fromJson(content, Scheduled.class);
				TaskUtils.toTaskDetail(activity, scheduled.getId());
				break;
			case workreport:
				WorkReport workReport = gson.fromJson(content, WorkReport.class);
				forwardWorkReport(activity, workReport);
				break;
			case customer_pool:
				CustomerPool customerPool = gson.fromJson(content, CustomerPool.class);
				forwardCustomerDetail(activity, customerPool);
				break;
			case contacter:
				Contacter contacter = gson.fromJson(content, Contacter.class);
				forwardContactDetail(activity, contacter);
				break;
			case leads:
				Leads leads = gson.fromJson(content, Leads.class);
				forwardLeadsDetail(activity, leads);
				break;
			case opportunity:
				Opportunity opportunity = gson.fromJson(content, Opportunity.class);
				forwardOppoDetail(activity, opportunity);
				break;
			case contractBeforePlanDateNotify:
			case contractRemitNotify:
			case contractEnddateMoneyNotify:
			case contractBeforeEnddateNotify:
			case contract:
				Contract contract = gson.fromJson(content, Contract.class);
				// A flag of "2" shows the no-privileges tip in place of the contract screen; any
				// other flag, including null, goes on to the contract privilege check.
				if ("2".equals(contract.getFlag()))
				{
					Utils.showNoPrivilegesTips();
				}
				else
				{
					forwardContractDetail(activity, contract);
				}
				break;
			case calendar:
				try
				{
					// Calendar content is parsed into the Schedlues type this screen takes, while
					// handleCalendarAlert reads the same content as a Schedlue. Parse or launch
					// errors are only printed, so the tap does nothing.
					schedlues = gson.fromJson(content, Schedlues.class);
					if (schedlues != null)
					{
						CalendarDetailREActivity.create(activity, 4, String.valueOf(schedlues.getId()), schedlues, "", "", DataUtils.getDbId());
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				break;
			case near_customer:
				forwardNearCustomer(activity, content);
			default:
				break;
		}
	}

	/**
	 * Each string must match a CustomNotification.Type constant name exactly; valueOf throws
	 * IllegalArgumentException for any other name, and this method does not catch it. A null list
	 * cancels nothing.
	 */
	public void cancleNotification(ArrayList<String> modules)
	{
		IMManager.getWorkTipsNotificationType();
		if (modules != null)
		{
			for (String item : modules)
			{
				NotificationUtils.getInstance().cancleNotification(CustomNotification.Type.valueOf(item).value);
			}
		}
	}

	// alert item dispatch
	public void notificationAndSave(CustomNotification alert)
	{
		// Entry point for work alerts. The whole body sits in one try, so a malformed payload for
		// any type is logged and never reaches the caller.
		try
		{
			// Ringing depends only on phone state and the type's work-tips setting, so it happens
			// even when the content is null and no notification follows.
			if (PhoneUtils.canRing() && IMManager.isWorkTipsNotification(alert.getType()))
			{
				PhoneUtils.ringAndVibrator();
			}
			// Alerts without content are skipped. Types that have no case here, such as the alter
			// kinds, feedback and the user and department changes, post nothing.
			if (alert.getContent() != null)
			{
				switch (alert.getType())
				{
					case email:
						handleEmailAlert(alert);
						break;
					case examine:
						handleApprovalAlert(alert.getContent());
						break;
					case scheduled:
						handleScheduledAlert(alert.getContent());
						break;
					case workreport:
						handleWorkReportAlert(alert.getContent());
						break;
					case customer_pool:
						handleCustomerPoolAlert(alert.getContent());
						break;
					case contacter:
						handleContacterAlert(alert.getContent());
						break;
					case leads:
						handleLeadsAlert(alert.getContent());
						break;
					case opportunity:
						handleOppoAlert(alert.getContent());
						break;
					case contractBeforePlanDateNotify:
					case contractRemitNotify:
					case contractEnddateMoneyNotify:
					case contractBeforeEnddateNotify:
					case contract:
						handleContractAlert(alert.getContent());
						break;
					case calendar:
						handleCalendarAlert(alert);
						break;
					case near_customer:
						handleNearCustomer(alert.getContent());
						break;
					case version_announcement:
						handleAnnouncement(alert.getContent());
						break;
					case mmkt:
						handleMmktAlert(alert.getContent());
						break;
				}
			}
		}
		catch (Exception e)
		{
			logger.error(Utils.getStackTrace(e));
		}
	}

	/**
	 * Stores one notification per mail, remembers each mail's folder id in preferences, and posts
	 * a single entry titled with the count of mails not yet stored locally and showing the first
	 * mail's subject.
	 */
	private void handleEmailAlert(CustomNotification customNotification)
	{
		try
		{
			String content = customNotification.getContent();
			List<Email> emails = gson.fromJson(content, new TypeToken<List<Email>>()
			{
			}.getType());
			if (emails != null)
			{
				StringBuilder dataIds = new StringBuilder();
				for (Email item : emails)
				{
					// Builds a comma-joined id list; mails 11 and 12 give "11,12," and the
					// trailing comma is removed after the loop.
					dataIds.append(item.getDataId()).append(",");
					
					// A copy is saved per mail, holding a one-mail list, so customNotification
					// keeps its original content.
					CustomNotification ale = (CustomNotification) customNotification.clone();
					List<Email> es = new ArrayList<Email>();
					es.add(item);
					ale.setContent(gson.toJson(es));
					CustomNotificationDaoImpl.getInstance().saveData(ale);
					
					if (item.getFolderId() != null)
					{
						// The folder id is stored as both key and value, so a preferences lookup
						// by folder id returns the id when that folder has received mail.
						preferces.put(String.valueOf(item.getFolderId()), String.valueOf(item.getFolderId()));
					}
				}
				// With an empty list the length is 0, so deleteCharAt(-1) throws; the catch below
				// logs it and no notification is posted.
				dataIds.deleteCharAt(dataIds.length() - 1);

				// 只统计本地尚未保存的邮件数
				int localCount = mailItemDao.getLocalCount(dataIds.toString());
				// Example: three mails arrive and one is already in the local store, so the title
				// reports 2.
				int count = emails.size() - localCount;

				String subject = emails.get(0).getSubject();
				String title = String.format(context.getString(R.string.im_system_alert_email_title), count);
				String content2 = String.format(context.getString(R.string.im_system_alert_email_subject), subject);

				List<CustomNotification.Type> types = new ArrayList<CustomNotification.Type>();
				types.add(CustomNotification.Type.email);
				// isAppTips is false here, so the count line becomes the title and the subject
				// line becomes the text.
				updateNotification(title, content2, customNotification.getType().value, false, types);
			}
		}
		catch (Exception e)
		{
			logger.error(Utils.getStackTrace(e));
		}
	}

	/**
	 * Chooses a title for each alter subtype; any other type leaves the title null and posts
	 * nothing. The text is "sender: title". Because isAppTips is true, that text is shown as the
	 * title as well.
	 */
	private void handleAlterAlert(CustomNotification.Type type, String alterContent)
	{
		Alter alter = gson.fromJson(alterContent, Alter.class);
		if (alter != null)
		{
			String title = null;
			switch (type)
			{
				case alter:
					title = context.getString(R.string.dynamic_at_me);
					break;
				case alter_like:
					title = context.getString(R.string.dynamic_approved_to_me);
					break;
				case alter_reply:
					title = context.getString(R.string.dynamic_reply_to_me);
					break;
				case alter_comment:
					title = context.getString(R.string.dynamic_comment_to_me);
					break;
				case alter_dynamic:
					title = context.getString(R.string.dynamic_concerned);
					break;
				default:
					break;
			}
			if (title != null)
			{
				String content = alter.getFromName().concat(": ").concat(alter.getTitle());

				List<CustomNotification.Type> types = new ArrayList<CustomNotification.Type>();
				types.add(type);
				updateNotification(title, content, type.value, true, types);
			}
		}
	}

	/**
	 * Uses the status description as the title, or an empty title when the status is unknown.
	 * After posting, the status value is recorded in preferences; an unknown status is recorded
	 * under the empty key "".
	 */
	private void handleApprovalAlert(String approvalAlertContent)
	{
		Examine examine = new Gson().fromJson(approvalAlertContent, Examine.class);
		String content = examine.getMsg();

		String title;
		ApprovalConstant.OperateStatusEnum operateStatusEnum = examine.getOperateStateEnum();
		if (operateStatusEnum != null)
		{
			title = operateStatusEnum.getDescription();
		}
		else
		{
			title = "";
		}
		
		List<CustomNotification.Type> types = new ArrayList<CustomNotification.Type>();
		types.add(CustomNotification.Type.examine);
		updateNotification(title, content, CustomNotification.Type.examine.value, true, types);

		saveApprovalNotification(String.valueOf(operateStatusEnum != null ? operateStatusEnum.getValue() : ""));
	}

	/**
	 * Reads the preferences from the application each time rather than using the cached field. Key
	 * and value are equal, so a lookup by event type returns that type once it has been recorded.
	 */
	public void saveApprovalNotification(String eventType)
	{
		PrefercesService preferces = MainApplication.getInstance().getPreferces();
		preferces.put(eventType, eventType);
	}

	/**
	 * Posts the task alert under the scheduled type's id. The text comes from getScheduledTitle
	 * and is also shown as the title.
	 */
	public void handleScheduledAlert(String scheduledAlertContent)
	{
		Scheduled scheduled = new Gson().fromJson(scheduledAlertContent, Scheduled.class);

		String title = context.getString(R.string.im_system_alert_scheduled_title);
		String content = getScheduledTitle(scheduled);
		List<CustomNotification.Type> types = new ArrayList<CustomNotification.Type>();
		types.add(CustomNotification.Type.scheduled);
		updateNotification(title, content, CustomNotification.Type.scheduled.value, true, types);
	}

	/**
	 * Resolves the manager and operator ids to names, then fills the format string for the task
	 * category. The result is null for a category with no case.
	 */
	public String getScheduledTitle(Scheduled scheduled)
	{
		String content = null;
		String manager = null;
		String operator = null;
		Long managerId = scheduled.getManager();
		Long operatorId = scheduled.getOperator();

		if (managerId != null)
		{
			manager = DataUtils.getEmployeeName(managerId);

			// 未找到姓名时启动服务，异步更新用户和部门的数据
			if (String.valueOf(managerId).equals(manager) && !BaseDataUpdateService.isStarted())
			{
				context.startService(new Intent(context, BaseDataUpdateService.class));
			}
		}
		if (operatorId != null)
		{
			operator = DataUtils.getEmployeeName(operatorId);
			// 未找到姓名时启动服务，异步更新用户和部门的数据
			if (String.valueOf(operatorId).equals(operator) && !BaseDataUpdateService.isStarted())
			{
				context.startService(new Intent(context, BaseDataUpdateService.class));
			}
		}

		// valueOf throws for an unknown category name. notificationAndSave catches that, so no
		// task alert is posted.
		Scheduled.Type type = Scheduled.Type.valueOf(scheduled.getCategory());
		switch (type)
		{
			case delegate:
				content = context.getString(R.string.im_system_alert_scheduled_one);
				content = String.format(content, operator, scheduled.getName());
				break;
			case finish:
				content = context.getString(R.string.im_system_alert_scheduled_two);
				content = String.format(content, operator, scheduled.getName());
				break;
			case distribute:
				content = context.getString(R.string.im_system_alert_scheduled_three);
				content = String.format(content, operator, scheduled.getName());
				break;
			case cancelResponsible:
				content = context.getString(R.string.im_system_alert_scheduled_four);
				content = String.format(content, operator, scheduled.getName(), manager);
				break;
			case cancelParticipants:
				content = context.getString(R.string.im_system_alert_scheduled_five);
				content = String.format(content, operator, scheduled.getName());
				// When the user is removed from a task, its local row for the current user is
				// deleted so it drops from local lists. A database error is only printed, and the
				// text is still returned.
				try
				{
					ScheduleTaskDaoImpl taskDao = (ScheduleTaskDaoImpl) DBHelper.getInstance().getDao(ScheduleTask.class);
					taskDao.deleteDataById(DataUtils.getUserId(), scheduled.getId());
				}
				catch (SQLException e)
				{
					e.printStackTrace();
				}
				break;
			case expiration:
				content = context.getString(R.string.im_system_alert_scheduled_six);
				// The end date is treated as epoch milliseconds and formatted before it goes into
				// the message.
				content = String.format(content, scheduled.getName(), DateUtils.getDateEN(new Date(scheduled.getEndDate())));
				break;
			case delete:
				content = context.getString(R.string.im_system_alert_scheduled_seven);
				content = String.format(content, scheduled.getName(), operator);
				// A deleted task is also removed from local storage for the current user; failures
				// are printed and do not block the message.
				try
				{
					ScheduleTaskDaoImpl taskDao = (ScheduleTaskDaoImpl) DBHelper.getInstance().getDao(ScheduleTask.class);
					taskDao.deleteDataById(DataUtils.getUserId(), scheduled.getId());
				}
				catch (SQLException e)
				{
					e.printStackTrace();
				}
				break;
			case comment:
				content = context.getString(R.string.im_system_alert_scheduled_eight);
				content = String.format(content, operator, scheduled.getName());
				break;

		}
		return content;
	}

	/**
	 * Posts the report alert under the work-report id, with the built text also shown as the
	 * title.
	 */
	public void handleWorkReportAlert(String workReportAlertContent)
	{
		WorkReport workReport = new Gson().fromJson(workReportAlertContent, WorkReport.class);

		String title = context.getString(R.string.work_report);
		String content = getWorkReportTitle(workReport);
		List<CustomNotification.Type> types = new ArrayList<CustomNotification.Type>();
		types.add(CustomNotification.Type.workreport);
		updateNotification(title, content, CustomNotification.Type.workreport.value, true, types);
	}

	/**
	 * Builds the report text from the operator's name, a localised day, week or month label and
	 * the report's role type. valueOf throws on unknown report-type or type names, and
	 * notificationAndSave catches it.
	 */
	public String getWorkReportTitle(WorkReport workReport)
	{
		String content = "";
		String operator = null;
		Long operatorId = workReport.getOperId();

		if (operatorId != null)
		{
			operator = DataUtils.getEmployeeName(operatorId);

			// 未找到姓名时启动服务，异步更新用户和部门的数据
			if (String.valueOf(operatorId).equals(operator) && !BaseDataUpdateService.isStarted())
			{
				context.startService(new Intent(context, BaseDataUpdateService.class));
			}
		}

		String typeName = "";
		String reportTypeName = "";
		workReport.getReportEndDate();
		workReport.getReportStartDate();
		WorkReport.ReportType reportType = WorkReport.ReportType.valueOf(workReport.getReportType());
		switch (reportType)
		{
			case day:
				reportTypeName = context.getString(R.string.work_report_title_daily);
				break;
			case week:
				reportTypeName = context.getString(R.string.work_report_title_weekly);
				break;
			case month:
				reportTypeName = context.getString(R.string.work_report_title_monthly);
				break;
		}

		WorkReport.Type type = WorkReport.Type.valueOf(workReport.getType());
		switch (type)
		{
			case reader:
				content = context.getString(R.string.im_system_alert_work_report_reader);
				content = String.format(content, operator, reportTypeName);
				break;
			case participants:
				content = context.getString(R.string.im_system_alert_work_report_participants);
				content = String.format(content, operator, reportTypeName);
				break;
			case author:
				content = context.getString(R.string.im_system_alert_work_report_author);
				content = String.format(content, operator, reportTypeName);
				break;
			case comment:
				content = context.getString(R.string.im_system_alert_work_report_comment);
				// The reporter's name is shown unless the reporter is the current user, in which
				// case "您" ("you") is used.
				String reporter = DataUtils.getEmployeeName(workReport.getReporter());
				// Object code 0, 1 or 2 selects "submitted", "submitted to you" or "cc'd to you";
				// any other code leaves the phrase empty.
				switch (workReport.getObject())
				{
					case 0:
						typeName = "提交";
						break;
					case 1:
						typeName = "提交给您";
						break;
					case 2:
						typeName = "抄送给您";
						break;
				}
				content = String.format(content, operator, DataUtils.getUserId().equals(workReport.getReporter()) ? "您" : reporter, typeName, reportTypeName);
				break;
		}
		return content;
	}

	/**
	 * Maps the report's role type to a short verb; for example reader gives "提交" ("submit").
	 * comment and any other type give "".
	 */
	public String getWorkReportOperate(WorkReport workReport)
	{
		String content;
		WorkReport.Type type = WorkReport.Type.valueOf(workReport.getType());
		switch (type)
		{
			case reader:
				content = "提交";
				break;
			case participants:
				content = "抄送";
				break;
			case author:
				content = "批阅";
				break;
			default:
				content = "";
				break;
		}
		return content;
	}

	/**
	 * Same idea for tasks. Both cancel categories map to "提醒" ("remind"). An unknown category name
	 * makes valueOf throw before the switch.
	 */
	public String getWorkReportOperate(Scheduled scheduled)
	{
		String content = "";
		Scheduled.Type type = Scheduled.Type.valueOf(scheduled.getCategory());
		switch (type)
		{
			case delegate:
				content = "委派";
				break;
			case finish:
				content = "完成";
				break;
			case distribute:
				content = "分配";
				break;
			case cancelResponsible:
				content = "提醒";
				break;
			case cancelParticipants:
				content = "提醒";
				break;
			case expiration:
				content = "结束";
				break;
			case delete:
				content = "删除";
				break;
			case comment:
				content = "评论";
				break;
		}
		return content;
	}

	/**
	 * Like the other module handlers, it uses the server's msg text as the notification text,
	 * which isAppTips then also makes the title.
	 */
	public void handleCustomerPoolAlert(String customerPooAlertContent)
	{
		CustomerPool customerPool = new Gson().fromJson(customerPooAlertContent, CustomerPool.class);

		String title = context.getString(R.string.menu_customer);
		String content = customerPool.getMsg();
		List<CustomNotification.Type> types = new ArrayList<CustomNotification.Type>();
		types.add(CustomNotification.Type.customer_pool);
		updateNotification(title, content, CustomNotification.Type.customer_pool.value, true, types);
	}

	/**
	 * Contact alerts post under the contacter id with the server's message text.
	 */
	public void handleContacterAlert(String contacterAlertContent)
	{
		Contacter contacter = new Gson().fromJson(contacterAlertContent, Contacter.class);

		String title = context.getString(R.string.menu_contacts);
		String content = contacter.getMsg();
		List<CustomNotification.Type> types = new ArrayList<CustomNotification.Type>();
		types.add(CustomNotification.Type.contacter);
		updateNotification(title, content, CustomNotification.Type.contacter.value, true, types);
	}

	/**
	 * Lead alerts post under the leads id with the server's message text.
	 */
	public void handleLeadsAlert(String leadsAlertContent)
	{
		Leads leads = new Gson().fromJson(leadsAlertContent, Leads.class);

		String title = context.getString(R.string.menu_trail);
		String content = leads.getMsg();
		List<CustomNotification.Type> types = new ArrayList<CustomNotification.Type>();
		types.add(CustomNotification.Type.leads);
		updateNotification(title, content, CustomNotification.Type.leads.value, true, types);
	}
	
	/**
	 * The title is a fixed "微营销" ("micro marketing") label, and the text is the model's msgphone
	 * field.
	 */
	private void handleMmktAlert(String mmktAlertContent)
	{
		MicroMarketing item = gson.fromJson(mmktAlertContent, MicroMarketing.class);
		String title = "微营销";
		String content = item.getMsgphone();
		List<CustomNotification.Type> types = new ArrayList<CustomNotification.Type>();
		types.add(CustomNotification.Type.mmkt);
		updateNotification(title, content, CustomNotification.Type.mmkt.value, true, types);
	}

	/**
	 * Opportunity alerts post under the opportunity id with the server's message text.
	 */
	public void handleOppoAlert(String oppoAlertContent)
	{
		Opportunity opportunity = new Gson().fromJson(oppoAlertContent, Opportunity.class);

		String title = context.getString(R.string.oppo_name);
		String content = opportunity.getMsg();
		List<CustomNotification.Type> types = new ArrayList<CustomNotification.Type>();
		types.add(CustomNotification.Type.opportunity);
		updateNotification(title, content, CustomNotification.Type.opportunity.value, true, types);
	}

	/**
	 * All five contract kinds share the contract notification id, so a newer contract alert
	 * replaces an older one of any kind. The module extra lists all five kinds.
	 */
	public void handleContractAlert(String contractAlertContent)
	{
		Contract contract = new Gson().fromJson(contractAlertContent, Contract.class);

		String title = context.getString(R.string.contract_name);
		String content = contract.getMsg();
		List<CustomNotification.Type> types = new ArrayList<CustomNotification.Type>();
		types.add(CustomNotification.Type.contract);
		types.add(CustomNotification.Type.contractBeforeEnddateNotify);
		types.add(CustomNotification.Type.contractEnddateMoneyNotify);
		types.add(CustomNotification.Type.contractRemitNotify);
		types.add(CustomNotification.Type.contractBeforePlanDateNotify);
		updateNotification(title, content, CustomNotification.Type.contract.value, true, types);
	}

	/**
	 * Uses the schedule's title as the text; a null payload makes getTitle throw, which
	 * notificationAndSave catches.
	 */
	public void handleCalendarAlert(CustomNotification item)
	{
		Schedlue schedlue = new Gson().fromJson(item.getContent(), Schedlue.class);

		String title = context.getString(R.string.calendar);
		String content = schedlue.getTitle();
		List<CustomNotification.Type> types = new ArrayList<CustomNotification.Type>();
		types.add(CustomNotification.Type.calendar);
		updateNotification(title, content, CustomNotification.Type.calendar.value, true, types);
	}

	/**
	 * The feedback payload is read through the Contract model only to get its msg field.
	 */
	public void handleFeedback(String feedbackAlertContent)
	{
		Contract contract = new Gson().fromJson(feedbackAlertContent, Contract.class);

		String title = context.getString(R.string.feed_back);
		String content = contract.getMsg();
		List<CustomNotification.Type> types = new ArrayList<CustomNotification.Type>();
		types.add(CustomNotification.Type.feedback);
		updateNotification(title, content, CustomNotification.Type.feedback.value, true, types);
	}

	/**
	 * The text reports the count from the payload, e.g. a num of 3 gives "您附近还有3家客户可拜访，请查看。".
	 */
	public void handleNearCustomer(String nearCustomAlertContent)
	{
		String title = context.getString(R.string.nearby_customer);
		Customer customer = new Gson().fromJson(nearCustomAlertContent, Customer.class);
		String content = "您附近还有" + customer.getNum() + "家客户可拜访，请查看。";
		List<CustomNotification.Type> types = new ArrayList<CustomNotification.Type>();
		types.add(CustomNotification.Type.near_customer);
		updateNotification(title, content, CustomNotification.Type.near_customer.value, true, types);
	}

	/**
	 * The title is a fixed "系统公告" ("system announcement"), and the text is the announcement body.
	 */
	public void handleAnnouncement(String alertContent)
	{
		String title = "系统公告";
		Announcement announcement = new Gson().fromJson(alertContent, Announcement.class);
		
		String content = announcement.getAnnouncement();
		List<CustomNotification.Type> types = new ArrayList<CustomNotification.Type>();
		types.add(CustomNotification.Type.version_announcement);
		updateNotification(title, content, CustomNotification.Type.version_announcement.value, true, types);
	}

	/***
	 * 更新统一的通知栏
	 * 
	 * @param title
	 * @param content
	 * @param isAppTips
	 *            为true时标题显示内容文本
	 */
	private void updateNotification(String title, String content, int notificationId, boolean isAppTips, List<CustomNotification.Type> types)
	{
		// Every alert opens the main pager screen, and the module extra carries the types that
		// entry stands for.
		Intent intent = new Intent(context.getApplicationContext(), MainPagerIndicatorActivity.class);
		if (types != null)
		{
			intent.putExtra("module", (Serializable) types);
		}
		// The notification id is the request code, so each type keeps its own PendingIntent.
		// FLAG_UPDATE_CURRENT replaces the extras, so the latest module list wins.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationUtils notificationUtils = NotificationUtils.getInstance().setContentIntent(pendingIntent);

		Notification.Builder builder = new Notification.Builder(context);
		// The entry is neither auto-cancelled nor ongoing, so it stays until it is cancelled in
		// code or swiped away.
		builder.setAutoCancel(false);
		builder.setContentTitle(isAppTips ? content : title);
		builder.setContentText(content);
		builder.setSmallIcon(R.mipmap.icon_app);
		builder.setContentIntent(pendingIntent);
		builder.setOngoing(false);

		// The old entry with the same id is cancelled before the new one is shown, so each id has
		// at most one visible entry.
		notificationUtils.cancleNotification(notificationId);
		// Builder.build() exists only from API 16, so older devices get the ring but no status-bar
		// entry.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
		{
			notificationUtils.showNotification(notificationId, builder.build());
		}
	}

	// system alert item dispatch
	public void paserAndSave(CustomNotification item)
	{
		// System alerts keep local user and department data in sync. The four user types are
		// handled here, and every other type goes to dealDept, which acts only on the department
		// types. A null item does nothing.
		if (item != null)
		{
			switch (item.getType())
			{
				case user_add:
					UserUpdateOrAdd(item.getContent());
					break;
				case user_update:
					UserUpdateOrAdd(item.getContent());
					break;
				case user_disabled:
					updateAble(item.getContent(), false);
					break;
				case user_enabled:
					updateAble(item.getContent(), true);
					break;
				default:
					dealDept(item.getType(), item.getContent());
					break;
			}
		}
	}

	/**
	 * If the content cannot be parsed, employee stays null and nothing is saved. On success the
	 * row is upserted and a broadcast tells listeners the base data changed.
	 */
	private void UserUpdateOrAdd(String mContent)
	{
		Employee employee = null;
		try
		{
			employee = new Gson().fromJson(mContent, Employee.class);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (employee != null)
		{
			EmployeeDaoImpl.getInstance().saveOrUpdate(employee);
			// 发送广播并更新
			BaseDataUpdateService.sendUpdateBroadcast();
		}
	}

	/**
	 * The payload carries a list of user ids rather than a single employee, and each id gets the
	 * enabled or disabled flag. A null list or a failed parse changes nothing.
	 */
	private void updateAble(String mContent, boolean isAbled)
	{
		Employee employee = null;
		try
		{
			employee = new Gson().fromJson(mContent, Employee.class);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (employee != null && employee.getUserIds() != null)
		{
			ArrayList<Long> userIds = employee.getUserIds();
			for (Long userId : userIds)
			{
				EmployeeDaoImpl.getInstance().updateUserAbled(userId, isAbled);
			}
		}
	}
	
	private DepartmentDaoImpl getDepartmentDaoImpl() throws SQLException
	{
		return (DepartmentDaoImpl) DBHelper.getInstance().getDao(Department.class);
	}

	/**
	 * Any type reaching here is parsed as a Department. Add and update both upsert, remove deletes
	 * by id, and other types parse but change nothing. Every exception, including the DAO lookup,
	 * is only printed.
	 */
	private void dealDept(CustomNotification.Type type, String mContent)
	{
		try
		{
			Department dept = new Gson().fromJson(mContent, Department.class);
			if (dept != null)
			{
				DepartmentDaoImpl departmentDaoImpl = getDepartmentDaoImpl();
				switch (type)
				{
					case dept_update:
						departmentDaoImpl.saveOrUpdate(dept);
						break;
					case dept_add:
						departmentDaoImpl.saveOrUpdate(dept);
						break;
					case dept_remove:
						departmentDaoImpl.deleteById(dept.getId());
						break;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * The key is the current user's id, so only the most recently read announcement is remembered
	 * per user; reading a newer one overwrites the stored id.
	 */
	public void saveAnnouncementIsRead(Long id)
	{
		MainApplication.getInstance().getPreferces().put(String.valueOf(DataUtils.getUserId()), String.valueOf(id));
	}
	
	/**
	 * Reads back the id stored by saveAnnouncementIsRead. For example, a stored "42" makes id 42
	 * read and id 43 unread, and no stored value means unread.
	 */
	public boolean isAnnouncementRead(Long id)
	{
		boolean isRead = false;
		String value = MainApplication.getInstance().getPreferces().get(String.valueOf(DataUtils.getUserId()));
		isRead = value != null && id.equals(Long.valueOf(value));
		return isRead;
	}
	
	/**
	 * A missing announcement or a missing expiry date counts as expired; otherwise the expiry is
	 * compared with the current epoch milliseconds.
	 */
	public boolean isExpired(Announcement item)
	{
		boolean exired = item == null || item.getExpiredDate() == null || System.currentTimeMillis() > item.getExpiredDate();
		return exired;
	}
	
	
	/**
	 * Picks the shortcut icon for a type. The contract kinds share one icon, and types with no
	 * case fall back to the launcher icon.
	 */
	public int getCustomNotificationRes(CustomNotification.Type type)
	{
		int res;
		switch (type)
		{
			case email:
				res = R.mipmap.shortcut_mail;
				break;
			case examine:
				res = R.mipmap.shortcut_workflow;
				break;
			case scheduled:
				res = R.mipmap.shortcut_task;
				break;
			case workreport:
				res = R.mipmap.shortcut_work_report;
				break;
			case customer_pool:
				res = R.mipmap.shortcut_customer;
				break;
			case contacter:
				res = R.mipmap.shortcut_contact;
				break;
			case leads:
				res = R.mipmap.shortcut_trail;
				break;
			case opportunity:
				res = R.mipmap.shortcut_opportunity;
				break;
			case contractBeforePlanDateNotify:
			case contractRemitNotify:
			case contractEnddateMoneyNotify:
			case contractBeforeEnddateNotify:
			case contract:
				res = R.mipmap.shortcut_contracts;
				break;
			case calendar:
				res = R.mipmap.shortcut_calendar;
				break;
			case near_customer:
				res = R.mipmap.shortcut_nearbycustomer;
				break;
			case version_announcement:
				res = R.mipmap.shortcut_announcement;
				break;
			case mmkt:
				res = R.mipmap.shortcut_wei_marketing;
				break;
			default:
				res = R.mipmap.ic_launcher;
		}
		return res;
	}
	
	/**
	 * Opens the dynamic detail screen for the alter's dynamic id, asking it to refresh. It is
	 * started for a result under RequestCode.DYNAMIC_DETAIL; null or unparsable content does
	 * nothing.
	 */
	private void toDynamicDetatilActivity(Activity activity, String alterContent)
	{
		if (alterContent != null)
		{
			DynamicAlertContent dac = new Gson().fromJson(alterContent, DynamicAlertContent.class);
			if (dac != null)
			{
				logger.info("dynamicId:" + dac.getDynamicId());
				Intent intent = new Intent(activity, DynamicDetailActivity.class);
				intent.putExtra("dynamicId", dac.getDynamicId());
				intent.putExtra("isRefresh", true);
				activity.startActivityForResult(intent, RequestCode.DYNAMIC_DETAIL);
			}
		}
	}
	
	/**
	 * Needs the Email "manager" privilege. The mail opens in the inbox folder context, with the
	 * receipt flag passed along. CLEAR_TOP reuses an existing preview instead of stacking another.
	 */
	private void forwardMailPreview(Activity activity, Email email)
	{
		if (!DataUtils.isPrivileged("Email", "manager", DataUtils.getUserId()))
		{
			Utils.showToast("没有查看邮件详情的权限");
		}
		else
		{
			Intent intent = new Intent(activity, MailPreviewActivity.class);
			intent.putExtra("dataId", email.getDataId());
			intent.putExtra("folderId", email.getFolderId());
			intent.putExtra("folderName", activity.getString(R.string.mail_inbox));
			intent.putExtra("needReceipt", email.isNeedReceipt());
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivityForResult(intent, 3003);
			activity.overridePendingTransition(R.anim.act_in_righttoleft, R.anim.act_out_righttoleft);
		}
	}
	
	/**
	 * Needs the Approve "query" privilege. A document id of 0 falls back to the order id; for
	 * example, documentId 0 and orderId 57 opens document 57. The status extra is added only when
	 * the status is known.
	 */
	private void forwardApprovalDetail(Activity activity, Examine examine)
	{
		if (!DataUtils.isPrivileged("Approve", "query", DataUtils.getUserId()))
		{
			Utils.showToast("没有查看详情的权限");
		}
		else
		{
			Long mId = examine.getDocumentId();
			if (mId == 0)
			{
				mId = examine.getOrderId();
			}
			ApprovalConstant.OperateStatusEnum eventType = examine.getOperateStateEnum();

			Intent intent = new Intent(activity, ApprovalDetailActivity.class);
			if (eventType != null)
			{
				intent.putExtra("intent_param_status", eventType.getValue());
			}
			intent.putExtra("intent_param_document_id", mId);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
			activity.overridePendingTransition(R.anim.act_in_righttoleft, R.anim.act_out_righttoleft);
		}
	}
	
	/**
	 * Opens the report detail with no privilege check, started for a result with request code 1.
	 */
	private void forwardWorkReport(Activity activity, WorkReport workReport)
	{
		Intent intent = new Intent(activity, WorkReportDetailActivity.class);
		intent.putExtra("id", workReport.getId());
		activity.startActivityForResult(intent, 1);
	}
	
	/**
	 * Needs the Customer "detail" privilege; the customer id is passed as a String through the
	 * empty-string concatenation.
	 */
	private void forwardCustomerDetail(Activity activity, CustomerPool customerPool)
	{
		if (!DataUtils.isPrivileged("Customer", "detail", DataUtils.getUserId()))
		{
			Utils.showToast("没有查看详情的权限");
		}
		else
		{
			Intent intent = new Intent(activity, CustomerHomePageActivity2.class);
			intent.putExtra("custId", customerPool.getCustId() + "");
			activity.startActivity(intent);
		}
	}
	
	/**
	 * Needs the Contact "detail" privilege; unlike the other screens, the contact id is passed as
	 * its own type rather than as a String.
	 */
	private void forwardContactDetail(Activity activity, Contacter contacter)
	{
		if (!DataUtils.isPrivileged("Contact", "detail", DataUtils.getUserId()))
		{
			Utils.showToast("没有查看详情的权限");
		}
		else
		{
			Intent intent = new Intent(activity, ContactMainActivity2.class);
			intent.putExtra("contactId", contacter.getContId());
			activity.startActivity(intent);
		}
	}
	
	/**
	 * Needs the Leads "detail" privilege. The leads id is sent under the "custId" key as a String.
	 */
	private void forwardLeadsDetail(Activity activity, Leads leads)
	{
		if (!DataUtils.isPrivileged("Leads", "detail", DataUtils.getUserId()))
		{
			Utils.showToast("没有查看详情的权限");
		}
		else
		{
			Intent intent = new Intent(activity, TrailHomePageActivity.class);
			intent.putExtra("custId", leads.getLeadsId() + "");
			activity.startActivity(intent);
		}
	}
	
	/**
	 * Needs the Opportunity "detail" privilege; the id is sent as a String under "id".
	 */
	private void forwardOppoDetail(Activity activity, Opportunity opportunity)
	{
		if (!DataUtils.isPrivileged("Opportunity", "detail", DataUtils.getUserId()))
		{
			Utils.showToast("没有查看详情的权限");
		}
		else
		{
			Intent intent = new Intent(activity, OppoHomePageActivity.class);
			intent.putExtra("id", opportunity.getOppoId() + "");
			activity.startActivity(intent);
		}
	}
	
	/**
	 * Needs the Contract "detail" privilege. This check runs after forwardTarget has already
	 * handled the flag check.
	 */
	private void forwardContractDetail(Activity activity, Contract contract)
	{
		if (!DataUtils.isPrivileged("Contract", "detail", DataUtils.getUserId()))
		{
			Utils.showToast("没有查看详情的权限");
		}
		else
		{
			Intent intent = new Intent(activity, ContractHomePageActivity.class);
			intent.putExtra("id", contract.getConstId() + "");
			activity.startActivity(intent);
		}
	}
	
	/**
	 * The parsed customer object itself is passed as the extra, so the nearby-customer screen gets
	 * the whole record rather than an id. A null parse result opens nothing.
	 */
	private void forwardNearCustomer(Activity activity, String content)
	{
		Intent intent = new Intent(activity, SystemNearCustomActivity.class);
		Customer customer = new Gson().fromJson(content, Customer.class);
		if (customer != null)
		{
			boolean result = true;
			// 无负责人的客户按公海客户权限判断
			if (customer.getOwnerId() == null)
			{
				result = DataUtils.isPrivileged("CustomerPool", "detail", DataUtils.getUserId());
			}
			else
			{
				result = DataUtils.isPrivileged("Customer", "detail", DataUtils.getUserId());
			}
			
			if (!result)
			{
				Utils.showToast("没有查看详情权限");
			}
			else
			{
				intent.putExtra("data", customer);
				activity.startActivity(intent);
			}
		}
	}

	
	/**
	 * Confirm sends the receipt only when the mail has a data id; otherwise the dialog just closes
	 * and no preview opens. Cancel always sends the decline request, and in both request paths the
	 * preview opens from the request callback.
	 */
	private void showConfirmDialog(FragmentActivity activity, Email email)
	{
		final ConfirmDialog confirmDialog = new ConfirmDialog(activity);
		confirmDialog.setContentView(R.layout.confirm_dialog_center);
		confirmDialog.setCenter(true);
		confirmDialog.setmConfirmText(activity.getResources().getString(R.string.send_receipt));
		confirmDialog.setmCancelText(activity.getResources().getString(R.string.no_send_receipt));
		confirmDialog.setMessageText(activity.getResources().getString(R.string.require_receipt));
		confirmDialog.setShowConfirm(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				confirmDialog.dismiss();
				if (email.getDataId() != null)
				{
					sendReceipt(activity, true, email);
				}
			}
		});
		confirmDialog.setmCancelClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				confirmDialog.dismiss();
				sendReceipt(activity, false, email);
			}
		});

		confirmDialog.show();
	}
	
	/**
	 * The resource id of the action string picks either the send or the decline request, and the
	 * mail's data id is the only parameter. The preview is opened again through
	 * forwardMailPreview, so the Email privilege check still applies after the request.
	 */
	private void sendReceipt(final Activity activity, boolean issendReceipt, final Email email)
	{
		if (sendReceiptRequestResult != null)
		{
			sendReceiptRequestResult.cancle();
			sendReceiptRequestResult = null;
		}
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("dataId", email.getDataId() + "");

		HttpRequestProxy instance = HttpRequestProxy.getInstance();
		int type = issendReceipt ? R.string.act_send_mail_receipt : R.string.act_no_send_mail_receipt;
		// 无论回执请求结果如何都打开邮件详情
		sendReceiptRequestResult = instance.request(String.class, type, paramsMap, new SubRequestCallback<String>()
		{

			@Override
			public void success(String t)
			{
				forwardMailPreview(activity, email);
			}

			@Override
			public void responseError(int errorType, String errorMessage)
			{
				forwardMailPreview(activity, email);
			}

			@Override
			public void serverFailure(RetrofitError e)
			{
				forwardMailPreview(activity, email);
			}
		}, true);
	}
	
	// 将包含多封邮件的通知拆分为每封邮件一条
	public void filterEmail(List<CustomNotification> items)
	{
		// The list is rewritten in place and order is kept: for example, [A holding two mails, B]
		// becomes [A1, A2, B], where each clone holds a one-mail array. An email item with an
		// empty array disappears.
		if (items != null)
		{
			List<CustomNotification> emailItems = new ArrayList<CustomNotification>();
			for (CustomNotification item : items)
			{
				if (item.getType() == CustomNotification.Type.email)
				{
					List<Email> emails = new Gson().fromJson(item.getContent(), new TypeToken<List<Email>>()
					{
					}.getType());
					for (Email email : emails)
					{
						List<Email> es = new ArrayList<Email>();
						es.add(email);
						CustomNotification emailItem = (CustomNotification)item.clone();
						emailItem.setContent(new Gson().toJson(es));
						emailItems.add(emailItem);
					}
				}
				else
				{
					emailItems.add(item);
				}
			}
			// Clearing and refilling keeps the caller's list object, so references the caller
			// already holds see the split items.
			items.clear();
			items.addAll(emailItems);
		}
	}
}
