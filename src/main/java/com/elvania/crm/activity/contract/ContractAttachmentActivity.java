/*
 * Lets the user view, add and open picture and file attachments for a contract, then either hands
 * the edited list back to the caller or uploads it. onCreate reads the attachment list and flags
 * from the Intent, init splits the list by file extension, and showData binds each half to its own
 * adapter. Picker results come back through onActivityResult and are added to the adapters and,
 * unless already present, to the list shared through ContractUtil.getContractAttachment(). On
 * save, isFromRelatedInfo picks the path: return the merged list and deleted ids with setResult,
 * or compress and upload everything in the shared list, clearing it on success.
 */
package com.elvania.crm.activity.contract;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.netease.notification.FileUploaded;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.activity.PhotoAlbumActivity;
import com.elvania.crm.activity.im.ImagePagerViewActivity;
import com.elvania.crm.activity.mail.FileExplorerActivity;
import com.elvania.crm.activity.workreport.WorkReportAttachmentAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.FileUpload;
import com.elvania.crm.data.model.mail.MailAttachment;
import com.elvania.crm.data.model.workreport.WorkReportAttachment;
import com.elvania.crm.retrofit.ProgressListener;
import com.elvania.crm.retrofit.QiniuUploadListener;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.DateUtils;
import com.elvania.crm.util.FileUtils;
import com.elvania.crm.util.ImageUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.contract.ContractUtil;
import com.elvania.crm.util.workreport.WorkReportUtil;
import com.elvania.crm.widget.NoScrollListView;
import com.elvania.saas.crm.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContractAttachmentActivity extends CommonActivity implements View.OnClickListener {

    /**
     * Request codes passed to startActivityForResult in onClick and matched in onActivityResult to
     * choose the photo or file handler.
     */
    private final int ADD_PICTURE = 0;

    private final int ADD_fILE = 1;

    private ImageView ivAddPicture;

    private ImageView ivAddFile;

    private NoScrollListView nslvImage;

    private NoScrollListView nslvFile;

    /**
     * Replaced in onCreate by the "attachments" extra, so it is null when the caller sends none;
     * init checks for that.
     */
    private ArrayList<WorkReportAttachment> attachments = new ArrayList<WorkReportAttachment>();

    /**
     * Pictures and files hold the split of attachments; onTvRightNextClick reassigns both from the
     * adapters, then appends files into pictures so one list is returned.
     */
    private ArrayList<WorkReportAttachment> pictures = new ArrayList<WorkReportAttachment>();

    private ArrayList<WorkReportAttachment> files = new ArrayList<WorkReportAttachment>();

    private WorkReportAttachmentAdapter picturesAdapter;

    private WorkReportAttachmentAdapter filesAdapter;

    private boolean editable = true; // 附件是否可操作

    /**
     * Null until a photo pick returns one; it is then passed back with the result and used for
     * image compression and size estimates.
     */
    private Common.ImageCompressibility compressibility;

    private long pId;

    private long itemId;

    /**
     * Kept so a new upload can cancel one still in flight.
     */
    private RequestResult<List<FileUploaded>> fileUploadedListRequestResult;

    /**
     * False returns the edited list to the caller; true uploads straight from this screen.
     */
    private boolean isFromRelatedInfo;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK is ignored, so backing out of a picker leaves the lists
        // unchanged.
        if (RESULT_OK == resultCode) {
            switch (requestCode) {
                case ADD_PICTURE:
                    handlePickPhoto(data);
                    break;
                case ADD_fILE:
                    handlePickFile(data);
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        attachments = (ArrayList<WorkReportAttachment>) getIntent().getSerializableExtra("attachments");
        editable = getIntent().getBooleanExtra("editable", true);
        isFromRelatedInfo = getIntent().getBooleanExtra("isFromRelatedInfo", false);
        // Both ids default to 0 and are only used as upload log parameters.
        pId = getIntent().getLongExtra("pid", 0);
        itemId = getIntent().getLongExtra("itemid", 0);
        setTvLeft(0, R.mipmap.common_back);
        setTvRightNextText(R.string.save);

        getTopbarTitle().setText(R.string.task_attachment);
        // init must run before showData, because the adapters are built over the pictures and
        // files lists that init fills.
        init();
        showData();
    }

    private void init() {
        if (attachments != null) {
            for (WorkReportAttachment att : attachments) {
                // An attachment whose extension FileUtils.isPictrue accepts goes to pictures;
                // every other one, including names it does not recognise, goes to files.
                String fileExt = FileUtils.getExtension(att.getName());
                if (FileUtils.isPictrue(fileExt)) {
                    pictures.add(att);
                } else {
                    files.add(att);
                }
            }
        }

    }

    private void showData() {
        // The first call creates each adapter; later calls reuse it and only swap its items.
        if (picturesAdapter == null) {
            picturesAdapter = new WorkReportAttachmentAdapter(this, pictures, editable);
            nslvImage.setAdapter(picturesAdapter);
        } else {
            picturesAdapter.setItems(pictures);
        }
        if (filesAdapter == null) {
            filesAdapter = new WorkReportAttachmentAdapter(this, files, editable);
            nslvFile.setAdapter(filesAdapter);
        } else {
            filesAdapter.setItems(pictures);
        }
    }

    @Override
    protected void findView() {
        super.findView();
        ivAddPicture = (ImageView) findViewById(R.id.iv_add_picture);
        ivAddFile = (ImageView) findViewById(R.id.iv_add_file);
        nslvImage = (NoScrollListView) findViewById(R.id.nslv_image);
        nslvFile = (NoScrollListView) findViewById(R.id.nslv_file);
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
    protected void onTvLeftClick() {
        finish();
    }

    @Override
    protected void onTvRightNextClick() {

        // The adapter lists reflect additions and deletions made on screen, so they are the source
        // for the save.
        pictures = picturesAdapter.getItems();
        files = filesAdapter.getItems();

        // Example: 6 pictures plus 4 files is 10, so a toast is shown and nothing is saved; 5 plus
        // 4 passes.
        if ((pictures.size() + files.size()) > 9) {
            showToast("附件总数不能超过9个");
            return;
        }

        if (!isFromRelatedInfo) {
            pictures.addAll(files);

            for (int i = 0; i < pictures.size(); i++) {
                WorkReportAttachment attachment = pictures.get(i);
                // One zero-size attachment cancels the whole save before any result is set.
                if (attachment.getFilesize() <= 0) {
                    showToast("请勿上传空附件");
                    return;
                }
            }
            ArrayList<String> deletePictureIds = picturesAdapter.getDeleteIds();
            ArrayList<String> deleteFileIds = filesAdapter.getDeleteIds();
            // Deleted ids from both adapters are merged so the caller gets a single list.
            deletePictureIds.addAll(deleteFileIds);
            Intent data = new Intent();
            data.putExtra("attachments", pictures);
            data.putExtra("deleteIds", deletePictureIds); // 删除的附件的id
            data.putExtra("compressibility", compressibility);
            setResult(RESULT_OK, data);
            finish();
        } else {
            upLoadToService();
        }
    }

    private void upLoadToService() {
        // This path uploads the shared ContractUtil list rather than the adapters' lists; an empty
        // list gives a warning and stops.
        ArrayList<WorkReportAttachment> attachments = ContractUtil.getContractAttachment();
        if (attachments.size() < 1) {
            showToast(R.string.doc_warn_upload_no_doc);
            return;
        }
        Utils.showDialog(this);
        List<FileUpload> fileUploadList = new ArrayList<>();
        for (WorkReportAttachment item : attachments) {
            File tmpFile;
            FileUpload fileUpload = new FileUpload();
            String path = item.getFilePath();
            // Items with no path are skipped and add nothing to the upload.
            if (path != null) {
                path = path.replace("file://", "");
                if (FileUtils.isPictrue(item.getFileExt())) {
                    // 压缩图片的代码
                    tmpFile = ImageUtil.compressImagePixels(path, compressibility);
                    fileUpload.setIsImageType(true);
                    BitmapFactory.Options opts = ImageUtil.getImageOptions(tmpFile.getPath(), compressibility);
                    fileUpload.setMime(opts.outMimeType);
                    fileUpload.setWidth(opts.outWidth);
                    fileUpload.setHeight(opts.outHeight);

                } else {
                    tmpFile = new File(path);
                    fileUpload.setIsImageType(false);
                    fileUpload.setMime(FileUtils.getMimeType(tmpFile));
                }
                // Every upload is marked open and tagged with the contract module name.
                fileUpload.setFileAccessType("open");

                fileUpload.setItemType(Common.Module.CONTRACT.getName());
                fileUpload.setFile(tmpFile);
                fileUploadList.add(fileUpload);
            }
        }

        if (fileUploadList.size() > 0) {
            // Cancelling first means only the latest request can fire the callbacks below.
            if (fileUploadedListRequestResult != null) {
                fileUploadedListRequestResult.cancle();
                fileUploadedListRequestResult = null;
            }
            Map<String, String> paramsLogMap = new HashMap<>();
            paramsLogMap.put("itemid", String.valueOf(itemId));
            paramsLogMap.put("pid", String.valueOf(pId));
            fileUploadedListRequestResult = HttpRequestProxy.getInstance().upload(fileUploadList,
                    new ProgressListener() {
                        // Upload progress is not shown.
                        @Override
                        public void transferred(long transferred, long totalSize) {

                        }
                    }, paramsLogMap, new QiniuUploadListener() {
                        @Override
                        public void onSucess(List<FileUploaded> fileUploadeds) {
                            Utils.dismissDialog();
                            showToast(R.string.doc_warn_upload_ok);
                            // Clearing the shared list on success means a later visit starts with
                            // no pending attachments; the result carries no data.
                            ContractUtil.getContractAttachment().clear();
                            setResult(RESULT_OK);
                            finish();
                        }

                        @Override
                        public void onError() {
                            // On error the shared list is kept, so pressing save again retries the
                            // same files.
                            Utils.dismissDialog();
                            showToast(R.string.doc_warn_upload_error);
                        }
                    }, true);
        }
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.task_attachment;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.iv_add_picture:
                // The limit is checked against the shared list, not the adapters' lists.
                if (ContractUtil.getContractAttachment().size() >= 9) {
                    showToast("附件总数不能超过9个");
                    return;
                }
                // The photo album opens only when an image-capture intent can be resolved;
                // otherwise the click does nothing.
                if (FileUtils.isIntentAvaliable(this, MediaStore.ACTION_IMAGE_CAPTURE)) {
                    Intent photo = new Intent(this, PhotoAlbumActivity.class);
                    photo.putExtra("reportAttach", true);
                    startActivityForResult(photo, ADD_PICTURE);
                }
                break;
            case R.id.iv_add_file:
                if (ContractUtil.getContractAttachment().size() >= 9) {
                    showToast("附件总数不能超过9个");
                    return;
                }
                // The file explorer needs the same image-capture check and mounted external
                // storage; when storage is not mounted the user gets a toast instead.
                if (FileUtils.isIntentAvaliable(this, MediaStore.ACTION_IMAGE_CAPTURE)) {
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        Intent i = new Intent(this, FileExplorerActivity.class);
                        i.putExtra("operation", "upload");
                        startActivityForResult(i, ADD_fILE);
                    } else {
                        Utils.showToast(R.string.mail_SD_unavailable);
                    }

                }
                break;
        }
    }

    /**
     * 处理拍照附件<br>
     */
    private void handlePickPhoto(Intent data) {
        // Overwritten on every photo pick, so the most recent pick's setting is the one used when
        // saving or uploading.
        compressibility = (Common.ImageCompressibility) data.getSerializableExtra("compressibility");
        List<String> uris = (List<String>) data.getSerializableExtra("uris");
        // With no uris or no adapter yet, nothing is added.
        if (uris == null || picturesAdapter == null) {
            return;
        }

        boolean isPictrue;
        long length;
        File file;
        String filePath;
        String fileExt;
        ArrayList<WorkReportAttachment> items = new ArrayList<>();
        for (String uri : uris) {
            // Empty uri strings are skipped.
            if (StringUtils.hasLength(uri)) {
                filePath = uri.replace("file://", "");
                fileExt = FileUtils.getExtension(filePath);
                isPictrue = FileUtils.isPictrue(fileExt);
                file = new File(filePath);
                length = file.length();
                if (isPictrue) {
                    // For pictures the stored size is ImageUtil's estimate after compression
                    // rather than the raw file length, and the save's zero-size check uses that
                    // estimate.
                    length = ImageUtil.getCompressibilitySize(filePath, length, compressibility);
                }
                WorkReportAttachment item = new WorkReportAttachment();
                // The original uri, scheme included, is kept as the path; upLoadToService strips
                // the scheme again before reading the file.
                item.setFilePath(uri);
                item.setFileExt(fileExt);
                item.setName(file.getName());
                item.setFilesize(length);
                // The creation date is today, formatted as yyyy-MM-dd.
                item.setCreatedDate(DateUtils.getDateString(new Date(), "yyyy-MM-dd"));
                items.add(item);
                // Duplicates, as judged by WorkReportAttachment equality, are not added twice to
                // the shared list, yet every item still goes to the adapter.
                if (!ContractUtil.getContractAttachment().contains(item)) {
                    ContractUtil.getContractAttachment().add(item);
                }
            }
        }
        picturesAdapter.addPictrues(items);
    }

    /**
     * 处理选择的文件<br>
     */
    private void handlePickFile(Intent data) {
        if (null == data) {
            return;
        }
        // A result without a "filePath" extra adds nothing.
        String filePath = data.getExtras().getString("filePath");
        if (filePath != null) {
            File file = new File(filePath);
            WorkReportAttachment item = new WorkReportAttachment();
            item.setFilePath(filePath);
            item.setFileExt(FileUtils.getExtension(filePath));
            item.setName(file.getName());
            // File.length returns 0 for a missing file, which the save's zero-size check then
            // rejects.
            item.setFilesize(file.length());
            item.setCreatedDate(DateUtils.getDateString(new Date(), "yyyy-MM-dd"));
            if (!ContractUtil.getContractAttachment().contains(item)) {
                ContractUtil.getContractAttachment().add(item);
            }
            filesAdapter.addFile(item);
        }
    }

    // 图片附件ListView的监听事件
    class OnPictureItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (pictures != null) {
                // URLs come from the whole pictures list, so the clicked position opens the pager
                // at the same image.
                String urls[] = WorkReportUtil.getUriArrayFromWorkReport(pictures);
                if (urls != null && urls.length > 0) {
                    Intent intent = new Intent(ContractAttachmentActivity.this, ImagePagerViewActivity.class);
                    intent.putExtra("image_index", position);
                    intent.putExtra("image_urls", urls);
                    intent.putExtra("show_indicator", true);
                    startActivity(intent);
                    overridePendingTransition(R.anim.scale_in, R.anim.alpha_in);
                }

            }
        }

    }

    // 文件附件ListView的监听事件
    class OnFileItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (files != null) {
                // The row position is used directly as an index into files.
                WorkReportAttachment item = files.get(position);
                MailAttachment mailAttachment = FileUtils.toMailAttachmentFromWorkReport(item);
                FileUtils.openMailAttachment(ContractAttachmentActivity.this, mailAttachment);
            }

        }

    }
}
