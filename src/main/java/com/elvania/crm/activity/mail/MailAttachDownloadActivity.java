/*
 * Downloads one attachment or document to local storage in a background AsyncTask, then either
 * opens it or only reports where it was saved. initData reads the "attachment" extra and starts
 * DownloadTask. doInBackground picks a storage volume with room, builds the target file and calls
 * HttpRequestProxy. The progress listener writes downloadSize, which onProgressUpdate draws, and
 * onPostExecute turns the returned result code into toasts, opening and closing. flushResource
 * shares fullPath and downloadStatus with the task: on back it cancels the task, deletes a partial
 * file while a download is active and closes with RESULT_OK.
 */
package com.elvania.crm.activity.mail;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.data.model.mail.MailAttachment;
import com.elvania.crm.retrofit.ProgressListener;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.FileUtils;
import com.elvania.crm.util.NumberUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailAttachDownloadActivity extends CommonActivity {

    private final Logger logger = LoggerFactory.getLogger(MailAttachDownloadActivity.class);

    private TextView completeRate;
    private ProgressBar progress;

    /**
     * Result codes returned by doInBackground and switched on in onPostExecute.
     */
    private final int DOWNLOAD_RESULT_SUCCESS = 0;
    private final int DOWNLOAD_RESULT_SD_REMOVED = 1;
    private final int DOWNLOAD_RESULT_SD_FULL_LOAD = 2;
    private final int DOWNLOAD_RESULT_FILE_EXISTED = 3;
    private final int DOWNLOAD_RESULT_FILE_NOT_FOUND = 4;
    private final int DOWNLOAD_RESULT_FILE_DAMAGED = 5;

    /**
     * The attachment's stated size in bytes. It is the progress maximum, the free-space threshold
     * and the percentage denominator.
     */
    private long totalSize;
    private long downloadSize;
    /**
     * Set in doInBackground before any request starts, so it is filled by the time a progress
     * update can mark the download active.
     */
    private String fullPath;
    private File saveDir;
    private String save_path;
    private MailAttachment attachment;

    private DownloadTask downloadTask;

    /**
     * downloadStatus starts at 0, becomes ACTIVE on the first progress update and becomes
     * COMPLETED only after a successful download.
     */
    private final int DOWNLOAD_STATUS_ACTIVE = 1;
    private final int DOWNLOAD_STATUS_COMPLETED = 2;
    private int downloadStatus;
    private Button btnOpen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        getTopbarTitle().setText(R.string.file_download);
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void findView() {
        super.findView();
        completeRate = (TextView) findViewById(R.id.normal_attachment_pb_tv);
        progress = (ProgressBar) findViewById(R.id.normal_attachment_pb);
    }

    @Override
    protected void setListener() {
        super.setListener();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // 判断如果下载中就停止下载，并删除下载到本地的部分文件
        flushResource();
    }

    @Override
    protected void onTvLeftClick() {
        // The top-left button goes through the same cleanup as the back key.
        flushResource();
    }

    /**
     * 如果下载中就停止下载，并删除下载到本地的部分文件
     */
    private void flushResource() {
        // The file is deleted only while a download is active. Before any progress it may not
        // exist yet, and after completion it is kept.
        if (downloadStatus == DOWNLOAD_STATUS_ACTIVE) {
            File downloadFile = new File(fullPath);
            if (downloadFile.exists() && downloadFile.isFile()) {
                downloadFile.delete();
            }
        }
        // cancel(true) interrupts the background thread; AsyncTask then calls onCancelled instead
        // of onPostExecute, which cancels the HTTP request.
        downloadTask.cancel(true);
        Intent intent = new Intent();
        // RESULT_OK is returned even when the download was stopped.
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void initData() {
        attachment = (MailAttachment) getIntent().getSerializableExtra("attachment");
        // The size must be read before the task runs, since onPreExecute and the free-space checks
        // use it.
        totalSize = attachment.getFileSize();
        downloadTask = new DownloadTask();
        downloadTask.execute();
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.mail_attach_normal;
    }

    private class DownloadTask extends AsyncTask<String, Integer, Integer> {

        RequestResult<File> responseRequestResult;

        @Override
        protected void onPreExecute() {
            progress.setProgress(0);
            progress.setVisibility(View.VISIBLE);
            // Progress is counted in bytes, matching the downloadSize values set in
            // onProgressUpdate.
            progress.setMax(Long.valueOf(totalSize).intValue());

            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            File saveSdcard = null;

            // Only the MEDIA_MOUNTED state gets a storage volume. Any other state besides
            // MEDIA_REMOVED leaves saveSdcard null and is reported as not enough space.
            String sdcard_state = Environment.getExternalStorageState();
            // sdcard不存在
            if (sdcard_state.equals(Environment.MEDIA_REMOVED)) {
                return DOWNLOAD_RESULT_SD_REMOVED;
            }
            if (sdcard_state.equals(Environment.MEDIA_MOUNTED)) {
                File sdcardDirectory = Environment.getExternalStorageDirectory();
                // Primary external storage wins when its free space is strictly greater than the
                // size. Otherwise the first other volume that has room is used. Example: 10 MB
                // file, 5 MB free on primary and 50 MB free on the second volume, so the second
                // volume is chosen.
                if (FileUtils.getDirAvailableSize(sdcardDirectory) > totalSize) {
                    saveSdcard = sdcardDirectory;
                } else {
                    File[] storages = FileUtils.getStorageDirectory();
                    if (storages != null && storages.length > 0) {
                        loop: for (File storage : storages) {
                            if (!(sdcardDirectory.getAbsolutePath().equals(storage.getAbsolutePath()))) {
                                if (FileUtils.getDirAvailableSize(storage) > totalSize) {
                                    saveSdcard = storage;
                                    break loop;
                                }
                            }
                        }
                    }
                }
            }
            // sdcard空间不足
            if (saveSdcard == null) {
                return DOWNLOAD_RESULT_SD_FULL_LOAD;
            }
            // 默认下载目录名
            String downloadFolder = getResources().getString(R.string.app_name_en);

            // 如果上个页面是保存功能，从bundle获得保存路径
            if ("save".equals(getIntent().getExtras().getString("operation"))) {
                // In save mode the folder chosen in the file explorer is used, and the volume
                // picked above only serves as the free-space check.
                save_path = getIntent().getExtras().getString("save_path");
                saveDir = new File(save_path);
            }
            else {
                // Otherwise files go into a folder named after R.string.app_name_en on the chosen
                // volume.
                saveDir = new File(saveSdcard, downloadFolder);
            }

            // A plain file sitting at the folder's path is removed and replaced by a directory.
            if (!saveDir.exists()) {
                saveDir.mkdirs();
            } else {
                if (!saveDir.isDirectory()) {
                    saveDir.delete();
                    saveDir.mkdirs();
                }
            }
            logger.debug("file_dir: " + saveDir);
            String fileName = FileUtils.getSaveFileName(attachment.getFileName(), attachment.getSourceId());
            File downloadFile = new File(saveDir, StringUtils.sanitizeFilename(fileName));
            // Kept for flushResource and onPostExecute, which open or delete this exact path.
            fullPath = downloadFile.getPath();
            logger.debug("file_path: " + downloadFile.getPath());
            // An existing file is never downloaded again (a failed download leaves none behind);
            // onPostExecute treats it like a finished download and opens it when not in "save" mode.
            if (downloadFile.exists()) {

                return DOWNLOAD_RESULT_FILE_EXISTED;
            }
            // 开始下载，回收资源
            if (null != responseRequestResult) {
                // Any request left from an earlier run of this task is cancelled before a new one
                // starts.
                responseRequestResult.cancle();
                responseRequestResult = null;
            }

            // The action extra decides which id is appended as the URL text and which id parameter
            // is sent. An unmatched action leaves the text empty, new URL then throws, and the
            // fallback branch downloads by action code with an empty map.
            int action = getIntent().getIntExtra("action", 0);
            // 附件下载
            HashMap<String, String> paramsMap = new HashMap<String, String>();
            StringBuilder downloadUrlSB = new StringBuilder();
            switch (action) {
                case 10004:
                    downloadUrlSB.append(attachment.getSourceId());
                    break;
                case R.string.action_document_down:
                    downloadUrlSB.append(attachment.getSourceId());
                    paramsMap.put("mongodbFileId", attachment.getSourceId());
                    break;
                case R.string.action_task_attach_down:
                    downloadUrlSB.append(attachment.getSourceId());
                    paramsMap.put("mongodbFileId", attachment.getSourceId());
                    break;
                case R.string.act_mail_download_email_attachment:
                    downloadUrlSB.append(attachment.getAttachId());
                    paramsMap.put("attId", String.valueOf(attachment.getAttachId()));
                    break;
                default:
                    break;
            }
            try {
                // When the id text is a full URL, its path without the leading slash becomes the
                // only parameter, "fileKey". For example, path /a/b.pdf gives fileKey a/b.pdf.
                URL downloadUrl = new URL(downloadUrlSB.toString());
                String fileKeyPath = downloadUrl.getPath();
                if (StringUtils.hasLength(fileKeyPath) && fileKeyPath.startsWith("/")) {
                    fileKeyPath = fileKeyPath.replaceFirst("/", "");
                }
                paramsMap.clear();
                paramsMap.put("fileKey", fileKeyPath);
                responseRequestResult = HttpRequestProxy.getInstance().download(downloadUrl.toString(), paramsMap, downloadFile, getProgressListener(),
                        null, true);

            } catch (MalformedURLException e) {
                // When the id is not a URL, the proxy resolves the endpoint from the action code
                // and sends the mongodbFileId or attId parameter set above.
                responseRequestResult = HttpRequestProxy.getInstance().download(action, paramsMap, downloadFile, getProgressListener(), null, true);
                Utils.getStackTrace(e);
            } finally {
                // Returning from finally discards any exception thrown in the try. Any outcome
                // other than an existing result file is reported as FILE_NOT_FOUND, and the file
                // it left half written is deleted, so a later open downloads it again.
                boolean downloaded = dealDownloadResult(responseRequestResult, downloadFile);
                if (!downloaded) {
                    downloadFile.delete();
                }
                return downloaded ? DOWNLOAD_RESULT_SUCCESS : DOWNLOAD_RESULT_FILE_NOT_FOUND;
            }
        }

        private ProgressListener getProgressListener() {
            // Called by the HTTP layer as bytes arrive, on a background thread.
            return new ProgressListener() {

                @Override
                public void transferred(long num, long totalSize) {
                    // No values are published; downloadSize is assigned here and progress updates
                    // read it.
                    downloadSize = num;
                    // Posts onProgressUpdate to the UI thread.
                    publishProgress();
                }
            };
        }

        /**
         * Reports success only when there is a request result, its file is non-null and that file
         * exists on disk. Exceptions from getResultData are logged, and the finally block still
         * returns false.
         */
        private boolean dealDownloadResult(RequestResult<File> responseRequestResult, File file) {
            boolean result = false;
            if (responseRequestResult != null) {
                try {
                    File downloadFile = responseRequestResult.getResultData();
                    if (downloadFile != null && file != null && downloadFile.exists()) {
                        result = true;
                    }

                } catch (Exception e) {
                    logger.error(Utils.getStackTrace(e));
                } finally {
                    return result;
                }
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // The first update marks the download active, which lets flushResource delete a
            // partial file.
            downloadStatus = DOWNLOAD_STATUS_ACTIVE;
            // Draws from the shared downloadSize field, not from the empty varargs.
            MailAttachDownloadActivity.this.progress.setProgress(Long.valueOf(downloadSize).intValue());
            // The percentage is downloadSize × 100 / totalSize in long arithmetic. Example: 512 of
            // 2048 bytes gives 25. A totalSize of 0 or less gives 0.
            int rate = totalSize > 0 ? (int) ((downloadSize * 100) / totalSize) : 0;
            completeRate.setText(rate + "%");
            super.onProgressUpdate(progress);

        }

        @Override
        protected void onPostExecute(Integer result) {
            switch (result) {
                case DOWNLOAD_RESULT_SUCCESS:
                    // The toast shows the directory, not the full file path.
                    StringBuilder s = new StringBuilder(getResources().getString(R.string.downloadSavePath) + saveDir);
                    showToast(s.toString());
                    progress.setProgress(Long.valueOf(totalSize).intValue());
                    NumberUtils.displayFileSize(totalSize, 2);
                    completeRate.setText("100%");
                    // Only non-save downloads are opened; in save mode the user already chose
                    // where the file goes.
                    if (!"save".equals(getIntent().getExtras().getString("operation"))) {
                        File file = new File(fullPath);
                        FileUtils.openFile(file, MailAttachDownloadActivity.this);
                    }
                    // Marked complete before finishing so a later flushResource keeps the finished
                    // file.
                    downloadStatus = DOWNLOAD_STATUS_COMPLETED;
                    finish();
                    break;
                case DOWNLOAD_RESULT_SD_REMOVED:
                    // Failure codes only show a toast and leave the screen open, except
                    // FILE_DAMAGED, which also closes it.
                    showToast(R.string.sd_tips);
                    break;
                case DOWNLOAD_RESULT_SD_FULL_LOAD:
                    showToast(R.string.sdnotenough_tips);
                    break;
                case DOWNLOAD_RESULT_FILE_EXISTED:
                    // R.string.file_exists is a format string given the full path of the existing
                    // file.
                    showToast(String.format(getString(R.string.file_exists), fullPath));
                    progress.setProgress(Long.valueOf(totalSize).intValue());
                    completeRate.setText("100%");
                    if (!"save".equals(getIntent().getExtras().getString("operation"))) {
                        File file = new File(fullPath);
                        FileUtils.openFile(file, MailAttachDownloadActivity.this);
                    }
                    finish();
                    break;
                case DOWNLOAD_RESULT_FILE_NOT_FOUND:
                    showToast(R.string.file_notfound);
                    break;
                case DOWNLOAD_RESULT_FILE_DAMAGED:
                    showToast(R.string.file_damaged);
                    finish();
                    break;
                default:
                    break;
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled() {
            // Runs instead of onPostExecute after cancel, so the request is dropped and no result
            // toast is shown.
            logger.debug("download task has been cancled.");
            if (null != responseRequestResult) {
                responseRequestResult.cancle();
                responseRequestResult = null;
            }
            super.onCancelled();
        }

    }

}
