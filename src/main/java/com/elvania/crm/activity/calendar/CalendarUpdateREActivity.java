/*
 * Holds the schedule being edited as plain fields (times, reminder, repeat, manager, participant
 * and visibility lists, types, business) that showData fills once and the row handlers then change
 * one by one, each updating its own row text. Rows that need another screen start it for a result
 * under their own request code, and onActivityResult writes the answer back into the fields.
 * Employee choices do not travel in the result intent but through searchDataSetHolder, which
 * chooseEmployees seeds before the contacts screen opens and onEmployeesChosen reads afterwards.
 * save turns the fields into one flat map of "calendar.*" keys; delete sends only the id.
 */
package com.elvania.crm.activity.calendar;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.Gson;
import com.elvania.crm.activity.BusinessSearchActivity;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.activity.ContactsActivity;
import com.elvania.crm.adapter.DialogItemStrAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.holder.SearchDataSetHolder;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.schedule.Prarams;
import com.elvania.crm.listener.SearchDataSetAccessible;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.DateUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.crm.widget.customer.ListDialog;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

/**
 * Creates or edits one schedule (Schedlues): title, all-day flag, start and end, reminder,
 * participants, linked business, repeat rule and its end, remark, types, person in charge and who
 * may see it. Everything is sent in one "save" or "update" request through the calendar
 * executedto action; the saved schedule goes back to the caller under "schedlue". The detail
 * screen extends this one and shows the same rows read-only.
 */
public class CalendarUpdateREActivity extends CommonActivity implements View.OnClickListener,
        SearchDataSetAccessible<Employee> {

    /**
     * Distinct request codes for the screens started from here; onActivityResult dispatches on
     * them, and the last three share onEmployeesChosen.
     */
    public static final int REQUEST_CODE_TITLE       = 60001;
    public static final int REQUEST_CODE_REMARK      = 60002;
    public static final int REQUEST_CODE_TYPE        = 60003;
    public static final int REQUEST_CODE_RELATION    = 60004;
    public static final int REQUEST_CODE_PARTICIPANT = 60005;
    public static final int REQUEST_CODE_IN_CHARGE   = 60006;
    public static final int REQUEST_CODE_LIMIT       = 60007;

    /** Reminder choices, minutes before the start; -1 means no reminder. */
    private static final long[]   REMIND_VALUES = { -1, 0, 15, 30, 45, 60, 120, 180, 360, 1440 };
    /**
     * Parallel to REMIND_VALUES: the same index gives a value and its text, e.g. index 5 pairs 60
     * with "提前1小时". getRemindText and chooseRemind both rely on the two arrays keeping one order
     * and length.
     */
    private static final String[] REMIND_TEXTS  = { "不提醒", "准时", "提前15分钟", "提前30分钟", "提前45分钟", "提前1小时",
            "提前2小时", "提前3小时", "提前6小时", "提前1天" };
    /** Repeat choices; the index is the polling_type sent, 0 means no repeat. */
    private static final String[] REPEAT_TEXTS  = { "不重复", "每天", "每周", "每月", "每年" };

    /**
     * Row containers; onTvLeftClick treats a titleLayout without a click listener as the read-only
     * screen.
     */
    protected View     titleLayout, llStartTime, llEnd_time, llRemind, llParticipant, llRelationBusiness, llRepeat,
            llEndRepeat, llRemark, llType, llInCharge, llLimit;
    protected TextView tvTitle, tvStartTime, tvEndTime, tvRemind, tvParticipant, tvRelationBusiness, tvRepeat, tvEndRepeat,
            tvRemark, tvType, tvInCharge, tvLimit, tvCreate;
    /**
     * cbSync only decides whether a saved schedule is also written to the device calendar;
     * cbPersonal maps to calendar.is_open.
     */
    protected CheckBox cbAllDay, cbSync, cbPersonal;
    protected View     btnDelete;

    /** Types chosen for the schedule; TypeActivity hands back the new choice under "tags". */
    protected ArrayList<CalendarType> calendarTags = new ArrayList<CalendarType>();

    /**
     * The schedule being edited, or null when creating; save takes its id for "update" and delete
     * sends its id and hands it back.
     */
    private Schedlues           editSchedlue;
    /**
     * True exactly when showData got a schedule; it picks the top bar title, the exit question
     * and, with an id, the update method.
     */
    private boolean             edit;
    private boolean             canDelete;
    /**
     * Start from the extras and are replaced by the schedule's own business in showData or by the
     * business search; save links the business only when itemId has text.
     */
    private String              itemId;
    private String              itemName;
    /**
     * Epoch milliseconds; setTime refuses an end before the start.
     */
    private long                startTime;
    private long                endTime;
    /**
     * Minutes before the start, -1 for none; save sends calendar.alert as remind >= 0.
     */
    private long                remind       = -1;
    /**
     * Index into REPEAT_TEXTS; 0 hides the repeat-end row.
     */
    private int                 pollingType;
    /**
     * Null means the repeat never ends, shown as "永不"; it is sent only while pollingType is above
     * 0.
     */
    private Long                pollingEndTime;
    private Long                managerId;
    private String              managerName;
    /**
     * Replaced wholesale by onEmployeesChosen; an empty openRange shows as "仅参与人".
     */
    private ArrayList<Employee> participants = new ArrayList<Employee>();
    private ArrayList<Employee> openRange    = new ArrayList<Employee>();
    private int                 choosing;

    /**
     * Shared with the contacts screen through the SearchDataSetAccessible methods at the end of
     * this class.
     */
    private SearchDataSetHolder<Employee> searchDataSetHolder = new SearchDataSetHolder<Employee>();

    /**
     * Opens the screen to create a schedule starting at startTime, linked to the given business
     * when itemId is set.
     */
    public static void create(Activity activity, int requestCode, long startTime, String itemId, String itemName) {
        Intent intent = new Intent(activity, CalendarUpdateREActivity.class);
        // showData reads this extra only when no schedule is passed, falling back to the current
        // time.
        intent.putExtra("startTime", startTime);
        intent.putExtra("itemId", itemId);
        intent.putExtra("itemName", itemName);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens the screen to edit the given schedule; canDelete offers the delete button.
     */
    public static void update(Activity activity, int requestCode, String itemId, String itemName, Schedlues schedlues,
            boolean canDelete) {
        Intent intent = new Intent(activity, CalendarUpdateREActivity.class);
        intent.putExtra("itemId", itemId);
        intent.putExtra("itemName", itemName);
        // No startTime extra here; the passed schedule supplies every field.
        intent.putExtra("schedlue", schedlues);
        intent.putExtra("canDelete", canDelete);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.calendar_update_re;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        setTvRightNextText(R.string.save);
        Intent intent = getIntent();
        itemId = intent.getStringExtra("itemId");
        itemName = intent.getStringExtra("itemName");
        canDelete = intent.getBooleanExtra("canDelete", false);
        Schedlues schedlues = (Schedlues) intent.getSerializableExtra("schedlue");
        // A null schedule, as from create, fills the defaults of a new one.
        showData(schedlues, true);
    }

    @Override
    protected void findView() {
        super.findView();
        titleLayout = findViewById(R.id.ll_title);
        llStartTime = findViewById(R.id.ll_start_time);
        llEnd_time = findViewById(R.id.ll_end_time);
        llRemind = findViewById(R.id.ll_remind);
        llParticipant = findViewById(R.id.ll_participant);
        llRelationBusiness = findViewById(R.id.ll_relation_business);
        llRepeat = findViewById(R.id.ll_repeat);
        llEndRepeat = findViewById(R.id.ll_end_repeat);
        llRemark = findViewById(R.id.ll_remark);
        llType = findViewById(R.id.ll_type);
        llInCharge = findViewById(R.id.ll_in_charge);
        llLimit = findViewById(R.id.ll_limit);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvStartTime = (TextView) findViewById(R.id.tv_start_time);
        tvEndTime = (TextView) findViewById(R.id.tv_end_time);
        tvRemind = (TextView) findViewById(R.id.tv_remind);
        tvParticipant = (TextView) findViewById(R.id.tv_participant);
        tvRelationBusiness = (TextView) findViewById(R.id.tv_relation_business);
        tvRepeat = (TextView) findViewById(R.id.tv_repeat);
        tvEndRepeat = (TextView) findViewById(R.id.tv_end_repeat);
        tvRemark = (TextView) findViewById(R.id.tv_remark);
        tvType = (TextView) findViewById(R.id.tv_type);
        tvInCharge = (TextView) findViewById(R.id.tv_in_charge);
        tvLimit = (TextView) findViewById(R.id.tv_limit);
        tvCreate = (TextView) findViewById(R.id.tv_create);
        cbAllDay = (CheckBox) findViewById(R.id.cb_all_day);
        cbSync = (CheckBox) findViewById(R.id.cb_sync);
        cbPersonal = (CheckBox) findViewById(R.id.toggle_personal);
        btnDelete = findViewById(R.id.btn_calendar_delete);
    }

    @Override
    protected void setListener() {
        super.setListener();
        titleLayout.setOnClickListener(this);
        llStartTime.setOnClickListener(this);
        llEnd_time.setOnClickListener(this);
        llRemind.setOnClickListener(this);
        llParticipant.setOnClickListener(this);
        llRelationBusiness.setOnClickListener(this);
        llRepeat.setOnClickListener(this);
        llEndRepeat.setOnClickListener(this);
        llRemark.setOnClickListener(this);
        llType.setOnClickListener(this);
        llInCharge.setOnClickListener(this);
        llLimit.setOnClickListener(this);
        btnDelete.setOnClickListener(this);
    }

    /**
     * Fills every row from the schedule, or with the defaults of a new one (start from the
     * "startTime" extra, one hour long, the current user in charge) when it is null. visible
     * false hides the rows, for a schedule that could not be loaded.
     */
    protected void showData(Schedlues schedlues, boolean visible) {
        findViewById(R.id.calendar_content).setVisibility(visible ? View.VISIBLE : View.GONE);
        editSchedlue = schedlues;
        edit = schedlues != null;
        // The lists are reset on each call so a second call does not stack the previous schedule's
        // people or types onto the new ones.
        participants.clear();
        openRange.clear();
        calendarTags = new ArrayList<CalendarType>();
        if (schedlues == null) {
            startTime = getIntent().getLongExtra("startTime", System.currentTimeMillis());
            // A new schedule lasts one hour: 60 * 60 * 1000L is 3,600,000 ms.
            endTime = startTime + 60 * 60 * 1000L;
            remind = -1;
            pollingType = 0;
            pollingEndTime = null;
            managerId = DataUtils.getUserId();
            // No user id means no name lookup, leaving the in-charge row empty.
            managerName = managerId == null ? null : DataUtils.getEmployeeName(managerId);
            tvTitle.setText("");
            tvRemark.setText("");
            cbAllDay.setChecked(false);
            cbPersonal.setChecked(false);
            tvRelationBusiness.setText(itemName == null ? "" : itemName);
            tvCreate.setText("");
        } else {
            // Missing times fall back to now and to a zero-length span ending at the start.
            startTime = schedlues.getStartTime() == null ? System.currentTimeMillis() : schedlues.getStartTime();
            endTime = schedlues.getEndTime() == null ? startTime : schedlues.getEndTime();
            // A reminder counts only when alert is a true flag and a delay is set; e.g. alert "1"
            // with delay 30 gives 30, alert "0" with any delay gives -1.
            remind = schedlues.getAlertDelay() == null || !isTrue(schedlues.getAlert()) ? -1 : schedlues.getAlertDelay();
            // polling_type is used only when is_polling is 1; otherwise the schedule counts as not
            // repeating.
            pollingType = schedlues.getIs_polling() == 1 ? schedlues.getPolling_type() : 0;
            pollingEndTime = schedlues.getPolling_end_time();
            managerId = schedlues.getManager_id();
            managerName = schedlues.getManager_name();
            tvTitle.setText(schedlues.getTitle());
            tvRemark.setText(schedlues.getRemark());
            cbAllDay.setChecked(isTrue(schedlues.getAllDay()));
            cbPersonal.setChecked(schedlues.getIs_open() == 1);
            // A schedule without a business keeps the business from the extras.
            if (schedlues.getItemId() != null) {
                itemId = String.valueOf(schedlues.getItemId());
                itemName = schedlues.getItemName();
            }
            tvRelationBusiness.setText(itemName == null ? "" : itemName);
            addInfos(participants, schedlues.getParticipant());
            addInfos(openRange, schedlues.getOpen_range());
            if (schedlues.getTag_list() != null) {
                calendarTags.addAll(schedlues.getTag_list());
            }
            tvCreate.setText(schedlues.getOwnerName() == null ? "" : schedlues.getOwnerName());
        }
        // Delete shows only for an existing schedule the caller allowed to delete.
        btnDelete.setVisibility(edit && canDelete ? View.VISIBLE : View.GONE);
        showTitle(edit);
        showTimes();
        // A reminder not in REMIND_VALUES shows as "不提醒" while the field keeps its value.
        tvRemind.setText(getRemindText(remind));
        // A pollingType outside 0 to 4 is shown as "不重复" while the field keeps its value.
        tvRepeat.setText(REPEAT_TEXTS[pollingType >= 0 && pollingType < REPEAT_TEXTS.length ? pollingType : 0]);
        llEndRepeat.setVisibility(pollingType > 0 ? View.VISIBLE : View.GONE);
        tvEndRepeat.setText(pollingEndTime == null ? "永不" : DateUtils.getDateString(new Date(pollingEndTime), "yyyy-MM-dd"));
        tvInCharge.setText(managerName == null ? "" : managerName);
        tvParticipant.setText(names(participants));
        tvLimit.setText(openRange.isEmpty() ? "仅参与人" : names(openRange));
        setTagDisplayText(calendarTags);
    }

    protected void showTitle(boolean edit) {
        getTopbarTitle().setText(edit ? "编辑日程" : "新建日程");
    }

    /**
     * Shows the names of the chosen types, separated by commas.
     */
    protected void setTagDisplayText(ArrayList<CalendarType> tags) {
        StringBuilder text = new StringBuilder();
        if (tags != null) {
            for (CalendarType tag : tags) {
                // Null entries and nameless types are skipped, so no stray separator or "null"
                // appears.
                if (tag == null || tag.getName() == null) {
                    continue;
                }
                if (text.length() > 0) {
                    text.append("，");
                }
                text.append(tag.getName());
            }
        }
        tvType.setText(text.toString());
    }

    private static boolean isTrue(String flag) {
        // Null and any other text are false; e.g. "TRUE", "1" and "y" are true, "0" and "yes" are
        // false.
        return "true".equalsIgnoreCase(flag) || "1".equals(flag) || "Y".equalsIgnoreCase(flag);
    }

    private static void addInfos(List<Employee> target, List<SchedluesInfo> infos) {
        if (infos == null) {
            return;
        }
        for (SchedluesInfo info : infos) {
            // Entries without a user id are dropped; the name may be null and is then shown as
            // empty by names.
            if (info != null && info.getUser_Id() != null) {
                target.add(new Employee(info.getUser_Id(), info.getUserName(), null));
            }
        }
    }

    private static String names(List<Employee> employees) {
        // Joins with full-width commas; e.g. employees named A and B give "A，B", and a null name
        // adds an empty piece.
        StringBuilder text = new StringBuilder();
        for (Employee employee : employees) {
            if (text.length() > 0) {
                text.append("，");
            }
            text.append(employee.getDisplayName() == null ? "" : employee.getDisplayName());
        }
        return text.toString();
    }

    private static String ids(List<Employee> employees) {
        // Joins ids with ASCII commas for the request, skipping null ids; e.g. ids 3, null, 8 give
        // "3,8", and an empty list gives an empty string.
        StringBuilder text = new StringBuilder();
        for (Employee employee : employees) {
            if (employee.getId() == null) {
                continue;
            }
            if (text.length() > 0) {
                text.append(",");
            }
            text.append(employee.getId());
        }
        return text.toString();
    }

    private String getRemindText(long value) {
        for (int i = 0; i < REMIND_VALUES.length; i++) {
            if (REMIND_VALUES[i] == value) {
                return REMIND_TEXTS[i];
            }
        }
        return REMIND_TEXTS[0];
    }

    private void showTimes() {
        // All-day schedules show dates only; the stored times keep their clock part.
        String pattern = cbAllDay.isChecked() ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm";
        tvStartTime.setText(DateUtils.getDateString(new Date(startTime), pattern));
        tvEndTime.setText(DateUtils.getDateString(new Date(endTime), pattern));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ll_title) {
            // Title and remark share one editor screen; both answers come back under "title" and
            // are told apart by request code.
            CalendarTitleActivity.create(this, tvTitle.getText().toString().trim(), REQUEST_CODE_TITLE);
        } else if (id == R.id.ll_remark) {
            CalendarTitleActivity.create(this, tvRemark.getText().toString().trim(), REQUEST_CODE_REMARK);
        } else if (id == R.id.ll_start_time) {
            pickTime(true);
        } else if (id == R.id.ll_end_time) {
            pickTime(false);
        } else if (id == R.id.ll_remind) {
            chooseRemind();
        } else if (id == R.id.ll_repeat) {
            chooseRepeat();
        } else if (id == R.id.ll_end_repeat) {
            pickRepeatEnd();
        } else if (id == R.id.ll_relation_business) {
            Intent intent = new Intent(this, BusinessSearchActivity.class);
            // Searches customers only and hides the add option; the reply uses the lowercase keys
            // read in onActivityResult.
            intent.putExtra("module", Common.Module.CUSTOMER.getName());
            intent.putExtra("isNeedAdd", false);
            startActivityForResult(intent, REQUEST_CODE_RELATION);
        } else if (id == R.id.ll_type) {
            Intent intent = new Intent(this, TypeActivity.class);
            intent.putExtra("module", Common.Module.CALENDAR);
            intent.putExtra("tags", calendarTags);
            startActivityForResult(intent, REQUEST_CODE_TYPE);
        } else if (id == R.id.ll_participant) {
            chooseEmployees(REQUEST_CODE_PARTICIPANT, participants, false);
        } else if (id == R.id.ll_in_charge) {
            // In-charge picks one person from an empty preselection; participants and visibility
            // preselect their current lists.
            chooseEmployees(REQUEST_CODE_IN_CHARGE, new ArrayList<Employee>(), true);
        } else if (id == R.id.ll_limit) {
            chooseEmployees(REQUEST_CODE_LIMIT, openRange, false);
        } else if (id == R.id.btn_calendar_delete) {
            confirmDelete();
        }
    }

    /**
     * Starts the contacts screen, which reads the preselection from and writes the choice to this
     * screen's data set.
     */
    private void chooseEmployees(int requestCode, List<Employee> selected, boolean radio) {
        // The holder gets a copy of the current list, so the fields change only when
        // onEmployeesChosen reads the answer.
        searchDataSetHolder.clear();
        searchDataSetHolder.setSelectedDataSet(new ArrayList<Employee>(selected));
        choosing = requestCode;
        Intent intent = new Intent(this, ContactsActivity.class);
        intent.putExtra("module", Common.Module.CALENDAR.getValue());
        intent.putExtra("radio", radio);
        startActivityForResult(intent, requestCode);
    }

    private void pickTime(final boolean start) {
        final Calendar calendar = Calendar.getInstance();
        // Opens at the current start or end; the picked date replaces year, month and day and
        // keeps the clock part.
        calendar.setTimeInMillis(start ? startTime : endTime);
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                calendar.set(year, month, dayOfMonth);
                // For all-day schedules no time is asked; the previous hour and minute stay.
                if (cbAllDay.isChecked()) {
                    setTime(start, calendar.getTimeInMillis());
                    return;
                }
                new TimePickerDialog(CalendarUpdateREActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minute);
                        // Seconds and milliseconds are cleared so picked times are whole minutes.
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        setTime(start, calendar.getTimeInMillis());
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Moving the start keeps the length of the schedule; an end before the start is refused.
     */
    private void setTime(boolean start, long time) {
        if (start) {
            // The end shifts by the old length before the start moves: 9:00 to 10:30 with the
            // start moved to 14:00 gives 14:00 to 15:30.
            endTime = time + (endTime - startTime);
            startTime = time;
        } else if (time < startTime) {
            showToast("结束时间不能早于开始时间");
            return;
        } else {
            endTime = time;
        }
        showTimes();
    }

    private void pickRepeatEnd() {
        final Calendar calendar = Calendar.getInstance();
        // Opens at the current repeat end, or at the schedule's end if none is set yet.
        calendar.setTimeInMillis(pollingEndTime != null ? pollingEndTime : endTime);
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // 23:59:59 of the picked day makes that whole day part of the repeat.
                calendar.set(year, month, dayOfMonth, 23, 59, 59);
                pollingEndTime = calendar.getTimeInMillis();
                tvEndRepeat.setText(DateUtils.getDateString(new Date(pollingEndTime), "yyyy-MM-dd"));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void chooseRemind() {
        final ListDialog dialog = new ListDialog(this);
        dialog.setAdapter(new DialogItemStrAdapter(this, Arrays.asList(REMIND_TEXTS)));
        dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog position indexes both reminder arrays; out-of-range positions are
                // ignored.
                if (position >= 0 && position < REMIND_VALUES.length) {
                    remind = REMIND_VALUES[position];
                    tvRemind.setText(REMIND_TEXTS[position]);
                }
            }
        });
        dialog.show();
    }

    private void chooseRepeat() {
        final ListDialog dialog = new ListDialog(this);
        dialog.setAdapter(new DialogItemStrAdapter(this, Arrays.asList(REPEAT_TEXTS)));
        dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0 && position < REPEAT_TEXTS.length) {
                    // Switching to "不重复" hides the end row but keeps pollingEndTime; save drops it
                    // while pollingType is 0.
                    pollingType = position;
                    tvRepeat.setText(REPEAT_TEXTS[position]);
                    llEndRepeat.setVisibility(position > 0 ? View.VISIBLE : View.GONE);
                }
            }
        });
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Employee choices also need a non-null intent here, even though their answer is read from
        // searchDataSetHolder rather than from it.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        switch (requestCode) {
        case REQUEST_CODE_TITLE:
            tvTitle.setText(data.getStringExtra("title"));
            break;
        case REQUEST_CODE_REMARK:
            tvRemark.setText(data.getStringExtra("title"));
            break;
        case REQUEST_CODE_RELATION:
            // The business search answers with the lowercase keys.
            itemId = data.getStringExtra("itemid");
            itemName = data.getStringExtra("itemname");
            tvRelationBusiness.setText(itemName == null ? "" : itemName);
            break;
        case REQUEST_CODE_TYPE:
            @SuppressWarnings("unchecked")
            ArrayList<CalendarType> tags = (ArrayList<CalendarType>) data.getSerializableExtra("tags");
            // A missing list clears all types.
            calendarTags = tags != null ? tags : new ArrayList<CalendarType>();
            setTagDisplayText(calendarTags);
            break;
        case REQUEST_CODE_PARTICIPANT:
        case REQUEST_CODE_IN_CHARGE:
        case REQUEST_CODE_LIMIT:
            onEmployeesChosen(requestCode);
            break;
        default:
            break;
        }
    }

    private void onEmployeesChosen(int requestCode) {
        // A null selection reads as an empty choice; the copy keeps later holder clears from
        // emptying the fields.
        List<Employee> chosen = searchDataSetHolder.getSelectedDataSet();
        List<Employee> result = chosen != null ? new ArrayList<Employee>(chosen) : new ArrayList<Employee>();
        if (requestCode == REQUEST_CODE_IN_CHARGE) {
            // In-charge takes the first person chosen; an empty choice keeps the current manager.
            if (!result.isEmpty()) {
                managerId = result.get(0).getId();
                managerName = result.get(0).getDisplayName();
                tvInCharge.setText(managerName == null ? "" : managerName);
            }
        } else if (requestCode == REQUEST_CODE_PARTICIPANT) {
            participants.clear();
            participants.addAll(result);
            tvParticipant.setText(names(participants));
        } else {
            // Any other code reaching here is the visibility choice.
            openRange.clear();
            openRange.addAll(result);
            tvLimit.setText(openRange.isEmpty() ? "仅参与人" : names(openRange));
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same confirmation as the top-bar arrow.
        onTvLeftClick();
    }

    @Override
    protected void onTvLeftClick() {
        // The read-only detail screen clears the row listeners; it has nothing to lose on exit.
        if (!titleLayout.hasOnClickListeners()) {
            finish();
            return;
        }
        // Leaving the editable form always asks first; only the confirm button closes without
        // saving.
        final ConfirmDialog confirmDialog = new ConfirmDialog(this);
        confirmDialog.setMessageText("是否退出日程" + (edit ? "编辑？" : "创建？"));
        confirmDialog.setCenter(true);
        confirmDialog.setmCancelText(getString(R.string.cancel));
        confirmDialog.setShowConfirm(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
                finish();
            }
        });
        confirmDialog.show();
    }

    @Override
    protected void onTvRightNextClick() {
        save();
    }

    private void save() {
        String title = tvTitle.getText().toString().trim();
        // The title is the only required field; whitespace alone counts as empty.
        if (title.length() == 0) {
            showToast("请输入日程内容");
            return;
        }
        boolean allDay = cbAllDay.isChecked();
        Map<String, Object> data = new HashMap<String, Object>();
        // The owner is the current user on both save and update.
        data.put("calendar.ownerId", String.valueOf(DataUtils.getUserId()));
        data.put("calendar.title", title);
        data.put("calendar.startTime", String.valueOf(startTime));
        data.put("calendar.endTime", String.valueOf(endTime));
        // Flags go as booleans or 0/1 integers, times and ids as strings; e.g. remind 30 gives
        // alert true and alertDelay "30", remind -1 gives alert false and alertDelay "-1".
        data.put("calendar.allDay", allDay);
        data.put("calendar.alert", remind >= 0);
        data.put("calendar.alertDelay", String.valueOf(remind));
        data.put("calendar.remark", tvRemark.getText().toString().trim());
        data.put("calendar.repeatAble", pollingType > 0);
        data.put("calendar.is_polling", pollingType > 0 ? 1 : 0);
        data.put("calendar.polling_type", pollingType);
        // polling_str carries the display text of the repeat choice.
        data.put("calendar.polling_str", REPEAT_TEXTS[pollingType >= 0 && pollingType < REPEAT_TEXTS.length ? pollingType : 0]);
        if (pollingType > 0 && pollingEndTime != null) {
            data.put("calendar.polling_end_time", String.valueOf(pollingEndTime));
        }
        data.put("calendar.is_open", cbPersonal.isChecked() ? 1 : 0);
        if (managerId != null) {
            data.put("calendar.manager_id", String.valueOf(managerId));
        }
        data.put("calendar.participant", ids(participants));
        data.put("calendar.open_range", ids(openRange));
        StringBuilder tagIds = new StringBuilder();
        for (CalendarType tag : calendarTags) {
            if (tag != null && tag.getId() != null) {
                tagIds.append(tagIds.length() > 0 ? "," : "").append(tag.getId());
            }
        }
        data.put("calendar.tag_list", tagIds.toString());
        // A business is linked only when itemId has text, always under the customer module.
        if (StringUtils.hasLength(itemId)) {
            data.put("calendar.module", Common.Module.CUSTOMER.getName());
            data.put("calendar.itemId", itemId);
            data.put("calendar.itemName", itemName == null ? "" : itemName);
        }
        String method = "save";
        // An edit whose schedule has no id is sent as a new "save".
        if (edit && editSchedlue.getId() != null) {
            method = "update";
            data.put("calendar.id", String.valueOf(editSchedlue.getId()));
        }
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("data", new Gson().toJson(new Prarams(method, data)));
        // Save stays unclickable while the request runs so a second tap cannot send a duplicate;
        // both failure paths turn it back on.
        getTvRightNext().setClickable(false);
        showDialog();
        // Schedlues.class is the reply type, so success receives the stored schedule, which may be
        // null.
        HttpRequestProxy.getInstance().request(Schedlues.class, R.string.action_calendar_executedto, paramsMap,
                new SubRequestCallback<Schedlues>() {

                    @Override
                    public void success(Schedlues saved) {
                        dismissDialog();
                        showToast("保存成功");
                        // Device sync runs only after the server accepted the schedule and only
                        // when the sync box is checked.
                        if (saved != null && cbSync.isChecked()) {
                            syncToSystemCalendar(saved);
                        }
                        Intent result = new Intent();
                        // The saved schedule goes back as the result under "schedlue".
                        result.putExtra("schedlue", saved);
                        setResult(RESULT_OK, result);
                        finish();
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        dismissDialog();
                        getTvRightNext().setClickable(true);
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        dismissDialog();
                        getTvRightNext().setClickable(true);
                    }
                }, new Boolean[] { true });
    }

    private void syncToSystemCalendar(Schedlues saved) {
        // The server's times win; the screen's own times fill in when the reply lacks them.
        try {
            // The provider takes the event's start and end in milliseconds.
            long start = saved.getStartTime() != null ? saved.getStartTime() : startTime;
            long end = saved.getEndTime() != null ? saved.getEndTime() : endTime;
            SyncCalendarManager.addCalendarEvent(this, saved.getTitle(), String.valueOf(start), String.valueOf(end),
                    cbAllDay.isChecked(), remind >= 0, remind >= 0 ? remind : null);
        } catch (Exception e) {
            // A sync failure is only logged, so the save result still reaches the caller.
            logger.error("sync calendar event failed: " + e);
        }
    }

    private void confirmDelete() {
        final ConfirmDialog confirmDialog = new ConfirmDialog(this);
        confirmDialog.setMessageText("确定删除该日程？");
        confirmDialog.setCenter(true);
        confirmDialog.setmCancelText(getString(R.string.cancel));
        confirmDialog.setShowConfirm(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
                delete();
            }
        });
        confirmDialog.show();
    }

    private void delete() {
        Map<String, Object> data = new HashMap<String, Object>();
        // Reached only through the delete button, which showData shows only in edit mode, so
        // editSchedlue is set.
        data.put("calendar.id", String.valueOf(editSchedlue.getId()));
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("data", new Gson().toJson(new Prarams("delete", data)));
        showDialog();
        HttpRequestProxy.getInstance().request(Object.class, R.string.action_calendar_executedto, paramsMap,
                new SubRequestCallback<Object>() {

                    @Override
                    public void success(Object result) {
                        dismissDialog();
                        showToast("日程已删除");
                        Intent data = new Intent();
                        // deleted marks the result as a removal rather than a save.
                        data.putExtra("deleted", true);
                        // The detail that opened the edit closes on the schedule handed back.
                        data.putExtra("schedlue", editSchedlue);
                        setResult(RESULT_OK, data);
                        finish();
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        dismissDialog();
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        dismissDialog();
                    }
                }, new Boolean[] { true });
    }

    /**
     * These delegate to searchDataSetHolder, the same holder chooseEmployees seeds and
     * onEmployeesChosen reads.
     */
    @Override
    public void clear() {
        searchDataSetHolder.clear();
    }

    @Override
    public List<Employee> getSelectedDataSet() {
        return searchDataSetHolder.getSelectedDataSet();
    }

    @Override
    public void setSelectedDataSet(List<Employee> dataSet) {
        searchDataSetHolder.setSelectedDataSet(dataSet);
    }

    @Override
    public List<Employee> getFilterDataSet() {
        return searchDataSetHolder.getFilterDataSet();
    }

    @Override
    public void setFilterDataSet(List<Employee> dataSet) {
        searchDataSetHolder.setFilterDataSet(dataSet);
    }
}
