/*
 * Screen for writing either a comment on a work report or a reply to it, with text, dictated
 * speech, and image and file attachments. Picked images and files come back through
 * onActivityResult. They go into mAttachments, while imageCount and fileCount are kept in step
 * with that list. On send, the activity builds a Comment or a Dynamic, finishes itself, and starts
 * WorkReportService with the object in a bundle. The send button's enabled state depends on
 * mDynamicType and on whether the text is non-blank. Leaving with unsent text or attachments first
 * asks for confirmation.
 */
package com.elvania.crm.activity.workreport;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.elvania.crm.IRemoveAttach;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.activity.PhotoAlbumActivity;
import com.elvania.crm.activity.mail.FileExplorerActivity;
import com.elvania.crm.adapter.AttachAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.customer.CboValue;
import com.elvania.crm.data.model.dynamic.Comment;
import com.elvania.crm.data.model.dynamic.ContentFile;
import com.elvania.crm.data.model.dynamic.Dynamic;
import com.elvania.crm.data.model.dynamic.DynamicContent;
import com.elvania.crm.data.model.mail.MailAttachment;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.service.WorkReportService;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.FileUtils;
import com.elvania.crm.util.FlyTekSpeechUtil;
import com.elvania.crm.util.ImageUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.ViewHelper;
import com.elvania.crm.widget.NoScrollGridView;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.saas.crm.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WorkReportReplyApprovalActivity extends CommonActivity implements IRemoveAttach, View.OnClickListener,
        FlyTekSpeechUtil.FlyTekRecordListener {
    private View btnSpeech;

    private TextView btnSend;

    private View btnImage;

    private View btnFile;

    private EditText mContent;

    private View empty2;

    private NoScrollGridView attachmentGrid;

    /**
     * Number of image attachments (type 0) in mAttachments. It goes up in addAttachData, goes down
     * in removeAttach, and handlePickPhoto stops adding at 10.
     */
    private int imageCount;

    /**
     * Number of file attachments (type 1) in mAttachments, kept the same way as imageCount and
     * capped at 10 by handleChooseFile.
     */
    private int fileCount;

    // 附件适配器
    private AttachAdapter attachmentAdapter;

    // 附件列表
    private List<MailAttachment> mAttachments;

    @SuppressWarnings("rawtypes")
    private RequestResult<List<CboValue>> cboValuesRequestResult;

    // 动态类型
    private CboValue mCurrentType;

    // 发送类型(21 时发送按钮始终可用)
    int mDynamicType;

    /**
     * Parsed with Long.valueOf when the Dynamic is built, so it must hold digits when not null.
     */
    private String mGroupId;

    private String deptName = "公开";

    private String deptId = "10000";

    private String userGroupId;

    // 传给发送服务的 id
    private Long id = null;

    private String mGroupName;

    /**
     * Set from the photo picker result. It scales each image's reported size and is forwarded to
     * the send service.
     */
    private Common.ImageCompressibility compressibility;

    /**
     * Dynamic that a comment belongs to. It is stamped on the Comment and on each of its files.
     */
    private String mCurrentDynamicId;

    /**
     * 0 sends a comment, and any other value (default -1) sends a reply.
     */
    private int actionType;

    private int mGroupTypeId;

    /**
     * Created on the first speech click and reused after that; recognised text arrives in
     * onResult.
     */
    private FlyTekSpeechUtil speechUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        setTvRightNextText(R.string.send);
        btnSend = getTvRightNext();

        mCurrentType = (CboValue) getIntent().getSerializableExtra("cboValue");
        getTopbarTitle().setText(getIntent().getStringExtra("topBarTitle"));
        // Defaults to 9 when the extra is absent. Type 21 enables send at once, and the text
        // watcher then never disables it.
        mDynamicType = getIntent().getIntExtra("mDynamicType", 9);
        // Defaults to -2 when the caller passes no id. It is forwarded only on the reply path.
        id = getIntent().getLongExtra("id", -2);
        if (mDynamicType == 21) {
            btnSend.setEnabled(true);
            btnSend.setTextColor(getResources().getColor(R.color.white));
        } else {
            btnSend.setEnabled(false);
            btnSend.setTextColor(getResources().getColor(R.color.unable_send));
        }

        mGroupTypeId = getIntent().getIntExtra("groupTypeId", Common.ItemTypeEnum.Dynamic.getValue());
        mGroupId = getIntent().getStringExtra("groupId");
        mGroupName = getIntent().getStringExtra("groupName");
        mCurrentDynamicId = getIntent().getStringExtra("mCurrentDynamicId");
        actionType = getIntent().getIntExtra("actionType", -1);
        // removeAttach, createDialog and both send paths read this list.
        mAttachments = new ArrayList<MailAttachment>();
    }

    @Override
    public void removeAttach(int position) {
        if (position >= 0 && position < mAttachments.size()) {
            MailAttachment attachment = mAttachments.get(position);
            if (attachment.getType() == 0) {
                imageCount--;
            } else {
                fileCount--;
            }
            mAttachments.remove(position);
            showAttachments(mAttachments);
        }
    }

    @Override
    protected void findView() {
        super.findView();
        mContent = (EditText) findViewById(R.id.et_content);

        btnSpeech = findViewById(R.id.dynamic_btn_speech);
        btnImage = findViewById(R.id.dynamic_btn_image);
        btnFile = findViewById(R.id.dynamic_btn_file);
        empty2 = findViewById(R.id.dynamic_empty_2);

        // Image and file buttons are shown explicitly, so this layout always offers both pickers.
        btnImage.setVisibility(View.VISIBLE);
        btnFile.setVisibility(View.VISIBLE);
        empty2.setVisibility(View.VISIBLE);

        attachmentGrid = (NoScrollGridView) findViewById(R.id.gv_attach);
        mContent.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence content, int arg1, int arg2, int arg3) {
            }

            @Override
            public void beforeTextChanged(CharSequence content, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Type 21 keeps send always enabled, so text changes must not touch the button.
                if (mDynamicType == 21) {
                    return;
                }

                // Whitespace-only text such as "   " trims to empty and disables send.
                if (editable.length() > 0 && !TextUtils.isEmpty(editable.toString().trim())) {
                    btnSend.setEnabled(true);
                    btnSend.setTextColor(getResources().getColor(R.color.white));
                } else {
                    btnSend.setEnabled(false);
                    btnSend.setTextColor(getResources().getColor(R.color.unable_send));
                }
            }
        });
    }

    @Override
    protected void setListener() {
        super.setListener();
        btnSpeech.setOnClickListener(this);
        btnImage.setOnClickListener(this);
        btnFile.setOnClickListener(this);
    }

    /**
     * Set only by the confirm dialog on the back path. The repeated onBackPressed call then skips
     * the dialog and really goes back.
     */
    boolean isBack;

    @Override
    protected void onTvLeftClick() {
        // The screen closes directly only when no confirmation dialog was needed.
        if (!createDialog(false)) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (isBack) {
            super.onBackPressed();
        } else {
            // When the dialog is shown, back is consumed and the screen stays until the user
            // confirms.
            if (!createDialog(true)) {
                super.onBackPressed();
            }
        }
    }

    /**
     * Returns true when a dialog was shown, so the caller must not close the screen itself. Any
     * attachment or any typed character, even spaces, triggers it. Confirming re-enters
     * onBackPressed with isBack set, or finishes for the left button, while cancelling leaves the
     * screen as it was.
     */
    private boolean createDialog(final boolean BackEvent) {
        boolean isCreateDialog = false;
        if (mAttachments.size() > 0 || mContent.getText().length()>0) {
            ConfirmDialog confirmDialog = new ConfirmDialog(WorkReportReplyApprovalActivity.this);
            confirmDialog.setMessageText(getString(R.string.work_report_exit_tip));
            confirmDialog.setCenter(true);
            confirmDialog.setmCancelText(getString(R.string.cancel));

            confirmDialog.setShowConfirm(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (BackEvent) {
                        isBack = true;
                        onBackPressed();
                    } else {
                        finish();
                    }
                }
            });

            confirmDialog.show();
            isCreateDialog = true;
        }
        return isCreateDialog;
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.work_report_reply_approval;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results are handled. For any of them the keyboard is brought back after
        // a 150 ms delay, whichever request returned.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1001:
                    if (resultCode == RESULT_OK) {
                        // Request 1001 is the photo album, which returns the chosen paths under
                        // "uris". compressibility is stored before handlePickPhoto because
                        // addAttachData uses it to size images.
                        List<String> uris = (List<String>) data.getSerializableExtra("uris");
                        if (uris != null && uris.size() > 0) {
                            compressibility = (Common.ImageCompressibility) data.getSerializableExtra("compressibility");
                            handlePickPhoto(uris);
                        }
                    }
                    break;

                // Request 1007 is the file explorer, whose chosen path is read by
                // handleChooseFile.
                case 1007:
                    if (data != null) {
                        handleChooseFile(data);
                    }
                    break;
            }
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    ViewHelper.showKeyboard(mContent);
                }
            }, 150);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // 语音
            case R.id.dynamic_btn_speech:
                if (speechUtil == null) {
                    speechUtil = new FlyTekSpeechUtil(this);
                }
                speechUtil.startSpeech(this);
                break;

            // 相册
            case R.id.dynamic_btn_image:
                // The album opens only when the device can resolve an image-capture intent;
                // otherwise the click does nothing.
                if (FileUtils.isIntentAvaliable(this, MediaStore.ACTION_IMAGE_CAPTURE)) {
                    Intent intent = new Intent(this, PhotoAlbumActivity.class);
                    intent.putExtra("reportAttach", true);
                    startActivityForResult(intent, 1001);
                }
                break;

            // 文件
            case R.id.dynamic_btn_file:
                // The file picker has the same image-capture check, and also needs mounted
                // external storage.
                if (FileUtils.isIntentAvaliable(this, MediaStore.ACTION_IMAGE_CAPTURE)) {
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        // 选择文件
                        Intent intent = new Intent(this, FileExplorerActivity.class);
                        intent.putExtra("operation", "upload");
                        startActivityForResult(intent, 1007);
                    } else {
                        showToast(R.string.mail_SD_unavailable);
                    }
                }
                break;
        }
    }

    /**
     * 从手机图库获取图片
     * 
     * @Title handlePickPhoto
     */
    private void handlePickPhoto(List<String> uris) {
        // Each path is checked on its own against the limit. With 8 images and 4 picked, two are
        // added (8 to 9 to 10) and the other two each show the limit toast.
        for (String temp : uris) {
            if (!TextUtils.isEmpty(temp)) {
                temp = temp.replace("file://", "");

                if (imageCount < 10) {
                    addAttachData(temp, true);
                } else {
                    showToast(R.string.work_report_image_count_limit);
                }
            }
        }
        showAttachments(mAttachments);
    }

    /**
     * 处理文件响应
     * 
     * @Title handleChooseFile
     * @param data
     */
    private void handleChooseFile(Intent data) {
        // A result without a "filePath" extra is ignored silently, and an empty path shows the
        // not-found toast.
        if (data.getExtras() != null && data.getExtras().containsKey("filePath")) {
            String path = data.getExtras().getString("filePath");
            if (!TextUtils.isEmpty(path)) {
                if (fileCount < 10) {
                    addAttachData(path, false);
                    showAttachments(mAttachments);
                } else {
                    showToast(R.string.dynamic_file_limit);
                }
            } else {
                showToast(R.string.im_file_notfound);
            }
        }
    }

    /**
     * 将附件显示界面对应的值放入对象中
     * 
     * @Title addAttachData
     * @param attachmentPath
     * @param isImage
     */
    private void addAttachData(String attachmentPath, boolean isImage) {
        // Paths that do not exist or are directories are dropped silently and leave the counters
        // unchanged.
        File file = new File(attachmentPath);
        if (file != null && file.exists() && file.isFile()) {
            String annexName = file.getName();
            String path = file.getAbsolutePath();
            String attExtension = "";

            // Extension is the text after the last dot, so "report.final.pdf" gives "pdf", and a
            // path with no dot gives "".
            int lastIndex = path.lastIndexOf(".");
            if (lastIndex != -1) {
                attExtension = path.substring(lastIndex + 1, path.length());
            }

            MailAttachment attachment = new MailAttachment();
            attachment.setFilePath(attachmentPath);
            attachment.setFileName(annexName);
            attachment.setAttExtension(attExtension);
            long fileSize = file.length();
            if (isImage) {
                // Type 0 marks an image and type 1 a file. removeAttach and getFileList both
                // branch on this.
                attachment.setType(0);
                // Images report an estimated size after compression instead of the raw file
                // length.
                fileSize = ImageUtil.getCompressibilitySize(attachmentPath, fileSize, compressibility);
                imageCount++;
            } else {
                attachment.setType(1);
                fileCount++;
            }
            attachment.setFileSize(fileSize);

            mAttachments.add(attachment);
        }
    }

    @SuppressWarnings("deprecation")
    private void showAttachments(List<MailAttachment> attachments) {
        if (attachments == null || attachments.size() == 0) {
            attachmentGrid.setVisibility(View.GONE);
        } else {
            attachmentGrid.setVisibility(View.VISIBLE);
        }
        if (attachmentAdapter == null) {
            attachmentAdapter = new AttachAdapter(this, this, attachments);
            attachmentGrid.setAdapter(attachmentAdapter);
        } else {
            attachmentAdapter.setItems(attachments);
            attachmentAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onTvRightNextClick() {
        // The send is refused when there are more than 10 attachments in total. Up to 10 images
        // and 10 files can be attached, so for example 6 images plus 5 files is blocked here.
        if (mAttachments != null && mAttachments.size() > 10) {
            showToast("附件数量不能大于10");
        } else {
            ViewHelper.retractKeyboard(this);
            // actionType 0 posts a comment; every other value posts a reply.
            if (actionType == 0) {
                sendReportComment();
            } else {
                sendReportReplyCheck();
            }
        }
    }

    /**
     * Extracts the topic text from the content and limits it to 200 bytes in GB2312. For example,
     * 120 Chinese characters encode to 240 bytes and are rejected. If that charset is unavailable,
     * the limit falls back to 100 characters, counting each character as two bytes.
     */
    public void sendReportReplyCheck() {
        int topicLen = 200;

        String topics = DataUtils.getTopics(mContent.getText().toString());

        try {
            if (!TextUtils.isEmpty(topics) && topics.getBytes("gb2312").length > topicLen) {
                Utils.showToast("不允许超过200个字符");
                return;
            }
        } catch (UnsupportedEncodingException e) {
            if (!TextUtils.isEmpty(topics) && topics.length() > topicLen / 2) {
                Utils.showToast("不允许超过200个字符");
                return;
            }
        }

        Dynamic dynamic = saveSendFailedReportReplyCheck();
        Bundle bundle = new Bundle();
        bundle.putSerializable("dynamic", dynamic);
        bundle.putSerializable("compressibility", compressibility);
        if (getIntent().getStringExtra("topBarName") != null) {
            bundle.putString("topBarName", getIntent().getStringExtra("topBarName"));
        }

        // The activity reports success and finishes before the service starts, so sending goes on
        // without this screen.
        setResult(RESULT_OK);
        this.finish();
        if (dynamic != null) {
            // The reply path passes the type, id and group type, and asks the service to show
            // errors and add the first date.
            Intent intent = new Intent(this, WorkReportService.class);
            intent.putExtra("send_Dynamic_bundle", bundle);
            intent.putExtra("Send_Dynamic_Type", mDynamicType);
            intent.putExtra("Send_Dynamic_Id", id);
            intent.putExtra("Send_Dynamic_group_type", mGroupTypeId);
            intent.putExtra("send_dynamic_show_error", true);
            intent.putExtra("send_dynamic_add_first_date", true);

            startService(intent);
        }
    }

    public void sendReportComment() {
        // Comment gets a random 24-character id, the current local time as "yyyy-MM-dd HH:mm:ss",
        // the user id, and the trimmed text.
        this.finish();
        Comment comment = new Comment();
        String id = StringUtils.getRandomString(24);
        comment.setId(id);
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = sDateFormat.format(new Date());
        comment.setCreateDate(date);
        Long userId = DataUtils.getUserId();
        comment.setCreateBy(userId);
        String contentStr = mContent.getText().toString().trim();
        DynamicContent content = new DynamicContent(contentStr);

        // Files are attached to the content only when there is at least one.
        List<ContentFile> fileList = getFileList(mAttachments, mCurrentDynamicId);
        if (fileList != null && fileList.size() > 0) {
            content.setFileList(fileList);
        }
        comment.setContent(content);
        comment.setDynamicId(mCurrentDynamicId);

        Bundle bundle = new Bundle();
        bundle.putSerializable("compressibility", compressibility);
        bundle.putSerializable("comment", comment);
        // Unlike a reply, no id or group type is sent, and the add-first-date flag is false.
        Intent intent = new Intent(this, WorkReportService.class);
        intent.putExtra("send_Dynamic_bundle", bundle);
        intent.putExtra("Send_Dynamic_Type", mDynamicType);
        intent.putExtra("send_dynamic_show_error", true);
        intent.putExtra("send_dynamic_add_first_date", false);
        startService(intent);
    }

    /**
     * Maps each attachment to a ContentFile with a fresh random id. Images use their local path
     * for both the image and thumbnail URLs, and files use it as the file URL. A null list gives
     * an empty list, never null.
     */
    private List<ContentFile> getFileList(List<MailAttachment> attachments, String id) {
        List<ContentFile> fileList = new ArrayList<ContentFile>();
        if (attachments != null) {
            for (MailAttachment attachment : attachments) {
                ContentFile file = new ContentFile();
                file.setFileLength(attachment.getFileSize());
                file.setFileName(attachment.getFileName());
                if (attachment.getType() == 0) {
                    file.setFileType(0);
                    file.setImageUrl(attachment.getFilePath());
                    file.setSmallImgUrl(attachment.getFilePath());
                } else {
                    file.setFileType(1);
                    file.setFileUrl(attachment.getFilePath());
                }
                file.setDynamicId(id);
                file.setId(StringUtils.getRandomString(24));
                fileList.add(file);
            }
        }
        return fileList;
    }

    protected Dynamic saveSendFailedReportReplyCheck() {
        // Builds the reply as a Dynamic with send-failed state 2. Its content and files reuse the
        // Dynamic's new random id. The text is passed through clearTopicBlankSpace without
        // trimming. The item type is set only when a cboValue was supplied.
        Dynamic dynamic = new Dynamic();
        dynamic.setIsSendFailed(2);
        String id = StringUtils.getRandomString(24);
        dynamic.setId(id);
        Long userId = DataUtils.getUserId();
        dynamic.setCreateBy(userId);
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = sDateFormat.format(new Date());
        dynamic.setCreateDate(date);

        DynamicContent content = new DynamicContent();
        content.setDynamicId(id);

        List<ContentFile> fileList = getFileList(mAttachments, id);
        if (fileList != null && fileList.size() > 0) {
            content.setFileList(fileList);
        }

        String contentStr = mContent.getText().toString();
        String resultContent = DataUtils.clearTopicBlankSpace(contentStr);
        content.setContent(resultContent);
        dynamic.setContent(content);
        dynamic.setGroupTypeId(mGroupTypeId);
        if (mCurrentType != null) {
            dynamic.setItemTypeId(mCurrentType.getValue());
            dynamic.setItemTypeText(mCurrentType.getLabel());
        }
        if (mGroupId != null) {
            dynamic.setGroupId(Long.valueOf(mGroupId));
        }
        dynamic.setGroupName(mGroupName);

        return dynamic;
    }

    @Override
    protected void onStop() {
        // Cancels any pending type request and clears the reference, so a later response is not
        // used after the screen stops.
        if (cboValuesRequestResult != null) {
            cboValuesRequestResult.cancle();
            cboValuesRequestResult = null;
        }
        super.onStop();
    }

    @Override
    public void onResult(String resultString, RecognizerResult results, boolean isLast) {
        // Dictated text goes in at the cursor and otherwise at the end. With "abcdef" and the
        // cursor at 3, it lands after "abc". A cursor at or past the end, or none, appends.
        int index = mContent.getSelectionStart();
        Editable edit = mContent.getEditableText();
        if (index < 0 || index >= edit.length()) {
            edit.append(resultString);
        } else {
            edit.insert(index, resultString);
        }
    }

    @Override
    public void onInitError(int code) {
    }

    @Override
    public void onError(SpeechError speechError) {
    }
}
