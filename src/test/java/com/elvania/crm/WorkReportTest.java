package com.elvania.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.elvania.crm.activity.ContactsActivity;
import com.elvania.crm.activity.workreport.WorkReportCreateActivity;
import com.elvania.crm.activity.workreport.WorkReportDetailActivity;
import com.elvania.crm.activity.workreport.WorkReportDetailFragment;
import com.elvania.crm.activity.workreport.WorkReportInputTextActivity;
import com.elvania.crm.activity.workreport.WorkReportMainActivity;
import com.elvania.crm.activity.workreport.WorkReportMainFragment;
import com.elvania.saas.crm.R;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Work reports, against the stand-in CRM server: a signed-in user writes a daily report from the
 * report list's write button, fills its summary and checker, submits it, and sees it in "my
 * reports" and in its detail.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WorkReportTest extends SignInSteps {

    static final String SUMMARY = "拜访星河贸易三家门店，确认下月订单";

    @Test
    public void aSubmittedDailyReportShowsInMyReportsAndItsDetail() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        standIn.console().addMember(dbid, "13900139000", "other123", "李娜");
        Activity main = logInToMain();
        tab(main, "工作");
        walker.tap(main, R.id.work_report);
        Activity list = walker.awaitStart(WorkReportMainActivity.class, 10).activity;
        walker.until(() -> false, 2);

        walker.tap(ScreenWalker.fragmentView(list, WorkReportMainFragment.class), R.id.tv_right_next);
        Activity create = walker.awaitStart(WorkReportCreateActivity.class, 10, list).activity;
        walker.until(() -> false, 1);
        android.view.View form = ScreenWalker.fragmentView(create, WorkReportDetailFragment.class);
        walker.tap(form, R.id.ll_report_type);
        walker.tapItem(dialogList(), create.getString(R.string.work_report_title_daily));

        walker.tap(form, R.id.ll_report_summary);
        Activity input = walker.awaitStart(WorkReportInputTextActivity.class, 10, create).activity;
        walker.type(input, R.id.report_input, SUMMARY);
        walker.tap(input, R.id.tv_right_next);
        assertTrue(walker.until(input::isFinishing, 5));
        ScreenWalker.returnResult(input, create);

        walker.tap(form, R.id.ll_report_read_people);
        Activity contacts = walker.awaitStart(ContactsActivity.class, 10, create).activity;
        walker.awaitText(contacts, "李娜", 10);
        walker.tapItem(find(contacts.findViewById(R.id.xlv_contacts)), "李娜");
        walker.tap(contacts, R.id.btn_confirm);
        assertTrue(walker.until(contacts::isFinishing, 5));
        ScreenWalker.returnResult(contacts, create);
        assertTrue(ScreenWalker.texts(create).toString(), ScreenWalker.texts(create).contains("李娜"));
        walker.show(create);

        walker.tap(form, R.id.work_report_detail_commit);
        assertTrue(ScreenWalker.texts(create).toString(), walker.until(create::isFinishing, 10));
        ScreenWalker.returnResult(create, list);

        String mine = "我的" + list.getString(R.string.work_report_title_daily);
        assertTrue(ScreenWalker.texts(list).toString(), walker.awaitText(list, mine, 10));
        walker.show(list);
        Activity detail = walker.openRow(list.findViewById(R.id.work_report_main_list), mine, WorkReportDetailActivity.class, list);
        walker.awaitText(detail, SUMMARY, 10);
        ScreenWalker.Screen shown = walker.show(detail);
        assertTrue(shown.texts.toString(), shown.texts.contains(SUMMARY) && shown.texts.contains("李娜"));
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /** The list of the dialog shown last (the report type chooser). */
    private static ListView dialogList() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return find(dialog.getWindow().getDecorView());
    }

    private static ListView find(android.view.View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = find(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
