package com.elvania.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.elvania.crm.activity.ContactsActivity;
import com.elvania.crm.activity.FilterActivity;
import com.elvania.crm.activity.SearchNetWorkActivity;
import com.elvania.crm.activity.Trail.TrailCreateActivity;
import com.elvania.crm.activity.Trail.TrailHomePageActivity;
import com.elvania.crm.activity.Trail.TrailListActivity;
import com.elvania.crm.activity.Trail.TrailTranfersMemberActivity;
import com.elvania.crm.activity.Trail.TrailTransferCustomerActivity;
import com.elvania.crm.activity.customer.ContactListActivity;
import com.elvania.crm.activity.customer.CustomerHomePageActivity2;
import com.elvania.crm.activity.customer.CustomerListActivity;
import com.elvania.crm.fragment.fiter.ComboboxFilterActivity;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Leads: a signed-in user creates leads from the lead list of the CRM tab, finds them in the list,
 * sorted, filtered and searched, opens a lead's home page, changes its status, edits and deletes
 * it, and turns leads into customers or hands them to a colleague.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1280dp")
public class TrailTest extends SignInSteps {

    @Test
    public void createdLeadsAreListedSortedFilteredSearchedEditedAndDeleted() {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity main = logInToMain();
        Activity list = openCrmList(main, main.getString(R.string.menu_trail), TrailListActivity.class);
        assertTrue("the add button shows", walker.until(() -> list.findViewById(R.id.tv_right_next).isShown(), 10));
        Activity empty = openCreate(list);
        walker.tap(empty, R.id.tv_right_next);
        assertEquals("公司名称未填写", ShadowToast.getTextOfLatestToast());
        assertFalse("an empty form is not saved", walker.until(empty::isFinishing, 1));
        fill(empty, list, "东方电子有限公司", "王强", "13911112222", null);
        create(list, "南山科技有限公司", "赵敏", "13933334444", "已联系");
        walker.show(list);

        // By status: descending first, ascending on a second tap.
        walker.tap(list, R.id.sort_header_create_layout);
        assertTrue(walker.until(() -> order(list, "东方电子有限公司", "南山科技有限公司"), 10));
        walker.tap(list, R.id.sort_header_create_layout);
        assertTrue(walker.until(() -> order(list, "南山科技有限公司", "东方电子有限公司"), 10));

        walker.tap(list, R.id.search_filter_layout);
        Activity filter = walker.awaitStart(FilterActivity.class, 10, list).activity;
        walker.tapItem((ListView) filter.findViewById(R.id.filter_list_fragment_listview), "跟进状态");
        Activity values = walker.awaitStart(ComboboxFilterActivity.class, 10, filter).activity;
        walker.tapItem((ListView) values.findViewById(R.id.filter_list_fragment_listview), "已联系");
        walker.show(values);
        walker.tap(values, R.id.tv_right_next);
        ScreenWalker.returnResult(values, filter);
        walker.tap(filter, R.id.count_filter_sure);
        ScreenWalker.returnResult(filter, list);
        assertTrue("the filter leaves the contacted lead",
                walker.until(() -> ScreenWalker.texts(list).contains("南山科技有限公司") && !ScreenWalker.texts(list).contains("东方电子有限公司"), 10));
        walker.show(list);

        walker.tap(list, R.id.ll_search);
        Activity search = walker.awaitStart(SearchNetWorkActivity.class, 10, list).activity;
        walker.type(search, R.id.xSearch, "东方");
        walker.tap(search, R.id.btn_cancel);
        assertTrue("the search finds the lead", walker.awaitText(search, "东方电子有限公司", 10));
        assertFalse(ScreenWalker.texts(search).contains("南山科技有限公司"));
        walker.show(search);

        Activity home = walker.openRow(search.findViewById(R.id.list), "东方电子有限公司", TrailHomePageActivity.class, search);
        assertTrue("the home page shows the name", walker.awaitText(home, "东方电子有限公司", 10));
        assertTrue(ScreenWalker.texts(home).contains("未处理"));
        walker.tap(home, R.id.trail_homepage_status_ll);
        assertTrue("the statuses show", walker.until(() -> dialogList() != null, 10));
        walker.tapItem(dialogList(), "有意向");
        assertTrue("the home page shows the new status", walker.until(() -> ScreenWalker.texts(home).contains("有意向"), 10));
        walker.show(home);

        Activity edit = menu(home, home.getString(R.string.customer_detail_edit), TrailCreateActivity.class);
        assertTrue("the form shows the lead", walker.until(() -> field(edit.findViewById(R.id.customer_create_detail), "手机") != null, 10));
        type(field(edit.findViewById(R.id.customer_create_detail), "手机"), "13955556666");
        walker.show(edit);
        walker.tap(edit, R.id.tv_right_next);
        assertTrue("the change was saved", walker.until(edit::isFinishing, 10));
        ScreenWalker.returnResult(edit, home);
        walker.tapText(home.findViewById(R.id.indicator), "资料");
        boolean changed = drawnText(home, "139 5555 6666");
        walker.show(home);
        assertTrue("the detail shows the change", changed);
        assertTrue(ScreenWalker.texts(home).contains("有意向"));

        menu(home, home.getString(R.string.trail_del), null);
        walker.tapInDialog(home.getString(R.string.confirm));
        assertTrue("the lead was deleted", walker.until(home::isFinishing, 10));
        assertTrue("the search drops it", walker.until(() -> !ScreenWalker.texts(search).contains("东方电子有限公司"), 10));
        walker.show(search);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void aLeadBecomesANewCustomerAndALeadOfTheSameCompanyUpdatesIt() {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity main = logInToMain();
        Activity list = openCrmList(main, main.getString(R.string.menu_trail), TrailListActivity.class);
        assertTrue(walker.until(() -> list.findViewById(R.id.tv_right_next).isShown(), 10));
        create(list, "东方电子有限公司", "王强", "13911112222", null);

        Activity home = walker.openRow(list.findViewById(R.id.customer_list), "东方电子有限公司", TrailHomePageActivity.class, list);
        assertTrue(walker.awaitText(home, "东方电子有限公司", 10));
        Activity transfer = menu(home, home.getString(R.string.trail_transfer_customer), TrailTransferCustomerActivity.class);
        assertTrue("the new customer's page shows", walker.awaitText(transfer, "王强", 10));
        walker.tap(transfer, R.id.trail_transfer_sure_btn);
        assertEquals(transfer.getString(R.string.trail_tip_pool), ShadowToast.getTextOfLatestToast());
        assertFalse("a pool must be chosen", transfer.isFinishing());
        walker.tap(transfer, R.id.trail_transfer_customer_pool_btn);
        assertTrue(walker.until(() -> dialogList() != null, 10));
        walker.tapItem(dialogList(), "公共公海");
        walker.show(transfer);
        walker.tap(transfer, R.id.trail_transfer_sure_btn);
        assertTrue("the customer was made", walker.until(() -> ScreenWalker.dialogTexts().contains(transfer.getString(R.string.trail_add_cancel)), 10));
        walker.tapInDialog(transfer.getString(R.string.trail_add_cancel));
        assertTrue(walker.until(() -> transfer.isFinishing() && home.isFinishing(), 10));
        assertTrue("the list drops the lead", walker.until(() -> !ScreenWalker.texts(list).contains("东方电子有限公司"), 10));
        Activity contacts = openCrmList(main, main.getString(R.string.menu_contacts), ContactListActivity.class);
        assertTrue("the lead's person is the customer's contact", walker.awaitText(contacts, "王强", 10)
                && ScreenWalker.texts(contacts).contains("东方电子有限公司"));
        walker.show(contacts);

        create(list, "东方电子有限公司", "李雷", "13977778888", null);
        Activity again = walker.openRow(list.findViewById(R.id.customer_list), "东方电子有限公司", TrailHomePageActivity.class, list);
        assertTrue(walker.awaitText(again, "东方电子有限公司", 10));
        Activity repeat = menu(again, again.getString(R.string.trail_transfer_customer), TrailTransferCustomerActivity.class);
        assertTrue("the repeat shows the customer's and the lead's phone", walker.awaitText(repeat, "13911112222", 10)
                && ScreenWalker.texts(repeat).contains("13977778888"));
        walker.show(repeat);
        walker.tap(repeat, R.id.trail_transfer_sure_btn);
        assertTrue("the customer was updated", walker.until(() -> repeat.isFinishing() && again.isFinishing(), 10));
        assertTrue(walker.until(() -> !ScreenWalker.texts(list).contains("东方电子有限公司"), 10));

        Activity customers = openCrmList(main, main.getString(R.string.menu_customer), CustomerListActivity.class);
        assertTrue("the customer list shows the customer", walker.awaitText(customers, "东方电子有限公司", 10));
        Activity customer = walker.openRow(customers.findViewById(R.id.customer_list), "东方电子有限公司", CustomerHomePageActivity2.class, customers);
        assertTrue(walker.awaitText(customer, "资料", 10));
        walker.tapText(customer.findViewById(R.id.indicator), "资料");
        assertTrue("the customer has the lead's phone", drawnText(customer, "13977778888"));
        walker.show(customer);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void aLeadGoesToAColleagueAndALeadOfTheColleaguesCustomerFollowsIt() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        standIn.console().addMember(dbid, "13900139000", "other123", "李娜");
        Activity main = logInToMain();
        Activity list = openCrmList(main, main.getString(R.string.menu_trail), TrailListActivity.class);
        assertTrue(walker.until(() -> list.findViewById(R.id.tv_right_next).isShown(), 10));
        create(list, "南山科技有限公司", "赵敏", "13933334444", null);

        Activity home = walker.openRow(list.findViewById(R.id.customer_list), "南山科技有限公司", TrailHomePageActivity.class, list);
        assertTrue(walker.awaitText(home, "南山科技有限公司", 10));
        Activity contacts = menu(home, home.getString(R.string.trail_translate), ContactsActivity.class);
        assertTrue(walker.awaitText(contacts, "李娜", 10));
        walker.tapItem(ScreenWalker.find(contacts.findViewById(R.id.xlv_contacts), ListView.class), "李娜");
        walker.tap(contacts, R.id.btn_confirm);
        assertTrue(walker.until(contacts::isFinishing, 5));
        ScreenWalker.returnResult(contacts, home);
        assertTrue(walker.until(home::isFinishing, 10));
        assertTrue("my leads drop the lead", walker.until(() -> !ScreenWalker.texts(list).contains("南山科技有限公司"), 10));

        // The colleague's lead shows among all leads; it becomes the colleague's customer.
        walker.tap(list, R.id.center_ll);
        walker.tapItem(popupList(list, "centerPopupWindow"), list.getString(R.string.trail_all_title));
        assertTrue("all leads show the colleague's", walker.awaitText(list, "南山科技有限公司", 10));
        longPress(list.findViewById(R.id.customer_list), "南山科技有限公司");
        walker.show(list);
        walker.tap(list, R.id.btn_customer_transfer);
        assertEquals("only one's own leads move", list.getString(R.string.trail_tip_common_not_your), ShadowToast.getTextOfLatestToast());
        list.onBackPressed();
        Activity theirs = walker.openRow(list.findViewById(R.id.customer_list), "南山科技有限公司", TrailHomePageActivity.class, list);
        assertTrue(walker.awaitText(theirs, "南山科技有限公司", 10));
        Activity transfer = menu(theirs, theirs.getString(R.string.trail_transfer_customer), TrailTransferCustomerActivity.class);
        assertTrue(walker.awaitText(transfer, "赵敏", 10));
        walker.tap(transfer, R.id.trail_transfer_customer_pool_btn);
        assertTrue(walker.until(() -> dialogList() != null, 10));
        walker.tapItem(dialogList(), "公共公海");
        walker.tap(transfer, R.id.trail_transfer_sure_btn);
        assertTrue(walker.until(() -> ScreenWalker.dialogTexts().contains(transfer.getString(R.string.trail_add_cancel)), 10));
        walker.tapInDialog(transfer.getString(R.string.trail_add_cancel));
        assertTrue(walker.until(() -> transfer.isFinishing() && theirs.isFinishing(), 10));

        // A lead of the same company is the colleague's customer's: it can only go to the colleague.
        walker.tap(list, R.id.center_ll);
        walker.tapItem(popupList(list, "centerPopupWindow"), list.getString(R.string.trail_mine));
        create(list, "南山科技有限公司", "孙悦", "13966667777", null);
        Activity mine = walker.openRow(list.findViewById(R.id.customer_list), "南山科技有限公司", TrailHomePageActivity.class, list);
        assertTrue(walker.awaitText(mine, "南山科技有限公司", 10));
        Activity conflict = menu(mine, mine.getString(R.string.trail_transfer_customer), TrailTransferCustomerActivity.class);
        assertTrue("the conflict names the colleague", walker.awaitText(conflict, "李娜", 10));
        walker.show(conflict);
        walker.tap(conflict, R.id.trail_transfer_sure_btn);
        Activity members = walker.awaitStart(TrailTranfersMemberActivity.class, 10, conflict).activity;
        walker.tap(members, R.id.trail_tranfers_member_save);
        assertEquals(members.getString(R.string.trail_select_member), ShadowToast.getTextOfLatestToast());
        assertFalse("a member must be chosen", members.isFinishing());
        walker.tapItem((ListView) members.findViewById(R.id.trail_tranfers_member_listview), "李娜");
        walker.show(members);
        walker.tap(members, R.id.trail_tranfers_member_save);
        assertTrue("the lead went to the colleague", walker.until(members::isFinishing, 10));
        ScreenWalker.returnResult(members, conflict);
        assertTrue(walker.until(conflict::isFinishing, 10));
        assertTrue("my leads drop it", walker.until(() -> !ScreenWalker.texts(list).contains("南山科技有限公司"), 10));
        walker.show(list);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void aFailedLoadOffersARetryAndPullingTheSearchDownRefreshesIt() {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity main = logInToMain();
        Activity list = openCrmList(main, main.getString(R.string.menu_trail), TrailListActivity.class);
        assertTrue(walker.until(() -> list.findViewById(R.id.tv_right_next).isShown(), 10));
        create(list, "东方电子有限公司", "王强", "13911112222", null);
        walker.tap(list, R.id.ll_search);
        Activity search = walker.awaitStart(SearchNetWorkActivity.class, 10, list).activity;
        walker.type(search, R.id.xSearch, "东方");
        walker.tap(search, R.id.btn_cancel);
        assertTrue(walker.awaitText(search, "东方电子有限公司", 10));
        create(list, "东方科技有限公司", "李雷", "13977778888", null);
        ((PullToRefreshListView) search.findViewById(R.id.list)).setRefreshing();
        assertTrue("pulling the search down shows the new lead", walker.awaitText(search, "东方科技有限公司", 10));
        walker.show(search);
        search.finish();

        // The server goes away; sorting clears the list and its reload fails.
        standIn.server().stop();
        walker.tap(list, R.id.sort_header_create_layout);
        assertTrue("a failed load offers a retry", walker.awaitText(list, list.getString(R.string.common_load_fail_tips), 10));
        walker.show(list);
    }

    /** Creates a lead from the list's add menu (in the status, when one is given), and waits until the list shows it. */
    private void create(Activity list, String company, String name, String mobile, String status) {
        fill(openCreate(list), list, company, name, mobile, status);
    }

    /** Opens the new-lead form from the list's add menu. */
    private Activity openCreate(Activity list) {
        walker.tap(list, R.id.tv_right_next);
        Activity create = walker.openMenuItem(popupList(list), list.getString(R.string.add_trail), TrailCreateActivity.class, list);
        assertTrue("the form shows", walker.until(() -> field(create.findViewById(R.id.customer_create_detail), "公司名称") != null, 10));
        return create;
    }

    /** Fills the new-lead form, saves it, and waits until the list shows the lead. */
    private void fill(Activity create, Activity list, String company, String name, String mobile, String status) {
        View form = create.findViewById(R.id.customer_create_detail);
        type(field(form, "公司名称"), company);
        type(field(form, "姓名"), name);
        type(field(form, "手机"), mobile);
        if (status != null) {
            walker.tapText(form, "跟进状态");
            walker.tapItem(dialogList(), status);
        }
        walker.show(create);
        walker.tap(create, R.id.tv_right_next);
        assertTrue("the lead was saved", walker.until(create::isFinishing, 10));
        ScreenWalker.returnResult(create, list);
        assertTrue("the list shows the lead", walker.awaitText(list, company, 10));
    }

    /** Opens the home page's menu and picks the item; opens the activity of the type it starts, if any. */
    private Activity menu(Activity home, String item, Class<? extends Activity> type) {
        walker.tap(home, R.id.tv_right_next);
        View drawer = home.findViewById(R.id.right_menu);
        assertTrue("the menu opens", walker.drawnUntil(home, () -> ((android.support.v4.widget.DrawerLayout) home.findViewById(R.id.drawer_layout)).isDrawerOpen(drawer)));
        walker.show(home);
        walker.tapItem((ListView) home.findViewById(R.id.right_menu_list1), item);
        return type == null ? null : walker.awaitStart(type, 10, home).activity;
    }

    /** Waits until the screen shows the text, drawing its frames meanwhile (a drawer or a pager slides as it draws). */
    private boolean drawnText(Activity activity, String text) {
        return walker.drawnUntil(activity, () -> ScreenWalker.texts(activity).contains(text));
    }

    /** Presses the row showing the text long, as a user starts choosing rows. */
    private void longPress(View rows, String text) {
        View view = null;
        for (View found : rows.getTouchables()) {
            if (ScreenWalker.texts(found).contains(text) && found.isLongClickable()) {
                view = found;
            }
        }
        assertTrue("no row shows " + text, view != null && view.performLongClick());
        walker.until(() -> false, 1);
    }

    /** True when the list shows the first text above the second. */
    private static boolean order(Activity list, String first, String second) {
        java.util.List<String> texts = ScreenWalker.texts(list);
        return texts.contains(first) && texts.indexOf(first) < texts.indexOf(second);
    }

    /** The list of the dialog shown last. */
    private static ListView dialogList() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : ScreenWalker.find(dialog.getWindow().getDecorView(), ListView.class);
    }

    /** The list of the add menu the list shows (its "rightPopupWindow"). */
    private static ListView popupList(Activity activity) {
        return popupList(activity, "rightPopupWindow");
    }

    /** The list of the pop-up menu the list keeps in the field. */
    private static ListView popupList(Activity activity, String name) {
        try {
            java.lang.reflect.Field field = TrailListActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            View content = ((PopupWindow) field.get(activity)).getContentView();
            return content instanceof ListView ? (ListView) content : ScreenWalker.find(content, ListView.class);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
