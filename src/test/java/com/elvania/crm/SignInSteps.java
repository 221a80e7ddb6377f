/*
 * Shared steps for sign-in tests that drive the app's screens through a ScreenWalker against the
 * server of the StandIn rule. Each step opens or awaits the next activity and ends on the screen
 * the next step starts from, so the steps chain: loginPage goes through preLogin, logInToMain
 * through loginPage, and tab, switchAccount and newChat take the main screen that logInToMain or
 * register returns. Services the app starts do not run by themselves, so the steps run
 * SyncDataService and LogoutService by hand. Results of activities started for a result are passed
 * back with returnResult. Fixed waits use until with a condition that is never true.
 */
package com.elvania.crm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elvania.crm.activity.MainPagerIndicatorActivity;
import com.elvania.crm.activity.SettingActivity;
import com.elvania.crm.activity.StartActivity;
import com.elvania.crm.fragment.login.LoginFragment;
import com.elvania.crm.fragment.login.WelcomeFragment;
import com.elvania.crm.activity.login.RegisterPhoneActivity;
import com.elvania.crm.activity.login.RegisterSubmitActivity;
import com.elvania.crm.activity.login.PreLoginActivity;
import com.elvania.crm.service.LogoutService;
import com.elvania.crm.service.SyncDataService;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import org.junit.Before;
import org.junit.Rule;
import org.robolectric.RuntimeEnvironment;

/**
 * The steps the sign-in tests share, as a user takes them on the screens, against the stand-in CRM
 * server the rule starts for each test: the user grants the app's permissions, registers, opens the
 * login page from the app's start, logs in, opens a tab of the main screen.
 */
public abstract class SignInSteps {

    /**
     * logInToMain logs in with these, so the server must know this account before it is called,
     * e.g. from register.
     */
    static final String PHONE = "13800138000";
    static final String PASSWORD = "secret123";

    /**
     * A JUnit rule, so it is set up and torn down around each test; its console reports the code
     * sent to a phone.
     */
    @Rule
    public final StandIn standIn = new StandIn();

    protected final ScreenWalker walker = new ScreenWalker();

    @Before
    public void grantPermissions() {
        // Granted before each test, so no permission prompt stops a screen that checks them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.CAMERA", "android.permission.READ_CALENDAR",
                "android.permission.READ_CALL_LOG", "android.permission.READ_CONTACTS", "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE", "android.permission.RECORD_AUDIO",
                "android.permission.SEND_SMS");
        // Screens that bind RecordPlayService then get the binder of one created instance.
        ScreenWalker.bindable(com.elvania.crm.service.RecordPlayService.class);
    }

    /** Registers a company with a phone number, the code the server sent, and a name; ends on the main screen. */
    ScreenWalker.Screen register(String phone, String password, String name, String company) {
        Activity register = walker.open(new Intent(RuntimeEnvironment.getApplication(), RegisterPhoneActivity.class)).activity;
        walker.type(register, R.id.et_register_input_phone_number, phone);
        // The get-code button is polled because it enables only after the app's check on the
        // number comes back, on another thread.
        assertTrue("the number is free", walker.until(() -> register.findViewById(R.id.btn_get_identify_code).isEnabled(), 10));
        walker.tap(register, R.id.btn_get_identify_code);
        assertTrue("a code was sent", walker.until(() -> standIn.console().sentCode(phone) != null, 10));
        // The code the server recorded for this phone is typed back into the form.
        walker.type(register, R.id.register_phone_login_identify_code_ed, standIn.console().sentCode(phone));
        walker.type(register, R.id.register_phone_login_password, password);
        // A picture of the filled form is saved before it is submitted.
        walker.show(register);
        walker.tap(register, R.id.register_phone_login_sure);

        Activity submit = walker.awaitStart(RegisterSubmitActivity.class, 10).activity;
        walker.type(submit, R.id.et_name, name);
        walker.type(submit, R.id.et_company_name, company);
        walker.show(submit);
        walker.tap(submit, R.id.btn_register_submit);
        // Returns the main screen shown after the submit, waiting up to twenty seconds for it.
        return walker.awaitStart(MainPagerIndicatorActivity.class, 20);
    }

    /** Starts the app as a first run does: the guide pages, then the pre-login screen. */
    Activity preLogin() {
        // Follows up to five activities from the start screen and ends on the guide that waits for
        // the user. Its pages are then swiped and its login button pressed, which leads to the
        // pre-login screen.
        ScreenWalker.Screen guide = walker.walk(new Intent(RuntimeEnvironment.getApplication(), StartActivity.class), 5);
        walker.pages(guide.activity, R.id.guide_page_promotion_viewpager);
        return walker.press(guide.activity, R.id.btn_promotion_page4_login, 5).activity;
    }

    /** The pre-login screen's login page, opened from its welcome page. */
    Activity loginPage() {
        Activity preLogin = preLogin();
        walker.tap(ScreenWalker.fragmentView(preLogin, WelcomeFragment.class), R.id.btn_login);
        // The condition is never true, so this only runs the looper for a second while the
        // pre-login screen moves to its login page; the result is ignored.
        walker.until(() -> false, 1);
        return preLogin;
    }

    /** Types the account and password on the login page and presses the login button. */
    void logIn(Activity preLogin, String userName, String password) {
        View page = ScreenWalker.fragmentView(preLogin, LoginFragment.class);
        walker.type(page, R.id.et_username, userName);
        walker.type(page, R.id.et_password, password);
        walker.show(preLogin);
        walker.tap(page, R.id.btn_login);
    }

    /** Logs in on the login page with the registered account and waits for the main screen, its data synced. */
    Activity logInToMain() {
        logIn(loginPage(), PHONE, PASSWORD);
        Activity main = walker.awaitStart(MainPagerIndicatorActivity.class, 20).activity;
        // The login started the sync service, which runs only when it is taken from the queue
        // here.
        ScreenWalker.runStarted(SyncDataService.class);
        return main;
    }

    /** Opens the CRM tab (closing its guide if it shows), taps the item of the title and opens the list of the type it starts. */
    Activity openCrmList(Activity main, String title, Class<? extends Activity> type) {
        // The title is matched exactly against the indicator's tab text.
        tab(main, "客户管理");
        View close = main.findViewById(R.id.guide_close_btn);
        if (close != null && close.isShown()) {
            walker.tap(main, R.id.guide_close_btn);
        }
        // The pull-to-refresh widget wraps the inner ListView, whose rows tapItem searches.
        ListView crm = ((PullToRefreshListView) main.findViewById(R.id.gv_crm)).getRefreshableView();
        walker.tapItem(crm, title);
        return walker.awaitStart(type, 10).activity;
    }

    /** Types into the field as a user does: it takes the focus (the field before loses it), then the text. */
    void type(TextView field, String text) {
        // Unlike walker.type, which runs only what is due, this runs the looper for a second
        // afterwards, so delayed work posted by the focus change or the text also runs.
        field.requestFocus();
        field.setText(text);
        walker.until(() -> false, 1);
    }

    /** The text field of the form's row that shows the label. */
    static TextView field(View form, String label) {
        // group.findViewById searches the group and everything below it and returns the first
        // item_name, so at an outer level it is often another row's name; the recursion goes down
        // until the row whose own name matches and whose value sits beside it under one parent.
        // With rows Name and Phone, asking for Phone fails at the form, where the first name is
        // Name, and succeeds in the Phone row.
        if (form instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) form;
            TextView name = (TextView) group.findViewById(R.id.item_name);
            if (name != null && label.equals(String.valueOf(name.getText()).trim()) && group.findViewById(R.id.item_value) != null
                    && name.getParent() == group.findViewById(R.id.item_value).getParent()) {
                return (TextView) group.findViewById(R.id.item_value);
            }
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = field(group.getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Skips the main screen's guide if it shows, and opens the tab of the title. */
    ScreenWalker.Screen tab(Activity main, String title) {
        View skip = main.findViewById(R.id.guide_bottom_setup);
        if (skip != null && skip.isShown()) {
            // Clicked directly, without idling; tapText below runs the looper.
            skip.performClick();
        }
        walker.tapText(main.findViewById(R.id.indicator), title);
        // A second of looper time lets the tab switch before the screen is recorded.
        walker.until(() -> false, 1);
        return walker.show(main);
    }

    /** Logs out from the settings of the "me" tab and logs in as the account on the login screen it leads to; ends on the main screen. */
    Activity switchAccount(Activity main, String userName, String password) {
        tab(main, "我");
        walker.tap(main, R.id.setting);
        Activity setting = walker.awaitStart(SettingActivity.class, 5).activity;
        walker.tap(setting, R.id.logout);
        // The dialog's button is matched by the app's own confirm string.
        walker.tapInDialog(setting.getString(R.string.confirm));
        Activity preLogin = walker.awaitStart(PreLoginActivity.class, 10).activity;
        // Run after the pre-login screen has started; other services queued by then are dropped by
        // runStarted.
        ScreenWalker.runStarted(LogoutService.class);
        walker.until(() -> false, 1);
        View welcome = ScreenWalker.fragmentView(preLogin, WelcomeFragment.class);
        // The pre-login screen may open on its welcome page or already on its login page, so the
        // login button is tapped only when the welcome page shows.
        if (welcome.isShown()) {
            walker.tap(welcome, R.id.btn_login);
            walker.until(() -> false, 1);
        }
        logIn(preLogin, userName, password);
        Activity next = walker.awaitStart(MainPagerIndicatorActivity.class, 20).activity;
        ScreenWalker.runStarted(SyncDataService.class);
        return next;
    }

    /** From the message tab's add button, picks the colleagues and confirms: the chat the app opens for them. */
    Activity newChat(Activity main, String... names) {
        tab(main, "消息");
        walker.tap(ScreenWalker.fragmentView(main, com.elvania.crm.fragment.IMMainFragment.class), R.id.tv_right_next);
        // main is the caller, so the contacts screen sees it as its calling activity and its
        // result can go back to main.
        Activity contacts = walker.awaitStart(com.elvania.crm.activity.ContactsActivity.class, 10, main).activity;
        for (String name : names) {
            // Waits for the colleague to be listed; a timeout is not asserted here, and the
            // tapItem below fails instead.
            walker.awaitText(contacts, name, 10);
            walker.tapItem(ScreenWalker.listIn(contacts.findViewById(R.id.xlv_contacts)), name);
        }
        walker.tap(contacts, R.id.btn_confirm);
        assertTrue(walker.until(contacts::isFinishing, 5));
        // The contacts result is handed to main by hand; main then starts the chat, which is
        // awaited.
        ScreenWalker.returnResult(contacts, main);
        return walker.awaitStart(com.elvania.crm.activity.im.ChatMainActivity.class, 10, main).activity;
    }

    /** In the file explorer the caller opened, picks the file of the name on the phone's storage and hands it back to the caller. */
    void pickFile(Activity caller, String name) {
        Activity explorer = walker.awaitStart(com.elvania.crm.activity.mail.FileExplorerActivity.class, 10, caller).activity;
        ListView files = explorer.findViewById(R.id.file_list);
        // First taps the entry named like the external storage directory, then the file's row
        // among the entries that tap shows.
        walker.tapItem(files, android.os.Environment.getExternalStorageDirectory().getName());
        walker.tapItem(files, name);
        assertTrue(walker.until(explorer::isFinishing, 5));
        ScreenWalker.returnResult(explorer, caller);
    }

    /** On a list's search screen: an empty search is refused with the app's message; the text typed finds the one and not the other. */
    void searchFinds(Activity search, String text, String found, String other) {
        walker.tap(search, R.id.btn_cancel);
        // With the search field still empty, pressing btn_cancel is refused with the app's toast.
        org.junit.Assert.assertEquals(search.getString(R.string.search_null), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        walker.type(search, R.id.xSearch, text);
        walker.tap(search, R.id.btn_cancel);
        assertTrue("the search finds " + found, walker.awaitText(search, found, 10));
        // The other text must not be shown after the search.
        org.junit.Assert.assertFalse(ScreenWalker.texts(search).contains(other));
        walker.show(search);
    }

}
