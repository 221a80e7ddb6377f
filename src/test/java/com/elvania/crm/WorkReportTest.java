package com.elvania.crm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ListView;

import com.elvania.crm.activity.ContactsActivity;
import com.elvania.crm.activity.mail.FileExplorerActivity;
import com.elvania.crm.activity.mail.MailAttachDownloadActivity;
import com.elvania.crm.activity.workreport.WorkReportCreateActivity;
import com.elvania.crm.activity.workreport.WorkReportDetailActivity;
import com.elvania.crm.activity.workreport.WorkReportCheckerActivity;
import com.elvania.crm.activity.workreport.WorkReportDetailFragment;
import com.elvania.crm.activity.workreport.WorkReportInputTextActivity;
import com.elvania.crm.activity.workreport.WorkReportMainActivity;
import com.elvania.crm.activity.workreport.WorkReportLogActivity;
import com.elvania.crm.activity.workreport.WorkReportMainFragment;
import com.elvania.crm.activity.workreport.WorkReportReplyApprovalActivity;
import com.elvania.crm.activity.workreport.WorkReportSearchActivity;
import com.elvania.crm.service.WorkReportService;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Work reports, against the stand-in CRM server: a signed-in user writes a daily report from the
 * report list's write button, fills its summary and checker, submits it, and sees it in "my
 * reports" and in its detail; the home narrows by range and type and searches; the checker, a
 * second account, reviews (with a file) and replies from the detail and sees its log and checkers;
 * a reply needs a text, a review not.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WorkReportTest extends SignInSteps {

    static final String SUMMARY = "拜访星河贸易三家门店，确认下月订单";

    static final String CHECKER = "13900139000";
    static final String CHECKER_PASSWORD = "other123";
    static final String COPIED = "13700137000";
    static final String COPIED_PASSWORD = "third123";
    static final String WEEKLY = "本周新签两家经销商，回款八成";
    static final String REVIEW = "同意，下月订单请提前备货";
    static final String FILE = "门店订单明细.txt";
    static final byte[] CONTENT = "星河贸易 3 家门店：下月订单 120 箱。\n".getBytes(StandardCharsets.UTF_8);
    static final String REPLY = "已通知仓库按订单备货";

    @Test
    public void aSubmittedDailyReportShowsInMyReportsAndItsDetail() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        standIn.console().addMember(dbid, CHECKER, CHECKER_PASSWORD, "李娜");
        Activity list = openReports(logInToMain());
        write(list, R.string.work_report_title_daily, SUMMARY, "李娜", null);

        String mine = "我的" + list.getString(R.string.work_report_title_daily);
        assertTrue(ScreenWalker.texts(list).toString(), walker.awaitText(list, mine, 10));
        walker.show(list);
        Activity detail = walker.openRow(list.findViewById(R.id.work_report_main_list), mine, WorkReportDetailActivity.class, list);
        walker.awaitText(detail, SUMMARY, 10);
        ScreenWalker.Screen shown = walker.show(detail);
        assertTrue(shown.texts.toString(), shown.texts.contains(SUMMARY) && shown.texts.contains("李娜"));
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /**
     * The home's ranges and types narrow the list to what is there, and the search finds a report
     * by its text: the writer's two reports by type and by search; the colleague copied on the
     * weekly one (its checker kept from the report before) finds none waiting for his review, and
     * the weekly one copied to him, whose copies he sees from its detail.
     */
    @Test
    public void theHomeNarrowsByRangeAndTypeAndTheSearchFindsAReportByItsText() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        standIn.console().addMember(dbid, CHECKER, CHECKER_PASSWORD, "李娜");
        standIn.console().addMember(dbid, COPIED, COPIED_PASSWORD, "王强");
        Activity main = logInToMain();
        Activity list = openReports(main);
        write(list, R.string.work_report_title_daily, SUMMARY, "李娜", null);
        write(list, R.string.work_report_title_weekly, WEEKLY, null, "王强");
        String daily = "我的" + list.getString(R.string.work_report_title_daily);
        String weekly = "我的" + list.getString(R.string.work_report_title_weekly);
        assertTrue(ScreenWalker.texts(list).toString(), walker.awaitText(list, weekly, 10) && walker.awaitText(list, daily, 10));

        pick(list, R.id.work_report_type_weekly);
        assertTrue(walker.until(() -> !ScreenWalker.texts(list).contains(daily), 10));
        assertTrue(ScreenWalker.texts(list).toString(), ScreenWalker.texts(list).contains(weekly));
        pick(list, R.id.work_report_type_daily);
        assertTrue(walker.until(() -> !ScreenWalker.texts(list).contains(weekly), 10));
        assertTrue(ScreenWalker.texts(list).toString(), ScreenWalker.texts(list).contains(daily));
        walker.show(list);
        pick(list, R.id.work_report_type_all);

        walker.tap(ScreenWalker.fragmentView(list, WorkReportMainFragment.class), R.id.tv_right_last);
        Activity search = walker.awaitStart(WorkReportSearchActivity.class, 10, list).activity;
        walker.type(search, R.id.xSearch, "经销商");
        walker.tap(search, R.id.btn_cancel);
        assertTrue(ScreenWalker.texts(search).toString(), walker.awaitText(search, weekly, 10));
        walker.show(search);
        assertTrue(ScreenWalker.texts(search).toString(), !ScreenWalker.texts(search).contains(daily));

        Activity colleague = openReports(switchAccount(main, COPIED, COPIED_PASSWORD));
        String his = "【张伟】的";
        pick(colleague, R.id.work_report_range_unread);
        assertTrue(ScreenWalker.texts(colleague).toString(), walker.awaitText(colleague, colleague.getString(R.string.common_no_data_tips), 10));
        pick(colleague, R.id.work_report_range_copy);
        String hisWeekly = his + colleague.getString(R.string.work_report_title_weekly);
        assertTrue(ScreenWalker.texts(colleague).toString(), walker.awaitText(colleague, hisWeekly, 10));
        assertTrue(!ScreenWalker.texts(colleague).contains(his + colleague.getString(R.string.work_report_title_daily)));
        walker.show(colleague);

        Activity detail = openDetail(colleague, hisWeekly, WEEKLY);
        walker.tap(detail, R.id.ll_coppyer);
        Activity copies = walker.awaitStart(WorkReportCheckerActivity.class, 10, detail).activity;
        ScreenWalker.Screen shown = walker.show(copies);
        assertEquals(Arrays.asList("抄送人", "王强"), shown.texts);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /** A search answered without a page of reports shows the empty list instead of stopping the app. */
    @Test
    public void aSearchAnsweredWithoutAPageShowsNoReports() {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity list = openReports(logInToMain());
        standIn.server().on("/workreport/findWorkReport", call -> null);
        walker.tap(ScreenWalker.fragmentView(list, WorkReportMainFragment.class), R.id.tv_right_last);
        Activity search = walker.awaitStart(WorkReportSearchActivity.class, 10, list).activity;
        walker.type(search, R.id.xSearch, "经销商");
        walker.tap(search, R.id.btn_cancel);
        assertTrue(ScreenWalker.texts(search).toString(), walker.awaitText(search, search.getString(R.string.common_no_data_tips), 10));
    }

    /** A search opened from the weekly reports asks for weekly reports only. */
    @Test
    public void aSearchFromTheWeeklyReportsSearchesWeeklyReports() {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity list = openReports(logInToMain());
        pick(list, R.id.work_report_type_weekly);
        List<String> types = new java.util.ArrayList<>();
        standIn.server().on("/workreport/findWorkReport", call -> {
            types.add(call.field("type"));
            return null;
        });
        walker.tap(ScreenWalker.fragmentView(list, WorkReportMainFragment.class), R.id.tv_right_last);
        Activity search = walker.awaitStart(WorkReportSearchActivity.class, 10, list).activity;
        walker.type(search, R.id.xSearch, "经销商");
        walker.tap(search, R.id.btn_cancel);
        assertTrue(ScreenWalker.texts(search).toString(), walker.awaitText(search, search.getString(R.string.common_no_data_tips), 10));
        assertEquals(Collections.singletonList("1"), types);
    }

    /**
     * The checker, signed in as herself, finds the report waiting for her review, reviews it with
     * a file from the phone's storage and replies to it from its detail (sent by WorkReportService),
     * sees both there and downloads the review's file, sees the log of who submitted and looked at
     * it, and herself as having reviewed it; the report moves to her reviewed range, and the
     * writer's list marks it reviewed.
     */
    @Test
    public void theCheckerReviewsAndRepliesAndTheWriterSeesTheReportReviewed() throws Exception {
        phoneWithFile();
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        standIn.console().addMember(dbid, CHECKER, CHECKER_PASSWORD, "李娜");
        Activity main = logInToMain();
        write(openReports(main), R.string.work_report_title_daily, SUMMARY, "李娜", null);

        main = switchAccount(main, CHECKER, CHECKER_PASSWORD);
        Activity list = openReports(main);
        String his = "【张伟】的" + list.getString(R.string.work_report_title_daily);
        pick(list, R.id.work_report_range_unread);
        assertTrue(ScreenWalker.texts(list).toString(), walker.awaitText(list, his, 10));
        assertTrue(ScreenWalker.texts(list).contains(list.getString(R.string.work_report_status_item_notread2)));
        Activity detail = openDetail(list, his, SUMMARY);

        walker.tap(detail, R.id.tv_check);
        Activity review = walker.awaitStart(WorkReportReplyApprovalActivity.class, 10, detail).activity;
        walker.tap(review, R.id.dynamic_btn_file);
        Activity explorer = walker.awaitStart(FileExplorerActivity.class, 10, review).activity;
        ListView files = explorer.findViewById(R.id.file_list);
        walker.tapItem(files, Environment.getExternalStorageDirectory().getName());
        walker.tapItem(files, FILE);
        assertTrue(walker.until(explorer::isFinishing, 5));
        ScreenWalker.returnResult(explorer, review);
        assertTrue(ScreenWalker.texts(review).toString(), walker.awaitText(review, FILE, 5));
        send(review, REVIEW);
        assertTrue(ScreenWalker.texts(detail).toString(), walker.until(() -> scrolledDown(detail).contains("批阅：" + REVIEW), 10));
        assertTrue(ScreenWalker.texts(detail).toString(), ScreenWalker.texts(detail).contains(FILE));
        walker.tapText(detail.findViewById(R.id.comment_list), FILE);
        walker.tapItem(dialogList(), detail.getString(R.string.mail_attachment_type_open));
        Activity download = walker.awaitStart(MailAttachDownloadActivity.class, 10, detail).activity;
        assertTrue(walker.until(download::isFinishing, 10));
        Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertArrayEquals(CONTENT, Files.readAllBytes(new File(viewer.getData().getPath()).toPath()));
        assertTrue("reviewed once", walker.until(() -> !detail.findViewById(R.id.tv_check).isShown(), 5));
        walker.tap(detail, R.id.tv_reply);
        send(walker.awaitStart(WorkReportReplyApprovalActivity.class, 10, detail).activity, REPLY);
        assertTrue(ScreenWalker.texts(detail).toString(), walker.until(() -> scrolledDown(detail).contains(REPLY), 10));
        walker.show(detail);

        walker.tap(detail, R.id.work_report_detail_log_ll);
        Activity log = walker.awaitStart(WorkReportLogActivity.class, 10, detail).activity;
        List<String> logged = ScreenWalker.texts(log);
        assertTrue(logged.toString(), logged.contains(log.getString(R.string.work_report_commit_log)) && logged.contains("张伟")
                && logged.contains(log.getString(R.string.work_report_look)) && logged.contains("李娜"));
        walker.show(log);
        walker.tap(detail, R.id.ll_checker);
        Activity checkers = walker.awaitStart(WorkReportCheckerActivity.class, 10, detail).activity;
        ScreenWalker.Screen shown = walker.show(checkers);
        assertTrue(shown.texts.toString(), shown.texts.contains("李娜")
                && shown.texts.contains(checkers.getString(R.string.work_report_status_item_hadread)));

        walker.tap(detail, R.id.tv_left);
        ScreenWalker.returnResult(detail, list);
        assertTrue(ScreenWalker.texts(list).toString(), walker.awaitText(list, list.getString(R.string.common_no_data_tips), 10));
        pick(list, R.id.work_report_range_read);
        assertTrue(ScreenWalker.texts(list).toString(), walker.awaitText(list, his, 10));

        Activity mine = openReports(switchAccount(main, PHONE, PASSWORD));
        assertTrue(walker.awaitText(mine, "我的" + mine.getString(R.string.work_report_title_daily), 10));
        assertTrue(ScreenWalker.texts(mine).toString(), ScreenWalker.texts(mine).contains(mine.getString(R.string.work_report_status_item_hadread)));
        walker.show(mine);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /**
     * A reply needs a text (the send button stays off while there is none, or only spaces, and
     * leaving asks before dropping what was typed); a review may be sent with none, and shows as
     * a plain review.
     */
    @Test
    public void aReplyNeedsATextButAReviewMayBeSentWithout() throws Exception {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        standIn.console().addMember(dbid, CHECKER, CHECKER_PASSWORD, "李娜");
        Activity main = logInToMain();
        write(openReports(main), R.string.work_report_title_daily, SUMMARY, "李娜", null);
        Activity list = openReports(switchAccount(main, CHECKER, CHECKER_PASSWORD));
        String his = "【张伟】的" + list.getString(R.string.work_report_title_daily);
        pick(list, R.id.work_report_range_unread);
        assertTrue(ScreenWalker.texts(list).toString(), walker.awaitText(list, his, 10));
        Activity detail = openDetail(list, his, SUMMARY);

        walker.tap(detail, R.id.tv_reply);
        Activity reply = walker.awaitStart(WorkReportReplyApprovalActivity.class, 10, detail).activity;
        android.view.View send = reply.findViewById(R.id.tv_right_next);
        assertTrue("no text, no reply", !send.isEnabled());
        walker.type(reply, R.id.et_content, "   ");
        assertTrue("spaces are no text", !send.isEnabled());
        walker.tap(reply, R.id.tv_left);
        assertTrue(ScreenWalker.dialogTexts().toString(), ScreenWalker.dialogTexts().contains(reply.getString(R.string.work_report_exit_tip)));
        walker.tapInDialog(reply.getString(R.string.confirm));
        assertTrue(walker.until(reply::isFinishing, 5));
        assertEquals("no reply is sent", null, started(WorkReportService.class));

        walker.tap(detail, R.id.tv_check);
        send(walker.awaitStart(WorkReportReplyApprovalActivity.class, 10, detail).activity, "");
        assertTrue(ScreenWalker.texts(detail).toString(), walker.until(() -> scrolledDown(detail).contains("批阅"), 10));
        assertTrue("reviewed", walker.until(() -> !detail.findViewById(R.id.tv_check).isShown(), 5));
        walker.show(detail);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /** Opens the detail of the list's row, waits for the text, and closes the guide the detail shows the first time. */
    private Activity openDetail(Activity list, String row, String text) {
        Activity detail = walker.openRow(list.findViewById(R.id.work_report_main_list), row, WorkReportDetailActivity.class, list);
        assertTrue(ScreenWalker.texts(detail).toString(), walker.awaitText(detail, text, 10));
        assertTrue("the guide shows", walker.until(() -> detail.findViewById(R.id.guide_workreport_detail_know_btn) != null, 5));
        walker.tap(detail, R.id.guide_workreport_detail_know_btn);
        return detail;
    }

    /** The phone has a camera app (the review screen offers its file button only then), and a file on its storage. */
    private static void phoneWithFile() throws Exception {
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
    }

    /** Taps the range's or type's button of the list's top rows. */
    private void pick(Activity list, int button) {
        list.findViewById(button).performClick();
        walker.until(() -> false, 1);
    }

    /** The work report list, opened from the main screen's work tab. */
    private Activity openReports(Activity main) {
        tab(main, "工作");
        walker.tap(main, R.id.work_report);
        Activity list = walker.awaitStart(WorkReportMainActivity.class, 10).activity;
        walker.until(() -> false, 2);
        return list;
    }

    /** Writes a report of the type from the list's write button: its summary, checker (or the one the form keeps) and copy (if any); submits it. */
    private void write(Activity list, int type, String summary, String checker, String copy) {
        walker.tap(ScreenWalker.fragmentView(list, WorkReportMainFragment.class), R.id.tv_right_next);
        Activity create = walker.awaitStart(WorkReportCreateActivity.class, 10, list).activity;
        walker.until(() -> false, 1);
        android.view.View form = ScreenWalker.fragmentView(create, WorkReportDetailFragment.class);
        walker.tap(form, R.id.ll_report_type);
        walker.tapItem(dialogList(), create.getString(type));

        walker.tap(form, R.id.ll_report_summary);
        Activity input = walker.awaitStart(WorkReportInputTextActivity.class, 10, create).activity;
        walker.type(input, R.id.report_input, summary);
        walker.tap(input, R.id.tv_right_next);
        assertTrue(walker.until(input::isFinishing, 5));
        ScreenWalker.returnResult(input, create);

        if (checker != null) {
            choose(create, form, R.id.ll_report_read_people, checker);
        }
        if (copy != null) {
            choose(create, form, R.id.ll_report_copy_people, copy);
        }
        walker.show(create);

        walker.tap(form, R.id.work_report_detail_commit);
        assertTrue(ScreenWalker.texts(create).toString(), walker.until(create::isFinishing, 10));
        ScreenWalker.returnResult(create, list);
    }

    /** Picks the colleague in the contacts the form's row opens. */
    private void choose(Activity create, android.view.View form, int row, String name) {
        walker.tap(form, row);
        Activity contacts = walker.awaitStart(ContactsActivity.class, 10, create).activity;
        walker.awaitText(contacts, name, 10);
        walker.tapItem(ScreenWalker.listIn(contacts.findViewById(R.id.xlv_contacts)), name);
        walker.tap(contacts, R.id.btn_confirm);
        assertTrue(walker.until(contacts::isFinishing, 5));
        ScreenWalker.returnResult(contacts, create);
        assertTrue(ScreenWalker.texts(create).toString(), ScreenWalker.texts(create).contains(name));
    }

    /** Writes the text on the review or reply screen and sends it, which the service then uploads and posts. */
    private void send(Activity write, String text) throws Exception {
        walker.type(write, R.id.et_content, text);
        walker.tap(write, R.id.tv_right_next);
        assertTrue(walker.until(write::isFinishing, 5));
        Intent started = started(WorkReportService.class);
        assertTrue("the service is started", started != null);
        // An intent service works on its own thread, as the uploads it makes require.
        WorkReportService service = org.robolectric.Robolectric.buildIntentService(WorkReportService.class, started).create().get();
        java.lang.reflect.Method handle = WorkReportService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        Thread worker = new Thread(() -> {
            try {
                handle.invoke(service, started);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        worker.start();
        assertTrue("the service is done", walker.until(() -> !worker.isAlive(), 20));
    }

    /** The next service of the type the app started, or null; the other started services are passed over. */
    private static Intent started(Class<?> type) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** The texts of the detail with its list of reviews and replies scrolled to its end, as a user scrolls to read them. */
    private static List<String> scrolledDown(Activity detail) {
        ListView comments = ((PullToRefreshListView) detail.findViewById(R.id.comment_list)).getRefreshableView();
        comments.setSelection(comments.getCount() - 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return ScreenWalker.texts(detail);
    }

    /** The list of the dialog shown last (the report type chooser). */
    private static ListView dialogList() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return ScreenWalker.listIn(dialog.getWindow().getDecorView());
    }
}
