package com.elvania.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.elvania.crm.activity.GuidePageActivity;
import com.elvania.crm.activity.StartActivity;
import com.elvania.crm.activity.login.PreLoginActivity;
import com.elvania.saas.crm.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start as Android does it: the stand-in CRM server on a free port first, then MainApplication,
 * the launcher activity and what it opens. A first run shows the guide pages; their last page's
 * button leads to the pre-login screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void firstRunGoesThroughTheGuideToThePreLoginScreen() {
        ScreenWalker walker = new ScreenWalker();
        ScreenWalker.Screen guide = walker.walk(new Intent(RuntimeEnvironment.getApplication(), StartActivity.class), 5);
        assertEquals(GuidePageActivity.class, guide.activity.getClass());
        walker.pages(guide.activity, R.id.guide_page_promotion_viewpager);

        ScreenWalker.Screen preLogin = walker.press(guide.activity, R.id.btn_promotion_page4_login, 5);
        assertEquals(PreLoginActivity.class, preLogin.activity.getClass());
        assertTrue(guide.activity.isFinishing());
        assertTrue(preLogin.texts.size() > 0);
        walker.pages(preLogin.activity, R.id.view_pager_login);
    }
}
