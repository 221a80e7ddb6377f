/*
 * Shows one work report's details in a list header, with its replies and approvals listed below,
 * and lets the user step up and down through a list of report ids passed in by the caller.
 * onCreate reads the id, position and id list, registers two local broadcast receivers and calls
 * loadData. loadData fills allItems with locally stored dynamics, fetches the report from the
 * server and passes it to showData, which fills the header views and hands allItems to the list
 * adapter. Replies and reviews are written in another screen, with types 22 and 21, and the
 * receivers respond to those types by inserting the new item or reloading. Leaving the screen
 * after a report has loaded sets a result for the caller.
 */
package com.elvania.crm.activity.workreport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.adapter.DialogItemIntAdapter;
import com.elvania.crm.adapter.workreport.WorkReportReplyApprovalAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.holder.SearchDataSetHolder;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.dynamic.Dynamic;
import com.elvania.crm.data.model.workreport.ScheduleWorkReport;
import com.elvania.crm.data.model.workreport.WorkReportAttachment;
import com.elvania.crm.data.model.workreport.WorkReportCheckInfo;
import com.elvania.crm.listener.SearchDataSetAccessible;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.TextViewLinkUtils;
import com.elvania.crm.util.UserIconUtil;
import com.elvania.crm.util.ViewHelper;
import com.elvania.crm.util.dynamic.DynamicUtil;
import com.elvania.crm.util.workreport.WorkReportUtil;
import com.elvania.crm.widget.RoundCircleImageView;
import com.elvania.crm.widget.customer.ListDialog;
import com.elvania.crm.widget.empty.BasicEmptyView;
import com.elvania.crm.widget.guide.WorkReportDetailGuideView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

/**
 * 工作报告详情
 *
 */
public class WorkReportDetailActivity extends CommonActivity implements View.OnClickListener, SearchDataSetAccessible<Employee> {

	/**
	 * Selection value meaning "do not scroll": setSelection ignores it, so a plain load leaves the
	 * list at the top.
	 */
	private final int NORMAL_POSITION = 0;
	// 名字
	private TextView tvName;
	// 时间
	private TextView tvTime;
	// 报告周期
	private TextView tvreportTime;
	// 类型
	private TextView tvType;
	// 内容
	private TextView tvContent;
	// 工作计划
	private TextView tvPlan;
	// 工作总结
	private TextView tvRealize;
	// 相关附件
	private LinearLayout llAttachment;
	// 审阅人
	private LinearLayout llChecker;
	// 抄送人
	private LinearLayout llCoppyer;
	// 批阅
	private TextView tvCheck;
	// 回复
	private TextView tvReply;
	// 审阅人
	private TextView tvChecker;
	// 抄送人
	private TextView tvCoppyer;
	private LinearLayout llLogLayout;
	// 提交人的头像
	private RoundCircleImageView ivIcon;

	/**
	 * Last report passed to showData with a non-null value; it stays null until the first
	 * successful load, and onClick does nothing while it is null.
	 */
	private ScheduleWorkReport report;
	/**
	 * Id of the report being requested; it comes from the "id" extra (default -1) and changes when
	 * the user steps through workIdList.
	 */
	private Long id;
	private String content;
	private ArrayList<WorkReportAttachment> attachments;
	private PullToRefreshListView prListView;
	private WorkReportReplyApprovalAdapter adapter;
	private View headerView;
	private TextView tvAttachment;
	/**
	 * Locally stored dynamics for the report, followed by the server's items; loadData clears and
	 * refills it on each load.
	 */
	private List<Dynamic> allItems = new ArrayList<Dynamic>();
	private ImageView lookTypeImg;
	ListDialog mDialog;
	BroadcastReceiver dynamicAddReceiver;
	BroadcastReceiver dynamicDataReceiver;
	private BasicEmptyView basicEmptyView;
	/**
	 * Static list that onDestroy resets to null; it is not read or written elsewhere in this
	 * class.
	 */
	public static List<Dynamic> logItems;
	/**
	 * Index of id inside workIdList, or -1 when no "position" extra was given; stepping to the
	 * next report then starts at index 0.
	 */
	private int currentPosition = -1;
	/**
	 * Report ids as strings, parsed with Long.valueOf when stepping; null disables both arrows.
	 */
	private List<String> workIdList = null;
	private View checkerAboveLayout;
	// id and position of the report currently shown
	private Long loadedId;
	/**
	 * Only the success callback sets these, so they stay at null and -1 until a report has loaded.
	 */
	private int loadedPosition = -1;

	@Override
	protected int getLayoutResID() {
		return R.layout.activity_work_report_detail;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setTvLeft(0, R.mipmap.common_back);
		super.getTopbarTitle().setText(R.string.work_report);
		Intent intent = getIntent();
		// Read before registering the receivers and calling loadData, because both use id and
		// currentPosition.
		id = intent.getLongExtra("id", -1);
		currentPosition = intent.getIntExtra("position", -1);
		workIdList = intent.getStringArrayListExtra("workIdList");
		setTvRightLastDraw(R.mipmap.icon_arrow_up);
		setTvRightNext(0, R.mipmap.icon_arrow_down);
		// The arrows stay hidden until setButtonEnabled runs after the first report is shown.
		getTvRightLast().setVisibility(View.INVISIBLE);
		getTvRightNext().setVisibility(View.INVISIBLE);
		registerdDynamicAddReceiver();
		registerdDynamicDataReceiver();
		loadData(NORMAL_POSITION);

	}

	private void registerdDynamicAddReceiver() {
		dynamicAddReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Listens for a newly created dynamic; only types 21 (review) and 22 (reply) are
				// inserted at the head of the adapter, and only once the adapter exists.
				Dynamic dynamic = (Dynamic) intent.getSerializableExtra("dynamic");
				if (dynamic != null) {
					if(adapter != null){
						int dynamicType = intent.getIntExtra("Send_Dynamic_Type", -100);
						switch (dynamicType) {
							case 21:
							case 22:// 回复
								adapter.addFirstData(dynamic);
	
								// Scrolls to the last header index, where the replies begin;
								// setSelection skips the scroll when this works out to 0.
								setSelection(prListView.getRefreshableView().getHeaderViewsCount() - 1);
								break;
							default:
								break;
						}
					}
				}
			}
		};
		IntentFilter filter = new IntentFilter("ccom.elvania.crm.DYNAMIC_ADD");
		LocalBroadcastManager.getInstance(this).registerReceiver(dynamicAddReceiver, filter);
	}

	private void registerdDynamicDataReceiver() {
		dynamicDataReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Type 21 (review done) sets the result flag and then falls through to the reply
				// case, so both reload and scroll to the replies; type 23 reloads without
				// scrolling.
				int dynamicType = intent.getIntExtra("mDynamicType", -1);
				switch (dynamicType) {
					case 21:
						WorkReportDetailActivity.this.setResult();
					case 22:// 回复
						loadData(prListView.getRefreshableView().getHeaderViewsCount() - 1);
	
						break;
					case 23:
						loadData(NORMAL_POSITION);
	
						break;
						default:
							break;
				}
	
			}
		};
		IntentFilter filter = new IntentFilter("ccom.elvania.crm.DYNAMIC_DATA_REFRESH");
		LocalBroadcastManager.getInstance(this).registerReceiver(dynamicDataReceiver, filter);
	}

	/**
	 * Marks the outcome for the caller with RESULT_OK and a "checkSuccessfully" extra of true.
	 */
	private void setResult() {
		Intent data = new Intent();
		 data.putExtra("checkSuccessfully", true);
		 setResult(RESULT_OK, data);
	}

	@Override
	protected void findView() {
		super.findView();
		tvReply = (TextView) findViewById(R.id.tv_reply);
		tvCheck = (TextView) findViewById(R.id.tv_check);
		prListView = (PullToRefreshListView) findViewById(R.id.comment_list);
		// Pull-to-refresh is turned off; loads happen only through loadData.
		prListView.setMode(PullToRefreshBase.Mode.DISABLED);
		// The header is inflated against the list without being attached, then added by
		// addHeaderView below, so its views are reachable before any data arrives.
		headerView = LayoutInflater.from(this).inflate(R.layout.work_report_detail_header, prListView.getRefreshableView(), false);
		checkerAboveLayout = headerView.findViewById(R.id.checker_abvoe_layout);
		ivIcon = (RoundCircleImageView) headerView.findViewById(R.id.iv_icon);
		tvName = (TextView) headerView.findViewById(R.id.tv_name);
		tvTime = (TextView) headerView.findViewById(R.id.tv_time);
		tvreportTime = (TextView) headerView.findViewById(R.id.tv_report_time);
		tvType = (TextView) headerView.findViewById(R.id.tv_type);
		tvContent = (TextView) headerView.findViewById(R.id.tv_content);
		tvPlan = (TextView) headerView.findViewById(R.id.tv_plan);
		tvRealize = (TextView) headerView.findViewById(R.id.tv_realize);
		tvAttachment = (TextView) headerView.findViewById(R.id.tv_attachment);
		llAttachment = (LinearLayout) headerView.findViewById(R.id.ll_attachment);
		llChecker = (LinearLayout) headerView.findViewById(R.id.ll_checker);
		llCoppyer = (LinearLayout) headerView.findViewById(R.id.ll_coppyer);
		llLogLayout = (LinearLayout) headerView.findViewById(R.id.work_report_detail_log_ll);

		tvChecker = (TextView) headerView.findViewById(R.id.tv_checker);
		tvCoppyer = (TextView) headerView.findViewById(R.id.tv_coppyer);
		lookTypeImg = (ImageView)headerView.findViewById(R.id.work_report_detail_header_looktype);
		// This adds one header view, so getHeaderViewsCount counts it.
		prListView.getRefreshableView().addHeaderView(headerView);
		basicEmptyView = (BasicEmptyView) findViewById(R.id.report_datail_emptyVieww);
	}

	@Override
	protected void onTvLeftClick() {
		// The receivers are unregistered here, before finish, so no broadcast arriving during
		// teardown reloads the screen; onDestroy unregisters them again.
		if (dynamicDataReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(dynamicDataReceiver);
		}
		if (dynamicAddReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(dynamicAddReceiver);
		}
		setCurrentUserAction();
		finish();
	}
	
	 /**
	  * Any exit after a report has loaded returns the success flag, whether or not the user
	  * reviewed it.
	  */
	 private void setCurrentUserAction() {
 		if (report != null) {
 			setResult();
 		}
	 }

	 @Override
	 public void onBackPressed() {
	 	setCurrentUserAction();
	 	super.onBackPressed();
	 }


	@Override
	public void onTvRightNextClick() {
		// Steps to the next id. With 3 ids at position 2, 2+1 >= 3, so a toast is shown and
		// nothing loads; at position 0 it moves to 1 and reloads.
		if(workIdList == null){
			return;
		}
		if((currentPosition+1) >= workIdList.size()){
			showToast("没有下一份工作报告的数据了");
			return;
		}
		if((currentPosition+1) < workIdList.size()){
			currentPosition++;
			id = Long.valueOf(workIdList.get(currentPosition));
			loadData(NORMAL_POSITION);
		}
	}

	@Override
	protected void onTvRightLastClick() {
		if(workIdList == null){
			return;
		}
		// Steps back only while a lower index exists; at position 0 the tap does nothing.
		if((currentPosition-1)>=0 && (currentPosition-1)<workIdList.size()){
			currentPosition--;
			id = Long.valueOf(workIdList.get(currentPosition));
			loadData(NORMAL_POSITION);
		}
	}


	private void loadData(final int selectionPosition) {
		// The local dynamics for this id are loaded first, so they come before the server's items
		// in the list.
		allItems.clear();
		List<Dynamic> filedItems =  DynamicUtil.getAllDynamicByGroupId(String.valueOf(id), 1);
		if(filedItems != null){
			allItems.addAll(filedItems);
		}
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("id", String.valueOf(id));
		// Shows the loading state; every callback below replaces it with content or an error.
		basicEmptyView.showLoading(null);
		HttpRequestProxy.getInstance().request(ScheduleWorkReport.class, R.string.action_work_report_detail, paramsMap, new SubRequestCallback<ScheduleWorkReport>() {
			@Override
			public void success(ScheduleWorkReport data) {
				basicEmptyView.showContent();
				prListView.onRefreshComplete(true);
				// Remembered only on success, so serverFailure can step back to the last report
				// that actually loaded.
				loadedId = id;
				loadedPosition = currentPosition;
				showData(data, selectionPosition);
			}

			@Override
			public void responseError(int resultCode, String errorMessage) {
				showToast(errorMessage);
				basicEmptyView.showError(null);
				// Closes the screen when the server says the report no longer exists or was
				// deleted; any other error keeps the screen open with the error view.
				if (errorMessage != null && errorMessage.contains("报告不存在或已被删除!")) {
					finish();
				}
			}

			@Override
			public void serverFailure(RetrofitError error) {
				basicEmptyView.showError(null);
				// On network failure the last report shown is drawn again, and id and position
				// return to it. If nothing has loaded yet, report is null and showData leaves the
				// screen untouched apart from the error view.
				if (report != null) {
					id = loadedId;
					currentPosition = loadedPosition;
					allItems.clear();
					List<Dynamic> loadedItems = DynamicUtil.getAllDynamicByGroupId(String.valueOf(id), 1);
					if (loadedItems != null) {
						allItems.addAll(loadedItems);
					}
				}
				// With report null, showData does nothing and the error view stays.
				showData(report, selectionPosition);
			}
		}, false);
	}

	/**
	 * Fills the header from data and appends its dynamics to allItems; a null report is ignored.
	 */
	private void showData(ScheduleWorkReport data, int selectionPosition) {
		if (data != null) {
			this.report = data;
			Long reporter = data.getReporter();
			int type = data.getType();
			String name = DataUtils.getEmployeeName(reporter);
			tvName.setText(name);
			UserIconUtil.loadUserIcon(reporter, new SimpleImageLoadingListener(){
				@Override
			     public void onLoadingComplete (String imageUri, View view, Bitmap loadedImage) {
					ivIcon.setImageBitmap(loadedImage);
				}
			});
			
			// Listeners are attached here rather than in findView, so taps before the first load
			// reach no handler.
			ivIcon.setOnClickListener(this);
			llChecker.setOnClickListener(this);
			llCoppyer.setOnClickListener(this);
			tvReply.setOnClickListener(this);
			llLogLayout.setOnClickListener(this);
			tvContent.setOnLongClickListener(new MyOnLongClickListener());
			tvPlan.setOnLongClickListener(new MyOnLongClickListener());
			tvRealize.setOnLongClickListener(new MyOnLongClickListener());

			tvReply.setVisibility(View.VISIBLE);

			List<WorkReportCheckInfo> checkInfos = data.getCheckInfo();
			// A checker who has not yet reviewed the report is offered the review.
			tvCheck.setVisibility(View.GONE);
			if (checkInfos != null) {
				for (WorkReportCheckInfo info : checkInfos) {
					if (info.getCheckerId().equals(DataUtils.getUserId()) && info.getStatus() == 0) {
						tvCheck.setVisibility(View.VISIBLE);
						tvCheck.setOnClickListener(this);
					}
				}
			}

			if (data.getCcIds() != null) {
				String[] ccIds = data.getCcIds().split(",");
				for (String id : ccIds) {
					if (id.equals(String.valueOf(DataUtils.getUserId()))) {
					}
				}
			}

			content = data.getContent();
			String plan = data.getPlan();
			String realize = data.getRealize();
			// Empty fields are cleared and hidden rather than left, so text from the previous
			// report does not linger after stepping.
			if (StringUtils.hasLength(content)) {
				tvContent.setVisibility(View.VISIBLE);
				tvContent.setText(content);
			} else {
				tvContent.setText("");
				tvContent.setVisibility(View.GONE);
			}

			if (StringUtils.hasLength(plan)) {
				tvPlan.setVisibility(View.VISIBLE);
				tvPlan.setText(plan);
			} else {
				tvPlan.setText("");
				tvPlan.setVisibility(View.GONE);
			}

			if (StringUtils.hasLength(realize)) {
				tvRealize.setVisibility(View.VISIBLE);
				tvRealize.setText(data.getRealize());
			} else {
				tvRealize.setText("");
				tvRealize.setVisibility(View.GONE);
			}

			tvTime.setText(data.getCreatedDate());
			tvreportTime.setText(WorkReportUtil.getWorkTime(data.getType(), data.getStartdate(), data.getEnddate()));
			tvType.setText(getTypeString(type));
			TextViewLinkUtils.autoLink(tvContent, 1);
			TextViewLinkUtils.autoLink(tvPlan, 1);
			TextViewLinkUtils.autoLink(tvRealize, 1);
			// Both lines show at most three names; see getNamesByIds.
			tvChecker.setText(getNamesByIds(data.getCheckerIds()));
			tvCoppyer.setText(getNamesByIds(data.getCcIds()));
			// Status 0 shows the "not approved" icon; any other value shows the "approved" icon.
			if (data.getStatus() == 0) {
				lookTypeImg.setImageResource(R.mipmap.workreport_not_appoval_icon);
			} else {
				lookTypeImg.setImageResource(R.mipmap.workreport_already_appoval_icon);
			}
			attachments = (ArrayList<WorkReportAttachment>)data.getFiles();
			// The attachment click listener is attached only when there is at least one file; the
			// count is shown as a number followed by a Chinese counter word.
			if (attachments != null && attachments.size() > 0) {
				llAttachment.setOnClickListener(this);
				tvAttachment.setText(attachments.size() + "个");
			} else {
				tvAttachment.setText("0个");
			}

			List<Dynamic> items = data.getDynamicResult().getItems();
			// The server's items are passed through dealDiscussion before being appended after the
			// local ones.
			WorkReportUtil.dealDiscussion(items);

			if (items != null) {
				allItems.addAll(items);
			}

			showData(allItems, selectionPosition);
			// Arrow visibility depends on currentPosition, which has already been moved by the
			// step that caused this load.
			setButtonEnabled();
			// 头部布局完成后按其高度显示引导页
			 ViewTreeObserver observer = checkerAboveLayout.getViewTreeObserver();
	         // Waits for the header to be laid out so its height is known, shows the guide at that
	         // height, then removes the listener so this load shows it only once.
	         observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
	             @Override
	             public void onGlobalLayout() {
	            	 WorkReportDetailGuideView workReportDetailGuideView = new WorkReportDetailGuideView(WorkReportDetailActivity.this);
	            	 int tvHeigh = checkerAboveLayout.getHeight();
	            	 workReportDetailGuideView.showView(prListView,tvHeigh);
	                 checkerAboveLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	             }
	         });
		}
	}

	/**
	 * With 3 ids, position 0 hides the up arrow, position 2 hides the down arrow and position 1
	 * shows both; with no list, both stay hidden.
	 */
	private void setButtonEnabled() {
		if(workIdList != null && workIdList.size() != 0){
			if(currentPosition <= 0){
				getTvRightLast().setVisibility(View.INVISIBLE);
			}else{
				getTvRightLast().setVisibility(View.VISIBLE);
			}
			if(currentPosition >= workIdList.size()-1){
				getTvRightNext().setVisibility(View.INVISIBLE);
			}else{
				getTvRightNext().setVisibility(View.VISIBLE);
			}
		}else{
			getTvRightLast().setVisibility(View.INVISIBLE);
			getTvRightNext().setVisibility(View.INVISIBLE);
		}
		
	}

	/**
	 * Turns a comma-separated id list into names, cut off after three. For "1,2,3,4,5" the fourth
	 * pass appends "..." and stops, giving "A,B,C..."; "1,2" gives "A,B"; an empty or null string
	 * returns null.
	 */
	private String getNamesByIds(String ccIds) {
		String names = null;
		if (StringUtils.hasLength(ccIds)) {
			String[] ccIdsSplit = ccIds.split(",");
			if (ccIdsSplit != null) {
				StringBuilder namesBuffer = new StringBuilder();
				int totalCount = 0;
				for (String id : ccIdsSplit) {
					totalCount++;
					if (totalCount == 4) {
						namesBuffer.append("...");
						break;
					}
					if (totalCount > 1 && totalCount < 4) {
						namesBuffer.append(",");
					}
					// Each part must parse as a long; a non-numeric part makes Long.valueOf throw
					// NumberFormatException.
					String empName = DataUtils.getEmployeeName(Long.valueOf(id));
					namesBuffer.append(empName);
				}
				return namesBuffer.toString();
			}
		}
		return names;
	}

	/**
	 * Maps 0, 1 and 2 to the daily, weekly and monthly labels; any other type gives an empty
	 * string.
	 */
	private String getTypeString(int type) {
		String typeStr = "";
		switch (type) {
		case 0:
			typeStr = "日报";
			break;
		case 1:
			typeStr = "周报";
			break;
		case 2:
			typeStr = "月报";
			break;
		}
		return typeStr;
	}
	
	@Override
	public void onClick(View v) {
		if(report != null){
			switch (v.getId()) {
				case R.id.iv_icon:
					WorkReportUtil.toUserDynamicActivity(this, report.getCreatedBy());
					break;
				case R.id.ll_attachment:
					WorkReportUtil.toWorkReportAttachmentActivity(null, this, attachments, 0, false);
					break;
				case R.id.tv_reply:
					// Reply and review open the same create screen with types 22 and 21, the same
					// values the broadcast receivers test for when the new dynamic comes back.
					WorkReportUtil.toDynamicCreateActivity(this, 3, id, content, 22);
					break;
				case R.id.tv_check:
					WorkReportUtil.toDynamicCreateActivity(this, 3, id, content, 21);
					break;
				// Checkers and copied users open the same screen, told apart by whether the
				// "checkerIds" or "ccIds" extra is set; check info is passed only when it is
				// non-empty.
				case R.id.ll_checker:
					if(!TextUtils.isEmpty(report.getCheckerIds())){
						Intent checkerIntent = new Intent(this, WorkReportCheckerActivity.class);
						checkerIntent.putExtra("checkerIds", report.getCheckerIds());
						List<WorkReportCheckInfo> checkInfos = report.getCheckInfo();
						if (checkInfos != null && checkInfos.size() > 0) {
							checkerIntent.putExtra("checkInfos", (ArrayList<WorkReportCheckInfo>) checkInfos);
						}
						startActivity(checkerIntent);
					}else{
						showToast("没有批阅人");
					}
					
					break;
				case R.id.ll_coppyer:
					if(!TextUtils.isEmpty(report.getCcIds())){
						Intent coppyerIntent = new Intent(this, WorkReportCheckerActivity.class);
						coppyerIntent.putExtra("ccIds", report.getCcIds());
						List<WorkReportCheckInfo> checkInfos = report.getCheckInfo();
						if (checkInfos != null && checkInfos.size() > 0) {
							coppyerIntent.putExtra("checkInfos", (ArrayList<WorkReportCheckInfo>) checkInfos);
						}
						startActivity(coppyerIntent);
					}else{
						showToast("没有抄送人");
					}
					break;
				case R.id.work_report_detail_log_ll:
					WorkReportUtil.toLogActivity(this,id);
					break;
			}
		}
	}

	/**
	 * The SearchDataSetAccessible methods below all delegate to this holder.
	 */
	private SearchDataSetHolder<Employee> searchDataSetHolder = new SearchDataSetHolder<Employee>();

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
	
	 @Override
	 protected void onDestroy() {
		 if (dynamicDataReceiver != null) {
			 LocalBroadcastManager.getInstance(this).unregisterReceiver(dynamicDataReceiver);
		 }
		 if (dynamicAddReceiver != null) {
			 LocalBroadcastManager.getInstance(this).unregisterReceiver(dynamicAddReceiver);
		 }
		 super.onDestroy();
		 // Cleared after super.onDestroy, so the static list holds nothing once this screen is
		 // gone.
		 logItems = null;
	 }

	/**
	 * Creates the adapter on the first call and afterwards replaces its items, so the list keeps
	 * one adapter across every report shown.
	 */
	public void showData(List<Dynamic> data, final int selectionPosition) {
		if (adapter == null) {
			adapter = new WorkReportReplyApprovalAdapter(this, data, null, 23, Common.ItemTypeEnum.Workreport.getValue());
			prListView.setAdapter(adapter);
		} else {
			adapter.setItems(data);
			adapter.notifyDataSetChanged();
		}
		setSelection(selectionPosition);
	}

	private void setSelection(final int selectionPosition) {
		if (selectionPosition != NORMAL_POSITION) {
			// The scroll is posted 200 ms later so the list has time to take in the new data
			// before selection moves.
			prListView.postDelayed(new Runnable() {
				public void run() {
				prListView.getRefreshableView().setSelection(selectionPosition);
				}
			}, 200); 
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A plain substring match on the comma-separated ids, so an id that is contained in a longer
	 * id also counts.
	 */
	private boolean currentUserIsChecker(String checkerIds) {
		if (!TextUtils.isEmpty(checkerIds)) {
			Long tenantId = DataUtils.getUserId();
			if (checkerIds.contains(String.valueOf(tenantId))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Handles the copy dialog: it dismisses the dialog first, then row 0 copies the captured text
	 * when it is not empty.
	 */
	class MyDialogItemClickListener3 implements AdapterView.OnItemClickListener {

		private String text;

		public MyDialogItemClickListener3(String text) {
			super();
			this.text = text;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
			if (mDialog != null) {
				mDialog.dismiss();
			}
			switch (position) {
			case 0:
				if (!TextUtils.isEmpty(text)) {
					ViewHelper.copy(text);
				}
				break;
			}

		}
	}

	/**
	 * Long-press on content, plan or summary opens a one-row copy dialog holding the trimmed text
	 * of the view pressed; mDialog is kept so the item click can dismiss it.
	 */
	class MyOnLongClickListener implements View.OnLongClickListener {

		@Override
		public boolean onLongClick(View v) {
			String text = ((TextView) v).getText().toString().trim();
			List<Integer> mDialogItems = new ArrayList<Integer>();
			mDialogItems.add(R.string.dynamic_comment_copy);
			mDialog = new ListDialog(WorkReportDetailActivity.this);
			mDialog.setAdapter(new DialogItemIntAdapter(WorkReportDetailActivity.this, mDialogItems));
			mDialog.setOnItemClickListener(new MyDialogItemClickListener3(text));
			mDialog.show();
			// Returning true consumes the long-press, so no normal click follows it.
			return true;
		}

	}
}
