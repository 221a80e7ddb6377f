/*
 * Prepares a company with a colleague and a post by that colleague on the server console, then
 * signs in and visits each tab of the main activity in turn. The sync service the main activity
 * starts is run by hand before the tabs are used. The closing check that
 * standIn.console().unanswered() is empty covers the requests made by every tab.
 */
package com.elvania.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.elvania.crm.activity.MainPagerIndicatorActivity;
import com.elvania.crm.service.SyncDataService;
import com.elvania.saas.crm.R;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The main screen after signing in, against the stand-in CRM server: each tab opens with every
 * action it calls answered, and the colleagues' circle shows what a colleague posted.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest extends SignInSteps {

    @Test
    public void theTabsOpenAndTheCircleShowsAColleaguesPost() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        standIn.console().addMember(dbid, "13900139000", "other123", "李娜");
        standIn.console().postFeed(dbid, "13900139000", "今天拜访了三家新客户");
        logIn(loginPage(), PHONE, PASSWORD);
        Activity main = walker.awaitStart(MainPagerIndicatorActivity.class, 20).activity;
        // runStarted runs the service the main activity started, so its requests are made before
        // the tabs are visited.
        ScreenWalker.runStarted(SyncDataService.class);

        tab(main, "同事圈");
        // This wait is not asserted. The shown screen below carries the check for both the
        // poster's name and the post.
        walker.until(() -> ScreenWalker.texts(main).contains("今天拜访了三家新客户"), 10);
        ScreenWalker.Screen circle = walker.show(main);
        assertTrue(circle.texts.toString(), circle.texts.contains("李娜") && circle.texts.contains("今天拜访了三家新客户"));

        tab(main, "客户管理");
        // The guide overlay's close button is tapped only when it is showing.
        View close = main.findViewById(R.id.guide_close_btn);
        if (close.isShown()) {
            walker.tap(main, R.id.guide_close_btn);
        }
        ScreenWalker.Screen crm = walker.show(main);
        // The customer tab is identified by the menu string resource appearing among the drawn
        // texts.
        assertTrue(crm.texts.toString(), crm.texts.contains(main.getString(R.string.menu_customer)));
        tab(main, "工作");
        tab(main, "我");
        tab(main, "消息");
        // An empty unanswered list means every request made while the five tabs were visited had a
        // reply.
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }
}
