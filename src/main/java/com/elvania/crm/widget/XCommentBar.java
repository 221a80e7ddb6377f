/*
 * Provides a comment input bar: a text field whose send button is enabled only while the trimmed
 * text is non-empty, buttons that open image, file and contact pickers through the host fragment,
 * and a toggle between an emoji panel and the soft keyboard. initData must be called on the
 * inflated bar before any other method, because it binds every child view and stores the fragment
 * and activity that the later calls use. Picked files are added with addAttachData and shown with
 * showAttachments, and the image and file counters are kept in step with the list. Pressing send
 * only notifies the OnAddAttachmentListener; the caller then reads the text and attachments
 * through the getters.
 */
package com.elvania.crm.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elvania.crm.IOnFaceChange;
import com.elvania.crm.IRemoveAttach;
import com.elvania.crm.activity.ContactsActivity;
import com.elvania.crm.activity.PhotoAlbumActivity;
import com.elvania.crm.activity.mail.FileExplorerActivity;
import com.elvania.crm.adapter.AttachAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.constant.RequestCode;
import com.elvania.crm.data.model.mail.MailAttachment;
import com.elvania.crm.util.FileUtils;
import com.elvania.crm.util.ImageUtil;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.ViewHelper;
import com.elvania.saas.crm.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The bar is its own click listener and text watcher, and it is passed to the attachment adapter
 * as the IRemoveAttach callback.
 */
public class XCommentBar extends LinearLayout implements View.OnClickListener, TextWatcher, IRemoveAttach {
    private Activity mContext;
    private EditText mCommentEt;
    private Button mSendCommentBtn;
    private List<MailAttachment> mAttachments;
    private GridView attachmentGrid;
    private AttachAdapter attachmentAdapter;
    private OnAddAttachmentListener mListener;
    private ImageView btnImage;
    private ImageView btnFile;
    private ImageView btnAt;
    private ImageView btnFace;
    private XEmojiView xEmojiView;
    private Common.ImageCompressibility compressibility;
    private LinearLayout commentBottom;
    /**
     * Records whether the emoji panel is showing, so showFace and hideFace act and notify
     * listeners only when the state actually changes.
     */
    private boolean isFaceShow = false;
    /**
     * Raised in addAttachData, lowered in removeAttach by attachment type, and reset to zero in
     * removeAllAttach.
     */
    private int imageCount;
    private int fileCount;

    /**
     * Guarded against null and duplicate entries in setOnFaceChange, and iterated under a lock on
     * itself in showFace and hideFace.
     */
    List<IOnFaceChange> onFaceChangeList = new ArrayList<IOnFaceChange>();

    /**
     * Only the attachment list is created here; the child views are not bound until initData runs.
     */
    public XCommentBar(Context context) {
        super(context);
        mAttachments = new ArrayList<MailAttachment>();
    }

    public XCommentBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAttachments = new ArrayList<MailAttachment>();
    }

    public void setCompressibility(Common.ImageCompressibility compressibility) {
        this.compressibility = compressibility;
    }

    public interface OnAddAttachmentListener {
        void onCommitComment();
    }

    public void setOnAddAttachListener(OnAddAttachmentListener l) {
        this.mListener = l;
    }

    public void setOnFaceChange(IOnFaceChange onFaceChange) {
        if (onFaceChange != null && !onFaceChangeList.contains(onFaceChange))
            onFaceChangeList.add(onFaceChange);
    }

    private Fragment fragment;

    /**
     * startActivityForResult is called on the stored fragment, so picker results arrive in that
     * fragment's onActivityResult. The emoji panel is wired to the same EditText, so chosen emoji
     * go into the comment text.
     */
    public void initData(final Fragment fragment) {
        this.fragment = fragment;
        this.mContext = (Activity) fragment.getActivity();
        mCommentEt = (EditText) findViewById(R.id.et_comment);
        mSendCommentBtn = (Button) findViewById(R.id.btn_send_comment);
        // The button starts disabled because afterTextChanged has not run yet.
        mSendCommentBtn.setEnabled(false);
        attachmentGrid = (GridView) findViewById(R.id.gv_attach);

        btnImage = (ImageView) findViewById(R.id.btn_image);
        btnFile = (ImageView) findViewById(R.id.btn_file);
        btnAt = (ImageView) findViewById(R.id.btn_at);
        btnFace = (ImageView) findViewById(R.id.btn_face);
        xEmojiView = (XEmojiView) findViewById(R.id.emotion_layout);
        xEmojiView.initEmotionUI(mCommentEt);
        commentBottom = (LinearLayout) findViewById(R.id.comment_bottom);

        mCommentEt.addTextChangedListener(this);
        mSendCommentBtn.setOnClickListener(this);

        btnImage.setOnClickListener(this);
        btnFile.setOnClickListener(this);
        btnAt.setOnClickListener(this);
        btnFace.setOnClickListener(this);

        // Touching the text field while the input method is active closes the emoji panel, so the
        // panel and the keyboard are not shown together.
        mCommentEt.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mContext != null) {
                    Object inputObj = mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    View currentView = mContext.getCurrentFocus();
                    if (null != inputObj && null != currentView) {
                        if (((InputMethodManager) inputObj).isActive()) {
                            hideFace();
                        }
                    }
                }
                // Returning false lets the EditText go on handling the touch, for focus and cursor
                // placement.
                return false;
            }

        });
    }

    /**
     * the CommentBottom is to control XCommentBar' Visibility
     */
    public LinearLayout getCommentBottom() {
        return commentBottom;
    }

    public String getmCommentEtContent() {
        return mCommentEt.getText().toString();
    }

    public List<MailAttachment> getmAttachments() {
        return mAttachments;
    }

    public EditText getmCommentEt() {
        return mCommentEt;
    }

    public int getImageCount() {
        return imageCount;
    }

    public int getFileCount() {
        return fileCount;
    }

    /**
     * at view hidden
     */
    public void HideAtView() {
        btnAt.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // The image, file and @ actions close the emoji panel before they open another screen.
        switch (v.getId()) {
            case R.id.btn_send_comment:
                if (mListener != null) {
                    mListener.onCommitComment();
                }
                break;
            case R.id.btn_image:
                hideFace();
                onChooseImage();
                break;
            case R.id.btn_file:
                hideFace();
                onChooseFile();
                break;
            case R.id.btn_at:
                hideFace();
                onAt();
                break;
            case R.id.btn_face:
                if (!isFaceShow) {
                    showFace();
                } else {
                    hideFace();
                }
                break;
        }
    }

    /**
     * The panel is made visible first and the keyboard is then retracted, so the panel takes the
     * keyboard's place.
     */
    private void showFace() {
        if (!isFaceShow) {
            xEmojiView.setVisibility(View.VISIBLE);
            isFaceShow = true;
            ViewHelper.retractKeyboard(mContext);
            synchronized (onFaceChangeList) {
                for (IOnFaceChange onFaceChange : onFaceChangeList) {
                    onFaceChange.showFace();
                }
            }
        }
    }

    /**
     * Does nothing when the panel is already hidden, so the touch listener can call it on every
     * touch. Otherwise it reopens the keyboard on the comment field.
     */
    public void hideFace() {
        if (isFaceShow) {
            xEmojiView.setVisibility(View.GONE);
            isFaceShow = false;
            ViewHelper.showKeyboard(mCommentEt);
            synchronized (onFaceChangeList) {
                for (IOnFaceChange onFaceChange : onFaceChangeList) {
                    onFaceChange.hideFace();
                }
            }
        }
    }

    /**
     * The grid is hidden but the adapter is not notified; its contents are refreshed on the next
     * showAttachments call.
     */
    public void removeAllAttach() {
        mAttachments.clear();
        imageCount = 0;
        fileCount = 0;
        attachmentGrid.setVisibility(View.GONE);
    }

    @Override
    public void afterTextChanged(Editable s) {
        String content = s.toString().trim();
        // The text is trimmed, so input of only spaces, for example "   ", has length 0 and leaves
        // sending disabled.
        if (s.toString().trim().length() > 0) {
            mSendCommentBtn.setEnabled(true);
            mSendCommentBtn.setTextColor(ColorStateList.valueOf(Color.WHITE));
            mSendCommentBtn.setBackgroundResource(R.drawable.dynamic_btn_send_selector);
        } else {
            mSendCommentBtn.setEnabled(false);
            mSendCommentBtn.setTextColor(ColorStateList.valueOf(Color.BLACK));
            mSendCommentBtn.setBackgroundResource(R.drawable.dynamic_btn_send_unenable);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Anything that is not an existing regular file is ignored silently. The extension is the text
     * after the last dot of the absolute path, so "/sdcard/photo.jpg" gives "jpg" and a path with
     * no dot gives "". The grid is not refreshed here; call showAttachments afterwards.
     */
    public void addAttachData(String attachmentPath, boolean isImage) {
        File attachFile = new File(attachmentPath);
        if (null != attachFile && attachFile.exists() && attachFile.isFile()) {
            String annexName = attachFile.getName();
            String path = attachFile.getAbsolutePath();
            String attExtension = "";
            int lastIndex = path.lastIndexOf(".");
            if (lastIndex != -1)
                attExtension = path.substring(lastIndex + 1, path.length());
            MailAttachment att = new MailAttachment();
            att.setFilePath(attachmentPath);
            att.setFileName(annexName);
            att.setAttExtension(attExtension);
            // File.length() gives the size in bytes. For images it is replaced by the estimate
            // that ImageUtil computes from the compressibility set through setCompressibility.
            Long fileSize = attachFile.length();
            mAttachments.add(att);
            if (isImage) {
                // Type 0 marks an image and type 1 a file; removeAttach reads this value to choose
                // which counter to lower.
                att.setType(0);
                imageCount++;
                fileSize = ImageUtil.getCompressibilitySize(attachmentPath, fileSize, compressibility);
            } else {
                att.setType(1);
                fileCount++;
            }

            att.setFileSize(fileSize);

        }
    }

    /**
     * The grid is visible only while there is at least one attachment. The adapter is created on
     * the first call and receives the list on later calls.
     */
    public void showAttachments() {
        if (mAttachments != null && mAttachments.size() != 0)
            attachmentGrid.setVisibility(View.VISIBLE);
        else
            attachmentGrid.setVisibility(View.GONE);

        if (attachmentAdapter == null) {
            attachmentAdapter = new AttachAdapter(mContext, this, mAttachments);
            attachmentGrid.setAdapter(attachmentAdapter);
        } else {
            attachmentAdapter.setItems(mAttachments);
            attachmentAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void removeAttach(int position) {
        // Positions outside the list are ignored, so the counters cannot drift on a bad index.
        if (position >= 0 && position < mAttachments.size()) {
            MailAttachment att = mAttachments.get(position);
            if (att.getType() == 0) {
                imageCount--;
            } else {
                fileCount--;
            }
            mAttachments.remove(position);
            showAttachments();
        }
    }

    /**
     * The album opens only when some app can handle the image-capture intent; the result comes
     * back to the fragment under request code 1001.
     */
    public void onChooseImage() {
        if (FileUtils.isIntentAvaliable(mContext, MediaStore.ACTION_IMAGE_CAPTURE)) {
            Intent intent = new Intent(mContext, PhotoAlbumActivity.class);
            fragment.startActivityForResult(intent, 1001);
        }
    }

    /**
     * The file explorer also needs external storage to be mounted; otherwise a toast is shown and
     * nothing is started.
     */
    public void onChooseFile() {
        if (FileUtils.isIntentAvaliable(mContext, MediaStore.ACTION_IMAGE_CAPTURE)) {
            String state = Environment.getExternalStorageState();
            if (state.equals(Environment.MEDIA_MOUNTED)) {
                Intent intent = new Intent(mContext, FileExplorerActivity.class);
                intent.putExtra("operation", "upload");
                fragment.startActivityForResult(intent, 1007);
            } else {
                Utils.showToast(R.string.mail_SD_unavailable);
            }

        }
    }

    /**
     * The contact picker receives the DYNAMIC module value, and its result returns to the fragment
     * under DYNAMIC_AT_SELECT.
     */
    public void onAt() {
        Intent atIntent = new Intent(mContext, ContactsActivity.class);
        atIntent.putExtra("module", Common.Module.DYNAMIC.getValue());
        fragment.startActivityForResult(atIntent, RequestCode.DYNAMIC_AT_SELECT);
    }

}
