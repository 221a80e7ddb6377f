package com.elvania.crm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ExpandableListView;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvania.crm.activity.mail.FileExplorerActivity;
import com.elvania.crm.activity.mail.MailAttachDownloadActivity;
import com.elvania.crm.activity.mail.MailContactsActivity;
import com.elvania.crm.activity.mail.MailListActivity;
import com.elvania.crm.activity.mail.MailLogsActivity;
import com.elvania.crm.activity.mail.MailPreviewActivity;
import com.elvania.crm.activity.mail.MailSendActivity;
import com.elvania.crm.activity.mail.MoveMailActivity;
import com.elvania.crm.activity.mail.SelectEmailListActivity;
import com.elvania.crm.fragment.MailListFragment;
import com.elvania.crm.widget.MailAddressView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshExpandableListView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Mail, against the stand-in CRM server, from the mail list of the work tab: a user writes a mail
 * to a colleague picked among the mail contacts, from the account picked on its screen, and finds
 * it in the sent box; the colleague finds it unread in the inbox (counted in the folder menu) and
 * reads it. A mail to oneself with a file arrives with it, the file downloads, the mail moves to the
 * spam box, its opening shows in the sent copy's mail log and it is forwarded with the file. A
 * received mail is replied to and deleted; a mail left unsent is kept as a draft. The editor needs a recipient, and sends nothing while
 * the network is down.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MailTest extends SignInSteps {

    static final String COLLEAGUE = "13900139000";
    static final String COLLEAGUE_PASSWORD = "other123";
    static final String SUBJECT = "星河贸易下月订单确认";
    static final String BODY = "李娜你好，下月订单请于周五前确认。";
    static final String FILE = "订单明细.txt";
    static final byte[] CONTENT = "星河贸易 下月订单：120 箱。\n".getBytes(StandardCharsets.UTF_8);

    /** The phone has a camera app (the editor offers its file button only then), and a file on its storage. */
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
        org.robolectric.shadows.ShadowStatFs.registerStats(storage, 1 << 16, 1 << 15, 1 << 15);
    }

    @Test
    public void aMailSentToAColleagueShowsInTheSentBoxAndArrivesUnreadInTheColleaguesInbox() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        standIn.console().addMember(dbid, COLLEAGUE, COLLEAGUE_PASSWORD, "李娜");
        standIn.console().makeAdmin(dbid, COLLEAGUE);
        Activity main = logInToMain();
        Activity list = openMail(main);

        Activity send = write(list, null);
        walker.tap(send.findViewById(R.id.toAddress_view), R.id.tv_select_all_contacts);
        Activity contacts = walker.awaitStart(MailContactsActivity.class, 10, send).activity;
        assertTrue(ScreenWalker.texts(contacts).toString(), walker.awaitText(contacts, "星河贸易", 10));
        walker.tapItem(listShowing(contacts.getWindow().getDecorView(), "星河贸易"), "星河贸易");
        assertTrue(ScreenWalker.texts(contacts).toString(), walker.awaitText(contacts, "李娜", 5));
        walker.tapItem(listShowing(contacts.getWindow().getDecorView(), "李娜"), "李娜");
        walker.show(contacts);
        walker.tap(contacts, R.id.tv_right_next);
        assertTrue(walker.until(contacts::isFinishing, 5));
        ScreenWalker.returnResult(contacts, send);
        walker.tap(send, R.id.iv_sender_image);
        Activity accounts = walker.awaitStart(SelectEmailListActivity.class, 10, send).activity;
        assertTrue(ScreenWalker.texts(accounts).toString(), walker.awaitText(accounts, PHONE + "@mail.crmstub", 10));
        walker.tapItem(((PullToRefreshListView) accounts.findViewById(R.id.mail_list)).getRefreshableView(), PHONE + "@mail.crmstub");
        assertTrue(walker.until(accounts::isFinishing, 5));
        ScreenWalker.returnResult(accounts, send);
        walker.show(send);
        walker.tap(send, R.id.tv_right_next);
        assertTrue(ScreenWalker.texts(send).toString(), walker.until(send::isFinishing, 10));
        ScreenWalker.returnResult(send, list);

        openFolder(list, "已发送");
        assertTrue(ScreenWalker.texts(list).toString(), walker.awaitText(list, SUBJECT, 10));
        assertTrue("the row's preview is the body's plain text: " + ScreenWalker.texts(list),
                ScreenWalker.texts(list).stream().anyMatch(text -> text.startsWith(BODY)));
        walker.show(list);

        Activity inbox = openMail(switchAccount(main, COLLEAGUE, COLLEAGUE_PASSWORD));
        assertTrue(ScreenWalker.texts(inbox).toString(), walker.awaitText(inbox, SUBJECT, 10));
        openFolder(inbox, "收件箱(1)");
        walker.show(inbox);

        Activity preview = walker.openRow(inbox.findViewById(R.id.mail_list2), SUBJECT, MailPreviewActivity.class, inbox);
        assertTrue(ScreenWalker.texts(preview).toString(), walker.awaitText(preview, "张伟<" + PHONE + "@mail.crmstub>", 10));
        boolean ok = walker.until(() -> content(preview).contains(BODY), 10);
        assertTrue(content(preview), ok);
        assertTrue(ScreenWalker.texts(preview).toString(), ScreenWalker.texts(preview).contains("李娜<" + COLLEAGUE + "@mail.crmstub>"));
        walker.show(preview);
        walker.tap(preview, R.id.tv_left);
        assertTrue(walker.until(preview::isFinishing, 5));
        ScreenWalker.returnResult(preview, inbox);
        openFolder(inbox, "收件箱");
        List<String> unanswered = new ArrayList<>(standIn.console().unanswered());
        unanswered.remove("/userSettingSwitch/query");
        assertEquals(Collections.emptyList(), unanswered);
    }

    @Test
    public void aMailToOneselfWithAFileIsReadWithTheFileMovedToSpamItsOpeningLoggedAndForwardedWithTheFile() throws Exception {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity list = openMail(logInToMain());
        Activity send = write(list, PHONE + "@mail.crmstub");
        walker.tap(send, R.id.ib_file);
        Activity explorer = walker.awaitStart(FileExplorerActivity.class, 10, send).activity;
        ListView files = explorer.findViewById(R.id.file_list);
        walker.tapItem(files, Environment.getExternalStorageDirectory().getName());
        walker.tapItem(files, FILE);
        assertTrue(walker.until(explorer::isFinishing, 5));
        ScreenWalker.returnResult(explorer, send);
        walker.tap(send, R.id.btn_add_attachment);
        walker.until(() -> false, 1);
        assertTrue(ScreenWalker.texts(send).toString(), ScreenWalker.texts(send).contains(FILE));
        walker.show(send);
        walker.tap(send, R.id.tv_right_next);
        assertTrue(ScreenWalker.texts(send).toString(), walker.until(send::isFinishing, 10));
        ScreenWalker.returnResult(send, list);

        openFolder(list, "收件箱");
        Activity preview = walker.openRow(list.findViewById(R.id.mail_list2), SUBJECT, MailPreviewActivity.class, list);
        assertTrue(ScreenWalker.texts(preview).toString(), walker.awaitText(preview, FILE, 10));
        walker.show(preview);
        walker.tap(preview, R.id.attach_preview);
        Activity download = walker.awaitStart(MailAttachDownloadActivity.class, 10, preview).activity;
        assertTrue(walker.until(download::isFinishing, 10));
        Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertArrayEquals(CONTENT, Files.readAllBytes(new File(viewer.getData().getPath()).toPath()));

        walker.tap(preview, R.id.mp_img_more);
        walker.tapItem(dialogList(), preview.getString(R.string.mail_list_moveto));
        Activity move = walker.awaitStart(MoveMailActivity.class, 10, preview).activity;
        walker.tapItem((ListView) move.findViewById(R.id.move_user_box), "垃圾箱");
        assertTrue(walker.until(move::isFinishing, 10));
        ScreenWalker.returnResult(move, preview);
        assertTrue(walker.until(preview::isFinishing, 10));
        ScreenWalker.returnResult(preview, list);
        openFolder(list, "收件箱");
        assertTrue(ScreenWalker.texts(list).toString(), !walker.awaitText(list, SUBJECT, 2));
        openFolder(list, "垃圾箱");
        assertTrue(ScreenWalker.texts(list).toString(), walker.awaitText(list, SUBJECT, 10));

        openFolder(list, "已发送");
        Activity sent = walker.openRow(list.findViewById(R.id.mail_list2), SUBJECT, MailPreviewActivity.class, list);
        walker.awaitText(sent, FILE, 10);
        walker.tap(sent, R.id.mp_img_more);
        walker.tapItem(dialogList(), sent.getString(R.string.mail_log));
        Activity logs = walker.awaitStart(MailLogsActivity.class, 10, sent).activity;
        assertTrue(ScreenWalker.texts(logs).toString(), walker.until(() -> ScreenWalker.texts(logs).stream()
                .anyMatch(text -> text.startsWith(PHONE + "@mail.crmstub 于 ") && text.endsWith(" 打开邮件")), 10));
        walker.show(logs);

        walker.tap(sent, R.id.mp_img_back);
        ListView replies = dialogList();
        replies.setSelection(replies.getCount() - 1);
        walker.until(() -> false, 1);
        walker.tapItem(replies, sent.getString(R.string.forword));
        Activity forward = walker.awaitStart(MailSendActivity.class, 10, sent).activity;
        TextView subject = forward.findViewById(R.id.et_theme);
        assertTrue(subject.getText().toString(), walker.until(() -> ("转发：" + SUBJECT).equals(subject.getText().toString()), 10));
        type(((MailAddressView) forward.findViewById(R.id.toAddress_view)).getMailAddressView().getmEdit(), PHONE + "@mail.crmstub");
        walker.tap(forward, R.id.btn_add_attachment);
        assertTrue("the file goes with the forward", walker.awaitText(forward, FILE, 5));
        walker.tap(forward, R.id.tv_right_next);
        assertTrue(ScreenWalker.texts(forward).toString(), walker.until(forward::isFinishing, 10));
        ScreenWalker.returnResult(forward, sent);
        assertTrue(walker.until(sent::isFinishing, 5));
        ScreenWalker.returnResult(sent, list);
        openFolder(list, "收件箱");
        Activity forwarded = walker.openRow(list.findViewById(R.id.mail_list2), "转发：" + SUBJECT, MailPreviewActivity.class, list);
        assertTrue(ScreenWalker.texts(forwarded).toString(), walker.awaitText(forwarded, FILE, 10));
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void aReceivedMailIsRepliedToAndDeletedIntoTheDeletedBoxAndALeftMailIsKeptAsDraft() {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity list = openMail(logInToMain());
        Activity send = write(list, PHONE + "@mail.crmstub");
        walker.tap(send, R.id.tv_right_next);
        assertTrue(ScreenWalker.texts(send).toString(), walker.until(send::isFinishing, 10));
        ScreenWalker.returnResult(send, list);
        openFolder(list, "收件箱");
        Activity preview = walker.openRow(list.findViewById(R.id.mail_list2), SUBJECT, MailPreviewActivity.class, list);
        walker.awaitText(preview, SUBJECT, 10);

        walker.tap(preview, R.id.mp_img_back);
        walker.tapItem(dialogList(), preview.getString(R.string.reply));
        Activity reply = walker.awaitStart(MailSendActivity.class, 10, preview).activity;
        TextView subject = reply.findViewById(R.id.et_theme);
        assertTrue(subject.getText().toString(), walker.until(() -> ("回复：" + SUBJECT).equals(subject.getText().toString()), 10));
        assertTrue("the reply goes to the sender", ScreenWalker.texts(reply).contains("张伟"));
        type((TextView) reply.findViewById(R.id.et_new_content), "收到，周五前确认。");
        walker.show(reply);
        walker.tap(reply, R.id.tv_right_next);
        assertTrue(walker.until(reply::isFinishing, 10));
        ScreenWalker.returnResult(reply, preview);

        walker.tap(preview, R.id.mp_img_delete);
        walker.tapItem(dialogList(), preview.getString(R.string.mail_delete));
        walker.tapInDialog(preview.getString(R.string.confirm));
        assertTrue(walker.until(preview::isFinishing, 10));
        ScreenWalker.returnResult(preview, list);
        openFolder(list, "收件箱");
        assertTrue(walker.awaitText(list, "回复：" + SUBJECT, 10));
        assertTrue(ScreenWalker.texts(list).toString(), !ScreenWalker.texts(list).contains(SUBJECT));
        openFolder(list, "已删除");
        assertTrue(ScreenWalker.texts(list).toString(), walker.awaitText(list, SUBJECT, 10));
        walker.show(list);

        Activity draft = write(list, COLLEAGUE + "@mail.crmstub");
        walker.tap(draft, R.id.tv_left);
        walker.tapInDialog(draft.getString(R.string.mail_send_leave_and_save));
        assertTrue(walker.until(draft::isFinishing, 10));
        ScreenWalker.returnResult(draft, list);
        openFolder(list, "草稿箱");
        assertTrue(ScreenWalker.texts(list).toString(), walker.awaitText(list, SUBJECT, 10));
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /**
     * A mail needs a recipient; with the network down the editor's mail is not sent (the app says
     * so); with it up again a send goes out.
     */
    @Test
    public void aMailNeedsARecipientAndIsNotSentWhileTheNetworkIsDown() {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity list = openMail(logInToMain());
        Activity send = write(list, null);
        walker.tap(send, R.id.tv_right_next);
        assertEquals(send.getString(R.string.mail_receiver_empty), ShadowToast.getTextOfLatestToast());
        assertTrue("the editor stays open", !send.isFinishing());
        type(((MailAddressView) send.findViewById(R.id.toAddress_view)).getMailAddressView().getmEdit(), PHONE + "@mail.crmstub");
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo up = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        walker.tap(send, R.id.tv_right_next);
        assertTrue(walker.until(send::isFinishing, 10));
        walker.until(() -> false, 1);
        assertEquals(send.getString(R.string.net_connection_unavailable), ShadowToast.getTextOfLatestToast());
        ScreenWalker.returnResult(send, list);
        openFolder(list, "已发送");
        assertTrue(ScreenWalker.texts(list).toString(), !walker.awaitText(list, SUBJECT, 2));

        shadowOf(connectivity).setActiveNetworkInfo(up);
        Activity again = write(list, PHONE + "@mail.crmstub");
        walker.tap(again, R.id.tv_right_next);
        assertTrue(walker.until(again::isFinishing, 10));
        ScreenWalker.returnResult(again, list);
        openFolder(list, "收件箱");
        assertTrue(ScreenWalker.texts(list).toString(), walker.awaitText(list, SUBJECT, 10));
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /** A draft the editor could not save (an address it refuses) leaves the send button sending. */
    @Test
    public void aMailWhoseDraftWasRefusedIsSentByTheSendButton() {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity list = openMail(logInToMain());
        Activity send = write(list, "张伟");
        walker.tap(send, R.id.tv_left);
        walker.tapInDialog(send.getString(R.string.mail_send_leave_and_save));
        assertEquals(send.getString(R.string.mail_receiver_error), ShadowToast.getTextOfLatestToast());
        assertTrue("the editor stays open", !send.isFinishing());
        type(((MailAddressView) send.findViewById(R.id.toAddress_view)).getMailAddressView().getmEdit(), PHONE + "@mail.crmstub");
        walker.tap(send, R.id.tv_right_next);
        assertTrue(walker.until(send::isFinishing, 10));
        ScreenWalker.returnResult(send, list);
        openFolder(list, "收件箱");
        assertTrue(ScreenWalker.texts(list).toString(), walker.awaitText(list, SUBJECT, 10));
    }

    /** A customer's mail list, loaded afresh, leaves the inbox the phone keeps: it shows with the network down. */
    @Test
    public void aCustomersMailListLeavesTheInboxKeptOnThePhone() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        standIn.console().addCustomer(dbid, PHONE, new java.util.HashMap<>(Collections.singletonMap("name", "东方电子")));
        Activity main = logInToMain();
        Activity list = openMail(main);
        Activity send = write(list, PHONE + "@mail.crmstub");
        walker.tap(send, R.id.tv_right_next);
        assertTrue(walker.until(send::isFinishing, 10));
        ScreenWalker.returnResult(send, list);
        openFolder(list, "收件箱");
        assertTrue(ScreenWalker.texts(list).toString(), walker.awaitText(list, SUBJECT, 10));
        list.finish();

        Activity customers = openCrmList(main, main.getString(R.string.menu_customer), com.elvania.crm.activity.customer.CustomerListActivity.class);
        assertTrue(walker.awaitText(customers, "东方电子", 10));
        Activity home = walker.openRow(customers.findViewById(R.id.customer_list), "东方电子", com.elvania.crm.activity.customer.CustomerHomePageActivity2.class, customers);
        assertTrue(walker.awaitText(home, "相关信息", 10));
        walker.tapText(home.getWindow().getDecorView(), "相关信息");
        ListView related = ((PullToRefreshListView) ScreenWalker.fragmentView(home, com.elvania.crm.fragment.customer.RelatedInfoFragment.class)
                .findViewById(R.id.relatedinfo_list)).getRefreshableView();
        assertTrue(walker.drawnUntil(home, () -> ScreenWalker.texts(related).contains(home.getString(R.string.menu_email))));
        walker.tapItem(related, home.getString(R.string.menu_email));
        Activity mails = walker.awaitStart(com.elvania.crm.activity.customer.RelatedInfoActivity.class, 10, home).activity;
        walker.until(() -> false, 2);
        walker.show(mails);

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        Activity again = openMail(main);
        assertTrue(ScreenWalker.texts(again).toString(), walker.awaitText(again, SUBJECT, 5));
        walker.show(again);
    }

    /** The innermost list under the view with a row showing the text. */
    private static android.widget.AdapterView<?> listShowing(View view, String text) {
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.widget.AdapterView<?> found = listShowing(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return view instanceof android.widget.AdapterView && ScreenWalker.texts(view).contains(text) ? (android.widget.AdapterView<?>) view : null;
    }

    /** Opens the editor from the mail list's write button and fills the recipient (if given), the subject and the body. */
    private Activity write(Activity list, String to) {
        walker.tap(ScreenWalker.fragmentView(list, MailListFragment.class), R.id.bottom_right);
        Activity send = walker.awaitStart(MailSendActivity.class, 10, list).activity;
        assertTrue(ScreenWalker.texts(send).toString(), walker.awaitText(send, "张伟<" + PHONE + "@mail.crmstub>", 10));
        if (to != null) {
            type(((MailAddressView) send.findViewById(R.id.toAddress_view)).getMailAddressView().getmEdit(), to);
        }
        walker.type(send, R.id.et_theme, SUBJECT);
        TextView content = send.findViewById(R.id.et_new_content);
        assertTrue(content.getText().toString(), content.getText().toString().contains("张伟 | 星河贸易"));
        type(content, BODY + content.getText());
        return send;
    }

    /** The list of the dialog shown last. */
    private static ListView dialogList() {
        return ScreenWalker.listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** The content the preview's web view shows. */
    private static String content(Activity preview) {
        ShadowWebView.LoadDataWithBaseURL shown = shadowOf((WebView) preview.findViewById(R.id.mp_context)).getLastLoadDataWithBaseURL();
        return shown == null ? "" : android.text.Html.fromHtml(shown.data).toString();
    }

    /** Opens the mail list from the work tab. */
    private Activity openMail(Activity main) {
        tab(main, "工作");
        walker.tap(main, R.id.work_email);
        Activity list = walker.awaitStart(MailListActivity.class, 10).activity;
        walker.until(() -> false, 1);
        return list;
    }

    /** Opens the folder menu and taps the folder of the name. */
    private void openFolder(Activity list, String name) {
        View fragment = ScreenWalker.fragmentView(list, MailListFragment.class);
        walker.tap(fragment, R.id.tv_right_next);
        android.support.v4.widget.DrawerLayout drawer = fragment.findViewById(R.id.drawer_layout);
        assertTrue("the folder menu opens", walker.drawnUntil(list, () -> drawer.isDrawerOpen(fragment.findViewById(R.id.right_menu))));
        ExpandableListView folders = ((PullToRefreshExpandableListView) fragment.findViewById(R.id.mail_sliding_expanList)).getRefreshableView();
        folders.setSelection(0);
        // the folders' unread counts come in their own answer: the user waits until the folder shows with its count
        assertTrue(ScreenWalker.texts(folders).toString(), walker.until(() -> ScreenWalker.texts(folders).contains(name), 10));
        walker.tapItem(folders, name);
        walker.drawnUntil(list, () -> !drawer.isDrawerOpen(fragment.findViewById(R.id.right_menu)));
    }
}
