/*
 * Lets the user browse storage folders and either pick a file to send back (operation "upload") or
 * pick a folder to save an attachment into (operation "save"). currentParent holds the folder
 * being shown and currentFiles its entries. Every navigation step (the memory and sdcard tabs in
 * onClick, item clicks, and onBack) replaces both and sets a new FileExplorerAdapter with a back
 * label. The click handler treats row 0 as that back row and row n as currentFiles[n-1]. In save
 * mode the top-right button passes the chosen folder on, either back to the caller or to
 * MailAttachDownloadActivity.
 */
package com.elvania.crm.activity.mail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.adapter.mail.FileExplorerAdapter;
import com.elvania.crm.data.model.mail.MailAttachment;
import com.elvania.crm.util.FileUtils;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件浏览：选择要上传的附件，或选择附件的保存目录。
 */
public class FileExplorerActivity extends CommonActivity implements View.OnClickListener {

    /**
     * 当前目录下包含的文件
     */
    private File[] currentFiles;
    /**
     * 指向当前目录本身的引用
     */
    private File currentParent;
    /**
     * Tab bar for switching storage: its background shows the memory or sdcard image, and it is
     * hidden in save mode.
     */
    private LinearLayout storage_change;
    private LinearLayout memory;
    private LinearLayout sdcard;
    private ListView file_list;
    private final Logger logger = LoggerFactory.getLogger(FileExplorerActivity.class);
    /**
     * Starts empty so the operation.equals checks in the handlers match nothing when no extras are
     * passed; otherwise it is replaced by the "operation" extra.
     */
    private String operation = "";
    /**
     * Read only in save mode, from the "attachment" extra, and passed on unchanged.
     */
    private MailAttachment attachment;
    /**
     * In save mode, decides whether the chosen folder goes back to the caller as a result or on to
     * the download screen.
     */
    private boolean isEmailModule;

    @Override
    protected int getLayoutResID() {
        return R.layout.mail_file_explorer;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // 根据上个页面传来的参数判断是哪个模块
            isEmailModule = extras.getBoolean("isEmailModule", false);
            // The handlers compare this with "upload" and "save".
            operation = extras.getString("operation");
        }

        // In save mode the right button (send icon) confirms the current folder, and the storage
        // tabs are hidden so browsing starts from the storage list only.
        if ("save".equals(operation)) {
            setTvRightNextDraw(R.mipmap.common_send);
            storage_change.setVisibility(View.GONE);
            attachment = (MailAttachment) getIntent().getSerializableExtra("attachment");
        }
        setTvLeft(0, R.mipmap.common_back);
        // Browsing always starts at the list of storage devices.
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

        /**
         * 列表项被单击的监听器
         */
        file_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Row 0 is the back label, so it behaves like the back key.
                if (position == 0) {
                    FileExplorerActivity.this.onBack();
                } else if (currentFiles != null && currentFiles.length != 0) {
                    // 如果用户单击的是文件，且是邮件附件，则直接取绝对路径即可
                    if (currentFiles[position - 1].isFile()) {
                        File file = currentFiles[position - 1];
                        // A file is returned only in upload mode and only if
                        // FileUtils.isFurrencyFile accepts it; any other file click is ignored.
                        if (operation.equals("upload") && FileUtils.isFurrencyFile(file)) {
                            String filePath = currentFiles[position - 1].getAbsolutePath();
                            Intent intent = new Intent();
                            intent.putExtra("filePath", filePath);
                            // The caller reads the chosen file's absolute path from the "filePath"
                            // extra.
                            FileExplorerActivity.this.setResult(Activity.RESULT_OK, intent);
                            FileExplorerActivity.this.finish();
                        }
                    } else {
                        // Entering a folder in save mode enables the confirm button; onBack
                        // disables it again on returning to the storage list.
                        if (operation.equals("save")) {
                            getTvRightNext().setClickable(true);
                        }
                        /**
                         * 获取用户点击的文件夹下的所有文件
                         */
                        File[] tem = currentFiles[position - 1].listFiles();
                        // File.listFiles returns null for an unreadable folder, in which case
                        // currentFiles becomes null and later row clicks past row 0 are ignored.
                        currentParent = currentFiles[position - 1];
                        currentFiles = tem;
                        /**
                         * 设置标题
                         */
                        getTopbarTitle().setText(currentParent.getName());

                        // The back label depends on where the new folder sits. A folder directly
                        // under the system root gets "back to memory". A sibling of the first
                        // storage (a storage root) gets "back to sdcard". Anything else gets
                        // "back" plus the parent's name. For example, with storages[0] at
                        // /mnt/sdcard, entering /mnt/sdcard matches the second case.
                        File parentPath = currentParent.getParentFile(); // 当前文件夹的父目录
                        File[] storages = FileUtils.getStorageDirectory(); // 手机存储设备列表
                        if (parentPath != null && parentPath.equals(Environment.getRootDirectory())) { // 进入手机内存
                            file_list.setAdapter(new FileExplorerAdapter(currentFiles, getString(R.string.back_to_memory_device)));
                        } else if (parentPath != null && storages != null && parentPath.equals(storages[0].getParentFile())) { // 返回sd卡路径
                            file_list.setAdapter(new FileExplorerAdapter(currentFiles, getString(R.string.back_to_sdcard)));
                        } else {
                            /**
                             * 当前文件夹的父目录
                             */
                            file_list.setAdapter(new FileExplorerAdapter(currentFiles, getString(R.string.back) +
                                    currentParent.getParentFile().getName()));
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onTvRightNextClick() {
        // Only save mode uses the button as a confirm. It needs a chosen folder and an attachment,
        // otherwise it logs and shows the save-failure toast.
        if ("save".equals(operation)) {
            // Set before each early return so the finally block can show the failure toast, even
            // though return leaves the try.
            boolean isException = false;
            try {
                if (currentParent == null) {
                    logger.error("currentParent is null");
                    isException = true;
                    return;
                }
                if (attachment == null) {
                    logger.error("attachment is null");
                    isException = true;
                    return;
                }
                // The same name-building call the download screen uses, so this existence check
                // targets the file the download would create.
                String fileName = FileUtils.getSaveFileName(attachment.getFileName(), attachment.getSourceId());
                File f = new File(currentParent + "/" + fileName);
                if (f == null) {
                    logger.error("Create file " + fileName + " failure");
                    isException = true;
                    return;
                }
                // Proceeds only when no file of that name exists in the folder; otherwise the user
                // is told and stays here to pick another folder.
                if (!f.exists()) {

                    if (isEmailModule) {
                        // Returns the same four extras the download screen expects, so the caller
                        // can start the download itself.
                        Intent intent = new Intent();
                        intent.putExtra("attachment", attachment);
                        intent.putExtra("operation", "save");
                        intent.putExtra("action", getIntent().getIntExtra("action", 0));
                        // save_path is the folder the download screen writes into when operation
                        // is "save".
                        intent.putExtra("save_path", currentParent.getAbsolutePath());
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                    else {

                        // 跳转到附件下载页面
                        Intent intent = new Intent(this, MailAttachDownloadActivity.class);
                        // FLAG_ACTIVITY_CLEAR_TOP reuses an existing download screen in the task
                        // and clears anything above it.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("attachment", attachment);
                        intent.putExtra("operation", "save");
                        intent.putExtra("action", getIntent().getIntExtra("action", 0));
                        intent.putExtra("save_path", currentParent.getAbsolutePath());
                        startActivityForResult(intent, 0);
                    }
                    // The explorer closes after handing the folder off in either branch.
                    finish();
                } else {
                    showToast(R.string.file_exists_here);
                }

            } finally {
                if (isException) {
                    // 警告文件保存失败
                    showToast(R.string.file_save_fail);
                }
            }

        } else {
            // Outside save mode the right button just closes the screen.
            finish();
        }
    }

    @Override
    protected void onTvLeftClick() {
        finish();
    }

    @Override
    public void onBackPressed() {
        onBack();
    }

    /*
     * 该方法定义了用户在列表界面单击【返回】按钮后的行为
     */
    private void onBack() {
        // Any exception (for example a null currentParent or a missing parent folder) is logged
        // and the screen stays as it was.
        try {
            // The top levels are the system root and the parent of the external storage directory;
            // going back from either closes the screen.
            if (currentParent.equals(Environment.getRootDirectory()) ||
                    currentParent.equals(Environment.getExternalStorageDirectory().getParentFile())) {
                finish();
            } else {
                // The branches are checked from the storage side to the memory side, one level and
                // then two levels up. Example with storages[0] at /mnt/sdcard: from /mnt/sdcard/a,
                // the parent /mnt/sdcard is not /mnt, but the grandparent /mnt is, so the list
                // moves to /mnt/sdcard with a "back to sdcard" label.
                File storages[] = FileUtils.getStorageDirectory();
                /**
                 * 如果当前在设备根目录（手机内存，内存，USB存储）
                 */
                if (currentParent.getParentFile().equals(storages[0].getParentFile())) { // 返回设备模式
                    // Back at the storage list there is no folder to confirm, so saving is
                    // disabled.
                    if (operation.equals("save")) {
                        getTvRightNext().setClickable(false);
                    }
                    currentFiles = FileUtils.getStorageDirectory(); // 手机存储设备列表
                    if (currentFiles != null) {
                        // Same top-level value that toSdcard sets and that the item handler and
                        // the first check here compare against.
                        currentParent = currentFiles[0].getParentFile(); // 获取存储设备
                        // 设置对应标题
                        getTopbarTitle().setText(R.string.sd_card);
                        file_list.setAdapter(new FileExplorerAdapter(currentFiles, getString(R.string.exit_catalogue)));
                    }
                } else if (currentParent.getParentFile().getParentFile().equals(storages[0].getParentFile())) { // 返回sd卡模式
                    // currentParent was one level below a storage root, so the parent is that
                    // root.
                    currentParent = currentParent.getParentFile(); // 父目录
                    currentFiles = currentParent.listFiles();
                    getTopbarTitle().setText(currentParent.getName());
                    file_list.setAdapter(new FileExplorerAdapter(currentFiles, getString(R.string.back_to_sdcard)));
                } else if (currentParent.getParentFile().equals(Environment.getRootDirectory())) { // 返回内存模式
                    // currentParent was directly under the system root, so the list shows the
                    // system root itself.
                    File root = Environment.getRootDirectory(); // 设备根目录
                    if (root.exists()) {
                        getTopbarTitle().setText(R.string.memory_device);
                        currentParent = root;
                        currentFiles = (root.listFiles());
                        file_list.setAdapter(new FileExplorerAdapter(currentFiles, getString(R.string.exit_catalogue)));
                    }
                } else if (currentParent.getParentFile().getParentFile().equals(Environment.getRootDirectory())) { // 返回内存模式
                    // Two levels below the system root: step up one, keeping the "back to memory"
                    // label.
                    currentParent = currentParent.getParentFile(); // 父目录
                    currentFiles = currentParent.listFiles();
                    getTopbarTitle().setText(currentParent.getName());
                    file_list.setAdapter(new FileExplorerAdapter(currentFiles, getString(R.string.back_to_memory_device)));
                } else { // 非默认返回模式
                    // Generic step up; the label names the folder one further level up.
                    currentParent = currentParent.getParentFile();
                    currentFiles = currentParent.listFiles();
                    // 进入上一层目录
                    getTopbarTitle().setText(currentParent.getName());
                    file_list.setAdapter(new FileExplorerAdapter(currentFiles, getString(R.string.back) +
                            currentParent.getParentFile().getName()));
                }
            }
        } catch (Exception e) {
            logger.error("Exception:" + Utils.getStackTrace(e));
        }
    }

    @Override
    public void onClick(View v) {
        // The tabs switch between the system root and the storage device list.
        switch (v.getId()) {
            case R.id.memory:
                // 点击手机内存菜单，访问文件系统根目录下的文件夹。
                File root = Environment.getRootDirectory();
                // If the system root is missing, a toast is shown and the current listing is kept.
                if (root.exists()) {
                    storage_change.setBackgroundResource(R.mipmap.bg_fileexplorer_memory);
                    getTopbarTitle().setText(R.string.memory_device);
                    currentParent = root;
                    currentFiles = (root.listFiles());
                    file_list.setAdapter(new FileExplorerAdapter(currentFiles, getString(R.string.exit_catalogue)));
                } else {// 手机内存不存在时提示
                    showToast(R.string.no_memory_device);
                }
                break;
            case R.id.sdcard:
                // 点击存储卡菜单，访问存储卡根目录下的文件夹。
                toSdcard();
                break;
            default:
                break;
        }
    }

    /**
     * Lists the storage devices reported by FileUtils, with currentParent set to the parent of the
     * first one so onBack sees this as a top level.
     */
    private void toSdcard() {
        currentFiles = FileUtils.getStorageDirectory(); // 手机存储设备列表
        if (currentFiles != null) {
            storage_change.setBackgroundResource(R.mipmap.bg_fileexplorer_sdcard);
            getTopbarTitle().setText(R.string.sd_card);
            currentParent = currentFiles[0].getParentFile(); // 获取存储设备
            file_list.setAdapter(new FileExplorerAdapter(currentFiles, getString(R.string.exit_catalogue)));
        } else {
            showToast(R.string.no_sd_card);
            // With no devices, currentFiles stays null, so only the back row reacts to clicks.
            file_list.setAdapter(new FileExplorerAdapter(currentFiles, getString(R.string.exit_catalogue)));
        }
    }

}
