/*
 * Runs one instant-messaging conversation, either one-to-one or a team, identified by contactId
 * and sessionType. initData takes the session from the intent, registers the incoming-message,
 * message-status, team-change and EventBus listeners, creates the adapter through showData and
 * loads the first local page. Each pull-to-refresh pages older history from one source, chosen by
 * messageFrom: local storage first, then the NetEase server, then the business server, always
 * counting back from anchor(), the oldest row shown. Text is sent directly. Photos, files and
 * voice recordings become FileUploaded custom messages that are saved locally, uploaded on a
 * worker thread and updated through FileLoadEvent. The emoji panel and the attachment panel share
 * the flags isFaceShow and isAddBtnShow, and opening one closes the other.
 */
package com.elvania.crm.activity.im;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.kubility.demo.MP3Recorder;
import com.netease.cache.TeamDataCache;
import com.netease.event.FileLoadEvent;
import com.netease.helper.IMChatManager;
import com.netease.helper.IMManager;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.QueryDirectionEnum;
import com.netease.nimlib.sdk.team.TeamService;
import com.netease.nimlib.sdk.team.model.Team;
import com.netease.notification.FileUploaded;
import com.netease.notification.Messages;
import com.netease.runnable.IMFileUpload;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.activity.PhotoAlbumActivity;
import com.elvania.crm.activity.mail.FileExplorerActivity;
import com.elvania.crm.adapter.im.MessagesAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.holder.SearchDataSetHolder;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.listener.SearchDataSetAccessible;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.storage.dao.EmployeeDaoImpl;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.FileUtils;
import com.elvania.crm.util.ImageUtil;
import com.elvania.crm.util.PhoneUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.ViewHelper;
import com.elvania.crm.widget.XEmojiView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;

public class ChatMainActivity extends CommonActivity implements PullToRefreshBase.OnRefreshListener, View.OnClickListener, View.OnTouchListener,
		SearchDataSetAccessible<Employee> {
	
	private Logger logger = LoggerFactory.getLogger(ChatMainActivity.class);

	private EditText messageEt;
	private PullToRefreshListView chatList;
	private LinearLayout llTextArea;
	private TextView tvVoiceArea;
	private Button btnVoice;
	private Button btnKeyboard;
	private Button btnAddAttach;
	private Button btnSend;
	// 添加文件按钮区
	private LinearLayout llAddattch;
	private TextView imgBtnCamera;
	private TextView imgBtnImage;
	private TextView imgBtnFile;
	/**
	 * Tracks whether llAddattch is visible; every path that hides or shows the panel updates it,
	 * and onBackPressed reads it to decide between closing the panel and leaving the screen.
	 */
	private boolean isAddBtnShow;

	/**
	 * Created in findView; once a recording finishes, its listener sends the file as an audio
	 * message.
	 */
	private MP3Recorder recorder;

	private ImageView faceBtn;
	private XEmojiView xEmojiView;
	
	private String contactId;// 云信ID
	private String contactName;
	/**
	 * Together with contactId, selects the conversation for SDK queries, message building and
	 * setChattingAccount; set in initData.
	 */
	private SessionTypeEnum sessionType;
	/**
	 * Null until the first showData call; onNewIntent sets it back to null so the next chat gets a
	 * fresh adapter.
	 */
	private MessagesAdapter msgAdapter;

	private LinearLayout llUnreadGuidance;
	private TextView tvUnreadGuidance;

	private boolean isFaceShow = false;// 是否显示了表情按钮界面
	/**
	 * Makes sure showHistoryLine marks the unread divider on one message only.
	 */
	private boolean isAddHistoryLine = false;
	/**
	 * Set by showHistoryLine when the adapter holds at most 21 rows; toFirstUnreadMessage then
	 * scrolls to position -1 instead of computing an index.
	 */
	private boolean isHistoryDate = false;

	/**
	 * Request code whose result carries the selected employee and a fileInfo extra to forward.
	 */
	public final int REQUEST_CODE_CREATE_CHAT = 0;
	/**
	 * Source the next pull-to-refresh reads from. It moves LOCAL, then NETEASE, then ELVANIA each
	 * time a source returns an empty page, and NONE ends paging.
	 */
	private MessageFrom messageFrom = MessageFrom.LOCAL;
	/**
	 * Taken from the photo picker's result and copied onto each image message; null until a picked
	 * photo comes back.
	 */
	private Common.ImageCompressibility compressibility;
	/**
	 * Path of the camera output file or of the chosen file; null after a failed image-file
	 * creation, which makes handleTakePhoto send nothing.
	 */
	private String offlineFilePath;

	/**
	 * Pending business-server history request, kept so it can be cancelled when the chat changes
	 * or the screen is destroyed.
	 */
	private RequestResult<List<Messages>> historyMessagesRequestResult;

	/**
	 * Extras for forwarding a file; onNewIntent merges them into the new intent so initData can
	 * pass them to transbondMessage.
	 */
	private Bundle tranpondBubdle = new Bundle();

	/**
	 * Business-server group id used by loadMessageFromElvania; null until getGroupIdAndLoadMessage
	 * resolves it.
	 */
	private Long groupId;
	/**
	 * While true, the business-server request omits endToTime so the newest page comes back; the
	 * first non-empty result clears it.
	 */
	private boolean firstLoadMessageFromElvania = true;

	/**
	 * Row count after the last showData call; it is written and logged only.
	 */
	int currentMsgCount = 0;

	/**
	 * Page size for local and NetEase history, also the threshold for the unread-message scrolling
	 * rules.
	 */
	private final int MESSAGE_COUNT_DEFAULT = 20;

	/**
	 * A batch is shown only when its first message belongs to this session. The list keeps
	 * following new messages only if the user was within the last two rows: with 30 rows and last
	 * visible position 28, 28 >= 28 holds, so it scrolls to the bottom.
	 */
	Observer<List<IMMessage>> incomingMessageObserver = new Observer<List<IMMessage>>() {
		@Override
		public void onEvent(List<IMMessage> items) {

			logger.debug("收到消息："+new Gson().toJson(items));
			if (msgAdapter != null && items != null && !items.isEmpty() && items.get(0).getSessionId().equals(contactId)) {
				int lastIndex = chatList.getRefreshableView().getLastVisiblePosition();
				boolean bottomStatus = lastIndex >= chatList.getRefreshableView().getCount() - 2;
				msgAdapter.addAndShowItems(items, false);
				if (bottomStatus) {
					IMChatManager.getInstance().setSelection(chatList, chatList.getBottom());
				}
			}
		}
	};

	/**
	 * Updates the title when this team is renamed. If the team is removed, its local history is
	 * cleared and the screen closes.
	 */
	TeamDataCache.TeamDataChangedObserver teamDataChangedObserver = new TeamDataCache.TeamDataChangedObserver() {

		@Override
		public void onUpdateTeams(List<Team> teams) {
			
			logger.debug("群资料更改："+new Gson().toJson(teams));
			for (Team team : teams) {
				if (team.getId().equals(contactId)) {
					contactName = team.getName();
					setAccountName(contactName);
					break;
				}
			}
		}

		@Override
		public void onRemoveTeam(Team team) {
			
			logger.debug("群解散："+new Gson().toJson(team));
			if (team.getId().equals(contactId)) {
				NIMClient.getService(MsgService.class).clearChattingHistory(contactId, sessionType);
				ChatMainActivity.this.finish();
			}
		}
	};
	
	/**
	 * Passes every status change, such as sending, sent or failed, to IMChatManager so the
	 * matching row is redrawn.
	 */
	Observer<IMMessage> msgStatus = new Observer<IMMessage>(){

		@Override
		public void onEvent(IMMessage message) {
			IMChatManager.getInstance().updateStatus(chatList, msgAdapter, message);
		}
		
	};
	
	/**
	 * Last compression setting returned by the photo picker; null before any photo is picked.
	 */
	public Common.ImageCompressibility getCompressibility() {
		return compressibility;
	}

	/**
	 * History sources in the order onRefresh tries them; NONE means all are exhausted.
	 */
	private enum MessageFrom {
		LOCAL, NETEASE, ELVANIA, NONE
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All session setup lives in initData, which onNewIntent reuses for a different chat.
		initData(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Forwarding extras saved by onActivityResult travel with the new intent so initData can
		// replay them into the new chat.
		if (tranpondBubdle != null && !tranpondBubdle.isEmpty()) {
			intent.putExtras(tranpondBubdle);
		}
		// A pending history request belongs to the previous chat, so it is cancelled.
		if (historyMessagesRequestResult != null) {
			historyMessagesRequestResult.cancle();
			historyMessagesRequestResult = null;
		}
		// Reset so that paging starts over: a null adapter makes showData build a new one,
		// anchor() falls back to a time-0 message, and the search order restarts at LOCAL.
		msgAdapter = null;
		groupId = null;
		messageFrom = MessageFrom.LOCAL;
		firstLoadMessageFromElvania = true;
		initData(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Tells the SDK which session is on screen; onPause clears it with
		// MSG_CHATTING_ACCOUNT_NONE while the screen is not in front.
		NIMClient.getService(MsgService.class).setChattingAccount(contactId, sessionType);
	}

	@Override
	protected void onPause() {
		super.onPause();
		NIMClient.getService(MsgService.class).setChattingAccount(MsgService.MSG_CHATTING_ACCOUNT_NONE, SessionTypeEnum.None);
	}

	@Override
	protected void onStop() {

		// Stops any voice message that is playing once the screen is no longer visible.
		Player.getInstance().stop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {

		// Cancels a pending history request, so its callback will not touch views after the screen
		// is destroyed.
		if (historyMessagesRequestResult != null) {
			historyMessagesRequestResult.cancle();
			historyMessagesRequestResult = null;
		}
		logger.debug("注销消息总线...");
		
		// 取消订阅事件
		EventBus.getDefault().unregister(this);
		// Registered with true in initData and removed here with false, so the SDK stops calling
		// into a destroyed activity.
		NIMClient.getService(MsgServiceObserve.class).observeMsgStatus(msgStatus, false);
		NIMClient.getService(MsgServiceObserve.class).observeReceiveMessage(incomingMessageObserver, false);
		TeamDataCache.getInstance().unregisterTeamDataChangedObserver(teamDataChangedObserver);

		// Removes the images this chat displayed from ImageLoader's memory cache, then empties the
		// adapter's list of them.
		if (msgAdapter != null) {
			List<String> displayedImages = msgAdapter.getDisplayedImages();
			if (displayedImages != null) {
				for (String uri : displayedImages) {
					MemoryCacheUtils.removeFromCache(uri, ImageLoader.getInstance().getMemoryCache());
				}
				displayedImages.clear();
				System.gc();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void findView() {
		super.findView();
		messageEt = (EditText) findViewById(R.id.msg_et);
		chatList = (PullToRefreshListView) findViewById(R.id.msg_listView);

		llTextArea = (LinearLayout) findViewById(R.id.ll_text_area);
		tvVoiceArea = (TextView) findViewById(R.id.tv_voice_area);
		tvVoiceArea.setText("按住说话");
		btnVoice = (Button) findViewById(R.id.btn_voice);
		btnKeyboard = (Button) findViewById(R.id.btn_keyboard);
		btnAddAttach = (Button) findViewById(R.id.btn_addsss);
		btnSend = (Button) findViewById(R.id.btn_im_send);
		llAddattch = (LinearLayout) findViewById(R.id.attch_layout);
		imgBtnCamera = (TextView) findViewById(R.id.ib_camera);
		imgBtnImage = (TextView) findViewById(R.id.ib_image);
		imgBtnFile = (TextView) findViewById(R.id.ib_file);
		// The recorder is created here, so setListener can attach its completion listener after
		// findView.
		recorder = new MP3Recorder(this, 44100);
		faceBtn = (ImageView) findViewById(R.id.face_btn);
		xEmojiView = (XEmojiView) findViewById(R.id.emotion_layout);
		// Binds the emoji panel to the message field so picked emoji go into it.
		xEmojiView.initEmotionUI(messageEt);

		llUnreadGuidance = (LinearLayout) findViewById(R.id.ll_unread_guidance);
		tvUnreadGuidance = (TextView) findViewById(R.id.tv_unread_guidance);
	}

	@Override
	protected void setListener() {
		super.setListener();
		faceBtn.setOnClickListener(this);
		btnVoice.setOnClickListener(this);
		btnKeyboard.setOnClickListener(this);
		btnAddAttach.setOnClickListener(this);
		imgBtnCamera.setOnClickListener(this);
		imgBtnImage.setOnClickListener(this);
		imgBtnFile.setOnClickListener(this);
		llUnreadGuidance.setOnClickListener(this);
		btnSend.setOnClickListener(this);

		chatList.getRefreshableView().setLongClickable(true);
		chatList.getRefreshableView().setOnTouchListener(this);
		chatList.setOnRefreshListener(this);
		messageEt.setOnTouchListener(this);
		btnAddAttach.setOnTouchListener(this);
		// Switches between the attach and send buttons. Empty text shows attach. Text where the
		// change starts at 0, such as the first typed character or a paste into an empty field,
		// shows send; later characters (start 1, 2, ...) leave the buttons alone. Each change is
		// saved as a draft under contactId, which initData restores.
		messageEt.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!StringUtils.hasLength(s)) {
					Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);
					btnAddAttach.startAnimation(animation);
					btnSend.setVisibility(View.GONE);
					btnAddAttach.setVisibility(View.VISIBLE);
				} else if (start == 0) {
					Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);
					animation.setDuration(500);
					btnSend.startAnimation(animation);
					btnAddAttach.setVisibility(View.GONE);
					btnSend.setVisibility(View.VISIBLE);
				}
				MainApplication.getInstance().getPreferces().put(contactId, s.toString());
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});

		// Press-and-hold voice recording. Pressing stops playback and starts a new MP3 named after
		// the current milliseconds in the app's voice folder on external storage. Dragging more
		// than 150 pixels above the view changes the hints to cancel, and releasing passes the
		// final y to recorder.stop.
		tvVoiceArea.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:// 手指按下
					tvVoiceArea.setBackgroundResource(R.drawable.bg_gray_boder_dark);
					Player.getInstance().stop();
					String fileName = Environment.getExternalStorageDirectory().getAbsolutePath().concat("/").concat(getString(R.string.app_name_en)) + "/voice/"
							+ System.currentTimeMillis() + ".mp3";
					if (recorder != null && fileName != null) {
						recorder.start(fileName);
					}
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:// 手指抬起
					// A gesture the system cancels ends the recording as a cancel, so nothing is sent.
					final float upY = event.getAction() == MotionEvent.ACTION_CANCEL ? Float.NEGATIVE_INFINITY : event.getY();
					tvVoiceArea.setText("按住说话");
					tvVoiceArea.setBackgroundResource(R.drawable.bg_white_boder);
					// stop runs on a worker thread rather than the UI thread; the finished file
					// comes back through onComplete.
					new Thread(new Runnable() {

						@Override
						public void run() {
							recorder.stop(upY);
						}
					}).start();

					break;
				case MotionEvent.ACTION_MOVE:// 手指滑动
					if (event.getY() < -150) {

						String upShow = tvVoiceArea.getText().toString().trim();
						if (!"松开手指取消发送".equals(upShow)) {
							tvVoiceArea.setText("松开手指取消发送");
						}
						recorder.updateRecorderDialog("松开手指取消发送");
					} else {

						String downShow = tvVoiceArea.getText().toString().trim();
						if (!"松开结束".equals(downShow)) {
							tvVoiceArea.setText("松开结束");
						}
						recorder.updateRecorderDialog("手指上滑，取消发送");
					}
					break;
				default:
					break;
				}
				// Consuming every event keeps the MOVE and UP events of the gesture coming to this
				// view.
				return true;
			}
		});
		recorder.setRecorderListener(new MP3Recorder.OnRecorderListener() {

			@Override
			public void onComplete(String fileName, int recordTime) {
				// Sends the finished recording as an audio message with its recorded duration,
				// then scrolls to the bottom.
				handleFile(fileName, MsgTypeEnum.audio, recordTime);
				IMChatManager.getInstance().setSelection(chatList, chatList.getBottom());
			}
		});

	}

	@Override
	protected void onTvLeftClick() {
		finish();
	}

	@Override
	public void onBackPressed() {
		dismissIMM();
		// The first Back only closes the attachment panel; a second Back finishes the screen.
		if (isAddBtnShow) {
			llAddattch.setVisibility(View.GONE);
			isAddBtnShow = false;
			btnAddAttach.setSelected(false);
		} else {
			onTvLeftClick();
		}
	}

	@Override
	protected void onTvRightNextClick() {
		// Opens the member list only once initData has set up a session.
		if (contactId != null && sessionType != null) {
			Intent intent = new Intent(this, GroupMembersActivity.class);
			intent.putExtra("contactId", contactId);
			intent.putExtra("contactName", contactName);
			intent.putExtra("sessionType", sessionType);
			startActivity(intent);
		}
	}

	@Override
	public void onClick(View v) {
		// Extra scroll delay before the final scroll to the bottom; the keyboard case sets 500 ms
		// so the list scrolls after the keyboard has moved it.
		long delay = 0;
		switch (v.getId()) {
		case R.id.ib_camera:
			if (FileUtils.isIntentAvaliable(this, MediaStore.ACTION_IMAGE_CAPTURE)) {
				logger.debug("camera is avaliable.");
				// The camera result comes back to onActivityResult under 1002 and is sent by
				// handleTakePhoto.
				dispatchTakePictureIntent(1002);
			}
			break;
		case R.id.ib_image:
			Intent photoIntent = new Intent(this, PhotoAlbumActivity.class);
			startActivityForResult(photoIntent, 1001);
			break;
		case R.id.ib_file:
			if (FileUtils.isIntentAvaliable(this, MediaStore.ACTION_IMAGE_CAPTURE)) {
				// The file explorer needs mounted external storage; otherwise a toast explains why
				// nothing opens.
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					logger.debug("gallery is avaliable.");
					Intent intent = new Intent(this, FileExplorerActivity.class);
					intent.putExtra("operation", "upload");
					startActivityForResult(intent, 1007);
				} else {
					showToast(R.string.setting_sdcard_unusable);
				}
			}
			break;
		case R.id.ll_unread_guidance:
			toFirstUnreadMessage();
			// Returns early, because the final scroll to the bottom would undo the jump to the
			// first unread message.
			return;
		case R.id.btn_voice:
			if (isFaceShow) {
				xEmojiView.setVisibility(View.GONE);
				isFaceShow = false;
			}

			if (isAddBtnShow) {
				llAddattch.setVisibility(View.GONE);
				isAddBtnShow = false;
			}
			btnVoice.setVisibility(View.GONE);
			btnKeyboard.setVisibility(View.VISIBLE);
			llTextArea.setVisibility(View.GONE);
			tvVoiceArea.setVisibility(View.VISIBLE);
			ViewHelper.hideKeyboard(messageEt);

			break;
		case R.id.btn_keyboard:
			if (isFaceShow) {
				xEmojiView.setVisibility(View.GONE);
				isFaceShow = false;
			}

			if (isAddBtnShow) {
				llAddattch.setVisibility(View.GONE);
				isAddBtnShow = false;
			}
			btnKeyboard.setVisibility(View.GONE);
			btnVoice.setVisibility(View.VISIBLE);
			tvVoiceArea.setVisibility(View.GONE);
			llTextArea.setVisibility(View.VISIBLE);
			messageEt.requestFocus();
			ViewHelper.showKeyboard(messageEt);
			delay = 500L;
			break;
		case R.id.face_btn:
			if (!isFaceShow) {
				dismissIMM();
				xEmojiView.setVisibility(View.VISIBLE);
				isFaceShow = true;
				if (isAddBtnShow) {
					llAddattch.setVisibility(View.GONE);
					isAddBtnShow = false;
				}
			} else {
				xEmojiView.setVisibility(View.GONE);
				isFaceShow = false;
			}
			break;
		// Opening attachments also returns to text mode and closes the keyboard and the emoji
		// panel; pressing again closes the panel.
		case R.id.btn_addsss:
			btnKeyboard.setVisibility(View.GONE);
			btnVoice.setVisibility(View.VISIBLE);
			tvVoiceArea.setVisibility(View.GONE);
			llTextArea.setVisibility(View.VISIBLE);
			if (!isAddBtnShow) {
				dismissIMM();
				llAddattch.setVisibility(View.VISIBLE);
				isAddBtnShow = true;
				btnAddAttach.setSelected(true);
				if (isFaceShow) {
					xEmojiView.setVisibility(View.GONE);
					isFaceShow = false;
				}
			} else {
				llAddattch.setVisibility(View.GONE);
				isAddBtnShow = false;
			}
			btnAddAttach.setSelected(isAddBtnShow);
			break;
		case R.id.btn_im_send:
			String content = messageEt.getText().toString().trim();
			// Input that is blank after trimming is rejected with a toast, but the method still
			// scrolls to the bottom.
			if (content.equals("")) {
				showToast("请先输入内容");
				break;
			}
			IMMessage message = MessageBuilder.createTextMessage(contactId, sessionType, content);
			// The row appears at once, before the SDK send. Status updates then come through
			// msgStatus, and the saved draft is cleared.
			msgAdapter.addAndShowItem(message);
			NIMClient.getService(MsgService.class).sendMessage(message, false);
			messageEt.setText("");
			MainApplication.getInstance().getPreferces().put(contactId, null);
			break;
		}
		IMChatManager.getInstance().setSelection(chatList, chatList.getBottom(), delay);
	}

	/**
	 * Closes panels when the list or the input is touched. Returning false lets the views go on
	 * with their own handling, such as focus, scrolling and clicks.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case android.R.id.list:
			if (isFaceShow) {
				xEmojiView.setVisibility(View.GONE);
				isFaceShow = false;
			}
			if (isAddBtnShow) {
				llAddattch.setVisibility(View.GONE);
				isAddBtnShow = false;
				btnAddAttach.setSelected(false);
			}
			dismissIMM();
			break;
		case R.id.msg_et:
			if (isAddBtnShow) {
				llAddattch.setVisibility(View.GONE);
				isAddBtnShow = false;
				btnAddAttach.setSelected(false);
			}
			if (isFaceShow) {
				xEmojiView.setVisibility(View.GONE);
				isFaceShow = false;
			}
			IMChatManager.getInstance().setSelection(chatList, chatList.getBottom(), 500);
			break;
		case R.id.btn_addsss:
			IMChatManager.getInstance().setSelection(chatList, chatList.getBottom());
			break;
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are ignored. Request codes: 1002 camera, 1001 photo picker, 1007 file
		// explorer, and REQUEST_CODE_CREATE_CHAT for forwarding.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1002:
				handleTakePhoto();
				break;
			case 1001:
				handlePickPhoto(data);
				break;
			case 1007:
				handleChooseFile(data);
				break;
			case REQUEST_CODE_CREATE_CHAT:
				List<Employee> employees = searchDataSetHolder.getSelectedDataSet(); 
				FileUploaded fileInfo = (FileUploaded)data.getSerializableExtra("fileInfo");
				// A file is forwarded only when exactly one employee was selected and fileInfo
				// came back. The bundle is emptied first so that only this file goes to the new
				// one-to-one chat.
				if (employees != null && employees.size() == 1 && fileInfo != null) {
					Employee employee = employees.get(0);
					/* 添加尾缀信息 */
					if (tranpondBubdle == null) {
						tranpondBubdle = new Bundle();
					} else {
						tranpondBubdle.clear();
					}
					tranpondBubdle.putSerializable("fileInfo", fileInfo);
					IMManager.transpond(this, employee.getImAccountId(), employee.getDisplayName(), SessionTypeEnum.P2P, tranpondBubdle);
				}
				break;
			}
		}
	}

	@Override
	protected int getLayoutResID() {
		return R.layout.im_chat_main;
	}

	/* 初始化页面上不直接显示的信息 */
	private void initData(Intent intent) {

		// Order matters: the session ids come first because the observers, title, draft and
		// adapter all use them. showData(null) creates the adapter before the asynchronous local
		// query and transbondMessage need it.
		setTvLeft(0, R.mipmap.common_back);
		setTvRightNextDraw(R.mipmap.icon_im_members);

		if (IMChatManager.getInstance().isFromNotification(intent)) {
			ArrayList<IMMessage> messages = IMChatManager.getInstance().getMessagesFromNotification(intent);
			// A notification intent carries a list of messages; the session comes from the last
			// one and the name is looked up.
			IMMessage msg = messages.get(messages.size() - 1);
			contactId = msg.getSessionId();
			sessionType = msg.getSessionType();
			contactName = IMManager.getContactName(contactId, sessionType);
		} else {
			contactId = intent.getStringExtra("contactId");
			contactName = intent.getStringExtra("contactName");
			sessionType = (SessionTypeEnum) intent.getSerializableExtra("sessionType");
		}

		// Checked because onNewIntent runs initData again for the same activity and EventBus must
		// not register it twice.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}

		NIMClient.getService(MsgServiceObserve.class).observeReceiveMessage(incomingMessageObserver, true);
		NIMClient.getService(MsgServiceObserve.class).observeMsgStatus(msgStatus, true);
		TeamDataCache.getInstance().registerTeamDataChangedObserver(teamDataChangedObserver);

		setAccountName(contactName);

		String text = MainApplication.getInstance().getPreferces().get(contactId);
		messageEt.setText(text);


		/* 初始化页面数据 */
		showData(null);
		loadMessageFromLocal(MESSAGE_COUNT_DEFAULT);
		IMChatManager.getInstance().transbondMessage(chatList, intent, contactId, sessionType, msgAdapter);
		setUnreadGuidance();
	}

	/**
	 * 如果未读消息不少于15条显示滚动条引导
	 */
	private void setUnreadGuidance() {
		int unreadcount = getIntent().getIntExtra("unreadcount", 0);
		if (unreadcount >= 15) {
			llUnreadGuidance.setVisibility(View.VISIBLE);
			if (unreadcount > 99) {
				tvUnreadGuidance.setText("99+条新消息");
			} else {
				tvUnreadGuidance.setText(String.valueOf(unreadcount).concat("条新消息"));
			}
		} else {
			llUnreadGuidance.setVisibility(View.GONE);
		}
		chatList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				int currentLastVisibleItem = firstVisibleItem + visibleItemCount;
				int counts = totalItemCount - unreadcount;
				if (totalItemCount >= unreadcount && counts > firstVisibleItem && counts <= currentLastVisibleItem) {
					llUnreadGuidance.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * 在首条未读消息上标记历史记录分隔行
	 */
	private void showHistoryLine() {
		int unreadcount = getIntent().getIntExtra("unreadcount", 0);
		int count = msgAdapter.getCount();
		if (unreadcount >= 15 && count >= unreadcount && !isAddHistoryLine) {
			logger.debug("currentMsgCount =15=count=>" + count);
			if (count < MESSAGE_COUNT_DEFAULT + 1) {
				isHistoryDate = true;
			}
			IMMessage msg = msgAdapter.getItem(count - unreadcount);
			Map<String, Object> localExtension = msg.getLocalExtension();
			if (localExtension == null) {
				localExtension = new HashMap<String, Object>();
			}
			localExtension.put(MessagesAdapter.HISTORY_LINE_POSITION, true);
			msg.setLocalExtension(localExtension);
			isAddHistoryLine = true;
		}
	}

	/**
	 * 点击未读消息引导时滚动到首条未读消息位置
	 */
	private void toFirstUnreadMessage() {
		int unreadcount = getIntent().getIntExtra("unreadcount", 0);
		if (unreadcount > MESSAGE_COUNT_DEFAULT) {
			msgAdapter.clearItems();
			loadMessageFromLocal(unreadcount);
		} else {
			int msgCount = msgAdapter.getCount();
			if (isHistoryDate) {
				chatList.getRefreshableView().smoothScrollToPosition(-1);
			} else if (msgCount > MESSAGE_COUNT_DEFAULT) {
				chatList.getRefreshableView().smoothScrollToPosition(MESSAGE_COUNT_DEFAULT - unreadcount);
			} else {
				chatList.getRefreshableView().smoothScrollToPosition(msgAdapter.getCount() - unreadcount);
			}
		}
		llUnreadGuidance.setVisibility(View.GONE);
	}

	/** 键盘消失 */
	public void dismissIMM() {
		ViewHelper.retractKeyboard(this);
	}

	/** 设置对应的标题名称 */
	private void setAccountName(String accountName) {
		getTopbarTitle().setText(accountName);
	}

	/** 从业务服务器获取消息 */
	private void loadMessageFromElvania() {

		// Only one business-server request runs at a time; an older one is cancelled so its
		// callback cannot apply stale data.
		if (historyMessagesRequestResult != null) {
			historyMessagesRequestResult.cancle();
			historyMessagesRequestResult = null;
		}

		// Time of the oldest shown row, or 0 when the adapter is empty, because anchor() then
		// returns a message created with time 0.
		long time = anchor().getTime();
		Map<String, String> paramsMap = new HashMap<String, String>();

		paramsMap.put("dbId", String.valueOf(DataUtils.getDbId()));
		paramsMap.put("groupId", String.valueOf(groupId));
		paramsMap.put("limit", "20");
		// The first page asks for the newest messages; later pulls ask for messages up to the
		// oldest shown time, paging backward.
		if (time != 0 && !firstLoadMessageFromElvania) {
			paramsMap.put("endToTime", String.valueOf(time));
		}

		Type type = new TypeToken<Result<List<Messages>>>() {
		}.getType();
		historyMessagesRequestResult = HttpRequestProxy.getInstance().request(type, R.string.act_im_group_get_history_message, paramsMap,
				new SubRequestCallback<List<Messages>>() {

					@Override
					public void success(List<Messages> result) {

						// An empty page marks the end of history, so the next pull only shows the
						// no-more-messages toast.
						if (result == null || result.isEmpty()) {
							messageFrom = MessageFrom.NONE;
						} else {
							firstLoadMessageFromElvania = false;
						}

						showData(IMChatManager.getInstance().messagesTransform(result, sessionType));
						chatList.onRefreshComplete();
					}

					@Override
					public void responseError(int resultCode, String errorMessage) {
						// On both kinds of error the refresh indicator stops and messageFrom stays
						// ELVANIA, so the next pull tries again.
						showData(null);
						chatList.onRefreshComplete();
					}

					@Override
					public void serverFailure(RetrofitError e) {
						showData(null);
						chatList.onRefreshComplete();
					}
				}, true);
	}

	/**
	 * Used for the first empty load and for every history page. The first call creates and
	 * attaches the adapter. Later calls pass true to addAndShowItems, while incoming messages pass
	 * false. The call also stops the refresh indicator, re-enables pulling from the top and places
	 * the selection at the number of rows just added.
	 */
	private void showData(List<IMMessage> msgs) {

		if (msgs == null) {
			msgs = new ArrayList<IMMessage>();
		}
		if (msgAdapter == null) {
			msgAdapter = new MessagesAdapter(msgs, this, contactId, sessionType);
			chatList.setAdapter(msgAdapter);
		} else {
			msgAdapter.addAndShowItems(msgs, true);
		}

		chatList.onRefreshComplete();
		chatList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		IMChatManager.getInstance().setSelection(chatList, msgs.size());

		currentMsgCount = msgAdapter.getCount();
		logger.debug("currentMsgCount ==1=>" + currentMsgCount);
		showHistoryLine();

		// Only the large page requested by toFirstUnreadMessage exceeds 20 rows; it scrolls to the
		// first unread row, total minus unreadcount.
		if (msgs.size() > MESSAGE_COUNT_DEFAULT) {
			int unreadcount = getIntent().getIntExtra("unreadcount", 0);
			chatList.getRefreshableView().smoothScrollToPosition(msgAdapter.getCount() - unreadcount);
		}
	}

	/** 准备调用相机 */
	private void dispatchTakePictureIntent(int actionCode) {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		switch (actionCode) {
		case 1002:
			File f = null;
			try {
				f = ImageUtil.createImageFile();
				offlineFilePath = f.getAbsolutePath();
				if (Utils.isVersion(24)) {
					Uri uri = Utils.getFileUri(f);
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				} else {
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
				}
			} catch (IOException e) {
				logger.error("IO error!" + Utils.getStackTrace(e));
				offlineFilePath = null;
			}
			break;
		default:
			break;
		}
		startActivityForResult(takePictureIntent, actionCode);
	}

	/** 根据文件类型进行分类封装并发送 */
	private void handleFile(String fileName, MsgTypeEnum msgType, int... time) {

		llAddattch.setVisibility(View.GONE);
		isAddBtnShow = false;
		btnAddAttach.setSelected(false);

		String content = null;
		FileUploaded fu = new FileUploaded();
		fu.setPath(fileName);
		fu.setFileType(msgType.name());
		switch (msgType) {
		case image:
			content = "图片";
			fu.setCompressibility(compressibility);
			break;
		case file:
			content = "文件";
			File file = new File(fileName);
			fu.setDisplayName(file.getName());
			fu.setSize(file.length());
			break;
		case audio:
			content = "语音";
			if (time != null && time.length > 0) {
				fu.setRecordTime(time[0]);
			}
			break;
		}

		final IMMessage message = MessageBuilder.createCustomMessage(contactId, sessionType, content, fu, IMManager.getCustomMessageConfig(false));
		message.setPushContent(content);
		message.setStatus(MsgStatusEnum.sending);
		
		logger.debug("发出消息："+new Gson().toJson(message));

		// 保存至本地数据
		NIMClient.getService(MsgService.class).saveMessageToLocal(message, false).setCallback(new RequestCallback<Void>() {
			@Override
			public void onSuccess(Void param) {
				// The row is added only after the local save succeeds, and the upload starts from
				// that saved message.
				msgAdapter.addAndShowItem(message);
				uploadFile(message);
			}

			@Override
			public void onFailed(int code) {
				logger.error("消息保存本地失败：" + code);
			}

			@Override
			public void onException(Throwable exception) {
				logger.error("消息保存本地失败：" + Utils.getStackTrace(exception));
			}
		});
	}

	/** 上传文件 */
	public void uploadFile(IMMessage msg) {
		new Thread(new IMFileUpload(msg, null)).start();
	}

	/** 文件上传和下载事件监听 */
	public void onEventMainThread(FileLoadEvent event) {
		IMMessage msg = event.getMsg();
		FileUploaded fu = (FileUploaded) msg.getAttachment();
		switch (fu.getStatus()) {
		case UPLOADING:
			IMChatManager.getInstance().updateStatus(chatList, msgAdapter, msg);
			break;
		case UPLOAD_FAILED:
			IMChatManager.getInstance().updateStatus(chatList, msgAdapter, msg);
			break;
		case UPLOAD_SUCCESS:
			IMChatManager.getInstance().updateStatus(chatList, msgAdapter, msg);
			break;
		case DOWNLOADING:
			IMChatManager.getInstance().updateStatus(chatList, msgAdapter, msg);
			break;
		case DOWNLOAD_FAILED:
			IMChatManager.getInstance().updateStatus(chatList, msgAdapter, msg);
			break;
		case DOWNLOAD_SUCCESS:
			IMChatManager.getInstance().updateStatus(chatList, msgAdapter, msg);
			break;
		}
	}

	/** 处理拍照后的图片文件 */
	private void handleTakePhoto() {
		if (offlineFilePath != null) {
			// Registers the photo with the gallery before sending it as an image.
			ImageUtil.galleryAddPic(offlineFilePath);
			handleFile(offlineFilePath, MsgTypeEnum.image);
			IMChatManager.getInstance().setSelection(chatList, chatList.getBottom());
		}
	}

	/** 处理选择的图片文件 */
	private void handlePickPhoto(Intent intent) {
		// The compression choice is stored before sending because handleFile copies it onto each
		// image message.
		compressibility = (Common.ImageCompressibility) intent.getSerializableExtra("compressibility");
		ArrayList<String> tempUris = (ArrayList<String>) intent.getSerializableExtra("uris");
		if (tempUris != null) {
			for (String uri : tempUris) {
				handleFile(uri.replace("file://", ""), MsgTypeEnum.image);
			}
			IMChatManager.getInstance().setSelection(chatList, chatList.getBottom());
		}
	}

	/** 处理选择的文件 */
	private void handleChooseFile(Intent data) {
		// The explorer returns a path. A file that FileUtils.isValidFile rejects is skipped
		// without a message, and a file recognised as an image is sent as an image.
		offlineFilePath = data.getExtras().getString("filePath");
		if (offlineFilePath != null) {
			File file = FileUtils.isValidFile(offlineFilePath, true);
			if (file != null) {
				MsgTypeEnum msgType = MsgTypeEnum.file;
				if (FileUtils.isImageFile(offlineFilePath)) {
					msgType = MsgTypeEnum.image;
				}
				handleFile(offlineFilePath, msgType);
				IMChatManager.getInstance().setSelection(chatList, chatList.getBottom());
			}
		} else {
			showToast(R.string.im_file_notfound);
		}
	}

	/**
	 * Loads one page from the current source. The loaders also call this with null to move on to
	 * the next source in the same pull, and with no network the pull just ends with a toast.
	 */
	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		if (!PhoneUtils.isNetAvailable()) {
			chatList.onRefreshComplete();
			showToast("没有网络");
		} else {
			switch (messageFrom) {
			case LOCAL:
				loadMessageFromLocal(MESSAGE_COUNT_DEFAULT);
				break;
			case NETEASE:
				loadMessageFromNetease();
				break;
			case ELVANIA:
				if (groupId == null) {
					getGroupIdAndLoadMessage();
				} else {
					loadMessageFromElvania();
				}
				break;
			case NONE:
				chatList.onRefreshComplete();
				showToast(R.string.im_no_more_message);
				break;
			}
		}
	}

	/** 获取groupId并下拉加载更多页面 */
	private void getGroupIdAndLoadMessage() {
		switch (sessionType) {
		case P2P:
			Long employeeId = null;
			Employee employee = EmployeeDaoImpl.getInstance().getEmployee(contactId);
			if (employee != null) {
				employeeId = employee.getId();
			}

			if (employeeId != null) {
				IMManager.getGroupId(employeeId, DataUtils.getUserId(), new SubRequestCallback<Long>() {

					@Override
					public void success(Long result) {

						groupId = result;
						if (result == null) {
							chatList.onRefreshComplete();
							messageFrom = MessageFrom.NONE;
						} else {
							loadMessageFromElvania();
						}
					}

					@Override
					public void responseError(int resultCode, String errorMessage) {
						chatList.onRefreshComplete();
						logger.error("resultCode:" + resultCode);
						logger.error("errorMessage:" + errorMessage);
					}

					@Override
					public void serverFailure(RetrofitError e) {
						chatList.onRefreshComplete();
						logger.error(Utils.getStackTrace(e));
					}
				});
			} else {
				chatList.onRefreshComplete();
			}
			break;
		case Team:
			NIMClient.getService(TeamService.class).queryTeam(contactId).setCallback(new RequestCallback<Team>() {

				@Override
				public void onSuccess(Team team) {

					String id = null;

					if (team != null) {
						id = team.getExtension();
					}

					if (StringUtils.hasLength(id)) {
						groupId = Long.valueOf(id);
						loadMessageFromElvania();
					} else {
						chatList.onRefreshComplete();
						messageFrom = MessageFrom.NONE;
					}
				}

				@Override
				public void onFailed(int resultCode) {
					chatList.onRefreshComplete();
					logger.error("resultCode:" + resultCode);
				}

				@Override
				public void onException(Throwable exception) {
					chatList.onRefreshComplete();
					logger.error(Utils.getStackTrace(exception));

				}
			});
			break;
		}
	}

	/** 从本地数据库中获取消息 */
	private void loadMessageFromLocal(int quantity) {

		// Pages older local messages before the anchor. An empty page switches the source to the
		// NetEase server and calls onRefresh itself, so one pull can fall through LOCAL, NETEASE
		// and ELVANIA in turn.
		NIMClient.getService(MsgService.class).queryMessageListEx(anchor(), QueryDirectionEnum.QUERY_OLD, quantity, true).setCallback(new RequestCallback<List<IMMessage>>() {
			@Override
			public void onSuccess(List<IMMessage> messages) {
				// An empty local page moves the source to NETEASE and calls onRefresh at once, so
				// the same pull continues on the server. Otherwise the page is filtered by
				// filterMessage before being shown.
				if (messages.isEmpty()) {
					messageFrom = MessageFrom.NETEASE;
					onRefresh(null);
				} else {
					IMChatManager.getInstance().filterMessage(messages);
					showData(messages);
				}
			}

			@Override
			public void onFailed(int code) {
				logger.error("获取本地数据失败");
			}

			@Override
			public void onException(Throwable exception) {
				logger.error("获取本地数据异常", exception);
			}
		});
	}

	/** 从网易云信服务端获取消息 */
	private void loadMessageFromNetease() {

		// Second source: server history older than the anchor, 20 at a time. An empty page moves
		// on to the business server. Failures log the error and end the refresh indicator.
		NIMClient.getService(MsgService.class).pullMessageHistory(anchor(), MESSAGE_COUNT_DEFAULT, true).setCallback(new RequestCallback<List<IMMessage>>() {
			@Override
			public void onSuccess(List<IMMessage> messages) {
				if (messages.isEmpty()) {
					messageFrom = MessageFrom.ELVANIA;
					onRefresh(null);
				} else {
					// Server history is sorted with IMMessageComparator before display so rows
					// stay in the order the adapter expects.
					Collections.sort(messages, IMChatManager.getInstance().new IMMessageComparator());
					showData(messages);
				}
			}

			@Override
			public void onFailed(int code) {
				logger.error("获取云信服务端数据失败");
				chatList.onRefreshComplete();
			}

			@Override
			public void onException(Throwable exception) {
				logger.error("获取云信服务端数据异常", exception);
				chatList.onRefreshComplete();
			}
		});
	}

	/**
	 * All three history sources page backward from the message this returns: the first row in the
	 * adapter, which is the oldest shown, or an empty message at time 0 when nothing is shown yet.
	 */
	private IMMessage anchor() {
		return msgAdapter == null || msgAdapter.getItems() == null || msgAdapter.getItems().isEmpty() ? MessageBuilder.createEmptyMessage(contactId, sessionType, 0) : msgAdapter
				.getItems().get(0);
	}

	/**
	 * Holds the employee search and selection state behind the SearchDataSetAccessible methods;
	 * onActivityResult reads its selected set when forwarding.
	 */
	private SearchDataSetHolder<Employee> searchDataSetHolder = new SearchDataSetHolder<Employee>();

	/**
	 * This method and the four after it only delegate to searchDataSetHolder.
	 */
	@Override
	public List<Employee> getFilterDataSet() {
		return searchDataSetHolder.getFilterDataSet();
	}

	@Override
	public void setFilterDataSet(List<Employee> filterDataSet) {
		searchDataSetHolder.setFilterDataSet(filterDataSet);
	}

	@Override
	public List<Employee> getSelectedDataSet() {
		return searchDataSetHolder.getSelectedDataSet();
	}

	@Override
	public void setSelectedDataSet(List<Employee> selectedDataSet) {
		searchDataSetHolder.setSelectedDataSet(selectedDataSet);
	}

	@Override
	public void clear() {
		searchDataSetHolder.clear();
	}

}
