/*
 * Renders a list of feed posts (Dynamic objects) into reusable rows and carries out the actions a
 * user can take on them. getView fills each row from its post: author name and icon, date, either
 * a stream text or the post body with a collapse toggle, images and attachment files, the approver
 * line, comments and an embedded reposted post. Helper setters recycle child views inside each
 * row. Click and long-click listeners read a position or a Holder from the clicked view's tag into
 * mCurrentPosition or mCurrentHolder, and the helpers they call (popup, delete, favourite, repost,
 * map) read that shared field afterwards. Dialogs share mDialogItems, whose order maps a clicked
 * dialog row back to an action, and network actions keep their RequestResult handles so a repeated
 * action cancels the previous request and cancleRequest cancels three of them.
 */
package com.elvania.crm.adapter.workreport;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.elvania.crm.activity.AMapActivity;
import com.elvania.crm.activity.dynamic.DynamicCreateActivity;
import com.elvania.crm.activity.dynamic.DynamicDetailActivity;
import com.elvania.crm.activity.dynamic.UserDynamicActivity;
import com.elvania.crm.activity.mail.FileExplorerActivity;
import com.elvania.crm.activity.mail.MailAttachDownloadActivity;
import com.elvania.crm.activity.task.TaskCreateActivity;
import com.elvania.crm.activity.workreport.WorkReportReplyApprovalActivity;
import com.elvania.crm.adapter.DialogItemIntAdapter;
import com.elvania.crm.adapter.dynamic.DynamicImageAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.constant.RequestCode;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.call.CallRecordActionValue;
import com.elvania.crm.data.model.dynamic.Comment;
import com.elvania.crm.data.model.dynamic.ContentFile;
import com.elvania.crm.data.model.dynamic.DeleteCommentResult;
import com.elvania.crm.data.model.dynamic.DeleteDynamicResult;
import com.elvania.crm.data.model.dynamic.Dynamic;
import com.elvania.crm.data.model.dynamic.DynamicApprove;
import com.elvania.crm.data.model.dynamic.DynamicContent;
import com.elvania.crm.data.model.dynamic.Stream;
import com.elvania.crm.data.model.mail.MailAttachment;
import com.elvania.crm.data.result.saas.Approve;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.service.WorkReportService;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.DateUtils;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.EmojiUtils;
import com.elvania.crm.util.FileUtils;
import com.elvania.crm.util.NumberUtils;
import com.elvania.crm.util.SpanUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.TextViewLinkUtils;
import com.elvania.crm.util.UserIconUtil;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.ViewHelper;
import com.elvania.crm.util.dynamic.DynamicUtil;
import com.elvania.crm.widget.NoScrollGridView;
import com.elvania.crm.widget.RecordPlayerView;
import com.elvania.crm.widget.TextViewFixTouchConsume;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.crm.widget.customer.ListDialog;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;

/**
 * Keeps its own list of posts and a lookup set of employees; every action reached from a row finds
 * its post by position in items, so the order of items must match what the list view shows.
 */
public class WorkReportReplyApprovalAdapter extends BaseAdapter {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Activity used for inflating rows, reading resources, showing dialogs and starting activities
     * and the send service; when built from a fragment it is the fragment's activity, so the
     * fragment must already be attached.
     */
    private FragmentActivity context;
    /**
     * Constructors and setItems copy the given elements into this list instead of keeping the
     * caller's list, so later changes to the caller's list are not seen; removals, favourite
     * changes and addFirstData edit this list in place.
     */
    private List<Dynamic> items = new ArrayList<Dynamic>();
    /**
     * Employees searched by getUserName before the code falls back to DataUtils.getEmployeeName;
     * setmUsers may replace it or set it to null, which getUserName tolerates.
     */
    private Set<Employee> mUsers = new HashSet<Employee>();
    /**
     * toUserDynamicActivity opens no profile for this id, so taps on this user's name or icon do
     * nothing.
     */
    private Long currentDynamicUserId = null;
    /**
     * List type number forwarded to the send service and to the comment and reply screens, and
     * compared with 0, 7, 9 and 23 to pick labels and buttons and to decide whether an
     * unfavourited post leaves the list.
     */
    private int mDynamicType = 0;
    /**
     * Pixel size of emoji images, read once from the small emotion dimension and truncated to an
     * int; passed to every EmojiUtils.getExpressionString call.
     */
    private int emotionSize = Float.valueOf(MainApplication.getInstance().getResources()
            .getDimension(R.dimen.emotion_size_small)).intValue();
    /**
     * At most one operations popup is held here; every path that closes it dismisses it inside a
     * try block and then sets the field to null, and setItems closes it too because its buttons
     * act on mCurrentPosition of the old list.
     */
    private PopupWindow popupWindow;
    ListDialog mDialog;
    /**
     * When non-empty, the next choice in the copy dialog copies this text and returns without
     * looking up a comment; a long press on the post body sets it and a long press on a comment
     * clears it.
     */
    CharSequence mCopyText;
    int index = 0;
    /**
     * Position of the row whose view was last clicked, read from that view's Integer tag. The
     * popup's approve, comment and delete buttons carry no tag, so they rely on the value stored
     * when the popup was opened.
     */
    private int mCurrentPosition;
    private RequestResult<Approve> approveRequestResult;
    private RequestResult<String> intrestRequestResult;
    private RequestResult<DeleteDynamicResult> deleteRequestResult;
    private RequestResult<DeleteCommentResult> deleteCommentRequestResult;
    /**
     * Position and comment index of the last comment row that was clicked or long-pressed;
     * MyDialogItemClickListener3 uses it to find the comment after the dialog closes.
     */
    Holder mCurrentHolder;
    /**
     * String resource ids shown by the current list dialog, in display order; the item click
     * listeners turn the clicked row index back into an action by reading this list, so it must
     * stay unchanged while a dialog is open.
     */
    List<Integer> mDialogItems = new ArrayList<Integer>();
    /**
     * Number of buttons in the last built popup (comment always, plus delete and approve when
     * shown); it sets both the popup width and its horizontal offset.
     */
    private int itemCount = 1;
    /**
     * Optional; when set, collapsing a long post scrolls the list back to that post.
     */
    private PullToRefreshListView pullToRefreshListView;
    /**
     * The first constructor leaves this at 0; it is compared with Workreport and Leads to hide the
     * approve and delete buttons and to choose which operation area a row shows.
     */
    private int groupTypeId;// 根据动态的项目取动态操作
    /**
     * Single listener instances are shared by all rows; each row identifies itself through the tag
     * it puts on the clicked view.
     */
    private OperationClickListener mOperationClickListener = new OperationClickListener();
    private ButtonOnClickListener mButtonOnClickListener = new ButtonOnClickListener();
    /**
     * Bound to the thread that builds the adapter; getView posts its delayed line-count check
     * through it.
     */
    Handler mHandler = new Handler();
    MyOnLongClickListener2 mOnLongClickListener2 = new MyOnLongClickListener2();
    MyOnClickListener mOnClickListener = new MyOnClickListener();
    /**
     * Null when the activity constructor is used; launches for results then go through context,
     * and the call-recording player gets no click listener.
     */
    private Fragment fragment;

    /**
     * Replaces the set without refreshing; rows show the new names only after
     * notifyDataSetChanged.
     */
    public void setmUsers(Set<Employee> mUsers) {
        this.mUsers = mUsers;
    }

    public void setPullToRefreshListView(PullToRefreshListView pullToRefreshListView) {
        this.pullToRefreshListView = pullToRefreshListView;
    }

    /**
     * Fragment-based constructor without a group type, so groupTypeId stays 0; a null list leaves
     * the adapter empty.
     */
    public WorkReportReplyApprovalAdapter(Fragment fragment, List<Dynamic> itemList, Long uid,
            int type) {
        this.context = fragment.getActivity();
        this.fragment = fragment;
        items.clear();
        this.currentDynamicUserId = uid;
        this.mDynamicType = type;
        if (itemList != null) {
            items.addAll(itemList);

        }

    }

    /**
     * Same as the first constructor, and also records the group type that decides which operations
     * rows offer.
     */
    public WorkReportReplyApprovalAdapter(Fragment fragment, List<Dynamic> itemList, Long uid,
            int type, int groupTypeId) {
        this.context = fragment.getActivity();
        this.fragment = fragment;
        items.clear();
        this.currentDynamicUserId = uid;
        this.mDynamicType = type;
        this.groupTypeId = groupTypeId;
        if (itemList != null) {
            items.addAll(itemList);

        }
    }

    /**
     * Activity-based constructor; fragment stays null, so activities that return results are
     * started from the activity itself.
     */
    public WorkReportReplyApprovalAdapter(FragmentActivity context, List<Dynamic> itemList,
            Long uid, int type, int typeId) {
        this.context = context;
        items.clear();
        this.currentDynamicUserId = uid;
        this.mDynamicType = type;
        this.groupTypeId = typeId;
        if (itemList != null) {
            items.addAll(itemList);

        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Returns null for every position; the adapter reads rows straight from items.
     */
    @Override
    public Dynamic getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Replaces the contents with the given posts (or empties the list on null) and closes an open
     * popup, but does not call notifyDataSetChanged; the caller must.
     */
    public void setItems(List<Dynamic> itemList) {
        items.clear();
        if (itemList != null) {
            this.items.addAll(itemList);
        }
        if (popupWindow != null) {
            try {
                popupWindow.dismiss();
            } catch (Exception ex) {
            }
            popupWindow = null;
        }
    }

    /**
     * Returns the live list, not a copy, so changes made through it affect the adapter directly.
     */
    public List<Dynamic> getItems() {
        return items;
    }

    /**
     * Removes the first element equal to the post, redraws, then deletes the post from local
     * storage through DynamicUtil; a null post is ignored.
     */
    public void removeItem(Dynamic item) {
        if (item != null) {
            this.items.remove(item);
            notifyDataSetChanged();
            DynamicUtil.deleteDynamic(item);
        }
    }


    /**
     * Binds one row. A new row is inflated and its views cached in a ViewHolder on the row tag; a
     * recycled row reuses that holder. Because rows are recycled, each branch below sets the
     * visibility of every part it controls, or a previous post's state would show through. Layout
     * choices depend first on whether the post is a stream entry, then on groupTypeId, then on the
     * post's own group type.
     */
    @Override
    public View getView(int position, View view, ViewGroup arg2) {
        ViewHolder holder = null;
        if (view == null) {
            holder = new ViewHolder();
            view = View.inflate(context, R.layout.dynamic_item, null);
            holder.root = view.findViewById(R.id.dynamic_root);
            holder.dynamicLine = view.findViewById(R.id.dynamic_line);
            holder.contentArea = (LinearLayout) view.findViewById(R.id.ll_content_area);
            holder.user = view.findViewById(R.id.dynamic_user);
            holder.sendFailedLayout = (TextView) view.findViewById(R.id.dynamic_failed_ll);
            holder.contentIcon = (ImageView) view.findViewById(R.id.dynamic_icon);
            holder.contentUserFirstName = (TextView) view.findViewById(R.id.tv_user_fist_name);
            holder.title = (TextView) view.findViewById(R.id.dynamic_title);
            holder.dept = (TextView) view.findViewById(R.id.dynamic_dept);
            holder.contentDate = (TextView) view.findViewById(R.id.dynamic_date);
            holder.llDynamicOperation = view.findViewById(R.id.dynamic_ll_operation);
            holder.llDynamicRepost =
                    (LinearLayout) view.findViewById(R.id.dynamic_repost_linearLayout);
            holder.repost = (TextView) view.findViewById(R.id.dynamic_repost);
            holder.llDynamicInterest =
                    (LinearLayout) view.findViewById(R.id.dynamic_interest_ll);
            holder.interest = (TextView) view.findViewById(R.id.dynamic_interest);
            holder.interestIcon = (ImageView) view.findViewById(R.id.dynamic_interest_icon);
            holder.llDynamicTask =
                    (LinearLayout) view.findViewById(R.id.dynamic_gtasks_ll);
            holder.gtasks = (TextView) view.findViewById(R.id.dynamic_gtasks);

            holder.contentParent = (LinearLayout) view.findViewById(R.id.textView_parent);
            holder.contentContent = (TextViewFixTouchConsume) view.findViewById(R.id.dynamic_content);
            holder.voiceCall = (RecordPlayerView) view.findViewById(R.id.dynamic_call_voice);
            holder.contentStreamContent = (TextView) view.findViewById(R.id.dynamic_content_stream);
            holder.contentShowAll = (TextView) view.findViewById(R.id.dynamic_content_showall);
            holder.imageLayout = (NoScrollGridView) view.findViewById(R.id.dynamic_image);
            holder.attachLayout = (LinearLayout) view.findViewById(R.id.dynamic_attach_ll);
            holder.operation = view.findViewById(R.id.dynamic_operation);
            holder.operation1 = view.findViewById(R.id.dynamic_operation1);
            holder.praise = (TextView) view.findViewById(R.id.dynamic_praise);
            holder.praiseDivider = (TextView) view.findViewById(R.id.dynamic_praise_divider);
            holder.peaiseLayout = view.findViewById(R.id.dynamic_praise_ll);
            holder.commentLayout = (LinearLayout) view.findViewById(R.id.comment_ll);
            holder.praiseCommentLayout = view.findViewById(R.id.dynamic_praise_comment_ll);
            holder.location = (TextView) view.findViewById(R.id.dynamic_position);
            holder.repostLayout = (LinearLayout) view.findViewById(R.id.dynamic_repost_ll);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Copied to a final local because the delayed collapse check needs it to scroll back to
        // this row.
        final int pos = position;
        final Dynamic dynamic = items.get(position);
        // State 1 shows the failed-send bar, which retries on click; any other state hides it.
        if (dynamic.getIsSendFailed() == 1) {
            holder.sendFailedLayout.setVisibility(View.VISIBLE);
            holder.sendFailedLayout.setTag(position);
            holder.sendFailedLayout.setOnClickListener(mButtonOnClickListener);
        } else {
            holder.sendFailedLayout.setVisibility(View.GONE);
        }

        Stream stream = dynamic.getStream();
        // The name comes from mUsers first, then from DataUtils. The icon letter is its first
        // character upper-cased in the default locale, for example "alice" gives "A"; with no name
        // the icon shows "?".
        String createBy = getUserName(dynamic.getCreateBy());
        if (TextUtils.isEmpty(createBy)) {
            createBy = DataUtils.getEmployeeName(dynamic.getCreateBy());
        }
        String iconName = "?";
        if (StringUtils.hasLength(createBy)) {
            iconName = createBy.substring(0, 1).toUpperCase(Locale.getDefault());
        }

        UserIconUtil.getUserIcon(dynamic.getCreateBy(), iconName, holder.contentIcon,
                holder.contentUserFirstName);

        // Tags on clickable views hold the row position so the shared listeners know which post
        // was tapped.
        holder.user.setTag(position);
        holder.user.setOnClickListener(mButtonOnClickListener);
        Date date = DateUtils.stringToDate(dynamic.getCreateDate());
        String dateStr = DateUtils.getDateStr3(date);
        holder.contentDate.setText(dateStr);
        // Stream entries show no operation bar, department line, approvers or second operation
        // button.
        if (stream != null) {
            holder.llDynamicOperation.setVisibility(View.GONE);
            holder.dept.setVisibility(View.GONE);

            holder.peaiseLayout.setVisibility(View.GONE);
            holder.praiseCommentLayout.setVisibility(View.GONE);
            holder.operation1.setVisibility(View.GONE);
        } else {
            // In a work-report list only the second operation button is shown, and it opens the
            // popup; the post's own group does not matter on this path.
            if (groupTypeId == Common.ItemTypeEnum.Workreport.getValue()) {
                holder.llDynamicOperation.setVisibility(View.GONE);
                holder.dept.setVisibility(View.GONE);

                holder.peaiseLayout.setVisibility(View.GONE);
                holder.praiseCommentLayout.setVisibility(View.GONE);
                holder.operation1.setVisibility(View.VISIBLE);
                holder.operation1.setTag(position);
                holder.operation1.setOnClickListener(mOperationClickListener);
            } else if (dynamic.getGroupTypeId() == Common.ItemTypeEnum.Customer.getValue()
                    || dynamic.getGroupTypeId() == Common.ItemTypeEnum.Contact.getValue()) {
                if ("approvalWorkreport".equalsIgnoreCase(dynamic.getItemTypeValue())) {
                    holder.dept.setVisibility(View.GONE);
                } else {
                    holder.dept.setVisibility(View.VISIBLE);
                }
                // For list types 9, 7 and 0 the label names the post's group with a fixed text;
                // for other types it shows the post's item type text.
                if (mDynamicType == 9 || mDynamicType == 7 || mDynamicType == 0) {
                    if (dynamic.getGroupTypeId() == Common.ItemTypeEnum.Customer.getValue()) {
                        holder.dept.setText("客户动态");
                    } else {
                        holder.dept.setText("联系人动态");
                    }
                } else {
                    holder.dept.setText(dynamic.getItemTypeText());
                }
                holder.peaiseLayout.setVisibility(View.GONE);
                holder.praiseCommentLayout.setVisibility(View.GONE);
                holder.operation1.setVisibility(View.GONE);
                setOperation(holder, dynamic, position);
            } else if (groupTypeId == Common.ItemTypeEnum.Leads.getValue()) {
                holder.llDynamicOperation.setVisibility(View.VISIBLE);
                holder.llDynamicTask.setVisibility(View.GONE);
                holder.llDynamicRepost.setVisibility(View.GONE);
                holder.llDynamicInterest.setVisibility(View.GONE);
                if (mDynamicType == 9) {
                    holder.dept.setVisibility(View.GONE);
                } else {
                    holder.dept.setVisibility(View.VISIBLE);
                    holder.dept.setText(dynamic.getItemTypeText());
                }
                holder.peaiseLayout.setVisibility(View.GONE);
                holder.praiseCommentLayout.setVisibility(View.GONE);
                holder.operation1.setVisibility(View.GONE);
                holder.operation.setTag(position);
                holder.operation.setOnClickListener(mOperationClickListener);
            } else {
                setOperation(holder, dynamic, position);
                holder.dept.setVisibility(View.VISIBLE);
                holder.dept.setText(dynamic.getDepName());
                holder.praiseCommentLayout.setVisibility(View.GONE);
                holder.praiseDivider.setVisibility(View.GONE);
                holder.operation1.setVisibility(View.GONE);

                Drawable approveImg = null;
                int approved = dynamic.getApprovered();
                if (approved == 1) {
                    approveImg = context.getResources()
                            .getDrawable(R.mipmap.praise_pressed);
                } else {
                    approveImg = context.getResources().getDrawable(R.mipmap.praise_normal);
                }
                approveImg.setBounds(0, 0, approveImg.getMinimumWidth(),
                        approveImg.getMinimumHeight());
                // The approver line is shown only when both the count and the list are non-empty;
                // a positive count alone is not enough.
                int approveCount = dynamic.getApproveCount();
                List<Employee> approvers = dynamic.getApprovers();
                if (approveCount > 0 && approvers != null && approvers.size() > 0) {
                    holder.peaiseLayout.setVisibility(View.VISIBLE);
                    holder.praiseCommentLayout.setVisibility(View.VISIBLE);

                    // Names are appended after five leading spaces, each followed by a separator,
                    // and each name's span offsets come from the builder's length just before
                    // appending. Example: "Li" then "Wang" give spans 5–7 and 8–12 over "
                    // Li、Wang、".
                    StringBuilder approves = new StringBuilder("     ");
                    Long userId;
                    String employeeName = null;
                    List<UserSpannable> lists = new ArrayList<UserSpannable>();
                    for (Employee user : approvers) {
                        userId = user.getUserId();
                        employeeName = getUserName(userId);
                        if (TextUtils.isEmpty(employeeName)) {
                            employeeName = DataUtils.getEmployeeName(userId);
                        }
                        int start = approves.length();
                        lists.add(new UserSpannable(String.valueOf(userId), start, start
                                + employeeName.length()));
                        approves.append(employeeName).append("、");
                    }
                    String approvesContent = approves.toString();
                    // Drops the final separator, so the example text becomes "     Li、Wang"; span
                    // offsets stay valid because no span covers it.
                    approvesContent =
                            approvesContent.substring(0, approvesContent.length() - 1);
                    SpannableString sb = new SpannableString(approvesContent);
                    // Each name becomes a touchable span that opens that user's page.
                    if (lists != null && lists.size() > 0) {
                        for (UserSpannable user : lists) {
                            if (StringUtils.hasLength(user.getUserId())) {
                                setUserNameClick(sb, user.getStart(), user.getEnd(),
                                        Long.valueOf(user.getUserId()));
                            }
                        }
                    }
                    holder.praise.setText(sb);
                    holder.praise.setMovementMethod(new SpanUtil.LinkTouchMovementMethod());
                    // The divider between approvers and comments appears only when comments
                    // follow.
                    List<Comment> comments = dynamic.getCommentList();
                    if (comments != null && comments.size() > 0) {
                        holder.praiseDivider.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.peaiseLayout.setVisibility(View.GONE);
                }
            }
        }

        // Label is "name • address"; tapping it opens the map screen for this row.
        if (dynamic.getLocation() != null) {
            holder.location.setVisibility(View.VISIBLE);
            holder.location.setText(dynamic.getLocation().getName() + " • "
                    + dynamic.getLocation().getLocationAddress());
            holder.location.setTag(position);
            holder.location.setOnClickListener(mButtonOnClickListener);
        } else {
            holder.location.setVisibility(View.GONE);
        }



        // Posts without content hide both the image grid and the attachment list.
        DynamicContent dynamicContent = dynamic.getContent();
        if (dynamicContent != null) {
            showImageAndFile(dynamicContent.getFileList(), dynamic.getIsSendFailed(), holder, false);
        } else {
            holder.imageLayout.setVisibility(View.GONE);
            holder.attachLayout.setVisibility(View.GONE);
        }

        // Title is the author name as one touchable span; LinkTouchMovementMethod lets the span
        // receive taps.
        String user = getUserName(dynamic.getCreateBy());
        if (TextUtils.isEmpty(user)) {
            user = DataUtils.getEmployeeName(dynamic.getCreateBy());
        }
        holder.title.setMovementMethod(new SpanUtil.LinkTouchMovementMethod());
        holder.title.setHighlightColor(context.getResources().getColor(R.color.red));
        SpannableString userSpan = new SpannableString(user);
        setUserNameClick(userSpan, 0, user.length(), dynamic.getCreateBy());
        holder.title.setText(userSpan);

        // Hidden first so that only the call-history branch below shows the player on a recycled
        // row.
        holder.voiceCall.setVisibility(View.GONE);
        if (stream != null) {// 流
            holder.contentContent.setVisibility(View.GONE);
            holder.contentStreamContent.setVisibility(View.VISIBLE);
            StringBuilder streamContent = new StringBuilder();
            // Call history with a non-empty action value gets a department label and a text built
            // from the call record: start time, then the other party, then the number in
            // parentheses and the formatted duration.
            if ("callHistory".equalsIgnoreCase(dynamic.getItemTypeValue())
                    && !TextUtils.isEmpty(stream.getActionValue())) {
                holder.dept.setVisibility(View.VISIBLE);
                holder.dept.setText("电话拜访");
                CallRecordActionValue callRecord =
                        items.get(position).getStream().getCallRecordActionValue();
                if (callRecord != null) {
                    streamContent.append("于");
                    streamContent.append(DateUtils.convert2String(callRecord.getStartTime(),
                            "yyyy-MM-dd HH:mm:ss"));
                    // A non-zero linkerId wins over customerId; when both are 0 no name is added.
                    if (callRecord.getLinkerId() != 0) {
                        streamContent.append("联系联系人:" + callRecord.getLinkerName());
                    } else if (callRecord.getCustomerId() != 0) {
                        streamContent.append("联系客户：" + callRecord.getCustomerName());
                    }
                    streamContent.append("(" + callRecord.getCalleeNbr() + "),");
                    streamContent
                            .append("通话时长为" + DateUtils.getFormatTime(callRecord.getDuration()));

                }
                // The player's click goes to the fragment only when the fragment implements
                // View.OnClickListener. The row position is the plain tag and the call record sits
                // under the player's own id as key, with status and progress restored on every
                // bind.
                holder.voiceCall.setVisibility(View.VISIBLE);
                holder.voiceCall.setTag(position);
                if (fragment instanceof View.OnClickListener) {
                    holder.voiceCall.setOnClickListener((View.OnClickListener) fragment);
                }
                if (callRecord != null) {
                    holder.voiceCall.setStatusAndProgress(callRecord.getStatusPlay(),
                            callRecord.getProgress());
                    holder.voiceCall.setTag(R.id.dynamic_call_voice, callRecord);
                }
            } else {
                // Other stream entries read "label : value", with the label from getItemTypeValue;
                // an unknown type gives an empty label and only the value is shown.
                String actionType = getItemTypeValue(dynamic.getItemTypeValue());
                if (!TextUtils.isEmpty(actionType)) {
                    streamContent.append(actionType);
                    streamContent.append(" : ");
                }
                streamContent.append(stream.getActionValue());
                holder.voiceCall.setVisibility(View.GONE);
            }
            holder.contentStreamContent.setText(streamContent.toString());
            holder.contentShowAll.setVisibility(View.GONE);
        } else {// 动态
            holder.contentStreamContent.setVisibility(View.GONE);
            // Normal posts show the body, prefixed with a fixed text for approvalWorkreport
            // entries, or that text alone when the body is empty.
            if (dynamicContent != null) {
                holder.contentContent.setVisibility(View.VISIBLE);
                String content;
                if ("approvalWorkreport".equalsIgnoreCase(dynamic.getItemTypeValue())) {
                    if (StringUtils.hasLength(dynamicContent.getContent())) {
                        content = "批阅：" + dynamicContent.getContent();
                    } else {
                        content = "批阅";
                    }
                } else {
                    content = dynamicContent.getContent();
                }

                // Emoji are turned into image spans first, then topics and @ mentions are
                // highlighted on the same span string, and autoLink adds links last.
                SpannableString expressionString =
                        EmojiUtils.getExpressionString(
                                content,
                                emotionSize);
                SpanUtil.hilightTopic(expressionString);
                SpanUtil.hilightAt(context, expressionString);
                holder.contentContent.setText(expressionString);
                TextViewLinkUtils.autoLink(holder.contentContent, 1);
                // A long press on the body area opens the copy dialog for this text.
                holder.contentParent.setOnLongClickListener(mOnLongClickListener2);
                final ViewHolder holder1 = holder;
                // The line count is only known after layout, so the check runs 100 ms later. More
                // than 6 lines collapses the body to 6 and shows the toggle; the tag under the
                // content's id records the state, "1" collapsed and "0" expanded.
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        int line = holder1.contentContent.getLineCount();
                        if (line > 6) {
                            holder1.contentShowAll.setVisibility(View.VISIBLE);
                            holder1.contentShowAll.setText("全文");
                            holder1.contentContent.setLines(Math.min(line, 6));
                            holder1.contentContent.setTag(R.id.dynamic_content, "1");// 以收起模式显示
                            holder1.contentShowAll.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View arg0) {
                                    String isShowAll =
                                            (String) holder1.contentContent
                                                    .getTag(R.id.dynamic_content);
                                    // Tapping the toggle switches between full height and 6 lines
                                    // by reading that tag; collapsing also scrolls the list to
                                    // this post.
                                    if ("1".equalsIgnoreCase(isShowAll)) {
                                        holder1.contentContent.setLines(line);
                                        holder1.contentContent.setTag(R.id.dynamic_content, "0");
                                        holder1.contentShowAll.setText("收起");
                                    } else {
                                        holder1.contentContent.setLines(Math.min(line, 6));
                                        holder1.contentContent.setTag(R.id.dynamic_content, "1");
                                        holder1.contentShowAll.setText("全文");
                                        if (pullToRefreshListView != null) {
                                            pullToRefreshListView.getRefreshableView()
                                                    .setSelection(pos);
                                        }
                                    }

                                }
                            });
                        } else {
                            // Six lines or fewer: toggle hidden, height set to the actual line
                            // count.
                            holder1.contentShowAll.setVisibility(View.GONE);
                            holder1.contentContent.setLines(Math.min(line, 6));
                            holder1.contentContent.setTag(R.id.dynamic_content, "0");
                        }
                    }
                }, 100);
            } else {
                // Without content the body shows the fixed text only and no toggle.
                holder.contentContent.setText("批阅");
                holder.contentContent.setVisibility(View.VISIBLE);
                holder.contentShowAll.setVisibility(View.GONE);
            }
        }

        // comment
        List<Comment> comments = dynamic.getCommentList();
        // setComment fills the comment rows, and the container holding approvers and comments is
        // made visible as well.
        if (comments != null && comments.size() > 0) {
            holder.commentLayout.setVisibility(View.VISIBLE);
            holder.praiseCommentLayout.setVisibility(View.VISIBLE);
            setComment(holder.commentLayout, position);
        } else {
            holder.commentLayout.setVisibility(View.GONE);
        }

        // repost
        Dynamic repostDynamic = dynamic.getRelDy();
        // A repost embeds the original; tapping the embedded block opens the original's detail
        // screen.
        if (repostDynamic != null) {
            holder.repostLayout.setVisibility(View.VISIBLE);
            setRepost(holder.repostLayout, repostDynamic);
            holder.repostLayout.setTag(position);
            holder.repostLayout.setOnClickListener(mOperationClickListener);
        } else {
            holder.repostLayout.setVisibility(View.GONE);
        }



        return view;
    }

    /**
     * Shows the operation bar. The favourite button is hidden for approvalWorkreport entries, and
     * its label and icon follow getFavorited, with 0 meaning not yet favourited. Customer and
     * contact posts lose repost and task and the favourite icon's left margin drops to 0; other
     * posts show repost and task and keep a 23 dp margin. Every button gets the row position as
     * tag.
     */
    private void setOperation(final ViewHolder holder, Dynamic dynamic, int position) {
        holder.llDynamicOperation.setVisibility(View.VISIBLE);
        if ("approvalWorkreport".equalsIgnoreCase(dynamic.getItemTypeValue())) {
            holder.llDynamicInterest.setVisibility(View.GONE);
        } else {
            holder.llDynamicInterest.setVisibility(View.VISIBLE);
        }

        if (dynamic.getFavorited() == 0) {// 没收藏
            holder.interest.setText("收藏");
            holder.interestIcon.setBackgroundResource(R.mipmap.dynamic_interest);
        } else {// 已收藏
            holder.interest.setText("取消收藏");
            holder.interestIcon.setBackgroundResource(R.mipmap.dynamic_interested);
        }
        holder.llDynamicInterest.setTag(position);
        holder.llDynamicInterest.setOnClickListener(mButtonOnClickListener);
        if (dynamic.getGroupTypeId() == Common.ItemTypeEnum.Customer.getValue()
                || dynamic.getGroupTypeId() == Common.ItemTypeEnum.Contact.getValue()) {
            holder.llDynamicRepost.setVisibility(View.GONE);
            holder.llDynamicTask.setVisibility(View.GONE);
            LinearLayout.LayoutParams interestLayoutParams =
                    (LinearLayout.LayoutParams) holder.interestIcon.getLayoutParams();

            interestLayoutParams.leftMargin = 0;

            holder.interestIcon.setLayoutParams(interestLayoutParams);
        } else {
            holder.llDynamicRepost.setVisibility(View.VISIBLE);
            holder.llDynamicRepost.setTag(position);
            holder.llDynamicRepost.setOnClickListener(mButtonOnClickListener);

            LinearLayout.LayoutParams interestLayoutParams =
                    (LinearLayout.LayoutParams) holder.interestIcon.getLayoutParams();
            interestLayoutParams.leftMargin = DisplayUtil.dip2px(23);
            holder.interestIcon.setLayoutParams(interestLayoutParams);
            holder.llDynamicTask.setVisibility(View.VISIBLE);
            holder.llDynamicTask.setOnClickListener(mButtonOnClickListener);
            holder.llDynamicTask.setTag(position);
        }
        holder.operation.setTag(position);
        holder.operation.setOnClickListener(mOperationClickListener);
    }

    /**
     * Shows one row per attachment, reusing children already in fileLayout. The loop runs up to
     * the larger of file count and child count: extra children are hidden, missing ones are
     * inflated and inserted at index i with their ViewHolder3 under the attach-layout tag.
     * Example: 2 files and 4 children rebind children 0 and 1 and hide 2 and 3; 3 files and 1
     * child rebind child 0 and inflate two.
     */
    private void setFileLayout(ViewGroup fileLayout, final List<ContentFile> fileList,
            boolean isHideFistDivider, boolean isSetClickListener) {

        View view = null;
        ViewHolder3 holder3;
        int i = 0;
        while (i < fileList.size() || i < fileLayout.getChildCount()) {
            holder3 = new ViewHolder3();
            view = fileLayout.getChildAt(i);
            if (view != null) {
                if (i > fileList.size() - 1) {
                    view.setVisibility(View.GONE);
                    i++;
                    continue;
                }
                view.setVisibility(View.VISIBLE);
                holder3 = (ViewHolder3) view.getTag(R.id.dynamic_attach_layout);
            } else {
                view = View.inflate(context, R.layout.dynamic_attach_file_item, null);
                holder3.attachName = (TextView) view.findViewById(R.id.dynamic_attach_name);
                holder3.attachDescript =
                        (TextView) view.findViewById(R.id.dynamic_attach_descript);
                holder3.attachFile = (ImageView) view.findViewById(R.id.dynamic_attach_file);
                fileLayout.addView(view, i);
                view.setTag(R.id.dynamic_attach_layout, holder3);
            }
            if (i > fileList.size() - 1) {
                break;
            }
            final ContentFile file = fileList.get(i);
            // The icon is chosen from the file name, and the size text uses two decimals.
            int imageId = FileUtils.getIconResId(file.getFileName());
            holder3.attachName.setText(file.getFileName());
            String fileSize = NumberUtils.displayFileSize(file.getFileLength(), 2);
            holder3.attachDescript.setText(fileSize);
            holder3.attachFile.setImageResource(imageId);

            i++;

            // Clicking opens an open/save dialog for a MailAttachment built from the file. Its
            // source id prefers the image URL, then the small image URL, then the file URL, and
            // its attach id is 0.
            if (isSetClickListener) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The dialog rows are rebuilt on each click because mDialogItems is shared
                        // with the copy dialog.
                        mDialogItems.clear();
                        mDialogItems.add(R.string.mail_attachment_type_open);
                        mDialogItems.add(R.string.mail_attachment_type_save);
                        final MailAttachment mailAttachment = new MailAttachment();
                        mailAttachment.setFileName(file.getFileName());
                        mailAttachment.setFileSize(file.getFileLength());
                        if (file.getImageUrl() != null) {
                            mailAttachment.setSourceId(file.getImageUrl());
                        } else if (file.getSmallImgUrl() != null) {
                            mailAttachment.setSourceId(file.getSmallImgUrl());
                        } else {
                            mailAttachment.setSourceId(file.getFileUrl());
                        }
                        mailAttachment.setDisplaySize(NumberUtils.displayFileSize(file.getFileLength(),
                                2));
                        mailAttachment.setAttachId(0L);
                        showCustomDialog(mailAttachment);
                    }
                });
            }
        }
    }

    /**
     * Views of one feed row; setRepost and showImageAndFile also use this type for the embedded
     * repost block, filling only the fields they need.
     */
    class ViewHolder {
        View root;
        View dynamicLine, user;
        LinearLayout contentArea;
        TextView sendFailedLayout;
        ImageView contentIcon;
        TextView contentUserFirstName;
        TextView title;
        TextView dept;
        TextView contentDate;
        View llDynamicOperation;
        LinearLayout llDynamicRepost;
        TextView repost;
        LinearLayout llDynamicInterest;
        TextView delete;
        TextView interest;
        ImageView interestIcon;
        LinearLayout llDynamicTask;
        TextView gtasks;

        LinearLayout contentParent;
        TextViewFixTouchConsume contentContent;
        RecordPlayerView voiceCall;
        TextView contentStreamContent;
        TextView contentShowAll;
        NoScrollGridView imageLayout;
        LinearLayout attachLayout;

        View operation;
        View operation1;
        TextView praise;
        TextView praiseDivider;
        View peaiseLayout;
        LinearLayout commentLayout;
        View praiseCommentLayout;
        TextView location;
        LinearLayout repostLayout;
    }

    /**
     * Comment row views; setComment fills only content, imageLayout and attachLayout.
     */
    class ViewHolder2 extends ViewHolder {
        TextViewFixTouchConsume content;
    }

    /**
     * Views of one attachment row, cached on the row under the attach-layout tag.
     */
    class ViewHolder3 {
        TextView attachName;
        TextView attachDescript;
        ImageView attachFile;
        View attachDivider;
    }

    /**
     * Fills the embedded repost block. Its ViewHolder is cached on the block under the repost
     * layout id, apart from the row's own holder on the plain tag. The text is "name: body", with
     * the name and colon highlighted as the user part; without content the text, images and files
     * are hidden.
     */
    private void setRepost(LinearLayout commentLayout, Dynamic value) {
        View view = commentLayout;
        ViewHolder holder = null;
        if ((holder = (ViewHolder) view.getTag(R.id.dynamic_repost_ll)) == null) {
            holder = new ViewHolder();
            holder.contentDate = (TextView) view.findViewById(R.id.repost_dynamic_date);
            holder.contentContent =
                    (TextViewFixTouchConsume) view.findViewById(R.id.repost_dynamic_content);
            holder.imageLayout = (NoScrollGridView) view.findViewById(R.id.dynamic_image);
            holder.attachLayout = (LinearLayout) view.findViewById(R.id.repost_dynamic_attach_ll);
            view.setTag(R.id.dynamic_repost_ll, holder);
        } else {
            holder = (ViewHolder) view.getTag(R.id.dynamic_repost_ll);
        }

        String user = getUserName(value.getCreateBy());
        if (TextUtils.isEmpty(user)) {
            user = DataUtils.getEmployeeName(value.getCreateBy());
        }
        Date date = DateUtils.stringToDate(value.getCreateDate());
        String dateStr = DateUtils.getDateStr3(date);

        holder.contentDate.setText(dateStr);
        DynamicContent content = value.getContent();
        if (content != null) {
            showImageAndFile(content.getFileList(), value.getIsSendFailed(), holder, true);
            holder.contentContent.setVisibility(View.VISIBLE);
            String contentStr = user + ": " + value.getContent().getContent();
            SpannableString sb =
                    EmojiUtils.getExpressionString(
                            contentStr,
                            emotionSize);
            SpanUtil.hilightUserName(context, sb, user, 0, user.length() + 1, 0xffe9e9e9,
                    0xffe0e0e0);
            SpanUtil.hilightTopic(sb);
            SpanUtil.hilightAt(context, sb, 0xffeeeeee, 0xffe0e0e0);
            holder.contentContent.setText(sb);
            TextViewLinkUtils.autoLink(holder.contentContent, 1);
        } else {
            holder.contentContent.setVisibility(View.GONE);
            holder.imageLayout.setVisibility(View.GONE);
            holder.attachLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Handles both row buttons and popup buttons. Row buttons carry the position as tag and set
     * mCurrentPosition first; the popup's approve, comment and delete buttons have no tag and use
     * the position stored when the popup opened.
     */
    class ButtonOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Resend: the post is marked state 2 with a fresh create date and handed to
                // WorkReportService in a bundle, together with the list type, the group type and a
                // flag to show errors.
                case R.id.dynamic_failed_ll:
                    mCurrentPosition = (Integer) v.getTag();
                    if (mCurrentPosition >= 0 && mCurrentPosition < items.size()) {
                        final Dynamic dynamic = items.get(mCurrentPosition);
                        notifyDataSetChanged();
                        if (dynamic != null) {
                            dynamic.setIsSendFailed(2);
                            dynamic.setCreateDate(DateUtils.getCurrentDate());
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("dynamic", dynamic);
                            Intent intent = new Intent(context, WorkReportService.class);
                            intent.putExtra("send_Dynamic_bundle", bundle);
                            intent.putExtra("Send_Dynamic_Type", mDynamicType);
                            intent.putExtra("send_dynamic_show_error", true);
                            intent.putExtra("Send_Dynamic_group_type", groupTypeId);
                            context.startService(intent);
                        }
                    }
                    break;
                // The author area opens that user's page.
                case R.id.dynamic_user:
                    mCurrentPosition = (Integer) v.getTag();
                    Dynamic dynamicTemp = items.get(mCurrentPosition);
                    toUserDynamicActivity(dynamicTemp.getCreateBy());
                    break;
                case R.id.dynamic_position:
                    mCurrentPosition = ((Integer) v.getTag()).intValue();
                    toBDMapActivity();
                    break;
                // Posts in state 1 or 2 cannot become tasks; otherwise task creation starts with
                // the post id and body, which toCreatTaskActivity shortens.
                case R.id.dynamic_gtasks_ll:
                    mCurrentPosition = (Integer) v.getTag();
                    Dynamic dynamictemp = items.get(mCurrentPosition);
                    if (dynamictemp != null) {
                        if (dynamictemp.getIsSendFailed() == 1
                                || dynamictemp.getIsSendFailed() == 2) {
                            Toast.makeText(context, "动态尚未发送，无法操作！", Toast.LENGTH_SHORT)
                                    .show();
                            return;
                        }
                    }

                    String dynamic_id = dynamictemp.getId();
                    // A post without content passes null as the task content. Only post state 1
                    // and 2 are checked above.
                    String dynamic_content = dynamictemp.getContent() != null
                            ? dynamictemp.getContent().getContent() : null;
                    toCreatTaskActivity(dynamic_id, dynamic_content);
                    break;
                case R.id.dynamic_repost_linearLayout:
                    mCurrentPosition = (Integer) v.getTag();
                    toDynamicReopstActivity();
                    break;
                case R.id.dynamic_interest_ll:
                    mCurrentPosition = (Integer) v.getTag();
                    interestDynamic();
                    break;
                // The post is captured now so the later callback uses it even if mCurrentPosition
                // changes. The approve icon animates first; when the animation ends, a posted
                // runnable closes the popup and sends the request.
                case R.id.dynamic_approve_ll:
                    final Dynamic dynamic = items.get(mCurrentPosition);
                    if (dynamic.getIsSendFailed() == 1 || dynamic.getIsSendFailed() == 2) {
                        Toast.makeText(context, "动态尚未发送，无法操作！", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    Animation approvalAnimation =
                            AnimationUtils.loadAnimation(context, R.anim.approval_anim);
                    approvalAnimation.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation arg0) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation arg0) {
                        }

                        @Override
                        public void onAnimationEnd(Animation arg0) {
                            Handler handler = new Handler();
                            handler.post(new Runnable() {

                                public void run() {
                                    if (popupWindow != null) {
                                        try {
                                            popupWindow.dismiss();
                                        } catch (Exception ex) {

                                        }
                                        popupWindow = null;
                                    }
                                    clickApproval(dynamic);
                                }
                            });
                        }
                    });

                    ((ViewGroup) v).getChildAt(0).startAnimation(approvalAnimation);

                    break;
                // Opens the comment screen with actionType 0. The @ button is offered only when
                // the list type is not 23 and the post is not a customer, contact or leads post;
                // the face button whenever the list type is not 23.
                case R.id.dynamic_comment_ll:
                    Dynamic dynamictemp1 = items.get(mCurrentPosition);
                    if (dynamictemp1.getIsSendFailed() == 1 || dynamictemp1.getIsSendFailed() == 2) {
                        Toast.makeText(context, "动态尚未发送，无法操作！", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Intent intent =
                            new Intent(context, WorkReportReplyApprovalActivity.class);
                    intent.putExtra("actionType", 0);
                    intent.putExtra("mDynamicType", mDynamicType);
                    intent.putExtra("mCurrentDynamicId", dynamictemp1.getId());
                    intent.putExtra("topBarTitle", "评论");
                    if (mDynamicType != 23) {
                        if (dynamictemp1.getGroupTypeId() != Common.ItemTypeEnum.Customer.getValue()
                                && dynamictemp1.getGroupTypeId() != Common.ItemTypeEnum.Contact
                                        .getValue()
                                && dynamictemp1.getGroupTypeId() != Common.ItemTypeEnum.Leads
                                        .getValue()) {
                            intent.putExtra("isBtnAtVisible", true);
                        }
                        intent.putExtra("isBtnFaceVisible", true);
                    }
                    intent.putExtra("dynamicOperationLayout", false);
                    context.startActivity(intent);
                    if (popupWindow != null) {
                        try {
                            popupWindow.dismiss();
                        } catch (Exception ex) {
                        }
                        popupWindow = null;
                    }
                    break;
                // The popup is closed before the confirmation dialog appears.
                case R.id.dynamic_delete_ll:
                    if (popupWindow != null) {
                        try {
                            popupWindow.dismiss();
                        } catch (Exception ex) {
                        }
                        popupWindow = null;
                    }
                    delete();
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Asks for confirmation and then deletes the post at mCurrentPosition. Only state 2 is refused
     * here, so a post in state 1 can still be deleted.
     */
    private void delete() {
        final Dynamic dynamic = items.get(mCurrentPosition);
        if (dynamic != null) {
            if (dynamic.getIsSendFailed() == 2) {
                Toast.makeText(context, "动态尚未发送，无法操作！", Toast.LENGTH_SHORT).show();
            } else {
                final ConfirmDialog confirmDialog = new ConfirmDialog(context);
                confirmDialog.setMessageText(context.getString(R.string.dynamic_delete_message));
                confirmDialog.setCenter(true);
                confirmDialog.setmCancelText(context.getResources().getString(R.string.cancel));

                confirmDialog.setShowConfirm(new View.OnClickListener() {
                    public void onClick(View view) {
                        confirmDialog.dismiss();
                        deleteDynamic(dynamic);
                    }
                });
                confirmDialog.show();
            }
        }
    }

    /**
     * Stores the tapped row position, then either opens the reposted original's detail or rebuilds
     * and shows the operations popup.
     */
    class OperationClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            mCurrentPosition = (Integer) v.getTag();
            switch (v.getId()) {
                case R.id.dynamic_repost_ll:
                    toDynamicDetatilActivity();
                    break;
                case R.id.dynamic_operation1:
                case R.id.dynamic_operation:
                    if (popupWindow != null) {
                        try {
                            popupWindow.dismiss();
                        } catch (Exception ex) {
                        }
                        popupWindow = null;
                    }
                    getPopupWindow();
                    if (popupWindow != null) {
                        // The popup sits left of the anchor: an x offset of -(itemCount × 90 − 4)
                        // dp puts its right edge 4 dp past the anchor's left edge, and -32 dp
                        // lifts it. Example: 3 buttons give a 270 dp wide popup shifted 266 dp
                        // left.
                        popupWindow.showAsDropDown(v, -DisplayUtil.dip2px(itemCount * 90 - 4),
                                -DisplayUtil.dip2px(32));
                    }
                    break;
                default:
                    break;

            }


        }
    }

    /**
     * Opens the attachment dialog only when options were prepared; the listener keeps this
     * attachment for whichever option is chosen.
     */
    private void showCustomDialog(MailAttachment mailAttachment) {
        if (mDialogItems.size() > 0) {
            mDialog = new ListDialog(context);
            mDialog.setAdapter(new DialogItemIntAdapter(context, mDialogItems));
            mDialog.setOnItemClickListener(new MyDialogItemClickListener2(mailAttachment));
            mDialog.show();
        }
    }

    /**
     * Builds the comment rows inside commentLayout by reusing its children, as setFileLayout does:
     * extra children are hidden and missing ones inflated and inserted. Each row's ViewHolder2
     * sits under the comment-item tag, while a Holder with the post position and comment index
     * sits on the plain tag for the click and long-press listeners.
     */
    private void setComment(LinearLayout commentLayout, int position) {

        View view = null;
        ViewHolder2 holder2 = null;
        int i = 0;
        final Dynamic dynamic = items.get(position);
        while (i < dynamic.getCommentList().size() || i < commentLayout.getChildCount()) {
            holder2 = new ViewHolder2();

            final int index = i;
            view = commentLayout.getChildAt(i);
            if (view != null) {
                if (i > dynamic.getCommentList().size() - 1) {
                    view.setVisibility(View.GONE);
                    i++;
                    continue;
                } else {
                    view.setVisibility(View.VISIBLE);
                }
                holder2 = (ViewHolder2) view.getTag(R.id.dynamic_common_item);
            } else {
                view = View.inflate(context, R.layout.dynamic_comment_item, null);
                holder2.content = (TextViewFixTouchConsume) view.findViewById(R.id.comment_content);
                holder2.imageLayout = (NoScrollGridView) view.findViewById(R.id.dynamic_image);
                holder2.attachLayout = (LinearLayout) view.findViewById(R.id.dynamic_attach_ll);
                // Top padding is added only when the first comment row is inflated.
                if (i == 0) {
                    view.setPadding(0, DisplayUtil.dip2px(8), 0, 0);
                }
                commentLayout.addView(view, i);

                view.setTag(R.id.dynamic_common_item, holder2);
            }

            Holder holder3 = new Holder();
            holder3.position = position;
            holder3.index = index;
            view.setTag(holder3);

            if (i > dynamic.getCommentList().size() - 1) {
                break;
            }

            Comment value = null;
            int length1 = 0;
            int length2 = 0;
            int length3 = 0;

            value = dynamic.getCommentList().get(index);


            StringBuilder content = null;
            SpannableString sb = null;
            // The text is "author: body", or for a reply the author, a reply marker, the target
            // and then ": body". length1 ends the author; length2 and length3 bound the reply
            // target. Example: author "Li" and target "Wang" give length1 2, length2 4, length3 8,
            // so the two spans cover 0–2 and 4–8.
            String user = getUserName(value.getCreateBy());
            if (TextUtils.isEmpty(user)) {
                user = DataUtils.getEmployeeName(value.getCreateBy());
            }
            content = new StringBuilder(user);
            length1 = user.length();
            Long replyUser = value.getReplyTo();// 回复id
            if (replyUser != null) {
                content.append("回复");
                length2 = content.length();
                String reUser = getUserName(replyUser);
                if (TextUtils.isEmpty(reUser)) {
                    reUser = DataUtils.getEmployeeName(replyUser);
                }
                content.append(reUser);
                length3 = content.length();
            }
            content.append(": ");

            DynamicContent cont = value.getContent();
            if (cont != null) {
                content.append(cont.getContent());

                // Comment files are shown with send state 0 and in comment style.
                showImageAndFile(cont.getFileList(), 0, holder2, true);
            } else {
                holder2.imageLayout.setVisibility(View.GONE);
                holder2.attachLayout.setVisibility(View.GONE);
            }

            String contentStr = content.toString();
            sb = EmojiUtils.getExpressionString(contentStr, emotionSize);

            if (replyUser == null) {
                setUserNameClick(sb, 0, length1, value.getCreateBy());
            } else {
                setUserNameClick(sb, 0, length1, value.getCreateBy());
                setUserNameClick(sb, length2, length3, replyUser);
            }
            SpanUtil.hilightAt(context, sb);
            holder2.content.setText(sb);
            TextViewLinkUtils.autoLink(holder2.content, 1);
            // Tapping one's own comment does nothing; tapping another user's comment, or any
            // comment when the current user id is null, opens the reply screen.
            long creatBy = value.getCreateBy();
            if (DataUtils.getUserId() != null && creatBy == DataUtils.getUserId().longValue()) {
                view.setOnClickListener(null);
            } else {
                view.setOnClickListener(mOnClickListener);
            }
            // A long press opens copy, and sometimes delete, for this comment.
            view.setOnLongClickListener(new MyOnLongClickListener(view));

            i++;
        }
    }

    /**
     * Splits files into images (type 0) and other files. Images fill the grid, reusing its
     * DynamicImageAdapter when present. Other files become clickable attachment rows. An empty or
     * null list hides both.
     */
    private void showImageAndFile(List<ContentFile> fileList, int isSendFailed, ViewHolder holder,
            boolean isComment) {
        if (fileList != null && fileList.size() > 0) {
            List<ContentFile> imageFileList = new ArrayList<ContentFile>();
            List<ContentFile> fileFileList = new ArrayList<ContentFile>();
            for (ContentFile file : fileList) {
                if (file.getFileType() == 0) {
                    imageFileList.add(file);
                } else {
                    fileFileList.add(file);
                }
            }
            if (imageFileList.size() > 0) {
                // four images are shown as a 2x2 grid
                int numColumns = imageFileList.size() == 4 ? 2 : 3;
                holder.imageLayout.setNumColumns(numColumns);
                // The grid is 95 dp wide per column, for example 190 dp for four images in 2
                // columns and 285 dp otherwise, with -2 (wrap content) as height.
                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(DisplayUtil.dip2px(numColumns * 95), -2);
                holder.imageLayout.setLayoutParams(params);
                holder.imageLayout.setVisibility(View.VISIBLE);
                DynamicImageAdapter adapter = (DynamicImageAdapter) holder.imageLayout.getAdapter();
                if (adapter != null) {
                    adapter.setItems(isSendFailed, imageFileList);
                    adapter.notifyDataSetChanged();
                } else {
                    holder.imageLayout.setAdapter(new DynamicImageAdapter(context, isSendFailed,
                            imageFileList, isComment));
                }
            } else {
                holder.imageLayout.setVisibility(View.GONE);
            }
            if (fileFileList.size() > 0) {
                holder.attachLayout.setVisibility(View.VISIBLE);
                setFileLayout(holder.attachLayout, fileFileList, true, true);
            } else {
                holder.attachLayout.setVisibility(View.GONE);
            }
        } else {
            holder.imageLayout.setVisibility(View.GONE);
            holder.attachLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Turns a known item type key into its display label, ignoring case; null or unknown keys give
     * an empty string, which the stream branch treats as no label.
     */
    private String getItemTypeValue(String itemTypeValue) {
        String typeName = "";
        if ("addTask".equalsIgnoreCase(itemTypeValue)) {
            typeName = "创建任务";
        } else if ("deleteTask".equalsIgnoreCase(itemTypeValue)) {
            typeName = "删除任务";
        } else if ("finishedTask".equalsIgnoreCase(itemTypeValue)) {
            typeName = "完成任务";
        } else if ("reopenTask".equalsIgnoreCase(itemTypeValue)) {
            typeName = "重新打开任务";
        } else if ("progressTask".equalsIgnoreCase(itemTypeValue)) {
            typeName = "更新任务进度";
        } else if ("addDocument".equalsIgnoreCase(itemTypeValue)) {
            typeName = "创建文档";
        } else if ("deleteDocument".equalsIgnoreCase(itemTypeValue)) {
            typeName = "删除文档";
        } else if ("addCustomer".equalsIgnoreCase(itemTypeValue)) {
            typeName = "创建客户";
        } else if ("deleteCustomer".equalsIgnoreCase(itemTypeValue)) {
            typeName = "删除客户";
        } else if ("addContact".equalsIgnoreCase(itemTypeValue)) {
            typeName = "创建联系人";
        } else if ("deleteContact".equalsIgnoreCase(itemTypeValue)) {
            typeName = "删除联系人";
        } else if ("addWorkreport".equalsIgnoreCase(itemTypeValue)) {
            typeName = "提交了工作报告";
        } else if ("addLeads".equalsIgnoreCase(itemTypeValue)) {
            typeName = "创建线索";
        } else if ("callHistory".equalsIgnoreCase(itemTypeValue)) {
            typeName = "电话跟进";
        } else if ("addContract".equalsIgnoreCase(itemTypeValue)) {
            typeName = "创建合同";
        } else if ("addCompetitor".equalsIgnoreCase(itemTypeValue)) {
            typeName = "创建竞争对手";
        } else if ("addOpportunity".equalsIgnoreCase(itemTypeValue)) {
            typeName = "创建商机";
        }
        return typeName;
    }

    /**
     * Opens the detail of the reposted original, not of the wrapper. Nothing happens when the
     * position is out of range or the post is not a repost; the result returns to the fragment
     * when there is one.
     */
    private void toDynamicDetatilActivity() {
        Intent intent = new Intent(context, DynamicDetailActivity.class);
        if (mCurrentPosition >= 0 && mCurrentPosition < items.size()) {
            Dynamic dynamic = items.get(mCurrentPosition);
            Dynamic repostDynamic = dynamic.getRelDy();
            if (repostDynamic != null) {
                intent.putExtra("dynamicId", repostDynamic.getId());
                if (fragment != null) {
                    fragment.startActivityForResult(intent, RequestCode.DYNAMIC_DETAIL);
                } else {
                    context.startActivityForResult(intent, RequestCode.DYNAMIC_DETAIL);
                }
            }
        }
    }

    /**
     * Content longer than 100 characters is cut to 100 and followed by six dots, so 150 characters
     * become 106; null is passed through unchanged.
     */
    private void toCreatTaskActivity(String dynamic_id, String dynamic_content) {
        if (dynamic_content != null) {
            int maxLength = 100;
            int length = dynamic_content.length();
            if (length > maxLength) {
                dynamic_content = dynamic_content.substring(0, maxLength).concat("......");
            }
        }
        Intent intent = new Intent(context, TaskCreateActivity.class);
        intent.putExtra("dynamic_id", dynamic_id);
        intent.putExtra("dynamic_content", dynamic_content);
        context.startActivity(intent);
    }

    /**
     * Opens the reply screen for a comment found through the Holder on the row tag. It records the
     * post id on the comment and passes the comment's author as replyTo, with the same @ and face
     * button rules as the comment button.
     */
    class MyOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            mCurrentHolder = (Holder) view.getTag();
            Dynamic dynamic = items.get(mCurrentHolder.position);
            final Comment comment = dynamic.getCommentList().get(mCurrentHolder.index);
            comment.setDynamicId(dynamic.getId());
            Intent intent = new Intent(context, DynamicCreateActivity.class);
            intent.putExtra("actionType", 1);
            intent.putExtra("mCurrentDynamicId", dynamic.getId());
            intent.putExtra("replyTo", comment.getCreateBy());
            intent.putExtra("topBarTitle", "回复");
            intent.putExtra("mDynamicType", mDynamicType);
            intent.putExtra("dynamicOperationLayout", false);
            if (mDynamicType != 23) {
                if (dynamic.getGroupTypeId() != Common.ItemTypeEnum.Customer.getValue()
                        && dynamic.getGroupTypeId() != Common.ItemTypeEnum.Contact.getValue()
                        && dynamic.getGroupTypeId() != Common.ItemTypeEnum.Leads.getValue()) {
                    intent.putExtra("isBtnAtVisible", true);
                }
                intent.putExtra("isBtnFaceVisible", true);
            }
            context.startActivity(intent);
        }

    }

    /**
     * The third argument is an end offset, not a length. The span is exclusive at both ends; a tap
     * opens the user's page, which toUserDynamicActivity skips for null or the owner id.
     */
    private void setUserNameClick(SpannableString sb, int start, int len, final Long userId) {
        SpanUtil.TouchableSpan ts = new SpanUtil.TouchableSpan(context, null) {

            @Override
            public void onClick(View view) {
                toUserDynamicActivity(userId);
            }
        };
        sb.setSpan(ts, start, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * The default -1 marks no comment; a long press on a row whose index is -1 offers copy only.
     */
    class Holder {
        int position = -1;
        int index = -1;
    }
    /**
     * Span range of one approver name, with the id kept as text.
     */
    class UserSpannable {

        public UserSpannable(String userId, int start, int end) {
            this.userId = userId;
            this.start = start;
            this.end = end;
        }

        String userId;
        int start;
        int end;

        public String getUserId() {
            return userId;
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }

    }


    class MyOnLongClickListener implements View.OnLongClickListener {
        View contentView;

        public MyOnLongClickListener(View v) {
            contentView = v;
        }

        /**
         * Builds the options for a comment long press: copy always, plus delete when the current
         * user wrote the comment and the list is not a work-report list. mCopyText is cleared so
         * the dialog choice copies the comment's own content.
         */
        @Override
        public boolean onLongClick(View v) {
            mCurrentHolder = (Holder) v.getTag();
            mDialogItems.clear();
            mCopyText = null;
            if (mCurrentHolder.index == -1) {
                mDialogItems.add(R.string.dynamic_comment_copy);
            } else {
                Dynamic dynamic = items.get(mCurrentHolder.position);
                final Comment comment =
                        dynamic.getCommentList().get(mCurrentHolder.index);

                long creatBy = comment.getCreateBy();
                if (DataUtils.getUserId() != null && creatBy == DataUtils.getUserId().longValue()
                        && groupTypeId != Common.ItemTypeEnum.Workreport.getValue()) {
                    mDialogItems.add(R.string.dynamic_comment_copy);
                    mDialogItems.add(R.string.dynamic_delete);
                } else {
                    mDialogItems.add(R.string.dynamic_comment_copy);
                }
            }
            showCustomDialog();
            return true;
        }

    }

    class MyOnLongClickListener2 implements View.OnLongClickListener {

        /**
         * Copies the body text of the pressed post. A blank body becomes a single space so
         * mCopyText is non-empty and the dialog copies it directly, without any comment lookup.
         */
        @Override
        public boolean onLongClick(View v) {
            if (v instanceof LinearLayout) {
                mCopyText = ((TextView) v.findViewById(R.id.dynamic_content)).getText();
            }
            if (TextUtils.isEmpty(mCopyText)) {
                mCopyText = " ";
            }

            mDialogItems.clear();
            mDialogItems.add(R.string.dynamic_comment_copy);
            showCustomDialog();
            return true;
        }

    }

    /**
     * Opens the copy/delete dialog built from mDialogItems.
     */
    private void showCustomDialog() {
        if (mDialogItems.size() > 0) {
            mDialog = new ListDialog(context);
            mDialog.setAdapter(new DialogItemIntAdapter(context, mDialogItems));
            mDialog.setOnItemClickListener(new MyDialogItemClickListener3());
            mDialog.show();
        }
    }

    /**
     * Pending post text in mCopyText wins: it is copied and cleared. Otherwise the comment is
     * found through mCurrentHolder, and the chosen row's string id decides between copying its
     * content and deleting it; a missing post id on the comment is filled from the post first,
     * since the delete request sends it.
     */
    class MyDialogItemClickListener3 implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
            if (mDialog != null) {
                mDialog.dismiss();
                if (!TextUtils.isEmpty(mCopyText)) {
                    ViewHelper.copy(mCopyText);
                    mCopyText = null;
                    return;
                }
                Dynamic dynamic = items.get(mCurrentHolder.position);
                final Comment comment = dynamic.getCommentList().get(mCurrentHolder.index);

                int stringId = mDialogItems.get(position);
                switch (stringId) {
                    case R.string.dynamic_comment_copy:
                        mCopyText = comment.getContent().getContent();
                        if (!TextUtils.isEmpty(mCopyText)) {

                            ViewHelper.copy(mCopyText);
                        }
                        break;
                    case R.string.dynamic_delete:
                        if (TextUtils.isEmpty(comment.getDynamicId())) {
                            comment.setDynamicId(dynamic.getId());
                        }
                        deleteComment(dynamic.getCommentList(), comment);
                        break;

                    default:
                        break;
                }
            }
        }

    }


    /**
     * Toggles approval of the post, cancelling any earlier approval request. Type "0" is sent when
     * the post is not approved yet and "1" otherwise. Local state changes only on success: the
     * flag flips, the count moves by one, and the current user is added to or removed from
     * approvers, with local storage updated when the list changed. Example: count 3, not approved,
     * becomes 4 with the user appended. Errors only close the loading dialog.
     */
    private void clickApproval(final Dynamic dynamic) {
        final int approved = dynamic.getApprovered();
        if (approveRequestResult != null) {
            approveRequestResult.cancle();
            approveRequestResult = null;
        }

        Map<String, String> param = new HashMap<String, String>();
        param.put("id", dynamic.getId());
        param.put("type", ((approved == 0) ? "0" : "1"));

        Utils.showDialog(context);
        approveRequestResult =
                HttpRequestProxy.getInstance().request(Approve.class,
                        R.string.action_feed_approve, param, new SubRequestCallback<Approve>() {

                            @Override
                            public void success(Approve t) {
                                int approveCount = 0;
                                List<Employee> approves = dynamic.getApprovers();
                                if (approves == null) {
                                    approves = new ArrayList<Employee>();
                                }
                                // contains and remove compare this new Employee with the
                                // approvers, so the add and remove depend on how Employee defines
                                // equality.
                                Employee user = new Employee(DataUtils.getUserId());
                                if (approved == 0) {
                                    dynamic.setApprovered(1);
                                    approveCount = dynamic.getApproveCount();
                                    approveCount++;
                                    dynamic.setApproveCount(approveCount);
                                    if (!approves.contains(user)) {
                                        approves.add(user);
                                        dynamic.setApprovers(approves);

                                        DynamicApprove dynamicApprove = new DynamicApprove();
                                        dynamicApprove.setDynamicId(dynamic.getId());
                                        dynamicApprove.setUserId(DataUtils.getUserId());
                                        DynamicUtil.updateDynamic(dynamic);
                                        DynamicUtil.saveDynaicApprove(dynamicApprove);
                                    }
                                } else {
                                    dynamic.setApprovered(0);
                                    approveCount = dynamic.getApproveCount();
                                    approveCount--;
                                    // The count never goes below 0; a stale count of 0 stays 0
                                    // after removal.
                                    if (approveCount < 0) {
                                        approveCount = 0;
                                    }
                                    logger.debug("approveCount:" + approveCount);
                                    dynamic.setApproveCount(approveCount);
                                    if (approves.contains(user)) {
                                        approves.remove(user);
                                        dynamic.setApprovers(approves);
                                        DynamicUtil.updateDynamic(dynamic);
                                        DynamicUtil.deleteDynaicApprove(DataUtils.getUserId(),
                                                dynamic.getId());
                                    }
                                }
                                notifyDataSetChanged();
                                Utils.dismissDialog();
                            }

                            @Override
                            public void responseError(int resultCode, String responseString) {
                                Utils.dismissDialog();
                            }

                            @Override
                            public void serverFailure(RetrofitError error) {
                                Utils.dismissDialog();
                            }

                        }, true);
    }

    /**
     * Opens a user's page unless the id is null or equals currentDynamicUserId.
     */
    private void toUserDynamicActivity(Long userId) {
        if (userId != null && !userId.equals(currentDynamicUserId)) {
            Intent intent = new Intent(context, UserDynamicActivity.class);
            intent.putExtra("userId", userId);
            context.startActivity(intent);
        }
    }

    /**
     * Passes the coordinates and "address.name" to the map screen; posts without a location are
     * ignored.
     */
    private void toBDMapActivity() {
        if (mCurrentPosition >= 0 && mCurrentPosition < items.size()) {
            Dynamic dynamic = items.get(mCurrentPosition);
            if (dynamic != null) {
                if (dynamic.getLocation() != null) {
                    Intent intent = new Intent(context, AMapActivity.class);
                    intent.putExtra("latitude", dynamic.getLocation().getLatitude());
                    intent.putExtra("longitude", dynamic.getLocation().getLongitude());
                    intent.putExtra("address", dynamic.getLocation().getLocationAddress() + "."
                            + dynamic.getLocation().getName());
                    context.startActivity(intent);
                }
            }
        }
    }

    /**
     * Refuses unsent posts (state 1 or 2). For a repost it passes the original, so reposting a
     * repost shares the original post. The image and file buttons are turned off in the repost
     * editor.
     */
    private void toDynamicReopstActivity() {
        if (mCurrentPosition >= 0 && mCurrentPosition < items.size()) {
            Dynamic dynamic = items.get(mCurrentPosition);
            if (dynamic.getIsSendFailed() == 1 || dynamic.getIsSendFailed() == 2) {
                Toast.makeText(context, "动态尚未发送，无法操作！", Toast.LENGTH_SHORT).show();
                return;
            }
            if (dynamic.getRelDy() != null) {
                dynamic = dynamic.getRelDy();
            }
            Intent intent = new Intent();
            intent.setClass(context, DynamicCreateActivity.class);
            intent.putExtra("dynamic", dynamic);
            intent.putExtra("topBarTitle", "转发动态");
            intent.putExtra("isPrivilegeSettingVisible", true);
            intent.putExtra("isBtnFaceVisible", true);
            intent.putExtra("isBtnTopicVisible", true);
            intent.putExtra("isBtnAtVisible", true);
            intent.putExtra("isBtnImageVisible", false);
            intent.putExtra("isBtnFileVisible", false);
            if (fragment != null) {
                fragment.startActivity(intent);
            } else {
                context.startActivity(intent);
            }
        }
    }

    /**
     * Builds a fresh popup for mCurrentPosition through initPopuptWindow; the caller shows it.
     */
    private void getPopupWindow() {


        initPopuptWindow();

    }

    /**
     * Toggles the favourite state of the post at mCurrentPosition and refuses unsent posts. Type
     * "0" is sent when not favourited and "1" otherwise. On success the flag flips, local storage
     * is updated and DynamicUtil.updateDynamicType is called with 7 and false; in a list of type 7
     * a post that is no longer a favourite is removed from items at mCurrentPosition and a refresh
     * broadcast is sent.
     */
    private void interestDynamic() {
        if (mCurrentPosition >= 0 && mCurrentPosition < items.size()) {
            final Dynamic dynamic = items.get(mCurrentPosition);
            if (dynamic.getIsSendFailed() == 1 || dynamic.getIsSendFailed() == 2) {
                Toast.makeText(context, "动态尚未发送，无法操作！", Toast.LENGTH_SHORT).show();
                return;
            }

            if (intrestRequestResult != null) {
                intrestRequestResult.cancle();
                intrestRequestResult = null;
            }

            Utils.showDialog(context);
            Map<String, String> paramsMap = new HashMap<String, String>();
            paramsMap.put("id", dynamic.getId());
            paramsMap.put(
                    "type",
                    dynamic.getFavorited() == 0 ? "0" : "1");
            intrestRequestResult =
                    HttpRequestProxy.getInstance().request(String.class,
                            R.string.action_feed_interest, paramsMap, new SubRequestCallback<String>() {

                                @Override
                                public void success(String t) {
                                    // The same toast is shown either way; only the new flag
                                    // differs.
                                    if (dynamic.getFavorited() == 0) {
                                        Utils.showToast(R.string.dynamic_operation_success);
                                        dynamic.setFavorited(1);
                                    } else {
                                        Utils.showToast(R.string.dynamic_operation_success);
                                        dynamic.setFavorited(0);
                                    }
                                    DynamicUtil.updateDynamic(dynamic);
                                    DynamicUtil.updateDynamicType(dynamic, 7L, false);
                                    if (mDynamicType == 7
                                            && dynamic.getFavorited() == 0) {
                                        items.remove(mCurrentPosition);
                                        notifyDataSetChanged();
                                        Intent intent =
                                                new Intent("ccom.elvania.crm.DYNAMIC_DATA_REFRESH");
                                        LocalBroadcastManager.getInstance(context).sendBroadcast(
                                                intent);
                                    } else {
                                        notifyDataSetChanged();
                                    }
                                    Utils.dismissDialog();
                                }

                                @Override
                                public void responseError(int resultCode, String responseString) {
                                    Utils.dismissDialog();
                                }

                                @Override
                                public void serverFailure(RetrofitError error) {
                                    Utils.dismissDialog();
                                }

                            }, true);
        }
    }

    /**
     * Builds the operations popup for the post at mCurrentPosition, which must be a valid index.
     * Comment is always present, so itemCount starts at 1. Approve is added unless the post is a
     * customer or contact post or the list is leads or work report, and its label follows the
     * approval flag. Width is 90 dp per button and height 40 dp. Example: the user's own post in a
     * general list gives 3 buttons and 270 dp.
     */
    protected void initPopuptWindow() {
        View popupWindow_view =
                context.getLayoutInflater().inflate(R.layout.dynamic_operation, null, false);
        TextView approve = (TextView) popupWindow_view.findViewById(R.id.dynamic_approve);
        View approveLayout = popupWindow_view.findViewById(R.id.dynamic_approve_ll);
        View commentLayout = popupWindow_view.findViewById(R.id.dynamic_comment_ll);
        View deleteLayout = popupWindow_view.findViewById(R.id.dynamic_delete_ll);
        View approveDivider = popupWindow_view.findViewById(R.id.dynamic_approve_divider);
        commentLayout.setOnClickListener(mButtonOnClickListener);
        itemCount = 1;
        Dynamic dynamic = items.get(mCurrentPosition);
        // Read as (author known and not the current user) or work-report list; either hides
        // delete, so delete appears for the user's own posts or posts with no author.
        if (dynamic.getCreateBy() != null && !dynamic.getCreateBy().equals(DataUtils.getUserId())
                || groupTypeId == Common.ItemTypeEnum.Workreport.getValue()) {
            deleteLayout.setVisibility(View.GONE);
        } else {
            itemCount++;
            deleteLayout.setVisibility(View.VISIBLE);
            deleteLayout.setOnClickListener(mButtonOnClickListener);
        }
        if (dynamic.getGroupTypeId() == Common.ItemTypeEnum.Customer.getValue()
                || dynamic.getGroupTypeId() == Common.ItemTypeEnum.Contact.getValue()
                || groupTypeId == Common.ItemTypeEnum.Leads.getValue()
                || groupTypeId == Common.ItemTypeEnum.Workreport.getValue()) {
            approveLayout.setVisibility(View.GONE);
            approveDivider.setVisibility(View.GONE);
        } else {
            itemCount++;
            approveLayout.setOnClickListener(mButtonOnClickListener);
            if (dynamic.getApprovered() == 0) {
                approve.setText("赞");
            } else {
                approve.setText("取消");
            }
        }
        int width = DisplayUtil.dip2px(itemCount * 90);
        int height = DisplayUtil.dip2px(40);
        popupWindow = new PopupWindow(popupWindow_view, width, height, true);
        popupWindow.setAnimationStyle(R.style.Animation_right_in);

        // Touches that no button consumed reach the popup's root and close it.
        popupWindow_view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                if (popupWindow != null) {
                    try {
                        popupWindow.dismiss();
                    } catch (Exception ex) {
                    }
                    popupWindow = null;
                }
                return true;
            }
        });
    }

    /**
     * Cancels pending favourite, approval and post-delete requests and clears their handles; a
     * later call skips handles already cleared.
     */
    public void cancleRequest() {
        if (intrestRequestResult != null) {
            intrestRequestResult.cancle();
            intrestRequestResult = null;
        }
        if (approveRequestResult != null) {
            approveRequestResult.cancle();
            approveRequestResult = null;
        }
        if (deleteRequestResult != null) {
            deleteRequestResult.cancle();
            deleteRequestResult = null;
        }
    }

    /**
     * Deletes the post on the server, cancelling an earlier delete. On success the post leaves the
     * list and local storage. On response code 502 a post still in state 1 is removed locally as
     * well; other errors only close the loading dialog.
     */
    private void deleteDynamic(final Dynamic dynamic) {
        if (deleteRequestResult != null) {
            deleteRequestResult.cancle();
            deleteRequestResult = null;
        }

        Map<String, String> param = new HashMap<String, String>();
        param.put("id", dynamic.getId());
        Utils.showDialog(context);
        deleteRequestResult =
                HttpRequestProxy.getInstance().request(DeleteDynamicResult.class,
                        R.string.action_feed_delGroupFeed, param, new SubRequestCallback<DeleteDynamicResult>() {

                            public void success(DeleteDynamicResult t) {
                                Utils.showToast(R.string.dynamic_delete_success);
                                removeItem(dynamic);
                                Utils.dismissDialog();
                            }

                            public void responseError(int resultCode, String responseString) {
                                if (resultCode == 502) {
                                    if (dynamic.getIsSendFailed() == 1) {
                                        removeItem(dynamic);
                                    }
                                }
                                Utils.dismissDialog();
                            }

                            public void serverFailure(RetrofitError error) {
                                Utils.dismissDialog();
                            }

                        }, true);

    }

    /**
     * Deletes a comment on the server using the comment's post id and its own id. On success it is
     * removed from local storage and from the given list, which is the post's own comment list, so
     * the next redraw drops its row.
     */
    public void deleteComment(final List<Comment> comments, final Comment comment) {
        if (deleteCommentRequestResult != null) {
            deleteCommentRequestResult.cancle();
            deleteCommentRequestResult = null;
        }

        Utils.showDialog(context);
        Map<String, String> param = new HashMap<String, String>();
        param.put("id", comment.getDynamicId());
        param.put("commentId", comment.getId());
        deleteCommentRequestResult =
                HttpRequestProxy.getInstance().request(DeleteCommentResult.class,
                        R.string.action_feed_delGroupComments, param,
                        new SubRequestCallback<DeleteCommentResult>() {

                            public void success(DeleteCommentResult t) {
                                Utils.showToast(R.string.dynamic_comment_delete_success);
                                DynamicUtil.deleteDynamicComment(comment);
                                comments.remove(comment);
                                notifyDataSetChanged();
                                Utils.dismissDialog();
                            }

                            public void responseError(int resultCode, String responseString) {
                                Utils.dismissDialog();
                            }

                            public void serverFailure(RetrofitError error) {
                                Utils.dismissDialog();
                            }

                        }, true);

    }

    /**
     * 获取用户名
     */
    private String getUserName(Long userId) {
        // Scans mUsers for an employee whose id equals userId and returns the real name, or the
        // user name when the real name is empty. Returns null when userId is null, the set is
        // empty or no employee matches, so callers fall back to DataUtils.getEmployeeName. A
        // NullPointerException during the scan is caught and the name stays null.
        String userName = null;
        if (userId != null) {
            if (mUsers != null && mUsers.size() > 0) {
                try {
                    for (Employee employee : mUsers) {
                        if (employee.getId() != null && employee.getId().longValue() == userId) {
                            userName =
                                    StringUtils.hasLength(employee.getRealName()) ? employee
                                            .getRealName()
                                            : employee.getUserName();
                            break;
                        }
                    }
                } catch (NullPointerException npe) {
                    Utils.getStackTrace(npe);
                }
            }
        }
        return userName;
    }

    /**
     * Carries out the open or save choice for one attachment.
     */
    class MyDialogItemClickListener2 implements AdapterView.OnItemClickListener {
        private MailAttachment attachment;

        public MyDialogItemClickListener2(MailAttachment attachment) {
            this.attachment = attachment;
        }

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
            if (mDialog != null) {
                mDialog.dismiss();
                int stringId = mDialogItems.get(position);
                switch (stringId) {
                    // Open: a file already saved under the name derived from the file name and
                    // source id is opened directly; otherwise the download screen is started for
                    // it, with results sent to the fragment when there is one.
                    case R.string.mail_attachment_type_open:
                        String fileName = FileUtils.getSaveFileName(
                                attachment.getFileName(), attachment.getSourceId());
                        File file = FileUtils.getFileInAppDir(fileName);
                        if (file != null) {
                            FileUtils.openFile(file, context);
                        } else {
                            Intent it = new Intent(context, MailAttachDownloadActivity.class);
                            it.putExtra("attachment", attachment);
                            it.putExtra("operation", "open");
                            it.putExtra("action", 10004);
                            it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            if (fragment != null) {
                                fragment.startActivityForResult(it, 0);
                            } else {
                                context.startActivityForResult(it, 0);
                            }
                        }

                        break;
                    // Save: with mounted external storage the file explorer is started with the
                    // attachment and a save operation; otherwise a toast reports the storage as
                    // unusable.
                    case R.string.mail_attachment_type_save:
                        String sdcardState = Environment.getExternalStorageState();
                        if (sdcardState.equals(Environment.MEDIA_MOUNTED)) {
                            Intent fileExploreIntent =
                                    new Intent(context, FileExplorerActivity.class);
                            fileExploreIntent.putExtra("attachment", attachment);
                            fileExploreIntent.putExtra("operation", "save");
                            fileExploreIntent.putExtra("action", 10004);
                            context.startActivity(fileExploreIntent);
                        } else {
                            Utils.showToast(R.string.setting_sdcard_unusable);
                        }
                        break;

                    default:
                        break;
                }
            }
        }

    }

    /**
     * Inserts a post at the top and redraws, ignoring null; the position of every existing row
     * shifts by one.
     */
    public void addFirstData(Dynamic dynamic) {
        if (dynamic != null) {
            if (items == null) {
                items = new ArrayList<Dynamic>();
            }
            items.add(0, dynamic);
            notifyDataSetChanged();
        }
    }

}
