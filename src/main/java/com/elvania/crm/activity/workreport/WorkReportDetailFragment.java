/*
 * Drives a screen for writing a daily, weekly or monthly work report. The user picks a type and a
 * period, edits the summary, plan and reflections in a separate text screen, chooses checkers and
 * copy recipients through ContactsActivity, attaches files, and then saves a draft or submits. The
 * fragment's fields hold the working state; setWorkReportDate copies them into a
 * ScheduleWorkReport, and onStop stores that report as JSON in the "WorkReport" SharedPreferences
 * while auto-save is on, so initDataView can restore it later. When the arguments mark an existing
 * draft, the report is first fetched from the server and merged with any stored copy. SaveTask
 * uploads new attachments, posts the report as a multipart request and, on success, clears the
 * stored draft and closes the host activity.
 */
package com.elvania.crm.activity.workreport;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.google.gson.Gson;
import com.netease.notification.FileUploaded;
import com.umeng.analytics.MobclickAgent;
import com.elvania.crm.activity.ContactsActivity;
import com.elvania.crm.adapter.DialogItemWithColorAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.FileUpload;
import com.elvania.crm.data.model.QiniuUploadResult;
import com.elvania.crm.data.model.workreport.ScheduleWorkReport;
import com.elvania.crm.data.model.workreport.WorkReporPeopleInfo;
import com.elvania.crm.data.model.workreport.WorkReportAttachment;
import com.elvania.crm.fragment.CommonFragment;
import com.elvania.crm.listener.SearchDataSetAccessible;
import com.elvania.crm.retrofit.ProgressListener;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.DateUtils;
import com.elvania.crm.util.EmojiUtils;
import com.elvania.crm.util.FileUtils;
import com.elvania.crm.util.ImageUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.workreport.WorkReportUtil;
import com.elvania.crm.widget.customer.ListDialog;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.empty.BasicEmptyView;
import com.elvania.crm.widget.guide.CreateWorkReportGuideView;
import com.elvania.saas.crm.R;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.mime.TypedString;

/**
 * The host activity is expected to implement SearchDataSetAccessible, because the people picker
 * shares its selection through that interface. When the host does not implement it, dealCopyPeople
 * ignores picker results.
 */
public class WorkReportDetailFragment extends CommonFragment implements View.OnClickListener {

    /**
     * Row containers that act as click targets. Each one opens the editor or picker for its field,
     * and the matching tv* view shows the current value.
     */
    private View llReportType, llReportTime, llReportSummary, llReportPlan, llReportExperience,
            llReportReadPeople, llReportCopyPeople, llReportAttachment;
    /**
     * Server id of the report being edited, where -1 means a new report. doInBackground sends an
     * "id" part only when the value differs from -1. initDataView replaces it with the id of a
     * restored or fetched report.
     */
    private long id = -1;
    /**
     * Report object that serves as the local draft snapshot, serialized by saveLocal and filled by
     * setWorkReportDate and SaveTask. It can come from SharedPreferences or from the server, and
     * it is created on demand when null.
     */
    private ScheduleWorkReport workReport;
    /**
     * Set after a successful save. savaWorkReport then refuses any further save, so one fragment
     * instance posts a report at most once.
     */
    private boolean isFinishSava;

    // 请求码：摘要,计划,心得体会,批阅人,抄送人,附件
    private final int SUMMARY_FLAG = 0, PLAN_FLAG = 1, EXPERIENCE_FLAG = 2,
            READ_PEOPLE_FLAG = 3, COPY_PEOPLE_FLAG = 4, ATTACHMENT_FLAG = 5;
    /**
     * SharedPreferences keys. The first holds the full draft JSON. The other two hold the
     * comma-separated checker and copy-recipient ids remembered after a successful save.
     */
    private final String WORK_REPORT_DRAF = "workReportDraf",
            WORK_REPORT_READ_PEOPLE = "workReportReaPeople",
            WORK_REPORT_DRAF_COPY_PEOPLE = "workReportDrafCopyPeople";

    /**
     * Value labels for each row. onClick compares tvReportType's text with the three type strings
     * to choose a period picker, so that label must hold one of those strings for a picker to
     * open.
     */
    private TextView tvReportType, tvReportTime, tvReportSummary,
            tvReportPlan, tvReportExperience, tvReportReadPeople, tvReportCopyPeople,
            tvReportAttachments;
    // 工作类型（0:日报 1:周报 2:月报）
    int REPORT_TYPE = -1, REPORT_TIME_FORMAT = -1;
    /**
     * reportTime is the label shown in the time row and is saved as the create time. startDate and
     * endDate are what gets sent to the server. Daily and monthly reports use the same value for
     * all three; weekly reports take startDate and endDate from the two halves of reportTime.
     */
    private String reportTime, startDate, endDate, content, plan, realize;
    /**
     * Pattern for daily report dates. The formatted day becomes startDate, endDate and reportTime
     * at the same time.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Shows loading, content or error while an existing draft is fetched. Clicking its error view
     * retries the fetch with the current id.
     */
    private BasicEmptyView emptyView;
    /**
     * Handle to the in-flight detail request, kept so that a new fetch can cancel the previous one
     * first.
     */
    private RequestResult<ScheduleWorkReport> workDetailReportRequestResult;
    /**
     * Current attachment list. Entries that carry a file URL are already on the server and are
     * resent by key. Entries that carry only a local path are uploaded by SaveTask before the
     * report is posted.
     */
    private ArrayList<WorkReportAttachment> attachments = new ArrayList<WorkReportAttachment>();
    /**
     * participantsRead holds the checkers and participantsCopy the copy recipients.
     * filterEmployees is rebuilt on every picker launch from the current user plus the people
     * already chosen for the other role.
     */
    private ArrayList<Employee> participantsRead = new ArrayList<Employee>(), participantsCopy =
            new ArrayList<Employee>(), filterEmployees = new ArrayList<Employee>();
    /**
     * The "WorkReport" preferences file. It is assigned in initDataView, or on demand in
     * saveLocal. saveReadCopyPeople and cleanSaveData do nothing while it is null.
     */
    private SharedPreferences sharedPreferences;
    /**
     * isAutoSava decides whether onStop writes the draft. isSavaDraf chooses between draft and
     * submission, which affects validation in check(), the isdraft part and the toast texts.
     */
    private boolean isAutoSava = true, isSavaDraf = false, isDraf = false;
    /**
     * The running save, if any. Its onCancelled resets this field to null.
     */
    private SaveTask saveTask;
    /**
     * True while SaveTask is working. savaWorkReport refuses to start a second save while it is
     * set. onPreExecute sets it, and doInBackground clears it once the server has answered the
     * report post.
     */
    private boolean requesting;
    /**
     * Reset to true by every SaveTask. doInBackground sets it to false when the attachment upload
     * fails, and onPostExecute then reports the failure and closes the activity.
     */
    private boolean isSavaFile = true;


    /**
     * Compression setting returned by the attachment screen. ImageUtil uses it when shrinking
     * picture attachments and when reading their dimensions before upload.
     */
    private Common.ImageCompressibility compressibility;

    @Override
    protected int getLayoutResID() {
        return R.layout.work_report_detail;
    }

    /**
     * Whether the last detail fetch succeeded. It starts true so that a new report, which triggers
     * no fetch, counts as loaded. It is exposed through isLoadResult().
     */
    private boolean isLoadResult = true;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getArguments must be non-null at this point. "isDraf" chooses between fetching the
        // report with the "id" argument and building the form straight from local preferences.
        Bundle bundle = getArguments();
        boolean isDraf = bundle.getBoolean("isDraf", false);
        id = bundle.getLong("id", -1);
        // For an existing draft the form is filled only after the server answers, inside the
        // success callback of getDetailWorkReport. Otherwise it is filled at once from whatever
        // the preferences hold.
        if (isDraf) {
            getDetailWorkReport(id + "");
        } else {
            initDataView(null, false);
        }
    }

    /**
     * Applies the "reportType" argument, where 0 is daily, 1 weekly and 2 monthly. Any other
     * value, including the default -1, is kept in REPORT_TYPE and leaves the label untouched.
     * findView overwrites the label afterwards through WorkReportUtil in either case.
     */
    private void initReportType() {
        REPORT_TYPE = getArguments().getInt("reportType", -1);
        switch (REPORT_TYPE) {
            case 0:
                tvReportType.setText(getString(R.string.work_report_title_daily));
                REPORT_TYPE = 0;
                break;
            case 1:
                REPORT_TYPE = 1;
                tvReportType.setText(getString(R.string.work_report_title_weekly));
                break;
            case 2:
                REPORT_TYPE = 2;
                tvReportType.setText(getString(R.string.work_report_title_monthly));
                break;
        }
    }

    /**
     * Sets the default period for the current REPORT_TYPE: today for daily, the first week entry
     * for weekly and the first month entry for monthly. Copying REPORT_TYPE into
     * REPORT_TIME_FORMAT marks the shown period as matching the type, which check() compares
     * before a submission.
     */
    private void initReportTime() {
        switch (REPORT_TYPE) {
            case 0:
                long times = System.currentTimeMillis();
                Date date = new Date(times);
                endDate = startDate = reportTime = format.format(date);
                break;

            case 1:
                // Entry 0 of the DateUtils week list becomes the default. Its entries use
                // SPLIT_TIME between the two dates, and splitWeeklyReportTime depends on that
                // separator.
                List<String> weekList = DateUtils.getMondaySundayOfWeeks(0, SPLIT_TIME);
                reportTime = weekList.get(0);
                splitWeeklyReportTime();
                break;

            case 2:
                List<String> monthList = DateUtils.getLevelMonths(0);
                endDate = startDate = reportTime = monthList.get(0);
                break;

            default:
                break;
        }
        // reportTime can still be null here only if no branch above has ever set it, as with an
        // unknown type on first use.
        if (reportTime != null) {
            tvReportTime.setText(reportTime);
            REPORT_TIME_FORMAT = REPORT_TYPE;
        }
    }

    /**
     * Binds every row and label, then fills defaults from the arguments. initDataView later
     * replaces these defaults whenever a stored or fetched report exists.
     */
    @Override
    protected void findView(View contentView) {
        super.findView(contentView);
        llReportType = contentView.findViewById(R.id.ll_report_type);
        llReportTime = contentView.findViewById(R.id.ll_report_time);
        llReportSummary = contentView.findViewById(R.id.ll_report_summary);
        llReportPlan = contentView.findViewById(R.id.ll_report_plan);
        llReportExperience = contentView.findViewById(R.id.ll_report_experience);
        llReportReadPeople = contentView.findViewById(R.id.ll_report_read_people);
        llReportCopyPeople = contentView.findViewById(R.id.ll_report_copy_people);
        llReportAttachment = contentView.findViewById(R.id.ll_report_attachment);
        // 类型,时间,工作总结,工作计划,心得体会，批阅人 ，抄送人,附件
        tvReportType = ((TextView) contentView.findViewById(R.id.tv_report_type));
        tvReportTime = ((TextView) contentView.findViewById(R.id.tv_report_time));
        tvReportSummary = ((TextView) contentView.findViewById(R.id.tv_report_summary));
        tvReportPlan = ((TextView) contentView.findViewById(R.id.tv_report_plan));
        tvReportExperience = ((TextView) contentView.findViewById(R.id.tv_report_experience));
        tvReportReadPeople = ((TextView) contentView.findViewById(R.id.tv_report_read_people));
        tvReportCopyPeople = ((TextView) contentView.findViewById(R.id.tv_report_copy_people));
        tvReportAttachments = ((TextView) contentView.findViewById(R.id.tv_report_attachment));
        emptyView = ((BasicEmptyView) contentView.findViewById(R.id.emptyview));
        // 添加控件默认值
        initReportType();
        // The label is derived again through WorkReportUtil, replacing the text that
        // initReportType wrote.
        String workReportType = WorkReportUtil.getWorkReportType(REPORT_TYPE);
        tvReportType.setText(workReportType);
        // Must run after initReportType, because it reads REPORT_TYPE and writes into
        // tvReportTime.
        initReportTime();
        contentView.findViewById(R.id.work_report_detail_save_draf).setOnClickListener(this);
        contentView.findViewById(R.id.work_report_detail_commit).setOnClickListener(this);

    }

    /**
     * 初始化视图
     */
    private void initDataView(ScheduleWorkReport workReportDetail, boolean isEdit) {
        // 工作报告新手引导页
        CreateWorkReportGuideView createWorkReportGuideView =
                new CreateWorkReportGuideView(getActivity());
        createWorkReportGuideView.showView(getActivity());

        // Merge order: the stored draft JSON is loaded first. The fetched report replaces it when
        // the ids differ. Finally, the three separate text keys override summary, plan and
        // reflections whenever they are non-empty.
        sharedPreferences = MainApplication.getInstance().getSharedPreferences("WorkReport",
                Context.MODE_PRIVATE);
        String hasWorkReportStr = sharedPreferences.getString(WORK_REPORT_DRAF, null);
        if (StringUtils.hasLength(hasWorkReportStr)) {
            Gson gson = new Gson();
            workReport = gson.fromJson(hasWorkReportStr, ScheduleWorkReport.class);
        }
        // While editing, the local draft survives only when its id equals the fetched one. For
        // example, a stored id 12 and a fetched id 15 give the server copy, while 12 and 12 keep
        // the local copy with its unsent edits.
        if (isEdit && workReportDetail != null) {
            if (workReport == null || !workReportDetail.getId().equals(workReport.getId())) {
                workReport = workReportDetail;
            }
        }

        // A restored report drives every field. It also resets REPORT_TYPE, REPORT_TIME_FORMAT and
        // both dates, so the type and time checks in check() pass for it without the user picking
        // again.
        if (workReport != null) {
            Long wid = workReport.getId();
            if (wid != null) {
                id = wid;
            }
            // 类型
            tvReportType.setText(WorkReportUtil.getWorkReportType(workReport.getType()));
            // 时间
            String time = WorkReportUtil.getWorkTime(workReport.getType(), workReport.getStartdate(),
                    workReport.getEnddate());
            tvReportTime.setText(time);
            // 工作总结
            content = workReport.getContent();
            tvReportSummary.setText(content);
            // 工作计划
            plan = workReport.getPlan();
            tvReportPlan.setText(plan);
            // 心得体会
            realize = workReport.getRealize();
            tvReportExperience.setText(realize);
            // 附件
            List<WorkReportAttachment> files = workReport.getFiles();
            // The same list object is cleared and refilled. A stored report with no files
            // therefore leaves the current attachments and label as they are.
            if (null != files && files.size() > 0) {
                if (attachments != null) {
                    attachments.clear();
                }
                attachments.addAll(files);
                showAttachment(attachments);
            }
            initReportPeople(workReport.getCheckerIds(), workReport.getCcIds());
            REPORT_TYPE = workReport.getType();
            REPORT_TIME_FORMAT = workReport.getType();
            startDate = workReport.getStartdate();
            endDate = workReport.getEnddate();
        } else {
            // With no report to restore, the checker and copy ids remembered from the last
            // successful save pre-fill the two people rows.
            String checkerIds = sharedPreferences.getString(WORK_REPORT_READ_PEOPLE, null);
            String ccIds = sharedPreferences.getString(WORK_REPORT_DRAF_COPY_PEOPLE, null);
            initReportPeople(checkerIds, ccIds);
        }
        // These keys are removed by cleanSaveData. When non-empty they take priority over the
        // texts held in the report.
        String sumStr = sharedPreferences.getString("workReportSummary", null);
        String planStr = sharedPreferences.getString("workReportPlan", null);
        String realizeStr = sharedPreferences.getString("workReportExperience", null);
        if (StringUtils.hasLength(sumStr)) {
            content = sumStr;
            tvReportSummary.setText(content);
        }
        if (StringUtils.hasLength(planStr)) {
            plan = planStr;
            tvReportPlan.setText(plan);
        }
        if (StringUtils.hasLength(realizeStr)) {
            realize = realizeStr;
            tvReportExperience.setText(realize);
        }
    }

    /**
     * Resolves comma-separated id strings through WorkReportUtil. A null info or a null list keeps
     * the previous selection instead of clearing it, and the labels are then redrawn from whatever
     * lists remain.
     */
    private void initReportPeople(String checkerIds, String ccIds) {
        WorkReporPeopleInfo checkerInfo = WorkReportUtil.getEmployeeByIds(checkerIds);
        if (checkerInfo != null) {
            if (checkerInfo.getEmployeeList() != null) {
                // The cast requires WorkReportUtil to return an ArrayList.
                participantsRead = (ArrayList<Employee>) checkerInfo.getEmployeeList();
            }
        }
        WorkReporPeopleInfo ccInfo = WorkReportUtil.getEmployeeByIds(ccIds);
        if (ccInfo != null) {
            if (ccInfo.getEmployeeList() != null) {
                participantsCopy = (ArrayList<Employee>) ccInfo.getEmployeeList();
            }
        }
        // 批阅人
        if (participantsRead != null) {
            tvReportReadPeople.setText(getReadCopyerPeopleName(participantsRead));
        }
        // 抄送人
        if (participantsCopy != null) {
            tvReportCopyPeople.setText(getReadCopyerPeopleName(participantsCopy));
        }
    }


    @Override
    protected void setListener() {
        super.setListener();
        llReportType.setOnClickListener(this);
        llReportTime.setOnClickListener(this);
        llReportSummary.setOnClickListener(this);
        llReportPlan.setOnClickListener(this);
        llReportExperience.setOnClickListener(this);
        llReportReadPeople.setOnClickListener(this);
        llReportCopyPeople.setOnClickListener(this);
        llReportAttachment.setOnClickListener(this);
        // Retrying uses the id field as it is at click time, which initDataView may have updated
        // from a restored report.
        emptyView.setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {
            @Override
            public void onErrorViewClick(BaseEmptyView errorView) {
                getDetailWorkReport(id + "");
            }
        });
    }

    @Override
    public void onClick(final View v) {
        // Every branch logs its analytics event before acting, so the events record clicks and not
        // completed actions.
        switch (v.getId()) {
            case R.id.ll_report_type:
                MobclickAgent.onEvent(getActivity(), "aq_Report_type");
                setReportType();
                break;
            case R.id.ll_report_time:
                MobclickAgent.onEvent(getActivity(), "aq_Report_time");
                // The picker is chosen from the displayed label text rather than from REPORT_TYPE.
                // An unrecognised label shows a tip instead of a picker.
                if (tvReportType.getText().equals(getString(R.string.work_report_title_daily))) {
                    setReportDailyTime();
                } else if (tvReportType.getText()
                        .equals(getString(R.string.work_report_title_weekly))) {
                    setReportWeeklyTime();
                } else if (tvReportType.getText()
                        .equals(getString(R.string.work_report_title_monthly))) {
                    setReportMonthlyTime();
                } else {
                    Utils.showToast(R.string.work_report_choose_time_tip);
                }
                // Set immediately while the picker is still open, so a later check() treats the
                // period as matching the type even if the dialog is dismissed without a choice.
                REPORT_TIME_FORMAT = REPORT_TYPE;
                break;
            case R.id.ll_report_summary:
                // Each text row opens the shared text editor with the current label text and its
                // own request code. onActivityResult reads the edited text back from the
                // "hasContent" extra.
                MobclickAgent.onEvent(getActivity(), "aq_summary");
                // 工作总结
                WorkReportUtil.toInputTextActivity(this, getActivity(),
                        tvReportSummary.getText().toString(), SUMMARY_FLAG);
                break;
            case R.id.ll_report_plan:
                MobclickAgent.onEvent(getActivity(), "aq_plan");
                // 工作计划
                WorkReportUtil.toInputTextActivity(this, getActivity(),
                        tvReportPlan.getText().toString(), PLAN_FLAG);
                break;
            case R.id.ll_report_experience:
                MobclickAgent.onEvent(getActivity(), "aq_Experience");
                // 心得体会
                WorkReportUtil.toInputTextActivity(this, getActivity(),
                        tvReportExperience.getText().toString(), EXPERIENCE_FLAG);
                break;
            // Both people rows share showCopyPeople, and the flag decides which list is edited and
            // which one feeds the filter.
            case R.id.ll_report_read_people:
                MobclickAgent.onEvent(getActivity(), "aq_People_read");
                // 批阅人
                showCopyPeople(READ_PEOPLE_FLAG);
                break;
            case R.id.ll_report_copy_people:
                MobclickAgent.onEvent(getActivity(), "aq_Cc");
                // 抄送人
                showCopyPeople(COPY_PEOPLE_FLAG);
                break;
            // The attachment screen receives the current list and returns a replacement list
            // together with a compression setting.
            case R.id.ll_report_attachment:
                MobclickAgent.onEvent(getActivity(), "aq_Add_attachment");
                // 添加附件
                WorkReportUtil.toWorkReportAttachmentActivity(this, getActivity(),
                        attachments, ATTACHMENT_FLAG, true);
                break;
            // A draft save skips the required-field checks in check(), so an incomplete report can
            // still be stored on the server.
            case R.id.work_report_detail_save_draf:
                MobclickAgent.onEvent(getActivity(), "aq_Save_drafts");
                // 保存草稿
                isSavaDraf = true;
                savaWorkReport();
                break;
            case R.id.work_report_detail_commit:
                MobclickAgent.onEvent(getActivity(), "aq_Submit");
                // Submit
                isSavaDraf = false;
                savaWorkReport();
                break;

            default:
                break;
        }
    }

    /**
     * While a save is running, or after one has finished, only a warning toast appears. Otherwise
     * check() must pass before a new SaveTask starts.
     */
    private void savaWorkReport() {
        if (!requesting && !isFinishSava) {
            if (check()) {
                saveTask = new SaveTask();
                saveTask.execute();
            }
        } else {
            showToast("正在提交到服务器，请勿重复提交!");
        }
    }

    /**
     * Any result code other than RESULT_OK leaves the state untouched. People results read the
     * selection from the host activity, not from the Intent, which only needs to be non-null.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case SUMMARY_FLAG:
                    content = data.getStringExtra("hasContent");
                    tvReportSummary.setText(content);
                    break;
                case PLAN_FLAG:
                    plan = data.getStringExtra("hasContent");
                    tvReportPlan.setText(plan);
                    break;
                case EXPERIENCE_FLAG:
                    realize = data.getStringExtra("hasContent");
                    tvReportExperience.setText(realize);
                    break;
                case READ_PEOPLE_FLAG:
                    dealCopyPeople(data, READ_PEOPLE_FLAG);
                    break;
                case COPY_PEOPLE_FLAG:
                    dealCopyPeople(data, COPY_PEOPLE_FLAG);
                    break;
                case ATTACHMENT_FLAG:
                    // Replaces the whole list with the returned one. The compression setting is
                    // refreshed only when attachments remain, and an empty list clears the label.
                    attachments = (ArrayList<WorkReportAttachment>) data
                            .getSerializableExtra("attachments");
                    if (attachments != null && attachments.size() > 0) {
                        compressibility = (Common.ImageCompressibility) data
                                .getSerializableExtra("compressibility");
                        showAttachment(attachments);
                    } else {
                        tvReportAttachments.setText("");
                    }
                    break;

                default:
                    break;
            }
        }

    }

    /**
     * Writes the draft every time the fragment stops, unless auto-save has been turned off by a
     * successful save, by saveDraf, or through setAutoSava or saveNoDraf.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (isAutoSava) {
            saveLocal();
        }
    }

    /** 保存草稿 */
    private void saveLocal() {
        // Copies the current fields into workReport first, so the JSON reflects the latest edits.
        // The preferences are opened here when initDataView has not yet run, for example while a
        // draft fetch is still pending. commit() writes to disk before it returns.
        setWorkReportDate();
        Gson gson = new Gson();
        String workReportJson = gson.toJson(workReport);
        if (sharedPreferences == null) {
            sharedPreferences = MainApplication.getInstance()
                    .getSharedPreferences("WorkReport", Context.MODE_PRIVATE);
        }
        sharedPreferences.edit().putString(WORK_REPORT_DRAF, workReportJson).commit();
    }

    /**
     * Sets no arguments. onActivityCreated reads getArguments(), so the caller must attach a
     * bundle before the fragment is created.
     */
    public static WorkReportDetailFragment newInstance() {
        WorkReportDetailFragment workFragment = new WorkReportDetailFragment();
        return workFragment;
    }

    /** 设置日报，周报，月报 */
    private void setReportType() {
        // Dialog positions 0, 1 and 2 map to daily, weekly and monthly. Every pick calls
        // initReportTime, so the period is reset to the default for the new type and again matches
        // it.
        List<DialogItemWithColorAdapter.ItemWithColor> typeList =
                new ArrayList<DialogItemWithColorAdapter.ItemWithColor>();
        typeList.add(new DialogItemWithColorAdapter.ItemWithColor(getString(R.string.work_report_title_daily),
                R.color.dialog_bg_normal));
        typeList.add(new DialogItemWithColorAdapter.ItemWithColor(getString(R.string.work_report_title_weekly),
                R.color.dialog_bg_normal));
        typeList.add(new DialogItemWithColorAdapter.ItemWithColor(getString(R.string.work_report_title_monthly),
                R.color.dialog_bg_normal));
        final ListDialog listDialog = new ListDialog(getActivity());
        listDialog.setAdapter(new DialogItemWithColorAdapter(getActivity(), typeList));
        listDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        tvReportType.setText(getString(R.string.work_report_title_daily));
                        REPORT_TYPE = 0;
                        break;
                    case 1:
                        REPORT_TYPE = 1;
                        tvReportType.setText(getString(R.string.work_report_title_weekly));
                        break;
                    case 2:
                        REPORT_TYPE = 2;
                        tvReportType.setText(getString(R.string.work_report_title_monthly));
                        break;
                }
                initReportTime();
                listDialog.dismiss();
            }
        });
        listDialog.show();
    }

    /** 设置日报 */
    public void setReportDailyTime() {
        // Starts the picker at today's date. The chosen date keeps the current hour and minute,
        // but only the day part is formatted. Picking, for instance, the fifth of a month stores
        // that day in yyyy-MM-dd form as reportTime, startDate and endDate.
        final Calendar mDialogTime = Calendar.getInstance();
        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog view, int year, int month, int day) {
                mDialogTime.set(year, month, day, mDialogTime.get(Calendar.HOUR_OF_DAY),
                        mDialogTime.get(Calendar.MINUTE));
                Date dateTime = mDialogTime.getTime();
                reportTime = startDate = endDate = format.format(dateTime);
                tvReportTime.setText(reportTime);
            }
        }, mDialogTime.get(Calendar.YEAR), mDialogTime.get(Calendar.MONTH),
                mDialogTime.get(Calendar.DAY_OF_MONTH), true);
        datePickerDialog.setVibrate(true);
        datePickerDialog.setYearRange(1900, 2050);
        datePickerDialog.setCloseOnSingleTapDay(false);
        datePickerDialog.show(getActivity().getSupportFragmentManager(), "DatePickerDialog");
    }

    /***** 开始日期 " > " 结束日期 *********/
    // 7.10 > 7.14
    private static final String SPLIT_TIME = " > ";

    /** 设置周报 */
    public void setReportWeeklyTime() {
        // Lists week ranges from DateUtils, joined with the same separator that
        // splitWeeklyReportTime splits on. The chosen entry becomes reportTime and is split into
        // startDate and endDate.
        List<DialogItemWithColorAdapter.ItemWithColor> typeList =
                new ArrayList<DialogItemWithColorAdapter.ItemWithColor>();
        final List<String> weeks = DateUtils.getMondaySundayOfWeeks(2, SPLIT_TIME);
        for (String week : weeks) {
            typeList.add(new DialogItemWithColorAdapter.ItemWithColor(week, R.color.dialog_bg_normal));
        }
        final ListDialog listDialog = new ListDialog(getActivity());
        listDialog.setAdapter(new DialogItemWithColorAdapter(getActivity(), typeList));
        listDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                reportTime = weeks.get(position);
                tvReportTime.setText(reportTime);
                splitWeeklyReportTime();
                listDialog.dismiss();
            }
        });
        listDialog.show();
    }

    /**
     * Splits on ">" and trims both halves, so "7.10 > 7.14" gives a startDate of "7.10" and an
     * endDate of "7.14". reportTime must contain ">", because element 1 is read unconditionally.
     */
    public void splitWeeklyReportTime() {
        String[] time = reportTime.split(">");
        startDate = time[0].trim();
        endDate = time[1].trim();
    }

    /** 设置月报 */
    public void setReportMonthlyTime() {
        // Lists months from DateUtils. The chosen entry becomes reportTime, startDate and endDate
        // at once.
        List<DialogItemWithColorAdapter.ItemWithColor> typeList =
                new ArrayList<DialogItemWithColorAdapter.ItemWithColor>();
        final List<String> months = DateUtils.getLevelMonths(2);
        for (String month : months) {
            typeList.add(new DialogItemWithColorAdapter.ItemWithColor(month, R.color.dialog_bg_normal));
        }
        final ListDialog listDialog = new ListDialog(getActivity());
        listDialog.setAdapter(new DialogItemWithColorAdapter(getActivity(), typeList));
        listDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                endDate = startDate = reportTime = months.get(position);
                tvReportTime.setText(reportTime);
                listDialog.dismiss();
            }
        });
        listDialog.show();
    }

    /***** 批阅人和抄送人 ********/
    private void dealCopyPeople(Intent data, int flag) {
        // Only the null check is made on data; the chosen people come from the host activity's
        // shared selection. Each list is cleared and refilled in place, so other references to the
        // same list see the new selection.
        if (data != null) {
            Activity currentActivity = getActivity();
            if (currentActivity != null && currentActivity instanceof SearchDataSetAccessible) {
                if (flag == READ_PEOPLE_FLAG) {// 批阅人
                    ArrayList<Employee> partici =
                            (ArrayList<Employee>) ((SearchDataSetAccessible) currentActivity)
                                    .getSelectedDataSet();
                    if (participantsRead == null) {
                        participantsRead = new ArrayList<Employee>();
                    }
                    participantsRead.clear();
                    if (partici != null) {
                        participantsRead.addAll(partici);
                    }
                    tvReportReadPeople.setText(getReadCopyerPeopleName(participantsRead));
                } else {
                    ArrayList<Employee> partici =
                            (ArrayList<Employee>) ((SearchDataSetAccessible) currentActivity)
                                    .getSelectedDataSet();
                    if (participantsCopy == null) {
                        participantsCopy = new ArrayList<Employee>();
                    }
                    participantsCopy.clear();
                    if (partici != null) {
                        participantsCopy.addAll(partici);
                    }
                    if (participantsCopy != null) {
                        tvReportCopyPeople.setText(String
                                .valueOf(getReadCopyerPeopleName(participantsCopy)));
                    }
                }
            }
        }
    }

    /**
     * Joins at most three display names and adds "..." when there are more. Tracing five people A
     * to E: count 1 adds A, counts 2 and 3 add ",B" and ",C", and count 4 adds "..." and stops,
     * giving "A,B,C...". An empty or null list gives "".
     */
    private String getReadCopyerPeopleName(ArrayList<Employee> readPeople) {
        StringBuffer buffer = new StringBuffer();
        if (readPeople != null) {
            int count = 0;
            for (Employee e : readPeople) {
                count++;
                if (count == 4) {
                    buffer.append("...");
                    break;
                }
                if (count > 1 && count < 4) {
                    buffer.append(",");
                }
                String string = e.getDisplayName();
                buffer.append(string);
            }
        } else {
            logger.error("getReadCopyerPeopleName() -> Param employees is null");
        }
        return buffer.toString();
    }

    /** 显示批阅人和抄送人 -- ContactsActivity */
    private void showCopyPeople(int flag) {
        // The filter is rebuilt from the current user, created from DataUtils.getUserId(), plus
        // everyone already chosen for the other role. The host's selection is then cleared and
        // primed with this role's current list, and the picker result comes back under the same
        // request code as the flag.
        filterEmployees.clear();
        Employee employee = new Employee(DataUtils.getUserId(), null, null);
        filterEmployees.add(employee);
        Intent lIntent = new Intent(getActivity(), ContactsActivity.class);
        lIntent.putExtra("module", Common.Module.CUSTEMP.getValue());
        lIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (flag == READ_PEOPLE_FLAG) {// 批阅人列表
            if (participantsCopy == null) {
                participantsCopy = new ArrayList<Employee>();
            }
            filterEmployees.addAll(participantsCopy);
            if (getActivity() != null && getActivity() instanceof SearchDataSetAccessible) {
                ((SearchDataSetAccessible) getActivity()).clear();
                ((SearchDataSetAccessible) getActivity()).setSelectedDataSet(participantsRead);
                ((SearchDataSetAccessible) getActivity())
                        .setFilterDataSet(filterEmployees);
            }
            startActivityForResult(lIntent, READ_PEOPLE_FLAG);
        } else {
            if (participantsRead == null) {
                participantsRead = new ArrayList<Employee>();
            }
            filterEmployees.addAll(participantsRead);
            if (getActivity() != null && getActivity() instanceof SearchDataSetAccessible) {
                ((SearchDataSetAccessible) getActivity()).clear();
                ((SearchDataSetAccessible) getActivity()).setSelectedDataSet(participantsCopy);
                ((SearchDataSetAccessible) getActivity())
                        .setFilterDataSet(filterEmployees);
            }
            startActivityForResult(lIntent, COPY_PEOPLE_FLAG);
        }
    }

    /** 保存工作报告失败 */
    private void SavaFailTip(boolean isFinish) {
        // Stores the form locally before the toast and the optional finish, so the user's input
        // survives when the activity closes. The toast wording follows isSavaDraf.
        saveLocal();
        if (isSavaDraf) {
            showToast(R.string.work_report_savedraf_fail);
        } else {
            showToast(R.string.work_report_filter_add_failed);
        }
        if (getActivity() != null && isFinish) {
            getActivity().finish();
        }
    }

    /** 给每个附件字段列表追加分隔符 */
    private void addString(StringBuffer fileAccessTypeList, StringBuffer itemTypeList,
            StringBuffer fileKeyList, StringBuffer fileNameList, StringBuffer fileSizeList) {
        // Every value is followed by a comma, which keeps the five lists aligned position by
        // position. doInBackground strips the final comma from all five lists at once.
        fileAccessTypeList.append(",");
        itemTypeList.append(",");
        fileKeyList.append(",");
        fileNameList.append(",");
        fileSizeList.append(",");
    }

    /**
     * The three text fields overwrite the report only when non-empty, and the emoji-filtered text
     * is kept in the fields as well. Ids are joined with one separator per gap whatever their
     * value, so ids 7, null and 9 give "7,,9".
     */
    private void setWorkReportDate() {
        if (workReport == null) {
            workReport = new ScheduleWorkReport();
        }
        workReport.setFiles(attachments);
        // type
        workReport.setType(REPORT_TYPE);
        if (StringUtils.hasLength(content)) {
            content = EmojiUtils.filter(content);
            workReport.setContent(content);
        }
        if (StringUtils.hasLength(plan)) {
            plan = EmojiUtils.filter(plan);
            workReport.setPlan(plan);
        }
        if (StringUtils.hasLength(realize)) {
            realize = EmojiUtils.filter(realize);
            workReport.setRealize(realize);
        }
        workReport.setStartdate(startDate);
        workReport.setEnddate(endDate);
        workReport.setCreateTime(reportTime);
        if (participantsRead != null) {
            int index = 0;
            String readPeople = "";
            for (Employee emp : participantsRead) {
                Long empId = emp.getId();
                if (empId != null) {
                    readPeople = readPeople.concat(String.valueOf(empId));
                }
                if (index < participantsRead.size() - 1) {
                    readPeople = readPeople.concat(",");
                }
                index++;
            }
            workReport.setCheckerIds(readPeople);
        }
        if (participantsCopy != null) {
            int index = 0;
            String copyPeople = "";
            for (Employee emp : participantsCopy) {
                Long empId = emp.getId();
                if (empId != null) {
                    copyPeople = copyPeople.concat(String.valueOf(empId));
                }
                if (index < participantsCopy.size() - 1) {
                    copyPeople = copyPeople.concat(",");
                }
                index++;
            }
            workReport.setCcIds(copyPeople);
        }
    }

    /**
     * Also adopts the given list as attachments, which requires an ArrayList. Each name's
     * extension is classified through FileUtils.isPictrue, and the label shows the file and
     * picture counts.
     */
    private void showAttachment(List<WorkReportAttachment> result) {
        int fileCount = 0, imageCount = 0;
        if (result != null) {
            attachments = (ArrayList<WorkReportAttachment>) result;
            for (WorkReportAttachment att : result) {
                String fileExt = FileUtils.getExtension(att.getName());
                boolean isImage = FileUtils.isPictrue(fileExt);
                if (isImage) {
                    imageCount++;
                } else {
                    fileCount++;
                }
            }
        }
        tvReportAttachments.setText(fileCount + "个[文件]  " + imageCount + "张[图片]");
    }

    /**
     * Applies only to submissions, and the first failing rule shows its toast. The rules require a
     * type, a period, a period matching the type (a weekly type with a monthly period fails), a
     * non-empty summary and at least one checker. Plan and reflections stay optional.
     */
    private boolean check() {
        if (!isSavaDraf) {
            if (REPORT_TYPE == -1) {
                showToast("请填写工作报告类型");
                return false;
            } else if (REPORT_TIME_FORMAT == -1) {
                showToast("请填写工作报告时间");
                return false;
            } else if (REPORT_TYPE != REPORT_TIME_FORMAT) {
                showToast("报告时间和报告类型不符合");
                return false;
            } else if (TextUtils.isEmpty(content)) {
                showToast("请填写报告总结");
                return false;
            } else if (participantsRead == null || participantsRead.size() == 0) {
                showToast("请填写批阅人");
                return false;
            }
        }
        return true;
    }

    /**
     * Runs after a successful save so that the next new report starts with the same people. An
     * empty list is not written, so the previously stored ids for that role stay in place.
     */
    private void saveReadCopyPeople() {
        if (sharedPreferences != null) {
            String peopleReadStr = changeIdToString(participantsRead);
            if (StringUtils.hasLength(peopleReadStr)) {
                sharedPreferences.edit().putString(WORK_REPORT_READ_PEOPLE, peopleReadStr).commit();
            }
            String peopleDrafCopyStr = changeIdToString(participantsCopy);
            if (StringUtils.hasLength(peopleDrafCopyStr)) {
                sharedPreferences.edit()
                        .putString(WORK_REPORT_DRAF_COPY_PEOPLE, peopleDrafCopyStr).commit();
            }
        }
    }

    /**
     * Appends each id and a comma between them. For ids 3, 5 and 8, index is 0 and then 1 when
     * commas are added, and the last id adds none, giving "3,5,8".
     */
    private String changeIdToString(ArrayList<Employee> employees) {
        StringBuilder builder = new StringBuilder();
        if (employees != null) {
            int index = 0;
            for (Employee employee : employees) {
                builder.append(employee.getId());
                if (index < employees.size() - 1) {
                    builder.append(",");
                    index++;
                }
            }
        } else {
            logger.error("changeIdToString() -> Param employees is null");
        }
        return builder.toString();
    }

    /**
     * Lets the host switch off the onStop save, for example when it handles saving itself.
     */
    public void setAutoSava(boolean isAutoSava) {
        this.isAutoSava = isAutoSava;
    }

    /**
     * Public entry that saves as a server draft without validation. Auto-save is turned off first,
     * so onStop does not also write a local copy.
     */
    public void saveDraf() {
        isAutoSava = false;
        isSavaDraf = true;
        savaWorkReport();
    }

    /**
     * Drops the stored draft and sets the auto-save flag. The remembered checker and copy ids are
     * kept.
     */
    public void saveNoDraf(boolean isAutoSava) {
        this.isAutoSava = isAutoSava;
        cleanSaveData();
    }

    /**
     * Removes the draft JSON and the three text keys, but not the checker and copy id keys, so
     * later new reports still start with those people.
     */
    private void cleanSaveData() {
        if (sharedPreferences != null) {
            sharedPreferences.edit().remove(WORK_REPORT_DRAF).commit();
            sharedPreferences.edit().remove("workReportSummary").commit();
            sharedPreferences.edit().remove("workReportPlan").commit();
            sharedPreferences.edit().remove("workReportExperience").commit();
        }

    }

    /** 查看工作报告详情 */
    private void getDetailWorkReport(final String id) {
        // Shows the loading state and cancels any earlier request before sending a new one.
        // Success fills the form with the server copy in edit mode. Both failure paths show the
        // error view and mark the load as failed for isLoadResult().
        emptyView.showLoading(null);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("id", id);
        if (workDetailReportRequestResult != null) {
            workDetailReportRequestResult.cancle();
            workDetailReportRequestResult = null;
        }
        workDetailReportRequestResult =
                HttpRequestProxy.getInstance().request(ScheduleWorkReport.class,
                        R.string.action_work_report_detail, params,
                        new SubRequestCallback<ScheduleWorkReport>() {
                            @Override
                            public void success(ScheduleWorkReport result) {
                                emptyView.showContent();
                                isLoadResult = true;
                                initDataView(result, true);
                            }

                            @Override
                            public void responseError(int resultCode, String resultContent) {
                                isLoadResult = false;
                                emptyView.showError();
                            }

                            @Override
                            public void serverFailure(RetrofitError retrofitError) {
                                emptyView.showError();
                                isLoadResult = false;
                            }
                        }, false);
    }

    /**
     * Runs the attachment upload and the report post off the main thread. The returned Result is
     * always null; the outcome is carried by isSavaFile, requesting, isFinishSava and the side
     * effects on preferences and the activity.
     */
    class SaveTask extends
            AsyncTask<String, Integer, com.elvania.crm.data.model.Result<ScheduleWorkReport>> {
        /**
         * Handles to both blocking requests, kept so that onCancelled can cancel whichever is
         * still running.
         */
        private RequestResult<ScheduleWorkReport> workReportResultRequestResult;
        private RequestResult<List<FileUploaded>> fileUploadedListRequestResult;

        /**
         * Cancels both requests and clears the outer saveTask reference.
         */
        @Override
        protected void onCancelled() {
            if (workReportResultRequestResult != null) {
                workReportResultRequestResult.cancle();
                workReportResultRequestResult = null;
            }
            if (fileUploadedListRequestResult != null) {
                fileUploadedListRequestResult.cancle();
                fileUploadedListRequestResult = null;
            }
            saveTask = null;
            super.onCancelled();
        }

        /**
         * Shows the progress dialog, marks the save as running and resets the upload flag before
         * the background work starts.
         */
        @Override
        protected void onPreExecute() {
            showDialog();
            requesting = true;
            isSavaFile = true;
            super.onPreExecute();
        }

        @Override
        protected com.elvania.crm.data.model.Result<ScheduleWorkReport> doInBackground(
                String... params) {
            // Cancels any report request left on this task, and creates workReport when the form
            // has never been synced into one.
            if (workReportResultRequestResult != null) {
                workReportResultRequestResult.cancle();
                workReportResultRequestResult = null;
            }
            if (workReport == null) {
                workReport = new ScheduleWorkReport();
            }

            // The multipart body always carries type and both dates. Content is added only when
            // non-empty, while plan and reflections are added whenever they are non-null, after
            // emoji filtering.
            Map<String, Object> partsMap = new HashMap<String, Object>();
            // 工作报告类型
            partsMap.put("type", new TypedString(String.valueOf(REPORT_TYPE)));
            workReport.setType(REPORT_TYPE);
            // 工作总结
            if (StringUtils.hasLength(content)) {
                content = EmojiUtils.filter(content);
                workReport.setContent(content);
                partsMap.put("content", new TypedString(content));
            }
            if (plan != null) {
                // 工作计划
                plan = EmojiUtils.filter(plan);
                partsMap.put("plan", new TypedString(plan));
                workReport.setPlan(plan);
            }

            if (realize != null) {
                // 心得体会
                realize = EmojiUtils.filter(realize);
                partsMap.put("realize", realize);
                workReport.setRealize(realize);
            }
            // 开始日期
            partsMap.put("startdate", new TypedString(String.valueOf(startDate)));
            // 结束日期
            partsMap.put("enddate", new TypedString(String.valueOf(endDate)));
            workReport.setCreateTime(reportTime);
            // 批阅人
            if (participantsRead != null) {
                int index = 0;
                String readPeople = "";
                for (Employee emp : participantsRead) {
                    Long empId = emp.getId();
                    if (empId != null) {
                        readPeople = readPeople.concat(String.valueOf(empId));
                    }
                    if (index < participantsRead.size() - 1) {
                        readPeople = readPeople.concat(",");
                    }
                    index++;
                }
                partsMap.put("checkerIds", new TypedString(readPeople));
            }
            // 抄送人
            if (participantsCopy != null) {
                int index = 0;
                String copyPeople = "";
                for (Employee emp : participantsCopy) {
                    Long empId = emp.getId();
                    if (empId != null) {
                        copyPeople = copyPeople.concat(String.valueOf(empId));
                    }
                    if (index < participantsCopy.size() - 1) {
                        copyPeople = copyPeople.concat(",");
                    }
                    index++;
                }
                partsMap.put("ccIds", new TypedString(copyPeople));
            }
            // A draft save sends "0" and a submission sends "1".
            String isdraft = "1";
            if (isSavaDraf) {
                isdraft = "0";
            }
            if (id != -1) {
                partsMap.put("id", String.valueOf(id));
            }
            partsMap.put("isdraft", isdraft);
            List<WorkReportAttachment> isSavaAttachmentsList =
                    new ArrayList<WorkReportAttachment>();
            List<FileUpload> fileUploadList = new ArrayList<FileUpload>();
            File tmpFile = null;
            for (WorkReportAttachment item : attachments) {
                String fileUrl = item.getFileUrl();
                if (StringUtils.hasLength(fileUrl)) {
                    isSavaAttachmentsList.add(item);
                } else {
                    FileUpload fileUpload = new FileUpload();
                    String filePath = item.getFilePath();
                    if (filePath != null) {
                        filePath = filePath.replace("file://", "");
                        // Pictures are compressed first, and their MIME type and size are read
                        // from the compressed file. Other files are sent as they are, with the
                        // MIME type taken from the file.
                        if (FileUtils.isPictrue(item.getFileExt())) {
                            tmpFile = ImageUtil.compressImagePixels(filePath, compressibility);
                            fileUpload.setIsImageType(true);
                            BitmapFactory.Options opts =
                                    ImageUtil.getImageOptions(tmpFile.getPath(), compressibility);
                            fileUpload.setMime(opts.outMimeType);
                            fileUpload.setWidth(opts.outWidth);
                            fileUpload.setHeight(opts.outHeight);
                        } else {
                            tmpFile = new File(filePath);
                            fileUpload.setIsImageType(false);
                            fileUpload.setMime(FileUtils.getMimeType(tmpFile));
                        }
                        fileUpload.setFileAccessType("open");
                        fileUpload.setItemType(Common.Module.WORK_REPORT.getName());
                        fileUpload.setFile(tmpFile);
                        fileUploadList.add(fileUpload);
                    }
                }
            }

            List<FileUploaded> fileUploadedList = null;
            // The upload blocks this thread. Only a result code that maps to SUCCESS_OK counts as
            // success. Any other outcome clears isSavaFile and returns early, so the report itself
            // is never posted and onPostExecute reports the failure.
            if (fileUploadList.size() > 0) {
                if (fileUploadedListRequestResult != null) {
                    fileUploadedListRequestResult.cancle();
                    fileUploadedListRequestResult = null;
                }
                fileUploadedListRequestResult =
                        HttpRequestProxy.getInstance().upload(fileUploadList, null, null, false);
                try {
                    if (fileUploadedListRequestResult != null
                            && Common.HttpStatusCode.SUCCESS_OK
                                    .equals(Common.HttpStatusCode.valueOf(fileUploadedListRequestResult
                                            .getResultCode()))) {
                        fileUploadedList = fileUploadedListRequestResult.getResultData();
                    } else {
                        isSavaFile = false;
                        return null;
                    }
                } catch (Exception e) {
                    logger.error(e.getStackTrace().toString());
                    isSavaFile = false;
                    return null;
                }
            }
            // Attachment parts are sent only when at least one uploaded or existing file is
            // present.
            if ((fileUploadedList != null && fileUploadedList.size() > 0)
                    || isSavaAttachmentsList.size() > 0) {
                StringBuffer fileAccessTypeList = new StringBuffer();
                StringBuffer itemTypeList = new StringBuffer();
                StringBuffer fileKeyList = new StringBuffer();
                StringBuffer fileNameList = new StringBuffer();
                StringBuffer fileSizeList = new StringBuffer();
                // Newly uploaded files are listed first, then existing ones. An upload entry
                // without a Qiniu result is skipped in all five lists together, which keeps them
                // aligned.
                if (fileUploadedList != null) {
                    for (FileUploaded uploaded : fileUploadedList) {
                        QiniuUploadResult qiniuUploadResult = uploaded.getQiniuUploadResult();
                        if (qiniuUploadResult != null) {
                            fileAccessTypeList.append(qiniuUploadResult.getFileAccessType());
                            itemTypeList.append(qiniuUploadResult.getItemType());
                            fileKeyList.append(qiniuUploadResult.getKey());
                            fileNameList.append(qiniuUploadResult.getName());
                            fileSizeList.append(qiniuUploadResult.getSize());
                            addString(fileAccessTypeList, itemTypeList, fileKeyList, fileNameList,
                                    fileSizeList);
                        }
                    }
                }
                // An existing file is referenced by the path part of its URL, so a URL whose path
                // is /a/b.png yields the key "/a/b.png". The literal "path" remains when the URL
                // cannot be parsed.
                for (WorkReportAttachment item : isSavaAttachmentsList) {
                    String fileUrl = item.getFileUrl();
                    String path = "path";
                    try {
                        path = new URL(fileUrl).getPath();
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                    fileAccessTypeList.append("open");
                    itemTypeList.append(item.getModule());
                    fileKeyList.append(path);
                    fileNameList.append(item.getName());
                    fileSizeList.append(item.getFilesize());
                    addString(fileAccessTypeList, itemTypeList, fileKeyList, fileNameList,
                            fileSizeList);
                }
                String fileAccessType = fileAccessTypeList.toString();
                String itemType = itemTypeList.toString();
                String fileKey = fileKeyList.toString();
                String fileName = fileNameList.toString();
                String fileSize = fileSizeList.toString();
                // Removes the trailing comma from each list, so two attachments turn "open,open,"
                // into "open,open". All five lists end with a comma here, so trimming one
                // character from each is consistent.
                if (StringUtils.hasLength(fileAccessType) && fileAccessType.length() > 1) {
                    fileAccessType = fileAccessType.substring(0, fileAccessType.length() - 1);
                    itemType = itemType.substring(0, itemType.length() - 1);
                    fileKey = fileKey.substring(0, fileKey.length() - 1);
                    fileName = fileName.substring(0, fileName.length() - 1);
                    fileSize = fileSize.substring(0, fileSize.length() - 1);
                }
                partsMap.put("fileAccessTypeList", new TypedString(fileAccessType));
                partsMap.put("itemTypeList", new TypedString(itemType));
                partsMap.put("fileKeyList", new TypedString(fileKey));
                partsMap.put("fileNameList", new TypedString(fileName));
                partsMap.put("fileSizeList", new TypedString(fileSize));
                // The storage type is sent only together with the attachment lists.
                partsMap.put("storeType", new TypedString(String.valueOf(1)));
            }

            // Posts the report and blocks until the server answers. Transfer progress is forwarded
            // through publishProgress.
            workReportResultRequestResult =
                    HttpRequestProxy.getInstance().upload(ScheduleWorkReport.class,
                            R.string.action_work_report_addWorkReport, partsMap,
                            "Upload Approve info", new ProgressListener() {
                                @Override
                                public void transferred(long num, long totalSize) {
                                    publishProgress(Long.valueOf(num).intValue());
                                }
                            }, null, true);
            try {
                // Success means the response carries report data. Auto-save is then disabled, the
                // local draft is cleared, a local broadcast announces the change, the people are
                // remembered and the activity finishes with RESULT_OK. isFinishSava then blocks
                // any further save.
                if (workReportResultRequestResult != null
                        && workReportResultRequestResult.getResultData() != null) {
                    isAutoSava = false;
                    cleanSaveData();
                    Intent intent = new Intent();
                    intent.setAction("com.action.workreport.info.update");
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    ScheduleWorkReport workParam = workReportResultRequestResult.getResultData();
                    if (workParam != null) {
                        if (isSavaDraf) {
                            showToast(R.string.work_report_savedraf_success);
                        } else {
                            showToast(R.string.work_report_filter_add_success);
                        }
                        saveReadCopyPeople();
                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            activity.setResult(Activity.RESULT_OK);
                            activity.finish();
                        }
                    }
                    requesting = false;
                    isFinishSava = true;
                } else {
                    // Stores the form locally, shows the failure toast and closes the activity.
                    SavaFailTip(true);
                    requesting = false;
                }
            } catch (Exception e) {
                logger.debug(Utils.getStackTrace(e));
            }
            return null;
        }

        /**
         * Always dismisses the dialog. Only upload failures are reported here, because failures of
         * the report post are already handled inside doInBackground.
         */
        @Override
        protected void onPostExecute(com.elvania.crm.data.model.Result<ScheduleWorkReport> result) {
            dismissDialog();
            if (!isSavaFile) {
                SavaFailTip(true);
            }
        }
    }

    /**
     * Lets the host know whether the draft fetch failed, so it can react before leaving the
     * screen.
     */
    public boolean isLoadResult() {
        return isLoadResult;
    }


}
