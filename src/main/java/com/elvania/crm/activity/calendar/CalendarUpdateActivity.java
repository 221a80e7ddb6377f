/*
 * Screen that creates or edits one calendar entry. create opens it with an optional start time and
 * update with an existing Schedlue, and both also pass a linked item id and name. showData sets
 * the fields startTime, remind and itemId from those extras, and the pickers and result handlers
 * change them afterwards. Tapping a label opens a title editor, a date-then-time picker, a
 * reminder list or a business search. Save packs the fields into one JSON request with method save
 * or update, then returns the server's Schedlue to the caller and finishes.
 */
package com.elvania.crm.activity.calendar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.google.gson.Gson;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;
import com.elvania.crm.activity.BusinessSearchActivity;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.adapter.DialogItemStrAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.schedule.Prarams;
import com.elvania.crm.data.model.schedule.Schedlue;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.DateUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.crm.widget.customer.ListDialog;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import retrofit.RetrofitError;

public class CalendarUpdateActivity extends CommonActivity implements View.OnClickListener {
    /**
     * Request codes that onActivityResult uses to tell the title editor's result from the business
     * search's result.
     */
    private final int REQUEST_CODE_TITLE_EDIT = 0;
    private final int REQUEST_RELATION_BUSINESS = 1;
    /**
     * True when a Schedlue arrived in the intent. It picks the top bar title, the exit prompt
     * text, and whether save sends "update" with an id.
     */
    private boolean edit;

    protected Schedlue schedlue;
    private String itemName;
    /**
     * Id of the linked business. When it is null or empty, save leaves out calendar.module and
     * calendar.itemId.
     */
    private String itemId;

    /**
     * view
     */
    protected TextView tvContent;
    protected TextView tvTime;
    protected TextView tvRemind;
    protected TextView tvRelationBusiness;

    /** date */
    private Calendar mTaskTime;
    /**
     * Calendar the pickers write into. When mTaskTime is set, this is the same object, so a chosen
     * date changes mTaskTime at once.
     */
    private Calendar mDialogTime;

    /** time */
    private long remind;
    /**
     * Start of the entry in epoch milliseconds, sent as calendar.startTime.
     */
    private long startTime;


    private TimePickerDialog timePickerDialog;
    private DatePickerDialog datePickerDialog;

    /**
     * Opens the screen in create mode. No "schedlue" extra is set, so showData reads this
     * startTime extra.
     */
    public static void create(Activity activity, int requestCode, long startTime, String itemId,
            String itemName) {
        Intent intent = new Intent(activity, CalendarUpdateActivity.class);
        intent.putExtra("startTime", startTime);
        intent.putExtra("itemId", itemId);
        intent.putExtra("itemName", itemName);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens the screen in edit mode by passing the Schedlue as a Serializable extra.
     */
    public static void update(Activity activity, int requestCode, Schedlue schedlue, String itemId,
            String itemName) {
        Intent intent = new Intent(activity, CalendarUpdateActivity.class);
        intent.putExtra("schedlue", schedlue);
        intent.putExtra("itemId", itemId);
        intent.putExtra("itemName", itemName);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        setTvRightNextText(R.string.save);
        intData();
    }

    /**
     * 初始化数据
     */
    private void intData() {
        itemId = getIntent().getStringExtra("itemId");
        itemName = getIntent().getStringExtra("itemName");
        schedlue = (Schedlue) getIntent().getSerializableExtra("schedlue");
        // A non-null item id from the caller hides the remark row.
        if(itemId != null){
            findViewById(R.id.ll_remark).setVisibility(View.GONE);
        }

        loadData();
    }

    /**
     * 加载数据
     */
    protected void loadData() {
        // Fills the screen from the Schedlue read from the intent, with no network call.
        showData(schedlue);
    }

    /**
     * 显示数据
     * 
     * @param schedlue
     */
    protected void showData(Schedlue schedlue) {
        // Writes into the TextViews, so it relies on findView having assigned them. A null
        // schedlue means create mode with no reminder.
        if (schedlue == null) {
            edit = false;
            remind = -1;
            // Falls back to the current time when the caller passed no startTime extra.
            startTime = getIntent().getLongExtra("startTime", System.currentTimeMillis());
        } else {
            edit = true;
            remind = schedlue.getAlertDelay();
            startTime = schedlue.getStartTime();
            // mTaskTime is set only in edit mode, so in create mode the picker opens at the
            // current clock time rather than at startTime.
            mTaskTime = Calendar.getInstance();
            mTaskTime.setTimeInMillis(startTime);
            tvContent.setText(schedlue.getTitle());
            // The schedule's own link replaces the caller's itemId only when it is non-empty.
            if (StringUtils.hasLength(schedlue.getItemId())) {
                itemId = schedlue.getItemId();
                tvRelationBusiness.setText(schedlue.getItemName());
            }
        }

        showTitle(edit);
        tvTime.setText(DateUtils.getDateString(new Date(startTime), "yyyy-MM-dd HH:mm:ss"));
        tvRemind.setText(getRemindTimeText(remind));

    }

    protected void showTitle(boolean edit) {
        if (edit) {
            getTopbarTitle().setText("日程编辑");
        } else {
            getTopbarTitle().setText("创建日程");
        }
    }

    @Override
    protected void findView() {
        super.findView();

        tvContent = (TextView) findViewById(R.id.tv_content);

        tvTime = (TextView) findViewById(R.id.tv_time);
        tvRemind = (TextView) findViewById(R.id.tv_remind);
        tvRelationBusiness = (TextView) findViewById(R.id.tv_relation_business);
    }

    @Override
    protected void setListener() {
        super.setListener();

        tvContent.setOnClickListener(this);

        tvTime.setOnClickListener(this);
        tvRemind.setOnClickListener(this);
        tvRelationBusiness.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tv_time:
            showDateTimePicker(R.id.tv_time);
            break;
        case R.id.tv_content:
            CalendarTitleActivity.create(this, tvContent.getText().toString().trim(),
                    REQUEST_CODE_TITLE_EDIT);
            break;
        case R.id.tv_remind:
            selectRemindTime();
            break;
        case R.id.tv_relation_business:
            relationBusiness();
            break;
        }
    }

    /**
     * Searches the customer module with isNeedAdd false. The chosen item comes back under
     * REQUEST_RELATION_BUSINESS.
     */
    private void relationBusiness() {
        Intent intent = new Intent(this, BusinessSearchActivity.class);
        intent.putExtra("module", Common.Module.CUSTOMER.getName());
        intent.putExtra("isNeedAdd", false);
        startActivityForResult(intent, REQUEST_RELATION_BUSINESS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled, so a cancelled editor or search leaves the title and link
        // unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case REQUEST_CODE_TITLE_EDIT:
                String title = data.getStringExtra("title");
                tvContent.setText(title);
                break;

            case REQUEST_RELATION_BUSINESS:
                // The extras use lowercase keys. The local itemName shadows the field, which is
                // left unchanged; the label is what save success reads back.
                itemId = data.getStringExtra("itemid");
                String itemName = data.getStringExtra("itemname");
                tvRelationBusiness.setText(itemName);
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The back key goes through the same confirm dialog, so the screen closes only after the
        // user confirms.
        onTvLeftClick();
    }

    @Override
    protected void onTvLeftClick() {
        createDialog();
    }

    private void createDialog() {
        final ConfirmDialog confirmDialog = new ConfirmDialog(this);
        confirmDialog.setMessageText("是否退出日程" + (edit ? "编辑？" : "创建？"));
        confirmDialog.setCenter(true);
        confirmDialog.setmCancelText(getString(R.string.cancel));
        confirmDialog.setShowConfirm(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming finishes the screen without saving or setting a result.
                CalendarUpdateActivity.this.finish();
                confirmDialog.dismiss();
            }
        });
        confirmDialog.show();
    }

    @Override
    protected void onTvRightNextClick() {
        saveToServer();
    }

    private void saveToServer() {
        String title = tvContent.getText().toString().trim();
        // A blank title after trimming stops the save with a toast and sends no request.
        if (title.length() == 0) {
            showToast("请输入内容");
            return;
        }

        String method = "save";
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("calendar.ownerId", String.valueOf(DataUtils.getUserId()));
        data.put("calendar.title", title);
        // Numeric values go out as strings; allDay and repeatAble are sent as fixed booleans.
        data.put("calendar.startTime", String.valueOf(startTime));
        data.put("calendar.alert", false);
        // The second put replaces the first, so alert is true exactly when remind >= 0. For
        // example, remind 30 gives alert true and alertDelay "30", and remind -1 gives false and
        // "-1".
        data.put("calendar.alert", remind >= 0);
        data.put("calendar.alertDelay", String.valueOf(remind));
        data.put("calendar.allDay", true);
        data.put("calendar.repeatAble", false);
        if (StringUtils.hasLength(itemId)) {
            data.put("calendar.module", Common.Module.CUSTOMER.getName());
            data.put("calendar.itemId", itemId);
        }
        // Edit mode switches the method to "update" and adds the id of the Schedlue that was
        // opened.
        if (edit) {
            method = "update";
            data.put("calendar.id", String.valueOf(schedlue.getId()));
        }
        Prarams prarams = new Prarams(method, data);
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        logger.debug("data"+new Gson().toJson(prarams));
        // The whole Prarams object is serialized to JSON and sent under the single key "data".
        paramsMap.put("data", new Gson().toJson(prarams));
        // Disables save so repeated taps send no second request. Only the error and failure
        // callbacks enable it again, because success finishes the screen.
        getTvRightNext().setClickable(false);
        paramsMap.toString();
        HttpRequestProxy.getInstance().request(Schedlue.class, R.string.action_calendar_executedto,
                paramsMap, new SubRequestCallback<Schedlue>() {

                    @Override
                    public void success(final Schedlue schedlue) {
                        showToast("保存成功");
                        // The item name is taken from the label because a search result updates
                        // only the label, not the itemName field.
                        String itemName = tvRelationBusiness.getText().toString().trim();
                        schedlue.setItemName(itemName);
                        Intent data = new Intent();
                        data.putExtra("schedlue", schedlue);
                        CalendarUpdateActivity.this.setResult(RESULT_OK, data);
                        CalendarUpdateActivity.this.finish();
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        getTvRightNext().setClickable(true);
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        getTvRightNext().setClickable(true);
                    }

                }, new Boolean[] {true});
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.calendar_update;
    }

    /**
     * Shows the date dialog first. Its listener opens the time dialog, and only onTimeSet commits
     * the result to mTaskTime, the label and startTime.
     */
    protected void showDateTimePicker(final int target) {
        mDialogTime = mTaskTime;
        if (mDialogTime == null) {
            mDialogTime = Calendar.getInstance();
        }

        timePickerDialog = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
                // The hour goes through reviseHour both when the dialog opens and when it returns.
                // For example, hour 0 is shown as 12, and picking 12 stores 0; hour 13 passes
                // unchanged.
                hourOfDay = reviseHour(hourOfDay);
                mDialogTime.set(mDialogTime.get(Calendar.YEAR), mDialogTime.get(Calendar.MONTH),
                        mDialogTime.get(Calendar.DATE), hourOfDay,
                        reviseMinute(minute));
                // Seconds and milliseconds are zeroed, so saved times fall on whole minutes.
                mDialogTime.set(Calendar.SECOND, 0);
                mDialogTime.set(Calendar.MILLISECOND, 0);
                mTaskTime = mDialogTime;
                updateLabel(target);
            }
        }, reviseHour(mDialogTime.get(Calendar.HOUR_OF_DAY)), mDialogTime.get(Calendar.MINUTE),
                false, true);
        datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
                // Keeps the earlier hour and minute. When mDialogTime is mTaskTime, the new date
                // is already in mTaskTime, but startTime changes only after a time is set.
                mDialogTime.set(year, month, day, mDialogTime.get(Calendar.HOUR_OF_DAY),
                        mDialogTime.get(Calendar.MINUTE));
                timePickerDialog.setVibrate(true);
                timePickerDialog.setCloseOnSingleTapMinute(false);
                timePickerDialog.show(getSupportFragmentManager(), "TimePickerDialog");
            }

        }, mDialogTime.get(Calendar.YEAR), mDialogTime.get(Calendar.MONTH),
                mDialogTime.get(Calendar.DAY_OF_MONTH), true);
        datePickerDialog.setVibrate(true);
        // Limits the selectable years to 1900 through 2050.
        datePickerDialog.setYearRange(1900, 2050);
        datePickerDialog.setCloseOnSingleTapDay(false);
        datePickerDialog.show(getSupportFragmentManager(), "DatePickerDialog");

    }

    /**
     * Swaps 0 and 12 and returns every other hour unchanged, so applying it twice gives back the
     * input.
     */
    private int reviseHour(int hourOfDay) {
        if (hourOfDay == 0) {
            hourOfDay = 12;
        } else if (hourOfDay == 12) {
            hourOfDay = 0;
        }
        return hourOfDay;
    }

    /**
     * Only tv_time is handled. A null mTaskTime leaves the label and startTime untouched.
     */
    public void updateLabel(int target) {
        switch (target) {
        case R.id.tv_time:
            if (mTaskTime != null) {
                tvTime.setText(
                        DateUtils.getDateString(mTaskTime.getTime(), "yyyy-MM-dd HH:mm:ss"));
                startTime = mTaskTime.getTimeInMillis();
            }
            break;

        default:
            break;
        }

    }

    /**
     * Returns the minute unchanged.
     */
    private int reviseMinute(int currentMinute) {
        return currentMinute;
    }

    /**
     * The list positions must match the switch below. Reordering items without the cases would
     * save the wrong offset.
     */
    private void selectRemindTime() {
        final ArrayList<String> items = new ArrayList<String>();
        items.add("不提醒");
        items.add("准时");
        items.add("提前15分钟");
        items.add("提前30分钟");
        items.add("提前45分钟");
        items.add("提前1小时");
        items.add("提前2小时");
        items.add("提前3小时");
        items.add("提前6小时");
        items.add("提前1 天");

        final ListDialog mDialog = new ListDialog(this);
        mDialog.setAdapter(new DialogItemStrAdapter(this, items));
        mDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mDialog != null) {
                    mDialog.dismiss();
                }
                tvRemind.setText(items.get(position));
                switch (position) {
                // A position maps to minutes: position 0 gives -1, 1 gives 0, and 5 gives 60.
                case 0:
                    remind = -1;
                    break;
                case 1:
                    remind = 0;
                    break;
                case 2:
                    remind = 15;
                    break;
                case 3:
                    remind = 30;
                    break;
                case 4:
                    remind = 45;
                    break;
                case 5:
                    remind = 60;
                    break;
                case 6:
                    remind = 120;
                    break;
                case 7:
                    remind = 180;
                    break;
                case 8:
                    remind = 360;
                    break;
                case 9:
                    remind = 1440;

                default:
                    break;
                }
            }
        });
        mDialog.show();
    }

    /**
     * Reverses the minute mapping for display. Any value not listed, including -1, shows the
     * no-reminder label, and 1440 uses a string resource.
     */
    private String getRemindTimeText(long remind) {
        return remind == 0 ? "准时"
                : (remind == 15 ? "提前15分钟"
                        : (remind == 30 ? "提前30分钟"
                                : (remind == 45 ? "提前45分钟"
                                        : (remind == 60 ? "提前1小时"
                                                : (remind == 120 ? "提前2小时"
                                                        : (remind == 180 ? "提前3小时"
                                                                : (remind == 360 ? "提前6小时"
                                                                        : (remind == 1440
                                                                                ? getResources()
                                                                                        .getString(R.string.task_remind_one_days)
                                                                                : "不提醒"))))))));
    }

}
