package com.elvania.crm;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.elvania.crm.activity.MainPagerIndicatorActivity;
import com.elvania.crm.activity.login.EquipmentBindActivity;
import com.elvania.crm.activity.login.ForbidUserTipActivity;
import com.elvania.crm.activity.login.ForgetPasswordAccountActivity;
import com.elvania.crm.activity.login.ForgetPasswordCodeActivity;
import com.elvania.crm.activity.login.ForgetPasswordResetActivity;
import com.elvania.crm.activity.login.LoginActivity;
import com.elvania.crm.activity.login.LoginVerifyActivity;
import com.elvania.saas.crm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * What the server asks of an account when it signs in, and recovering it: a forgotten password
 * reset with a code, a new device bound with a code, a forbidden user told so.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountCheckTest extends SignInSteps {

    @Test
    public void aForgottenPasswordIsResetAndTheNewOneLogsIn() {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity login = walker.open(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)).activity;
        walker.tap(login, R.id.tv_password_forget);
        Activity account = walker.awaitStart(ForgetPasswordAccountActivity.class, 5).activity;
        walker.type(account, R.id.et_text, PHONE);
        walker.tap(account, R.id.btn_request_auth_code);
        Activity code = walker.awaitStart(ForgetPasswordCodeActivity.class, 10).activity;
        walker.type(code, R.id.et_text, standIn.console().sentCode(PHONE));
        walker.tap(code, R.id.btn_next_step);
        Activity reset = walker.awaitStart(ForgetPasswordResetActivity.class, 10).activity;
        walker.type(reset, R.id.et_password, "renewed456");
        walker.tap(reset, R.id.btn_complete);

        Activity again = walker.awaitStart(LoginActivity.class, 10).activity;
        walker.type(again, R.id.et_username, PHONE);
        walker.type(again, R.id.et_password, "renewed456");
        walker.tap(again, R.id.btn_login);
        walker.awaitStart(MainPagerIndicatorActivity.class, 20);
    }

    @Test
    public void aNewDeviceIsBoundWithACodeWhereTheServerAsks() {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        standIn.console().requireDeviceBinding(PHONE, true);
        logIn(loginPage(), PHONE, PASSWORD);
        Activity verify = walker.awaitStart(LoginVerifyActivity.class, 20).activity;
        walker.tap(verify, R.id.login_verify_login);
        Activity bind = walker.awaitStart(EquipmentBindActivity.class, 5).activity;
        assertTrue("a code was sent", walker.until(() -> standIn.console().sentCode(PHONE) != null, 10));
        walker.type(bind, R.id.equipment_bind_identify_code_ed, standIn.console().sentCode(PHONE));
        walker.tap(bind, R.id.equipment_bind_sure);
        walker.awaitStart(MainPagerIndicatorActivity.class, 20);
    }

    @Test
    public void aForbiddenUserGetsTheTip() {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        standIn.console().forbid(PHONE, true);
        logIn(loginPage(), PHONE, PASSWORD);
        walker.awaitStart(ForbidUserTipActivity.class, 20);
    }
}
