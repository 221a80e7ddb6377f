package com.elvania.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calendar.bizs.calendars.DPCManager;
import com.calendar.entities.DPInfo;
import com.calendar.views.MonthView;
import com.elvania.crm.activity.approval.ApprovalActivity;
import com.elvania.crm.activity.approval.ApprovalCreateActivity;
import com.elvania.crm.activity.approval.ApprovalFormTypeActivity;
import com.elvania.crm.activity.calendar.ApplyInfoActivity;
import com.elvania.crm.activity.calendar.CalendarActivity;
import com.elvania.crm.activity.calendar.CalendarDetailActivity;

import com.elvania.crm.activity.calendar.CalendarDetailREActivity;
import com.elvania.crm.activity.calendar.CalendarReActivity;
import com.elvania.crm.activity.calendar.CalendarSetActivity;
import com.elvania.crm.activity.calendar.CalendarTitleActivity;
import com.elvania.crm.activity.calendar.CalendarUpdateActivity;
import com.elvania.crm.activity.calendar.CalendarUpdateREActivity;
import com.elvania.crm.activity.calendar.SyncCalendarManager;
import com.elvania.crm.activity.calendar.TypeActivity;
import com.elvania.crm.activity.task.TaskCreateActivity;
import com.elvania.crm.activity.task.TaskListActivity;
import com.elvania.crm.activity.customer.CustomerHomePageActivity2;
import com.elvania.crm.activity.customer.CustomerListActivity;
import com.elvania.crm.fragment.TaskFragment2;
import com.elvania.crm.fragment.customer.RelatedInfoFragment;
import com.elvania.crm.fragment.approval.ApplyContentFragment;
import com.elvania.crm.fragment.approval.ApplyFlowPathFragment;
import com.elvania.crm.fragment.approval.ApprovalMainFragment;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshGridView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.crm.widget.ShSwitchView;
import com.elvania.crm.widget.popupwindow.NormalListPopupWindow;
import com.elvania.saas.crm.R;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/**
 * The calendar, against the stand-in CRM server: a signed-in user opens the calendar from the work
 * tab, creates a schedule with its create button, and sees it on that day, the day marked in the
 * month grid, and in its detail; the other jobs of the area below.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalendarTest extends SignInSteps {

    static final String TITLE = "上午九点拜访星河贸易";

    @Test
    public void aCreatedScheduleShowsOnItsDayAndInItsDetail() {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity main = logInToMain();
        tab(main, "工作");
        walker.tap(main, R.id.work_schedule);
        Activity calendar = walker.awaitStart(CalendarReActivity.class, 10).activity;
        assertTrue(ScreenWalker.texts(calendar).toString(),
                walker.awaitText(calendar, "当天没有日程", 10));

        create(calendar, TITLE);
        assertTrue(ScreenWalker.texts(calendar).toString(),
                walker.awaitText(calendar, TITLE, 10));
        assertTrue(ScreenWalker.texts(calendar).toString(), ScreenWalker.texts(calendar).contains("09:00"));
        DPInfo today = new DPInfo(new java.util.Date());
        assertTrue("today is marked", walker.until(() -> DPCManager.getInstance().obtainDPInfo(today.year, today.month)[
                (today.day + column(today.year, today.month, 1) - 1) / 7][(today.day + column(today.year, today.month, 1) - 1) % 7].isTask, 10));
        walker.show(calendar);
        int other = (column(today.year, today.month, today.day) + 1) % 7;
        touch(calendar.findViewById(R.id.week_calendar), 0, other, 1);
        assertTrue(ScreenWalker.texts(calendar).toString(), walker.awaitText(calendar, "当天没有日程", 10));
        assertFalse(ScreenWalker.texts(calendar).contains(TITLE));
        walker.tap(calendar, R.id.btn_calendar_re_today);
        assertTrue(ScreenWalker.texts(calendar).toString(), walker.awaitText(calendar, TITLE, 10));
        walker.tapItem((ListView) calendar.findViewById(R.id.lv_calendar_re), TITLE);
        Activity detail = walker.awaitStart(CalendarDetailREActivity.class, 10, calendar).activity;
        walker.awaitText(detail, "张伟", 10);
        walker.awaitText(detail, TITLE, 10);
        ScreenWalker.Screen shown = walker.show(detail);
        assertTrue(shown.texts.toString(), shown.texts.contains(TITLE) && shown.texts.contains("日程详情"));
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    static final String EDITED = "下午三点拜访星河贸易";

    /**
     * The month calendar (opened with no extras, as the marketing activity's schedule row opens
     * it): a day picked in the month grid gets a schedule from its empty list, is marked and lists
     * it; its detail edits it, and deleting it from its row clears the day's mark.
     */
    @Test
    public void aMonthDayMarkedWithItsScheduleWhichIsEditedAndDeleted() {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        logInToMain();
        Activity calendar = walker.open(new Intent(RuntimeEnvironment.getApplication(), CalendarActivity.class)).activity;
        MonthView month = (MonthView) calendar.findViewById(R.id.month_calendar);
        DPInfo day = DPCManager.getInstance().obtainDPInfo(month.centerYear, month.centerMonth)[2][3];
        touch(month, 2, 3, 6);
        assertTrue(walker.until(() -> day.equals(month.chooseDay), 5));
        walker.tap(calendar, R.id.ll_create);
        Activity create = walker.awaitStart(CalendarUpdateActivity.class, 10, calendar).activity;
        assertTrue(ScreenWalker.texts(create).toString(), ScreenWalker.texts(create)
                .contains(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(day.getDate())));
        walker.tap(create, R.id.tv_right_next);
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
        assertFalse(create.isFinishing());
        retitle(create, TITLE);
        walker.tap(create, R.id.tv_right_next);
        assertTrue(ScreenWalker.texts(create).toString(), walker.until(create::isFinishing, 10));
        ScreenWalker.returnResult(create, calendar);
        assertTrue(ScreenWalker.texts(calendar).toString(), walker.awaitText(calendar, TITLE, 10));
        assertTrue("the day is marked", walker.until(() -> day.isTask, 10));
        walker.show(calendar);

        walker.tap(calendar, R.id.btnNextMonth);
        Calendar next = Calendar.getInstance();
        next.add(Calendar.MONTH, 1);
        assertTrue(ScreenWalker.texts(calendar).toString(), walker.awaitText(calendar,
                next.get(Calendar.YEAR) + "年" + (next.get(Calendar.MONTH) + 1) + "月", 5));
        assertEquals(1, month.chooseDay.day);
        assertTrue(ScreenWalker.texts(calendar).toString(), walker.awaitText(calendar, "当天没有日程，点击创建", 10));
        walker.tap(calendar, R.id.tv_today);
        assertTrue(month.chooseDay.isToday);
        walker.until(() -> false, 1);
        touch(month, 2, 3, 6);
        assertTrue(ScreenWalker.texts(calendar).toString(), walker.awaitText(calendar, TITLE, 10));
        assertTrue("the day is still marked", day.isTask);

        walker.tapText(calendar.findViewById(R.id.listview), TITLE);
        Activity detail = walker.awaitStart(CalendarDetailActivity.class, 10, calendar).activity;
        assertTrue(ScreenWalker.texts(detail).toString(), walker.awaitText(detail, "日程详情", 10)
                && ScreenWalker.texts(detail).contains(TITLE));
        walker.tap(detail, R.id.tv_right_next);
        Activity edit = walker.awaitStart(CalendarUpdateActivity.class, 10, detail).activity;
        assertTrue(ScreenWalker.texts(edit).toString(), ScreenWalker.texts(edit).contains("日程编辑"));
        retitle(edit, EDITED);
        walker.tap(edit, R.id.tv_right_next);
        assertTrue(walker.until(edit::isFinishing, 10));
        ScreenWalker.returnResult(edit, detail);
        assertTrue(ScreenWalker.texts(detail).toString(), ScreenWalker.texts(detail).contains(EDITED));
        walker.tap(detail, R.id.tv_left);
        ScreenWalker.returnResult(detail, calendar);
        assertTrue(ScreenWalker.texts(calendar).toString(), walker.awaitText(calendar, EDITED, 10));
        assertFalse(ScreenWalker.texts(calendar).contains(TITLE));

        walker.tapText(calendar.findViewById(R.id.listview), "删除");
        assertTrue(ScreenWalker.dialogTexts().toString(), ScreenWalker.dialogTexts().contains("确认删除日程：" + EDITED + "?"));
        walker.tapInDialog("确定");
        assertTrue("the mark is cleared", walker.until(() -> !day.isTask, 10));
        assertFalse(ScreenWalker.texts(calendar).contains(EDITED));
        walker.show(calendar);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /**
     * A schedule created with "同步到手机日历" and a reminder lands in the phone's calendar (the
     * provider as Robolectric keeps it, holding one calendar) with its reminder; its detail's edit
     * gives it types from the company's types (three at most), which its detail then shows, and
     * deletes it.
     */
    @Test
    public void aScheduleSyncedToThePhoneTypedInItsEditAndDeleted() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        for (String[] type : new String[][] {{"客户拜访", "#FF9800"}, {"内部会议", "#2D7BE5"}, {"培训", "#4CAF50"}, {"出差", "#9C27B0"}}) {
            standIn.console().addCalendarType(dbid, type[0], type[1]);
        }
        RoboCursor phoneCalendars = new RoboCursor();
        phoneCalendars.setColumnNames(Arrays.asList(CalendarContract.Calendars._ID));
        phoneCalendars.setResults(new Object[][] {{"7"}});
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        shadowOf(resolver).setCursor(Uri.parse(SyncCalendarManager.calanderURL), phoneCalendars);
        shadowOf(resolver).setNextDatabaseIdForInserts(40);
        Activity main = logInToMain();
        tab(main, "工作");
        walker.tap(main, R.id.work_schedule);
        Activity calendar = walker.awaitStart(CalendarReActivity.class, 10).activity;
        walker.tap(calendar, R.id.tv_right_next);
        Activity create = walker.awaitStart(CalendarUpdateREActivity.class, 10, calendar).activity;
        walker.tap(create, R.id.ll_title);
        Activity title = walker.awaitStart(CalendarTitleActivity.class, 10, create).activity;
        walker.type(title, R.id.et_remark, TITLE);
        walker.tap(title, R.id.tv_right_next);
        ScreenWalker.returnResult(title, create);
        walker.tap(create, R.id.ll_remind);
        walker.tapItem(dialogList(), "提前15分钟");
        create.findViewById(R.id.cb_sync).performClick();
        walker.show(create);
        walker.tap(create, R.id.tv_right_next);
        assertTrue(ScreenWalker.texts(create).toString(), walker.until(create::isFinishing, 10));
        ScreenWalker.returnResult(create, calendar);
        assertTrue(ScreenWalker.texts(calendar).toString(), walker.awaitText(calendar, TITLE, 10));

        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(resolver).getInsertStatements();
        assertEquals(2, inserts.size());
        ContentValues event = inserts.get(0).getContentValues();
        assertEquals(SyncCalendarManager.calanderEventURL, inserts.get(0).getUri().toString());
        assertEquals(TITLE, event.getAsString(CalendarContract.Events.TITLE));
        assertEquals("7", event.getAsString(CalendarContract.Events.CALENDAR_ID));
        Calendar nine = Calendar.getInstance();
        nine.set(nine.get(Calendar.YEAR), nine.get(Calendar.MONTH), nine.get(Calendar.DAY_OF_MONTH), 9, 0, 0);
        nine.set(Calendar.MILLISECOND, 0);
        assertEquals(Long.valueOf(nine.getTimeInMillis()), event.getAsLong(CalendarContract.Events.DTSTART));
        assertEquals(Integer.valueOf(1), event.getAsInteger(CalendarContract.Events.HAS_ALARM));
        ContentValues reminder = inserts.get(1).getContentValues();
        assertEquals(SyncCalendarManager.calanderRemiderURL, inserts.get(1).getUri().toString());
        assertEquals(Long.valueOf(15), reminder.getAsLong(CalendarContract.Reminders.MINUTES));
        // the reminder is of the event the provider numbered next after 40
        assertEquals(Long.valueOf(41), reminder.getAsLong(CalendarContract.Reminders.EVENT_ID));

        Activity detail = openDetail(calendar);
        walker.tap(detail, R.id.tv_right_next);
        Activity edit = walker.awaitStart(CalendarUpdateREActivity.class, 10, detail).activity;
        walker.tap(edit, R.id.ll_type);
        Activity types = walker.awaitStart(TypeActivity.class, 10, edit).activity;
        assertTrue(ScreenWalker.texts(types).toString(), walker.awaitText(types, "客户拜访", 10));
        for (String type : new String[] {"客户拜访", "内部会议", "培训", "出差"}) {
            walker.tapText(types.findViewById(R.id.listview), type);
        }
        assertEquals("a schedule takes three types at most", "最多只能选择三个标签", ShadowToast.getTextOfLatestToast());
        walker.tapText(types.findViewById(R.id.listview), "内部会议");
        walker.show(types);
        walker.tap(types, R.id.tv_confirm);
        assertTrue(types.isFinishing());
        ScreenWalker.returnResult(types, edit);
        assertEquals(new HashSet<>(Arrays.asList("客户拜访", "培训")), typesShown(edit));
        walker.tap(edit, R.id.tv_right_next);
        assertTrue(walker.until(edit::isFinishing, 10));
        ScreenWalker.returnResult(edit, detail);
        assertTrue(detail.isFinishing());
        ScreenWalker.returnResult(detail, calendar);

        detail = openDetail(calendar);
        assertEquals(new HashSet<>(Arrays.asList("客户拜访", "培训")), typesShown(detail));
        walker.show(detail);
        walker.tap(detail, R.id.tv_right_next);
        edit = walker.awaitStart(CalendarUpdateREActivity.class, 10, detail).activity;
        walker.tap(edit, R.id.btn_calendar_delete);
        walker.tapInDialog("确定");
        assertTrue(walker.until(edit::isFinishing, 10));
        ScreenWalker.returnResult(edit, detail);
        assertTrue(detail.isFinishing());
        ScreenWalker.returnResult(detail, calendar);
        assertTrue(ScreenWalker.texts(calendar).toString(), walker.awaitText(calendar, "当天没有日程", 10));
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    static final String TASK = "整理星河贸易的报价单";

    /**
     * The calendar's settings (its "设置" button): a task the user manages shows on its day until
     * the settings hide tasks; the settings screen then shows the switch off, and its reset shows
     * tasks again.
     */
    @Test
    public void theSettingsHideAndShowTheTasksOfTheDay() {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity main = logInToMain();
        tab(main, "工作");
        walker.tap(main, R.id.work_task);
        Activity tasks = walker.awaitStart(TaskListActivity.class, 10).activity;
        walker.until(() -> false, 2);
        walker.tap(ScreenWalker.fragmentView(tasks, TaskFragment2.class), R.id.tv_right_last);
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        Activity task = walker.openMenuItem(((NormalListPopupWindow) menu).getListView(), tasks.getString(R.string.add_tasks),
                TaskCreateActivity.class, tasks);
        walker.until(() -> false, 1);
        walker.type(task, R.id.et_title, TASK);
        walker.tap(task, R.id.tv_right_next);
        assertTrue(ScreenWalker.texts(task).toString(), walker.until(task::isFinishing, 10));

        tab(main, "工作");
        walker.tap(main, R.id.work_schedule);
        Activity calendar = walker.awaitStart(CalendarReActivity.class, 10).activity;
        Calendar due = Calendar.getInstance();
        due.add(Calendar.HOUR_OF_DAY, 1);
        if (due.get(Calendar.DAY_OF_YEAR) != Calendar.getInstance().get(Calendar.DAY_OF_YEAR)) {
            walker.tap(calendar, R.id.btn_calendar_re_next);
        }
        assertTrue(ScreenWalker.texts(calendar).toString(), walker.awaitText(calendar, TASK, 10));
        assertTrue(ScreenWalker.texts(calendar).contains("任务"));

        Activity settings = openSettings(calendar);
        ShSwitchView tasksShown = (ShSwitchView) settings.findViewById(R.id.toggle_task);
        assertTrue(tasksShown.isOn());
        assertTrue(settings.findViewById(R.id.undone_layout).isShown());
        walker.tap(settings, R.id.toggle_task);
        assertFalse(settings.findViewById(R.id.undone_layout).isShown());
        walker.show(settings);
        saveSettings(settings, calendar);
        assertTrue(ScreenWalker.texts(calendar).toString(), walker.awaitText(calendar, "当天没有日程", 10));
        assertFalse(ScreenWalker.texts(calendar).contains(TASK));

        settings = openSettings(calendar);
        assertFalse(((ShSwitchView) settings.findViewById(R.id.toggle_task)).isOn());
        assertFalse(settings.findViewById(R.id.undone_layout).isShown());
        walker.tap(settings, R.id.count_filter_reset);
        assertTrue(((ShSwitchView) settings.findViewById(R.id.toggle_task)).isOn());
        saveSettings(settings, calendar);
        assertTrue(ScreenWalker.texts(calendar).toString(), walker.awaitText(calendar, TASK, 10));
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /** Settings the server fails to store keep the settings screen open with a toast. */
    @Test
    public void settingsTheServerFailsToStoreKeepTheScreenOpen() {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity main = logInToMain();
        tab(main, "工作");
        walker.tap(main, R.id.work_schedule);
        Activity calendar = walker.awaitStart(CalendarReActivity.class, 10).activity;
        assertTrue(ScreenWalker.texts(calendar).toString(), walker.awaitText(calendar, "当天没有日程", 10));
        Activity settings = openSettings(calendar);
        walker.tap(settings, R.id.toggle_task);
        standIn.server().on("/userSetting/add", call -> new crmstub.CrmServer.Raw(500, "text/plain", new byte[0]));
        walker.tap(settings, R.id.count_filter_sure);
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), walker.until(() -> "操作失败".equals(ShadowToast.getTextOfLatestToast()), 10));
        assertFalse(settings.isFinishing());
    }

    /**
     * A leave application made in the approvals shows on the calendar's day it was applied for,
     * with its state, and opens its apply info screen.
     */
    @Test
    public void aLeaveApplicationShowsOnItsDayAndOpensItsApplyInfo() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        standIn.console().addMember(dbid, "13900139000", "other123", "李娜");
        standIn.console().addApprovalFlow(dbid, "请假", "部门审批", null, new String[] {"13900139000"});
        Activity main = logInToMain();
        tab(main, "工作");
        walker.tap(main, R.id.work_approve);
        Activity home = walker.awaitStart(ApprovalActivity.class, 10).activity;
        walker.tap(ScreenWalker.fragmentView(home, ApprovalMainFragment.class), R.id.tv_right_next);
        Activity forms = walker.awaitStart(ApprovalFormTypeActivity.class, 10).activity;
        assertTrue(ScreenWalker.texts(forms).toString(), walker.awaitText(forms, "请假", 10));
        walker.tapItem(((PullToRefreshGridView) forms.findViewById(R.id.gv_form_type)).getRefreshableView(), "请假");
        Activity leave = walker.awaitStart(ApprovalCreateActivity.class, 10, forms).activity;
        assertTrue("the form shows", walker.until(() -> described(leave, "请假天数") != null, 10));
        described(leave, "请假类型").performClick();
        assertTrue(walker.until(() -> dialogList() != null, 5));
        walker.tapItem(dialogList(), "年假");
        type((TextView) described(leave, "请假天数"), "2");
        walker.tap(ScreenWalker.fragmentView(leave, ApplyContentFragment.class), R.id.tv_right_next);
        assertTrue("the flow is chosen", walker.awaitText(leave, "部门审批", 10));
        walker.tap(ScreenWalker.fragmentView(leave, ApplyFlowPathFragment.class), R.id.tv_right_next);
        assertTrue(ScreenWalker.texts(leave).toString(), walker.until(leave::isFinishing, 10));

        tab(main, "工作");
        walker.tap(main, R.id.work_schedule);
        Activity calendar = walker.awaitStart(CalendarReActivity.class, 10).activity;
        assertTrue(ScreenWalker.texts(calendar).toString(), walker.awaitText(calendar, "请假（待审批）", 10));
        walker.show(calendar);
        walker.tapItem((ListView) calendar.findViewById(R.id.lv_calendar_re), "请假（待审批）");
        Activity info = walker.awaitStart(ApplyInfoActivity.class, 10).activity;
        Calendar back = Calendar.getInstance();
        String applied = new SimpleDateFormat("yyyy-MM-dd").format(back.getTime());
        back.add(Calendar.DAY_OF_MONTH, 2);
        List<String> shown = walker.show(info).texts;
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("申请详情", "请假", "待审批", "张伟")));
        assertTrue(shown.toString(), shown.stream().anyMatch(text -> text.startsWith(applied)));
        assertTrue(shown.toString(), shown.stream().anyMatch(text -> text.startsWith(new SimpleDateFormat("yyyy-MM-dd").format(back.getTime()))));
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /** The view the approval form describes with the label (a field's value, or a choice's row). */
    private static View described(Activity activity, String label) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.isEmpty() ? null : found.get(0);
    }

    private Activity openSettings(Activity calendar) {
        walker.tap(calendar, R.id.tv_right_last);
        return walker.awaitStart(CalendarSetActivity.class, 10, calendar).activity;
    }

    /** Saves the settings and hands them back to the calendar. */
    private void saveSettings(Activity settings, Activity calendar) {
        walker.tap(settings, R.id.count_filter_sure);
        assertTrue(walker.until(settings::isFinishing, 10));
        ScreenWalker.returnResult(settings, calendar);
    }

    /** Creates a schedule of the title with the calendar's create button, and hands it back to the calendar. */
    private void create(Activity calendar, String title) {
        walker.tap(calendar, R.id.tv_right_next);
        Activity create = walker.awaitStart(CalendarUpdateREActivity.class, 10, calendar).activity;
        walker.tap(create, R.id.ll_title);
        Activity titles = walker.awaitStart(CalendarTitleActivity.class, 10, create).activity;
        walker.type(titles, R.id.et_remark, title);
        walker.tap(titles, R.id.tv_right_next);
        assertTrue(walker.until(titles::isFinishing, 5));
        ScreenWalker.returnResult(titles, create);
        assertTrue(ScreenWalker.texts(create).toString(), ScreenWalker.texts(create).contains(title));
        walker.show(create);
        walker.tap(create, R.id.tv_right_next);
        assertTrue(ScreenWalker.texts(create).toString(), walker.until(create::isFinishing, 10));
        ScreenWalker.returnResult(create, calendar);
    }

    static final String CUSTOMER = "东方电子有限公司";
    static final String OWN = "部门周会";

    /**
     * A customer's calendar (its home page's related info, "日程") lists only that customer's
     * schedules: one created there is linked to the customer and shows in the user's own calendar
     * too, while one created in the user's own calendar stays out of the customer's.
     */
    @Test
    public void aCustomersCalendarListsOnlyItsOwnSchedules() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Map<String, String> customer = new HashMap<>();
        customer.put("name", CUSTOMER);
        standIn.console().addCustomer(dbid, PHONE, customer);
        Activity main = logInToMain();
        tab(main, "工作");
        walker.tap(main, R.id.work_schedule);
        Activity own = walker.awaitStart(CalendarReActivity.class, 10).activity;
        create(own, OWN);
        assertTrue(ScreenWalker.texts(own).toString(), walker.awaitText(own, OWN, 10));

        Activity list = openCrmList(main, main.getString(R.string.menu_customer), CustomerListActivity.class);
        assertTrue(ScreenWalker.texts(list).toString(), walker.awaitText(list, CUSTOMER, 10));
        Activity home = walker.openRow(list.findViewById(R.id.customer_list), CUSTOMER, CustomerHomePageActivity2.class, list);
        assertTrue(walker.awaitText(home, CUSTOMER, 10));
        walker.tapText(home.getWindow().getDecorView(), "相关信息");
        ListView related = ((PullToRefreshListView) ScreenWalker.fragmentView(home, RelatedInfoFragment.class)
                .findViewById(R.id.relatedinfo_list)).getRefreshableView();
        assertTrue(walker.until(() -> related.getChildCount() > 0, 10));
        related.setSelection(related.getCount() - 1);
        walker.until(() -> false, 1);
        walker.show(home);
        walker.tapItem(related, "日程");
        Activity business = walker.awaitStart(CalendarReActivity.class, 10).activity;
        assertTrue(ScreenWalker.texts(business).toString(), walker.awaitText(business, "当天没有日程", 10));
        create(business, TITLE);
        assertTrue(ScreenWalker.texts(business).toString(), walker.awaitText(business, TITLE, 10));
        assertFalse(ScreenWalker.texts(business).contains(OWN));
        walker.show(business);

        walker.tap(own, R.id.btn_calendar_re_today);
        assertTrue(ScreenWalker.texts(own).toString(), walker.awaitText(own, TITLE, 10) && ScreenWalker.texts(own).contains(OWN));
        Activity detail = openDetail(own);
        assertEquals(CUSTOMER, ((TextView) detail.findViewById(R.id.tv_relation_business)).getText().toString());
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /** The names of the types the schedule's form shows. */
    private static java.util.Set<String> typesShown(Activity form) {
        return new HashSet<>(Arrays.asList(((TextView) form.findViewById(R.id.tv_type)).getText().toString().split("，")));
    }

    /** Opens the detail of the schedule of the day's list, once the list shows it, and once the detail and what the user may do with it have loaded. */
    private Activity openDetail(Activity calendar) {
        ListView days = (ListView) calendar.findViewById(R.id.lv_calendar_re);
        walker.until(() -> {
            for (int i = 0; i < days.getChildCount(); i++) {
                if (ScreenWalker.find(days.getChildAt(i), TITLE) != null) {
                    return true;
                }
            }
            return false;
        }, 10);
        walker.tapItem(days, TITLE);
        Activity detail = walker.awaitStart(CalendarDetailREActivity.class, 10, calendar).activity;
        assertTrue(walker.awaitText(detail, TITLE, 10));
        walker.until(() -> false, 1);
        return detail;
    }

    /** The list of the dialog shown last. */
    private static ListView dialogList() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog == null ? null : ScreenWalker.listIn(dialog.getWindow().getDecorView());
    }

    /**
     * A schedule deleted in the work tab's calendar while the month calendar still lists it: its
     * row there opens a detail that says it was deleted and closes.
     */
    @Test
    public void aScheduleDeletedElsewhereClosesItsDetailFromTheMonth() {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity main = logInToMain();
        tab(main, "工作");
        walker.tap(main, R.id.work_schedule);
        Activity calendar = walker.awaitStart(CalendarReActivity.class, 10).activity;
        create(calendar, TITLE);
        Activity month = walker.open(new Intent(RuntimeEnvironment.getApplication(), CalendarActivity.class)).activity;
        assertTrue(ScreenWalker.texts(month).toString(), walker.awaitText(month, TITLE, 10));

        Activity detail = openDetail(calendar);
        walker.tap(detail, R.id.tv_right_next);
        Activity edit = walker.awaitStart(CalendarUpdateREActivity.class, 10, detail).activity;
        walker.tap(edit, R.id.btn_calendar_delete);
        walker.tapInDialog("确定");
        assertTrue(walker.until(edit::isFinishing, 10));

        walker.tapText(month.findViewById(R.id.listview), TITLE);
        Activity stale = walker.awaitStart(CalendarDetailActivity.class, 10, month).activity;
        assertTrue(walker.until(stale::isFinishing, 10));
        assertEquals("该日程已经被删除", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /** Gives the schedule of the form its title on the title screen. */
    private void retitle(Activity form, String title) {
        walker.tap(form, R.id.tv_content);
        Activity titles = walker.awaitStart(CalendarTitleActivity.class, 10, form).activity;
        walker.type(titles, R.id.et_remark, title);
        walker.tap(titles, R.id.tv_right_next);
        assertTrue(walker.until(titles::isFinishing, 5));
        ScreenWalker.returnResult(titles, form);
    }

    /** The column (Sunday first) of the day of the month. */
    private static int column(int year, int month, int day) {
        Calendar date = Calendar.getInstance();
        date.set(year, month - 1, day);
        return date.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
    }

    /** Taps the cell of the row and column of a calendar grid of the rows given, as a finger does. */
    private static void touch(View grid, int row, int column, int rows) {
        float x = grid.getWidth() / 7f * (column + 0.5f);
        float y = grid.getHeight() / (float) rows * (row + 0.5f);
        long now = android.os.SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
