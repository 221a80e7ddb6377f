/*
 * Shows one mail and the actions on it. The mail's preview and attachments are first read from the
 * local DAOs on a background task. If no cached preview exists, the mail is fetched from the
 * server, cached, and its body is fetched in a second request. Every path ends in showData, which
 * fills a header view placed above the attachment rows of a ListView. Previous and next move
 * through the mMailItems list from the intent, indexed by position. Dialog menus drive reply,
 * delete, flag, read, move and resend; server results are copied into the local DAOs. Each kind of
 * AsyncTask has its own field, and starting a new one cancels the one still held there.
 */
package com.elvania.crm.activity.mail;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.adapter.DialogItemIntAdapter;
import com.elvania.crm.adapter.DialogItemTAdapter;
import com.elvania.crm.adapter.mail.MailAttachmentAdapter;
import com.elvania.crm.adapter.mail.MailPreviewAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.constant.Config;
import com.elvania.crm.data.constant.MailConstant;
import com.elvania.crm.data.constant.MailConstant.MailFolder;
import com.elvania.crm.data.constant.MailConstant.MailSendOperation;
import com.elvania.crm.data.model.Menu;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.mail.EmailMsg;
import com.elvania.crm.data.model.mail.MailAttachment;
import com.elvania.crm.data.model.mail.MailItem;
import com.elvania.crm.data.model.mail.MailPreview;
import com.elvania.crm.data.model.mail.MailPreviewInfo;
import com.elvania.crm.data.model.mail.MailUnreadCount;
import com.elvania.crm.data.model.mail.Recipient;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.dao.mail.MailAttachmentDaoImpl;
import com.elvania.crm.storage.dao.mail.MailItemDaoImpl;
import com.elvania.crm.storage.dao.mail.MailPreviewDaoImpl;
import com.elvania.crm.storage.dao.mail.MailUnreadCountDaoImpl;
import com.elvania.crm.task.DownloadTask;
import com.elvania.crm.task.MailSendTask;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.DateUtils;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.NoScrollListView;
import com.elvania.crm.widget.XWebView;
import com.elvania.crm.widget.XWebViewClient;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.crm.widget.customer.ListDialog;
import com.elvania.saas.crm.R;

import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;

/**
 * 邮件查看
 */
public class MailPreviewActivity extends CommonActivity implements OnClickListener {

	private final Logger logger = LoggerFactory.getLogger(MailPreviewActivity.class);
	private final int MSG_LOAD_DATA_SUCCESS = 0X0001;
	/**
	 * Header view holding the subject, sender, recipients and WebView. initHeadView inflates a
	 * fresh one on each previous/next, so any reference to an older header's widgets is replaced
	 * at that point.
	 */
	View headLayout;
	private LinearLayout showDetailsTextParent, detailsArea;
	/**
	 * Key of the mail on screen. It is used for every DAO lookup and as the "dataId" or
	 * "rowSelected" request parameter, and it is replaced when previous/next finds a cached or
	 * remote mail.
	 */
	private Long dataId;
	private String emailSubject;
	/**
	 * Starts true and changes only when a read-mark request returns 200 (setServiceReaded's
	 * onPostExecute). It decides whether the More menu offers mark-unread or mark-read, and
	 * whether deleting or moving adjusts unread counts.
	 */
	private boolean isRead = true;
	/**
	 * Mail list handed over by the caller; position indexes into it for previous/next. getDiffBox
	 * overwrites this initial empty list with the intent extra, which may be null.
	 */
	private ArrayList<MailItem> mMailItems = new ArrayList<MailItem>();
	/**
	 * Set true in loadDataSuccess and cleared when the page finishes loading or when the content
	 * turns out empty. While it is true, getLastOrNextDataId ignores previous/next, so navigation
	 * waits for a remote load to render.
	 */
	private boolean isLoadWebView = false;
	/**
	 * Times the mail was opened, from the intent or the list item. The More menu shows the mail
	 * log entry only in the sent box when this is at least 1.
	 */
	private int openedCount;
	private String module;
	private String folderName;
	private Long emailAccountId;
	private String senderName;
	private String senderEmail;
	private Long sendingDate;
	private Long userId;
	private Long employeeId;
	/**
	 * Folder the mail is viewed from, read in initHeadView with default 1. It is compared with
	 * MailFolder values to choose the buttons and menu entries, and it is the folder whose unread
	 * count is adjusted.
	 */
	private Long folderId;
	private ListView listView;
	private LinearLayout ll_attach;
	private View btnFlag, btnDelete, btnBack, btnReSend, btnMore, btnEdit;
	private TextView tv_show_Detail, tv_hide_Detail, sender_name, subject, recevier, sender, time, annexNums;
	private NoScrollListView receiverListView, ccListView, bccListView;
	private MailAttachmentAdapter annexAdapter;
	private List<Recipient> fromAddresses = new ArrayList<Recipient>();
	private List<Recipient> toAddresses = new ArrayList<Recipient>();
	private List<Recipient> ccAddresses = new ArrayList<Recipient>();
	private List<Recipient> bccAddresses = new ArrayList<Recipient>();
	private XWebView webView;
	/**
	 * Size of mMailItems. It stays 0 when the list extra is null or empty, which makes both
	 * previous/next bounds checks fail.
	 */
	private int mMailItemsCount;
	private LinearLayout llBottomBar;
	private LinearLayout ll_preview;
	/** 正常浏览1，上一封2，下一封3 **/
	private int requestType = 1;
	/**
	 * Index of the shown mail in mMailItems. For a cached mail it is committed in
	 * getLastOrNextDataId; for a fetched mail it is committed in loadData's onPostExecute.
	 */
	private int position;
	private String emailId;
	/**
	 * Flag state from the "isFlag" extra. "0" means unflagged and makes the flag button offer add;
	 * any other value, null included, offers cancel. updateItemFlag overwrites it after each flag
	 * request.
	 */
	private String flagTag;
	private final Gson gson = new Gson();
	/**
	 * Handles of the two receipt requests, kept so a repeated tap cancels the previous request and
	 * onDestroy can cancel both.
	 */
	private RequestResult<String> sendReceiptRequestResult;
	private RequestResult<String> noSendReceiptRequestResult;
	/**
	 * Last MailPreviewInfo received from the server in loadData; its email supplies emailId for
	 * the content request.
	 */
	private MailPreviewInfo mResult;
	private LinearLayout rl_showDetailsText, rl_hideDetails, rl_receiver, rl_cc, rl_bcc;
	// webview 高度
	private int webviewHight = 0;

	/**
	 * One field per background job. Each starter cancels the task still held in its field before
	 * creating a new one, and each onCancelled clears the field, so at most one job of each kind
	 * is tracked.
	 */
	private AsyncTask<Void, Void, LocalTaskResult> localDataTask;
	private AsyncTask<Void, Void, MailPreviewInfo> remoteDataTask;
	private AsyncTask<Void, Void, String> contentDataTask;
	private AsyncTask<Void, Void, String> updateReadNoReceipTask;
	private AsyncTask<Void, Void, Integer> updateFlagTask;
	private AsyncTask<Void, Void, Integer> deleteMailTask;
	private AsyncTask<Void, Void, Integer> markReadTagsTask;

	/**
	 * DAOs obtained in loadLocalData. Every other method that touches the database relies on that
	 * call having succeeded first.
	 */
	private MailPreviewDaoImpl mailPreviewDao;
	private MailItemDaoImpl mailItemDao;
	private MailUnreadCountDaoImpl mailUnreadCountDao;
	private MailAttachmentDaoImpl annexDao;

	/**
	 * Whether the sender asked for a read receipt; showData uses it to choose between prompting
	 * and silently updating the status.
	 */
	private boolean needReceipt;
	/**
	 * Together with sentLater, decides whether the resend button sends again: only "FAILED" or a
	 * delayed send does; otherwise a hint toast is shown.
	 */
	private String emailOutState;
	private boolean sentLater;
	/**
	 * String resource ids of the menu currently in the dialog. MyDialogItemClickListener2 maps the
	 * clicked row back through this list, so it must not change while the dialog is open.
	 */
	List<Integer> mDialogItems = new ArrayList<Integer>();
	List<Menu> flagItems = new ArrayList<Menu>();
	/**
	 * Current list dialog; the item listeners dismiss it before acting.
	 */
	ListDialog mDialog;

	boolean change = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		folderName = getIntent().getStringExtra("folderName");
		setTvLeft(folderName, R.mipmap.common_back);
		setTvRightLastDraw(R.mipmap.icon_arrow_up);
		setTvRightNext(0, R.mipmap.icon_arrow_down);
		getTopbarTitle().setVisibility(View.GONE);
		// Must run before loadLocalData because the local task reads dataId set here; it also
		// needs btnBack, btnEdit and btnReSend already bound.
		getDiffBox();
		loadLocalData();

	}

	/**
	 * 初始化
	 */
	protected void findView() {
		super.findView();
		listView = (ListView) findViewById(R.id.mail_preview_listview);
		initHeadView();

	}

	/**
	 * Builds or rebuilds the header. It removes the previous header, inflates a new one and
	 * rebinds every header widget and bottom button. It also re-reads folderId and installs an
	 * empty attachment adapter, so each previous/next starts from a blank header.
	 */
	private void initHeadView() {
		// Removes the header added by an earlier call; without this, each previous/next would
		// stack another header above the attachments.
		if (listView != null && headLayout != null
				&&listView.getHeaderViewsCount() > 0 ) {
			listView.removeHeaderView(headLayout);
		}

		headLayout = LayoutInflater.from(this).inflate(R.layout.mail_preview_head_layout, null);
		recevier = (TextView) headLayout.findViewById(R.id.tv_recevier_name);
		subject = (TextView) headLayout.findViewById(R.id.mp_send_subject);
		sender = (TextView) headLayout.findViewById(R.id.mp_text_sender);
		time = (TextView) headLayout.findViewById(R.id.mp_text_time);
		annexNums = (TextView) headLayout.findViewById(R.id.mp_text_annex_num);
		webView = (XWebView) headLayout.findViewById(R.id.mp_context);
		webView.setActivity(this);
		ll_attach = (LinearLayout) headLayout.findViewById(R.id.ll_attach);
		btnFlag = findViewById(R.id.mp_img_flag);
		btnDelete = findViewById(R.id.mp_img_delete);
		btnBack = findViewById(R.id.mp_img_back);
		btnReSend = findViewById(R.id.mp_img_send);
		btnMore = findViewById(R.id.mp_img_more);
		rl_receiver = (LinearLayout) headLayout.findViewById(R.id.rl_mp_receiver);
		rl_cc = (LinearLayout) headLayout.findViewById(R.id.rl_mp_cc);
		rl_bcc = (LinearLayout) headLayout.findViewById(R.id.rl_mp_bcc);
		btnEdit = findViewById(R.id.mail_preview_bottom_edit);
		sender_name = (TextView) headLayout.findViewById(R.id.mp_sender_name);
		detailsArea = (LinearLayout) headLayout.findViewById(R.id.mp_details_area);
		showDetailsTextParent = (LinearLayout) headLayout.findViewById(R.id.mp_show_details_text_parent);
		tv_show_Detail = (TextView) headLayout.findViewById(R.id.tv_show_details);
		tv_hide_Detail = (TextView) headLayout.findViewById(R.id.tv_hide_details);
		receiverListView = (NoScrollListView) headLayout.findViewById(R.id.mp_lv_receiver);
		ccListView = (NoScrollListView) headLayout.findViewById(R.id.mp_lv_cc);
		bccListView = (NoScrollListView) headLayout.findViewById(R.id.mp_lv_bcc);

		// Default 1 applies when the caller passes no folder id.
		folderId = getIntent().getLongExtra("folderId", 1);

		llBottomBar = (LinearLayout) findViewById(R.id.ll_bottom_bar);
		ll_preview = (LinearLayout) headLayout.findViewById(R.id.ll_preview);
		// The header is added before setAdapter, which older ListView versions require.
		listView.addHeaderView(headLayout);
		// Starts with no attachments; setAttachment fills the adapter once a mail is shown.
		annexAdapter = new MailAttachmentAdapter(null, this);
		listView.setAdapter(annexAdapter);

		// Header listeners are attached here and not in setListener because the header views are
		// recreated on every navigation.
		tv_show_Detail.setOnClickListener(this);
		tv_hide_Detail.setOnClickListener(this);

		ll_attach.setOnClickListener(this);

	}

	/**
	 * 设置监听
	 */
	protected void setListener() {
		super.setListener();
		btnFlag.setOnClickListener(this);
		btnDelete.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		btnReSend.setOnClickListener(this);
		btnMore.setOnClickListener(this);
		btnEdit.setOnClickListener(this);
	}

	/**
	 * Returns RESULT_OK to the caller and closes with the left-to-right exit animation.
	 */
	public void onTvLeftClick() {
		setResult(RESULT_OK);
		finish();
		overridePendingTransition(R.anim.act_in_lefttoright, R.anim.act_out_lefttoright);
	};

	@Override
	public void onTvRightNextClick() {
		if ((position + 1) >= mMailItemsCount) {
			showToast("\u6ca1\u6709\u4e0b\u4e00\u5c01\u90ae\u4ef6\u7684\u6570\u636e\u4e86");
		} else {
			initHeadView();
			getLastOrNextDataId(3);
		}

	}

	/**
	 * No bound check here; getLastOrNextDataId drops an index below 0, and setButtonEnabled hides
	 * this arrow at position 0.
	 */
	protected void onTvRightLastClick() {
		initHeadView();
		getLastOrNextDataId(2);
	}

	/**
	 * 上一封或者下一封邮件
	 * 
	 * @param requestType
	 */

	private void getLastOrNextDataId(int requestType) {
		// Stored before anything else so showData can tell a navigated mail (2 or 3) from the
		// first one (1) when deciding whether to prompt for a receipt.
		this.requestType = requestType;
		if (!isLoadWebView) {
			hideDetails();
			int position = 0;
			if (requestType == 2) {
				position = this.position - 1;
			} else {
				position = this.position + 1;
			}
			hideDetails();
			// An index outside 0..mMailItemsCount-1 is ignored silently.
			if (position >= 0 && position < mMailItemsCount) {
				MailItem mailItem = mMailItems.get(position);
				if (mailItem != null) {
					Long dataId = mailItem.getDataId();
					if (dataId != null) {
						this.dataId = dataId;
						emailId = mailItem.getEmailId();
						openedCount = mailItem.getOpenedCount();
						MailPreview mailPreview = mailPreviewDao.getDataById(dataId);
						List<MailAttachment> mailAttachments = annexDao.getAttachById(dataId);
						if (mailPreview != null) {
							// Position is committed only here, after a cached preview was found;
							// the remote path commits it in loadData.
							this.position = position;
							showData(mailPreview, mailAttachments, true);
						} else {
							loadData(requestType);
						}
					} else {
						showToast("\u6ca1\u6709\u4e0b\u4e00\u5c01\u90ae\u4ef6\u7684\u6570\u636e\u4e86");
					}
				}
			}
		}

	}

	/**
	 * 点击返回按钮
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			setResult(RESULT_OK);
			finish();
			overridePendingTransition(R.anim.act_in_lefttoright, R.anim.act_out_lefttoright);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 8001: // 邮件附件下载
				logger.info("附件下载");
				showAttachDownloadDialog(data);
				break;
			case 3006: // 移动邮件
				if (data != null) {
					// A missing extra falls back to the inbox id, so a move always has a target
					// folder.
					Long folderId = data.getLongExtra("folderId", MailFolder.INBOX.getValue());
					if (folderId != null) {
						moveToEmailFolder(folderId);
					}
				}
				break;
			case 2001:// 写邮件页面返回
				// After a successful compose, this preview also closes with RESULT_OK.
				setResult(RESULT_OK);
				finish();
				break;
			}
		}
	}

	/**
	 * 执行附件下载
	 * 
	 * @param data
	 */
	private void showAttachDownloadDialog(Intent data) {
		DownloadTask downloadTask = new DownloadTask(data, MailPreviewActivity.this);
		downloadTask.execute();
	}

	/**
	 * Reads the user, the mail employee id and the intent extras: dataId and position default to
	 * 0, openedCount to 0. It then adapts the bottom bar: drafts hide reply and show edit, and the
	 * outbox shows resend.
	 */
	private void getDiffBox() {
		userId = DataUtils.getUserId();
		employeeId = DataUtils.getModuleEmpId(Common.ModuleName.MAIL);
		Intent intent = getIntent();
		dataId = intent.getLongExtra("dataId", 0);
		emailId = intent.getStringExtra("emailId");
		openedCount = intent.getIntExtra("openedCount", 0);

		// With a null or empty list, mMailItemsCount stays 0. At position 0, setButtonEnabled then
		// hides both arrows: 0 <= 0 hides up, and 0 >= -1 hides down.
		mMailItems = (ArrayList<MailItem>) getIntent().getSerializableExtra("mailItems");
		if (mMailItems != null && mMailItems.size() > 0) {
			mMailItemsCount = mMailItems.size();
		}

		flagTag = getIntent().getStringExtra("isFlag");
		position = intent.getIntExtra("position", 0);
		module = intent.getStringExtra("module");

		if (folderId == MailFolder.DRAFTS.getValue()) {
			btnBack.setVisibility(View.GONE);
			btnEdit.setVisibility(View.VISIBLE);
		} else if (folderId == MailFolder.OUTBOX.getValue()) {
			btnReSend.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Gets the four DAOs, then reads the cached preview and attachments for dataId in the
	 * background. A found preview is shown as local data, so attachments are not re-saved; a
	 * missing one falls through to loadData(1). If a DAO cannot be obtained, the error is logged
	 * and no load starts.
	 */
	private void loadLocalData() {
		try {
			logger.info("进入loadLocalData方法");
			DBHelper helper = DBHelper.getInstance();
			mailPreviewDao = (MailPreviewDaoImpl) helper.getDao(MailPreview.class);
			mailItemDao = (MailItemDaoImpl) helper.getDao(MailItem.class);
			mailUnreadCountDao = (MailUnreadCountDaoImpl) helper.getDao(MailUnreadCount.class);
			annexDao = (MailAttachmentDaoImpl) helper.getDao(MailAttachment.class);

			// Cancels any earlier local read so its result cannot overwrite the newer one.
			if (localDataTask != null) {
				localDataTask.cancel(true);
			}

			localDataTask = new AsyncTask<Void, Void, LocalTaskResult>() {
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
				}

				@Override
				protected LocalTaskResult doInBackground(Void... params) {
					MailPreview mailPreview = mailPreviewDao.getDataById(dataId);
					logger.info("开始获取本地附件dataId：" + String.valueOf(dataId));
					List<MailAttachment> mailAttachments = annexDao.getAttachById(dataId);
					logger.info("loadLocalData 从本地获取的附件" + new Gson().toJson(mailAttachments));
					return new LocalTaskResult(mailPreview, mailAttachments);
				}

				@Override
				protected void onPostExecute(LocalTaskResult localTaskResult) {
					super.onPostExecute(localTaskResult);
					logger.info("进入loadLocalData - onPostExecute方法");
					// A null preview means the mail is not cached yet.
					if (localTaskResult != null && localTaskResult.mailPreview != null) {
						logger.info("打印localTaskResult.mailAttachments数据"
								+ localTaskResult.mailAttachments);
						showData(localTaskResult.mailPreview, localTaskResult.mailAttachments, true);
					} else {
						loadData(1);
					}
				}

				@Override
				protected void onCancelled() {
					super.onCancelled();
					localDataTask = null;
				}
			};
			localDataTask.execute();
		} catch (SQLException e) {
			logger.error("cannot get MailPreviewDao or mailItemDao" + Utils.getStackTrace(e));
		}

	}

	/**
	 * 加载数据
	 */
	private void loadData(int requestType) {
		if (remoteDataTask != null) {
			remoteDataTask.cancel(true);
		}

		remoteDataTask = new AsyncTask<Void, Void, MailPreviewInfo>() {
			RequestResult<MailPreviewInfo> mailPreviewInfoRequestResult;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showDialog();
			}

			@Override
			protected MailPreviewInfo doInBackground(Void... params) {
				MailPreviewInfo result = null;
				if (mailPreviewInfoRequestResult != null) {
					mailPreviewInfoRequestResult.cancle();
					mailPreviewInfoRequestResult = null;
				}

				Map<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put("dataId", String.valueOf(dataId));

				if (employeeId != null) {
					paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));
				}

				paramsMap.put("dataId", String.valueOf(dataId));

				mailPreviewInfoRequestResult = HttpRequestProxy.getInstance().request(
						MailPreviewInfo.class, R.string.act_mail_view_normal_email, paramsMap, null,
						true);

				try {
					if (mailPreviewInfoRequestResult != null) {
					
						result = mailPreviewInfoRequestResult.getResultData();
						if (result != null) {
							// Runs on the background thread. It writes the preview to the database
							// and sets isLoadWebView, which blocks previous/next until the body
							// has rendered.
							loadDataSuccess(result);
						}
					}
				} catch (Exception e) {
					logger.error(e.getStackTrace().toString());
				}
				return result;
			}

			@Override
			protected void onPostExecute(MailPreviewInfo mailPreviewInfo) {
				super.onPostExecute(mailPreviewInfo);
				logger.info("loaddata-onPostExecute");
				if (mailPreviewInfo != null) {
					if (annexAdapter!=null) {
						annexAdapter.clear();
					}
					
					// Commits the move only now that the mail arrived. For example, position 3
					// with requestType 3 becomes 4; type 1 leaves it unchanged.
					if (requestType == 2) {
						position = position - 1;
					} else if (requestType == 3) {
						position = position + 1;
					}

					logger.info("从服务器获取的附件：" + new Gson().toJson(mailPreviewInfo.getAttachments()));
					if (mailPreviewInfo.getEmail() != null) {
						// By this point loadDataSuccess has filled the recipient JSON strings that
						// showData parses.
						showData(mailPreviewInfo.getEmail(), mailPreviewInfo.getAttachments(), false);
					}
					mResult = mailPreviewInfo;
					if (mResult.getEmail() != null) {
						emailId = mResult.getEmail().getEmailId();
					}
					
					// The body is requested separately by emailId, which was just taken from the
					// response.
					loadContentData();
				}
				dismissDialog();
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
				if (mailPreviewInfoRequestResult != null) {
					mailPreviewInfoRequestResult.cancle();
					mailPreviewInfoRequestResult = null;
				}
				// Clears the field only if it still refers to this task, so a newer task started
				// after the cancel stays tracked.
				if (remoteDataTask == this) {
					remoteDataTask = null;
				}
			}
		};
		remoteDataTask.execute();
	}

	/**
	 * 加载邮件内容数据
	 */
	private void loadContentData() {
		if (contentDataTask != null) {
			contentDataTask.cancel(true);
		}
		contentDataTask = new AsyncTask<Void, Void, String>() {
			RequestResult<String> contentRequestResult;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected String doInBackground(Void... params) {
				String mailContent = null;
				if (contentRequestResult != null) {
					contentRequestResult.cancle();
					contentRequestResult = null;
				}
				Map<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put("emailId", emailId);
				paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));
				contentRequestResult = HttpRequestProxy.getInstance().request(String.class,
						R.string.act_display_email_content, paramsMap, null, true);

				try {
					if (contentRequestResult != null) {
						mailContent = contentRequestResult.getResultData();
						if (mailContent!=null) {
							MailPreview mailPreview = mailPreviewDao.getDataById(dataId);
							if (mailPreview!=null) {
								mailPreview.setEmailContent(mailContent);
								mailPreviewDao.update(mailPreview);
						 }
						}
					}
				} catch (Exception e) {
					logger.error(e.getStackTrace().toString());
				}
				return mailContent;
			}

			@Override
			protected void onPostExecute(String content) {
				super.onPostExecute(content);
				showContent(content);
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
				if (contentRequestResult != null) {
					contentRequestResult.cancle();
					contentRequestResult = null;
				}
				if (contentDataTask == this) {
					contentDataTask = null;
				}
			}
		};
		contentDataTask.execute();
	}

	/**
	 * Single rendering path for both cached and fetched mail. It stores the send state, fills
	 * subject, sender, recipient lists, date, body and attachments, and then settles the
	 * read/receipt status. It finishes by refreshing the arrows, since position may have just
	 * changed.
	 */
	private void showData(MailPreview mailPreview, List<MailAttachment> mailAttachments, boolean isLocal) {

		emailOutState = mailPreview.getEmailOutState();
		sentLater = mailPreview.isSentLater();
		
		emailSubject = mailPreview.getEmailSubject();
        subject.setText(emailSubject);
		emailAccountId = mailPreview.getEmailAccountId();
		senderName = mailPreview.getFromName();

		// In drafts the sender line shows the current user's display name instead of the stored
		// from-name.
		if (folderId== MailFolder.DRAFTS.getValue()) {
			senderName = DataUtils.getDisplayName();
		}
		sender_name.setText(senderName);

		if (StringUtils.hasLength(mailPreview.getFromAddr())) {
			senderEmail = mailPreview.getFromAddr();
			// With name N and address n@host the line reads "N<n@host>"; a null name gives
			// "<n@host>".
			sender.setText((senderName != null ? senderName : "").concat("<").concat(mailPreview.getFromAddr())
					.concat(">"));
		} else {
			sender.setText(senderName);
		}

		// 收件人地址
		List<Recipient> toList = gson.fromJson(mailPreview.getToAddressesStr(),
				new TypeToken<List<Recipient>>() {
				}.getType());
		if (toList != null && toList.size() > 0) {
			// The collapsed summary joins the recipient names with two spaces; the full list goes
			// into receiverListView.
			StringBuilder toBuilder = new StringBuilder();
			for (Recipient recipient : toList) {
				toBuilder.append(recipient.getName());
				toBuilder.append("  ");

			}
			recevier.setText(toBuilder.toString());
			toAddresses.clear();
			toAddresses.addAll(toList);
			rl_receiver.setVisibility(View.VISIBLE);
			receiverListView
					.setAdapter(new MailPreviewAdapter(MailPreviewActivity.this, toAddresses));
			// The recipient lists sit inside the ListView header and do not scroll, so their
			// height is set from their children here.
			Utils.setListViewHeightBasedOnChildren(receiverListView);
		} else {
			rl_receiver.setVisibility(View.GONE);
		}

		// 抄送地址
		List<Recipient> ccList = gson.fromJson(mailPreview.getCcAddressesStr(),
				new TypeToken<List<Recipient>>() {
				}.getType());
		if (ccList != null && ccList.size() > 0) {
			ccAddresses.clear();
			ccAddresses.addAll(ccList);
			rl_cc.setVisibility(View.VISIBLE);
			ccListView
					.setAdapter(new MailPreviewAdapter(MailPreviewActivity.this, ccAddresses));
			Utils.setListViewHeightBasedOnChildren(ccListView);
		} else {
			rl_cc.setVisibility(View.GONE);
		}
		
		// 密送人地址
		List<Recipient> bccList = gson.fromJson(mailPreview.getBccAddressesStr(),
				new TypeToken<List<Recipient>>() {
				}.getType());
		if (bccList != null && bccList.size() > 0) {
			bccAddresses.clear();
			bccAddresses.addAll(bccList);
			rl_bcc.setVisibility(View.VISIBLE);
			bccListView.setAdapter(new MailPreviewAdapter(MailPreviewActivity.this, bccAddresses));
			Utils.setListViewHeightBasedOnChildren(bccListView);
		} else {
			rl_bcc.setVisibility(View.GONE);
		}

		sendingDate = mailPreview.getSendingDate();
		if (sendingDate != null) {
			// sendingDate is milliseconds since the epoch, as Date(long) expects.
			time.setText(DateUtils.getDateCN(new Date(sendingDate)));
		}
		// A fetched preview may arrive without a body; showContent then hides the WebView until
		// loadContentData supplies it.
		showContent(mailPreview.getEmailContent());	
		setAttachment(mailAttachments, isLocal);
		needReceipt = mailPreview.isNeedReceipt();

		// Read and receipt handling. A mail needing a receipt reached by previous/next (type 2 or
		// 3) prompts the user, and is also marked read when the viewer owns the mailbox (userId
		// equals employeeId). A receipt mail opened directly is updated silently through
		// setServiceReadedAndNoReceipt. Any other mail is marked read only for the owner.
		if (needReceipt&&(requestType==2||requestType==3)) {
			showConfirmDialog(senderName, mailPreview.getDataId());
			if(userId != null && userId.equals(employeeId)){
				setServiceReaded(false, true);
			}
		
		} else if(needReceipt){
			setServiceReadedAndNoReceipt();
		} else {
			if(userId != null && userId.equals(employeeId)){
				setServiceReaded(false, true);
			}
		}
		
    	// Runs last, after position may have been changed by the caller.
    	setButtonEnabled();
	}

	/**
	 * Asks whether to send a read receipt, naming the sender when known. Confirm calls the
	 * send-receipt endpoint and cancel calls the no-send endpoint. In every callback, success,
	 * error response or server failure, the local item and preview get their read-and-receipt
	 * status updated for this dataId.
	 */
	private void showConfirmDialog(String address, final Long dataId) {
		final ConfirmDialog confirmDialog = new ConfirmDialog(this);
		confirmDialog.setContentView(R.layout.confirm_dialog_center);
		confirmDialog.setCenter(true);
		String msg = null;
		if (StringUtils.hasLength(address)) {
			msg = address.concat(getResources().getString(R.string.require_receipt));
		} else {
			msg = getResources().getString(R.string.require_receipt);
		}
		confirmDialog.setmConfirmText(getResources().getString(R.string.send_receipt));
		confirmDialog.setmCancelText(getResources().getString(R.string.no_send_receipt));
		confirmDialog.setMessageText(msg);
		confirmDialog.setShowConfirm(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				confirmDialog.dismiss();
				if (dataId != null) {

					// A receipt request still pending from an earlier tap is cancelled before a
					// new one starts.
					if (sendReceiptRequestResult != null) {
						sendReceiptRequestResult.cancle();
						sendReceiptRequestResult = null;
					}
					Map<String, String> paramsMap = new HashMap<String, String>();
					paramsMap.put("dataId", String.valueOf(dataId));
					sendReceiptRequestResult = HttpRequestProxy.getInstance().request(String.class,
							R.string.act_send_mail_receipt, paramsMap,
							new SubRequestCallback<String>() {
						@Override
						public void success(String s) {					
								logger.info("发送回执成功");								
							mailItemDao.updateReadAndNeedReceiptStatus(dataId);
							mailPreviewDao.updateReadAndNeedReceiptStatus(dataId);
						}

						@Override
						public void responseError(int resultCode, String errorMessage) {
				
								logger.info("发送回执失败");
							mailItemDao.updateReadAndNeedReceiptStatus(dataId);
							mailPreviewDao.updateReadAndNeedReceiptStatus(dataId);
						}

						@Override
						public void serverFailure(RetrofitError error) {
									logger.info("发送回执服务器失败");
							mailItemDao.updateReadAndNeedReceiptStatus(dataId);
							mailPreviewDao.updateReadAndNeedReceiptStatus(dataId);
						}
					}, true);
				}
			}
		});
		confirmDialog.setmCancelClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				confirmDialog.dismiss();

				if (noSendReceiptRequestResult != null) {
					noSendReceiptRequestResult.cancle();
					noSendReceiptRequestResult = null;
				}

				Map<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put("dataId", String.valueOf(dataId));
				noSendReceiptRequestResult = HttpRequestProxy.getInstance().request(String.class,
						R.string.act_no_send_mail_receipt, paramsMap,
						new SubRequestCallback<String>() {
					@Override
					public void success(String s) {				
							logger.info("发送回执成功1");
						mailItemDao.updateReadAndNeedReceiptStatus(dataId);
						mailPreviewDao.updateReadAndNeedReceiptStatus(dataId);
					}

					@Override
					public void responseError(int resultCode, String errorMessage) {
						
					
							logger.info("发送回执失败1");
						mailItemDao.updateReadAndNeedReceiptStatus(dataId);
						mailPreviewDao.updateReadAndNeedReceiptStatus(dataId);
					}

					@Override
					public void serverFailure(RetrofitError error) {
						
								logger.info("发送回执服务器失败1");
						mailItemDao.updateReadAndNeedReceiptStatus(dataId);
						mailPreviewDao.updateReadAndNeedReceiptStatus(dataId);
					}
				}, true);
			}
		});
		confirmDialog.show();
	}

	/**
	 * Renders a non-empty body in the WebView. The body is wrapped by reviseContent, images get a
	 * width rule, and it loads with the configured base URL so relative links resolve against it.
	 * An empty or null body hides the WebView and clears isLoadWebView, which lets previous/next
	 * run again.
	 */
	private void showContent(String emailContent) {
		// 邮件内容
		if (StringUtils.hasLength(emailContent)) {
			setWbVisibility(true);
			setWebView();
			String s = reviseContent(emailContent);
			String baseUlr = Config.getAction(R.string.request_base_url);
			String a = s;
			// 限制图片宽度不超过屏幕
			if (StringUtils.hasLength(a)) {
				// For example, <img src="a.png"> becomes <img style="width:auto;max-width:100%;"
				// src="a.png">. Only tags written exactly as "<img src" are rewritten.
				a = s.replace("<img src", "<img style=\"width:auto;max-width:100%;\" src");
			}

			webView.loadDataWithBaseURL(baseUlr, a, "text/html", "UTF-8", null);

		} else {
			setWbVisibility(false);
			isLoadWebView = false;
		}

	}

	private void setWbVisibility(boolean isShowWb) {
		if (isShowWb) {
			webView.setVisibility(View.VISIBLE);
		} else {
			webView.setVisibility(View.GONE);
		}
	}

	/**
	 * Wraps the body in a doctype and head. The head holds a Content-Security-Policy meta tag with
	 * script-src and object-src set to 'none', plus a device-width viewport. Below KitKat the
	 * viewport also sets a fixed initial-scale. The body markup is appended right after the head
	 * and followed by the closing html tag.
	 */
	private String reviseContent(String content) {
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		if (currentapiVersion >= Build.VERSION_CODES.KITKAT) {

			return "<!DOCTYPE html><html><head><meta http-equiv=\"Content-Security-Policy\" content=\"script-src 'none'; object-src 'none'\" /><meta name=\"viewport\" content=\"width=device-width,  height=device-height\"  /></head>"
					+ content + "</html>";
		} else {
			return "<!DOCTYPE html><html><head><meta http-equiv=\"Content-Security-Policy\" content=\"script-src 'none'; object-src 'none'\" /><meta name=\"viewport\" content=\"initial-scale=0.37, width=device-width,  height=device-height\"  /></head>"
					+ content + "</html>";
		}
	}

	/**
	 * Hides an arrow with no mail behind it. For example, with 5 mails, position 0 hides up and
	 * position 4 hides down; INVISIBLE keeps the arrows' space in the top bar.
	 */
	private void setButtonEnabled() {		
		if (position <= 0) {
			getTvRightLast().setVisibility(View.INVISIBLE);
		} else {
			getTvRightLast().setVisibility(View.VISIBLE);
		}
		if (position >= (mMailItemsCount - 1)) {
			getTvRightNext().setVisibility(View.INVISIBLE);
		} else {
			getTvRightNext().setVisibility(View.VISIBLE);
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void loadDataSuccess(MailPreviewInfo mResult) {
		logger.info("loadDataSuccess---------------");
		// Set before the write so previous/next stays blocked until showContent or the
		// page-finished callback clears it.
		isLoadWebView = true;
				MailPreview mailPreview = mResult.getEmail();
				if (mailPreview != null) {
					try {
						mailPreviewDao.deleteById(dataId);
						// Keeps the cached row under the same key the list item and attachments
						// use.
						mailPreview.setDataId(dataId);
						List<Recipient> toAddresses2 = mailPreview.getToAddresses();

						if (toAddresses2 != null && toAddresses2.size() > 0) {
							toAddresses.addAll(toAddresses2);
							String tojson = gson.toJson(toAddresses2);
							mailPreview.setToAddressesStr(tojson);
						}
						List<Recipient> ccAddresses2 = mailPreview.getCcAddresses();
						if (ccAddresses2 != null && ccAddresses2.size() > 0) {
							ccAddresses.addAll(ccAddresses2);
							String ccjson = gson.toJson(ccAddresses2);
							mailPreview.setCcAddressesStr(ccjson);
						}

						List<Recipient> bccAddresses2 = mailPreview.getBccAddresses();
						if (bccAddresses2 != null && bccAddresses2.size() > 0) {
							bccAddresses.addAll(bccAddresses2);
							String bccjson = gson.toJson(bccAddresses2);
							mailPreview.setBccAddressesStr(bccjson);
						}
						mailPreviewDao.saveData(mailPreview);

					} catch (SQLException e) {
						logger.error("Exception: " + Utils.getStackTrace(e));
					}
		}
	}

	/**
	 * Marks the mail read (isFlagReaded true) or unread on the server. If the local read status
	 * already equals the requested one, the task cancels itself: onCancelled then runs instead of
	 * onPostExecute, so no toast appears and isRead is unchanged. Otherwise a 200 answer updates
	 * the local tables through setLocalReaded and then isRead. isShowDialog adds a progress dialog
	 * and a result toast, used for menu actions but not automatic marking.
	 */
	void setServiceReaded(final boolean isShowDialog, final boolean isFlagReaded) {
		if (markReadTagsTask != null) {
			markReadTagsTask.cancel(true);
		}
		markReadTagsTask = new AsyncTask<Void, Void, Integer>() {
			RequestResult<EmailMsg> markReadTagsRequestResult;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if (isShowDialog) {
					showDialog();
				}
			}

			@Override
			protected Integer doInBackground(Void... params) {
				Integer result = null;
				boolean readStatus=mailPreviewDao.getReadStatus(dataId);
				logger.error("readStatus:"+readStatus);
				// Equivalent to readStatus == isFlagReaded. For example, already read and asked to
				// mark read gives true && true, and the task cancels.
				if ((readStatus && isFlagReaded) || (!readStatus && !isFlagReaded)) {
					cancel(true);
				} else {
					if (markReadTagsRequestResult != null) {
						markReadTagsRequestResult.cancle();
						markReadTagsRequestResult = null;
					}

					Map<String, String> paramsMap = new HashMap<String, String>();
					// The mail goes as "rowSelected" with flag "read"; isread carries the target
					// state as "true" or "false".
					paramsMap.put("rowSelected", String.valueOf(dataId));
					paramsMap.put("flag", "read");
					paramsMap.put("isread", String.valueOf(isFlagReaded));
					if (employeeId != null) {
						paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));
					}

					markReadTagsRequestResult = HttpRequestProxy.getInstance().request(
							EmailMsg.class, R.string.act_mail_mark_email_as_tag, paramsMap, null,
							true);

					try {
						if (markReadTagsRequestResult != null
								&& markReadTagsRequestResult.getResultCode() == HttpURLConnection.HTTP_OK) {
							result = markReadTagsRequestResult.getResultCode();
							setLocalReaded(isFlagReaded);
						}
					} catch (Exception e) {
						logger.error(e.getStackTrace().toString());
					}
				}
				return result;
			}

			@Override
			protected void onPostExecute(Integer resultCode) {
				super.onPostExecute(resultCode);
				if (resultCode != null && resultCode == HttpURLConnection.HTTP_OK) {
					if (isShowDialog) {
						showToast(R.string.mark_success);
					}
					isRead = isFlagReaded;
				} else {
					if (isShowDialog) {
						showToast(R.string.mark_failed);
					}
				}
				dismissDialog();
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
				if (markReadTagsRequestResult != null) {
					markReadTagsRequestResult.cancle();
					markReadTagsRequestResult = null;
				}
				if (isShowDialog) {
					dismissDialog();
				}
				if (markReadTagsTask == this) {
					markReadTagsTask = null;
				}
			}
		};
		markReadTagsTask.execute();
	}

	/**
	 * Applies a read change to the item and preview rows and to the folder's unread count, but
	 * only when the viewer owns the mailbox (userId equals employeeId); otherwise local data is
	 * left unchanged.
	 */
	void setLocalReaded(boolean isRead) {
		if (userId != null && userId.equals(employeeId)) {
			mailItemDao.updateReadStatus(isRead, dataId);
			mailPreviewDao.updateReadStatus(isRead, dataId);
			mailUnreadCountDao.saveOrUpdateOneUnreadCount(userId, folderId, isRead);
		}
	}

	/**
	 * Sends a flag value for this mail. A 200 answer also updates the local item's flag; any other
	 * outcome returns 0 and shows the failure toast. flagTag takes the new value in onPostExecute
	 * whatever the outcome, so the next flag menu offers the opposite action.
	 */
	public void updateItemFlag(final String flag) {
		if (updateFlagTask != null) {
			updateFlagTask.cancel(true);
		}
		updateFlagTask = new AsyncTask<Void, Void, Integer>() {
			RequestResult<Object> updateFlagRequestResult;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showDialog();
			}

			@Override
			protected Integer doInBackground(Void... params) {
				int resultCode = 0;
				if (updateFlagRequestResult != null) {
					updateFlagRequestResult.cancle();
					updateFlagRequestResult = null;
				}
				Map<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put("rowSelected", String.valueOf(dataId));
				paramsMap.put("flag", flag);
				if (employeeId != null) {
					paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));
				}

				updateFlagRequestResult = HttpRequestProxy.getInstance().request(Object.class,
						R.string.act_mail_batch_mark_email_as_flag, paramsMap, null,
						true);
				try {
					if (updateFlagRequestResult != null
							&& updateFlagRequestResult.getResultCode() == HttpURLConnection.HTTP_OK) {
						resultCode = updateFlagRequestResult.getResultCode();
						mailItemDao.updateFlagStatus(flag, dataId);
					}
				} catch (Exception e) {
					logger.error(e.getStackTrace().toString());
				}
				return resultCode;
			}

			@Override
			protected void onPostExecute(Integer resultCode) {
				super.onPostExecute(resultCode);
				flagTag = flag;
				if (resultCode == HttpURLConnection.HTTP_OK) {
					showToast(R.string.mark_success);
				} else {
					showToast(R.string.mark_failed);
				}
				dismissDialog();
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
				if (updateFlagRequestResult != null) {
					updateFlagRequestResult.cancle();
					updateFlagRequestResult = null;
				}
				updateFlagTask = null;
			}
		};
		updateFlagTask.execute();
	}

	/**
	 * Tells the server, without any dialog or toast, that this receipt mail was read. On a 200
	 * answer the local item and preview get their read-and-receipt status updated.
	 */
	void setServiceReadedAndNoReceipt() {
		if (updateReadNoReceipTask != null) {
			updateReadNoReceipTask.cancel(true);
		}
		updateReadNoReceipTask = new AsyncTask<Void, Void, String>() {
			RequestResult<String> updateReadNoReceipRequestResult;

			@Override
			protected String doInBackground(Void... params) {
				String result = null;

				if (updateReadNoReceipRequestResult != null) {
					updateReadNoReceipRequestResult.cancle();
					updateReadNoReceipRequestResult = null;
				}

				Map<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put("dataId", String.valueOf(dataId));
				updateReadNoReceipRequestResult = HttpRequestProxy
						.getInstance()
						.request(String.class, R.string.act_update_mail_reand_and_receipt_status,
								paramsMap, null, true);

				try {
					if (updateReadNoReceipRequestResult != null
							&& updateReadNoReceipRequestResult.getResultCode() == HttpURLConnection.HTTP_OK) {
						mailItemDao.updateReadAndNeedReceiptStatus(dataId);
						mailPreviewDao.updateReadAndNeedReceiptStatus(dataId);
					}
				} catch (Exception e) {
					logger.error(e.getStackTrace().toString());
				}
				return result;
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
				if (updateReadNoReceipRequestResult != null) {
					updateReadNoReceipRequestResult.cancle();
					updateReadNoReceipRequestResult = null;
				}
				if (updateReadNoReceipTask == this) {
					updateReadNoReceipTask = null;
				}
			}
		};
		updateReadNoReceipTask.execute();
	}

	
	/**
	 * Shows the attachment count and list, or hides the area when there are none. Fetched
	 * attachments (isLocal false) replace the stored ones for dataId: the old rows are deleted and
	 * each new row is stamped with dataId and saved, so a later local open finds them. Cached
	 * attachments are displayed without being written again.
	 */
	public void setAttachment(List<MailAttachment> mailAttachments, boolean isLocal) {
		logger.info("进入setAttachment方法" + "isLocal" + isLocal + "mailAttachments:" + new Gson().toJson(mailAttachments));

		if (mailAttachments != null && mailAttachments.size() > 0) {
			logger.info("附件区域显示----");
			int aNum = mailAttachments.size();
			annexNums.setText(aNum + " \u4e2a");
			ll_attach.setVisibility(View.VISIBLE);
			if (!isLocal) {
				logger.info("保存附件信息dataId" + dataId);
				// Clearing first means the saved set is exactly the server list for this mail.
				annexDao.deleteBydataId(dataId);
				int i = 0;
				for (MailAttachment mailAttachment : mailAttachments) {
					// Server attachments carry no local key; dataId is stamped on each one so
					// getAttachById can find them later.
					mailAttachment.setDataId(dataId);
					logger.info("保存第" + i + "个附件" + new Gson().toJson(mailAttachment));
					int result = annexDao.saveData(mailAttachment);
					if (result != 0) {
						logger.info("保存成功");
					} else {
						logger.info("保存失败");
					}
					i++;
				}
			}
			if (annexAdapter==null) {
				annexAdapter=new MailAttachmentAdapter(mailAttachments, this);
			}else {
				annexAdapter.setItems(mailAttachments);
				annexAdapter.notifyDataSetChanged();
			}
		} else {
			logger.info("附件区域隐藏----");
			annexAdapter.setItems(null);
			annexAdapter.notifyDataSetChanged();
			ll_attach.setVisibility(View.GONE);
		}
	}

	/**
	 * Opens a list dialog over mDialogItems, doing nothing when the list is empty. A positive
	 * maxLine is passed to ListDialog; 0 uses its default constructor.
	 */
	private void showCustomDialog(int maxLine) {
		if (mDialogItems.size() > 0) {
			if (maxLine > 0) {
				mDialog = new ListDialog(this, maxLine);
			} else {
				mDialog = new ListDialog(this);
			}
			mDialog.setAdapter(new DialogItemIntAdapter(this, mDialogItems));
			mDialog.setOnItemClickListener(new MyDialogItemClickListener2());
			mDialog.show();
		}
	}

	/**
	 * Opens the compose screen for this dataId with an operation, a title resource and an optional
	 * action; a null action is left out of the intent. Request code 2001 makes a successful
	 * compose close this preview too.
	 */
	private void toMailSendActivity(String operation, int operationName, String action) {
		Intent mailSendIntent = new Intent(this, MailSendActivity.class);
		mailSendIntent.putExtra("operation", operation);
		mailSendIntent.putExtra("operationName", operationName);
		mailSendIntent.putExtra("dataId", dataId);
	
		if (action !=null) {
			mailSendIntent.putExtra("action", action);
		}
		
		mailSendIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(mailSendIntent, 2001);
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_show_details:
			showDetailsTextParent.setVisibility(View.GONE);
			detailsArea.setVisibility(View.VISIBLE);
			break;
		case R.id.tv_hide_details:
			hideDetails();
			break;
		case R.id.mp_img_back:
			mDialogItems.clear();
			mDialogItems.add(R.string.reply);
			mDialogItems.add(R.string.reply_without_content);
			mDialogItems.add(R.string.mail_reply_all);
			mDialogItems.add(R.string.mail_reply_all_without_content);
			mDialogItems.add(R.string.forword);
			showCustomDialog(5);
			break;
		case R.id.mp_img_delete:
			boolean boxIdFlag = false;
			// 收件箱或已发送的邮件可选择删除或彻底删除
			if (folderId == MailFolder.INBOX.getValue() || folderId == MailFolder.SENTBOX.getValue()) {
				boxIdFlag = true;
			}
			if (boxIdFlag) {
				mDialogItems.clear();
				mDialogItems.add(R.string.mail_delete);
				mDialogItems.add(R.string.mail_remove_title);
				showCustomDialog(0);
			} else {
				if (!DataUtils.isPrivileged("Email", "delete", employeeId)) {
					Utils.showToast("没有删除权限");
					return;
				}
				deleteEmail(true, getString(R.string.mail_remove_title),
						R.string.mail_preview_remove_message);
			}
			break;
		case R.id.mp_img_flag:
			mDialogItems.clear();
			// For example, flagTag "0" offers add flag; "1" or null offers cancel flag.
			if ("0".equals(flagTag)) {
				mDialogItems.add(R.string.mail_falg_add);
			} else {
				mDialogItems.add(R.string.mail_falg_cancel);
			}
			showCustomDialog(5);
			break;
		case R.id.mp_img_send:
			// Resend runs only for a failed or delayed send; the extras carry the mail key and
			// owner id for MailSendTask.
			if ("FAILED".equals(emailOutState) || sentLater) {
				Bundle extras = new Bundle();
				extras.putBoolean("isReSend", true);
				extras.putLong("dataId", dataId);
				extras.putLong("CONSTANT_OWNERID", employeeId);
				MailSendTask mailSendTask = new MailSendTask(this,extras);
				mailSendTask.execute();
			} else {
				showToast(R.string.mail_list_reSend_email_info);
			}
			break;
		case R.id.mp_img_more:

			mDialogItems.clear();
			// The log entry appears only for sent mail opened at least once; the read toggle
			// always appears.
			if (folderId == MailFolder.SENTBOX.getValue() && openedCount >= 1) {
				mDialogItems.add(R.string.mail_log);
			}
			if (isRead) {
				mDialogItems.add(R.string.mail_unreaded);
			} else {
				mDialogItems.add(R.string.mail_preview_readed);
			}
			// Move and re-edit are offered everywhere except drafts and outbox.
			if (folderId != MailFolder.DRAFTS.getValue()
					&& folderId != MailFolder.OUTBOX.getValue()) {
				mDialogItems.add(R.string.mail_list_moveto);
				
				mDialogItems.add(R.string.retry_edit_send_email);
			}

			showCustomDialog(0);
			break;
		case R.id.mail_preview_bottom_edit:
			toMailSendActivity(MailSendOperation.MAIL_OPERATION_EDIT.getValue(),
					R.string.mail_edit,null);
			break;
		case R.id.ll_attach:
			// Scrolls the list toward the attachment rows that follow the header.
			listView.setSelection(listView.getBottom());
			break;
		default:
			break;

		}
	}

	/**
	 * 隐藏邮件详情
	 */
	public void hideDetails() {
		showDetailsTextParent.setVisibility(View.VISIBLE);
		detailsArea.setVisibility(View.GONE);
	}

	/**
	 * Carries out the chosen menu entry by mapping the clicked row back to its string resource id.
	 * Reply and forward variants need the "manager" privilege and open the compose screen with an
	 * action such as "reply_no_original". Delete entries need the "delete" privilege. Flag and
	 * read entries call the server tasks.
	 */
	class MyDialogItemClickListener2 implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			if (mDialog != null) {
				mDialog.dismiss();
				int item = mDialogItems.get(position).intValue();
				switch (item) {
				case R.string.reply:
					if (DataUtils.isPrivileged("Email", "manager", employeeId)) {
						countEmail(1, module);
						toMailSendActivity(MailSendOperation.MAIL_OPERATION_REPLY.getValue(),
								R.string.mail_reply,"reply");
					} else {
						Utils.showNoPrivilegesTips();
					}
					break;
				case R.string.reply_without_content:
					if (DataUtils.isPrivileged("Email", "manager", employeeId)) {
						toMailSendActivity(MailSendOperation.MAIL_OPERATION_REPLY.getValue(),
								R.string.mail_reply, "reply_no_original");
					} else {
						Utils.showNoPrivilegesTips();
					}
					break;
				case R.string.mail_reply_all:
					if (DataUtils.isPrivileged("Email", "manager", employeeId)) {
						toMailSendActivity(MailSendOperation.MAIL_OPERATION_REPLY_ALL.getValue(),
								R.string.mail_reply_all,"reply_all");
					} else {
						Utils.showNoPrivilegesTips();
					}
					break;
				case R.string.mail_reply_all_without_content:
					if (DataUtils.isPrivileged("Email", "manager", employeeId)) {
						toMailSendActivity(MailSendOperation.MAIL_OPERATION_REPLY_ALL.getValue(),
								R.string.mail_reply_all,"reply_all_no_original");
					} else {
						Utils.showNoPrivilegesTips();
					}
					break;
				case R.string.forword:
					if (DataUtils.isPrivileged("Email", "manager", employeeId)) {
						toMailSendActivity(MailSendOperation.MAIL_OPERATION_FORWORD.getValue(),
								R.string.mail_forward,null);
					} else {
						Utils.showNoPrivilegesTips();
					}
					break;
				case R.string.mail_delete:
					if (DataUtils.isPrivileged("Email", "delete", employeeId)) {
						countEmail(0, module);
						deleteEmail(false, getString(R.string.mail_remove_title),
								R.string.mail_preview_delete_message);
					} else {
						Utils.showToast("没有删除权限");
					}
					break;
				case R.string.mail_remove_title:
					if (DataUtils.isPrivileged("Email", "delete", employeeId)) {
						countEmail(0, module);
						deleteEmail(true, getString(R.string.mail_remove_title),
								R.string.mail_preview_remove_message);
					} else {
						Utils.showToast("没有删除权限");
					}
					break;
				case R.string.mail_falg_add:

					// "1" sets the flag and "0" clears it, matching the "0" check the flag button
					// uses.
					updateItemFlag("1");
					break;
				case R.string.mail_falg_cancel:

					updateItemFlag("0");
					break;
				case R.string.mail_preview_readed:
					// true shows progress and a result toast, unlike the automatic marking done in
					// showData.
					setServiceReaded(true, true);
					break;
				case R.string.mail_unreaded:
					setServiceReaded(true, false);
					break;
				case R.string.mail_list_moveto:
					toMoveMailActivity();
					break;
				case R.string.mail_log:
					Intent intent = new Intent(MailPreviewActivity.this, MailLogsActivity.class);
					// The log screen is keyed by emailId, not dataId.
					intent.putExtra("emailId", emailId);
					MailPreviewActivity.this.startActivity(intent);
					break;
				case R.string.retry_edit_send_email:
					toMailSendActivity(MailConstant.MailSendOperation.MAIL_OPERATION_REEDIT_SEND.getValue(),R.string.edit,null);
					break;
				default:
					break;

				}
			}
		}

	}

	/**
	 * Builds the ten flag choices; the first, cancel, has no icon (0). Row index matters because
	 * showFlagDialog sends the tapped position as the flag value, so the third row sends "2".
	 */
	private List<Menu> getFlagData() {
		flagItems.clear();
		flagItems.add(new Menu(R.string.flag_cancel, 0));
		flagItems.add(new Menu(R.string.flag_red, R.mipmap.flag_red));
		flagItems.add(new Menu(R.string.flag_green, R.mipmap.flag_green));
		flagItems.add(new Menu(R.string.flag_orange, R.mipmap.flag_orange));
		flagItems.add(new Menu(R.string.flag_blue, R.mipmap.flag_blue));
		flagItems.add(new Menu(R.string.flag_pink, R.mipmap.flag_pink));
		flagItems.add(new Menu(R.string.flag_cyan, R.mipmap.flag_cyan));
		flagItems.add(new Menu(R.string.flag_yellow, R.mipmap.flag_yellow));
		flagItems.add(new Menu(R.string.flag_purple, R.mipmap.flag_purple));
		flagItems.add(new Menu(R.string.flag_gray, R.mipmap.flag_gray));
		return flagItems;
	}

	/**
	 * Opens the flag choices and sends the tapped row index to updateItemFlag; nothing opens while
	 * flagItems is empty.
	 */
	private void showFlagDialog(int maxLine) {
		if (flagItems.size() > 0) {
			if (maxLine > 0) {
				mDialog = new ListDialog(this, maxLine);
			} else {
				mDialog = new ListDialog(this);
			}
			mDialog.setAdapter(new DialogItemTAdapter(this, flagItems,
					R.layout.customer_dialog_item6));
			mDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View v, final int position, long arg3) {
					if (mDialog != null) {
						mDialog.dismiss();
						updateItemFlag(String.valueOf(position));
					}
				}
			});
			mDialog.show();
		}
	}

	private void countEmail(int type, String module) {
		if (StringUtils.hasLength(module)) {
			switch (module) {
			case "Customer":
				break;
			case "Customer_Highsea":
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 删除邮件
	 */
	private void deleteEmail(final boolean isCompletelyDelete, String title, int messageResId) {
		final ConfirmDialog confirmDialog = new ConfirmDialog(this);
		confirmDialog.setMessageText(getString(messageResId));
		confirmDialog.setCenter(true);
		confirmDialog.setmCancelText(getString(R.string.cancel));
		confirmDialog.setmConfirmText(getString(R.string.confirm));

		confirmDialog.setShowConfirm(new OnClickListener() {

			@Override
			public void onClick(View view) {
				confirmDialog.dismiss();
				if (dataId != null) {
					if (deleteMailTask != null) {
						deleteMailTask.cancel(true);
					}
					deleteMailTask = new AsyncTask<Void, Void, Integer>() {
						RequestResult<?> deleteMailRequestResult;

						@Override
						protected void onPreExecute() {
							super.onPreExecute();
							showDialog();
						}

						@Override
						protected Integer doInBackground(Void... params) {
							int resultCode = 0;
							if (deleteMailRequestResult != null) {
								deleteMailRequestResult.cancle();
								deleteMailRequestResult = null;
							}
							Map<String, String> paramsMap = new HashMap<String, String>();
							paramsMap.put("dataId", String.valueOf(dataId));
							if (employeeId != null) {
								paramsMap.put("CONSTANT_OWNERID",
										String.valueOf(employeeId));
							}

							int uriResId = isCompletelyDelete ? R.string.act_mail_delete_forever_email
									: R.string.act_mail_remove_one_email;
							deleteMailRequestResult = HttpRequestProxy.getInstance().request(
									Result.class, uriResId, paramsMap, null, true);

							try {
								if (deleteMailRequestResult != null
										&& deleteMailRequestResult.getResultCode() == HttpURLConnection.HTTP_OK) {
									resultCode = deleteMailRequestResult.getResultCode();
									// An unread mail leaving the folder gets the same unread-count
									// call setLocalReaded makes when a mail becomes read.
									if (!isRead) {
										mailUnreadCountDao.saveOrUpdateOneUnreadCount(employeeId,
												folderId, true);
									}
									// Complete deletion removes both local rows; the trash case
									// keeps them and changes their folder to DELBOX.
									if (isCompletelyDelete) {
										mailItemDao.deleteByDataId(dataId);
										mailPreviewDao.deleteDataById(dataId);
									} else {
										mailItemDao.updateFolderId(dataId, MailFolder.DELBOX.getValue());
										mailPreviewDao.updateFolderId(dataId, MailFolder.DELBOX.getValue());
									}
								}
							} catch (Exception e) {
								logger.error(e.getStackTrace().toString());
							}
							return resultCode;
						}

						@Override
						protected void onPostExecute(Integer resultCode) {
							super.onPostExecute(resultCode);
							dismissDialog();
							if (resultCode == HttpURLConnection.HTTP_OK) {
								showToast(R.string.mail_list_message_success);
								setResult(RESULT_OK);
								finish();
							}
						}

						@Override
						protected void onCancelled() {
							super.onCancelled();
							if (deleteMailRequestResult != null) {
								deleteMailRequestResult.cancle();
								deleteMailRequestResult = null;
							}
							deleteMailTask = null;
						}
					};
					deleteMailTask.execute();
				} else {
					showToast(R.string.mail_preview_message_no_mail);
					finish();
				}
			}
		});
		confirmDialog.show();
	}

	/**
	 * 移动邮件
	 * 
	 * @param folderid
	 *            邮件文件夹ID
	 */
	private void moveToEmailFolder(Long folderid) {
		showDialog();
		mailPreviewDao.updateFolderId(dataId, folderid);
		mailItemDao.updateFolderId(dataId, folderid);
		if (!isRead) {
			mailUnreadCountDao.saveOrUpdateOneUnreadCount(employeeId, folderId, true);
			mailUnreadCountDao.saveOrUpdateOneUnreadCount(employeeId, folderid, false);
		}
		dismissDialog();
		setResult(RESULT_OK);
		finish();
	}

	// 跳转到移动文件夹的页面
	private void toMoveMailActivity() {
		Intent moveIntent = new Intent(this, MoveMailActivity.class);
		moveIntent.putExtra("folderId", folderId);
		if (dataId != null) {
			moveIntent.putExtra("moveDataIds", String.valueOf(dataId));
		}
		moveIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(moveIntent, 3006);
	}

	@Override
	protected int getLayoutResID() {
		return R.layout.mail_preview;
	}


	@SuppressLint("SetJavaScriptEnabled")
	private void setWebView() {
		webView.requestFocus();
		webView.requestFocusFromTouch();
		WebSettings settings = webView.getSettings();
		settings.setUseWideViewPort(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		settings.setLoadWithOverviewMode(true);
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.setZoomControlGoneX(settings, new Object[] { false });
		} else {
			webView.setZoomControlGone(webView);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// Registered only on API 17 and above, where methods reach page scripts only when
			// annotated with @JavascriptInterface, as resize is.
			webView.addJavascriptInterface(this, "MyApp");
		}

		webView.setWebViewClient(new XWebViewClient() {
			@Override
			public void doPageFinished() {
				dismissDialog();
				// 页面加载完成后按内容高度调整WebView
				String resizeScript = "MyApp.resize(document.body.getBoundingClientRect().height)";
				// evaluateJavascript is only available from KitKat; older versions run the same
				// script through a javascript: URL.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					webView.evaluateJavascript(resizeScript, null);
				} else {
					webView.loadUrl("javascript:" + resizeScript);
				}
				isLoadWebView = false;
			}
		});

	}

	@JavascriptInterface
	public void resize(float height) {
		int newHeight = (int) ((height) * getResources().getDisplayMetrics().density);
		webviewHight = newHeight;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.setLayoutParams(new LinearLayout.LayoutParams(getResources()
						.getDisplayMetrics().widthPixels, webviewHight));
			}
		});
	}

	private void resetWebViewHeight() {
		int windowHight = DisplayUtil.getWindowHight();
		int statusHeight = DisplayUtil.getStatusHeight(this);
		int totalHeight = 0;
		for (int i = 0; i < ll_preview.getChildCount(); i++) {
			View childAt = ll_preview.getChildAt(i);
			if (getTopbarTitle().getVisibility() == View.VISIBLE) {
				totalHeight += childAt.getHeight();
			}
			if (childAt != null && !(childAt instanceof WebView)
					&& childAt.getVisibility() == View.VISIBLE && childAt.getId() != R.id.head) {
				totalHeight += childAt.getHeight();
			}
		}
		View webView_line = findViewById(R.id.webView_line);
		int topLineSpace = webView_line.getTop();

		webviewHight = windowHight - statusHeight
				- DisplayUtil.dip2px(50) - topLineSpace;
		setWebviewParams(webviewHight);
	}

	/**
	 * Gives the WebView the given height, full parent width and 3 dp side margins.
	 */
	private void setWebviewParams(int hight) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, hight);
		params.leftMargin = DisplayUtil.dip2px(3);
		params.rightMargin = DisplayUtil.dip2px(3);
		webView.setLayoutParams(params);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (noSendReceiptRequestResult != null) {
			noSendReceiptRequestResult.cancle();
			noSendReceiptRequestResult = null;
		}
		if (sendReceiptRequestResult != null) {
			sendReceiptRequestResult.cancle();
			sendReceiptRequestResult = null;
		}

		if (deleteMailTask != null) {
			deleteMailTask.cancel(true);
		}
		if (updateFlagTask != null) {
			updateFlagTask.cancel(true);
		}
		if (updateFlagTask != null) {
			updateFlagTask.cancel(true);
		}
		if (markReadTagsTask != null) {
			markReadTagsTask.cancel(true);
		}
		if (localDataTask != null) {
			localDataTask.cancel(true);
		}
		if (remoteDataTask != null) {
			remoteDataTask.cancel(true);
		}
		if (contentDataTask != null) {
			contentDataTask.cancel(true);
		}
	}
	
	/**
	 * Carries both results of the local read from the background thread to onPostExecute; a null
	 * mailPreview means the mail is not cached.
	 */
	private class LocalTaskResult{
		MailPreview mailPreview;
		List<MailAttachment> mailAttachments;
		public LocalTaskResult(MailPreview mailPreview,List<MailAttachment> mailAttachments) {
			this.mailPreview = mailPreview;
			this.mailAttachments = mailAttachments;
		}
	}

}
