/*
 * Singleton helper for the chat screen that connects the NIM SDK with the app's message list. It
 * reads notification intents, sends a forwarded file as a custom message, and swaps an updated
 * message into the adapter by uuid. It also converts server-side Messages into XIMMessage objects
 * sorted by creation time. filterMessage repairs attachment states for messages whose upload is no
 * longer queued in IMFileUpload. Scrolling goes through setSelection, either at once or after a
 * delay.
 */
package com.netease.helper;

import android.content.Intent;
import android.os.Handler;

import com.google.gson.Gson;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.AttachStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.notification.FileUploaded;
import com.netease.notification.Messages;
import com.netease.notification.XIMMessage;
import com.netease.runnable.IMFileUpload;
import com.elvania.crm.adapter.im.MessagesAdapter;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.storage.dao.EmployeeDaoImpl;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class IMChatManager {

    /**
     * Holder-class idiom: the JVM creates the instance only when getInstance first touches this
     * class, and class initialization makes that creation thread-safe.
     */
    private static class IMChatManagerHelper {
        private static IMChatManager imChatManager = new IMChatManager();
    }

    public static IMChatManager getInstance() {
        return IMChatManagerHelper.imChatManager;
    }

    /**
     * 从状态栏Intent中获取消息列表
     *
     * @param intent
     * @return
     */
    public ArrayList<IMMessage> getMessagesFromNotification(Intent intent) {
        // The list is stored under this extra key when the app is opened from a status bar
        // notification; it is null when the extra is absent.
        ArrayList<IMMessage> messages = (ArrayList<IMMessage>) intent
                .getSerializableExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT");
        return messages;
    }

    /**
     * 判断intent是否是状态栏点击进入的
     *
     * @param intent
     * @return
     */
    public boolean isFromNotification(Intent intent) {
        ArrayList<IMMessage> messages = getMessagesFromNotification(intent);
        // Treats a present but empty list the same as no list at all.
        return messages != null && !messages.isEmpty();
    }



    /**
     * 处理文件中转
     *
     * @param messageListView
     * @param intent
     * @param customNotificationContactId
     * @param sessionTypeEnum
     * @param messagesAdapter
     */
    public void transbondMessage(final PullToRefreshListView messageListView, final Intent intent,
                                 final String customNotificationContactId, final SessionTypeEnum sessionTypeEnum,
                                 final MessagesAdapter messagesAdapter) {
        // Only intents carrying a "fileInfo" extra trigger a send; otherwise the method does
        // nothing.
        final FileUploaded fileInfo = (FileUploaded) intent.getSerializableExtra("fileInfo");// 附件消息
        if (fileInfo != null) {
            // new Handler() binds to the calling thread's Looper, so this must be called from a
            // thread that has one, such as the main thread; the send runs 500 ms later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The FileUploaded object becomes the custom attachment, and the message is
                    // shown in the adapter before it is handed to MsgService.
                    IMMessage message = MessageBuilder.createCustomMessage(customNotificationContactId, sessionTypeEnum,
                            "图片", fileInfo, IMManager.getCustomMessageConfig(false));
                    message.setPushContent("图片");
                    messagesAdapter.addAndShowItem(message);
                    NIMClient.getService(MsgService.class).sendMessage(message, false);
                    setSelection(messageListView, messageListView.getBottom());
                }
            }, 500);
        }
    }

    /**
     * 用传入的消息替换列表中相同uuid的消息并刷新
     *
     * @param messageListView
     * @param messagesAdapter
     * @param msg
     */
    public void updateStatus(PullToRefreshListView messageListView, MessagesAdapter messagesAdapter,
                             IMMessage msg) {
        if (null != msg && null != messagesAdapter && null != messageListView) {
            List<IMMessage> items = messagesAdapter.getItems();
            if (items != null) {
                int size = items.size();
                // Size is read once; this is sound only because the loop breaks right after the
                // single remove/add, so only the first item with a matching uuid is replaced.
                for (int i = 0; i < size; i++) {
                    IMMessage item = items.get(i);
                    if (item.getUuid().equals(msg.getUuid())) {
                        items.remove(i);
                        items.add(i, msg);
                        messagesAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        }
    }

    /**
     * 服务端消息转中间消息
     *
     * @param oMessages
     * @return
     */
    public List<IMMessage> messagesTransform(List<Messages> oMessages,
                                             SessionTypeEnum sessionTypeEnum) {
        List<IMMessage> messageList = new ArrayList<IMMessage>();
        if (oMessages != null) {
            // Sorts the caller's list in place, oldest createdTime first, so the output order
            // follows creation time.
            Collections.sort(oMessages, new MessageComparator());
            for (Messages oMessage : oMessages) {
                XIMMessage nMessage = null;
                MsgTypeEnum defaultType = null;
                FileUploaded fileUploaded = null;
                // valueOf throws IllegalArgumentException when msgType matches no Messages.Type
                // constant name.
                Messages.Type mType = Messages.Type.valueOf(oMessage.getMsgType());
                switch (mType) {
                    case text:
                        defaultType = MsgTypeEnum.text;
                        break;
                    case image:
                    case file:
                        defaultType = MsgTypeEnum.custom;
                        // Image and file messages carry their attachment as JSON in the content
                        // field.
                        fileUploaded = getFileUploaded(oMessage);
                        break;
                    case voice:
                        defaultType = MsgTypeEnum.custom;
                        fileUploaded = getFileUploaded(oMessage);
                        // Voice attachments are parsed like files, but their fileType is always
                        // forced to "audio".
                        fileUploaded.setFileType("audio");
                        break;
                    case mixed:
                        defaultType = MsgTypeEnum.custom;
                        // A mixed message gets an empty attachment tagged "undef" instead of
                        // parsing content.
                        fileUploaded = new FileUploaded();
                        fileUploaded.setFileType("undef");
                        break;
                    // Any other type becomes an undef message with a null attachment.
                    default:
                        defaultType = MsgTypeEnum.undef;
                        break;
                }
                // The sender is resolved through the local employee store; an unknown sender gets
                // an empty fromAccount instead of null.
                Employee employee = EmployeeDaoImpl.getInstance().getEmployee(
                        oMessage.getSenderId());
                nMessage = new XIMMessage();
                nMessage.setUuid(oMessage.getMsgId());
                nMessage.setMsgType(defaultType);
                nMessage.setContent(oMessage.getContent());
                nMessage.setTime(oMessage.getCreatedTime());
                nMessage.setSessionType(sessionTypeEnum);
                // Every converted message is marked success, whatever its type.
                nMessage.setStatus(MsgStatusEnum.success);
                nMessage.setMsgAttachment(fileUploaded);
                nMessage.setFromAccount(employee == null ? "" : employee.getImAccountId());

                messageList.add(nMessage);
            }
        }
        return messageList;
    }

    /**
     * Parses the message content as JSON. When the JSON has no fileType, the raw msgType string is
     * used instead; for example, an "image" message without fileType ends up with fileType
     * "image".
     */
    private FileUploaded getFileUploaded(Messages oMessage) {
        FileUploaded fileUploaded;
        Gson gson = new Gson();
        fileUploaded = gson.fromJson(oMessage.getContent(), FileUploaded.class);
        if (fileUploaded.getFileType() == null) {
            fileUploaded.setFileType(oMessage.getMsgType());
        }
        return fileUploaded;
    }

    /**
     * 重置断网时没有上传完成的附件消息状态
     *
     * @param items
     */
    public void filterMessage(List<IMMessage> items) {
        // Only messages with a FileUploaded attachment whose uuid is not in IMFileUpload's queue
        // are touched; messages still uploading are left alone.
        for (IMMessage msg : items) {
            MsgAttachment attachment = msg.getAttachment();
            if (attachment instanceof FileUploaded && !IMFileUpload.inFileUploadQue(msg.getUuid())) {
                FileUploaded fileUploaded = (FileUploaded) attachment;
                switch (msg.getStatus()) {
                    // A message stuck in sending is marked failed in both message and attachment
                    // and saved. Its progress is now 0 and its status UPLOAD_FAILED, so the check
                    // after the switch changes nothing for it.
                    case sending:
                        fileUploaded.setProgress(0);
                        fileUploaded.setStatus(FileUploaded.Status.UPLOAD_FAILED);
                        msg.setStatus(MsgStatusEnum.fail);
                        msg.setAttachStatus(AttachStatusEnum.fail);
                        NIMClient.getService(MsgService.class).updateIMMessageStatus(msg);
                        break;
                    // Failed messages break out to the check below, which resets an attachment
                    // still marked UPLOADING or with progress above 0.
                    case fail:
                        break;
                    // A sent message whose attachment still looks mid-upload is corrected to
                    // UPLOAD_SUCCESS with progress 0 and attach status transferred. The continue
                    // skips the failure check below.
                    case success:
                        if (fileUploaded.getStatus() == FileUploaded.Status.UPLOADING
                                || fileUploaded.getProgress() > 0) {
                            fileUploaded.setProgress(0);
                            fileUploaded.setStatus(FileUploaded.Status.UPLOAD_SUCCESS);
                            msg.setAttachStatus(AttachStatusEnum.transferred);
                            NIMClient.getService(MsgService.class).updateIMMessageStatus(msg);
                        }
                        continue;
                    default:
                        continue;
                }
                // 发送中或失败的消息：附件仍处于上传状态时置为上传失败
                if (fileUploaded.getStatus() == FileUploaded.Status.UPLOADING
                        || fileUploaded.getProgress() > 0) {
                    fileUploaded.setProgress(0);
                    fileUploaded.setStatus(FileUploaded.Status.UPLOAD_FAILED);
                    msg.setAttachStatus(AttachStatusEnum.fail);
                    NIMClient.getService(MsgService.class).updateIMMessageStatus(msg);
                }
            }
        }
    }

    /**
     * Only the first value of delayed is used. If it is absent or not above 0, the row is selected
     * immediately; otherwise the selection is posted on the view. For example, setSelection(view,
     * 5, 300) selects row 5 after 300 ms.
     */
    @SuppressWarnings("unused")
    public void setSelection(final PullToRefreshListView messageListView, final int position,
                             long... delayed) {
        long delay = 0;
        if (delayed != null && delayed.length > 0) {
            delay = delayed[0];
        }
        if (delay <= 0) {
            messageListView.getRefreshableView().setSelection(position);
        } else {
            messageListView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    messageListView.getRefreshableView().setSelection(position);
                }
            }, delay);
        }
    }

    /**
     * Orders Messages ascending by createdTime. As a non-static inner class, it is instantiated
     * through an IMChatManager instance, as in messagesTransform.
     */
    public class MessageComparator implements Comparator<Messages> {

        @Override
        public int compare(Messages lhs, Messages rhs) {
            return lhs.getCreatedTime().compareTo(rhs.getCreatedTime());
        }
    }

    /**
     * Orders IMMessages ascending by their long time, boxing it to Long so compareTo can be used.
     */
    public class IMMessageComparator implements Comparator<IMMessage> {

        @Override
        public int compare(IMMessage lhs, IMMessage rhs) {
            return ((Long) lhs.getTime()).compareTo(rhs.getTime());
        }
    }
}
