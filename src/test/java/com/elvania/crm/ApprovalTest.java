package com.elvania.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elvania.crm.activity.ContactsActivity;
import com.elvania.crm.activity.approval.ApprovalActivity;
import com.elvania.crm.activity.approval.ApprovalCreateActivity;
import com.elvania.crm.activity.approval.ApprovalCustomerListActivity;
import com.elvania.crm.activity.approval.ApprovalDetailActivity;
import com.elvania.crm.activity.approval.ApprovalFormTypeActivity;
import com.elvania.crm.activity.approval.ApprovalOperateActivity;
import com.elvania.crm.activity.approval.ApprovalOpinionCreateActivity;
import com.elvania.crm.activity.approval.ApprovalStateActivity;
import com.elvania.crm.activity.approval.ChooseFlowPathActivity;
import com.elvania.crm.activity.approval.MyCcToMeActivity;
import com.elvania.crm.activity.approval.MyHandleActivity;
import com.elvania.crm.activity.approval.SelectItemActivity;
import com.elvania.crm.activity.approval.MyApplyActivity;
import com.elvania.crm.activity.approval.MyApprovalActivity;
import com.elvania.crm.activity.customer.CustomerCreateActivity;
import com.elvania.crm.activity.customer.CustomerListActivity;
import com.elvania.crm.activity.im.ImagePagerViewActivity;
import com.elvania.crm.fragment.approval.ApplyContentFragment;
import com.elvania.crm.fragment.approval.ApplyFlowPathFragment;
import com.elvania.crm.fragment.approval.ApprovalDetailFragment;
import com.elvania.crm.fragment.approval.ApprovalMainFragment;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshGridView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * Approvals, against the stand-in CRM server: a member applies on a form (its fields, a linked
 * customer, choices, a file and a picture, drawn in the detail and its viewer) on the flow the administrator set up; the application shows in the
 * member's lists and detail, with its state and opinions; the approver, a second account of the
 * company signed in through the screens, finds it in the list to approve and passes it, hands it
 * on to a third who vetoes it, or returns it to the applicant, who modifies it; the lists, the
 * copied colleague's list and the state change as the server keeps them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ApprovalTest extends SignInSteps {

    static final String APPROVER = "13900139000";
    static final String APPROVER_PASSWORD = "other123";
    static final String CUSTOMER = "东方电子有限公司";
    static final String REASON = "拜访东方电子的差旅费";
    static final String HANDED_ON = "13700137000";
    static final String HANDED_ON_PASSWORD = "third123";
    static final String FILE = "病假证明.txt";
    static final String PICTURE = "病历.jpg";

    @Test
    public void anApplicationReachesTheApproverWhoPassesIt() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        standIn.console().addMember(dbid, APPROVER, APPROVER_PASSWORD, "李娜");
        standIn.console().addMember(dbid, HANDED_ON, HANDED_ON_PASSWORD, "王强");
        standIn.console().addApprovalFlow(dbid, "费用报销", "部门审批", HANDED_ON, new String[] {APPROVER});
        Activity main = logInToMain();
        createCustomer(main);

        Activity home = openApprovals(main);
        Activity create = chooseForm(home, "费用报销");
        assertTrue("the form shows", walker.until(() -> described(create, "报销事由") != null, 10));
        type((TextView) described(create, "报销事由"), REASON);
        type((TextView) described(create, "报销金额"), "1200");
        described(create, "费用类别").performClick();
        Activity kinds = walker.awaitStart(SelectItemActivity.class, 10, create).activity;
        ListView choices = ((PullToRefreshListView) kinds.findViewById(R.id.listview)).getRefreshableView();
        walker.tapItem(choices, "交通");
        walker.tapItem(choices, "住宿");
        walker.show(kinds);
        walker.tap(kinds, R.id.ll_save);
        ScreenWalker.returnResult(kinds, create);
        described(create, "关联客户").performClick();
        Activity picker = walker.awaitStart(ApprovalCustomerListActivity.class, 10, create).activity;
        assertTrue(ScreenWalker.texts(picker).toString(), walker.awaitText(picker, CUSTOMER, 10));
        walker.show(picker);
        walker.tapText(picker.findViewById(R.id.customer_list), CUSTOMER);
        assertTrue(picker.isFinishing());
        ScreenWalker.returnResult(picker, create);
        walker.until(() -> false, 1);
        ScreenWalker.Screen filled = walker.show(create);
        assertTrue(filled.texts.toString(), filled.texts.contains(CUSTOMER) && filled.texts.contains("壹仟贰佰元整")
                && filled.texts.contains("交通,住宿"));

        walker.tap(ScreenWalker.fragmentView(create, ApplyContentFragment.class), R.id.tv_right_next);
        assertTrue("the flow is chosen", walker.awaitText(create, "部门审批", 10));
        assertTrue("with its agent", walker.show(create).texts.contains("王强"));
        walker.tap(ScreenWalker.fragmentView(create, ApplyFlowPathFragment.class), R.id.tv_right_next);
        assertTrue(ScreenWalker.texts(create).toString(), walker.until(create::isFinishing, 10));
        assertEquals("申请成功", ShadowToast.getTextOfLatestToast());

        walker.tap(ScreenWalker.fragmentView(home, ApprovalMainFragment.class), R.id.approval_main_my_apply);
        Activity mine = walker.awaitStart(MyApplyActivity.class, 10).activity;
        assertTrue(ScreenWalker.texts(mine).toString(), walker.awaitText(mine, "费用报销 等待 李娜 审批", 10));
        walker.show(mine);

        Activity detail = openDocument(mine, "费用报销 等待 李娜 审批");
        assertTrue(ScreenWalker.texts(detail).toString(), walker.awaitText(detail, REASON, 10));
        ScreenWalker.Screen shown = walker.show(detail);
        assertTrue(shown.texts.toString(), shown.texts.contains(CUSTOMER) && shown.texts.contains("壹仟贰佰元整")
                && shown.texts.contains("交通,住宿"));
        assertEquals("the applicant has nothing to do on it", View.GONE, detail.findViewById(R.id.bottom_bar).getVisibility());
        walker.tapText(detail.findViewById(R.id.viewpager), detail.getString(R.string.approval_state));
        Activity state = walker.awaitStart(ApprovalStateActivity.class, 10, detail).activity;
        assertTrue(ScreenWalker.texts(state).toString(), walker.awaitText(state, "李娜", 10));
        assertTrue(walker.show(state).texts.contains("部门审批"));
        state.finish();

        ((ViewPager) detail.findViewById(R.id.viewpager)).setCurrentItem(1, false);
        walker.until(() -> false, 1);
        walker.tap(detail, R.id.tv_right_next);
        Activity opinion = walker.awaitStart(ApprovalOpinionCreateActivity.class, 10, detail).activity;
        walker.type(opinion, R.id.approval_opinion_content, "发票随后补交");
        walker.tap(opinion, R.id.tv_right_next);
        assertTrue(ScreenWalker.texts(opinion).toString(), walker.until(opinion::isFinishing, 10));
        ScreenWalker.returnResult(opinion, detail);
        assertTrue(ScreenWalker.texts(detail).toString(), walker.awaitText(detail, "发票随后补交", 10));
        walker.show(detail);
        detail.finish();

        assertEquals(Collections.emptyList(), standIn.console().unanswered());
        Activity approverMain = switchAccount(main, APPROVER, APPROVER_PASSWORD);
        Activity approverHome = openApprovals(approverMain);
        walker.tap(ScreenWalker.fragmentView(approverHome, ApprovalMainFragment.class), R.id.approval_main_my_approval);
        Activity toApprove = walker.awaitStart(MyApprovalActivity.class, 10).activity;
        assertTrue(ScreenWalker.texts(toApprove).toString(), walker.awaitText(toApprove, "张伟 发起的 费用报销", 10));
        walker.show(toApprove);
        assertTrue("a document not yet opened is marked unread", unread(toApprove, "张伟 发起的 费用报销"));
        Activity approving = openDocument(toApprove, "张伟 发起的 费用报销");
        assertTrue(ScreenWalker.texts(approving).toString(), walker.awaitText(approving, "通过", 10));
        walker.show(approving);
        walker.tap(approving, R.id.approval_pass);
        Activity operate = walker.awaitStart(ApprovalOperateActivity.class, 10, approving).activity;
        walker.type(operate, R.id.approval_operate_remark, "同意报销");
        walker.tap(operate, R.id.tv_right_next);
        assertTrue(ScreenWalker.texts(operate).toString(), walker.until(operate::isFinishing, 10));
        assertEquals("审批通过", ShadowToast.getTextOfLatestToast());
        ScreenWalker.returnResult(operate, approving);
        assertTrue("the detail closes", approving.isFinishing());

        walker.tapText(toApprove.findViewById(R.id.indicator), toApprove.getString(R.string.approval_myapproval_tab_title_1));
        assertEquals(1, ((ViewPager) toApprove.findViewById(R.id.viewpager)).getCurrentItem());
        // the pager scrolls to the tab as the screen is drawn
        walker.until(() -> false, 1);
        walker.show(toApprove);
        assertTrue("the server kept that the approver read it", !unread(toApprove, "张伟 发起的 费用报销"));
        Activity passed = openDocument(toApprove, "张伟 发起的 费用报销");
        assertTrue(ScreenWalker.texts(passed).toString(), walker.awaitText(passed, REASON, 10));
        assertEquals("nothing is left to do on it", View.GONE, passed.findViewById(R.id.bottom_bar).getVisibility());
        ((ViewPager) passed.findViewById(R.id.viewpager)).setCurrentItem(2, false);
        assertTrue(ScreenWalker.texts(passed).toString(), walker.awaitText(passed, "已通过", 10));
        walker.show(passed);

        Activity agentHome = openApprovals(switchAccount(approverMain, HANDED_ON, HANDED_ON_PASSWORD));
        walker.tap(ScreenWalker.fragmentView(agentHome, ApprovalMainFragment.class), R.id.approval_main_my_handle);
        Activity handling = walker.awaitStart(MyHandleActivity.class, 10).activity;
        handle(handling, R.id.approval_handling, "开始办理");
        walker.tapText(handling.findViewById(R.id.indicator), handling.getString(R.string.approval_myhandle_tab_title_1));
        walker.until(() -> false, 1);
        walker.show(handling);
        handle(handling, R.id.approval_handled, "办理完成");
        walker.tapText(handling.findViewById(R.id.indicator), handling.getString(R.string.approval_myhandle_tab_title_2));
        walker.until(() -> false, 1);
        walker.show(handling);
        Activity handled = openDocument(handling, "张伟 发起的 费用报销");
        assertTrue(ScreenWalker.texts(handled).toString(), walker.awaitText(handled, REASON, 10));
        ((ViewPager) handled.findViewById(R.id.viewpager)).setCurrentItem(2, false);
        assertTrue(ScreenWalker.texts(handled).toString(), walker.awaitText(handled, "王强：(已办理)", 10));
        walker.show(handled);
        assertEquals(Collections.emptyList(), answeredButSettings());
    }

    /** Opens the leave form and fills in two days of sick leave. */
    private Activity sickLeave(Activity main) {
        return leave(main, "病假");
    }

    /** Opens the leave form and fills in two days of leave of the kind. */
    private Activity leave(Activity main, String kind) {
        Activity create = chooseForm(openApprovals(main), "请假");
        assertTrue("the form shows", walker.until(() -> described(create, "请假天数") != null, 10));
        described(create, "请假类型").performClick();
        walker.until(() -> false, 1);
        walker.tapItem(ScreenWalker.listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView()), kind);
        type((TextView) described(create, "请假天数"), "2");
        return create;
    }

    /**
     * Sends the application along its only flow and has the approver return it with the remark;
     * the applicant's approvals then open.
     */
    private Activity returnedByApprover(Activity main, Activity create, String remark) {
        walker.tap(ScreenWalker.fragmentView(create, ApplyContentFragment.class), R.id.tv_right_next);
        assertTrue("the only flow is chosen", walker.awaitText(create, "部门审批", 10));
        walker.tap(ScreenWalker.fragmentView(create, ApplyFlowPathFragment.class), R.id.tv_right_next);
        assertTrue(ScreenWalker.texts(create).toString(), walker.until(create::isFinishing, 10));

        Activity approverMain = switchAccount(main, APPROVER, APPROVER_PASSWORD);
        Activity approving = toApprove(approverMain);
        walker.tap(approving, R.id.approval_backspace);
        Activity back = walker.awaitStart(ApprovalOperateActivity.class, 10, approving).activity;
        walker.type(back, R.id.approval_operate_remark, remark);
        walker.tap(back, R.id.tv_right_next);
        assertTrue(ScreenWalker.texts(back).toString(), walker.until(back::isFinishing, 10));
        assertEquals("已退回", ShadowToast.getTextOfLatestToast());
        return openApprovals(switchAccount(approverMain, PHONE, PASSWORD));
    }

    /** The agent opens the passed application from the handling tab in sight and takes the step of the button. */
    private void handle(Activity lists, int button, String message) {
        Activity detail = openDocument(lists, "张伟 发起的 费用报销");
        assertTrue(ScreenWalker.texts(detail).toString(), walker.until(() -> detail.findViewById(button).isShown(), 10));
        walker.show(detail);
        walker.tap(detail, button);
        Activity operate = walker.awaitStart(ApprovalOperateActivity.class, 10, detail).activity;
        walker.tap(operate, R.id.tv_right_next);
        assertTrue(ScreenWalker.texts(operate).toString(), walker.until(operate::isFinishing, 10));
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        ScreenWalker.returnResult(operate, detail);
        assertTrue("the detail closes", detail.isFinishing());
    }

    @Test
    public void anApplicationNeedsItsFieldsAndFlowIsHandedOnAndVetoedWithAReason() throws Exception {
        phoneWithFile();
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        standIn.console().addMember(dbid, APPROVER, APPROVER_PASSWORD, "李娜");
        standIn.console().addMember(dbid, HANDED_ON, HANDED_ON_PASSWORD, "王强");
        standIn.console().addApprovalFlow(dbid, "请假", "部门审批", null, new String[] {APPROVER});
        standIn.console().addApprovalFlow(dbid, "请假", "人事审批", null, new String[] {APPROVER}, HANDED_ON);
        Activity main = logInToMain();
        Activity create = chooseForm(openApprovals(main), "请假");
        assertTrue("the form shows", walker.until(() -> described(create, "请假天数") != null, 10));
        View content = ScreenWalker.fragmentView(create, ApplyContentFragment.class);
        walker.tap(content, R.id.tv_right_next);
        assertEquals("请假类型未填写", ShadowToast.getTextOfLatestToast());
        described(create, "请假类型").performClick();
        walker.until(() -> false, 1);
        walker.tapItem(ScreenWalker.listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView()), "病假");
        type((TextView) described(create, "请假天数"), "45");
        walker.tap(content, R.id.tv_right_next);
        assertEquals("the form's range holds", "请假天数必须<=30", ShadowToast.getTextOfLatestToast());
        type((TextView) described(create, "请假天数"), "2");
        walker.tap(content, R.id.iv_add_attachment);
        for (String name : new String[] {FILE, PICTURE}) {
            walker.tap(content, R.id.ib_file);
            pickFile(create, name);
        }
        walker.until(() -> false, 1);
        ScreenWalker.Screen filled = walker.show(create);
        assertTrue(filled.texts.toString(), filled.texts.contains("病假") && filled.texts.contains(FILE));

        walker.tap(content, R.id.tv_right_next);
        View flows = ScreenWalker.fragmentView(create, ApplyFlowPathFragment.class);
        assertTrue("the flows are loaded", walker.until(() -> !ShadowDialog.getLatestDialog().isShowing(), 10));
        walker.tap(flows, R.id.tv_right_next);
        assertEquals("with two flows the user chooses one", "请选择一个流程", ShadowToast.getTextOfLatestToast());
        walker.tap(flows, R.id.approval_name_layout);
        Activity choose = walker.awaitStart(ChooseFlowPathActivity.class, 10, create).activity;
        ListView paths = ((PullToRefreshListView) choose.findViewById(R.id.approval_choose_flowpath_list)).getRefreshableView();
        assertTrue(ScreenWalker.texts(choose).toString(), walker.awaitText(choose, "人事审批", 10));
        walker.show(choose);
        walker.tapItem(paths, "人事审批");
        ScreenWalker.returnResult(choose, create);
        ScreenWalker.Screen chosen = walker.show(create);
        assertTrue(chosen.texts.toString(), chosen.texts.contains("人事审批") && chosen.texts.contains("王强"));
        walker.tap(flows, R.id.tv_right_next);
        assertTrue(ScreenWalker.texts(create).toString(), walker.until(create::isFinishing, 10));
        assertEquals("申请成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.emptyList(), standIn.console().unanswered());

        Activity approverMain = switchAccount(main, APPROVER, APPROVER_PASSWORD);
        Activity approving = toApprove(approverMain);
        walker.tap(approving, R.id.approval_turn);
        Activity turn = walker.awaitStart(ApprovalOperateActivity.class, 10, approving).activity;
        walker.tap(turn, R.id.approval_operate_turn);
        Activity contacts = walker.awaitStart(ContactsActivity.class, 10, turn).activity;
        assertTrue(walker.awaitText(contacts, "王强", 10));
        walker.tapItem(ScreenWalker.listIn(contacts.findViewById(R.id.xlv_contacts)), "王强");
        walker.tap(contacts, R.id.btn_confirm);
        assertTrue(walker.until(contacts::isFinishing, 5));
        ScreenWalker.returnResult(contacts, turn);
        walker.tap(turn, R.id.tv_right_next);
        assertTrue(ScreenWalker.texts(turn).toString(), walker.until(turn::isFinishing, 10));
        assertEquals("已转交给王强", ShadowToast.getTextOfLatestToast());

        Activity handedOnMain = switchAccount(approverMain, HANDED_ON, HANDED_ON_PASSWORD);
        Activity vetoing = toApprove(handedOnMain);
        walker.tap(vetoing, R.id.approval_reject);
        Activity veto = walker.awaitStart(ApprovalOperateActivity.class, 10, vetoing).activity;
        walker.tap(veto, R.id.tv_right_next);
        assertEquals("a veto needs a reason", "意见不能为空！", ShadowToast.getTextOfLatestToast());
        assertTrue(!veto.isFinishing());
        walker.type(veto, R.id.approval_operate_remark, "请补充病假证明");
        walker.tap(veto, R.id.tv_right_next);
        assertTrue(ScreenWalker.texts(veto).toString(), walker.until(veto::isFinishing, 10));
        assertEquals("已驳回", ShadowToast.getTextOfLatestToast());
        ScreenWalker.returnResult(veto, vetoing);

        Activity home = openApprovals(handedOnMain);
        walker.tap(ScreenWalker.fragmentView(home, ApprovalMainFragment.class), R.id.approval_main_cc_to_me);
        Activity copied = walker.awaitStart(MyCcToMeActivity.class, 10).activity;
        Activity detail = openDocument(copied, "张伟 发起的 请假");
        assertTrue(ScreenWalker.texts(detail).toString(), walker.awaitText(detail, "病假", 10));
        assertTrue(walker.show(detail).texts.contains(FILE));
        android.widget.GridView pictures = ScreenWalker.fragmentView(detail, ApprovalDetailFragment.class).findViewById(R.id.nsgv_pictrue);
        assertTrue("the detail draws the attached picture", walker.until(
                () -> DynamicTest.drawn(pictures.getChildAt(0).findViewById(R.id.iv_pictrue)) == android.graphics.Color.BLUE, 10));
        pictures.performItemClick(pictures.getChildAt(0), 0, 0);
        Activity viewer = walker.awaitStart(ImagePagerViewActivity.class, 10, detail).activity;
        assertTrue("the viewer draws the attached picture", DynamicTest.viewed(walker, viewer, 0, android.graphics.Color.BLUE));
        walker.show(viewer);
        ((ViewPager) detail.findViewById(R.id.viewpager)).setCurrentItem(1, false);
        assertTrue(ScreenWalker.texts(detail).toString(), walker.awaitText(detail, "请补充病假证明", 10));
        ((ViewPager) detail.findViewById(R.id.viewpager)).setCurrentItem(2, false);
        assertTrue(ScreenWalker.texts(detail).toString(), walker.awaitText(detail, "已驳回", 10));
        walker.show(detail);
        assertEquals(Collections.emptyList(), answeredButSettings());
    }

    @Test
    public void aReturnedApplicationIsModifiedByTheApplicantAndWaitsForTheApproverAgain() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        standIn.console().addMember(dbid, APPROVER, APPROVER_PASSWORD, "李娜");
        standIn.console().addApprovalFlow(dbid, "请假", "部门审批", null, new String[] {APPROVER});
        Activity main = logInToMain();
        Activity create = sickLeave(main);
        Activity home = returnedByApprover(main, create, "天数与假条不符");
        walker.tap(ScreenWalker.fragmentView(home, ApprovalMainFragment.class), R.id.approval_main_my_apply);
        Activity mine = walker.awaitStart(MyApplyActivity.class, 10).activity;
        Activity returned = openDocument(mine, "请假【待修改】");
        assertTrue(ScreenWalker.texts(returned).toString(), walker.awaitText(returned, "修改", 10));
        walker.show(returned);
        walker.tap(returned, R.id.approval_modify);
        Activity edit = walker.awaitStart(ApprovalCreateActivity.class, 10, returned).activity;
        assertTrue("the saved values show", walker.until(() -> described(edit, "请假天数") != null
                && "2".equals(String.valueOf(((TextView) described(edit, "请假天数")).getText())), 10));
        type((TextView) described(edit, "请假天数"), "3");
        assertTrue(walker.show(edit).texts.contains("请假"));
        walker.tap(ScreenWalker.fragmentView(edit, ApplyContentFragment.class), R.id.tv_right_next);
        assertTrue(ScreenWalker.texts(edit).toString(), walker.until(edit::isFinishing, 10));
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        ScreenWalker.returnResult(edit, returned);
        assertTrue("the detail closes", returned.isFinishing());

        mine.finish();
        walker.tap(ScreenWalker.fragmentView(home, ApprovalMainFragment.class), R.id.approval_main_my_apply);
        Activity again = walker.awaitStart(MyApplyActivity.class, 10).activity;
        Activity waiting = openDocument(again, "请假 等待 李娜 审批");
        assertTrue(ScreenWalker.texts(waiting).toString(), walker.awaitText(waiting, "3", 10));
        walker.show(waiting);
        assertEquals(Collections.emptyList(), answeredButSettings());
    }

    @Test
    public void aReturnedApplicationModifiedWithAPictureAddedKeepsItsFile() throws Exception {
        phoneWithFile();
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        standIn.console().addMember(dbid, APPROVER, APPROVER_PASSWORD, "李娜");
        standIn.console().addApprovalFlow(dbid, "请假", "部门审批", null, new String[] {APPROVER});
        Activity main = logInToMain();
        Activity create = sickLeave(main);
        View content = ScreenWalker.fragmentView(create, ApplyContentFragment.class);
        walker.tap(content, R.id.iv_add_attachment);
        walker.tap(content, R.id.ib_file);
        pickFile(create, FILE);
        Activity home = returnedByApprover(main, create, "请附上病历");
        walker.tap(ScreenWalker.fragmentView(home, ApprovalMainFragment.class), R.id.approval_main_my_apply);
        Activity mine = walker.awaitStart(MyApplyActivity.class, 10).activity;
        Activity returned = openDocument(mine, "请假【待修改】");
        assertTrue(ScreenWalker.texts(returned).toString(), walker.awaitText(returned, "修改", 10));
        walker.tap(returned, R.id.approval_modify);
        Activity edit = walker.awaitStart(ApprovalCreateActivity.class, 10, returned).activity;
        assertTrue("the saved values show", walker.until(() -> described(edit, "请假天数") != null, 10));
        View editing = ScreenWalker.fragmentView(edit, ApplyContentFragment.class);
        walker.tap(editing, R.id.iv_add_attachment);
        walker.tap(editing, R.id.ib_file);
        pickFile(edit, PICTURE);
        walker.tap(editing, R.id.tv_right_next);
        assertTrue(ScreenWalker.texts(edit).toString(), walker.until(edit::isFinishing, 10));
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        ScreenWalker.returnResult(edit, returned);

        mine.finish();
        walker.tap(ScreenWalker.fragmentView(home, ApprovalMainFragment.class), R.id.approval_main_my_apply);
        Activity waiting = openDocument(walker.awaitStart(MyApplyActivity.class, 10).activity, "请假 等待 李娜 审批");
        assertTrue(ScreenWalker.texts(waiting).toString(), walker.awaitText(waiting, FILE, 10));
        android.widget.GridView pictures = ScreenWalker.fragmentView(waiting, ApprovalDetailFragment.class).findViewById(R.id.nsgv_pictrue);
        assertTrue("the added picture is kept", walker.until(() -> pictures.getChildCount() == 1, 10));
        walker.show(waiting);
        assertEquals(Collections.emptyList(), answeredButSettings());
    }

    @Test
    public void anApplicationRecreatedInANewProcessStillShowsItsDetailAndState() throws Exception {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        standIn.console().addMember(dbid, APPROVER, APPROVER_PASSWORD, "李娜");
        standIn.console().addApprovalFlow(dbid, "请假", "部门审批", null, new String[] {APPROVER});
        Activity main = logInToMain();
        Activity create = sickLeave(main);
        walker.tap(ScreenWalker.fragmentView(create, ApplyContentFragment.class), R.id.tv_right_next);
        assertTrue(walker.awaitText(create, "部门审批", 10));
        walker.tap(ScreenWalker.fragmentView(create, ApplyFlowPathFragment.class), R.id.tv_right_next);
        assertTrue(ScreenWalker.texts(create).toString(), walker.until(create::isFinishing, 10));
        walker.tap(ScreenWalker.fragmentView(openApprovals(main), ApprovalMainFragment.class), R.id.approval_main_my_apply);
        Activity detail = openDocument(walker.awaitStart(MyApplyActivity.class, 10).activity, "请假 等待 李娜 审批");
        ActivityController<ApprovalDetailActivity> shown = Robolectric.buildActivity(ApprovalDetailActivity.class, detail.getIntent()).setup();
        detail.finish();
        assertTrue(walker.awaitText(shown.get(), "病假", 10));
        ((ViewPager) shown.get().findViewById(R.id.viewpager)).setCurrentItem(1, false);
        walker.until(() -> false, 1);

        // The system kills the process and recreates the screen: the fragments made anew have only their arguments.
        Activity recreated = shown.recreate().get();
        ViewPager pager = (ViewPager) recreated.findViewById(R.id.viewpager);
        pager.setCurrentItem(0, false);
        assertTrue("the detail shows again", walker.awaitText(recreated, "病假", 10));
        pager.setCurrentItem(2, false);
        assertTrue("the state shows again", walker.awaitText(recreated, "星河贸易 李娜", 10));
        walker.show(recreated);
        shown.pause().stop().destroy();
    }

    @Test
    public void anApplicationsDetailKeepsItsOwnDocumentAfterAnotherIsOpened() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        standIn.console().addMember(dbid, APPROVER, APPROVER_PASSWORD, "李娜");
        standIn.console().addApprovalFlow(dbid, "请假", "部门审批", null, new String[] {APPROVER});
        Activity main = logInToMain();
        send(sickLeave(main));
        walker.tap(ScreenWalker.fragmentView(openApprovals(main), ApprovalMainFragment.class), R.id.approval_main_my_apply);
        Activity sick = openDocument(walker.awaitStart(MyApplyActivity.class, 10).activity, "请假 等待 李娜 审批");
        assertTrue(walker.awaitText(sick, "病假", 10));
        send(leave(main, "年假"));
        walker.tap(ScreenWalker.fragmentView(openApprovals(main), ApprovalMainFragment.class), R.id.approval_main_my_apply);
        Activity annual = openDocument(walker.awaitStart(MyApplyActivity.class, 10).activity, "请假 等待 李娜 审批");
        assertTrue(ScreenWalker.texts(annual).toString(), walker.awaitText(annual, "年假", 10));

        // the first detail's page is drawn anew as the user goes to its state and back
        ViewPager pager = (ViewPager) sick.findViewById(R.id.viewpager);
        pager.setCurrentItem(2, false);
        walker.until(() -> false, 1);
        pager.setCurrentItem(0, false);
        assertTrue(ScreenWalker.texts(sick).toString(), walker.until(
                () -> ScreenWalker.texts(sick).contains("病假") && !ScreenWalker.texts(sick).contains("年假"), 10));
        walker.show(sick);
    }

    /** Sends the filled-in application along its only flow. */
    private void send(Activity create) {
        walker.tap(ScreenWalker.fragmentView(create, ApplyContentFragment.class), R.id.tv_right_next);
        assertTrue("the only flow is chosen", walker.awaitText(create, "部门审批", 10));
        walker.tap(ScreenWalker.fragmentView(create, ApplyFlowPathFragment.class), R.id.tv_right_next);
        assertTrue(ScreenWalker.texts(create).toString(), walker.until(create::isFinishing, 10));
    }

    /** Opens the first application of the signed-in user's list to approve, waiting for its action buttons. */
    private Activity toApprove(Activity main) {
        Activity home = openApprovals(main);
        walker.tap(ScreenWalker.fragmentView(home, ApprovalMainFragment.class), R.id.approval_main_my_approval);
        Activity lists = walker.awaitStart(MyApprovalActivity.class, 10).activity;
        Activity detail = openDocument(lists, "张伟 发起的 请假");
        assertTrue(ScreenWalker.texts(detail).toString(), walker.awaitText(detail, "病假", 10));
        walker.show(detail);
        return detail;
    }

    /** The paths the server could not answer, but the settings screen's switches (loaded when the user goes to log out: not an approval path). */
    private List<String> answeredButSettings() {
        List<String> unanswered = new ArrayList<>(standIn.console().unanswered());
        unanswered.remove("/userSettingSwitch/query");
        return unanswered;
    }

    /** The phone has a camera app (the attachment buttons show only then), and a file on its mounted storage. */
    private static void phoneWithFile() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File storage = Environment.getExternalStorageDirectory();
        storage.mkdirs();
        Files.write(new File(storage, FILE).toPath(), "病假证明待补".getBytes(StandardCharsets.UTF_8));
        try (java.io.OutputStream out = new java.io.FileOutputStream(new File(storage, PICTURE))) {
            DynamicTest.picture(android.graphics.Color.BLUE, out);
        }
        ShadowStatFs.registerStats(storage, 1 << 16, 1 << 15, 1 << 15);
    }

    /** Taps the row showing the title in the list of the screen's tab in sight, and opens the detail it starts. */
    private Activity openDocument(Activity lists, String title) {
        ViewPager pager = (ViewPager) lists.findViewById(R.id.viewpager);
        View page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
        ListView rows = ((PullToRefreshListView) page.findViewById(R.id.lv_approval_list)).getRefreshableView();
        assertTrue(ScreenWalker.texts(rows).toString(), walker.until(() -> ScreenWalker.texts(rows).contains(title), 10));
        walker.show(lists);
        walker.tapItem(rows, title);
        return walker.awaitStart(ApprovalDetailActivity.class, 10, lists).activity;
    }

    /** Whether the row showing the title in the list of the screen's tab in sight bears the unread mark. */
    private boolean unread(Activity lists, String title) {
        ViewPager pager = (ViewPager) lists.findViewById(R.id.viewpager);
        ListView rows = ((PullToRefreshListView) ((FragmentPagerAdapter) pager.getAdapter())
                .getItem(pager.getCurrentItem()).getView().findViewById(R.id.lv_approval_list)).getRefreshableView();
        walker.until(() -> ScreenWalker.texts(rows).contains(title), 10);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView row = rows.getChildAt(i).findViewById(R.id.tv_title);
            if (row != null && title.equals(String.valueOf(row.getText()).trim())) {
                return row.getCompoundDrawables()[0] != null;
            }
        }
        throw new AssertionError("no row shows \"" + title + "\"");
    }

    /** The view the form describes with the label (a field's value, or a choice's row). */
    private static View described(Activity activity, String label) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Opens the approval home from the work tab's approval item. */
    private Activity openApprovals(Activity main) {
        tab(main, "工作");
        walker.tap(main, R.id.work_approve);
        return walker.awaitStart(ApprovalActivity.class, 10).activity;
    }

    /** Starts an application from the home's add button and picks the form of the name. */
    private Activity chooseForm(Activity home, String name) {
        walker.tap(ScreenWalker.fragmentView(home, ApprovalMainFragment.class), R.id.tv_right_next);
        Activity types = walker.awaitStart(ApprovalFormTypeActivity.class, 10).activity;
        assertTrue(ScreenWalker.texts(types).toString(), walker.awaitText(types, name, 10));
        walker.show(types);
        walker.tapItem(((PullToRefreshGridView) types.findViewById(R.id.gv_form_type)).getRefreshableView(), name);
        return walker.awaitStart(ApprovalCreateActivity.class, 10, types).activity;
    }

    /** Creates the customer the application links to, from the CRM tab's customer list. */
    private void createCustomer(Activity main) {
        Activity list = openCrmList(main, main.getString(R.string.menu_customer), CustomerListActivity.class);
        walker.until(() -> false, 1);
        walker.tap(list, R.id.tv_right_next);
        Activity create = walker.openMenuItem(ScreenWalker.listIn(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()), list.getString(R.string.customer_add_customer),
                CustomerCreateActivity.class, list);
        assertTrue("the form shows", walker.until(() -> field(create.findViewById(R.id.customer_create_detail), "客户名称") != null, 10));
        type(field(create.findViewById(R.id.customer_create_detail), "客户名称"), CUSTOMER);
        walker.tap(create, R.id.tv_right_next);
        assertTrue("the customer was saved", walker.until(
                () -> ScreenWalker.dialogTexts().contains(create.getString(R.string.customer_tip_add_contact)) || create.isFinishing(), 10));
        list.finish();
    }
}
