/*
 * Drives sign-up and sign-in through the real screens under Robolectric, using the walker and
 * helpers inherited from SignInSteps. Each test first shapes the server's data through standIn's
 * console (companies, members, passwords), then types and taps through the register or login
 * screens, waits for the next activity to start, and checks what is shown, what DataUtils now
 * holds for the session, or what the console reports back (companies, sent codes, open sessions).
 * The server starts empty for every test, so each test seeds all the accounts it needs.
 */
package com.elvania.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import android.view.View;
import android.widget.ListView;

import com.elvania.crm.activity.ContactsActivity;
import com.elvania.crm.activity.MainPagerIndicatorActivity;
import com.elvania.crm.activity.ChooseTenantActivity;
import com.elvania.crm.activity.SettingActivity;
import com.elvania.crm.activity.StartActivity;
import com.elvania.crm.activity.login.PreLoginActivity;
import com.elvania.crm.activity.login.RegisterPhoneActivity;
import com.elvania.crm.service.LogoutService;
import com.elvania.crm.util.DataUtils;
import com.elvania.saas.crm.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Registering a company and signing in, driven through the screens against the stand-in CRM
 * server: register, log in and see oneself and one's colleagues, a wrong password, choosing a
 * tenant, logging out, starting again while logged in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignInTest extends SignInSteps {

    @Test
    public void registerACompanyWithAPhoneAndItsCode() {
        // register goes through the whole sign-up flow and hands back the main screen; the console
        // then confirms the server kept exactly one company for the phone.
        ScreenWalker.Screen main = register(PHONE, PASSWORD, "张伟", "星河贸易");
        assertEquals(1, standIn.console().companies(PHONE).length);
        // tab switches the main pager to the "我" tab and returns the texts it shows; the
        // registered display name must be among them.
        ScreenWalker.Screen me = tab(main.activity, "我");
        assertTrue(me.texts.toString(), me.texts.contains("张伟"));
    }

    @Test
    public void theCodeIsAskedForAgainOnlyAfterItsMinuteWhileTheCodeAndPasswordAreTyped() {
        Activity register = walker.open(new Intent(RuntimeEnvironment.getApplication(), RegisterPhoneActivity.class)).activity;
        walker.type(register, R.id.et_register_input_phone_number, PHONE);
        View again = register.findViewById(R.id.btn_get_identify_code);
        // The code button enables only once the number has been checked as free, so the test waits
        // for that before tapping it.
        assertTrue("the number is free", walker.until(again::isEnabled, 10));
        walker.tap(register, R.id.btn_get_identify_code);
        // The server keeps the code it sent, so the test reads it from the console; the wait
        // covers the request's round trip.
        assertTrue("a code was sent", walker.until(() -> standIn.console().sentCode(PHONE) != null, 10));
        walker.type(register, R.id.register_phone_login_identify_code_ed, standIn.console().sentCode(PHONE));
        walker.type(register, R.id.register_phone_login_password, PASSWORD);
        // Filling the code and password fields must leave the button disabled while its countdown
        // runs.
        assertFalse("the code button still counts down", again.isEnabled());
    }

    @Test
    public void logInAndSeeOneselfAndOnesColleagues() {
        // register returns the company's dbid, which addMember needs to put a second member, with
        // their own password, into the same company.
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        standIn.console().addMember(dbid, "13900139000", "other123", "李娜");
        logIn(loginPage(), PHONE, PASSWORD);
        Activity main = walker.awaitStart(MainPagerIndicatorActivity.class, 20).activity;
        assertTrue(ScreenWalker.texts(main).containsAll(Arrays.asList("消息", "同事圈", "客户管理", "工作", "我")));
        ScreenWalker.Screen me = tab(main, "我");
        assertTrue(me.texts.toString(), me.texts.contains("张伟") && me.texts.contains("星河贸易"));
        // Rights are read from DataUtils after login: the company's first user may delete
        // customers.
        assertTrue("the company's first user has its rights", DataUtils.isPrivileged("Customer", "delete", null));
        walker.tap(main, R.id.contacts);
        ScreenWalker.Screen contacts = walker.awaitStart(ContactsActivity.class, 10);
        // The colleagues load in the background; the wait's result is ignored and the assertion
        // reads the texts again, printing the whole screen's texts if the colleague is missing.
        walker.until(() -> ScreenWalker.texts(contacts.activity).contains("李娜"), 10);
        assertTrue(walker.show(contacts.activity).texts.toString(), ScreenWalker.texts(contacts.activity).contains("李娜"));
    }

    @Test
    public void aWrongPasswordIsRefusedWithTheAppsOwnMessage() {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity preLogin = loginPage();
        logIn(preLogin, PHONE, "wrong-one");
        // The refusal must show the app's own dialog text, and the login pager must still be on
        // screen afterwards.
        assertTrue(walker.until(() -> ScreenWalker.dialogTexts().contains("登录失败，是否忘记密码"), 10));
        assertTrue(preLogin.findViewById(R.id.view_pager_login).isShown());
    }

    @Test
    public void chooseATenantWhereTheAccountHasSeveral() {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        long other = standIn.console().register("13900139000", "other123", "李娜", "远山科技");
        // The phone also becomes a member, with a null password, of the second company, so its
        // login finds two tenants and opens the chooser instead of the main screen.
        standIn.console().addMember(other, PHONE, null, "张伟");
        logIn(loginPage(), PHONE, PASSWORD);
        ScreenWalker.Screen choose = walker.awaitStart(ChooseTenantActivity.class, 20);
        assertTrue(choose.texts.toString(), choose.texts.contains("星河贸易") && choose.texts.contains("远山科技"));
        walker.tapItem((ListView) choose.activity.findViewById(R.id.lv_tenants), "远山科技");
        Activity main = walker.awaitStart(MainPagerIndicatorActivity.class, 20).activity;
        // After the choice, the session's dbid is the id register returned for the second company.
        assertEquals(other, (long) DataUtils.getDbId());
        assertTrue(DataUtils.isPrivileged("Customer", "add", null));
        // There the user is a plain member: adding customers is allowed, deleting them is not.
        assertFalse("a member is no administrator there", DataUtils.isPrivileged("Customer", "delete", null));
        ScreenWalker.Screen me = tab(main, "我");
        assertTrue(me.texts.toString(), me.texts.contains("远山科技"));
    }

    @Test
    public void logOutBackToTheLoginScreen() {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        logIn(loginPage(), PHONE, PASSWORD);
        Activity main = walker.awaitStart(MainPagerIndicatorActivity.class, 20).activity;
        // The console counts the server's open sessions for a phone: one after login, back to zero
        // once logout has reached the server.
        assertEquals(1, standIn.console().sessions(PHONE));
        tab(main, "我");
        walker.tap(main, R.id.setting);
        Activity setting = walker.awaitStart(SettingActivity.class, 5).activity;
        walker.tap(setting, R.id.logout);
        walker.tapInDialog(setting.getString(R.string.confirm));
        walker.awaitStart(PreLoginActivity.class, 10);
        // Confirming the logout only starts LogoutService; runStarted runs it, and without that
        // the session stays open and the wait below fails.
        ScreenWalker.runStarted(LogoutService.class);
        assertTrue("the server closed the session", walker.until(() -> standIn.console().sessions(PHONE) == 0, 10));
    }

    @Test
    public void startingAgainWhileLoggedInGoesStraightToTheMainScreen() {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        logIn(loginPage(), PHONE, PASSWORD);
        walker.awaitStart(MainPagerIndicatorActivity.class, 20);
        // walk follows started activities from the launcher for at most 2 steps; with a saved
        // login the chain must end on the main screen, not the guide or login.
        ScreenWalker.Screen again = walker.walk(new Intent(RuntimeEnvironment.getApplication(), StartActivity.class), 2);
        assertEquals(MainPagerIndicatorActivity.class, again.activity.getClass());
    }
}
