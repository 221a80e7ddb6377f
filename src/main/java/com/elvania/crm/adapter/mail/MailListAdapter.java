/*
 * Binds mail rows for a swipeable list: each row shows the other party's name, the date, the
 * subject, a preview and status icons, and its swipe buttons hand the row's mail to the owning
 * MailListFragment for more actions, flagging or deletion. Items are copied into the base class
 * list. A position-keyed selection map is reset to all false whenever a new list arrives through
 * the constructor or setItems. Search mode, the search text, edit mode and the current folder are
 * plain fields read at bind time, so changes to them show only after rows are bound again.
 * setContentView draws the row content and setActionView wires the action buttons for the same
 * position.
 */
package com.elvania.crm.adapter.mail;

import android.annotation.SuppressLint;
import android.text.SpannableString;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvania.crm.data.constant.MailConstant;
import com.elvania.crm.data.model.mail.MailItem;
import com.elvania.crm.fragment.MailListFragment;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.storage.PrefercesService;
import com.elvania.crm.util.DateUtils;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.SpanUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.widget.swipeLayout.SwipeLayoutAdapter;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/*
 * 邮件列表的适配器
 */
public class MailListAdapter extends SwipeLayoutAdapter<MailItem> {
    /**
     * Selection state keyed by list position; the constructor and setItems fill keys 0 to n-1 with
     * false, and selectedAll and selectedNull rely on that because they walk indexes 0 to size-1
     * as keys.
     */
    SparseBooleanArray isSelected = new SparseBooleanArray();
    private MailListFragment fragment;
    private boolean isCheckedState; // 是否是编辑状态
    private String searchStr; // 搜索的内容
    private boolean isSeachResult; // 是否搜索的结果
    /**
     * Decides whether rows name the receiver or the sender; it starts at the inbox, so rows show
     * senders until setCurrentFolderId is called.
     */
    private long currentFolderId = MailConstant.MailFolder.INBOX.getValue();
    PrefercesService preferces;

    @SuppressLint("UseSparseArrays")
    public MailListAdapter(MailListFragment fragment, List<MailItem> items, ItemClickListener l, boolean isSeachResult, String searchStr) {
        // Hands the row layout, the swipe action layout and the window width to the swipe base
        // adapter.
        super(fragment.getActivity(), R.layout.mail_list_item, R.layout.mail_list_action, DisplayUtil.getWindowWidth());
        this.fragment = fragment;
        // The given list is copied rather than kept, so later changes to the caller's list do not
        // reach the adapter; a null list leaves the adapter empty.
        this.items.clear();
        this.itemCliclListener = l;
        this.isSeachResult = isSeachResult;
        this.searchStr = searchStr;
        if (items != null) {
            this.items.addAll(items);
        }
        // Both branches end in the same state: one false entry for each item position.
        if (items != null) {
            if (isSelected != null && isSelected.size() > 0) {
                isSelected.clear();
                for (int i = 0; i < items.size(); i++) {
                    isSelected.put(i, false);
                }
            } else {
                isSelected = new SparseBooleanArray();
                for (int i = 0; i < items.size(); i++) {
                    isSelected.put(i, false);
                }
            }
        }
        preferces = MainApplication.getInstance().getPreferces();
    }

    public void setIsSeachResult(boolean isSeachResult) {
        this.isSeachResult = isSeachResult;
    }

    public void setSearchStr(String searchStr) {
        this.searchStr = searchStr;
    }

    public void setIsCheckedState(boolean isCheckedState) {
        this.isCheckedState = isCheckedState;
    }

    public void setCurrentFolderId(long currentFolderId) {
        this.currentFolderId = currentFolderId;
    }

    /**
     * Replaces the rows and resets every selection to false; it does not itself call
     * notifyDataSetChanged, so the caller must trigger a redraw. A null argument empties the rows
     * but leaves the selection map as it was.
     */
    public void setItems(List<MailItem> items) {

        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        if (items != null) {
            if (isSelected != null && isSelected.size() > 0) {
                isSelected.clear();
                for (int i = 0; i < items.size(); i++) {
                    isSelected.put(i, false);
                }
            } else {
                isSelected = new SparseBooleanArray();
                for (int i = 0; i < items.size(); i++) {
                    isSelected.put(i, false);
                }
            }
        }
    }

    /**
     * Returns the adapter's own list, so changes made by the caller alter the rows directly.
     */
    public ArrayList<MailItem> getItems() {
        return (ArrayList<MailItem>) this.items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public MailItem getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id names a row slot, not a mail.
        return position;
    }

    @Override
    public void setContentView(View contentView, int position, HorizontalScrollView parent) {
        super.setContentView(contentView, position, parent);
        // A fresh holder is built on every bind, which looks up each child view again instead of
        // caching the holder on the view.
        ViewHolder holder = new ViewHolder(contentView);
        final MailItem item = items.get(position);
        if (item != null) {
            String name = "";
            String tagText = "";
            // In the drafts, outbox and sent folders the row names the receiver, with brackets
            // stripped, and labels it 收件人 (recipient); every other folder shows the sender
            // labelled 发件人 (sender).
            if (currentFolderId == MailConstant.MailFolder.DRAFTS.getValue()
                    || currentFolderId == MailConstant.MailFolder.OUTBOX.getValue()
                    || currentFolderId == MailConstant.MailFolder.SENTBOX.getValue()) {
                name = StringUtils.RemoveBracket(item.getReceiverName());
                tagText = "收件人";
            } else {
                name = item.getSenderName();
                tagText = "发件人";
            }
            // In search results the name, subject and preview are each styled through SpanUtil
            // with the search text and two colors, and the sender tag is shown; outside search the
            // tag is hidden.
            if (isSeachResult) // 是搜索的结果
            {
                SpannableString spanContent = new SpannableString(name);
                SpanUtil.setSearchTextColor(spanContent, name, searchStr, fragment.getResources().getColor(R.color.light_gray), fragment.getResources().getColor(R.color.color_333333));
                holder.sender.setText(spanContent);
                holder.senderTag.setVisibility(View.VISIBLE);
                holder.senderTag.setText(tagText);
            } else {
                holder.sender.setText(name);
                holder.senderTag.setVisibility(View.GONE);
            }
            // getSentDateTime is turned into a Date and formatted in the conversation style of
            // DateUtils.
            holder.sentDateTime.setText(DateUtils.dateToString(new Date(item.getSentDateTime()), DateUtils.Type.conversation));
            if (isSeachResult) // 是搜索的结果
            {
                SpannableString spanContent = new SpannableString(item.getSubject());
                SpanUtil.setSearchTextColor(spanContent, item.getSubject(), searchStr, fragment.getResources().getColor(R.color.light_gray), fragment.getResources().getColor(R.color.color_333333));
                holder.subject.setText(spanContent);
            } else {
                holder.subject.setText(item.getSubject());
            }
            // The unread marker is visible only while the mail is unread.
            if (!item.isRead()) {
                holder.read.setVisibility(View.VISIBLE);
            } else {
                holder.read.setVisibility(View.GONE);
            }
            if (item.isAttach()) {
                holder.attach.setVisibility(View.VISIBLE);
            } else {
                holder.attach.setVisibility(View.GONE);
            }
            if (isSeachResult) // 是搜索的结果
            {
                SpannableString spanContent = new SpannableString(item.getContent());
                SpanUtil.setSearchTextColor(spanContent, item.getContent(), searchStr, fragment.getResources().getColor(R.color.light_gray), fragment.getResources().getColor(R.color.color_333333));
                holder.content.setText(spanContent);
            } else {
                holder.content.setText(item.getContent());
            }
            // The flag is stored as a numeric string. A null or empty value hides the icon; any
            // other value is parsed with Integer.valueOf, which throws on non-numeric text, and
            // mapped to an EmailFlag. NONE and unmatched values hide the icon, and each color
            // shows its matching image.
            String flagStr = item.getFlag();
            if (StringUtils.hasLength(flagStr)) {
                MailConstant.EmailFlag flag = MailConstant.EmailFlag.valueOf(Integer.valueOf(flagStr));
                switch (flag) {
                    case NONE:
                        holder.flag.setVisibility(View.GONE);
                        break;
                    case RED:
                        holder.flag.setVisibility(View.VISIBLE);
                        holder.flag.setBackgroundResource(R.mipmap.flag_red);
                        break;
                    case GREEN:
                        holder.flag.setVisibility(View.VISIBLE);
                        holder.flag.setBackgroundResource(R.mipmap.flag_green);
                        break;
                    case ORANGE:
                        holder.flag.setVisibility(View.VISIBLE);
                        holder.flag.setBackgroundResource(R.mipmap.flag_orange);
                        break;
                    case BLUE:
                        holder.flag.setVisibility(View.VISIBLE);
                        holder.flag.setBackgroundResource(R.mipmap.flag_blue);
                        break;
                    case PINK:
                        holder.flag.setVisibility(View.VISIBLE);
                        holder.flag.setBackgroundResource(R.mipmap.flag_pink);
                        break;
                    case CYAN:
                        holder.flag.setVisibility(View.VISIBLE);
                        holder.flag.setBackgroundResource(R.mipmap.flag_cyan);
                        break;
                    case YELLOW:
                        holder.flag.setVisibility(View.VISIBLE);
                        holder.flag.setBackgroundResource(R.mipmap.flag_yellow);
                        break;
                    case PURPLE:
                        holder.flag.setVisibility(View.VISIBLE);
                        holder.flag.setBackgroundResource(R.mipmap.flag_purple);
                        break;
                    case GRAY:
                        holder.flag.setVisibility(View.VISIBLE);
                        holder.flag.setBackgroundResource(R.mipmap.flag_gray);
                        break;

                    default:
                        holder.flag.setVisibility(View.GONE);
                        break;
                }
            } else {
                holder.flag.setVisibility(View.GONE);
            }
            // In edit mode the check box is shown; its look is driven by setSelected rather than
            // setChecked, together with a selected row background.
            if (isCheckedState) {
                holder.checkBox.setVisibility(View.VISIBLE);
            } else {
                holder.checkBox.setVisibility(View.GONE);
            }
            boolean select = false;
            // SparseBooleanArray returns false for a missing key, so positions that were never
            // registered read as unselected.
            select = isSelected.get(position);
            if (select) {
                holder.checkBox.setSelected(true);
                // Both branches set the background because the row view may be reused from another
                // position.
                holder.layout.setBackgroundResource(R.drawable.mail_list_item_selected);
            } else {
                holder.layout.setBackgroundResource(R.drawable.mail_list_item_bg);
                holder.checkBox.setSelected(false);
            }
            // This uses the item's own folder, not currentFolderId: the opened icon appears only
            // for sent-box mail opened at least once, so an opened count of 2 shows it and 0 hides
            // it.
            if (item.getFolderId() == MailConstant.MailFolder.SENTBOX.getValue()) {
                if (item.getOpenedCount() >= 1) {
                    holder.ivMailRead.setVisibility(View.VISIBLE);
                } else {
                    holder.ivMailRead.setVisibility(View.GONE);
                }
            } else {
                holder.ivMailRead.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void setActionView(View actionView, int position, HorizontalScrollView parent) {
        // Each of the three buttons first passes the row's mail to fragment.addItem and then calls
        // one fragment operation: moreAction, updateItemFlag or delete.
        final MailItem mailItem = getItem(position);
        if (mailItem != null) {

            View view = actionView.findViewById(R.id.action_0);
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    fragment.addItem(mailItem);
                    fragment.moreAction();
                }
            });
            TextView actionFlagView = (TextView) actionView.findViewById(R.id.action_1);
            // Only the flag value "0" offers flagging; any other value, including null, offers
            // cancelling. The string resource id is stored as the view tag so the click handler
            // knows which label was shown.
            if ("0".equals(mailItem.getFlag())) {
                actionFlagView.setText(R.string.mail_action_flag);
                actionFlagView.setTag(R.string.mail_action_flag);
            } else {
                actionFlagView.setText(R.string.mail_action_cancel_flag);
                actionFlagView.setTag(R.string.mail_action_cancel_flag);
            }
            actionFlagView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    fragment.addItem(mailItem);
                    // The tag comes back as an Integer and is unboxed for the compare: flag "0"
                    // shows the flag label and sends "1", while a flag such as "3" shows the
                    // cancel label and sends "0".
                    if (R.string.mail_action_flag == (Integer) v.getTag()) {
                        fragment.updateItemFlag("1");
                    } else {
                        fragment.updateItemFlag("0");
                    }
                }
            });

            view = actionView.findViewById(R.id.action_2);
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    fragment.addItem(mailItem);
                    fragment.delete();
                }
            });
        }
    }

    public boolean getSelected(int positon) {
        // Reads false for positions that were never put into the map.
        return isSelected.get(positon);
    }

    public void setSelected(int positon, boolean seclected) {
        // Stores the value for any position, creating the key if it is absent; the row is not
        // redrawn here.
        isSelected.put(positon, seclected);
    }

    public void selectedAll() {
        // Marks indexes 0 to size-1 as selected, which covers every row because setItems keyed the
        // map by exactly those positions.
        for (int i = 0; i < isSelected.size(); i++) {
            isSelected.put(i, true);
        }
    }

    public void selectedNull() {
        for (int i = 0; i < isSelected.size(); i++) {
            isSelected.put(i, false);
        }
    }

    /**
     * Looks up the row's child views once per bind; the content view's root must itself be the
     * LinearLayout whose background shows selection.
     */
    class ViewHolder {
        CheckBox checkBox;
        TextView sender;
        TextView senderTag;
        TextView sentDateTime;
        TextView subject;
        TextView content;
        ImageView read;
        ImageView flag;
        ImageView attach;
        LinearLayout layout;
        ImageView ivMailRead;

        public ViewHolder(View contentView) {
            checkBox = (CheckBox) contentView.findViewById(R.id.mail_list_item_check);
            sender = (TextView) contentView.findViewById(R.id.mail_list_text_sender_email);
            senderTag = (TextView) contentView.findViewById(R.id.mail_sender_tag);
            sentDateTime = (TextView) contentView.findViewById(R.id.mail_list_button_reach_time);
            subject = (TextView) contentView.findViewById(R.id.mail_list_text_subject);
            content = (TextView) contentView.findViewById(R.id.mail_list_content);
            read = (ImageView) contentView.findViewById(R.id.mail_list_item_unread);
            flag = (ImageView) contentView.findViewById(R.id.mail_list_button_mail_red_flag);
            attach = (ImageView) contentView.findViewById(R.id.mail_list_image_attachment);
            layout = (LinearLayout) contentView;
            ivMailRead = (ImageView) contentView.findViewById(R.id.iv_mail_read);
        }

    }

}
