/*
 * Lets the user view, add and remove task attachments in two lists, one for pictures and one for
 * other files, and hands the edited set back to the caller as an activity result. Attachments
 * arrive as a serializable list in the intent and are sorted by file extension into two adapters.
 * New ones come back from a photo album screen or a file explorer through onActivityResult. On
 * save the two lists are merged and returned with the ids the adapters marked for deletion and the
 * chosen image compression setting; leaving through the top-bar back button returns no result.
 */
package com.elvania.crm.activity.task;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.activity.PhotoAlbumActivity;
import com.elvania.crm.activity.im.ImagePagerViewActivity;
import com.elvania.crm.activity.mail.FileExplorerActivity;
import com.elvania.crm.adapter.task.TaskAttachmentAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.mail.MailAttachment;
import com.elvania.crm.data.model.task.TaskAttachment;
import com.elvania.crm.util.DateUtils;
import com.elvania.crm.util.FileUtils;
import com.elvania.crm.util.ImageUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.task.TaskUtils;
import com.elvania.crm.widget.NoScrollListView;
import com.elvania.saas.crm.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 任务附件
 */
public class TaskAttachmentActivity extends CommonActivity implements View.OnClickListener {
    private NoScrollListView nslvImage;
    private NoScrollListView nslvFile;
    private ImageView ivAddPicture;
    private ImageView ivAddFile;
    private LinearLayout llPicture;
    private LinearLayout llFile;

    /**
     * Replaced in onCreate by the intent's list, which may be null; init skips the split then.
     */
    private ArrayList<TaskAttachment> attachments = new ArrayList<TaskAttachment>();
    /**
     * Filled once by init; after that the adapters hold the working lists, and onTvRightNextClick
     * reads them back from the adapters.
     */
    private ArrayList<TaskAttachment> pictures = new ArrayList<TaskAttachment>();
    private ArrayList<TaskAttachment> files = new ArrayList<TaskAttachment>();
    private TaskAttachmentAdapter picturesAdapter;
    private TaskAttachmentAdapter filesAdapter;

    /**
     * Request codes for startActivityForResult, matched again in onActivityResult.
     */
    private final int ADD_PICTURE = 0;
    private final int ADD_fILE = 1;

    private boolean hideDeleteBtn;// 是否隐藏删除按钮

    /**
     * Set from the photo picker's result and returned on save; stays null if no photo was picked
     * while this screen was open.
     */
    private Common.ImageCompressibility compressibility;

    @Override
    protected int getLayoutResID() {
        return R.layout.task_attachment;
    }

    @Override
    protected void findView() {
        super.findView();
        ivAddPicture = (ImageView) findViewById(R.id.iv_add_picture);
        ivAddFile = (ImageView) findViewById(R.id.iv_add_file);
        nslvImage = (NoScrollListView) findViewById(R.id.nslv_image);
        nslvFile = (NoScrollListView) findViewById(R.id.nslv_file);
        llFile = (LinearLayout) findViewById(R.id.ll_add_file);
        llPicture = (LinearLayout) findViewById(R.id.ll_add_picture);
    }

    @Override
    protected void setListener() {
        super.setListener();
        ivAddPicture.setOnClickListener(this);
        ivAddFile.setOnClickListener(this);
        nslvImage.setOnItemClickListener(new OnPictureItemClickListener());
        nslvFile.setOnItemClickListener(new OnFileItemClickListener());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        getTopbarTitle().setText(R.string.task_attachment);

        attachments = (ArrayList<TaskAttachment>) getIntent().getSerializableExtra("attachments");
        // When this extra is true, delete buttons are hidden, both add rows are removed and no
        // save button appears, so the screen only displays attachments.
        hideDeleteBtn = getIntent().getBooleanExtra("canDelete", false);// 是否显示编辑

        if (!hideDeleteBtn) {
            setTvRightNextText(R.string.common_save);
        }
        else {
            llFile.setVisibility(View.GONE);
            llPicture.setVisibility(View.GONE);
        }

        // init must run before showData, because the adapters are built on the pictures and files
        // lists that init fills.
        init();
        showData();
    }

    /**
     * Sorts each incoming attachment by the extension of its file name: anything
     * FileUtils.isPictrue accepts goes to pictures, everything else to files.
     */
    private void init() {
        if (attachments != null) {
            for (TaskAttachment att : attachments) {
                String fileExt = FileUtils.getExtension(att.getFileName());
                if (FileUtils.isPictrue(fileExt)) {
                    pictures.add(att);
                }
                else {
                    files.add(att);
                }
            }
        }
    }

    /**
     * Creates each adapter on the first call and passes on the delete-button flag; later calls
     * only swap in the current list and refresh.
     */
    private void showData() {
        if (picturesAdapter == null) {
            picturesAdapter = new TaskAttachmentAdapter(this, pictures);
            nslvImage.setAdapter(picturesAdapter);
            picturesAdapter.setHideDeleteBtn(hideDeleteBtn);
        }
        else {
            picturesAdapter.setItems(pictures);
            picturesAdapter.notifyDataSetChanged();
        }

        if (filesAdapter == null) {
            filesAdapter = new TaskAttachmentAdapter(this, files);
            nslvFile.setAdapter(filesAdapter);
            filesAdapter.setHideDeleteBtn(hideDeleteBtn);
        }
        else {
            filesAdapter.setItems(files);
            filesAdapter.notifyDataSetChanged();
        }
    }

    class OnPictureItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (picturesAdapter != null) {
                ArrayList<TaskAttachment> attachments = picturesAdapter.getItems();
                if (attachments != null) {
                    // All picture attachments are turned into one URI array, so the pager can
                    // swipe through every picture, starting at the tapped position.
                    String[] uriArray = TaskUtils.getUriArray(attachments);
                    if (uriArray != null && uriArray.length > 0) {
                        Intent intent = new Intent(TaskAttachmentActivity.this, ImagePagerViewActivity.class);
                        intent.putExtra("image_index", position);
                        intent.putExtra("image_urls", uriArray);
                        intent.putExtra("show_indicator", true);
                        startActivity(intent);
                        overridePendingTransition(R.anim.scale_in, R.anim.alpha_in);
                    }
                }
            }
        }
    }

    class OnFileItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (filesAdapter != null) {
                ArrayList<TaskAttachment> files = filesAdapter.getItems();
                if (files != null) {
                    // position indexes the adapter's list directly, so this must be the same list
                    // the adapter is showing.
                    TaskAttachment item = files.get(position);
                    MailAttachment mailAttachment = FileUtils.toMailAttachment(item);
                    FileUtils.openMailAttachment(TaskAttachmentActivity.this, mailAttachment);
                }
            }
        }
    }

    @Override
    protected void onTvLeftClick() {
        finish();
    }

    @Override
    protected void onTvRightNextClick() {
        pictures = picturesAdapter.getItems();
        files = filesAdapter.getItems();
        // Caps the total at nine, e.g. 6 pictures and 4 files give 10 and only show a toast, while
        // 5 and 4 pass.
        if (pictures.size() + files.size() > 9) {
            showToast("附件总数不能大于9");
        }
        else {
            // Files are appended to the adapter's picture list, so the returned list holds
            // pictures first, then files; the delete ids are merged the same way.
            pictures.addAll(files);

            ArrayList<String> deletePictureIds = picturesAdapter.getDeleteIds();
            ArrayList<String> deleteFileIds = filesAdapter.getDeleteIds();
            deletePictureIds.addAll(deleteFileIds);

            Intent data = new Intent();
            data.putExtra("attachments", pictures);
            data.putExtra("deleteIds", deletePictureIds);
            data.putExtra("compressibility", compressibility);
            // RESULT_OK with these extras lets the caller apply the additions and the deletions
            // together.
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.iv_add_picture: {
                // The photo album opens only when the device has an app for taking pictures;
                // otherwise the tap does nothing.
                if (FileUtils.isIntentAvaliable(this, MediaStore.ACTION_IMAGE_CAPTURE)) {
                    Intent intent = new Intent(TaskAttachmentActivity.this, PhotoAlbumActivity.class);
                    startActivityForResult(intent, ADD_PICTURE);
                }

                break;
            }

            case R.id.iv_add_file: {
                // The file explorer needs both an image-capture app and mounted external storage;
                // without storage a toast is shown instead.
                if (FileUtils.isIntentAvaliable(this, MediaStore.ACTION_IMAGE_CAPTURE)) {
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        Intent intent = new Intent(this, FileExplorerActivity.class);
                        intent.putExtra("operation", "upload");
                        startActivityForResult(intent, ADD_fILE);
                    }
                    else {
                        Utils.showToast(R.string.mail_SD_unavailable);
                    }
                }

                break;
            }

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled pickers return other result codes and are ignored, leaving both lists as they
        // were.
        if (RESULT_OK == resultCode) {
            switch (requestCode) {
                case ADD_PICTURE: {
                    handlePickPhoto(data);
                    break;
                }

                case ADD_fILE: {
                    handlePickFile(data);
                    break;
                }

                default:
                    break;
            }
        }
    }

    private void handlePickPhoto(Intent data) {
        // The compression choice from the latest photo pick replaces any earlier one and is used
        // for the sizes computed below.
        compressibility = (Common.ImageCompressibility) data.getSerializableExtra("compressibility");
        @SuppressWarnings("unchecked")
        List<String> uris = (List<String>) data.getSerializableExtra("uris");
        if (uris != null) {
            if (picturesAdapter != null) {
                ArrayList<TaskAttachment> items = new ArrayList<TaskAttachment>();
                for (String uri : uris) {
                    // Empty URIs are skipped and produce no attachment.
                    if (StringUtils.hasLength(uri)) {
                        String filePath = uri.replace("file://", "");
                        String fileExt = FileUtils.getExtension(filePath);
                        boolean isPictrue = FileUtils.isPictrue(fileExt);
                        File file = new File(filePath);
                        long length = file.length();
                        // Pictures are listed with the size ImageUtil works out for the chosen
                        // compression; other files keep their size on disk.
                        if (isPictrue) {
                            length = ImageUtil.getCompressibilitySize(filePath, length, compressibility);
                        }

                        TaskAttachment item = new TaskAttachment();
                        item.setFilePath(uri);
                        item.setFileExt(fileExt);
                        item.setFileName(file.getName());
                        item.setFileSize(length);
                        // The created date is today's date formatted as yyyy-MM-dd.
                        item.setCreatedDate(DateUtils.getDateString(new Date(), "yyyy-MM-dd"));
                        items.add(item);
                    }
                }
                // All picked images go to the adapter in one batch.
                picturesAdapter.addPictrues(items);
            }
        }
    }

    private void handlePickFile(Intent data) {
        if (data != null) {
            // The file explorer returns a single path; no attachment is added when it is missing.
            String filePath = data.getExtras().getString("filePath");
            if (filePath != null) {
                File file = new File(filePath);

                TaskAttachment item = new TaskAttachment();
                item.setFilePath(filePath);
                item.setFileExt(FileUtils.getExtension(filePath));
                item.setFileName(file.getName());
                // A picked file keeps its raw size, since no compression is applied here.
                item.setFileSize(file.length());
                item.setCreatedDate(DateUtils.getDateString(new Date(), "yyyy-MM-dd"));

                filesAdapter.addFile(item);
            }
        }
    }
}
