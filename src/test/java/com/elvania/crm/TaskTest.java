package com.elvania.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.PopupWindow;

import com.elvania.crm.activity.MainPagerIndicatorActivity;
import com.elvania.crm.activity.task.TaskCreateActivity;
import com.elvania.crm.activity.task.TaskDetailActivity;
import com.elvania.crm.activity.task.TaskListActivity;
import com.elvania.crm.fragment.TaskFragment2;
import com.elvania.crm.service.SyncDataService;
import com.elvania.crm.widget.popupwindow.NormalListPopupWindow;
import com.elvania.saas.crm.R;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Tasks, against the stand-in CRM server: a signed-in user opens the task list from the work tab,
 * creates a task with its create button, and sees it in the list and in its detail.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TaskTest extends SignInSteps {

    static final String TITLE = "周五前给星河贸易报价";

    @Test
    public void aCreatedTaskShowsInTheListAndItsDetail() {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        logIn(loginPage(), PHONE, PASSWORD);
        Activity main = walker.awaitStart(MainPagerIndicatorActivity.class, 20).activity;
        ScreenWalker.runStarted(SyncDataService.class);
        tab(main, "工作");
        walker.tap(main, R.id.work_task);
        Activity list = walker.awaitStart(TaskListActivity.class, 10).activity;
        walker.until(() -> false, 2);

        walker.tap(ScreenWalker.fragmentView(list, TaskFragment2.class), R.id.tv_right_last);
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        walker.tapItem(((NormalListPopupWindow) menu).getListView(), list.getString(R.string.add_tasks));
        Activity create = walker.awaitStart(TaskCreateActivity.class, 10, list).activity;
        walker.until(() -> false, 1);
        walker.type(create, R.id.et_title, TITLE);
        walker.show(create);
        walker.tap(create, R.id.tv_right_next);
        assertTrue(ScreenWalker.texts(create).toString(), walker.until(create::isFinishing, 10));
        shadowOf(list).receiveResult(create.getIntent(), shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());

        assertTrue(ScreenWalker.texts(list).toString(), walker.until(() -> ScreenWalker.texts(list).contains(TITLE), 10));
        assertTrue(ScreenWalker.texts(list).toString(), ScreenWalker.texts(list).contains(list.getString(R.string.task_unstart)));
        walker.show(list);
        walker.tapText(list.findViewById(R.id.task_tasklist), TITLE);
        Activity detail = walker.awaitStart(TaskDetailActivity.class, 10, list).activity;
        walker.until(() -> ScreenWalker.texts(detail).contains(TITLE), 10);
        ScreenWalker.Screen shown = walker.show(detail);
        assertTrue(shown.texts.toString(), shown.texts.contains(TITLE) && shown.texts.contains("张伟"));
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }
}
