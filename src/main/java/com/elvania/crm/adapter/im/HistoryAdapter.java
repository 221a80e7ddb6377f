package com.elvania.crm.adapter.im;

import android.app.Activity;
import android.graphics.Color;
import android.text.SpannableString;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import code.qiao.com.tipsview.TipsView;

import com.netease.helper.CustomNotificationManager;
import com.netease.helper.IMManager;
import com.netease.helper.MessageHelper;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.model.RecentContact;
import com.netease.notification.CustomNotification;
import com.netease.notification.MessageViewer;
import com.umeng.analytics.MobclickAgent;
import com.elvania.crm.activity.SearchActivity;
import com.elvania.crm.activity.im.CustomNotificationActivity;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.storage.dao.EmployeeDaoImpl;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.DateUtils;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.EmojiUtils;
import com.elvania.crm.util.ImageUtil;
import com.elvania.crm.util.UserIconUtil;
import com.elvania.crm.widget.swipeLayout.SwipeLayoutAdapter;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class HistoryAdapter extends SwipeLayoutAdapter {
    private List<RecentContact> items;
    private Activity activity;
    /**
     * The emoji size is read once from the small emotion dimension and truncated to whole pixels.
     */
    private int emotionSize = Float.valueOf(MainApplication.getInstance().getResources().getDimension(R.dimen.emotion_size_small)).intValue();

    public HistoryAdapter(List<RecentContact> items, Activity activity) {
        super(activity, R.layout.im_recent_conversation_item, R.layout.customer_list_action, DisplayUtil.getWindowWidth());
        this.activity = activity;
        setItems(items);
    }

    /**
     * A null list becomes an empty one. Otherwise it is sorted newest first, and topFilter then
     * moves pinned contacts to the front. Because topFilter keeps the order within each group,
     * both the pinned and the unpinned entries stay newest first.
     */
    public void setItems(List<RecentContact> items) {
        if (items == null) {
            items = new ArrayList<>();
        } else {
            Collections.sort(items, new RecentContactComparetor());
        }
        this.items = topFilter(items);
    }

    /**
     * This is a stable split: for example, pinned B and unpinned A, C, D in time order A, B, C, D
     * give B, A, C, D.
     */
    private List<RecentContact> topFilter(List<RecentContact> items) {
        List<RecentContact> topItems = new ArrayList<>();
        List<RecentContact> normalItems = new ArrayList<>();
        for (RecentContact item : items) {
            if (getValue(item.getContactId(), Type.TOP))
                topItems.add(item);
            else
                normalItems.add(item);
        }
        topItems.addAll(normalItems);
        return topItems;
    }

    public List<RecentContact> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public RecentContact getItem(int position) {
        return items != null && items.size() > position ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void setContentView(View convertView, final int position, HorizontalScrollView parent) {
        // A new holder is built for every bind, so ViewHolder lookups are never cached through the
        // view's tag.
        final ViewHolder holder = new ViewHolder(convertView);
        // The holder's fields are set only for a non-null contact; empty branches, such as a P2P
        // contact with no local employee, leave the previous icon in place.
        RecentContact item = items.get(position);
        if (item != null) {
            String contactName = IMManager.getContactName(item.getContactId(), item.getSessionType());
            holder.conversationName.setText(contactName);
            switch (item.getSessionType()) {
                case P2P:
                    Employee employee = EmployeeDaoImpl.getInstance().getEmployee(item.getContactId());
                    if (employee != null) {
                        UserIconUtil.displayUserIcon(employee.getId(), holder.ivHeader, true);
                    }
                    break;
                case Team:
                    ImageUtil.loadImage("drawable://" + R.mipmap.icon_im_group, holder.ivHeader, 12, R.mipmap.icon_im_group, R.mipmap.icon_im_group, R.mipmap.icon_im_group, null);
                    break;
                case System:
                    // For System sessions the contact id must be the name of a
                    // CustomNotification.Type constant; valueOf throws on anything else.
                    ImageUtil.loadImage("drawable://" + CustomNotificationManager.getInstance().getCustomNotificationRes(CustomNotification.Type.valueOf(item.getContactId())), holder.ivHeader, 12, R.mipmap.icon_im_group, R.mipmap.icon_im_group, R.mipmap.icon_im_group, null);
                    break;
            }

            holder.conversationDate.setText(DateUtils.dateToString(new Date(item.getTime()), DateUtils.Type.conversation));
            int unreadNum = item.getUnreadCount();
            if (unreadNum > 0) {
                String result = DataUtils.displayUnreadCount(unreadNum);
                holder.conversationUnReadNum.setVisibility(View.VISIBLE);
                holder.conversationUnReadNum.setText(result);
            } else {
                holder.conversationUnReadNum.setVisibility(View.INVISIBLE);
            }

            MessageViewer mv = MessageHelper.filtCrmMessage(item);
            if (mv != null) {
                SpannableString sContent = EmojiUtils.getExpressionString(mv.getDisplayContent(), emotionSize);
                holder.conversationSignature.setText(sContent);
            }

            switch (item.getMsgStatus()) {
                case sending:
                    holder.ivMsgStatus.setVisibility(View.VISIBLE);
                    holder.ivMsgStatus.setImageResource(R.mipmap.msg_status_sendding);
                    break;
                case fail:
                    holder.ivMsgStatus.setVisibility(View.VISIBLE);
                    holder.ivMsgStatus.setImageResource(R.mipmap.msg_status_sendfailed);
                    break;
                default:
                    holder.ivMsgStatus.setVisibility(View.GONE);
                    break;
            }
            convertView.setOnClickListener(new OnItemClickListener(item, contactName));
            // Pinned rows get their own background so they stand apart from the others.
            if (getValue(getItem(position).getContactId(), Type.TOP)) {
                convertView.setBackgroundResource(R.drawable.bg_list_top);
            } else {
                convertView.setBackgroundResource(R.drawable.bg_list_active);
            }

            // 拖拽删除角标
            TipsView
                    .create(activity)
                    .attach(holder.conversationUnReadNum, new OnUnreadCountDragListener(item));
        }
    }

    class OnUnreadCountDragListener implements TipsView.DragListener {

        private RecentContact item;

        public OnUnreadCountDragListener(RecentContact item) {
            this.item = item;
        }

        @Override
        public void onStart() {
        }

        /**
         * Dragging the badge clears the unread count. System notifications are not SDK sessions,
         * so they are marked read through IMManager instead.
         */
        @Override
        public void onComplete() {
            switch (item.getSessionType()) {
                case P2P:
                case Team:
                    NIMClient.getService(MsgService.class).clearUnreadCount(item.getContactId(), item.getSessionType());
                    break;
                case System:
                    ArrayList<String> list = new ArrayList<>();
                    list.add(item.getContactId());
                    IMManager.readNotification(list);
                    break;
            }
        }

        @Override
        public void onCancel() {
        }
    }

    @Override
    public void setActionView(final View convertView, final int position, HorizontalScrollView parent) {
        final TextView action0 = (TextView) convertView.findViewById(R.id.action_0);
        TextView action1 = (TextView) convertView.findViewById(R.id.action_1);
        action0.setBackgroundResource(R.color.space_line_color);
        action1.setBackgroundColor(Color.parseColor("#ff5353"));
        // Listeners hold the position, not the contact, so they act on whatever sits at that index
        // when clicked.
        action0.setOnClickListener(new MoveToTopListener(position));
        action1.setOnClickListener(new DeleteListener(position));
        if (getValue(getItem(position).getContactId(), Type.TOP))
            action0.setText("取消置顶");
        else
            action0.setText("置顶");
        action1.setText("删除");
    }

    /**
     * 返回 lastUnreadPosition 之后第一个有未读消息的位置，没有则返回 -1
     */
    public int getNextUnreadPosition(int lastUnreadPosition) {
        // A negative argument searches from the start. Both "nothing found" and a null list end up
        // as -1 through the equality check, except that a null list returns the argument
        // unchanged.
        int nextUnreadPosition = lastUnreadPosition;
        if (items != null) {
            int size = items.size();
            for (int i = 0; i < size; i++) {
                if (i > lastUnreadPosition) {
                    RecentContact item = getItem(i);
                    if (item.getUnreadCount() > 0) {
                        nextUnreadPosition = i;
                        break;
                    }
                }
            }
            if (nextUnreadPosition == lastUnreadPosition) {
                nextUnreadPosition = -1;
            }
            return nextUnreadPosition;
        }
        return nextUnreadPosition;
    }

    class MoveToTopListener implements View.OnClickListener {

        private int position;

        public MoveToTopListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            RecentContact rencent = getItem(position);
            // Toggling the pin flag and then sorting again and splitting again keeps the same
            // order that setItems produces.
            setValue(rencent.getContactId(), Type.TOP, !getValue(rencent.getContactId(), Type.TOP));
            Collections.sort(items, new RecentContactComparetor());
            items = topFilter(items);
            notifyDataSetChanged();
        }
    }

    class DeleteListener implements View.OnClickListener {
        private int position;

        public DeleteListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            RecentContact rencent = getItem(position);
            NIMClient.getService(MsgService.class).deleteRecentContact(rencent);
            // The pin flag is cleared so that a contact which appears again later does not come
            // back pinned.
            setValue(rencent.getContactId(), Type.TOP, false);
            items.remove(rencent);
            notifyDataSetChanged();
            switch (rencent.getSessionType()) {
                case System:
                    // System notifications also get a DELETE flag stored under their id.
                    setValue(rencent.getContactId(), Type.DELETE, true);
                    break;
            }
        }
    }

    public enum Type {
        DELETE, TOP
    }

    /**
     * Preference keys are the user id, then the contact id, then the type name, so flags are kept
     * per logged-in user; for example, user 7, contact "abc" and TOP give "7abcTOP".
     */
    public static String getKey(String contactId, Type type) {
        return String.valueOf(DataUtils.getUserId()).concat(contactId).concat(type.name());
    }

    /**
     * This reads a flag from the app's preferences through getPreferces.
     */
    public static boolean getValue(String contactId, Type type) {
        return MainApplication.getInstance().getPreferces().getBoolean(getKey(contactId, type));
    }

    public static void setValue(String contactId, Type type, boolean value) {
        MainApplication.getInstance().getPreferces().putBoolean(getKey(contactId, type), value);
    }

    /**
     * This sorts by time in descending order, so the most recent contact comes first.
     */
    class RecentContactComparetor implements Comparator<RecentContact> {
        @Override
        public int compare(RecentContact lhs, RecentContact rhs) {
            Long lprice = Long.valueOf(lhs.getTime());
            Long rprice = Long.valueOf(rhs.getTime());
            return rprice.compareTo(lprice);
        }
    }

    public final class ViewHolder {
        public TextView conversationSignature;
        public ImageView ivHeader;
        public TextView conversationName;
        public TextView conversationUnReadNum;
        public TextView conversationDate;
        public ImageView ivMsgStatus;
        public Long empId;

        public ViewHolder(View convertView) {
            this.conversationName = (TextView) convertView.findViewById(R.id.conversation_name);
            this.conversationDate = (TextView) convertView.findViewById(R.id.conversation_date);
            this.ivHeader = (ImageView) convertView.findViewById(R.id.conversation_image);
            this.conversationUnReadNum = (TextView) convertView.findViewById(R.id.conversation_unread_number);
            this.conversationSignature = (TextView) convertView.findViewById(R.id.conversation_signature);
            this.ivMsgStatus = (ImageView) convertView.findViewById(R.id.iv_msg_status);
        }
    }

    private class OnItemClickListener implements View.OnClickListener {

        private RecentContact item;
        private String contactName;

        public OnItemClickListener(RecentContact rencent, String contactName) {
            this.item = rencent;
            this.contactName = contactName;
        }

        @Override
        public void onClick(View v) {
            switch (item.getSessionType()) {
                default:
                    MobclickAgent.onEvent(activity, "e_Chat_message");
                    IMManager.toChat(activity, item.getContactId(), contactName, item.getSessionType(), item.getUnreadCount());
                    break;
                case System:
                    Map<String, Object> map = item.getExtension();
                    CustomNotification notification = null;
                    if (map != null) {
                        notification = (CustomNotification) map.get("alert");
                    }

                    if (CustomNotification.Type.workreport.equals(CustomNotification.Type.valueOf(item.getContactId()))) {
                        MobclickAgent.onEvent(activity, "e_Work_report_message");
                    } else if (CustomNotification.Type.scheduled.equals(CustomNotification.Type.valueOf(item.getContactId()))) {
                        MobclickAgent.onEvent(activity, "e_Task_message");
                    }

                    List<CustomNotification.Type> types = new ArrayList<>();
                    // Every contact id that starts with "contract" opens one combined screen
                    // listing all the contract-related notification types.
                    if (item.getContactId().startsWith("contract")) {
                        types.add(CustomNotification.Type.contract);
                        types.add(CustomNotification.Type.contractBeforeEnddateNotify);
                        types.add(CustomNotification.Type.contractBeforePlanDateNotify);
                        types.add(CustomNotification.Type.contractRemitNotify);
                        types.add(CustomNotification.Type.contractEnddateMoneyNotify);
                    } else {
                        types.add(CustomNotification.Type.valueOf(item.getContactId()));
                    }
                    CustomNotificationActivity.create(activity, types, notification);
                    break;
            }
            // When opened from search results, the search screen is closed after navigating.
            if (activity instanceof SearchActivity) {
                ((SearchActivity) activity).finish();
            }
        }
    }
}
