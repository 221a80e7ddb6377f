/*
 * Lists the log entries (Dynamic items) of a work report, with pull-to-refresh disabled. onCreate
 * shows WorkReportDetailActivity.logItems directly, and that static list must already be filled.
 * loadData can instead request the report detail by id and append its items to allItems. The
 * adapter is built once and later calls only swap its list.
 */
package com.elvania.crm.activity.workreport;

import android.os.Bundle;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.adapter.workreport.WorkReportLogAdapter;
import com.elvania.crm.data.model.dynamic.Dynamic;
import com.elvania.crm.data.model.workreport.ScheduleWorkReport;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.workreport.WorkReportUtil;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

public class WorkReportLogActivity extends CommonActivity {
	
	/**
	 * Taken from the "id" extra, or -1 when absent, and only sent as the request parameter.
	 */
	private long id;
	
	private PullToRefreshListView prListView;
	
	/**
	 * Items are appended to this list on each loaded report and never cleared here.
	 */
	private List<Dynamic> allItems = new ArrayList<Dynamic>();
	
	private WorkReportLogAdapter adapter;
	
	private RequestResult<ScheduleWorkReport> reportRequestResult;
		
	@Override
	protected int getLayoutResID() {
		return R.layout.activity_work_report_detail;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTvLeft(0, R.mipmap.common_back);
		getTopbarTitle().setText(R.string.task_log);
		id = getIntent().getLongExtra("id", -1);
		showData(WorkReportDetailActivity.logItems);
	}
	
	@Override
	protected void findView() {
		super.findView();
		prListView = (PullToRefreshListView) findViewById(R.id.comment_list);
		prListView.setDefaultEmptyView();
		prListView.setMode(PullToRefreshBase.Mode.DISABLED);
	}

	@Override
    protected void setListener() {
    	super.setListener();
    }
	
	@Override
	protected void onTvLeftClick() {
		finish();
	}
	
	private void loadData() {
		// Cancels any outstanding request first, so only the latest callback updates the list.
		if (reportRequestResult != null) {
			reportRequestResult.cancle();
			reportRequestResult = null;
		}
		
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("id", String.valueOf(id));
		
		prListView.showLoading(null);	
		reportRequestResult = HttpRequestProxy.getInstance().request(ScheduleWorkReport.class, R.string.action_work_report_detail, paramsMap, new SubRequestCallback<ScheduleWorkReport>() {
			@Override
			public void success(ScheduleWorkReport report) {	
				showData(report);
				prListView.onRefreshComplete(true);
				prListView.showEmpty(null);
			}
			
			public void responseError(int errorCode, String errorMessage) {
				prListView.showError(null);
				prListView.onRefreshComplete(true);
			}
			
			@Override
			public void serverFailure(RetrofitError error) {
				prListView.onRefreshComplete(true);
				prListView.showError(null);
			}
		}, false);
	}
	
	/**
	 * 显示每一页数据
	 * 
	 * @param report 详情对象
	 */
	private void showData(ScheduleWorkReport report) {
		// Items go through WorkReportUtil.dealDiscussion before being appended.
		List<Dynamic> resulItems = report.getDynamicResult().getItems();
		WorkReportUtil.dealDiscussion(resulItems);
		if (resulItems != null) {
			allItems.addAll(resulItems);
		}
		showData(allItems);
	}
	
	/**
	 * 显示数据列表
	 *
	 * @param dynamicItems 返回的数据列表
	 */
	public void showData(List<Dynamic> dynamicItems) {
		// The first call binds the adapter to the given list, which from onCreate is logItems
		// itself. Later calls pass a new list through setListData.
		if (adapter == null) {
			adapter = new WorkReportLogAdapter(this, dynamicItems);
			prListView.setAdapter(adapter);
		} else {
			adapter.setListData(dynamicItems);
		}
		
	}
}
