package com.elvania.crm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.elvania.crm.activity.MainPagerIndicatorActivity;
import com.elvania.crm.activity.StartActivity;
import com.elvania.crm.fragment.login.LoginFragment;
import com.elvania.crm.fragment.login.WelcomeFragment;
import com.elvania.crm.activity.login.RegisterPhoneActivity;
import com.elvania.crm.activity.login.RegisterSubmitActivity;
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

    static final String PHONE = "13800138000";
    static final String PASSWORD = "secret123";

    @Rule
    public final StandIn standIn = new StandIn();

    protected final ScreenWalker walker = new ScreenWalker();

    @Before
    public void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.CAMERA", "android.permission.READ_CALENDAR",
                "android.permission.READ_CALL_LOG", "android.permission.READ_CONTACTS", "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE", "android.permission.RECORD_AUDIO",
                "android.permission.SEND_SMS");
        ScreenWalker.bindable(com.elvania.crm.service.RecordPlayService.class);
    }

    /** Registers a company with a phone number, the code the server sent, and a name; ends on the main screen. */
    ScreenWalker.Screen register(String phone, String password, String name, String company) {
        Activity register = walker.open(new Intent(RuntimeEnvironment.getApplication(), RegisterPhoneActivity.class)).activity;
        walker.type(register, R.id.et_register_input_phone_number, phone);
        assertTrue("the number is free", walker.until(() -> register.findViewById(R.id.btn_get_identify_code).isEnabled(), 10));
        walker.tap(register, R.id.btn_get_identify_code);
        assertTrue("a code was sent", walker.until(() -> standIn.console().sentCode(phone) != null, 10));
        walker.type(register, R.id.register_phone_login_identify_code_ed, standIn.console().sentCode(phone));
        walker.type(register, R.id.register_phone_login_password, password);
        walker.show(register);
        walker.tap(register, R.id.register_phone_login_sure);

        Activity submit = walker.awaitStart(RegisterSubmitActivity.class, 10).activity;
        walker.type(submit, R.id.et_name, name);
        walker.type(submit, R.id.et_company_name, company);
        walker.show(submit);
        walker.tap(submit, R.id.btn_register_submit);
        return walker.awaitStart(MainPagerIndicatorActivity.class, 20);
    }

    /** Starts the app as a first run does: the guide pages, then the pre-login screen. */
    Activity preLogin() {
        ScreenWalker.Screen guide = walker.walk(new Intent(RuntimeEnvironment.getApplication(), StartActivity.class), 5);
        walker.pages(guide.activity, R.id.guide_page_promotion_viewpager);
        return walker.press(guide.activity, R.id.btn_promotion_page4_login, 5).activity;
    }

    /** The pre-login screen's login page, opened from its welcome page. */
    Activity loginPage() {
        Activity preLogin = preLogin();
        walker.tap(ScreenWalker.fragmentView(preLogin, WelcomeFragment.class), R.id.btn_login);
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

    /** Skips the main screen's guide if it shows, and opens the tab of the title. */
    ScreenWalker.Screen tab(Activity main, String title) {
        View skip = main.findViewById(R.id.guide_bottom_setup);
        if (skip != null && skip.isShown()) {
            skip.performClick();
        }
        walker.tapText(main.findViewById(R.id.indicator), title);
        walker.until(() -> false, 1);
        return walker.show(main);
    }

}
