package com.elvania.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.PopupWindow;

import com.elvania.crm.activity.task.TaskCreateActivity;
import com.elvania.crm.activity.task.TaskDetailActivity;
import com.elvania.crm.activity.task.TaskListActivity;
import com.elvania.crm.fragment.TaskFragment2;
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
        Activity main = logInToMain();
        tab(main, "工作");
        walker.tap(main, R.id.work_task);
        Activity list = walker.awaitStart(TaskListActivity.class, 10).activity;
        walker.until(() -> false, 2);

        walker.tap(ScreenWalker.fragmentView(list, TaskFragment2.class), R.id.tv_right_last);
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        Activity create = walker.openMenuItem(((NormalListPopupWindow) menu).getListView(), list.getString(R.string.add_tasks), TaskCreateActivity.class, list);
        walker.until(() -> false, 1);
        walker.type(create, R.id.et_title, TITLE);
        walker.show(create);
        walker.tap(create, R.id.tv_right_next);
        assertTrue(ScreenWalker.texts(create).toString(), walker.until(create::isFinishing, 10));
        ScreenWalker.returnResult(create, list);

        assertTrue(ScreenWalker.texts(list).toString(), walker.awaitText(list, TITLE, 10));
        assertTrue(ScreenWalker.texts(list).toString(), ScreenWalker.texts(list).contains(list.getString(R.string.task_unstart)));
        walker.show(list);
        Activity detail = walker.openRow(list.findViewById(R.id.task_tasklist), TITLE, TaskDetailActivity.class, list);
        walker.awaitText(detail, TITLE, 10);
        ScreenWalker.Screen shown = walker.show(detail);
        assertTrue(shown.texts.toString(), shown.texts.contains(TITLE) && shown.texts.contains("张伟"));
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }
}
