package com.elvania.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.elvania.crm.activity.customer.ContactListActivity;
import com.elvania.crm.activity.customer.ContactMainActivity2;
import com.elvania.crm.activity.customer.CustomerContactCreateActivity;
import com.elvania.crm.fragment.ContactFragment;
import com.elvania.crm.widget.popupwindow.NormalListPopupWindow;
import com.elvania.saas.crm.R;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Contacts: a signed-in user adds a contact from the contact list of the CRM tab, finds it in the
 * list and opens its detail.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactTest extends SignInSteps {

    @Test
    public void aCreatedContactShowsInTheListAndItsDetail() {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity main = logInToMain();
        Activity list = openCrmList(main, main.getString(R.string.menu_contacts), ContactListActivity.class);
        assertTrue("the list shows", walker.until(() -> fragment(list) != null && fragment(list).getView() != null, 10));
        walker.until(() -> false, 2);
        View page = fragment(list).getView();

        walker.tap(page, R.id.tv_right_next);
        Activity create = walker.openMenuItem(popupList(list), list.getString(R.string.contacts_add_contacts_manually), CustomerContactCreateActivity.class, list);
        assertTrue("the form shows", walker.until(() -> field(create.findViewById(R.id.customer_create_detail), "姓名") != null, 10));
        View form = create.findViewById(R.id.customer_create_detail);
        type(field(form, "姓名"), "李娜");
        type(field(form, "电话"), "02088887777");
        walker.show(create);
        walker.tap(create, R.id.tv_right_next);
        assertTrue("the contact was saved", walker.until(create::isFinishing, 10));
        ScreenWalker.returnResult(create, list);
        assertTrue("the list shows the contact", walker.awaitText(list, "李娜", 10));
        walker.show(list);

        Activity detail = walker.openRow(page.findViewById(R.id.xlv_contacts), "李娜", ContactMainActivity2.class, list);
        assertTrue("the detail shows the name", walker.awaitText(detail, "李娜", 10));
        walker.show(detail);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /** The list of the add menu the contact list shows (its fragment's "popupWindow"). */
    private static ListView popupList(Activity activity) {
        try {
            java.lang.reflect.Field field = ContactFragment.class.getDeclaredField("popupWindow");
            field.setAccessible(true);
            return ((NormalListPopupWindow) field.get(fragment(activity))).getListView();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The contact list's fragment, once the filters have loaded. */
    private static ContactFragment fragment(Activity activity) {
        return (ContactFragment) ((android.support.v4.app.FragmentActivity) activity)
                .getSupportFragmentManager().findFragmentById(R.id.frame_layout);
    }
}
