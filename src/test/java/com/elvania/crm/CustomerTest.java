package com.elvania.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.elvania.crm.activity.customer.CustomerCreateActivity;
import com.elvania.crm.activity.customer.CustomerHomePageActivity2;
import com.elvania.crm.activity.customer.CustomerListActivity;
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
        Activity main = logInToMain();
        Activity list = openCrmList(main, main.getString(R.string.menu_customer), CustomerListActivity.class);
        walker.until(() -> false, 2);

        walker.tap(list, R.id.tv_right_next);
        Activity create = walker.openMenuItem(popupList(list), list.getString(R.string.customer_add_customer), CustomerCreateActivity.class, list);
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
        ScreenWalker.returnResult(create, list);
        assertTrue("the list shows the customer",
                walker.awaitText(list, "东方电子有限公司", 10));
        walker.show(list);

        Activity home = walker.openRow(list.findViewById(R.id.customer_list), "东方电子有限公司", CustomerHomePageActivity2.class, list);
        assertTrue("the home page shows the name", walker.awaitText(home, "东方电子有限公司", 10));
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
}
