package com.elvania.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.elvania.crm.activity.MainPagerIndicatorActivity;
import com.elvania.crm.activity.im.ChatMainActivity;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.fragment.IMMainFragment;
import com.elvania.crm.service.SyncDataService;
import com.elvania.crm.storage.dao.EmployeeDaoImpl;
import com.elvania.crm.util.DataUtils;
import com.elvania.saas.crm.R;
import com.netease.helper.IMManager;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Chatting with a colleague: after signing in the app logs in to IM with the account the CRM
 * server gave; the user sends a message, the colleague's reply arrives, and the message tab lists
 * the conversation.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatTest extends SignInSteps {

    @Test
    public void aMessageSentAndTheColleaguesReplyShowInTheChatAndTheMessageTab() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        standIn.console().addMember(dbid, "13900139000", "other123", "李娜");
        logIn(loginPage(), PHONE, PASSWORD);
        Activity main = walker.awaitStart(MainPagerIndicatorActivity.class, 20).activity;
        ScreenWalker.runStarted(SyncDataService.class);
        assertTrue("the app logged in to IM", walker.until(() -> NIMClient.getCurrentAccount() != null, 10));
        assertEquals(DataUtils.getAccount(), NIMClient.getCurrentAccount());

        Employee colleague = colleague("李娜");
        assertNotNull("the colleague has an IM account", colleague.getImAccountId());
        // as IMManager.toChat opens it from the colleague's page
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatMainActivity.class);
        intent.putExtra("contactId", colleague.getImAccountId());
        intent.putExtra("contactName", colleague.getDisplayName());
        intent.putExtra("sessionType", SessionTypeEnum.P2P);
        intent.putExtra("unreadcount", 0);
        Activity chat = walker.open(intent).activity;
        walker.type(chat, R.id.msg_et, "明天上午十点见客户");
        walker.tap(chat, R.id.btn_im_send);
        walker.until(() -> ScreenWalker.texts(chat).contains("明天上午十点见客户"), 10);
        ScreenWalker.Screen sent = walker.show(chat);
        assertTrue(sent.texts.toString(), sent.texts.contains("明天上午十点见客户"));

        NIMClient.receiveMessage(colleague.getImAccountId(), DataUtils.getAccount(), SessionTypeEnum.P2P, "好的，我准时到");
        walker.until(() -> ScreenWalker.texts(chat).contains("好的，我准时到"), 10);
        ScreenWalker.Screen received = walker.show(chat);
        assertTrue(received.texts.toString(), received.texts.contains("明天上午十点见客户")
                && received.texts.contains("好的，我准时到"));

        chat.onBackPressed();
        tab(main, "消息");
        walker.until(() -> ScreenWalker.texts(ScreenWalker.fragmentView(main, IMMainFragment.class)).contains("好的，我准时到"), 10);
        ScreenWalker.Screen messages = walker.show(main);
        java.util.List<String> listed = ScreenWalker.texts(ScreenWalker.fragmentView(main, IMMainFragment.class));
        assertTrue(listed.toString(), listed.contains("李娜") && listed.contains("好的，我准时到"));
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /** The IM stand-in lives as long as the process: the user's IM session ends with the test, as logging out ends it. */
    @After
    public void logOutOfIM() {
        ScreenWalker.closeAll();
        IMManager.logoutIM();
    }

    private static Employee colleague(String name) {
        Employee employee = EmployeeDaoImpl.getInstance().getEmployeeByName(name);
        assertNotNull("no colleague " + name, employee);
        return employee;
    }
}
