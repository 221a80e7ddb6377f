/*
 * Robolectric tests that drive the real sign-in and recovery screens against standIn's console.
 * Each test registers the account first, then types and taps through the screens with walker and
 * reads the codes the console recorded. A test passes once the expected activity starts or the
 * expected page shows. The SignInSteps base supplies walker, standIn, PHONE, PASSWORD, loginPage
 * and logIn, and every wait is bounded by the number passed.
 */
package com.elvania.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.elvania.crm.activity.MainPagerIndicatorActivity;
import com.elvania.crm.activity.login.EquipmentBindActivity;
import com.elvania.crm.activity.login.ForbidUserTipActivity;
import com.elvania.crm.activity.login.ForgetPasswordAccountActivity;
import com.elvania.crm.activity.login.ForgetPasswordCodeActivity;
import com.elvania.crm.activity.login.ForgetPasswordResetActivity;
import com.elvania.crm.activity.login.LoginActivity;
import com.elvania.crm.activity.login.LoginVerifyActivity;
import com.elvania.crm.activity.login.PreLoginActivity;
import com.elvania.crm.fragment.login.LoginFragment;
import com.elvania.crm.fragment.login.PasswordRegetFragment;
import com.elvania.crm.fragment.login.PasswordResetFragment;
import com.elvania.crm.util.PhoneUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.saas.crm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * What the server asks of an account when it signs in, and recovering it: a forgotten password
 * reset with a code (on the pre-login screen, whose login page then opens with the account and the new
 * password), a new device bound with a code, a forbidden user told so.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountCheckTest extends SignInSteps {

    @Test
    public void aForgottenPasswordIsResetAndTheNewOneLogsIn() {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        // Opens LoginActivity straight from an Intent, not through loginPage as the other tests
        // do.
        Activity login = walker.open(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)).activity;
        walker.tap(login, R.id.tv_password_forget);
        // Each screen is awaited before anything is typed on it, bounded by the number passed.
        Activity account = walker.awaitStart(ForgetPasswordAccountActivity.class, 5).activity;
        walker.type(account, R.id.et_text, PHONE);
        walker.tap(account, R.id.btn_request_auth_code);
        Activity code = walker.awaitStart(ForgetPasswordCodeActivity.class, 10).activity;
        // Types the code the console recorded as sent to PHONE, so the test enters exactly the
        // code the server issued.
        walker.type(code, R.id.et_text, standIn.console().sentCode(PHONE));
        walker.tap(code, R.id.btn_next_step);
        Activity reset = walker.awaitStart(ForgetPasswordResetActivity.class, 10).activity;
        walker.type(reset, R.id.et_password, "renewed456");
        walker.tap(reset, R.id.btn_complete);

        // Signing in with the new password reaches the main page only if the reset took effect.
        Activity again = walker.awaitStart(LoginActivity.class, 10).activity;
        walker.type(again, R.id.et_username, PHONE);
        walker.type(again, R.id.et_password, "renewed456");
        walker.tap(again, R.id.btn_login);
        walker.awaitStart(MainPagerIndicatorActivity.class, 20);
    }

    @Test
    public void aPasswordResetOnTheLoginPageOpensItWithTheAccountAndTheNewPassword() {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity preLogin = loginPage();
        walker.tap(ScreenWalker.fragmentView(preLogin, LoginFragment.class), R.id.tv_password_reget);
        View reget = ScreenWalker.fragmentView(preLogin, PasswordRegetFragment.class);
        // The image code is kept per device id, so the id is read once and used both to wait and
        // to type.
        String device = PhoneUtils.getDeviceId();
        // Waits first, since the code exists only after the page has asked for it; reading it
        // earlier would give null.
        assertTrue("an image code was drawn", walker.until(() -> standIn.console().imageCode(device) != null, 10));
        walker.type(reget, R.id.et_text, PHONE);
        walker.type(reget, R.id.et_login_pwd_reget_image_code, standIn.console().imageCode(device));
        walker.tap(reget, R.id.btn_get_identify_code);
        assertTrue("a code was sent", walker.until(() -> standIn.console().sentCode(PHONE) != null, 10));
        walker.type(reget, R.id.et_text_sms_code, standIn.console().sentCode(PHONE));
        walker.tap(reget, R.id.btn_next_step);
        PreLoginActivity pages = (PreLoginActivity) preLogin;
        ViewPager pager = preLogin.findViewById(R.id.view_pager_login);
        // The reset page is another page of the same ViewPager, not a new activity, so the test
        // polls the adapter's current item.
        assertTrue("the code was checked and the reset page shows", walker.until(
                () -> pages.getAdapter().getItem(pager.getCurrentItem()) instanceof PasswordResetFragment, 10));
        View reset = ScreenWalker.fragmentView(preLogin, PasswordResetFragment.class);
        walker.type(reset, R.id.et_password, "renewed456");
        walker.tap(reset, R.id.btn_complete);

        // Completing the reset starts PreLoginActivity again, this time with the login page filled
        // in.
        Activity again = walker.awaitStart(PreLoginActivity.class, 10).activity;
        View login = ScreenWalker.fragmentView(again, LoginFragment.class);
        // Polled, since the fields are filled after the page opens; the account is then compared
        // in the form formatMobileNumberMode01 gives it, not as raw digits.
        assertTrue("the new password is filled in", walker.until(() -> "renewed456".equals(text(login, R.id.et_password)), 5));
        assertEquals(StringUtils.formatMobileNumberMode01(PHONE), text(login, R.id.et_username));
        walker.show(again);
        walker.tap(login, R.id.btn_login);
        walker.awaitStart(MainPagerIndicatorActivity.class, 20);
    }

    @Test
    public void theAccountTypedOnTheLoginPageIsTheOneWhosePasswordIsRecovered() {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity preLogin = loginPage();
        View login = ScreenWalker.fragmentView(preLogin, LoginFragment.class);
        walker.type(login, R.id.et_username, PHONE);
        walker.tap(login, R.id.tv_password_reget);
        View reget = ScreenWalker.fragmentView(preLogin, PasswordRegetFragment.class);
        // Spaces are stripped because the field may show the number grouped, so only the digits
        // are compared.
        assertEquals(PHONE, text(reget, R.id.et_text).replace(" ", ""));
    }

    private static String text(View page, int id) {
        // The view with that id must be a TextView or the cast throws; String.valueOf turns its
        // CharSequence into a String.
        return String.valueOf(((TextView) page.findViewById(id)).getText());
    }

    @Test
    public void aNewDeviceIsBoundWithACodeWhereTheServerAsks() {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        // With binding required for PHONE, sign-in passes through LoginVerifyActivity and
        // EquipmentBindActivity before the main page.
        standIn.console().requireDeviceBinding(PHONE, true);
        logIn(loginPage(), PHONE, PASSWORD);
        Activity verify = walker.awaitStart(LoginVerifyActivity.class, 20).activity;
        walker.tap(verify, R.id.login_verify_login);
        Activity bind = walker.awaitStart(EquipmentBindActivity.class, 5).activity;
        // No request is tapped on the bind page; the test waits for the code that the flow sends
        // on its own.
        assertTrue("a code was sent", walker.until(() -> standIn.console().sentCode(PHONE) != null, 10));
        walker.type(bind, R.id.equipment_bind_identify_code_ed, standIn.console().sentCode(PHONE));
        walker.tap(bind, R.id.equipment_bind_sure);
        walker.awaitStart(MainPagerIndicatorActivity.class, 20);
    }

    @Test
    public void aForbiddenUserGetsTheTip() {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        // With PHONE forbidden, signing in ends on ForbidUserTipActivity instead of the main page.
        standIn.console().forbid(PHONE, true);
        logIn(loginPage(), PHONE, PASSWORD);
        walker.awaitStart(ForbidUserTipActivity.class, 20);
    }
}
