package com.elvania.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.elvania.crm.activity.opportunity.OppoCreatActivity;
import com.elvania.crm.activity.opportunity.OppoHomePageActivity;
import com.elvania.crm.activity.opportunity.OppoListActivity;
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
        Activity main = logInToMain();
        Activity list = openCrmList(main, main.getString(R.string.oppo_name), OppoListActivity.class);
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
        ScreenWalker.returnResult(create, list);
        assertTrue("the list shows the opportunity",
                walker.awaitText(list, "东方电子年度采购", 10));
        walker.show(list);

        Activity home = walker.openRow(list.findViewById(R.id.oppo_list_listview), "东方电子年度采购", OppoHomePageActivity.class, list);
        assertTrue("the home page shows the name", walker.awaitText(home, "东方电子年度采购", 10));
        walker.show(home);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }
}
