/*
 * Drives the me, work, message and CRM list screens through SignInSteps' walker against the server
 * console, each test seeding its own company data before logging in. Most tests start from meTab,
 * which registers the company with one colleague and opens the me tab; the rest register richer
 * data first. Helpers read what the screen hides: kept reads a private field by reflection, and
 * first finds a view of a type in a view tree. Tests poll with walker.until or awaitText because
 * the app loads data asynchronously, and each ends by requiring the console's unanswered list to
 * be empty. @After clears the speech property and closes all screens.
 */
package com.elvania.crm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.elvania.crm.activity.AboutActivity;
import com.elvania.crm.activity.AuthzAppActivity;
import com.elvania.crm.activity.BusinessNotificationSettingActivity;
import com.elvania.crm.activity.BusinessSearchActivity;
import com.elvania.crm.activity.ContactsActivity;
import com.elvania.crm.activity.ContractNotificationSettingActivity;
import com.elvania.crm.activity.CheckboxActivity;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.activity.FeedBackActivity;
import com.elvania.crm.activity.FilterActivity;
import com.elvania.crm.activity.FocusFansActivity;
import com.elvania.crm.activity.GroupsActivity;
import com.elvania.crm.activity.MainPagerIndicatorActivity;
import com.elvania.crm.activity.MarketingPromotionActivity;
import com.elvania.crm.activity.NewVersionInfoActivity;
import com.elvania.crm.activity.OrganizationActivity;
import com.elvania.crm.activity.SelectCityActivity;
import com.elvania.crm.activity.SettingActivity;
import com.elvania.crm.activity.SettingClearDataActivity;
import com.elvania.crm.activity.TwoRowActivity;
import com.elvania.crm.activity.UserDetailActivity;
import com.elvania.crm.activity.UserInfoModifyActivity;
import com.elvania.crm.activity.XCommonEmpActivity;
import com.elvania.crm.activity.customer.CustomerCreateActivity;
import com.elvania.crm.activity.customer.CustomerListActivity;
import com.elvania.crm.activity.customer.NearByCustomerActivity;
import com.elvania.crm.activity.dynamic.UserDynamicActivity;
import com.elvania.crm.activity.opportunity.OppoListActivity;
import com.elvania.crm.activity.login.ChooseRoleActivity;
import com.elvania.crm.activity.login.ExperienceGetInfoActivity;
import com.elvania.crm.activity.login.ExperienceLoginActivity;
import com.elvania.crm.activity.login.LoginActivity;
import com.elvania.crm.activity.task.TaskCreateActivity;
import com.elvania.crm.activity.task.TaskListActivity;
import com.elvania.crm.activity.tenant.ServiceTimeActivity;
import com.elvania.crm.activity.tenant.TenantInfoActivity;
import com.elvania.crm.activity.workreport.WorkReportCreateActivity;
import com.elvania.crm.fragment.IMMainFragment;
import com.elvania.crm.fragment.TaskFragment2;
import com.elvania.crm.fragment.UserFragment;
import com.elvania.crm.fragment.customer.NearbyListFragment;
import com.elvania.crm.fragment.customer.NearbyMapFragment;
import com.elvania.crm.fragment.login.ExperienceFragment;
import com.elvania.crm.fragment.login.WelcomeFragment;
import com.elvania.crm.data.model.ManageUser;
import com.elvania.crm.service.UploadIconService;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.dao.UserDetailDaoImpl;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.PhoneUtils;
import com.elvania.crm.widget.ShSwitchView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.crm.widget.popupwindow.NormalListPopupWindow;
import com.elvania.crm.fragment.speech.SpeechCommandFragment;
import com.elvania.crm.activity.im.ChatMainActivity;
import com.iflytek.cloud.SpeechRecognizer;
import com.elvania.saas.crm.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Colleagues, me and settings, against the stand-in CRM server: from the me tab, the company
 * directory opens a colleague's page, where the user follows the colleague (the colleague's fans
 * list shows the user) and opens the colleague's detail; the user's own detail is edited, an empty
 * name refused with the app's message, and the saved name comes back from the server; a new portrait
 * is cropped from the gallery and uploaded; the tenant info counts the members; the contract
 * reminders are saved; the offline data is cleared; About's version check finds none newer, the
 * settings' then finds the release the server published and opens its news (its name and what it
 * brings); an authorized app opens from the work tab; a task's customer is searched by name in the
 * business search; logging out of
 * a trial shows the promotion page; the speech command opens the
 * screen the recognised words name, and asks again when they name none. The organization view
 * shows each department's members and opens one; the groups view lists the team the user made
 * and opens its chat; the customer list's owner picker lists members by department; the nearby
 * map moves to the city picked; a form's checkbox field and a filter's range take what is picked;
 * the feedback page opens with the user's session.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserTest extends SignInSteps {

    @Test
    public void theDirectoryOpensAColleagueWhomTheUserFollows() {
        Activity main = meTab();
        // The directory entry is in UserFragment's view, so it is tapped through the fragment
        // rather than the main screen.
        walker.tap(ScreenWalker.fragmentView(main, UserFragment.class), R.id.contacts);
        Activity contacts = walker.awaitStart(ContactsActivity.class, 10, main).activity;
        assertTrue(ScreenWalker.texts(contacts).toString(), walker.awaitText(contacts, "李娜", 10));
        walker.show(contacts);
        // openRow taps the colleague's row and returns the UserDynamicActivity it starts from the
        // contacts screen.
        Activity page = walker.openRow(contacts.findViewById(R.id.xlv_contacts), "李娜", UserDynamicActivity.class, contacts);
        // the page takes taps once the colleague's detail is in
        assertTrue(ScreenWalker.texts(page).toString(), walker.awaitText(page, "李娜", 10));
        // The fans count reads 0 before the follow, so the change to 1 below can only come from
        // the tap.
        assertTrue(ScreenWalker.texts(page).toString(), walker.awaitText(page, "粉丝 0", 10));

        // Tapping the attention area follows the colleague; the label then reads "已关注" and the
        // fans count goes up by one.
        walker.tap(page, R.id.dynamic_attention_layout);
        assertTrue(ScreenWalker.texts(page).toString(), walker.awaitText(page, "已关注", 10));
        assertTrue(ScreenWalker.texts(page).contains("粉丝 1"));
        walker.show(page);
        // The fans count opens the colleague's fans list, which must now include the user.
        walker.tap(page, R.id.dynamic_user_fans_count);
        Activity fans = walker.awaitStart(FocusFansActivity.class, 10, page).activity;
        assertTrue(ScreenWalker.texts(fans).toString(), walker.awaitText(fans, "张伟", 10));
        walker.show(fans);
        // Finishing the fans list makes the colleague's page the top screen again for the next
        // tap.
        fans.finish();

        // The portrait opens the colleague's detail, which shows the colleague's phone number and
        // name.
        walker.tap(page, R.id.dynamic_user_image);
        Activity detail = walker.awaitStart(UserDetailActivity.class, 10, page).activity;
        assertTrue(ScreenWalker.texts(detail).toString(), walker.awaitText(detail, "13900139000", 10));
        assertTrue(ScreenWalker.texts(detail).contains("李娜"));
        walker.show(detail);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void theOrganizationShowsEachDepartmentsMembersAndAMemberOpens() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        standIn.console().addMember(dbid, "13900139000", "other123", "李娜");
        // addDepartment places the member with that phone number in the new department, leaving
        // the user outside it.
        standIn.console().addDepartment(dbid, "销售部", "13900139000");
        Activity main = logInToMain();
        tab(main, "我");
        walker.tap(ScreenWalker.fragmentView(main, UserFragment.class), R.id.contacts);
        Activity contacts = walker.awaitStart(ContactsActivity.class, 10, main).activity;
        walker.tap(contacts, R.id.ll_department);
        Activity organization = walker.awaitStart(OrganizationActivity.class, 10, contacts).activity;
        // The organization tree loads asynchronously and is shown under the company's name, so
        // both names are awaited together.
        assertTrue(ScreenWalker.texts(organization).toString(), walker.until(() -> ScreenWalker.texts(organization).containsAll(Arrays.asList("星河贸易", "销售部")), 10));
        android.widget.ExpandableListView tree = ScreenWalker.find(organization.getWindow().getDecorView(), android.widget.ExpandableListView.class);
        // Tapping the department's group expands it to list its members.
        walker.tapItem(tree, "销售部");
        // Only the colleague is under the department, so the user's name must not show anywhere on
        // the screen.
        assertTrue(ScreenWalker.texts(organization).toString(), ScreenWalker.texts(organization).contains("李娜") && !ScreenWalker.texts(organization).contains("张伟"));
        walker.show(organization);
        // Tapping a member's row opens that member's page from the organization screen.
        walker.tapItem(tree, "李娜");
        Activity page = walker.awaitStart(UserDynamicActivity.class, 10, organization).activity;
        assertTrue(ScreenWalker.texts(page).toString(), walker.awaitText(page, "李娜", 10));
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void aTeamTheUserMadeIsListedInTheGroupsAndOpensItsChat() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        standIn.console().addMember(dbid, "13900139000", "other123", "李娜");
        standIn.console().addMember(dbid, "13900139001", "other123", "王芳");
        Activity main = logInToMain();
        tab(main, "消息");
        // In the message tab, tv_right_next opens the contact picker used to start a team chat.
        walker.tap(ScreenWalker.fragmentView(main, IMMainFragment.class), R.id.tv_right_next);
        Activity picker = walker.awaitStart(ContactsActivity.class, 10, main).activity;
        // Each name is awaited before it is tapped, since the picker fills its list
        // asynchronously.
        for (String name : new String[] {"李娜", "王芳"}) {
            walker.awaitText(picker, name, 10);
            walker.tapItem(ScreenWalker.listIn(picker.findViewById(R.id.xlv_contacts)), name);
        }
        walker.tap(picker, R.id.btn_confirm);
        // The picker's result makes the main screen create the team and open its chat, which is
        // closed at once so the me tab can be reached.
        ScreenWalker.returnResult(picker, main);
        walker.awaitStart(ChatMainActivity.class, 10, main).activity.finish();

        tab(main, "我");
        walker.tap(ScreenWalker.fragmentView(main, UserFragment.class), R.id.contacts);
        Activity contacts = walker.awaitStart(ContactsActivity.class, 10, main).activity;
        walker.tap(contacts, R.id.ll_groups);
        Activity groups = walker.awaitStart(GroupsActivity.class, 10, contacts).activity;
        // The team is named by its members joined with "、", the user first, followed by the member
        // count: one user plus two picked gives "(3)".
        assertTrue(ScreenWalker.texts(groups).toString(), walker.awaitText(groups, "张伟、李娜、王芳 (3)", 10));
        walker.show(groups);
        walker.tapItem(ScreenWalker.listIn(groups.findViewById(R.id.custom_folder_list)), "张伟、李娜、王芳 (3)");
        Activity chat = walker.awaitStart(ChatMainActivity.class, 10, groups).activity;
        // The chat's top bar shows the team's name without the count.
        assertEquals("张伟、李娜、王芳", String.valueOf(((CommonActivity) chat).getTopbarTitle().getText()));
        // Opening the chat from the groups list finishes both the groups and the contacts screens.
        assertTrue(groups.isFinishing() && contacts.isFinishing());
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void theCustomerListShowsTheCustomersOfTheOwnerPickedByDepartment() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        standIn.console().addMember(dbid, "13900139000", "other123", "李娜");
        standIn.console().addDepartment(dbid, "销售部", "13900139000");
        // Each pair is the owner's phone number and a customer name, so one customer is the user's
        // and the other belongs to the colleague in the department.
        for (String[] owned : new String[][] {{PHONE, "远山科技"}, {"13900139000", "东方电子"}}) {
            java.util.Map<String, String> customer = new java.util.HashMap<>();
            customer.put("name", owned[1]);
            standIn.console().addCustomer(dbid, owned[0], customer);
        }
        Activity main = logInToMain();
        Activity list = openCrmList(main, main.getString(R.string.menu_customer), CustomerListActivity.class);
        // The list first shows only the user's own customers.
        assertTrue(ScreenWalker.texts(list).toString(), walker.awaitText(list, "远山科技", 10));
        // the view menu, built on its first showing, offers the owner picker once the server has said whom the user manages
        assertTrue("the list knows the user manages colleagues", walker.until(
                () -> ((Boolean[]) kept(list, CustomerListActivity.class, "managerPrivilege"))[0], 10));
        // center_ll opens the view menu as a popup window, which the shadow application returns as
        // the latest one.
        walker.tap(list, R.id.center_ll);
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        Activity picker = walker.openMenuItem(ScreenWalker.find(menu.getContentView(), ListView.class),
                list.getString(R.string.customer_sel_user), XCommonEmpActivity.class, list);
        android.widget.ExpandableListView tree = ScreenWalker.find(picker.getWindow().getDecorView(), android.widget.ExpandableListView.class);
        assertTrue(ScreenWalker.texts(picker).toString(), walker.until(() -> ScreenWalker.texts(picker).contains("销售部"), 10));
        // The department group is expanded first so the colleague's row becomes tappable.
        walker.tapItem(tree, "销售部");
        walker.tapText(tree, "李娜");
        walker.show(picker);
        walker.tap(picker, R.id.btn_confirm);
        assertTrue(walker.until(picker::isFinishing, 5));
        ScreenWalker.returnResult(picker, list);
        // After the owner is picked, the list must show the colleague's customer and name and drop
        // the user's own customer.
        assertTrue(ScreenWalker.texts(list).toString(), walker.until(() -> ScreenWalker.texts(list).contains("东方电子")
                && !ScreenWalker.texts(list).contains("远山科技") && ScreenWalker.texts(list).contains("李娜"), 10));
        walker.show(list);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    @Config(qualifiers = "h960dp")
    public void theNearbyMapMovesToTheCityPicked() throws InterruptedException {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        // Each city has a name, a code and a latitude and longitude; the device is placed near the
        // first city so the map starts away from the second.
        standIn.console().addCity("广州市", "020", 23.1291, 113.2644);
        standIn.console().addCity("北京市", "010", 39.9042, 116.4074);
        CustomerTest.deviceAt(23.1300, 113.2650);
        Activity main = logInToMain();
        Activity nearby = openCrmList(main, main.getString(R.string.nearby_customer), NearByCustomerActivity.class);
        // tv_right_next on the list fragment switches the nearby screen to its map fragment, whose
        // view holds the city picker.
        walker.tap(ScreenWalker.fragmentView(nearby, NearbyListFragment.class), R.id.tv_right_next);
        View map = ScreenWalker.fragmentView(nearby, NearbyMapFragment.class);
        walker.tap(map, R.id.center_ll);
        Activity cities = walker.awaitStart(SelectCityActivity.class, 10, nearby).activity;
        assertTrue(ScreenWalker.texts(cities).toString(), walker.awaitText(cities, "北京市", 10));
        assertTrue(ScreenWalker.texts(cities).contains("广州市"));
        walker.show(cities);
        // The city list is a PullToRefreshListView, so its rows are tapped in the inner list it
        // wraps.
        walker.tapItem(((PullToRefreshListView) cities.findViewById(R.id.listView)).getRefreshableView(), "北京市");
        assertTrue(walker.until(cities::isFinishing, 5));
        ScreenWalker.returnResult(cities, nearby);
        // The 2D map moves its camera in 10 ms steps, each as far as the real time since the last
        // one, for 500 ms of steps: when the first step follows the call at once, the camera stops
        // short of the city. The user looks at the map a moment later.
        Thread.sleep(300);
        com.amap.api.maps2d.AMap shown = ScreenWalker.find(map, com.amap.api.maps2d.MapView.class).getMap();
        // The map must show the picked city's name and have its camera within 0.001 degrees of
        // that city's latitude.
        boolean moved = walker.until(() -> ScreenWalker.texts(map).contains("北京市")
                && Math.abs(shown.getCameraPosition().target.latitude - 39.9042) < 0.001, 10);
        // On failure, the message gives the map's texts and the camera position it reached.
        assertTrue(ScreenWalker.texts(map) + " " + shown.getCameraPosition(), moved);
        walker.show(nearby);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    @Config(qualifiers = "h960dp")
    public void theChoicesPickedInAFormsCheckboxFieldShowOnTheForm() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        // Adds a checkbox field to the customer form with the label and three options that follow.
        standIn.console().addFormField(dbid, "customers", "industry", "所属行业", "checkbox", "制造", "零售", "金融");
        Activity main = logInToMain();
        Activity list = openCrmList(main, main.getString(R.string.menu_customer), CustomerListActivity.class);
        // tv_right_next opens the list's add menu as a popup, from which the create screen is
        // opened.
        walker.tap(list, R.id.tv_right_next);
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        Activity create = walker.openMenuItem(ScreenWalker.find(menu.getContentView(), ListView.class),
                list.getString(R.string.customer_add_customer), CustomerCreateActivity.class, list);
        assertTrue(ScreenWalker.texts(create).toString(), walker.awaitText(create, "所属行业", 10));
        // Tapping the field's label opens the checkbox screen for that field.
        walker.tapText(create.getWindow().getDecorView(), "所属行业");
        Activity choices = walker.awaitStart(CheckboxActivity.class, 10, create).activity;
        // The checkbox screen shows the field's label as well as all three options.
        assertTrue(ScreenWalker.texts(choices).toString(), ScreenWalker.texts(choices).containsAll(Arrays.asList("所属行业", "制造", "零售", "金融")));
        walker.tapText(choices.getWindow().getDecorView(), "制造");
        walker.tapText(choices.getWindow().getDecorView(), "金融");
        walker.show(choices);
        // The confirm tap finishes the checkbox screen at once, so it is asserted without polling.
        walker.tap(choices, R.id.count_filter_sure);
        assertTrue(choices.isFinishing());
        // The form joins the picked options with a comma in their listed order, giving "制造,金融" for
        // the first and third.
        assertTrue(ScreenWalker.texts(create).toString(), walker.awaitText(create, "制造,金融", 5));
        walker.show(create);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    @Config(qualifiers = "h960dp")
    public void theRangeEnteredForAListsFilterShowsOnTheFilterAndNarrowsTheList() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        // twoNumRow makes the budget a range filter with a start and an end number.
        standIn.console().addFormField(dbid, "opportunities", "budget", "预算", "twoNumRow");
        // The budgets are 50 and 8, on either side of the start of 10 entered below.
        for (String[] oppo : new String[][] {{"东方电子年度采购", "50"}, {"西山机械设备更新", "8"}}) {
            java.util.Map<String, String> values = new java.util.HashMap<>();
            values.put("name", oppo[0]);
            values.put("budget", oppo[1]);
            standIn.console().addOpportunity(dbid, PHONE, values);
        }
        Activity main = logInToMain();
        Activity list = openCrmList(main, main.getString(R.string.oppo_name), OppoListActivity.class);
        // the list asks for its rows once its filters are in
        assertTrue(walker.awaitText(list, "西山机械设备更新", 10));
        walker.tap(list, R.id.search_filter_layout);
        Activity filter = walker.awaitStart(FilterActivity.class, 10, list).activity;
        // The filter rows are in filter_list_fragment_listview, where the budget row is tapped to
        // open the range screen.
        ListView filters = (ListView) filter.findViewById(R.id.filter_list_fragment_listview);
        assertTrue(ScreenWalker.texts(filter).toString(), walker.awaitText(filter, "预算", 10));
        walker.tapItem(filters, "预算");
        Activity range = walker.awaitStart(TwoRowActivity.class, 10, filter).activity;
        assertTrue(ScreenWalker.texts(range).contains("预算"));
        // Only the start of the range is entered; the end is left empty.
        walker.type(range, R.id.filter_two_row_start_et, "10");
        walker.show(range);
        walker.tap(range, R.id.tv_right_next);
        // Saving finishes the range screen at once, without a server round trip.
        assertTrue(range.isFinishing());
        ScreenWalker.returnResult(range, filter);
        // With only a start of 10, the filter shows the range as "10以上".
        assertTrue(ScreenWalker.texts(filter).toString(), walker.drawnUntil(filter, () -> ScreenWalker.texts(filter).contains("10以上")));
        walker.show(filter);
        walker.tap(filter, R.id.count_filter_sure);
        ScreenWalker.returnResult(filter, list);
        // The opportunity with budget 50 stays in the list and the one with 8 is dropped.
        assertTrue("the list keeps the opportunity in the range", walker.until(
                () -> ScreenWalker.texts(list).contains("东方电子年度采购") && !ScreenWalker.texts(list).contains("西山机械设备更新"), 10));
        walker.show(list);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void theFeedbackPageOpensWithTheUsersSession() {
        Activity main = meTab();
        walker.tap(ScreenWalker.fragmentView(main, UserFragment.class), R.id.ll_feedback);
        Activity feedback = walker.awaitStart(FeedBackActivity.class, 10, main).activity;
        // FeedBackActivity shows its page in a WebView, and the shadow records the last URL it
        // loaded.
        android.webkit.WebView web = first(feedback.getWindow().getDecorView(), android.webkit.WebView.class);
        String url = shadowOf(web).getLastLoadedUrl();
        // The URL carries the login code, the dbid, the user's name percent-encoded as UTF-8, the
        // mobile number, the feedback module and the Android version prefix.
        assertTrue(url, url.startsWith("file:///android_asset/www/index_") && url.contains(".html?code=" + DataUtils.getLogin().getCode()
                + "&dbid=" + DataUtils.getDbId() + "&name=%E5%BC%A0%E4%BC%9F&mobile=") && url.contains("&module=feedback&version=android_"));
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void myNameIsEditedAndAnEmptyOneRefused() {
        Activity main = meTab();
        walker.tap(ScreenWalker.fragmentView(main, UserFragment.class), R.id.ll_user_info);
        Activity detail = walker.awaitStart(UserDetailActivity.class, 10, main).activity;
        assertTrue(walker.awaitText(detail, "13800138000", 10));
        walker.tap(detail, R.id.ll_display_name);
        Activity modify = walker.awaitStart(UserInfoModifyActivity.class, 10, detail).activity;
        // A single space is refused as an empty name, with the toast "姓名不能为空", and the screen
        // stays open.
        walker.type(modify, R.id.et_modify_info, " ");
        walker.tap(modify, R.id.tv_right_next);
        assertEquals("姓名不能为空", ShadowToast.getTextOfLatestToast());
        walker.type(modify, R.id.et_modify_info, "张大伟");
        walker.tap(modify, R.id.tv_right_next);
        // A valid name is saved and the screen finishes, handing the new name back to the detail.
        assertTrue(walker.until(modify::isFinishing, 10));
        ScreenWalker.returnResult(modify, detail);
        assertTrue(ScreenWalker.texts(detail).toString(), ScreenWalker.texts(detail).contains("张大伟"));
        // The detail is finished so the next one is a new screen that loads the name again.
        detail.finish();

        walker.tap(ScreenWalker.fragmentView(main, UserFragment.class), R.id.ll_user_info);
        Activity again = walker.awaitStart(UserDetailActivity.class, 10, main).activity;
        assertTrue(ScreenWalker.texts(again).toString(), walker.awaitText(again, "张大伟", 10));
        walker.show(again);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @After
    public void close() {
        // The speech test sets this system property; clearing it keeps the recognised words from
        // reaching later tests.
        System.clearProperty(SpeechRecognizer.TEXT_PROPERTY);
        ScreenWalker.closeAll();
    }

    @Test
    public void aNewPortraitIsCroppedFromTheGalleryAndUploaded() throws Exception {
        // The image-capture intent must resolve for the portrait dialog to open; unlike the report
        // test, this camera is not marked default.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Activity main = meTab();
        walker.tap(ScreenWalker.fragmentView(main, UserFragment.class), R.id.ll_user_info);
        Activity detail = walker.awaitStart(UserDetailActivity.class, 10, main).activity;
        assertTrue(walker.awaitText(detail, "13800138000", 10));
        walker.tap(detail, R.id.rl_user_icon);
        // The portrait dialog lists its choices in a ListView; "相册" picks from the gallery and
        // starts an ACTION_PICK intent.
        walker.tapItem(first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class), "相册");

        // the gallery hands back a picture, the crop app writes the square it cut
        Intent pick = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The gallery's picture is a blue JPEG written to the cache dir and returned as a file
        // URI.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "beach.jpg");
        Files.write(picture.toPath(), jpeg(Color.BLUE));
        shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Once the pick returns, the detail starts the crop with the picked picture as its data.
        Intent crop = shadowOf(detail).getNextStartedActivity();
        assertEquals(Uri.fromFile(picture), crop.getData());
        // The crop result is green while the picked picture is blue, so the uploaded bytes can
        // match only what the crop wrote.
        byte[] square = jpeg(Color.GREEN);
        try (java.io.OutputStream out = RuntimeEnvironment.getApplication().getContentResolver()
                .openOutputStream((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(square);
        }
        shadowOf(detail).receiveResult(crop, Activity.RESULT_OK, null);
        // The crop result starts UploadIconService, which runStarted runs so the upload happens.
        ScreenWalker.runStarted(UploadIconService.class);
        assertTrue(walker.until(() -> "联系人更新成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 10));

        // The photo URL the app saved locally for the user after the upload.
        String url = UserDetailDaoImpl.getInstance().getDataByUserId(DataUtils.getUserId()).getPhotoUrl();
        File served = new File(RuntimeEnvironment.getApplication().getCacheDir(), "served.jpg");
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            Files.copy(in, served.toPath());
        }
        // The file served at that URL must be exactly the cropped JPEG.
        assertArrayEquals(square, Files.readAllBytes(served.toPath()));
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /**
     * A 40×40 bitmap filled with one colour, compressed as JPEG at quality 90.
     */
    private static byte[] jpeg(int color) {
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Test
    public void theTenantInfoCountsTheMembersAndShowsTheServiceTime() {
        Activity main = meTab();
        walker.tap(ScreenWalker.fragmentView(main, UserFragment.class), R.id.tenant_info);
        Activity tenant = walker.awaitStart(TenantInfoActivity.class, 10, main).activity;
        // "2/10个" counts two members, the user and the colleague registered by meTab, over the
        // company's member limit.
        assertTrue(ScreenWalker.texts(tenant).toString(), walker.awaitText(tenant, "2/10个", 10));
        // Storage reads "0MB/1GB": nothing stored yet over the company's quota.
        assertTrue(ScreenWalker.texts(tenant).toString(), ScreenWalker.texts(tenant).contains("0MB/1GB"));
        walker.show(tenant);
        walker.tap(tenant, R.id.tenant_service_time);
        Activity time = walker.awaitStart(ServiceTimeActivity.class, 10, tenant).activity;
        // The service end date is taken from the tenant screen and must look like a yyyy-MM-dd
        // date that the service time screen also shows.
        String end = ((android.widget.TextView) tenant.findViewById(R.id.tenant_service_time_value)).getText().toString();
        assertTrue(end, end.matches("\\d{4}-\\d{2}-\\d{2}.*") && ScreenWalker.texts(time).contains(end));
        walker.show(time);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void theContractRemindersAreSavedAndKeptWhenAnotherChanges() {
        Activity main = meTab();
        walker.tap(ScreenWalker.fragmentView(main, UserFragment.class), R.id.setting);
        Activity settings = walker.awaitStart(SettingActivity.class, 10, main).activity;
        walker.tap(settings, R.id.rl_business_remind_setting);
        Activity business = walker.awaitStart(BusinessNotificationSettingActivity.class, 10, settings).activity;
        Activity reminders = contractReminders(business);
        // Turning the expiry reminder on and saving without the number of days is refused with a
        // toast, and the screen stays open.
        walker.tap(reminders, R.id.toggle_before_expire);
        walker.tap(reminders, R.id.tv_right_next);
        assertEquals("请输入合同到期前多少天提醒", ShadowToast.getTextOfLatestToast());
        // With 7 days entered, the save succeeds and the screen finishes.
        walker.type(reminders, R.id.et_before_expire_days, "7");
        walker.tap(reminders, R.id.tv_right_next);
        assertTrue(walker.until(reminders::isFinishing, 10));

        // Each reopening is a fresh screen, so the switches and days it shows come from what was
        // saved.
        Activity again = contractReminders(business);
        assertTrue(((ShSwitchView) again.findViewById(R.id.toggle_before_expire)).isOn());
        assertTrue(ScreenWalker.texts(again).toString(), ScreenWalker.texts(again).contains("7"));
        walker.show(again);
        // Changing only the payment reminder must keep the expiry reminder that was loaded on.
        walker.tap(again, R.id.toggle_payment);
        walker.tap(again, R.id.tv_right_next);
        assertTrue(walker.until(again::isFinishing, 10));

        Activity third = contractReminders(business);
        assertTrue(((ShSwitchView) third.findViewById(R.id.toggle_payment)).isOn());
        assertTrue("the reminder loaded on stays on", ((ShSwitchView) third.findViewById(R.id.toggle_before_expire)).isOn());
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /** Opens the contract reminders from the business reminders screen and waits for them to load. */
    private Activity contractReminders(Activity business) {
        walker.tap(business, R.id.rl_contract_msg_notification);
        Activity reminders = walker.awaitStart(ContractNotificationSettingActivity.class, 10, business).activity;
        // the screen stops loading once the saved reminders are in (a later answer would reset the switches tapped);
        // its empty view stays hidden, so nothing on the screen shows it
        View loading = reminders.findViewById(R.id.emptyview_contract_notify_setting);
        assertTrue("the reminders load", walker.until(
                () -> "CONTENT".equals(String.valueOf(kept(loading, com.elvania.crm.widget.empty.BaseEmptyView.class, "state"))), 10));
        return reminders;
    }

    /** What the app keeps in the field of the name the type declares, where nothing on the screen shows it. */
    private static Object kept(Object owner, Class<?> type, String name) {
        try {
            // getDeclaredField looks only at the given class, not its superclasses, so type must
            // be the class that declares the field.
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            // A missing or unreadable field fails the test with the reflective error as its cause.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void clearingTheOfflineDataEmptiesTheLocalTables() throws Exception {
        Activity main = meTab();
        // The ORMLite DAO for ManageUser reads the local table that the login sync fills.
        com.j256.ormlite.dao.Dao<ManageUser, ?> managed = DBHelper.getInstance().getDao(ManageUser.class);
        // The table must have rows before clearing, so the count of 0 afterwards shows the
        // clearing emptied it.
        assertTrue("the sync kept the members the user manages", managed.countOf() > 0);
        walker.tap(ScreenWalker.fragmentView(main, UserFragment.class), R.id.setting);
        Activity settings = walker.awaitStart(SettingActivity.class, 10, main).activity;
        walker.tap(settings, R.id.rl_cache);
        Activity clear = walker.awaitStart(SettingClearDataActivity.class, 10, settings).activity;
        walker.show(clear);
        walker.tap(clear, R.id.rl_offline_data);
        // Clearing asks for confirmation first; the data is cleared only after "确定" is tapped.
        assertTrue(ScreenWalker.dialogTexts().contains("确定清除离线数据？"));
        walker.tapInDialog("确定");
        assertEquals("离线数据已清除", ShadowToast.getTextOfLatestToast());
        assertEquals(0, managed.countOf());
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void anAuthorizedAppOpensWithTheUsersClientId() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        // Registers an authorized app with id 7 and its web address for the company.
        standIn.console().addAuthzApp(dbid, 7, "http://localhost/shop");
        Activity main = logInToMain();
        tab(main, "工作");
        // The work_commerce entry shows only once the company's apps are loaded.
        assertTrue(walker.until(() -> main.findViewById(R.id.work_commerce).isShown(), 10));
        walker.tap(main, R.id.work_commerce);
        Activity app = walker.awaitStart(AuthzAppActivity.class, 10, main).activity;
        walker.show(app);
        android.webkit.WebView web = first(app.getWindow().getDecorView(), android.webkit.WebView.class);
        String url = shadowOf(web).getLastLoadedUrl();
        // The client ID is the dbid, the user id and the app id joined by dots; for dbid 5 and
        // user 12 the URL ends with "clientID=5.12.7".
        assertTrue(url, url.endsWith("clientID=" + dbid + "." + DataUtils.getUserId() + ".7"));
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /** The first view of the type in the view (a dialog's list, a page's web view). */
    private static <T extends View> T first(View view, Class<T> type) {
        // A depth-first, pre-order search: the view itself is returned if it matches, then each
        // child subtree in order.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // The loop runs only for ViewGroups, so a leaf that does not match falls through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        // Null when no view of the type is in the tree; callers use the result directly, so a
        // missing view fails with a NullPointerException.
        return null;
    }

    @Test
    public void loggingOutOfATrialShowsThePromotionPage() {
        Activity preLogin = preLogin();
        // The welcome fragment's experience button switches the pre-login screen to the trial
        // fragment.
        walker.tap(ScreenWalker.fragmentView(preLogin, WelcomeFragment.class), R.id.btn_experience);
        View page = ScreenWalker.fragmentView(preLogin, ExperienceFragment.class);
        String device = PhoneUtils.getDeviceId();
        // The image code is registered under the device id once the trial page asks for it, so it
        // is awaited before being typed.
        assertTrue(walker.until(() -> standIn.console().imageCode(device) != null, 10));
        walker.type(page, R.id.et_experience_username, "13700137000");
        walker.type(page, R.id.et_login_experience_image_code, standIn.console().imageCode(device));
        walker.tap(page, R.id.btn_get_identify_code);
        // The console records the text code sent to the number, which is then typed back as the
        // verification code.
        assertTrue(walker.until(() -> standIn.console().sentCode("13700137000") != null, 10));
        walker.type(page, R.id.et_identify_code, standIn.console().sentCode("13700137000"));
        walker.tap(page, R.id.btn_experience);
        // Passing the codes opens the info form, whose fields are required before the role screen.
        Activity info = walker.awaitStart(ExperienceGetInfoActivity.class, 10).activity;
        walker.type(info, R.id.et_get_info_name, "王芳");
        walker.type(info, R.id.et_get_info_company_name, "晨光文具");
        walker.type(info, R.id.et_get_info_post, "经理");
        walker.type(info, R.id.et_get_info_email, "wangfang@example.com");
        walker.tap(info, R.id.btn_get_info_submit);
        Activity role = walker.awaitStart(ChooseRoleActivity.class, 10).activity;
        walker.tap(role, R.id.choose_role_sales_img);
        walker.tap(role, R.id.choose_role_entry_btn);
        // The trial login and its sync take longer, so the main screen gets a limit of 20.
        Activity main = walker.awaitStart(MainPagerIndicatorActivity.class, 20).activity;

        tab(main, "我");
        walker.tap(ScreenWalker.fragmentView(main, UserFragment.class), R.id.setting);
        Activity settings = walker.awaitStart(SettingActivity.class, 10, main).activity;
        walker.tap(settings, R.id.logout);
        walker.tapInDialog(settings.getString(R.string.confirm));
        // Logging out of a trial opens the promotion page instead of the login screen.
        Activity promotion = walker.awaitStart(MarketingPromotionActivity.class, 10).activity;
        walker.show(promotion);
        // Both buttons are tapped on the same promotion page, so it must still be open after the
        // first one starts its screen.
        walker.tap(promotion, R.id.btn_experience);
        walker.awaitStart(ExperienceLoginActivity.class, 10, promotion);
        walker.tap(promotion, R.id.tv_login);
        walker.awaitStart(LoginActivity.class, 10, promotion);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void aTasksCustomerIsFoundByNameInTheBusinessSearch() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        // Two customers of the user, only the first of which contains "华东".
        for (String name : new String[] {"星河贸易华东分公司", "远山科技"}) {
            java.util.Map<String, String> customer = new java.util.HashMap<>();
            customer.put("name", name);
            standIn.console().addCustomer(dbid, PHONE, customer);
        }
        Activity main = logInToMain();
        tab(main, "工作");
        walker.tap(main, R.id.work_task);
        Activity list = walker.awaitStart(TaskListActivity.class, 10).activity;
        // tv_right_last in the task fragment opens the add menu as a NormalListPopupWindow, whose
        // list holds the add-task entry.
        walker.tap(ScreenWalker.fragmentView(list, TaskFragment2.class), R.id.tv_right_last);
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        Activity create = walker.openMenuItem(((NormalListPopupWindow) menu).getListView(), list.getString(R.string.add_tasks), TaskCreateActivity.class, list);
        walker.tap(create, R.id.ll_relation_item);
        // The relation dialog's customer entry is matched with its spaces exactly as it is shown.
        walker.tapItem(first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class), "客    户");
        Activity search = walker.awaitStart(BusinessSearchActivity.class, 10, create).activity;
        // The search screen lists all customers before any text is typed.
        assertTrue(ScreenWalker.texts(search).toString(), walker.awaitText(search, "远山科技", 10));
        walker.type(search, R.id.xSearch, "华东");
        // After "华东" is typed, tapping btn_cancel is what the list narrowing below follows.
        walker.tap(search, R.id.btn_cancel);
        assertTrue(ScreenWalker.texts(search).toString(), walker.until(() -> ScreenWalker.texts(search).contains("星河贸易华东分公司") && !ScreenWalker.texts(search).contains("远山科技"), 10));
        walker.show(search);
        // The results are in a PullToRefreshListView, so the row is tapped in its inner list.
        walker.tapItem(((PullToRefreshListView) search.findViewById(R.id.task_list)).getRefreshableView(), "星河贸易华东分公司");
        assertTrue(walker.until(search::isFinishing, 10));
        ScreenWalker.returnResult(search, create);
        // Picking the customer returns it to the task form, which shows it after "客户：".
        assertTrue(ScreenWalker.texts(create).toString(), ScreenWalker.texts(create).contains("客户：星河贸易华东分公司"));
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void theSettingsCheckForTheVersionTheServerPublished() throws Exception {
        Activity main = meTab();
        walker.tap(ScreenWalker.fragmentView(main, UserFragment.class), R.id.setting);
        Activity settings = walker.awaitStart(SettingActivity.class, 10, main).activity;
        walker.tap(settings, R.id.rl_app_info);
        Activity about = walker.awaitStart(AboutActivity.class, 10, settings).activity;
        // About shows the app's own version, which the server has nothing newer than, so the check
        // toasts "已是最新版本".
        assertTrue(ScreenWalker.texts(about).toString(), ScreenWalker.texts(about).contains("示例应用V 3.8.17"));
        walker.show(about);
        walker.tap(about, R.id.about_activity_version_update);
        assertTrue(walker.until(() -> "已是最新版本".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 10));
        about.finish();

        byte[] apk = "crm 3.9.0 package".getBytes(java.nio.charset.StandardCharsets.UTF_8);
        // Publishes a newer version with its package bytes and notes whose two lines are separated
        // by CRLF.
        standIn.console().publishVersion(103090000, "3.9.0", apk, false, "语音指令打开客户\r\n修复若干问题");
        walker.tap(settings, R.id.rl_check_version);
        // The update dialog appears once the check answers, and its text includes the first note
        // line.
        assertTrue(walker.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ScreenWalker.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("语音指令打开客户"), 10));
        walker.show(settings);
        // dialog_item_07 opens the version's news page while the dialog stays open for the upgrade
        // below.
        walker.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_item_07);
        Activity news = walker.awaitStart(NewVersionInfoActivity.class, 10, settings).activity;
        // the page its web view loads, as the web view reads it
        String url = shadowOf(first(news.getWindow().getDecorView(), android.webkit.WebView.class)).getLastLoadedUrl();
        // Reads the page from the URL the web view loaded, as the web view would, reading it whole
        // through the \A delimiter.
        try (java.util.Scanner page = new java.util.Scanner(new java.net.URL(url).openStream(), "UTF-8")) {
            String shown = page.useDelimiter("\\A").next();
            // The page names the version and joins the notes' lines with <br> where the CRLF was.
            assertTrue(shown, shown.contains("V3.9.0") && shown.contains("语音指令打开客户<br>修复若干问题"));
        }

        // the upgrade downloads the package and hands it to the installer
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        File storage = android.os.Environment.getExternalStorageDirectory();
        storage.mkdirs();
        org.robolectric.shadows.ShadowStatFs.registerStats(storage, 1 << 16, 1 << 15, 1 << 15);
        // dialog_item_03 starts the download, which ends by starting an activity with the package
        // archive MIME type.
        walker.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_item_03);
        Intent[] install = new Intent[1];
        // Intents are consumed as they are read, so the one that matched is kept in the array for
        // the checks after the loop.
        assertTrue(walker.until(() -> (install[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && "application/vnd.android.package-archive".equals(install[0].getType()), 10));
        // The installer's file must hold exactly the published package bytes.
        assertArrayEquals(apk, Files.readAllBytes(new File(install[0].getData().getPath()).toPath()));
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void theSpokenWordsOpenTheScreenTheyName() {
        FragmentActivity main = (FragmentActivity) meTab();
        // The words to be recognised are set through SpeechRecognizer.TEXT_PROPERTY before the
        // shortcut is tapped.
        System.setProperty(SpeechRecognizer.TEXT_PROPERTY, "帮我写日报");
        walker.tap(main, R.id.view_shortcut);
        // The shortcut opens the speech dialog fragment under the tag speech_control_dialog.
        assertTrue(walker.until(() -> main.getSupportFragmentManager().findFragmentByTag("speech_control_dialog") != null, 5));
        walker.show(main);
        // Words naming the daily report open the report form from the main screen.
        walker.awaitStart(WorkReportCreateActivity.class, 10, main);

        // Words naming no screen leave the dialog open with a request to say them again.
        System.setProperty(SpeechRecognizer.TEXT_PROPERTY, "今天天气怎么样");
        walker.tap(main, R.id.view_shortcut);
        // The second tap shows the same tagged fragment, whose dialog is then searched for the
        // retry message.
        View dialog = ((SpeechCommandFragment) main.getSupportFragmentManager().findFragmentByTag("speech_control_dialog"))
                .getDialog().getWindow().getDecorView();
        assertTrue(ScreenWalker.texts(dialog).toString(), walker.until(() -> ScreenWalker.texts(dialog).contains("没听清，请再说一次"), 10));
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /** Registers 张伟's company with 李娜 in it, logs in as 张伟 and opens the me tab. */
    private Activity meTab() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        standIn.console().addMember(dbid, "13900139000", "other123", "李娜");
        Activity main = logInToMain();
        tab(main, "我");
        return main;
    }
}
