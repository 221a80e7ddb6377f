/*
 * Binds one chat session's IM messages to list rows. Every row is inflated from a single layout
 * that holds both a left bubble for incoming messages and a right bubble for the user's own, and
 * parse picks the side by comparing the sender account with the signed-in employee's IM account.
 * Data arrives through the constructor, addAndShowItems or clearItems, and each add recomputes
 * which messages carry a time label before the list is notified. getView reuses holders through
 * the view tag and records each one by message uuid so getViewByMsgId can reach a row on screen.
 * Inner listener classes handle taps: they open a gallery built from queried image messages, play
 * or download files, place copy and forward popups at the last touch point, and resend failed
 * messages.
 */
package com.elvania.crm.adapter.im;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.netease.helper.IMManager;
import com.netease.helper.MessageHelper;
import com.netease.helper.TeamNotificationHelper;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.notification.FileUploaded;
import com.netease.notification.Messages;
import com.netease.runnable.IMFileDownload;
import com.netease.runnable.SimpleFileLoadListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.elvania.crm.activity.im.ChatMainActivity;
import com.elvania.crm.activity.im.ImagePagerViewActivity;
import com.elvania.crm.activity.im.Player;
import com.elvania.crm.adapter.DialogItemWithColorAdapter;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.storage.PrefercesService;
import com.elvania.crm.storage.dao.EmployeeDaoImpl;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.DateUtils;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.EmojiUtils;
import com.elvania.crm.util.FileUtils;
import com.elvania.crm.util.ImageUtil;
import com.elvania.crm.util.NumberUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.TextViewLinkUtils;
import com.elvania.crm.util.UserIconUtil;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.ViewHelper;
import com.elvania.crm.widget.customer.ListDialog;
import com.elvania.saas.crm.R;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessagesAdapter extends BaseAdapter {
    private final Logger logger = LoggerFactory.getLogger(MessagesAdapter.class);

    /**
     * Shared image loader singleton, fetched in the constructor and used both for single-image
     * bubbles and for images inside mixed messages.
     */
    private ImageLoader imageLoader;

    /**
     * Built once in the constructor and passed to every displayImage call in this adapter.
     */
    private DisplayImageOptions options;

    private ChatMainActivity activity;

    private LayoutInflater inflater;

    /** 当前登录用户IM账号 */
    private String currentAccoutId;

    /**
     * Peer or team id of the session; loadImageUrls anchors its history query on it together with
     * sessionType.
     */
    private String contactId;

    /**
     * Session kind fixed at construction; when it is Team, parse wires avatar taps for other
     * people's messages.
     */
    private SessionTypeEnum sessionType;

    /**
     * Rows are rendered in list order. The constructor keeps the caller's list reference, so later
     * adds and clears act on that same list object.
     */
    private List<IMMessage> items;

    /**
     * Pixel size passed to emoji conversion, read from a dimension resource in the constructor and
     * truncated to an int.
     */
    private int emotionSize;

    /**
     * Preferences service; the constructor uses it only to make sure the stored file-task map is
     * not null.
     */
    private PrefercesService preferces;

    private Resources res;

    // Key: message time, value: image url
    private final TreeMap<Long, String> imageUrls = new TreeMap<Long, String>();

    /**
     * Static, so one value is shared by every adapter instance. Tapping an image sets it to that
     * image's attachment, and the constructor, clearItems and addAndShowItems reset it to null.
     */
    public static FileUploaded seletedFileInfo = null;

    /**
     * Returns the live synchronized list, not a copy, so a caller who edits it changes which
     * images fade in on their next load.
     */
    public List<String> getDisplayedImages() {
        return displayedImages;
    }

    /**
     * URIs whose first successful load has already run the fade-in. Collections.synchronizedList
     * makes each single add or contains atomic.
     */
    final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

    /**
     * Maps a message uuid to the holder last bound for it and is filled in getView. The
     * constructor argument is 10, and clearItems swaps in a fresh instance instead of emptying
     * this one.
     */
    private FifoQueue<String, ViewHolder> FifoQueue = new FifoQueue<String, ViewHolder>(10);

    /**
     * Returns the backing list itself, so changes made through it skip setShowTime and
     * notifyDataSetChanged.
     */
    public List<IMMessage> getItems() {
        return items;
    }

    /**
     * Resets all per-session state. The backing list, gallery map, fade-in record and time-label
     * lists are emptied in place. notifyDataSetChanged is not called here, so the caller refreshes
     * the list view.
     */
    public void clearItems() {
        MessagesAdapter.seletedFileInfo = null;

        if (items != null) {
            items.clear();
        }
        if (imageUrls != null) {
            imageUrls.clear();
        }
        if (displayedImages != null) {
            displayedImages.clear();
        }
        if (showTimeIds != null) {
            showTimeIds.clear();
        }
        if (showTimes != null) {
            showTimes.clear();
        }
        // The field is set at declaration, so this check passes; the new queue drops every
        // uuid-to-holder mapping.
        if (FifoQueue != null) {
            FifoQueue = new FifoQueue<String, MessagesAdapter.ViewHolder>(10);
        }
    }

    /**
     * Wraps one message in a list and appends it at the bottom; a null message is ignored and the
     * list is not refreshed.
     */
    public void addAndShowItem(IMMessage item) {
        if (item != null) {
            List<IMMessage> newItems = new ArrayList<IMMessage>();
            newItems.add(item);
            addAndShowItems(newItems, false);
        }
    }

    /**
     * 添加消息并且刷新列表
     * 
     * @param newItems 新消息
     * @param top 添加到顶部为true,否则添加到末尾
     */
    public void addAndShowItems(List<IMMessage> newItems, boolean top) {
        // Any new data clears the image selection left by an earlier tap.
        MessagesAdapter.seletedFileInfo = null;

        // Creates the list on first use, because filterIMMessage returns nothing while items is
        // null.
        if (items == null) {
            items = new ArrayList<IMMessage>();
        }
        // Keeps only messages whose uuid is not already shown; adding uuids a and b while a is
        // present inserts just b.
        List<IMMessage> list = filterIMMessage(newItems);
        // Prepending keeps the batch in the order given, with the whole batch placed above the
        // existing messages.
        if (top) {
            items.addAll(0, list);
        } else {
            items.addAll(list);
        }
        // Time labels depend on the full ordering, so they are recomputed over all items after
        // every insert, not only over the new batch.
        setShowTime();
        notifyDataSetChanged();
    }

    /**
     * Checks each incoming message against every shown one by uuid. Incoming messages are not
     * compared with each other, so a batch that repeats a uuid keeps both copies. A null batch or
     * a null backing list gives an empty result.
     */
    private List<IMMessage> filterIMMessage(List<IMMessage> messages) {
        List<IMMessage> newItems = new ArrayList<IMMessage>();
        if (messages == null || items == null) {
            return newItems;
        }
        for (IMMessage msg : messages) {
            boolean exit = false;
            for (IMMessage item : items) {
                if (msg.getUuid().equals(item.getUuid())) {
                    exit = true;
                }
            }
            if (!exit) {
                newItems.add(msg);
            }
        }
        return newItems;
    }

    /**
     * Stores the caller's list and session, computes the first time labels, and resolves the
     * signed-in user's IM account from the employee record for DataUtils.getUserId(). If no
     * employee is found the account stays null, the equals test in parse never matches, and every
     * message is drawn on the left.
     */
    public MessagesAdapter(List<IMMessage> items, ChatMainActivity activity, String contactId,
            SessionTypeEnum sessionType) {
        MessagesAdapter.seletedFileInfo = null;

        res = activity.getResources();
        this.items = items;
        this.activity = activity;
        this.contactId = contactId;
        this.sessionType = sessionType;
        setShowTime();

        MainApplication instance = MainApplication.getInstance();

        inflater = activity.getLayoutInflater();

        preferces = instance.getPreferces();

        EmployeeDaoImpl employeeDao = EmployeeDaoImpl.getInstance();

        Employee employee = employeeDao.getEmployee(DataUtils.getUserId());
        if (employee == null) {
            this.currentAccoutId = null;
        } else {
            this.currentAccoutId = employee.getImAccountId();
        }

        // Ensures later reads of the file-task map get an empty map rather than null.
        if (preferces.getImFileTasks() == null) {
            preferces.setImFileTasks(new HashMap<>(0));
        }

        // The options below reset the view before each load so a recycled row does not keep an
        // earlier image. They also cache in memory and on disk, decode as RGB_565, honour EXIF
        // orientation, scale exactly to the view and round the corners with radius 10.
        imageLoader = ImageLoader.getInstance();

        // Create options
        options =
                new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheInMemory(true)
                        .cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
                        .imageScaleType(ImageScaleType.EXACTLY)
                        .displayer(new RoundedBitmapDisplayer(10)).build();

        // getDimension returns float pixels and intValue truncates, so 31.5 becomes 31.
        emotionSize = Float.valueOf(
                MainApplication.getInstance().getResources()
                        .getDimension(R.dimen.emotion_size_large)).intValue();
    }

    @Override
    public int getCount() {
        // A null list reports zero rows, so getView is never asked for a position.
        return items != null ? items.size() : 0;
    }

    @Override
    public IMMessage getItem(int position) {
        // Returns null instead of throwing while the list is null; a position outside the list
        // still throws from List.get.
        return items != null ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when messages are prepended.
        return position;
    }

    /**
     * Returns the holder that getView recorded under this uuid. Holders are recycled, so compare
     * the returned holder's msgId with the uuid before updating its views.
     */
    public ViewHolder getViewByMsgId(String msgId) {
        return FifoQueue.get(msgId);
    }

    /**
     * Uuids of the messages that show a time label. setShowTime rebuilds this list and parse
     * checks membership.
     */
    private List<String> showTimeIds = new ArrayList<String>();

    /**
     * Times of the labelled messages, kept in step with showTimeIds; only the last element is
     * read, as the base for the next gap.
     */
    private List<Long> showTimes = new ArrayList<Long>();

    /**
     * Local-extension key; any non-null value stored under it makes showHistoryLine show the
     * divider.
     */
    public static String HISTORY_LINE_POSITION = "historyLinePostion";

    /**
     * Walks items in list order. It labels the first non-notification message, then each later one
     * more than 60 seconds after the last labelled one. Times of 0, 30, 61 and 130 seconds get
     * labels at 0, 61 and 130, because 130 minus 61 is 69. Notifications never take a label here
     * because they show their own text in the time view.
     */
    private void setShowTime() {
        // With a null or empty list the old labels are left as they are; only clearItems empties
        // them.
        if (items != null && !items.isEmpty()) {
            showTimes.clear();
            showTimeIds.clear();

            for (IMMessage item : items) {
                // The gap is measured from the last labelled message, not from the previous
                // message. A message every 40 seconds, at 0, 40, 80 and 120, is labelled at 0 and
                // 80, so every other message gets a label.
                if (!item.getMsgType().equals(MsgTypeEnum.notification)
                        && (showTimes.isEmpty() || item.getTime()
                                - showTimes.get(showTimes.size() - 1).longValue() > 60 * 1000)) {
                    showTimeIds.add(item.getUuid());
                    showTimes.add(item.getTime());
                }
            }
        }
    }

    /**
     * Shows the divider only when the local extension exists and holds a non-null value under
     * HISTORY_LINE_POSITION; otherwise it sets GONE, so a recycled row does not keep the divider.
     */
    private void showHistoryLine(View historyLine, IMMessage msg) {
        Map<String, Object> localExtension = msg.getLocalExtension();

        if (localExtension != null && localExtension.get(HISTORY_LINE_POSITION) != null) {
            historyLine.setVisibility(View.VISIBLE);
        } else {
            historyLine.setVisibility(View.GONE);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every failure while binding is caught here, so one bad message cannot break the whole
        // list.
        try {
            ViewHolder holder;
            // A new row inflates the layout and stores its holder in the view tag; a recycled row
            // reads the holder back, so every recycled view must have come from this adapter.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.im_chat_item, null);

                holder = new ViewHolder(convertView);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The holder's msgId is updated before it is recorded under the uuid, so a later
            // lookup can tell whether the holder still shows that message.
            IMMessage item = items.get(position);
            holder.msgId = item.getUuid();
            FifoQueue.add(item.getUuid(), holder);
            parse(holder, item);
        } catch (OutOfMemoryError error) {
            Runtime runtime = Runtime.getRuntime();
            logger.error("maxMemory: " + runtime.maxMemory());
            logger.error("freeMemory: " + runtime.freeMemory());
            logger.error("totalMemory: " + runtime.totalMemory());
            logger.error(Utils.getStackTrace(error));
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
        // After a caught failure the row is still returned, with whatever binding was done before
        // the failure.
        return convertView;
    }

    /**
     * Fills one holder from one message. It picks the side, sets the shared parts (time label,
     * history divider, avatar and retry tip), then shows the content view for the message type and
     * hides the other content views, because holders are reused across message types.
     */
    public void parse(ViewHolder holder, IMMessage msg) {
        // This call is outside the try, so a null sender account throws to getView, whose catch
        // logs it.
        boolean isSelf = msg.getFromAccount().equals(currentAccoutId);

        try {
            TextView tvTime;
            ImageView userIcon;
            TextView layout;
            LinearLayout layoutFile;
            RelativeLayout layoutImage;
            LinearLayout layoutVoice;
            TextView tvVoiceTime;
            LinearLayout llMixedMessage;
            LinearLayout historyLine;
            // Own messages use the right-hand views. The spinner shows only while the status is
            // sending, and the error tip only when it is fail.
            if (isSelf) {
                holder.itemLeft.setVisibility(View.GONE);
                holder.itemRight.setVisibility(View.VISIBLE);
                // The notification branch hides message_area, so it is turned back on for every
                // other kind of row.
                holder.itemRight.findViewById(R.id.message_area).setVisibility(View.VISIBLE);
                tvTime = holder.chatDateRight;
                userIcon = holder.userIconRight;
                layout = holder.contentRight;
                layoutFile = holder.contentRightFile;
                layoutImage = holder.contentRightImage;
                layoutVoice = holder.contentRightVoice;
                tvVoiceTime = holder.tvVoiceTimeRight;
                llMixedMessage = holder.llMixedMessageRight;
                historyLine = holder.historyLineRight;

                holder.probMsg.setVisibility(MsgStatusEnum.sending.equals(msg.getStatus()) ? View.VISIBLE
                        : View.GONE);
                holder.errorTipRight.setVisibility(MsgStatusEnum.fail.equals(msg.getStatus()) ? View.VISIBLE
                        : View.GONE);
            } else {
                holder.itemRight.setVisibility(View.GONE);
                holder.itemLeft.setVisibility(View.VISIBLE);
                holder.itemLeft.findViewById(R.id.message_area).setVisibility(View.VISIBLE);
                tvTime = holder.chatDateLeft;
                userIcon = holder.userIconLeft;
                layout = holder.contentLeft;
                layoutFile = holder.contentLeftFile;
                layoutImage = holder.contentLeftImage;
                layoutVoice = holder.contentLeftVoice;
                tvVoiceTime = holder.tvVoiceTimeLeft;
                llMixedMessage = holder.llMixedMessageLeft;
                historyLine = holder.historyLineLeft;

                // The sender name shows only in team sessions; a sender with no employee record
                // gets null text, which shows as empty.
                Employee employee =
                        EmployeeDaoImpl.getInstance().getEmployee(msg.getFromAccount());

                if (msg.getSessionType().equals(SessionTypeEnum.Team)) {
                    holder.chatUserNameLeft.setText(employee == null ? null : employee.getDisplayName());
                    holder.chatUserNameLeft.setVisibility(View.VISIBLE);
                } else {
                    holder.chatUserNameLeft.setVisibility(View.GONE);
                }
            }

            // Both mixed containers are emptied and hidden, because views added for an earlier
            // message stay in a recycled holder; only the undef branch fills one again.
            holder.llMixedMessageLeft.removeAllViews();
            holder.llMixedMessageLeft.setVisibility(View.GONE);
            holder.llMixedMessageRight.removeAllViews();
            holder.llMixedMessageRight.setVisibility(View.GONE);

            // Whether a label shows depends on showTimeIds, which is built from message times. The
            // text shown, though, uses an oldCreatedTime value from the remote extension when one
            // is present.
            if (showTimeIds.contains(msg.getUuid())) {
                tvTime.setVisibility(View.VISIBLE);

                long time = msg.getTime();

                Map<String, Object> extension = msg.getRemoteExtension();

                if (extension != null) {
                    // The cast requires that value to be a Long; any other type throws
                    // ClassCastException, which the outer catch logs.
                    Long oldCreatedTime = (Long) extension.get("oldCreatedTime");
                    if (oldCreatedTime != null) {
                        time = oldCreatedTime;
                    }
                }

                tvTime.setText(DateUtils.dateToString(new Date(time), DateUtils.Type.message));
            } else {
                tvTime.setVisibility(View.GONE);
            }

            showHistoryLine(historyLine, msg);

            // The avatar is looked up by sender account; with no employee record, a null id goes
            // to UserIconUtil.
            Employee employee =
                    EmployeeDaoImpl.getInstance().getEmployee(msg.getFromAccount());
            UserIconUtil.displayUserIcon(employee == null ? null : employee.getId(), userIcon, true);

            // Avatar taps open OnIconClickListener only for other people's messages in team
            // sessions.
            if (sessionType == SessionTypeEnum.Team) {
                if (!isSelf) {
                    userIcon.setOnClickListener(new OnIconClickListener(activity, employee));
                }
            }

            // Set on every row, including incoming ones, where the right-hand tip is hidden along
            // with its side.
            holder.errorTipRight.setOnClickListener(new OnErrorTipClickListener(holder, msg));

            switch (msg.getMsgType()) {
            // Emoji codes become image spans of size emotionSize and links are made clickable. A
            // long press opens the copy popup.
            case text: {
                layoutImage.setVisibility(View.GONE);
                layoutVoice.setVisibility(View.GONE);
                tvVoiceTime.setVisibility(View.GONE);
                layoutFile.setVisibility(View.GONE);
                layout.setVisibility(View.VISIBLE);

                SpannableString sContent = EmojiUtils.getExpressionString(msg.getContent(),
                        emotionSize);

                layout.setText(sContent);

                TextViewLinkUtils.autoLink(layout, 15);

                // The touch listener sees the press before the long click fires, so rawX and rawY
                // hold this press's position when OnTextLongClicListener reads them.
                layout.setOnTouchListener(new OnViewTouchListener());

                layout.setOnLongClickListener(new OnTextLongClicListener(layout));

                break;
            }
            case custom: {
                // Custom messages are drawn only when the attachment is a FileUploaded. Its
                // fileType string must name a MsgTypeEnum constant; valueOf throws otherwise, and
                // the outer catch logs the exception.
                if (msg.getAttachment() instanceof FileUploaded) {
                    final FileUploaded fileInfo = (FileUploaded) msg.getAttachment();

                    switch (MsgTypeEnum.valueOf(fileInfo.getFileType())) {
                    case image: {
                        layout.setVisibility(View.GONE);
                        layoutFile.setVisibility(View.GONE);
                        layoutVoice.setVisibility(View.GONE);
                        tvVoiceTime.setVisibility(View.GONE);

                        layoutImage.setVisibility(View.VISIBLE);

                        // A progress of 100 or more shows as 99%, and the label is visible only
                        // while the status is UPLOADING. The label lives in the right-hand side,
                        // so it appears only on the user's own messages.
                        long progress = fileInfo.getProgress();
                        if (progress >= 100) {
                            progress = 99;
                        }
                        holder.tvProgress.setText(progress + "%");
                        if (FileUploaded.Status.UPLOADING.equals(fileInfo.getStatus())) {
                            holder.tvProgress.setVisibility(View.VISIBLE);
                        } else {
                            holder.tvProgress.setVisibility(View.GONE);
                        }

                        ImageView imageView =
                                (ImageView) layoutImage.findViewById(R.id.iv_image);

                        int index = 0;

                        String imageUrl = null;

                        // The box is kept within 180 by 250 and at least 100 by 100, with each
                        // value passed through DisplayUtil.dip2px.
                        float maxWidth = DisplayUtil.dip2px(180.0f);

                        float maxHeight = DisplayUtil.dip2px(250.0f);

                        float minWidth = DisplayUtil.dip2px(100.0f);

                        float minHeight = DisplayUtil.dip2px(100.0f);

                        // When no size is known, the box starts at the minimum.
                        float imageWidth = minWidth;

                        float imageHeight = minHeight;

                        String path = fileInfo.getPath();
                        if (StringUtils.hasLength(path)) {
                            BitmapFactory.Options opts =
                                    ImageUtil.getImageOptions(path,
                                            fileInfo.getCompressibility());
                            if (opts.outWidth > 0 && opts.outHeight > 0) {
                                imageWidth = opts.outWidth;

                                imageHeight = opts.outHeight;

                                imageUrl = "file://".concat(path);
                            }
                        }

                        // Otherwise the remote URL is used, with the attachment's stored width and
                        // height if both are positive.
                        if (!StringUtils.hasLength(imageUrl)) {
                            if (fileInfo.getWidth() > 0 && fileInfo.getHeight() > 0) {
                                imageWidth = fileInfo.getWidth();

                                imageHeight = fileInfo.getHeight();
                            }

                            imageUrl = fileInfo.getUrl();
                        }

                        // The crop values set the size requested from the server, and the image
                        // values set the view's layout size.
                        float cropWidth = imageWidth;

                        float cropHeight = imageHeight;
                        /**
                         * 最大宽高比</br>
                         * 保证大图等比例缩小</br>
                         */
                        if (imageWidth > maxWidth || imageHeight > maxHeight) {
                            // Scaling down: the side that overflows most sets the factor and both
                            // sides are divided by it, keeping the aspect ratio. With limits of
                            // 180, 250 and 100 pixels, a 360 by 250 image gives factors 2 and 1,
                            // so the box becomes 180 by 125 and the crop starts at the same size.
                            float scaleWidth = imageWidth / maxWidth;

                            float scaleHeight = imageHeight / maxHeight;

                            if (scaleWidth > scaleHeight) {
                                cropWidth = maxWidth;

                                cropHeight = imageHeight / scaleWidth;

                                imageWidth = imageWidth / scaleWidth;

                                imageHeight = imageHeight / scaleWidth;
                            } else {
                                cropHeight = maxHeight;

                                cropWidth = imageWidth / scaleHeight;

                                imageWidth = imageWidth / scaleHeight;

                                imageHeight = imageHeight / scaleHeight;
                            }

                            // Only images that were scaled down have their crop halved, so the 180
                            // by 125 box above requests 90 by 62.5.
                            cropWidth = cropWidth / 2.0f;

                            cropHeight = cropHeight / 2.0f;
                        }
                        /**
                         * 最小宽高比</br>
                         * 保证小图等比例放大</br>
                         */
                        if (imageWidth < minWidth || imageHeight < minHeight) {
                            // Scaling up: the side with the smaller factor, the one furthest below
                            // the minimum, is raised to the minimum and the other side follows,
                            // capped at the maximum. With the same limits, 50 by 80 gives factors
                            // 0.5 and 0.8, so the box becomes 100 by 160 and the crop 50 by 80.
                            float scaleWidth = imageWidth / minWidth;

                            float scaleHeight = imageHeight / minHeight;

                            if (scaleWidth < scaleHeight) {
                                cropWidth = imageWidth;

                                imageWidth = minWidth;

                                // When the scaled height would pass the maximum, the height is
                                // capped, and the crop height becomes that cap times the factor.
                                if (imageHeight / scaleWidth > maxHeight) {
                                    imageHeight = maxHeight;

                                    cropHeight = imageHeight * scaleWidth;
                                } else {
                                    imageHeight = imageHeight / scaleWidth;

                                    cropHeight = imageHeight * scaleWidth;
                                }
                            } else {
                                // Example: 80 by 40 gives factors 0.8 and 0.4. The height rises to
                                // 100, the width would be 200 and is capped at 180, and the crop
                                // is 180 by 40.
                                cropHeight = imageHeight;

                                imageHeight = minHeight;

                                if (imageWidth / scaleHeight > maxWidth) {
                                    imageWidth = maxWidth;

                                    cropWidth = imageWidth;
                                } else {
                                    imageWidth = imageWidth / scaleHeight;

                                    cropWidth = imageWidth;
                                }
                            }
                        }

                        // The cast requires iv_image to sit inside a RelativeLayout; the float
                        // sizes are truncated to whole pixels.
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView
                                .getLayoutParams();
                        params.width = (int) imageWidth;
                        params.height = (int) imageHeight;
                        imageView.setLayoutParams(params);

                        // Image onclick
                        imageView.setOnClickListener(new ImageViewOnclickListener(msg.getTime(),
                                fileInfo));
                        imageView
                                .setOnLongClickListener(new OnImageLongClickListener(imageView,
                                        fileInfo));
                        // Records the touch position so the forward popup from the long press
                        // opens where the finger is.
                        imageView.setOnTouchListener(new OnViewTouchListener());

                        // Seeds the gallery map with this message's URL only if its time is not
                        // already a key; loadImageUrls later replaces the whole map.
                        if (!imageUrls.containsKey(msg.getTime())) {
                            imageUrls.put(msg.getTime(), imageUrl);
                        }

                        /**
                         * 裁剪成需要高宽的缩略图</br>
                         */
                        if (imageUrl != null && imageUrl.contains("http")) {
                            imageUrl =
                                    imageUrl.concat("?imageView2/1/w/")
                                            .concat(String.valueOf(Float.valueOf(cropWidth).intValue()))
                                            .concat("/h/")
                                            .concat(String.valueOf(Float.valueOf(cropHeight).intValue()));
                        }

                        // The appended sizes make each crop a distinct URI, and
                        // ImageLoaderListener fades in each distinct URI only on its first load.
                        imageLoader.displayImage(imageUrl, imageView, options,
                                new ImageLoaderListener());

                        break;
                    }
                    // Shows name, size, type icon and a transfer state; tapping the file card
                    // opens or downloads the file.
                    case file: {
                        layout.setVisibility(View.GONE);
                        layoutImage.setVisibility(View.GONE);
                        layoutVoice.setVisibility(View.GONE);
                        tvVoiceTime.setVisibility(View.GONE);
                        layoutFile.setVisibility(View.VISIBLE);

                        layoutFile.setOnLongClickListener(null);

                        String fileSize =
                                NumberUtils.displayFileSize(fileInfo.getSize(), 2);

                        View fileLayout = layoutFile.findViewById(R.id.chat_file);

                        TextView tvName = (TextView) fileLayout.findViewById(R.id.file_name);
                        TextView tvSize = (TextView) fileLayout.findViewById(R.id.file_size);
                        ImageView ivIcon = (ImageView) fileLayout.findViewById(R.id.file_icon);
                        TextView tvStatus =
                                (TextView) fileLayout.findViewById(R.id.download_status);

                        TextView tvProgress =
                                (TextView) fileLayout.findViewById(R.id.progress_status);
                        ProgressBar pbProgress =
                                (ProgressBar) fileLayout.findViewById(R.id.download_progress);

                        // The display name is used when it is non-empty; otherwise the stored
                        // name.
                        String name = null;
                        if (StringUtils.hasLength(fileInfo.getDisplayName())) {
                            name = fileInfo.getDisplayName();
                        } else {
                            name = fileInfo.getName();
                        }

                        // Status and progress views are reset first, so a null status, or one with
                        // no matching case, leaves them blank and hidden.
                        tvStatus.setVisibility(View.INVISIBLE);
                        tvStatus.setText(null);
                        tvProgress.setText(null);
                        tvProgress.setVisibility(View.GONE);
                        pbProgress.setVisibility(View.GONE);

                        // The name is URL-decoded as UTF-8, so a plus sign becomes a space; if
                        // decoding throws, the raw name is kept.
                        try {
                            name = URLDecoder.decode(name, "UTF-8");
                        } catch (Exception e) {
                            ;
                        }
                        tvName.setText(name);
                        if (fileSize != null) {
                            tvSize.setText(fileSize);
                        }

                        // The icon is picked from the decoded name.
                        int id = FileUtils.getIconResId(name);

                        ivIcon.setImageResource(id);

                        if (fileInfo.getStatus() != null) {
                            switch (fileInfo.getStatus()) {
                            // After an upload, the sender sees the uploaded label. A receiver sees
                            // downloaded or not downloaded, depending on MessageHelper's check on
                            // the URL.
                            case UPLOAD_SUCCESS:
                                if (isSelf) {
                                    tvStatus.setText(R.string.im_file_uploaded);
                                } else {
                                    if (MessageHelper.isMsgFileDowloaded(fileInfo.getUrl())) {
                                        tvStatus.setText(R.string.im_file_downloaded);
                                    } else {
                                        tvStatus.setText(R.string.im_file_not_downloaded);
                                    }
                                }
                                tvProgress.setVisibility(View.GONE);
                                pbProgress.setVisibility(View.GONE);
                                break;
                            // Both transfer states share this branch and differ only in the label;
                            // progress is capped at 99 and given to both the text and the bar.
                            case DOWNLOADING:
                            case UPLOADING:
                                if (fileInfo.getStatus().equals(FileUploaded.Status.UPLOADING)) {
                                    tvStatus.setText("上传中...");
                                } else {
                                    tvStatus.setText("下载中...");
                                }

                                long progress = fileInfo.getProgress();
                                if (progress >= 100) {
                                    progress = 99;
                                }
                                tvProgress.setText(progress + "%");
                                pbProgress.setProgress((int) progress);

                                tvProgress.setVisibility(View.VISIBLE);
                                pbProgress.setVisibility(View.VISIBLE);
                                break;
                            case UPLOAD_FAILED:
                                tvStatus.setText(R.string.im_file_uploaded_error);
                                tvProgress.setVisibility(View.GONE);
                                pbProgress.setVisibility(View.GONE);
                                break;
                            case DOWNLOAD_FAILED:
                                tvStatus.setText(R.string.im_file_notfound);
                                tvProgress.setVisibility(View.GONE);
                                pbProgress.setVisibility(View.GONE);
                                break;
                            default:
                                break;
                            }
                        }

                        holder.errorTipRight.setOnClickListener(new OnErrorTipClickListener(
                                holder, msg));

                        // The click goes to the chat_file child, not to layoutFile.
                        fileLayout.setOnClickListener(new OnFileClickListener(msg));
                        break;
                    }
                    // Draws a voice bubble whose width grows with its length, resumes its
                    // animation if this clip is the one playing, and plays it on tap.
                    case audio: {
                        layout.setVisibility(View.GONE);
                        layoutFile.setVisibility(View.GONE);
                        layoutImage.setVisibility(View.GONE);
                        layoutVoice.setVisibility(View.VISIBLE);
                        tvVoiceTime.setVisibility(View.VISIBLE);

                        ImageView voice = (ImageView) layoutVoice.findViewById(R.id.iv_voice);

                        // The voice icon's background must be an AnimationDrawable. It is stopped
                        // and reset to the first frame so a recycled row does not keep animating.
                        final AnimationDrawable animation =
                                (AnimationDrawable) voice.getBackground();
                        animation.stop();
                        animation.selectDrawable(0);

                        Player player = Player.getInstance();

                        String currentPath = player.getCurrentPath();

                        String localPath = fileInfo.getPath();

                        File downloadFile =
                                FileUtils.getFileWithLink(fileInfo.getUrl(),
                                        FileUtils.getExtension(fileInfo.getUrl()));

                        // The clip counts as playing when the player's current path equals the
                        // local path or the file derived from the URL. The shared player's stop
                        // listener is then pointed at this row's animation, and the animation
                        // restarts.
                        boolean localVoiceFileExit = false;
                        boolean downloadVoiceFileExit = false;
                        if (currentPath != null && currentPath.equals(localPath)) {
                            localVoiceFileExit = true;
                        }
                        if (currentPath != null && downloadFile != null
                                && currentPath.equals(downloadFile.getPath())) {
                            downloadVoiceFileExit = true;
                        }

                        if (localVoiceFileExit || downloadVoiceFileExit) {
                            player.setOnStopListener(new OnVoiceStopListener(animation));
                            animation.start();
                        }

                        layoutFile.setOnLongClickListener(null);

                        // The label is recordTime followed by a double-quote mark.
                        int recordTime = fileInfo.getRecordTime();

                        tvVoiceTime.setText(String.valueOf(recordTime).concat("\""));

                        // Width is dip2px(50 + recordTime * vlength), with vlength read in pixels;
                        // a recordTime of 10 and a vlength of 3 give dip2px(80).
                        float vlength =
                                activity.getResources().getDimension(R.dimen.im_chat_voice_length);

                        LinearLayout.LayoutParams audioParams =
                                (LinearLayout.LayoutParams) layoutVoice.getLayoutParams();
                        audioParams.width = DisplayUtil.dip2px(50.0f + recordTime * vlength);

                        layoutVoice.setLayoutParams(audioParams);

                        layoutVoice.setOnClickListener(new OnVoiceClickListener(msg, player,
                                animation));

                        break;
                    }
                    // The message content is parsed as a JSON array of MixedMessage, and only a
                    // non-null result is drawn.
                    case undef: {
                        Gson gson = new Gson();
                        ArrayList<Messages.MixedMessage> mixedMessages =
                                gson.fromJson(msg.getContent(),
                                        new TypeToken<ArrayList<Messages.MixedMessage>>() {
                                        }.getType());

                        if (mixedMessages != null) {
                            layout.setVisibility(View.GONE);
                            layoutImage.setVisibility(View.GONE);
                            layoutVoice.setVisibility(View.GONE);
                            tvVoiceTime.setVisibility(View.GONE);
                            layoutFile.setVisibility(View.GONE);
                            llMixedMessage.setVisibility(View.VISIBLE);

                            // The container starts with the image bubble background. The first
                            // text part switches it to the text bubble, so any text part gives the
                            // whole container the text style.
                            if (isSelf) {
                                llMixedMessage.setBackgroundResource(R.drawable.im_chat_out_image);
                            } else {
                                llMixedMessage.setBackgroundResource(R.drawable.im_chat_in_image);
                            }

                            // One wrap-content params object is shared by every child added below.
                            LinearLayout.LayoutParams params =
                                    new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.WRAP_CONTENT,
                                            LinearLayout.LayoutParams.WRAP_CONTENT);

                            int messagesSize = mixedMessages.size();

                            for (int i = 0; i < messagesSize; i++) {
                                Messages.MixedMessage mixedMessage = mixedMessages.get(i);
                                if (Messages.Type.text.name().equals(mixedMessage.getType())) {
                                    TextView tv = new TextView(activity);

                                    if (isSelf) {
                                        llMixedMessage
                                                .setBackgroundResource(R.drawable.im_chat_out);
                                        tv.setTextColor(activity.getResources().getColor(
                                                R.color.white));
                                    } else {
                                        llMixedMessage.setBackgroundResource(R.drawable.im_chat_in);
                                        tv.setTextColor(activity.getResources().getColor(
                                                R.color.dark_gray));
                                    }

                                    String text = mixedMessage.getValue();
                                    SpannableString sContents =
                                            EmojiUtils.getExpressionString(text, emotionSize);
                                    tv.setText(sContents);
                                    tv.setMinimumWidth(DisplayUtil.dip2px(60.0f));
                                    // The index counts all parts, so every part after the first,
                                    // including text that follows an image, gets 15 pixels of top
                                    // padding.
                                    if (i > 0) {
                                        tv.setPadding(0, 15, 0, 0);
                                    }
                                    tv.setLayoutParams(params);
                                    llMixedMessage.addView(tv);
                                } else if (Messages.Type.image.name().equals(mixedMessage.getType())) {
                                    // Image parts get a minimum and maximum size passed through
                                    // dip2px and CENTER scaling.
                                    ImageView iv = new ImageView(activity);
                                    iv.setMinimumWidth(DisplayUtil.dip2px(100));
                                    iv.setMinimumHeight(DisplayUtil.dip2px(100));
                                    iv.setMaxWidth(DisplayUtil.dip2px(200));
                                    iv.setMaxHeight(DisplayUtil.dip2px(200));
                                    iv.setScaleType(ImageView.ScaleType.CENTER);
                                    iv.setLayoutParams(params);

                                    // The source is trimmed before loading; a null src throws, and
                                    // the outer catch logs it.
                                    String url = mixedMessage.getSrc().trim();

                                    // Image onclick
                                    iv.setOnClickListener(new ImageViewOnclickListener(msg
                                            .getTime(), fileInfo));

                                    // Loaded without ImageLoaderListener, so these images skip the
                                    // fade-in.
                                    imageLoader.displayImage(url, iv, options);

                                    llMixedMessage.addView(iv);
                                }
                            }

                            llMixedMessage.setGravity(Gravity.LEFT);
                        }
                        break;
                    }
                    default:
                    }
                }
                break;
            }
            // Notification rows hide the bubble areas on both sides and reuse the time view to
            // show the notification text.
            case notification: {
                holder.itemLeft.findViewById(R.id.message_area).setVisibility(View.GONE);
                holder.itemRight.findViewById(R.id.message_area).setVisibility(View.GONE);

                tvTime.setVisibility(View.VISIBLE);
                String notifyText =
                        TeamNotificationHelper.getTeamNotificationText(msg, currentAccoutId);
                tvTime.setText(notifyText);
                break;
            }
            default:
            }
        } catch (Exception e) {
            logger.error("exception: " + Utils.getStackTrace(e));
        }
    }

    // 查询会话中的图片消息并打开图片浏览
    public void loadImageUrls(final Long key) {
        // The anchor is an empty message stamped with the current time; the query asks for up to
        // 500 custom messages from it, and updateImageUrls keeps only the images.
        IMMessage anchor =
                MessageBuilder.createEmptyMessage(contactId, sessionType,
                        System.currentTimeMillis());
        NIMClient.getService(MsgService.class)
                .queryMessageListByType(MsgTypeEnum.custom, anchor, 500)
                .setCallback(new RequestCallback<List<IMMessage>>() {

                    // On success the gallery map is rebuilt and the pager opens.
                    @Override
                    public void onSuccess(List<IMMessage> imMessages) {
                        updateImageUrls(imMessages, key);
                    }

                    // Failures are only logged, so no gallery opens.
                    @Override
                    public void onFailed(int i) {
                        logger.error("获取图片url失败，错误码：" + i);
                    }

                    @Override
                    public void onException(Throwable throwable) {
                        logger.error(Utils.getStackTrace(throwable));
                    }
                });
    }

    /**
     * Rebuilds imageUrls from the queried messages, using the local file when it decodes and the
     * remote URL otherwise, then opens the pager at the tapped image. Keys are message times in
     * TreeMap order, so images run oldest first, and two images with the same time keep only the
     * last one seen.
     */
    private void updateImageUrls(List<IMMessage> items, Long key) {
        imageUrls.clear();
        if (items != null) {
            for (IMMessage msg : items) {
                if (msg.getAttachment() instanceof FileUploaded) {
                    FileUploaded fileInfo = (FileUploaded) msg.getAttachment();
                    if (MsgTypeEnum.valueOf(fileInfo.getFileType()) == MsgTypeEnum.image) {
                        String imageUrl = null;

                        if (StringUtils.hasLength(fileInfo.getPath())) {
                            BitmapFactory.Options opts =
                                    ImageUtil.getImageOptions(fileInfo.getPath(),
                                            fileInfo.getCompressibility());
                            if (opts.outWidth > 0 && opts.outHeight > 0) {
                                imageUrl = "file://".concat(fileInfo.getPath());
                            }
                        }

                        if (!StringUtils.hasLength(imageUrl)) {
                            imageUrl = fileInfo.getUrl();
                        }

                        imageUrls.put(msg.getTime(), imageUrl);
                    }
                }
            }
        }

        // index is the position of key among the sorted keys: keys 100, 200 and 300 with key 200
        // give 1. A key that is absent leaves index at the last position, 2 here. An empty map
        // opens nothing.
        if (!imageUrls.isEmpty()) {
            int index = -1;

            Iterator<Long> keys = imageUrls.keySet().iterator();
            while (keys.hasNext()) {
                index++;
                if (keys.next().equals(key)) {
                    break;
                }
            }

            // values() follows key order, so the URL array lines up with index.
            ArrayList<String> urls = new ArrayList<String>(imageUrls.values());

            Intent intent =
                    new Intent(activity.getApplicationContext(), ImagePagerViewActivity.class);

            intent.putExtra("image_index", index);
            intent.putExtra("image_urls",
                    urls.toArray(new String[] {}));
            // The indicator is requested only when there is more than one image.
            intent.putExtra("show_indicator", imageUrls.size() > 1);
            activity.startActivity(intent);
            // Called right after startActivity so the scale and fade transition applies to this
            // launch.
            activity.overridePendingTransition(R.anim.scale_in, R.anim.alpha_in);
        }
    }

    /**
     * Stores the tapped attachment in the static seletedFileInfo, then starts loadImageUrls with
     * the message time as the key for the gallery's starting position.
     */
    private final class ImageViewOnclickListener implements View.OnClickListener {

        /**
         * Message time, matching the imageUrls keys.
         */
        private Long key;

        private FileUploaded fileInfo;

        public ImageViewOnclickListener(Long key, FileUploaded fileInfo) {
            this.key = key;
            this.fileInfo = fileInfo;
        }

        @Override
        public void onClick(View v) {
            seletedFileInfo = fileInfo;
            loadImageUrls(key);
        }
    }

    /**
     * Long press on a text bubble shows a popup with one action, which copies the bubble's text;
     * the popup is placed at the last recorded touch point.
     */
    class OnTextLongClicListener implements View.OnLongClickListener {

        private TextView tv;

        private View anchor;

        public OnTextLongClicListener(final TextView tv) {
            this.tv = tv;
            anchor = tv;
        }

        @Override
        public boolean onLongClick(View v) {
            // The tag is set on the pressed view whatever its id.
            v.setTag("LongClick");
            // Only the two content ids open the popup; any other view still consumes the long
            // press, because true is returned.
            switch (v.getId()) {
            case R.id.chat_content_left:
            case R.id.chat_content_right:
                ViewHelper.showTextTools(activity, anchor, rawX, rawY, "复制", new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ViewHelper.copy(tv.getText());
                    }
                });
                break;
            default:
                break;
            }
            return true;
        }
    }

    /**
     * 图片长按
     */
    class OnImageLongClickListener implements View.OnLongClickListener {

        private ImageView imageView;

        private FileUploaded fileInfo;

        public OnImageLongClickListener(final ImageView imageView, final FileUploaded fileInfo) {
            this.imageView = imageView;
            this.fileInfo = fileInfo;
        }

        /**
         * The forward action passes the attachment and 0 to IMManager.transpondSelect.
         */
        @Override
        public boolean onLongClick(View v) {
            ViewHelper.showTextTools(activity, imageView, rawX, rawY, "转发",
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            IMManager.transpondSelect(activity, fileInfo, 0);
                        }
                    });
            // Returns true so the click handler does not also fire after the forward menu opens.
            return true;
        }
    }

    /**
     * Screen coordinates of the latest touch on any view that has OnViewTouchListener. All rows
     * share them, and the long-press popups read them.
     */
    private int rawX;

    private int rawY;

    /**
     * Records raw coordinates and returns false, so the view still handles the touch and its click
     * and long-click listeners fire.
     */
    class OnViewTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            rawX = (int) event.getRawX();
            rawY = (int) event.getRawY();
            return false;
        }
    }

    /**
     * Plays a voice attachment. It prefers the local path, falls back to the file derived from the
     * URL, and downloads on a new thread when neither exists. Each play attaches a new
     * OnVoiceStopListener bound to this row's animation.
     */
    final class OnVoiceClickListener implements View.OnClickListener {

        private IMMessage msg;

        private Player player;

        private AnimationDrawable animation;

        public OnVoiceClickListener(IMMessage msg, Player player, AnimationDrawable animation) {
            this.msg = msg;
            this.player = player;
            this.animation = animation;
        }

        @Override
        public void onClick(View v) {
            // The cast assumes the attachment is a FileUploaded, as it is for rows drawn by the
            // audio branch.
            FileUploaded fileUploaded = (FileUploaded) msg.getAttachment();

            File file = null;
            if (fileUploaded.getPath() != null) {
                file = new File(fileUploaded.getPath());
            }

            if (file == null || !file.exists()) {
                file =
                        FileUtils.getFileWithLink(fileUploaded.getUrl(),
                                FileUtils.getExtension(fileUploaded.getUrl()));

                // A null result from getFileWithLink shows an error toast.
                if (file == null) {
                    Utils.showToast("存卡异常");
                }
            }

            if (file != null && file.exists()) {
                player.player(file.getPath(), new OnVoiceStopListener(animation));
            } else {
                // IMFileDownload runs on a plain thread, and completion posts through
                // runOnUiThread, so the player is started on the UI thread.
                new Thread(new IMFileDownload(file, msg, new SimpleFileLoadListener() {

                    @Override
                    public void onComplete(String fileUrl, final File file) {
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                player.player(file.getPath(), new OnVoiceStopListener(animation));
                            }
                        });
                    }
                })).start();
            }
        }
    }

    /**
     * Opens a file attachment. It tries the local path, then the file derived from the URL, and
     * downloads on a new thread when neither exists.
     */
    final class OnFileClickListener implements View.OnClickListener {

        private IMMessage msg;

        public OnFileClickListener(IMMessage msg) {
            this.msg = msg;
        }

        @Override
        public void onClick(View v) {
            // Attachments that are not FileUploaded are ignored.
            MsgAttachment attachment = msg.getAttachment();
            if (attachment instanceof FileUploaded) {
                FileUploaded fileUploaded = (FileUploaded) msg.getAttachment();

                File file = null;
                if (fileUploaded.getPath() != null) {
                    file = new File(fileUploaded.getPath());
                }

                if (file == null || !file.exists()) {
                    file =
                            FileUtils.getFileWithLink(fileUploaded.getUrl(),
                                    FileUtils.getExtension(fileUploaded.getUrl()));

                    if (file == null) {
                        Utils.showToast("存卡异常");
                    }
                }

                if (file != null && file.exists()) {
                    FileUtils.openFile(file, activity);
                } else {
                    new Thread(new IMFileDownload(file, msg, new SimpleFileLoadListener() {

                        @Override
                        public void onComplete(String fileUrl, File file) {
                            FileUtils.openFile(file, activity);
                        }
                    })).start();
                }
            }
        }
    }

    /**
     * Tapping the error tip opens a one-item dialog whose only entry, at position 0, resends the
     * message.
     */
    class OnErrorTipClickListener implements View.OnClickListener {

        private IMMessage msg;

        private ViewHolder holder;

        public OnErrorTipClickListener(ViewHolder holder, IMMessage msg) {
            this.msg = msg;
            this.holder = holder;
        }

        @Override
        public void onClick(View view) {
            // The resend label and its colour form the dialog's single row.
            List<DialogItemWithColorAdapter.ItemWithColor> itemWithColors =
                    new ArrayList<DialogItemWithColorAdapter.ItemWithColor>();
            itemWithColors.add(new DialogItemWithColorAdapter.ItemWithColor(
                    activity.getString(R.string.im_resend), R.color.dialog_bg_normal));

            final ListDialog mDialog = new ListDialog(activity);
            mDialog.setAdapter(new DialogItemWithColorAdapter(activity, itemWithColors));
            mDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    switch (position) {
                    case 0:
                        // The status is set to sending before the send, so the next bind of this
                        // row shows the spinner and hides the tip.
                        msg.setStatus(MsgStatusEnum.sending);
                        switch (msg.getMsgType()) {
                        case text:
                            // Text is resent through MsgService with true as the second argument.
                            NIMClient.getService(MsgService.class).sendMessage(msg, true);
                            break;
                        case custom:
                            if (msg.getAttachment() instanceof FileUploaded) {
                                FileUploaded fileUploaded = (FileUploaded) msg.getAttachment();
                                // An attachment with no URL goes back through activity.uploadFile;
                                // one that has a URL is resent directly.
                                if (fileUploaded.getUrl() == null) {
                                    activity.uploadFile(msg);
                                } else {
                                    NIMClient.getService(MsgService.class).sendMessage(msg, true);
                                }
                            }
                            break;
                        default:
                            break;
                        }

                        break;
                    default:
                        break;
                    }
                }
            });
            mDialog.show();
        }
    }

    /**
     * Fades an image in the first time its URI finishes loading.
     */
    class ImageLoaderListener extends SimpleImageLoadingListener {

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // Null or recycled bitmaps are skipped; contains and add are two separate synchronized
            // calls.
            if (loadedImage != null && !loadedImage.isRecycled()) {
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(view, 300);
                    displayedImages.add(imageUri);
                }
            }
        }
    }

    /**
     * Holds both sides' views for one row, looked up once per inflated row. tv_voice_time and
     * ll_history_line appear on both sides, so each is searched within its own side.
     */
    public final class ViewHolder {
        /**
         * Uuid of the message last bound to this holder, set by getView.
         */
        public String msgId;
        /**
         * Sending spinner on the right-hand side.
         */
        public ProgressBar probMsg;
        ImageView userIconLeft;
        ImageView userIconRight;
        TextView chatUserNameLeft;
        TextView chatUserName_right;
        TextView tvVoiceTimeLeft;
        TextView tvVoiceTimeRight;
        TextView contentLeft;
        TextView contentRight;
        TextView chatMsg_left;
        TextView chatMsgRight;
        TextView chatDateLeft;
        TextView chatDateRight;

        public TextView tvProgress;
        public ImageView errorTipRight;

        RelativeLayout contentLeftImage;
        RelativeLayout contentRightImage;
        public LinearLayout contentLeftFile;
        public LinearLayout contentRightFile;
        public LinearLayout contentLeftVoice;
        public LinearLayout contentRightVoice;
        LinearLayout llMixedMessageRight;
        LinearLayout historyLineLeft;
        LinearLayout historyLineRight;
        LinearLayout llMixedMessageLeft;
        View itemLeft;
        View itemRight;

        /**
         * Each side is found first, and its child views are searched inside it.
         */
        public ViewHolder(View root) {
            itemLeft = root.findViewById(R.id.item_left);
            userIconLeft = (ImageView) itemLeft.findViewById(R.id.icon_left);
            chatDateLeft = (TextView) itemLeft.findViewById(R.id.datetime_left);
            chatUserNameLeft = (TextView) itemLeft.findViewById(R.id.chat_username_left);
            contentLeft = (TextView) itemLeft.findViewById(R.id.chat_content_left);
            contentLeftFile = (LinearLayout) itemLeft.findViewById(R.id.chat_file_left);
            contentLeftImage = (RelativeLayout) itemLeft.findViewById(R.id.chat_image_left);
            llMixedMessageLeft = (LinearLayout) itemLeft.findViewById(R.id.chat_mixed_left);
            contentLeftVoice = (LinearLayout) itemLeft.findViewById(R.id.chat_voice_left);

            tvVoiceTimeLeft = (TextView) itemLeft.findViewById(R.id.tv_voice_time);

            itemRight = root.findViewById(R.id.item_right);
            probMsg = (ProgressBar) itemRight.findViewById(R.id.prob_message);

            userIconRight = (ImageView) itemRight.findViewById(R.id.icon_right);
            chatDateRight = (TextView) itemRight.findViewById(R.id.datetime_right);

            errorTipRight = (ImageView) itemRight.findViewById(R.id.error_tip_right);

            contentRight = (TextView) itemRight.findViewById(R.id.chat_content_right);
            contentRightFile = (LinearLayout) itemRight.findViewById(R.id.chat_file_right);
            contentRightImage = (RelativeLayout) itemRight.findViewById(R.id.chat_image_right);
            llMixedMessageRight = (LinearLayout) itemRight.findViewById(R.id.chat_mixed_right);
            contentRightVoice = (LinearLayout) itemRight.findViewById(R.id.chat_voice_right);

            tvVoiceTimeRight = (TextView) itemRight.findViewById(R.id.tv_voice_time);

            // The image progress label exists only on the right-hand side.
            tvProgress = (TextView) itemRight.findViewById(R.id.image_upload_progress);

            historyLineLeft = (LinearLayout) itemLeft.findViewById(R.id.ll_history_line);
            historyLineRight = (LinearLayout) itemRight.findViewById(R.id.ll_history_line);
        }
    }

    /**
     * Links the player's start and stop events to one row's voice animation.
     */
    public class OnVoiceStopListener implements Player.OnStopListener {

        AnimationDrawable animation;

        public OnVoiceStopListener(AnimationDrawable animation) {
            this.animation = animation;
        }

        @Override
        public void onStart() {
            animation.start();
        }

        /**
         * Stopping also resets to the first frame, so the icon returns to its resting image.
         */
        @Override
        public void onStop() {
            animation.stop();
            animation.selectDrawable(0);
        }
    }
}
