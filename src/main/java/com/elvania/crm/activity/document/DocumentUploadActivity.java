/*
 * Lets the user gather pictures and other files for a record and upload them together. onCreate
 * reads the module, pid, itemid and any existing attachments from the launching intent, splits the
 * attachments into a picture list and a file list by extension, and binds each list to its own
 * adapter. The add buttons open a photo album or a file explorer for result, and onActivityResult
 * routes the returned paths into the matching adapter after a size check. Saving merges both
 * adapters' items, enforces a nine-item cap and sends them in one upload request, finishing with
 * RESULT_OK on success.
 */
package com.elvania.crm.activity.document;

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
import com.elvania.crm.adapter.task.TaskAttachmentAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.FileUpload;
import com.elvania.crm.data.model.mail.MailAttachment;
import com.elvania.crm.data.model.task.TaskAttachment;
import com.elvania.crm.retrofit.ProgressListener;
import com.elvania.crm.retrofit.QiniuUploadListener;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DocumentUploadActivity extends CommonActivity implements View.OnClickListener {

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult to tell photo
     * results from file results.
     */
    private final int                                ADD_PICTURE = 0;
    private final int                                ADD_fILE    = 1;

    private View                                     picLine;
    private View                                     fileLine;

    private ImageView                                ivAddPicture;
    private ImageView                                ivAddFile;
    private NoScrollListView                         nslvImage;
    private NoScrollListView                         nslvFile;

    /**
     * Replaced in onCreate by the intent extra, so it becomes null when the caller passes no
     * attachments, a case init tolerates.
     */
    private ArrayList<TaskAttachment>                attachments = new ArrayList<TaskAttachment>();

    /**
     * Pictures and non-pictures shown in the two lists; each list is handed to its adapter when
     * the adapter is built, and the save step rebuilds them from the adapters' items.
     */
    private ArrayList<TaskAttachment>                pictures    = new ArrayList<TaskAttachment>();
    private TaskAttachmentAdapter                    picturesAdapter;
    private ArrayList<TaskAttachment>                files       = new ArrayList<TaskAttachment>();
    private TaskAttachmentAdapter                    filesAdapter;
    /**
     * Handle of the current upload, kept so that a repeated save or onDestroy can cancel it.
     */
    private RequestResult<List<FileUploaded>>        fileUploadedListRequestResult;

    /**
     * Read from the intent with 0 as the default; like itemId, it is sent only as a log parameter
     * of the upload.
     */
    private Long                                     pId;

    private Long                                     itemId;

    /**
     * Module name from the intent; it selects the per-file size limit, is sent as the item type of
     * each upload and picks the analytics event name.
     */
    private String                                   module;

    /**
     * Set only when a photo result arrives, so it stays null if only files were added; it is
     * passed to every image compression helper call.
     */
    private Common.ImageCompressibility compressibility;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks are ignored; only RESULT_OK results are dispatched by request code.
        if (RESULT_OK == resultCode) {
            switch (requestCode) {
                case ADD_PICTURE:
                    handlePickPhoto(data);
                    break;

                case ADD_fILE:
                    handlePickFile(data);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        getTopbarTitle().setText(R.string.doc_menu_upload);
        setTvRightNextText(R.string.common_save);
        module = getIntent().getStringExtra("module");
        pId = getIntent().getLongExtra("pid", 0l);
        itemId = getIntent().getLongExtra("itemid", 0l);
        // Unchecked cast; a missing extra leaves attachments null.
        attachments = (ArrayList<TaskAttachment>) getIntent().getSerializableExtra("attachments");

        // init must run before showData so that both lists are filled when the adapters are built
        // over them.
        init();
        showData();
    }

    /**
     * Sorts each incoming attachment by the extension of its file name, e.g. a.jpg goes to
     * pictures and b.pdf goes to files.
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
     * On the first call, builds each adapter over its list and binds it with its top divider; on
     * later calls, hands the list to the existing adapter and refreshes it.
     */
    private void showData() {
        if (picturesAdapter == null) {
            picturesAdapter = new TaskAttachmentAdapter(this, pictures);
            picturesAdapter.setTopLine(picLine);
            nslvImage.setAdapter(picturesAdapter);
        }
        else {
            picturesAdapter.setItems(pictures);
            picturesAdapter.notifyDataSetChanged();
        }

        if (filesAdapter == null) {
            filesAdapter = new TaskAttachmentAdapter(this, files);
            filesAdapter.setTopLine(fileLine);
            nslvFile.setAdapter(filesAdapter);
        }
        else {
            filesAdapter.setItems(files);
            filesAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void findView() {
        super.findView();

        picLine = findViewById(R.id.line_pic);
        fileLine = findViewById(R.id.line_file);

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

    /**
     * Collects what the adapters currently hold and refuses the save when more than nine items are
     * present, e.g. 6 pictures plus 4 files give 10 and only show a warning, while 5 plus 4 gives
     * 9 and proceeds to upload.
     */
    @Override
    protected void onTvRightNextClick() {

        pictures.clear();
        List<TaskAttachment> selTaskAttachment = picturesAdapter.getItems();
        if (selTaskAttachment != null && selTaskAttachment.size() > 0) {
            pictures.addAll(selTaskAttachment);
        }

        files = filesAdapter.getItems();

        // Runs before the count check, so the event lookup happens even when the save is then
        // rejected.
        countUpload(module);

        if ((pictures.size() + files.size()) > 9) {
            showToast(R.string.doc_warn_upload_over_count);
        }
        else {
            // From here on, pictures doubles as the combined upload list, so it also holds the
            // files after this call.
            pictures.addAll(files);
            uploadDocs(pictures);
        }
    }

    /**
     * Maps the module name to an analytics event id; Customer and Customer_Highsea share one id,
     * and an empty or unlisted module yields none.
     */
    private void countUpload(String module) {
        if (StringUtils.hasLength(module)) {
            String eventId = "";
            switch (module) {
                case "Customer":
                case "Customer_Highsea":
                    eventId = "b_uploadTheCustomerDocument";
                    break;

                case "Opportunity":
                    eventId = "c_uploadBusinessOpportunitiesDocument";
                    break;

                case "Contract":
                    eventId = "c_uploadContractDocument";
                    break;

                default:
                    break;
            }

            if (StringUtils.hasLength(eventId)) {
            }
        }
    }

    /**
     * Builds one FileUpload per attachment that has a path and posts them all in a single request.
     * An empty list only shows a warning and never opens the progress dialog.
     */
    private void uploadDocs(ArrayList<TaskAttachment> attachments) {
        if (attachments.size() < 1) {
            showToast(R.string.doc_warn_upload_no_doc);
            return;
        }

        Utils.showDialog(this);
        List<FileUpload> fileUploadList = new ArrayList<FileUpload>();

        for (TaskAttachment item : attachments) {
            FileUpload fileUpload = new FileUpload();
            File tmpFile;
            String path = item.getFilePath();

            // Items with no path are skipped, so fewer entries than attachments may be sent; if
            // none remain, no request is made and the progress dialog is dismissed.
            if (null != path) {
                path = path.replace("file://", "");
                if (FileUtils.isPictrue(item.getFileExt())) {
                    // Pictures are uploaded as a compressed copy, and their MIME type and pixel
                    // size are read from that copy rather than from the source image.
                    tmpFile = ImageUtil.compressImagePixels(path, compressibility);
                    fileUpload.setIsImageType(true);
                    BitmapFactory.Options opts = ImageUtil.getImageOptions(tmpFile.getPath(), compressibility);
                    fileUpload.setMime(opts.outMimeType);
                    fileUpload.setWidth(opts.outWidth);
                    fileUpload.setHeight(opts.outHeight);
                }
                else {
                    // Other files are sent as they are, with a MIME type derived from the file.
                    tmpFile = new File(path);
                    fileUpload.setIsImageType(false);
                    fileUpload.setMime(FileUtils.getMimeType(tmpFile));
                }

                fileUpload.setFileAccessType("open");
                fileUpload.setItemType(module);
                fileUpload.setFile(tmpFile);

                fileUploadList.add(fileUpload);
            }
        }

        if (fileUploadList.size() > 0) {
            // Any earlier upload still tracked is cancelled first, so only one request result is
            // held at a time.
            if (fileUploadedListRequestResult != null) {
                fileUploadedListRequestResult.cancle();
                fileUploadedListRequestResult = null;
            }
            Map<String, String> paramsLogMap = new HashMap<String, String>();
            paramsLogMap.put("itemid", String.valueOf(itemId));
            paramsLogMap.put("pid", String.valueOf(pId));

            // The progress callback is left empty. On success, the dialog is dismissed, OK is
            // reported to the caller and the activity closes; on error, the dialog is dismissed
            // and a warning shown, leaving the activity open with its lists intact.
            fileUploadedListRequestResult = HttpRequestProxy.getInstance().upload(fileUploadList,
                    new ProgressListener() {

                        @Override
                        public void transferred(long transferred, long totalSize) {

                        }
                    }, paramsLogMap, new QiniuUploadListener() {

                        @Override
                        public void onSucess(List<FileUploaded> fileUploadeds) {
                            Utils.dismissDialog();
                            showToast(R.string.doc_warn_upload_ok);
                            setResult(RESULT_OK);
                            finish();
                        }

                        @Override
                        public void onError() {
                            Utils.dismissDialog();
                            showToast(R.string.doc_warn_upload_error);
                        }
                    }, true);
        }
        else {
            // Every attachment lacked a path, so the dialog opened above is closed here without
            // sending a request.
            Utils.dismissDialog();
        }

    }

    @Override
    protected int getLayoutResID() {
        return R.layout.task_attachment;
    }

    /**
     * Both buttons act only when the device has an image-capture handler; the file button
     * additionally needs mounted external storage and otherwise shows a toast.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.iv_add_picture:
                if (FileUtils.isIntentAvaliable(this, MediaStore.ACTION_IMAGE_CAPTURE)) {
                    Intent photo = new Intent(this, PhotoAlbumActivity.class);
                    startActivityForResult(photo, ADD_PICTURE);
                }
                break;

            case R.id.iv_add_file:
                if (FileUtils.isIntentAvaliable(this, MediaStore.ACTION_IMAGE_CAPTURE)) {
                    String sDStateString = Environment.getExternalStorageState();
                    if (sDStateString.equals(Environment.MEDIA_MOUNTED)) {

                        Intent intent = new Intent(this, FileExplorerActivity.class);
                        intent.putExtra("operation", "upload");
                        startActivityForResult(intent, ADD_fILE);
                    }
                    else {
                        Utils.showToast(R.string.mail_SD_unavailable);
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Reads the chosen compression level and the picked uris from the album result. Each non-empty
     * uri is checked against the size limit, and oversize ones show a tip and are dropped. For
     * pictures, the stored size is the estimated size after compression. Accepted items are
     * stamped with today's date and added to the picture adapter in one batch.
     */
    private void handlePickPhoto(Intent data) {
        compressibility = (Common.ImageCompressibility) data.getSerializableExtra("compressibility");
        List<String> uris = (List<String>) data.getSerializableExtra("uris");

        if (uris != null && picturesAdapter != null) {
            ArrayList<TaskAttachment> items = new ArrayList<TaskAttachment>();
            for (String uri : uris) {
                if (StringUtils.hasLength(uri)) {
                    String filePath = uri.replace("file://", "");
                    String fileExt = FileUtils.getExtension(filePath);
                    boolean isPictrue = FileUtils.isPictrue(fileExt);

                    File file = new File(filePath);
                    long length = file.length();
                    // The check uses the uncompressed length, so a photo larger than the limit is
                    // rejected even if compression would bring it under.
                    if (length > getMaxFileSize()) {
                        showOverFileTip();
                    }
                    else {
                        if (isPictrue) {
                            length = ImageUtil.getCompressibilitySize(filePath, length, compressibility);
                        }

                        TaskAttachment item = new TaskAttachment();
                        item.setFilePath(uri);
                        item.setFileExt(fileExt);
                        item.setFileName(file.getName());
                        item.setFileSize(length);
                        item.setCreatedDate(DateUtils.getDateString(new Date(), "yyyy-MM-dd"));
                        items.add(item);
                    }
                }
            }

            picturesAdapter.addPictrues(items);
        }
    }

    /**
     * Takes the single path returned by the file explorer and rejects it when it is larger than
     * the limit; otherwise, adds one item to the file adapter with the file's actual length as its
     * size.
     */
    private void handlePickFile(Intent data) {
        if (data != null) {
            String filePath = data.getExtras().getString("filePath");
            if (filePath != null) {

                File file = new File(filePath);
                if (file.length() > getMaxFileSize()) {
                    showOverFileTip();
                }
                else {
                    TaskAttachment item = new TaskAttachment();
                    item.setFilePath(filePath);
                    item.setFileExt(FileUtils.getExtension(filePath));
                    item.setFileName(file.getName());

                    item.setFileSize(file.length());
                    item.setCreatedDate(DateUtils.getDateString(new Date(), "yyyy-MM-dd"));
                    filesAdapter.addFile(item);
                }
            }
        }
    }

    /**
     * 1024*1024*1024 = 1073741824 bytes for the modules listed in isMaxType and 1024*1024*10 =
     * 10485760 bytes for all others; both fit in an int.
     */
    private int getMaxFileSize() {
        return isMaxType() ? 1024 * 1024 * 1024 : 1024 * 1024 * 10;
    }

    /**
     * True when module equals the name of any of the six listed Common.Module entries.
     */
    private boolean isMaxType() {
        return Common.Module.TRAIL.getName().equals(module) || Common.Module.CUSTOMER.getName().equals(module)
                || Common.Module.CONTACT.getName().equals(module) || Common.Module.opportunity.getName().equals(module)
                || Common.Module.CONTRACT.getName().equals(module) || Common.Module.SCHEDULED.getName().equals(module);
    }

    /**
     * The labels must stay in step with getMaxFileSize: 1GB for the larger limit, 10MB otherwise.
     */
    private void showOverFileTip() {
        String tip = null;
        if (isMaxType()) {
            tip = String.format(getString(R.string.doc_warn_upload_single_doc_over_size), "1GB");
        }
        else {
            tip = String.format(getString(R.string.doc_warn_upload_single_doc_over_size), "10MB");
        }
        showToast(tip);
    }

    @Override
    protected void onDestroy() {
        // Cancels any tracked upload before the activity goes away.
        if (fileUploadedListRequestResult != null) {
            fileUploadedListRequestResult.cancle();
            fileUploadedListRequestResult = null;
        }

        super.onDestroy();
    }

    /**
     * Opens the image pager at the tapped position over the uris built from pictures, so position
     * is taken as an index into pictures.
     */
    class OnPictureItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (pictures != null) {
                String[] uris = TaskUtils.getUriArray(pictures);

                if (uris != null && uris.length > 0) {
                    Intent intent = new Intent(DocumentUploadActivity.this, ImagePagerViewActivity.class);
                    intent.putExtra("image_index", position);
                    intent.putExtra("image_urls", uris);
                    intent.putExtra("show_indicator", true);

                    startActivity(intent);
                    overridePendingTransition(R.anim.scale_in, R.anim.alpha_in);
                }
            }
        }
    }

    /**
     * Looks up the tapped entry in files by position, converts it to a MailAttachment and hands it
     * to FileUtils.openMailAttachment.
     */
    class OnFileItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (files != null) {
                TaskAttachment item = files.get(position);
                MailAttachment mailAttachment = FileUtils.toMailAttachment(item);
                FileUtils.openMailAttachment(DocumentUploadActivity.this, mailAttachment);
            }
        }
    }
}
