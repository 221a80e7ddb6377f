/*
 * Downloads one work report attachment to external storage on a background AsyncTask, shows byte
 * progress and a percentage, and then opens the file unless the "operation" extra is "save".
 * onCreate calls initData, which reads the attachment and its size into totalSize before it starts
 * DownloadTask, so the task's space check and progress maximum depend on that order. The task
 * picks a storage directory with more free space than totalSize and builds the target file. It
 * reuses an existing file or downloads through HttpRequestProxy, then returns one of the
 * DOWNLOAD_RESULT codes, which onPostExecute turns into a toast. Leaving by the back key or the
 * top-left button cancels the task and deletes a partly written file.
 */
package com.elvania.crm.activity.workreport;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.data.model.workreport.WorkReportAttachment;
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

public class WorkReportAttachDownloadActivity extends CommonActivity {

    private final Logger logger = LoggerFactory.getLogger(WorkReportAttachDownloadActivity.class);
    private WorkReportAttachment attachment;
    private TextView completeRate;
    private ProgressBar progress;
    /**
     * Bytes transferred so far, written by the progress listener and read on the UI thread in
     * onProgressUpdate.
     */
    private long downloadSize;
    private long totalSize;
    /**
     * Directory the file is written to; the success toast shows it.
     */
    private File saveDir;
    private String save_path;

    private DownloadTask downloadTask;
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
     * downloadStatus starts at 0, becomes ACTIVE on the first progress update and COMPLETED after
     * a successful download; flushResource deletes the file only while it is ACTIVE.
     */
    private final int DOWNLOAD_STATUS_ACTIVE = 1;
    private final int DOWNLOAD_STATUS_COMPLETED = 2;
    private int downloadStatus;
    /**
     * Path of the target file, set in doInBackground before any transfer starts and read by
     * flushResource and onPostExecute.
     */
    private String fullPath;
    private Button btnOpen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        getTopbarTitle().setText(R.string.file_download);
        initData();

    }

    @Override
    protected int getLayoutResID() {
        return R.layout.mail_attach_normal;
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
    /**
     * 监听当用户点击系统返回键时的响应事件
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Both exits, this one and the top-left button, go through flushResource, so either one
        // stops the download and drops a partial file.
        flushResource();
    }

    @Override
    protected void onTvLeftClick() {
        flushResource();
    }

    /**
     * downloadStatus only becomes ACTIVE after doInBackground has set fullPath, so the path is
     * known whenever a partial file is deleted. A completed or reused file is kept. cancel(true)
     * interrupts the background thread and leads to onCancelled.
     */
    private void flushResource() {
        if (downloadStatus == DOWNLOAD_STATUS_ACTIVE) {
            File downloadFile = new File(fullPath);
            if (downloadFile.exists() && downloadFile.isFile()) {
                downloadFile.delete();
            }
        }
        downloadTask.cancel(true);
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }

    private void initData() {
        // The attachment extra must be present; its filesize becomes totalSize, the byte count
        // used for the space check and for progress.
        attachment = (WorkReportAttachment) getIntent().getSerializableExtra("attachment");
        totalSize = attachment.getFilesize();
        // The task is started once, with no parameters.
        downloadTask = new DownloadTask();
        downloadTask.execute();

    }

    private class DownloadTask extends AsyncTask<String, Integer, Integer> {

        RequestResult<File> responseRequestResult;

        @Override
        protected void onPreExecute() {
            progress.setProgress(0);
            progress.setVisibility(View.VISIBLE);
            // ProgressBar takes an int, so totalSize is narrowed; a size above Integer.MAX_VALUE
            // loses its high bits.
            progress.setMax(Long.valueOf(totalSize).intValue());
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {

            Integer result = null;
            File storageDir = null;
            String status = Environment.getExternalStorageState();
            // Removed storage gives SD_REMOVED. Any other state that is not mounted leaves
            // storageDir null, so it is reported as SD_FULL_LOAD.
            if (status.equals(Environment.MEDIA_REMOVED)) {
                result = DOWNLOAD_RESULT_SD_REMOVED;
            } else {
                if (status.equals(Environment.MEDIA_MOUNTED)) {
                    File sdDir = Environment.getExternalStorageDirectory();
                    // The primary external directory is used when its free space exceeds
                    // totalSize; otherwise the first other storage root with enough room is taken,
                    // and the primary one is skipped by path.
                    if (FileUtils.getDirAvailableSize(sdDir) > totalSize) {
                        storageDir = sdDir;
                    } else {
                        File[] storages = FileUtils.getStorageDirectory();
                        if ((storages != null) && (storages.length > 0)) {
                            for (File file : storages) {
                                if (!sdDir.getAbsolutePath().equals(
                                        file.getAbsolutePath())) {
                                    if (FileUtils.getDirAvailableSize(file) > totalSize) {
                                        storageDir = file;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                if (storageDir == null) {
                    result = DOWNLOAD_RESULT_SD_FULL_LOAD;
                } else {
                    // Unless the caller asked to save into its own save_path, files go in a folder
                    // named by the app_name_en string under the chosen storage.
                    String fileDir = getResources().getString(R.string.app_name_en);
                    if ("save".equals(getIntent().getExtras().getString("operation"))) {
                        save_path = getIntent().getExtras().getString("save_path");
                        saveDir = new File(save_path);
                    } else {
                        saveDir = new File(storageDir, fileDir);
                    }
                    // A plain file sitting at the directory's path is deleted and replaced by a
                    // directory.
                    if (!saveDir.exists()) {
                        saveDir.mkdirs();
                    } else {
                        if (!saveDir.isDirectory()) {
                            saveDir.delete();
                            saveDir.mkdirs();
                        }

                    }
                    logger.debug("file_dir: " + saveDir);
                    String saveFileName = FileUtils.getSaveFileName(attachment.getName(), attachment.getSourceId());
                    // The name from FileUtils.getSaveFileName, built from the attachment name and
                    // source id, is passed through StringUtils.sanitizeFilename before use.
                    File file = new File(saveDir, StringUtils.sanitizeFilename(saveFileName));

                    fullPath = file.getPath();
                    logger.debug("file_path: " + file.getPath());
                    // An existing file at the target path is reused without downloading it again
                    // (a failed download leaves none behind).
                    if (file.exists()) {
                        result = DOWNLOAD_RESULT_FILE_EXISTED;
                    } else {
                        // Drops any earlier request held by this task before a new one starts.
                        if (responseRequestResult != null) {
                            responseRequestResult.cancle();
                            responseRequestResult = null;
                        }
                        // The action extra picks what goes into the URL string and the request
                        // parameters; an unmatched action leaves both empty.
                        int action = getIntent().getIntExtra("action", 0);
                        HashMap<String, String> paramsMap = new HashMap<String, String>();
                        StringBuilder downloadUrlSB = new StringBuilder();
                        switch (action) {
                        case R.string.action_document_down:
                        case R.string.action_task_attach_down:
                            downloadUrlSB.append(attachment.getSourceId());
                            paramsMap.put("mongodbFileId", attachment.getSourceId());
                            break;
                        // This case puts the source id in the URL string but adds no parameter.
                        case 10004:
                            downloadUrlSB.append(attachment.getSourceId());
                            break;
                        case R.string.act_mail_download_email_attachment:
                            downloadUrlSB.append(attachment.getId());
                            paramsMap.put("attId", String.valueOf(attachment.getId()));
                            break;

                        default:
                            break;
                        }
                        try {
                            // When the string parses as a URL, its path without the leading slash
                            // becomes the only parameter, fileKey; the clear drops the
                            // mongodbFileId or attId set above. For example, a path of /a/b.pdf
                            // gives fileKey a/b.pdf.
                            URL downloadUrl = new URL(downloadUrlSB.toString());
                            String fileKey = downloadUrl.getPath();
                            if (StringUtils.hasLength(fileKey) && fileKey.startsWith("/")) {
                                fileKey = fileKey.replaceFirst("/", "");
                            }
                            paramsMap.clear();
                            paramsMap.put("fileKey", fileKey);
                            responseRequestResult = HttpRequestProxy.getInstance().download(downloadUrl.toString(), paramsMap,
                                    file, getProgressListener(), null, true);
                        } catch (MalformedURLException ex) {
                            // Not a full URL: download through the action instead
                            responseRequestResult = HttpRequestProxy.getInstance().download(action, paramsMap, file,
                                    getProgressListener(), null, true);
                            Utils.getStackTrace(ex);
                        } finally {
                                // This return inside finally decides the result of both branches.
                                // Any exception thrown by download is dropped here and reported as
                                // file not found, and the file it left half written is deleted, so
                                // a later open downloads it again.
                                boolean downloaded = dealDownloadResult(responseRequestResult, file);
                                if (!downloaded) {
                                    file.delete();
                                }
                                return downloaded ? DOWNLOAD_RESULT_SUCCESS
                                        : WorkReportAttachDownloadActivity.this.DOWNLOAD_RESULT_FILE_NOT_FOUND;
                        }
                    }

                }
            }
            return result;
        }

        /**
         * The listener stores the byte count in the shared downloadSize field and publishes an
         * empty update, so onProgressUpdate reads the field and not the values.
         */
        private ProgressListener getProgressListener() {
            return new ProgressListener() {

                @Override
                public void transferred(long size, long totalSize) {
                        downloadSize = size;
                        publishProgress(new Integer[0]);
                }
            };
        }

        /**
         * Success means the request returned a result whose file exists. A null request, a null
         * file or any exception while reading the result counts as failure, and the exception is
         * logged.
         */
        private boolean dealDownloadResult(RequestResult<File> responseRequestResult, File destFile) {
            try {
                if (responseRequestResult != null) {
                    File downloadFile = responseRequestResult.getResultData();
                    if (downloadFile != null && destFile != null && downloadFile.exists()) {
                        return true;
                    }
                }
                return false;
            } catch (Exception e) {
                logger.error(Utils.getStackTrace(e));
                return false;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // From the first update on, leaving the screen deletes the partial file.
            downloadStatus = DOWNLOAD_STATUS_ACTIVE;
            // The same int narrowing applies as for the progress maximum.
            progress.setProgress(Long.valueOf(downloadSize).intValue());
            // Percent is downloadSize over totalSize, for example 512 of 2048 gives 25. A
            // totalSize of zero shows 0.
            int percent = totalSize > 0 ? (int) (downloadSize * 100 / totalSize) : 0;
            completeRate.setText(percent + "%");
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Integer result) {
            switch (result) {
            case DOWNLOAD_RESULT_SUCCESS:
                // The toast names the directory, not the full file path.
                StringBuilder msgSB = new StringBuilder(getResources().getString(R.string.downloadSavePath)).append(saveDir);
                showToast(msgSB.toString());
                progress.setProgress(Long.valueOf(totalSize).intValue());
                NumberUtils.displayFileSize(totalSize, 2);
                completeRate.setText("100%");
                if (!"save".equals(getIntent().getExtras().getString("operation"))) {
                    File file = new File(fullPath);
                    FileUtils.openFile(file, WorkReportAttachDownloadActivity.this);
                }
                // COMPLETED keeps flushResource from deleting the finished file.
                downloadStatus = DOWNLOAD_STATUS_COMPLETED;
                finish();
                break;
            // An existing file is reported with its full path and then opened just like a fresh
            // download; downloadStatus is not changed.
            case DOWNLOAD_RESULT_FILE_EXISTED:
                showToast(String.format(getString(R.string.file_exists), fullPath));
                progress.setProgress(Long.valueOf(totalSize).intValue());
                completeRate.setText("100%");
                if (!"save".equals(getIntent().getExtras().getString("operation"))) {
                    File file = new File(fullPath);
                    FileUtils.openFile(file, WorkReportAttachDownloadActivity.this);
                }
                finish();
                break;
            // This case and both storage cases leave the screen open, so the user leaves by back
            // or the top-left button, which run flushResource.
            case DOWNLOAD_RESULT_FILE_NOT_FOUND:
                showToast(R.string.file_notfound);
                break;
            case DOWNLOAD_RESULT_FILE_DAMAGED:
                showToast(R.string.file_damaged);
                finish();
                break;
            case DOWNLOAD_RESULT_SD_REMOVED:
                showToast(R.string.sd_tips);
                break;
            case DOWNLOAD_RESULT_SD_FULL_LOAD:
                showToast(R.string.sdnotenough_tips);
                break;
            default:
                break;

            }
            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled() {
            logger.debug("download task has been cancled.");
            if (responseRequestResult != null) {
                responseRequestResult.cancle();
                responseRequestResult = null;
            }
            super.onCancelled();
        }
    }

}
