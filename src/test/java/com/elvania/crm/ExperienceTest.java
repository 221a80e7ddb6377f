/*
 * Drives the trial sign-in end to end through the app's own screens. It starts from the pre-login
 * activity and taps into the trial fragment. It reads the image code and the text code back from
 * standIn.console(), keyed by the device id and the phone number. It then fills the info activity,
 * picks a role and lands on the main activity. Each later screen is reached through
 * walker.awaitStart, so the steps only work in this order.
 */
package com.elvania.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.elvania.crm.activity.MainPagerIndicatorActivity;
import com.elvania.crm.activity.login.ChooseRoleActivity;
import com.elvania.crm.activity.login.ExperienceGetInfoActivity;
import com.elvania.crm.fragment.login.ExperienceFragment;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.PhoneUtils;
import com.elvania.crm.fragment.login.WelcomeFragment;
import com.elvania.saas.crm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The experience (trial) login: a visitor verifies a mobile number, leaves a name and company, picks
 * a role and looks around the main screen of a trial company.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExperienceTest extends SignInSteps {

    @Test
    public void anExperienceLoginWithARole() {
        Activity preLogin = preLogin();
        walker.tap(ScreenWalker.fragmentView(preLogin, WelcomeFragment.class), R.id.btn_experience);
        View page = ScreenWalker.fragmentView(preLogin, ExperienceFragment.class);
        String device = PhoneUtils.getDeviceId();
        // The image code is fetched in the background, so the test waits until the server console
        // holds one for this device id before reading it back on the next typing step.
        assertTrue("an image code was drawn", walker.until(() -> standIn.console().imageCode(device) != null, 10));
        walker.type(page, R.id.et_experience_username, "13700137000");
        walker.type(page, R.id.et_login_experience_image_code, standIn.console().imageCode(device));
        walker.tap(page, R.id.btn_get_identify_code);
        // The text code exists only once the get-code tap has reached the server, so the test
        // waits for a sent code for the same number before typing it in.
        assertTrue("a code was sent", walker.until(() -> standIn.console().sentCode("13700137000") != null, 10));
        walker.type(page, R.id.et_identify_code, standIn.console().sentCode("13700137000"));
        walker.show(preLogin);
        walker.tap(page, R.id.btn_experience);

        // The submit on the trial page leads to the info activity, which is awaited rather than
        // read at once because it starts after the server answers.
        Activity info = walker.awaitStart(ExperienceGetInfoActivity.class, 10).activity;
        walker.type(info, R.id.et_get_info_name, "王芳");
        walker.type(info, R.id.et_get_info_company_name, "晨光文具");
        walker.type(info, R.id.et_get_info_post, "经理");
        walker.type(info, R.id.et_get_info_email, "wangfang@example.com");
        walker.tap(info, R.id.btn_get_info_submit);
        Activity role = walker.awaitStart(ChooseRoleActivity.class, 10).activity;
        walker.tap(role, R.id.choose_role_sales_img);
        walker.tap(role, R.id.choose_role_entry_btn);
        Activity main = walker.awaitStart(MainPagerIndicatorActivity.class, 20).activity;
        // Once the trial flow ends, the stored login is expected to report getTmpUser() as 1.
        assertEquals(1, DataUtils.getLogin().getTmpUser());
        // The name typed on the info screen must come back on this tab, which shows the submitted
        // info reached the signed-in profile.
        ScreenWalker.Screen me = tab(main, "我");
        assertTrue(me.texts.toString(), me.texts.contains("王芳"));
    }
}
