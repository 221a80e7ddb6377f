/*
 * Shows system notifications in a swipeable list, turning each notification's JSON content into a
 * title, a label and a value according to its type, and lets email notifications be deleted from
 * the swipe action. Items are kept sorted by creation time, and the parallel lists showTimeIds and
 * showTimes, rebuilt on every add, record which rows get a time header. Read markers come from
 * status lists the caller appends through setItems and addStatus, matched at bind time against ids
 * in the parsed content. Deleting goes from a confirm dialog to a server request that removes the
 * notification, then to a background task that removes the mail and updates local mail tables, and
 * only then drops the row.
 */
package com.elvania.crm.adapter.im;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.netease.helper.CustomNotificationManager;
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
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.constant.MailConstant;
import com.elvania.crm.data.model.customer.saas.Customer;
import com.elvania.crm.data.model.mail.MailItem;
import com.elvania.crm.data.model.mail.MailPreview;
import com.elvania.crm.data.model.mail.MailReadStatus;
import com.elvania.crm.data.model.mail.MailUnreadCount;
import com.elvania.crm.data.model.schedule.Schedlue;
import com.elvania.crm.data.model.workreport.WorkReportStatus;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.dao.mail.MailItemDaoImpl;
import com.elvania.crm.storage.dao.mail.MailPreviewDaoImpl;
import com.elvania.crm.storage.dao.mail.MailUnreadCountDaoImpl;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.DateUtils;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.SpanUtil;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.workreport.WorkReportUtil;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.crm.widget.swipeLayout.SweepeViewAdapter;
import com.elvania.saas.crm.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;

/**
 * 系统通知列表适配器，邮件通知支持侧滑删除
 */
public class CustomNotificationAdapter extends SweepeViewAdapter<CustomNotification> {
    private final Logger logger = LoggerFactory.getLogger(CustomNotificationAdapter.class);

    /**
     * Holds the pending notification-delete request, so a newer delete can cancel it before
     * sending its own.
     */
    private RequestResult<Object> deleteImMsgRequestResult;
    private FragmentActivity context;
    /**
     * Work report read statuses appended by setItems and matched by report id when a workreport
     * row is bound; clearItems empties this list.
     */
    private List<WorkReportStatus> mWorkReportStatuses = new ArrayList<WorkReportStatus>();
    /**
     * Mail read statuses appended by addStatus; read both when an email row is bound and in
     * deleteEmail to decide whether the deleted mail was unread.
     */
    private List<MailReadStatus> mailReadStatuses = new ArrayList<MailReadStatus>();
    /**
     * Data ids of the rows that show a time header, kept in step by setShowTime with showTimes,
     * which holds the creation time of each of those rows.
     */
    private List<String> showTimeIds = new ArrayList<String>();
    private List<Long> showTimes = new ArrayList<Long>();

    /**
     * ctx must be a FragmentActivity, since it is cast for the dialogs shown during deletion. If
     * fetching a DAO throws SQLException, the error is logged and that DAO stays null.
     */
    public CustomNotificationAdapter(Context ctx, List<CustomNotification> items,
            ItemClickListener listener) {
        super(ctx, R.layout.im_custom_notification_item2, R.layout.customer_list_action2, DisplayUtil.getWindowWidth());
        context = (FragmentActivity)ctx;
        itemCliclListener = listener;
        DBHelper helper = DBHelper.getInstance();
        try {
            mailPreviewDao = (MailPreviewDaoImpl)helper.getDao(MailPreview.class);
            mailItemDao = (MailItemDaoImpl)helper.getDao(MailItem.class);
            mailUnreadCountDao = (MailUnreadCountDaoImpl)helper.getDao(MailUnreadCount.class);
        } catch (SQLException e) {
            logger.error("cannot get MailPreviewDao or mailItemDao" + Utils.getStackTrace(e));
        }
        // The initial load appends at the bottom, so time headers are anchored to the oldest item.
        addItems(items, false);
    }

    /**
     * Returns the adapter's own list, so items added through it bypass the sorting and time-header
     * rebuild done in addItems.
     */
    public List<CustomNotification> getItems() {
        return items;
    }

    /**
     * Same as addItems, but also refreshes the list view.
     */
    public void addAndShowItems(final List<CustomNotification> items, boolean addToTop) {
        addItems(items, addToTop);
        notifyDataSetChanged();
    }

    /**
     * A null list is ignored. Whatever addToTop says, the whole list is then sorted ascending by
     * creation time, so addToTop only decides where new items sit before the stable sort (which
     * matters for equal times) and which direction setShowTime scans.
     */
    private void addItems(final List<CustomNotification> items, boolean addToTop) {
        if (items != null) {
            if (addToTop) {
                this.items.addAll(0, items);
            }
            else {
                this.items.addAll(items);
            }
            Collections.sort(this.items, new SystemAlertComparator());
            setShowTime(this.items, addToTop);
        }
    }

    /**
     * Rebuilds the header lists from scratch; a row gets a header when its time is more than one
     * minute away from the last header chosen in the scan direction.
     */
    private void setShowTime(List<CustomNotification> items, boolean addToTop) {
        showTimeIds.clear();
        showTimes.clear();
        if (items == null || items.isEmpty()) {
            return;
        }
        if (addToTop) {
            for (int i = items.size() - 1; i >= 0; i--) {
                CustomNotification item = items.get(i);
                // Scans from the newest item backwards, comparing with the earliest header so far.
                // Example with times 0s, 30s, 90s, 100s: 100s gets a header, 90s is 10s away and
                // does not, 30s is 70s away and does, 0s is 30s away and does not.
                if (showTimes.isEmpty() || showTimes.get(0) - item.getCreatedTime() > 60 * 1000) {
                    showTimeIds.add(0, item.getDataId());
                    showTimes.add(0, item.getCreatedTime());
                }
            }
        }
        else {
            for (CustomNotification item : items) {
                // Scans from the oldest item forwards, comparing with the latest header so far.
                // Example with times 0s, 30s, 90s, 100s: 0s gets a header, 30s does not, 90s is
                // 90s away and does, 100s is 10s away and does not.
                if (showTimes.isEmpty()
                        || item.getCreatedTime() - showTimes.get(showTimes.size() - 1) > 60 * 1000) {
                    showTimeIds.add(item.getDataId());
                    showTimes.add(item.getCreatedTime());
                }
            }
        }
    }

    /**
     * Takes a position one higher than the list index, so position 1 removes the first item. The
     * time-header lists are not rebuilt here.
     */
    public void removeItemAtPosition(int position) {
        if (items != null) {
            items.remove(position - 1);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public CustomNotification getItem(int position) {
        return items != null ? items.get(position) : null;
    }

    /**
     * Every row reports id 0.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Mail read statuses and the time-header lists are left as they are.
     */
    public void clearItems() {
        if (items != null) {
            items.clear();
            mWorkReportStatuses.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Appends work report statuses; it does not replace the notification items. Duplicates
     * accumulate, and when several statuses match one report, the last match in the list decides
     * the spot at bind time.
     */
    public void setItems(List<WorkReportStatus> status) {
        mWorkReportStatuses.addAll(status);
        notifyDataSetChanged();
    }

    /**
     * Appends mail read statuses; when several share an email id, the last one in the list decides
     * both the read spot and misRead.
     */
    public void addStatus(List<MailReadStatus> statuses) {
        mailReadStatuses.addAll(statuses);
        notifyDataSetChanged();
    }

    /**
     * When mtime is null nothing changes. The header shows whenever the row's data id is in
     * showTimeIds, so items sharing a data id all show it.
     */
    @Override
    protected void setTime(TextView mtime, int position, View convertView) {

        CustomNotification item = getItem(position);
        TextView view = (TextView)convertView.findViewById(R.id.tv_time);

        Long createdTime = item.getCreatedTime();
        if (mtime != null) {
            if (showTimeIds.contains(item.getDataId())) {
                mtime.setText(DateUtils.dateToString(new Date(createdTime), DateUtils.Type.message));
                mtime.setVisibility(View.VISIBLE);
            }
            else {
                mtime.setVisibility(View.GONE);
            }
        }
    }

    private HorizontalScrollView _currentActiveHSV = null;
    /**
     * Reference to the running background mail deletion; it is cleared only when that task is
     * cancelled.
     */
    private AsyncTask<Void, Void, Integer> deleteMailTask;
    private MailPreviewDaoImpl mailPreviewDao;
    private MailItemDaoImpl mailItemDao;
    private MailUnreadCountDaoImpl mailUnreadCountDao;
    private RequestResult<Object> deleteMailRequestResult;
    /**
     * Whether the mail being deleted was read. deleteEmail sets it from mailReadStatuses; when no
     * status matches, it keeps its value from the previous deletion, which is true at start.
     */
    private boolean misRead = true;

    /**
     * Only email rows show the delete action. Text, colour and click handler are set on it for
     * every row, but a GONE view receives no taps.
     */
    @Override
    protected void setActionView(View actionView, final int position, HorizontalScrollView hSView) {
        final CustomNotification item = getItem(position);

        TextView actionTv0 = (TextView)actionView.findViewById(R.id.action_0);
        TextView actionTv1 = (TextView)actionView.findViewById(R.id.action_1);
        TextView actionTv2 = (TextView)actionView.findViewById(R.id.action_2);
        TextView actionTag = (TextView)actionView.findViewById(R.id.action_tag);
        TextView actionTv3 = (TextView)actionView.findViewById(R.id.action_3);
        if (item.getType() == CustomNotification.Type.email) {
            actionTv2.setVisibility(View.VISIBLE);
        }
        else {
            actionTv2.setVisibility(View.GONE);
        }
        setActionProperty(actionTv2, R.string.delete, R.color.swipe_action_2);

        // The handler captures the item and position of this bind and opens the confirm dialog for
        // them.
        actionTv2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteCustomer(item, position);

            }
        });

    }

    private void setActionProperty(TextView tvAction, int textResId, int colorResId) {
        tvAction.setText(textResId);
        tvAction.setBackgroundResource(colorResId);
    }

    /**
     * Asks for confirmation first. Only the confirm button leads to the deleting overload, which
     * differs from this one only by argument order.
     */
    private void deleteCustomer(final CustomNotification item, final int position) {
        final ConfirmDialog confirmDialog = new ConfirmDialog(context);
        confirmDialog.setMessageText(mContext.getResources().getString(R.string.mail_preview_delete_message));
        confirmDialog.setShowConfirm(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                confirmDialog.dismiss();
                deleteCustomer(position, item);
            }
        });
        confirmDialog.show();
    }

    /**
     * One Gson instance parses every notification payload in this adapter.
     */
    private Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * Deletion runs in two steps. The server notification is removed first, and only when that
     * succeeds is the mail itself moved to the deleted box. In experience mode no request is sent,
     * and the progress dialog shown above is dismissed at once.
     */
    private void deleteCustomer(int position, final CustomNotification item) {
        // Only email notifications are handled; other types return with no request and no dialog.
        if(item != null) {
            if(item.getType()==CustomNotification.Type.email){
                Utils.showDialog(context);
                String content = item.getContent();
                List<Email> emails = null;
                // Email content is a JSON array; only its first element is used.
                emails = gson.fromJson(content, new TypeToken<List<Email>>() {
                }.getType());
                final Email email = emails.get(0);
                // Cancels an earlier notification-delete request still pending, so only the latest
                // one can go on to deleteEmail.
                if (deleteImMsgRequestResult != null) {
                    deleteImMsgRequestResult.cancle();
                    deleteImMsgRequestResult = null;
                }

                // The server identifies the notification by account id, type name and notification
                // data id.
                Map<String, String> paramsMap = new HashMap<String, String>();
                paramsMap.put("accountId", DataUtils.getAccount());
                paramsMap.put("messageType", item.getType().toString());
                paramsMap.put("notificationId", item.getDataId());
                if (!DataUtils.isExperienceType()) {

                    deleteImMsgRequestResult = HttpRequestProxy.getInstance().request(Object.class,
                            R.string.action_get_notification_del, paramsMap, new SubRequestCallback<Object>() {
                                @Override
                                public void success(Object sessions) {
                                    deleteEmail(email,item);
                                }

                                @Override
                                public void responseError(int resultCode, String errorMessage) {
                                    Utils.dismissDialog();
                                }

                                @Override
                                public void serverFailure(RetrofitError error) {
                                    Utils.dismissDialog();
                                }
                            });
                } else {
                    Utils.dismissDialog();
                }
            }
        }

    }

    /**
     * 删除邮件
     */
    private void deleteEmail(final Email email,final CustomNotification item) {
        long emailDataId = email.getDataId();
        // Every status is checked, so when several match the email id, the last match sets
        // misRead.
        for (MailReadStatus mailReadStatuse : mailReadStatuses) {
            long emailId = mailReadStatuse.getEmailId();
            if(emailDataId==emailId) {
                String isRead = mailReadStatuse.getIsRead();
                if ("Y".equals(isRead)) {
                    misRead = true;
                } else if ("N".equals(isRead)) {
                    misRead = false;
                }
            }
        }
        // The mail module's owner id is used both in the removal request, as CONSTANT_OWNERID when
        // present, and in the unread-count update.
        final Long employeeId = DataUtils.getModuleEmpId(Common.ModuleName.MAIL);
        final Long dataId = email.getDataId();
        Map<String,String> paramsMap = new HashMap<String,String>();
        String str = String.valueOf(email.getDataId());
        paramsMap.put("dataId", str);
        if(employeeId != null){
            paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));
        }
        // The removal request runs off the main thread and the local tables are updated there too.
        // The row is removed on the main thread in onPostExecute.
        deleteMailTask = new AsyncTask<Void, Void, Integer>() {
            RequestResult<?> deleteMailRequestResult;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Shows the progress dialog before the background work starts; onPostExecute
                // dismisses it.
                Utils.showDialog(context);
            }

            @Override
            protected Integer doInBackground(Void... params) {
                int resultCode = 0;
                if (deleteMailRequestResult != null) {
                    deleteMailRequestResult.cancle();
                    deleteMailRequestResult = null;
                }
                Map<String,String> paramsMap = new HashMap<String,String>();
                String str = String.valueOf(email.getDataId());
                paramsMap.put("dataId", str);
                if(employeeId != null){
                    paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));
                }
                // The result code is read right after this call returns, still on the background
                // thread.
                deleteMailRequestResult = HttpRequestProxy.getInstance().request(com.elvania.crm.data.model.Result.class,
                        R.string.act_mail_remove_one_email, paramsMap, null, true);
                try {
                    if (deleteMailRequestResult != null) {
                        if (deleteMailRequestResult.getResultCode() == 200) {
                            // resultCode becomes 200 before the local updates. If a DAO call then
                            // throws, for example updateFolderId raising SQLException, the catch
                            // logs it, the task still returns 200, and the row is removed.
                            resultCode = deleteMailRequestResult.getResultCode();
                            // Runs for an unread mail (misRead false): the unread count for the
                            // owner and the mail's folder is updated, passing true, before the
                            // mail leaves that folder.
                            if (!misRead) {
                                mailUnreadCountDao.saveOrUpdateOneUnreadCount(employeeId, email.getFolderId(), true);
                            }
                            // Both the mail item and its preview row get the deleted-box folder
                            // id, keyed by the mail's data id.
                            mailItemDao.updateFolderId(dataId, MailConstant.MailFolder.DELBOX.getValue());
                            mailPreviewDao.updateFolderId(dataId, MailConstant.MailFolder.DELBOX.getValue());
                        }
                    }
                } catch (Exception e) {
                    logger.error(Utils.getStackTrace(e));
                }
                return resultCode;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                Utils.dismissDialog();
                // Any other result leaves the row. That includes 0, returned when the request
                // object is null or its code is not 200.
                if (result == 200) {
                    removeItem(item);
                }
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                if (deleteMailRequestResult != null) {
                    deleteMailRequestResult.cancle();
                    deleteMailRequestResult = null;
                }
                deleteMailTask = null;
            }
        }.execute();
    }

    /**
     * List.remove(Object) drops the first element equal to item. The view is refreshed even when
     * item is null.
     */
    private void removeItem(CustomNotification item) {
        if(item != null) {
            items.remove(item);
        }
        notifyDataSetChanged();
    }

    /**
     * Fills title, label and value according to type. If parsing or binding throws, the exception
     * is logged and the text views keep whatever they showed before, since they are set only at
     * the end.
     */
    @Override
    public void setContentView(View contentView, final int position, HorizontalScrollView hsv) {
        super.setContentView(contentView, position, hsv);

        TextView tvTitle = (TextView)contentView.findViewById(R.id.tv_title);
        TextView tvContent = (TextView)contentView.findViewById(R.id.tv_content);
        TextView tvValue = (TextView)contentView.findViewById(R.id.tv_value);
        ImageView ivSpot = (ImageView)contentView.findViewById(R.id.tv_read_spot);

        try {
            CustomNotification item = items.get(position);
            if (item != null) {
                String content = item.getContent();
                Long createdTime = item.getCreatedTime();
                CustomNotification.Type type = item.getType();
                // Types without a case of their own keep an empty title, label and value.
                String title = "";
                String value = "";
                String customContent = "";
                // Only the five alter types set this. A non-null value triggers the sender
                // formatting after the switch.
                Alter alter = null;

                switch (type) {
                    case alter: {
                        alter = gson.fromJson(content, Alter.class);
                        title = context.getString(R.string.im_system_alert_dynamic_at_me);
                        break;
                    }
                    case alter_dynamic: {
                        alter = gson.fromJson(content, Alter.class);
                        title = context.getString(R.string.im_system_alert_dynamic_new);
                        break;
                    }
                    case alter_comment: {
                        alter = gson.fromJson(content, Alter.class);
                        title = context.getString(R.string.im_system_alert_dynamic_comment_me);
                        break;
                    }
                    case alter_reply: {
                        alter = gson.fromJson(content, Alter.class);
                        title = context.getString(R.string.im_system_alert_dynamic_reply_me);
                        break;
                    }
                    case alter_like: {
                        alter = gson.fromJson(content, Alter.class);
                        title = context.getString(R.string.im_system_alert_dynamic_like);
                        break;
                    }
                    case near_customer: {
                        Customer nearCustomer = gson.fromJson(content, Customer.class);
                        // The title includes the customer count from the payload; a missing
                        // address gives an empty value.
                        title = "您附近还有" + nearCustomer.getNum() + "家客户可拜访";
                        String locationAddress = nearCustomer.getLocationAddress();
                        customContent = "当前位置：";
                        if (locationAddress == null) {
                            value = "";
                        }
                        else {
                            value = locationAddress;
                        }
                        break;
                    }
                    case version_announcement: {
                        Announcement announcement = gson.fromJson(content, Announcement.class);
                        title = "公告";
                        customContent = announcement.getAnnouncement();
                        break;
                    }
                    case scheduled: {
                        Scheduled scheduled = gson.fromJson(content, Scheduled.class);
                        // The title comes from CustomNotificationManager; a missing task name
                        // gives an empty value.
                        title = CustomNotificationManager.getInstance().getScheduledTitle(scheduled);
                        String scheduledName = scheduled.getName();
                        customContent = "任务名称：";
                        if (scheduledName == null) {
                            value = "";
                        }
                        else {
                            value = scheduledName;
                        }
                        break;
                    }
                    // The four contract reminder types fall through to contract and share its
                    // parsing and labels.
                    case contractBeforeEnddateNotify:
                        // no break
                    case contractEnddateMoneyNotify:
                        // no break
                    case contractBeforePlanDateNotify:
                        // no break
                    case contractRemitNotify:
                    case contract: {
                        Contract contract = gson.fromJson(content, Contract.class);
                        title = contract.getMsgInfo();
                        String constName = contract.getConstName();
                        customContent = "合同主题：";
                        if (constName == null) {
                            value = "";
                        }
                        else {
                            value = constName;
                        }
                        break;
                    }
                    case email:{
                        List<Email> emails = null;
                        emails = gson.fromJson(content, new TypeToken<List<Email>>() {
                        }.getType());
                        final Email email = emails.get(0);

                        long  dataId = email.getDataId();
                        // A matching status sets the spot. With no match, the spot keeps whatever
                        // visibility the reused view already had.
                        for (MailReadStatus mailReadStatuse : mailReadStatuses) {
                            long emailId = mailReadStatuse.getEmailId();
                            if(dataId==emailId) {
                                String isRead = mailReadStatuse.getIsRead();
                                if ("Y".equals(isRead)) {
                                    ivSpot.setVisibility(View.GONE);
                                } else if ("N".equals(isRead)) {
                                    ivSpot.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                        // The subject is appended to a fixed prefix, and the sender is shown as
                        // the value unchanged.
                        title = "邮件主题：".concat(email.getSubject());
                        customContent = "发件人：";
                        value = email.getSender();
                        break;
                    }
                    case opportunity:{
                        Opportunity opportunity = gson.fromJson(content, Opportunity.class);
                        title = opportunity.getMsgInfo();
                        String oppoName = opportunity.getOppoName();
                        customContent = "商机名称：";
                        value = oppoName==null?"":oppoName;
                        break;
                    }
                    case leads:{
                        Leads leads = gson.fromJson(content, Leads.class);
                        title = leads.getMsgInfo();
                        String leadsName = leads.getLeadsName();
                        customContent = "公司名称：";
                        value = leadsName==null?"":leadsName;
                        break;
                    }
                    case contacter: {
                        Contacter contacter = gson.fromJson(content, Contacter.class);
                        title = contacter.getMsgInfo();
                        String contactName = contacter.getContactName();
                        customContent = "联系人名称：";
                        value = contactName==null?"":contactName;
                        break;
                    }
                    case customer_pool: {
                        CustomerPool customerPool = gson.fromJson(content, CustomerPool.class);
                        title = customerPool.getMsgInfo();
                        String custName = customerPool.getCustName();
                        customContent = "客户名称：";
                        value = custName==null?"":custName;
                        break;
                    }
                    case mmkt: {
                        MicroMarketing microMarketing = gson.fromJson(content, MicroMarketing.class);
                        // For micro-marketing the title is the payload's msgphone value.
                        title = microMarketing.getMsgphone();
                        String docName = microMarketing.getDocName();
                        customContent = "微营销名称: ";
                        value = docName==null?"":docName;
                        break;
                    }
                    case calendar: {
                        Schedlue schedlue = gson.fromJson(content, Schedlue.class);
                        String flag = schedlue.getFlag();
                        // With flag "immediate" the title and message come straight from the
                        // payload and the value stays empty. Any other flag, including null, shows
                        // a fixed reminder title with the calendar title as the value.
                        if(flag != null && flag.equals("immediate")){
                            title = schedlue.getTitle();
                            customContent = schedlue.getMsgContent();
                        }else{
                            title = "请及时处理待办事项";
                            String calendarName = schedlue.getTitle();
                            customContent = "日程名称：";
                            value = calendarName==null?"":calendarName;
                        }

                        break;
                    }
                    case workreport: {
                        WorkReport workReport = gson.fromJson(content, WorkReport.class);
                        // The type name from the payload becomes an enum constant. A name with no
                        // matching constant throws, the outer catch logs it, and the row is left
                        // unbound.
                        WorkReport.Type valueOf = WorkReport.Type.valueOf(workReport.getType());
                        switch (valueOf) {
                            case reader:
                                // 工作报告阅读状态
                                for (WorkReportStatus workReportStatuse : mWorkReportStatuses) {
                                    if (workReportStatuse.getId() == workReport.getId()) {
                                        switch (workReportStatuse.getStatus()) {
                                            case 0:
                                                ivSpot.setVisibility(View.VISIBLE);
                                                break;
                                            case 1:
                                                ivSpot.setVisibility(View.GONE);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                                break;

                            default:
                                ivSpot.setVisibility(View.GONE);
                                break;
                        }
                        title = CustomNotificationManager.getInstance().getWorkReportTitle(workReport);
                        // The report time text is built from the report type and its start and end
                        // dates; a null result gives an empty value.
                        String reportName = WorkReportUtil.getWorkTime2(workReport.getReportType(),
                                workReport.getReportStartDate(), workReport.getReportEndDate());
                        customContent = "报告时间：";
                        if (reportName == null) {
                            value = "";
                        }
                        else {
                            value = reportName;
                        }
                        break;
                    }
                    case examine: {
                        Examine examine = gson.fromJson(content, Examine.class);
                        title = examine.getMsg();
                        String documentCode = examine.getDocumentCode();
                        String orderNo = examine.getOrderNo();
                        customContent = "单据编号：";
                        // The document code wins over the order number, and the value is empty
                        // only when both are null.
                        if (documentCode != null) {
                            value = documentCode;
                        }
                        else if (orderNo != null) {
                            value = orderNo;
                        }
                        else {
                            value = "";
                        }
                        break;
                    }
                    default:
                        break;
                }
                // title is used as a format pattern with the sender name as its argument. The
                // colour span covers the sender name's length from the start, and
                // headline.toString() gives the text that tvTitle shows.
                if (alter != null) {
                    String fromName = alter.getFromName();
                    SpannableString headline = new SpannableString(String.format(title, fromName));
                    SpanUtil.setTextColor(headline, 0, fromName.length(), context.getResources()
                            .getColor(R.color.dark_blue));
                    title = headline.toString();
                }
                tvTitle.setText(title);
                tvContent.setText(customContent);
                tvValue.setText(value);
            }
        }
        catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
    }

    /**
     * Orders notifications ascending by creation time, oldest first. Collections.sort is stable,
     * so items with equal times keep their order from before the sort.
     */
    class SystemAlertComparator implements Comparator<CustomNotification> {

        public SystemAlertComparator() {
        }

        @Override
        public int compare(CustomNotification lhs, CustomNotification rhs) {
            return lhs.getCreatedTime().compareTo(rhs.getCreatedTime());
        }
    }
}
