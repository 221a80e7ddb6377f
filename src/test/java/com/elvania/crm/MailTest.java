package com.elvania.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ExpandableListView;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.elvania.crm.activity.MainPagerIndicatorActivity;
import com.elvania.crm.activity.SettingActivity;
import com.elvania.crm.activity.login.PreLoginActivity;
import com.elvania.crm.activity.mail.MailListActivity;
import com.elvania.crm.activity.mail.MailPreviewActivity;
import com.elvania.crm.activity.mail.MailSendActivity;
import com.elvania.crm.fragment.MailListFragment;
import com.elvania.crm.service.LogoutService;
import com.elvania.crm.service.SyncDataService;
import com.elvania.crm.widget.MailAddressView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshExpandableListView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

/**
 * Mail, against the stand-in CRM server: a user writes a mail to a colleague from the mail list,
 * finds it in the sent box; the colleague finds it unread in the inbox.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MailTest extends SignInSteps {

    static final String COLLEAGUE = "13900139000";
    static final String COLLEAGUE_PASSWORD = "other123";
    static final String SUBJECT = "星河贸易下月订单确认";
    static final String BODY = "李娜你好，下月订单请于周五前确认。";

    @Test
    public void aMailSentToAColleagueShowsInTheSentBoxAndArrivesUnreadInTheColleaguesInbox() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        standIn.console().addMember(dbid, COLLEAGUE, COLLEAGUE_PASSWORD, "李娜");
        standIn.console().makeAdmin(dbid, COLLEAGUE);
        Activity main = logInToMain();
        Activity list = openMail(main);

        walker.tap(ScreenWalker.fragmentView(list, MailListFragment.class), R.id.bottom_right);
        Activity send = walker.awaitStart(MailSendActivity.class, 10, list).activity;
        assertTrue(ScreenWalker.texts(send).toString(), walker.awaitText(send, "张伟<" + PHONE + "@mail.crmstub>", 10));
        EditText to = ((MailAddressView) send.findViewById(R.id.toAddress_view)).getMailAddressView().getmEdit();
        type(to, COLLEAGUE + "@mail.crmstub");
        walker.type(send, R.id.et_theme, SUBJECT);
        TextView content = send.findViewById(R.id.et_new_content);
        assertTrue(content.getText().toString(), content.getText().toString().contains("张伟 | 星河贸易"));
        type(content, BODY + content.getText());
        walker.show(send);
        walker.tap(send, R.id.tv_right_next);
        assertTrue(ScreenWalker.texts(send).toString(), walker.until(send::isFinishing, 10));
        ScreenWalker.returnResult(send, list);

        openFolder(list, "已发送");
        assertTrue(ScreenWalker.texts(list).toString(), walker.awaitText(list, SUBJECT, 10));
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
        assertTrue("the folder menu opens", drawnUntil(list, () -> drawer.isDrawerOpen(fragment.findViewById(R.id.right_menu))));
        ExpandableListView folders = ((PullToRefreshExpandableListView) fragment.findViewById(R.id.mail_sliding_expanList)).getRefreshableView();
        assertTrue(ScreenWalker.texts(folders).toString(), ScreenWalker.texts(folders).contains(name));
        walker.tapItem(folders, name);
        drawnUntil(list, () -> !drawer.isDrawerOpen(fragment.findViewById(R.id.right_menu)));
    }

    /** Draws the activity's frames (the drawer slides as they are drawn) until the condition holds, at most 5 s. */
    private boolean drawnUntil(Activity activity, java.util.function.BooleanSupplier condition) {
        android.graphics.Bitmap frame = android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888);
        return walker.until(() -> {
            activity.getWindow().getDecorView().draw(new android.graphics.Canvas(frame));
            return condition.getAsBoolean();
        }, 5);
    }

    /** Logs out from the settings and logs in with the other account. */
    private Activity switchAccount(Activity main, String userName, String password) {
        tab(main, "我");
        walker.tap(main, R.id.setting);
        Activity setting = walker.awaitStart(SettingActivity.class, 5).activity;
        walker.tap(setting, R.id.logout);
        walker.tapInDialog(setting.getString(R.string.confirm));
        Activity preLogin = walker.awaitStart(PreLoginActivity.class, 10).activity;
        ScreenWalker.runStarted(LogoutService.class);
        walker.until(() -> false, 1);
        logIn(preLogin, userName, password);
        Activity other = walker.awaitStart(MainPagerIndicatorActivity.class, 20).activity;
        ScreenWalker.runStarted(SyncDataService.class);
        return other;
    }
}
