/*
 * Shows the call history for one contact, customer or lead, and lets the user play call recordings
 * or dial back from any row. init reads the intent extras into a CallDetailData, binds
 * RecordPlayService through the application context to get a RecordPlayer, and loads the first
 * page of records from the server in an AsyncTask. Each record's play status (0 no local file, 1
 * while a download runs, 2 ready, 3 playing, 4 paused) is changed by the click handlers, the
 * download task and the player callbacks, and each change is followed by notifyDataSetChanged.
 * onDestroy cancels pending tasks and requests, releases the player and unbinds the service.
 */
package com.elvania.crm.activity.call;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.adapter.call.CallDetailAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.call.CallHistoryPage;
import com.elvania.crm.data.model.call.CallRecordActionValue;
import com.elvania.crm.data.model.call.CallRecordDetail;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.service.RecordPlayService;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.task.DownloadTask;
import com.elvania.crm.util.FileUtils;
import com.elvania.crm.util.PhoneUtils;
import com.elvania.crm.util.RecordPlayer;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.call.CallUtil;
import com.elvania.crm.widget.PhoneNumberTextWatcher;
import com.elvania.crm.widget.media.MediaPlayerDialog;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

/**
 * 打电话之通话详情界面
 */
public class CallDetailActivity extends CommonActivity
		implements
			PullToRefreshBase.OnRefreshListener2<ListView>,
			AdapterView.OnItemClickListener,
			View.OnClickListener,
			RecordPlayer.PlayerListener,
			MediaPlayerDialog.OnDismissListener {

	/**
	 * 联系人姓名或公司名称
	 */
	private TextView dispalyNameTv;

	/**
	 * 通话详情列表
	 */
	private PullToRefreshListView callDetailsListView;

	/**
	 * 通话记录详情数据适配器
	 */
	private CallDetailAdapter callDetailAdapter;

	/**
	 * 通话记录详情数据源
	 */
	private List<CallRecordDetail> dataList = new ArrayList<CallRecordDetail>();

	/**
	 * 加载本地数据的异步任务
	 */
	private AsyncTask<Void, Void, Integer> localDataTask;

	/**
	 * 加载服务器数据的异步任务
	 */
	private AsyncTask<Void, Void, CallHistoryPage> remoteDataTask;

	/**
	 * 加载服务器数据的请求结果对象
	 */
	private RequestResult<CallHistoryPage> remoteDataRequestResult;

	/**
	 * 获取语音URL地址的请求结果对象
	 */
	private RequestResult<CallRecordDetail> voiceUrlRequestResult;

	/**
	 * 当前页
	 */
	private int curPage = 1;

	/**
	 * 通话记录详情结果对象
	 */
	private CallHistoryPage callHistory;

	/**
	 * 下载文件异步任务
	 */
	private DownloadTask downloadTask;

	/**
	 * 音乐播放器对话框
	 */
	private MediaPlayerDialog mediaPlayerDialog;

	/**
	 * 通话记录详情数据对象
	 */
	private CallDetailData callDetailData;

	/**
	 * 显示的联系人姓名或号码
	 */
	private String displayName;

	/**
	 * 录音播放服务
	 */
	private RecordPlayService mPlayService;

	/**
	 * 录音播放器
	 */
	private RecordPlayer recordPlayer;

	/**
	 * 创建界面
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTvLeft(0, R.mipmap.common_back);
		getTopbarTitle().setText(getResources().getString(R.string.call_detail_title));
		// init writes into dispalyNameTv and callDetailsListView, so it relies on findView having
		// set them during super.onCreate.
		init();
	}

	/**
	 * 数据初始化
	 */
	private void init() {
		try {
			callDetailData = new CallDetailData();
			// A missing extra leaves displayName null, and the header is then set to null text.
			displayName = getIntent().getStringExtra("displayName");
			// CONTACT maps to 1, CUSTOMER to 2 and TRAIL to 3; any other enum value keeps the int
			// default 0, the same as when the extra is absent.
			Common.Module fromModule = (Common.Module) getIntent().getSerializableExtra("from_module");
			if (fromModule != null) {
				switch (fromModule) {
					case CONTACT : // 来自联系人
						callDetailData.module = 1;
						break;
					case CUSTOMER : // 来自客户
						callDetailData.module = 2;
						break;
					case TRAIL : // 来自线索
						callDetailData.module = 3;
						break;
					default :
						break;
				}
			} else {
				callDetailData.module = 0;
			}
			// Missing ids default to 0 and are boxed into Long; loadRemoteData sends an id only
			// when it is greater than 0.
			callDetailData.recordId = getIntent().getLongExtra("recordId", 0);
			callDetailData.customerId = getIntent().getLongExtra("customerId", 0);
			callDetailData.linkerId = getIntent().getLongExtra("linkerId", 0);
			callDetailData.leadId = getIntent().getLongExtra("leadId", 0);
			callDetailData.comeFrom = getIntent().getIntExtra("comeFrom", 0);
			// The watcher is attached before setText so that it also sees the initial text; mode 0
			// is used when checkMobile accepts the name and mode 1 otherwise.
			if (StringUtils.hasLength(displayName)) {
				dispalyNameTv.addTextChangedListener(StringUtils.checkMobile(displayName)
						? new PhoneNumberTextWatcher(dispalyNameTv, 0)
						: new PhoneNumberTextWatcher(dispalyNameTv, 1));
			}
			dispalyNameTv.setText(displayName);

			// 绑定录音服务
			Intent playService = new Intent(this, RecordPlayService.class);
			// The player arrives later in onServiceConnected, so every playback branch checks
			// recordPlayer for null. onDestroy unbinds through the same application context.
			MainApplication.getInstance().getContext().bindService(playService, connection, Context.BIND_AUTO_CREATE);
			// The first page is requested as a refresh, so curPage starts from 1.
			loadRemoteData(true);
		} catch (Exception e) {
			// Any exception is only printed, which leaves the screen with an empty list.
			e.printStackTrace();
		}
	}

	/**
	 * 初始化view控件
	 */
	@Override
	protected void findView() {
		super.findView();
		dispalyNameTv = (TextView) findViewById(R.id.tv_call_name);
		callDetailsListView = (PullToRefreshListView) findViewById(R.id.xlv_call_detail);
		callDetailsListView.setDefaultEmptyView();
		callDetailsListView.getRefreshableView().setCacheColorHint(0);
		// Pulling stays disabled until the first page returns; onPostExecute then turns on BOTH or
		// PULL_FROM_START.
		callDetailsListView.setMode(PullToRefreshBase.Mode.DISABLED);
		callDetailsListView.setOnRefreshListener(this);
	}

	/**
	 * 设置界面显示的相关数据
	 */
	private void setData() {
		// 设置联系人姓名或公司名称
		if (!StringUtils.hasLength(StringUtils.getCleanNumber(dispalyNameTv.getText().toString()))
				&& dataList != null && dataList.size() > 0) {
			// Reached only when the header holds no digits after getCleanNumber and at least one
			// record is loaded. The first record then supplies the name, using the field that
			// matches the module.
			String displayNameTmp;
			switch (callDetailData.module) {
				case 1 : // 联系人模块
					displayName = dataList.get(0).getContactName();
					break;
				case 2 : // 客户来自联系人
					displayName = dataList.get(0).getCustomerName();
					break;
				case 3 : // 线索来自联系人
					displayName = dataList.get(0).getLeadName();
					break;
				default :
					// For module 0 the contact name is used when linkerId is greater than 0,
					// otherwise the customer name. If that name is empty, the other party's number
					// is shown: the callee for outgoing calls, the caller for incoming ones.
					CallRecordDetail callRecordDetail = dataList.get(0);
					if (callRecordDetail.getLinkerId() > 0) {
						displayNameTmp = callRecordDetail.getContactName();
					} else {
						displayNameTmp = callRecordDetail.getCustomerName();
					}
					if (!StringUtils.hasLength(displayNameTmp)) {
						if (callRecordDetail.isCallOut()) {
							displayNameTmp = callRecordDetail.getCalleeNbr();
						} else {
							displayNameTmp = callRecordDetail.getCallerNbr();
						}
					}
					displayName = displayNameTmp;
					break;
			}
			if (StringUtils.hasLength(displayName)) {
				dispalyNameTv.addTextChangedListener(StringUtils.checkMobile(displayName)
						? new PhoneNumberTextWatcher(dispalyNameTv, 0)
						: new PhoneNumberTextWatcher(dispalyNameTv, 1));
			}
			dispalyNameTv.setText(displayName);
		}
		// The adapter is built once, on the first setData, and later calls pass it the same
		// dataList instance. The row click listener is set again on every call.
		if (callDetailAdapter == null) {
			callDetailAdapter = new CallDetailAdapter(dataList, R.layout.call_detail_item);
			callDetailsListView.setAdapter(callDetailAdapter);
		} else {
			callDetailAdapter.setItems(dataList);
		}
		callDetailAdapter.setOnClickListener(this);
	}

	/**
	 * 设置监听器
	 */
	@Override
	protected void setListener() {
		super.setListener();
		callDetailsListView.getRefreshableView().setOnItemClickListener(this);
	}

	/**
	 * 头部返回按钮点击监听器
	 */
	@Override
	protected void onTvLeftClick() {
		super.onTvLeftClick();
		finish();
	}

	/**
	 * 当前界面布局文件
	 */
	@Override
	protected int getLayoutResID() {
		return R.layout.call_detail;
	}

	/**
	 * 初始化音频文件路径和状态信息
	 * 
	 * @param data
	 */
	private void initFilePath(CallRecordDetail data) {
		String appNameEn = getResources().getString(R.string.app_name_en);
		// The detail id appears twice in the name, so detail 57 maps to call_voice_57-57.mp3. The
		// external storage root is checked before FileUtils.getStorageDirectory(), and a hit marks
		// the record ready (2). A miss leaves the status as the server sent it.
		String fileName = "call_voice_" + String.valueOf(data.getDetailId()) + "-"
				+ String.valueOf(data.getDetailId()) + ".mp3";
		String filePath = Environment.getExternalStorageDirectory() + "/" + appNameEn + "/" + fileName;
		File tmpFile = new File(filePath);
		if (tmpFile.exists()) {
			data.setFilePath(filePath);
			data.setStatusPlay(2);
		} else {
			String extFilePath = FileUtils.getStorageDirectory() + "/" + appNameEn + "/" + fileName;
			File extTmpFile = new File(extFilePath);
			if (extTmpFile.exists()) {
				data.setFilePath(extFilePath);
				data.setStatusPlay(2);
			}
		}
	}

	/**
	 * 从服务器获取通话详情数据
	 * 
	 * @param isRefresh
	 */
	private void loadRemoteData(final boolean isRefresh) {
		if (remoteDataTask != null) {
			// A cancelled older task clears the shared fields in onCancelled only if it is still
			// the current task. Since the field is reassigned at once, it does not touch the new
			// task's state.
			remoteDataTask.cancel(true);
		}
		remoteDataTask = new AsyncTask<Void, Void, CallHistoryPage>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				callDetailsListView.showLoading(null);
			}

			// newItems stays null unless the response is SUCCESS_OK, and onPostExecute then leaves
			// dataList unchanged.
			private List<CallRecordDetail> newItems = null;

			@Override
			protected CallHistoryPage doInBackground(Void... params) {
				// An unfinished earlier request is cancelled first, so only one list request is in
				// flight.
				if (remoteDataRequestResult != null) {
					remoteDataRequestResult.cancle();
					remoteDataRequestResult = null;
				}
				Map<String, String> paramsMap = new HashMap<>();
				// A refresh asks for page 1, and a load-more asks for the page after curPage. For
				// example, curPage 2 requests page 3.
				paramsMap.put("currentPage", String.valueOf(isRefresh ? 1 : curPage + 1));
				paramsMap.put("limit", String.valueOf(20));
				// Absent ids are put as null values rather than being left out of the map.
				paramsMap.put("recordId", callDetailData.recordId > 0
						? String.valueOf(callDetailData.recordId)
						: null);
				paramsMap.put("customerId", callDetailData.customerId > 0
						? String.valueOf(callDetailData.customerId)
						: null);
				paramsMap.put("linkerId", callDetailData.linkerId > 0
						? String.valueOf(callDetailData.linkerId)
						: null);
				paramsMap.put("leadId", callDetailData.leadId > 0
						? String.valueOf(callDetailData.leadId)
						: null);
				paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));
				paramsMap.put("comeFrom", String.valueOf(callDetailData.comeFrom));
				Type type = new TypeToken<Result<CallHistoryPage>>() {
				}.getType();

				// No callback is passed, so the background thread reads the returned result
				// directly.
				remoteDataRequestResult = HttpRequestProxy.getInstance().request(type,
						R.string.action_call_record_detail_module, paramsMap, null, false);
				try {
					if (remoteDataRequestResult != null && Common.HttpStatusCode.SUCCESS_OK
							.equals(Common.HttpStatusCode.valueOf(remoteDataRequestResult.getResultCode()))) {
						newItems = new ArrayList<CallRecordDetail>();
						// callHistory is a field. After a failed request it still holds the
						// previous page, so onPostExecute can get a non-null page even though
						// nothing new arrived.
						callHistory = remoteDataRequestResult.getResultData();
						// With curEnd 5, a load-more from page 2 moves curPage to 3, while page 5
						// stays at 5. On load-more, a null result data throws here and is caught,
						// which leaves newItems empty but non-null.
						curPage = isRefresh ? 1 : (curPage < callHistory.getCurEnd() ? curPage + 1 : curPage);
						if (callHistory != null) {
							List<CallRecordDetail> callRecordList = callHistory.getResultList();
							if (callRecordList != null && callRecordList.size() > 0) {
								for (CallRecordDetail callRecordDetail : callRecordList) {
									// Each record is tagged with the module, and its local file
									// lookup is done on this background thread.
									callRecordDetail.setFromModule(callDetailData.module);
									initFilePath(callRecordDetail);
									newItems.add(callRecordDetail);
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return callHistory;
			}

			@Override
			protected void onPostExecute(CallHistoryPage page) {
				super.onPostExecute(page);
				if (newItems != null) {
					// A refresh replaces the list, and a load-more appends to it.
					if (isRefresh) {
						dataList.clear();
					}
					dataList.addAll(newItems);
				}
				if (page != null) {
					callDetailsListView.onRefreshComplete(true);
					callDetailsListView.showEmpty(null);
					setData();
					// Pull-up for more is offered only while the server reports a next page.
					if (page.isHasNext()) {
						callDetailsListView.setMode(PullToRefreshBase.Mode.BOTH);
					} else {
						callDetailsListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					}
				} else {
					callDetailsListView.onRefreshComplete();
					callDetailsListView.showEmpty(null);
				}
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
				// Only the task still stored in remoteDataTask clears the shared request and task
				// fields.
				if (remoteDataTask == this) {
					if (remoteDataRequestResult != null) {
						remoteDataRequestResult.cancle();
						remoteDataRequestResult = null;
					}
					remoteDataTask = null;
				}
			}
		}.execute();
	}

	/**
	 * 事件监听
	 */
	@Override
	public void onClick(View v) {
		// The adapter stores the row index in the clicked view's tag.
		int position = (Integer) v.getTag();
		if (position >= 0 && position <= dataList.size()) {
			CallRecordDetail callRecordDetail = dataList.get(position);
			if (callRecordDetail != null) {
				operateVoiceFile(callRecordDetail, position);
			}
		}
	}

	/**
	 * 录音对话框进度完成监听器事件处理方法
	 */
	@Override
	public void onDismiss(DialogInterface dialog, CallRecordActionValue callRecordActionValue,
			CallRecordDetail callRecordDetail, int position) {
		if (callRecordDetail != null) {
			// Dismissing the player dialog runs the same dispatch again on the record's current
			// status.
			operateVoiceFile(callRecordDetail, position);
		}
	}

	/**
	 * 操作录音文件，播放、下载、暂停。。
	 * 
	 * @param callRecordDetail
	 * @param position
	 */
	private void operateVoiceFile(CallRecordDetail callRecordDetail, final int position) {
		if (callRecordDetail == null) {
			logger.error("operaVoiceFile() -> input param callRecordActionValue is null");
		} else if (position < 0 || position > dataList.size()) {
			logger.error("operaVoiceFile() -> input param positon can not be " + position);
		} else {
			// 判断录音文件状态
			if (callRecordDetail != null) {
				// A new dialog is created on every click and wired to this activity before the
				// status switch.
				mediaPlayerDialog = MediaPlayerDialog.newInstance();
				mediaPlayerDialog.setPlayerListener(CallDetailActivity.this);
				mediaPlayerDialog.setDismissListener(CallDetailActivity.this);
				mediaPlayerDialog.setCallRecordDetail(callRecordDetail);
				int status = callRecordDetail.getStatusPlay();
				// Status 1 (downloading) falls to the default branch and does nothing.
				switch (status) {
					case 0 : // 无效
						// Only one download may run at a time, so an unfinished one produces a
						// toast instead of a new request.
						if (downloadTask != null
								&& downloadTask.getStatus() != android.os.AsyncTask.Status.FINISHED) {
							Utils.showToast(R.string.call_detail_voice_download);
						} else {
							// This is the only caller of getVoiceFile, and it always passes isAtt
							// as true.
							getVoiceFile(callRecordDetail, true, position);
						}
						break;
					case 2 : // 未播放
						// If the service has not connected yet, nothing happens for a ready
						// record.
						if (recordPlayer != null) {
							int playingPosition = recordPlayer.getPosition();
							// The row that was playing before is reset to ready with zero
							// progress, so that only one row shows playback.
							if (playingPosition != -1 && playingPosition < dataList.size()) {
								CallRecordDetail callRecord = dataList.get(playingPosition);
								if (callRecord != null) {
									callRecord.setStatusPlay(2);
									callRecord.setProgress(0);
									callDetailAdapter.notifyDataSetChanged();
								}
							}
							recordPlayer.setPosition(position);
							// The duration is in seconds and is passed in milliseconds. For
							// example, 45 becomes 45000.
							recordPlayer.startPlay(callRecordDetail.getFilePath(),
									(int) callRecordDetail.getDuration() * 1000);
							mediaPlayerDialog.setRecordPlayer(recordPlayer);
							mediaPlayerDialog.setCurrentSecond(recordPlayer.getCurrentPosition());
							mediaPlayerDialog.show(getFragmentManager(), "Dialog_voice_play_progress");
						}
						break;
					case 3 : // 正在播放
						// Pausing hides no dialog and shows none; the row only switches to the
						// paused state.
						callRecordDetail.setStatusPlay(4);
						if (recordPlayer != null) {
							// 发送播放暂停消息
							recordPlayer.pause();
						}
						callDetailAdapter.notifyDataSetChanged();
						break;
					case 4 : // 播放暂停
						// 发送恢复播放消息
						callRecordDetail.setStatusPlay(3);
						// Resuming sets status 3 before play and shows the progress dialog again.
						if (recordPlayer != null) {
							// 发送恢复播放消息
							recordPlayer.play();
							mediaPlayerDialog.setRecordPlayer(recordPlayer);
							mediaPlayerDialog.setCurrentSecond(recordPlayer.getCurrentPosition());
							mediaPlayerDialog.show(getFragmentManager(), "Dialog_voice_play_progress");
						}
						callDetailAdapter.notifyDataSetChanged();
						break;
					default :
						break;
				}
			}
		}
	}

	/**
	 * 播放完毕事件处理方法
	 */
	@Override
	public void onPlayCompelete(int positon, String filePath) {
		if (positon >= 0 && positon < dataList.size()) {
			CallRecordDetail callRecordDetail = dataList.get(positon);
			if (callRecordDetail != null) {
				// The status returns to ready but the progress is not reset here.
				callRecordDetail.setStatusPlay(2);
				callDetailAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * 正在播放事件处理方法
	 */
	@Override
	public void onPlaying(int positon, int totalSecond, int currentSecond, String filePath) {
		if (positon >= 0 && positon < dataList.size()) {
			CallRecordDetail callRecordDetail = dataList.get(positon);
			if (callRecordDetail != null) {
				callRecordDetail.setStatusPlay(3);
				// Integer percent. For example, 15 of 60 seconds gives 25.
				callRecordDetail.setProgress(currentSecond * 100 / totalSecond);
				callDetailAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * 播放失败事件处理方法
	 */
	@Override
	public void onPlayError(int positon, String filePath) {
		if (positon >= 0 && positon < dataList.size()) {
			// The toast is shown before the row is looked up, whether or not the row is null.
			Utils.showToast(R.string.call_detail_voice_paly);
			CallRecordDetail callRecordDetail = dataList.get(positon);
			if (callRecordDetail != null) {
				callRecordDetail.setStatusPlay(2);
				callDetailAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * 从服务器获取录音文件地址
	 * 
	 * @param callRecordDetail
	 * @param isAtt
	 * @param position
	 */
	private void getVoiceFile(final CallRecordDetail callRecordDetail, boolean isAtt, final int position) {
		if (callRecordDetail == null) {
			logger.error("getVoiceFile() -> input param callRecordActionValue is null");
		} else if (position < 0 || position > dataList.size()) {
			logger.error("getVoiceFile() -> input param positon can not be " + position);
		} else {
			// Any earlier URL request is cancelled, so only the latest tap's callback can start a
			// download.
			if (voiceUrlRequestResult != null) {
				voiceUrlRequestResult.cancle();
				voiceUrlRequestResult = null;
			}
			Map<String, String> paramsMap = new HashMap<>();
			paramsMap.put("detailId", String.valueOf(callRecordDetail.getDetailId()));
			// isAtt is sent as "1" or "0".
			paramsMap.put("isAtt", isAtt ? "1" : "0");
			voiceUrlRequestResult = HttpRequestProxy.getInstance().request(CallRecordDetail.class,
					R.string.action_call_get_audio_url, paramsMap, new SubRequestCallback<CallRecordDetail>() {

						@Override
						public void success(CallRecordDetail callRecordDetailResult) {
							// A download starts only when the server returns a non-empty audio
							// URL, which is stored on the same record.
							if (callRecordDetailResult != null && StringUtils.hasLength(
									callRecordDetailResult.getAudioUrl())) {

								callRecordDetail.setAudioUrl(callRecordDetailResult.getAudioUrl());
								downloadVoiceFile(callRecordDetail, position);
							} else {
								Utils.showToast(R.string.call_detail_get_autio_url_error);
							}
						}

						@Override
						public void responseError(int resultCode, String errorMessage) {
							// 204：没有录音内容
							if (204 == resultCode) {
								Utils.showToast(R.string.call_detail_get_autio_url_no);
							} else {
								Utils.showToast(R.string.call_detail_get_autio_url_error);
							}
						}

						@Override
						public void serverFailure(RetrofitError error) {
							Utils.showToast(R.string.call_detail_get_autio_url_error);
						}
					}, true);
		}
	}

	/**
	 * 下载录音文件
	 * 
	 * @param callRecordDetail
	 * @param position
	 */
	private void downloadVoiceFile(final CallRecordDetail callRecordDetail, final int position) {
		if (callRecordDetail == null) {
			logger.error("downloadVoiceFile() -> input param callRecordActionValue is null");
		} else if (position < 0 || position > dataList.size()) {
			logger.error("downloadVoiceFile() -> input param positon can not be " + position);
		} else {
			Intent intent = new Intent();
			intent.putExtra("attachment", FileUtils.toMailAttachmentFromCallRecord(callRecordDetail));
			intent.putExtra("action", R.string.action_call_get_audio_url);
			// Starting a download cancels any earlier one, which keeps at most one running.
			if (downloadTask != null) {
				downloadTask.cancel(true);
				downloadTask = null;
			}
			downloadTask = new DownloadTask(intent, CallDetailActivity.this) {

				@Override
				protected void onPreExecute() {
					// The row shows status 1 while the file downloads. super.onPreExecute is not
					// called here.
					callRecordDetail.setStatusPlay(1);
					callDetailAdapter.notifyDataSetChanged();
				}

				@Override
				protected void onProgressUpdate(Integer... values) {
					super.onProgressUpdate(values);
					// The percent is values[0] over values[1], skipped when values[1] is 0. For
					// example, 300 of 1200 gives 25. The adapter is refreshed only when the
					// percent rises.
					if (values[1] > 0) {
						int progress = values[0] * 100 / values[1];
						if (progress > callRecordDetail.getProgress()) {
							callRecordDetail.setProgress(progress);
							callDetailAdapter.notifyDataSetChanged();
						}
					}

				}

				@Override
				protected void onPostExecute(Integer result) {
					// Result 0 marks the record ready and stores the downloaded path. Result 3
					// starts playback at once, by the same steps as the ready branch. Any other
					// result calls super.onPostExecute and resets the status to 0, so a later tap
					// asks for the URL again.
					if (result == 0) {
						callRecordDetail.setStatusPlay(2);
						String filePath = getFullPath();
						if (StringUtils.hasLength(filePath)) {
							callRecordDetail.setFilePath(filePath);
						}
						callDetailAdapter.notifyDataSetChanged();
					} else if (3 == result) {
						// In this branch the status stays 1 until onPlaying sets 3. If the player
						// or dialog is missing, nothing plays.
						if (recordPlayer != null && mediaPlayerDialog != null) {
							// 清除上一次播放进度
							int playingPosition = recordPlayer.getPosition();
							if (playingPosition != -1 && playingPosition < dataList.size()) {
								CallRecordDetail callRecord = dataList.get(playingPosition);
								if (callRecord != null) {
									callRecord.setStatusPlay(2);
									callRecord.setProgress(0);
									callDetailAdapter.notifyDataSetChanged();
								}
							}

							recordPlayer.setPosition(position);
							callRecordDetail.setFilePath(getFullPath());
							// 发送开始播放消息
							recordPlayer.startPlay(callRecordDetail.getFilePath(),
									(int) callRecordDetail.getDuration() * 1000);
							mediaPlayerDialog.setRecordPlayer(recordPlayer);
							mediaPlayerDialog.setCurrentSecond(recordPlayer.getCurrentPosition());
							mediaPlayerDialog.show(getFragmentManager(), "Dialog_voice_play_progress");
						}
					} else {
						super.onPostExecute(result);
						callRecordDetail.setStatusPlay(0);
						callDetailAdapter.notifyDataSetChanged();
					}
				}
			};
			downloadTask.execute();
		}
	}

	/**
	 * 点击拨打电话
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions are offset by one from dataList, so row 1 maps to index 0; position 0 and
		// positions past the adapter count return early.
		int reslposition = position - 1;
		String callNumber;
		if (position <= 0 || reslposition >= callDetailAdapter.getCount()) {
			return;
		}
		CallRecordDetail data = dataList.get(reslposition);
		if (data != null) {
			// The number dialed is the other party's: the callee for outgoing calls, the caller
			// for incoming ones.
			if (data.isCallOut()) {
				callNumber = data.getCalleeNbr();
			} else {
				callNumber = data.getCallerNbr();
			}
			if (!StringUtils.hasLength(callNumber)) {
				Utils.showToast(R.string.call_contact_no_number);
				return;
			}
			Intent intent = new Intent(CallDetailActivity.this, DialingActivity.class);
			// Sources of type 1, 2 and 3 pass only comeFrom, plus the callee name for 2 and 3. Any
			// other value passes the lead, customer and linker details.
			if (callDetailData.comeFrom == CallUtil.CALL_COMEFROM_TYPE_1) {
				intent.putExtra("comeFrom", CallUtil.CALL_COMEFROM_TYPE_1);
			} else if (callDetailData.comeFrom == CallUtil.CALL_COMEFROM_TYPE_2) {
				intent.putExtra("calleeName", data.getCalleeName());
				intent.putExtra("comeFrom", CallUtil.CALL_COMEFROM_TYPE_2);
			} else if (callDetailData.comeFrom == CallUtil.CALL_COMEFROM_TYPE_3) {
				intent.putExtra("calleeName", data.getCalleeName());
				intent.putExtra("comeFrom", CallUtil.CALL_COMEFROM_TYPE_3);
			} else {
				intent.putExtra("leadId", data.getLeadId() > 0 ? String.valueOf(data.getLeadId()) : null);
				intent.putExtra("leadName", data.getLeadName());
				// 0：公司号码；1：手机号或电话；-1：号码不识别
				if (data.getLeadInfo() != null) {
					// Identity 0 means the number matches the lead's company phone, 1 means it
					// matches the mobile or tel, and -1 means neither. It is set only when
					// leadInfo exists. Empty fields compare as "", which never matches because an
					// empty callNumber has already returned.
					if (callNumber.contentEquals(
							StringUtils.hasLength(data.getLeadInfo().getCompTel()) ? data.getLeadInfo()
									.getCompTel() : "")) {
						intent.putExtra("identity", 0);
					} else if (callNumber.contentEquals(
							StringUtils.hasLength(data.getLeadInfo().getMobile()) ? data.getLeadInfo()
									.getMobile() : "")
							|| callNumber.contentEquals(
									StringUtils.hasLength(data.getLeadInfo().getTel()) ? data.getLeadInfo()
											.getTel() : "")) {
						intent.putExtra("identity", 1);
					} else {
						intent.putExtra("identity", -1);
					}
				}

				intent.putExtra("customerId", data.getCustomerId() > 0 ? String.valueOf(data.getCustomerId()) : null);
				intent.putExtra("customerName", data.getCustomerName());

				if (data.getLinkerId() > 0) {
					intent.putExtra("linkerId", data.getLinkerId() > 0 ? String.valueOf(data.getLinkerId()) : null);
					intent.putExtra("linkerName", data.getContactName());
				}
			}
			// calleeNbr is added on every path before the intent goes to PhoneUtils.callHbyPhone.
			intent.putExtra("calleeNbr", callNumber);
			PhoneUtils.callHbyPhone(CallDetailActivity.this, intent);
		}
	}

	/**
	 * 下拉刷新
	 */
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Pull-down reloads from page 1 and replaces the list.
		loadRemoteData(true);
	}

	/**
	 * 上啦加载更多
	 */
	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Pull-up asks for the page after curPage and appends to the list.
		loadRemoteData(false);
	}

	/**
	 * 当前activity销毁时事件
	 */
	@Override
	protected void onDestroy() {
		if (localDataTask != null) {
			localDataTask.cancel(true);
		}
		if (remoteDataTask != null) {
			remoteDataTask.cancel(true);
		}
		if (voiceUrlRequestResult != null) {
			voiceUrlRequestResult.cancle();
			voiceUrlRequestResult = null;
		}
		if (downloadTask != null) {
			downloadTask.cancel(true);
			downloadTask = null;
		}
		if (recordPlayer != null) {
			// The player, obtained from the service, is released before the service is unbound.
			recordPlayer.release();
		}
		if (connection != null) {
			// connection is initialized at construction and never cleared, so this unbind always
			// runs.
			MainApplication.getInstance().getContext().unbindService(connection);
		}
		super.onDestroy();
	}

	/**
	 * 录音服务
	 */
	private ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is a RecordPlayService.LocalBinder. The player belongs to the service,
			// and this activity is set as its listener, so playback callbacks update dataList.
			mPlayService = ((RecordPlayService.LocalBinder) service).getService();
			recordPlayer = mPlayService.getRecordPlayer();
			recordPlayer.setPlayerListener(CallDetailActivity.this);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// recordPlayer keeps its last reference after a disconnect; only mPlayService is
			// cleared.
			mPlayService = null;
		}
	};

	// ==============通话详情界面需要的相关数据===============//
	public static class CallDetailData {
		/**
		 * 来自哪个界面
		 */
		int module;

		/**
		 * 通话记录ID
		 */
		Long recordId;

		/**
		 * 客户ID
		 */
		Long customerId;

		/**
		 * 联系人ID
		 */
		Long linkerId;

		/**
		 * 线索ID
		 */
		Long leadId;

		/**
		 * 通话来源
		 */
		int comeFrom;
	}
}
