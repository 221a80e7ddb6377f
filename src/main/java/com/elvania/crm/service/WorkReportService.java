/*
 * Runs in the background to send a feed dynamic, a work-report read or reply, or a comment, along
 * with its attachments. onHandleIntent handles one intent at a time on the worker thread. initData
 * copies the intent extras into fields and files the request under a time-based key. checkoutSend
 * checks network, login and upload token. upLoad compresses and uploads the files, collects the
 * returned keys, names, sizes and URLs, then posts the form that matches the type. onDealResult
 * then runs on mHandler to update the notification, show toasts, save local copies and send
 * refresh broadcasts.
 */
package com.elvania.crm.service;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.netease.notification.FileUploaded;
import com.elvania.crm.IDbListener;
import com.elvania.crm.activity.login.PreLoginActivity;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.constant.Config;
import com.elvania.crm.data.model.FileUpload;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.dynamic.Comment;
import com.elvania.crm.data.model.dynamic.ContentFile;
import com.elvania.crm.data.model.dynamic.Dynamic;
import com.elvania.crm.data.model.dynamic.DynamicContent;
import com.elvania.crm.data.model.dynamic.DynamicServiceBase;
import com.elvania.crm.data.model.mail.MailAttachment;
import com.elvania.crm.data.result.customer.CommentResult;
import com.elvania.crm.data.result.customer.ReleaseResult;
import com.elvania.crm.retrofit.ProgressListener;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.DateUtils;
import com.elvania.crm.util.FileUtils;
import com.elvania.crm.util.ImageUtil;
import com.elvania.crm.util.NotificationWithProgressUtils;
import com.elvania.crm.util.PhoneUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.dynamic.DynamicUtil;
import com.elvania.crm.util.qiniu.QiniuUploadUtils;
import com.elvania.saas.crm.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Also acts as the IDbListener that DynamicUtil calls back through onUpdate after saving a dynamic
 * in list 9.
 */
public class WorkReportService extends IntentService implements IDbListener{
	private Logger logger = LoggerFactory.getLogger(WorkReportService.class);
	
	public static final int ATTACH_TYPE_FILE = 1;
	public static final int ATTACH_TYPE_IMAGE = 0;
	
	/**
	 * Result codes from checkoutSend that are also sent as mHandler message codes, so they must
	 * stay distinct from the HANDLE_WHAT_* values below.
	 */
	private static final int CHECKOUT_SEND_NOT_NETWORK = 20001;
	private static final int CHECKOUT_SEND_NOT_LOGIN_CODE = 20002;
	private static final int CHECKOUT_SEND_NOT_TOKEN = 20003;
	private static final int CHECKOUT_SEND_SUCCESS = 20000;
	
	/**
	 * Message code that makes mHandler show the sending notification and reset its progress to 0.
	 */
	private static final int HANDLE_WHAT_SHOW_NOTIF = 100001;
	private static final int HANDLE_WHAT_UPDATE_PROGRESS = 100002;
	
	private static ExecutorService executorService;
	private Gson gson;
	/**
	 * Fetched lazily in showNotification; cancelNotification and onDealResult dereference it, so a
	 * notification must have been shown before they run.
	 */
	private NotificationWithProgressUtils instanceNotification;
	
	private int totalSize;
	/**
	 * Intent extra keys read by initData; initData reads the payload bundle under
	 * SEND_DYNAMIC_BUNDLE without a null check, so callers must always supply it.
	 */
	public static final String SEND_DYNAMIC_BUNDLE = "send_Dynamic_bundle";
	public static final String SEND_DYNAMIC_TYPE = "Send_Dynamic_Type";
	public static final String SEND_DYNAMIC_GROUP_TYPE = "Send_Dynamic_group_type";
	public static final String SEND_DYNAMIC_ADD_FIRST_DATE = "send_dynamic_add_first_date";
	public static final String SEND_DYNAMIC_SHOW_ERROR = "send_dynamic_show_error";
	public static final String SEND_DYNAMIC_ID = "Send_Dynamic_Id";
	
	/**
	 * Read from the payload bundle and passed to ImageUtil both for compressing and for measuring
	 * each attached image.
	 */
	private Common.ImageCompressibility compressibility;
	private List<MailAttachment> attachments;
	private boolean isFlag;
	/**
	 * Server action for the current request: the group-comment action when the bundle has no
	 * dynamic, the feed action otherwise; also the key cleared from the static map after each
	 * upload.
	 */
	private String actionContent;
	private Long dbid;
	private Bundle extras;
	private String topBarName;
	private Comment comment;
	/**
	 * Static, so it is shared by every instance of the service; upLoad removes the current
	 * action's entry in its finally block.
	 */
	private static Map<String, String> map;
	private StringBuffer imageUrls;//批量上传后图片url地址集合
	private StringBuffer fileUrls;//批量上传后文件url地址集合
	private StringBuffer fileKeyList;//批量上传后文件key集合
	private StringBuffer itemTypeList;//批量上传后文件类型集合
	/**
	 * Name and size lists parallel imageUrls and fileUrls; upLoad appends each value with a
	 * trailing comma and strips the last comma after the final file, so two images give
	 * "a.png,b.png".
	 */
	private StringBuffer imageNameList;
	private StringBuffer imageSizeList;
	private StringBuffer fileNameList;
	private StringBuffer fileSizeList;

	private String fileAccessType = "open";//批量上传后文件权限
	/**
	 * Overwritten in initData from the dynamic type and sent with every uploaded file and most
	 * release forms.
	 */
	private String itemType = "Dynamic";
	/**
	 * Comes from SEND_DYNAMIC_SHOW_ERROR; when false, server error messages are not shown in the
	 * default and LOGIN_FORBIDDEN branches.
	 */
	private boolean isShowError = true;
	private String fileKey = null;
	/**
	 * Filled by checkoutSend from QiniuUploadUtils; a null token stops the send with
	 * CHECKOUT_SEND_NOT_TOKEN.
	 */
	private String token;
	private static ThreadPoolExecutor executor;
	
	private volatile int progress;
	private volatile long transferedSize;
	
	private volatile boolean hasError = false;
	private volatile int uploadedCount = 0;
	/**
	 * Per-file limit in bytes, 50 MiB (52428800 bytes); any larger attachment aborts the whole
	 * send before anything is uploaded.
	 */
	private long LAGEST_SIZE = 52428800;
	private volatile long tmpTotalSize = 0;
	
	private List<Long> testSize = new ArrayList<Long>();
	private Context context;
	
	/**
	 * Type of the most recent intent; upLoad and getNotficationMsg read this field directly, while
	 * other methods look the type up by key through getDynamicType.
	 */
	int dynamicType;
	/**
	 * Key of the request being handled, the time in milliseconds when initData ran; onHandleIntent
	 * copies it into a local before it posts any work.
	 */
	private Long dynamicKeyMap;
	/**
	 * Per-request state indexed by the key from initData; getDynamic, getId, getDynamicType and
	 * getGroupType all read through it.
	 */
	private HashMap<Long, DynamicServiceBase> dynamicDataMap = new HashMap<Long, DynamicServiceBase>();
	/**
	 * Holds the comment for each key, or null for a dynamic; onDealResult removes the entry once
	 * the comment posts successfully.
	 */
	private Map<Long, Comment> commentDataMap = Collections.synchronizedMap(new HashMap<Long, Comment>());

	
	
	public WorkReportService() {
		// IntentService uses this name for its worker thread.
		super("SendDynamicService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Records the second each intent arrives, only for the debug log line below.
		testSize.add(System.currentTimeMillis() / 1000);
		logger.debug("service==size======" + testSize.size() + "*****" + String.valueOf(testSize.get(testSize.size() - 1)));
		initData(intent);
		// Captured as a final local so the runnable posted below still uses this request's key
		// even after the next intent overwrites dynamicKeyMap.
		final Long keyMaps = dynamicKeyMap;
		// Announces the pending dynamic to the app before sending, and only when the caller asked
		// for it with SEND_DYNAMIC_ADD_FIRST_DATE.
		if (getDynamic(keyMaps) != null && isFlag) {
			sendBroadcast(keyMaps);
		}
		int checkoutResult = checkoutSend(context, keyMaps);
		if(checkoutResult== CHECKOUT_SEND_SUCCESS){
			// Blocks this worker thread through the file upload and the form post; a null result
			// means the send failed or was aborted.
			final Result<?> result = upLoad(keyMaps);
			// The handler handles messages in the order they were queued, so the notification
			// message that checkoutSend queued is handled before this result.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					onDealResult(result, keyMaps);
				}
			});
		} else {
			// The failure code itself is the message code, and mHandler turns it into the matching
			// notification and toast.
			mHandler.sendEmptyMessage(checkoutResult);
		}
	}
	
	/**
	 * Must run first for every intent: it resets all upload buffers and creates the key that every
	 * later lookup uses.
	 */
	private void initData(Intent intent) {
		Bundle mBundle = intent.getBundleExtra(WorkReportService.SEND_DYNAMIC_BUNDLE);
		dynamicType = intent.getIntExtra(WorkReportService.SEND_DYNAMIC_TYPE, 0);
		Long id = intent.getLongExtra(WorkReportService.SEND_DYNAMIC_ID, 0);
		isShowError = intent.getBooleanExtra(WorkReportService.SEND_DYNAMIC_SHOW_ERROR, true);
		// A null dynamic means the request is a comment, which is then read from the same bundle.
		Dynamic dynamic = (Dynamic) mBundle.getSerializable("dynamic");
		context = getBaseContext();
		isFlag = intent.getBooleanExtra(WorkReportService.SEND_DYNAMIC_ADD_FIRST_DATE, false);
		int groupTypeId = intent.getIntExtra(WorkReportService.SEND_DYNAMIC_GROUP_TYPE, Common.ItemTypeEnum.Dynamic.getValue());
		extras = mBundle;
		topBarName = extras.getString("topBarName");
		if (dynamic == null) {
			comment = (Comment)extras.getSerializable("comment");
			actionContent = Config.getAction(R.string.action_customer_feed_addGroupComments);
		} else {
			actionContent = Config.getAction(R.string.action_customer_feed);
		}

		compressibility = (Common.ImageCompressibility) extras
				.getSerializable("compressibility");
		
		// The buffers are recreated for each intent so URLs and keys from an earlier upload never
		// reach the next request's form.
		gson = new Gson();
		attachments = new ArrayList<MailAttachment>();
		imageUrls = new StringBuffer();
		fileUrls = new StringBuffer();
		fileKeyList = new StringBuffer();
		itemTypeList = new StringBuffer();
		imageNameList = new StringBuffer();
		imageSizeList = new StringBuffer();
		fileNameList = new StringBuffer();
		fileSizeList = new StringBuffer();
		
		DynamicServiceBase dynamicService = new DynamicServiceBase(dynamic, dynamicType, id, groupTypeId);
		// The key is the current time in milliseconds, for example 1700000000000, and it indexes
		// both maps.
		dynamicKeyMap = System.currentTimeMillis();
		dynamicDataMap.put(dynamicKeyMap, dynamicService);
		commentDataMap.put(dynamicKeyMap, comment);
		// Type 21 marks files as Workreport and passes false for the upload-log flag; types 22 and
		// 23 use Workreport with true; any other type uses Dynamic with true.
		switch(dynamicType) {
			case 21 :
				itemType = "Workreport";
				isUploadLog = false;
				break ;
			case 22 :
			case 23 :
				itemType = "Workreport";
				isUploadLog = true;
				break ;
			default :
				itemType = "Dynamic";
				isUploadLog = true;
				break ;
		}
	}


	public interface OnDynamicSendListener {
		void onSuccess(Object obj);

		void onError();

		void onPreExecute();
	}
	
	/**
	 * Runs on the worker thread. It first queues the notification, then checks network, login code
	 * and upload token in that order. The first failure marks the dynamic as failed through
	 * doReset and returns its code. CHECKOUT_SEND_SUCCESS is returned only when all three checks
	 * pass.
	 */
	public int checkoutSend(Context context, Long key) {
		mHandler.sendEmptyMessage(HANDLE_WHAT_SHOW_NOTIF);
		int checkResult;
		if (!PhoneUtils.isNetAvailable()) {
			doReset(key);
			checkResult = CHECKOUT_SEND_NOT_NETWORK;
		} else {
			String code = MainApplication.getInstance().getPreferces()
					.getLogin().getCode();
			if (!StringUtils.hasLength(code)) {
				doReset(key);
				// The context here is the service's base context, not an Activity, so the finish
				// branch only matters for a caller that passes an Activity.
				if (context != null) {
					Intent intent = new Intent(context, PreLoginActivity.class);
					intent.putExtra("operation", 1);
					// FLAG_ACTIVITY_NEW_TASK is required to start an Activity from a non-Activity
					// context.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
					if (context instanceof Activity)
						((Activity) context).finish();
				}
				checkResult = CHECKOUT_SEND_NOT_LOGIN_CODE;
			} else {
				// Only reached when a login code exists; dbid and token are saved for this send.
				dbid = MainApplication.getInstance()
						.getPreferces().getTenant().getDbid();
				token = QiniuUploadUtils.getLocalUploadToken();
				if (token == null) {
					doReset(key);
					checkResult = CHECKOUT_SEND_NOT_TOKEN;
				} else {
					checkResult = CHECKOUT_SEND_SUCCESS;
				}
			}
		}
		return checkResult;
	}
	
	/**
	 * Returns the server Result, or null on any abort. The steps are: pick the file list from the
	 * dynamic or the comment; turn each ContentFile into a FileUpload; upload them all in one
	 * batch; fold the returned metadata into the comma lists; then post the form that matches the
	 * type. The static map entry for actionContent is removed on every path.
	 */
	public Result<?> upLoad(final Long keyMap) {
		Result<?> uploadResult = null;
		try {
			List<ContentFile> fileList = null;
			if (getDynamic(keyMap) != null) {
				fileList = getDynamic(keyMap).getContent().getFileList();
			} else {
				fileList = comment.getContent().getFileList();
			}
	
			List<FileUpload> fileUploadList = new ArrayList<FileUpload>();
			if (fileList != null) {
				for (ContentFile file : fileList) {
					Long size = file.getFileLength();
					// getFileLength is unboxed here, so a null length throws, and the outer catch
					// turns that into a null result.
					if (size > LAGEST_SIZE) {
						// The toast and the notification change are posted to mHandler's thread;
						// the early return leaves uploadResult null, so onHandleIntent also ends
						// in the null-result branch.
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								cancelNotification(context.getResources()
										.getString(R.string.file_too_larger),
										0);
								Utils.showToast(R.string.file_too_larger);
							}
						});
						return uploadResult;
					}
					File tmpFile;
					FileUpload fileUpload = new FileUpload();
					String path = file.getImageUrl();
					// A non-empty image URL selects the image branch, which uploads a compressed
					// copy and sends its MIME type, width and height as read back from that copy.
					if (!TextUtils.isEmpty(path)) {
						fileUpload.setIsImageType(true);
						tmpFile = ImageUtil.compressImagePixels(path, compressibility);
						fileUpload.setIsImageType(true);
						BitmapFactory.Options opts = ImageUtil.getImageOptions(
								tmpFile.getPath(), compressibility);
						fileUpload.setMime(opts.outMimeType);
						fileUpload.setWidth(opts.outWidth);
						fileUpload.setHeight(opts.outHeight);
					} else {
						// Otherwise fileUrl is treated as a local path, and its MIME type comes
						// from the file itself.
						String fileUrl = file.getFileUrl();
						fileUpload.setIsImageType(false);
						tmpFile = new File(fileUrl);
						fileUpload.setMime(FileUtils.getMimeType(tmpFile));
					}
					fileUpload.setFileAccessType(fileAccessType);
					fileUpload.setItemType(itemType);
					fileUpload.setFile(tmpFile);
					fileUploadList.add(fileUpload);
				}
				
				if (fileUploadList.size() > 0) {
					final RequestResult<List<FileUploaded>> fileUploadedListRequestResult = HttpRequestProxy
							.getInstance().upload(fileUploadList,
									new ProgressListener() {
										int lastPercent = 0;
										@Override
										public void transferred(
												long transferedBytes,
												long totalBytes) {
											// Progress is published only when it rises on an even
											// percent below 99: 3,000,000 of 10,000,000 bytes
											// gives 30, which shows, while 31 is skipped;
											// onDealResult later sets the bar to 100.
											int percent = (int) (((float) transferedBytes / (float) totalBytes) * 100);
											if (percent > lastPercent && (percent % 2 == 0) && percent < 99) {
												publishProgress(percent, keyMap);
												lastPercent = percent;
											}
										}
									}, null, isUploadLog);
					
					// A missing response or any status other than SUCCESS_OK aborts with a null
					// result, and no form is posted.
					if(fileUploadedListRequestResult == null || !Common.HttpStatusCode.SUCCESS_OK.equals(Common.HttpStatusCode.valueOf(fileUploadedListRequestResult.getResultCode()))) {
						return uploadResult;
					}
					int index = 1;
					List<FileUploaded> uploadRet = fileUploadedListRequestResult.getResultData();
					// For type 21, every returned file goes into the file lists; other types split
					// files by fileType, with "image" going to the image lists.
					for (FileUploaded fileUploaded : uploadRet) {
						fileKeyList.append(fileUploaded.getKey()).append(",");
						itemTypeList.append(fileUploaded.getItemType()).append(",");
						if(WorkReportService.this.dynamicType == 21) {
							fileNameList.append(fileUploaded.getName()).append(",");
							fileSizeList.append(fileUploaded.getSize()).append(",");
							fileUrls.append(fileUploaded.getUrl()).append(",");
						} else {
							if("image".equals(fileUploaded.getFileType())) {
								imageNameList.append(fileUploaded.getName()).append(",");
								imageSizeList.append(fileUploaded.getSize()).append(",");
								imageUrls.append(fileUploaded.getUrl()).append(",");
							} else {
								fileNameList.append(fileUploaded.getName()).append(",");
								fileSizeList.append(fileUploaded.getSize()).append(",");
								fileUrls.append(fileUploaded.getUrl()).append(",");
							}
						}
						// After the last file, trailing commas are stripped. An empty buffer has
						// no comma, lastIndexOf gives -1 and deleteCharAt throws, so each try
						// block lets one group of lists (images or files) stay empty.
						if(index == uploadRet.size()) {
							fileKeyList.deleteCharAt(fileKeyList.lastIndexOf(","));
							itemTypeList.deleteCharAt(itemTypeList.lastIndexOf(","));
							try {
								imageNameList.deleteCharAt(imageNameList.lastIndexOf(","));
								imageSizeList.deleteCharAt(imageSizeList.lastIndexOf(","));
								imageUrls.deleteCharAt(imageUrls.lastIndexOf(","));
							} catch (Exception e) {
							}
							try {
								fileNameList.deleteCharAt(fileNameList.lastIndexOf(","));
								fileSizeList.deleteCharAt(fileSizeList.lastIndexOf(","));
								fileUrls.deleteCharAt(fileUrls.lastIndexOf(","));
							} catch (Exception e) {
							}
						}
						index++;
					}
				}
			}
			RequestResult<?> requestResult = null;
			// Type 21 posts a read with getWorkReportParams; type 22 posts a reply to the feed
			// action; any other type, 23 included, posts a release or a comment depending on
			// whether a dynamic is present.
			switch(dynamicType) {
				case 21 :
					requestResult = HttpRequestProxy.getInstance().request(ReleaseResult.class, R.string.action_work_report_read, getWorkReportParams(getDynamic(keyMap)), null, true);
					break ;
				case 22 :
					requestResult = HttpRequestProxy.getInstance().request(ReleaseResult.class, R.string.action_customer_feed, getReplyWorkReportParams(getDynamic(keyMap),keyMap), null, true);
					break ;
				default:
					requestResult = HttpRequestProxy.getInstance().request(
							getDynamic(keyMap) != null ? ReleaseResult.class
									: CommentResult.class,
							getDynamic(keyMap) != null ? R.string.action_customer_feed
									: R.string.action_customer_feed_addGroupComments,
							getDynamic(keyMap) != null ? getReleaseParamsField(getDynamic(keyMap),keyMap)
									: getCommentParamsField(comment), null,
							false);
				break ;
			}
			
			if(requestResult != null) {
				uploadResult = requestResult.getResult();
			}
		} catch (OutOfMemoryError e) {
			logger.error(Utils.getStackTrace(e));
		} catch (Exception e) {
			logger.error(Utils.getStackTrace(e));
		} finally{
			if (map != null && actionContent != null && map.containsKey(actionContent)) {
				map.remove(actionContent);
			}
		}
		return uploadResult;
	}
	/**
	 * Set in initData from the dynamic type and passed as the last argument of the batch upload.
	 */
	private boolean isUploadLog = true;
	/**
	 * Runs on mHandler's thread. A null result shows a network error and marks the dynamic as
	 * failed. On success it saves or adds the local item and queues toasts and broadcasts. Other
	 * status codes show their own messages and mostly end in doReset. Runnables posted from here
	 * run only after this method returns, so saveDynamic and addComment finish before their toasts
	 * appear.
	 */
	protected void onDealResult(final Result<?> result, Long key) {
		instanceNotification.setProgressBar(100);
		showNotification(key);
		if (result == null) {
			cancelNotification(
							context.getResources().getString(
									R.string.net_connection_error),
							0);

			Utils.showToast(R.string.net_connection_error);
			doReset(key);
		} else if (!(result instanceof Result)) {
			doReset(key);
		} else {
			int resultCode = result.getResultCode();
			switch (Common.HttpStatusCode.valueOf(resultCode)) {
			case SUCCESS_OK:
				// Work-report types 21 to 23 also broadcast a data refresh that carries the
				// request's type.
				switch(getDynamicType(key)) {
					case 21 :
					case 22 :
					case 23 :
						Intent intent = new Intent("ccom.elvania.crm.DYNAMIC_DATA_REFRESH");
						intent.putExtra("mDynamicType", getDynamicType(key));
						LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
						break;
					default:
						break;
				}
				if (getDynamic(key) != null) {
					// 保存动态
					if (mHandler != null) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								String message = "";
								switch(getDynamicType(key)) {
								case 21:
									message = context.getResources().getString(R.string.work_report_read_success);
									Utils.showToast(message);
									break;
								case 22:
								case 23:
									message = context.getResources().getString(R.string.work_report_reply_success);
									Utils.showToast(message);
									break;
								default :
									Utils.showToast(R.string.customer_feed_success);
									break;
								}
								cancelNotification(message, 2);
							}
						});
					}
					// All three dynamic branches in upLoad ask for ReleaseResult, so this cast
					// matches what was requested.
					saveDynamic(getDynamic(key), (ReleaseResult) result.getData(), key);
				} else {
					// 保存评论
					if (mHandler != null) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								cancelNotification(
										context.getResources().getString(R.string.customer_comment_success),
										2);
								Utils.showToast(R.string.customer_comment_success);
							}
						});
					}
					// Removing the entry here both hands the original comment to addComment and
					// drops it from the map.
					addComment(commentDataMap.remove(key), (CommentResult) result.getData());
				}
				if (mHandler != null) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// Only comment sends produce a CommentResult, so this broadcast never
							// fires for a dynamic.
							if (result.getData() != null
									&& result.getData() instanceof CommentResult) {
								doFinal((CommentResult)result.getData());
							}
						}
					});
				}
				break;

			case LOGIN_FORBIDDEN:
				// Shows the server's message when allowed, marks the dynamic as failed, and hides
				// the notification with a 1000 delay argument.
				when501(result.getErrorMsg());
				doReset(key);
				instanceNotification.cancleNotification(
						R.layout.notification_whith_progress, 1000);
				break;
			case SESSION_ERROR:

				cancelNotification(
						context.getResources().getString(
								R.string.status_code_client_error_forbidden),
						1);

				Utils.showToast(R.string.status_code_client_error_forbidden);
				// After the toast, a delay of 3000 ms runs before the saved preferences are
				// cleared and the user is sent to login.
				Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						MainApplication.getInstance().clearPrefercesAndforwardLogin(
								WorkReportService.this.context);
					}
				};
				handler.sendEmptyMessageDelayed(0, 3000);
				break;
			case CLIENT_ERROR_FORBIDDEN:

				cancelNotification(
						context.getResources().getString(
								R.string.status_code_client_error_unauthorized),
						1);

				Utils.showToast(R.string.status_code_client_error_unauthorized);
				doReset(key);
				break;

			default:
				// Any unlisted status shows the server message only when isShowError is set and a
				// message exists, then marks the dynamic as failed.
				if (isShowError && result.getErrorMsg() != null) {
					Utils.showToast(result.getErrorMsg());
				}
				doReset(key);
				instanceNotification.cancleNotification(
						R.layout.notification_whith_progress, 1000);
				break;
			}

		}
	}
	
	/**
	 * Builds the release form. If itemTypeId is set, the item and its group are sent. Otherwise
	 * the target is chosen in order: groupId, then userGroupId, then depId; for example, a null
	 * groupId and an empty userGroupId fall through to depId. A repost sends relDynamic instead of
	 * any attachment lists. Mentions, topics and location are added only when present.
	 */
	private Map<String, String> getReleaseParamsField(Dynamic dynamic, Long key) {
		String content = dynamic.getContent().getContent();
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("content", content);
		paramsMap.put("groupTypeId", String.valueOf(getGroupType(key)));
		String itemTypeId = dynamic.getItemTypeId();
		if (!TextUtils.isEmpty(dynamic.getItemTypeId())) {
			paramsMap.put("itemTypeId", String.valueOf(itemTypeId));
			paramsMap.put("groupId", String.valueOf(dynamic.getGroupId()));
			paramsMap.put("groupName", dynamic.getGroupName());
			paramsMap.put("itemTypeText", String.valueOf(dynamic.getItemTypeText()));
		} else {
			if (dynamic.getGroupId() != null) {
				paramsMap.put("groupId", String.valueOf(dynamic.getGroupId()));
				paramsMap.put("groupName", dynamic.getGroupName());
			} else if(!TextUtils.isEmpty(dynamic.getUserGroupId())) {
				paramsMap.put("userGroupId", dynamic.getUserGroupId());
			} else {
				paramsMap.put("depId", dynamic.getDepId());
			}
		}
		if (!TextUtils.isEmpty(dynamic.getRepostDynamicId())) {
			paramsMap.put("relDynamic", dynamic.getRepostDynamicId());
			paramsMap.put("itemTypeValue", "hp_transpondDynamic");
		} else {
			// Attachment lists are sent only when at least one URL of that kind was uploaded, so
			// an image-only post carries no file keys.
			if (!TextUtils.isEmpty(imageUrls.toString())) {
				paramsMap.put("imageUrls", imageUrls.toString());
				paramsMap.put("imageNameLists", imageNameList.toString().toString());
				paramsMap.put("imageSizeLists", imageSizeList.toString().toString());
			}
			if (!TextUtils.isEmpty(fileUrls.toString())) {
				paramsMap.put("fileUrls", fileUrls.toString());
				paramsMap.put("fileNameLists", fileNameList.toString());
				paramsMap.put("fileSizeLists", fileSizeList.toString());
			}
		}
		paramsMap.put("itemType", itemType);
		
		// Mentions and topics are extracted from the post text itself, and empty results are left
		// out of the form.
		String atUsers = DataUtils.getAtUsers(content);
		if (!TextUtils.isEmpty(atUsers))
			paramsMap.put("atUsers", atUsers);
		String topics = DataUtils.getTopics(content);
		if (!TextUtils.isEmpty(topics))
			paramsMap.put("topics", topics);
		if (dynamic.getLocation() != null) {
			paramsMap.put("latitude", String.valueOf(dynamic.getLocation().getLatitude()));
			paramsMap.put("longitude", String.valueOf(dynamic.getLocation().getLongitude()));
			paramsMap.put("locationName", dynamic.getLocation().getName());
			paramsMap.put("locationAddress", dynamic.getLocation().getLocationAddress());
		}
		return paramsMap;
	}
	
	private boolean isDuplicatedRequest(List<NameValuePair> parameters) {
		if (gson == null)
			gson = new Gson();
		String paramsJson = gson.toJson(parameters);
		if (map == null)
			map = Collections
					.synchronizedMap(new LinkedHashMap<String, String>());
		if (map.containsKey(actionContent)) {
			String value = map.get(actionContent);
			if (value != null) {
				if (gson == null)
					gson = new Gson();
				if (value.equals(paramsJson)) {
					return true;
				}
			}
		} else {
			map.put(actionContent, paramsJson);
		}
		return false;
	}
	
	/**
	 * Called from the upload's progress listener and from mHandler; it reshows the notification so
	 * the bar is visible before it sets the new value.
	 */
	public void publishProgress(int num, Long key) {
		logger.debug("send=========" + num);
		showNotification(key);
		instanceNotification.setProgressBarVisible(View.VISIBLE);
		progress = num;
		instanceNotification.setProgressBar(progress);
	}
	
	/**
	 * 批量添加附件/文件
	 */
	private static boolean batchAddUploadLog(String fileAccessType, String itemTypeList, String fileKeyList, String fileNameList, String fileSizeList) {
		try {
			Map<String, String> paramsMap = new HashMap<String, String>();
			
			paramsMap.put("fileAccessTypeList", fileAccessType);
			paramsMap.put("itemTypeList", itemTypeList);
			paramsMap.put("fileKeyList", fileKeyList);
			paramsMap.put("fileNameList", fileNameList);
			paramsMap.put("fileSizeList", fileSizeList);
			@SuppressWarnings("unchecked")
			RequestResult<String> logRequestResult = HttpRequestProxy.getInstance().request(new TypeToken<Result<?>>(){}.getType(), R.string.batch_add_upload_log, paramsMap, null, true);
	
			if (logRequestResult != null && logRequestResult.getResultCode() == 200 ) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	
	
	
	/**
	 * 评论上传成功之后回调函数
	 */
	public void doFinal(CommentResult comment) {
		sendCommentBroadcast(comment);
	}

	/**
	 * Marks the dynamic as failed with flag 1 and saves it again through saveDynamicByType; a
	 * comment request has no dynamic, so nothing is saved.
	 */
	protected void doReset(Long key) {
		if (getDynamic(key) != null) {
			getDynamic(key).setIsSendFailed(1);
			saveDynamicByType(getDynamic(key), true, key);
		}
	}

	/**
	 * Shows the message only when error display is enabled and the message is non-null.
	 */
	protected void when501(String msg) {
		if (isShowError && msg != null) {
			Utils.showToast(msg);
		}
	}

	
	
		
	/**
	 * Reply form for type 22: the target is the dynamic's groupId with fixed itemTypeId -1 and
	 * itemTypeValue workreportDynamic; attachment lists are added only when non-empty.
	 */
	private Map<String, String> getReplyWorkReportParams(Dynamic dynamic, Long key) {
		String content = dynamic.getContent().getContent();
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("content", content);
		paramsMap.put("groupId", String.valueOf(dynamic.getGroupId()));
		paramsMap.put("groupTypeId", String.valueOf(getGroupType(key)));
		paramsMap.put("itemType", itemType);
		paramsMap.put("itemTypeId", "-1");
		paramsMap.put("itemTypeValue", "workreportDynamic");
		paramsMap.put("itemTypeText", Common.ItemTypeEnum.Workreport.getText());
		if (!TextUtils.isEmpty(imageUrls.toString())) {
			paramsMap.put("imageUrls", imageUrls.toString());
			paramsMap.put("imageNameLists", imageNameList.toString());
			paramsMap.put("imageSizeLists", imageSizeList.toString());
		}
		if (!TextUtils.isEmpty(fileUrls.toString())) {
			paramsMap.put("fileUrls", fileUrls.toString());
			paramsMap.put("fileNameLists", fileNameList.toString());
			paramsMap.put("fileSizeLists", fileSizeList.toString());
		}
		return paramsMap;
	}
	/**
	 * Read form for type 21: the dynamic's groupId is sent as id, and the raw key, name and size
	 * lists are always sent, as empty strings when there are no files.
	 */
	private  Map<String, String> getWorkReportParams(Dynamic dynamic) {
		String content = dynamic.getContent().getContent();
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("id", String.valueOf(dynamic.getGroupId()));
		paramsMap.put("content", content);
		paramsMap.put("itemTypeId", "-1");
		paramsMap.put("itemTypeList", itemTypeList.toString());
		paramsMap.put("fileKeyList", fileKeyList.toString());
		paramsMap.put("fileNameList", fileNameList.toString());
		paramsMap.put("fileSizeList", fileSizeList.toString());
		return paramsMap;
	}
	
	/**
	 * Returns null and shows a toast when the comment text is empty; otherwise it builds the
	 * comment form. TextUtils.isEmpty takes any CharSequence, so the StringBuffers are checked
	 * directly.
	 */
	private Map<String, String> getCommentParamsField(Comment comment) {
		String content = comment.getContent().getContent();
		Map<String, String> paramsMap = null;
		if (TextUtils.isEmpty(content)) {
			Utils.showToast(R.string.customer_comment_toast);
		} else {
			paramsMap = new HashMap<String, String>();
			paramsMap.put("message", content);
			Long replyTo = comment.getReplyTo();
			if (replyTo != null) {
				paramsMap.put("replyTo", String.valueOf(replyTo));
			}
			paramsMap.put("id", comment.getDynamicId());
			String atUsers = DataUtils.getAtUsers(content);
			if (!TextUtils.isEmpty(atUsers))
				paramsMap.put("atUsers", atUsers.toString());
			if (!TextUtils.isEmpty(imageUrls)) {
				paramsMap.put("imageUrls", imageUrls.toString());
				paramsMap.put("imageNameLists", imageNameList.toString());
				paramsMap.put("imageSizeLists", imageSizeList.toString());
			}
			if (!TextUtils.isEmpty(fileUrls)) {
				paramsMap.put("fileUrls", fileUrls.toString());
				paramsMap.put("fileNameLists", fileNameList.toString());
				paramsMap.put("fileSizeLists", fileSizeList.toString());
			}
			paramsMap.put("itemType", "Dynamic");
		}
		return paramsMap;
	}
	
	private List<NameValuePair> getCommentParams(Comment comment) {
		String content = comment.getContent().getContent();
		List<NameValuePair> params = null;
		if (TextUtils.isEmpty(content)) {
			Utils.showToast(R.string.customer_comment_toast);
		} else {
			params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("message", content));
			Long replyTo = comment.getReplyTo();
			if (replyTo != null) {
				params.add(new BasicNameValuePair("replyTo", String.valueOf(replyTo)));
			}
			params.add(new BasicNameValuePair("id", comment.getDynamicId()));
			String atUsers = DataUtils.getAtUsers(content);
			if (!TextUtils.isEmpty(atUsers))
				params.add(new BasicNameValuePair("atUsers", atUsers.toString()));
			if (!TextUtils.isEmpty(imageUrls)) {
				params.add(new BasicNameValuePair("imageUrls", imageUrls.toString()));
				params.add(new BasicNameValuePair("imageNameLists", imageNameList.toString()));
				params.add(new BasicNameValuePair("imageSizeLists", imageSizeList.toString()));
			}
			if (!TextUtils.isEmpty(fileUrls)) {
				params.add(new BasicNameValuePair("fileUrls", fileUrls.toString()));
				params.add(new BasicNameValuePair("fileNameLists", fileNameList.toString()));
				params.add(new BasicNameValuePair("fileSizeLists", fileSizeList.toString()));
			}
			params.add(new BasicNameValuePair("itemType", "Dynamic"));
		}
		return params;
	}
	
	
	/**
	 * Builds the local copy of a posted comment from the server's id, date, index and file list
	 * plus the original text, target dynamic and reply target. It does nothing if either argument
	 * is null.
	 */
	protected void addComment(Comment commentArg, CommentResult result) {
		if(commentArg == null || result == null) {
			return ;
		}
		Comment comment = new Comment();
		comment.setId(result.getId());
		comment.setCreateDate(result.getCreateDate());
		comment.setIndex(result.getIndex());
		Long userId = DataUtils.getUserId();
		comment.setCreateBy(userId);
		String contentStr = commentArg.getContent().getContent();
		DynamicContent content = new DynamicContent(contentStr);
		List<ContentFile> fileList = result.getFileList();
		if (fileList != null && fileList.size()>0) {
			content.setFileList(fileList);
		}
		comment.setContent(content);
		comment.setDynamicId(commentArg.getDynamicId());
		Long replyTo = commentArg.getReplyTo();
		if (replyTo != null) {
			comment.setReplyTo(replyTo);
		}
		DynamicUtil.addDynamicComment(comment);
	}
	
	/**
	 * Replaces the local copy with one built from the server's reply. The server's id is put on
	 * the dynamic, its content and every returned file; the creation date is the device's current
	 * date. The send-failed flag is 0. A repost keeps its related dynamic and takes no file list.
	 * The old copy is deleted before the new one is saved.
	 */
	protected void saveDynamic(Dynamic failedDynamic, ReleaseResult result, Long key) {
		if (failedDynamic != null && result != null) {
			Dynamic dynamic = new Dynamic();
			dynamic.setId(result.getId());
			Long userId = DataUtils.getUserId();
			dynamic.setCreateBy(userId);
			String date = DateUtils.getCurrentDate();
			dynamic.setCreateDate(date);
			DynamicContent content = new DynamicContent();
			content.setDynamicId(result.getId());
			if (!TextUtils.isEmpty(failedDynamic.getRepostDynamicId())) {
				dynamic.setRelDy(failedDynamic.getRelDy());
				dynamic.setRepostDynamicId(failedDynamic.getRepostDynamicId());
				dynamic.setItemTypeValue("hp_transpondDynamic");
			} else {
				dynamic.setItemTypeValue(failedDynamic.getItemTypeValue());
				if (!TextUtils.isEmpty(failedDynamic.getItemTypeId())) {
					dynamic.setItemTypeId(failedDynamic.getItemTypeId());
					dynamic.setGroupId(failedDynamic.getGroupId());
					dynamic.setGroupName(failedDynamic.getGroupName());
					dynamic.setItemTypeText(failedDynamic.getItemTypeText());
				}
				List<ContentFile> fileList = result.getFileList();
				if (fileList != null && fileList.size()>0) {
					for (ContentFile file : fileList) {
						if (file != null)
							file.setDynamicId(result.getId());
					}
					content.setFileList(fileList);
				}
			} 
			dynamic.setGroupTypeId(failedDynamic.getGroupTypeId());
			String contentStr = failedDynamic.getContent().getContent();
			content.setContent(contentStr);
			dynamic.setContent(content);
			dynamic.setDepName(failedDynamic.getDepName());
			dynamic.setDepId(failedDynamic.getDepId());
			dynamic.setUserGroupId(failedDynamic.getUserGroupId());
			dynamic.setIsSendFailed(0);
			if (failedDynamic.getLocation() != null)
				dynamic.setLocation(failedDynamic.getLocation());
			DynamicUtil.deleteDynamic(failedDynamic);
			saveDynamicByType(dynamic, false, key);
		}
	}
	
	/**
	 * Saves in two stages. First, every type except 21 and 22 goes into list 9 with this service
	 * as listener. Then type 8 is stored under the request id; types 18 to 22 under the id as a
	 * group key. Any other type except 9 is stored only when topBarName equals the dynamic's
	 * department name. For example, type 21 skips the first stage and is saved by group id.
	 */
	private void saveDynamicByType(Dynamic dynamic, boolean isSendFailed, Long key) {
		switch(getDynamicType(key)) {
		case 21 :
		case 22 :
			break ;
		default :
			DynamicUtil.saveDynamicByType(dynamic, 9L, isSendFailed, this, key);
			break ;
		}
		if(getDynamicType(key) == 8) {
			DynamicUtil.saveDynamicType(dynamic, getId(key), isSendFailed);
		} else if (getDynamicType(key) == 18
				|| getDynamicType(key) == 19
				|| getDynamicType(key) == 20
				|| getDynamicType(key) == 21
				|| getDynamicType(key) == 22) {
			logger.debug("id:"+getId(key));
			DynamicUtil.saveTypeByGroupId(dynamic, String.valueOf(getId(key)), isSendFailed, getDynamicType(key));
		} else if(getDynamicType(key) != 9 
				&& StringUtils.hasLength(topBarName)
				&& topBarName.equals(dynamic.getDepName())) {
			DynamicUtil.saveDynamicType(dynamic, getDynamicType(key), isSendFailed);
		}
	}
	
	/**
	 * The first call fetches the shared notification helper, hides its bar and shows the message;
	 * later calls only replace the message and reshow it.
	 */
	public void showNotification(Long key) {
		String msg = getNotficationMsg(getDynamic(key));
		if (instanceNotification == null) {
			instanceNotification = NotificationWithProgressUtils.getInstance();
			instanceNotification.setProgressBarVisible(View.GONE);
			instanceNotification.showCommonNotification(
					R.layout.notification_whith_progress,
					msg);
		} else {
			instanceNotification.setMessage(msg);
			instanceNotification
					.showNotification(R.layout.notification_whith_progress);
		}
	}

	/**
	 * Uses the dynamicType field rather than the key, so the text follows the most recent intent:
	 * 21 reads, 22 replies, and everything else, including comments, gets the comment-send text.
	 */
	private String getNotficationMsg(Dynamic dynamic) {
		String msg;
		if (dynamic != null && dynamicType == 21) {
			msg = context.getResources().getString(
					R.string.work_report_read_sending);
		} else if (dynamic != null && dynamicType == 22) {
			msg = context.getResources().getString(
					R.string.work_report_reply_sending);
		} else {
			msg = context.getResources().getString(
					R.string.dynamic_comment_send_message);
		}
		return msg;
	}

	/**
	 * 取消显示
	 */
	public void cancelNotification(String msg, int flag) {
		switch (flag) {
		case 0:
			instanceNotification.showCommonNotification(
					R.layout.notification_whith_progress, msg);
			instanceNotification.cancleNotification(
					R.layout.notification_whith_progress, 1000);
			break;

		case 1:
			instanceNotification
					.cancleNotification(R.layout.notification_whith_progress);
			break;
		case 2:
			instanceNotification.showCommonNotification(
					R.layout.notification_whith_progress, msg);
			instanceNotification.cancleNotification(
					R.layout.notification_whith_progress, 1000);
			break;
		default:
			break;
		}
	}

	/**
	 * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
	 * that constructs the service; worker-thread code reaches the UI through it.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case CHECKOUT_SEND_NOT_LOGIN_CODE:
				cancelNotification(context.getResources().getString(
						R.string.status_code_client_error_forbidden),
						1);
				break;
			case CHECKOUT_SEND_NOT_NETWORK:
				cancelNotification(
						context.getResources().getString(
								R.string.net_connection_unavailable),
						0);
				Utils.showToast(R.string.net_connection_unavailable);
				break;
			case CHECKOUT_SEND_NOT_TOKEN:
				// Unlike the other branches, this one checks context for null before reading
				// resources.
				if (context != null) {
					cancelNotification(context.getResources().getString(
							R.string.net_connection_error),
							1);
				}
				Utils.showToast(R.string.net_connection_error);
				break;
			case HANDLE_WHAT_SHOW_NOTIF:
				showNotification(dynamicKeyMap);
				publishProgress(0, dynamicKeyMap);
				break ;
			default:
				break;
			}
		}
	};

	@Override
	public void onUpdate(Object obj, Long key) {
		if (obj != null) {
			if (obj instanceof Dynamic) {
				Intent intent = new Intent("ccom.elvania.crm.DYNAMIC_DATA_REFRESH");
				intent.putExtra("mDynamicType", getDynamicType(key));
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			}
		}
	}

	/**
	 * Local broadcast carrying the pending dynamic and its type; it stays inside the app process.
	 */
	private void sendBroadcast(Long key) {
		Intent dynamicIntent = new Intent("ccom.elvania.crm.DYNAMIC_ADD");
		dynamicIntent.putExtra("dynamic", getDynamic(key));
		dynamicIntent.putExtra(SEND_DYNAMIC_TYPE, getDynamicType(key));
		LocalBroadcastManager.getInstance(context).sendBroadcast(dynamicIntent);
	}
	
	private void sendCommentBroadcast(CommentResult comment) {
		Intent commentIntent = new Intent("ccom.elvania.crm.COMMENT_DATA_REFRESH");
		commentIntent.putExtra("comment", comment);
		LocalBroadcastManager.getInstance(context).sendBroadcast(commentIntent);
	}
	
	/**
	 * Returns null for an unknown key; the getters below fall back to null, null, 0 and -1 in that
	 * case.
	 */
	private DynamicServiceBase getDynamicService(Long key) {
		DynamicServiceBase dynamicService = null;
		if(dynamicDataMap.containsKey(key)) {
			dynamicService = dynamicDataMap.get(key);
		}
		return dynamicService;
	}
	
	private Dynamic getDynamic(Long key) {
		Dynamic dynamic = null;
		DynamicServiceBase dynamicService = getDynamicService(key);
		if(dynamicService != null) {
			dynamic = dynamicService.getDynamic();
		}
		return dynamic;
	}
	
	private Long getId(Long key) {
		Long id = null;
		DynamicServiceBase dynamicService = getDynamicService(key);
		if(dynamicService != null) {
			id = dynamicService.getId();
		}
		return id;
	}
	
	private int getDynamicType(Long key) {
		int dynamicType = 0;
		DynamicServiceBase dynamicService = getDynamicService(key);
		if(dynamicService != null) {
			dynamicType = dynamicService.getDynamicType();
		}
		return dynamicType;
	}
	
	/**
	 * With an unknown key, -1 is returned, and the release and reply forms then send "-1" as
	 * groupTypeId.
	 */
	private int getGroupType(Long key) {
		int groupType = -1;
		DynamicServiceBase dynamicService = getDynamicService(key);
		if(dynamicService != null) {
			groupType = dynamicService.getGroupType();
		}
		return groupType;
	}
}
