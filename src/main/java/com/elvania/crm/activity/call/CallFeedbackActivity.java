/*
 * Shows a list of dial problems fetched from the server for one call, lets the user pick one, and
 * posts it as call feedback. The call data arrives serialized in the launching intent under
 * "objectData"; initData puts its call time in the header and starts loadRemoteData, whose success
 * callback stores the list in dataList and hands it to setData. Item clicks keep at most one
 * DialProblem checked and park the clicked one in the submit button's tag, which submitFeedback
 * later reads to fill in the problem id. A successful submit returns RESULT_OK and closes the
 * screen.
 */
package com.elvania.crm.activity.call;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.adapter.call.CallFeedbackAdapter;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.UserDetail;
import com.elvania.crm.data.model.call.DialProblem;
import com.elvania.crm.data.model.call.FeedBackObjectData;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.DateUtils;
import com.elvania.crm.util.PhoneUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase.Mode;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

/**
 * @Description 通话反馈
 */
public class CallFeedbackActivity extends CommonActivity implements OnRefreshListener2<ListView> {
	private TextView callFeedBackHeader;
	private PullToRefreshListView callFeedbackListView;
	private CallFeedbackAdapter callFeedbackAdapter;
	/**
	 * The adapter is built from this list, and item clicks flip the checked flags on these objects
	 * directly before asking the adapter to redraw.
	 */
	private List<DialProblem> dataList;
	private RequestResult<List<DialProblem>> dialProblemsRequestResult;
	private TextView callFeedBackSubmit;
	private RequestResult<Object> submitRequestResult;

	/**
	 * Null when the intent carries no "objectData". In that case the header time is blank and
	 * submit sends no objectData parameter.
	 */
	private FeedBackObjectData feedBackObjectData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTvLeft(0, R.mipmap.common_back);
		getTopbarTitle().setText(getResources().getString(R.string.call_feedback_info_title));
		initData();
	}

	private void initData() {
		feedBackObjectData = (FeedBackObjectData) getIntent().getSerializableExtra("objectData");
		logger.debug("initData: feedBackObjectData -> " + (feedBackObjectData != null ? feedBackObjectData.toString() : "null"));
		// getCallDateTime is parsed as epoch milliseconds and formatted as hours and minutes, so a
		// call at 14:05 local time puts "14:05" into the header string.
		callFeedBackHeader.setText(String.format(getString(R.string.call_feedback_info_header),
		        feedBackObjectData != null ? DateUtils.getDateString(new Date(Long.valueOf(feedBackObjectData.getCallDateTime())), "HH:mm")
		                : ""));
		loadRemoteData(true);
	}

	private void loadRemoteData(boolean isRefresh) {
		// Cancels a list request still in flight, so only the latest response fills dataList.
		if (dialProblemsRequestResult != null) {
			dialProblemsRequestResult.cancle();
			dialProblemsRequestResult = null;
		}
		Utils.showDialog(this);
		dialProblemsRequestResult = HttpRequestProxy.getInstance().request(new TypeToken<Result<List<DialProblem>>>() {
		}.getType(), R.string.action_call_list_dial_problem, null, new SubRequestCallback<List<DialProblem>>() {

			@Override
			public void success(List<DialProblem> listResult) {
				Utils.dismissDialog();
				// The response replaces the list outright rather than being appended to it.
				dataList = listResult;
				setData();
			}

			// On either failure only the dialog is closed, and the list keeps whatever it showed
			// before.
			@Override
			public void responseError(int resultCode, String errorMessage) {
				Utils.dismissDialog();
			}

			@Override
			public void serverFailure(RetrofitError error) {
				Utils.dismissDialog();
			}
		}, true, true, false);
	}

	@Override
	protected void findView() {
		super.findView();
		callFeedBackHeader = (TextView) findViewById(R.id.call_feedback_header);
		callFeedbackListView = (PullToRefreshListView) findViewById(R.id.xlv_call_feedbakc);
		callFeedbackListView.setDefaultEmptyView();
		callFeedbackListView.getRefreshableView().setCacheColorHint(0);
		// Pulling is turned off here, so the refresh callbacks below only run if the mode is
		// changed later.
		callFeedbackListView.setMode(Mode.DISABLED);
		callFeedbackListView.setOnRefreshListener(this);
		callFeedbackListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (callFeedbackAdapter == null) {
					logger.error("onItemClick: Adapter is null");
				}
				else {
					// List positions run one ahead of dataList indexes, so position 0 is ignored
					// and a click on position 3 acts on item 2.
					int reslposition = position - 1;
					if (position > 0 && reslposition < callFeedbackAdapter.getCount()) {//取消已选中项
						int i = 0;
						// Every other item is unchecked first, so at most one stays checked.
						for (DialProblem dialProblem : dataList) {
							if (i != reslposition) {
								dialProblem.setChecked(false);
							}
							i++;
						}//反选当前项
						DialProblem dialProblem = dataList.get(reslposition);
						if (dialProblem != null) {
							// Clicking the checked item unchecks it and disables submit, but the
							// tag keeps pointing at that problem either way.
							dialProblem.setChecked(!dialProblem.isChecked() ? true : false);
							callFeedBackSubmit.setTag(dialProblem);
							callFeedBackSubmit.setEnabled(dialProblem.isChecked());
						}
					}
					callFeedbackAdapter.notifyDataSetChanged();
				}
			}
		});
		callFeedBackSubmit = (TextView) findViewById(R.id.call_feedback_btn_confirm);
		callFeedBackSubmit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				submitFeedback();
			}
		});

	}

	private void setData() {
		// The first load creates the adapter and attaches it to the list. Later loads pass the new
		// list to the same adapter.
		if (callFeedbackAdapter == null) {
			callFeedbackAdapter = new CallFeedbackAdapter(dataList, R.layout.call_feedback_item);
			callFeedbackListView.setAdapter(callFeedbackAdapter);
		}
		else {
			callFeedbackAdapter.setItems(dataList);
		}
	}

	@Override
	protected void onTvLeftClick() {
		super.onTvLeftClick();
		finish();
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
	protected int getLayoutResID() {
		return R.layout.call_feedback;
	}

	private void submitFeedback() {
		if (submitRequestResult != null) {
			submitRequestResult.cancle();
			submitRequestResult = null;
		}
		Utils.showDialog(this);
		Map<String, String> paramsMap = new HashMap<String, String>();
		// The selected problem's id is written into the call data before it is serialized to JSON,
		// so the tag set by an item click must hold a DialProblem by this point.
		if (feedBackObjectData != null && callFeedBackSubmit != null) {
			feedBackObjectData.setProblemId(((DialProblem) callFeedBackSubmit.getTag()).getProblemId());
			String objectData = new Gson().toJson(feedBackObjectData);
			paramsMap.put("objectData", objectData);
		}
		paramsMap.put("versionNum", DataUtils.getVersionName());
		paramsMap.put("category", "DIAL");
		paramsMap.put("askerName", DataUtils.getDisplayName());
		paramsMap.put("companyName", DataUtils.getTenant().getServicesname());
		String mobile = "";
		// The contact number falls back in this order: the first entry of the device numbers, then
		// the second entry, then the user's mobile, then the login id. The last two are taken only
		// if they pass checkMobile. If none qualifies, an empty string is sent.
		if (StringUtils.hasLength(PhoneUtils.getDevicePhoneNumber()[0])) {
			mobile = PhoneUtils.getDevicePhoneNumber()[0];
		}
		else if (StringUtils.hasLength(PhoneUtils.getDevicePhoneNumber()[1])) {
			mobile = PhoneUtils.getDevicePhoneNumber()[1];
		}
		else if (DataUtils.getUserDetail() != null) {
			UserDetail userDetail = DataUtils.getUserDetail();
			if (StringUtils.hasLength(userDetail.getMobile()) && StringUtils.checkMobile(userDetail.getMobile())) {
				mobile = userDetail.getMobile();
			}
			else if (StringUtils.hasLength(userDetail.getLoginId()) && StringUtils.checkMobile(userDetail.getLoginId())) {
				mobile = userDetail.getLoginId();
			}
		}
		paramsMap.put("mobile", mobile);
		submitRequestResult = HttpRequestProxy.getInstance().request(Object.class, R.string.action_call_save_feedback_new, paramsMap,
		        new SubRequestCallback<Object>() {

			        @Override
			        public void success(Object o) {
				        Utils.dismissDialog();
				        Utils.showToast(R.string.call_feedback_submit_success);
				        // RESULT_OK tells the calling screen that the feedback was saved.
				        setResult(RESULT_OK);
				        finish();
			        }

			        @Override
			        public void responseError(int resultCode, String errorMessage) {
				        Utils.dismissDialog();
			        }

			        @Override
			        public void serverFailure(RetrofitError error) {
				        Utils.dismissDialog();
			        }
		        }, true);
	}

	@Override
	protected void onDestroy() {
		// Drops a pending problem-list request so its callback cannot act on this screen after it
		// is gone.
		if (dialProblemsRequestResult != null) {
			dialProblemsRequestResult.cancle();
			dialProblemsRequestResult = null;
		}
		super.onDestroy();
	}

}
