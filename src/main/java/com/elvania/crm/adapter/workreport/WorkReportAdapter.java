/*
 * Feeds a swipeable list of work reports. Each row shows a title built from the report type (0
 * daily, 1 weekly, anything else monthly) and from whether the current user wrote it, plus a
 * report period and a draft or read status. Tapping a row opens the editor for drafts or the
 * detail screen for other reports, passing the ids of all non-draft reports and the tapped
 * report's index among them. The swipe action offers deletion behind a confirm dialog. A
 * successful delete sends a local broadcast instead of editing the adapter's own list.
 */
package com.elvania.crm.adapter.workreport;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.elvania.crm.activity.workreport.WorkReportCreateActivity;
import com.elvania.crm.activity.workreport.WorkReportDetailActivity;
import com.elvania.crm.activity.workreport.WorkReportSearchFragment;
import com.elvania.crm.data.model.workreport.ScheduleWorkReport;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.DateUtils;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.attendance.AttendanceUtil;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.crm.widget.swipeLayout.SwipeLayoutAdapter;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import retrofit.RetrofitError;

/**
 * 工作报告列表adapter
 */
public class WorkReportAdapter extends SwipeLayoutAdapter<ScheduleWorkReport> {
    /**
     * Host activity, also copied into the inherited mContext in the constructor; used for strings,
     * colors and the confirm dialog.
     */
    private FragmentActivity context;
    /**
     * Fragment that launches the create and detail screens, so their results come back to it with
     * request code 1.
     */
    private Fragment fragment;
    /**
     *工作报告列表
     */
    private List<ScheduleWorkReport> items = new ArrayList<>();

    private boolean isMyReport;

    /**
     * Index of the last tapped report within the non-draft id list built by getWorkId; starts at
     * -1 and keeps its old value when the tapped id is not found.
     */
    private int currentPosition = -1;

    private WorkReportSearchFragment searchFragment;

    /**
     * Handle of the latest delete request, kept so that a new delete can cancel the previous one
     * before starting.
     */
    RequestResult<Object> delWorkReport;

    /**
     * The list is kept by reference, so changes the caller makes show up after
     * notifyDataSetChanged; the window width goes to the swipe base class along with the row and
     * action layouts.
     */
    public WorkReportAdapter(Fragment fragment, List<ScheduleWorkReport> items, boolean isMyReport) {
        super(fragment.getContext(), R.layout.work_report_main_item, R.layout.customer_list_action2, DisplayUtil.getWindowWidth());
        this.context = fragment.getActivity();
        this.mContext = context;
        this.items = items;
        this.fragment  = fragment;
        this.items = items;
        this.isMyReport = isMyReport;
    }

    /**
     * 设置查询
     * @param searchFragment
     */
    public void setSearchFragment(WorkReportSearchFragment searchFragment) {
        this.searchFragment = searchFragment;
    }
    /**
     * 获取数据列表
     * @return
     */
    public List<ScheduleWorkReport> getItems() {
        return items;
    }
    /**
     * 设置数据列表
     */
    public void setItems(List<ScheduleWorkReport> items) {
        // Swaps the list reference without notifying; the caller must call notifyDataSetChanged
        // afterwards.
        this.items = items;
    }
    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows instead of failing.
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(final int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    @Override
    public void setContentView(final View contentView, final int position, HorizontalScrollView itemScrollView) {
        // Lets the swipe base class bind its part of the row first, then fills the three text
        // views from the report at this position.
        super.setContentView(contentView, position, itemScrollView);
        TextView reporDateTv = (TextView) contentView.findViewById(R.id.report_main_item_date);
        TextView reporTypeTv = (TextView) contentView.findViewById(R.id.report_main_item_type);
        TextView reporUserTv = (TextView) contentView.findViewById(R.id.report_main_item_user);
        final ScheduleWorkReport report = items.get(position);
        int reportType = report.getType();
        long userId = DataUtils.getUserId();
        // Unboxing the reporter into a long makes the comparisons with userId below value
        // comparisons.
        long  reporter = report.getReporter();
        String repportTime ="";
        // Daily report: the subSting(..., 4) piece of today's date is compared with the same piece
        // of the start date; when they match, the shorter subSting(..., 5, 10) slice is shown,
        // otherwise the subSting(..., 10) slice.
        if (reportType == 0) {//日报
            String dateEN = AttendanceUtil.subSting(DateUtils.getDateEN(new Date()), 4);
            String reDate = AttendanceUtil.subSting(report.getStartdate(), 4);
            if (dateEN.equals(reDate)) {
                repportTime =AttendanceUtil.subSting(report.getStartdate(), 5, 10);
            } else {
                repportTime =AttendanceUtil.subSting(report.getStartdate(), 10);
            }
            // A match shows the "my" title, otherwise the reporter name in 【】 brackets before the
            // daily title.
            if (userId == reporter) {
                reporDateTv.setText("  我的" + context.getString(R.string.work_report_title_daily));
            } else {
                reporDateTv.setText("【" + report.getReportName() + "】的" + context.getString(R.string.work_report_title_daily));
            }
        } else if (reportType == 1) {//周报
            if (userId == reporter) {
                reporDateTv.setText("  我的" + context.getString(R.string.work_report_title_weekly));
            } else {
                reporDateTv.setText("【" + report.getReportName() + "】的" + context.getString(R.string.work_report_title_weekly));
            }
            // Weekly report: the current year from AttendanceUtil is compared with the
            // subSting(..., 4) piece of the end date, and the start and end slices are joined with
            // "~" in the same short or long form.
            String dateEN = AttendanceUtil.getYear();
            String reDate =  AttendanceUtil.subSting(report.getEnddate(), 4);
            if (dateEN.equals(reDate)) {
                repportTime =AttendanceUtil.subSting(report.getStartdate(), 5, 10) +"~"+AttendanceUtil.subSting(report.getEnddate(), 5, 10);
            } else {
                repportTime =AttendanceUtil.subSting(report.getStartdate(), 10) +"~"+AttendanceUtil.subSting(report.getEnddate(), 10);
            }
        } else {//月报
            if (userId == reporter) {
                reporDateTv.setText("  我的" + context.getString(R.string.work_report_title_monthly));
            } else {
                reporDateTv.setText("【" + report.getReportName() + "】的" + context.getString(R.string.work_report_title_monthly));
            }
            // Monthly and any other type: only the subSting(..., 7) piece of the start date is
            // shown, with no year comparison.
            repportTime = AttendanceUtil.subSting(report.getStartdate(), 7);
        }
        reporUserTv.setText("   报告时间: "+repportTime);
        // Drafts show the draft label; other reports show unread for status 0 and read for any
        // other status, each with its own text color.
        if (isDraf(report.getIsdraft())) {
            reporTypeTv.setText(context.getString(R.string.work_report_status_savedraf));
        } else {
            if (report.getStatus() == 0) {
                reporTypeTv.setTextColor(context.getResources().getColor(R.color.swipe_action_2));
                reporTypeTv.setText(context.getString(R.string.work_report_status_item_notread2));
            } else {
                reporTypeTv.setTextColor(context.getResources().getColor(R.color.swipe_action_4));
                reporTypeTv.setText(context.getString(R.string.work_report_status_item_hadread));
            }
        }
        // The listener captures this row's report, so a recycled view is rebound to its new report
        // the next time this method runs.
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drafts reopen the create screen in draft mode with their id.
                if (isDraf(report.getIsdraft())) {
                    Intent intent =new Intent(fragment.getActivity(), WorkReportCreateActivity.class);
                    intent.putExtra("id", report.getId());
                    intent.putExtra("isDraf", true);
                    fragment.startActivityForResult(intent, 1);
                } else {
                    long id = report.getId();
                    // getWorkId must run before the position extra is read, because it sets
                    // currentPosition as a side effect. Example: items [draft, id 5, id 7] with id
                    // 7 tapped give workIdList ["5", "7"] and currentPosition 1.
                    List<String> workIdList = getWorkId(id);
                    Intent intent =new Intent(fragment.getActivity(), WorkReportDetailActivity.class);
                    intent.putExtra("id", id);
                    intent.putExtra("position",currentPosition);
                    if (workIdList != null) {
                        // The cast holds because getWorkId builds an ArrayList.
                        intent.putStringArrayListExtra("workIdList", (ArrayList<String>) workIdList);
                    }
                    fragment.startActivityForResult(intent, 1);
                }
             }
        });
    }

    @Override
    public void setActionView(View convertView, int position, HorizontalScrollView itemScrollView) {
        // The delete action shows for drafts, or for unread (status 0) reports written by the
        // current user; otherwise it is hidden so a recycled row does not keep a stale button.
        final ScheduleWorkReport report = items.get(position);
        TextView tvAction2 = (TextView) convertView.findViewById(R.id.action_2);
        if (isDraf(report.getIsdraft()) || (report.getStatus() == 0 && report.getReporter().equals(DataUtils.getUserId()))) {
            tvAction2.setVisibility(View.VISIBLE);
            tvAction2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    createDialog(report);
                }
            });
        } else {
            tvAction2.setVisibility(View.GONE);
        }
    }
    /**
     * 对话框
     *
     */
    private void createDialog(final ScheduleWorkReport report) {
        // mContext is cast to FragmentActivity; the constructor sets it from
        // fragment.getActivity().
        final ConfirmDialog confirmDialog = new ConfirmDialog((FragmentActivity) mContext);
        confirmDialog.setMessageText(mContext.getString(R.string.work_report_delete_tip));
        confirmDialog.setCenter(true);
        confirmDialog.setmCancelText(mContext.getString(R.string.cancel));
        confirmDialog.setShowConfirm(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog closes before the request starts, and the request shows its own
                // progress dialog.
                confirmDialog.dismiss();
                delWorkReport(report);
            }
        });
        confirmDialog.show();
    }

    /**
     * 是否是草稿
     *
     * @param draf
     * @return
     */
    private boolean isDraf(String draf) {
        // Only the exact string "0" counts as a draft; null and every other value give false.
        boolean isdraf = true;
        if (!"0".equals(draf)) {
            isdraf = false;
        }
        return isdraf;
    }
    /**
     * 移除
     * @param workReport
     */
    private void removWorkReport(ScheduleWorkReport workReport) {
        // Removes by equals and refreshes; a null list or a null report is ignored.
        if (items != null && workReport != null) {
            items.remove(workReport);
            notifyDataSetChanged();
        }
    }
    /**
     * 删除
     * @param workReport
     */
    private void delWorkReport( final ScheduleWorkReport workReport) {
        // Cancels any earlier delete still held in the field before starting a new one.
        if (delWorkReport != null) {
            delWorkReport.cancle();
            delWorkReport = null;
        }
        // The progress dialog is closed in each of the three callbacks below.
        Utils.showDialog(null);
        HashMap<String, String> map = new HashMap<>();
        // The server reads the ids as a string under "ids"; here it holds a single id, such as
        // "42".
        map.put("ids", "" + workReport.getId());
        delWorkReport = HttpRequestProxy.getInstance().request(Object.class,
                R.string.action_work_report_deleteReports, map, new SubRequestCallback<Object>() {
                    @Override
                    public void success(Object result) {
                        // On success the list is not edited here; the broadcast with action
                        // com.action.workreport.info.update lets any receiver registered for that
                        // action react.
                        Utils.dismissDialog();
                        Utils.showToast(mContext.getResources().getString(R.string.work_report_delete_success));
                        Intent intent = new Intent();
                        intent.setAction("com.action.workreport.info.update");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                       }
                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        // Errors only close the progress dialog, and the report stays in the list.
                        Utils.dismissDialog();
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        Utils.dismissDialog();
                     }
                }, true);
    }

    /**
     * 获取工作报告id
     * @return
     */
    private List<String> getWorkId(long currentId) {
        // Collects the ids of non-draft reports in list order, as strings for the intent extra;
        // drafts are skipped, so positions count only non-draft rows.
        List<String> workIdList = new ArrayList<>();
        if (items != null && items.size() > 0) {
            for (ScheduleWorkReport workReport : items) {
                if (!isDraf(workReport.getIsdraft())) {
                    long id = workReport.getId();
                    if (currentId == id) {
                        // The size before adding is the index this id is about to take.
                        currentPosition = workIdList.size();
                    }
                    workIdList.add(String.valueOf(id));
                }
            }
        }
        return workIdList;
    }

}
