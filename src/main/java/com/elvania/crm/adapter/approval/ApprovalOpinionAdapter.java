/*
 * Adapts a list of approval opinions into list rows, one per opinion. Each row shows the author's
 * icon and name, the time, a title and emoji-rendered text that folds to six lines, attached files
 * and a nested list of comments. Tapping a file opens a dialog offering open or save, and
 * long-pressing a comment opens a dialog offering copy, plus delete when the current user wrote
 * it. Both dialogs share mDialogItems, which each caller clears and refills just before showing,
 * and the click listeners read it back by position. Deletion goes through an HTTP request whose
 * handle is kept so that a newer request, or cancleRequest, can cancel it.
 */
package com.elvania.crm.adapter.approval;

import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvania.crm.IApprovalDynamic;
import com.elvania.crm.activity.approval.ApprovalOpinionCreateActivity;
import com.elvania.crm.activity.mail.FileExplorerActivity;
import com.elvania.crm.activity.mail.MailAttachDownloadActivity;
import com.elvania.crm.adapter.DialogItemIntAdapter;
import com.elvania.crm.adapter.dynamic.DynamicImageAdapter;
import com.elvania.crm.data.model.approval.ApproveOpinion;
import com.elvania.crm.data.model.dynamic.Comment;
import com.elvania.crm.data.model.dynamic.ContentFile;
import com.elvania.crm.data.model.dynamic.DynamicContent;
import com.elvania.crm.data.model.mail.MailAttachment;
import com.elvania.crm.fragment.approval.ApprovalOpinionFragment;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.DateUtils;
import com.elvania.crm.util.EmojiUtils;
import com.elvania.crm.util.FileUtils;
import com.elvania.crm.util.NumberUtils;
import com.elvania.crm.util.SpanUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.UserIconUtil;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.ViewHelper;
import com.elvania.crm.util.dynamic.DynamicUtil;
import com.elvania.crm.widget.NoScrollGridView;
import com.elvania.crm.widget.customer.ListDialog;
import com.elvania.saas.crm.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

/**
 * Keeps its own copy of the opinions, so the list passed in can change later without affecting the
 * rows until setItems is called.
 */
public class ApprovalOpinionAdapter extends BaseAdapter
{
    /**
     * Filled only by copying from the constructor or setItems argument, so it is never null,
     * although a caller's null list leaves it empty.
     */
    private List<ApproveOpinion>       items = new ArrayList<ApproveOpinion>();

    /**
     * Emoji image size in pixels, used for opinion text and for comment text alike.
     */
    private int                        emotionSize;

    private FragmentActivity           context;

    /**
     * Same object as iApprovalDynamic, kept as a fragment so results from the create screen come
     * back to the fragment's own onActivityResult.
     */
    private ApprovalOpinionFragment    opinionFragment;

    /**
     * Request code passed when starting the opinion creation screen from a row's operation button.
     */
    private static final int           NEW_OPINION = 1;

    private IApprovalDynamic           iApprovalDynamic;

    /**
     * Last dialog shown by either showCustomDialog overload; the item click listeners dismiss it
     * and ignore clicks when it is null.
     */
    ListDialog                         mDialog;

    /**
     * Reset to null on every long-press; MyDialogItemClickListener3 copies it straight away only
     * when it is non-empty.
     */
    CharSequence                       mCopyText;

    /**
     * Position and comment index of the comment last long-pressed, read later by the dialog's item
     * click listener.
     */
    Holder                             mCurrentHolder;

    /**
     * Created on the thread that builds the adapter and used to delay the line count check until
     * the text has been laid out.
     */
    Handler                            mHandler     = new Handler();
    /**
     * String resource ids shown as dialog rows; the dialog adapter and the click listeners both
     * index into it, so it must not change while a dialog is open.
     */
    List<Integer>                      mDialogItems = new ArrayList<Integer>();

    public ApprovalOpinionAdapter(ApprovalOpinionFragment fragment, List<ApproveOpinion> items)
    {
        this.context = fragment.getActivity();
        this.iApprovalDynamic = fragment;
        // getDimension returns a float pixel value for the current density, and intValue truncates
        // it to whole pixels.
        this.emotionSize = Float.valueOf(MainApplication.getInstance().getResources()
                .getDimension(R.dimen.emotion_size_small)).intValue();
        this.opinionFragment = fragment;

        // The list is empty at this point in the constructor; clearing it keeps the copy step the
        // same as in setItems.
        this.items.clear();
        if (items != null && items.size() > 0)
        {
            this.items.addAll(items);
        }
    }

    public int getCount()
    {
        return items.size();
    }

    public ApproveOpinion getItem(int position)
    {
        return items.get(position);
    }

    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Replaces the contents without calling notifyDataSetChanged, so the list view only redraws
     * once that is called.
     */
    public void setItems(List<ApproveOpinion> items)
    {
        this.items.clear();
        if (items != null && items.size() > 0)
        {
            this.items.addAll(items);
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder = null;
        // Standard view holder recycling: the views are looked up once per inflated row, and
        // recycled rows reuse the holder stored in their tag.
        if (convertView == null)
        {
            convertView = MainApplication.getInstance().getInflater()
                    .inflate(R.layout.approval_opinion_item, null);
            holder = new ViewHolder();
            holder.opinionIcon = (ImageView) convertView.findViewById(R.id.opinion_icon);
            holder.opinionFirstName = (TextView) convertView.findViewById(R.id.opinion_first_name);
            holder.opinionName = (TextView) convertView.findViewById(R.id.opinion_name);
            holder.opinionStatus = (TextView) convertView.findViewById(R.id.opinion_status);
            holder.opinionTime = (TextView) convertView.findViewById(R.id.opinion_time);
            holder.opinionContent = (TextView) convertView.findViewById(R.id.opinion_content);
            holder.showAll = (TextView) convertView.findViewById(R.id.opinion_content_showall);
            holder.opinionAttach = (LinearLayout) convertView.findViewById(R.id.opinion_attach_ll);
            holder.opinionDate = (TextView) convertView.findViewById(R.id.opinion_date);
            holder.opinionDelete = (TextView) convertView.findViewById(R.id.opinion_delete);
            holder.opinionOperation = (ImageButton) convertView.findViewById(R.id.opinion_operation);

            holder.commentLayout = (LinearLayout) convertView.findViewById(R.id.comment_ll);
            holder.commentLayoutParent = (LinearLayout) convertView
                    .findViewById(R.id.comment_ll_parent);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        // A final copy is needed so the delayed runnable and the click listener below can use the
        // holder of this binding.
        final ViewHolder mHolder = holder;

        ApproveOpinion approveOpinion = items.get(position);
        // set icon
        if (approveOpinion != null)
        {
            String name = approveOpinion.getCreateUser().getDisplayName();
            UserIconUtil.getUserIcon(approveOpinion.getCreateUser().getUserId(), name,
                    holder.opinionIcon, holder.opinionFirstName);
            holder.opinionName.setText(name);

            String createDate = approveOpinion.getCreateDate();
            // An empty or missing date clears the time text so a recycled row does not keep the
            // previous opinion's time.
            if (StringUtils.hasLength(createDate))
            {
                holder.opinionTime.setText(DateUtils.timeFormat(DateUtils
                        .stringDateTimeToDate(createDate)));
            }
            else
            {
                holder.opinionTime.setText("");
            }

            final DynamicContent content = approveOpinion.getContent();
            if (content != null)
            {
                String title = content.getTitle();
                holder.opinionStatus.setText(title);
                holder.opinionContent.setVisibility(View.VISIBLE);

                if (content.getContent() != null)
                {
                    // Turns emoji codes in the text into image spans sized by emotionSize.
                    SpannableString span = EmojiUtils.getExpressionString(content.getContent(),
                            emotionSize);
                    holder.opinionContent.setText(span);
                }
                else
                {
                    // Cleared explicitly so a recycled row does not keep the text of an earlier
                    // opinion.
                    holder.opinionContent.setText(null);
                }

                // the line count is only known once the text has been laid out
                mHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        int line = mHolder.opinionContent.getLineCount();
                        // More than six laid-out lines folds the text to six lines and shows the
                        // toggle; the text view's tag records the state, "1" for folded and "0"
                        // for expanded.
                        if (line > 6)
                        {
                            mHolder.showAll.setVisibility(View.VISIBLE);
                            mHolder.showAll.setText("全文");
                            mHolder.opinionContent.setMaxLines(6);
                            mHolder.opinionContent.setTag("1");
                            // A new listener is set on every fold so it always refers to this
                            // holder; it flips the max lines between 6 and 100, updates the tag
                            // and swaps the label.
                            mHolder.showAll.setOnClickListener(new View.OnClickListener()
                            {

                                @Override
                                public void onClick(View view)
                                {
                                    String isShowAll = (String) mHolder.opinionContent.getTag();
                                    if ("1".equalsIgnoreCase(isShowAll))
                                    {
                                        mHolder.opinionContent.setMaxLines(100);
                                        mHolder.opinionContent.setTag("0");
                                        mHolder.showAll.setText("收起");

                                    }
                                    else
                                    {
                                        mHolder.opinionContent.setMaxLines(6);
                                        mHolder.opinionContent.setTag("1");
                                        mHolder.showAll.setText("全文");

                                    }
                                }
                            });
                        }
                        else
                        {
                            // Short text hides the toggle and lifts the limit back to 100 lines,
                            // undoing any fold left from the previous opinion bound to this
                            // recycled row.
                            mHolder.showAll.setVisibility(View.GONE);
                            mHolder.opinionContent.setMaxLines(100);
                            mHolder.opinionContent.setTag("0");
                        }
                    }
                }, 100);

            }
            else
            {
                // An opinion without content hides both the text and the toggle.
                holder.opinionContent.setVisibility(View.GONE);
                holder.showAll.setVisibility(View.GONE);
            }

        }

        // Attachments are shown only when the file list is non-empty; rows are built with click
        // listeners so each file can be opened or saved.
        if (approveOpinion.getContent() != null
                && approveOpinion.getContent().getFileList() != null
                && approveOpinion.getContent().getFileList().size() > 0)
        {
            holder.opinionAttach.setVisibility(View.VISIBLE);
            setFileLayout(holder.opinionAttach, approveOpinion.getContent().getFileList(), false,
                    true);
        }
        else
        {
            holder.opinionAttach.setVisibility(View.GONE);
        }

        // A new listener is created on each binding because recycled rows change position, and the
        // listener has to look up the opinion at its own position.
        holder.opinionOperation.setOnClickListener(new mButtonOnClickListener(position));

        // Comment rows are rebuilt from scratch every time the row is bound; an empty or missing
        // list hides both comment containers.
        List<Comment> comments = approveOpinion.getCommentList();
        if (comments != null && comments.size() > 0)
        {
            holder.commentLayoutParent.setVisibility(View.VISIBLE);
            holder.commentLayout.setVisibility(View.VISIBLE);
            setComment(holder.commentLayout, position);
        }
        else
        {
            holder.commentLayoutParent.setVisibility(View.GONE);
            holder.commentLayout.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Shows the open or save choices for one attachment; nothing is shown if mDialogItems is
     * empty.
     */
    private void showCustomDialog(MailAttachment item)
    {
        if (mDialogItems.size() > 0)
        {
            mDialog = new ListDialog(context);
            mDialog.setAdapter(new DialogItemIntAdapter(context, mDialogItems));
            mDialog.setOnItemClickListener(new MyDialogItemClickListener2(item));
            mDialog.show();
        }
    }

    /**
     * Shows the copy or delete choices for the comment in mCurrentHolder, which the long-click
     * listener sets just before calling this.
     */
    private void showCustomDialog()
    {
        if (mDialogItems.size() > 0)
        {
            mDialog = new ListDialog(context);
            mDialog.setAdapter(new DialogItemIntAdapter(context, mDialogItems));
            mDialog.setOnItemClickListener(new MyDialogItemClickListener3());
            mDialog.show();
        }
    }

    /**
     * Builds one comment row per comment and adds it to commentLayout after removing any earlier
     * rows. Each row's text is "name: text", or "name" plus the reply word plus "reply user: text"
     * for replies, with the names highlighted by character range.
     */
    private void setComment(LinearLayout commentLayout, int position)
    {

        commentLayout.removeAllViews();
        // One holder is shared by every comment row; its fields are reassigned to the newly
        // inflated views at the start of each loop pass, so it only ever refers to the current
        // row.
        ViewHolder2 holder = new ViewHolder2();

        ApproveOpinion approveOpinion = items.get(position);
        int index = 0;
        for (Comment comment : approveOpinion.getCommentList())
        {
            View contentView = View.inflate(context, R.layout.dynamic_comment_item, null);
            holder.content = (TextView) contentView.findViewById(R.id.comment_content);
            holder.imageLayout = (NoScrollGridView) contentView.findViewById(R.id.dynamic_image);
            holder.attachLayout = (LinearLayout) contentView.findViewById(R.id.dynamic_attach_ll);
            String name = DataUtils.getEmployeeName(comment.getCreateBy());
            String replyUser = "";
            // Offsets are counted on this plain builder string. Example: name "Ann" gives lenth1
            // 3; a reply appends the two-character reply word, so lenth2 is 5, and reply user "Bo"
            // gives lenth3 7.
            StringBuilder builder = new StringBuilder(name);
            int lenth1 = name.length();
            int lenth2 = 0;
            int lenth3 = 0;

            Long replyTo = comment.getReplyTo();
            if (replyTo != null)
            {
                builder.append("回复");
                lenth2 = builder.length();
                replyUser = DataUtils.getEmployeeName(replyTo);
                builder.append(replyUser);
                lenth3 = builder.length();
            }
            builder.append(": ");
            DynamicContent commentContent = comment.getContent();
            if (commentContent != null)
            {
                String content = commentContent.getContent();
                builder.append(content);
                // 0 is passed as isSendFailed, and true marks the images as belonging to a
                // comment.
                showImageAndFile(commentContent.getFileList(), 0, holder, true);
            }
            else
            {
                holder.imageLayout.setVisibility(View.VISIBLE);
                holder.attachLayout.setVisibility(View.VISIBLE);
            }
            String content = builder.toString();
            SpannableString span = EmojiUtils.getExpressionString(content, emotionSize);

            // Without a reply the range 0 to lenth1 + 1 also covers the colon; in the example that
            // is 0 to 4.
            if (replyTo == null)
            {
                SpanUtil.hilightUserName(context, span, name, 0, lenth1 + 1,
                        -1447447, -2039584);
            }
            else
            {
                // With a reply the name range stops at lenth1, and the reply user range runs from
                // lenth2 to lenth3 + 1, which is 5 to 8 in the example, so that range also takes
                // in the colon after the reply user.
                SpanUtil.hilightUserName(context, span, name, 0, lenth1,
                        -1447447, -2039584);
                SpanUtil.hilightUserName(context, span, replyUser, lenth2, lenth3 + 1,
                        -1447447, -2039584);
            }

            // Topic and @-mention highlighting run after the name highlighting, on the same span.
            SpanUtil.hilightTopic(span);
            SpanUtil.hilightAt(context, span, -1447447, -2039584);
            holder.content.setText(span);
            commentLayout.addView(contentView);

            // The tag tells the one shared long-click listener which opinion and which comment the
            // row belongs to; index counts from 0 in the order of getCommentList.
            Holder holder2 = new Holder();
            holder2.position = position;
            holder2.index = index++;
            contentView.setTag(holder2);
            contentView.setOnLongClickListener(mOnLongClickListener);
        }

    }

    /**
     * Splits files into images (file type 0) and other files. Images go into the grid and other
     * files into the attachment rows; each group is hidden when empty, and both are hidden when
     * the list is null or empty.
     */
    private void showImageAndFile(List<ContentFile> fileList, int isSendFailed, ViewHolder2 holder,
            boolean isComment)
    {
        if (fileList != null && fileList.size() > 0)
        {
            List<ContentFile> imageFileList = new ArrayList<ContentFile>();
            List<ContentFile> fileFileList = new ArrayList<ContentFile>();

            for (ContentFile file : fileList)
            {
                if (file.getFileType() == 0)
                {
                    imageFileList.add(file);
                }
                else
                {
                    fileFileList.add(file);
                }
            }
            if (imageFileList.size() > 0)
            {
                // Exactly four images use two columns, giving a 2 by 2 grid; any other count uses
                // three columns.
                if (imageFileList.size() == 4)
                {
                    holder.imageLayout.setNumColumns(2);
                }
                else
                {
                    holder.imageLayout.setNumColumns(3);
                }
                holder.imageLayout.setVisibility(View.VISIBLE);
                holder.imageLayout.setAdapter(new DynamicImageAdapter(context, isSendFailed,
                        imageFileList, isComment));
            }
            else
            {
                holder.imageLayout.setVisibility(View.GONE);
            }
            if (fileFileList.size() > 0)
            {
                holder.attachLayout.setVisibility(View.VISIBLE);
                setFileLayout(holder.attachLayout, fileFileList, true, true);
            }
            else
            {
                holder.attachLayout.setVisibility(View.GONE);
            }
        }
        else
        {
            holder.imageLayout.setVisibility(View.GONE);
            holder.attachLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the attachment rows for fileList, with an icon chosen from the file name. When
     * isSetClickListener is true, tapping a row turns the file into a MailAttachment and shows the
     * open or save dialog.
     */
    private void setFileLayout(ViewGroup attachLayout, List<ContentFile> fileList,
            boolean isHideFistDivider, boolean isSetClickListener)
    {
        attachLayout.removeAllViews();
        ViewHolder3 holder = new ViewHolder3();
        for (int i = 0; i < fileList.size(); i++)
        {
            final ContentFile file = fileList.get(i);
            View contentView = View.inflate(context, R.layout.dynamic_attach_file_item, null);
            holder.attachName = (TextView) contentView.findViewById(R.id.dynamic_attach_name);
            holder.attachFile = (ImageView) contentView.findViewById(R.id.dynamic_attach_file);
            int resId = FileUtils.getIconResId(file.getFileName());
            holder.attachName.setText(file.getFileName());
            holder.attachFile.setImageResource(resId);
            if (isSetClickListener)
            {
                contentView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Refilled on every tap because the comment dialog uses the same list.
                        mDialogItems.clear();
                        mDialogItems.add(R.string.mail_attachment_type_open);
                        mDialogItems.add(R.string.mail_attachment_type_save);
                        MailAttachment attachment = new MailAttachment();
                        attachment.setFileName(file.getFileName());
                        attachment.setFileSize(file.getFileLength());
                        // The source id comes from the first of image URL, small image URL and
                        // file URL that is not null.
                        if (file.getImageUrl() != null)
                        {
                            attachment.setSourceId(file.getImageUrl());
                        }
                        else if (file.getSmallImgUrl() != null)
                        {
                            attachment.setSourceId(file.getSmallImgUrl());
                        }
                        else
                        {
                            attachment.setSourceId(file.getFileUrl());
                        }

                        // Shown as a readable size with two decimal places.
                        attachment.setDisplaySize(NumberUtils.displayFileSize(file.getFileLength(),
                                2));
                        attachment.setAttachId(0l);
                        showCustomDialog(attachment);
                    }
                });
            }
            attachLayout.addView(contentView);
        }
    }

    /**
     * Acts on the open or save choice for a single attachment, finding which one was chosen by
     * looking up the clicked position in mDialogItems.
     */
    class MyDialogItemClickListener2 implements AdapterView.OnItemClickListener
    {

        private MailAttachment attachment;

        public MyDialogItemClickListener2(MailAttachment attachment)
        {
            this.attachment = attachment;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            if (mDialog != null)
            {
                mDialog.dismiss();
                int item = mDialogItems.get(position);
                switch (item)
                {
                case R.string.mail_attachment_type_open:
                    // Open uses a copy already saved in the app directory when FileUtils finds
                    // one. Otherwise it starts the download screen in open mode and waits for a
                    // result through the activity.
                    String saveFileName = FileUtils.getSaveFileName(attachment.getFileName(),
                            attachment.getSourceId());
                    File file = FileUtils.getFileInAppDir(saveFileName);
                    if (file != null)
                    {
                        FileUtils.openFile(file, context);
                    }
                    else
                    {
                        Intent intent = new Intent(context, MailAttachDownloadActivity.class);
                        intent.putExtra("attachment", attachment);
                        intent.putExtra("operation", "open");
                        intent.putExtra("action", 10004);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivityForResult(intent, 0);
                    }
                    break;
                case R.string.mail_attachment_type_save:
                    // Save is only offered a file browser when external storage is mounted;
                    // otherwise a toast reports that storage cannot be used.
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                    {
                        Intent intent2 = new Intent(context, FileExplorerActivity.class);
                        intent2.putExtra("attachment", attachment);
                        intent2.putExtra("operation", "save");
                        intent2.putExtra("action", 10004);
                        context.startActivity(intent2);
                    }
                    else
                    {
                        Utils.showToast(R.string.setting_sdcard_unusable);
                    }
                    break;
                }
            }

        }
    }

    /**
     * Carries the position of the row it was attached to, so a tap opens the creation screen for
     * that row's opinion.
     */
    class mButtonOnClickListener implements View.OnClickListener
    {

        private int mCurrentPosition;

        public mButtonOnClickListener(int mCurrentPosition)
        {
            this.mCurrentPosition = mCurrentPosition;
        }

        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
            case R.id.opinion_operation:
                ApproveOpinion approveOpinion = items.get(mCurrentPosition);
                Intent i = new Intent(context, ApprovalOpinionCreateActivity.class);
                i.putExtra("approveOpinion", approveOpinion);
                if (opinionFragment != null)
                {
                    // Started through the fragment so the result comes back to it under
                    // NEW_OPINION; if there is no fragment, nothing is started.
                    opinionFragment.startActivityForResult(i, NEW_OPINION);
                }
                break;

            default:
                break;
            }

        }

    }

    /**
     * Tag stored on each comment row. The -1 defaults mean no position or comment was set;
     * setComment always sets both to values of 0 or more.
     */
    class Holder
    {
        int position = -1;
        int index    = -1;
    }

    /**
     * A single listener shared by all comment rows; it finds its row through the view's Holder
     * tag.
     */
    MyOnLongClickListener mOnLongClickListener = new MyOnLongClickListener();

    /**
     * Chooses the dialog choices for a long-pressed comment: copy is always offered, and delete is
     * added only when the comment's creator id equals the current user id.
     */
    class MyOnLongClickListener implements View.OnLongClickListener
    {

        @Override
        public boolean onLongClick(View view)
        {
            mCurrentHolder = (Holder) view.getTag();
            mDialogItems.clear();
            mCopyText = null;
            if (mCurrentHolder.index == -1)
            {
                mDialogItems.add(R.string.dynamic_comment_copy);
            }
            else
            {
                ApproveOpinion approveOpinion = items.get(mCurrentHolder.position);
                Comment comment = approveOpinion.getCommentList().get(mCurrentHolder.index);
                long creatBy = comment.getCreateBy();
                if (creatBy == DataUtils.getUserId())
                {
                    mDialogItems.add(R.string.dynamic_comment_copy);
                    mDialogItems.add(R.string.dynamic_delete);
                }
                else
                {
                    mDialogItems.add(R.string.dynamic_comment_copy);
                }
            }
            showCustomDialog();
            // Returning true consumes the long-press so no ordinary click follows it.
            return true;
        }

    }

    /**
     * Acts on the copy or delete choice for the comment in mCurrentHolder, looked up through its
     * position and index again at click time.
     */
    class MyDialogItemClickListener3 implements AdapterView.OnItemClickListener
    {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            if (mDialog != null)
            {
                mDialog.dismiss();
                // When copy text is already set it is copied and cleared without looking up the
                // comment.
                if (!TextUtils.isEmpty(mCopyText))
                {
                    ViewHelper.copy(mCopyText);
                    mCopyText = null;
                }
                else
                {
                    ApproveOpinion approveOpinion = items.get(mCurrentHolder.position);
                    Comment comment = approveOpinion.getCommentList().get(mCurrentHolder.index);
                    int item = mDialogItems.get(position);
                    switch (item)
                    {
                    case R.string.dynamic_comment_copy:
                        // The copied text is the comment body alone, without the name prefix shown
                        // in the row.
                        mCopyText = comment.getContent().getContent();
                        if (!TextUtils.isEmpty(mCopyText))
                        {
                            ViewHelper.copy(mCopyText);
                        }
                        break;
                    case R.string.dynamic_delete:
                        deleteComment(comment);
                        break;

                    default:
                        break;
                    }
                }
            }
        }

    }

    /**
     * Handle of the pending delete request, cancelled when a new delete starts or when
     * cancleRequest is called.
     */
    private RequestResult<String> deleteCommentRequestResult;

    /**
     * Cancels any earlier delete request, shows a progress dialog and asks the server to remove
     * the comment using its opinion id and comment id. On success it removes the comment from
     * DynamicUtil's data and tells the fragment to remove it; on a server error or failure it only
     * closes the progress dialog.
     */
    public void deleteComment(final Comment comment)
    {
        if (deleteCommentRequestResult != null)
        {
            deleteCommentRequestResult.cancle();
            deleteCommentRequestResult = null;
        }
        Utils.showDialog(context);
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("dyId", comment.getOpinionId());
        paramsMap.put("commentId", comment.getId());
        deleteCommentRequestResult = HttpRequestProxy.getInstance().request(String.class,
                R.string.action_remove_comment, paramsMap, new SubRequestCallback<String>()
                {

                    @Override
                    public void success(String t)
                    {
                        Utils.showToast(R.string.dynamic_comment_delete_success);
                        DynamicUtil.deleteDynamicComment(comment);
                        iApprovalDynamic.removeDynamicComment(comment);
                        Utils.dismissDialog();
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage)
                    {
                        Utils.dismissDialog();
                    }

                    @Override
                    public void serverFailure(RetrofitError error)
                    {
                        Utils.dismissDialog();
                    }
                }, true);
    }

    /**
     * Lets the owner cancel a pending delete, for example when the screen goes away, so its
     * callback does not run afterwards.
     */
    public void cancleRequest()
    {
        if (deleteCommentRequestResult != null)
        {
            deleteCommentRequestResult.cancle();
            deleteCommentRequestResult = null;
        }
    }

    /**
     * Cached views of one opinion row, stored in the row's tag by getView.
     */
    class ViewHolder
    {
        ImageView     opinionIcon;
        TextView      opinionFirstName;
        TextView      opinionName;
        TextView      opinionStatus;
        TextView      opinionTime;
        TextView      opinionContent;
        TextView      showAll;
        LinearLayout  opinionAttach;
        TextView      opinionDate;
        TextView      opinionDelete;
        ImageButton   opinionOperation;

        LinearLayout  commentLayout;
        LinearLayout  commentLayoutParent;
    }

    /**
     * Views of one comment row: the text, the image grid and the attachment list.
     */
    class ViewHolder2
    {
        TextView       content;
        NoScrollGridView imageLayout;
        LinearLayout   attachLayout;
    }

    /**
     * Views of one attachment row, reused for every row within a single setFileLayout call.
     */
    class ViewHolder3
    {
        TextView  attachName;
        ImageView attachFile;
        TextView  attachDescript;
        View      attachDivider;
    }
}
