package com.elvania.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elvania.crm.activity.MainPagerIndicatorActivity;
import com.elvania.crm.activity.opportunity.OppoCreatActivity;
import com.elvania.crm.activity.opportunity.OppoHomePageActivity;
import com.elvania.crm.activity.opportunity.OppoListActivity;
import com.elvania.crm.service.SyncDataService;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Opportunities: a signed-in user creates an opportunity from the opportunity list of the CRM tab,
 * finds it in the list and opens its home page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OppoTest extends SignInSteps {

    @Test
    public void aCreatedOpportunityShowsInTheListAndItsHomePage() {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        logIn(loginPage(), PHONE, PASSWORD);
        Activity main = walker.awaitStart(MainPagerIndicatorActivity.class, 20).activity;
        ScreenWalker.runStarted(SyncDataService.class);
        tab(main, "客户管理");
        View close = main.findViewById(R.id.guide_close_btn);
        if (close != null && close.isShown()) {
            walker.tap(main, R.id.guide_close_btn);
        }
        ListView crm = ((PullToRefreshListView) main.findViewById(R.id.gv_crm)).getRefreshableView();
        walker.tapItem(crm, main.getString(R.string.oppo_name));
        Activity list = walker.awaitStart(OppoListActivity.class, 10).activity;
        assertTrue("the add button shows", walker.until(() -> list.findViewById(R.id.tv_right_next).isShown(), 10));

        walker.tap(list, R.id.tv_right_next);
        Activity create = walker.awaitStart(OppoCreatActivity.class, 10, list).activity;
        assertTrue("the form shows", walker.until(() -> field(create.findViewById(R.id.customer_create_detail), "商机名称") != null, 10));
        View form = create.findViewById(R.id.customer_create_detail);
        type(field(form, "商机名称"), "东方电子年度采购");
        type(field(form, "商机金额"), "50000");
        walker.show(create);
        walker.tap(create, R.id.tv_right_next);
        assertTrue("the opportunity was saved", walker.until(
                () -> ScreenWalker.dialogTexts().contains(create.getString(R.string.oppo_tip_add_product)) || create.isFinishing(), 10));
        if (!create.isFinishing()) {
            walker.tapInDialog(create.getString(R.string.cancel));
        }
        assertTrue(create.isFinishing());
        shadowOf(list).receiveResult(create.getIntent(), shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
        assertTrue("the list shows the opportunity",
                walker.until(() -> ScreenWalker.texts(list).contains("东方电子年度采购"), 10));
        walker.show(list);

        walker.tapText(list.findViewById(R.id.oppo_list_listview), "东方电子年度采购");
        Activity home = walker.awaitStart(OppoHomePageActivity.class, 10, list).activity;
        assertTrue("the home page shows the name", walker.until(() -> ScreenWalker.texts(home).contains("东方电子年度采购"), 10));
        walker.show(home);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /** Types into the field as a user does: it takes the focus (the field before loses it), then the text. */
    private void type(TextView field, String text) {
        field.requestFocus();
        field.setText(text);
        walker.until(() -> false, 1);
    }

    /** The text field of the form's row that shows the label. */
    private static TextView field(View form, String label) {
        if (form instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) form;
            TextView name = (TextView) group.findViewById(R.id.item_name);
            if (name != null && label.equals(String.valueOf(name.getText()).trim()) && group.findViewById(R.id.item_value) != null
                    && name.getParent() == group.findViewById(R.id.item_value).getParent()) {
                return (TextView) group.findViewById(R.id.item_value);
            }
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = field(group.getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
