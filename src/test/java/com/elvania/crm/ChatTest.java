/*
 * Drives the app's IM features end to end under Robolectric: the chats, teams, search, unread
 * counts, pushed work and mail tips, the image viewer, voice messages and the notification
 * settings. Incoming traffic is injected through NIMClient: receiveMessage for chat messages and
 * receiveCustomNotification for tips, either hand-built or returned by standIn's console notify.
 * LocalIMServer lives as long as the process, so emptyIM clears it before each test and logOutOfIM
 * closes all screens and ends the IM session after it. inIm adds colleagues and waits for the
 * app's IM login. colleague() reads the employees the sync stored on the phone, so it only works
 * once signed in.
 */
package com.elvania.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.activity.ContactsActivity;
import com.elvania.crm.activity.MainPagerIndicatorActivity;
import com.elvania.crm.activity.SettingActivity;
import com.elvania.crm.activity.im.ChatMainActivity;
import com.elvania.crm.activity.im.CustomNotificationActivity;
import com.elvania.crm.activity.im.DynamicNotificationActivity;
import com.elvania.crm.activity.im.GroupMembersActivity;
import com.elvania.crm.activity.im.IMSearchActivity;
import com.elvania.crm.activity.im.IMSearchActivity2;
import com.elvania.crm.activity.im.ImageDetailFragment;
import com.elvania.crm.activity.im.ImagePagerViewActivity;
import com.elvania.crm.activity.im.Player;
import com.elvania.crm.activity.mail.FileExplorerActivity;
import com.elvania.crm.activity.im.SettingMsgNotificationActivity;
import com.elvania.crm.activity.im.UpdateSubjectAcitity;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.fragment.IMMainFragment;
import com.elvania.crm.service.SyncDataService;
import com.elvania.crm.storage.dao.EmployeeDaoImpl;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.widget.ShSwitchView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;
import com.netease.helper.IMManager;
import com.netease.nimlib.sdk.LocalIMServer;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.team.TeamService;
import com.netease.nimlib.sdk.team.model.Team;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * IM, from the main screen: after signing in the app logs in to IM with the account the CRM server
 * gave; a chat opened from the message tab's add button with a colleague (or a team of several),
 * its text, images and voice, the team's members and name, the search, unread messages, the custom
 * notifications the IM stand-in pushes, and the message notification settings.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatTest extends SignInSteps {

    /**
     * A one-to-one chat: the app's IM login, a sent message, an injected reply, and the message
     * tab's latest line.
     */
    @Test
    public void aMessageSentAndTheColleaguesReplyShowInTheChatAndTheMessageTab() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        standIn.console().addMember(dbid, "13900139000", "other123", "李娜");
        logIn(loginPage(), PHONE, PASSWORD);
        Activity main = walker.awaitStart(MainPagerIndicatorActivity.class, 20).activity;
        // The sync stores the company's employees on the phone, which colleague() and the chat's
        // contact picker read from.
        ScreenWalker.runStarted(SyncDataService.class);
        assertTrue("the app logged in to IM", walker.until(() -> NIMClient.getCurrentAccount() != null, 10));
        // The IM account the app logs in with is the account the CRM server gave at sign-in, which
        // DataUtils keeps.
        assertEquals(DataUtils.getAccount(), NIMClient.getCurrentAccount());

        Employee colleague = colleague("李娜");
        assertNotNull("the colleague has an IM account", colleague.getImAccountId());
        Activity chat = newChat(main, "李娜");
        assertEquals("李娜", String.valueOf(((CommonActivity) chat).getTopbarTitle().getText()));
        walker.type(chat, R.id.msg_et, "明天上午十点见客户");
        walker.tap(chat, R.id.btn_im_send);
        walker.until(() -> ScreenWalker.texts(chat).contains("明天上午十点见客户"), 10);
        ScreenWalker.Screen sent = walker.show(chat);
        assertTrue(sent.texts.toString(), sent.texts.contains("明天上午十点见客户"));

        // The reply is injected as if sent by the colleague's IM account to the user's account, in
        // a P2P session.
        NIMClient.receiveMessage(colleague.getImAccountId(), DataUtils.getAccount(), SessionTypeEnum.P2P, "好的，我准时到");
        walker.until(() -> ScreenWalker.texts(chat).contains("好的，我准时到"), 10);
        ScreenWalker.Screen received = walker.show(chat);
        assertTrue(received.texts.toString(), received.texts.contains("明天上午十点见客户")
                && received.texts.contains("好的，我准时到"));

        // Leaving the chat before switching tabs lets the message tab show the latest message of
        // the conversation.
        chat.onBackPressed();
        tab(main, "消息");
        walker.until(() -> ScreenWalker.texts(ScreenWalker.fragmentView(main, IMMainFragment.class)).contains("好的，我准时到"), 10);
        ScreenWalker.Screen messages = walker.show(main);
        java.util.List<String> listed = ScreenWalker.texts(ScreenWalker.fragmentView(main, IMMainFragment.class));
        assertTrue(listed.toString(), listed.contains("李娜") && listed.contains("好的，我准时到"));
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /**
     * A team chat with two colleagues: its default name, a team message, the members screen,
     * renaming it, and its new name on the message tab.
     */
    @Test
    public void aTeamMadeOfTwoColleaguesChatsIsRenamedAndListedUnderItsNewName() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity main = inIm(dbid, "李娜", "王芳");

        Activity chat = newChat(main, "李娜", "王芳");
        // A new team is named after its members, joined with 、: the creator first, then the
        // colleagues in the order they were picked.
        assertEquals("张伟、李娜、王芳", String.valueOf(((CommonActivity) chat).getTopbarTitle().getText()));
        walker.type(chat, R.id.msg_et, "下午三点碰一下方案");
        walker.tap(chat, R.id.btn_im_send);
        assertTrue(walker.awaitText(chat, "下午三点碰一下方案", 10));
        String team = null;
        // The team id is only known to the IM server; the loop keeps the id of the team with the
        // default name, and team stays null if none has it.
        for (Team each : NIMClient.getService(TeamService.class).queryTeamListBlock()) {
            team = "张伟、李娜、王芳".equals(each.getName()) ? each.getId() : team;
        }
        // A team message is addressed to the team id, with SessionTypeEnum.Team.
        NIMClient.receiveMessage(colleague("王芳").getImAccountId(), team, SessionTypeEnum.Team, "收到，我带上报价单");
        assertTrue(walker.awaitText(chat, "收到，我带上报价单", 10));
        walker.show(chat);

        walker.tap(chat, R.id.tv_right_next);
        Activity members = walker.awaitStart(GroupMembersActivity.class, 10, chat).activity;
        ScreenWalker.Screen shown = walker.show(members);
        assertTrue(shown.texts.toString(), shown.texts.containsAll(java.util.Arrays.asList("张伟", "李娜", "王芳",
                String.format(members.getString(R.string.im_subject_member_count), 3), members.getString(R.string.im_banned_dismiss))));
        walker.tap(members, R.id.rl_subject);
        Activity subject = walker.awaitStart(UpdateSubjectAcitity.class, 10, members).activity;
        walker.type(subject, R.id.et_subject, "方案小组");
        walker.tap(subject, R.id.tv_right_next);
        assertTrue(walker.until(subject::isFinishing, 5));
        // The rename screen's result is handed back to the members screen explicitly, and only
        // then is the new name awaited there.
        ScreenWalker.returnResult(subject, members);
        assertTrue(ScreenWalker.texts(members).toString(), walker.awaitText(members, "方案小组", 10));

        members.onBackPressed();
        chat.onBackPressed();
        tab(main, "消息");
        View tab = ScreenWalker.fragmentView(main, IMMainFragment.class);
        assertTrue(walker.until(() -> ScreenWalker.texts(tab).contains("方案小组"), 10));
        walker.show(main);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /** The search finds colleagues by name and teams by name or member; its message search is empty in the code (loadMsg). */
    @Test
    public void theSearchFindsTheColleagueAndTheTeamsSheIsInAndOpensTheTeamsChat() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity main = inIm(dbid, "李娜", "王芳");
        // One team and one P2P chat are made so the search has both a team and a colleague to
        // find.
        newChat(main, "李娜", "王芳").onBackPressed();
        newChat(main, "李娜").onBackPressed();

        tab(main, "消息");
        walker.tap(ScreenWalker.fragmentView(main, IMMainFragment.class), R.id.tv_right_last);
        Activity search = walker.awaitStart(IMSearchActivity.class, 10, main).activity;
        // One character matches one colleague by name and the team through that member, which the
        // team row shows as 包含： followed by the member's name.
        walker.type(search, R.id.et_keywords, "王");
        ScreenWalker.Screen found = walker.show(search);
        assertTrue(found.texts.toString(), ScreenWalker.texts(search.findViewById(R.id.nslv_emp)).contains("王芳"));
        List<String> teams = ScreenWalker.texts(search.findViewById(R.id.nslv_team));
        assertTrue(teams.toString(), teams.contains("张伟、李娜、王芳") && teams.contains("包含：王芳")
                && !ScreenWalker.texts(search.findViewById(R.id.nslv_emp)).contains("李娜"));

        walker.type(search, R.id.et_keywords, "赵");
        // A query that matches nobody hides the colleague area and the team area.
        assertTrue(!search.findViewById(R.id.ll_emp_area).isShown() && !search.findViewById(R.id.ll_team_area).isShown());
        walker.type(search, R.id.et_keywords, "王");
        // The first query is typed back so that the team row is there to tap.
        walker.tapItem((ListView) search.findViewById(R.id.nslv_team), "张伟、李娜、王芳");
        Activity chat = walker.awaitStart(ChatMainActivity.class, 10, search).activity;
        assertEquals("张伟、李娜、王芳", String.valueOf(((CommonActivity) chat).getTopbarTitle().getText()));
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /** A colleague's name in Latin letters shows in the search as it is written, whatever the case typed. */
    @Test
    public void theSearchShowsAColleaguesLatinNameAsItIsWritten() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        standIn.console().addMember(dbid, "13900139005", "other123", "Amy Lee");
        Activity main = logInToMain();
        tab(main, "消息");
        walker.tap(ScreenWalker.fragmentView(main, IMMainFragment.class), R.id.tv_right_last);
        Activity search = walker.awaitStart(IMSearchActivity.class, 10, main).activity;
        // The query is in lower case while the name is stored capitalized, so a match here shows
        // the name keeps its written case.
        walker.type(search, R.id.et_keywords, "amy");
        List<String> found = ScreenWalker.texts(search.findViewById(R.id.nslv_emp));
        assertTrue(found.toString(), found.contains("Amy Lee"));
        walker.show(search);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /** The search lists three colleagues at most; the rest are under "more", which lists them all. */
    @Test
    public void theSearchShowsThreeColleaguesAndAllOfThemUnderMore() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        String[] names = {"王芳", "王磊", "王强", "王静"};
        for (int i = 0; i < names.length; i++) {
            // The index is appended to the phone prefix, giving 13900139000 to 13900139003.
            standIn.console().addMember(dbid, "1390013900" + i, "other123", names[i]);
        }
        Activity main = logInToMain();
        tab(main, "消息");
        walker.tap(ScreenWalker.fragmentView(main, IMMainFragment.class), R.id.tv_right_last);
        Activity search = walker.awaitStart(IMSearchActivity.class, 10, main).activity;
        walker.type(search, R.id.et_keywords, "王");
        // The first list's adapter is capped at 3, though all four names match the query.
        assertEquals(3, ((ListView) search.findViewById(R.id.nslv_emp)).getAdapter().getCount());
        assertTrue(search.findViewById(R.id.ll_more_emp).isShown());
        walker.show(search);

        walker.tap(search, R.id.ll_more_emp);
        Activity more = walker.awaitStart(IMSearchActivity2.class, 10, search).activity;
        // Pause so the second screen's list is filled before it is read.
        walker.until(() -> false, 1);
        assertTrue(ScreenWalker.texts(more).toString(), ScreenWalker.texts(more.findViewById(R.id.nslv_emp)).containsAll(java.util.Arrays.asList(names)));
        // The full list screen shows only colleagues: no further "more" entry and no team area.
        assertTrue(!more.findViewById(R.id.ll_more_emp).isShown() && !more.findViewById(R.id.ll_team_area).isShown());
        walker.show(more);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /**
     * The creator adds a third colleague to the team, removes one, and dismisses the team, which
     * leaves the IM server with no team.
     */
    @Test
    public void theTeamsCreatorAddsAndRemovesMembersAndDismissesTheTeam() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity main = inIm(dbid, "李娜", "王芳", "赵强");
        Activity chat = newChat(main, "李娜", "王芳");
        walker.tap(chat, R.id.tv_right_next);
        Activity members = walker.awaitStart(GroupMembersActivity.class, 10, chat).activity;
        // The member grid is read through the ListView type that findViewById is inferred to here.
        ListView rows = members.findViewById(R.id.gv_member_add);

        walker.tap(members, R.id.tv_right_next);
        Activity contacts = walker.awaitStart(ContactsActivity.class, 10, members).activity;
        walker.awaitText(contacts, "赵强", 10);
        // The colleagues already in the team are left out of the contact picker.
        assertTrue("the members are not offered again", !ScreenWalker.texts(contacts).contains("李娜"));
        walker.tapItem(ScreenWalker.listIn(contacts.findViewById(R.id.xlv_contacts)), "赵强");
        walker.tap(contacts, R.id.btn_confirm);
        assertTrue(walker.until(contacts::isFinishing, 5));
        ScreenWalker.returnResult(contacts, members);
        assertTrue(ScreenWalker.texts(rows).toString(), walker.until(() -> ScreenWalker.texts(rows).contains("赵强"), 10));
        // The count format now shows 4: the creator and three colleagues.
        assertTrue(ScreenWalker.texts(members).toString(), ScreenWalker.texts(members).contains(String.format(members.getString(R.string.im_subject_member_count), 4)));

        // The remove button on that member's row asks for confirmation first, with the member's
        // name in the prompt.
        remove(rows, "王芳");
        assertTrue(ScreenWalker.dialogTexts().toString(), ScreenWalker.dialogTexts().contains(String.format(members.getString(R.string.im_banned_remove_prompt), "王芳")));
        walker.tapInDialog(members.getString(R.string.confirm));
        assertTrue(walker.until(() -> !ScreenWalker.texts(rows).contains("王芳"), 10));
        // The count falls back to 3.
        assertTrue(ScreenWalker.texts(members).contains(String.format(members.getString(R.string.im_subject_member_count), 3)));
        walker.show(members);

        // For the creator, btn_banned dismisses the whole team after a confirm.
        walker.tap(members, R.id.btn_banned);
        walker.tapInDialog(members.getString(R.string.confirm));
        assertTrue(walker.until(members::isFinishing, 10));
        // The team is gone from the IM server, and the members screen closes.
        assertTrue(NIMClient.getService(TeamService.class).queryTeamListBlock().isEmpty());
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /** A member removed from another team (from the creator's other device) stays in the team whose members are shown. */
    @Test
    public void aMemberRemovedFromAnotherTeamStaysInTheShownTeam() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity main = inIm(dbid, "李娜", "王芳", "赵强");
        // A second team holding one shared colleague is made first, and its id taken from its
        // default name.
        newChat(main, "李娜", "赵强").onBackPressed();
        String other = null;
        for (Team team : NIMClient.getService(TeamService.class).queryTeamListBlock()) {
            other = "张伟、李娜、赵强".equals(team.getName()) ? team.getId() : other;
        }
        Activity chat = newChat(main, "李娜", "王芳");
        walker.tap(chat, R.id.tv_right_next);
        Activity members = walker.awaitStart(GroupMembersActivity.class, 10, chat).activity;
        ListView rows = members.findViewById(R.id.gv_member_add);
        assertTrue(walker.until(() -> ScreenWalker.texts(rows).contains("李娜"), 10));

        // The shared colleague is removed from the other team straight through the IM service, as
        // a change made elsewhere would arrive.
        NIMClient.getService(TeamService.class).removeMember(other, colleague("李娜").getImAccountId());
        // Pause so any change the removal notifies reaches the members screen.
        walker.until(() -> false, 1);
        assertTrue(ScreenWalker.texts(rows).toString(), ScreenWalker.texts(rows).contains("李娜") && ScreenWalker.texts(rows).contains("王芳"));
        walker.show(members);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /** A member who is not the creator quits the team from its members screen: it leaves her message tab, and the creator sees her gone. */
    @Test
    public void aMemberQuitsTheTeamWhichLeavesHerMessageTabAndTheCreatorSeesHerGone() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity main = inIm(dbid, "李娜", "赵强");
        Activity chat = newChat(main, "李娜", "赵强");
        walker.type(chat, R.id.msg_et, "周五前交方案");
        walker.tap(chat, R.id.btn_im_send);
        assertTrue(walker.awaitText(chat, "周五前交方案", 10));
        chat.onBackPressed();

        // Members are added with the password other123, which is used to sign in as the colleague.
        Activity member = switchAccount(main, "13900139000", "other123");
        assertTrue("the app logged in to IM as the member", walker.until(() -> colleague("李娜").getImAccountId().equals(NIMClient.getCurrentAccount()), 10));
        Activity memberChat = teamChat(member, "张伟、李娜、赵强");
        walker.tap(memberChat, R.id.tv_right_next);
        Activity members = walker.awaitStart(GroupMembersActivity.class, 10, memberChat).activity;
        // For a member who is not the creator, btn_banned reads as exit, not dismiss.
        assertEquals(members.getString(R.string.im_banned_exit), String.valueOf(((TextView) members.findViewById(R.id.btn_banned)).getText()));
        walker.show(members);
        walker.tap(members, R.id.btn_banned);
        assertTrue(ScreenWalker.dialogTexts().toString(), ScreenWalker.dialogTexts().contains(members.getString(R.string.im_banned_exit_prompt)));
        walker.tapInDialog(members.getString(R.string.confirm));
        // Quitting closes both the members screen and the team chat behind it.
        assertTrue(walker.until(() -> members.isFinishing() && memberChat.isFinishing(), 10));
        View tab = ScreenWalker.fragmentView(member, IMMainFragment.class);
        assertTrue(ScreenWalker.texts(tab).toString(), walker.until(() -> !ScreenWalker.texts(tab).contains("张伟、李娜、赵强"), 10));
        // The team list is read while signed in as the member, so empty means she is no longer in
        // any team.
        assertTrue(NIMClient.getService(TeamService.class).queryTeamListBlock().isEmpty());
        walker.show(member);

        // Signing back in as the creator shows what the team looks like from the creator's side.
        Activity owner = switchAccount(member, PHONE, PASSWORD);
        assertTrue("the app logged in to IM as the creator", walker.until(() -> DataUtils.getAccount().equals(NIMClient.getCurrentAccount()), 10));
        Activity ownerChat = teamChat(owner, "张伟、李娜、赵强");
        walker.tap(ownerChat, R.id.tv_right_next);
        Activity left = walker.awaitStart(GroupMembersActivity.class, 10, ownerChat).activity;
        ListView rows = left.findViewById(R.id.gv_member_add);
        assertTrue(walker.until(() -> ScreenWalker.texts(rows).contains("赵强"), 10));
        assertTrue(ScreenWalker.texts(rows).toString(), !ScreenWalker.texts(rows).contains("李娜"));
        // Two members remain: the creator and the other colleague.
        assertTrue(ScreenWalker.texts(left).contains(String.format(left.getString(R.string.im_subject_member_count), 2)));
        walker.show(left);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /** Opens the team's chat from its row on the message tab. */
    private Activity teamChat(Activity main, String team) {
        tab(main, "消息");
        View tab = ScreenWalker.fragmentView(main, IMMainFragment.class);
        assertTrue(ScreenWalker.texts(tab).toString(), walker.until(() -> ScreenWalker.texts(tab).contains(team), 10));
        walker.tapText(tab, team);
        return walker.awaitStart(ChatMainActivity.class, 10, main).activity;
    }

    /** Two pictures picked from the phone's storage go up as image messages; tapping the later one opens the viewer on it, full size; a long press forwards it to a colleague, and a tap closes the viewer. */
    @Test
    public void imagesSentInAChatOpenInTheViewerAtTheTappedOne() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "Camera";
        // An activity is registered for ACTION_IMAGE_CAPTURE, so a camera intent resolves on
        // Robolectric's package manager.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // Storage must report mounted and its directory exist before the pictures are written and
        // the file explorer lists them.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File storage = Environment.getExternalStorageDirectory();
        storage.mkdirs();
        // The two pictures differ only in colour, red and then blue, so the viewer's centre pixel
        // shows which one it opened.
        picture(new File(storage, "门店.png"), Color.RED);
        picture(new File(storage, "货架.png"), Color.BLUE);
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity main = inIm(dbid, "李娜", "王芳");
        Activity chat = newChat(main, "李娜");
        ListView rows = ((PullToRefreshListView) chat.findViewById(R.id.msg_listView)).getRefreshableView();
        for (String name : new String[] {"门店.png", "货架.png"}) {
            // Each picture is sent the same way: the more panel, then the file button, then the
            // explorer.
            walker.tap(chat, R.id.btn_addsss);
            walker.tap(chat, R.id.ib_file);
            Activity explorer = walker.awaitStart(FileExplorerActivity.class, 10, chat).activity;
            ListView files = explorer.findViewById(R.id.file_list);
            // The explorer starts above storage, so the storage directory is opened by its name
            // first, then the file is tapped.
            walker.tapItem(files, storage.getName());
            walker.tapItem(files, name);
            assertTrue(walker.until(explorer::isFinishing, 5));
            // The explorer's result is handed back to the chat, which sends the picked file as an
            // image message.
            ScreenWalker.returnResult(explorer, chat);
        }
        List<View> images = new java.util.ArrayList<>();
        // images() refills the same list on every poll; the wait ends once both image views are
        // shown.
        assertTrue(walker.until(() -> images(rows, images).size() == 2, 10));
        // rows.findViewById returns the first progress view found in the rows; hidden means the
        // uploads have finished.
        assertTrue("the pictures are uploaded", walker.until(() -> !rows.findViewById(R.id.prob_message).isShown(), 10));
        walker.show(chat);

        // Tapping the later image must open the viewer at index 1 of the two pictures, not at the
        // first.
        images.get(1).performClick();
        Activity viewer = walker.awaitStart(ImagePagerViewActivity.class, 10, chat).activity;
        ViewPager pager = viewer.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertTrue(viewer.findViewById(R.id.indicator).isShown());
        // The page for position 1 is found through its fragment's arguments, since the pager may
        // hold more than one page.
        View page = page(viewer, 1);
        ImageView image = page.findViewById(R.id.image_detail);
        assertTrue("the tapped picture loads full size", walker.until(() -> !page.findViewById(R.id.loading).isShown()
                && image.getDrawable() instanceof BitmapDrawable, 10));
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Blue at the centre proves the viewer loaded the tapped, blue picture, not the red one.
        assertEquals(Color.BLUE, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        walker.show(viewer);

        // Only ACTION_DOWN is sent; the pause that follows lets the long-press timeout fire, which
        // opens the option dialog.
        touch(image, MotionEvent.ACTION_DOWN, 10);
        walker.until(() -> false, 1);
        // The forward option is picked from the list in the latest dialog, by its string resource.
        walker.tapItem(ScreenWalker.listIn(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView()),
                viewer.getString(R.string.common_transbond));
        Activity contacts = walker.awaitStart(ContactsActivity.class, 10, viewer).activity;
        walker.awaitText(contacts, "王芳", 10);
        walker.tapItem(ScreenWalker.listIn(contacts.findViewById(R.id.xlv_contacts)), "王芳");
        walker.tap(contacts, R.id.btn_confirm);
        assertTrue(walker.until(contacts::isFinishing, 5));
        ScreenWalker.returnResult(contacts, viewer);
        // Confirming the picked colleague opens a chat with her, where the forwarded picture is
        // sent.
        Activity forwarded = walker.awaitStart(ChatMainActivity.class, 10, viewer).activity;
        assertEquals("王芳", String.valueOf(((CommonActivity) forwarded).getTopbarTitle().getText()));
        ListView forwardedRows = ((PullToRefreshListView) forwarded.findViewById(R.id.msg_listView)).getRefreshableView();
        assertTrue("the picture is sent to her", walker.until(() -> images(forwardedRows, new java.util.ArrayList<>()).size() == 1
                && !forwardedRows.findViewById(R.id.prob_message).isShown(), 10));
        walker.show(forwarded);
        forwarded.onBackPressed();
        // A tap on the page closes the viewer right away, so isFinishing is checked without
        // waiting.
        page.performClick();
        assertTrue("a tap closes the viewer", viewer.isFinishing());
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /** The view of the viewer's page (ImageDetailFragment) at the position. */
    static View page(Activity viewer, int position) {
        for (android.support.v4.app.Fragment each : ((android.support.v4.app.FragmentActivity) viewer).getSupportFragmentManager().getFragments()) {
            if (each instanceof ImageDetailFragment && each.getArguments().getInt("position") == position) {
                return each.getView();
            }
        }
        throw new AssertionError("no page " + position);
    }

    /**
     * A solid 120×80 picture of one colour, saved as PNG, which is lossless, so the colour is kept
     * exactly.
     */
    private static void picture(File file, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The shown image views of the chat's rows, in order. */
    private static List<View> images(ListView rows, List<View> images) {
        images.clear();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View image = rows.getChildAt(i).findViewById(R.id.chat_image_right).findViewById(R.id.iv_image);
            if (image != null && image.isShown()) {
                images.add(image);
            }
        }
        return images;
    }

    /** The work tips list (the message tab's first row) shows a colleague's new post once the server's notification is pushed. */
    @Test
    public void aPushedNotificationOfAColleaguesPostShowsInTheOpenWorkTips() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity main = inIm(dbid, "李娜");
        tab(main, "消息");
        walker.tap(ScreenWalker.fragmentView(main, IMMainFragment.class), R.id.rl_wa);
        Activity tips = walker.awaitStart(DynamicNotificationActivity.class, 10, main).activity;
        // The list's first load is its request to /notification/unread; the test waits until the
        // console has answered it.
        assertTrue("the tips are loaded", walker.until(() -> standIn.console().answered("/notification/unread"), 10));
        // postFeed returns the new post's id as a string, which the push carries as a number.
        String feed = standIn.console().postFeed(dbid, "13900139000", "新品上架，欢迎转发");
        walker.until(() -> false, 1);
        String headline = String.format(tips.getString(R.string.im_system_alert_dynamic_new), "李娜");
        // The post already exists on the server, but without a push the open list does not show
        // it.
        assertTrue("nothing shows before the push", !ScreenWalker.texts(tips).contains(headline));
        Employee colleague = colleague("李娜");
        // The pushed body has the kind in messageType and the post's details as a JSON string in
        // content, so alter is serialized before being put in.
        com.google.gson.JsonObject alter = new com.google.gson.JsonObject();
        alter.addProperty("dynamicId", Long.parseLong(feed));
        alter.addProperty("title", "新品上架，欢迎转发");
        alter.addProperty("fromId", colleague.getId());
        alter.addProperty("fromName", "李娜");
        com.google.gson.JsonObject pushed = new com.google.gson.JsonObject();
        pushed.addProperty("messageType", "alter_dynamic");
        pushed.addProperty("content", alter.toString());
        NIMClient.receiveCustomNotification(colleague.getImAccountId(), DataUtils.getAccount(), pushed.toString());
        assertTrue(ScreenWalker.texts(tips).toString(), walker.awaitText(tips, headline, 10));
        walker.show(tips);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /** A pushed work tip shows as a row of the message tab, which opens the list of its kind that the server keeps. */
    @Test
    public void aPushedWorkTipShowsInTheMessageTabAndOpensTheListOfItsKind() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity main = messageTab(dbid);

        com.google.gson.JsonObject leads = new com.google.gson.JsonObject();
        leads.addProperty("leadsId", 7);
        leads.addProperty("leadsName", "华东门店拓展");
        leads.addProperty("msg", "李娜把线索转给了你");
        leads.addProperty("msgInfo", "李娜把线索转给了你");
        // notify stores the tip on the server and returns the body to push; the same string is
        // then injected into the app.
        String pushed = standIn.console().notify(dbid, PHONE, "13900139000", "leads", leads.toString());
        Activity list = openPushedTip(main, pushed, "李娜把线索转给了你");
        assertTrue(ScreenWalker.texts(list).toString(), walker.awaitText(list, "华东门店拓展", 10));
        walker.show(list);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /** A work tip the server no longer lists opens an empty list, which shows the next tip of its kind that is pushed. */
    @Test
    public void aWorkTipListTheServerHasNoneOfShowsEmptyAndThenThePushedTip() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity main = messageTab(dbid);

        // pushed as the server pushes it, but no longer kept there (deleted on the web side)
        com.google.gson.JsonObject gone = new com.google.gson.JsonObject();
        gone.addProperty("dataId", "990001");
        gone.addProperty("userId", DataUtils.getUserId());
        gone.addProperty("senderId", colleague("李娜").getId());
        gone.addProperty("messageType", "leads");
        gone.addProperty("content", leadsTip("华东门店拓展", "李娜把线索转给了你").toString());
        gone.addProperty("createdTime", System.currentTimeMillis());
        gone.addProperty("read", false);
        Activity list = openPushedTip(main, gone.toString(), "李娜把线索转给了你");
        // With the server holding none of this kind, the list shows the no-data text.
        assertTrue(ScreenWalker.texts(list).toString(), walker.awaitText(list, list.getString(R.string.common_no_data_tips), 10));

        String pushed = standIn.console().notify(dbid, PHONE, "13900139000", "leads", leadsTip("西南渠道合作", "李娜又转给你一条线索").toString());
        // A push of the same kind arriving while the list is open is added to it without
        // reopening.
        NIMClient.receiveCustomNotification(colleague("李娜").getImAccountId(), DataUtils.getAccount(), pushed);
        assertTrue(ScreenWalker.texts(list).toString(), walker.awaitText(list, "西南渠道合作", 10));
        walker.show(list);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /** A mail tip pushed while the list of mail tips is open shows there with its subject. */
    @Test
    public void aMailTipPushedWhileTheMailTipsAreOpenShowsInTheList() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity main = messageTab(dbid);

        String first = standIn.console().notify(dbid, PHONE, "13900139000", "email", mailTip(9101, "报价单已发出").toString());
        Activity list = openPushedTip(main, first, "报价单已发出");
        // The list shows each mail with 邮件主题： in front of its subject.
        assertTrue(ScreenWalker.texts(list).toString(), walker.awaitText(list, "邮件主题：报价单已发出", 10));

        String second = standIn.console().notify(dbid, PHONE, "13900139000", "email", mailTip(9102, "合同草稿请查收").toString());
        NIMClient.receiveCustomNotification(colleague("李娜").getImAccountId(), DataUtils.getAccount(), second);
        assertTrue(ScreenWalker.texts(list).toString(), walker.awaitText(list, "邮件主题：合同草稿请查收", 10));
        walker.show(list);
    }

    /** Signs in to IM beside 李娜 and opens the message tab, once it has settled. */
    private Activity messageTab(long dbid) {
        Activity main = inIm(dbid, "李娜");
        tab(main, "消息");
        walker.until(() -> false, 1);
        return main;
    }

    /** 李娜 pushes the tip; once the message tab shows its text, the list of its kind is opened from there. */
    private Activity openPushedTip(Activity main, String pushed, String text) {
        View tab = ScreenWalker.fragmentView(main, IMMainFragment.class);
        NIMClient.receiveCustomNotification(colleague("李娜").getImAccountId(), DataUtils.getAccount(), pushed);
        assertTrue(ScreenWalker.texts(tab).toString(), walker.until(() -> ScreenWalker.texts(tab).contains(text), 10));
        walker.show(main);
        walker.tapText(tab, text);
        return walker.awaitStart(CustomNotificationActivity.class, 10, main).activity;
    }

    /**
     * The email tip's content is an array of mails; this one holds a single mail with its id and
     * subject.
     */
    private static com.google.gson.JsonArray mailTip(long dataId, String subject) {
        com.google.gson.JsonObject mail = new com.google.gson.JsonObject();
        mail.addProperty("dataId", dataId);
        mail.addProperty("subject", subject);
        mail.addProperty("sender", "lina@example.com");
        com.google.gson.JsonArray mails = new com.google.gson.JsonArray();
        mails.add(mail);
        return mails;
    }

    /**
     * The leadsId is always 7, and the same text goes into both msg and msgInfo.
     */
    private static com.google.gson.JsonObject leadsTip(String name, String msg) {
        com.google.gson.JsonObject leads = new com.google.gson.JsonObject();
        leads.addProperty("leadsId", 7);
        leads.addProperty("leadsName", name);
        leads.addProperty("msg", msg);
        leads.addProperty("msgInfo", msg);
        return leads;
    }

    /** Messages that arrive away from the chat count as unread on the message tab; its row opens the chat with them, and they are read then. */
    @Test
    public void messagesReceivedAwayFromTheChatAreUnreadUntilTheChatIsOpenedFromTheMessageTab() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity main = inIm(dbid, "李娜");
        // Showing another tab keeps the messages from arriving into an open chat or the message
        // tab.
        tab(main, "我");
        String colleague = colleague("李娜").getImAccountId();
        NIMClient.receiveMessage(colleague, DataUtils.getAccount(), SessionTypeEnum.P2P, "合同已经盖章");
        NIMClient.receiveMessage(colleague, DataUtils.getAccount(), SessionTypeEnum.P2P, "明天寄给客户");

        tab(main, "消息");
        View tab = ScreenWalker.fragmentView(main, IMMainFragment.class);
        assertTrue(walker.until(() -> ScreenWalker.texts(tab).contains("明天寄给客户"), 10));
        // The count view is found in the row that shows the colleague's name.
        TextView unread = unread(tab, "李娜");
        assertTrue(unread.isShown());
        assertEquals("2", String.valueOf(unread.getText()));
        walker.show(main);

        walker.tapText(tab, "李娜");
        Activity chat = walker.awaitStart(ChatMainActivity.class, 10, main).activity;
        assertTrue(walker.awaitText(chat, "明天寄给客户", 10));
        assertTrue(ScreenWalker.texts(chat).contains("合同已经盖章"));
        chat.onBackPressed();
        // Leaving the chat marks its messages read; the badge hides and the IM total drops to 0.
        assertTrue("the messages are read", walker.until(() -> !unread(tab, "李娜").isShown(), 10));
        assertEquals(0, NIMClient.getService(MsgService.class).getTotalUnreadCount());
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /**
     * A chat opened on 25 unread messages shows the latest page of 20 and a bar with the count; each
     * pull loads older messages, from the phone, then the IM server's history, then the CRM server's,
     * until there are none left.
     */
    @Test
    public void aChatShowsItsLatestPageAndLoadsTheOlderMessagesOnEachPullUntilNoneAreLeft() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity main = inIm(dbid, "李娜");
        tab(main, "我");
        String colleague = colleague("李娜").getImAccountId();
        for (int i = 1; i <= 25; i++) {
            // The messages are numbered 1 to 25 in arrival order, so the oldest reads 第1家门店已回访.
            NIMClient.receiveMessage(colleague, DataUtils.getAccount(), SessionTypeEnum.P2P, "第" + i + "家门店已回访");
        }

        tab(main, "消息");
        View tab = ScreenWalker.fragmentView(main, IMMainFragment.class);
        assertTrue(walker.until(() -> ScreenWalker.texts(tab).contains("第25家门店已回访"), 10));
        walker.tapText(tab, "李娜");
        Activity chat = walker.awaitStart(ChatMainActivity.class, 10, main).activity;
        PullToRefreshListView list = chat.findViewById(R.id.msg_listView);
        assertTrue(walker.until(() -> shown(list).size() == 20, 10));
        // The first page holds the newest 20 of 25, so it starts at message 25 − 20 + 1 = 6.
        assertEquals("第6家门店已回访", shown(list).get(0));
        // The bar counts all 25 unread messages, not only the 20 shown.
        assertEquals("25条新消息", String.valueOf(((TextView) chat.findViewById(R.id.tv_unread_guidance)).getText()));
        walker.show(chat);

        // setRefreshing starts the same load that a pull does.
        list.setRefreshing();
        assertTrue(shown(list).toString(), walker.until(() -> shown(list).size() == 25, 10));
        assertEquals("第1家门店已回访", shown(list).get(0));
        // The first pull is served from the phone, so the CRM server's history is not asked yet.
        assertTrue(!standIn.console().answered("/imGroup/getHistoryMessage"));
        list.setRefreshing();
        assertTrue(walker.until(() -> !list.isRefreshing(), 10));
        // The second pull goes past the messages on the phone; it finishes once the CRM server's
        // history has been asked.
        assertTrue("the CRM server's history is asked", standIn.console().answered("/imGroup/getHistoryMessage"));
        list.setRefreshing();
        walker.until(() -> !list.isRefreshing(), 10);
        // A third pull finds nothing older and shows the no-more toast, with the 25 messages left
        // as they were.
        assertEquals(chat.getString(R.string.im_no_more_message), ShadowToast.getTextOfLatestToast());
        assertEquals(25, shown(list).size());
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /** The texts of the messages the chat holds, oldest first. */
    private static List<String> shown(PullToRefreshListView list) {
        List<String> texts = new java.util.ArrayList<>();
        android.widget.Adapter rows = list.getRefreshableView().getAdapter();
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            if (rows.getItem(i) instanceof com.netease.nimlib.sdk.msg.model.IMMessage) {
                texts.add(((com.netease.nimlib.sdk.msg.model.IMMessage) rows.getItem(i)).getContent());
            }
        }
        return texts;
    }

    /** The unread count of the message tab's row that shows the name. */
    private static TextView unread(View tab, String name) {
        // Only laid-out rows are searched; AssertionError if no row shows the name.
        ListView rows = ScreenWalker.listIn(tab.findViewById(R.id.recent_list));
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (ScreenWalker.texts(rows.getChildAt(i)).contains(name)) {
                return rows.getChildAt(i).findViewById(R.id.conversation_unread_number);
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Holding the voice area records and sends a voice message with its seconds, which a tap plays; sliding up before letting go cancels it. */
    @Test
    public void aVoiceMessageIsSentOnReleaseAndCancelledBySlidingUp() {
        // Storage must report mounted for the recording to be written.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity main = inIm(dbid, "李娜");
        Activity chat = newChat(main, "李娜");
        // btn_voice switches the input from text to the hold-to-talk area.
        walker.tap(chat, R.id.btn_voice);
        View area = chat.findViewById(R.id.tv_voice_area);
        assertTrue(area.isShown());
        ListView rows = ((PullToRefreshListView) chat.findViewById(R.id.msg_listView)).getRefreshableView();

        // touch() dispatches a single event and runs the main looper, so the press shows the
        // recording dialog before the next event.
        touch(area, MotionEvent.ACTION_DOWN, 0);
        assertTrue(ScreenWalker.dialogTexts().toString(), ScreenWalker.dialogTexts().contains("手指上滑，取消发送"));
        touch(area, MotionEvent.ACTION_UP, 0);
        // The message shows its length in seconds with a trailing ", so 1" is a one-second
        // recording.
        assertTrue(ScreenWalker.texts(chat).toString(), walker.until(() -> ScreenWalker.texts(chat).contains("1\""), 10));
        assertTrue("the voice is uploaded", walker.until(() -> !rows.findViewById(R.id.prob_message).isShown(), 10));
        walker.show(chat);

        // the phone plays the recorded second; a tap on the voice plays it through to its end
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        // The last row that shows a sent voice wins, which is the message just sent.
        View voice = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            voice = rows.getChildAt(i).findViewById(R.id.chat_voice_right).isShown() ? rows.getChildAt(i).findViewById(R.id.chat_voice_right) : voice;
        }
        voice.performClick();
        String playing = Player.getInstance().getCurrentPath();
        // The path the player holds must be a file that has content: the recorded voice.
        assertTrue(playing, playing != null && new File(playing).length() > 0);
        // At the end of the 1000 ms the player clears its current path.
        assertTrue("it stops at its end", walker.until(() -> Player.getInstance().getCurrentPath() == null, 5));

        int sent = rows.getAdapter().getCount();
        touch(area, MotionEvent.ACTION_DOWN, 0);
        // A y of −200 is above the area, which flips the area's text to the release-to-cancel
        // prompt.
        touch(area, MotionEvent.ACTION_MOVE, -200);
        assertEquals("松开手指取消发送", String.valueOf(((TextView) area).getText()));
        // Releasing above the area cancels, so the message count must stay the same.
        touch(area, MotionEvent.ACTION_UP, -200);
        walker.until(() -> false, 1);
        assertEquals("the cancelled one is not sent", sent, rows.getAdapter().getCount());
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /** A press on the voice area that the system cancels (a call comes in) stops the recording and sends nothing. */
    @Test
    public void aVoicePressTheSystemCancelsStopsTheRecordingAndSendsNothing() {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity main = inIm(dbid, "李娜");
        Activity chat = newChat(main, "李娜");
        walker.tap(chat, R.id.btn_voice);
        View area = chat.findViewById(R.id.tv_voice_area);
        ListView rows = ((PullToRefreshListView) chat.findViewById(R.id.msg_listView)).getRefreshableView();
        int shown = rows.getAdapter().getCount();

        touch(area, MotionEvent.ACTION_DOWN, 0);
        assertTrue(ScreenWalker.dialogTexts().toString(), ScreenWalker.dialogTexts().contains("手指上滑，取消发送"));
        touch(area, MotionEvent.ACTION_CANCEL, 0);
        walker.until(() -> false, 1);
        assertTrue("the recording stops", !ScreenWalker.dialogTexts().contains("手指上滑，取消发送"));
        assertEquals("nothing is sent", shown, rows.getAdapter().getCount());
        walker.show(chat);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /**
     * The event is made at x 10 and the given y relative to the view, recycled after the dispatch,
     * and the main looper is idled so posted work runs before the next step.
     */
    private void touch(View view, int action, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, 10, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Turning the sound switch off is stored: opening the screen again shows it off and the
     * vibration still on.
     */
    @Test
    public void theMessageNotificationSettingsKeepTheSoundTurnedOffWhenOpenedAgain() {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity main = logInToMain();
        Activity setting = openSetting(main);
        walker.tap(setting, R.id.rl_notification);
        Activity notification = walker.awaitStart(SettingMsgNotificationActivity.class, 5, setting).activity;
        ShSwitchView sound = notification.findViewById(R.id.toggle_sound);
        // Both switches start on.
        assertTrue(sound.isOn() && ((ShSwitchView) notification.findViewById(R.id.toggle_shock)).isOn());
        walker.tap(notification, R.id.toggle_sound);
        walker.show(notification);
        notification.onBackPressed();
        setting.onBackPressed();

        setting = openSetting(main);
        walker.tap(setting, R.id.rl_notification);
        Activity again = walker.awaitStart(SettingMsgNotificationActivity.class, 5, setting).activity;
        assertTrue("the sound stays off", !((ShSwitchView) again.findViewById(R.id.toggle_sound)).isOn());
        assertTrue("the vibration stays on", ((ShSwitchView) again.findViewById(R.id.toggle_shock)).isOn());
        // the settings screen also asks for the calls area's switches, which that area answers
        List<String> unanswered = new java.util.ArrayList<>(standIn.console().unanswered());
        // The settings screen also asks /userSettingSwitch/query, which this test does not set up,
        // so that path is removed from the check; every other request must have been answered.
        unanswered.removeAll(Collections.singleton("/userSettingSwitch/query"));
        assertEquals(Collections.emptyList(), unanswered);
    }

    /**
     * The settings entry is on the 我 tab, so that tab is shown before the tap.
     */
    private Activity openSetting(Activity main) {
        tab(main, "我");
        walker.tap(main, R.id.setting);
        return walker.awaitStart(SettingActivity.class, 5).activity;
    }

    /**
     * Only laid-out rows are searched; the remove button of the first row showing the name is
     * tapped.
     */
    private void remove(ListView rows, String name) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (ScreenWalker.texts(rows.getChildAt(i)).contains(name)) {
                walker.tap(rows.getChildAt(i), R.id.iv_remove);
                return;
            }
        }
        throw new AssertionError("no member " + name);
    }

    /** The IM stand-in lives as long as the process: each test starts with it empty, as with a fresh CRM stand-in. */
    @Before
    public void emptyIM() {
        LocalIMServer.get().clear();
    }

    /** The IM stand-in lives as long as the process: the user's IM session ends with the test, as logging out ends it. */
    @After
    public void logOutOfIM() {
        // Screens are closed before the IM logout, so none of them is still open when the session
        // ends.
        ScreenWalker.closeAll();
        IMManager.logoutIM();
    }

    /**
     * Adds the colleagues of the names to the company (李娜, 王芳 and 赵强, with the phones
     * 13900139000 to 13900139002), signs in to the main screen and waits for the app's IM login.
     */
    private Activity inIm(long dbid, String... names) {
        // The phone's last digit is the name's index in the fixed list of three; a name outside it
        // gives index −1, so its phone ends in −1.
        for (String name : names) {
            standIn.console().addMember(dbid, "1390013900" + java.util.Arrays.asList("李娜", "王芳", "赵强").indexOf(name), "other123", name);
        }
        Activity main = logInToMain();
        // The wait ends once the app has any IM account logged in.
        assertTrue("the app logged in to IM", walker.until(() -> NIMClient.getCurrentAccount() != null, 10));
        return main;
    }

    /**
     * The lookup is made in the employees the sync stored on the phone, so it fails with a message
     * naming the colleague if the sync has not run yet.
     */
    private static Employee colleague(String name) {
        Employee employee = EmployeeDaoImpl.getInstance().getEmployeeByName(name);
        assertNotNull("no colleague " + name, employee);
        return employee;
    }
}
