package com.elvania.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.elvania.crm.activity.calendar.CalendarDetailREActivity;
import com.elvania.crm.activity.calendar.CalendarReActivity;
import com.elvania.crm.activity.calendar.CalendarTitleActivity;
import com.elvania.crm.activity.calendar.CalendarUpdateREActivity;
import com.elvania.saas.crm.R;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The calendar, against the stand-in CRM server: a signed-in user opens the calendar from the work
 * tab, creates a schedule with its create button, and sees it on that day and in its detail.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalendarTest extends SignInSteps {

    static final String TITLE = "上午九点拜访星河贸易";

    @Test
    public void aCreatedScheduleShowsOnItsDayAndInItsDetail() {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity main = logInToMain();
        tab(main, "工作");
        walker.tap(main, R.id.work_schedule);
        Activity calendar = walker.awaitStart(CalendarReActivity.class, 10).activity;
        assertTrue(ScreenWalker.texts(calendar).toString(),
                walker.awaitText(calendar, "当天没有日程", 10));

        walker.tap(calendar, R.id.tv_right_next);
        Activity create = walker.awaitStart(CalendarUpdateREActivity.class, 10, calendar).activity;
        walker.tap(create, R.id.ll_title);
        Activity title = walker.awaitStart(CalendarTitleActivity.class, 10, create).activity;
        walker.type(title, R.id.et_remark, TITLE);
        walker.tap(title, R.id.tv_right_next);
        assertTrue(walker.until(title::isFinishing, 5));
        ScreenWalker.returnResult(title, create);
        assertTrue(ScreenWalker.texts(create).toString(), ScreenWalker.texts(create).contains(TITLE));
        walker.show(create);
        walker.tap(create, R.id.tv_right_next);
        assertTrue(ScreenWalker.texts(create).toString(), walker.until(create::isFinishing, 10));
        ScreenWalker.returnResult(create, calendar);

        assertTrue(ScreenWalker.texts(calendar).toString(),
                walker.awaitText(calendar, TITLE, 10));
        assertTrue(ScreenWalker.texts(calendar).toString(), ScreenWalker.texts(calendar).contains("09:00"));
        walker.show(calendar);
        walker.tapItem((ListView) calendar.findViewById(R.id.lv_calendar_re), TITLE);
        Activity detail = walker.awaitStart(CalendarDetailREActivity.class, 10, calendar).activity;
        walker.awaitText(detail, "张伟", 10);
        walker.awaitText(detail, TITLE, 10);
        ScreenWalker.Screen shown = walker.show(detail);
        assertTrue(shown.texts.toString(), shown.texts.contains(TITLE) && shown.texts.contains("日程详情"));
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }
}
