/*
 * Shows one schedule task and lets the user create or edit it, then submits the form to the
 * server. The static newInstance factories pack a Bundle that onActivityCreated unpacks, relying
 * on findView having already looked up the views it writes to. A new task gets defaults: times,
 * the current user as manager, and an optional locked relation. An existing one is fetched by
 * loadData, shown by showDetail, cached by saveOrUpdate and completed by loadAttachment. Picker
 * results return through onActivityResult into the form fields, each change calls
 * editListener.onEdit to enter edit mode, and the save button runs SaveTask, which uploads local
 * files, posts every field as multipart parts and closes the host activity on success.
 */
package com.elvania.crm.activity.task;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.google.gson.reflect.TypeToken;
import com.netease.notification.FileUploaded;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;
import com.elvania.crm.activity.BusinessSearchActivity;
import com.elvania.crm.activity.ContactsActivity;
import com.elvania.crm.activity.im.ImagePagerViewActivity;
import com.elvania.crm.activity.tag.TagActivity;
import com.elvania.crm.adapter.DialogItemStrAdapter;
import com.elvania.crm.adapter.DialogItemTAdapter;
import com.elvania.crm.adapter.task.TaskAttachmentFileAdapter;
import com.elvania.crm.adapter.task.TaskAttachmentPictrueAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.constant.Config;
import com.elvania.crm.data.constant.RequestCode;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.FileUpload;
import com.elvania.crm.data.model.Menu;
import com.elvania.crm.data.model.QiniuUploadResult;
import com.elvania.crm.data.model.mail.MailAttachment;
import com.elvania.crm.data.model.task.ScheduleTask;
import com.elvania.crm.data.model.task.ScheduleTaskDetail;
import com.elvania.crm.data.model.task.ScheduleTask_Employee;
import com.elvania.crm.data.model.task.Tag;
import com.elvania.crm.data.model.task.TaskAttachment;
import com.elvania.crm.data.model.task.TaskResult;
import com.elvania.crm.fragment.CommonFragment;
import com.elvania.crm.fragment.TaskFragment2;
import com.elvania.crm.listener.SearchDataSetAccessible;
import com.elvania.crm.retrofit.ProgressListener;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.storage.dao.EmployeeDaoImpl;
import com.elvania.crm.storage.dao.task.ScheduleTaskDaoImpl;
import com.elvania.crm.storage.dao.task.ScheduleTask_EmployeeDaoImpl;
import com.elvania.crm.storage.dao.task.TaskAttachmentDaoImpl;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.DateUtils;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.FileUtils;
import com.elvania.crm.util.ImageUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.task.TaskUtils;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.crm.widget.customer.ListDialog;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.empty.BasicEmptyView;
import com.elvania.saas.crm.R;

import java.io.File;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;
import retrofit.mime.TypedString;

/**
 * Implements View.OnClickListener so that the single onClick method serves every row and drawer
 * entry registered in setListener, dispatching on the view id.
 */
public class TaskDetailFragment extends CommonFragment implements View.OnClickListener {

    /**
     * Written only by the id-based newInstance; being static, it keeps the module of the most
     * recent such call for every instance, and onClick refuses the relation picker when it equals
     * Activity.
     */
    private static String currentModule;
    private Logger logger = LoggerFactory.getLogger(TaskDetailFragment.class);
    /**
     * Task id from the arguments, with -1 meaning a task that is being created; isCreate, the
     * choice between save and update actions, and the result toasts all test this value.
     */
    private Long id;
    private Activity context;
    // 所属业务属性
    private Long rootid;
    /**
     * Parent task id; -1 means no parent, and SaveTask sends parentid only when it is set and not
     * -1. rootid above follows the same rule.
     */
    private Long parentid;
    private String parentName;
    private String dynamic_content;
    /**
     * Id of the related business record; SaveTask sends it only when it is neither null nor -1,
     * together with the matching itemName shown on the relation row.
     */
    private Long itemid;
    private String itemName;
    private String module;
    private String dynamic_id;
    private Long managerId;
    private String managerName;
    private String taskName;
    /**
     * Progress code shown through tvStatus and also stored as that view's tag; SaveTask sends it
     * unconditionally, so a new task submits its initial -1 unless a progress result has changed
     * it.
     */
    private int progress = -1;
    private Long startTime;
    private Long endTime;
    /**
     * Priority code in the range 3 to 6, mapped to the four importance and urgency levels by
     * showPriority; dialog positions 0 to 3 become codes by adding 3, and check rejects codes 0, 1
     * and 2.
     */
    private int priority = 3;
    /**
     * Reminder lead time in milliseconds before the end time: 0 means no reminder and -1 means on
     * time, which SaveTask sends as the end time itself. Other values come from the fixed list in
     * selectRemindTime.
     */
    private Long alertTime;
    private ArrayList<Tag> tags;
    /**
     * Index of the chosen reminder option, 0 to 10, matching the list in selectRemindTime; -1
     * until a reminder has been picked or derived by getAlertTimeText.
     */
    private int remind = -1;
    private boolean canEdit = true;
    private ArrayList<Employee> participants = new ArrayList<>();
    private ArrayList<Employee> participantsOld = new ArrayList<>();
    private ArrayList<Employee> managerList = new ArrayList<>();
    /**
     * Request codes for startActivityForResult, matched again in onActivityResult; they must stay
     * distinct from each other and from RequestCode.TASK_CHANGE_TAG, or a result would be routed
     * to the wrong handler.
     */
    private final int CHOOSE_MANAGER = 0;
    private final int CHOOSE_PARTICIPANT = 1;
    private final int RELATION_CUSTOMER = 2;
    private final int RELATION_CONTACT = 3;
    private final int RELATION_PARENT = 4;
    private final int SHOW_ATTACHMENT = 5;
    private final int SHOW_REMARK = 6;
    private final int RELATION_TRAIL = 7;
    private final int TASK_NAME = 8;
    private final int TASK_PROGRESS = 9;
    private final int TASK_PRIORITY = 10;
    private final int TASK_REMIND = 11;
    private final int RELATION_OPPORTUNITY = 12;
    private boolean lockItemId; // 不能修改关联业务标志位。
    private String remark = "";
    private int type;
    private BasicEmptyView emptyView;
    private ScrollView scrollView;
    /**
     * Static copy of the module passed to the id-based newInstance. When it names the calendar
     * module, manager changes need no ownership check, the participant picker stays clickable and
     * loadData adds requestFrom set to calendar.
     */
    private static String moduleFrom;
    /**
     * Handles of the in-flight detail and attachment requests, kept so that a new load or onStop
     * can cancel them before they deliver results to a stopped fragment.
     */
    private RequestResult<ScheduleTaskDetail> scheduleTaskDetailRequestResult;
    private RequestResult<List<TaskAttachment>> taskAttachmentsRequestResult;
    /**
     * Becomes true only after the attachments are shown and the empty view has switched to
     * content, which is what isDetailLoadSuccess reports.
     */
    private boolean isLoadSuccess = false;
    /**
     * Decides whether the right button saves or toggles the drawer and whether the back button
     * asks for confirmation.
     */
    private boolean edit = false; // 是否处于编辑状态

    /**
     * Display format for the start and end labels at minute precision; the stored startTime and
     * endTime keep full milliseconds.
     */
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
    /**
     * Calendar of the last time given to setTime or chosen in the pickers; updateLabel reads it
     * and showDateTimePicker starts from it.
     */
    private Calendar mTaskTime;
    /**
     * Working calendar of the open picker. When mTaskTime exists this is the same object rather
     * than a copy, so the date step already changes mTaskTime before the time step finishes.
     */
    private Calendar mDialogTime;
    private DatePickerDialog datePickerDialog;
    private TimePickerDialog timePickerDialog;

    private ArrayList<TaskAttachment> attachments = new ArrayList<>();
    /**
     * Server ids of attachments removed in the attachment screen; an update sends them as the list
     * of file ids to drop, and saveOrUpdate deletes the matching cached rows.
     */
    private ArrayList<String> deleteIds = new ArrayList<>();
    /**
     * Entity of the shown task, null while creating until SaveTask makes a fresh one; comment,
     * log, parent and children navigation read its id, and those rows are hidden while creating.
     */
    private ScheduleTask task;
    private EmployeeDaoImpl empDao;
    private ScheduleTaskDaoImpl scheduleTaskDao;
    private ScheduleTask_EmployeeDaoImpl task_empDao;
    private TaskAttachmentDaoImpl taskAttachmentDao;
    /**
     * Compression level chosen in the attachment screen and handed to image compression when
     * SaveTask prepares uploads.
     */
    private Common.ImageCompressibility compressibility;
    private SaveTask saveTask;
    /**
     * Called after every field change to enter edit mode; onActivityCreated assigns its own
     * implementation, which replaces any listener set earlier through setEditListener.
     */
    private TaskDetailActivity.TaskEditListener editListener;
    private DrawerLayout drawerLayout;
    private ImageView imgPriority;
    private LinearLayout llParent;
    private LinearLayout llChildren;
    private LinearLayout llDynamic;
    private LinearLayout llComment;
    private LinearLayout llLog;
    private LinearLayout llTagArea;
    private LinearLayout rightMenu;
    private View llTag;

    private EditText etTitle;
    private TextView tvCreator;
    private TextView tvStatus;
    private TextView tvStartTime;
    private TextView tvEndTime;
    private TextView tvPriority;
    private TextView tvManager;
    private TextView tvParticipant;
    private TextView tvRelationBusiness;
    private TextView tvRemind;
    private TextView tvRemark;
    private TextView tvParent;
    private TextView tvChildren;
    private TextView tvDynamic;
    private TextView tvAttachment;
    private TextView tvComment;
    private TextView tvLog;
    private View lvCreator;
    private View lvStatus;
    private View lvStartTime;
    private View lvEndTime;
    private View lvPriority;
    private View lvManager;
    private View lvParticipant;
    private View lvParticipant_access;
    private View lvRelationBusiness;
    private View lvRemind;
    private View lvRemark;
    private View lvParent;
    private View lvChildren;
    private View lvDynamic;
    private View lvAttachment;
    private View lvComment;
    private View lvLog;
    /**
     * Priority dialog, built once in changePriority and reused; the remind and relation dialogs
     * use local variables of the same name instead.
     */
    ListDialog mDialog;
    private TextView tvMenuDelete;
    private TextView tvMenuEdit;
    private TextView tvMenuDiscuss;

    public void setEditListener(TaskDetailActivity.TaskEditListener editListener) {
        this.editListener = editListener;
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.task_detail;
    }

    /**
     * Arguments for creating a task, possibly under a parent task or tied to a business record or
     * feed entry. Bundle.putLong unboxes every Long parameter, so each must be non-null; rootid,
     * parentid and endTime use -1 for none, since onActivityCreated treats -1 as absent there. A
     * createTime of 0 makes the start time now.
     */
    public static TaskDetailFragment newInstance(Long employeeId, String managerName, Long rootid, Long parentid,
            String parent, String dynamic_content, Long alettime, Long endTime, ArrayList<Employee> emps, Long itemid,
            String itemName, String dynamic_content_id, String module, boolean canEdit, long createTime, int type) {
        TaskDetailFragment f = new TaskDetailFragment();
        Bundle args = new Bundle();
        args.putLong("rootid", rootid);
        args.putLong("parentid", parentid);
        args.putString("parentName", parent);
        args.putLong("alertTime", alettime);
        args.putLong("endTime", endTime);
        args.putSerializable("emps", emps);
        args.putLong("itemid", itemid);
        args.putString("itemName", itemName);
        args.putString("dynamic_id", dynamic_content_id);
        args.putString("dynamic_content", dynamic_content);
        args.putString("module", module);
        args.putLong("employeeId", employeeId);
        args.putBoolean("canEdit", canEdit);
        args.putLong("createTime", createTime);
        args.putInt("showtype", type);
        f.setArguments(args);
        return f;

    }

    /**
     * Arguments for opening an existing task by id. It also sets the static currentModule and
     * moduleFrom before the fragment exists, so the most recent call decides them for every
     * instance.
     */
    public static TaskDetailFragment newInstance(Long id, boolean canEdit, String module, String itemName, int type) {
        currentModule = module;
        moduleFrom = module;
        TaskDetailFragment f = new TaskDetailFragment();
        Bundle args = new Bundle();
        args.putLong("id", id);
        args.putBoolean("canEdit", canEdit);
        args.putString("module", module);
        args.putString("itemName", itemName);
        args.putInt("showtype", type);
        f.setArguments(args);
        return f;
    }

    /**
     * Unboxes id, so it may only be called after onActivityCreated has read the id; -1 means the
     * form is creating a task.
     */
    public boolean isCreate() {
        return id == -1;
    }

    /**
     * Only moves focus to the title; edit mode itself starts when a change reaches editListener.
     */
    public void toEdit() {
        etTitle.requestFocus();
    }

    public boolean isDetailLoadSuccess() {
        return isLoadSuccess;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Binds the DAOs first because the create branch looks up employees through empDao right
        // away. A SQLException is only logged, leaving the DAOs null. Missing id or showtype
        // arguments default to -1 and 0.
        super.onActivityCreated(savedInstanceState);
        context = getActivity();
        try {
            DBHelper helper = DBHelper.getInstance();
            scheduleTaskDao = (ScheduleTaskDaoImpl) helper.getDao(ScheduleTask.class);
            empDao = (EmployeeDaoImpl) helper.getDao(Employee.class);
            task_empDao = (ScheduleTask_EmployeeDaoImpl) helper.getDao(ScheduleTask_Employee.class);
            taskAttachmentDao = (TaskAttachmentDaoImpl) helper.getDao(TaskAttachment.class);
        } catch (SQLException e) {
            logger.error(Utils.getStackTrace(e));
        }
        Bundle arguments = getArguments();
        id = arguments.getLong("id", -1);
        // Without an employeeId argument the current user is assumed; it becomes the default
        // manager below.
        employeeId = arguments.getLong("employeeId", DataUtils.getUserId());
        type = arguments.getInt("showtype", 0);

        String employeeName = DataUtils.getDisplayName();
        long createTime = arguments.getLong("createTime", 0);
        if (isCreate()) {
            rootid = arguments.getLong("rootid", -1);
            parentid = arguments.getLong("parentid", -1);
            // A task created under a parent but given no root treats the parent as root, e.g.
            // rootid -1 and parentid 42 give rootid 42; with both at -1 the task stays top-level.
            if (rootid == -1) {
                rootid = parentid;
            }
            parentName = arguments.getString("parentName");
            tvParent.setText(parentName);
            itemid = arguments.getLong("itemid", -1);
            itemName = arguments.getString("itemName");
            module = arguments.getString("module");
            Long userId = getUserId();
            getDisplayName();
            Employee user = empDao.getEmployee(userId);
            if (user != null) {
                String userName = user.getDisplayName();
                tvCreator.setText(userName);
            }
            tvStatus.setText(R.string.task_unstart);
            tvStatus.setTag(0);
            dynamic_content = arguments.getString("dynamic_content");
            tvStatus.setOnClickListener(null);
            dynamic_id = arguments.getString("dynamic_id");
            if (dynamic_id != null && dynamic_content != null) {
                etTitle.setText(dynamic_content);
            } else {
                llDynamic.setVisibility(View.GONE);
            }
            // Keeps the date from createTime but takes the current clock time. A createTime with
            // minutes or seconds is first pushed one hour forward, which can cross midnight:
            // created at 23:30 and opened at 09:15 gives a start of 09:15 on the following day and
            // an end one hour later.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(createTime);
            if (calendar.get(Calendar.MINUTE) > 0 || calendar.get(Calendar.SECOND) > 0) {
                calendar.add(Calendar.HOUR_OF_DAY, 1);
            }
            Calendar now = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
            calendar.set(Calendar.MINUTE, now.get(Calendar.MINUTE));
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // A createTime of 0 is the default when no argument was given; then the start is now,
            // with its seconds kept, and the end is one hour later.
            if (createTime == 0) {
                tvStartTime.setText(format.format(now.getTime()));
                startTime = now.getTimeInMillis();
                now.add(Calendar.HOUR_OF_DAY, 1);
                tvEndTime.setText(format.format(now.getTime()));
                endTime = now.getTimeInMillis();
            } else {
                tvStartTime.setText(format.format(calendar.getTime()));
                startTime = calendar.getTimeInMillis();
                calendar.add(Calendar.HOUR_OF_DAY, 1);
                tvEndTime.setText(format.format(calendar.getTime()));
                endTime = calendar.getTimeInMillis();

            }
            // A new task starts without a reminder; getAlertTimeText also sets remind to 0 here.
            alertTime = 0L;
            tvRemind.setText(getAlertTimeText(alertTime));
            // The manager defaults to the current user, with the display name taken from the local
            // employee table when a row exists.
            managerId = employeeId;
            managerName = employeeName;
            Employee manager = empDao.getEmployee(managerId);
            if (manager != null) {
                managerName = manager.getDisplayName();
            }
            tvManager.setText(managerName);
            // This local endTime shadows the field. A preset end goes through setTime and
            // updateLabel, so it is rejected with a toast if it lies before the start computed
            // above.
            Long endTime = arguments.getLong("endTime", -1);
            if (endTime != -1) {
                setTime(endTime, R.id.tv_end_time);
            }
            // Creating from a related record shows a module prefix and fixes the relation:
            // lockItemId stops onClick from opening the relation picker. Only the displayed text
            // gets the prefix. A local copy shadows the field here, so SaveTask sends the plain
            // name.
            if (itemid != null && itemName != null) {
                String itemName = this.itemName;
                if (itemName != null && ("Customer").equals(module)) {
                    itemName = "客户: ".concat(itemName);
                } else if (itemName != null && ("Contact").equals(module)) {
                    itemName = "联系人: ".concat(itemName);
                } else if (itemName != null && ("Leads").equals(module)) {
                    itemName = "线索: ".concat(itemName);
                } else if (itemName != null && ("Opportunity").equals(module)) {
                    itemName = "商机： ".concat(itemName);
                } else if (itemName != null && ("MarketActivity").equals(module)) {
                    itemName = "活动: ".concat(itemName);
                }
                tvRelationBusiness.setText(itemName);
                tvRelationBusiness.setOnClickListener(null);

                lockItemId = true;
            }
            // A task that does not exist yet has no parent, children, comments or log to show.
            tags = new ArrayList<>();
            llParent.setVisibility(View.GONE);
            llChildren.setVisibility(View.GONE);
            llComment.setVisibility(View.GONE);
            llLog.setVisibility(View.GONE);

        } else {
            // An existing task is loaded from the server; the empty view shows loading until
            // loadAttachment or an error replaces it.
            module = arguments.getString("module");
            canEdit = arguments.getBoolean("canEdit");
            itemName = arguments.getString("itemName");
            tvRelationBusiness.setText(itemName);
            emptyView.showLoading();
            loadData();
        }
        if (isCreate()) {
            getTopbarTitle().setText(R.string.task_new);
            setTvRightNextText(R.string.common_save);
            edit = true;
        } else {
            getTopbarTitle().setText(R.string.task_detail_base);
            setTvRightNextDraw(R.mipmap.catalog);
        }
        // Each field handler calls onEdit; it enters edit mode and turns the right button into a
        // save button, except in the customer high-sea module, where the button is left as it is.
        editListener = new TaskDetailActivity.TaskEditListener() {

            @Override
            public void onEdit() {
                edit = true;
                if (!Common.Module.CUSTOMER_HIGHSEA.getName().equals(module)) {
                    setTvRightNextAndDraw(R.string.common_save, 0);
                }
            }

        };
        // A showtype of 1 reveals the participant access row; any other value hides it.
        if (type == 1) {
            lvParticipant_access.setVisibility(View.VISIBLE);
        } else {
            lvParticipant_access.setVisibility(View.GONE);
        }
    }

    /**
     * Opens or closes the right-hand action drawer, except in the customer high-sea module.
     */
    @Override
    protected void onTvRightLastClick() {
        super.onTvRightLastClick();
        if (!Common.Module.CUSTOMER_HIGHSEA.getName().equals(module)) {
            if (drawerLayout.isDrawerOpen(rightMenu)) {
                drawerLayout.closeDrawer(rightMenu);
            } else {
                drawerLayout.openDrawer(rightMenu);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles results only when RESULT_OK. Most branches forward to a dealt helper that checks
        // data for null itself; the attachment, remark and tag branches read the extras directly
        // and then call onEdit.
        if (Activity.RESULT_OK == resultCode)
            switch (requestCode) {
                case CHOOSE_MANAGER:
                    dealtManager(data);
                    break;
                case CHOOSE_PARTICIPANT:
                    dealtParticipant(data);
                    break;
                case RELATION_CUSTOMER:
                    dealtRelation(data, RELATION_CUSTOMER);
                    break;
                case RELATION_CONTACT:
                    dealtRelation(data, RELATION_CONTACT);
                    break;
                case RELATION_TRAIL:
                    dealtRelation(data, RELATION_TRAIL);
                    break;
                case RELATION_PARENT:
                    dealtRelation(data, RELATION_PARENT);
                    break;
                case RELATION_OPPORTUNITY:
                    dealtRelation(data, RELATION_OPPORTUNITY);
                    break;
                case SHOW_ATTACHMENT:
                    // The attachment screen returns the full new list plus the server ids it
                    // removed, and both fields are replaced rather than merged.
                    attachments = (ArrayList<TaskAttachment>) data.getSerializableExtra("attachments");
                    deleteIds = (ArrayList<String>) data.getSerializableExtra("deleteIds");
                    compressibility = (Common.ImageCompressibility) data.getSerializableExtra("compressibility");
                    showAttachment(attachments);
                    if (editListener != null) {
                        editListener.onEdit();
                    }
                    break;
                case SHOW_REMARK:
                    remark = data.getStringExtra("remark");
                    tvRemark.setText(remark);
                    if (editListener != null) {
                        editListener.onEdit();
                    }
                    break;
                case TASK_NAME:
                    dealtTaskName(data);
                    break;
                case TASK_PROGRESS:
                    dealtTaskProgress(data);
                    break;
                case TASK_PRIORITY:
                    dealtTaskPriority(data);
                    break;
                case TASK_REMIND:
                    dealtTaskRemind(data);
                    break;
                case RequestCode.TASK_CHANGE_TAG:
                    tags = (ArrayList<Tag>) data.getSerializableExtra("tags");
                    setTagDisplayText(tags);
                    if (editListener != null) {
                        editListener.onEdit();
                    }
                    break;
                default:
                    break;
            }
    }

    /**
     * Setting the text fires the TextWatcher from setListener, which updates taskName and may
     * trigger onEdit.
     */
    private void dealtTaskName(Intent data) {
        etTitle.setText(data.getStringExtra("taskName"));
    }

    /**
     * progressText carries a string resource id rather than text, so it is shown through
     * setText(int).
     */
    private void dealtTaskProgress(Intent data) {
        progress = data.getIntExtra("progress", -1);
        int progressText = data.getIntExtra("progressText", -1);
        task.setProgress(progress);
        tvStatus.setText(progressText);
        tvStatus.setTag(progress);
        if (editListener != null) {
            editListener.onEdit();
        }
    }

    /**
     * The returned position is shifted by 3 to a priority code, e.g. position 1 gives 4; a missing
     * extra gives -1 + 3 = 2, which check rejects.
     */
    private void dealtTaskPriority(Intent data) {
        priority = data.getIntExtra("taskPriority", -1) + 3;
        showPriority(priority);
        if (editListener != null) {
            editListener.onEdit();
        }
    }

    /**
     * Uses the same index-to-milliseconds table as selectRemindTime, e.g. position 4 gives 30 * 60
     * * 1000 = 1800000 ms. An unknown index changes the label and remind but leaves alertTime
     * unchanged.
     */
    private void dealtTaskRemind(Intent data) {
        remind = data.getIntExtra("taskRemindPosition", -1);
        tvRemind.setText(data.getStringExtra("taskRemindText"));
        switch (remind) {
            case 0:
                alertTime = 0L;
                break;
            case 1:
                alertTime = -1L;
                break;
            case 2:
                alertTime = 5 * 60 * 1000L;
                break;
            case 3:
                alertTime = 10 * 60 * 1000L;
                break;
            case 4:
                alertTime = 30 * 60 * 1000L;
                break;
            case 5:
                alertTime = 60 * 60 * 1000L;
                break;
            case 6:
                alertTime = 2 * 60 * 60 * 1000L;
                break;
            case 7:
                alertTime = 6 * 60 * 60 * 1000L;
                break;
            case 8:
                alertTime = 12 * 60 * 60 * 1000L;
                break;
            case 9:
                alertTime = 24 * 60 * 60 * 1000L;
                break;
            case 10:
                alertTime = 2 * 24 * 60 * 60 * 1000L;
                break;
            default:
                break;
        }
        if (editListener != null) {
            editListener.onEdit();
        }
    }

    /**
     * Rebuilds the tag chips from scratch, one fixed-size rounded label per tag, and a null list
     * just clears the area. Tag colours are stored without the hash, so FF8800 becomes #FF8800,
     * and Color.parseColor throws IllegalArgumentException for anything it cannot parse.
     */
    private void setTagDisplayText(List<Tag> tags) {
        llTagArea.removeAllViews();
        if (tags != null) {
            for (Tag tag : tags) {
                GradientDrawable drawable = new GradientDrawable();
                drawable.setCornerRadius(DisplayUtil.dip2px(4));
                drawable.setColor(Color.parseColor("#".concat(tag.getTagcolor())));
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DisplayUtil.dip2px(80),
                        DisplayUtil.dip2px(27));
                layoutParams.setMargins(0, 0, DisplayUtil.dip2px(7), 0);
                TextView textView = new TextView(getActivity());
                textView.setEms(5);
                textView.setSingleLine(true);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setLayoutParams(layoutParams);
                textView.setText(tag.getTagname());
                textView.setTextColor(getResources().getColor(android.R.color.white));
                textView.setTextSize(13);
                textView.setGravity(Gravity.CENTER);
                textView.setBackgroundDrawable(drawable);
                llTagArea.addView(textView);
            }
        }
    }

    @Override
    public void findView(View contentView) {
        // Looks up every view the other methods use, and onActivityCreated depends on these being
        // set. The empty view wraps the scroll view so it can swap between loading, error and
        // content, and tapping the error view retries loadData.
        super.findView(contentView);
        setTvLeft(0, R.mipmap.common_back);
        TextView rightCommonStatus = (TextView) contentView.findViewById(R.id.right_common_status);
        DisplayUtil.translucentStatus(getActivity(), rightCommonStatus);
        drawerLayout = (DrawerLayout) contentView.findViewById(R.id.taskDrawerLayout);
        rightMenu = (LinearLayout) contentView.findViewById(R.id.taskDetailRightMenu);
        tvMenuDelete = (TextView) contentView.findViewById(R.id.taskDelete);
        tvMenuEdit = (TextView) contentView.findViewById(R.id.taskEdit);
        tvMenuDiscuss = (TextView) contentView.findViewById(R.id.taskDiscuss);
        etTitle = (EditText) contentView.findViewById(R.id.et_title);
        tvCreator = (TextView) contentView.findViewById(R.id.tv_creator);
        tvStatus = (TextView) contentView.findViewById(R.id.tv_status);
        tvStartTime = (TextView) contentView.findViewById(R.id.tv_start_time);
        tvEndTime = (TextView) contentView.findViewById(R.id.tv_end_time);
        tvPriority = (TextView) contentView.findViewById(R.id.tv_priority);
        imgPriority = (ImageView) contentView.findViewById(R.id.img_priority);
        tvManager = (TextView) contentView.findViewById(R.id.tv_manager);
        tvParticipant = (TextView) contentView.findViewById(R.id.tv_participant);
        tvRelationBusiness = (TextView) contentView.findViewById(R.id.tv_relation_business);
        tvRemind = (TextView) contentView.findViewById(R.id.tv_remind);
        tvRemark = (TextView) contentView.findViewById(R.id.tv_remark);
        tvParent = (TextView) contentView.findViewById(R.id.tv_parent);
        tvChildren = (TextView) contentView.findViewById(R.id.tv_children);
        tvDynamic = (TextView) contentView.findViewById(R.id.tv_dynamic);
        tvAttachment = (TextView) contentView.findViewById(R.id.tv_attachment);
        tvComment = (TextView) contentView.findViewById(R.id.tv_comment);
        tvLog = (TextView) contentView.findViewById(R.id.tv_log);
        lvCreator = contentView.findViewById(R.id.ll_creator);
        lvStatus = contentView.findViewById(R.id.ll_status);
        lvStartTime = contentView.findViewById(R.id.ll_start_time);
        lvEndTime = contentView.findViewById(R.id.ll_end_time);
        lvPriority = contentView.findViewById(R.id.ll_priority);
        llTag = contentView.findViewById(R.id.ll_tag);
        lvManager = contentView.findViewById(R.id.ll_manager);
        lvParticipant = contentView.findViewById(R.id.ll_participant);
        lvParticipant_access = contentView.findViewById(R.id.ll_participant_access);
        lvRelationBusiness = contentView.findViewById(R.id.ll_relation_item);
        lvRemind = contentView.findViewById(R.id.ll_remind);
        lvRemark = contentView.findViewById(R.id.ll_remark);
        lvParent = contentView.findViewById(R.id.ll_parent);
        lvChildren = contentView.findViewById(R.id.ll_children);
        lvDynamic = contentView.findViewById(R.id.ll_dynamic);
        lvAttachment = contentView.findViewById(R.id.ll_attachment);
        lvComment = contentView.findViewById(R.id.ll_comment);
        lvLog = contentView.findViewById(R.id.ll_log);
        llParent = (LinearLayout) contentView.findViewById(R.id.ll_parent);
        llChildren = (LinearLayout) contentView.findViewById(R.id.ll_children);
        llDynamic = (LinearLayout) contentView.findViewById(R.id.ll_dynamic);
        llComment = (LinearLayout) contentView.findViewById(R.id.ll_comment);
        llLog = (LinearLayout) contentView.findViewById(R.id.ll_log);
        llTagArea = (LinearLayout) contentView.findViewById(R.id.ll_tag_area);
        scrollView = (ScrollView) contentView.findViewById(R.id.sv_scrollview);
        emptyView = new BasicEmptyView(getActivity());
        emptyView.addView(scrollView);
        emptyView.setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {

            @Override
            public void onErrorViewClick(BaseEmptyView view) {
                loadData();
                emptyView.showLoading();
            }
        });

    }

    @Override
    protected void setListener() {
        // Routes every row and drawer entry to onClick.
        super.setListener();
        lvStatus.setOnClickListener(this);
        lvStartTime.setOnClickListener(this);
        lvEndTime.setOnClickListener(this);
        lvPriority.setOnClickListener(this);
        llTag.setOnClickListener(this);
        lvManager.setOnClickListener(this);
        lvParticipant.setOnClickListener(this);
        lvParticipant_access.setOnClickListener(this);
        lvRelationBusiness.setOnClickListener(this);
        lvRemind.setOnClickListener(this);
        lvRemark.setOnClickListener(this);
        lvParent.setOnClickListener(this);
        lvChildren.setOnClickListener(this);
        lvDynamic.setOnClickListener(this);
        lvAttachment.setOnClickListener(this);
        lvComment.setOnClickListener(this);
        lvLog.setOnClickListener(this);
        rightMenu.setOnClickListener(this);
        tvMenuDelete.setOnClickListener(this);
        tvMenuEdit.setOnClickListener(this);
        tvMenuDiscuss.setOnClickListener(this);
        // The title field is the only source of taskName, stored trimmed. onEdit fires only for a
        // loaded task whose title now differs; a new task is already in edit mode.
        etTitle.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                taskName = s.toString().trim();
                if (editListener != null && task != null && !taskName.equals(task.getTitle())) {
                    editListener.onEdit();
                }
            }
        });
    }

    private void dealtManager(Intent data) {

        // The chosen employees come from the host activity through SearchDataSetAccessible, not
        // from the intent; the first becomes manager, and the whole selection is kept in
        // managerList to preselect it next time.
        if (data != null) {
            ArrayList<Employee> employees = null;
            if (context != null && context instanceof SearchDataSetAccessible) {
                employees = (ArrayList<Employee>) ((SearchDataSetAccessible) context).getSelectedDataSet();
            }
            if (employees != null && employees.size() > 0) {
                Employee employee = employees.get(0);
                if (employee != null) {
                    managerId = employee.getId();
                    managerName = employee.getDisplayName();
                    tvManager.setText(managerName);
                    if (editListener != null) {
                        editListener.onEdit();
                    }
                }
                managerList = new ArrayList<>();
                managerList.addAll(employees);
            }

        }
    }

    /**
     * Replaces participants with the selection held by the host activity and rebuilds the summary:
     * up to three names joined by commas, or the first three followed by an ellipsis, e.g. A, B,
     * C, D gives A,B,C... while exactly A, B, C gives A,B,C.
     */
    private void dealtParticipant(Intent data) {
        if (data != null) {
            StringBuilder name = new StringBuilder();
            ArrayList<Employee> selectedDataSet = null;
            if (context != null && context instanceof SearchDataSetAccessible) {
                selectedDataSet = (ArrayList<Employee>) ((SearchDataSetAccessible) context).getSelectedDataSet();
                if (participants == null) {
                    participants = new ArrayList<>();
                }
                participants.clear();
                if (selectedDataSet != null) {
                    participants.addAll(selectedDataSet);
                }

            }
            if (participants != null) {
                int i = 0;
                for (Employee employee : participants) {
                    name.append(employee.getDisplayName());
                    if (i == 2 && participants.size() > 3) {
                        name.append("...");
                        tvParticipant.setText(name);
                        if (editListener != null) {
                            editListener.onEdit();
                        }
                        return;
                    }
                    if (i < participants.size() - 1) {
                        name.append(",");
                    }
                    i++;
                }
            }
            tvParticipant.setText(name);
            if (editListener != null) {
                editListener.onEdit();
            }

        }
    }

    /**
     * Set while a SaveTask runs, from onPreExecute to onPostExecute, so a second tap on save only
     * shows a toast.
     */
    private boolean requesting;

    @Override
    protected void onTvRightNextClick() {
        // In edit mode this saves: it refuses while a request runs or without a user id, allows a
        // locked task only for its creator or manager, and starts SaveTask once check passes.
        // Outside edit mode it toggles the action drawer.
        if (edit) {
            if (requesting) {
                showToast("正在提交到服务器，请勿重复提交!");
                return;
            }
            if (getUserId() == null) {
                return;
            }
            if (id != -1 && task != null) {
                String isLocked = task.getIsLocked();
                if ("Y".equals(isLocked) && !isCreaterOrManager()) {
                    showToast("任务已锁定，只有创建者和负责人可以修改任务");
                    return;
                }
            }
            if (check()) {
                saveTask = new SaveTask();
                saveTask.execute();
            }
        } else {
            countCreatTask(module);
            if (drawerLayout.isDrawerOpen(rightMenu)) {
                drawerLayout.closeDrawer(rightMenu);
            } else {
                drawerLayout.openDrawer(rightMenu);
            }
        }
    }

    @Override
    protected void onTvLeftClick() {
        // Leaving with unsaved edits asks for confirmation first; otherwise any pending save is
        // cancelled and the activity finishes.
        if (edit) {
            createDialog();
        } else {
            onBackPressed();
        }
    }

    private void createDialog() {
        // The message differs between discarding a new task and discarding edits to an existing
        // one.
        final ConfirmDialog confirmDialog = new ConfirmDialog(getActivity());
        if (isCreate()) {
            confirmDialog.setMessageText(getString(R.string.task_tag_exit_new));
        } else {
            confirmDialog.setMessageText(getString(R.string.task_tag_exit_edit));
        }
        confirmDialog.setCenter(true);
        confirmDialog.setmCancelText(getString(R.string.cancel));
        confirmDialog.setShowConfirm(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
                confirmDialog.dismiss();
            }
        });
        confirmDialog.show();
    }

    private void onBackPressed() {
        cancelSaveTask();
        getActivity().finish();
    }

    private boolean check() {
        // Validates in a fixed order and toasts only the first missing field. taskName stays null
        // until the title has been typed, so a new task with an untouched title fails here;
        // priority codes 0, 1 and 2 are rejected.
        boolean result = false;
        if (TextUtils.isEmpty(taskName)) {
            showToast(R.string.task_add_title);
        } else if (startTime == null) {
            showToast(R.string.task_add_start_time);
        } else if (endTime == null) {
            showToast(R.string.task_add_end_time);
        } else if (priority == 0 || priority == 1 || priority == 2) {
            showToast(R.string.task_add_priority);
        } else if (managerId == null || managerName == null) {
            showToast(R.string.task_add_manager);
        } else if (alertTime == null) {
            showToast(R.string.task_add_alert_time);
        } else {
            result = true;
        }
        return result;
    }

    public void cancelSaveTask() {
        // Cancels only the save request held by the current SaveTask, if one exists.
        if (saveTask != null) {
            saveTask.cancelSaveTask();
        }
    }

    private void selectManager() {
        // Opens the contact picker in single-choice mode, preloading the host activity's shared
        // selection with managerList; the result arrives as CHOOSE_MANAGER and is read back by
        // dealtManager.
        ArrayList<Employee> selectedEmps = new ArrayList<>();
        selectedEmps.add(new Employee(managerId, managerName, null));
        Intent intent = new Intent(getActivity(), ContactsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("module", Common.Module.SCHEDULED.getValue());
        if (context != null && context instanceof SearchDataSetAccessible) {
            ((SearchDataSetAccessible) context).clear();
            ((SearchDataSetAccessible) context).setSelectedDataSet(managerList);
        }

        intent.putExtra("radio", true);
        startActivityForResult(intent, CHOOSE_MANAGER);
    }

    private void showParticipant() {
        // Opens the multi-choice contact picker with the current participants preselected and the
        // manager filtered out. From the calendar the list stays clickable; for an existing task
        // whose manager and creator are both someone else it is made read-only.
        ArrayList<Employee> filterEmp = new ArrayList<>();
        filterEmp.add(new Employee(managerId, null, null));
        Intent intent = new Intent(getActivity(), ContactsActivity.class);
        intent.putExtra("module", Common.Module.CUSTEMP.getValue());
        if (context != null && context instanceof SearchDataSetAccessible) {
            ((SearchDataSetAccessible) context).clear();
            ((SearchDataSetAccessible) context).setSelectedDataSet(participants);
            ((SearchDataSetAccessible) context).setFilterDataSet(filterEmp);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (Common.Module.CALENDAR.getName().equals(moduleFrom)) {
            intent.putExtra("clickable", true);
        } else if (!isCreate() && task != null) {
            if (!(task.getManagerId().equals(employeeId)) && !(task.getCreatedBy().equals(employeeId))) {
                intent.putExtra("clickable", false);
            }
        }
        startActivityForResult(intent, CHOOSE_PARTICIPANT);
    }

    private boolean isCreaterOrManager() {
        // False until a task has loaded; otherwise true when the current user created the task or
        // manages it.
        boolean result = false;
        if (task != null) {
            Long creater = task.getCreatedBy();
            Long managerId = task.getManagerId();
            Long userId = getUserId();
            if (userId.equals(creater) || userId.equals(managerId)) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Manager changes are open while creating and from the calendar; otherwise only the
            // creator or the manager may make them.
            case R.id.ll_manager:
                if (isCreate()) {
                    selectManager();
                } else if (Common.Module.CALENDAR.getName().equals(moduleFrom)) {
                    selectManager();
                } else {
                    if (isCreaterOrManager()) {
                        selectManager();
                    } else {
                        showToast("你没有修改人员权限");
                    }
                }
                break;
            case R.id.ll_remind:
                selectRemindTime();
                break;
            case R.id.ll_remark:
                TaskUtils.toTaskRemarkActivity(TaskDetailFragment.this, getActivity(), remark, SHOW_REMARK);
                break;
            case R.id.ll_start_time:
                showDateTimePicker(R.id.tv_start_time);
                break;
            case R.id.ll_end_time:
                showDateTimePicker(R.id.tv_end_time);
                break;
            // The relation stays fixed when the task was created from a related record
            // (lockItemId) or when the module is Activity.
            case R.id.ll_relation_item:
                if (!lockItemId && !("Activity").equals(currentModule)) {
                    showSelectRelationDialog();
                }
                break;
            case R.id.ll_participant:
                showParticipant();
                break;
            case R.id.ll_attachment:
                TaskUtils.toTaskAttachmentActivity(TaskDetailFragment.this, getActivity(), attachments, SHOW_ATTACHMENT);
                break;
            // These rows need a loaded task id; onActivityCreated hides them while creating.
            case R.id.ll_comment:
                TaskUtils.toTaskCommentActivity(getActivity(), task.getId());
                break;
            case R.id.ll_log:
                TaskUtils.toTaskLogActivity(TaskDetailFragment.this, getActivity(), task.getId());
                break;
            // Status can only be changed on an existing task.
            case R.id.ll_status:
                if (!isCreate()) {
                    TaskUtils.selectStatus(getActivity(), new TaskUtils.OnSelectStatusListener() {

                        @Override
                        public void onComplete(int pro, int strResId) {
                            progress = pro;
                            task.setProgress(progress);
                            tvStatus.setText(strResId);
                            tvStatus.setTag(progress);
                            if (editListener != null) {
                                editListener.onEdit();
                            }
                        }
                    });
                }
                break;
            case R.id.ll_priority:
                changePriority();
                break;
            case R.id.ll_tag:
                changeTag();
                break;
            case R.id.ll_participant_access:
                showParticipantAccess();
                break;
            case R.id.ll_parent:
                TaskUtils.toTaskSelectParentActivity(TaskDetailFragment.this, getActivity(), task.getId(),
                        RELATION_PARENT);
                break;
            case R.id.ll_children:
                TaskUtils.toTaskChildrenActivity(TaskDetailFragment.this, getActivity(), task.getId());
                break;
            case R.id.ll_dynamic:
                TaskUtils.toTaskDynamicActivity(TaskDetailFragment.this, getActivity(), dynamic_id);
                break;
            case R.id.taskEdit:
                toEdit();
                drawerLayout.closeDrawer(rightMenu);
                break;
            case R.id.taskDiscuss:
                TaskUtils.toTaskCommentActivity(getActivity(), id);
                drawerLayout.closeDrawer(rightMenu);
                break;
            case R.id.taskDelete:
                deleteTask();
                drawerLayout.closeDrawer(rightMenu);
                break;

            default:
                break;
        }
    }

    /**
     * Passes participantsOld, the participant list as loaded from the server.
     */
    private void showParticipantAccess() {
        Intent intent = new Intent(getActivity(), TaskParticipantAccessActivity.class);
        intent.putExtra("start", participantsOld);
        startActivity(intent);
    }

    private void selectRemindTime() {
        // List positions double as remind codes and match the tables in dealtTaskRemind and
        // getAlertTimeText, so all three must change together; position 1 stores -1 for on time.
        final ArrayList<String> items = new ArrayList<>();
        items.add("不提醒");
        items.add("准时");
        items.add("提前5分钟");
        items.add("提前10分钟");
        items.add("提前30分钟");
        items.add("提前1小时");
        items.add("提前2小时");
        items.add("提前6小时");
        items.add("提前12小时");
        items.add(getResources().getString(R.string.task_remind_one_days));
        items.add("提前2 天");
        ListDialog mDialog = new ListDialog(getActivity());
        mDialog.setAdapter(new DialogItemStrAdapter(getActivity(), items));
        mDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mDialog != null) {
                    mDialog.dismiss();
                }
                tvRemind.setText(items.get(position));
                switch (position) {
                    case 0:
                        alertTime = 0L;
                        break;
                    case 1:
                        alertTime = -1L;
                        break;
                    case 2:

                        alertTime = 5 * 60 * 1000L;
                        break;
                    case 3:
                        alertTime = 10 * 60 * 1000L;
                        break;
                    case 4:
                        alertTime = 30 * 60 * 1000L;
                        break;
                    case 5:
                        alertTime = 60 * 60 * 1000L;
                        break;
                    case 6:
                        alertTime = 2 * 60 * 60 * 1000L;
                        break;
                    case 7:
                        alertTime = 6 * 60 * 60 * 1000L;
                        break;
                    case 8:
                        alertTime = 12 * 60 * 60 * 1000L;
                        break;
                    case 9:
                        alertTime = 24 * 60 * 60 * 1000L;
                        break;
                    case 10:
                        alertTime = 2 * 24 * 60 * 60 * 1000L;
                        break;
                    default:
                        break;
                }
                if (editListener != null) {
                    editListener.onEdit();
                }
            }
        });
        mDialog.show();
    }

    private List<Menu> getFlagData() {
        // Order matters: list position p becomes priority p + 3 in changePriority, which
        // showPriority maps back to the same label and star.
        List<Menu> flagItems = new ArrayList<>();
        flagItems.clear();
        flagItems.add(new Menu(R.string.task_important_urgent, R.mipmap.star_red));
        flagItems.add(new Menu(R.string.task_important_unurgent, R.mipmap.star_blue));
        flagItems.add(new Menu(R.string.task_unimportant_urgent, R.mipmap.star_yellow));
        flagItems.add(new Menu(R.string.task_unimportant_unurgent, R.mipmap.star_gray));
        return flagItems;
    }

    private void changePriority() {
        // Built once, so the options and listener stay as first created.
        if (mDialog == null) {
            mDialog = new ListDialog(getActivity());
            mDialog.setAdapter(new DialogItemTAdapter(getActivity(), getFlagData(), R.layout.customer_dialog_item6));
            mDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                    mDialog.dismiss();
                    priority = position + 3;
                    showPriority(priority);
                    if (editListener != null) {
                        editListener.onEdit();
                    }
                }
            });
        }
        mDialog.show();
    }

    private void changeTag() {
        // TagActivity receives every tag plus the current selection and returns the new selection
        // under RequestCode.TASK_CHANGE_TAG.
        Intent intent = new Intent(getActivity(), TagActivity.class);
        intent.putExtra("module", Common.Module.SCHEDULED);
        intent.putExtra("allTags", TaskFragment2.getAllTags());
        intent.putExtra("tags", tags);
        startActivityForResult(intent, RequestCode.TASK_CHANGE_TAG);
    }

    private void showSelectRelationDialog() {
        // Offers only the business types the user may query; with none, a toast is shown instead
        // of a dialog. The tapped label is matched back by exact text, spaces included, so the
        // labels here and in the listener must stay identical.
        final ArrayList<String> items = new ArrayList<>();

        if(DataUtils.isPrivileged("Customer", "query",
                MainApplication.getInstance().getPreferces().getModelUserId(Common.ModuleName.CUSTOMER))){
            items.add("客    户");
        }
        if (DataUtils.isPrivileged("Contact", "query",
                MainApplication.getInstance().getPreferces().getModelUserId(Common.ModuleName.CONTACT))) {
            items.add("联系人");
        }

        if (DataUtils.isPrivileged("Leads", "query",
                MainApplication.getInstance().getPreferces().getModelUserId(Common.ModuleName.LEADS))) {
            items.add("线    索");
        }
        if (DataUtils.isPrivileged("Opportunity", "query",
                MainApplication.getInstance().getPreferces().getModelUserId(Common.ModuleName.LEADS))) {
            items.add("商    机");
        }
        if(items.size() == 0){
            Toast.makeText(getActivity(),"没有可以关联的业务",Toast.LENGTH_SHORT).show();
        }else{
            ListDialog mDialog = new ListDialog(getActivity());
            mDialog.setAdapter(new DialogItemStrAdapter(getActivity(), items));
            mDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    Intent intent = new Intent(getActivity(), BusinessSearchActivity.class);
                    String itemName = items.get(position);
                    if (itemName.equals("客    户")) {
                        intent.putExtra("module", String.valueOf(Common.Module.CUSTOMER.getName()));
                        TaskDetailFragment.this.startActivityForResult(intent, RELATION_CUSTOMER);
                    } else if (itemName.equals("联系人")) {
                        intent.putExtra("module", String.valueOf(Common.Module.CONTACT.getName()));
                        intent.putExtra("isTaskModule", true);
                        TaskDetailFragment.this.startActivityForResult(intent, RELATION_CONTACT);
                    } else if (itemName.equals("线    索")) {
                        intent.putExtra("module", String.valueOf(Common.Module.TRAIL.getName()));
                        TaskDetailFragment.this.startActivityForResult(intent, RELATION_TRAIL);
                    } else if (itemName.equals("商    机")) {
                        intent.putExtra("module", String.valueOf(Common.Module.opportunity.getName()));
                        TaskDetailFragment.this.startActivityForResult(intent, RELATION_OPPORTUNITY);
                    }
                }
            });
            mDialog.show();
        }

    }

    public boolean isIntentAvaliable(Context context, String action) {
        // True when at least one activity resolves the action with the default category.
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        List<ResolveInfo> resolleInfos = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolleInfos.size() > 0;
    }

    private int reviseMinute(int currentMinute) {
        return currentMinute;
    }

    private int reviseHour(int hour) {
        // Swaps 0 and 12 and leaves other hours alone: 0 becomes 12, 12 becomes 0 and 15 stays 15.
        // It is applied both to the hour shown in the picker and to the hour it returns.
        if (hour == 0) {
            hour = 12;
        } else if (hour == 12) {
            hour = 0;
        }
        return hour;
    }

    /**
     * 显示时间日期选择对话框
     */
    protected void showDateTimePicker(final int target) {
        // Chooses the date first; the date listener then opens the time picker, and only the time
        // listener stores the result in mTaskTime and runs updateLabel for the target label.
        // Without an earlier time it starts from now.
        mDialogTime = mTaskTime;
        if (mDialogTime == null) {
            mDialogTime = Calendar.getInstance();
        }

        timePickerDialog = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
                int i = reviseHour(hourOfDay);
                mDialogTime.set(mDialogTime.get(Calendar.YEAR), mDialogTime.get(Calendar.MONTH),
                        mDialogTime.get(Calendar.DAY_OF_MONTH), i, reviseMinute(minute));
                // Seconds and milliseconds are cleared so a picked time is a whole minute.
                mDialogTime.set(Calendar.SECOND, 0);
                mDialogTime.set(Calendar.MILLISECOND, 0);
                mTaskTime = mDialogTime;
                updateLabel(target);
                if (editListener != null) {
                    editListener.onEdit();
                }
            }
        }, reviseHour(mDialogTime.get(Calendar.HOUR_OF_DAY)), mDialogTime.get(Calendar.MINUTE),
                false, true);

        datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
                // Keeps the earlier hour and minute until the time step replaces them.
                mDialogTime.set(year, month, day, mDialogTime.get(Calendar.HOUR_OF_DAY),
                        mDialogTime.get(Calendar.MINUTE));

                timePickerDialog.setVibrate(true);
                timePickerDialog.setCloseOnSingleTapMinute(false);
                timePickerDialog.show(getActivity().getSupportFragmentManager(), "TimePickerDialog");
            }
        }, mDialogTime.get(Calendar.YEAR), mDialogTime.get(Calendar.MONTH),
                mDialogTime.get(Calendar.DAY_OF_MONTH), true);
        // The date picker is limited to the years 1900 to 2050.
        datePickerDialog.setVibrate(true);
        datePickerDialog.setYearRange(1900, 2050);
        datePickerDialog.setCloseOnSingleTapDay(false);
        datePickerDialog.show(getActivity().getSupportFragmentManager(), "DatePickerDialog");
    }

    public void updateLabel(int target) {
        // Applies mTaskTime to the start or end label only if the order holds: an end earlier than
        // startTime or a start later than endTime is rejected with a toast and leaves the field
        // unchanged. Equal times pass, as does any value while the other bound is null.
        if (mTaskTime != null) {
            Date date = mTaskTime.getTime();
            long time = mTaskTime.getTimeInMillis();
            switch (target) {
                case R.id.tv_end_time:

                    if (!(startTime == null || time >= startTime)) {
                        showToast("截止时间不能早于开始时间");
                        break;
                    }
                    tvEndTime.setText(format.format(date));
                    endTime = time;
                    break;
                case R.id.tv_start_time:
                    if (!(endTime == null || time <= endTime)) {
                        showToast("开始时间不能迟于截止时间");
                        break;
                    }
                    tvStartTime.setText(format.format(date));
                    startTime = time;
                    break;
                default:
                    break;
            }
        }
    }

    private void loadData() {// 加载任务详情
        // Cancels any earlier detail request before asking again. On success the task is shown,
        // cached and followed by loadAttachment, and the content only appears after that second
        // call. A reply whose error text says the task was deleted also removes the cached copy.
        if (scheduleTaskDetailRequestResult != null) {
            scheduleTaskDetailRequestResult.cancle();
            scheduleTaskDetailRequestResult = null;
        }
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("id", String.valueOf(id));
        if (Common.Module.CALENDAR.getName().equals(moduleFrom)) {
            paramsMap.put("requestFrom", "calendar");
        }
        scheduleTaskDetailRequestResult = HttpRequestProxy.getInstance().request(ScheduleTaskDetail.class,
                R.string.action_get_task_detail, paramsMap, new SubRequestCallback<ScheduleTaskDetail>() {
                    @Override
                    public void success(ScheduleTaskDetail result) {
                        if (result != null) {
                            List<Employee> emps = result.getRelUserInfo();
                            if (emps != null) {
                                // Participants in this reply may carry only userId; it is copied
                                // into id so later comparisons with the manager id and the saved
                                // participant ids work.
                                for (Employee employee : emps) {
                                    Long id = employee.getId();
                                    if (id == null) {
                                        employee.setId(employee.getUserId());
                                    }
                                }
                            }
                            showDetail(result);
                            saveOrUpdate(result);
                            loadAttachment();
                        } else if (emptyView != null) {
                            emptyView.showError();
                        }
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        if (emptyView != null) {
                            emptyView.showError();
                        }
                        if (errorMessage != null && errorMessage.contains("任务已被删除")) {
                            scheduleTaskDao.deleteDataById(getUserId(), id);
                        }
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        if (emptyView != null) {
                            emptyView.showError();
                        }
                    }
                }, true);

    }

    private void showAttachment(List<TaskAttachment> result) {
        // Counts images by file extension and everything else as files, e.g. two documents and
        // three photos give 2个[文件]  3张[图片]. A non-null list also replaces attachments, so it must
        // be an ArrayList.
        int imageCount = 0;
        int fileCount = 0;
        if (result != null) {
            attachments = (ArrayList<TaskAttachment>) result;
            for (TaskAttachment att : result) {
                boolean isImage = FileUtils.isPictrue(att.getFileExt());
                if (isImage) {
                    imageCount++;
                } else {
                    fileCount++;
                }
            }
        }
        tvAttachment.setText(fileCount + "个[文件]  " + imageCount + "张[图片]");

    }

    private void loadAttachment() {

        // Like loadData, cancels a pending attachment request first. Only success shows content
        // and sets isLoadSuccess; both failure paths show the error view, whose retry reloads the
        // whole detail.
        if (taskAttachmentsRequestResult != null) {
            taskAttachmentsRequestResult.cancle();
            taskAttachmentsRequestResult = null;
        }

        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("id", String.valueOf(id));
        taskAttachmentsRequestResult = HttpRequestProxy.getInstance().request(
                new TypeToken<com.elvania.crm.data.model.Result<List<TaskAttachment>>>() {
                }.getType(), R.string.action_get_task_attachment, paramsMap,
                new SubRequestCallback<List<TaskAttachment>>() {
                    @Override
                    public void success(List<TaskAttachment> result) {
                        showAttachment(result);
                        if (emptyView != null) {
                            emptyView.showContent();
                            isLoadSuccess = true;
                        }
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        emptyView.showError();

                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        emptyView.showError();
                    }
                }, true);
    }

    private void saveOrUpdate(final ScheduleTaskDetail detail) {
        // Writes the task cache on a new thread. The cached entity gets the current user and the
        // current time as created and updated dates. For an existing task the participant links
        // are deleted and rewritten, skipping the manager and entries without id; removed
        // attachments are deleted and the listed ones saved. Any exception is only logged.
        if (detail == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    ScheduleTask task = detail.getEntity();
                    task.setUserId(getUserId());
                    task.setCreatedDate(DateUtils.getDateTimeString(new Date()));
                    task.setUpdatedDate(DateUtils.getDateTimeString(new Date()));

                    // 上级任务权宜之计
                    List<ScheduleTask> parents = task.getParents();
                    if (parents != null && parents.size() > 0) {
                        ScheduleTask parent = parents.get(0);
                        task.setParentTitle(parent.getTitle());
                    }
                    scheduleTaskDao.saveOrUpdate(task);
                    if (id != -1) { // 更新时先删除该任务所有参与人，然后重新添加
                        task_empDao.deleteDataByTaskId(task.getId());
                    }
                    List<Employee> empList = detail.getRelUserInfo();
                    if (empList != null) {
                        for (Employee emp : empList) {
                            Long empId = emp.getId();
                            Long managerId = task.getManagerId();
                            if (empId == null || empId.equals(managerId)) {
                                continue;
                            }
                            empDao.saveOrUpdate(emp);
                            task_empDao.saveOrUpdate(new ScheduleTask_Employee(task.getId(), empId));
                        }
                    }
                    for (String id : deleteIds) {
                        if (id != null) {
                            taskAttachmentDao.deleteDataByMangoDbId(id);
                        }
                    }
                    List<TaskAttachment> addAtts = detail.getAttList();
                    if (addAtts != null) {
                        for (TaskAttachment attachment : addAtts) {
                            taskAttachmentDao.saveOrUpdate(attachment);
                        }
                    }
                } catch (Exception e) {
                    logger.error(Utils.getStackTrace(e));
                }

            }
        }).start();
    }

    protected void showDetail(ScheduleTaskDetail detail) {
        // Copies the server entity into the fields and views. Setting the title fires the
        // TextWatcher, which fills taskName. The manager is appended to managerList so the picker
        // preselects it, relation text gets the same module prefixes as in the create branch, and
        // the participant summary follows the three-name rule of dealtParticipant.
        if (detail != null) {
            task = detail.getEntity();
            if (task != null) {
                String title = task.getTitle();
                if (title != null) {
                    etTitle.setText(title);
                    etTitle.setSelection(title.length());
                }
                String createrName = task.getCreaterName();
                tvCreator.setText(createrName);
                progress = task.getProgress();
                tvStatus.setText(TaskUtils.getStatus(task));
                tvStatus.setTag(progress);
                startTime = task.getStartTime();
                setTime(startTime, R.id.tv_start_time);
                endTime = task.getEndTime();
                setTime(endTime, R.id.tv_end_time);
                priority = task.getPriority();
                showPriority(priority);
                tags = detail.getTags();
                setTagDisplayText(tags);
                managerId = task.getManagerId();
                managerName = task.getManagerName();

                tvManager.setText(managerName);
                Employee managerEmp = new Employee();
                managerEmp.setId(managerId);
                managerEmp.setDisplayName(managerName);
                managerList.add(managerEmp);
                itemid = task.getItemid();
                itemName = task.getItemName();
                module = task.getModule();
                String itemName = task.getItemName();
                String module = task.getModule();
                if (StringUtils.hasLength(itemName)) {
                    if (("Customer").equals(module)) {
                        itemName = "客户: ".concat(itemName);
                    } else if (("Contact").equals(module)) {
                        itemName = "联系人: ".concat(itemName);
                    } else if (("Leads").equals(module)) {
                        itemName = "线索: ".concat(itemName);
                    } else if (("Opportunity").equals(module)) {
                        itemName = "商机: ".concat(itemName);
                    } else if (("MarketActivity").equals(module)) {
                        itemName = "活动: ".concat(itemName);
                    }
                    tvRelationBusiness.setText(itemName);
                }
                // getAlertTimeText may rewrite alertTime: any value not in the reminder table
                // becomes -1, shown as on time.
                alertTime = task.getAlertTime();
                if (alertTime != null) {
                    tvRemind.setText(getAlertTimeText(alertTime));
                }
                remark = task.getRemark();
                tvRemark.setText(remark);

                String parentTitle = task.getParentTitle();
                List<ScheduleTask> parents = task.getParents();// 权宜做法
                if (parents != null && parents.size() > 0) {
                    ScheduleTask parent = parents.get(0);
                    parentTitle = parent.getTitle();
                }
                tvParent.setText(parentTitle);
                dynamic_id = task.getRelDynamic();
                if (dynamic_id == null) {
                    llDynamic.setVisibility(View.GONE);
                }
                participants = (ArrayList<Employee>) detail.getRelUserInfo();
                participantsOld = (ArrayList<Employee>) detail.getRelUserInfo();
                if (participants != null) {
                    int i = 0;
                    StringBuilder name = new StringBuilder();
                    for (Employee employee : participants) {
                        name.append(employee.getDisplayName());
                        if (i == 2 && participants.size() > 3) {
                            name.append("...");
                            tvParticipant.setText(name);
                            return;
                        }
                        if (i < participants.size() - 1) {
                            name.append(",");
                        }
                        i++;
                    }
                    tvParticipant.setText(name);
                }
            }
        }
    }

    private void showPriority(int priority) {
        // Codes 3 to 6 pick a label and star; any other code keeps the old-priority label with the
        // plain field icon.
        int strResId = R.string.task_old_priority;
        int iconResId = R.mipmap.bg_field;
        switch (priority) {
            case 3:
                strResId = R.string.task_important_urgent;
                iconResId = R.mipmap.star_red;
                break;
            case 4:
                strResId = R.string.task_important_unurgent;
                iconResId = R.mipmap.star_blue;
                break;
            case 5:
                strResId = R.string.task_unimportant_urgent;
                iconResId = R.mipmap.star_yellow;
                break;
            case 6:
                strResId = R.string.task_unimportant_unurgent;
                iconResId = R.mipmap.star_gray;
                break;
            default:
                break;
        }
        tvPriority.setText(getActivity().getString(strResId));
        imgPriority.setImageResource(iconResId);
    }

    private String getAlertTimeText(Long alertTime) {
        // Maps a lead time back to its label and remind index, e.g. 3600000 ms gives index 5.
        // Anything not in the table, including -1, counts as on time: remind becomes 1 and the
        // alertTime field -1, so 900000 ms (15 minutes) is also shown as on time. A null argument
        // fails on unboxing.
        String s;
        if (alertTime == 0) {
            remind = 0;
            s = "不提醒";
        } else if (alertTime == 5 * 60 * 1000) {
            remind = 2;
            s = "提前5分钟";
        } else if (alertTime == 10 * 60 * 1000) {
            remind = 3;
            s = "提前10分钟";
        } else if (alertTime == 30 * 60 * 1000) {
            remind = 4;
            s = "提前30分钟";
        } else if (alertTime == 60 * 60 * 1000) {
            remind = 5;
            s = "提前1小时";
        } else if (alertTime == 2 * 60 * 60 * 1000) {
            remind = 6;
            s = "提前2小时";
        } else if (alertTime == 6 * 60 * 60 * 1000) {
            remind = 7;
            s = "提前6小时";
        } else if (alertTime == 12 * 60 * 60 * 1000) {
            remind = 8;
            s = "提前12小时";
        } else if (alertTime == 24 * 60 * 60 * 1000) {
            remind = 9;
            s = "提前1天";
        } else if (alertTime == 2 * 24 * 60 * 60 * 1000) {
            remind = 10;
            s = "提前2天";
        } else {
            remind = 1;
            this.alertTime = -1L;
            s = "准时";
        }
        return s;
    }

    private void setTime(Long time, int target) {
        // Replaces mTaskTime with a new calendar at the given time and then validates through
        // updateLabel, so the next picker opens at this time.
        mTaskTime = Calendar.getInstance();
        mTaskTime.setTimeInMillis(time);
        updateLabel(target);
    }

    private void dealtRelation(Intent data, int requestCode) {
        // Each business case parses itemid from a string, so a non-numeric id throws
        // NumberFormatException; module and name come from the picker result and the label gets a
        // module prefix. The parent case instead sets parentid, rootid and the parent title. Every
        // case with data ends with onEdit.
        if (data != null) {
            String id;
            switch (requestCode) {
                case RELATION_CUSTOMER:
                    id = data.getStringExtra("itemid");
                    if (id != null) {
                        itemid = Long.valueOf(id);
                    }
                    module = data.getStringExtra("module");
                    itemName = data.getStringExtra("itemname");
                    tvRelationBusiness.setText("客户：".concat(itemName));
                    break;
                case RELATION_CONTACT:
                    id = data.getStringExtra("itemid");
                    if (id != null) {
                        itemid = Long.valueOf(id);
                    }
                    module = data.getStringExtra("module");
                    itemName = data.getStringExtra("itemname");
                    tvRelationBusiness.setText("联系人：".concat(itemName));
                    break;
                case RELATION_TRAIL:
                    id = data.getStringExtra("itemid");
                    if (id != null) {
                        itemid = Long.valueOf(id);
                    }
                    itemName = data.getStringExtra("itemname");
                    module = data.getStringExtra("module");
                    tvRelationBusiness.setText("线索：".concat(itemName));
                    break;
                case RELATION_PARENT:
                    parentid = data.getLongExtra("id", -1L);
                    rootid = data.getLongExtra("rootid", -1L);
                    String title = data.getStringExtra("title");
                    tvParent.setText(title);
                    break;
                case RELATION_OPPORTUNITY:
                    id = data.getStringExtra("itemid");
                    if (id != null) {
                        itemid = Long.valueOf(id);
                    }
                    itemName = data.getStringExtra("itemname");
                    module = data.getStringExtra("module");
                    tvRelationBusiness.setText("商机：".concat(itemName));
                    break;
                default:
                    break;
            }
            if (editListener != null) {
                editListener.onEdit();
            }
        }

    }

    public void deleteTask() {
        // Delegates the permission check and deletion to TaskUtils; on success it toasts and
        // closes the host activity, on error it reports missing permission.
        final FragmentActivity activity = getActivity();
        TaskUtils.deleteTask(activity, task, employeeId, new TaskUtils.OperationListener() {

            @Override
            public void onSuccess() {
                if (activity != null) {
                    showToast(R.string.common_delete_success);
                    activity.finish();
                }
            }

            @Override
            public void onError() {
                Utils.showToast(R.string.task_delete_no_permission);
            }
        }, module);
    }

    public void createChildTask(int requestCode) {
        // Starts child task creation from the host activity, so the result goes to the activity
        // rather than this fragment. The child gets this task's root, its id as parent, its title
        // and end time, and its alert time only when isAlert is Y, otherwise 0.
        if (task != null) {
            Long alertTime = 0L;
            String isAlert = task.getIsAlert();
            if ("Y".equals(isAlert)) {
                alertTime = task.getAlertTime();
            }
            Intent intent = new Intent(getActivity(), TaskCreateActivity.class);
            intent.putExtra("rootid", task.getRootid());
            intent.putExtra("parentid", task.getId());
            intent.putExtra("title", task.getTitle());
            intent.putExtra("alertTime", alertTime);
            intent.putExtra("endTime", task.getEndTime());
            this.getActivity().startActivityForResult(intent, requestCode);
        }
    }

    private String[] getUriArray(List<TaskAttachment> items) {
        // Builds viewer URIs: a local path wins, otherwise the stored file id is formatted into
        // the request_image_url template, and attachments with neither are left out. A null list
        // gives null.
        String[] ss = null;
        if (items != null) {
            List<String> uris = new ArrayList<>();
            for (TaskAttachment item : items) {
                String filePath = item.getFilePath();
                String mongodbFileId = item.getMongodbFileId();
                if (StringUtils.hasLength(filePath)) {
                    uris.add(filePath);
                } else if (StringUtils.hasLength(mongodbFileId)) {
                    String requestImageUrl = Config.getAction(R.string.request_image_url);
                    String url = String.format(requestImageUrl, mongodbFileId);
                    uris.add(url);
                }
            }
            ss = uris.toArray(new String[0]);
        }
        return ss;
    }

    @Override
    public void onStop() {
        // Stops both loads and any save request so no callback reaches the stopped fragment.
        if (scheduleTaskDetailRequestResult != null) {
            scheduleTaskDetailRequestResult.cancle();
            scheduleTaskDetailRequestResult = null;
        }
        if (taskAttachmentsRequestResult != null) {
            taskAttachmentsRequestResult.cancle();
            taskAttachmentsRequestResult = null;
        }
        cancelSaveTask();
        super.onStop();
    }

    /**
     * 统计上任务
     * @param module
     */
    private void countCreatTask(String module) {
        // Maps the module to an event id; Customer and Customer_Highsea share one, and any other
        // module leaves it empty.
        if (StringUtils.hasLength(module)) {
            String eventId = "";
            switch (module) {
                case "Customer":// 客户
                case "Customer_Highsea":// 公海
                    eventId = "b_createCustomerTask";
                    break;
                case "Leads":// 线索
                    eventId = "a_createLeadsTast";
                    break;
                case "Opportunity":// 商机
                    eventId = "c_createBusinessOpportunitiesForTheTask";
                    break;
            }
            if (StringUtils.hasLength(eventId)) {
            }
        }

    }

    /**
     * Opens a tapped file attachment by converting it to the mail attachment form that FileUtils
     * knows how to open.
     */
    class OnFileItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            Adapter adapter = parent.getAdapter();
            TaskAttachmentFileAdapter fileAdapter = (TaskAttachmentFileAdapter) adapter;
            if (fileAdapter != null) {
                TaskAttachment item = fileAdapter.getItem(position);
                MailAttachment mailAttachment = FileUtils.toMailAttachment(item);
                FileUtils.openMailAttachment(getActivity(), mailAttachment);
            }
        }

    }

    /**
     * Opens the image pager at the tapped position over all pictures in the adapter, with a
     * scale-in transition.
     */
    class OnPictrueItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            Adapter adapter = parent.getAdapter();
            TaskAttachmentPictrueAdapter pictrueAdapter = (TaskAttachmentPictrueAdapter) adapter;
            if (pictrueAdapter != null) {
                List<TaskAttachment> items = pictrueAdapter.getItems();
                String[] uris = getUriArray(items);
                if (uris != null && uris.length > 0) {
                    Intent intent = new Intent(getActivity(), ImagePagerViewActivity.class);
                    intent.putExtra("image_index", position);
                    intent.putExtra("image_urls", uris);
                    intent.putExtra("show_indicator", true);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.scale_in, R.anim.alpha_in);
                }
            }
        }
    }

    /**
     * Shows cached attachments for the task id given to execute; an empty or missing cache falls
     * back to loadAttachment.
     */
    class LoadLocalAttachment extends AsyncTask<Long, String, List<TaskAttachment>> {

        @Override
        protected List<TaskAttachment> doInBackground(Long... taskIds) {
            List<TaskAttachment> dataByEventId = null;
            if (taskIds != null && taskIds.length > 0) {
                dataByEventId = taskAttachmentDao.getDataByEventId(taskIds[0]);
            }
            return dataByEventId;
        }

        @Override
        protected void onPostExecute(List<TaskAttachment> result) {
            if (result != null && result.size() > 0) {
                showAttachment(result);
                if (emptyView != null) {
                    emptyView.showContent();
                    isLoadSuccess = true;
                }
            } else {
                loadAttachment();
            }
        }
    }

    /**
     * Reads the cached task and its participants on a background thread. onPostExecute shows them
     * and then falls back to loadData when the entity or participants are missing or when an item
     * id comes with an empty item name; otherwise it continues with the cached attachments.
     */
    class LoadLocalData extends AsyncTask<String, String, ScheduleTaskDetail> {
        @Override
        protected ScheduleTaskDetail doInBackground(String... arg0) {
            task = scheduleTaskDao.getDataByTaskId(getUserId() == null ? 0L : Long.valueOf(getUserId()), id);
            List<Employee> empList = null;
            if (task != null) {
                empList = task_empDao.getEmployeesByTaskId(task.getId());
            }
            return new ScheduleTaskDetail(task, empList);
        }

        @Override
        protected void onPostExecute(ScheduleTaskDetail result) {
            showDetail(result);
            List<Employee> relUserInfo = result.getRelUserInfo();
            if (result.getEntity() == null || relUserInfo == null || relUserInfo.size() <= 0) {
                loadData();
            } else {
                if (result.getEntity().getItemid() != null && (result.getEntity().getItemName()).equals("")) {
                    loadData();
                } else {
                    new LoadLocalAttachment().execute(id);
                }
            }
        }
    }

    /**
     * Runs the save in three stages: onPreExecute shows the progress dialog, doInBackground
     * uploads local files and posts the form, and onPostExecute reports the result, caching and
     * closing on success.
     */
    class SaveTask extends AsyncTask<String, Integer, com.elvania.crm.data.model.Result<TaskResult>> {
        private RequestResult<TaskResult> taskResultRequestResult;
        private RequestResult<List<FileUploaded>> fileUploadedListRequestResult;

        @Override
        protected void onCancelled() {
            // Cancels both network handles and clears the outer saveTask reference.
            if (taskResultRequestResult != null) {
                taskResultRequestResult.cancle();
                taskResultRequestResult = null;
            }
            if (fileUploadedListRequestResult != null) {
                fileUploadedListRequestResult.cancle();
                fileUploadedListRequestResult = null;
            }
            saveTask = null;
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            // Raises requesting before the background work begins, so the guard in
            // onTvRightNextClick sees it at once.
            showDialog();
            requesting = true;
            super.onPreExecute();
        }

        @Override
        protected com.elvania.crm.data.model.Result<TaskResult> doInBackground(String... arg0) {
            // Runs off the main thread, reading the form fields as they stand when it starts; a
            // null return means failure and leads to a toast in onPostExecute. A leftover form
            // request is cancelled before a new one is built.
            if (taskResultRequestResult != null) {
                taskResultRequestResult.cancle();
                taskResultRequestResult = null;
            }
            com.elvania.crm.data.model.Result<TaskResult> result = null;
            // A new task gets a fresh entity that collects the sent values for caching in
            // onPostExecute.
            if (task == null) {
                task = new ScheduleTask();
            }
            String path;

            List<FileUpload> fileUploadList = new ArrayList<>();
            for (TaskAttachment item : attachments) {
                FileUpload fileUpload = new FileUpload();
                path = item.getFilePath();
                if (path != null) {
                    path = path.replace("file://", "");
                    File tmpFile;
                    if (FileUtils.isPictrue(item.getFileExt())) {
                        tmpFile = ImageUtil.compressImagePixels(path, compressibility);
                        fileUpload.setIsImageType(true);
                        BitmapFactory.Options opts = ImageUtil.getImageOptions(tmpFile.getPath(), compressibility);
                        fileUpload.setMime(opts.outMimeType);
                        fileUpload.setWidth(opts.outWidth);
                        fileUpload.setHeight(opts.outHeight);
                    } else {
                        tmpFile = new File(path);
                        fileUpload.setIsImageType(false);
                        fileUpload.setMime(FileUtils.getMimeType(tmpFile));
                    }
                    fileUpload.setFileAccessType("open");
                    fileUpload.setItemType(Common.Module.SCHEDULED.getName());
                    fileUpload.setFile(tmpFile);
                    fileUploadList.add(fileUpload);
                }
            }
            List<FileUploaded> fileUploadedList = null;
            // Files go up before the form; any non-OK code or exception aborts the save with null,
            // so the task is not posted without its files.
            if (fileUploadList.size() > 0) {
                if (fileUploadedListRequestResult != null) {
                    fileUploadedListRequestResult.cancle();
                    fileUploadedListRequestResult = null;
                }
                fileUploadedListRequestResult = HttpRequestProxy.getInstance().upload(fileUploadList, null, null, false);
                try {
                    if (fileUploadedListRequestResult != null && Common.HttpStatusCode.SUCCESS_OK.equals(
                            Common.HttpStatusCode.valueOf(fileUploadedListRequestResult.getResultCode()))) {
                        fileUploadedList = fileUploadedListRequestResult.getResultData();
                    } else {
                        return null;
                    }
                } catch (Exception e) {
                    logger.error(e.getStackTrace().toString());
                    return null;
                }
            }
            Map<String, Object> partsMap = new HashMap<>();
            Long userId;
            String empName;
            // A new task sends its creator id and name; an update sends the task id and the
            // removed file ids instead.
            if (isCreate()) {
                userId = getUserId();
                if (userId != null) {
                    partsMap.put("createdBy", new TypedString(String.valueOf(userId)));
                    task.setCreatedBy(userId);
                }
                // 创建者名字
                empName = getDisplayName();
                if (empName != null) {
                    partsMap.put("createrName", new TypedString(empName));
                    task.setCreaterName(empName);
                }
            } else {
                partsMap.put("id", new TypedString(String.valueOf(id)));
                List<TypedString> strings = new ArrayList<>();
                for (String id : deleteIds) {
                    if (id != null) {
                        System.err.println("=============删掉的文件(包括图片):" + id);
                        strings.add(new TypedString(id));
                    }
                }
                partsMap.put("mongodbFileIds[]", strings);
            }
            if (parentid != null && parentid != -1L) {
                partsMap.put("parentid", new TypedString(String.valueOf(parentid)));
                task.setParentid(parentid);
            }
            if (rootid != null && rootid != -1) {
                partsMap.put("rootid", new TypedString(String.valueOf(rootid)));
                task.setRootid(rootid);
            }
            // For opportunities the id goes in itemidType, otherwise in itemid.
            if (itemid != null && itemid != -1L) {
                // 编辑情况下，业务编辑不填写以及正常相同，创建联系人任务填写时。可以编辑。
                if (module != null && module.equals(Common.Module.opportunity.getName())) {
                    partsMap.put("itemidType", new TypedString(String.valueOf(itemid)));
                } else if (moduleFrom != null && Common.Module.CALENDAR.getName().equals(moduleFrom)) {
                    partsMap.put("itemid", new TypedString(String.valueOf(itemid)));
                } else {
                    partsMap.put("itemid", new TypedString(String.valueOf(itemid)));
                }
                task.setItemid(itemid);
            }
            if (itemName != null) {
                partsMap.put("itemName", new TypedString(itemName));
                task.setItemName(itemName);
            }
            // module is always sent, as an empty string when unset.
            if (module != null) {
                partsMap.put("module", new TypedString(module));
                task.setModule(module);
            } else {
                partsMap.put("module", new TypedString(""));
                task.setModule(module);
            }

            if (dynamic_id != null) {
                partsMap.put("relDynamic", new TypedString(dynamic_id));
                task.setRelDynamic(dynamic_id);
            }

            // The title is checked again here; without one the save ends with a null result.
            if (!TextUtils.isEmpty(taskName)) {
                partsMap.put("title", new TypedString(taskName));
                task.setTitle(taskName);
            } else {
                showToast(R.string.task_add_title);
                return result;
            }
            partsMap.put("progress", new TypedString(String.valueOf(progress)));
            task.setProgress(progress);
            if (startTime != null) {
                partsMap.put("startTime", new TypedString(String.valueOf(startTime)));
                task.setStartTime(startTime);
            }
            if (endTime != null) {
                partsMap.put("endTime", new TypedString(String.valueOf(endTime)));
                task.setEndTime(endTime);
            }
            // On time (-1) is sent as the end time itself, e.g. an end of E ms sends alertTime E,
            // while the entity keeps -1. isAlert is Y for any non-zero value, -1 included.
            if (alertTime == -1L) {
                partsMap.put("alertTime", new TypedString(String.valueOf(endTime)));
            } else {
                partsMap.put("alertTime", new TypedString(String.valueOf(alertTime)));
            }
            task.setAlertTime(alertTime);
            if (alertTime != null && alertTime != 0) {
                partsMap.put("isAlert", new TypedString("Y"));
                task.setIsAlert("Y");
            } else {
                partsMap.put("isAlert", new TypedString("N"));
                task.setIsAlert("N");
            }
            if (managerId != null) {
                partsMap.put("managerId", new TypedString(String.valueOf(managerId)));
                task.setManagerId(managerId);
            }
            if (managerName != null) {
                partsMap.put("managerName", new TypedString(managerName));
                task.setManagerName(managerName);
            }
            // Participant ids go in the userIds[] array, leaving out the manager and any entry
            // without id.
            if (participants != null) {
                int i = 0;
                TypedString[] typedStrings = new TypedString[participants.size()];
                for (Employee employee : participants) {
                    Long empId = employee.getId();
                    Long managerId = task.getManagerId();
                    if (empId == null || empId.equals(managerId)) {
                        continue;
                    }
                    typedStrings[i] = new TypedString(String.valueOf(empId));
                    i++;
                }
                partsMap.put("userIds[]", typedStrings);
            }
            partsMap.put("priority", new TypedString(String.valueOf(priority)));
            task.setPriority(priority);
            // Tag ids each followed by a comma, e.g. ids 7 and 9 give 7,9, and an empty list gives
            // an empty string.
            if (tags != null) {
                StringBuilder tagBuilder = new StringBuilder();
                for (Tag tag : tags) {
                    tagBuilder.append(tag.getTagid()).append(",");
                }
                partsMap.put("tagIds", new TypedString(tagBuilder.toString()));
            }
            if (remark != null) {
                partsMap.put("remark", new TypedString(remark));
                task.setRemark(remark);
            }
            // Five parallel lists with one comma-separated entry per uploaded file, all in the
            // same order so they pair up by position, e.g. two uploads give key1,key2 and
            // name1,name2. storeType is fixed at 1.
            if (fileUploadedList != null && fileUploadedList.size() > 0) {
                StringBuffer fileAccessTypeListSb = new StringBuffer();
                StringBuffer itemTypeListSb = new StringBuffer();
                StringBuffer fileKeyListSb = new StringBuffer();
                StringBuffer fileNameListSb = new StringBuffer();
                StringBuffer fileSizeListSb = new StringBuffer();
                int i = 1;
                QiniuUploadResult qiniuUploadResult;
                for (FileUploaded uploaded : fileUploadedList) {
                    qiniuUploadResult = uploaded.getQiniuUploadResult();
                    if (qiniuUploadResult != null) {
                        fileAccessTypeListSb.append(qiniuUploadResult.getFileAccessType());
                        itemTypeListSb.append(qiniuUploadResult.getItemType());
                        fileKeyListSb.append(qiniuUploadResult.getKey());
                        fileNameListSb.append(qiniuUploadResult.getName());
                        fileSizeListSb.append(qiniuUploadResult.getSize());
                        if (i < fileUploadedList.size()) {
                            fileAccessTypeListSb.append(",");
                            itemTypeListSb.append(",");
                            fileKeyListSb.append(",");
                            fileNameListSb.append(",");
                            fileSizeListSb.append(",");
                        }
                        i++;
                    }
                }
                partsMap.put("fileAccessTypeList", new TypedString(fileAccessTypeListSb.toString()));
                partsMap.put("itemTypeList", new TypedString(itemTypeListSb.toString()));
                partsMap.put("fileKeyList", new TypedString(fileKeyListSb.toString()));
                partsMap.put("fileNameList", new TypedString(fileNameListSb.toString()));
                partsMap.put("fileSizeList", new TypedString(fileSizeListSb.toString()));
                partsMap.put("storeType", new TypedString(String.valueOf(1)));
            }
            partsMap.toString();
            // Updates send requestFrom calendar whatever screen opened the task.
            if (!isCreate()) { // 非创建的请求参数
                partsMap.put("requestFrom", "calendar");
            }
            Log.e("taskdebug","doInBackground: 1111" + partsMap.toString());
            HttpRequestProxy instance = HttpRequestProxy.getInstance();
            // Chooses the create or update action by isCreate; progress callbacks pass the
            // transferred byte count through publishProgress as an int.
            int i = isCreate() ? R.string.action_task_save : R.string.action_task_update;
            taskResultRequestResult = instance.upload(TaskResult.class, i, partsMap,
                    "Upload Shedule info", new ProgressListener() {
                        @Override
                        public void transferred(long num, long totalsize) {
                            publishProgress(Long.valueOf(num).intValue());
                        }
                    }, null, false);
            // An exception while reading the result is logged and leaves result null.
            try {
                if (taskResultRequestResult != null) {
                    result = taskResultRequestResult.getResult();
                }
            } catch (Exception e) {
                logger.error(e.getStackTrace().toString());
            }
            return result;
        }

        @Override
        protected void onPostExecute(com.elvania.crm.data.model.Result<TaskResult> result) {
            // Success with data stores the returned id, toasts, caches the task with the returned
            // attachments and closes the host activity with RESULT_OK. Otherwise the server
            // message, or a generic create or update failure, is shown. The dialog and the
            // requesting flag are reset in every case.
            if (result != null && Common.HttpStatusCode.SUCCESS_OK.equals(
                    Common.HttpStatusCode.valueOf(result.getResultCode()))) {
                final TaskResult data = result.getData();
                if (data != null) {
                    task.setId(data.getId());
                    if (id == -1) {
                        showToast(R.string.task_add_success);
                        task.setUserId(getUserId());
                    } else {
                        showToast(R.string.task_update_success);
                        // After an update the in-memory attachments drop their local paths, so
                        // from then on they count as server files and a later SaveTask would not
                        // upload them again.
                        for (TaskAttachment attachment : attachments) {
                            attachment.setFilePath(null);
                        }
                    }
                    saveOrUpdate(new ScheduleTaskDetail(task, participants, data.getAttList()));
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        Intent intent = new Intent();
                        activity.setResult(Activity.RESULT_OK, intent);
                        activity.finish();
                    }
                }
            } else if (result != null && StringUtils.hasLength(result.getErrorMsg())) {
                showToast(result.getErrorMsg());
            } else if (id == -1) {
                showToast(R.string.task_add_failed);
            } else {
                showToast(R.string.task_update_failed);
            }
            dismissDialog();
            requesting = false;
        }

        public void cancelSaveTask() {
            // Cancels only the form request, not the file upload or the AsyncTask itself.
            if (taskResultRequestResult != null) {
                taskResultRequestResult.cancle();
                taskResultRequestResult = null;
            }
        }
    }

}
