/*
 * Drives the customer screens end to end under Robolectric: each test seeds a company, its members
 * and its customers through standIn.console(), signs in with logInToMain, then walks the screens
 * through walker with taps, typing and waits, and checks what lists, dialogs and toasts show. A
 * screen started by a tap is caught with awaitStart, and once a screen is seen finishing its
 * result is passed back with ScreenWalker.returnResult before the caller is read again. Private
 * helpers read rows from list adapters, drive pull gestures, pagers and drawers one step at a
 * time, and reach popup menus through private fields by reflection. Every test ends by asserting
 * that standIn.console().unanswered() is empty.
 */
package com.elvania.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elvania.crm.activity.ContactsActivity;
import com.elvania.crm.activity.FilterActivity;
import com.elvania.crm.activity.SearchNetWorkActivity;
import com.elvania.crm.activity.customer.CommonRelativeActivity;
import com.elvania.crm.activity.customer.CustCheckingDetailActivity;
import com.elvania.crm.activity.customer.CustomerCheckingActivity;
import com.elvania.crm.activity.customer.CustomerCreateActivity;
import com.elvania.crm.activity.customer.CustomerHomePageActivity2;
import com.elvania.crm.activity.customer.CustomerListActivity;
import com.elvania.crm.activity.customer.HighSeasCustomerListActivity;
import com.elvania.crm.activity.customer.MyCollectCustomerActivity;
import com.elvania.crm.activity.customer.NearByCustomerActivity;
import com.elvania.crm.activity.customer.SearchCustomerActivity;
import com.elvania.crm.activity.SearchActivity;
import com.elvania.crm.activity.customer.CustomerDocumentFrament;
import com.elvania.crm.activity.customer.PaticipantActivity;
import com.elvania.crm.activity.document.DocumentInputActivity;
import com.elvania.crm.activity.document.DocumentUploadActivity;
import com.elvania.crm.activity.mail.FileExplorerActivity;
import com.elvania.crm.activity.customer.RelatedInfoActivity;
import com.elvania.crm.activity.customer.TagPreviewActivity;
import com.elvania.crm.activity.tag.TagActivity;
import com.elvania.crm.activity.tag.TagManagerActivity;
import com.elvania.crm.activity.tag.TagCreateActivity;
import com.elvania.crm.data.model.customer.saas.Customer;
import com.elvania.crm.fragment.fiter.ComboboxFilterActivity;
import com.elvania.crm.fragment.fiter.DateFilterActivity;
import com.elvania.crm.fragment.fiter.SalesAmountFilterActivity;
import com.elvania.crm.fragment.fiter.TextFilterActivity;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Customers, from the CRM tab: create a customer and find it; the list's paging, refresh, sort,
 * filters and search; create with custom fields, a tag and an area, and the duplicate check; the
 * home page's follow, edit, dynamics and delete; sharing, participants and transfer; the pool (high
 * seas); nearby customers and their map around the device's fix, my collection and its searches;
 * tags; a customer's documents (an uploaded one opens from them); its related contacts, tasks and mail; the customers near the one a
 * notification names; a marketing activity's customers; placing a customer at a place
 * found around the device's fix; and the refusals the screens show.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomerTest extends SignInSteps {

    /**
     * A customer is created through the list's add menu, with the form filled by its field labels.
     * After saving, the app either closes the form or first asks about adding a contact, so both
     * outcomes are accepted before the new row is looked for.
     */
    @Test
    public void aCreatedCustomerShowsInTheListAndItsHomePage() {
        // The account is registered before logInToMain, so the sign-in has a user and a company to
        // find.
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity main = logInToMain();
        Activity list = openCrmList(main, main.getString(R.string.menu_customer), CustomerListActivity.class);
        // The condition is never true, so until runs out its whole span of 2. It serves as a plain
        // wait for the list's first load to settle before the header button is tapped.
        walker.until(() -> false, 2);

        // tv_right_next opens the list's popup menu. popupList then reads that menu out of the
        // activity's private rightPopupWindow field.
        walker.tap(list, R.id.tv_right_next);
        Activity create = walker.openMenuItem(popupList(list), list.getString(R.string.customer_add_customer), CustomerCreateActivity.class, list);
        // The form's fields are built after it loads, so the wait is on the labelled field
        // existing rather than on the activity starting.
        assertTrue("the form shows", walker.until(() -> field(create.findViewById(R.id.customer_create_detail), "客户名称") != null, 10));
        View form = create.findViewById(R.id.customer_create_detail);
        type(field(form, "客户名称"), "东方电子有限公司");
        type(field(form, "电话"), "02088886666");
        walker.show(create);
        walker.tap(create, R.id.tv_right_next);
        // Saving ends one of two ways: a dialog offering to add a contact
        // (customer_tip_add_contact), or the form finishing at once. Polling for either keeps the
        // test independent of which one the app takes.
        assertTrue("the customer was saved", walker.until(
                () -> ScreenWalker.dialogTexts().contains(create.getString(R.string.customer_tip_add_contact)) || create.isFinishing(), 10));
        // In the dialog case, cancelling the offer is what makes the form finish; the assertion
        // below holds for both paths.
        if (!create.isFinishing()) {
            walker.tapInDialog(create.getString(R.string.cancel));
        }
        assertTrue(create.isFinishing());
        // The result goes back to the list only once the form is known to be finishing.
        ScreenWalker.returnResult(create, list);
        assertTrue("the list shows the customer",
                walker.awaitText(list, "东方电子有限公司", 10));
        walker.show(list);

        // openRow taps the row showing the name in the list and waits for the home page to start
        // from list.
        Activity home = walker.openRow(list.findViewById(R.id.customer_list), "东方电子有限公司", CustomerHomePageActivity2.class, list);
        assertTrue("the home page shows the name", walker.awaitText(home, "东方电子有限公司", 10));
        walker.show(home);
        // A request the app made that the console had no answer for would be listed here; an empty
        // list means every call was answered.
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /**
     * Twenty-two customers give one full page of 20 and a second page of 2, which is what the
     * paging assertions count.
     */
    @Test
    public void theListPagesRefreshesSortsFiltersAndSearches() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        for (int i = 1; i <= 22; i++) {
            Map<String, String> values = new HashMap<>();
            values.put("name", String.format("客户%02d", i));
            // The level cycles with i % 3, and index 0 falls on 3, 6, 9, 12, 15, 18 and 21. So
            // once the text filter has run, only 12, 15 and 18 keep the first level.
            values.put("level", new String[] {"重点客户", "普通客户", "小客户"}[i % 3]);
            // Amounts are i times 1000. The 13000 to 20000 range later keeps 15 (15000) and 18
            // (18000) and drops 12 (12000).
            values.put("amount", String.valueOf(i * 1000));
            // Customer 18 alone gets no creation time in its values. The assertions below expect
            // it first when the newest come first, last when the oldest come first, and alone
            // after the this-week date filter.
            if (i != 18) {
                values.put("createdDate", String.format("2025-01-%02d 09:00:00", i));
            }
            standIn.console().addCustomer(dbid, PHONE, values);
        }
        Activity main = logInToMain();
        Activity list = openCrmList(main, main.getString(R.string.menu_customer), CustomerListActivity.class);
        PullToRefreshListView rows = (PullToRefreshListView) list.findViewById(R.id.customer_list);
        // The first page holds 20 rows; waiting on the count avoids reading a half-loaded adapter.
        assertTrue("the first page shows, newest first", walker.until(() -> names(rows).size() == 20, 10));
        // With the newest first, 18 leads, followed by 22 and 21 by their creation days.
        assertEquals(Arrays.asList("客户18", "客户22", "客户21"), names(rows).subList(0, 3));

        // Pulling up from the bottom asks for the next page. The remaining 2 bring the count to
        // 22, with 01, the oldest, last.
        pull(rows, false);
        assertTrue("pulling up loads the next page", walker.until(() -> names(rows).size() == 22, 10));
        assertEquals("客户01", names(rows).get(21));

        // The list is already sorted by creation time with the newest first, so tapping that
        // header again flips the order. The reload starts over at one page of 20 with 01 on top.
        walker.tap(list, R.id.sort_header_update_layout);
        assertTrue("tapping the creation time again sorts oldest first",
                walker.until(() -> names(rows).size() == 20 && "客户01".equals(names(rows).get(0)), 10));

        // This customer's creation time is older than all the others. In the now oldest-first
        // order it must head the list once the first page is reloaded.
        Map<String, String> late = new HashMap<>();
        late.put("name", "客户00");
        late.put("createdDate", "2024-12-31 09:00:00");
        standIn.console().addCustomer(dbid, PHONE, late);
        // Pulling down from the top reloads the first page, which picks up the customer just added
        // through the console.
        pull(rows, true);
        assertTrue("pulling down reloads the first page", walker.until(() -> "客户00".equals(first(rows)), 10));

        // Filters stack: each filter call adds a condition to those already applied, which is why
        // every expected list below is a subset of the one before.
        filter(list, "客户名称", TextFilterActivity.class, filter -> type((TextView) filter.findViewById(R.id.text_filter_info), "客户1"));
        // The names holding the text are 10 to 19, in oldest-first order with 18 at the end
        // because it has no set creation time. The names 00, 01 to 09 and 20 to 22 do not hold the
        // text.
        awaitNames("the text filter narrows the list", rows, "客户10", "客户11", "客户12", "客户13", "客户14", "客户15", "客户16", "客户17", "客户19", "客户18");
        filter(list, "客户级别", ComboboxFilterActivity.class,
                filter -> walker.tapItem((ListView) filter.findViewById(R.id.filter_list_fragment_listview), "重点客户"));
        awaitNames("the combo box filter narrows it", rows, "客户12", "客户15", "客户18");
        filter(list, "年营业额", SalesAmountFilterActivity.class, filter -> {
            type((TextView) filter.findViewById(R.id.sale_amount_one_ed), "13000");
            type((TextView) filter.findViewById(R.id.sale_amount_two_ed), "20000");
        });
        awaitNames("the amount filter narrows it", rows, "客户15", "客户18");
        // The date filter's this-week item keeps only 18 of the remaining 15 and 18.
        filter(list, "创建日期", DateFilterActivity.class, filter -> walker.tapItem(
                (ListView) filter.findViewById(R.id.filter_list_fragment_listview), list.getString(R.string.work_report_filter_item_this_week)));
        awaitNames("the date filter narrows it", rows, "客户18");
        walker.show(list);

        // Search runs on its own screen, SearchNetWorkActivity, with its own list. Typing fills
        // xSearch, and btn_cancel is tapped before the results are read.
        walker.tap(list, R.id.ll_search);
        Activity search = walker.awaitStart(SearchNetWorkActivity.class, 10, list).activity;
        walker.type(search, R.id.xSearch, "客户2");
        walker.tap(search, R.id.btn_cancel);
        PullToRefreshListView found = (PullToRefreshListView) search.findViewById(R.id.list);
        // Only 20, 21 and 22 hold the text, and the search lists them newest first regardless of
        // the list's oldest-first sort.
        awaitNames("the search finds the names holding the text", found, "客户22", "客户21", "客户20");
        walker.show(search);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /**
     * A colleague's customer is seeded before sign-in, so the duplicate check later has a match
     * the user does not own.
     */
    @Test
    public void aCustomerWithItsFieldsTagAndAreaIsFoundByTheDuplicateCheck() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        standIn.console().addMember(dbid, "13900139000", PASSWORD, "李娜");
        Map<String, String> theirs = new HashMap<>();
        theirs.put("name", "星河电子");
        standIn.console().addCustomer(dbid, "13900139000", theirs);
        Activity main = logInToMain();
        Activity list = openCrmList(main, main.getString(R.string.menu_customer), CustomerListActivity.class);
        // A plain wait of 2, as in the first test, before the add menu is opened.
        walker.until(() -> false, 2);
        walker.tap(list, R.id.tv_right_next);
        Activity create = walker.openMenuItem(popupList(list), list.getString(R.string.customer_add_customer), CustomerCreateActivity.class, list);
        assertTrue("the form shows", walker.until(() -> field(create.findViewById(R.id.customer_create_detail), "客户名称") != null, 10));
        View form = create.findViewById(R.id.customer_create_detail);
        type(field(form, "客户名称"), "东方电子有限公司");
        type(field(form, "年营业额"), "50000");
        walker.show(create);
        // Tapping the level field opens a dialog with a list; pickInDialog taps the row in
        // whichever dialog was shown last.
        walker.tapText(form, "客户级别");
        pickInDialog("重点客户");

        // The tag field opens TagActivity, whose header button creates a tag in TagCreateActivity.
        // After saving, the new tag comes back shown as chosen, and tv_confirm carries the choice
        // back into the form.
        walker.tapText(form, list.getString(R.string.task_tag));
        Activity tags = walker.awaitStart(TagActivity.class, 10, create).activity;
        walker.tap(tags, R.id.tv_right_next);
        Activity newTag = walker.awaitStart(TagCreateActivity.class, 10, tags).activity;
        walker.type(newTag, R.id.et_name, "重要");
        walker.show(newTag);
        walker.tap(newTag, R.id.tv_save);
        assertTrue("the tag is saved", walker.until(newTag::isFinishing, 10));
        // Each finished screen's result goes back one level at a time: the new tag to the tag list
        // here, then the tag list to the form below.
        ScreenWalker.returnResult(newTag, tags);
        assertTrue("the new tag shows, chosen", walker.awaitText(tags, "重要", 10));
        walker.show(tags);
        walker.tap(tags, R.id.tv_confirm);
        ScreenWalker.returnResult(tags, create);

        // The area picker is a dialog. Confirming it without changing anything keeps its starting
        // choice, which the details page must later show as the province, city and district
        // asserted below.
        walker.tapText(form, "所在地区");
        assertTrue("the area picker shows", walker.until(() -> ScreenWalker.dialogTexts().contains(list.getString(R.string.confirm)), 10));
        walker.tapInDialog(list.getString(R.string.confirm));
        walker.show(create);
        // Saving ends with either the add-contact offer or the form finishing, and both are
        // handled as in the first test.
        walker.tap(create, R.id.tv_right_next);
        assertTrue("the customer was saved", walker.until(
                () -> ScreenWalker.dialogTexts().contains(create.getString(R.string.customer_tip_add_contact)) || create.isFinishing(), 10));
        if (!create.isFinishing()) {
            walker.tapInDialog(create.getString(R.string.cancel));
        }
        ScreenWalker.returnResult(create, list);
        assertTrue("the list shows the customer", walker.awaitText(list, "东方电子有限公司", 10));
        Activity home = walker.openRow(list.findViewById(R.id.customer_list), "东方电子有限公司", CustomerHomePageActivity2.class, list);
        assertTrue("the home page shows the name", walker.awaitText(home, "东方电子有限公司", 10));
        // The details tab is not the pager's first page, so a scroll past zero means the pager has
        // moved to it.
        walker.tapText(home.getWindow().getDecorView(), "资料");
        assertTrue("the details page shows", walker.until(() -> settled(home) > 0, 10));
        // fragmentView finds the details fragment's view inside the home page, and its fields are
        // then read by their labels.
        View details = ScreenWalker.fragmentView(home, com.elvania.crm.fragment.customer.CustomerDetailFragment.class);
        assertTrue(ScreenWalker.texts(details).contains("重要"));
        assertEquals("重点客户", String.valueOf(field(details, "客户级别").getText()));
        assertEquals("50000", String.valueOf(field(details, "年营业额").getText()));
        // The area field holds the province, city and district joined by commas.
        assertEquals("广东省,广州市,天河区", String.valueOf(field(details, "所在地区").getText()));
        walker.show(home);
        // Both screens are finished, so the check screen starts from main without them on top.
        home.finish();
        list.finish();

        // The duplicate check opens from the CRM tab like a list. Its hint text shows once the
        // check's kinds have loaded, which must happen before a search is typed.
        Activity checking = openCrmList(main, main.getString(R.string.customer_checking), CustomerCheckingActivity.class);
        assertTrue("the check's kinds load", walker.awaitText(checking, "请输入客户名称", 10));
        walker.type(checking, R.id.customer_checking_et, "电子");
        walker.tap(checking, R.id.customer_checking_search);
        // Searching for part of a name matches both the user's customer and the colleague's.
        assertTrue("the check finds both customers holding the name", walker.until(
                () -> ScreenWalker.texts(checking).containsAll(Arrays.asList("东方电子有限公司", "星河电子")), 10));
        walker.show(checking);
        // A customer owned by someone else opens CustCheckingDetailActivity, which names its
        // owner; the user's own customer opens its home page.
        Activity detail = walker.openRow(checking.findViewById(R.id.listView), "星河电子", CustCheckingDetailActivity.class, checking);
        assertTrue("a colleague's customer shows its owner", walker.awaitText(detail, "李娜负责的客户", 10));
        walker.show(detail);
        Activity mine = walker.openRow(checking.findViewById(R.id.listView), "东方电子有限公司", CustomerHomePageActivity2.class, checking);
        assertTrue("the user's own opens its home page", walker.awaitText(mine, "东方电子有限公司", 10));
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /** Moves the activity's pager on towards the page chosen (as it does frame by frame); answers how far it has scrolled. */
    private static int settled(Activity activity) {
        View pager = activity.findViewById(R.id.viewpager);
        // computeScroll moves the pager's scroller one step, as a drawing frame would, so polling
        // this through until lets a page swipe run to its end. A scroll of 0 means the first page
        // is shown, and any positive value a later one.
        pager.computeScroll();
        return pager.getScrollX();
    }

    /** Opens the home page's side menu (it slides in frame by frame) and picks the item of its upper list. */
    private void menu(Activity home, String item) {
        // tv_right_next on the home page opens the drawer that holds the side menu.
        walker.tap(home, R.id.tv_right_next);
        ListView items = (ListView) home.findViewById(R.id.right_menu_list1);
        assertTrue("the menu opens", walker.until(() -> {
            // Each poll advances the drawer's slide by one step. The list counts as open only once
            // it is shown and has laid-out rows to tap.
            home.findViewById(R.id.drawer_layout).computeScroll();
            return items.isShown() && items.getChildCount() > 0;
        }, 5));
        walker.tapItem(items, item);
    }

    /** Picks the row of the list in the dialog shown last. */
    private void pickInDialog(String text) {
        // ShadowDialog.getLatestDialog gives the dialog shown last, so this must run after the
        // dialog with the list opens and before any other dialog shows. The first ListView found
        // in its window is the one tapped.
        walker.tapItem(ScreenWalker.find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class), text);
    }

    /**
     * The h960dp qualifier makes the screen taller, so more of each page is laid out and rows
     * further down are among the lists' children. Following, editing and deleting all go through
     * the home page. The edit must then show in the dynamics feed, and following must put the
     * customer in the followed list.
     */
    @Test
    @Config(qualifiers = "h960dp")
    public void theHomePageFollowsEditsShowsItsDynamicsAndDeletes() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Map<String, String> values = new HashMap<>();
        values.put("name", "东方电子有限公司");
        values.put("tel", "02088886666");
        standIn.console().addCustomer(dbid, PHONE, values);
        Activity main = logInToMain();
        Activity list = openCrmList(main, main.getString(R.string.menu_customer), CustomerListActivity.class);
        assertTrue("the list shows the customer", walker.awaitText(list, "东方电子有限公司", 10));
        Activity home = walker.openRow(list.findViewById(R.id.customer_list), "东方电子有限公司", CustomerHomePageActivity2.class, list);
        assertTrue("the home page shows the name", walker.awaitText(home, "东方电子有限公司", 10));

        // customer_homepage_focus follows the customer, and the toast is the only sign of success
        // the page gives.
        walker.tap(home, R.id.customer_homepage_focus);
        assertTrue("following is saved", walker.until(
                () -> list.getString(R.string.customer_followed_success).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 10));

        menu(home, list.getString(R.string.customer_detail_edit));
        Activity edit = walker.awaitStart(CustomerCreateActivity.class, 10, home).activity;
        assertTrue("the form shows the saved values", walker.until(
                () -> field(edit.findViewById(R.id.customer_create_detail), "电话") != null, 10));
        View form = edit.findViewById(R.id.customer_create_detail);
        // Spaces are removed before comparing because the field may show the number grouped. The
        // saved value must come back unchanged in the edit form.
        assertEquals("02088886666", String.valueOf(field(form, "电话").getText()).replace(" ", ""));
        type(field(form, "电话"), "02066668888");
        walker.show(edit);
        walker.tap(edit, R.id.tv_right_next);
        assertTrue("the change is saved", walker.until(edit::isFinishing, 10));
        ScreenWalker.returnResult(edit, home);
        walker.tapText(home.getWindow().getDecorView(), "资料");
        // Details is a later page of the home pager, so a positive scroll means it has been
        // reached.
        assertTrue("the details page shows", walker.until(() -> settled(home) > 0, 10));
        View details = ScreenWalker.fragmentView(home, com.elvania.crm.fragment.customer.CustomerDetailFragment.class);
        assertTrue("the details show the change", walker.until(
                () -> String.valueOf(field(details, "电话").getText()).replace(" ", "").equals("02066668888"), 10));

        walker.tapText(home.getWindow().getDecorView(), list.getString(R.string.menu_dynamic));
        // Dynamics is the pager's first page, so a scroll of 0 means the pager has come back to
        // it.
        assertTrue("the dynamics page shows", walker.until(() -> settled(home) == 0, 10));
        // The feed is refreshed by pulling down, so it loads the entry written by the edit just
        // saved.
        pull((PullToRefreshListView) ScreenWalker.fragmentView(home, com.elvania.crm.fragment.DynamicFragment.class).findViewById(R.id.dynamic_list), true);
        assertTrue("the dynamics show the edit", walker.awaitText(home, "修改了客户：东方电子有限公司", 10));
        walker.show(home);

        // The list is finished and a fresh one opened, so the followed view starts from a new
        // load.
        list.finish();
        Activity followed = openCrmList(main, main.getString(R.string.menu_customer), CustomerListActivity.class);
        assertTrue("the list shows the customer", walker.awaitText(followed, "东方电子有限公司", 10));
        // center_ll opens a second popup, held in the field centerPopupWindow. Its
        // customer_attention item shows only the followed customers.
        walker.tap(followed, R.id.center_ll);
        walker.tapItem(popupList(followed, "centerPopupWindow"), list.getString(R.string.customer_attention));
        assertTrue("the followed customers show it", walker.until(() -> names(
                (PullToRefreshListView) followed.findViewById(R.id.customer_list)).equals(Arrays.asList("东方电子有限公司")), 10));
        walker.show(followed);

        Activity again = walker.openRow(followed.findViewById(R.id.customer_list), "东方电子有限公司", CustomerHomePageActivity2.class, followed);
        assertTrue("the home page shows the name", walker.awaitText(again, "东方电子有限公司", 10));
        // Deleting from the side menu asks for confirmation. After it the home page finishes, and
        // the followed list, its only customer gone, must be empty.
        menu(again, list.getString(R.string.customer_delete));
        walker.tapInDialog(list.getString(R.string.confirm));
        assertTrue("the customer is deleted", walker.until(again::isFinishing, 10));
        assertTrue("the list drops it", walker.until(() -> names(
                (PullToRefreshListView) followed.findViewById(R.id.customer_list)).isEmpty(), 10));
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /**
     * Sharing, adding a participant and transferring each pick a colleague in ContactsActivity
     * through pickColleague. After the transfer the customer belongs to another member, so the
     * user's own list, reloaded by a pull, has no rows.
     */
    @Test
    @Config(qualifiers = "h960dp")
    public void aCustomerIsSharedGainsAParticipantAndIsTransferred() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        standIn.console().addMember(dbid, "13900139000", PASSWORD, "李娜");
        standIn.console().addMember(dbid, "13700137000", PASSWORD, "王强");
        Map<String, String> values = new HashMap<>();
        values.put("name", "东方电子有限公司");
        standIn.console().addCustomer(dbid, PHONE, values);
        Activity main = logInToMain();
        Activity list = openCrmList(main, main.getString(R.string.menu_customer), CustomerListActivity.class);
        assertTrue("the list shows the customer", walker.awaitText(list, "东方电子有限公司", 10));
        Activity home = walker.openRow(list.findViewById(R.id.customer_list), "东方电子有限公司", CustomerHomePageActivity2.class, list);
        assertTrue("the home page shows the name", walker.awaitText(home, "东方电子有限公司", 10));

        menu(home, list.getString(R.string.contact_share));
        pickColleague(home, "李娜");
        assertTrue("the sharing is saved", walker.until(() -> list.getString(R.string.customer_add_cust_success)
                .equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 10));

        // The related info page lists rows such as participants. Tapping sale_emps opens
        // PaticipantActivity, which must list the owner and the colleague the customer was shared
        // with.
        walker.tapText(home.getWindow().getDecorView(), "相关信息");
        assertTrue("the related info page shows", walker.until(() -> settled(home) > 0, 10));
        walker.tapItem(((PullToRefreshListView) ScreenWalker.fragmentView(home, com.elvania.crm.fragment.customer.RelatedInfoFragment.class)
                .findViewById(R.id.relatedinfo_list)).getRefreshableView(), list.getString(R.string.sale_emps));
        Activity people = walker.awaitStart(PaticipantActivity.class, 10, home).activity;
        assertTrue("the owner and the colleague shared with show", walker.until(
                () -> ScreenWalker.texts(people).containsAll(Arrays.asList("张伟", "李娜")), 10));
        // Adding a participant opens the colleague picker from the participants screen. The new
        // participant must show on that screen once the picker's result is returned.
        walker.tapText(people.getWindow().getDecorView(), list.getString(R.string.customer_sales_charge_add));
        pickColleague(people, "王强");
        assertTrue("the participant is saved and shows", walker.until(() -> ScreenWalker.texts(people).contains("王强"), 10));
        walker.show(people);
        people.finish();

        menu(home, list.getString(R.string.translate_customer));
        pickColleague(home, "王强");
        assertTrue("the transfer is saved", walker.until(() -> list.getString(R.string.customer_transfer_success)
                .equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 10));
        home.finish();
        // The list still holds its old rows until it is pulled down and reloaded.
        pull((PullToRefreshListView) list.findViewById(R.id.customer_list), true);
        assertTrue("the user's own customers no longer hold it", walker.until(() -> names(
                (PullToRefreshListView) list.findViewById(R.id.customer_list)).isEmpty(), 10));
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /**
     * Customers created from the pool stay in it. Claiming moves one to the user, allocating moves
     * one to a colleague, and the home page's public_customer item sends one back.
     */
    @Test
    @Config(qualifiers = "h960dp")
    public void thePoolTakesNewCustomersWhichAreClaimedAllocatedAndReturned() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        standIn.console().addMember(dbid, "13900139000", PASSWORD, "李娜");
        Activity main = logInToMain();
        Activity pool = openCrmList(main, main.getString(R.string.highSeas_customer), HighSeasCustomerListActivity.class);
        PullToRefreshListView rows = (PullToRefreshListView) pool.findViewById(R.id.customer_list);
        // Each name goes through its own form: the pool's header button opens
        // CustomerCreateActivity, and the pool must show the new row once the result is returned.
        for (String name : new String[] {"南方贸易", "北方贸易"}) {
            walker.tap(pool, R.id.tv_right_next);
            Activity create = walker.awaitStart(CustomerCreateActivity.class, 10, pool).activity;
            assertTrue("the form shows", walker.until(() -> field(create.findViewById(R.id.customer_create_detail), "客户名称") != null, 10));
            type(field(create.findViewById(R.id.customer_create_detail), "客户名称"), name);
            walker.tap(create, R.id.tv_right_next);
            assertTrue("the pool customer is saved", walker.until(create::isFinishing, 10));
            ScreenWalker.returnResult(create, pool);
            assertTrue("the pool shows it", walker.until(() -> names(rows).contains(name), 10));
        }
        walker.show(pool);

        // Claim and allocate are buttons inside each pool row, so the row is found by name and its
        // button is tapped by its text.
        walker.tapText(rowOf(rows, "南方贸易"), pool.getString(R.string.highSea_customer_operate_claim));
        assertTrue("claiming takes it out of the pool", walker.until(() -> names(rows).equals(Arrays.asList("北方贸易")), 10));
        // Allocating asks for confirmation first and then opens the colleague picker. The pool is
        // empty once the allocated row leaves it.
        walker.tapText(rowOf(rows, "北方贸易"), pool.getString(R.string.highSea_customer_operate_allocate));
        walker.tapInDialog(pool.getString(R.string.confirm));
        pickColleague(pool, "李娜");
        assertTrue("allocating takes it out of the pool", walker.until(() -> names(rows).isEmpty(), 10));
        walker.show(pool);
        pool.finish();

        // Of the two customers, only the claimed one belongs to the user; the allocated one is the
        // colleague's and does not show.
        Activity list = openCrmList(main, main.getString(R.string.menu_customer), CustomerListActivity.class);
        assertTrue("the claimed customer is the user's own", walker.until(
                () -> names((PullToRefreshListView) list.findViewById(R.id.customer_list)).equals(Arrays.asList("南方贸易")), 10));
        Activity home = walker.openRow(list.findViewById(R.id.customer_list), "南方贸易", CustomerHomePageActivity2.class, list);
        assertTrue("the home page shows the name", walker.awaitText(home, "南方贸易", 10));
        // Sending the customer back asks for confirmation, and open_single_success is the toast
        // shown on success.
        menu(home, list.getString(R.string.public_customer));
        walker.tapInDialog(list.getString(R.string.confirm));
        assertTrue("the customer goes back to the pool", walker.until(() -> list.getString(R.string.open_single_success)
                .equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 10));
        home.finish();
        list.finish();
        // A freshly opened pool must hold the returned customer alone.
        Activity again = openCrmList(main, main.getString(R.string.highSeas_customer), HighSeasCustomerListActivity.class);
        assertTrue("the pool shows it again", walker.until(() -> names(
                (PullToRefreshListView) again.findViewById(R.id.customer_list)).equals(Arrays.asList("南方贸易")), 10));
        walker.show(again);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /**
     * Tags are made in the tag manager, renamed and deleted there, and put on one customer from
     * its list row. The tag is then used as a list filter and opened from the customer's details
     * in TagPreviewActivity.
     */
    @Test
    public void tagsAreManagedPutOnACustomerFilteredByAndPreviewed() {
        Activity main = withCustomers(new String[][] {{"东方电子"}, {"西部电子"}}, "name");
        Activity list = openCrmList(main, main.getString(R.string.menu_customer), CustomerListActivity.class);
        PullToRefreshListView rows = (PullToRefreshListView) list.findViewById(R.id.customer_list);
        assertTrue("the list shows the customers", walker.until(() -> names(rows).size() == 2, 10));
        walker.tap(list, R.id.tv_right_next);
        Activity manager = walker.openMenuItem(popupList(list), list.getString(R.string.tag_manager), TagManagerActivity.class, null);
        // The manager's list is the refreshable view inside its PullToRefreshListView, and rowOf
        // later searches its laid-out children.
        ListView tags = ((PullToRefreshListView) manager.findViewById(R.id.listview)).getRefreshableView();
        for (String name : new String[] {"重要", "待跟进"}) {
            walker.tap(manager, R.id.tv_right_next);
            Activity create = walker.awaitStart(TagCreateActivity.class, 10, manager).activity;
            walker.type(create, R.id.et_name, name);
            walker.tap(create, R.id.tv_save);
            assertTrue("the tag is saved", walker.until(create::isFinishing, 10));
            ScreenWalker.returnResult(create, manager);
            assertTrue("the manager shows it", walker.awaitText(manager, name, 10));
        }
        // Each manager row carries its own edit and delete buttons, so the row is picked by the
        // tag's name and the button by its label.
        walker.tapText(rowOf(tags, "重要"), list.getString(R.string.edit));
        Activity edit = walker.awaitStart(TagCreateActivity.class, 10, manager).activity;
        walker.type(edit, R.id.et_name, "很重要");
        walker.tap(edit, R.id.tv_save);
        assertTrue("the change is saved", walker.until(edit::isFinishing, 10));
        ScreenWalker.returnResult(edit, manager);
        walker.tapText(rowOf(tags, "待跟进"), list.getString(R.string.delete));
        walker.tapInDialog(list.getString(R.string.confirm));
        // texts gives the shown strings as a collection, so contains matches whole strings only.
        // The renamed tag's text holds the old name as a part, yet contains of the old name is
        // still false.
        assertTrue("the renamed tag shows and the deleted one is gone", walker.until(() -> ScreenWalker.texts(manager).contains("很重要")
                && !ScreenWalker.texts(manager).contains("待跟进") && !ScreenWalker.texts(manager).contains("重要"), 10));
        walker.show(manager);
        manager.finish();

        // The tag button in the customer's own list row opens TagActivity for that customer.
        walker.tapText(rowOf(rows.getRefreshableView(), "东方电子"), list.getString(R.string.task_tag));
        Activity choose = walker.awaitStart(TagActivity.class, 10, list).activity;
        assertTrue("the tags show", walker.awaitText(choose, "很重要", 10));
        // The tag is chosen by tapping its name inside its row, before confirming.
        walker.tapText(rowOf(((PullToRefreshListView) choose.findViewById(R.id.listview)).getRefreshableView(), "很重要"), "很重要");
        walker.tap(choose, R.id.tv_confirm);
        assertTrue("the customer's tags are saved", walker.until(choose::isFinishing, 10));
        ScreenWalker.returnResult(choose, list);

        // The tag filter is a combo box filter on the field labelled task_tag, and only the tagged
        // customer passes it.
        filter(list, list.getString(R.string.task_tag), ComboboxFilterActivity.class,
                filter -> walker.tapItem((ListView) filter.findViewById(R.id.filter_list_fragment_listview), "很重要"));
        awaitNames("the tag filter narrows the list", rows, "东方电子");
        Activity home = walker.openRow(rows, "东方电子", CustomerHomePageActivity2.class, list);
        assertTrue("the home page shows the name", walker.awaitText(home, "东方电子", 10));
        walker.tapText(home.getWindow().getDecorView(), "资料");
        assertTrue("the details page shows", walker.until(() -> settled(home) > 0, 10));
        View details = ScreenWalker.fragmentView(home, com.elvania.crm.fragment.customer.CustomerDetailFragment.class);
        // Tapping the tag on the details page starts TagPreviewActivity, which is caught without
        // naming a caller.
        walker.tapText(details, "很重要");
        Activity preview = walker.awaitStart(TagPreviewActivity.class, 10).activity;
        assertTrue("the preview shows the tag", walker.awaitText(preview, "很重要", 10));
        walker.show(preview);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    @Config(qualifiers = "h960dp")
    public void theCustomersNearTheDeviceShow() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        String[][] places = {{"东方电子", "23.1291", "113.2644"}, {"珠江贸易", "23.1200", "113.2800"}, {"西部电子", "39.9042", "116.4074"}};
        for (String[] place : places) {
            Map<String, String> values = new HashMap<>();
            values.put("name", place[0]);
            values.put("lat", place[1]);
            values.put("lng", place[2]);
            standIn.console().addCustomer(dbid, PHONE, values);
        }
        // The fix is set before sign-in, so it is in place when the nearby screen asks for the
        // location.
        deviceAt(23.1300, 113.2650);
        Activity main = logInToMain();
        Activity nearby = openCrmList(main, main.getString(R.string.nearby_customer), NearByCustomerActivity.class);
        View page = ScreenWalker.fragmentView(nearby, com.elvania.crm.fragment.customer.NearbyListFragment.class);
        PullToRefreshListView rows = (PullToRefreshListView) page.findViewById(R.id.list_listView);
        awaitNames("the customers within reach of the device's fix show, nearest first", rows, "东方电子", "珠江贸易");
        walker.show(nearby);

        // The list page's header button switches to the map fragment.
        walker.tap(page, R.id.tv_right_next);
        View map = ScreenWalker.fragmentView(nearby, com.elvania.crm.fragment.customer.NearbyMapFragment.class);
        com.amap.api.maps2d.AMap shown = ScreenWalker.find(map, com.amap.api.maps2d.MapView.class).getMap();
        // Markers are added after the map loads, so the wait is on any marker showing.
        assertTrue("the map marks the customers within its view around the fix", walker.until(() -> !shown.getMapScreenMarkers().isEmpty(), 10));
        // The camera is centred on the fix itself, 23.13 and 113.265 within 0.001 degrees.
        assertEquals(23.13, shown.getCameraPosition().target.latitude, 0.001);
        assertEquals(113.265, shown.getCameraPosition().target.longitude, 0.001);
        assertEquals("东方电子", shown.getMapScreenMarkers().get(0).getTitle());
        // Only the nearest customer is marked, because the map's view around the fix does not
        // reach the second one, about 1.9 km off.
        assertEquals(1, shown.getMapScreenMarkers().size());
        walker.show(nearby);
        // The map's header button switches back to the list, whose rows carry the collection
        // button.
        walker.tap(map, R.id.tv_right_next);
        walker.tapText(rowOf(rows, "东方电子"), nearby.getString(R.string.collection));
        assertTrue("the collection is saved", walker.until(() -> nearby.getString(R.string.customer_collection_success)
                .equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 10));
        // tv_right_last opens the user's collected customers.
        walker.tap(page, R.id.tv_right_last);
        Activity collected = walker.awaitStart(MyCollectCustomerActivity.class, 10).activity;
        awaitNames("the collected customers show", (PullToRefreshListView) collected.findViewById(R.id.listview), "东方电子");
        walker.show(collected);
        // The search screen first shows the collected customers holding the text.
        // activity_search_next then hands the text to a server search.
        walker.tap(collected, R.id.ll_search);
        Activity search = walker.awaitStart(SearchActivity.class, 10, collected).activity;
        walker.type(search, R.id.xSearch, "电子");
        assertTrue("the collected customers holding the text show", walker.awaitText(search, "东方电子", 10));
        walker.show(search);
        walker.tap(search, R.id.activity_search_next);
        Activity found = walker.awaitStart(SearchCustomerActivity.class, 10, search).activity;
        // The server search covers all of the user's customers holding the text, the far one too,
        // and lists the far one first.
        awaitNames("the server search finds all the user's customers holding the text", (PullToRefreshListView) found.findViewById(R.id.list),
                "西部电子", "东方电子");
        walker.show(found);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /**
     * The documents screen gains a folder made in DocumentInputActivity and a file uploaded from
     * external storage through FileExplorerActivity. Opening the uploaded file downloads it and
     * starts a viewer whose file must hold the bytes written here.
     */
    @Test
    @Config(qualifiers = "h960dp")
    public void aCustomersDocumentsGainAFolderAndAnUploadedFile() throws Exception {
        // A camera activity is registered for ACTION_IMAGE_CAPTURE, so intents for it resolve on
        // the test's package manager.
        android.content.pm.ResolveInfo camera = new android.content.pm.ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "Camera";
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new android.content.Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // External storage is made to exist and to report as mounted, so the file explorer can
        // list it and the upload can read from it.
        android.os.Environment.getExternalStorageDirectory().mkdirs();
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        java.io.File storage = android.os.Environment.getExternalStorageDirectory();
        // The file's text is written as UTF-8 and read back the same way at the end of the test.
        java.nio.file.Files.write(new java.io.File(storage, "报价单.txt").toPath(), "报价：120 箱".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // registerStats gives the storage 65536 blocks (1 << 16), with 32768 (1 << 15) free and
        // 32768 available, so any free-space check finds room.
        org.robolectric.shadows.ShadowStatFs.registerStats(storage, 1 << 16, 1 << 15, 1 << 15);
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Map<String, String> values = new HashMap<>();
        values.put("name", "东方电子有限公司");
        standIn.console().addCustomer(dbid, PHONE, values);
        Activity main = logInToMain();
        Activity list = openCrmList(main, main.getString(R.string.menu_customer), CustomerListActivity.class);
        assertTrue("the list shows the customer", walker.awaitText(list, "东方电子有限公司", 10));
        Activity home = walker.openRow(list.findViewById(R.id.customer_list), "东方电子有限公司", CustomerHomePageActivity2.class, list);
        assertTrue("the home page shows the name", walker.awaitText(home, "东方电子有限公司", 10));
        walker.tapText(home.getWindow().getDecorView(), "相关信息");
        assertTrue("the related info page shows", walker.until(() -> settled(home) > 0, 10));
        walker.tapItem(((PullToRefreshListView) ScreenWalker.fragmentView(home, com.elvania.crm.fragment.customer.RelatedInfoFragment.class)
                .findViewById(R.id.relatedinfo_list)).getRefreshableView(), list.getString(R.string.customer_document));
        Activity related = walker.awaitStart(RelatedInfoActivity.class, 10, home).activity;
        View docs = ScreenWalker.fragmentView(related, CustomerDocumentFrament.class);
        PullToRefreshListView files = (PullToRefreshListView) docs.findViewById(R.id.xlv_task_unfinish);

        // documentMenu opens the fragment's add menu, which is held in the fragment's private
        // rightPopupWindow field.
        documentMenu(related, docs, list.getString(R.string.doc_menu_new_folder));
        Activity input = walker.awaitStart(DocumentInputActivity.class, 10, related).activity;
        walker.type(input, R.id.et_input_info, "合同");
        walker.tap(input, R.id.tv_right_next);
        assertTrue("the folder is made", walker.until(input::isFinishing, 10));
        ScreenWalker.returnResult(input, related);
        assertTrue("the documents show the folder", walker.until(() -> ScreenWalker.texts(files).contains("合同"), 10));

        documentMenu(related, docs, list.getString(R.string.doc_menu_upload));
        Activity upload = walker.awaitStart(DocumentUploadActivity.class, 10, related).activity;
        walker.tap(upload, R.id.iv_add_file);
        Activity explorer = walker.awaitStart(FileExplorerActivity.class, 10, upload).activity;
        // The explorer starts above external storage, so the storage directory's own name is
        // tapped to enter it, then the file.
        ListView entries = explorer.findViewById(R.id.file_list);
        walker.tapItem(entries, android.os.Environment.getExternalStorageDirectory().getName());
        walker.tapItem(entries, "报价单.txt");
        // Picking a file finishes the explorer, and its result is then passed to the upload
        // screen.
        assertTrue(walker.until(explorer::isFinishing, 5));
        ScreenWalker.returnResult(explorer, upload);
        walker.show(upload);
        walker.tap(upload, R.id.tv_right_next);
        assertTrue("the file is uploaded", walker.until(upload::isFinishing, 10));
        ScreenWalker.returnResult(upload, related);
        assertTrue("the documents show the file beside the folder", walker.until(
                () -> ScreenWalker.texts(files).containsAll(Arrays.asList("合同", "报价单.txt")), 10));
        walker.show(related);
        walker.tapText(files, "报价单.txt");
        // Tapping a file starts MailAttachDownloadActivity, which finishes once the download is
        // done.
        Activity download = walker.awaitStart(com.elvania.crm.activity.mail.MailAttachDownloadActivity.class, 10, related).activity;
        assertTrue("the document is downloaded", walker.until(download::isFinishing, 10));
        // getNextStartedActivity returns the next intent started, here the one that opens the
        // downloaded file. Its data path points to the local copy.
        android.content.Intent viewer = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("报价：120 箱", new String(java.nio.file.Files.readAllBytes(new java.io.File(viewer.getData().getPath()).toPath()),
                java.nio.charset.StandardCharsets.UTF_8));
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /**
     * Each of two customers gets its own contact and its own task from its home page. Each
     * customer's related lists must show its own entry and not the other's, checked by ownAlone
     * with column 1 for contacts and column 2 for tasks.
     */
    @Test
    @Config(qualifiers = "h960dp")
    public void aCustomersRelatedContactsAndTasksAreItsOwn() {
        String[][] customers = {{"东方电子", "李经理", "回访东方电子"}, {"西部电子", "王经理", "回访西部电子"}};
        // Only the name key is given, so columns 1 and 2 of each row are kept for the contact's
        // name and the task's title used in the step.
        onEachHomePage(customers, new String[] {"name"}, (home, customer) -> {
            Activity contacts = related(home, home.getString(R.string.menu_contacts));
            View page = ScreenWalker.fragmentView(contacts, com.elvania.crm.fragment.ContactFragment.class);
            walker.tap(page, R.id.tv_right_next);
            Activity create = walker.awaitStart(com.elvania.crm.activity.customer.CustomerContactCreateActivity.class, 10).activity;
            assertTrue("the form shows", walker.until(() -> field(create.findViewById(R.id.customer_create_detail), "姓名") != null, 10));
            type(field(create.findViewById(R.id.customer_create_detail), "姓名"), customer[1]);
            walker.tap(create, R.id.tv_right_next);
            // Saving a contact prompts to add an opportunity, and cancelling that prompt finishes
            // the form.
            assertTrue("the contact is saved", walker.until(
                    () -> ScreenWalker.dialogTexts().contains(create.getString(R.string.contact_tip_add_oppo)), 10));
            walker.tapInDialog(create.getString(R.string.cancel));
            assertTrue(walker.until(create::isFinishing, 10));
            ScreenWalker.returnResult(create, contacts);
            // In the first round the other customer's contact has not been made yet, so the second
            // round is where a contact shown under the wrong customer would be caught.
            assertTrue("the customer's contacts show its own alone", walker.until(() -> ownAlone(page, customers, customer, 1), 10));
            walker.show(contacts);
            contacts.finish();

            Activity tasks = related(home, home.getString(R.string.menu_task));
            View taskPage = ScreenWalker.fragmentView(tasks, com.elvania.crm.fragment.TaskFragment2.class);
            // tv_right_last opens a NormalListPopupWindow. getLatestPopupWindow reads it from the
            // application shadow, so this must run before any other popup shows.
            walker.tap(taskPage, R.id.tv_right_last);
            Activity newTask = walker.openMenuItem(((com.elvania.crm.widget.popupwindow.NormalListPopupWindow) org.robolectric.Shadows.shadowOf(
                    org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow()).getListView(),
                    home.getString(R.string.add_tasks), com.elvania.crm.activity.task.TaskCreateActivity.class, null);
            // The task title is the row's third column, which ownAlone then looks for with index
            // 2.
            walker.type(newTask, R.id.et_title, customer[2]);
            walker.tap(newTask, R.id.tv_right_next);
            assertTrue("the task is saved", walker.until(newTask::isFinishing, 10));
            ScreenWalker.returnResult(newTask, tasks);
            assertTrue("the customer's tasks show its own alone", walker.until(() -> ownAlone(taskPage, customers, customer, 2), 10));
            walker.show(tasks);
            tasks.finish();
        });
    }

    /**
     * Leaving the related info page for the feed and coming back must not add its rows a second
     * time, so the count read before must equal the count after.
     */
    @Test
    public void theRelatedInfoListsItsRowsOnceWhenTheUserComesBackToIt() {
        Activity main = withCustomers(new String[][] {{"东方电子"}}, "name");
        Activity list = openCrmList(main, main.getString(R.string.menu_customer), CustomerListActivity.class);
        assertTrue("the list shows the customer", walker.awaitText(list, "东方电子", 10));
        Activity home = walker.openRow(list.findViewById(R.id.customer_list), "东方电子", CustomerHomePageActivity2.class, list);
        assertTrue("the home page shows the name", walker.awaitText(home, "东方电子", 10));
        View tabs = home.findViewById(R.id.indicator);
        walker.tapText(tabs, "相关信息");
        assertTrue("the related info page shows", walker.until(() -> settled(home) > 0, 10));
        // The row count comes from the list's adapter, not from its laid-out children.
        int rows = relatedRows(home);
        walker.tapText(tabs, home.getString(R.string.menu_dynamic));
        // the pager keeps one page on either side of the one shown, so the related page is let go
        assertTrue("the feed page shows", walker.drawnUntil(home, () -> settled(home) == 0 && home.findViewById(R.id.relatedinfo_list) == null));
        // Coming back builds the related page again, which is when its rows could be listed twice.
        walker.tapText(tabs, "相关信息");
        assertTrue("the related info page shows again", walker.until(() -> settled(home) > 0, 10));
        assertEquals("each related row shows once", rows, relatedRows(home));
        walker.show(home);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /** The rows the home page's related info lists. */
    private static int relatedRows(Activity home) {
        // The RelatedInfoFragment must be attached to the home page; fragmentView finds its view,
        // and the count comes from the adapter of its refreshable list.
        return ((PullToRefreshListView) ScreenWalker.fragmentView(home, com.elvania.crm.fragment.customer.RelatedInfoFragment.class)
                .findViewById(R.id.relatedinfo_list)).getRefreshableView().getAdapter().getCount();
    }

    /**
     * A near-customer notification names the first customer. Tapping it lists the customers near
     * that one, leaving out both itself and the far one.
     */
    @Test
    public void aNearCustomerNotificationListsTheCustomersAroundTheOneItNames() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        String[][] places = {{"东方电子", "23.1291", "113.2644"}, {"珠江贸易", "23.1200", "113.2800"}, {"西部电子", "39.9042", "116.4074"}};
        String visited = null;
        for (String[] place : places) {
            Map<String, String> values = new HashMap<>();
            values.put("name", place[0]);
            values.put("lat", place[1]);
            values.put("lng", place[2]);
            // addCustomer returns the new customer's id as text. Only the first id is kept, so the
            // notification names the first customer.
            String id = standIn.console().addCustomer(dbid, PHONE, values);
            visited = visited == null ? id : visited;
        }
        // The payload carries the named customer's id, name and position, the count of others
        // nearby and an address. A num of 1 is what the shown text's count of one more customer
        // comes from.
        com.google.gson.JsonObject near = new com.google.gson.JsonObject();
        near.addProperty("id", Long.parseLong(visited));
        near.addProperty("name", "东方电子");
        near.addProperty("lat", 23.1291);
        near.addProperty("lng", 113.2644);
        near.addProperty("num", 1);
        near.addProperty("locationAddress", "广州市天河区");
        // The notification is of kind near_customer and is sent from the user to the user.
        standIn.console().notify(dbid, PHONE, PHONE, "near_customer", near.toString());
        Activity main = logInToMain();
        // The message tab lists notifications by kind, and the row for nearby customers opens
        // CustomNotificationActivity.
        tab(main, "消息");
        View tab = ScreenWalker.fragmentView(main, com.elvania.crm.fragment.IMMainFragment.class);
        // The tab's texts serve as the failure message, so a miss shows what the tab held.
        assertTrue(ScreenWalker.texts(tab).toString(), walker.awaitText(main, "附近客户", 10));
        walker.tapText(tab, "附近客户");
        Activity notes = walker.awaitStart(com.elvania.crm.activity.im.CustomNotificationActivity.class, 10, main).activity;
        assertTrue(ScreenWalker.texts(notes).toString(), walker.awaitText(notes, "您附近还有1家客户可拜访", 10));
        walker.show(notes);
        walker.tapText(notes.getWindow().getDecorView(), "您附近还有1家客户可拜访");
        Activity nearby = walker.awaitStart(com.elvania.crm.activity.customer.SystemNearCustomActivity.class, 10, notes).activity;
        PullToRefreshListView rows = (PullToRefreshListView) nearby.findViewById(R.id.list_listView);
        // From the named customer at 23.1291, 113.2644, the second customer is about 1.9 km off
        // and the third far away, so the list holds the second alone.
        awaitNames("the customers near the one named show, itself left out", rows, "珠江贸易");
        walker.show(nearby);
        Activity home = walker.openRow(rows, "珠江贸易", CustomerHomePageActivity2.class, nearby);
        assertTrue("its row opens its home page", walker.awaitText(home, "珠江贸易", 10));
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /**
     * Placing a customer (CustomerLocationActivity) lists the places the reverse geocoding (the
     * search stand-in, through the device's Geocoder) finds around the device's fix, nearest first
     * and none beyond reach; with none found the screen shows the app's failure. The place picked
     * is saved, shown in the home page's details and puts the customer among those nearby.
     */
    @Test
    @Config(qualifiers = "h960dp", shadows = AttendanceTest.DeviceGeocoder.class)
    public void placingACustomerSavesThePlacePickedAmongThoseAroundTheFix() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        standIn.console().addCustomer(dbid, PHONE, Collections.singletonMap("name", "东方电子"));
        deviceAt(23.1300, 113.2650);
        // The shadow's found list is static and shared between tests, so it is cleared first. Left
        // empty, it makes the first lookup find nothing.
        AttendanceTest.DeviceGeocoder.found.clear();
        Activity main = logInToMain();
        Activity list = openCrmList(main, main.getString(R.string.menu_customer), CustomerListActivity.class);
        assertTrue("the list shows the customer", walker.awaitText(list, "东方电子", 10));
        Activity home = walker.openRow(list.findViewById(R.id.customer_list), "东方电子", CustomerHomePageActivity2.class, list);
        assertTrue("the home page shows the name", walker.awaitText(home, "东方电子", 10));
        walker.tap(home, R.id.customer_homepage_place);
        Activity nowhere = walker.awaitStart(com.elvania.crm.activity.customer.CustomerLocationActivity.class, 10, home).activity;
        // With no address found, the screen shows location_info_fail. That screen is closed, and
        // another is started once places are in the list.
        assertTrue("no place is found around the fix", walker.until(() -> nowhere.getString(R.string.location_info_fail)
                .equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 10));
        nowhere.finish();

        // From the fix at 23.1300, 113.2650, the first place is about 75 m off and the third about
        // 190 m. The second, about 6.6 km away, is beyond reach, so the list is expected to hold
        // the first and third, nearest first.
        AttendanceTest.DeviceGeocoder.found.add(place("天河城", "天河路", "208号", 23.1305, 113.2655));
        AttendanceTest.DeviceGeocoder.found.add(place("广州塔", "阅江西路", "222号", 23.1066, 113.3245));
        AttendanceTest.DeviceGeocoder.found.add(place("正佳广场", "天河路", "228号", 23.1310, 113.2665));
        walker.tap(home, R.id.customer_homepage_place);
        Activity place = walker.awaitStart(com.elvania.crm.activity.customer.CustomerLocationActivity.class, 10, home).activity;
        ListView places = ((PullToRefreshListView) place.findViewById(R.id.location_list)).getRefreshableView();
        // The map comes from the SupportMapFragment in location_mapFrm, and its camera target is
        // checked to be on the fix.
        com.amap.api.maps2d.AMap shown = ((com.amap.api.maps2d.SupportMapFragment) ((android.support.v4.app.FragmentActivity) place)
                .getSupportFragmentManager().findFragmentById(R.id.location_mapFrm)).getMap();
        TextView nearest = (TextView) place.findViewById(R.id.location_bottom_address_tv);
        // the map moves to the fix and looks again around its centre: the nearest place shows below it
        assertTrue("the places within reach of the fix show, nearest first", walker.until(() -> titles(places).equals(Arrays.asList("天河城", "正佳广场"))
                && Math.abs(shown.getCameraPosition().target.latitude - 23.13) < 0.0001 && "天河城".equals(String.valueOf(nearest.getText())), 10));
        walker.show(place);
        // Picking a row moves it to the top of the list and shows its title below the map.
        walker.tapItem(places, "正佳广场");
        assertTrue("the picked place heads the list", walker.until(() -> titles(places).get(0).equals("正佳广场") && "正佳广场".equals(String.valueOf(nearest.getText())), 10));
        // location_set_address_layout saves the place; the screen then finishes and shows
        // customer_location_success.
        walker.tap(place, R.id.location_set_address_layout);
        assertTrue("the place is saved", walker.until(place::isFinishing, 10));
        assertEquals(place.getString(R.string.customer_location_success), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        ScreenWalker.returnResult(place, home);
        walker.tapText(home.getWindow().getDecorView(), "资料");
        assertTrue("the details page shows", walker.until(() -> settled(home) > 0, 10));
        View details = ScreenWalker.fragmentView(home, com.elvania.crm.fragment.customer.CustomerDetailFragment.class);
        // The saved address is the address line followed by the place's name: province, city,
        // district, street and number, then the name.
        assertTrue("the details show the place", walker.until(
                () -> "广东省广州市天河区天河路228号正佳广场".equals(String.valueOf(field(details, "地址").getText())), 10));
        walker.show(home);

        home.finish();
        list.finish();
        Activity nearby = openCrmList(main, main.getString(R.string.nearby_customer), NearByCustomerActivity.class);
        PullToRefreshListView rows = (PullToRefreshListView) ScreenWalker.fragmentView(nearby, com.elvania.crm.fragment.customer.NearbyListFragment.class)
                .findViewById(R.id.list_listView);
        // With the place saved, the customer now has a position near the fix, so it shows among
        // the nearby customers together with its address.
        awaitNames("the placed customer is near the device", rows, "东方电子");
        assertTrue(walker.awaitText(nearby, "广东省广州市天河区天河路228号正佳广场", 10));
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /** An address the device's Geocoder knows: a named place on a street of Guangzhou's Tianhe district. */
    static android.location.Address place(String name, String street, String number, double latitude, double longitude) {
        // Locale.CHINA sets the address's locale. The administrative parts are fixed to one
        // province, city and district, and only the street, number, name and position vary.
        android.location.Address address = new android.location.Address(java.util.Locale.CHINA);
        address.setFeatureName(name);
        address.setAdminArea("广东省");
        address.setLocality("广州市");
        address.setSubLocality("天河区");
        address.setThoroughfare(street);
        address.setSubThoroughfare(number);
        // The first address line joins the fixed parts with the street and number. For 天河路 and
        // 228号 it gives the line that the details page later shows, followed by the place's name.
        address.setAddressLine(0, "广东省广州市天河区" + street + number);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return address;
    }

    /** The place names the list shows, in order. */
    private static List<String> titles(ListView places) {
        List<String> titles = new ArrayList<>();
        // Only PoiItem entries count; any other item in the adapter is skipped.
        for (int i = 0; i < places.getAdapter().getCount(); i++) {
            Object item = places.getAdapter().getItem(i);
            if (item instanceof com.amap.api.services.core.PoiItem) {
                titles.add(((com.amap.api.services.core.PoiItem) item).getTitle());
            }
        }
        return titles;
    }

    /**
     * Mail sent from each customer's home page must show in that customer's related mail and not
     * in the other's, matched by subject (index 2).
     */
    @Test
    @Config(qualifiers = "h960dp")
    public void mailWrittenFromACustomersHomePageShowsInItsRelatedMailAlone() {
        String[][] customers = {{"东方电子", "sales@dongfang.example", "东方电子报价"}, {"西部电子", "info@xibu.example", "西部电子报价"}};
        onEachHomePage(customers, new String[] {"name", "email"}, (home, customer) -> {
            // The mail button offers the customer's addresses in a dialog, and picking one opens
            // MailSendActivity.
            walker.tap(home, R.id.customer_homepage_mail);
            assertTrue("the customer's addresses are offered", walker.until(() -> ScreenWalker.dialogTexts().contains(customer[1]), 10));
            pickInDialog(customer[1]);
            Activity send = walker.awaitStart(com.elvania.crm.activity.mail.MailSendActivity.class, 10).activity;
            // The sender line joins the user's name with an address built from PHONE. The texts
            // shown serve as the failure message.
            assertTrue(ScreenWalker.texts(send).toString(), walker.awaitText(send, "张伟<" + PHONE + "@mail.crmstub>", 10));
            walker.type(send, R.id.et_theme, customer[2]);
            walker.show(send);
            walker.tap(send, R.id.tv_right_next);
            assertTrue("the mail is sent", walker.until(send::isFinishing, 10));

            // The related mail row opens RelatedInfoActivity, and its whole window is searched for
            // the subjects.
            Activity mail = related(home, home.getString(R.string.menu_email));
            assertTrue("the customer's mail shows its own alone", walker.until(
                    () -> ownAlone(mail.getWindow().getDecorView(), customers, customer, 2), 10));
            walker.show(mail);
            mail.finish();
        });
    }

    /** Registers the company, enters the customers on the web (each one's values by the keys) and signs in: the main screen. */
    private Activity withCustomers(String[][] customers, String... keys) {
        // Keys pair with columns by position. Columns beyond the keys are left for the caller, so
        // a single key with longer rows sends only the names.
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        for (String[] customer : customers) {
            Map<String, String> values = new HashMap<>();
            for (int i = 0; i < keys.length; i++) {
                values.put(keys[i], customer[i]);
            }
            standIn.console().addCustomer(dbid, PHONE, values);
        }
        return logInToMain();
    }

    /**
     * Enters the customers on the web (each one's values by the keys, the name first), signs in,
     * and opens each customer's home page from the customer list in turn for the step, closing it
     * after; every path called is answered.
     */
    private void onEachHomePage(String[][] customers, String[] keys, java.util.function.BiConsumer<Activity, String[]> step) {
        Activity main = withCustomers(customers, keys);
        Activity list = openCrmList(main, main.getString(R.string.menu_customer), CustomerListActivity.class);
        // The rows arrive together, so the last customer's name showing is taken as the list
        // having loaded.
        assertTrue("the list shows the customers", walker.awaitText(list, customers[customers.length - 1][0], 10));
        for (String[] customer : customers) {
            Activity home = walker.openRow(list.findViewById(R.id.customer_list), customer[0], CustomerHomePageActivity2.class, list);
            assertTrue("the home page shows the name", walker.awaitText(home, customer[0], 10));
            // The step gets the customer's whole row, extra columns included. The home page is
            // finished after each step, so the next row is opened from the list again.
            step.accept(home, customer);
            home.finish();
        }
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /** Whether the view shows the customer's value of the index and not the other customer's. */
    private static boolean ownAlone(View view, String[][] customers, String[] customer, int index) {
        // The other customer is chosen by identity, so customer must be one of the arrays inside
        // customers, and only two customers are compared.
        String other = (customer == customers[0] ? customers[1] : customers[0])[index];
        // contains compares whole strings, so a value that is only part of a longer text counts as
        // not shown.
        return ScreenWalker.texts(view).contains(customer[index]) && !ScreenWalker.texts(view).contains(other);
    }

    /**
     * A marketing activity is created and opened. Its related customers list is a
     * CustomerListActivity, empty at first, and after one customer is related through
     * CommonRelativeActivity only that one is listed.
     */
    @Test
    @Config(qualifiers = "h960dp")
    public void aMarketingActivityRelatesTheCustomersPickedForIt() {
        Activity main = withCustomers(new String[][] {{"东方电子"}, {"西部电子"}}, "name");
        Activity acts = openCrmList(main, main.getString(R.string.market_act_name),
                com.elvania.crm.mvp.market.view.activity.MarketActiveListActivity.class);
        // The header button shows only once the activity list is ready, so it is waited for before
        // being tapped.
        assertTrue(walker.until(() -> acts.findViewById(R.id.tv_right_next).isShown(), 10));
        walker.tap(acts, R.id.tv_right_next);
        Activity newAct = walker.awaitStart(com.elvania.crm.mvp.market.view.activity.MarketActiveCreateActivity.class, 10, acts).activity;
        assertTrue("the form shows", walker.until(() -> field(newAct.findViewById(R.id.marketact_create_detail), "活动名称") != null, 10));
        type(field(newAct.findViewById(R.id.marketact_create_detail), "活动名称"), "春季新品发布会");
        type(field(newAct.findViewById(R.id.marketact_create_detail), "活动地址"), "深圳南山会展中心");
        walker.tap(newAct, R.id.tv_right_next);
        assertTrue("the activity was saved", walker.until(newAct::isFinishing, 10));
        ScreenWalker.returnResult(newAct, acts);
        assertTrue("the list shows the activity", walker.awaitText(acts, "春季新品发布会", 10));
        Activity detail = walker.openRow(acts.findViewById(R.id.market_list_listview), "春季新品发布会",
                com.elvania.crm.mvp.market.view.activity.MarketActiveDetailActivity.class, acts);
        assertTrue(walker.awaitText(detail, "春季新品发布会", 10));
        walker.tapText(detail.findViewById(R.id.tab_layout), "相关信息");
        // drawnUntil keeps waiting until the customer layout on the related tab is shown.
        assertTrue(walker.drawnUntil(detail, () -> detail.findViewById(R.id.market_act_detail_customer_layout).isShown()));
        walker.tap(detail, R.id.market_act_detail_customer_layout);
        Activity list = walker.awaitStart(CustomerListActivity.class, 10, detail).activity;
        PullToRefreshListView rows = (PullToRefreshListView) list.findViewById(R.id.customer_list);
        // The empty check below would also pass before any load, so a plain wait of 1 comes first
        // to give the load time.
        walker.until(() -> false, 1);
        assertEquals("no customer is the activity's yet", Collections.emptyList(), names(rows));

        walker.tap(list, R.id.tv_right_next);
        Activity pick = walker.openMenuItem(popupList(list), list.getString(R.string.market_customer_connect_tip), CommonRelativeActivity.class, list);
        PullToRefreshListView choices = (PullToRefreshListView) pick.findViewById(R.id.customer_list);
        // Both customers are offered since neither is related yet, the one entered second listed
        // first.
        awaitNames("the customers not yet related are offered", choices, "西部电子", "东方电子");
        // Tapping the name in its row marks it, and count_filter_sure confirms the picks.
        walker.tapText(rowOf(choices, "东方电子"), "东方电子");
        walker.show(pick);
        walker.tap(pick, R.id.count_filter_sure);
        assertTrue(walker.until(pick::isFinishing, 5));
        ScreenWalker.returnResult(pick, list);
        // The relating is saved after the pick's result reaches the list, and
        // market_customer_relative_success is its toast.
        assertTrue("the relating is saved", walker.until(() -> list.getString(R.string.market_customer_relative_success)
                .equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 10));
        awaitNames("the activity's customers show the one picked", rows, "东方电子");
        walker.show(list);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /** Gives the device's GPS a fix at the place (as the platform's LocationManager reports it). */
    static void deviceAt(double latitude, double longitude) {
        // The LocationManager comes from the test application, so the app under test sees the same
        // fix.
        android.location.LocationManager locations = (android.location.LocationManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.LOCATION_SERVICE);
        android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        // An accuracy of 10 m and the current time make the fix precise and recent.
        here.setAccuracy(10);
        here.setTime(System.currentTimeMillis());
        // The GPS provider is enabled before the location is simulated, so screens that check the
        // provider find it on.
        org.robolectric.Shadows.shadowOf(locations).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        org.robolectric.Shadows.shadowOf(locations).simulateLocation(here);
    }

    /** Opens the row of the home page's related info and the screen it starts. */
    private Activity related(Activity home, String row) {
        // The tab is tapped by its text in the home page's window, and the pager is then waited on
        // to leave its first page.
        walker.tapText(home.getWindow().getDecorView(), "相关信息");
        assertTrue("the related info page shows", walker.until(() -> settled(home) > 0, 10));
        walker.tapItem(((PullToRefreshListView) ScreenWalker.fragmentView(home, com.elvania.crm.fragment.customer.RelatedInfoFragment.class)
                .findViewById(R.id.relatedinfo_list)).getRefreshableView(), row);
        // Every related row used in these tests opens RelatedInfoActivity, and the caller finishes
        // it when done.
        return walker.awaitStart(RelatedInfoActivity.class, 10, home).activity;
    }

    /**
     * Three refusals: renaming a customer to another customer's name, making a tag with a name
     * already taken, and an amount filter with one bound. In each case the screen shows the
     * message and stays open.
     */
    @Test
    public void refusalsAndHalfFilledFiltersShowTheAppsMessages() {
        Activity main = withCustomers(new String[][] {{"东方电子"}, {"西部电子"}}, "name");
        Activity list = openCrmList(main, main.getString(R.string.menu_customer), CustomerListActivity.class);
        assertTrue("the list shows the customers", walker.awaitText(list, "东方电子", 10));

        Activity home = walker.openRow(list.findViewById(R.id.customer_list), "东方电子", CustomerHomePageActivity2.class, list);
        assertTrue("the home page shows the name", walker.awaitText(home, "东方电子", 10));
        menu(home, list.getString(R.string.customer_detail_edit));
        Activity edit = walker.awaitStart(CustomerCreateActivity.class, 10, home).activity;
        assertTrue("the form shows", walker.until(() -> field(edit.findViewById(R.id.customer_create_detail), "客户名称") != null, 10));
        // setText replaces the whole name at once, and the duplicate-name check then refuses it.
        field(edit.findViewById(R.id.customer_create_detail), "客户名称").setText("西部电子");
        walker.tap(edit, R.id.tv_right_next);
        assertTrue("a name another customer has is refused", walker.until(() -> list.getString(R.string.customer_already_exist)
                .equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 10));
        assertTrue(!edit.isFinishing());
        edit.finish();
        home.finish();

        walker.tap(list, R.id.tv_right_next);
        Activity manager = walker.openMenuItem(popupList(list), list.getString(R.string.tag_manager), TagManagerActivity.class, null);
        // The same tag name is made twice. The first save succeeds and returns to the manager; the
        // second is refused, with the server's own message in the toast.
        for (int i = 0; i < 2; i++) {
            walker.tap(manager, R.id.tv_right_next);
            Activity create = walker.awaitStart(TagCreateActivity.class, 10, manager).activity;
            walker.type(create, R.id.et_name, "重要");
            walker.tap(create, R.id.tv_save);
            if (i == 0) {
                assertTrue("the tag is saved", walker.until(create::isFinishing, 10));
                ScreenWalker.returnResult(create, manager);
            } else {
                assertTrue("a tag name taken is refused with the server's message", walker.until(
                        () -> "标签名称已存在".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 10));
                assertTrue(!create.isFinishing());
            }
        }

        walker.tap(list, R.id.search_filter_layout);
        Activity filters = walker.awaitStart(FilterActivity.class, 10, list).activity;
        walker.tapItem((ListView) filters.findViewById(R.id.filter_list_fragment_listview), "年营业额");
        Activity amount = walker.awaitStart(SalesAmountFilterActivity.class, 10, filters).activity;
        type((TextView) amount.findViewById(R.id.sale_amount_one_ed), "1000");
        // With only the lower bound typed, saving shows sales_tip and the filter screen stays
        // open.
        walker.tap(amount, R.id.tv_right_next);
        assertEquals("an amount range with one bound is refused", list.getString(R.string.sales_tip),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(!amount.isFinishing());
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /** Opens the add menu of the documents and picks the item. */
    private void documentMenu(Activity related, View docs, String item) {
        walker.tap(docs, R.id.tv_right_next);
        try {
            // The popup is a private field of CustomerDocumentFrament, read from the first
            // fragment of that class in the related screen's support fragment manager.
            // findFirst().get() throws if no such fragment is attached.
            java.lang.reflect.Field field = CustomerDocumentFrament.class.getDeclaredField("rightPopupWindow");
            field.setAccessible(true);
            View content = ((PopupWindow) field.get(((android.support.v4.app.FragmentActivity) related).getSupportFragmentManager().getFragments().stream()
                    .filter(CustomerDocumentFrament.class::isInstance).findFirst().get())).getContentView();
            // The popup's content may be the list itself or a view that holds one.
            walker.tapItem(content instanceof ListView ? (ListView) content : ScreenWalker.find(content, ListView.class), item);
        } catch (ReflectiveOperationException e) {
            // Reflection failures are wrapped unchecked, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** The row of the list that shows the name. */
    private static View rowOf(ListView view, String name) {
        // Only laid-out children are searched, so the row must be on screen; rows scrolled out of
        // view are not found.
        for (int i = 0; i < view.getChildCount(); i++) {
            if (ScreenWalker.texts(view.getChildAt(i)).contains(name)) {
                return view.getChildAt(i);
            }
        }
        // Failing here names the missing text rather than silently tapping nothing.
        throw new AssertionError("no row shows " + name);
    }

    /** The row of the list that shows the name. */
    private static View rowOf(PullToRefreshListView list, String name) {
        return rowOf(list.getRefreshableView(), name);
    }

    /** Picks the colleague on the colleague picker the screen opens, and hands the choice back. */
    private void pickColleague(Activity caller, String name) {
        Activity contacts = walker.awaitStart(ContactsActivity.class, 10, caller).activity;
        assertTrue("the colleagues show", walker.awaitText(contacts, name, 10));
        // The picker's list sits inside xlv_contacts. A name is tapped, btn_confirm returns the
        // choice, and the picker must finish before its result goes back to the caller.
        walker.tapItem(ScreenWalker.find(contacts.findViewById(R.id.xlv_contacts), ListView.class), name);
        walker.tap(contacts, R.id.btn_confirm);
        assertTrue(walker.until(contacts::isFinishing, 5));
        ScreenWalker.returnResult(contacts, caller);
    }

    /** Opens the filter screen from the list, the field's own screen from it, sets the value there, and applies the filter. */
    private void filter(Activity list, String field, Class<? extends Activity> screen, java.util.function.Consumer<Activity> set) {
        walker.tap(list, R.id.search_filter_layout);
        Activity filters = walker.awaitStart(FilterActivity.class, 10, list).activity;
        walker.tapItem((ListView) filters.findViewById(R.id.filter_list_fragment_listview), field);
        Activity edit = walker.awaitStart(screen, 10, filters).activity;
        set.accept(edit);
        walker.show(edit);
        walker.tap(edit, R.id.tv_right_next);
        // The field's screen must finish as soon as its confirm button is tapped, so a screen that
        // refuses its input, as the one-bound amount filter does, would fail here.
        assertTrue(edit.isFinishing());
        ScreenWalker.returnResult(edit, filters);
        walker.show(filters);
        // count_filter_sure applies all the chosen filters, and the filter screen's result then
        // goes back to the list.
        walker.tap(filters, R.id.count_filter_sure);
        ScreenWalker.returnResult(filters, list);
    }

    /** The names the list's rows show, in order. */
    private static List<String> names(PullToRefreshListView list) {
        List<String> names = new ArrayList<>();
        android.widget.ListAdapter adapter = list.getRefreshableView().getAdapter();
        // A list with no adapter yet counts as showing no names, so waits on names can start
        // before the first load.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Only Customer items are named; adapter items of any other type are skipped.
            if (item instanceof Customer) {
                names.add(((Customer) item).getName());
            }
        }
        return names;
    }

    /** Waits until the list shows the names, in order. */
    private void awaitNames(String message, PullToRefreshListView list, String... expected) {
        // The wait's own result is ignored. The assertion after it fails with the message and
        // shows both the expected and the actual names.
        walker.until(() -> names(list).equals(Arrays.asList(expected)), 10);
        assertEquals(message, Arrays.asList(expected), names(list));
    }

    /**
     * Gives the first name the list shows, or null when it shows none, so a wait on it does not
     * throw before the list loads.
     */
    private static String first(PullToRefreshListView list) {
        return names(list).isEmpty() ? null : names(list).get(0);
    }

    /** Drags the list down from its top (or up from its bottom) past its header, as a finger does. */
    private void pull(PullToRefreshListView list, boolean down) {
        ListView view = list.getRefreshableView();
        // Selecting the first or last row puts the list at its top or bottom, where a pull can
        // start.
        view.setSelection(down ? 0 : view.getCount() - 1);
        // A wait of 1 lets the list lay out at its new position before the gesture begins.
        walker.until(() -> false, 1);
        long now = android.os.SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        // The finger starts 100 px inside the list's edge on the side the pull begins from.
        float from = down ? 100 : list.getHeight() - 100;
        for (int step = 0; step <= 10; step++) {
            // Eleven events are sent: a down at step 0, moves at steps 1 to 9, and an up at step
            // 10.
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Each step moves 60 px in the pull's direction, capped at step 9, so the finger
            // travels 540 px and lifts where it last moved. For a list 800 px high pulled up, y
            // runs from 700 to 160.
            float y = from + (down ? 1 : -1) * Math.min(step, 9) * 60;
            // Events are 20 ms apart from a shared down time, so the gesture spans 200 ms.
            MotionEvent event = MotionEvent.obtain(now, now + step * 20, action, x, y, 0);
            list.dispatchTouchEvent(event);
            // Each obtained event is recycled once it has been dispatched.
            event.recycle();
        }
        // A last wait of 1 lets the refresh or load started by the release get under way.
        walker.until(() -> false, 1);
    }

    /** The list of the popup menu the activity shows (its "rightPopupWindow"). */
    private static ListView popupList(Activity activity) {
        return popupList(activity, "rightPopupWindow");
    }

    /** The list of the activity's popup menu of the field's name. */
    private static ListView popupList(Activity activity, String name) {
        try {
            // The field is looked up on CustomerListActivity, so the activity given must be one,
            // and its popup must already exist when it is read.
            java.lang.reflect.Field field = CustomerListActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            View content = ((PopupWindow) field.get(activity)).getContentView();
            // The popup's content may be the list itself or a view that holds one.
            return content instanceof ListView ? (ListView) content : ScreenWalker.find(content, ListView.class);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
