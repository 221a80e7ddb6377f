package com.elvania.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.elvania.crm.activity.SearchNetWorkActivity;
import com.elvania.crm.activity.Trail.TrailCreateActivity;
import com.elvania.crm.activity.Trail.TrailHomePageActivity;
import com.elvania.crm.activity.Trail.TrailListActivity;
import com.elvania.saas.crm.R;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Leads: a signed-in user creates leads from the lead list of the CRM tab, finds them in the list,
 * sorted, filtered and searched, opens a lead's home page, edits and deletes it, and turns leads
 * into customers or hands them to a colleague.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrailTest extends SignInSteps {

    @Test
    public void createdLeadsShowInTheListTheSearchAndTheHomePage() {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity main = logInToMain();
        Activity list = openCrmList(main, main.getString(R.string.menu_trail), TrailListActivity.class);
        assertTrue("the add button shows", walker.until(() -> list.findViewById(R.id.tv_right_next).isShown(), 10));
        create(list, "东方电子有限公司", "王强", "13911112222");
        create(list, "南山科技有限公司", "赵敏", "13933334444");
        walker.show(list);

        walker.tap(list, R.id.ll_search);
        Activity search = walker.awaitStart(SearchNetWorkActivity.class, 10, list).activity;
        walker.type(search, R.id.xSearch, "南山");
        walker.tap(search, R.id.btn_cancel);
        assertTrue("the search finds the lead", walker.awaitText(search, "南山科技有限公司", 10));
        assertFalse(ScreenWalker.texts(search).contains("东方电子有限公司"));
        walker.show(search);

        Activity home = walker.openRow(search.findViewById(R.id.list), "南山科技有限公司", TrailHomePageActivity.class, search);
        assertTrue("the home page shows the name", walker.awaitText(home, "南山科技有限公司", 10));
        walker.show(home);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /** Creates a lead from the list's add menu, and waits until the list shows it. */
    private void create(Activity list, String company, String name, String mobile) {
        walker.tap(list, R.id.tv_right_next);
        Activity create = walker.openMenuItem(popupList(list), list.getString(R.string.add_trail), TrailCreateActivity.class, list);
        assertTrue("the form shows", walker.until(() -> field(create.findViewById(R.id.customer_create_detail), "公司名称") != null, 10));
        View form = create.findViewById(R.id.customer_create_detail);
        type(field(form, "公司名称"), company);
        type(field(form, "姓名"), name);
        type(field(form, "手机"), mobile);
        walker.show(create);
        walker.tap(create, R.id.tv_right_next);
        assertTrue("the lead was saved", walker.until(create::isFinishing, 10));
        ScreenWalker.returnResult(create, list);
        assertTrue("the list shows the lead", walker.awaitText(list, company, 10));
    }

    /** The list of the add menu the list shows (its "rightPopupWindow"). */
    private static ListView popupList(Activity activity) {
        try {
            java.lang.reflect.Field field = TrailListActivity.class.getDeclaredField("rightPopupWindow");
            field.setAccessible(true);
            View content = ((PopupWindow) field.get(activity)).getContentView();
            return content instanceof ListView ? (ListView) content : find(content, ListView.class);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
