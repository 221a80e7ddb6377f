/*
 * Downloads an attachment described by the launching Intent to external storage while showing a
 * progress dialog, then opens the saved file unless the "operation" extra is "save". onPreExecute
 * builds the dialog on the UI thread. doInBackground picks a storage volume with room, derives the
 * target path into fullPath and runs the HTTP download with a progress listener. onPostExecute
 * turns the returned result code into a toast and dialog handling. downloadStatus, shared by
 * onProgressUpdate, onPostExecute and flushResource, decides whether a cancel from the dialog
 * deletes the partly written file.
 */
package com.elvania.crm.task;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.elvania.crm.data.model.mail.MailAttachment;
import com.elvania.crm.retrofit.ProgressListener;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.FileUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.customer.DownAttachDialog;
import com.elvania.saas.crm.R;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadTask extends AsyncTask<String, Integer, Integer> {
    /**
     * Result codes returned by doInBackground and switched on in onPostExecute.
     */
    public static final int DOWNLOAD_RESULT_SUCCESS = 0;
    public static final int DOWNLOAD_RESULT_SD_REMOVED = 1;
    public static final int DOWNLOAD_RESULT_SD_FULL_LOAD = 2;
    public static final int DOWNLOAD_RESULT_FILE_EXISTED = 3;
    public static final int DOWNLOAD_RESULT_FILE_NOT_FOUND = 4;
    private final int DOWNLOAD_RESULT_FILE_DAMAGED = 5;
    private final Logger logger = LoggerFactory.getLogger(DownloadTask.class);
    /**
     * Handle of the running request, kept as a field so onCancelled can abort it from the UI
     * thread after a cancel.
     */
    RequestResult<File> responseRequestResult;
    private MailAttachment attachment;
    private DownAttachDialog dialog;
    /**
     * Taken from the attachment metadata, not from the server's reported size, and used both for
     * the free-space check and as the denominator of the progress percentage.
     */
    private long totalSize;
    private long downloadSize;
    private File file_dir;
    private FragmentActivity activity;
    private Intent intent;
    private final int DOWNLOAD_STATUS_ACTIVE = 1;
    private final int DOWNLOAD_STATUS_COMPLETED = 2;
    /**
     * Starts at 0, which is neither status, so cancelling before the first progress update deletes
     * nothing.
     */
    private int downloadStatus;
    private String fullPath;
    private String save_path;

    /**
     * The Intent must carry a serializable "attachment" extra, because its size is read here at
     * once; "operation", "save_path" and "action" extras are read later on the worker thread.
     */
    public DownloadTask(Intent intent, FragmentActivity activity) {
        this.intent = intent;
        this.activity = activity;
        attachment = (MailAttachment) intent.getSerializableExtra("attachment");
        totalSize = attachment.getFileSize();
    }

    /**
     * fullPath is assigned in doInBackground, so this returns null until the target path has been
     * derived.
     */
    public String getFullPath() {
        return fullPath;
    }

    @Override
    protected void onPreExecute() {
        // 获取文件对应的图标资源id
        int resId = FileUtils.getIconResId(attachment.getFileName());
        dialog = new DownAttachDialog(activity);
        dialog.setmAttachNameText(attachment.getFileName());
        dialog.setmAttachPath(resId);
        String mSize = "\u4e0b\u8f7d\u4e2d(" + attachment.getDisplaySize() + ")";
        dialog.setmAttachSizeText(mSize);
        dialog.setmAttactPb(0);
        dialog.setPbVisible(View.VISIBLE);
        dialog.setPbMax(100); // 进度条按百分比显示
        // Cancel dismisses the dialog, removes a partial file and cancels the task, which routes
        // AsyncTask to onCancelled instead of onPostExecute.
        dialog.setmCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flushResource();
            }
        });
        dialog.show();
        super.onPreExecute();
    }

    @Override
    protected Integer doInBackground(String... args) {
        String save_dir_path = null;
        // 首先判断手机ＳＤ卡可用性
        String state = Environment.getExternalStorageState();

        // Any state other than removed or mounted, such as read-only, leaves save_dir_path null
        // and is reported as not enough space.
        if (state.equals(Environment.MEDIA_REMOVED)) {
            return DOWNLOAD_RESULT_SD_REMOVED;
        } else if (state.equals(Environment.MEDIA_MOUNTED)) {
            // 判断SD卡剩余空间大小
            File file = Environment.getExternalStorageDirectory();
            long availableSize = FileUtils.getDirAvailableSize(file);
            // Free space must be strictly larger than the attachment, so an exact fit moves on to
            // the other volumes.
            if (availableSize > totalSize) {
                save_dir_path = file.getAbsolutePath();
            } else {
                // 判断外置SD卡剩余空间大小
                File[] files = FileUtils.getStorageDirectory();
                if (files != null && files.length > 0) {
                    for (int i = 0; i < files.length; i++) {
                        // The primary volume was already found too small, so it is skipped; the
                        // first other volume with more free bytes than totalSize wins.
                        if (file.getAbsolutePath().equals(files[i].getAbsolutePath())) {
                            continue;
                        }
                        availableSize = FileUtils.getDirAvailableSize(files[i]);
                        if (availableSize > totalSize) {
                            save_dir_path = files[i].getAbsolutePath();
                            break;
                        }
                    }
                }
            }
        }

        if (save_dir_path == null) {
            return DOWNLOAD_RESULT_SD_FULL_LOAD;
        }

        String dir = MainApplication.getInstance().getContext().getResources()
                .getString(R.string.app_name_en);
        // 保存文件的sd卡根目录
        if ("save".equals(intent.getExtras().getString("operation"))) {
            save_path = intent.getExtras().getString("save_path");
            file_dir = new File(save_path);
        } else {
            file_dir = new File(save_dir_path, dir);
        }
        if (!file_dir.exists()) {
            file_dir.mkdirs();
        } else if (!file_dir.isDirectory()) {
            file_dir.delete();
            file_dir.mkdirs();
        }
        logger.debug("file_dir: " + file_dir);
        String fileName = FileUtils.getSaveFileName(attachment.getFileName(), attachment.getSourceId());
        File file_path = new File(file_dir, StringUtils.sanitizeFilename(fileName));
        fullPath = file_path.getPath();
        logger.debug("file_path: " + file_path.getPath());

        // An existing target is never downloaded again; onPostExecute opens it directly.
        if (file_path.exists()) {
            return DOWNLOAD_RESULT_FILE_EXISTED;
        }

        if (responseRequestResult != null) {
            responseRequestResult.cancle();
            responseRequestResult = null;
        }

        int action = intent.getIntExtra("action", 0);
        HashMap<String, String> params = new LinkedHashMap<String, String>();
        StringBuilder sb = new StringBuilder();
        // The switch fills sb with either a full URL or an id, and sets the params used only if sb
        // does not parse as a URL.
        switch (action) {
            case R.string.act_mail_download_email_attachment:
                sb.append(attachment.getAttachId());
                params.put("attId", String.valueOf(attachment.getAttachId()));
                break;
            case R.string.action_task_attach_down:
                sb.append(attachment.getSourceId());
                params.put("mongodbFileId", attachment.getSourceId());
                break;
            case R.string.action_document_down:
                sb.append(attachment.getSourceId());
                params.put("mongodbFileId", attachment.getSourceId());
                break;
            case R.string.action_call_get_audio_url:
                sb.append(attachment.getFilePath());
                break;
            case 10004:
                sb.append(attachment.getSourceId());
                break;
            default:
                break;
        }

        try {
            try {
                URL downUrl = new URL(sb.toString());
                String securityUrl = downUrl.getPath();
                // The leading slash is stripped, so a path "/files/a.pdf" becomes the fileKey
                // "files/a.pdf".
                if (StringUtils.hasLength(securityUrl) && securityUrl.startsWith("/")) {
                    securityUrl = securityUrl.replaceFirst("/", "");
                }
                // Clearing here drops the attId or mongodbFileId put by the switch, since a parsed
                // URL carries its own keys.
                params.clear();
                params.put("fileKey", securityUrl);
                String paramsString = downUrl.getQuery();
                if (StringUtils.hasLength(paramsString)) {
                    String[] paramsArray = paramsString.split("&");
                    if (paramsArray != null && paramsArray.length > 0) {
                        for (String temp : paramsArray) {
                            if (temp.contains("=")) {
                                // Only the first '=' is turned into a separator: "k=a=b" becomes
                                // "k&a=b" and splits into key "k" and value "a=b"; "k=" splits
                                // into one piece and is skipped.
                                temp = temp.replaceFirst("=", "&");
                                String[] paramTemp = temp.split("&");
                                if (paramTemp.length > 1) {
                                    params.put(paramTemp[0], paramTemp[1]);
                                }
                            }
                        }
                    }
                }
                responseRequestResult = HttpRequestProxy.getInstance().download(downUrl.toString(), params,
                        file_path, getProgressListener(), null, true);
            } catch (MalformedURLException e) {
                // Reached only when sb is not a URL, so this call still has the params from the
                // switch and identifies the endpoint by the action id.
                responseRequestResult = HttpRequestProxy.getInstance().download(action, params, file_path,
                        getProgressListener(), null, true);
                Utils.getStackTrace(e);
            }

            return dealDownloadResult(responseRequestResult, file_path) ? DOWNLOAD_RESULT_SUCCESS
                    : DOWNLOAD_RESULT_FILE_NOT_FOUND;
        } catch (Throwable e) {
            // Any other failure is still judged by what reached the disk, so a partial file is
            // deleted by dealDownloadResult.
            return dealDownloadResult(responseRequestResult, file_path) ? DOWNLOAD_RESULT_SUCCESS
                    : DOWNLOAD_RESULT_FILE_NOT_FOUND;
        }
    }

    /**
     * 获取下载进度监听
     */
    private ProgressListener getProgressListener() {
        return new ProgressListener() {
            @Override
            public void transferred(long currentFileSize, long totalFileSize) {
                // 用于计算下载进度
                downloadSize = currentFileSize;
                // Both sizes are cast to int for publishProgress, but onProgressUpdate computes
                // the bar from downloadSize and totalSize, not from these values.
                publishProgress((int) currentFileSize, (int) totalFileSize);
            }
        };
    }

    /**
     * Returns true only when the request result yields a file that exists; a null result or an
     * exception while reading it counts as failure.
     */
    private boolean dealDownloadResult(RequestResult<File> requestResult, File path) {
        boolean isDownloadFail = false;
        if (requestResult != null) {
            try {
                File file = requestResult.getResultData();
                if (file != null && path != null && file.exists()) {
                    isDownloadFail = true;
                }
            } catch (Exception e) {
                logger.error(Utils.getStackTrace(e));
            }
        }
        // A failed download deletes the file it left half written, so a later open downloads it
        // again instead of taking it as existing.
        if (!isDownloadFail && path != null) {
            path.delete();
        }
        return isDownloadFail;
    }

    protected void onProgressUpdate(Integer... progress) {
        downloadStatus = DOWNLOAD_STATUS_ACTIVE;
        // 距离总长度的百分比
        long percent = totalSize > 0 ? downloadSize * 100 / totalSize : 0;
        int percentInt = (int) percent;

        if (dialog != null) {
            dialog.upDatePb(percentInt);
        }
        super.onProgressUpdate(progress);
    }

    protected void onPostExecute(Integer status) {
        switch (status) {
            // The toast names the folder, file_dir, not the full file path.
            case DOWNLOAD_RESULT_SUCCESS:
                String content = new StringBuilder(activity.getResources().getString(R.string.downloadSavePath))
                        .append(file_dir).toString();
                Utils.showToast(content);
                if (dialog != null) {
                    dialog.upDatePb(100);
                }

                if (!"save".equals(intent.getExtras().getString("operation"))) {
                    // 打开下载的文件
                    File file = new File(fullPath);
                    FileUtils.openFile(file, activity);
                }

                // Marking the download completed before the delayed dismiss means a cancel click
                // during those three seconds leaves the finished file in place.
                downloadStatus = DOWNLOAD_STATUS_COMPLETED;
                // The full bar stays shown for three seconds, without holding up the main thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                }, 3000);
                break;
            case DOWNLOAD_RESULT_SD_REMOVED:
                Utils.showToast(R.string.sd_tips);
                break;
            case DOWNLOAD_RESULT_SD_FULL_LOAD:
                Utils.showToast(R.string.sdnotenough_tips);
                break;
            case DOWNLOAD_RESULT_FILE_EXISTED:
                // The existing file is opened and the dialog closed at once, with no delay.
                content = String.format(activity.getString(R.string.file_exists), fullPath);
                Utils.showToast(content);
                if (dialog != null) {
                    dialog.upDatePb(100);
                }
                if (!"save".equals(intent.getExtras().getString("operation"))) {
                    // 打开下载的文件
                    File file = new File(fullPath);
                    FileUtils.openFile(file, activity);
                }

                if (dialog != null) {
                    dialog.dismiss();
                }
                break;
            case DOWNLOAD_RESULT_FILE_NOT_FOUND:
                Utils.showToast(R.string.file_notfound);
                if (dialog != null) {
                    dialog.dismiss();
                }
                break;
            // doInBackground returns only codes 0 to 4, so this branch is reached only if another
            // path supplies code 5.
            case DOWNLOAD_RESULT_FILE_DAMAGED:
                Utils.showToast(R.string.file_damaged);
                if (dialog != null) {
                    dialog.dismiss();
                }
                break;
            default:
                break;
        }
        super.onPostExecute(status);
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

    private void flushResource() {
        if (dialog != null) {
            dialog.dismiss();
        }
        // Only an active transfer leaves a partial file; after completion the downloaded file is
        // kept.
        if (downloadStatus == DOWNLOAD_STATUS_ACTIVE) {
            File fullDir = new File(fullPath);
            if (fullDir.exists() && fullDir.isFile()) {
                fullDir.delete();
            }
        }
        cancel(true);
    }
}
