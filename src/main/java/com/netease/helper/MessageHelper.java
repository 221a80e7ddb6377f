package com.netease.helper;

import android.app.NotificationManager;
import android.content.Context;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallbackWrapper;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessageImpl;
import com.netease.nimlib.sdk.msg.model.RecentContact;
import com.netease.notification.FileUploaded;
import com.netease.notification.MessageViewer;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.storage.dao.EmployeeDaoImpl;
import com.elvania.crm.util.BadgeUtil;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.FileUtils;

import java.io.File;
import java.util.List;

/**
 * Helpers of the conversation list: the preview line of a conversation, the total unread count
 * and its badge record (with the newest unread message), and whether a message's file was
 * downloaded already.
 */
public class MessageHelper {

    private static final String RECORD_KEY = "im_unread_record";

    public static int getMessageTotalUnreadCount() {
        return NIMClient.getService(MsgService.class).getTotalUnreadCount();
    }

    /**
     * Keeps the total unread count and shows it on the app badge when it changes, with the sender's
     * name and the preview line of the newest unread message.
     */
    public static void setRecord(int count) {
        int old = MainApplication.getInstance().getPreferces().getInt(RECORD_KEY);
        if (old == count) {
            return;
        }
        MainApplication.getInstance().getPreferces().putInt(RECORD_KEY, count);
        if (count > 0) {
            setUnreadMessage(count);
        } else {
            cancelBadge();
        }
    }

    /**
     * Keeps the newest unread message's sender name and preview line where the badge notification
     * reads them, then posts it with the count.
     */
    private static void setUnreadMessage(final int count) {
        NIMClient.getService(MsgService.class).queryRecentContacts().setCallback(new RequestCallbackWrapper<List<RecentContact>>() {
            @Override
            public void onResult(int code, List<RecentContact> recents, Throwable e) {
                RecentContact last = null;
                if (recents != null) {
                    for (RecentContact recent : recents) {
                        if (recent.getUnreadCount() > 0 && (last == null || recent.getTime() > last.getTime())) {
                            last = recent;
                        }
                    }
                }
                if (last != null) {
                    Employee sender = EmployeeDaoImpl.getInstance().getEmployee(last.getFromAccount());
                    MainApplication.getInstance().getPreferces().put("lastUnreadMessageName", sender != null ? sender.getDisplayName() : last.getFromAccount());
                    MainApplication.getInstance().getPreferces().put("lastUnreadMessageContent", filtCrmMessage(last).getDisplayContent());
                }
                BadgeUtil.setUnreadMessage(MainApplication.getInstance(), count);
            }
        });
    }

    /**
     * Forgets the unread record and removes the badge (at logout and on a fresh start).
     */
    public static void clearRecord() {
        MainApplication.getInstance().getPreferces().putInt(RECORD_KEY, 0);
        cancelBadge();
    }

    private static void cancelBadge() {
        NotificationManager manager = (NotificationManager) MainApplication.getInstance()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancelAll();
        }
    }

    /**
     * The preview line of a conversation: the text, a word for a file, image or voice, or the
     * team notice; in a team the sender's name goes first.
     */
    public static MessageViewer filtCrmMessage(RecentContact recent) {
        if (recent == null || recent.getMsgType() == null) {
            return null;
        }
        MessageViewer viewer = new MessageViewer();
        String content;
        switch (recent.getMsgType()) {
            case custom:
                content = describeFile(recent);
                break;
            case notification:
                IMMessageImpl msg = new IMMessageImpl(recent.getContactId(), recent.getSessionType(),
                        MsgTypeEnum.notification, recent.getFromAccount());
                msg.setAttachment(recent.getAttachment());
                content = TeamNotificationHelper.getTeamNotificationText(msg, DataUtils.getAccount());
                break;
            default:
                content = recent.getContent() == null ? "" : recent.getContent();
                break;
        }
        viewer.setValueContent(recent.getContent());
        if (recent.getSessionType() == SessionTypeEnum.Team && recent.getMsgType() != MsgTypeEnum.notification
                && recent.getFromAccount() != null && !recent.getFromAccount().equals(DataUtils.getAccount())) {
            Employee sender = EmployeeDaoImpl.getInstance().getEmployee(recent.getFromAccount());
            if (sender != null) {
                content = sender.getDisplayName() + ": " + content;
            }
        }
        viewer.setDisplayContent(content);
        return viewer;
    }

    private static String describeFile(RecentContact recent) {
        if (recent.getAttachment() instanceof FileUploaded) {
            String fileType = ((FileUploaded) recent.getAttachment()).getFileType();
            if (MsgTypeEnum.image.name().equals(fileType)) {
                return "[图片]";
            } else if (MsgTypeEnum.audio.name().equals(fileType)) {
                return "[语音]";
            } else if (MsgTypeEnum.file.name().equals(fileType)) {
                return "[文件]";
            }
        }
        return recent.getContent() == null ? "" : recent.getContent();
    }

    /**
     * Whether the file at this URL is in the download folder already.
     */
    public static boolean isMsgFileDowloaded(String url) {
        if (url == null) {
            return false;
        }
        File file = FileUtils.getFileWithLink(url, FileUtils.getExtension(url));
        return file != null && file.exists();
    }
}
