/*
 * Drives the statistics screens after a login, with members and feeds seeded through the console.
 * The count tests go from the CRM tab's list to the statistics menu and the active-record count,
 * open its filter screen, set conditions, hand the filter's result back to the count screen with
 * returnResult and wait for the counts to change. The report test reads the address each WebView
 * loaded and calls the Cordova bridge directly as the page would, checking which activity the
 * plugin starts and which callback it sends back. Every test ends by checking that the console
 * lists no request the server left unanswered.
 */
package com.elvania.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.ListView;

import com.elvania.crm.activity.CommonCordovaActivity;
import com.elvania.crm.activity.Count.ActiveRecordCountActivity;
import com.elvania.crm.activity.Count.CountFilterActivity;
import com.elvania.crm.activity.Count.CountListActivity;
import com.elvania.crm.activity.Count.StatisticsSalesActivity;
import com.elvania.crm.activity.contract.ContractListH5Activity;
import com.elvania.crm.activity.dynamic.DynamicBaseActivity;
import com.elvania.crm.activity.opportunity.OppoListH5Activity;
import com.elvania.crm.data.constant.Config;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.cordova.engine.SystemWebViewEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Statistics, against the stand-in CRM server: the statistics list of the main screen's CRM tab
 * offers the company's statistics; the active-record count counts the feeds kept, by kind and
 * colleague, and its filter screen narrows them by colleague (picked in the department's list),
 * profession and time (a day, or a custom span whose end may not come before its start); a
 * colleague's count opens that colleague's records; the sales and contract reports load the
 * statistics page with the session in its address, and the app's plugin answers the page's calls
 * by opening the screen the page asks for.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StatisticsTest extends SignInSteps {

    /**
     * Phone of the second member; it is both that member's login and the author of one feed.
     */
    static final String COLLEAGUE = "13900139000";

    @Test
    public void activeRecordsAreCountedByColleagueAndNarrowedByTheFilters() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        standIn.console().addMember(dbid, COLLEAGUE, "other123", "李娜");
        // Two feeds by the signed-in user and one by the colleague, so the count should read 2 and
        // 1 under the feed kind.
        standIn.console().postFeed(dbid, PHONE, "拜访星河贸易，谈下月订单");
        standIn.console().postFeed(dbid, PHONE, "电话回访三家门店");
        standIn.console().postFeed(dbid, COLLEAGUE, "整理本周客户名单");
        Activity main = logInToMain();
        Activity list = openStatistics(main);
        ListView menu = ((PullToRefreshListView) list.findViewById(R.id.count_list_listview)).getRefreshableView();
        // The menu fills after the server answers; three rows means all three statistics have
        // arrived.
        assertTrue("the statistics show", walker.until(() -> menu.getChildCount() >= 3, 10));
        assertTrue(ScreenWalker.texts(list).containsAll(Arrays.asList("活动记录统计", "合同金额统计", "销售统计")));

        walker.tapItem(menu, "活动记录统计");
        Activity counts = walker.awaitStart(ActiveRecordCountActivity.class, 10, list).activity;
        View rows = counts.findViewById(R.id.count_active_record_listview);
        // the colleagues' names come in a second answer: the rows show them when laid out again
        assertTrue("the records are counted", walker.until(() -> {
            rows.requestLayout();
            return ScreenWalker.texts(counts).contains("李娜");
        }, 10));
        List<String> shown = ScreenWalker.texts(counts);
        // The five texts from the kind heading on are the kind, then each author followed by their
        // count: the user with 2, then the colleague with 1.
        assertEquals("张伟 2, 李娜 1 under 动态: " + shown, Arrays.asList("动态", "张伟", "2", "李娜", "1"),
                shown.subList(shown.indexOf("动态"), shown.indexOf("动态") + 5));

        Activity filter = openFilter(counts);
        walker.tap(filter, R.id.count_filter_commit_user_btn);
        assertTrue("the colleagues show", walker.awaitText(filter, "李娜", 10));
        // The colleague is picked from the department's list opened by the user button; the first
        // sure confirms that choice.
        walker.tapText(filter.getWindow().getDecorView(), "李娜");
        walker.tap(filter, R.id.count_filter_sure);
        walker.tap(filter, R.id.count_filter_commit_time_btn);
        // The time list's entry is found by its string resource, so the test does not depend on
        // its position.
        walker.tapItem((ListView) filter.findViewById(R.id.count_active_type_frag_listview), filter.getString(R.string.date_today));
        walker.tap(filter, R.id.count_filter_sure);
        // The next sure, after the screen is redrawn, confirms the whole filter; returnResult then
        // delivers the filter's result to the count screen.
        walker.show(filter);
        walker.tap(filter, R.id.count_filter_sure);
        ScreenWalker.returnResult(filter, counts);
        // Narrowed to the colleague and today, only the colleague's single record remains and the
        // user's name disappears.
        assertTrue("only 李娜's record is counted",
                walker.until(() -> ScreenWalker.texts(counts).containsAll(Arrays.asList("李娜", "1")) && !ScreenWalker.texts(counts).contains("张伟"), 10));

        walker.tapItem((android.widget.ExpandableListView) rows, "李娜");
        // Tapping the colleague's row starts the records screen; the intent is read from the
        // shadow instead of opening it.
        Intent records = shadowOf(counts).getNextStartedActivity();
        // The extras are compared as given: the kind name, the strings "-1" and "0", and the int
        // 24 for mDynamicType.
        assertEquals("李娜's records of the kind and day open", Arrays.asList(DynamicBaseActivity.class.getName(), "动态", "-1", "0", 24),
                Arrays.asList(records.getComponent().getClassName(), records.getStringExtra("topBarName"),
                        records.getStringExtra("itemTypeId"), records.getStringExtra("dateStatus"), records.getIntExtra("mDynamicType", 0)));
        // The records opened belong to someone other than the signed-in user, here the colleague
        // picked in the filter.
        assertFalse(records.getStringExtra("createByIds").equals(String.valueOf(DataUtils.getUserId())));

        Activity profession = openFilter(counts);
        walker.tap(profession, R.id.count_filter_profession_btn);
        // Narrowed to the customer profession, none of the seeded feeds qualifies, so the screen
        // shows its no-data text.
        walker.tapItem((ListView) profession.findViewById(R.id.count_active_type_frag_listview), "客户");
        walker.tap(profession, R.id.count_filter_sure);
        walker.tap(profession, R.id.count_filter_sure);
        ScreenWalker.returnResult(profession, counts);
        assertTrue("no record is about a customer", walker.awaitText(counts, "没有符合条件的数据", 10));
        // unanswered lists the requests the server had no answer for; an empty list means every
        // call the screens made was served.
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void aCustomTimeSpanCountsItsDaysAndItsEndMayNotComeBeforeItsStart() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        standIn.console().postFeed(dbid, PHONE, "拜访星河贸易，谈下月订单");
        Activity main = logInToMain();
        Activity list = openStatistics(main);
        ListView menu = ((PullToRefreshListView) list.findViewById(R.id.count_list_listview)).getRefreshableView();
        assertTrue(walker.until(() -> menu.getChildCount() >= 3, 10));
        walker.tapItem(menu, "活动记录统计");
        Activity counts = walker.awaitStart(ActiveRecordCountActivity.class, 10, list).activity;
        Activity filter = openFilter(counts);
        walker.tap(filter, R.id.count_filter_commit_time_btn);
        ListView times = (ListView) filter.findViewById(R.id.count_active_type_frag_listview);
        // The custom option is the time list's last entry; the list is scrolled and the test waits
        // until that row is laid out before tapping it.
        times.setSelection(times.getCount() - 1);
        assertTrue(walker.until(() -> times.getLastVisiblePosition() == times.getCount() - 1, 5));
        walker.tapItem(times, filter.getString(R.string.date_custom));
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        // The start still defaults to today, so yesterday as end must be refused with a toast and
        // leave the end unchanged.
        walker.tap(filter, R.id.count_sort_time_item_end_time);
        pick(yesterday);
        assertEquals("an end before the start (today) is refused", "结束时间不能早于开始时间", ShadowToast.getTextOfLatestToast());
        walker.tap(filter, R.id.count_sort_time_item_start_time);
        // With the start moved to yesterday, the span runs from yesterday to today.
        pick(yesterday);
        walker.tap(filter, R.id.count_filter_sure);
        // The summary joins the two days in yyyy-MM-dd with 至 between them, start first.
        String span = new SimpleDateFormat("yyyy-MM-dd").format(yesterday.getTime()) + "至" + new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertTrue("the summary shows the span " + ScreenWalker.texts(filter), ScreenWalker.texts(filter).contains(span));
        walker.tap(filter, R.id.count_filter_sure);
        ScreenWalker.returnResult(filter, counts);
        View rows = counts.findViewById(R.id.count_active_record_listview);
        // The feed posted today falls inside the span, so the user's one record is counted under
        // the feed kind.
        assertTrue("today's record is counted in the span", walker.until(() -> {
            rows.requestLayout();
            return ScreenWalker.texts(counts).containsAll(Arrays.asList("动态", "张伟", "1"));
        }, 10));
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void theReportsLoadTheStatisticsPageAndItsPluginOpensWhatThePageAsks() throws Exception {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity main = logInToMain();
        Activity list = openStatistics(main);
        ListView menu = ((PullToRefreshListView) list.findViewById(R.id.count_list_listview)).getRefreshableView();
        assertTrue(walker.until(() -> menu.getChildCount() >= 3, 10));
        walker.tapItem(menu, "合同金额统计");
        Activity contract = walker.awaitStart(CommonCordovaActivity.class, 10, list).activity;
        // The contract report's page address carries the session: the login code, dbid, an encoded
        // name, the image server and the access URL, with module=statistics.
        String url = shadowOf(webView(contract)).getLastLoadedUrl();
        assertTrue(url, url.contains("?code=" + DataUtils.getLogin().getCode() + "&dbid=" + DataUtils.getDbId()
                + "&name=%E5%BC%A0%E4%BC%9F&imageServer=") && url.contains("&accessUrl=" + Config.getAccessUrl() + "&module=statistics"));
        // The page passes its options as a JSON array; the number 3 and null reach the started
        // activity as the strings "3" and "null".
        exec(contract, "contractAmountAnalysis", "[{\"topBarName\":\"合同金额\",\"filterTime\":3,\"depIds\":null}]");
        Intent opened = shadowOf(contract).getNextStartedActivity();
        assertEquals(ContractListH5Activity.class.getName(), opened.getComponent().getClassName());
        assertEquals("contractAmountAnalysis", opened.getStringExtra("action"));
        assertEquals("3", opened.getStringExtra("filterTime"));
        assertEquals("null", opened.getStringExtra("depIds"));
        // This is the test's first exec, so its callback id is CustomPlugin0, answered with
        // success.
        assertTrue(shadowOf(webView(contract)).getLastEvaluatedJavascript().contains("callbackFromNative(\"CustomPlugin0\",true,\"success\")"));

        // The sales report is opened directly; its page is a local asset whose address ends with
        // the module and the app's version code.
        Activity sales = walker.open(new Intent(RuntimeEnvironment.getApplication(), StatisticsSalesActivity.class)).activity;
        url = shadowOf(webView(sales)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file:///android_asset/www/index_statistics_main.html?code=" + DataUtils.getLogin().getCode())
                && url.endsWith("&module=sales_opportunities&version=android_" + DataUtils.getVersionCode()));
        exec(sales, "salesAnalysis", "[{\"topBarName\":\"销售统计\",\"performanceStyle\":1}]");
        opened = shadowOf(sales).getNextStartedActivity();
        assertEquals(OppoListH5Activity.class.getName(), opened.getComponent().getClassName());
        assertEquals("1", opened.getStringExtra("performanceStyle"));
        // An action the plugin does not know, sent as the third exec and so with id CustomPlugin2,
        // is answered with false and 0.
        exec(sales, "unknownAnalysis", "[]");
        assertTrue(shadowOf(webView(sales)).getLastEvaluatedJavascript().contains("callbackFromNative(\"CustomPlugin2\",false,0)"));
        // The customPlugin action is the page's back: it finishes the report.
        exec(sales, "customPlugin", "[]");
        assertTrue("the page's back closes the report", sales.isFinishing());
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /** Opens the statistics from the CRM tab's list, scrolled down to its last entries. */
    private Activity openStatistics(Activity main) {
        // Opening the CRM tab may cover the list with a guide; its close button is tapped only
        // when that is showing.
        tab(main, "客户管理");
        View close = main.findViewById(R.id.guide_close_btn);
        if (close != null && close.isShown()) {
            walker.tap(main, R.id.guide_close_btn);
        }
        ListView crm = ((PullToRefreshListView) main.findViewById(R.id.gv_crm)).getRefreshableView();
        // The statistics entry is among the last rows, so the list is scrolled to the end and
        // given a moment, with until(() -> false, 1) acting as a pause, before the tap.
        crm.setSelection(crm.getCount() - 1);
        walker.until(() -> false, 1);
        walker.tapItem(crm, main.getString(R.string.menu_count));
        return walker.awaitStart(CountListActivity.class, 10).activity;
    }

    /** Opens the filter screen from the count's title button. */
    private Activity openFilter(Activity counts) {
        walker.tap(counts, R.id.tv_right_next);
        return walker.awaitStart(CountFilterActivity.class, 10, counts).activity;
    }

    /** The page's cordova.exec of the app's plugin, as it reaches the bridge the engine gave the page. */
    private void exec(Activity page, String action, String args) {
        // Callback ids are "CustomPlugin" plus the call count, so the ids the tests assert follow
        // the order of exec calls within a test: 0, 1, 2.
        SystemWebViewEngine.Bridge bridge = (SystemWebViewEngine.Bridge) shadowOf(webView(page)).getJavascriptInterface("_cordovaNative");
        bridge.exec("CustomPlugin", action, "CustomPlugin" + calls++, args);
        // The pause lets the plugin's result reach the WebView before the caller checks it.
        walker.until(() -> false, 1);
    }

    /**
     * Counts exec calls; JUnit makes a new instance for each test, so it restarts at 0 in each.
     */
    private int calls;

    /** Sets the day on the date picker shown and confirms it. */
    private void pick(Calendar day) {
        // The pause gives the date dialog time to open before its picker is looked up.
        walker.until(() -> false, 1);
        DatePicker picker = ScreenWalker.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), DatePicker.class);
        // DatePicker takes a zero-based month, as Calendar.MONTH gives it, so the fields pass
        // straight through.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // Confirming the dialog hands the date to the filter screen.
        walker.tapInDialog("确定");
    }

    /**
     * The report's WebView is the content view's first child; the tests read its loaded address,
     * its evaluated JavaScript and its bridge from it.
     */
    private static WebView webView(Activity page) {
        return (WebView) ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
    }
}
