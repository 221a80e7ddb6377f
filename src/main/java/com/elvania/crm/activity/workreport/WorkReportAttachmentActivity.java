/*
 * Shows a work report's attachments split into a picture list and a file list. When editable, it
 * lets the user add pictures from the photo album screen and files from a file explorer, and
 * returns the edited set to the caller. init sorts the "attachments" extra by file extension into
 * pictures and files, and showData then gives each list its own adapter. Picks come back through
 * onActivityResult into the adapters. Saving reads the adapters' items and delete ids, refuses
 * more than nine in total, and returns them merged together with the chosen image compressibility.
 */
package com.elvania.crm.activity.workreport;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.activity.PhotoAlbumActivity;
import com.elvania.crm.activity.im.ImagePagerViewActivity;
import com.elvania.crm.activity.mail.FileExplorerActivity;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.mail.MailAttachment;
import com.elvania.crm.data.model.workreport.WorkReportAttachment;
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
import java.util.List;

public class WorkReportAttachmentActivity extends CommonActivity implements View.OnClickListener {

    private ImageView ivAddPicture;
    private ImageView ivAddFile;
    private NoScrollListView nslvImage;
    private NoScrollListView nslvFile;
    /**
     * Request codes for startActivityForResult, matched in onActivityResult.
     */
    private final int ADD_PICTURE = 0;
    private final int ADD_fILE = 1;
    /**
     * Replaced in onCreate by the intent extra, which may be null.
     */
    private ArrayList<WorkReportAttachment> attachments = new ArrayList<WorkReportAttachment>();
    /**
     * Filled from attachments in init; on save they are replaced by the adapters' own lists.
     */
    private ArrayList<WorkReportAttachment> pictures = new ArrayList<WorkReportAttachment>();
    private ArrayList<WorkReportAttachment> files = new ArrayList<WorkReportAttachment>();
    private WorkReportAttachmentAdapter picturesAdapter;
    private WorkReportAttachmentAdapter filesAdapter;
    /**
     * False hides both add rows and the save button, and is passed to both adapters.
     */
    private boolean editable = true;
    /**
     * Set by the last picture pick and returned on save; stays null if no picture was picked.
     */
    private Common.ImageCompressibility compressibility;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks are ignored; only RESULT_OK results are handled.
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
        attachments = (ArrayList<WorkReportAttachment>) getIntent().getSerializableExtra("attachments");
        editable = getIntent().getBooleanExtra("editable", true);
        setTvLeft(0, R.mipmap.common_back);
        if (editable) {
            setTvRightNextText(R.string.save);
        } else {
            findViewById(R.id.ll_add_picture).setVisibility(View.GONE);
            findViewById(R.id.ll_add_file).setVisibility(View.GONE);
        }
        getTopbarTitle().setText(R.string.task_attachment);
        init();
        showData();
    }

    private void init() {
        // A null extra leaves both lists empty. Each attachment goes to exactly one list, chosen
        // by whether its name's extension passes FileUtils.isPictrue.
        if (attachments != null) {
            for (WorkReportAttachment att : attachments) {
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
        // The first call creates each adapter around its list; later calls pass a list to setItems
        // instead.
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
        // The adapters' lists carry the additions and removals made on screen, so they replace the
        // activity's lists before the count check. For example, 6 pictures and 4 files give 10,
        // which is refused with a toast, and the screen stays open.
        pictures = picturesAdapter.getItems();
        files = filesAdapter.getItems();
        if ((pictures.size() + files.size()) > 9) {
            showToast("附件总数不能超过9个");
        } else {
            // Files are appended after pictures so the caller gets one list, and the delete ids of
            // both adapters are merged the same way.
            pictures.addAll(files);
            ArrayList<String> deletePictureIds = picturesAdapter.getDeleteIds();
            ArrayList<String> deleteFileIds = filesAdapter.getDeleteIds();
            deletePictureIds.addAll(deleteFileIds);
            Intent data = new Intent();
            data.putExtra("attachments", pictures);
            data.putExtra("deleteIds", deletePictureIds);
            data.putExtra("compressibility", compressibility);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    class OnPictureItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (pictures != null) {
                // Every picture URI is passed, with the tapped position as the start index, so the
                // pager can swipe through all of them.
                String[] uris = WorkReportUtil.getUriArrayFromWorkReport(pictures);
                if (uris != null && uris.length > 0) {
                    Intent intent = new Intent(WorkReportAttachmentActivity.this, ImagePagerViewActivity.class);
                    int index = position;
                    intent.putExtra("image_index", index);
                    intent.putExtra("image_urls", uris);
                    intent.putExtra("show_indicator", true);
                    startActivity(intent);
                    overridePendingTransition(R.anim.scale_in, R.anim.alpha_in);
                }
            }
        }
    }

    class OnFileItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (files != null) {
                // position indexes files, the list this view's adapter was built on. The
                // attachment is converted to a MailAttachment so the mail attachment opener can
                // handle it.
                WorkReportAttachment item = files.get(position);
                MailAttachment mailAttachment = FileUtils.toMailAttachmentFromWorkReport(item);
                FileUtils.openMailAttachment(WorkReportAttachmentActivity.this, mailAttachment);
            }
        }
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.task_attachment;
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        int id = v.getId();
        switch (id) {
        case R.id.iv_add_picture:
            // This count comes from ContractUtil, not from this screen's lists.
            if(ContractUtil.getContractAttachment().size() == 9){
                showToast("附件总数不能超过9个");
            }
            // The album screen opens only when the device can handle an image capture intent; the
            // reportAttach flag is passed to it.
            if (FileUtils.isIntentAvaliable(this, MediaStore.ACTION_IMAGE_CAPTURE)) {
                Intent photo = new Intent(this, PhotoAlbumActivity.class);
                photo.putExtra("reportAttach", true);
                startActivityForResult(photo, ADD_PICTURE);
            }
            break;
        case R.id.iv_add_file:
            if (FileUtils.isIntentAvaliable(this, MediaStore.ACTION_IMAGE_CAPTURE)) {
                // Files are picked only when external storage is mounted; otherwise a toast tells
                // the user it is unavailable.
                String status = Environment.getExternalStorageState();
                if (status.equals(Environment.MEDIA_MOUNTED)) {
                    intent = new Intent(this, FileExplorerActivity.class);
                    intent.putExtra("operation", "upload");
                    startActivityForResult(intent, ADD_fILE);
                } else {
                    Utils.showToast(R.string.mail_SD_unavailable);
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * 添加附件
     */
    private void handlePickPhoto(Intent data) {
        compressibility = (Common.ImageCompressibility) data.getSerializableExtra("compressibility");
        @SuppressWarnings("unchecked")
        List<String> uris = (List<String>) data.getSerializableExtra("uris");
        if (uris != null && picturesAdapter != null) {
            ArrayList<WorkReportAttachment> items = new ArrayList<WorkReportAttachment>();
            for (String uri : uris) {
                if (StringUtils.hasLength(uri)) {
                    String filePath = uri.replace("file://", "");
                    String fileExt = FileUtils.getExtension(filePath);
                    boolean isPictrue = FileUtils.isPictrue(fileExt);
                    File file = new File(filePath);
                    long length = file.length();
                    if (isPictrue) {
                        length = ImageUtil.getCompressibilitySize(filePath, length, compressibility);
                    }
                    WorkReportAttachment item = new WorkReportAttachment();
                    // The item keeps the uri as given, prefix included, as its file path.
                    item.setFilePath(uri);
                    item.setFileExt(fileExt);
                    item.setName(file.getName());
                    item.setFilesize(length);
                    // The created date is today's date as yyyy-MM-dd.
                    item.setCreatedDate(DateUtils.getDateString(new Date(), "yyyy-MM-dd"));
                    items.add(item);
                }
            }
            picturesAdapter.addPictrues(items);
        }
    }

    private void handlePickFile(Intent data) {
        if (data != null) {
            // The explorer returns the chosen path in the filePath extra; a missing path adds
            // nothing.
            String filePath = data.getExtras().getString("filePath");
            if (filePath != null) {
                File file = new File(filePath);
                WorkReportAttachment item = new WorkReportAttachment();
                item.setFilePath(filePath);
                item.setFileExt(FileUtils.getExtension(filePath));
                item.setName(file.getName());
                // Files record their raw length, with no compression step.
                item.setFilesize(file.length());
                item.setCreatedDate(DateUtils.getDateString(new Date(), "yyyy-MM-dd"));
                filesAdapter.addFile(item);
            }
        }
    }
}
