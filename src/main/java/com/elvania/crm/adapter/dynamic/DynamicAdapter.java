/*
 * Renders a list of feed posts, each built into a row whose views are looked up once and cached in
 * a holder tag. getView picks between two layouts. A post with a stream is shown as one generated
 * activity line. Any other post shows its text, likes, an action bar and a menu button. Every row
 * can also show comments, a reposted original, a location and image or file attachments. Click
 * listeners read the row position from the tapped view's tag into mCurrentPosition before each
 * action method reads it. Like, favorite, delete and comment-delete requests update the in-memory
 * post and the local store when they succeed, then call notifyDataSetChanged.
 */
package com.elvania.crm.adapter.dynamic;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.elvania.crm.activity.AMapActivity;
import com.elvania.crm.activity.Trail.TrailHomePageActivity;
import com.elvania.crm.activity.contract.ContractHomePageActivity;
import com.elvania.crm.activity.customer.ContactMainActivity2;
import com.elvania.crm.activity.customer.CustomerHomePageActivity2;
import com.elvania.crm.activity.dynamic.DynamicCreateActivity;
import com.elvania.crm.activity.dynamic.DynamicDetailActivity;
import com.elvania.crm.activity.dynamic.UserDynamicActivity;
import com.elvania.crm.activity.mail.FileExplorerActivity;
import com.elvania.crm.activity.mail.MailAttachDownloadActivity;
import com.elvania.crm.activity.opportunity.OppoHomePageActivity;
import com.elvania.crm.activity.task.TaskCreateActivity;
import com.elvania.crm.activity.task.TaskDetailActivity;
import com.elvania.crm.activity.workreport.WorkReportDetailActivity;
import com.elvania.crm.adapter.DialogItemIntAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.constant.RequestCode;
import com.elvania.crm.data.constant.Common.ItemTypeEnum;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.call.CallRecordActionValue;
import com.elvania.crm.data.model.dynamic.Comment;
import com.elvania.crm.data.model.dynamic.ContentFile;
import com.elvania.crm.data.model.dynamic.DeleteCommentResult;
import com.elvania.crm.data.model.dynamic.DeleteDynamicResult;
import com.elvania.crm.data.model.dynamic.DeleteSetting;
import com.elvania.crm.data.model.dynamic.Dynamic;
import com.elvania.crm.data.model.dynamic.DynamicApprove;
import com.elvania.crm.data.model.dynamic.DynamicContent;
import com.elvania.crm.data.model.dynamic.Stream;
import com.elvania.crm.data.model.mail.MailAttachment;
import com.elvania.crm.data.result.saas.Approve;
import com.elvania.crm.fragment.DynamicFragment;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.service.SendDynamicService;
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
import java.util.ConcurrentModificationException;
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

import rx.Subscriber;

@SuppressWarnings("deprecation")
public class DynamicAdapter extends BaseAdapter {

    private final Logger           logger                    = LoggerFactory.getLogger(getClass());

    /**
     * The adapter keeps its own list. The constructor and setItems copy the caller's elements into
     * it, so later changes to the caller's list do not show here. getItems returns this internal
     * list itself, so callers that change it must call notifyDataSetChanged afterwards.
     */
    private List<Dynamic>          items                     = new ArrayList<Dynamic>();

    /**
     * The fragment's activity, taken once in the constructor. It is used for inflating rows,
     * starting activities, building dialogs and reading resources.
     */
    private FragmentActivity       context;

    private DynamicFragment        fragment;
    /**
     * Employees searched by getUserName to turn a user id into a display name. When an id is not
     * found here, every caller falls back to DataUtils.getEmployeeName.
     */
    private Set<Employee>          mUsers                    = new HashSet<Employee>();
    /**
     * Used only when a long post is collapsed again, to scroll the list back to that post's
     * position.
     */
    private PullToRefreshListView  pullToRefreshListView;

    // 表情的尺寸
    private int                    emotionSize               = Float
            .valueOf(
                    MainApplication.getInstance().getResources()
                            .getDimension(R.dimen.emotion_size_small))
            .intValue();
    /**
     * Index of the row that the latest click or menu belongs to. It is set from a view's position
     * tag before delete, favorite, repost, approve, comment and map actions run, and those actions
     * read it instead of taking a parameter.
     */
    private int                    mCurrentPosition;

    int                            index                     = 0;

    /**
     * String resource ids shown as the options of the current ListDialog. Each opener clears and
     * refills this list before showing a dialog. The item click handlers map the clicked position
     * back to an id through this same list, so it must match what the open dialog displays.
     */
    List<Integer>                  mDialogItems              = new ArrayList<Integer>();

    /**
     * At most one action popup exists at a time. Each code path that opens or closes it dismisses
     * any existing one inside a try block and then sets the field to null.
     */
    private PopupWindow            popupWindow;

    private View                   deleteLayoutPW;
    // popupWindow中的item数量
    private int                    itemCount                 = 1;
    /**
     * True between showAsDropDown and the popup's dismiss callback. DialogOperationSubscriber
     * reads it to decide whether to rebuild an open popup after the delete setting changes.
     */
    private boolean                isPopupWindowShowing;

    /**
     * Pending request handles. Starting a new like, favorite or delete request cancels the
     * previous handle of the same kind first, so only the latest request per kind stays live.
     */
    private RequestResult<String>  intrestRequestResult;
    private RequestResult<Approve> approveRequestResult;

    /**
     * User whose feed this list shows. toUserDynamicActivity does not open a user page for this
     * id, so tapping that user's own name does nothing.
     */
    private Long                   currentDynamicUserId;

    private RequestResult<DeleteDynamicResult>  deleteRequestResult;
    private RequestResult<DeleteCommentResult>  deleteCommentRequestResult;

    /**
     * Single listener instances shared by all rows. Each one finds its row through the Integer
     * position stored in the tag of the clicked view.
     */
    private OperationClickListener    mOperationClickListener    = new OperationClickListener();
    private ButtonOnClickListener     mButtonOnClickListener     = new ButtonOnClickListener();

    /**
     * Created on the thread that builds the adapter. setContentContent posts delayed line-count
     * checks through it.
     */
    Handler mHandler = new Handler();

    /**
     * The list type and group type are fixed for the adapter's lifetime. They steer which source
     * labels, spans, menu entries and editor options appear, and they are passed on when a failed
     * post is resent.
     */
    public DynamicAdapter(DynamicFragment fragment, List<Dynamic> items,
            Long currentDynamicUserId, int mDynamicType, int groupTypeId) {
        this.context = fragment.getActivity();
        this.fragment = fragment;
        this.currentDynamicUserId = currentDynamicUserId;
        this.mDynamicType = mDynamicType;
        this.groupTypeId = groupTypeId;
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
    }

    /**
     * Stores the set itself, not a copy. getUserName catches ConcurrentModificationException in
     * case the set changes while it is being searched.
     */
    public void setmUsers(Set<Employee> mUsers) {
        this.mUsers = mUsers;
    }

    public void setPullToRefreshListView(PullToRefreshListView pullToRefreshListView) {
        this.pullToRefreshListView = pullToRefreshListView;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Dynamic getItem(int position) {

        return null;
    }

    /**
     * Row ids are just positions, so an id changes whenever posts are inserted or removed above
     * that row.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Replaces the contents without calling notifyDataSetChanged, so the caller must notify
     * afterwards. Any open popup is dismissed because it was built for a position in the old list.
     */
    public void setItems(List<Dynamic> items) {
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        if (popupWindow != null) {
            try {
                // Any exception thrown by dismiss is ignored, and the reference is dropped either
                // way, so the next popup always starts from null.
                popupWindow.dismiss();
            } catch (Exception ex) {
            }
            popupWindow = null;
        }
    }

    public List<Dynamic> getItems() {
        return items;
    }

    /**
     * Removes the first element equal to the given post, refreshes the list, and then deletes the
     * same post from local storage through DynamicUtil. A null argument does nothing.
     */
    public void removeItem(Dynamic dynamic) {
        if (dynamic != null) {
            items.remove(dynamic);
            notifyDataSetChanged();

            // 同时从数据库删除
            DynamicUtil.deleteDynamic(dynamic);
        }
    }

    /**
     * Binds one post to a row. The header (avatar, name, date, source) is bound first. Next the
     * body is bound by one of two routes: the stream route, or a route chosen by the post's group
     * type (work report, CRM record, or plain post). Location, attachments, title span, comments
     * and repost are bound last. Every optional part is explicitly shown or hidden on each call,
     * because recycled rows keep the visibility left by the post they showed before.
     */
    @Override
    public View getView(int position, View contentView, ViewGroup parent) {
        ViewHolder holder;
        // The first time a row is created, its views are found once and stored in a ViewHolder
        // kept in the root view's tag. Recycled rows read the holder back, which avoids repeated
        // findViewById calls on scroll.
        if (contentView == null) {
            holder = new ViewHolder();
            contentView = View.inflate(context, R.layout.dynamic_item, null);
            holder.root = contentView.findViewById(R.id.dynamic_root);
            holder.dynamicLine = contentView.findViewById(R.id.dynamic_line);
            holder.contentArea = (LinearLayout) contentView.findViewById(R.id.ll_content_area);
            holder.user = contentView.findViewById(R.id.dynamic_user);
            holder.sendFailedLayout = (TextView)contentView.findViewById(R.id.dynamic_failed_ll);
            holder.contentIcon = (ImageView) contentView.findViewById(R.id.dynamic_icon);
            holder.contentUserFirstName = (TextView)contentView.findViewById(R.id.tv_user_fist_name);
            holder.title = (TextView)contentView.findViewById(R.id.dynamic_title);
            holder.dept = (TextView) contentView.findViewById(R.id.dynamic_dept);
            holder.contentDate = (TextView) contentView.findViewById(R.id.dynamic_date);
            holder.llDynamicOperation = contentView.findViewById(R.id.dynamic_ll_operation);
            holder.llDynamicRepost = (LinearLayout)contentView.findViewById(R.id.dynamic_repost_linearLayout);
            holder.repost = (TextView)contentView.findViewById(R.id.dynamic_repost);
            holder.llDynamicInterest = (LinearLayout)contentView.findViewById(R.id.dynamic_interest_ll);
            holder.interest = (TextView)contentView.findViewById(R.id.dynamic_interest);
            holder.interestIcon = (ImageView)contentView.findViewById(R.id.dynamic_interest_icon);
            holder.llDynamicTask = (LinearLayout)contentView.findViewById(R.id.dynamic_gtasks_ll);
            holder.gtasks = (TextView)contentView.findViewById(R.id.dynamic_gtasks);
            holder.contentParent = (LinearLayout) contentView.findViewById(R.id.textView_parent);
            holder.contentContent = (TextViewFixTouchConsume) contentView.findViewById(R.id.dynamic_content);
            holder.voiceCall = (RecordPlayerView) contentView.findViewById(R.id.dynamic_call_voice);
            holder.contentStreamContent = (TextView)contentView.findViewById(R.id.dynamic_content_stream);
            holder.contentShowAll = (TextView) contentView.findViewById(R.id.dynamic_content_showall);
            holder.imageLayout = (NoScrollGridView) contentView.findViewById(R.id.dynamic_image);
            holder.attachLayout = (LinearLayout) contentView.findViewById(R.id.dynamic_attach_ll);
            holder.operation = contentView.findViewById(R.id.dynamic_operation);
            holder.operation1 = contentView.findViewById(R.id.dynamic_operation1);
            holder.praise = (TextView) contentView.findViewById(R.id.dynamic_praise);
            holder.praiseDivider = (TextView) contentView.findViewById(R.id.dynamic_praise_divider);
            holder.peaiseLayout = contentView.findViewById(R.id.dynamic_praise_ll);
            holder.commentLayout = (LinearLayout)contentView.findViewById(R.id.comment_ll);
            holder.praiseCommentLayout = contentView.findViewById(R.id.dynamic_praise_comment_ll);
            holder.location = (TextView)contentView.findViewById(R.id.dynamic_position);
            holder.repostLayout = (LinearLayout)contentView.findViewById(R.id.dynamic_repost_ll);
            holder.dynamicRecord = (TextView)contentView.findViewById(R.id.dynamic_record);
            holder.dynamicFrom = (TextView)contentView.findViewById(R.id.dynamic_from);

            contentView.setTag(holder);
        } else {
            holder = (ViewHolder) contentView.getTag();
        }

        final Dynamic dynamic = items.get(position);

        // Send state 1 shows the retry bar, tagged with the position so ButtonOnClickListener can
        // resend this post. Every other state hides the bar.
        if(dynamic.getIsSendFailed() == 1){
            holder.sendFailedLayout.setVisibility(View.VISIBLE);
            holder.sendFailedLayout.setTag(position);
            holder.sendFailedLayout.setOnClickListener(mButtonOnClickListener);
        }else{
            holder.sendFailedLayout.setVisibility(View.GONE);
        }

        Stream stream = dynamic.getStream();

        // The avatar fallback letter is the first character of the resolved name, upper-cased with
        // the default locale. For example, "alice" gives "A". When no name is found from either
        // source, the fallback is "?".
        String name = getUserName(dynamic.getCreateBy());
        if (TextUtils.isEmpty(name)) {
            name = DataUtils.getEmployeeName(dynamic.getCreateBy());
        }
        if(StringUtils.hasLength(name)){
            name = name.substring(0,1).toUpperCase(Locale.getDefault()) ;
        }else{
            name = "?";
        }
        UserIconUtil.getUserIcon(dynamic.getCreateBy(),name ,holder.contentIcon, holder.contentUserFirstName);
        holder.user.setTag(position);
        holder.user.setOnClickListener(mButtonOnClickListener);
        String dateStr = DateUtils.getDateStr3(DateUtils.stringToDate(dynamic.getCreateDate()));
        holder.contentDate.setText(dateStr);

        // Hidden by default for every row. Only the call-history route in setStreamContent can
        // show the player again.
        holder.voiceCall.setVisibility(View.GONE);

        //设置动态来源
        setDynamicFromText(holder, dynamic, stream);
        // A stream post is a generated activity line. The action bar, likes and comment header are
        // hidden, and the text comes from setStreamContent instead of setContentContent.
        if (stream != null) {
            holder.llDynamicOperation.setVisibility(View.GONE);
            setDeptSourceText(holder.dept, dynamic,stream);

            holder.peaiseLayout.setVisibility(View.GONE);
            holder.praiseCommentLayout.setVisibility(View.GONE);

            holder.operation1.setVisibility(View.GONE);

            holder.dynamicRecord.setVisibility(View.GONE);
            setStreamContent(holder, dynamic, stream, position);
        } else {
            switch (ItemTypeEnum.getItemType(dynamic.getGroupTypeId())) {
                // Work reports get no action bar, source label or likes. Only the secondary menu
                // button is shown, tagged with the position so OperationClickListener can open the
                // popup for this row.
                case Workreport:
                    holder.llDynamicOperation.setVisibility(View.GONE);
                    holder.dept.setVisibility(View.GONE);
                    holder.peaiseLayout.setVisibility(View.GONE);
                    holder.praiseCommentLayout.setVisibility(View.GONE);
                    holder.operation1.setVisibility(View.VISIBLE);
                    holder.operation1.setTag(position);
                    holder.operation1.setOnClickListener(mOperationClickListener);
                    holder.dynamicRecord.setVisibility(View.GONE);
                    break;
                // CRM record posts show the item type text and an action bar without repost or
                // create-task. Their likes are never shown, even when the post has approvers.
                case Customer:
                case Contact:
                case Leads:
                case Opportunity:
                case Contract:
                case market_act:
                    setDeptSourceText(holder.dept, dynamic, stream);
                    setRecordText(holder, dynamic);
                    holder.peaiseLayout.setVisibility(View.GONE);
                    holder.praiseCommentLayout.setVisibility(View.GONE);

                    holder.operation1.setVisibility(View.GONE);
                    setOperation(holder, dynamic, position, dynamic.getGroupTypeId());
                    break;
                // Plain posts show the department name and, when someone has liked them, a line of
                // clickable approver names. The praise and comment area starts hidden and is shown
                // again below or by the comment block.
                default:
                    setOperation(holder, dynamic, position, dynamic.getGroupTypeId());

                    holder.dept.setVisibility(View.VISIBLE);
                    holder.dept.setText(dynamic.getDepName());
                    holder.praiseCommentLayout.setVisibility(View.GONE);
                    holder.praiseDivider.setVisibility(View.GONE);

                    holder.operation1.setVisibility(View.GONE);
                    holder.dynamicRecord.setVisibility(View.GONE);

                    Drawable praiseDraw;
                    int approved = dynamic.getApprovered();
                    if (approved == 1) {
                        praiseDraw = context.getResources().getDrawable(R.mipmap.praise_pressed);
                    } else {
                        praiseDraw = context.getResources().getDrawable(R.mipmap.praise_normal);
                    }
                    praiseDraw.setBounds(0, 0, praiseDraw.getMinimumWidth(),
                            praiseDraw.getMinimumHeight());

                    int approveCount = dynamic.getApproveCount();
                    List<Employee> approves = dynamic.getApprovers();
                    // The like line needs both a positive count and a non-empty approvers list. A
                    // count above zero with no approver list still hides it.
                    if (approveCount > 0 && approves != null && approves.size() > 0) {
                        holder.peaiseLayout.setVisibility(View.VISIBLE);
                        holder.praiseCommentLayout.setVisibility(View.VISIBLE);
                        // The five leading spaces shift every name span. Offsets come from the
                        // builder length before each append, so the first name always starts at
                        // offset 5.
                        StringBuilder strBuilder = new StringBuilder("     ");
                        ArrayList<UserSpannable> spannableList = new ArrayList<UserSpannable>();
                        for (Employee e : approves) {
                            Long userId = e.getUserId();
                            String userName = getUserName(userId);
                            if (TextUtils.isEmpty(userName)) {
                                userName = DataUtils.getEmployeeName(userId);
                            }
                            // For example, approvers "Ann" and "Bo" build "     Ann、Bo、". This
                            // gives spans [5,8) and [9,11), and each span covers only the name,
                            // not the separator.
                            int start = strBuilder.length();
                            spannableList.add(new UserSpannable(String.valueOf(userId), start,
                                    start + userName.length()));
                            strBuilder.append(userName).append("、");
                        }
                        String approverStr = strBuilder.toString();
                        // Drops the last character, which is the separator after the final name,
                        // so the example becomes "     Ann、Bo".
                        approverStr = approverStr.substring(0, approverStr.length() - 1);
                        SpannableString spanString = new SpannableString(approverStr);
                        for (UserSpannable s : spannableList) {
                            if (StringUtils.hasLength(s.getUserId())) {
                                setUserNameClick(spanString, s.getStart(), s.getEnd(),
                                        Long.valueOf(s.getUserId()));
                            }
                        }
                        holder.praise.setText(spanString);
                        holder.praise.setMovementMethod(new SpanUtil.LinkTouchMovementMethod());
                        // The divider between likes and comments appears only when the post also
                        // has comments. The default branch hid it earlier, so a recycled row does
                        // not keep an old divider.
                        List<Comment> comments = dynamic.getCommentList();
                        if (comments != null && comments.size() > 0) {
                            holder.praiseDivider.setVisibility(View.VISIBLE);
                        }
                    } else {
                        holder.peaiseLayout.setVisibility(View.GONE);
                    }
                    break;
            }
            // Reached only for non-stream posts of any group type, so every such row fills the
            // normal content view.
            setContentContent(holder, dynamic, position);
        }

        //有经纬度则显示相关信息
        if (dynamic.getLocation() != null) {
            // Shows "name • address". The view is tagged with the position so a click opens the
            // map for this post through toBDMapActivity.
            holder.location.setVisibility(View.VISIBLE);
            holder.location.setText(dynamic.getLocation().getName() + " • "
                    + dynamic.getLocation().getLocationAddress());
            holder.location.setTag(position);
            holder.location.setOnClickListener(mButtonOnClickListener);
        } else {
            holder.location.setVisibility(View.GONE);
        }

        //显示图片附件
        DynamicContent dynamicContent = dynamic.getContent();
        // The row's own attachments are shown with the comment flag false. The post's send state
        // is passed so the image adapter can treat images of unsent posts differently.
        if (dynamicContent != null) {
            showImageAndFile(dynamicContent.getFileList(),dynamic.getIsSendFailed(), holder, false);
        } else {
            holder.imageLayout.setVisibility(View.GONE);
            holder.attachLayout.setVisibility(View.GONE);
        }

        // The title is the poster's name as a single clickable span from 0 to the name length, and
        // it opens that user's page. The highlight color is applied while the span is pressed.
        String createBy = getUserName(dynamic.getCreateBy());
        if (TextUtils.isEmpty(createBy)) {
            createBy = DataUtils.getEmployeeName(dynamic.getCreateBy());
        }

        holder.title.setMovementMethod(new SpanUtil.LinkTouchMovementMethod());
        holder.title.setHighlightColor(context.getResources().getColor(R.color.red));

        SpannableString pieceSpannableStr = new SpannableString(createBy);

        setUserNameClick(pieceSpannableStr, 0, createBy.length(),dynamic.getCreateBy());
        holder.title.setText(pieceSpannableStr);

        //显示评论列表
        List<Comment> comments = dynamic.getCommentList();
        // The comment views are built only when there is at least one comment. The praise and
        // comment container is forced visible here even if the like branch hid it.
        if (comments != null && comments.size() > 0) {
            holder.commentLayout.setVisibility(View.VISIBLE);
            holder.praiseCommentLayout.setVisibility(View.VISIBLE);
            setComment(holder.commentLayout, position);
        } else {
            holder.commentLayout.setVisibility(View.GONE);
        }

        //显示转发的动态
        Dynamic repostDynamic = dynamic.getRelDy();
        // A repost shows the original post inside this row. The whole block is tagged with the
        // position so OperationClickListener can open the original's detail page.
        if (repostDynamic != null) {
            holder.repostLayout.setVisibility(View.VISIBLE);

            setRepost(holder.repostLayout, repostDynamic);
            holder.repostLayout.setTag(position);
            holder.repostLayout.setOnClickListener(mOperationClickListener);
        } else {
            holder.repostLayout.setVisibility(View.GONE);
        }

        return contentView;
    }

    /**
     * Configures the action bar for plain and CRM posts. Favorite is hidden for the
     * approvalWorkreport item type. Its label and icon follow the favorited flag. Repost and
     * create-task appear only for non-CRM group types.
     */
    private void setOperation(ViewHolder holder, Dynamic dynamic, int position, int itemGroupTypeId) {
        holder.llDynamicOperation.setVisibility(View.VISIBLE);

        //审批工作报告不可收藏
        if("approvalWorkreport".equalsIgnoreCase(dynamic.getItemTypeValue())){
            holder.llDynamicInterest.setVisibility(View.GONE);
        }else{
            holder.llDynamicInterest.setVisibility(View.VISIBLE);
        }

        // 收藏状态
        int favorited = dynamic.getFavorited();
        // Favorited 0 shows the add label and the empty icon. Any other value shows the remove
        // label and the filled icon. interestDynamic later sends the same flag so the server
        // toggles it.
        if (favorited == 0) {
            holder.interest.setText("收藏");
            holder.interestIcon.setBackgroundResource(R.mipmap.dynamic_interest);
        } else {
            holder.interest.setText("取消收藏");
            holder.interestIcon.setBackgroundResource(R.mipmap.dynamic_interested);
        }
        holder.llDynamicInterest.setTag(position);
        holder.llDynamicInterest.setOnClickListener(mButtonOnClickListener);

        switch (ItemTypeEnum.getItemType(itemGroupTypeId)) {
            case Customer:
            case Contact:
            case Leads:
            case Opportunity:
            case Contract:
            case market_act: {
                holder.llDynamicRepost.setVisibility(View.GONE);
                //创建任务不可见
                holder.llDynamicTask.setVisibility(View.GONE);
                // With repost hidden, the favorite icon's left margin is reset to 0. Recycled rows
                // may carry the 23dp margin set by the default branch, so this reset is needed.
                LinearLayout.LayoutParams interestLayoutParams1 = (LinearLayout.LayoutParams) holder.interestIcon
                        .getLayoutParams();
                interestLayoutParams1.leftMargin = 0;
                holder.interestIcon.setLayoutParams(interestLayoutParams1);
            }
                break;
            default:
                holder.llDynamicRepost.setVisibility(View.VISIBLE);
                holder.llDynamicRepost.setTag(position);
                holder.llDynamicRepost.setOnClickListener(mButtonOnClickListener);
                LinearLayout.LayoutParams interestLayoutParams = (LinearLayout.LayoutParams) holder.interestIcon
                        .getLayoutParams();
                // With repost visible, the favorite icon gets a 23dp left margin. Both branches
                // always write the margin, so recycling never leaves a stale value.
                interestLayoutParams.leftMargin = DisplayUtil.dip2px(23);
                holder.interestIcon.setLayoutParams(interestLayoutParams);

                //创建任务可见
                holder.llDynamicTask.setVisibility(View.VISIBLE);
                holder.llDynamicTask.setOnClickListener(mButtonOnClickListener);
                holder.llDynamicTask.setTag(position);
                break;
        }

        holder.operation.setTag(position);
        holder.operation.setOnClickListener(mOperationClickListener);
    }

    /**
     * Reuses the attachment container's children instead of clearing it. The loop runs to the
     * larger of the file count and the child count. Existing children are rebound or hidden, and
     * missing ones are inflated and inserted at their index.
     */
    private void setFileLayout(ViewGroup attachLayout, List<ContentFile> fileList, boolean isHideFistDivider, boolean isSetClickListener) {
        // For example, with 2 files and 3 existing children, i=0 and i=1 rebind their children and
        // i=2 hides the extra one. With 3 files and 1 child, i=1 and i=2 inflate new views.
        for (int i = 0; i < fileList.size() || i < attachLayout.getChildCount(); i++) {

            ViewHolder3 holder = new ViewHolder3();

            View contentView = attachLayout.getChildAt(i);

            if (contentView != null) {
                if (i > fileList.size() - 1) {
                    contentView.setVisibility(View.GONE);
                    continue;
                } else {
                    contentView.setVisibility(View.VISIBLE);
                    // Reuses the holder stored under the attachment-layout key, so the parent's
                    // own tags and this holder do not collide.
                    holder = (ViewHolder3) contentView.getTag(R.id.dynamic_attach_layout);
                }
            } else {
                contentView = View.inflate(context, R.layout.dynamic_attach_file_item, null);
                holder.attachName = (TextView) contentView.findViewById(R.id.dynamic_attach_name);
                holder.attachDescript = (TextView) contentView
                        .findViewById(R.id.dynamic_attach_descript);
                holder.attachFile = (ImageView) contentView.findViewById(R.id.dynamic_attach_file);
                // 添加View,并设置Tag
                attachLayout.addView(contentView, i);
                contentView.setTag(R.id.dynamic_attach_layout,holder);
            }

            if(i > fileList.size() - 1) return;

            final ContentFile file = fileList.get(i);

            // The icon is chosen from the file name, and the size text is formatted with 2 decimal
            // places.
            int resId = FileUtils.getIconResId(file.getFileName());

            holder.attachName.setText(file.getFileName());
            String value = NumberUtils.displayFileSize(file.getFileLength(), 2);
            holder.attachDescript.setText(value);
            holder.attachFile.setImageResource(resId);
            // When click handling is on, a tap opens an Open/Save menu. The listener captures this
            // file, so a rebound child always acts on the file it currently shows.
            if(isSetClickListener) {
	            contentView.setOnClickListener(new OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                    //附件操作菜单
	                    mDialogItems.clear();
	                    mDialogItems.add(R.string.mail_attachment_type_open);
	                    mDialogItems.add(R.string.mail_attachment_type_save);
	                    //构造附件
	                    MailAttachment attachment = new MailAttachment();
	                    attachment.setFileName(file.getFileName());
	                    attachment.setFileSize(file.getFileLength());
	                    // The source id prefers the full image URL, then the small image URL, then
	                    // the file URL. FileUtils.getSaveFileName later combines it with the name
	                    // to find a local copy.
	                    if (file.getImageUrl() != null) {
	                        attachment.setSourceId(file.getImageUrl());
	                    } else if(file.getSmallImgUrl() != null){
	                        attachment.setSourceId(file.getSmallImgUrl());
	                    }else{
	                        attachment.setSourceId(file.getFileUrl());
	                    }
	
	                    attachment.setDisplaySize(NumberUtils.displayFileSize(file.getFileLength(), 2));
	                    attachment.setAttachId(Long.valueOf(0));
	
	                    showCustomDialog(attachment);
	                }
	            });
            }
        }
    }

    /**
     * Binds the reposted original into the embedded block. The holder is cached as a tag under the
     * repost-layout key and fills only the date, content, image and attachment fields of
     * ViewHolder.
     */
    private void setRepost(LinearLayout repostLayout, Dynamic dynamic) {

        ViewHolder holder;
        View contentView = repostLayout;

        if (contentView.getTag(R.id.dynamic_repost_ll) == null) {
            holder = new ViewHolder();
            holder.contentDate = (TextView)contentView.findViewById(R.id.repost_dynamic_date);
            holder.contentContent = (TextViewFixTouchConsume) contentView.findViewById(R.id.repost_dynamic_content);

            holder.imageLayout = (NoScrollGridView) contentView.findViewById(R.id.dynamic_image);
            holder.attachLayout = (LinearLayout) contentView.findViewById(R.id.repost_dynamic_attach_ll);

            contentView.setTag(R.id.dynamic_repost_ll, holder);
        } else {
            holder = (ViewHolder) contentView.getTag(R.id.dynamic_repost_ll);
        }

        String name = getUserName(dynamic.getCreateBy());
        if (TextUtils.isEmpty(name)) {
            name = DataUtils.getEmployeeName(dynamic.getCreateBy());
        }
        Date date = DateUtils.stringToDate(dynamic.getCreateDate());
        String dateStr = DateUtils.getDateStr3(date);
        holder.contentDate.setText(dateStr);
        DynamicContent dynamicContent = dynamic.getContent();
        if (dynamicContent != null) {

            showImageAndFile(dynamicContent.getFileList(),dynamic.getIsSendFailed(), holder,true);

            holder.contentContent.setVisibility(View.VISIBLE);
            // Shows "name: content". The name span covers name.length()+1 characters so that the
            // colon is highlighted too. For example, "Ann: hi" highlights [0,4), which is "Ann:".
            String contentString = name+": " + dynamic.getContent().getContent();

            SpannableString spannableString = EmojiUtils.getExpressionString(contentString, emotionSize);
            SpanUtil.hilightUserName(context, spannableString, name, 0, name.length() + 1, 0xffe9e9e9, 0xffe0e0e0);
            SpanUtil.hilightTopic(spannableString);
            // @用户的颜色
            SpanUtil.hilightAt(context, spannableString, 0xffeeeeee, 0xffe0e0e0);
            holder.contentContent.setText(spannableString);

            // Link detection runs after the spans are set, so the text ends up with both the user
            // and topic spans and the detected links.
            TextViewLinkUtils.autoLink(holder.contentContent, 1);

        } else {
            holder.contentContent.setVisibility(View.GONE);
            holder.imageLayout.setVisibility(View.GONE);
            holder.attachLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Position and comment index of the comment last clicked or long-pressed. The comment dialog
     * handler reads it after the dialog closes.
     */
    Holder mCurrentHolder;

    ListDialog mDialog;

    /**
     * Text waiting to be copied. When it is non-empty, the next click in the comment dialog copies
     * it instead of acting on mCurrentHolder's comment.
     */
    CharSequence mCopyText;

    @SuppressWarnings("deprecation")
    private void delete() {

        Dynamic dynamic = items.get(mCurrentPosition);
        if (dynamic != null) {
            //动态未发送，删除动作
            if(dynamic.getIsSendFailed() == 2){
                // Only send state 2 blocks deletion here. Posts in state 1 go on to the
                // confirmation, and deleteDynamic removes them locally if the server answers 502.
                Toast.makeText(context, "动态尚未发送，无法操作！", Toast.LENGTH_SHORT).show();
            }else{
                // Deletion needs an explicit confirmation. The confirm button closes the dialog
                // before starting the request, so the dialog does not stay open behind the
                // progress dialog.
                final ConfirmDialog confirmDialog = new ConfirmDialog(context);
                confirmDialog.setMessageText(context.getString(R.string.dynamic_delete_message));
                confirmDialog.setCenter(true);
                confirmDialog.setmCancelText(context.getResources().getString(R.string.cancel));
                confirmDialog.setShowConfirm(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        confirmDialog.dismiss();
                        deleteDynamic(dynamic);
                    }
                });
                confirmDialog.show();
            }
        }
    }

    /**
     * Binds the comment list of the post at this position into the container. It uses the same
     * reuse-or-inflate loop as setFileLayout, caching each ViewHolder2 under the comment-item key.
     */
    private void setComment(LinearLayout commentLayout, int position) {

        Dynamic dynamic = items.get(position);

        for (int i = 0; i < dynamic.getCommentList().size() || i < commentLayout.getChildCount(); i++) {

            ViewHolder2 holder = new ViewHolder2();

            View contentView = commentLayout.getChildAt(i);

            if (contentView != null) {
                if (i > dynamic.getCommentList().size() - 1) {
                    contentView.setVisibility(View.GONE);
                    continue;
                } else {
                    contentView.setVisibility(View.VISIBLE);
                    holder = (ViewHolder2) contentView.getTag(R.id.dynamic_common_item);
                }
            } else {
                contentView = View.inflate(context, R.layout.dynamic_comment_item, null);
                holder.content = (TextViewFixTouchConsume) contentView.findViewById(R.id.comment_content);
                holder.imageLayout = (NoScrollGridView) contentView.findViewById(R.id.dynamic_image);
                holder.attachLayout = (LinearLayout) contentView.findViewById(R.id.dynamic_attach_ll);

                // Only a newly inflated first comment gets an 8dp top padding. Reused children
                // keep the padding they had when they were created.
                if (i == 0) {
                    contentView.setPadding(0, DisplayUtil.dip2px(8), 0, 0);
                }
                // 添加View,并设置Tag
                commentLayout.addView(contentView, i);
                contentView.setTag(R.id.dynamic_common_item,holder);
            }

            // A fresh Holder goes into each comment view's default tag on every bind. The click
            // and long-press listeners rely on it to find the post position and comment index.
            Holder holder2 = new Holder();
            holder2.position = position;
            holder2.index = i;

            contentView.setTag(holder2);

            if(i > dynamic.getCommentList().size() -1 ) return;

            Comment comment = dynamic.getCommentList().get(i);
            String name = getUserName(comment.getCreateBy());
            if (TextUtils.isEmpty(name)) {
                name = DataUtils.getEmployeeName(comment.getCreateBy());
            }

            // Builds "author: text" or "author回复target: text". For example, "Ann" replying to "Bo"
            // gives lengths lenth1=3, lenth2=5 and lenth3=7, and those offsets become the two
            // clickable name spans.
            StringBuilder strBuild = new StringBuilder(name);
            int lenth1 = name.length();
            int lenth2 = 0;
            int lenth3 = 0;

            Long replyTo = comment.getReplyTo();
            if (replyTo != null) {
                strBuild.append("回复");
                lenth2 = strBuild.length();
                String replyUser = getUserName(replyTo);
                if (TextUtils.isEmpty(replyUser)) {
                    replyUser = DataUtils.getEmployeeName(replyTo);
                }
                strBuild.append(replyUser);
                lenth3 = strBuild.length();
            }
            strBuild.append(": ");

            DynamicContent commentContent = comment.getContent();
            if (commentContent != null) {
                strBuild.append(commentContent.getContent());
                //显示评论图片和文件附件
                showImageAndFile(commentContent.getFileList(),0, holder, true);
            } else {
                holder.imageLayout.setVisibility(View.GONE);
                holder.attachLayout.setVisibility(View.GONE);
            }

            String contentText = strBuild.toString();

            // Emoji codes are replaced by images in this spannable. The author and reply-target
            // spans are then added at the offsets taken from the plain builder.
            SpannableString spannableString = EmojiUtils.getExpressionString(contentText, emotionSize);

            if (replyTo == null)
                setUserNameClick(spannableString, 0, lenth1, comment.getCreateBy());
            else {
                setUserNameClick(spannableString, 0, lenth1, comment.getCreateBy());
                setUserNameClick(spannableString, lenth2, lenth3, replyTo);
            }

            SpanUtil.hilightAt(context, spannableString);

            holder.content.setText(spannableString);

            //处理评论内容，让内部链接可以使用TouchableSpan
            TextViewLinkUtils.autoLink(holder.content, 1);

            // Tapping someone else's comment opens a reply editor, while tapping one's own comment
            // does nothing. A long press opens the copy or delete menu on every comment.
            long creatBy = comment.getCreateBy();
            if (DataUtils.getUserId() != null && creatBy == DataUtils.getUserId().longValue()) {
                contentView.setOnClickListener(null);
            } else {
                contentView.setOnClickListener(mOnClickListener);
            }
            contentView.setOnLongClickListener(new MyOnLongClickListener(contentView));
        }

    }

    /**
     * 显示图片和文件附件
     * @param isComment 是否显示在评论中
     */
    private void showImageAndFile(List<ContentFile> fileList,int isSendFailed, ViewHolder holder ,boolean isComment) {
        // Files with type 0 go to the image grid and all others go to the attachment list. Each
        // part is hidden when it has no files, and both are hidden when the list is null or empty.
        if(fileList != null && fileList.size() > 0){
            //分两种情况：一种是图片、一种是非图片文件
            List<ContentFile> imageFileList = new ArrayList<ContentFile>();
            List<ContentFile>fileFileList = new ArrayList<ContentFile>();

            for(ContentFile file : fileList){
                if (file.getFileType() == 0) {
                    imageFileList.add(file);
                } else {
                    fileFileList.add(file);
                }
            }

            //图片文件列表
            if(imageFileList.size() > 0){
                // Exactly 4 images use 2 columns (a 2x2 grid), and any other count uses 3. The
                // grid width is 95dp per column, so it is 190dp for 2 columns and 285dp for 3.
                int numColumns = imageFileList.size() == 4 ? 2 : 3;
                holder.imageLayout.setNumColumns(numColumns);
                LinearLayout.LayoutParams requestLayoutParams = new LinearLayout.LayoutParams(DisplayUtil.dip2px(numColumns * (60 + 35)), LinearLayout.LayoutParams.WRAP_CONTENT);
                holder.imageLayout.setLayoutParams(requestLayoutParams);
                holder.imageLayout.setVisibility(View.VISIBLE);

                // The grid keeps its adapter across binds. It is refilled with the new images when
                // present and created only the first time.
                DynamicImageAdapter adapter = (DynamicImageAdapter) holder.imageLayout.getAdapter();
                if(adapter != null){
                    adapter.setItems(isSendFailed,imageFileList);
                    adapter.notifyDataSetChanged();
                }else{
                    holder.imageLayout.setAdapter(new DynamicImageAdapter(context,isSendFailed,imageFileList ,isComment));
                }
            }else{
                holder.imageLayout.setVisibility(View.GONE);
            }

            if(fileFileList.size() > 0){
                holder.attachLayout.setVisibility(View.VISIBLE);
                setFileLayout(holder.attachLayout, fileFileList, true,true);
            }else{
                holder.attachLayout.setVisibility(View.GONE);
            }
        }else{
            holder.imageLayout.setVisibility(View.GONE);
            holder.attachLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 设置用户点击事件
     */
    private void setUserNameClick(SpannableString str, int start, int end, Long userId) {
        // The span opens that user's feed page when tapped. Spans always cover [start, end) with
        // exclusive bounds, so typing next to them does not extend them.
        SpanUtil.TouchableSpan ts = new SpanUtil.TouchableSpan(context, null) {
            @Override
            public void onClick(View arg0) {
                toUserDynamicActivity(userId);
            }
        };
        str.setSpan(ts, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * 设置动态来源点击事件
     */
    private void setNameClick(SpannableString str, int start, int end, final Long id, final int groupTypeId,
                              final String itemTypeId, boolean isRestColor) {
        // Empty or negative ranges are logged instead of applied. For example, a local call line
        // with no "(" gives end -1, so no span is set.
        if (start >= 0 && end >= 0 && start <= end) {
            SpanUtil.TouchableSpan ts = new SpanUtil.TouchableSpan(context, null) {
                @Override
                public void onClick(View arg0) {

                    // 任务跳转至任务详情
                    if (mDynamicType == 24 && "2".equals(itemTypeId)) {

                        // When the list type is 24 and the item type id is "2", the click always
                        // opens task detail, whatever the group type. Group types not listed in
                        // the switch below open nothing.
                        toTaskDetail(context, id);
                    } else {
                        switch (ItemTypeEnum.getItemType(groupTypeId)) {
                            case Workreport:
                                toWorkReportDetail(context, id);
                                break;
                            case Customer:
                                toCustomerDetail(context, id);
                                break;
                            case Contact:
                                toContactDetail(context, id);
                                break;
                            case Leads:
                                toLeadDetail(context, id);
                                break;
                            case Opportunity:
                                toOpportunityDetail(context, id);
                                break;
                            case Contract:
                                toContraceDetail(context, id);
                                break;
                            case Scheduled:
                                toTaskDetail(context, id);
                                break;
                        }
                    }
                }
            };

            // When the flag is set, the normal color of the span becomes dark blue. Otherwise the
            // span keeps the default color from SpanUtil.TouchableSpan.
            if (isRestColor) {
                ts.setmNormalTextColor(context.getResources().getColor(R.color.dark_blue));
            }
            str.setSpan(ts, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            logger.error("setNameClick: start -> " + start + "; end -> " + end + "; befor 0");
        }
    }

    /**
     * Public and static so that other screens can open a customer page. The id is passed as a
     * string extra named custId.
     */
    public static void toCustomerDetail(Context context, Long custId) {
        Intent intent = new Intent(context, CustomerHomePageActivity2.class);
        intent.putExtra("custId", String.valueOf(custId));
        context.startActivity(intent);
    }

    /**
     * Unlike the other detail helpers, this one sends the contact id as a Long extra and adds the
     * module extra "Contact".
     */
    private void toContactDetail(Context context, Long contactId) {
        Intent intent = new Intent(context, ContactMainActivity2.class);
        intent.putExtra("contactId", contactId);
        intent.putExtra("module", "Contact");
        context.startActivity(intent);
    }

    private void toWorkReportDetail(Context context, Long reportId) {
        Intent intent = new Intent(context, WorkReportDetailActivity.class);
        intent.putExtra("id", reportId);
        context.startActivity(intent);
    }

    private void toTaskDetail(Context context, Long taskId) {
        Intent intent = new Intent(context, TaskDetailActivity.class);
        intent.putExtra("id", taskId);
        context.startActivity(intent);
    }

    /**
     * Leads open the lead home page with the id as a string custId extra. The extra is left out
     * when the id is null.
     */
    private void toLeadDetail(Context context, Long leadId) {
        Intent intent = new Intent(context, TrailHomePageActivity.class);
        if (leadId != null) {
            intent.putExtra("custId", String.valueOf(leadId));
        }
        context.startActivity(intent);
    }

    private void toOpportunityDetail(Context context, Long oppId) {
        Intent intent = new Intent(context, OppoHomePageActivity.class);
        if (oppId != null) {
            intent.putExtra("id", String.valueOf(oppId));
        }
        context.startActivity(intent);
    }

    private void toContraceDetail(Context context, Long contraceId) {
        Intent intent = new Intent(context, ContractHomePageActivity.class);
        if (contraceId != null) {
            intent.putExtra("id", String.valueOf(contraceId));
        }
        context.startActivity(intent);
    }

    /**
     * 显示菜单弹出框
     */
    private void showCustomDialog(MailAttachment item) {
        // Shows the attachment Open/Save menu for one file. Nothing is shown when mDialogItems is
        // empty.
        if (mDialogItems.size() > 0) {
            mDialog = new ListDialog(context);
            mDialog.setAdapter(new DialogItemIntAdapter(context, mDialogItems));
            mDialog.setOnItemClickListener(new MyDialogItemClickListener2(item));
            mDialog.show();
        }
    }

    /**
     * Maps an action code to its display label, ignoring case. For example, "ADDTASK" maps to the
     * create-task label. callHistory and localHistory share one label. Unknown codes return "",
     * which makes setStreamContent leave out the label prefix.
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
        } else if ("localHistory".equalsIgnoreCase(itemTypeValue)) {
            typeName = "电话跟进";
        } else if ("addContract".equalsIgnoreCase(itemTypeValue)) {
            typeName = "创建合同";
        } else if ("addCompetitor".equalsIgnoreCase(itemTypeValue)) {
            typeName = "创建竞争对手";
        } else if ("addOpportunity".equalsIgnoreCase(itemTypeValue)) {
            typeName = "创建商机";
        } else if ("deleteOpportunity".equalsIgnoreCase(itemTypeValue)) {
            typeName = "删除商机";
        } else if ("addActivity".equalsIgnoreCase(itemTypeValue)) {
            typeName = "创建活动";
        }

        return typeName;
    }

    /**
     * Handles the repost block and both menu buttons. It stores the tapped row's position first,
     * because the detail page and the popup both read mCurrentPosition.
     */
    class OperationClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {

            mCurrentPosition = (Integer) v.getTag();

            switch (v.getId()) {
                case R.id.dynamic_repost_ll:
                    toDynamicDetatilActivity();
                    break;
                case R.id.dynamic_operation1:
                case R.id.dynamic_operation:
                    showAsDropDownPopupWindow(v);
                    break;
            }

        }
    }

    /**
     * Rebuilds the popup every time it is shown, so its items match the current post and delete
     * setting. An old popup is dismissed first.
     */
    private void showAsDropDownPopupWindow(View view) {
        if (popupWindow != null) {
            try {
                popupWindow.dismiss();
            } catch (Exception ex) {
            }
            popupWindow = null;
        }

        getPopupWindow(view);

        // initPopuptWindow creates the popup only when a fragment is present, so the popup may
        // still be null here.
        if (popupWindow != null) {
            // The popup is itemCount*90dp wide. Shifting it left by its width minus 4dp puts its
            // right edge next to the anchor. For example, 3 items give a 270dp popup offset by
            // -266dp, and it is raised 32dp.
            popupWindow.showAsDropDown(view, -DisplayUtil.dip2px(itemCount * 90 - 4),
                    -DisplayUtil.dip2px(32));
            isPopupWindowShowing = true;
        }
    }

    /**
     * Opens the reposted original's detail page, not the row's own post. The result goes to the
     * fragment when there is one, so its onActivityResult sees the DYNAMIC_DETAIL request code.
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

    private void toCreatTaskActivity(String dynamic_id, String dynamic_content) {

        if (dynamic_content != null) {
            final int normal_maxLength = 100;
            int length = dynamic_content.length();

            // Content longer than 100 characters is cut to its first 100 and "......" is appended.
            // For example, a 150-character post sends 106 characters. Null content is passed on
            // unchanged.
            if (length > normal_maxLength) {
                dynamic_content = dynamic_content.substring(0, normal_maxLength).concat(
                        "......");
            }
        }
        Intent intent = new Intent(context, TaskCreateActivity.class);
        intent.putExtra("dynamic_id", dynamic_id);
        intent.putExtra("dynamic_content", dynamic_content);
        context.startActivity(intent);
    }

    /**
     * Toggles the current user's like. The type sent is "0" when the post is not yet liked and "1"
     * when it is. The pre-request state is captured in approved, so the success handler flips from
     * that value even if the post changed meanwhile.
     */
    private void clickApproval(final Dynamic dynamic) {
        final int approved = dynamic.getApprovered();

        if (approveRequestResult != null) {
            approveRequestResult.cancle();
            approveRequestResult = null;
        }

        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("id", dynamic.getId());
        paramsMap.put("type", approved == 0 ? "0" : "1");

        Utils.showDialog(context);

        approveRequestResult = HttpRequestProxy.getInstance().request(Approve.class,
                R.string.action_feed_approve, paramsMap, new SubRequestCallback<Approve>() {
                    @Override
                    public void success(Approve result) {

                        // The approvers are copied into a new list before being changed. The post
                        // gets a different list instance instead of having the one it holds edited
                        // in place.
                        List<Employee> approves = new ArrayList<Employee>();
                        if (dynamic.getApprovers() != null && dynamic.getApprovers().size() > 0) {
                            approves.addAll(dynamic.getApprovers());
                        }
                        Employee employee = new Employee(DataUtils.getUserId());
                        if (approved == 0) {
                            dynamic.setApprovered(1);
                            dynamic.setApproveCount(dynamic.getApproveCount() + 1);
                            // The count is incremented even when the user is already in the list.
                            // Approvers and the local store change only when the user was absent,
                            // and that test uses Employee equality.
                            if (!approves.contains(employee)) {
                                approves.add(employee);
                                dynamic.setApprovers(approves);

                                DynamicApprove value = new DynamicApprove();
                                value.setDynamicId(dynamic.getId());
                                value.setUserId(DataUtils.getUserId());
                                DynamicUtil.updateDynamic(dynamic);
                                DynamicUtil.saveDynaicApprove(value);
                            }
                        } else {
                            dynamic.setApprovered(0);
                            // The count is clamped at zero. For example, a count of 0 stays 0
                            // after unliking instead of becoming -1.
                            int approveCount = (dynamic.getApproveCount() - 1 >= 0) ? (dynamic
                                    .getApproveCount() - 1) : 0;
                            logger.debug("approveCount:" + approveCount);
                            dynamic.setApproveCount(approveCount);
                            if (approves.contains(employee)) {
                                approves.remove(employee);
                                dynamic.setApprovers(approves);

                                DynamicUtil.updateDynamic(dynamic);
                                DynamicUtil.deleteDynaicApprove(DataUtils.getUserId(),
                                        dynamic.getId());
                            }
                        }
                        DynamicAdapter.this.notifyDataSetChanged();

                        Utils.dismissDialog();
                    }

                    // On error or network failure only the progress dialog is closed. The post's
                    // like state and count stay as they were.
                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        Utils.dismissDialog();
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        Utils.dismissDialog();
                    }

                }, true);
    }

    private void toUserDynamicActivity(Long userId) {

        if (userId != null && !userId.equals(currentDynamicUserId)) {
            Intent intent = new Intent(context, UserDynamicActivity.class);
            intent.putExtra("userId", userId);
            context.startActivity(intent);
        }
    }

    /**
     * Opens the map at the post's coordinates with "address.name" as the label, which is the
     * reverse of the row's "name • address" text.
     */
    private void toBDMapActivity() {

        if (mCurrentPosition >= 0 && mCurrentPosition < items.size()) {
            Dynamic dynamic = items.get(mCurrentPosition);

            if (dynamic != null && dynamic.getLocation() != null) {

                Intent intent = new Intent(context, AMapActivity.class);
                intent.putExtra("latitude", dynamic.getLocation().getLatitude());
                intent.putExtra("longitude", dynamic.getLocation().getLongitude());
                intent.putExtra("address", dynamic.getLocation().getLocationAddress() + "."
                        + dynamic.getLocation().getName());
                context.startActivity(intent);
            }
        }
    }

    /**
     * Reposting a repost forwards its original instead, so repost chains stay one level deep.
     * Posts in send state 1 or 2 cannot be reposted. The boolean extras set which editor controls
     * are visible.
     */
    private void toDynamicReopstActivity() {

        if (mCurrentPosition >= 0 && mCurrentPosition < items.size()) {
            Dynamic dynamic = items.get(mCurrentPosition);
            if(dynamic.getIsSendFailed() == 1 || dynamic.getIsSendFailed() == 2){
                Toast.makeText(context, "动态尚未发送，无法操作！", Toast.LENGTH_SHORT).show();
            }else{
                if (dynamic.getRelDy() != null) {
                    dynamic = dynamic.getRelDy();
                }

                Intent intent = new Intent();
                intent.setClass(context, DynamicCreateActivity.class);
                intent.putExtra("dynamic", dynamic);
                intent.putExtra("topBarTitle", "转发动态");
                intent.putExtra("isPrivilegeSettingVisible", true);
                intent.putExtra("isBtnFaceVisible", true);
                intent.putExtra("isBtnAtVisible", true);
                intent.putExtra("isBtnOpenVisible", true);
                intent.putExtra("isBtnAddVisible", true);
                intent.putExtra("isEmpty1Visible", true);
                intent.putExtra("isTvImageVisible", false);
                intent.putExtra("isTvFileVisible", false);

                // Started from the fragment when present, so the fragment's activity-launch path
                // is used.
                if (fragment != null) {
                    fragment.startActivity(intent);
                }else{
                    context.startActivity(intent);
                }
            }
        }
    }

    /**
     * Toggles favorite for the post at mCurrentPosition. The type sent is "0" when it is not
     * favorited and "1" when it is. The flag is flipped locally only after success, and the local
     * store is updated with the fixed type 7.
     */
    private void interestDynamic() {

        if (mCurrentPosition >= 0 && mCurrentPosition < items.size()) {
            final Dynamic dynamic = items.get(mCurrentPosition);
            if(dynamic.getIsSendFailed() == 1 || dynamic.getIsSendFailed() == 2){
                Toast.makeText(context, "动态尚未发送，无法操作！", Toast.LENGTH_SHORT).show();
            }else{
                if (intrestRequestResult != null) {
                    intrestRequestResult.cancle();
                    intrestRequestResult = null;
                }

                Utils.showDialog(context);

                Map<String, String> paramsMap = new HashMap<String, String>();
                paramsMap.put("id", dynamic.getId());
                paramsMap.put("type", dynamic.getFavorited() == 0 ? "0" : "1");

                intrestRequestResult = HttpRequestProxy.getInstance().request(String.class,
                        R.string.action_feed_interest, paramsMap, new SubRequestCallback<String>() {
                            @Override
                            public void success(String s) {

                                // Both outcomes show the same success toast. Only the flag value
                                // differs, and the row's label is updated by the notify below.
                                if (dynamic.getFavorited() == 0) {
                                    Utils.showToast(R.string.dynamic_operation_success);
                                    dynamic.setFavorited(1);
                                } else {
                                    Utils.showToast(R.string.dynamic_operation_success);
                                    dynamic.setFavorited(0);
                                }
                                DynamicUtil.updateDynamic(dynamic);
                                DynamicUtil.updateDynamicType(dynamic, 7L, false);
                                // When the list type is 7 and the post is no longer favorited, its
                                // row is removed at mCurrentPosition. A local broadcast with the
                                // refresh action then lets other registered receivers reload.
                                if (mDynamicType == 7 && dynamic.getFavorited() == 0) {

                                    items.remove(mCurrentPosition);
                                    notifyDataSetChanged();

                                    Intent refreshIntent = new Intent("ccom.elvania.crm.DYNAMIC_DATA_REFRESH");
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(refreshIntent);
                                } else {
                                    notifyDataSetChanged();

                                }
                                Utils.dismissDialog();
                            }

                            @Override
                            public void responseError(int resultCode, String errorMessage) {
                                Utils.dismissDialog();
                            }

                            @Override
                            public void serverFailure(RetrofitError error) {
                                Utils.dismissDialog();
                            }

                        }, true);
            }
        }
    }

    /**
     * Cancels pending favorite, like and post-delete requests and drops their handles. A pending
     * comment-delete request is not part of this set.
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
     * Deletes a post on the server with type "marketDynamic". A newer delete cancels an older
     * pending one.
     */
    private void deleteDynamic(final Dynamic dynamic) {

        if (deleteRequestResult != null) {
            deleteRequestResult.cancle();
            deleteRequestResult = null;
        }

        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("id", dynamic.getId());

        paramsMap.put("type", "marketDynamic");

        Utils.showDialog(context);

        deleteRequestResult = HttpRequestProxy.getInstance().request(
                DeleteDynamicResult.class, R.string.action_feed_delGroupFeed, paramsMap,
                new SubRequestCallback<DeleteDynamicResult>() {

                    @Override
                    public void success(DeleteDynamicResult deleteDynamicResult) {

                        // A negative status means the server refused. Its message is shown, and
                        // status -1 also reloads the delete setting from the fragment so later
                        // menus can reflect the current rule.
                        if (deleteDynamicResult != null && deleteDynamicResult.getStatus() < 0) {
                            Utils.showToast(deleteDynamicResult.getInfo());
                            if (deleteDynamicResult.getStatus() == -1) {
                                DialogOperationSubscriber deleteSettingSubscriber = new DialogOperationSubscriber();
                                fragment.loadDeleteSetting(deleteSettingSubscriber);
                            }
                        } else {
                            Utils.showToast(R.string.dynamic_delete_success);

                            // On success the post is removed from both the list and local storage
                            // through removeItem.
                            removeItem(dynamic);
                        }
                        Utils.dismissDialog();
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        // 返回502时移除发送失败的动态
                        if(resultCode == 502 && dynamic.getIsSendFailed() == 1){
                            // When the server answers 502 for a post in send state 1, the post is
                            // removed locally only. This removes failed posts from the list.
                            removeItem(dynamic);
                        }
                        Utils.dismissDialog();
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        Utils.dismissDialog();

                    }

                }, true);

    }
    /**
     * The list type set in the constructor. It is compared with fixed values to decide the source
     * line, stream link handling, delete visibility, editor options and favorite removal.
     */
    private int mDynamicType;

    /**
     * Group type of this list. It is sent with resends, and it makes initDialogItems withhold
     * delete for comments in a work-report list.
     */
    private int groupTypeId;


    /**
     * Handles the taps on row parts and popup items. Row parts store their position tag into
     * mCurrentPosition first. Popup items read the position set when the popup was opened.
     */
    class ButtonOnClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                // 跳转到一个人的中心
                case R.id.dynamic_user: {

                    // Records an analytics event before opening the poster's feed page.
                    MobclickAgent.onEvent(context, "j_Head_portrait");

                    mCurrentPosition = (Integer) v.getTag();
                    Dynamic dynamic = items.get(mCurrentPosition);
                    toUserDynamicActivity(dynamic.getCreateBy());
                    break;
                }
                case R.id.dynamic_position: {
                    mCurrentPosition = (Integer) v.getTag();
                    toBDMapActivity();
                    break;
                }
                // 以动态内容创建任务
                case R.id.dynamic_gtasks_ll: {

                    // Posts in send state 1 or 2 show a toast instead. A post with null content
                    // opens nothing.
                    mCurrentPosition = (Integer) v.getTag();
                    Dynamic dynamic = items.get(mCurrentPosition);

                    //此条动态尚未发送成功，不允许操作
                    if(dynamic != null && (dynamic.getIsSendFailed() == 1 || dynamic.getIsSendFailed() == 2)){
                        Toast.makeText(context, "动态尚未发送，无法操作！", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    String dynamic_id = dynamic.getId();
                    if (dynamic.getContent() != null) {
                        String dynamic_content = dynamic.getContent().getContent();
                        toCreatTaskActivity(dynamic_id, dynamic_content);
                    }
                    break;
                }
                case R.id.dynamic_repost_linearLayout: {
                    mCurrentPosition = (Integer) v.getTag();
                    toDynamicReopstActivity();
                    break;
                }
                case R.id.dynamic_interest_ll: {

                    MobclickAgent.onEvent(context, "j_Collection");

                    mCurrentPosition = (Integer) v.getTag();
                    interestDynamic();
                    break;
                }
                // 重新发送失败的动态
                case R.id.dynamic_failed_ll:{
                    mCurrentPosition = (Integer)v.getTag();
                    if(mCurrentPosition >= 0 && mCurrentPosition < items.size()){
                        Dynamic dynamic = items.get(mCurrentPosition);

                        // The refresh requested here runs after this handler returns, so the row
                        // is redrawn with state 2 and its retry bar hidden.
                        notifyDataSetChanged();
                        if(dynamic != null) {
                            dynamic.setIsSendFailed(2);
                            // Resetting the date gives the resent post the current time. The
                            // service gets the post in a bundle together with this list's type and
                            // group type.
                            dynamic.setCreateDate(DateUtils.getCurrentDate());
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("dynamic", dynamic);//要传的对象
                            Intent sendIntent = new Intent(context, SendDynamicService.class);
                            sendIntent.putExtra("send_Dynamic_bundle", bundle);
                            sendIntent.putExtra("Send_Dynamic_Type", mDynamicType);
                            sendIntent.putExtra("send_dynamic_show_error",true);
                            sendIntent.putExtra("Send_Dynamic_group_type",groupTypeId);
                            // The adapter's own id is passed only when setId was called.
                            if(id != null ){
                                sendIntent.putExtra("Send_Dynamic_Id",id);
                            }
                            context.startService(sendIntent);
                        }
                    }
                    break;
                }
                // Uses the position stored when the popup was opened. The like icon animates
                // first. The request starts only when the animation ends.
                case R.id.dynamic_approve_ll: {
                    final Dynamic dynamic = items.get(mCurrentPosition);

                    if(dynamic.getIsSendFailed() == 1 || dynamic.getIsSendFailed() == 2){
                        Toast.makeText(context, "动态尚未发送，无法操作！", Toast.LENGTH_SHORT).show();
                        break;
                    }

                    Animation animation = AnimationUtils.loadAnimation(context, R.anim.approval_anim);
                    animation.setAnimationListener(new AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                            // The popup dismiss and the like request are posted to run after the
                            // animation callback returns, not inside it.
                            new Handler().post(new Runnable() {
                                @Override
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
                    // The like item's first child is the animated icon, so the clicked view must
                    // be a ViewGroup.
                    ViewGroup owner = (ViewGroup) v;
                    owner.getChildAt(0).startAnimation(animation);

                    break;
                }
                // Opens the comment editor for the popup's post. In lists of type 23 no toolbar
                // extras are set. CRM record posts get two spacer extras instead of the @ button.
                case R.id.dynamic_comment_ll: {

                    MobclickAgent.onEvent(context, "j_comment");
                    Dynamic dynamic = items.get(mCurrentPosition);
                    if(dynamic != null && (dynamic.getIsSendFailed() == 1 || dynamic.getIsSendFailed() == 2)){
                        Toast.makeText(context, "动态尚未发送，无法操作！", Toast.LENGTH_SHORT).show();
                    }else{
                        Intent intent = new Intent(context, DynamicCreateActivity.class);
                        intent.putExtra("actionType", 0);
                        intent.putExtra("mDynamicType", mDynamicType);
                        intent.putExtra("mCurrentDynamicId", dynamic.getId());
                        intent.putExtra("topBarTitle", "评论");

                        if (mDynamicType != 23) {
                            if (dynamic.getGroupTypeId() != ItemTypeEnum.Customer.getValue()
                                    && dynamic.getGroupTypeId() != ItemTypeEnum.Contact.getValue()
                                    && dynamic.getGroupTypeId() != ItemTypeEnum.Leads.getValue()
                                    && dynamic.getGroupTypeId() != ItemTypeEnum.Opportunity.getValue()
                                    && dynamic.getGroupTypeId() != ItemTypeEnum.Contract.getValue()
                                    && dynamic.getGroupTypeId() != ItemTypeEnum.market_act.getValue()) {
                                intent.putExtra("isBtnAtVisible", true);
                                intent.putExtra("isEmpty1Visible", true);
                            } else {
                                intent.putExtra("isEmpty2Visible", true);
                                intent.putExtra("isEmpty3Visible", true);
                            }
                            intent.putExtra("isBtnFaceVisible", true);
                            intent.putExtra("isBtnImageVisible", true);
                            intent.putExtra("isBtnFileVisible", true);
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
                    }

                    break;
                }
                // The popup is closed before the confirmation dialog opens, so only one overlay is
                // on screen.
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
            }
        }
    }

    /**
     * The record view is always hidden, whatever the post contains.
     */
    private void setRecordText(ViewHolder holder, Dynamic dynamic) {
        holder.dynamicRecord.setVisibility(View.GONE);
    }

    /**
     * The source line appears only for the listed list types. A plain post shows "来自type:group",
     * which opens the group's detail page. In list type 9, a non-call contact stream instead shows
     * the customer label and customer name, and its click uses group type 0.
     */
    private void setDynamicFromText(ViewHolder holder, Dynamic dynamic,
            Stream stream) {

        // 设置动态来源
        if (mDynamicType == 9
                || mDynamicType == 7
                || mDynamicType == 4
                || mDynamicType == 0
                || mDynamicType == 24
                || mDynamicType == 16
                || mDynamicType == 2
                || mDynamicType == 27) {
            holder.dynamicFrom.setVisibility(View.VISIBLE);

            String type = getType(dynamic.getGroupTypeId());
            String groupName = dynamic.getGroupName();

            // 普通动态
            if (StringUtils.hasLength(type) && stream == null) {
                // The whole string is one clickable span. An empty group name hides the line even
                // when the type label exists.
                if (StringUtils.hasLength(groupName)) {
                    StringBuilder strBuilder = new StringBuilder();
                    strBuilder.append("来自");
                    strBuilder.append(type + ":");
                    strBuilder.append(groupName);

                    SpannableString spannableString = new SpannableString(strBuilder.toString());

                    if (StringUtils.hasLength(strBuilder.toString())) {
                        setNameClick(spannableString, 0, strBuilder.length(),
                                dynamic.getGroupId(), dynamic.getGroupTypeId(),
                                dynamic.getItemTypeId(), true);
                    }

                    holder.dynamicFrom.setText(spannableString);
                    holder.dynamicFrom.setMovementMethod(new SpanUtil.LinkTouchMovementMethod());
                    holder.dynamicFrom.setTextColor(context.getResources().getColor(
                            R.color.swipe_action_1));
                } else {
                    holder.dynamicFrom.setVisibility(View.GONE);
                }
            } // 系统动态
            else if (mDynamicType == 9
                    && ItemTypeEnum.getItemType(dynamic.getGroupTypeId()).getValue() == ItemTypeEnum.Contact
                    .getValue() && !"callHistory".equalsIgnoreCase(dynamic.getItemTypeValue())
                    && !"localHistory".equalsIgnoreCase(dynamic.getItemTypeValue())) {
                if (StringUtils.hasLength(dynamic.getCustName())) {
                    Resources resources = MainApplication.getInstance().getResources();
                    StringBuilder strBuilder = new StringBuilder();
                    strBuilder.append("来自");
                    strBuilder.append(resources.getString(R.string.type_customer_dynamic) + ":");
                    strBuilder.append(dynamic.getCustName());

                    SpannableString spannableString = new SpannableString(strBuilder.toString());

                    if (StringUtils.hasLength(strBuilder.toString())) {
                        setNameClick(spannableString, 0, strBuilder.length(),
                                dynamic.getGroupId(), 0, dynamic.getItemTypeId(), true);
                    }

                    holder.dynamicFrom.setText(spannableString);
                    holder.dynamicFrom.setMovementMethod(new SpanUtil.LinkTouchMovementMethod());
                    holder.dynamicFrom.setTextColor(context.getResources().getColor(
                            R.color.swipe_action_1));
                } else {
                    holder.dynamicFrom.setVisibility(View.GONE);
                }
            } else {
                holder.dynamicFrom.setVisibility(View.GONE);
            }

        } else {
            holder.dynamicFrom.setVisibility(View.GONE);
        }
    }

    /**
     * Stream posts show the item type text only for callHistory and localHistory. Non-stream posts
     * always show it.
     */
    private void setDeptSourceText(TextView deptTextView, Dynamic dynamic,
            Stream stream) {

        if (stream != null) {
            if ("callHistory".equalsIgnoreCase(dynamic.getItemTypeValue())
                    || "localHistory".equalsIgnoreCase(dynamic.getItemTypeValue())) {
                deptTextView.setVisibility(View.VISIBLE);
                deptTextView.setText(dynamic.getItemTypeText());
            } else {
                deptTextView.setVisibility(View.GONE);
            }
        } else {
            deptTextView.setVisibility(View.VISIBLE);
            deptTextView.setText(dynamic.getItemTypeText());
        }
    }

    /**
     * Operator precedence matters here: && binds tighter than ||. The non-empty action value check
     * applies only to the two call-history types, and the listed list types always show the view
     * for stream posts.
     */
    private void setDeptText(TextView deptTextView, Dynamic dynamic,
            Stream stream) {

        if (stream != null) {
            if (mDynamicType == 9
                    || mDynamicType == 24
                    || mDynamicType == 0
                    || mDynamicType == 2
                    || ("callHistory".equalsIgnoreCase(dynamic.getItemTypeValue())
                        || "localHistory".equalsIgnoreCase(dynamic.getItemTypeValue()))
                    && !TextUtils.isEmpty(stream.getActionValue())) {
                deptTextView.setVisibility(View.VISIBLE);
            } else {
                deptTextView.setVisibility(View.GONE);
                return;
            }
        } else {
            deptTextView.setVisibility(View.VISIBLE);
        }

        // For the listed list types the label comes from the group type, and unlisted group types
        // leave the text unchanged. Other list types use the item type text.
        if (mDynamicType == 9
                || mDynamicType == 7
                || mDynamicType == 4
                || mDynamicType == 0
                || mDynamicType == 24
                || mDynamicType == 16
                || mDynamicType == 0
                || mDynamicType == 2) {
            switch (ItemTypeEnum.getItemType(dynamic.getGroupTypeId())) {
                case Workreport:
                    deptTextView.setText(R.string.type_workreport_dynamic);
                    break;
                case Customer:
                    deptTextView.setText(R.string.type_customer_dynamic);
                    break;
                case Contact:
                    deptTextView.setText(R.string.type_contact_dynamic);
                    break;
                case Leads:
                    deptTextView.setText(R.string.type_lead_dynamic);
                    break;
                case Opportunity:
                    deptTextView.setText(R.string.type_opportunity_dynamic);
                    break;
                case Contract:
                    deptTextView.setText(R.string.type_contract_dynamic);
                    break;
                case Scheduled:
                    deptTextView.setText(R.string.type_task_dynamic);
                    break;
            }
        } else {
            deptTextView.setText(dynamic.getItemTypeText());
        }

    }

    /**
     * Returns the label for the group type only for the listed list types. Otherwise, or for an
     * unlisted group type, it returns "", which suppresses the source line.
     */
    private String getType(int groupTypeId) {

        String type = "";

        if (mDynamicType == 9
                || mDynamicType == 7
                || mDynamicType == 4
                || mDynamicType == 0
                || mDynamicType == 24
                || mDynamicType == 16
                || mDynamicType == 0
                || mDynamicType == 2) {
            Resources resources = MainApplication.getInstance().getResources();
            switch (ItemTypeEnum.getItemType(groupTypeId)) {
                case Workreport:
                    type = resources.getString(R.string.type_workreport_dynamic);
                    break;
                case Customer:
                    type = resources.getString(R.string.type_customer_dynamic);
                    break;
                case Contact:
                    type = resources.getString(R.string.type_contact_dynamic);
                    break;
                case Leads:
                    type = resources.getString(R.string.type_lead_dynamic);
                    break;
                case Opportunity:
                    type = resources.getString(R.string.type_opportunity_dynamic);
                    break;
                case Contract:
                    type = resources.getString(R.string.type_contract_dynamic);
                    break;
                case market_act:
                    type = resources.getString(R.string.type_market_act_dynamic);
                    break;
                case Scheduled:
                    type = resources.getString(R.string.type_task_dynamic);
                    break;
            }
        }
        return type;
    }

    /**
     * Builds the single text line of a stream post and makes part of it clickable. The clickable
     * range depends on the item type: the contact name for calls, and the target after " : " for
     * other actions.
     */
    private void setStreamContent(ViewHolder holder, final Dynamic dynamic, Stream stream, final int position) {
        holder.contentContent.setVisibility(View.GONE);
        holder.contentStreamContent.setVisibility(View.VISIBLE);
        StringBuilder strBuilder = new StringBuilder();
        int nameLength = 0;
        logger.debug("setStreamContent: Dynamic -> " + dynamic + "; position -> " + position);
        String itemTypeValue = dynamic.getItemTypeValue();
        // A recorded call shows the menu button and, when canPlay is 1, the player. The text is
        // "name(number),duration  outgoing-label". nameLength stays 0 when the name is empty.
        if ("callHistory".equalsIgnoreCase(itemTypeValue) && !TextUtils.isEmpty(stream.getActionValue())) {
            //显示播放按钮
            holder.operation1.setVisibility(View.VISIBLE);
            holder.operation1.setTag(position);
            holder.operation1.setOnClickListener(mOperationClickListener);

            CallRecordActionValue callRecordActionValue = stream.getCallRecordActionValue();
            if(callRecordActionValue != null) {
                String displayName = callRecordActionValue.getCustomerName();

                strBuilder.append(displayName);
                strBuilder.append("(" + StringUtils.formatTelephoneNumber(callRecordActionValue.getCalleeNbr(),false) + ")");
                strBuilder.append(",");
                strBuilder.append(DateUtils.getFormatTime(callRecordActionValue.getDuration()));
                strBuilder.append("  " + context.getResources().getString(R.string.call_detail_call_out));

                if (!TextUtils.isEmpty(displayName)) {
                    nameLength = displayName.length();
                }

            }
            if (callRecordActionValue != null && callRecordActionValue.getCanPlay() == 1) {
                holder.voiceCall.setVisibility(View.VISIBLE);
            } else {
                holder.voiceCall.setVisibility(View.GONE);
            }

            holder.voiceCall.setTag(position);

            // 录音播放的点击交给fragment处理
            if (fragment instanceof View.OnClickListener) {
                // Playback clicks go to the fragment only when it implements OnClickListener. The
                // player gets the position tag and the call value under its own key.
                holder.voiceCall.setOnClickListener((View.OnClickListener) fragment);
            }

            if (callRecordActionValue != null) {
                holder.voiceCall.setStatusAndProgress(callRecordActionValue.getStatusPlay(), callRecordActionValue.getProgress());
                holder.voiceCall.setTag(R.id.dynamic_call_voice, callRecordActionValue);

            }
        } else if ("localHistory".equalsIgnoreCase(itemTypeValue) && !TextUtils.isEmpty(stream.getActionValue())) {

            // For a local call, the name comes from the first non-zero link: the lead gives the
            // customer name, the contact gives the linker name, and the customer gives the
            // customer name.
            holder.operation1.setVisibility(View.VISIBLE);
            holder.operation1.setTag(position);

            holder.operation1.setOnClickListener(mOperationClickListener);

            CallRecordActionValue callRecordActionValue = stream.getCallRecordActionValue();

            //根据关联对象不同，取不同的人名
            String displayName = "";
            if (callRecordActionValue != null) {
                if (callRecordActionValue.getLeadId() != 0) {
                    displayName = callRecordActionValue.getCustomerName();
                } else if (callRecordActionValue.getLinkerId() != 0) {
                    displayName = callRecordActionValue.getLinkerName();
                } else if (callRecordActionValue.getCustomerId() != 0) {
                    displayName = callRecordActionValue.getCustomerName();
                }
            }

            if (callRecordActionValue != null) {

                // A callee number gives the outgoing label and a caller number gives the incoming
                // one. The duration is endTime minus startTime. With neither number the line stays
                // empty.
                if (StringUtils.hasLength(callRecordActionValue.getCalleeNbr())) {

                    strBuilder.append(displayName);
                    strBuilder.append("(").append(StringUtils.formatTelephoneNumber(callRecordActionValue.getCalleeNbr(),false)).append(")");
                    strBuilder.append(" ").append(DateUtils.getFormatTime(callRecordActionValue.getEndTime()-callRecordActionValue.getStartTime())).append("  " + context.getResources().getString(R.string.call_detail_call_out));
                } else if (StringUtils.hasLength(callRecordActionValue.getCallerNbr())) {

                    strBuilder.append(displayName);
                    strBuilder.append("(").append(StringUtils.formatTelephoneNumber(callRecordActionValue.getCallerNbr(),false)).append(")");
                    strBuilder.append(" ").append(DateUtils.getFormatTime(callRecordActionValue.getEndTime()-callRecordActionValue.getStartTime())).append("  " + context.getResources().getString(R.string.call_detail_call_in));
                }
            } else {
                logger.error("setStreamContent: callRecordActionValue is null");
            }

        } else {

            // Other actions show "label : actionValue", and nameLength becomes the full text
            // length.
            if (!TextUtils.isEmpty(getItemTypeValue(itemTypeValue))) {

                strBuilder.append(getItemTypeValue(itemTypeValue));
                strBuilder.append(" : ");
            }
            strBuilder.append(stream.getActionValue());
            holder.voiceCall.setVisibility(View.GONE);
            nameLength = strBuilder.toString().length();
        }

        SpannableString spannableString = new SpannableString(strBuilder.toString());
        // nameLength is still 0 for local calls, so the span runs from 0 to the last "(". For
        // example, "Ann(…)" makes [0,3) clickable.
        if ("localHistory".equalsIgnoreCase(itemTypeValue)) {
            setNameClick(spannableString, nameLength,
                    strBuilder.lastIndexOf("("), dynamic.getItemId(),
                    dynamic.getGroupTypeId(), dynamic.getItemTypeId(), true);
        } else if ("callHistory".equalsIgnoreCase(itemTypeValue)) {
            setNameClick(spannableString, 0, nameLength, dynamic.getItemId(),
                    dynamic.getGroupTypeId(), dynamic.getItemTypeId(), true);
        } else if (!"addClientShare".equals(itemTypeValue)
                && !"updateContractCheckStatus".equals(itemTypeValue)
                && !"archiveContract".equals(itemTypeValue)
                && !"changeContract".equals(itemTypeValue)
                && !"abolishContract".equals(itemTypeValue)
                && !"terminateContract".equals(itemTypeValue)) {
            // The span starts two characters past " : ", at the space before the target. For
            // example, "label : Foo" with the separator at 5 gives [7,11). With no label,
            // lastIndexOf returns -1 and the span starts at 1.
            setNameClick(spannableString, strBuilder.lastIndexOf(" : ") + 2, nameLength,
                    dynamic.getItemId(), dynamic.getGroupTypeId(), dynamic.getItemTypeId(), true);
        }
        holder.contentStreamContent.setText(spannableString);

        // The stream line gets a movement method only for these list types, so spans elsewhere
        // draw but do not react to taps.
        if (mDynamicType == 9
                || mDynamicType == 24
                || mDynamicType == 0
                || mDynamicType == 2) {

            holder.contentStreamContent.setMovementMethod(new SpanUtil.LinkTouchMovementMethod());
        }

        holder.contentShowAll.setVisibility(View.GONE);
    }

    /**
     * Binds a plain post's text with emoji, topic and @ highlighting, plus link detection. A long
     * press on the text area offers copy. Posts longer than six lines start collapsed with a
     * toggle.
     */
    private void setContentContent(final ViewHolder holder, Dynamic dynamic, final int position) {
        holder.contentStreamContent.setVisibility(View.GONE);

        if (dynamic.getContent() != null) {
            holder.contentContent.setVisibility(View.VISIBLE);
            String content = "";
            if ("approvalWorkreport"
                    .equalsIgnoreCase(dynamic.getItemTypeValue())) {
                // Posts of the approvalWorkreport item type get a review prefix before their text.
                content = "批阅 ："+ dynamic.getContent().getContent();
            } else {
            content = dynamic.getContent().getContent();
            }
            SpannableString spannableString = EmojiUtils.getExpressionString(content, emotionSize);
            SpanUtil.hilightTopic(spannableString);
            SpanUtil.hilightAt(context, spannableString);

            holder.contentContent.setText(spannableString);
            TextViewLinkUtils.autoLink(holder.contentContent, 1);

            holder.contentParent.setOnLongClickListener(mOnLongClickListener2);

            // The line count is read 100ms later, because getLineCount returns 0 until the
            // TextView has been laid out.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final int line = holder.contentContent.getLineCount();
                    final int maxline = 6;
                    // For example, a 9-line post is set to 6 lines and its tag is set to "1",
                    // meaning collapsed. The toggle switches between 9 and 6 lines and flips the
                    // tag and the label.
                    if (line > maxline) {
                        holder.contentShowAll.setVisibility(View.VISIBLE);
                        holder.contentShowAll.setText("全文");
                        holder.contentContent.setLines(Math.min(line, maxline));
                        holder.contentContent.setTag(R.id.dynamic_content, "1");
                        holder.contentShowAll.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View arg0) {
                                String isShowAll = (String) holder.contentContent
                                        .getTag(R.id.dynamic_content);
                                if ("1".equalsIgnoreCase(isShowAll)) {
                                    holder.contentContent.setLines(line);
                                    holder.contentContent.setTag(R.id.dynamic_content, "0");
                                    holder.contentShowAll.setText("收起");
                                } else {
                                    holder.contentContent.setLines(Math.min(line, maxline));
                                    holder.contentContent.setTag(R.id.dynamic_content, "1");
                                    holder.contentShowAll.setText("全文");

                                    // 收起时定位到该条动态
                                    if (pullToRefreshListView != null) {
                                        // After collapsing, the list is scrolled so the post's
                                        // position is at the top and the post stays in view.
                                        ListView listView = pullToRefreshListView
                                                .getRefreshableView();
                                        listView.setSelection(position);
                                    }
                                }
                            }
                        });
                    } else {
                        // Six lines or fewer are shown in full and the toggle is hidden. The tag
                        // is reset to "0" for recycled rows.
                        holder.contentShowAll.setVisibility(View.GONE);
                        holder.contentContent.setLines(Math.min(line, maxline));
                        holder.contentContent.setTag(R.id.dynamic_content, "0");
                    }

                }
            }, 100);
        } else {
            holder.contentContent.setVisibility(View.GONE);
            holder.contentShowAll.setVisibility(View.GONE);
        }
    }

    /**
     * Extends ViewHolder so showImageAndFile can fill the comment's own image grid and attachment
     * list.
     */
    class ViewHolder2 extends ViewHolder {
        TextViewFixTouchConsume content;
    }

    /**
     * Location of a tapped comment. Its index defaults to -1, which initDialogItems treats as "no
     * comment" and answers with copy only.
     */
    class Holder {
        int position = -1;
        int index    = -1;
    }

    /**
     * Fields of one feed row. The same class also serves the repost block, which fills only the
     * date, content, image and attachment fields.
     */
    class ViewHolder {
        View               root;
        View               user;
        View dynamicLine;
        ImageView          contentIcon;
        TextView           contentUserFirstName;
        TextView           title;
        TextView           dept;
        TextView dynamicRecord;
        TextView           contentDate;
        View               llDynamicOperation;
        LinearLayout llDynamicRepost;
        TextView           repost;
        LinearLayout llDynamicInterest;
        TextView           interest;
        ImageView          interestIcon;
        LinearLayout       contentParent;
        TextViewFixTouchConsume contentContent;
        TextView           contentStreamContent;
        LinearLayout contentArea;
        NoScrollGridView imageLayout;
        LinearLayout attachLayout;
        TextView           contentShowAll;
        View operation;
        View               peaiseLayout;
        TextView           praise;
        TextView           praiseDivider;
        View               praiseCommentLayout;
        LinearLayout commentLayout;
        LinearLayout repostLayout;
        TextView delete;
        View operation1;
        TextView location;
        LinearLayout llDynamicTask;
        TextView gtasks;
        //动态来源
        TextView dynamicFrom;
        //通话录音
        RecordPlayerView voiceCall;
        //发送失败
        TextView sendFailedLayout;
    }

    class ViewHolder3 {
        TextView attachName;
        TextView attachDescript;
        ImageView attachFile;
    }

    /**
     * Puts a new post at the top and refreshes. Null is ignored.
     */
    public void addFirstData(Dynamic dynamic){
        if(dynamic != null){
            if(items == null){
                items = new ArrayList<>();
            }
            items.add(0,dynamic);
            notifyDataSetChanged();
        }
    }

    // 长按复制动态内容
    MyOnLongClickListener2 mOnLongClickListener2 = new MyOnLongClickListener2();

    /**
     * Copies the post's text. The text is stored in mCopyText before the dialog opens, so
     * MyDialogItemClickListener3 copies it directly. Empty text becomes a single space, which
     * keeps the copy path selected.
     */
    class MyOnLongClickListener2 implements OnLongClickListener {

        @Override
        public boolean onLongClick(View view) {

            if (view instanceof LinearLayout) {
                mCopyText = ((TextView) view.findViewById(R.id.dynamic_content)).getText();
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

    MyOnClickListener mOnClickListener = new MyOnClickListener();

    /**
     * Opens the reply editor for the tapped comment. The comment's post id is set first, and the
     * reply target is the comment's author.
     */
    class MyOnClickListener implements OnClickListener {

        @Override
        public void onClick(View view) {

            mCurrentHolder = (Holder) view.getTag();
            Dynamic dynamic = items.get(mCurrentHolder.position);
            Comment comment = dynamic.getCommentList().get(mCurrentHolder.index);

            comment.setDynamicId(dynamic.getId());
            Intent intent = new Intent(context, DynamicCreateActivity.class);
            intent.putExtra("actionType", 1);
            intent.putExtra("mCurrentDynamicId", dynamic.getId());
            intent.putExtra("replyTo", comment.getCreateBy());
            intent.putExtra("topBarTitle", "回复");
            intent.putExtra("mDynamicType", mDynamicType);
            intent.putExtra("dynamicOperationLayout", false);

            // Lists of type 23 get no toolbar extras. CRM record posts get the face button but not
            // the @ button.
            if (mDynamicType != 23) {
                if (dynamic.getGroupTypeId() != ItemTypeEnum.Customer.getValue()
                        && dynamic.getGroupTypeId() != ItemTypeEnum.Contact.getValue()
                        && dynamic.getGroupTypeId() != ItemTypeEnum.Leads.getValue()
                        && dynamic.getGroupTypeId() != ItemTypeEnum.Opportunity.getValue()
                        && dynamic.getGroupTypeId() != ItemTypeEnum.Contract.getValue()
                        && dynamic.getGroupTypeId() != ItemTypeEnum.market_act.getValue()) {
                    intent.putExtra("isBtnAtVisible", true);
                }
                intent.putExtra("isBtnFaceVisible", true);
            }

            context.startActivity(intent);
        }
    }

    /**
     * Reads the comment's Holder from the pressed view's tag, builds the copy or delete menu for
     * it, and shows the dialog.
     */
    class MyOnLongClickListener implements OnLongClickListener {

        View contentView;

        public MyOnLongClickListener(View v) {
            this.contentView = v;
        }

        @Override
        public boolean onLongClick(final View view) {

            mCurrentHolder = (Holder) view.getTag();

            initDialogItems(mCurrentHolder);

            showCustomDialog();

            return true;
        }

    }

    class MyDialogItemClickListener2 implements OnItemClickListener {

        private MailAttachment attachment;

        public MyDialogItemClickListener2(MailAttachment item) {
            this.attachment = item;
        }

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

            if (mDialog != null) {
                mDialog.dismiss();

                // Maps the clicked row back to an option id through mDialogItems, which still
                // holds the Open/Save ids set when this dialog was shown.
                int item = mDialogItems.get(position);
                Intent intent;
                String saveFileName;
                File file;
                switch (item) {
                    case R.string.mail_attachment_type_open:
                        //文件在本地存在，则直接打开，不存在则先下载再打开
                        saveFileName = FileUtils.getSaveFileName(attachment.getFileName(), attachment.getSourceId());
                        // A file already saved under the derived name opens directly. Otherwise
                        // the download page opens with action 10004 and the open operation, as a
                        // single task on top.
                        file = FileUtils.getFileInAppDir(saveFileName);
                        if(file != null){
                            FileUtils.openFile(file, context);
                        }else{
                            intent = new Intent(context, MailAttachDownloadActivity.class);
                            intent.putExtra("attachment", attachment);
                            intent.putExtra("operation", "open");
                            intent.putExtra("action", 10004);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            if (fragment != null) {
                                fragment.startActivityForResult(intent,0);
                            } else {
                                context.startActivityForResult(intent,0);
                            }
                        }
                        break;
                    case R.string.mail_attachment_type_save:
                        // Saving needs mounted external storage. Otherwise only a toast is shown.
                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                            intent = new Intent(context, FileExplorerActivity.class);
                            intent.putExtra("attachment", attachment);
                            intent.putExtra("operation", "save");
                            intent.putExtra("action", 10004);
                            context.startActivity(intent);
                        } else {
                            Utils.showToast(R.string.setting_sdcard_unusable);
                        }
                        break;
                }
            }
        }

    }

    /**
     * Pairs a user id, kept as a string, with a [start, end) range in the approver text, so spans
     * can be added after the full string is built.
     */
    class UserSpannable {
        String userId;
        int start;
        int end;

        public UserSpannable(String userId, int start, int end) {
            this.userId = userId;
            this.start  = start;
            this.end    = end;
        }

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

    /**
     * Receives a reloaded delete setting. When it differs from the fragment's current one, the
     * fragment's value is replaced, an open popup is rebuilt, and an open comment dialog's items
     * are refreshed. With the no-argument constructor used in this class, view and holder are
     * null, so the popup rebuild is skipped.
     */
    class DialogOperationSubscriber extends Subscriber<DeleteSetting> {

        View view;

        Holder mCurrentHolder;

        public DialogOperationSubscriber() {

        }

        public DialogOperationSubscriber(Holder mCurrentHolder) {

            this.mCurrentHolder = mCurrentHolder;
        }

        public DialogOperationSubscriber(View view) {
            this.view = view;
        }

        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable e) {
        }

        @Override
        public void onNext(DeleteSetting data) {
            if (fragment != null && data != null && !fragment.getDeleteSetting().equals(data)) {
                fragment.setDeleteSetting(data);
                if (isPopupWindowShowing && view != null) {
                    showAsDropDownPopupWindow(view);
                }
                if (mDialogItems != null && data != null) {
                    initDialogItems(mCurrentHolder);
                    updateCustomDialog(mDialogItems);
                }
            }
        }
    }

    /**
     * Builds the action popup for the post at mCurrentPosition. itemCount starts at 1 for comment
     * and adds one each for delete and like when they are shown. The width is itemCount*90dp and
     * the height 40dp. For example, a user's own plain post with delete enabled gets 3 items and
     * 270dp.
     */
    protected void initPopuptWindow(View v) {
        View popupWindow_view = context.getLayoutInflater().inflate(
                com.elvania.saas.crm.R.layout.dynamic_operation, null, false);
        TextView approve = (TextView) popupWindow_view
                .findViewById(com.elvania.saas.crm.R.id.dynamic_approve);
        View approveLayout = popupWindow_view
                .findViewById(com.elvania.saas.crm.R.id.dynamic_approve_ll);
        View commentLayout = popupWindow_view
                .findViewById(com.elvania.saas.crm.R.id.dynamic_comment_ll);
        View deleteLayout = popupWindow_view
                .findViewById(com.elvania.saas.crm.R.id.dynamic_delete_ll);
        deleteLayoutPW = deleteLayout;
        View approveDivider = popupWindow_view
                .findViewById(com.elvania.saas.crm.R.id.dynamic_approve_divider);

        commentLayout.setOnClickListener(mButtonOnClickListener);

        itemCount = 1;
        final Dynamic dynamic = items.get(mCurrentPosition);

        if (fragment != null) {

            DeleteSetting deleteSetting = fragment.getDeleteSetting();
            if (deleteSetting != null) {
                if (deleteSetting.isEnabled()) {
                    // Delete is hidden for other users' posts, work reports, list type 24, and
                    // both call-history types. An unloaded setting (null) shows the delete item.
                    if ((dynamic.getCreateBy() != null && !dynamic.getCreateBy().equals(
                                    DataUtils.getUserId()))
                            || dynamic.getGroupTypeId() == Common.ItemTypeEnum.Workreport.getValue()
                            || mDynamicType == 24
                            || "callHistory".equalsIgnoreCase(dynamic
                            .getItemTypeValue())
                            || "localHistory".equalsIgnoreCase(dynamic
                            .getItemTypeValue())) {
                        deleteLayout.setVisibility(View.GONE);
                    } else {
                        itemCount++;
                        deleteLayout.setVisibility(View.VISIBLE);
                        deleteLayout.setOnClickListener(mButtonOnClickListener);
                    }
                } else {
                    deleteLayout.setVisibility(View.GONE);
                }
            } else {
                deleteLayout.setVisibility(View.VISIBLE);
            }

            // Work reports and CRM record types have no like item. All other types get one,
            // labeled to like or to cancel according to the approved flag.
            switch (Common.ItemTypeEnum.getItemType(dynamic.getGroupTypeId())) {
                case Workreport:
                case Customer:
                case Contact:
                case Leads:
                case Opportunity:
                case Contract:
                case market_act: {
                    approveLayout.setVisibility(View.GONE);
                    approveDivider.setVisibility(View.GONE);
                }
                break;
                default: {

                    itemCount++;
                    // 点赞
                    approveLayout.setOnClickListener(mButtonOnClickListener);
                    if (dynamic.getApprovered() == 0) {
                        approve.setText("赞");
                    } else {
                        approve.setText("取消");
                    }
                }
                break;
            }

            int width = DisplayUtil.dip2px(itemCount * 90);
            int height = DisplayUtil.dip2px(40);

            // The popup is created focusable. A touch anywhere on it dismisses it and consumes the
            // event, while clicks on its items still reach their own listeners.
            popupWindow = new PopupWindow(popupWindow_view, width, height, true);

            popupWindow.setAnimationStyle(com.elvania.saas.crm.R.style.Animation_right_in);
            popupWindow.setOnDismissListener(new OnDismissListener() {

                @Override
                public void onDismiss() {
                    isPopupWindowShowing = false;
                    deleteLayoutPW = null;
                }
            });
            popupWindow_view.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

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
    }

    /**
     * Builds the popup for the given anchor. It may leave popupWindow null when there is no
     * fragment.
     */
    private void getPopupWindow(View view) {

        initPopuptWindow(view);
    }

    /**
     * 显示菜单弹出框
     */
    private void showCustomDialog() {

        // Opens the copy or delete menu for posts and comments. MyDialogItemClickListener3 decides
        // between copying mCopyText and acting on mCurrentHolder's comment.
        if (mDialogItems.size() > 0) {
            mDialog = new ListDialog(context);
            mDialog.setAdapter(new DialogItemIntAdapter(context, mDialogItems));
            mDialog.setOnItemClickListener(new MyDialogItemClickListener3());
            mDialog.show();
        }
    }

    /**
     * Swaps the items of the dialog that is already open. If the adapter cannot be reached or
     * cast, a new dialog is opened instead. Nothing happens when no dialog is showing.
     */
    private void updateCustomDialog(List<Integer> mDialogItems) {

        if (mDialog != null && mDialog.isShowing()) {
            try {
                DialogItemIntAdapter adapter = (DialogItemIntAdapter) mDialog.getmLdf()
                        .getmAdapter();
                adapter.setItems(mDialogItems);
                adapter.notifyDataSetChanged();
            } catch (Exception ex) {
                showCustomDialog();
            }
        }
    }

    /**
     * Rebuilds mDialogItems for one comment and clears mCopyText, so a click acts on the comment.
     * The author of the comment in a non-work-report list gets copy plus delete when the setting
     * is enabled or not loaded. Everyone else gets copy only. A null holder leaves everything
     * unchanged.
     */
    private void initDialogItems(Holder mCurrentHolder) {
        if (mCurrentHolder != null) {

            mDialogItems.clear();

            mCopyText = null;
            if (mCurrentHolder.index == -1) {
                mDialogItems.add(R.string.dynamic_comment_copy);
            } else {
                Dynamic dynamic = items.get(mCurrentHolder.position);
                Comment comment = dynamic.getCommentList().get(mCurrentHolder.index);
                long creatBy = comment.getCreateBy();
                if (DataUtils.getUserId() != null && creatBy == DataUtils.getUserId().longValue()
                        && groupTypeId != Common.ItemTypeEnum.Workreport.getValue()) {
                    mDialogItems.add(R.string.dynamic_comment_copy);

                    if (fragment != null) {

                        DeleteSetting deleteSetting = fragment.getDeleteSetting();
                        if (deleteSetting != null) {
                            if (deleteSetting.isEnabled()) {
                                mDialogItems.add(R.string.dynamic_delete);
                            }
                        } else {
                            mDialogItems.add(R.string.dynamic_delete);
                        }
                    }

                } else {
                    mDialogItems.add(R.string.dynamic_comment_copy);
                }
            }
        }
    }

    /**
     * Handles both copy dialogs. Pending mCopyText from a post long press is copied and cleared.
     * Otherwise the option is applied to the comment at mCurrentHolder.
     */
    class MyDialogItemClickListener3 implements OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

            if (mDialog != null) {
                mDialog.dismiss();
                if (!TextUtils.isEmpty(mCopyText)) {
                    ViewHelper.copy(mCopyText);

                    mCopyText = null;
                } else {
                    Dynamic dynamic = items.get(mCurrentHolder.position);
                    Comment comment = dynamic.getCommentList().get(mCurrentHolder.index);

                    int item = mDialogItems.get(position);
                    switch (item) {
                        case R.string.dynamic_delete:

                            // The delete request sends the post id as "id", so it is filled from
                            // the post when the comment lacks it.
                            if (TextUtils.isEmpty(comment.getDynamicId())) {
                                comment.setDynamicId(dynamic.getId());
                            }
                            deleteComment(dynamic.getCommentList(), comment);
                            break;
                        case R.string.dynamic_comment_copy:

                            mCopyText = comment.getContent().getContent();

                            if (!TextUtils.isEmpty(mCopyText)) {
                                ViewHelper.copy(mCopyText);
                            }

                            break;
                    }
                }
            }
        }

    }

    // 删除评论
    public void deleteComment(final List<Comment> comments, final Comment comment) {
        // Deletes a comment on the server with type "marketDynamic", cancelling any earlier
        // pending comment delete. The comment id and post id are both required parameters.
        if (deleteCommentRequestResult != null) {
            deleteCommentRequestResult.cancle();
            deleteCommentRequestResult = null;
        }

        Utils.showDialog(context);

        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("id", comment.getDynamicId());
        paramsMap.put("commentId", comment.getId());
        paramsMap.put("type", "marketDynamic");

        deleteCommentRequestResult = HttpRequestProxy.getInstance().request(
                DeleteCommentResult.class, R.string.action_feed_delGroupComments, paramsMap,
                new SubRequestCallback<DeleteCommentResult>() {

                    @Override
                    public void success(DeleteCommentResult deleteCommentResult) {

                        // The status rules match deleteDynamic: a negative status shows the server
                        // message, and -1 reloads the delete setting.
                        if (deleteCommentResult != null && deleteCommentResult.getStatus() < 0) {
                            Utils.showToast(deleteCommentResult.getInfo());
                            if (deleteCommentResult.getStatus() == -1) {
                                DialogOperationSubscriber deleteSettingSubscriber = new DialogOperationSubscriber();
                                fragment.loadDeleteSetting(deleteSettingSubscriber);
                            }
                        } else {
                            Utils.showToast(R.string.dynamic_comment_delete_success);

                            // On success the comment is removed from local storage and from the
                            // given list, which is the post's own comment list, so the next bind
                            // drops its view.
                            DynamicUtil.deleteDynamicComment(comment);

                            comments.remove(comment);
                            notifyDataSetChanged();
                        }
                        Utils.dismissDialog();
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        Utils.dismissDialog();
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        Utils.dismissDialog();

                    }

                }, true);

    }

    /**
     * Linear search of mUsers by employee id. The real name is preferred and the user name is the
     * fallback. It returns null for a null id, an empty set or no match, and every caller then
     * tries DataUtils instead.
     */
    private String getUserName(Long userId) {

        String s = null;

        if (userId != null) {
            try {
                if (mUsers != null && mUsers.size() > 0) {
                    for (Employee user : mUsers) {
                        if (user.getId() != null
                                && user.getId().longValue() == userId.longValue()) {
                            s = StringUtils.hasLength(user.getRealName()) ? user.getRealName()
                                    : user.getUserName();
                            break;
                        }
                    }
                }
            } catch (NullPointerException nex) {
                Utils.getStackTrace(nex);
            } catch (ConcurrentModificationException ce) {
                Utils.getStackTrace(ce);
            }
        }
        return s;
    }

    /**
     * Optional id sent with resend requests as Send_Dynamic_Id. It is null until setId is called.
     */
    private Long id;

    /**
     * @return the id
     */
    public Long getId() {
        return id;
    }

    /**
     * @param id
     *            the id to set
     */
    public void setId(Long id) {
        this.id = id;
    }
}
