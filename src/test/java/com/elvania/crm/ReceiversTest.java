/*
 * Checks each broadcast receiver by reaching it the way the system would: a broadcast with its
 * action, a broadcast to its component, or a fired alarm. After draining the main looper, each
 * test looks at what the receiver left behind, such as scheduled alarms, posted or cancelled
 * notifications, started activities, toasts, or entries in the events list. The events list is the
 * shared record: the network listener and the SMS code listener add to it, and tests compare it in
 * order. Sign-in state and tasks are written straight into the preferences and the task DAO before
 * the broadcast is sent. The network listener is added through a static method, so the after hook
 * removes it to keep later tests from recording into a finished test's list.
 */
package com.elvania.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.elvania.crm.activity.im.ChatMainActivity;
import com.elvania.crm.activity.im.DynamicNotificationActivity;
import com.elvania.crm.activity.task.TaskNotifyActivity;
import com.elvania.crm.activity.task.TaskReceiver;
import com.elvania.crm.data.model.Login;
import com.elvania.crm.data.model.task.ScheduleTask;
import com.elvania.crm.listener.receiver.CustomNotificationReceiver;
import com.elvania.crm.listener.receiver.NetworkStateReceiver;
import com.elvania.crm.listener.receiver.OnlyOneChatReceiver;
import com.elvania.crm.listener.receiver.SMSReceiver;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.storage.dao.task.ScheduleTaskDaoImpl;
import com.elvania.saas.crm.R;
import com.google.gson.Gson;
import com.huawei.hms.support.api.push.PushReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's broadcast receivers, each reached as Android reaches it: the broadcast sent with its
 * action (the manifest's receivers) or to its component, or the alarm fired.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReceiversTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so this list starts empty in every test.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Records each network callback as a word, so the order of calls can be compared as a list.
     */
    private final NetworkStateReceiver.NetworkStateChangeListener networkListener =
            new NetworkStateReceiver.NetworkStateChangeListener() {
                @Override
                public void disconnected() {
                    events.add("disconnected");
                }

                @Override
                public void connected() {
                    events.add("connected");
                }
            };

    @After
    public void dropListener() {
        // The listener set is static, so without this removal the listener would stay registered
        // into later tests.
        NetworkStateReceiver.removeNetstateChangeListener(networkListener);
        ScreenWalker.closeAll();
    }

    // ---- each receiver's job ----

    @Test
    public void bootSetsTheRemindersOfTheSignedInUsersTasks() throws Exception {
        // Signs in as user 7, the user whose tasks should get reminders.
        signIn(7L);
        long inAnHour = System.currentTimeMillis() + 3600_000L;
        ScheduleTaskDaoImpl dao = (ScheduleTaskDaoImpl) DBHelper.getInstance().getDao(ScheduleTask.class);
        // Of the three tasks, only 101 is unfinished and belongs to user 7, so exactly one alarm
        // is expected: 102 is finished and 103 belongs to user 8.
        dao.saveData(task(101L, 7L, "回访客户", inAnHour, "N"));
        dao.saveData(task(102L, 7L, "已完成的任务", inAnHour, "Y"));
        dao.saveData(task(103L, 8L, "别人的任务", inAnHour, "N"));

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is delivered on the main looper, so it runs only when the looper is
        // drained.
        idle();

        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(alarmManager()).getScheduledAlarms();
        assertEquals(1, alarms.size());
        // The trigger time equals the end time minus the alert offset; see task() for the
        // arithmetic.
        assertEquals(inAnHour, alarms.get(0).getTriggerAtMs());
        // The alarm's PendingIntent is expected to target TaskReceiver and carry the task as a
        // serializable extra.
        Intent fired = shadowOf(alarms.get(0).operation).getSavedIntent();
        assertEquals(TaskReceiver.class.getName(), fired.getComponent().getClassName());
        assertEquals(Long.valueOf(101L), ((ScheduleTask) fired.getSerializableExtra("task")).getId());
    }

    @Test
    public void taskReminderPostsANotificationAndOpensTheTask() throws Exception {
        signIn(7L);
        ScheduleTask task = task(101L, 7L, "回访客户", System.currentTimeMillis() + 60_000L, "N");
        ((ScheduleTaskDaoImpl) DBHelper.getInstance().getDao(ScheduleTask.class)).saveOrUpdate(Arrays.asList(task));
        ShadowAlarmManager alarms = shadowOf(alarmManager());
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();

        // The notification is posted under the task's id, 101.
        Notification notification = shadowOf(notificationManager()).getNotification(101);
        assertNotNull(notification);
        assertEquals(app.getString(R.string.task_notify_title), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("回访客户", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The receiver also starts TaskNotifyActivity, which is then opened to check that it shows
        // the task's title.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(TaskNotifyActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(new ScreenWalker().open(opened).texts.contains("回访客户"));
    }

    @Test
    public void networkChangesAreToldToTheListeners() {
        NetworkStateReceiver.addNetstateChangeListener(networkListener);
        // Wi-Fi up with mobile down gives "connected"; then both down gives "disconnected" along
        // with the disconnected toast.
        network(NetworkInfo.State.CONNECTED, NetworkInfo.State.DISCONNECTED);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        network(NetworkInfo.State.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();

        assertEquals(Arrays.asList("connected", "disconnected"), events);
        assertEquals(app.getString(R.string.network_disconnected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void smsCodeFromTheOperatorIsHandedToTheListener() {
        registerSmsReceiver();
        // The sender is the operator's number; only the six-digit code from the body reaches the
        // listener.
        receiveSms("10690000", "您的验证码:482913 ，5分钟内有效");
        assertEquals(Arrays.asList("482913"), events);
    }

    @Test
    public void customNotificationOpensTheDynamicNotifications() {
        app.sendBroadcast(new Intent(app, CustomNotificationReceiver.class));
        idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(DynamicNotificationActivity.class.getName(), opened.getComponent().getClassName());
        // Exact equality means no flags other than these two are set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, opened.getFlags());
        assertTrue(new ScreenWalker().open(opened).texts.contains(app.getString(R.string.im_main_system_notification)));
    }

    @Test
    public void chatMessageOpensTheChatWithItsContact() {
        // The contact id and name travel as extras, and the chat screen started from them shows
        // the name.
        app.sendBroadcast(new Intent(app, OnlyOneChatReceiver.class)
                .putExtra("contactId", "42").putExtra("contactName", "张三"));
        idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatMainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("42", opened.getStringExtra("contactId"));
        assertTrue(new ScreenWalker().open(opened).texts.contains("张三"));
    }

    @Test
    public void openedHuaweiPushNotificationIsTakenAway() {
        // Notification 9 is posted first so the click broadcast can be shown to remove it.
        notificationManager().notify(9, new Notification.Builder(app).setSmallIcon(R.mipmap.icon_app)
                .setContentTitle("推送").build());
        // pushNotifyId matches the id posted above, and that is what the receiver cancels.
        app.sendBroadcast(new Intent(PushReceiver.ACTION_CLICK).putExtra("pushNotifyId", 9)
                .putExtra("pushMsg", "新的审批"));
        idle();
        assertNull(shadowOf(notificationManager()).getNotification(9));
    }

    // ---- the rules they rest on ----

    @Test
    public void mobileDataAloneCountsAsConnected() {
        NetworkStateReceiver.addNetstateChangeListener(networkListener);
        // Wi-Fi down with mobile up must still count as connected.
        network(NetworkInfo.State.DISCONNECTED, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(Arrays.asList("connected"), events);
    }

    @Test
    public void smsFromAnotherSenderIsIgnored() {
        registerSmsReceiver();
        // Same body as the accepted case, but from an ordinary mobile number, so the listener is
        // never called.
        receiveSms("13800138000", "您的验证码:482913 ，5分钟内有效");
        assertTrue(events.isEmpty());
    }

    @Test
    public void chatBroadcastWithoutExtrasOpensNothing() {
        // With no contact extras the receiver starts nothing.
        app.sendBroadcast(new Intent(app, OnlyOneChatReceiver.class));
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // ---- helpers ----

    private void idle() {
        // Runs everything queued on the main looper, including delivered broadcasts and what they
        // post.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Keeps the signed-in user the way the sign-in does. */
    private void signIn(Long userId) {
        // The user id is what the boot receiver uses to pick this user's tasks; the login is
        // stored as JSON under the key the app reads.
        Login login = new Login();
        login.setUserId(userId);
        login.setCode("elvania");
        MainApplication.getInstance().getPreferces().put("LOGIN_INFO", new Gson().toJson(login));
    }

    private static ScheduleTask task(Long id, Long userId, String title, long alertTime, String finished) {
        ScheduleTask task = new ScheduleTask();
        task.setId(id);
        task.setUserId(userId);
        task.setTitle(title);
        task.setIsAlert("Y");
        // The alert time is an offset before the end, so the end is set one hour after the wanted
        // trigger: with a trigger at now + 1h, the end is now + 2h, and 2h − 1h gives the now + 1h
        // checked in the boot test.
        task.setAlertTime(3600_000L);
        task.setEndTime(alertTime + 3600_000L);
        task.setIsFinished(finished);
        return task;
    }

    private void network(NetworkInfo.State wifi, NetworkInfo.State mobile) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both network types are set on every call, so no state is left over from a previous call.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(ConnectivityManager.TYPE_WIFI, wifi));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info(ConnectivityManager.TYPE_MOBILE, mobile));
    }

    private static NetworkInfo info(int type, NetworkInfo.State state) {
        // The detailed state mirrors the plain one; the subtype is 0 and the network is marked
        // available.
        NetworkInfo.DetailedState detailed = state == NetworkInfo.State.CONNECTED
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        return ShadowNetworkInfo.newInstance(detailed, type, 0, true, state);
    }

    /** As the sign-up and password screens do. */
    private void registerSmsReceiver() {
        // Registered at runtime with the SMS action filter, so this receiver instance alone gets
        // the message.
        app.registerReceiver(new SMSReceiver(new SMSReceiver.OnReceiverIdentifyCodeListener() {
            @Override
            public void onReceiveCode(String codeString) {
                events.add(codeString);
            }
        }), new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
    }

    /** Delivers a text message the way the telephony stack does: its PDUs under "pdus". */
    private void receiveSms(String sender, String body) {
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new byte[][] {deliverPdu(sender, body)}));
        idle();
    }

    /** A GSM SMS-DELIVER PDU with a UCS-2 body (3GPP TS 23.040). */
    private static byte[] deliverPdu(String sender, String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00); // no service centre address
        out.write(0x04); // SMS-DELIVER, no more messages
        // The address length counts digits, not bytes: an 8-digit sender gives 8.
        out.write(sender.length());
        out.write(0x81); // unknown numbering plan, ISDN
        // An odd digit count is padded with F so the digits pair up evenly.
        String digits = sender.length() % 2 == 0 ? sender : sender + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            // Each pair is written low nibble first: the digits "10" become 0x01.
            out.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
        }
        out.write(0x00); // protocol id
        out.write(0x08); // UCS-2
        byte[] stamp = {0x62, 0x21, 0x41, 0x01, 0x00, 0x00, 0x23};
        // A fixed seven-byte timestamp keeps every PDU the same for the same input.
        out.write(stamp, 0, stamp.length);
        byte[] text = body.getBytes(Charset.forName("UTF-16BE"));
        // The length byte counts UCS-2 bytes, and write keeps only the low 8 bits, so the body
        // must stay within one PDU's 140 data bytes, which is 70 characters.
        out.write(text.length);
        out.write(text, 0, text.length);
        return out.toByteArray();
    }
}
