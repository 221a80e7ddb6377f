package com.elvania.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.elvania.crm.activity.ContactsActivity;
import com.elvania.crm.activity.FocusFansActivity;
import com.elvania.crm.activity.NewVersionInfoActivity;
import com.elvania.crm.activity.SettingActivity;
import com.elvania.crm.activity.UserDetailActivity;
import com.elvania.crm.activity.UserInfoModifyActivity;
import com.elvania.crm.activity.dynamic.UserDynamicActivity;
import com.elvania.crm.activity.workreport.WorkReportCreateActivity;
import com.elvania.crm.fragment.UserFragment;
import com.elvania.crm.fragment.speech.SpeechCommandFragment;
import com.iflytek.cloud.SpeechRecognizer;
import com.elvania.saas.crm.R;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Colleagues, me and settings, against the stand-in CRM server: from the me tab, the company
 * directory opens a colleague's page, where the user follows the colleague (the colleague's fans
 * list shows the user) and opens the colleague's detail; the user's own detail is edited, an empty
 * name refused with the app's message, and the saved name comes back from the server; the settings'
 * version check finds none newer, then the release the server published, and opens its news; the
 * speech command opens the screen the recognised words name, and asks again when they name none.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserTest extends SignInSteps {

    @Test
    public void theDirectoryOpensAColleagueWhomTheUserFollows() {
        Activity main = meTab();
        walker.tap(ScreenWalker.fragmentView(main, UserFragment.class), R.id.contacts);
        Activity contacts = walker.awaitStart(ContactsActivity.class, 10, main).activity;
        assertTrue(ScreenWalker.texts(contacts).toString(), walker.awaitText(contacts, "李娜", 10));
        walker.show(contacts);
        Activity page = walker.openRow(contacts.findViewById(R.id.xlv_contacts), "李娜", UserDynamicActivity.class, contacts);
        assertTrue(ScreenWalker.texts(page).toString(), walker.awaitText(page, "粉丝 0", 10));

        walker.tap(page, R.id.dynamic_attention_layout);
        assertTrue(ScreenWalker.texts(page).toString(), walker.awaitText(page, "已关注", 10));
        assertTrue(ScreenWalker.texts(page).contains("粉丝 1"));
        walker.show(page);
        walker.tap(page, R.id.dynamic_user_fans_count);
        Activity fans = walker.awaitStart(FocusFansActivity.class, 10, page).activity;
        assertTrue(ScreenWalker.texts(fans).toString(), walker.awaitText(fans, "张伟", 10));
        walker.show(fans);
        fans.finish();

        walker.tap(page, R.id.dynamic_user_image);
        Activity detail = walker.awaitStart(UserDetailActivity.class, 10, page).activity;
        assertTrue(ScreenWalker.texts(detail).toString(), walker.awaitText(detail, "13900139000", 10));
        assertTrue(ScreenWalker.texts(detail).contains("李娜"));
        walker.show(detail);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void myNameIsEditedAndAnEmptyOneRefused() {
        Activity main = meTab();
        walker.tap(ScreenWalker.fragmentView(main, UserFragment.class), R.id.ll_user_info);
        Activity detail = walker.awaitStart(UserDetailActivity.class, 10, main).activity;
        assertTrue(walker.awaitText(detail, "13800138000", 10));
        walker.tap(detail, R.id.ll_display_name);
        Activity modify = walker.awaitStart(UserInfoModifyActivity.class, 10, detail).activity;
        walker.type(modify, R.id.et_modify_info, " ");
        walker.tap(modify, R.id.tv_right_next);
        assertEquals("姓名不能为空", ShadowToast.getTextOfLatestToast());
        walker.type(modify, R.id.et_modify_info, "张大伟");
        walker.tap(modify, R.id.tv_right_next);
        assertTrue(walker.until(modify::isFinishing, 10));
        ScreenWalker.returnResult(modify, detail);
        assertTrue(ScreenWalker.texts(detail).toString(), ScreenWalker.texts(detail).contains("张大伟"));
        detail.finish();

        walker.tap(ScreenWalker.fragmentView(main, UserFragment.class), R.id.ll_user_info);
        Activity again = walker.awaitStart(UserDetailActivity.class, 10, main).activity;
        assertTrue(ScreenWalker.texts(again).toString(), walker.awaitText(again, "张大伟", 10));
        walker.show(again);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @After
    public void close() {
        System.clearProperty(SpeechRecognizer.TEXT_PROPERTY);
        ScreenWalker.closeAll();
    }

    @Test
    public void theSettingsCheckForTheVersionTheServerPublished() {
        Activity main = meTab();
        walker.tap(ScreenWalker.fragmentView(main, UserFragment.class), R.id.setting);
        Activity settings = walker.awaitStart(SettingActivity.class, 10, main).activity;
        walker.show(settings);
        walker.tap(settings, R.id.rl_check_version);
        assertTrue(walker.until(() -> "已是最新版本".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 10));

        standIn.console().publishVersion(103090000, "3.9.0", "http://localhost/crm-3.9.0.apk", false, "语音指令打开客户\r\n修复若干问题");
        walker.tap(settings, R.id.rl_check_version);
        assertTrue(walker.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ScreenWalker.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("语音指令打开客户"), 10));
        walker.show(settings);
        walker.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_item_07);
        walker.awaitStart(NewVersionInfoActivity.class, 10, settings);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void theSpokenWordsOpenTheScreenTheyName() {
        FragmentActivity main = (FragmentActivity) meTab();
        System.setProperty(SpeechRecognizer.TEXT_PROPERTY, "帮我写日报");
        walker.tap(main, R.id.view_shortcut);
        assertTrue(walker.until(() -> main.getSupportFragmentManager().findFragmentByTag("speech_control_dialog") != null, 5));
        walker.show(main);
        walker.awaitStart(WorkReportCreateActivity.class, 10, main);

        System.setProperty(SpeechRecognizer.TEXT_PROPERTY, "今天天气怎么样");
        walker.tap(main, R.id.view_shortcut);
        View dialog = ((SpeechCommandFragment) main.getSupportFragmentManager().findFragmentByTag("speech_control_dialog"))
                .getDialog().getWindow().getDecorView();
        assertTrue(ScreenWalker.texts(dialog).toString(), walker.until(() -> ScreenWalker.texts(dialog).contains("没听清，请再说一次"), 10));
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /** Registers 张伟's company with 李娜 in it, logs in as 张伟 and opens the me tab. */
    private Activity meTab() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        standIn.console().addMember(dbid, "13900139000", "other123", "李娜");
        Activity main = logInToMain();
        tab(main, "我");
        return main;
    }
}
