/*
 * Lists the current user's call records for one record, customer, contact or lead, keeping only
 * those created today, and lets the user choose one to give feedback on. init reads ids and the
 * source module from the intent into callDetailData and starts loadRemoteData. That method runs
 * the page request on an AsyncTask worker and merges the kept rows into dataList on the main
 * thread. Pulling down reloads page one and pulling up fetches the next page. The confirm button
 * carries the selected row in its tag and opens CallFeedbackActivity for a result; a RESULT_OK
 * reply closes this screen as well.
 */
package com.elvania.crm.activity.call;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.activity.call.CallDetailActivity.CallDetailData;
import com.elvania.crm.adapter.call.CallFeedbackRecordListAdapter;
import com.elvania.crm.data.constant.Common.HttpStatusCode;
import com.elvania.crm.data.constant.Common.Module;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.call.CallHistoryPage;
import com.elvania.crm.data.model.call.CallRecord;
import com.elvania.crm.data.model.call.CallRecordDetail;
import com.elvania.crm.data.model.call.FeedBackObjectData;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.DateUtils;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase.Mode;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @Description 通话反馈通话记录列表
 */
public class CallFeedbackListActivity extends CommonActivity implements OnRefreshListener2<ListView> {
	/**
	 * The last page number loaded. A refresh resets it to 1 and a pull-up moves it forward.
	 */
	private int curPage = 1;
	/**
	 * Shared with the adapter. Refreshes clear it, pull-ups append to it, and item clicks change
	 * the checked flags on its entries.
	 */
	private List<CallRecordDetail> dataList = new ArrayList<CallRecordDetail>();

	/**
	 * The call passed in by the caller. Confirm takes the numbers and record id from it, and only
	 * logs if it is null.
	 */
	private CallRecord callRecord;

	private PullToRefreshListView callFeedbackRecordListView;

	private TextView confirmBtn;

	// ===============通话记录列表请求============
	private RequestResult<CallHistoryPage> remoteDataRequestResult;
	private AsyncTask<Void, Void, CallHistoryPage> remoteDataTask;
	private CallHistoryPage callHistory;
	private CallDetailData callDetailData;
	// ===========================================

	private CallFeedbackRecordListAdapter callFeedbackRecordListAdapter;

	/**
	 * Request code for the feedback screen. onActivityResult checks it to close this list after a
	 * successful submit.
	 */
	public static final int INTENT_REQUEST_CODE = 10001;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTvLeft(0, R.mipmap.common_back);
		getTopbarTitle().setText(getResources().getString(R.string.call_feedback_history_title));
		init();
	}

	private void init() {
		try {
			callDetailData = new CallDetailData();
			Module fromModule = (Module) getIntent().getSerializableExtra("from_module");
			// Modules map to codes: 1 for CONTACT, 2 for CUSTOMER and 3 for TRAIL. A null module
			// gives 0, and any other module leaves the code unchanged.
			if (fromModule != null) {
				switch (fromModule) {
				case CONTACT:
					callDetailData.module = 1;
					break;
				case CUSTOMER:
					callDetailData.module = 2;
					break;
				case TRAIL:
					callDetailData.module = 3;
					break;
				default:
					break;
				}
			}
			else {
				callDetailData.module = 0;
			}
			// Missing ids read as 0, and the request later sends those as null instead of a
			// number.
			callDetailData.recordId = getIntent().getLongExtra("recordId", 0);
			callDetailData.customerId = getIntent().getLongExtra("customerId", 0);
			callDetailData.linkerId = getIntent().getLongExtra("linkerId", 0);
			callDetailData.leadId = getIntent().getLongExtra("leadId", 0);

			callDetailData.comeFrom = getIntent().getIntExtra("comeFrom", 0);
			callRecord = (CallRecord) getIntent().getSerializableExtra("callRecordData");
			loadRemoteData(true);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void loadRemoteData(final boolean isRefresh) {
		// Cancelling the old task makes its onCancelled run, but that method only clears shared
		// state while the task is still the current one, so it cannot null out the new request.
		if (remoteDataTask != null) {
			remoteDataTask.cancel(true);
		}
		remoteDataTask = new AsyncTask<Void, Void, CallHistoryPage>() {
			private List<CallRecordDetail> rows;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				callFeedbackRecordListView.showLoading(null);
			}

			@Override
			protected CallHistoryPage doInBackground(Void... params) {
				if (remoteDataRequestResult != null) {
					remoteDataRequestResult.cancle();
					remoteDataRequestResult = null;
				}
				Map<String, String> paramsMap = new HashMap<String, String>();
				// A refresh asks for page 1, while a pull-up asks for the page after curPage (page
				// 3 when curPage is 2), with 20 rows per page.
				paramsMap.put("currentPage", String.valueOf(isRefresh ? 1 : curPage + 1));
				paramsMap.put("limit", String.valueOf(20));

				paramsMap.put("recordId", callDetailData.recordId > 0 ? String.valueOf(callDetailData.recordId) : null);
				paramsMap.put("customerId", callDetailData.customerId > 0 ? String.valueOf(callDetailData.customerId) : null);
				paramsMap.put("linkerId", callDetailData.linkerId > 0 ? String.valueOf(callDetailData.linkerId) : null);
				paramsMap.put("leadId", callDetailData.leadId > 0 ? String.valueOf(callDetailData.leadId) : null);

				paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));
				paramsMap.put("comeFrom", String.valueOf(callDetailData.comeFrom));
				// No callback is passed, and the result code is read right after the call, all on
				// the worker thread.
				remoteDataRequestResult = HttpRequestProxy.getInstance().request(new TypeToken<Result<CallHistoryPage>>() {
				}.getType(), R.string.action_call_record_detail_module, paramsMap, null, false);
				try {
					if (remoteDataRequestResult != null
					        && HttpStatusCode.SUCCESS_OK.equals(HttpStatusCode.valueOf(remoteDataRequestResult.getResultCode()))) {
						rows = new ArrayList<CallRecordDetail>();
						callHistory = remoteDataRequestResult.getResultData();
						// On a pull-up, curPage only advances while it is below getCurEnd. With
						// curPage 2 and curEnd 5 it becomes 3; with curPage 5 it stays 5.
						curPage = isRefresh ? 1 : (curPage < callHistory.getCurEnd()) ? curPage + 1 : curPage;
						if (callHistory != null) {
							List<CallRecordDetail> callRecordList = callHistory.getResultList();
							if (callRecordList != null && callRecordList.size() > 0) {
								for (CallRecordDetail callRecordDetail : callRecordList) {
									callRecordDetail.setFromModule(callDetailData.module);
									// Every row gets the module code, but only rows created today
									// are kept, so a page can add no rows at all.
									if (DateUtils.isToday(callRecordDetail.getCreatedDate()))
										rows.add(callRecordDetail);
								}
								//设置第一项为选中
								if (isRefresh && rows.size() > 0) {
									rows.get(0).setChecked(true);
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return callHistory;
			}

			protected void onPostExecute(CallHistoryPage result) {
				super.onPostExecute(result);
				if (result != null) {
					// rows stays null when the response code is not SUCCESS_OK, and then nothing
					// is added.
					if (rows != null) {
						if (isRefresh) {
							dataList.clear();
						}
						dataList.addAll(rows);
					}
					// After a refresh the tag starts as the first row, which matches the pre-checked
					// item. If no rows are kept, the tag is null and confirm only logs.
					if (isRefresh) {
						confirmBtn.setTag(dataList.isEmpty() ? null : dataList.get(0));
					}
					callFeedbackRecordListView.onRefreshComplete(true);
					callFeedbackRecordListView.showEmpty(null);
					setData();
					// When more pages exist, both pull directions are turned on. On the last page
					// only pull-down remains.
					if (result.isHasNext()) {
						callFeedbackRecordListView.setMode(Mode.BOTH);
					}
					else {
						// 通知不需要上拉加载更多了
						callFeedbackRecordListView.setMode(Mode.PULL_FROM_START);
					}

				}
				else {
					// A null result ends the refresh animation and shows the empty view, leaving
					// dataList untouched.
					callFeedbackRecordListView.onRefreshComplete();
					callFeedbackRecordListView.showEmpty(null);
				}
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
				// A replaced task is no longer current here, so its late cancellation leaves the
				// newer task and its request alone.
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

	@Override
	protected void findView() {
		super.findView();
		callFeedbackRecordListView = (PullToRefreshListView) findViewById(R.id.xlv_call_feedbakc_record_list);
		callFeedbackRecordListView.setDefaultEmptyView();
		callFeedbackRecordListView.getRefreshableView().setCacheColorHint(0);
		callFeedbackRecordListView.setMode(Mode.DISABLED);
		callFeedbackRecordListView.setOnRefreshListener(this);
		callFeedbackRecordListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (callFeedbackRecordListAdapter == null) {
					logger.error("onItemClick: Adapter is null");
				}
				else {
					// Positions run one ahead of dataList indexes, so position 0 is skipped and
					// position 3 selects item 2.
					int reslposition = position - 1;
					if (position > 0 && reslposition < callFeedbackRecordListAdapter.getCount()) {//取消已选中项
						int i = 0;
						for (CallRecordDetail callRecordDetail : dataList) {
							if (i != reslposition) {
								callRecordDetail.setChecked(false);
							}
							i++;
						}//反选当前项
						CallRecordDetail callRecordDetail = dataList.get(reslposition);
						if (callRecordDetail != null) {
							callRecordDetail.setChecked(!callRecordDetail.isChecked() ? true : false);
							confirmBtn.setEnabled(callRecordDetail.isChecked());
							// Unlike in the problem list, the tag is cleared when the row is
							// unchecked, so confirm then only logs.
							confirmBtn.setTag(callRecordDetail.isChecked() ? callRecordDetail : null);
						}
					}
					callFeedbackRecordListAdapter.notifyDataSetChanged();
				}
			}
		});
		confirmBtn = (TextView) findViewById(R.id.call_btn_confirm);
		confirmBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (callRecord == null) {
					logger.error("CallFeedBack: CallRecord is null");
				}
				else {
					CallRecordDetail callRecordDetail = (CallRecordDetail) confirmBtn.getTag();
					if (callRecordDetail == null) {
						logger.error("CallFeedBack: callRecordDetail is null");
					}
					else {
						Intent intent = new Intent(CallFeedbackListActivity.this, CallFeedbackActivity.class);
						FeedBackObjectData feedBackObjectData = new FeedBackObjectData();
						feedBackObjectData.setCallerNbr(callRecord.getCallerNbr());
						feedBackObjectData.setCalleeNbr(callRecord.getCalleeNbr());
						// The chosen row's creation time becomes the call time that the feedback
						// screen formats as hours and minutes in its header.
						feedBackObjectData.setCallDateTime(callRecordDetail.getCreatedDate());
						feedBackObjectData.setDataId(callRecord.getRecordId());
						feedBackObjectData.setTerminalDevice("Android");
						feedBackObjectData.setOperationSystem(android.os.Build.VERSION.RELEASE + " sdk_" + android.os.Build.VERSION.SDK_INT);
						feedBackObjectData.setDeviceModel(android.os.Build.BRAND + " " + android.os.Build.MODEL);
						// The data travels as a serializable extra under "objectData", the key the
						// feedback screen reads.
						intent.putExtra("objectData", feedBackObjectData);
						startActivityForResult(intent, INTENT_REQUEST_CODE);
					}
				}
			}
		});
	}

	private void setData() {
		if (callFeedbackRecordListAdapter == null) {
			callFeedbackRecordListAdapter = new CallFeedbackRecordListAdapter(dataList, R.layout.call_feedback_record_list_item);
			callFeedbackRecordListView.setAdapter(callFeedbackRecordListAdapter);
		}
		else {
			callFeedbackRecordListAdapter.setItems(dataList);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case INTENT_REQUEST_CODE:
			// Only a successful feedback submit closes this list. Any other result leaves it open.
			if (resultCode == RESULT_OK) {
				finish();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onTvLeftClick() {
		super.onTvLeftClick();
		finish();
	}

	@Override
	protected int getLayoutResID() {
		return R.layout.call_feedback_record_list;
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		loadRemoteData(true);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		loadRemoteData(false);
	}

	@Override
	protected void onDestroy() {
		// Cancelling here goes through onCancelled, which also cancels the pending page request
		// while the task is still current.
		if (remoteDataTask != null) {
			remoteDataTask.cancel(true);
		}
		super.onDestroy();
	}
}
