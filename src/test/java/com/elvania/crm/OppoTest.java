package com.elvania.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elvania.crm.activity.opportunity.OppoCreatActivity;
import com.elvania.crm.activity.opportunity.OppoHomePageActivity;
import com.elvania.crm.activity.opportunity.OppoListActivity;
import com.elvania.saas.crm.R;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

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
        create(list, "东方电子年度采购", "50000");
        walker.show(list);

        Activity home = walker.openRow(list.findViewById(R.id.oppo_list_listview), "东方电子年度采购", OppoHomePageActivity.class, list);
        assertTrue("the home page shows the name", walker.awaitText(home, "东方电子年度采购", 10));
        walker.show(home);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void theHomePageChangesTheStageEditsAndDeletesTheOpportunity() {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity main = logInToMain();
        Activity list = openCrmList(main, main.getString(R.string.oppo_name), OppoListActivity.class);
        create(list, "东方电子年度采购", "50000");
        Activity home = walker.openRow(list.findViewById(R.id.oppo_list_listview), "东方电子年度采购", OppoHomePageActivity.class, list);
        assertTrue("the home page shows the first stage", walker.until(() -> "初步接洽".equals(text(home, R.id.oppo_homepage_stage_tv)), 10));

        walker.tap(home, R.id.ll_oppo_homepage_stage);
        pick("方案报价");
        assertTrue("the stage changed", walker.until(() -> "方案报价".equals(text(home, R.id.oppo_homepage_stage_tv)), 10));
        walker.tap(home, R.id.ll_oppo_homepage_stage);
        pick("输单");
        pick("选择了竞争对手");
        assertTrue("the opportunity is lost", walker.until(() -> "输单".equals(text(home, R.id.oppo_homepage_stage_tv)), 10));
        walker.show(home);
        walker.tap(home, R.id.tv_left);
        assertTrue("the list shows the saved stage", walker.awaitText(list, "输单", 10));

        Activity again = walker.openRow(list.findViewById(R.id.oppo_list_listview), "东方电子年度采购", OppoHomePageActivity.class, list);
        assertTrue(walker.until(() -> "输单".equals(text(again, R.id.oppo_homepage_stage_tv)), 10));
        menu(again, again.getString(R.string.customer_detail_edit));
        Activity edit = walker.awaitStart(OppoCreatActivity.class, 10, again).activity;
        assertTrue("the form shows the saved name", walker.until(
                () -> field(edit.findViewById(R.id.customer_create_detail), "商机名称") != null
                        && "东方电子年度采购".equals(text(field(edit.findViewById(R.id.customer_create_detail), "商机名称"))), 10));
        type(field(edit.findViewById(R.id.customer_create_detail), "商机名称"), "东方电子二期采购");
        walker.tap(edit, R.id.tv_right_next);
        assertTrue("the change was saved", walker.until(edit::isFinishing, 10));
        Activity edited = walker.awaitStart(OppoHomePageActivity.class, 10).activity;
        assertTrue("the home page shows the new name", walker.until(() -> "东方电子二期采购".equals(text(edited, R.id.oppo_homepage_name)), 10));
        assertTrue("the list shows the new name", walker.awaitText(list, "东方电子二期采购", 10));

        menu(edited, edited.getString(R.string.oppo_del));
        walker.tapInDialog(edited.getString(R.string.confirm));
        assertTrue("the opportunity was deleted", walker.until(edited::isFinishing, 10));
        assertTrue("the list no longer shows it", walker.until(() -> !ScreenWalker.texts(list).contains("东方电子二期采购"), 10));
        walker.show(list);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /** Creates an opportunity of the name and amount with the list's add button, and comes back to the list. */
    private void create(Activity list, String name, String amount) {
        assertTrue("the add button shows", walker.until(() -> list.findViewById(R.id.tv_right_next).isShown(), 10));
        walker.tap(list, R.id.tv_right_next);
        Activity create = walker.awaitStart(OppoCreatActivity.class, 10, list).activity;
        assertTrue("the form shows", walker.until(() -> field(create.findViewById(R.id.customer_create_detail), "商机名称") != null, 10));
        View form = create.findViewById(R.id.customer_create_detail);
        type(field(form, "商机名称"), name);
        type(field(form, "商机金额"), amount);
        walker.show(create);
        walker.tap(create, R.id.tv_right_next);
        assertTrue("the opportunity was saved", walker.until(
                () -> ScreenWalker.dialogTexts().contains(create.getString(R.string.oppo_tip_add_product)) || create.isFinishing(), 10));
        if (!create.isFinishing()) {
            walker.tapInDialog(create.getString(R.string.cancel));
        }
        assertTrue(create.isFinishing());
        ScreenWalker.returnResult(create, list);
        assertTrue("the list shows the opportunity", walker.awaitText(list, name, 10));
    }

    /** Opens the home page's side menu and picks the item of its upper list. */
    private void menu(Activity home, String item) {
        walker.tap(home, R.id.tv_right_next);
        walker.show(home);
        ListView items = (ListView) home.findViewById(R.id.right_menu_list1);
        assertTrue("the menu shows " + item, walker.until(() -> ScreenWalker.texts(items).contains(item), 5));
        walker.tapItem(items, item);
    }

    /** Picks the item showing the text in the list of the dialog shown last, once it shows (scrolling down to it as a user does). */
    private void pick(String text) {
        assertTrue("a list shows", walker.until(() -> !ScreenWalker.dialogTexts().isEmpty(), 10));
        ListView items = list(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        if (!ScreenWalker.dialogTexts().contains(text)) {
            items.setSelection(items.getCount() - 1);
            walker.until(() -> ScreenWalker.dialogTexts().contains(text), 2);
        }
        walker.tapItem(items, text);
    }

    private static ListView list(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = list(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        return text((TextView) activity.findViewById(id));
    }

    private static String text(TextView view) {
        return String.valueOf(view.getText()).trim();
    }
}
