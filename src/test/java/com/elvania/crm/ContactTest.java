package com.elvania.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvania.crm.activity.ContactsActivity;
import com.elvania.crm.activity.FilterActivity;
import com.elvania.crm.activity.SearchNetWorkActivity;
import com.elvania.crm.activity.customer.ContactDetialsFragment;
import com.elvania.crm.activity.customer.ContactListActivity;
import com.elvania.crm.activity.customer.ContactMainActivity2;
import com.elvania.crm.activity.customer.CustomerContactCreateActivity;
import com.elvania.crm.activity.mail.MailSendActivity;
import com.elvania.crm.activity.vcard.Camera2Activity;
import com.elvania.crm.fragment.ContactFragment;
import com.elvania.crm.fragment.fiter.TextFilterActivity;
import com.elvania.crm.widget.popupwindow.NormalListPopupWindow;
import com.elvania.crm.widget.sortlist.SuspendingHeaderListView;
import com.elvania.saas.crm.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Contacts: a signed-in user adds a contact from the contact list of the CRM tab, finds it in the
 * list and opens its detail; filters and searches the list; scans a card; calls, mails, edits,
 * follows and deletes a contact from its detail.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactTest extends SignInSteps {

    @Test
    public void aCreatedContactShowsInTheListAndItsDetail() {
        Activity list = signedInList();
        View page = fragment(list).getView();
        create(list, "李娜", null, "13900001111", null);
        walker.show(list);

        Activity detail = walker.openRow(page.findViewById(R.id.xlv_contacts), "李娜", ContactMainActivity2.class, list);
        assertTrue("the detail shows the name", walker.awaitText(detail, "李娜", 10));
        walker.show(detail);
        walker.tap(detail, R.id.customer_homepage_mail);
        assertEquals("a contact with no mail has none to write to", detail.getString(R.string.contacts_not_found_contact), ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void theListNarrowsToAFilterAndASearch() {
        Activity list = signedInList();
        View page = fragment(list).getView();
        create(list, "李娜", "经理", null, null);
        create(list, "王强", "助理", null, null);
        assertTrue("the list shows both", walker.awaitText(list, "李娜", 10) && walker.awaitText(list, "王强", 10));

        walker.tap(page, R.id.search_filter_layout);
        Activity filter = walker.awaitStart(FilterActivity.class, 10, list).activity;
        walker.tapItem((ListView) filter.findViewById(R.id.filter_list_fragment_listview), "职务");
        Activity text = walker.awaitStart(TextFilterActivity.class, 10, filter).activity;
        walker.type(text, R.id.text_filter_info, "经理");
        walker.tap(text, R.id.tv_right_next);
        ScreenWalker.returnResult(text, filter);
        assertTrue("the filter shows the chosen title", walker.awaitText(filter, "经理", 5));
        walker.show(filter);
        walker.tap(filter, R.id.count_filter_sure);
        ScreenWalker.returnResult(filter, list);
        assertTrue("the filter leaves the assistant out", walker.until(() -> !ScreenWalker.texts(list).contains("王强"), 10));
        assertTrue(walker.awaitText(list, "李娜", 10));
        walker.show(list);

        walker.tap(page, R.id.ll_search);
        Activity search = walker.awaitStart(SearchNetWorkActivity.class, 10).activity;
        walker.type(search, R.id.xSearch, "  ");
        walker.tap(search, R.id.btn_cancel);
        assertEquals("a blank search is refused", search.getString(R.string.search_null), ShadowToast.getTextOfLatestToast());
        walker.type(search, R.id.xSearch, "王");
        walker.tap(search, R.id.btn_cancel);
        assertTrue("the search finds the assistant", walker.awaitText(search, "王强", 10));
        assertFalse(ScreenWalker.texts(search).contains("李娜"));
        walker.show(search);
        Activity found = walker.openRow(search.findViewById(R.id.list), "王强", ContactMainActivity2.class, search);
        assertTrue("the found contact opens", walker.awaitText(found, "王强", 10));
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void aScannedCardEndsUnrecognisedWithTheAppsMessage() {
        Activity list = signedInList();
        walker.tap(fragment(list).getView(), R.id.tv_right_next);
        Activity camera = walker.openMenuItem(popupList(list), list.getString(R.string.contacts_add_contacts_scan), Camera2Activity.class, null);
        walker.show(camera);
        walker.tap(camera, R.id.iv_camera_button);
        assertTrue("the scan ends", walker.until(camera::isFinishing, 10));
        assertEquals(list.getString(R.string.scan_card_unrecognized), ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void aContactIsCalledMailedEditedFollowedAndDeletedFromItsDetail() {
        Activity list = signedInList();
        View page = fragment(list).getView();
        create(list, "李娜", null, "13912345678", "lina@example.com");
        Activity detail = walker.openRow(page.findViewById(R.id.xlv_contacts), "李娜", ContactMainActivity2.class, list);
        assertTrue("the detail shows", walker.awaitText(detail, "李娜", 10));
        walker.tapText(detail.findViewById(R.id.indicator), "资料");
        // the user scrolls the tab's list up to the contact's fields
        ((com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView) ScreenWalker.fragmentView(detail, ContactDetialsFragment.class)
                .findViewById(R.id.listview)).getRefreshableView().setSelection(1);
        assertTrue("its details tab shows what was saved", walker.drawnUntil(detail, () -> ScreenWalker.texts(detail).contains("lina@example.com")));
        walker.show(detail);

        walker.tap(detail, R.id.customer_homepage_call);
        walker.tapItem(dialogList(), "139 1234 5678");
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:13912345678", String.valueOf(call.getData()));
        walker.tap(detail, R.id.customer_homepage_mail);
        walker.tapItem(dialogList(), "lina@example.com");
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MailSendActivity.class.getName(), mail.getComponent().getClassName());
        assertEquals("lina@example.com", mail.getStringExtra("contactAddress"));

        Activity edit = walker.openMenuItem(menu(detail), detail.getString(R.string.customer_detail_edit), CustomerContactCreateActivity.class, detail);
        assertTrue("the form shows the saved name", walker.until(() -> field(edit.findViewById(R.id.customer_create_detail), "姓名") != null
                && "李娜".equals(String.valueOf(field(edit.findViewById(R.id.customer_create_detail), "姓名").getText()).trim()), 10));
        View form = edit.findViewById(R.id.customer_create_detail);
        type(field(form, "姓名"), "");
        walker.tap(edit, R.id.tv_right_next);
        assertEquals("姓名未填写", ShadowToast.getTextOfLatestToast());
        assertFalse("an empty name is not saved", edit.isFinishing());
        type(field(form, "姓名"), "李娜娜");
        walker.tap(edit, R.id.tv_right_next);
        assertTrue("the change was saved", walker.until(edit::isFinishing, 10));
        ScreenWalker.returnResult(edit, detail);
        assertTrue("the detail shows the change", walker.awaitText(detail, "李娜娜", 10));
        walker.show(detail);
        walker.tap(detail, R.id.customer_homepage_focus);
        assertTrue("the user follows the contact", walker.until(() -> detail.getString(R.string.contacts_followed_success).equals(ShadowToast.getTextOfLatestToast()), 10));
        walker.tap(detail, R.id.tv_left);
        ScreenWalker.returnResult(detail, list);
        assertTrue("the list shows the change", walker.awaitText(list, "李娜娜", 10));

        Activity again = walker.openRow(page.findViewById(R.id.xlv_contacts), "李娜娜", ContactMainActivity2.class, list);
        assertTrue(walker.awaitText(again, "李娜娜", 10));
        walker.tap(again, R.id.customer_homepage_focus);
        assertTrue("following the contact is kept", walker.until(() -> again.getString(R.string.contacts_unfollow_success).equals(ShadowToast.getTextOfLatestToast()), 10));
        walker.tapItem(menu(again), again.getString(R.string.contact_delete));
        walker.tapInDialog(again.getString(R.string.confirm));
        assertTrue("the contact was deleted", walker.until(again::isFinishing, 10));
        assertTrue("the list no longer shows it", walker.until(() -> !ScreenWalker.texts(list).contains("李娜娜"), 10));
        walker.show(list);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /** A person field's colleague picker opens with that field's picks, never another field's. */
    @Test
    public void eachPersonFieldOfTheFilterOpensItsPickerWithItsOwnPicks() {
        Activity filter = filterWithPersonFields();
        Activity picker = picker(filter, "创建人");
        walker.tapItem(((SuspendingHeaderListView) picker.findViewById(R.id.xlv_contacts)).getRefreshableView(), "李娜");
        walker.tap(picker, R.id.btn_confirm);
        ScreenWalker.returnResult(picker, filter);
        assertTrue("the field shows the pick", walker.awaitText(filter, "李娜", 5));

        Activity other = picker(filter, "修改人");
        assertEquals("nobody is picked for the other field", other.getString(R.string.save), ((TextView) other.findViewById(R.id.btn_confirm)).getText().toString());
        walker.show(other);
        walker.tap(other, R.id.tv_left);
        ScreenWalker.returnResult(other, filter);
        Activity again = picker(filter, "创建人");
        assertEquals("the field's pick is kept", again.getString(R.string.save) + "(1)", ((TextView) again.findViewById(R.id.btn_confirm)).getText().toString());
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /** The colleague picker reloads its colleagues when the organisation is updated, keeping what the user picked. */
    @Test
    public void thePickerKeepsItsColleaguesAndPicksWhenTheOrganisationIsUpdated() {
        Activity filter = filterWithPersonFields();
        Activity first = picker(filter, "创建人");
        walker.tapItem(((SuspendingHeaderListView) first.findViewById(R.id.xlv_contacts)).getRefreshableView(), "李娜");
        walker.tap(first, R.id.btn_confirm);
        ScreenWalker.returnResult(first, filter);
        Activity picker = picker(filter, "创建人");
        ListView rows = ((SuspendingHeaderListView) picker.findViewById(R.id.xlv_contacts)).getRefreshableView();
        com.elvania.crm.service.BaseDataUpdateService.sendUpdateBroadcast();
        walker.until(() -> false, 1);
        // the user scrolls the list back to its top
        rows.setSelection(0);
        assertTrue("the colleagues still show", walker.drawnUntil(picker, () -> ScreenWalker.texts(rows).contains("张伟")));
        walker.tapItem(rows, "张伟");
        com.elvania.crm.service.BaseDataUpdateService.sendUpdateBroadcast();
        walker.until(() -> false, 1);
        walker.show(picker);
        assertEquals("both picks are kept", picker.getString(R.string.save) + "(2)", ((TextView) picker.findViewById(R.id.btn_confirm)).getText().toString());
    }

    /** Registers a company with a colleague and the contact form's person fields, logs in and opens the contact list's filter. */
    private Activity filterWithPersonFields() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        standIn.console().addMember(dbid, "13900139000", "other123", "李娜");
        standIn.console().addFormField(dbid, "contacts", "createdBy", "创建人", "number");
        standIn.console().addFormField(dbid, "contacts", "updatedBy", "修改人", "number");
        Activity main = logInToMain();
        Activity list = openCrmList(main, main.getString(R.string.menu_contacts), ContactListActivity.class);
        assertTrue("the list shows", walker.until(() -> fragment(list) != null && fragment(list).getView() != null, 10));
        walker.until(() -> false, 2);
        walker.tap(fragment(list).getView(), R.id.search_filter_layout);
        Activity filter = walker.awaitStart(FilterActivity.class, 10, list).activity;
        walker.tapItem((ListView) filter.findViewById(R.id.filter_list_fragment_listview), "更多");
        return filter;
    }

    /** Opens the colleague picker of the filter's person field, its colleagues shown. */
    private Activity picker(Activity filter, String field) {
        ListView items = filter.findViewById(R.id.filter_list_fragment_listview);
        // the user scrolls down to the person fields
        items.setSelection(items.getCount() - 1);
        assertTrue(walker.drawnUntil(filter, () -> ScreenWalker.texts(items).contains(field)));
        walker.tapItem(items, field);
        Activity picker = walker.awaitStart(ContactsActivity.class, 10, filter).activity;
        assertTrue("the colleagues show", walker.awaitText(picker, "李娜", 10));
        return picker;
    }

    /** Registers, logs in and opens the contact list of the CRM tab, its rows loaded. */
    private Activity signedInList() {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity main = logInToMain();
        Activity list = openCrmList(main, main.getString(R.string.menu_contacts), ContactListActivity.class);
        assertTrue("the list shows", walker.until(() -> fragment(list) != null && fragment(list).getView() != null, 10));
        walker.until(() -> false, 2);
        return list;
    }

    /** Adds a contact by hand from the list's add menu with the name and, where given, title, mobile and mail. */
    private void create(Activity list, String name, String title, String mobile, String mail) {
        walker.tap(fragment(list).getView(), R.id.tv_right_next);
        Activity create = walker.openMenuItem(popupList(list), list.getString(R.string.contacts_add_contacts_manually), CustomerContactCreateActivity.class, list);
        assertTrue("the form shows", walker.until(() -> field(create.findViewById(R.id.customer_create_detail), "姓名") != null, 10));
        View form = create.findViewById(R.id.customer_create_detail);
        type(field(form, "姓名"), name);
        if (mobile != null) {
            type(field(form, "手机"), mobile);
        }
        if (title != null || mail != null) {
            walker.tapText(form, "更多信息");
        }
        if (title != null) {
            type(field(form, "职务"), title);
        }
        if (mail != null) {
            type(field(form, "邮箱"), mail);
        }
        walker.show(create);
        walker.tap(create, R.id.tv_right_next);
        assertTrue("the contact was saved and the app offers to add an opportunity", walker.until(
                () -> ScreenWalker.dialogTexts().contains(create.getString(R.string.contact_tip_add_oppo)), 10));
        walker.tapInDialog(create.getString(R.string.cancel));
        assertTrue(walker.until(create::isFinishing, 10));
        ScreenWalker.returnResult(create, list);
        assertTrue("the list shows the contact", walker.awaitText(list, name, 10));
    }

    /** Opens the detail's side menu and gives its upper list. */
    private ListView menu(Activity detail) {
        walker.tap(detail, R.id.tv_right_next);
        assertTrue("the menu opens", walker.drawnUntil(detail, () -> ((android.support.v4.widget.DrawerLayout) detail.findViewById(R.id.drawer_layout))
                .isDrawerOpen(detail.findViewById(R.id.right_menu))));
        return (ListView) detail.findViewById(R.id.right_menu_list1);
    }

    /** The list of the dialog shown last (the numbers or addresses of a contact). */
    private static ListView dialogList() {
        View decor = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        return ScreenWalker.listIn(decor);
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
