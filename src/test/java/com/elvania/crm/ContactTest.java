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
import com.elvania.crm.activity.customer.ContactListActivity;
import com.elvania.crm.activity.customer.ContactMainActivity2;
import com.elvania.crm.activity.customer.CustomerContactCreateActivity;
import com.elvania.crm.fragment.ContactFragment;
import com.elvania.crm.service.SyncDataService;
import com.elvania.crm.widget.popupwindow.NormalListPopupWindow;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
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
        logIn(loginPage(), PHONE, PASSWORD);
        Activity main = walker.awaitStart(MainPagerIndicatorActivity.class, 20).activity;
        ScreenWalker.runStarted(SyncDataService.class);
        tab(main, "客户管理");
        View close = main.findViewById(R.id.guide_close_btn);
        if (close != null && close.isShown()) {
            walker.tap(main, R.id.guide_close_btn);
        }
        ListView crm = ((PullToRefreshListView) main.findViewById(R.id.gv_crm)).getRefreshableView();
        walker.tapItem(crm, main.getString(R.string.menu_contacts));
        Activity list = walker.awaitStart(ContactListActivity.class, 10).activity;
        assertTrue("the list shows", walker.until(() -> fragment(list) != null && fragment(list).getView() != null, 10));
        walker.until(() -> false, 2);
        View page = fragment(list).getView();

        walker.tap(page, R.id.tv_right_next);
        walker.tapItem(popupList(list), list.getString(R.string.contacts_add_contacts_manually));
        Activity create = walker.awaitStart(CustomerContactCreateActivity.class, 10, list).activity;
        assertTrue("the form shows", walker.until(() -> field(create.findViewById(R.id.customer_create_detail), "姓名") != null, 10));
        View form = create.findViewById(R.id.customer_create_detail);
        type(field(form, "姓名"), "李娜");
        type(field(form, "电话"), "02088887777");
        walker.show(create);
        walker.tap(create, R.id.tv_right_next);
        assertTrue("the contact was saved", walker.until(create::isFinishing, 10));
        shadowOf(list).receiveResult(create.getIntent(), shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
        assertTrue("the list shows the contact", walker.until(() -> ScreenWalker.texts(list).contains("李娜"), 10));
        walker.show(list);

        walker.tapText(page.findViewById(R.id.xlv_contacts), "李娜");
        Activity detail = walker.awaitStart(ContactMainActivity2.class, 10, list).activity;
        assertTrue("the detail shows the name", walker.until(() -> ScreenWalker.texts(detail).contains("李娜"), 10));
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
