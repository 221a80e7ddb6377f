/*
 * Uploads the file attached to an IM message and, on success, sends the message carrying the
 * server's copy of the attachment. A static map keyed by message uuid records each upload from the
 * start of run until its finally block, so callers can avoid starting a second upload of the same
 * message. Each state change is applied through onEvent, which saves or sends the message with the
 * NIM SDK, then posted on EventBus and reported to an optional FileLoadListener. Images are
 * compressed before upload, while other files are sent unchanged. cancel stops the request held in
 * result.
 */
package com.netease.runnable;

import android.graphics.BitmapFactory;

import com.netease.event.FileLoadEvent;
import com.netease.helper.IMManager;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.AttachStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.notification.FileUploaded;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.FileUpload;
import com.elvania.crm.retrofit.ProgressListener;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.ImageUtil;
import com.elvania.crm.util.PhoneUtils;
import com.elvania.crm.util.Utils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IMFileUpload implements Runnable {
	/**
	 * Shared by every instance. Entries are added in run and removed in its finally block, and
	 * clearFileUploadQue empties it for all messages.
	 */
	private static HashMap<String, IMMessage> fileUploadQue = new HashMap<String, IMMessage>();

	private final Logger logger = LoggerFactory.getLogger(IMFileUpload.class);
	private IMMessage msg;// 消息，(uuid作为任务队列id)
	private FileUploaded fileInfo;// 文件信息
	private long progress;
    private FileLoadListener listener;
    private RequestResult<List<FileUploaded>> result;

	/**
	 * 构造函数,执行上传任务之前，需要验证文件是否在上传中
	 * @param msg
	 * @param listener
	 */
	public IMFileUpload (IMMessage msg, FileLoadListener listener){
		this.msg = msg;
        this.listener = listener;
		// The cast needs a non-null msg whose attachment is a FileUploaded; otherwise construction
		// throws.
		this.fileInfo = (FileUploaded) msg.getAttachment();
	}
	/**
	 * 查询消息uuid是否在上传任务队列中
	 * @param msgId
	 * @return true 存在  false 不存在
	 */
	public static boolean inFileUploadQue(String msgId) {
		if(msgId != null && fileUploadQue.get(msgId) != null)
			return true;
		return false;
	}
	/**
	 * 清除所有的正在进行的上传对象
	 */
	public static void clearFileUploadQue() {
		fileUploadQue.clear();
	}
	@Override
	public void run() {
		// Without network the upload fails at once. onEvent then marks the message failed and
		// rewrites its stored copy before the event is posted.
		if (!PhoneUtils.isNetAvailable()) {
			fileInfo.setStatus(FileUploaded.Status.UPLOAD_FAILED);
			// 创建文件上传事件，并发布出去
			FileLoadEvent fileLoadEvent = new FileLoadEvent(msg);
			onEvent(fileLoadEvent);
			EventBus.getDefault().post(fileLoadEvent);
            if(listener != null) listener.onError(new IllegalAccessException("网络异常"));
			return;
		}
		try {
			// The attachment is marked uploading and registered under the uuid before any file
			// work, so inFileUploadQue reports true for the whole upload.
			fileInfo.setStatus(FileUploaded.Status.UPLOADING);
			msg.setAttachStatus(AttachStatusEnum.transferring);
			fileUploadQue.put(msg.getUuid(), msg);
			logger.debug("上传开始......" + msg.getUuid());
			File tmpFile;
			List<FileUpload> fileUploadList = new ArrayList<>();
			FileUpload fileUpload = new FileUpload();
			// Images are compressed by the attachment's compressibility. MIME type, width and
			// height are then read from the compressed file, so the server gets the dimensions of
			// what is actually sent.
			if (MsgTypeEnum.image.name().equals(fileInfo.getFileType())) {
				tmpFile = ImageUtil.compressImagePixels(fileInfo.getPath(), fileInfo.getCompressibility());// 压缩方案
				// 图片
				fileUpload.setIsImageType(true);
				BitmapFactory.Options opts = ImageUtil.getImageOptions(tmpFile.getPath(),
						Common.ImageCompressibility.ORIGINAL);
				fileUpload.setMime(opts.outMimeType);
				fileUpload.setWidth(opts.outWidth);
				fileUpload.setHeight(opts.outHeight);
			} else {
				// Non-images are sent unchanged, with a generic binary MIME type.
				tmpFile = new File(fileInfo.getPath());
				fileUpload.setIsImageType(false);
				fileUpload.setMime("application/octet-stream");
			}
			fileUpload.setFileAccessType("open");
			fileUpload.setItemType(Common.Module.IM.getName());
			fileUpload.setFile(tmpFile);
			fileUpload.setProgressListener(new ProgressListener() {
				@Override
				public void transferred(long transferred, long totalSize) {
					// Here percent uses the total reported by the transfer, e.g. 300 of 1200 bytes
					// gives 25. The stored value changes only inside the branch, so only a rise in
					// the whole percentage updates state.
					long progress = 100 * transferred / totalSize;
					if (progress > IMFileUpload.this.progress) {
						fileInfo.setProgress(progress);
						// 其他的没做处理，上传状态都是进度的状态
						fileInfo.setStatus(FileUploaded.Status.UPLOADING);
						msg.setAttachment(fileInfo);
						FileLoadEvent fileLoadEvent = new FileLoadEvent(msg);
						onEvent(fileLoadEvent);
						EventBus.getDefault().post(fileLoadEvent);
						logger.debug("上传进度：" + progress);
						IMFileUpload.this.progress = progress;
                        if(listener != null) listener.onProgressUpdate(IMFileUpload.this.progress);
					}
				}
			});
			fileUploadList.add(fileUpload);
			result = HttpRequestProxy.getInstance().upload(fileUploadList, null, null, true);
			// Only a result whose code maps to SUCCESS_OK counts as accepted. Any other code, or
			// no result, marks the local attachment failed.
			if (result != null
					&& Common.HttpStatusCode.SUCCESS_OK.equals(Common.HttpStatusCode.valueOf(result.getResultCode()))) {
				List<FileUploaded> uploadRet = result.getResultData();
				// The first returned entry replaces fileInfo. With an empty list, fileInfo stays
				// UPLOADING, so the finally block only saves progress and the listener gets an
				// error.
				if (uploadRet != null && uploadRet.size() > 0) {
					FileUploaded fileUploaded = uploadRet.get(0);
					// The returned entry counts as uploaded only when it carries a URL.
					fileUploaded.setStatus(FileUploaded.Status.UPLOAD_FAILED);
					if (fileUploaded != null && fileUploaded.getUrl() != null) {
						fileUploaded.setStatus(FileUploaded.Status.UPLOAD_SUCCESS);
					}
					// Record time for audio, file type and local path are copied from the local
					// attachment, so the sent message keeps them.
					if(fileInfo.getFileType().equals(MsgTypeEnum.audio.name())) {
						fileUploaded.setRecordTime(fileInfo.getRecordTime());//将上传结果中刷新为本地的语音记录时长
					}
					fileUploaded.setFileType(fileInfo.getFileType());
		            fileUploaded.setPath(fileInfo.getPath());
					fileInfo = fileUploaded;
				}
			} else {
				fileInfo.setStatus(FileUploaded.Status.UPLOAD_FAILED);
			}
		} catch (Exception e) {
			// Any exception marks the attachment failed; the finally block still reports the final
			// state.
			fileInfo.setStatus(FileUploaded.Status.UPLOAD_FAILED);
			logger.error("Exception: " + Utils.getStackTrace(e));
			if(listener != null) listener.onError(e);
		} finally {
			// The upload-result field is cleared before the attachment is written back to the
			// message.
			fileInfo.setQiniuUploadResult(null);
			msg.setAttachment(fileInfo);
			// 创建文件上传事件，并发布出去
			FileLoadEvent fileLoadEvent = new FileLoadEvent(msg);
			// onEvent runs before the post, so subscribers see the message after it was saved or
			// sent. The uuid leaves the queue only after both steps.
			onEvent(fileLoadEvent);
			EventBus.getDefault().post(fileLoadEvent);
			fileUploadQue.remove(msg.getUuid());
			logger.debug("上传结束......" + msg.getUuid());
			if(listener != null) {
				// Only UPLOAD_SUCCESS yields onComplete, with the server URL and no local file.
				// Every other status, UPLOADING included, is reported as an error.
				switch (fileInfo.getStatus()){
					case UPLOAD_SUCCESS: listener.onComplete(fileInfo.getUrl(), null);break;
					default: listener.onError(new IllegalAccessException("上传失败，未知错误")); break;
				}
			}
		}
	}
	
	public void cancel(){
		// Has no effect before a request has been started.
		if(result != null) result.cancle();
	}
	
	
    /**
     * Applies the attachment status through the NIM SDK. Progress only updates the stored message.
     * Failure marks the attachment and message failed. Success marks the attachment transferred
     * and sends the message with the custom config. Other statuses are ignored.
     */
    private void onEvent(FileLoadEvent event) {
    	
    	IMMessage msg = event.getMsg();
		FileUploaded fileInfo = (FileUploaded) msg.getAttachment();//上传进度和状态更换操作
		switch (fileInfo.getStatus()) {
			case UPLOADING:
			// 更新上传进度
		    NIMClient.getService(MsgService.class).updateIMMessageStatus(msg);// 更新进度
			break;
		case UPLOAD_FAILED:
			// 上传失败
			fileInfo.setProgress(0L);
			fileInfo.setStatus(FileUploaded.Status.UPLOAD_FAILED);//将上传状态更新为失败
			msg.setAttachStatus(AttachStatusEnum.fail);
			msg.setStatus(MsgStatusEnum.fail);
		    // The stored copy is deleted and then saved again, so the failed state replaces it.
		    NIMClient.getService(MsgService.class).deleteChattingHistory(msg);
		    NIMClient.getService(MsgService.class).saveMessageToLocal(msg, false);// 标记状态更新
			break;
		case UPLOAD_SUCCESS:
			// 上传成功
            logger.debug("文件上传成功:" + fileInfo.getDisplayName());
			fileInfo.setProgress(0L);
			fileInfo.setStatus(FileUploaded.Status.UPLOAD_SUCCESS);//将上传状态更新为成功
			msg.setAttachStatus(AttachStatusEnum.transferred);
			msg.setConfig(IMManager.getCustomMessageConfig(true));
			// The local copy is deleted before the message is sent with the uploaded attachment.
			NIMClient.getService(MsgService.class).deleteChattingHistory(msg);
			NIMClient.getService(MsgService.class).sendMessage(msg, false);
			break;
		default:
			break;
		}
	}
}
