/*
 * Downloads the file attached to an IM message and keeps the attachment's status and progress in
 * step, reporting each change three ways: to the NIM message store through onEvent, on EventBus,
 * and to an optional FileLoadListener. run checks its inputs, builds a fileKey from the attachment
 * URL and calls one of the two download overloads, which store the request handle in result. Its
 * finally block then reads result to choose between success and failure. Progress callbacks from
 * the HTTP layer share the progress field, so updates fire only when the whole percentage rises.
 * cancel stops the request held in result.
 */
package com.netease.runnable;

import com.netease.event.FileLoadEvent;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.notification.FileUploaded;
import com.elvania.crm.retrofit.ProgressListener;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.PhoneUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IMFileDownload implements Runnable {
    private final Logger logger = LoggerFactory.getLogger(IMFileDownload.class);
    private File file;
    private IMMessage msg;
    private FileUploaded fileInfo;
    private long progress;
    private FileLoadListener listener;
    private RequestResult<File> result;

    public IMFileDownload(File file, IMMessage msg, FileLoadListener listener){
        this.file = file;
        this.msg = msg;
        this.listener = listener;
        // The cast needs a non-null msg whose attachment is a FileUploaded; otherwise construction
        // throws.
        this.fileInfo = (FileUploaded) msg.getAttachment();
    }

    @Override
    public void run() {
        // A missing input or no network ends the task early. The event is still dispatched with
        // the attachment's current status, and the listener gets an error instead of a completion.
        if (file == null || msg == null || fileInfo == null || fileInfo.getUrl() == null || !PhoneUtils.isNetAvailable()) {
            FileLoadEvent fileLoadEvent = new FileLoadEvent(msg, file);
            onEvent(fileLoadEvent);
            EventBus.getDefault().post(fileLoadEvent);
            if(listener != null) listener.onError(new IllegalAccessException("参数为空或网络不正常"));
            return;
        }
        // A handle left from an earlier run of this instance is cancelled first, so the older
        // request is not left writing to the same target file.
        if(result != null){
            result.cancle();
            result = null;
        }
        try {
            URL downloadUrl = new URL(fileInfo.getUrl());
            Map<String, String> paramsMap = new HashMap<>();
            // The server key is the URL path without its leading slash, e.g. a path of /im/a.pdf
            // becomes the key im/a.pdf.
            String path = downloadUrl.getPath();
            if(StringUtils.hasLength(path) && path.startsWith("/"))
                path = path.replaceFirst("/", "");
            paramsMap.put("fileKey", path);
            download(paramsMap);
        }catch (MalformedURLException e){
            logger.error(Utils.getStackTrace(e));
            download();
        }catch (Exception e){
            logger.error(Utils.getStackTrace(e));
            fileInfo.setStatus(FileUploaded.Status.DOWNLOAD_FAILED);
        }finally {
            try {
                // Success is judged only by whether the request produced an existing file. If
                // result was never assigned, reading it throws, and the inner catch records and
                // reports the failure.
                File downloadFile = result.getResultData();
                if (downloadFile != null && downloadFile.exists()) {
                    fileInfo.setStatus(FileUploaded.Status.DOWNLOAD_SUCCESS);
                } else {
                    fileInfo.setStatus(FileUploaded.Status.DOWNLOAD_FAILED);
                    if(listener != null) listener.onError(new IllegalStateException("下载文件不存在"));
                }
            }catch (Exception e){
                logger.error(Utils.getStackTrace(e));
                fileInfo.setStatus(FileUploaded.Status.DOWNLOAD_FAILED);
                if(listener != null) listener.onError(e);
            }finally {
                // The attachment is written back and dispatched in both outcomes. onComplete
                // follows only on success and passes the target file given to the constructor, not
                // the one read from result.
                msg.setAttachment(fileInfo);
                FileLoadEvent fileLoadEvent = new FileLoadEvent(msg, file);
                onEvent(fileLoadEvent);
                EventBus.getDefault().post(fileLoadEvent);
                if(fileInfo.getStatus() == FileUploaded.Status.DOWNLOAD_SUCCESS){
                    if(listener != null) listener.onComplete(fileInfo.getUrl(), file);
                }
            }
        }

    }

    /**
     * Starts the keyed download into file and keeps the handle in result for run's finally block
     * and for cancel.
     */
    private void download(Map<String, String> paramsMap){
        result = HttpRequestProxy.getInstance().download(fileInfo.getUrl(), paramsMap, file, new ProgressListener(){
            @Override
            public void transferred(long transferred, long totalSize) {
                // Percent is measured against the attachment's recorded size rather than
                // totalSize, e.g. 512 of 2048 bytes gives 25.
                long progress = 100 * transferred / fileInfo.getSize();
                // Updates go out only when the whole percentage rises, which caps them at about a
                // hundred per download.
                if(progress > IMFileDownload.this.progress) {
                    fileInfo.setProgress(IMFileDownload.this.progress);
                    fileInfo.setStatus(FileUploaded.Status.DOWNLOADING);
                    msg.setAttachment(fileInfo);
                    FileLoadEvent fileLoadEvent = new FileLoadEvent(msg);
                    onEvent(fileLoadEvent);
                    EventBus.getDefault().post(fileLoadEvent);
                    if(listener != null) listener.onProgressUpdate(progress);
                }

                // Stored on every callback, so the next one is compared with the latest value.
                IMFileDownload.this.progress = progress;
            }
        }, null, true);
    }

    /**
     * Same flow as the keyed overload, but the request is named by a string resource id and sends
     * no parameters.
     */
    private void download(){
        result = HttpRequestProxy.getInstance().download(R.string.act_im_jms_im_download, null, file, new ProgressListener(){
            @Override
            public void transferred(long transferred, long totalSize) {
                long progress = 100 * transferred / fileInfo.getSize();
                if(progress > IMFileDownload.this.progress) {
                    fileInfo.setProgress(IMFileDownload.this.progress);
                    fileInfo.setStatus(FileUploaded.Status.DOWNLOADING);
                    msg.setAttachment(fileInfo);
                    FileLoadEvent fileLoadEvent = new FileLoadEvent(msg);
                    onEvent(fileLoadEvent);
                    EventBus.getDefault().post(fileLoadEvent);
                    if(listener != null) listener.onProgressUpdate(progress);
                }

                IMFileDownload.this.progress = progress;
            }
        }, null, true);
    }

    public void cancel(){
        // Has no effect before a request has been started.
        if(result != null) result.cancle();
    }
    
    /**
     * Saves the attachment state to the NIM message store according to its status. Progress is
     * saved as it is, success and failure first reset progress to 0, and any other status is
     * ignored.
     */
    private void onEvent(FileLoadEvent event) {
    	if(event == null){
    		return;
    	}
    	IMMessage msg = event.getMsg();
		FileUploaded fileInfo = (FileUploaded) msg.getAttachment();
    	if(fileInfo == null){
    		return;
    	}
		switch (fileInfo.getStatus()) {
		case DOWNLOADING:
			// 下载中
			NIMClient.getService(MsgService.class).updateIMMessageStatus(msg);// 更新进度
			break;
		case DOWNLOAD_SUCCESS:
		    // 下载成功
		    fileInfo.setProgress(0L);
		    fileInfo.setStatus(FileUploaded.Status.DOWNLOAD_SUCCESS);
		    NIMClient.getService(MsgService.class).updateIMMessageStatus(msg);
			break;
		case DOWNLOAD_FAILED:
		    // 下载失败
		    fileInfo.setProgress(0L);
		    fileInfo.setStatus(FileUploaded.Status.DOWNLOAD_FAILED);
		    NIMClient.getService(MsgService.class).updateIMMessageStatus(msg);
			break;
		default:
			break;
		}
	}
}
