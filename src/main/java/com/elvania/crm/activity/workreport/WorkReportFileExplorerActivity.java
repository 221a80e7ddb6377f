/*
 * Provides a file browser for picking a file to upload or a folder to save a work report
 * attachment into. It starts from the storage directories returned by
 * FileUtils.getStorageDirectory(), and the memory button switches to
 * Environment.getRootDirectory(). currentParent holds the directory on screen and currentFiles
 * holds the entries listed under it. Row 0 of the list is always a back or exit row, so row n maps
 * to currentFiles[n-1]. Item taps go down into folders and onBack goes up, with a different back
 * label at each level. In save mode the right button passes the chosen folder on as save_path.
 */
package com.elvania.crm.activity.workreport;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.adapter.mail.FileExplorerAdapter;
import com.elvania.crm.data.model.workreport.WorkReportAttachment;
import com.elvania.crm.util.FileUtils;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the mode from the "operation" extra: "upload" returns a chosen file path and "save"
 * returns a chosen directory. onCreate needs that extra, because operation.equals is called on it
 * directly.
 */
public class WorkReportFileExplorerActivity extends CommonActivity implements View.OnClickListener {

    private final Logger        logger = LoggerFactory.getLogger(WorkReportFileExplorerActivity.class);

    private ListView            file_list;

    private LinearLayout        memory;

    private LinearLayout        sdcard;

    private LinearLayout        storage_change;

    /**
     * Entries of currentParent as given to the adapter. This can be null when listFiles cannot
     * read a folder or getStorageDirectory returns null.
     */
    private File[]              currentFiles;

    /**
     * Directory whose contents are shown. In save mode it is also the folder that save_path and
     * the existence check use.
     */
    private File                currentParent;

    // operation(upload:上传,save:下载)
    private String              operation;

    /**
     * Picks where a save goes: false starts WorkReportAttachDownloadActivity, and true returns the
     * result to the caller.
     */
    private boolean             isEmailModule;

    /**
     * Only read in save mode. Its name and source id build the target file name.
     */
    private WorkReportAttachment attachment;

    @Override
    protected int getLayoutResID() {
        return R.layout.mail_file_explorer;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getIntent().getExtras();
        isEmailModule = b.getBoolean("isEmailModule", false);
        operation = b.getString("operation");
        // Save mode hides the storage switcher, so browsing stays under the storage directories.
        // It also loads the attachment, which is not read in upload mode.
        if (operation.equals("save")) {
            setTvRightNextDraw(R.mipmap.common_send);
            storage_change.setVisibility(View.GONE);
            attachment = (WorkReportAttachment) getIntent().getSerializableExtra("attachment");
        }
        setTvLeft(0, R.mipmap.common_back);
        // 默认加载sd卡
        toSdcard();
    }

    @Override
    protected void findView() {
        super.findView();
        file_list = (ListView) findViewById(R.id.file_list);
        memory = (LinearLayout) findViewById(R.id.memory);
        sdcard = (LinearLayout) findViewById(R.id.sdcard);
        storage_change = (LinearLayout) findViewById(R.id.storage_change);
    }

    @Override
    protected void setListener() {
        super.setListener();
        memory.setOnClickListener(this);
        sdcard.setOnClickListener(this);

        file_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Row 0 is the adapter's back row and acts like the Back key.
                if (position == 0) {
                    onBack();
                } else if (currentFiles != null && currentFiles.length != 0) {
                    // Rows are shifted by the back row: tapping position 3 opens currentFiles[2].
                    if (currentFiles[position - 1].isFile()) {
                        // 上传时返回所选文件路径
                        if (operation.equals("upload")) {
                            String filePath = currentFiles[position - 1].getAbsolutePath();
                            Intent intent = new Intent();
                            intent.putExtra("filePath", filePath);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                        // Tapping a file ends here in both modes, so a file tap in save mode does
                        // nothing.
                        return;
                    } else {
                        // Entering any folder enables send in save mode. onBack disables it again
                        // when it returns to the storage directory list.
                        if (operation.equals("save")) {
                            getTvRightNext().setClickable(true);
                        }
                        // The children are listed before currentParent is reassigned. A folder
                        // that cannot be listed gives null, and that null becomes currentFiles.
                        File[] tem = currentFiles[position - 1].listFiles();
                        currentParent = currentFiles[position - 1];
                        currentFiles = tem;
                    }
                    getTopbarTitle().setText(currentParent.getName());
                    // 获取上层目录文件夹
                    File parent = currentParent.getParentFile();
                    // 获取sd卡根目录存放的文件夹集合
                    File[] sdDir = FileUtils.getStorageDirectory();
                    // The back row names where Back will lead. Under the system root it reads
                    // "back to memory device", and just below the storage root it reads "back to
                    // sdcard". Otherwise it reads back plus the grandparent's name. Example: with
                    // sdDir[0] at /mnt/sdcard/a, entering /mnt/sdcard/a/b gives parent
                    // /mnt/sdcard/a, which is not /mnt/sdcard, so the label is back + "a".
                    if (parent != null && parent.equals(Environment.getRootDirectory())) {
                        FileExplorerAdapter adapter = new FileExplorerAdapter(currentFiles,
                                getString(R.string.back_to_memory_device));
                        file_list.setAdapter(adapter);
                    } else if (parent != null && sdDir != null && parent.equals(sdDir[0].getParentFile())) {
                        FileExplorerAdapter adapter = new FileExplorerAdapter(currentFiles, getString(R.string.back_to_sdcard));
                        file_list.setAdapter(adapter);
                    } else {
                        FileExplorerAdapter adapter = new FileExplorerAdapter(currentFiles, getString(R.string.back) +
                                currentParent.getParentFile().getName());
                        file_list.setAdapter(adapter);
                    }
                }
            }
        });
    }

    @Override
    protected void onTvRightNextClick() {
        // The target is currentParent plus FileUtils.getSaveFileName(name, sourceId). If a file
        // with that name already exists, a toast is shown and the screen stays open.
        if (operation.equals("save")) {
            String filename = FileUtils.getSaveFileName(attachment.getName(), attachment.getSourceId());
            File ff = new File(currentParent + "/" + filename);
            if (ff.exists()) {
                showToast(R.string.file_exists_here);
                return;
            }
            // Both branches pass the same attachment, operation, action and save_path extras.
            // Outside the email module they go to the download activity, started with
            // FLAG_ACTIVITY_CLEAR_TOP. In the email module they are returned as RESULT_OK to the
            // caller.
            if (!isEmailModule) {
                Intent intent = new Intent(this, WorkReportAttachDownloadActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("attachment", attachment);
                intent.putExtra("operation", "save");
                intent.putExtra("action", getIntent().getIntExtra("action", 0));
                intent.putExtra("save_path", currentParent.getAbsolutePath());
                startActivityForResult(intent, 0);
            } else {
                Intent intent = new Intent();
                intent.putExtra("attachment", attachment);
                intent.putExtra("operation", "save");
                intent.putExtra("action", getIntent().getIntExtra("action", 0));
                intent.putExtra("save_path", currentParent.getAbsolutePath());
                setResult(RESULT_OK, intent);
                finish();
            }
        }
        // This runs after either save branch and also when operation is not "save", so the button
        // always closes the screen.
        finish();
    }

    @Override
    protected void onTvLeftClick() {
        finish();
    }

    @Override
    public void onBackPressed() {
        onBack();
    }

    /**
     * Goes up one level, testing the top levels first. An exception raised while walking parents,
     * such as a null getParentFile() or storage array, is logged and leaves the view as it was.
     */
    private void onBack() {
        try {
            // 如果当前目录是存储卡根目录或者内存根目录就退出
            if (currentParent.equals(Environment.getRootDirectory()) ||
                    currentParent.equals(Environment.getExternalStorageDirectory().getParentFile())) {
                finish();
            } else {
                // getStorageDirectory()[0].getParentFile()是获取手机sdcard根目录
                if (currentParent.getParentFile().equals(FileUtils.getStorageDirectory()[0].getParentFile())) {
                    if (operation.equals("save")) {
                        getTvRightNext().setClickable(false);
                    }
                    currentFiles = FileUtils.getStorageDirectory();
                    if (currentFiles != null) {
                        currentParent = currentFiles[0].getParentFile();
                        getTopbarTitle().setText(R.string.sd_card);
                        FileExplorerAdapter adapter = new FileExplorerAdapter(currentFiles, getString(R.string.exit_catalogue));
                        file_list.setAdapter(adapter);
                    }
                    // sdcard卡情况
                    // 判断上层的上层目录和sd卡根目录的父目录是否相等
                } else if (currentParent.getParentFile().getParentFile().equals(FileUtils.getStorageDirectory()[0]
                        .getParentFile())) {
                    currentParent = currentParent.getParentFile();
                    currentFiles = currentParent.listFiles();
                    getTopbarTitle().setText(currentParent.getName());
                    FileExplorerAdapter adapter = new FileExplorerAdapter(currentFiles, getString(R.string.back_to_sdcard));
                    file_list.setAdapter(adapter);
                    // 内存卡根目录情况
                } else if (currentParent.getParentFile().equals(Environment.getRootDirectory())) {
                    File rootDir = Environment.getRootDirectory();
                    if (rootDir.exists()) {
                        getTopbarTitle().setText(R.string.memory_device);
                        currentParent = rootDir;
                        currentFiles = rootDir.listFiles();
                        FileExplorerAdapter adapter = new FileExplorerAdapter(currentFiles, getString(R.string.exit_catalogue));
                        file_list.setAdapter(adapter);
                    }
                    // 内存卡情况
                } else if (currentParent.getParentFile().getParentFile().equals(Environment.getRootDirectory())) {
                    currentParent = currentParent.getParentFile();
                    currentFiles = currentParent.listFiles();
                    getTopbarTitle().setText(currentParent.getName());
                    FileExplorerAdapter adapter = new FileExplorerAdapter(currentFiles, getString(R.string.back_to_memory_device));
                    file_list.setAdapter(adapter);
                } else {
                    currentParent = currentParent.getParentFile();
                    currentFiles = currentParent.listFiles();
                    getTopbarTitle().setText(currentParent.getName());
                    FileExplorerAdapter adapter = new FileExplorerAdapter(currentFiles, getString(R.string.back) +
                            currentParent.getParentFile().getName());
                    file_list.setAdapter(adapter);
                }
            }
        } catch (Exception e) {
            logger.error("Exception:" + Utils.getStackTrace(e));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.memory:
                // Shows the system root with the exit label. A toast is shown if that directory
                // does not exist.
                File rootDir = Environment.getRootDirectory();
                if (rootDir.exists()) {
                    storage_change.setBackgroundResource(R.mipmap.bg_fileexplorer_memory);
                    getTopbarTitle().setText(R.string.memory_device);
                    currentParent = rootDir;
                    currentFiles = rootDir.listFiles();
                    FileExplorerAdapter adapter = new FileExplorerAdapter(currentFiles, getString(R.string.exit_catalogue));
                    file_list.setAdapter(adapter);
                } else {
                    showToast(R.string.no_memory_device);
                }
                break;
            case R.id.sdcard:
                toSdcard();
                break;
            default:
                break;
        }
    }

    /**
     * Shows the storage directories as the top level. currentParent becomes the parent of the
     * first entry, and onBack and onItemClick compare against that parent. With no storage, a
     * toast is shown and the adapter still receives the null list.
     */
    private void toSdcard() {
        currentFiles = FileUtils.getStorageDirectory();
        if (currentFiles != null) {
            storage_change.setBackgroundResource(R.mipmap.bg_fileexplorer_sdcard);
            getTopbarTitle().setText(R.string.sd_card);
            // 获取当前目录目录
            currentParent = currentFiles[0].getParentFile();
            FileExplorerAdapter adapter = new FileExplorerAdapter(currentFiles, getString(R.string.exit_catalogue));
            file_list.setAdapter(adapter);
        } else {
            showToast(R.string.no_sd_card);
            FileExplorerAdapter adapter = new FileExplorerAdapter(currentFiles, getString(R.string.exit_catalogue));
            file_list.setAdapter(adapter);
        }
    }

}
