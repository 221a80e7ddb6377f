/*
 * Checks the app's background work under Robolectric. Each test starts it through a real entry
 * point (StartActivity, login, the settings screen, the circle's pull-to-refresh, an incoming IM
 * message, or a repeated `MainApplication.onCreate`). It then reads the effects off the local
 * SQLite database, the shadowed application's broadcasts and started services, the notification
 * manager, and the server's JSON store. Robolectric only records started services, so
 * `awaitService` takes them off the queue and runs them on the test thread. The `@After` hook
 * closes screens and logs out of IM so no session carries into the next test.
 */
package com.elvania.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.provider.CallLog;
import android.provider.Settings;

import com.elvania.crm.activity.MainPagerIndicatorActivity;
import com.elvania.crm.activity.SettingActivity;
import com.elvania.crm.activity.StartActivity;
import com.elvania.crm.activity.im.ChatMainActivity;
import com.elvania.crm.activity.GuidePageActivity;
import com.elvania.crm.activity.login.PreLoginActivity;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.Tenant;
import com.elvania.crm.data.model.UserDetail;
import com.elvania.crm.fragment.IMMainFragment;
import com.elvania.crm.receiver.huawei.HuaweiPushReceiver;
import com.elvania.crm.service.BaseDataUpdateService;
import com.elvania.crm.service.LogoutService;
import com.elvania.crm.service.SyncDataService;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.storage.PrefercesService;
import com.elvania.crm.storage.dao.EmployeeDaoImpl;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.PhoneUtils;
import com.elvania.crm.util.PushHelper;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meizu.cloud.pushsdk.PushManager;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.xiaomi.mipush.sdk.MiPushClient;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The app's background work, each part started where the app's own code starts it: the local
 * database made or upgraded at the start (and the launcher shortcut of the first start), the login
 * log of the main screen and the clean-up at log-out, the organization refreshed when the circle
 * names a colleague the phone does not know, the phone's calls uploaded once their sync is switched
 * on, the badge notification of unread messages (the newest one's sender and text), and the maker's
 * push registered at the app's start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundTest extends SignInSteps {

    /**
     * The running application as Robolectric made it; the shadow checks and `startOn` all act on
     * this one instance.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void logOutOfIM() {
        // Screens close before the IM logout, since the IM client state is static and would
        // otherwise carry into the next test.
        ScreenWalker.closeAll();
        com.netease.helper.IMManager.logoutIM();
    }

    // ---- the local database ----

    @Test
    public void firstStartCreatesTheLocalTablesAndTheLauncherShortcut() {
        preLogin();
        Intent shortcut = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // Keeps the last install-shortcut broadcast, so a repeated request is judged by its
            // latest extras.
            shortcut = "com.android.launcher.action.INSTALL_SHORTCUT".equals(sent.getAction()) ? sent : shortcut;
        }
        assertNotNull("the first start asks the launcher for a shortcut", shortcut);
        assertEquals(app.getString(R.string.app_name), shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent opens = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(StartActivity.class.getName(), opens.getComponent().getClassName());
        SQLiteDatabase db = DBHelper.getInstance().getReadableDatabase();
        // The schema version is the app's version code, so every new build counts as an upgrade.
        assertEquals(Utils.getVersion(app), db.getVersion());
        assertTrue(tables(db).toString(), tables(db).containsAll(Arrays.asList("tenant", "login", "user_detail", "comm_employee",
                "comm_department", "cust_customer", "schedule_task", "mail_contact")));
    }

    @Test
    public void olderDatabaseIsUpgradedAtTheStartKeepingItsRows() {
        // Builds a version-1 database before the app starts. It has a column no model has and a
        // table no model holds, so both the upgrade and its clean-up can be seen.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(Common.DATABASE_NAME), null);
        old.execSQL("CREATE TABLE tenant (dbid INTEGER PRIMARY KEY, servicesname VARCHAR, oldColumn VARCHAR)");
        old.execSQL("INSERT INTO tenant (dbid, servicesname, oldColumn) VALUES (?, ?, ?)", new Object[] { 7, "星河贸易", "x" });
        old.execSQL("CREATE TABLE notes_cache (id INTEGER)");
        old.setVersion(1);
        old.close();

        walker.open(new Intent(app, StartActivity.class));
        // Reaching the guide page shows the start went on while the upgrade runs in the
        // background.
        walker.awaitStart(GuidePageActivity.class, 20);

        SQLiteDatabase db = DBHelper.getInstance().getReadableDatabase();
        assertEquals(Utils.getVersion(app), db.getVersion());
        // the start goes on while the update runs in the background
        assertTrue("the table no class holds is dropped", walker.until(() -> !tables(db).contains("notes_cache"), 20));
        List<String> tables = tables(db);
        assertTrue("the new tables are made", tables.contains("cust_customer") && tables.contains("mail_contact"));
        List<String> columns = columns(db, "tenant");
        // The upgraded tenant table gains the model's `imageServer` column and loses `oldColumn`.
        assertTrue(columns.toString(), columns.contains("imageServer") && !columns.contains("oldColumn"));
        // Row 7 made before the upgrade must still be there with its name.
        Cursor row = db.rawQuery("SELECT servicesname FROM tenant WHERE dbid = ?", new String[] { "7" });
        assertTrue("the kept row is copied over", row.moveToFirst());
        assertEquals("星河贸易", row.getString(0));
        row.close();
    }

    // ---- signing in and out ----

    @Test
    public void theMainScreenLogsTheLoginAndLoggingOutCleansTheLocalData() throws Exception {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity main = logInToMain();
        assertTrue("the main screen logged the login", walker.until(() -> account(PHONE).has("loginLogs"), 10));
        JsonArray logs = account(PHONE).getAsJsonArray("loginLogs");
        // The login log's last entry carries the app's version name, so the log was written by
        // this build.
        assertEquals(DataUtils.getVersionName(), logs.get(logs.size() - 1).getAsJsonObject().get("version").getAsString());
        DBHelper helper = DBHelper.getInstance();
        assertTrue(helper.getDao(Tenant.class).countOf() > 0 && helper.getDao(UserDetail.class).countOf() > 0);

        logOut(main);
        // The local rows go away asynchronously after the logout confirm, hence the wait.
        assertTrue("the signed-in user's rows are removed", walker.until(() -> count(Tenant.class) == 0
                && count(UserDetail.class) == 0, 10));
        assertNull("the app logged out of IM", NIMClient.getCurrentAccount());
        // The logout service is only recorded as started; running it is what sends the session
        // close to the server.
        ScreenWalker.runStarted(LogoutService.class);
        assertTrue("the server closed the session", walker.until(() -> standIn.console().sessions(PHONE) == 0, 10));
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    // ---- the services ----

    @Test
    public void aPostOfAColleagueNotYetKnownRefreshesTheOrganization() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity main = logInToMain();
        // the main screen fetches the base data again once it shows; the colleague joins after that
        assertTrue(walker.until(() -> standIn.console().answered("/mobile/getBaseDataRelogin"), 10));
        standIn.console().addMember(dbid, "13900139000", "other123", "王强");
        standIn.console().postFeed(dbid, "13900139000", "新同事报到，请多关照");
        // Before the refresh the local organization does not know the new member.
        assertNull(EmployeeDaoImpl.getInstance().getEmployeeByName("王强"));

        // The circle's feed now names a member missing from the phone's organization, which makes
        // the app start `BaseDataUpdateService`.
        tab(main, "同事圈");
        // the user pulls the circle down to see what is new
        ((PullToRefreshListView) main.findViewById(R.id.dynamic_list)).setRefreshing();
        assertTrue("the circle refreshes the organization", awaitService(BaseDataUpdateService.class, 10));
        assertNotNull("the organization was fetched again", EmployeeDaoImpl.getInstance().getEmployeeByName("王强"));
        // After running to completion, the service reports itself as no longer started.
        assertFalse(BaseDataUpdateService.isStarted());
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void thePhonesCallsAreUploadedOnceTheUserSwitchesTheirSyncOn() {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        // Two call-log rows, one outgoing and one incoming, are served to any query on
        // `CallLog.Calls.CONTENT_URI`.
        RoboCursor calls = new RoboCursor();
        calls.setColumnNames(Arrays.asList(CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION));
        calls.setResults(new Object[][] {{"13900139000", CallLog.Calls.OUTGOING_TYPE, 1797000000000L, 95L},
            {"02166668888", CallLog.Calls.INCOMING_TYPE, 1797000600000L, 40L}});
        shadowOf(app.getContentResolver()).setCursor(CallLog.Calls.CONTENT_URI, calls);
        // Gives the phone an `ANDROID_ID`; the upload is read back below under
        // `PhoneUtils.getDeviceId()`.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f1c9a2e7b3d4086");
        Activity main = logInToMain();
        tab(main, "我");
        walker.tap(main, R.id.setting);
        Activity setting = walker.awaitStart(SettingActivity.class, 5).activity;
        PrefercesService preferces = MainApplication.getInstance().getPreferces();
        // The settings screen fetches the sync switch from the server; it stays null until that
        // answer arrives.
        assertTrue("the setting reads the server's switch", walker.until(() -> preferces.getSyncDataSwitch() != null, 10));
        walker.tap(setting, R.id.toggle_hby_sync_device_call_history);
        assertTrue(walker.until(() -> preferces.getSyncDataSwitch().isEnabled(), 10));

        // back on the main screen, which restarts
        setting.finish();
        // The upload check runs when the main screen restarts, so the restart is called directly
        // instead of going back.
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(main);
        assertTrue("the main screen checks the switch", awaitService(SyncDataService.class, 10));
        assertTrue("the server keeps the phone's calls", walker.until(() -> account(PHONE).has("callHistory"), 10));
        JsonArray uploaded = account(PHONE).getAsJsonObject("callHistory").getAsJsonArray(PhoneUtils.getDeviceId());
        // Both cursor rows are uploaded in cursor order, so the first one is the outgoing call.
        assertEquals(2, uploaded.size());
        assertEquals("13900139000", uploaded.get(0).getAsJsonObject().get("number").getAsString());
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void postsOfKnownColleaguesFetchNoOrganization() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        standIn.console().addMember(dbid, "13900139000", "other123", "李娜");
        Activity main = logInToMain();
        standIn.console().postFeed(dbid, "13900139000", "今天拜访了三家新客户");
        tab(main, "同事圈");
        ((PullToRefreshListView) main.findViewById(R.id.dynamic_list)).setRefreshing();
        assertTrue(walker.until(() -> ScreenWalker.texts(main).contains("今天拜访了三家新客户"), 10));
        // A two-second wait with no service start is taken as proof that no refresh was asked for.
        assertFalse(awaitService(BaseDataUpdateService.class, 2));
    }

    // ---- the badge ----

    @Test
    public void anUnreadMessageIsCountedOnTheBadgeNotification() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        standIn.console().addMember(dbid, "13900139000", "other123", "李娜");
        Activity main = logInToMain();
        assertTrue("the app logged in to IM", walker.until(() -> NIMClient.getCurrentAccount() != null, 10));
        tab(main, "消息");
        // The message must come from the member's IM account, read from the local organization.
        String colleague = EmployeeDaoImpl.getInstance().getEmployeeByName("李娜").getImAccountId();
        NIMClient.receiveMessage(colleague, DataUtils.getAccount(), SessionTypeEnum.P2P, "下午三点开会");
        assertTrue("the badge notification is posted", walker.until(() -> badge() != null, 10));
        // The badge notification is titled with the sender's name and shows the newest message's
        // text.
        assertEquals("李娜", String.valueOf(badge().extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("下午三点开会", String.valueOf(badge().extras.getCharSequence(Notification.EXTRA_TEXT)));
        // The notification's PendingIntent reopens the main screen.
        Intent opens = shadowOf(badge().contentIntent).getSavedIntent();
        assertEquals(MainPagerIndicatorActivity.class.getName(), opens.getComponent().getClassName());

        View messages = ScreenWalker.fragmentView(main, IMMainFragment.class);
        assertTrue(walker.until(() -> ScreenWalker.texts(messages).contains("下午三点开会"), 10));
        Activity chat = walker.openRow(messages, "下午三点开会", ChatMainActivity.class, main);
        chat.onBackPressed();
        // Opening the chat and going back marks the message read, which cancels the notification.
        assertTrue("reading the message takes the badge away", walker.until(() -> badge() == null, 10));
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    // ---- push ----

    @Test
    public void aHuaweiPhoneRegistersItsPushTokenAndDropsItAtLogOut() {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity main = logInToMain();
        // The phone's maker is only read at application start, so the app is started again as a
        // Huawei phone after login.
        startOn("HUAWEI");
        assertTrue("the server keeps the push token", walker.until(() -> pushToken(PHONE, "huawei") != null, 10));
        // The token the server stores is the one the Huawei receiver got.
        assertEquals(HuaweiPushReceiver.token, pushToken(PHONE, "huawei"));

        logOut(main);
        // Logging out disconnects the Huawei API client.
        assertTrue("the push connection is closed", walker.until(() -> !PushHelper.mHuaweiApiClient.isConnected(), 10));
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void xiaomiAndMeizuPhonesRegisterWithTheirMakersPush() {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity main = logInToMain();
        // Meizu and Xiaomi are tried one after another on the same signed-in session.
        startOn("Meizu");
        assertTrue(PushManager.isRegistered());
        startOn("Xiaomi");
        assertTrue(MiPushClient.isRegistered());
        logOut(main);
        // Only the Xiaomi registration is checked after logout.
        assertFalse("logging out unregisters the phone's push", MiPushClient.isRegistered());
    }

    // ---- helpers ----

    /** Starts the app again on a phone of the maker (Robolectric makes the application before a test can name the phone). */
    private void startOn(String brand) {
        // Brand and manufacturer are both set, so the check works whichever field the app reads.
        ShadowBuild.setBrand(brand);
        ShadowBuild.setManufacturer(brand);
        ((MainApplication) app).onCreate();
    }

    /** Waits until the app starts a service of the type, then runs it as Android would. */
    private boolean awaitService(Class<? extends IntentService> type, int seconds) {
        // Drains the started-service queue on each poll. Intents of other types are taken off and
        // not run.
        return walker.until(() -> {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (type.getName().equals(intent.getComponent().getClassName())) {
                    // Runs the whole lifecycle synchronously on the test thread: create, handle
                    // the same intent, destroy.
                    Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
                    return true;
                }
            }
            return false;
        }, seconds);
    }

    private void logOut(Activity main) {
        tab(main, "我");
        walker.tap(main, R.id.setting);
        Activity setting = walker.awaitStart(SettingActivity.class, 5).activity;
        walker.tap(setting, R.id.logout);
        walker.tapInDialog(setting.getString(R.string.confirm));
        // Unlike the helper in the attendance tests, this waits for the pre-login screen, so
        // callers can check the clean-up right after.
        walker.awaitStart(PreLoginActivity.class, 10);
    }

    private Notification badge() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The badge is notification id 0; null means none is posted.
        return shadowOf(manager).getNotification(0);
    }

    private JsonObject account(String userName) {
        // Reads the account's JSON straight from the server's store, so server-side effects are
        // checked without a request.
        return standIn.server().store().module("accounts").getAsJsonObject(userName);
    }

    private String pushToken(String userName, String deviceType) {
        JsonObject push = account(userName).getAsJsonObject("pushAccounts");
        // Null when the account has no push accounts or none for this device type.
        return push == null || !push.has(deviceType) ? null : push.getAsJsonObject(deviceType).get("accountId").getAsString();
    }

    private static long count(Class<?> table) {
        try {
            // Wraps the DAO's checked exception so the count can be used inside `walker.until`
            // lambdas.
            return DBHelper.getInstance().getDao(table).countOf();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static List<String> tables(SQLiteDatabase db) {
        List<String> names = new ArrayList<>();
        // Lists table names from `sqlite_master`, including SQLite's and Android's own tables.
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ?", new String[] { "table" });
        while (cursor.moveToNext()) {
            names.add(cursor.getString(0));
        }
        cursor.close();
        return names;
    }

    private static List<String> columns(SQLiteDatabase db, String table) {
        // `LIMIT 0` returns no rows but still gives the column names; the table name is
        // bracket-quoted.
        Cursor cursor = db.rawQuery("SELECT * FROM [" + table + "] LIMIT 0", null);
        List<String> names = Arrays.asList(cursor.getColumnNames());
        cursor.close();
        return names;
    }
}
