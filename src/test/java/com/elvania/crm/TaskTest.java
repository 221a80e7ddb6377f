package com.elvania.crm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.elvania.crm.activity.ContactsActivity;
import com.elvania.crm.activity.FilterActivity;
import com.elvania.crm.activity.MainPagerIndicatorActivity;
import com.elvania.crm.activity.customer.CustomerHomePageActivity2;
import com.elvania.crm.activity.customer.CustomerListActivity;
import com.elvania.crm.activity.mail.FileExplorerActivity;
import com.elvania.crm.activity.mail.MailAttachDownloadActivity;
import com.elvania.crm.activity.task.TaskAttachmentActivity;
import com.elvania.crm.activity.task.TaskChildrenActivity;
import com.elvania.crm.activity.task.TaskCommentActivity;
import com.elvania.crm.activity.task.TaskCommentCreateActivity;
import com.elvania.crm.activity.task.TaskCreateActivity;
import com.elvania.crm.activity.task.TaskDetailActivity;
import com.elvania.crm.activity.task.TaskDetailFragment;
import com.elvania.crm.activity.task.TaskListActivity;
import com.elvania.crm.activity.task.TaskLogActivity;
import com.elvania.crm.activity.task.TaskParticipantAccessActivity;
import com.elvania.crm.activity.task.TaskRemarkActivity;
import com.elvania.crm.activity.task.TaskSelectParentActivity;
import com.elvania.crm.data.model.task.ScheduleTask;
import com.elvania.crm.fragment.TaskFragment2;
import com.elvania.crm.fragment.fiter.ComboboxFilterActivity;
import com.elvania.crm.widget.popupwindow.NormalListPopupWindow;
import com.elvania.saas.crm.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Tasks, against the stand-in CRM server: a signed-in user opens the task list from the work tab,
 * creates tasks with its create button (with a colleague taking part, a remark, a reminder, an
 * attachment) and from a customer's page, finishes and reopens a task from the list and narrows the list, changes a task in its
 * detail and puts it under another, finds its children and its log, comments on a task and deletes it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TaskTest extends SignInSteps {

    static final String TITLE = "周五前给星河贸易报价";
    static final String REMARK = "报价单先给李娜过目";
    static final String PARENT = "签下星河贸易年度合同";
    static final String CHANGED = "周四前给星河贸易报价";
    static final String COMMENT = "价格表已发给对方采购";
    static final String FILE = "报价单.txt";
    static final byte[] CONTENT = "星河贸易报价：A 款 120 元/箱，B 款 98 元/箱。\n".getBytes(StandardCharsets.UTF_8);
    static final String ATTACHED = "1个[文件]  0张[图片]";

    @Test
    public void aCreatedTaskShowsInTheListAndItsDetail() {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity list = openList(logInToMain());
        create(list, TITLE);

        assertTrue(ScreenWalker.texts(list).toString(), walker.awaitText(list, TITLE, 10));
        assertTrue(ScreenWalker.texts(list).toString(), ScreenWalker.texts(list).contains(list.getString(R.string.task_unstart)));
        walker.show(list);
        Activity detail = walker.openRow(list.findViewById(R.id.task_tasklist), TITLE, TaskDetailActivity.class, list);
        walker.awaitText(detail, TITLE, 10);
        ScreenWalker.Screen shown = walker.show(detail);
        assertTrue(shown.texts.toString(), shown.texts.contains(TITLE) && shown.texts.contains("张伟"));
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void aTaskIsFinishedAndReopenedFromTheListWhichNarrowsByViewTypeAndStatus() {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity list = openList(logInToMain());
        create(list, TITLE);
        assertTrue(walker.awaitText(list, TITLE, 10));

        walker.tapText(list.findViewById(R.id.task_tasklist), list.getString(R.string.task_unstart));
        walker.tapItem(dialogList(), list.getString(R.string.task_finish));
        assertTrue(ScreenWalker.texts(list).toString(), walker.awaitText(list, list.getString(R.string.task_finish), 10));
        walker.show(list);

        viewType(list, R.string.task_my_participant);
        assertTrue(ScreenWalker.texts(list).toString(), walker.until(() -> !ScreenWalker.texts(list).contains(TITLE)
                && ScreenWalker.texts(list).contains(list.getString(R.string.common_no_data_tips)), 10));
        walker.show(list);
        viewType(list, R.string.task_my_responsible);
        assertTrue(ScreenWalker.texts(list).toString(), walker.awaitText(list, TITLE, 10));

        walker.tapText(list.findViewById(R.id.task_tasklist), list.getString(R.string.task_finish));
        walker.tapItem(dialogList(), list.getString(R.string.task_executing));
        assertTrue(ScreenWalker.texts(list).toString(), walker.awaitText(list, list.getString(R.string.task_executing), 10));
        walker.show(list);

        walker.tap(ScreenWalker.fragmentView(list, TaskFragment2.class), R.id.tv_right_next);
        Activity filter = walker.awaitStart(FilterActivity.class, 10, list).activity;
        walker.tapItem((ListView) filter.findViewById(R.id.filter_list_fragment_listview), "状态");
        Activity states = walker.awaitStart(ComboboxFilterActivity.class, 10, filter).activity;
        walker.tapItem((ListView) states.findViewById(R.id.filter_list_fragment_listview), list.getString(R.string.task_unstart));
        walker.show(states);
        walker.tap(states, R.id.tv_right_next);
        assertTrue(walker.until(states::isFinishing, 5));
        ScreenWalker.returnResult(states, filter);
        walker.tap(filter, R.id.count_filter_sure);
        assertTrue(walker.until(filter::isFinishing, 5));
        ScreenWalker.returnResult(filter, list);
        assertTrue(ScreenWalker.texts(list).toString(), walker.until(() -> !ScreenWalker.texts(list).contains(TITLE)
                && ScreenWalker.texts(list).contains(list.getString(R.string.common_no_data_tips)), 10));
        walker.show(list);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void aTaskCreatedWithAParticipantARemarkAndAReminderShowsThemInItsDetail() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        standIn.console().addMember(dbid, "13900139000", "other123", "李娜");
        Activity list = openList(logInToMain());
        Activity create = openCreate(list);
        walker.type(create, R.id.et_title, TITLE);

        walker.tap(create, R.id.ll_participant);
        Activity contacts = walker.awaitStart(ContactsActivity.class, 10, create).activity;
        walker.awaitText(contacts, "李娜", 10);
        walker.tapItem(ScreenWalker.listIn(contacts.findViewById(R.id.xlv_contacts)), "李娜");
        walker.tap(contacts, R.id.btn_confirm);
        assertTrue(walker.until(contacts::isFinishing, 5));
        ScreenWalker.returnResult(contacts, create);

        walker.tap(create, R.id.ll_remark);
        Activity remark = walker.awaitStart(TaskRemarkActivity.class, 10, create).activity;
        walker.type(remark, R.id.et_remark, REMARK);
        walker.tap(remark, R.id.tv_right_next);
        assertTrue(walker.until(remark::isFinishing, 5));
        ScreenWalker.returnResult(remark, create);

        walker.tap(create, R.id.ll_remind);
        pick(dialogList(), "提前1小时");
        ScreenWalker.Screen form = walker.show(create);
        assertTrue(form.texts.toString(), form.texts.containsAll(java.util.Arrays.asList("李娜", REMARK, "提前1小时")));
        walker.tap(create, R.id.tv_right_next);
        assertTrue(ScreenWalker.texts(create).toString(), walker.until(create::isFinishing, 10));
        ScreenWalker.returnResult(create, list);

        assertTrue(walker.awaitText(list, TITLE, 10));
        Activity detail = walker.openRow(list.findViewById(R.id.task_tasklist), TITLE, TaskDetailActivity.class, list);
        assertTrue(ScreenWalker.texts(detail).toString(), walker.awaitText(detail, REMARK, 10));
        ScreenWalker.Screen shown = walker.show(detail);
        assertTrue(shown.texts.toString(), shown.texts.containsAll(java.util.Arrays.asList(TITLE, "李娜", REMARK, "提前1小时")));

        walker.tap(detail, R.id.ll_participant_access);
        Activity access = walker.awaitStart(TaskParticipantAccessActivity.class, 10).activity;
        walker.awaitText(access, "李娜", 5);
        ScreenWalker.Screen seen = walker.show(access);
        assertTrue(seen.texts.toString(), seen.texts.contains("李娜"));
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void aTasksReminderAlarmFallsItsLeadBeforeItsEndStandsAfterItsDetailAndOpensTheTask() throws Exception {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity list = openList(logInToMain());
        create(list, TITLE, "提前30分钟");
        create(list, PARENT, "准时");
        assertTrue(walker.awaitText(list, TITLE, 10) && walker.awaitText(list, PARENT, 10));
        for (String title : new String[] {TITLE, PARENT}) {
            Activity detail = walker.openRow(list.findViewById(R.id.task_tasklist), title, TaskDetailActivity.class, list);
            assertTrue(walker.awaitText(detail, title, 10));
            detail.onBackPressed();
            ScreenWalker.returnResult(detail, list);
            // the alarm carries the task as the detail saved it (with its user, not finished)
            assertTrue(walker.until(() -> alarm(title) != null && task(alarm(title)).getUserId() != null
                    && "N".equals(task(alarm(title)).getIsFinished()), 10));
        }
        assertEquals(task(alarm(TITLE)).getEndTime() - 30 * 60 * 1000L, alarm(TITLE).getTriggerAtMs());
        assertEquals((long) task(alarm(PARENT)).getEndTime(), alarm(PARENT).getTriggerAtMs());

        int id = task(alarm(TITLE)).getId().intValue();
        shadowOf(alarms()).fireAlarm(alarm(TITLE));
        NotificationManager notifications = (NotificationManager) list.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(walker.until(() -> shadowOf(notifications).getNotification(id) != null, 5));
        Notification reminder = shadowOf(notifications).getNotification(id);
        assertEquals(TITLE, reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        reminder.contentIntent.send();
        walker.awaitStart(MainPagerIndicatorActivity.class, 10);
        Activity opened = walker.awaitStart(TaskDetailActivity.class, 10).activity;
        assertTrue(ScreenWalker.texts(opened).toString(), walker.awaitText(opened, TITLE, 10));
        walker.show(opened);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void aTaskChangedInItsDetailAndPutUnderAnotherShowsAsItsChildAndInItsLog() {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity list = openList(logInToMain());
        create(list, PARENT);
        assertTrue(walker.awaitText(list, PARENT, 10));
        create(list, TITLE);
        assertTrue(walker.awaitText(list, TITLE, 10));

        Activity detail = walker.openRow(list.findViewById(R.id.task_tasklist), TITLE, TaskDetailActivity.class, list);
        assertTrue(walker.awaitText(detail, list.getString(R.string.task_unstart), 10));
        View form = ScreenWalker.fragmentView(detail, TaskDetailFragment.class);
        walker.type(form, R.id.et_title, CHANGED);
        walker.tap(form, R.id.ll_parent);
        Activity parents = walker.awaitStart(TaskSelectParentActivity.class, 10, detail).activity;
        walker.type(parents, R.id.xSearch, "报价");
        walker.tap(parents, R.id.btn_cancel);
        assertTrue(walker.until(() -> "搜索不到结果".equals(ShadowToast.getTextOfLatestToast()), 10));
        walker.type(parents, R.id.xSearch, "年度");
        walker.tap(parents, R.id.btn_cancel);
        assertTrue(ScreenWalker.texts(parents).toString(), walker.awaitText(parents, PARENT, 10));
        walker.show(parents);
        walker.tapItem(ScreenWalker.listIn(parents.findViewById(R.id.task_list)), PARENT);
        assertTrue(walker.until(parents::isFinishing, 5));
        ScreenWalker.returnResult(parents, detail);
        walker.show(detail);
        assertEquals(PARENT, ((android.widget.TextView) form.findViewById(R.id.tv_parent)).getText().toString());
        walker.tap(form, R.id.tv_right_next);
        assertTrue(ScreenWalker.texts(detail).toString(), walker.until(detail::isFinishing, 10));
        ScreenWalker.returnResult(detail, list);
        assertTrue(ScreenWalker.texts(list).toString(), walker.awaitText(list, CHANGED, 10));

        Activity parent = walker.openRow(list.findViewById(R.id.task_tasklist), PARENT, TaskDetailActivity.class, list);
        assertTrue(walker.awaitText(parent, PARENT, 10));
        walker.tap(ScreenWalker.fragmentView(parent, TaskDetailFragment.class), R.id.ll_children);
        Activity children = walker.awaitStart(TaskChildrenActivity.class, 10).activity;
        assertTrue(ScreenWalker.texts(children).toString(), walker.awaitText(children, CHANGED, 10));
        walker.show(children);

        Activity child = walker.openRow(children.findViewById(R.id.task_tasklist), CHANGED, TaskDetailActivity.class, children);
        assertTrue(walker.awaitText(child, CHANGED, 10));
        View childForm = ScreenWalker.fragmentView(child, TaskDetailFragment.class);
        assertEquals(PARENT, ((android.widget.TextView) childForm.findViewById(R.id.tv_parent)).getText().toString());
        walker.tap(childForm, R.id.ll_log);
        Activity log = walker.awaitStart(TaskLogActivity.class, 10).activity;
        assertTrue(ScreenWalker.texts(log).toString(), walker.until(() -> ScreenWalker.texts(log).toString().contains("更新了任务  *  " + CHANGED)
                && ScreenWalker.texts(log).toString().contains("新增任务  *  " + TITLE), 10));
        walker.show(log);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void aCommentOnATaskShowsInItsCommentsAndADeletedTaskLeavesTheList() {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity list = openList(logInToMain());
        create(list, TITLE);
        assertTrue(walker.awaitText(list, TITLE, 10));
        Activity detail = walker.openRow(list.findViewById(R.id.task_tasklist), TITLE, TaskDetailActivity.class, list);

        detailMenu(detail, R.string.task_comment);
        Activity comments = walker.awaitStart(TaskCommentActivity.class, 10).activity;
        assertTrue("the comments have loaded", walker.awaitText(comments, comments.getString(R.string.common_no_data_tips), 10));
        walker.tap(comments, R.id.tv_right_next);
        Activity write = walker.awaitStart(TaskCommentCreateActivity.class, 10, comments).activity;
        walker.type(write, R.id.et_content, COMMENT);
        walker.show(write);
        walker.tap(write, R.id.tv_right_next);
        assertTrue(walker.until(write::isFinishing, 10));
        ScreenWalker.returnResult(write, comments);
        assertTrue(ScreenWalker.texts(comments).toString(), walker.awaitText(comments, COMMENT, 10));
        ScreenWalker.Screen shown = walker.show(comments);
        assertTrue(shown.texts.toString(), shown.texts.contains("张伟"));

        detailMenu(detail, R.string.delete);
        walker.tapInDialog(detail.getString(R.string.confirm));
        assertTrue(walker.until(detail::isFinishing, 10));
        ScreenWalker.returnResult(detail, list);
        assertTrue(ScreenWalker.texts(list).toString(), walker.until(() -> !ScreenWalker.texts(list).contains(TITLE)
                && ScreenWalker.texts(list).contains(list.getString(R.string.common_no_data_tips)), 10));
        walker.show(list);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void aTaskAddedFromACustomersPageIsAboutTheCustomerByItsName() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        java.util.Map<String, String> customer = new java.util.HashMap<>();
        customer.put("name", "东方电子有限公司");
        standIn.console().addCustomer(dbid, PHONE, customer);
        Activity main = logInToMain();
        Activity customers = openCrmList(main, main.getString(R.string.menu_customer), CustomerListActivity.class);
        assertTrue(walker.awaitText(customers, "东方电子有限公司", 10));
        Activity home = walker.openRow(customers.findViewById(R.id.customer_list), "东方电子有限公司", CustomerHomePageActivity2.class, customers);
        assertTrue(walker.awaitText(home, "东方电子有限公司", 10));
        walker.tap(home, R.id.tv_right_next);
        walker.until(() -> false, 1);
        ListView menu = (ListView) home.findViewById(R.id.right_menu_list2);
        int last = menu.getChildCount() - 1;
        assertEquals(home.getString(R.string.add_tasks), String.valueOf(ScreenWalker.find(menu.getChildAt(last), android.widget.TextView.class).getText()).trim());
        menu.performItemClick(menu.getChildAt(last), last, menu.getItemIdAtPosition(last));
        Activity create = walker.awaitStart(TaskCreateActivity.class, 10, home).activity;
        assertTrue(walker.awaitText(create, "客户: 东方电子有限公司", 10));
        walker.type(create, R.id.et_title, TITLE);
        walker.tap(create, R.id.tv_right_next);
        assertTrue(ScreenWalker.texts(create).toString(), walker.until(create::isFinishing, 10));

        Activity list = openList(main);
        assertTrue(walker.awaitText(list, TITLE, 10));
        Activity detail = walker.openRow(list.findViewById(R.id.task_tasklist), TITLE, TaskDetailActivity.class, list);
        View form = ScreenWalker.fragmentView(detail, TaskDetailFragment.class);
        assertTrue(walker.awaitText(detail, TITLE, 10));
        walker.show(detail);
        assertEquals("客户: 东方电子有限公司", ((android.widget.TextView) form.findViewById(R.id.tv_relation_business)).getText().toString());
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void aTaskWithNoTitleIsNotSaved() {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity list = openList(logInToMain());
        Activity create = openCreate(list);
        walker.tap(create, R.id.tv_right_next);
        walker.until(() -> false, 1);
        assertEquals(create.getString(R.string.task_add_title), ShadowToast.getTextOfLatestToast());
        assertTrue(!create.isFinishing());
        walker.show(create);
    }

    @Test
    public void aTasksLogShowsTheServersRowsWhenTheyComeBeforeTheSavedOnesAreRead() {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity list = openList(logInToMain());
        create(list, TITLE);
        assertTrue(walker.awaitText(list, TITLE, 10));
        Activity detail = walker.openRow(list.findViewById(R.id.task_tasklist), TITLE, TaskDetailActivity.class, list);
        assertTrue(walker.awaitText(detail, TITLE, 10));
        // the log's saved rows are read in the background, which here waits until the server has answered
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        walker.tap(ScreenWalker.fragmentView(detail, TaskDetailFragment.class), R.id.ll_log);
        Activity log = walker.awaitStart(TaskLogActivity.class, 10).activity;
        assertTrue(ScreenWalker.texts(log).toString(), walker.until(() -> ScreenWalker.texts(log).toString().contains("新增任务  *  " + TITLE), 10));
        walker.show(log);
    }

    @Test
    public void aTasksLogEntryWithoutAStreamIsSavedWithTheOthersAndTheLogShowsThemOffline() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity list = openList(logInToMain());
        create(list, TITLE);
        assertTrue(walker.awaitText(list, TITLE, 10));
        // the server's newest log entry tells nothing of what was done (it has no stream)
        com.google.gson.JsonArray kept = standIn.server().store().module("tasks").getAsJsonArray(String.valueOf(dbid))
                .get(0).getAsJsonObject().getAsJsonArray("log");
        com.google.gson.JsonObject bare = kept.get(0).getAsJsonObject().deepCopy();
        bare.remove("stream");
        bare.addProperty("id", String.valueOf(standIn.server().store().nextId()));
        kept.add(bare);
        Activity detail = walker.openRow(list.findViewById(R.id.task_tasklist), TITLE, TaskDetailActivity.class, list);
        assertTrue(walker.awaitText(detail, TITLE, 10));
        View form = ScreenWalker.fragmentView(detail, TaskDetailFragment.class);
        walker.tap(form, R.id.ll_log);
        Activity log = walker.awaitStart(TaskLogActivity.class, 10).activity;
        assertTrue(ScreenWalker.texts(log).toString(), walker.until(() -> ScreenWalker.texts(log).toString().contains("新增任务  *  " + TITLE), 10));
        log.finish();

        // offline, the log shows the entries it saved
        standIn.server().on("/scheduleEvent/queryLog", call -> new crmstub.CrmServer.Raw(500, "text/plain", new byte[0]));
        walker.tap(form, R.id.ll_log);
        Activity offline = walker.awaitStart(TaskLogActivity.class, 10).activity;
        assertTrue(ScreenWalker.texts(offline).toString(), walker.until(() -> ScreenWalker.texts(offline).toString().contains("新增任务  *  " + TITLE), 10));
        walker.show(offline);
    }

    @Test
    public void aTaskAttachmentIsUploadedWithTheTaskAndDownloadedFromItsDetail() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File storage = Environment.getExternalStorageDirectory();
        storage.mkdirs();
        Files.write(new File(storage, FILE).toPath(), CONTENT);
        org.robolectric.shadows.ShadowStatFs.registerStats(storage, 1 << 16, 1 << 15, 1 << 15);
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity list = openList(logInToMain());
        Activity create = openCreate(list);
        walker.type(create, R.id.et_title, TITLE);

        walker.tap(create, R.id.ll_attachment);
        Activity attach = walker.awaitStart(TaskAttachmentActivity.class, 10, create).activity;
        walker.tap(attach, R.id.iv_add_file);
        Activity explorer = walker.awaitStart(FileExplorerActivity.class, 10, attach).activity;
        ListView files = explorer.findViewById(R.id.file_list);
        walker.tapItem(files, storage.getName());
        walker.tapItem(files, FILE);
        assertTrue(walker.until(explorer::isFinishing, 5));
        ScreenWalker.returnResult(explorer, attach);
        walker.show(attach);
        walker.tap(attach, R.id.tv_right_next);
        assertTrue(walker.until(attach::isFinishing, 5));
        ScreenWalker.returnResult(attach, create);
        assertEquals(ATTACHED, ((android.widget.TextView) create.findViewById(R.id.tv_attachment)).getText().toString());
        walker.tap(create, R.id.tv_right_next);
        assertTrue(ScreenWalker.texts(create).toString(), walker.until(create::isFinishing, 10));
        ScreenWalker.returnResult(create, list);

        assertTrue(walker.awaitText(list, TITLE, 10));
        Activity detail = walker.openRow(list.findViewById(R.id.task_tasklist), TITLE, TaskDetailActivity.class, list);
        View form = ScreenWalker.fragmentView(detail, TaskDetailFragment.class);
        assertTrue(walker.until(() -> ATTACHED.equals(((android.widget.TextView) form.findViewById(R.id.tv_attachment)).getText().toString()), 10));
        walker.tap(form, R.id.ll_attachment);
        Activity shown = walker.awaitStart(TaskAttachmentActivity.class, 10, detail).activity;
        walker.show(shown);
        walker.tapItem((ListView) shown.findViewById(R.id.nslv_file), FILE);
        Activity download = walker.awaitStart(MailAttachDownloadActivity.class, 10, shown).activity;
        assertTrue(walker.until(download::isFinishing, 10));
        Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertArrayEquals(CONTENT, Files.readAllBytes(new File(viewer.getData().getPath()).toPath()));
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /** Opens the task list from the main screen's work tab. */
    private Activity openList(Activity main) {
        tab(main, "工作");
        walker.tap(main, R.id.work_task);
        Activity list = walker.awaitStart(TaskListActivity.class, 10).activity;
        walker.until(() -> false, 2);
        return list;
    }

    /** Creates a task of the title with the list's add menu, and hands the result back to the list. */
    private Activity create(Activity list, String title) {
        return create(list, title, null);
    }

    /** As {@link #create(Activity, String)}, with the reminder picked (when not null). */
    private Activity create(Activity list, String title, String remind) {
        Activity create = openCreate(list);
        walker.type(create, R.id.et_title, title);
        if (remind != null) {
            walker.tap(create, R.id.ll_remind);
            pick(dialogList(), remind);
        }
        walker.show(create);
        walker.tap(create, R.id.tv_right_next);
        assertTrue(ScreenWalker.texts(create).toString(), walker.until(create::isFinishing, 10));
        ScreenWalker.returnResult(create, list);
        return create;
    }

    private Activity openCreate(Activity list) {
        walker.tap(ScreenWalker.fragmentView(list, TaskFragment2.class), R.id.tv_right_last);
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        Activity create = walker.openMenuItem(((NormalListPopupWindow) menu).getListView(), list.getString(R.string.add_tasks), TaskCreateActivity.class, list);
        walker.until(() -> false, 1);
        return create;
    }

    /** Picks the item of the detail's menu (delete, edit, comment) once the detail has loaded. */
    private void detailMenu(Activity detail, int item) {
        TaskDetailFragment form = (TaskDetailFragment) ((android.support.v4.app.FragmentActivity) detail)
                .getSupportFragmentManager().findFragmentById(R.id.convert_view);
        assertTrue(walker.until(form::isDetailLoadSuccess, 10));
        walker.tap(detail, R.id.tv_right_next);
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        walker.tapItem(((NormalListPopupWindow) menu).getListView(), detail.getString(item));
    }

    /** Picks the view type (all, mine to manage, assigned by me, taking part) from the list's title menu. */
    private void viewType(Activity list, int type) {
        walker.tap(ScreenWalker.fragmentView(list, TaskFragment2.class), R.id.center_ll);
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        walker.tapItem(((NormalListPopupWindow) menu).getListView(), list.getString(type));
    }

    /** Scrolls the list until a row shows the text, and taps it (a dialog shows a few rows at a time). */
    private void pick(ListView list, String text) {
        for (int first = 0; first < list.getCount(); first++) {
            list.setSelection(first);
            walker.until(() -> true, 1);
            try {
                walker.tapItem(list, text);
                return;
            } catch (AssertionError notShown) {
                // further down the list
            }
        }
        throw new AssertionError("no row shows \"" + text + "\"");
    }

    private static AlarmManager alarms() {
        return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
    }

    /** The alarm set for the task of the title, or null. */
    private static ShadowAlarmManager.ScheduledAlarm alarm(String title) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms()) {
            if (title.equals(task(alarm).getTitle())) {
                return alarm;
            }
        }
        return null;
    }

    /** The task an alarm hands to its receiver. */
    private static ScheduleTask task(ShadowAlarmManager.ScheduledAlarm alarm) {
        return (ScheduleTask) shadowOf(alarm.operation).getSavedIntent().getSerializableExtra("task");
    }

    /** The list of the dialog shown last (a chooser). */
    private static ListView dialogList() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return ScreenWalker.listIn(dialog.getWindow().getDecorView());
    }
}
