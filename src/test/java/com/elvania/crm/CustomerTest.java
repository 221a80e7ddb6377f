package com.elvania.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elvania.crm.activity.MainPagerIndicatorActivity;
import com.elvania.crm.activity.customer.CustomerCreateActivity;
import com.elvania.crm.activity.customer.CustomerHomePageActivity2;
import com.elvania.crm.activity.customer.CustomerListActivity;
import com.elvania.crm.service.SyncDataService;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Customers: a signed-in user creates a customer from the customer list of the CRM tab, finds it
 * in the list and opens its home page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomerTest extends SignInSteps {

    @Test
    public void aCreatedCustomerShowsInTheListAndItsHomePage() {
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
        walker.tapItem(crm, main.getString(R.string.menu_customer));
        Activity list = walker.awaitStart(CustomerListActivity.class, 10).activity;
        walker.until(() -> false, 2);

        walker.tap(list, R.id.tv_right_next);
        walker.tapItem(popupList(list), list.getString(R.string.customer_add_customer));
        Activity create = walker.awaitStart(CustomerCreateActivity.class, 10, list).activity;
        assertTrue("the form shows", walker.until(() -> field(create.findViewById(R.id.customer_create_detail), "客户名称") != null, 10));
        View form = create.findViewById(R.id.customer_create_detail);
        type(field(form, "客户名称"), "东方电子有限公司");
        type(field(form, "电话"), "02088886666");
        walker.show(create);
        walker.tap(create, R.id.tv_right_next);
        assertTrue("the customer was saved", walker.until(
                () -> ScreenWalker.dialogTexts().contains(create.getString(R.string.customer_tip_add_contact)) || create.isFinishing(), 10));
        if (!create.isFinishing()) {
            walker.tapInDialog(create.getString(R.string.cancel));
        }
        assertTrue(create.isFinishing());
        shadowOf(list).receiveResult(create.getIntent(), shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
        assertTrue("the list shows the customer",
                walker.until(() -> ScreenWalker.texts(list).contains("东方电子有限公司"), 10));
        walker.show(list);

        walker.tapText(list.findViewById(R.id.customer_list), "东方电子有限公司");
        Activity home = walker.awaitStart(CustomerHomePageActivity2.class, 10, list).activity;
        assertTrue("the home page shows the name", walker.until(() -> ScreenWalker.texts(home).contains("东方电子有限公司"), 10));
        walker.show(home);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /** The list of the popup menu the activity shows (its "rightPopupWindow"). */
    private static ListView popupList(Activity activity) {
        try {
            java.lang.reflect.Field field = CustomerListActivity.class.getDeclaredField("rightPopupWindow");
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
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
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
