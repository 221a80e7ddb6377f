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
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.elvania.crm.activity.ContactsActivity;
import com.elvania.crm.activity.mail.FileExplorerActivity;
import com.elvania.crm.activity.mail.MailAttachDownloadActivity;
import com.elvania.crm.activity.workreport.WorkReportAttachmentActivity;
import com.elvania.crm.activity.workreport.WorkReportCreateActivity;
import com.elvania.crm.activity.workreport.WorkReportDetailActivity;
import com.elvania.crm.activity.workreport.WorkReportDetailFragment;
import com.elvania.crm.activity.workreport.WorkReportInputTextActivity;
import com.elvania.crm.activity.workreport.WorkReportMainActivity;
import com.elvania.crm.activity.workreport.WorkReportMainFragment;
import com.elvania.crm.data.model.mail.MailAttachment;
import com.elvania.crm.task.DownloadTask;
import com.elvania.saas.crm.R;
import com.netease.helper.IMManager;
import com.netease.nimlib.sdk.NIMClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Uploads and downloads through the file store's SDK, against the stand-in (the CRM server and the
 * upload host): a work report's attachment, picked from the phone's storage on the report form, is
 * uploaded with the report and comes back, byte for byte, from the report's detail, where a picture
 * attached with it is drawn in the attachments and the viewer; past the
 * company's storage the upload is refused and the report is not sent; a file sent in a chat is
 * uploaded, and downloaded again from the chat when the phone's copy is gone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadTest extends SignInSteps {

    static final String SUMMARY = "本周客户回访数据已整理，见附件";
    static final String FILE = "回访记录.txt";
    static final String PICTURE = "门店陈列.jpg";
    static final byte[] CONTENT = "星河贸易 3 家门店回访：订单 120 箱，下月续订。\n".getBytes(StandardCharsets.UTF_8);

    /** The phone has a camera app (the attachment screen offers its buttons only then), and a file and free space on its storage. */
    @Before
    public void phone() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "Camera";
        camera.isDefault = true;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File storage = Environment.getExternalStorageDirectory();
        storage.mkdirs();
        Files.write(new File(storage, FILE).toPath(), CONTENT);
        try (java.io.OutputStream out = new java.io.FileOutputStream(new File(storage, PICTURE))) {
            DynamicTest.picture(android.graphics.Color.BLUE, out);
        }
        org.robolectric.shadows.ShadowStatFs.registerStats(storage, 1 << 16, 1 << 15, 1 << 15);
    }

    @Test
    public void aReportAttachmentIsUploadedAndDownloadedFromItsDetail() throws Exception {
        Activity list = reportWithAttachment();
        String mine = "我的" + list.getString(R.string.work_report_title_daily);
        assertTrue(ScreenWalker.texts(list).toString(), walker.awaitText(list, mine, 10));
        Activity detail = walker.openRow(list.findViewById(R.id.work_report_main_list), mine, WorkReportDetailActivity.class, list);
        assertTrue(walker.awaitText(detail, "2个", 10));
        walker.show(detail);

        walker.tap(detail, R.id.ll_attachment);
        Activity attachments = walker.awaitStart(WorkReportAttachmentActivity.class, 10, detail).activity;
        ListView pictures = attachments.findViewById(R.id.nslv_image);
        assertTrue("the attachments draw the picture", walker.until(
                () -> DynamicTest.drawn(pictures.getChildAt(0).findViewById(R.id.iv_pictrue)) == android.graphics.Color.BLUE, 10));
        walker.show(attachments);
        walker.tapItem(pictures, PICTURE);
        Activity pager = walker.awaitStart(com.elvania.crm.activity.im.ImagePagerViewActivity.class, 10, attachments).activity;
        assertTrue("the viewer draws the picture", DynamicTest.viewed(walker, pager, 0, android.graphics.Color.BLUE));
        walker.show(pager);
        walker.tapItem((ListView) attachments.findViewById(R.id.nslv_file), FILE);
        Activity download = walker.awaitStart(MailAttachDownloadActivity.class, 10, attachments).activity;
        assertTrue(walker.until(download::isFinishing, 10));
        Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        File downloaded = new File(viewer.getData().getPath());
        assertArrayEquals(CONTENT, Files.readAllBytes(downloaded.toPath()));
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void anUploadPastTheCompanysStorageIsRefusedAndTheReportNotSent() throws Exception {
        long dbid = reportForm();
        standIn.console().setStorage(dbid, CONTENT.length - 1);
        Activity create = submitWithAttachment();
        assertTrue(walker.until(create::isFinishing, 10));
        assertTrue(ShadowToast.showedToast("存储空间不足(505)"));
        assertEquals(create.getString(R.string.work_report_filter_add_failed), ShadowToast.getTextOfLatestToast());
        ScreenWalker.returnResult(create, list);
        walker.until(() -> false, 1);
        assertTrue(ScreenWalker.texts(list).toString(), ScreenWalker.texts(list).contains("暂无数据"));
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void aFileSentInAChatIsUploadedAndDownloadedAgainWhenItsCopyIsGone() throws Exception {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        standIn.console().addMember(dbid, "13900139000", "other123", "李娜");
        Activity main = logInToMain();
        assertTrue("the app logged in to IM", walker.until(() -> NIMClient.getCurrentAccount() != null, 10));
        Activity chat = newChat(main, "李娜");

        walker.tap(chat, R.id.btn_addsss);
        walker.tap(chat, R.id.ib_file);
        Activity explorer = walker.awaitStart(FileExplorerActivity.class, 10, chat).activity;
        ListView files = explorer.findViewById(R.id.file_list);
        walker.tapItem(files, Environment.getExternalStorageDirectory().getName());
        walker.tapItem(files, FILE);
        assertTrue(walker.until(explorer::isFinishing, 5));
        ScreenWalker.returnResult(explorer, chat);
        // the message shows its sending wheel until the file is up and the message sent
        android.view.View rows = chat.findViewById(R.id.msg_listView);
        assertTrue(walker.awaitText(chat, FILE, 10));
        assertTrue(walker.until(() -> !rows.findViewById(R.id.prob_message).isShown(), 10));
        walker.show(chat);

        File copy = new File(Environment.getExternalStorageDirectory(), FILE);
        assertTrue(copy.delete());
        walker.tapText(rows, FILE);
        Intent[] viewer = new Intent[1];
        assertTrue(walker.until(() -> (viewer[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 10));
        assertArrayEquals(CONTENT, Files.readAllBytes(new File(viewer[0].getData().getPath()).toPath()));
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void aDownloadedFileKeepsItsFullBarShownForAMomentWhileTheScreenRuns() throws Exception {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        logInToMain();
        // a file the stand-in serves at its address, downloaded to be opened
        standIn.console().publishVersion(2, "2.0", CONTENT, false, "");
        MailAttachment attachment = new MailAttachment();
        attachment.setFileName(FILE);
        attachment.setFileSize((long) CONTENT.length);
        attachment.setFilePath(standIn.server().url() + "/release/android-2.apk");
        Intent file = new Intent().putExtra("attachment", attachment).putExtra("action", R.string.action_call_get_audio_url);
        FragmentActivity screen = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        new DownloadTask(file, screen).execute();
        assertTrue(ShadowToast.getTextOfLatestToast(), walker.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("文件已保存至"), 10));
        // the full bar stays shown while the screen goes on running, then closes
        assertTrue("the bar is still shown", screen.getSupportFragmentManager().findFragmentByTag("DownAttachDialog") != null);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertEquals(null, screen.getSupportFragmentManager().findFragmentByTag("DownAttachDialog"));
    }

    /** The IM stand-in lives as long as the process: the user's IM session ends with the test, as logging out ends it. */
    @After
    public void logOutOfIM() {
        ScreenWalker.closeAll();
        IMManager.logoutIM();
    }

    private Activity list;

    /** Registers, logs in and opens the report form from the report list's write button; answers the company. */
    private long reportForm() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        standIn.console().addMember(dbid, "13900139000", "other123", "李娜");
        Activity main = logInToMain();
        tab(main, "工作");
        walker.tap(main, R.id.work_report);
        list = walker.awaitStart(WorkReportMainActivity.class, 10).activity;
        walker.until(() -> false, 2);
        walker.tap(ScreenWalker.fragmentView(list, WorkReportMainFragment.class), R.id.tv_right_next);
        return dbid;
    }

    /** Writes a daily report with its summary, checker and the file from the phone's storage, and submits it. */
    private Activity submitWithAttachment() {
        Activity create = walker.awaitStart(WorkReportCreateActivity.class, 10, list).activity;
        walker.until(() -> false, 1);
        android.view.View form = ScreenWalker.fragmentView(create, WorkReportDetailFragment.class);
        walker.tap(form, R.id.ll_report_type);
        walker.tapItem(ScreenWalker.listIn(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView()),
                create.getString(R.string.work_report_title_daily));

        walker.tap(form, R.id.ll_report_summary);
        Activity input = walker.awaitStart(WorkReportInputTextActivity.class, 10, create).activity;
        walker.type(input, R.id.report_input, SUMMARY);
        walker.tap(input, R.id.tv_right_next);
        assertTrue(walker.until(input::isFinishing, 5));
        ScreenWalker.returnResult(input, create);

        walker.tap(form, R.id.ll_report_read_people);
        Activity contacts = walker.awaitStart(ContactsActivity.class, 10, create).activity;
        walker.awaitText(contacts, "李娜", 10);
        walker.tapItem(ScreenWalker.listIn(contacts.findViewById(R.id.xlv_contacts)), "李娜");
        walker.tap(contacts, R.id.btn_confirm);
        assertTrue(walker.until(contacts::isFinishing, 5));
        ScreenWalker.returnResult(contacts, create);

        walker.tap(form, R.id.ll_report_attachment);
        Activity attach = walker.awaitStart(WorkReportAttachmentActivity.class, 10, create).activity;
        for (String name : new String[] {FILE, PICTURE}) {
            walker.tap(attach, R.id.iv_add_file);
            pickFile(attach, name);
        }
        walker.show(attach);
        walker.tap(attach, R.id.tv_right_next);
        assertTrue(walker.until(attach::isFinishing, 5));
        ScreenWalker.returnResult(attach, create);
        walker.show(create);

        walker.tap(form, R.id.work_report_detail_commit);
        return create;
    }

    /** Writes and submits a report with the attachment; answers the report list it returns to. */
    private Activity reportWithAttachment() {
        reportForm();
        Activity create = submitWithAttachment();
        assertTrue(ScreenWalker.texts(create).toString(), walker.until(create::isFinishing, 10));
        ScreenWalker.returnResult(create, list);
        return list;
    }
}
