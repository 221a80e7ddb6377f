/*
 * Drives the app's call screens end to end under Robolectric, one scenario per test. Each test
 * first registers an account through standIn's console and seeds what it needs: customers,
 * members, or content-resolver cursors that play the device's call log and contacts. It then signs
 * in with the SignInSteps helpers, reaches the call home through callHome, and steps through
 * screens with walker, reading texts, toasts and started intents. The cursors must be set before
 * sign-in, because the app reads them while the screens load. Every test ends by asserting that
 * the console was left with no request it could not answer.
 */
package com.elvania.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvania.crm.activity.MainPagerIndicatorActivity;
import com.elvania.crm.activity.SearchActivity;
import com.elvania.crm.activity.SearchNetWorkActivity;
import com.elvania.crm.activity.call.CallContactFragment;
import com.elvania.crm.activity.call.CallDepartmentActivity;
import com.elvania.crm.activity.call.CallDetailActivity;
import com.elvania.crm.activity.call.CallFeedbackActivity;
import com.elvania.crm.activity.call.CallFeedbackListActivity;
import com.elvania.crm.activity.call.CallHistoryMainActivity;
import com.elvania.crm.activity.call.CallHistoryListFragment;
import com.elvania.crm.activity.call.CallPhoneActivity;
import com.elvania.crm.activity.call.DialingActivity;
import com.elvania.crm.activity.call.HbyCallSettingActivity;
import com.elvania.crm.activity.call.PhoneContactsFragment;
import com.elvania.crm.activity.mail.MailSendActivity;
import com.elvania.crm.activity.pay.PayActivity;
import com.elvania.crm.activity.tenant.BuyCallTimeActivity;
import com.elvania.crm.data.model.call.CallRecordDetail;
import com.elvania.crm.data.model.call.FeedBackObjectData;
import com.elvania.crm.fragment.CompanyContactsFragment;
import com.elvania.crm.service.SyncDataService;
import com.elvania.crm.widget.ShSwitchView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.crm.storage.MainApplication;
import com.elvania.saas.crm.R;
import com.iflytek.cloud.SpeechRecognizer;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowToast;

/**
 * Calls: the device's calls, uploaded once the user lets the main screen sync them, show in the
 * call home (opened from the voice assistant's shortcuts) named after the customer of the number;
 * a row opens its calls' detail, and a call of today takes the user's feedback on its problem. The
 * call home shows the company's call time and the customers' numbers among its contacts, found by
 * its search, each once; its settings turn on the app's own dialing, and the keypad then dials through the
 * dialing screen to the device's dialer. The phone's own contacts and the company's colleagues (in
 * the company tab and by department) show by name, the tabs' searches find them (a colleague also
 * by number), and a tap dials them. The administrator buys call time from the call home: the price
 * is quoted for the minutes typed, too few are refused, the order is made, and its payment pays
 * nothing (no merchant key ships, so the app signs no payment).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1280dp")
public class CallTest extends SignInSteps {

    /**
     * Two calls are synced: one to a known customer and one to an unknown mobile. The test then
     * follows one row through detail and feedback, checks the contacts and their search, turns on
     * in-app dialing, and dials from the keypad.
     */
    @Test
    public void syncedCallsShowInTheHistoryAndDetailTakeFeedbackAndTheKeypadDialsThroughTheDialer() {
        // The returned dbid is the company key that the customers below are attached to.
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        // One map is filled and passed twice; the second pair of puts replaces the first
        // customer's name and tel before the second addCustomer call.
        Map<String, String> customer = new HashMap<>();
        customer.put("name", "东方电子有限公司");
        customer.put("tel", "02188886666");
        standIn.console().addCustomer(dbid, PHONE, customer);
        customer.put("name", "南山科技有限公司");
        customer.put("tel", "075512345678");
        standIn.console().addCustomer(dbid, PHONE, customer);
        // Both calls are one or two seconds old, so they count as today's calls, which the
        // feedback screen needs. The unknown number is the newer of the two.
        long now = System.currentTimeMillis();
        // Each row is number, call type, date in milliseconds, and duration in seconds, matching
        // the column order syncedMain sets. The 125 seconds is what the detail shows as 0时2分5秒.
        Activity main = syncedMain(new Object[][] {{"02188886666", CallLog.Calls.OUTGOING_TYPE, now - 2000L, 125L},
                {"13912345678", CallLog.Calls.INCOMING_TYPE, now - 1000L, 60L}});
        Activity home = callHome(main);
        View history = ScreenWalker.fragmentView(home, CallHistoryListFragment.class);
        // The customer's number is shown under the customer's name, while the number with no
        // customer behind it shows as the bare digits.
        assertTrue("the history shows the customer's call", walker.until(() -> ScreenWalker.texts(history).contains("东方电子有限公司"), 10));
        assertTrue("and the other number's", ScreenWalker.texts(history).contains("13912345678"));
        // With no call time bought, both the used and the total minutes read 0.
        assertTrue("no call time is bought", ScreenWalker.texts(home).contains("0/0分钟"));
        // The history is only checked once its rows have loaded, because row() below only finds
        // rows that are laid out.
        walker.show(home);

        // action_0 on a history row opens the detail of that number's calls.
        walker.tap(row(home, "东方电子有限公司"), R.id.action_0);
        Activity detail = walker.awaitStart(CallDetailActivity.class, 10).activity;
        // The duration comes from the 125-second column: 125 = 0·3600 + 2·60 + 5.
        assertTrue("the detail shows the call's length", walker.awaitText(detail, "0时2分5秒", 10));
        // 呼出 is the label for the OUTGOING_TYPE call seeded above.
        assertTrue(ScreenWalker.texts(detail).contains("呼出"));
        walker.show(detail);
        // Finishing the detail brings the call home back, so row() can search its list again.
        detail.finish();

        // A call of today takes feedback: the row's last call is picked, then the user picks the problem.
        walker.tap(row(home, "东方电子有限公司"), R.id.action_2);
        Activity picked = walker.awaitStart(CallFeedbackListActivity.class, 10).activity;
        assertTrue("today's call of the row shows, picked", walker.awaitText(picked, "呼出", 10));
        walker.show(picked);
        // The confirm button only moves on once a call is picked; the screen has already picked
        // one, so no row is tapped first.
        walker.tap(picked, R.id.call_btn_confirm);
        Activity feedback = walker.awaitStart(CallFeedbackActivity.class, 10, picked).activity;
        // The list id is used with its spelling as it stands in the layout.
        ListView problems = ((PullToRefreshListView) feedback.findViewById(R.id.xlv_call_feedbakc)).getRefreshableView();
        assertTrue("the problems show", walker.awaitText(feedback, "通话中断", 10));
        walker.tapItem(problems, "通话中断");
        walker.show(feedback);
        walker.tap(feedback, R.id.call_feedback_btn_confirm);
        // The feedback screen closes only after the submit succeeds, so waiting for isFinishing
        // waits for the server's answer.
        assertTrue("the feedback was sent", walker.until(feedback::isFinishing, 10));
        assertEquals(feedback.getString(R.string.call_feedback_submit_success), ShadowToast.getTextOfLatestToast());

        // The tab is switched by tapping its title inside the pager indicator, not by an id.
        walker.tapText(home.findViewById(R.id.call_indicator), "联系人");
        View contacts = ScreenWalker.fragmentView(home, CallContactFragment.class);
        assertTrue("the customers are among the contacts", walker.until(() -> ScreenWalker.texts(contacts).contains("东方电子有限公司")
                && ScreenWalker.texts(contacts).contains("南山科技有限公司"), 10));
        // Collections.frequency counts exact text matches, so a customer listed twice would give 2
        // here.
        assertEquals("each customer shows once", 1, Collections.frequency(ScreenWalker.texts(contacts), "东方电子有限公司"));
        walker.show(home);
        walker.tapText(contacts, "搜索");
        Activity search = walker.awaitStart(SearchNetWorkActivity.class, 10).activity;
        walker.type(search, R.id.xSearch, "东方");
        // The query typed into xSearch only runs when the btn_cancel button is tapped; the results
        // are awaited after that tap, not after typing.
        walker.tap(search, R.id.btn_cancel);
        assertTrue("the search finds the customer", walker.awaitText(search, "东方电子有限公司", 10));
        assertEquals(1, Collections.frequency(ScreenWalker.texts(search), "东方电子有限公司"));
        // The typed prefix matches only the first customer's name, so the second customer must be
        // filtered out.
        assertFalse(ScreenWalker.texts(search).contains("南山科技有限公司"));
        walker.show(search);
        search.finish();

        walker.tap(home, R.id.tv_right_last);
        Activity settings = walker.awaitStart(HbyCallSettingActivity.class, 10).activity;
        // The never-true condition makes this a plain pause, so the settings screen can load its
        // stored switch state before the tap.
        walker.until(() -> false, 1);
        walker.tap(settings, R.id.toggle_call);
        // The switch is saved to the app's preferences under isSettingCall, as the string "1" when
        // on.
        assertTrue("the app's dialing is on", walker.until(() -> "1".equals(MainApplication.getInstance().getPreferces().get("isSettingCall")), 10));
        walker.show(settings);
        settings.finish();
        // The screen is opened again to prove that the switch state is read back from the stored
        // preference, not just kept in the view.
        walker.tap(home, R.id.tv_right_last);
        Activity reopened = walker.awaitStart(HbyCallSettingActivity.class, 10).activity;
        assertTrue("the saved switch shows on again", walker.until(() -> ((ShSwitchView) reopened.findViewById(R.id.toggle_call)).isOn(), 10));
        reopened.finish();

        // tv_right_next in the call home's top bar opens the keypad.
        walker.tap(home, R.id.tv_right_next);
        Activity keypad = walker.awaitStart(CallPhoneActivity.class, 10).activity;
        walker.type(keypad, R.id.call_phone_number_ed, "13712345678");
        walker.show(keypad);
        // With in-app dialing on, confirming the number goes through DialingActivity instead of
        // straight to the system dialer.
        walker.tap(keypad, R.id.call_phone_sure_btn);
        Activity dialing = walker.awaitStart(DialingActivity.class, 10).activity;
        // The dialing screen itself starts the ACTION_DIAL intent, so the intent is read from its
        // shadow, not from the application's.
        Intent dial = shadowOf(dialing).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The number goes through unformatted, as a tel: URI.
        assertEquals("tel:13712345678", dial.getDataString());
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /**
     * Buying call time from the call home: the quote, the minimum check, ordering, and a payment
     * screen that never closes.
     */
    @Test
    public void boughtCallTimeIsQuotedOrderedAndLeftUnpaid() {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity home = callHome(logInToMain());
        walker.tap(home, R.id.call_btn_buy_time);
        Activity buy = walker.awaitStart(BuyCallTimeActivity.class, 10).activity;
        // Before anything is typed, the quote is for the default 10000 minutes.
        assertTrue("10000 minutes are quoted", walker.awaitText(buy, "100.00元", 10));
        walker.type(buy, R.id.time, "3");
        // Typing 3 quotes 300.00元, so the field counts units of 10000 minutes at 100.00元 each: 3 ×
        // 100.00 = 300.00.
        assertTrue("30000 minutes are quoted", walker.awaitText(buy, "300.00元", 10));
        walker.show(buy);
        // 0 units is under the 10000-minute minimum, so tapping pay shows a toast and no order is
        // made.
        walker.type(buy, R.id.time, "0");
        walker.tap(buy, R.id.btn_pay);
        assertEquals(buy.getString(R.string.calltime_tips_less_10000), ShadowToast.getTextOfLatestToast());
        // A valid amount is typed back in before ordering for real.
        walker.type(buy, R.id.time, "3");

        walker.tap(buy, R.id.btn_pay);
        // The payment screen is awaited as started from the buy screen, the third argument naming
        // the starter.
        Activity pay = walker.awaitStart(PayActivity.class, 10, buy).activity;
        walker.show(pay);
        walker.tap(pay, R.id.btn_pay);
        // The short wait is expected to time out: the pay screen stays open after its pay button
        // is tapped.
        assertFalse("nothing is paid", walker.until(pay::isFinishing, 2));
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /**
     * The phone's own contacts, the company colleagues tab, the department tree, their searches
     * and their tap-to-dial.
     */
    @Test
    public void thePhonesAndTheCompanysContactsShowByNameAreFoundAndDialOnATap() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        standIn.console().addMember(dbid, "13600001111", PASSWORD, "李娜");
        // The device contacts are two cursors joined on the contact id: 7 and 8 in the Contacts
        // cursor match CONTACT_ID 7 and 8 in the Phone cursor.
        RoboCursor people = new RoboCursor();
        people.setColumnNames(Arrays.asList(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME));
        people.setResults(new Object[][] {{7L, "王芳"}, {8L, "赵强"}});
        RoboCursor phones = new RoboCursor();
        phones.setColumnNames(Arrays.asList(Phone.CONTACT_ID, Phone.NUMBER));
        phones.setResults(new Object[][] {{7L, "13511112222"}, {8L, "13533334444"}});
        // Any query on these URIs returns the cursors set here, so they have to be set before the
        // tab loads.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(ContactsContract.Contacts.CONTENT_URI, people);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(Phone.CONTENT_URI, phones);

        Activity home = callHome(logInToMain());
        walker.tapText(home.findViewById(R.id.call_indicator), "手机通讯录");
        View local = ScreenWalker.fragmentView(home, PhoneContactsFragment.class);
        assertTrue("the phone's contacts show by name", walker.until(() -> ScreenWalker.texts(local).contains("王芳")
                && ScreenWalker.texts(local).contains("赵强"), 10));
        walker.show(home);
        // Tapping the second contact, id 8, dials the number joined to that id in the Phone
        // cursor.
        walker.tapItem(ScreenWalker.listIn(local), "赵强");
        // The dial intent is started through the application context, so it is read from the
        // application's shadow.
        assertEquals("tel:13533334444", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        walker.tapText(local, "搜索");
        Activity search = walker.awaitStart(SearchActivity.class, 10).activity;
        // The search filters as the text is typed; no submit button is tapped here.
        walker.type(search, R.id.xSearch, "王");
        assertTrue("the search finds the phone's contact", walker.awaitText(search, "王芳", 10));
        // Only the first contact's name contains the typed character.
        assertFalse(ScreenWalker.texts(search).contains("赵强"));
        walker.show(search);
        search.finish();

        walker.tapText(home.findViewById(R.id.call_indicator), "公司通讯录");
        View company = ScreenWalker.fragmentView(home, CompanyContactsFragment.class);
        assertTrue("the colleagues show", walker.until(() -> ScreenWalker.texts(company).contains("李娜"), 10));
        walker.show(home);
        // custom_search_pop opens the colleague search from the call home.
        walker.tap(company, R.id.custom_search_pop);
        search = walker.awaitStart(SearchActivity.class, 10, home).activity;
        // "1360" is a prefix of the colleague's number only, so the signed-in user must not be
        // among the results.
        walker.type(search, R.id.xSearch, "1360");
        assertTrue("the search finds the colleague by number", walker.awaitText(search, "李娜", 10));
        assertFalse(ScreenWalker.texts(search).contains("张伟"));
        walker.show(search);
        search.finish();
        walker.tap(company, R.id.ll_department);
        Activity departments = walker.awaitStart(CallDepartmentActivity.class, 10, home).activity;
        assertTrue("the company's department shows", walker.awaitText(departments, "星河贸易", 10));
        // The department tree is an expandable list; listIn finds the ListView inside the
        // container, and tapping the company node expands it to show its colleagues.
        ListView tree = ScreenWalker.listIn(departments.findViewById(R.id.contacts_expandable));
        walker.tapItem(tree, "星河贸易");
        assertTrue("its colleagues show", walker.awaitText(departments, "李娜", 10));
        walker.show(departments);
        walker.tapItem(tree, "李娜");
        // A tap on a colleague in the tree dials that colleague's number, read from the department
        // screen's shadow.
        assertEquals("tel:13600001111", shadowOf(departments).getNextStartedActivity().getDataString());
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /**
     * The feedback list is paged at 20 calls; a pick made on the first page must survive loading
     * the second page.
     */
    @Test
    public void theCallPickedForFeedbackStaysPickedWhenTheNextPageLoads() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Map<String, String> customer = new HashMap<>();
        customer.put("name", "东方电子有限公司");
        customer.put("tel", "02188886666");
        standIn.console().addCustomer(dbid, PHONE, customer);
        // 21 calls to the customer today, a page of 20 and one more; the third newest lasted 2 min 5 s.
        long now = System.currentTimeMillis();
        Object[][] rows = new Object[21][];
        for (int i = 0; i < rows.length; i++) {
            // Row i is dated now − (i+1)·1000 ms. Row 0 is the newest at now − 1000, row 20 the
            // oldest at now − 21000, and only row 2, at now − 3000, lasts 125 s, which is 0时2分5秒.
            rows[i] = new Object[] {"02188886666", CallLog.Calls.OUTGOING_TYPE, now - (i + 1) * 1000L, i == 2 ? 125L : 60L};
        }
        Activity home = callHome(syncedMain(rows));
        View history = ScreenWalker.fragmentView(home, CallHistoryListFragment.class);
        assertTrue(walker.until(() -> ScreenWalker.texts(history).contains("东方电子有限公司"), 10));

        walker.tap(row(home, "东方电子有限公司"), R.id.action_2);
        Activity picked = walker.awaitStart(CallFeedbackListActivity.class, 10).activity;
        PullToRefreshListView list = (PullToRefreshListView) picked.findViewById(R.id.xlv_call_feedbakc_record_list);
        // The 125-second call is the only row showing 0时2分5秒, so this text finds exactly that row.
        assertTrue(walker.awaitText(picked, "0时2分5秒", 10));
        walker.tapItem(list.getRefreshableView(), "0时2分5秒");
        View confirm = picked.findViewById(R.id.call_btn_confirm);
        // The confirm button carries the picked call as its tag, which is where the pick can be
        // read from.
        CallRecordDetail call = (CallRecordDetail) confirm.getTag();
        // The picked call was made at now − 3000, earlier than the newest call at now − 1000, so
        // the list's own default pick was replaced by the tap.
        assertTrue("a later call than the newest is picked", call != null && call.getCreatedDate() < now - 1000L);
        int shown = list.getRefreshableView().getCount();
        // The list has 20 rows; pulling up loads the 21st call.
        pullUp(list);
        assertTrue("the next page shows", walker.until(() -> list.getRefreshableView().getCount() == shown + 1, 10));
        walker.show(picked);
        walker.tap(picked, R.id.call_btn_confirm);
        Activity feedback = walker.awaitStart(CallFeedbackActivity.class, 10, picked).activity;
        // The feedback screen gets the pick through its objectData extra, and its call time must
        // still be the tapped call's date after the page load.
        assertEquals("the feedback is on the call picked", call.getCreatedDate(),
                ((FeedBackObjectData) feedback.getIntent().getSerializableExtra("objectData")).getCallDateTime());
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /**
     * A contact search pages at 20 results, and a second query must start its own paging again
     * rather than carry on from the first.
     */
    @Test
    public void aNewContactSearchLoadsItsNextPage() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        // 21 customers of each kind: a page of 20 and one more.
        for (int i = 1; i <= 21; i++) {
            Map<String, String> customer = new HashMap<>();
            customer.put("name", "科技公司" + i);
            // The phone numbers run from 2155550101 to 2155550121 for one kind and from 2166660101
            // to 2166660121 for the other, so no two customers share a number.
            customer.put("tel", String.valueOf(2155550100L + i));
            standIn.console().addCustomer(dbid, PHONE, customer);
            customer.put("name", "电子公司" + i);
            customer.put("tel", String.valueOf(2166660100L + i));
            standIn.console().addCustomer(dbid, PHONE, customer);
        }
        Activity home = callHome(logInToMain());
        walker.tapText(home.findViewById(R.id.call_indicator), "联系人");
        View contacts = ScreenWalker.fragmentView(home, CallContactFragment.class);
        // The list may still be loading, so the test waits for the search entry to show before
        // tapping it.
        assertTrue(walker.until(() -> ScreenWalker.texts(contacts).contains("搜索"), 10));
        walker.tapText(contacts, "搜索");
        Activity search = walker.awaitStart(SearchNetWorkActivity.class, 10).activity;
        PullToRefreshListView list = (PullToRefreshListView) search.findViewById(R.id.list);
        walker.type(search, R.id.xSearch, "科技");
        // As in the first test, the query only runs on btn_cancel.
        walker.tap(search, R.id.btn_cancel);
        assertTrue(walker.awaitText(search, "科技公司1", 10));
        // The count before the pull holds the first page; the pull must add exactly one item, the
        // 21st match.
        int first = list.getRefreshableView().getCount();
        pullUp(list);
        assertTrue("the search's second page shows", walker.until(() -> list.getRefreshableView().getCount() == first + 1, 10));

        walker.type(search, R.id.xSearch, "电子");
        walker.tap(search, R.id.btn_cancel);
        // The names end in a number, so the check is for any name with the prefix, not one exact
        // name.
        assertTrue(walker.until(() -> ScreenWalker.texts(search).stream().anyMatch(text -> text.startsWith("电子公司")), 10));
        int again = list.getRefreshableView().getCount();
        pullUp(list);
        // If the paging carried on from the previous query, this pull would not add the new
        // query's 21st match.
        assertTrue("the new search's second page shows", walker.until(() -> list.getRefreshableView().getCount() == again + 1, 10));
        walker.show(search);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /**
     * A member who is not the administrator speaks a mail command; the voice dialog refuses it and
     * no mail editor opens.
     */
    @Test
    public void aSpokenCommandOpensNoScreenTheMemberHasNoRightTo() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        standIn.console().addMember(dbid, "13600001111", PASSWORD, "李娜");
        logIn(loginPage(), "13600001111", PASSWORD);
        FragmentActivity main = (FragmentActivity) walker.awaitStart(MainPagerIndicatorActivity.class, 20).activity;
        // The sync service is run by hand, as the main screen only starts it.
        ScreenWalker.runStarted(SyncDataService.class);

        // 李娜 is no administrator, so she has no right to the mail and its shortcut is not listed.
        System.setProperty(SpeechRecognizer.TEXT_PROPERTY, "帮我写邮件");
        walker.tap(main, R.id.view_shortcut);
        FragmentManager fragments = main.getSupportFragmentManager();
        // The DialogFragment is added before its Dialog exists, so the wait covers both.
        assertTrue(walker.until(() -> fragments.findFragmentByTag("speech_control_dialog") != null
                && ((DialogFragment) fragments.findFragmentByTag("speech_control_dialog")).getDialog() != null, 5));
        View dialog = ((DialogFragment) fragments.findFragmentByTag("speech_control_dialog")).getDialog().getWindow().getDecorView();
        assertTrue("the command is not taken", walker.until(() -> ScreenWalker.texts(dialog).contains("没听清，请再说一次"), 10));
        walker.show(main);
        Intent started;
        // Every activity started so far is drained from the queue, so a mail editor started at any
        // point, not just the latest start, fails the test.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            assertFalse("the mail editor does not open", MailSendActivity.class.getName().equals(started.getComponent().getClassName()));
        }
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /**
     * The keypad spaces a mobile number as 3-4-4 and a landline as area code and local number,
     * even after the field was cleared of a mobile number.
     */
    @Test
    public void theKeypadFormatsALandlineTypedAfterAMobileWasCleared() {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity home = callHome(logInToMain());
        walker.tap(home, R.id.tv_right_next);
        Activity keypad = walker.awaitStart(CallPhoneActivity.class, 10).activity;
        TextView number = (TextView) keypad.findViewById(R.id.call_phone_number_ed);
        walker.type(keypad, R.id.call_phone_number_ed, "13712345678");
        // 11 digits starting with 1 are grouped as 3, 4 and 4.
        assertEquals("137 1234 5678", String.valueOf(number.getText()));
        // Clearing the field comes first so the landline is typed into an empty field, not
        // appended.
        walker.type(keypad, R.id.call_phone_number_ed, "");
        walker.type(keypad, R.id.call_phone_number_ed, "01088886666");
        walker.show(keypad);
        // The 010 area code is split off from the 8-digit local number with one space.
        assertEquals("010 88886666", String.valueOf(number.getText()));
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /** Runs the sync service once the main screen starts it. */
    private void syncService() {
        assertTrue(walker.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null, 10));
        ScreenWalker.runStarted(SyncDataService.class);
    }

    /** Scrolls the list to its end and pulls it up, as a finger does, to load the next page. */
    private void pullUp(PullToRefreshListView list) {
        ListView rows = list.getRefreshableView();
        rows.setSelection(rows.getCount() - 1);
        // Pause so the selection is laid out before the touches are sent.
        walker.until(() -> false, 1);
        float x = list.getWidth() / 2f;
        float y = list.getHeight() * 0.8f;
        // Each move is 40 dp turned into pixels, so the drag covers the same distance at any
        // density; at density 2 each step is 80 px and the ten steps add up to 800 px.
        float step = list.getResources().getDisplayMetrics().density * 40;
        long down = SystemClock.uptimeMillis();
        // The gesture starts at 80% of the list's height, in the middle across, and moves up one
        // step every 20 ms, so it drags upward past the bottom of the list.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE, x, y - i * step, 0));
        }
        // The release comes 220 ms after the press, at the last move's position.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, x, y - 10 * step, 0));
    }

    /** The dialog still showing that shows the text (a wait shown and dismissed after it is the latest dialog), or null. */
    private static android.app.Dialog asking(String text) {
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && ScreenWalker.texts(dialog.getWindow().getDecorView()).contains(text)) {
                return dialog;
            }
        }
        return null;
    }

    /** The row of the history list that shows the text. */
    private static View row(Activity home, String text) {
        ListView list = ((PullToRefreshListView) home.findViewById(R.id.xlv_call_history)).getRefreshableView();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (ScreenWalker.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /**
     * Logs in with the device's call log holding the rows (number, type, date, duration); the main
     * screen's checks come first, the edition offer, then whether to sync the device's calls, which
     * the user confirms.
     */
    private Activity syncedMain(Object[][] rows) {
        RoboCursor calls = new RoboCursor();
        // The column order here fixes the order of the values in each row passed in: number, type,
        // date, duration.
        calls.setColumnNames(Arrays.asList(CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION));
        calls.setResults(rows);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(CallLog.Calls.CONTENT_URI, calls);
        // A fixed device id is put into the secure settings before the app starts.
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "5f2b7c19a0d3e846");

        Activity main = logInToMain();
        // This dialog lives in the platform FragmentManager, not the support one, so
        // getFragmentManager is used.
        assertTrue(walker.until(() -> main.getFragmentManager().findFragmentByTag("newUserToProAlertDialogFragment") != null, 10));
        // The offer has to be closed first, because the sync question only comes after it.
        walker.tap(main.getFragmentManager().findFragmentByTag("newUserToProAlertDialogFragment").getView(), R.id.go_pro_dialog_close);
        // The first run of the sync lets the main screen's checks finish, after which it asks
        // whether to sync the device's calls.
        syncService();
        String ask = main.getString(R.string.call_dialog_sync_device_history_enable);
        assertTrue("the main screen asks to sync the calls", walker.until(() -> asking(ask) != null, 10));
        // The dialog is found again through asking after the wait, in case a newer dialog was
        // shown in between.
        walker.tapText(asking(ask).getWindow().getDecorView(), main.getString(R.string.confirm));
        // After confirming, the service is started again; this run reads the call-log cursor and
        // uploads the calls.
        syncService();
        return main;
    }

    /**
     * Opens the call home from the main screen's voice assistant, whose shortcuts list the call
     * history (the message tab's call row shows only to a paying company's users).
     */
    private Activity callHome(Activity main) {
        System.clearProperty(SpeechRecognizer.TEXT_PROPERTY);
        walker.tap(main, R.id.view_shortcut);
        FragmentManager fragments = ((FragmentActivity) main).getSupportFragmentManager();
        // The dialog fragment is looked up by its tag in the support manager.
        assertTrue(walker.until(() -> fragments.findFragmentByTag("speech_control_dialog") != null, 5));
        View shortcuts = ((DialogFragment) fragments.findFragmentByTag("speech_control_dialog")).getDialog().getWindow().getDecorView();
        assertTrue(walker.until(() -> ScreenWalker.texts(shortcuts).contains("通话记录"), 10));
        // The call history shortcut is tapped as an item of the list inside the dialog's view.
        walker.tapItem(ScreenWalker.listIn(shortcuts), "通话记录");
        return walker.awaitStart(CallHistoryMainActivity.class, 10).activity;
    }
}
