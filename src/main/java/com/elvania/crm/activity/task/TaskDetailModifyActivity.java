/*
 * Lets the user change one attribute of a task and hands the choice back to the calling screen
 * through setResult. onCreate reads oldText, modifyType and checkedPosition from the launching
 * intent. showRequireView then uses modifyType (8 to 11) to show one of four sections: a name
 * editor, a progress list, a priority list or a reminder list. In a list section, the row matching
 * checkedPosition gets its hidden check box shown and remembered in temp; a row click moves the
 * check, puts the chosen index into the result intent and finishes. The name section returns the
 * edited text from the right title button, and the left button finishes without setting a result.
 */
package com.elvania.crm.activity.task;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.util.ViewHelper;
import com.elvania.crm.widget.customer.XClearEditText;
import com.elvania.saas.crm.R;

public class TaskDetailModifyActivity extends CommonActivity implements View.OnClickListener {

    /**
     * Picks the section to show: 8 name, 9 progress, 10 priority, 11 reminder. The default -1, or
     * any other value, makes showRequireView do nothing, so every section keeps the visibility the
     * layout gives it.
     */
    private int modifyType = -1;

    /**
     * Containers of the four sections; each show method sets one of them VISIBLE and the other
     * three GONE.
     */
    private View taskNameView, taskProgressView, taskPriorityView, taskRemindView;

    private XClearEditText editText;

    /**
     * Current task name from the intent, copied into the editor in name mode. Its length() is read
     * there, so that mode needs the extra to be present and non-null.
     */
    private String oldText;

    // 进度页面
    private LinearLayout llProgressUnstart, llProgressExecuting, llProgressFinish;

    /**
     * Check marks for the progress rows. They start hidden and are shown only for the entry choice
     * or for the clicked row.
     */
    private CheckBox llProgressUnstartCB, llProgressExecutingCB, llProgressFinishCB;

    // 优先级页面
    private LinearLayout llImportUrgent, llImportUnurgent, llUnimportUrgent,
            llUnimportantUnurgent;

    /**
     * Check marks for the priority rows; the entry choice is found by subtracting 3 from
     * checkedPosition.
     */
    private CheckBox llImportUrgentCB, llImportUnurgentCB, llUnimportUrgentCB,
            llUnimportantUnurgentCB;

    // 提醒页面
    private LinearLayout llUnremind,
            llRemindOnTime,
            llFiveM,
            llTenM,
            llThirtyM,
            llOneH,
            llTwoH,
            llSixH,
            llTwelveH,
            llOneD,
            llTwoD;
    /**
     * Check marks for the reminder rows, indexed 0 to 10 in the order listed here.
     */
    private CheckBox llUnremindCB,
            llRemindOnTimeCB,
            llFiveMCB,
            llTenMCB,
            llThirtyMCB,
            llOneHCB,
            llTwoHCB,
            llSixHCB,
            llTwelveHCB,
            llOneDCB,
            llTwoDCB;

    /**
     * The check mark shown on entry, so onClick can hide it before marking the new choice. It
     * stays null when checkedPosition matches no row, and onClick then skips hiding it.
     */
    private CheckBox temp;

    /**
     * Index of the value currently set, read from the intent. The progress and reminder lists use
     * it as is, while the priority list uses it minus 3. The default -1 matches no case, so no row
     * starts checked and temp stays null.
     */
    private int checkedPosition = -1;

    @Override
    protected int getLayoutResID() {
        // The layout holds all four sections at once; showRequireView decides which one is
        // visible.
        return R.layout.task_detail_modify;
    }

    @Override
    protected void findView() {
        super.findView();
        // Left title button shows the cancel text; its click is handled by onTvLeftClick below.
        setTvLeft(R.string.cancel, 0);

        taskNameView = findViewById(R.id.taskName);
        taskProgressView = findViewById(R.id.taskProgress);
        taskPriorityView = findViewById(R.id.taskPriority);
        taskRemindView = findViewById(R.id.taskRemind);
        // Name editor, used only when modifyType is 8.
        editText = (XClearEditText) findViewById(R.id.modifyName);
        // 进度
        llProgressUnstart = (LinearLayout) findViewById(R.id.llUnstart);
        llProgressExecuting = (LinearLayout) findViewById(R.id.llExecuting);
        llProgressFinish = (LinearLayout) findViewById(R.id.llFinish);

        // 优先级
        llImportUrgent = (LinearLayout) findViewById(R.id.llImportUrgent);
        llImportUnurgent = (LinearLayout) findViewById(R.id.llImportUnurgent);
        llUnimportUrgent = (LinearLayout) findViewById(R.id.llUnimportUrgent);
        llUnimportantUnurgent = (LinearLayout) findViewById(R.id.llUnimportUnurgent);

        // 提醒
        llUnremind = (LinearLayout) findViewById(R.id.llTaskUnremind);
        llRemindOnTime = (LinearLayout) findViewById(R.id.llTaskRemindOnTime);
        llFiveM = (LinearLayout) findViewById(R.id.llTaskRemindFiveM);
        llTenM = (LinearLayout) findViewById(R.id.llTaskRemindTenM);
        llThirtyM = (LinearLayout) findViewById(R.id.llTaskRemindThirtyM);
        llOneH = (LinearLayout) findViewById(R.id.llTaskRemindOneH);
        llTwoH = (LinearLayout) findViewById(R.id.llTaskRemindTwoH);
        llSixH = (LinearLayout) findViewById(R.id.llTaskRemindSixH);
        llTwelveH = (LinearLayout) findViewById(R.id.llTaskRemindTwelveH);
        llOneD = (LinearLayout) findViewById(R.id.llTaskRemindOneD);
        llTwoD = (LinearLayout) findViewById(R.id.llTaskRemindTwoD);

        // 进度
        llProgressUnstartCB = (CheckBox) findViewById(R.id.llUnstartCB);
        llProgressExecutingCB = (CheckBox) findViewById(R.id.llExecutingCB);
        llProgressFinishCB = (CheckBox) findViewById(R.id.llFinishCB);

        // 优先级
        llImportUrgentCB = (CheckBox) findViewById(R.id.llImportUrgentCB);
        llImportUnurgentCB = (CheckBox) findViewById(R.id.llImportUnurgentCB);
        llUnimportUrgentCB = (CheckBox) findViewById(R.id.llUnimportUrgentCB);
        llUnimportantUnurgentCB = (CheckBox) findViewById(R.id.llUnimportUnurgentCB);

        // 提醒
        llUnremindCB = (CheckBox) findViewById(R.id.llTaskUnremindCB);
        llRemindOnTimeCB = (CheckBox) findViewById(R.id.llTaskRemindOnTimeCB);
        llFiveMCB = (CheckBox) findViewById(R.id.llTaskRemindFiveMCB);
        llTenMCB = (CheckBox) findViewById(R.id.llTaskRemindTenMCB);
        llThirtyMCB = (CheckBox) findViewById(R.id.llTaskRemindThirtyMCB);
        llOneHCB = (CheckBox) findViewById(R.id.llTaskRemindOneHCB);
        llTwoHCB = (CheckBox) findViewById(R.id.llTaskRemindTwoHCB);
        llSixHCB = (CheckBox) findViewById(R.id.llTaskRemindSixHCB);
        llTwelveHCB = (CheckBox) findViewById(R.id.llTaskRemindTwelveHCB);
        llOneDCB = (CheckBox) findViewById(R.id.llTaskRemindOneDCB);
        llTwoDCB = (CheckBox) findViewById(R.id.llTaskRemindTwoDCB);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All three extras must be read before showRequireView, because it branches on modifyType
        // and checkedPosition and the name view fills from oldText.
        Intent intent = this.getIntent();
        oldText = intent.getStringExtra("oldText");
        modifyType = intent.getIntExtra("modifyType", -1);
        checkedPosition = intent.getIntExtra("checkedPosition", -1);
        showRequireView();
    }

    private void showRequireView() {
        // Only one section is prepared, so only its check box can become temp.
        switch (modifyType) {
            case 8:
                showTaskNameLayout();
                break;
            case 9:
                showTaskProgressLayout();
                break;
            case 10:
                showTaskPriorityLayout();
                break;
            case 11:
                showTaskRemindLayout();
                break;

            default:
                break;
        }
    }

    /**
     * Shows the name editor with the old name filled in and adds a save button on the right of the
     * title bar; that button's click arrives in onTvRightNextClick.
     */
    private void showTaskNameLayout() {
        taskNameView.setVisibility(View.VISIBLE);
        taskProgressView.setVisibility(View.GONE);
        taskPriorityView.setVisibility(View.GONE);
        taskRemindView.setVisibility(View.GONE);
        getTopbarTitle().setText(R.string.task_name);
        setTvRightNextText(R.string.save);

        // 模拟有输入值
        editText.setFocusable(true);
        editText.setText(oldText);
        editText.setSelection(oldText.length());// 设置焦点始终在文字最后
    }

    /**
     * Progress section: rows for llProgressUnstart, llProgressExecuting and llProgressFinish, in
     * that order.
     */
    private void showTaskProgressLayout() {
        taskNameView.setVisibility(View.GONE);
        taskProgressView.setVisibility(View.VISIBLE);
        taskPriorityView.setVisibility(View.GONE);
        taskRemindView.setVisibility(View.GONE);
        getTopbarTitle().setText(R.string.task_choose_progress);

        // 根据缓存，动态设置布局中GONE的checkbox
        switch (checkedPosition) {
            case 0:
                llProgressUnstartCB.setVisibility(View.VISIBLE);
                temp = llProgressUnstartCB;
                break;
            case 1:
                llProgressExecutingCB.setVisibility(View.VISIBLE);
                temp = llProgressExecutingCB;
                break;
            case 2:
                llProgressFinishCB.setVisibility(View.VISIBLE);
                temp = llProgressFinishCB;
                break;

            default:
                break;
        }
    }

    /**
     * Priority section: four rows, with the entry position offset by 3.
     */
    private void showTaskPriorityLayout() {
        taskNameView.setVisibility(View.GONE);
        taskProgressView.setVisibility(View.GONE);
        taskPriorityView.setVisibility(View.VISIBLE);
        taskRemindView.setVisibility(View.GONE);
        getTopbarTitle().setText(R.string.task_choose_priority);

        // 根据缓存，动态设置布局中XCB
        switch (checkedPosition - 3) {
            case 0:
                llImportUrgentCB.setVisibility(View.VISIBLE);
                temp = llImportUrgentCB;
                break;
            case 1:
                llImportUnurgentCB.setVisibility(View.VISIBLE);
                temp = llImportUnurgentCB;
                break;
            case 2:
                llUnimportUrgentCB.setVisibility(View.VISIBLE);
                temp = llUnimportUrgentCB;
                break;
            case 3:
                llUnimportantUnurgentCB.setVisibility(View.VISIBLE);
                temp = llUnimportantUnurgentCB;
                break;

            default:
                break;
        }
    }

    /**
     * Reminder section: eleven rows, from no reminder up to llTwoD.
     */
    private void showTaskRemindLayout() {
        taskNameView.setVisibility(View.GONE);
        taskProgressView.setVisibility(View.GONE);
        taskPriorityView.setVisibility(View.GONE);
        taskRemindView.setVisibility(View.VISIBLE);
        getTopbarTitle().setText(R.string.task_choose_remind);

        // 根据缓存，动态设置布局中CB
        switch (checkedPosition) {
            case 0:
                llUnremindCB.setVisibility(View.VISIBLE);
                temp = llUnremindCB;
                break;
            case 1:
                llRemindOnTimeCB.setVisibility(View.VISIBLE);
                temp = llRemindOnTimeCB;
                break;
            case 2:
                llFiveMCB.setVisibility(View.VISIBLE);
                temp = llFiveMCB;
                break;
            case 3:
                llTenMCB.setVisibility(View.VISIBLE);
                temp = llTenMCB;
                break;
            case 4:
                llThirtyMCB.setVisibility(View.VISIBLE);
                temp = llThirtyMCB;
                break;
            case 5:
                llOneHCB.setVisibility(View.VISIBLE);
                temp = llOneHCB;
                break;
            case 6:
                llTwoHCB.setVisibility(View.VISIBLE);
                temp = llTwoHCB;
                break;
            case 7:
                llSixHCB.setVisibility(View.VISIBLE);
                temp = llSixHCB;
                break;
            case 8:
                llTwelveHCB.setVisibility(View.VISIBLE);
                temp = llTwelveHCB;
                break;
            case 9:
                llOneDCB.setVisibility(View.VISIBLE);
                temp = llOneDCB;
                break;
            case 10:
                llTwoDCB.setVisibility(View.VISIBLE);
                temp = llTwoDCB;
                break;
            default:
                break;
        }
    }

    @Override
    protected void setListener() {
        // Rows of all three lists share this activity as listener, and onClick tells them apart by
        // view id.
        super.setListener();
        // 进度
        llProgressUnstart.setOnClickListener(this);
        llProgressExecuting.setOnClickListener(this);
        llProgressFinish.setOnClickListener(this);

        // 优先级
        llImportUrgent.setOnClickListener(this);
        llImportUnurgent.setOnClickListener(this);
        llUnimportUrgent.setOnClickListener(this);
        llUnimportantUnurgent.setOnClickListener(this);

        // 提醒
        llUnremind.setOnClickListener(this);
        llRemindOnTime.setOnClickListener(this);
        llFiveM.setOnClickListener(this);
        llTenM.setOnClickListener(this);
        llThirtyM.setOnClickListener(this);
        llOneH.setOnClickListener(this);
        llTwoH.setOnClickListener(this);
        llSixH.setOnClickListener(this);
        llTwelveH.setOnClickListener(this);
        llOneD.setOnClickListener(this);
        llTwoD.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent data = new Intent();
        // Hiding the mark shown on entry first leaves only the newly clicked row checked. When no
        // row started checked, temp is null and this step is skipped.
        if (temp != null) {
            temp.setVisibility(View.GONE);
        }
        // Result keys depend on the section. Progress returns progress 0 to 2 plus progressText.
        // Priority returns taskPriority 0 to 3 with no text. Reminders return taskRemindPosition 0
        // to 10 plus taskRemindText.
        switch (v.getId()) {
            case R.id.llUnstart:
                data.putExtra("progress", 0);
                // progressText carries the string resource id as an int rather than the text, so
                // the receiver has to resolve it itself.
                data.putExtra("progressText", R.string.task_unstart);
                llProgressUnstartCB.setVisibility(View.VISIBLE);
                break;
            case R.id.llExecuting:
                data.putExtra("progress", 1);
                data.putExtra("progressText", R.string.task_executing);
                llProgressExecutingCB.setVisibility(View.VISIBLE);
                break;
            case R.id.llFinish:
                data.putExtra("progress", 2);
                data.putExtra("progressText", R.string.task_finish);
                llProgressFinishCB.setVisibility(View.VISIBLE);
                break;

            case R.id.llImportUrgent:
                // The returned priority is 0-based. It does not carry the 3 offset that
                // checkedPosition uses on entry, so row llImportUrgent returns 0 but is
                // preselected by 3.
                data.putExtra("taskPriority", 0);
                llImportUrgentCB.setVisibility(View.VISIBLE);
                break;
            case R.id.llImportUnurgent:
                data.putExtra("taskPriority", 1);
                llImportUnurgentCB.setVisibility(View.VISIBLE);
                break;
            case R.id.llUnimportUrgent:
                data.putExtra("taskPriority", 2);
                llUnimportUrgentCB.setVisibility(View.VISIBLE);
                break;
            case R.id.llUnimportUnurgent:
                data.putExtra("taskPriority", 3);
                llUnimportantUnurgentCB.setVisibility(View.VISIBLE);
                break;

            case R.id.llTaskUnremind:
                data.putExtra("taskRemindPosition", 0);
                // Reminder text is resolved here with getString, so the receiver gets a ready
                // string rather than an id.
                data.putExtra("taskRemindText", getString(R.string.task_unremind));
                llUnremindCB.setVisibility(View.VISIBLE);
                break;
            case R.id.llTaskRemindOnTime:
                data.putExtra("taskRemindPosition", 1);
                data.putExtra("taskRemindText", getString(R.string.task_remind_on_time));
                llRemindOnTimeCB.setVisibility(View.VISIBLE);
                break;
            case R.id.llTaskRemindFiveM:
                data.putExtra("taskRemindPosition", 2);
                data.putExtra("taskRemindText", getString(R.string.task_remind_five_minutes));
                llFiveMCB.setVisibility(View.VISIBLE);
                break;
            case R.id.llTaskRemindTenM:
                data.putExtra("taskRemindPosition", 3);
                data.putExtra("taskRemindText", getString(R.string.task_remind_ten_minutes));
                llTenMCB.setVisibility(View.VISIBLE);
                break;
            case R.id.llTaskRemindThirtyM:
                data.putExtra("taskRemindPosition", 4);
                data.putExtra("taskRemindText", getString(R.string.task_remind_thirty_minutes));
                llThirtyMCB.setVisibility(View.VISIBLE);
                break;
            case R.id.llTaskRemindOneH:
                data.putExtra("taskRemindPosition", 5);
                data.putExtra("taskRemindText", getString(R.string.task_remind_one_hours));
                llOneHCB.setVisibility(View.VISIBLE);
                break;
            case R.id.llTaskRemindTwoH:
                data.putExtra("taskRemindPosition", 6);
                data.putExtra("taskRemindText", getString(R.string.task_remind_two_hours));
                llTwoHCB.setVisibility(View.VISIBLE);
                break;
            case R.id.llTaskRemindSixH:
                data.putExtra("taskRemindPosition", 7);
                data.putExtra("taskRemindText", getString(R.string.task_remind_six_hours));
                llSixHCB.setVisibility(View.VISIBLE);
                break;
            case R.id.llTaskRemindTwelveH:
                data.putExtra("taskRemindPosition", 8);
                data.putExtra("taskRemindText", getString(R.string.task_remind_twelve_hours));
                llTwelveHCB.setVisibility(View.VISIBLE);
                break;
            case R.id.llTaskRemindOneD:
                data.putExtra("taskRemindPosition", 9);
                data.putExtra("taskRemindText", getString(R.string.task_remind_one_days));
                llOneDCB.setVisibility(View.VISIBLE);
                break;
            case R.id.llTaskRemindTwoD:
                data.putExtra("taskRemindPosition", 10);
                data.putExtra("taskRemindText", getString(R.string.task_remind_two_days));
                llTwoDCB.setVisibility(View.VISIBLE);
                break;

            // Any other id still reaches setResult below, giving RESULT_OK with an intent that has
            // no extras.
            default:
                break;
        }
        // Every row click ends the screen at once; the lists have no separate confirm step.
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onTvLeftClick() {
        super.onTvLeftClick();
        ViewHelper.retractKeyboard(this);
        finish();
    }

    @Override
    protected void onTvRightNextClick() {
        super.onTvRightNextClick();
        ViewHelper.retractKeyboard(this);
        Intent data = new Intent();
        data.putExtra("taskName", editText.getText().toString().trim());
        setResult(RESULT_OK, data);
        finish();
    }

}
