/*
 * Checks what the launcher activity opens on a fresh install and after an update. The first test
 * follows the chain of started activities from StartActivity through the guide to pre-login; the
 * second seeds a database one version behind, holds AsyncTask work on a paused executor so the
 * upgrade cannot finish, checks that only the progress bar shows, then releases the work and
 * expects the guide. The StandIn rule provides an empty server for both.
 */
package com.elvania.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;

import com.elvania.crm.activity.GuidePageActivity;
import com.elvania.crm.activity.StartActivity;
import com.elvania.crm.activity.login.PreLoginActivity;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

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
        // walk follows at most 5 activity starts; with no saved login the chain stops on the
        // guide.
        ScreenWalker.Screen guide = walker.walk(new Intent(RuntimeEnvironment.getApplication(), StartActivity.class), 5);
        assertEquals(GuidePageActivity.class, guide.activity.getClass());
        walker.pages(guide.activity, R.id.guide_page_promotion_viewpager);

        ScreenWalker.Screen preLogin = walker.press(guide.activity, R.id.btn_promotion_page4_login, 5);
        assertEquals(PreLoginActivity.class, preLogin.activity.getClass());
        // The button finishes the guide, so back from pre-login does not return to it.
        assertTrue(guide.activity.isFinishing());
        assertTrue(preLogin.texts.size() > 0);
        walker.pages(preLogin.activity, R.id.view_pager_login);
    }

    @Test
    public void afterAnUpdateTheStartWaitsForTheDatabaseUpgrade() {
        // the database the previous version left behind (an older version, none of the tables yet)
        Context app = RuntimeEnvironment.getApplication();
        SQLiteDatabase previous = app.openOrCreateDatabase(Common.DATABASE_NAME, Context.MODE_PRIVATE, null);
        // Setting the version one below the app's makes the start treat the database as left by an
        // older version and upgrade it.
        previous.setVersion(Utils.getVersion(app) - 1);
        previous.close();
        // the upgrade's background work waits until the test lets it run
        PausedExecutorService background = new PausedExecutorService();
        // With the paused executor the upgrade stays queued until runAll, so the screen's waiting
        // state can be checked.
        ShadowPausedAsyncTask.overrideExecutor(background);

        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class,
                new Intent(app, StartActivity.class)).setup();
        try {
            Activity activity = start.get();
            // Idling the main looper for five seconds lets any delayed start fire; none may while
            // the upgrade is held.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.pb_database_update).getVisibility());
            assertNull("no screen opens while the database is upgraded", shadowOf(activity).getNextStartedActivity());

            // Releasing the upgrade and idling again lets the start continue; with no login it
            // opens the guide.
            background.runAll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(GuidePageActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // The activity is torn down even when an assertion fails, so it does not outlive the
            // test.
            start.pause().stop().destroy();
        }
    }
}
