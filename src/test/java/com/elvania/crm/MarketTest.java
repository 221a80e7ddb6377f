package com.elvania.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.elvania.crm.activity.CommonCordovaActivity;
import com.elvania.crm.activity.Count.CountListActivity;
import com.elvania.crm.activity.Trail.TrailCreateActivity;
import com.elvania.crm.activity.Trail.TrailHomePageActivity;
import com.elvania.crm.mvp.market.view.activity.MarketActDownloadQRActivity;
import com.elvania.crm.mvp.market.view.activity.MarketActShareActivity;
import com.elvania.crm.mvp.market.view.activity.MarketActSignPaymentActivity;
import com.elvania.crm.mvp.market.view.activity.MarketActSignUpActivity;
import com.elvania.crm.mvp.market.view.activity.MarketActSignUpEditActivity;
import com.elvania.crm.mvp.market.view.activity.MarketActiveCreateActivity;
import com.elvania.crm.mvp.market.view.activity.MarketActiveDetailActivity;
import com.elvania.crm.mvp.market.view.activity.MarketActiveListActivity;
import com.elvania.crm.mvp.market.view.activity.MarketSignSettingActivity;
import com.elvania.crm.mvp.market.view.activity.NewTrailActivity;
import com.elvania.crm.mvp.market.view.activity.SignInH5Activity;
import com.elvania.crm.mvp.market.view.activity.TrailH5Activity;
import com.elvania.saas.crm.R;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Marketing activities: a signed-in user creates activities from the activity list of the CRM tab,
 * finds them in the list and its search, and opens an activity's detail.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1280dp")
public class MarketTest extends SignInSteps {

    @Test
    public void createdActivitiesAreListedSearchedAndShownInDetail() {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity main = logInToMain();
        Activity list = openCrmList(main, main.getString(R.string.market_act_name), MarketActiveListActivity.class);
        assertTrue("the add button shows", walker.until(() -> list.findViewById(R.id.tv_right_next).isShown(), 10));
        walker.show(list);
        Activity empty = openCreate(list);
        walker.tap(empty, R.id.tv_right_next);
        walker.show(empty);
        assertEquals("活动名称未填写", ShadowToast.getTextOfLatestToast());
        assertFalse("an empty form is not saved", walker.until(empty::isFinishing, 1));
        pickTime(empty, "开始时间", 2027, 3, 15, 9, 30);
        pickTime(empty, "结束时间", 2027, 3, 15, 17, 0);
        fill(empty, list, "春季新品发布会", "深圳南山会展中心");
        fill(openCreate(list), list, "秋季客户答谢会", "广州天河酒店");
        walker.show(list);

        walker.tap(list, R.id.et_search);
        Activity search = walker.awaitStart(MarketActiveListActivity.class, 10, list).activity;
        walker.type(search, R.id.xSearch, "春季");
        walker.tap(search, R.id.btn_cancel);
        assertTrue("the search finds the activity", walker.awaitText(search, "春季新品发布会", 10));
        assertFalse(ScreenWalker.texts(search).contains("秋季客户答谢会"));
        walker.show(search);

        Activity detail = walker.openRow(search.findViewById(R.id.market_list_listview), "春季新品发布会", MarketActiveDetailActivity.class, search);
        assertTrue("the detail shows the name", walker.awaitText(detail, "春季新品发布会", 10));
        assertTrue(ScreenWalker.texts(detail).contains("计划中"));
        assertTrue("the detail shows the times entered", ScreenWalker.texts(detail).containsAll(java.util.Arrays.asList("2027-03-15 09:30", "2027-03-15 17:00")));
        walker.show(detail);
        walker.tapText(detail.findViewById(R.id.tab_layout), "资料");
        assertTrue("the detail shows what was saved", walker.drawnUntil(detail, () -> ScreenWalker.texts(detail).contains("深圳南山会展中心")));
        walker.show(detail);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void anActivityIsSharedByItsLinkAndTheLinkIsKept() {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity main = logInToMain();
        Activity list = openCrmList(main, main.getString(R.string.market_act_name), MarketActiveListActivity.class);
        assertTrue(walker.until(() -> list.findViewById(R.id.tv_right_next).isShown(), 10));
        fill(openCreate(list), list, "春季新品发布会", "深圳南山会展中心");
        Activity detail = walker.openRow(list.findViewById(R.id.market_list_listview), "春季新品发布会", MarketActiveDetailActivity.class, list);
        assertTrue(walker.awaitText(detail, "春季新品发布会", 10));
        Activity share = share(detail);
        walker.tap(share, R.id.market_act_share_btn);
        assertEquals("请输入要分享的url", ShadowToast.getTextOfLatestToast());
        walker.type(share, R.id.market_act_share_et, "春季发布会报名");
        walker.tap(share, R.id.market_act_share_btn);
        assertEquals("您输入的url有误，请检查后再试", ShadowToast.getTextOfLatestToast());
        walker.type(share, R.id.market_act_share_et, "http://example.com/spring");
        walker.tap(share, R.id.market_act_share_btn);
        assertTrue("the link shows", walker.until(() -> share.findViewById(R.id.market_act_share_url_tv).isShown()
                && ScreenWalker.texts(share).contains("http://example.com/spring"), 10));
        assertEquals("生成成功", ShadowToast.getTextOfLatestToast());
        walker.show(share);

        walker.tap(share, R.id.market_act_share_link_btn);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        walker.tapItem(adapterView(dialog.getWindow().getDecorView()), "复制链接");
        assertEquals("链接已复制", ShadowToast.getTextOfLatestToast());
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) share.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals("http://example.com/spring", String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText()));
        share.finish();

        Activity again = share(detail);
        assertTrue("the kept link shows again", walker.awaitText(again, "http://example.com/spring", 10));
        walker.show(again);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void aLeadAddedFromTheActivityIsListedAsItsLead() {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity main = logInToMain();
        Activity list = openCrmList(main, main.getString(R.string.market_act_name), MarketActiveListActivity.class);
        assertTrue(walker.until(() -> list.findViewById(R.id.tv_right_next).isShown(), 10));
        fill(openCreate(list), list, "春季新品发布会", "深圳南山会展中心");
        Activity detail = walker.openRow(list.findViewById(R.id.market_list_listview), "春季新品发布会", MarketActiveDetailActivity.class, list);
        assertTrue(walker.awaitText(detail, "春季新品发布会", 10));
        Activity leads = leads(detail);
        walker.tap(leads, R.id.new_trail_add_tv);
        Activity create = walker.awaitStart(TrailCreateActivity.class, 10, leads).activity;
        assertTrue(walker.until(() -> field(create.findViewById(R.id.customer_create_detail), "公司名称") != null, 10));
        type(field(create.findViewById(R.id.customer_create_detail), "公司名称"), "东方电子有限公司");
        type(field(create.findViewById(R.id.customer_create_detail), "姓名"), "王强");
        walker.show(create);
        walker.tap(create, R.id.tv_right_next);
        assertTrue("the lead was saved", walker.until(create::isFinishing, 10));
        ScreenWalker.returnResult(create, leads);

        assertTrue("the activity's leads show it", walker.awaitText(leads, "东方电子有限公司", 10));
        walker.show(leads);

        // Every lead is the activity's already: none is left to relate.
        walker.tap(leads, R.id.new_trail_relate_tv);
        assertTrue(walker.until(() -> !ScreenWalker.texts(leads).contains("东方电子有限公司"), 10));
        walker.tap(leads, R.id.new_trail_action_tv);
        assertEquals("请选择线索", ShadowToast.getTextOfLatestToast());
        walker.show(leads);
        leads.finish();

        Activity again = leads(detail);
        assertTrue("the lead is kept with the activity", walker.awaitText(again, "东方电子有限公司", 10));
        walker.show(again);
        again.finish();

        walker.tap(detail, R.id.market_act_detail_statistic_layout);
        Activity analyses = walker.awaitStart(CountListActivity.class, 10, detail).activity;
        assertTrue(walker.awaitText(analyses, "线索分析", 10));
        assertFalse("an activity without sign-ups has no sign-up analysis", ScreenWalker.texts(analyses).contains("报名签到分析"));
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void theSignUpFormChosenIsKeptWithTheActivityAndItsSignUpsOpenFromTheDetail() {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity main = logInToMain();
        Activity list = openCrmList(main, main.getString(R.string.market_act_name), MarketActiveListActivity.class);
        assertTrue(walker.until(() -> list.findViewById(R.id.tv_right_next).isShown(), 10));
        Activity create = openCreate(list);
        View form = create.findViewById(R.id.marketact_create_detail);
        type(field(form, "活动名称"), "春季新品发布会");
        assertFalse("the sign-up form is asked only when people sign up", field(form, "报名表单").isShown());
        turnOn(form, "是否报名");
        assertTrue(field(form, "报名表单").isShown());
        Activity settings = signUpForm(create);
        assertFalse(ScreenWalker.texts(settings).contains("公司名称"));
        walker.tapText(settings.getWindow().getDecorView(), "添加");
        walker.tapItem(ScreenWalker.listIn(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView()), "公司名称");
        assertTrue(walker.drawnUntil(settings, () -> ScreenWalker.texts(settings).contains("公司名称")));
        walker.show(settings);
        walker.tap(settings, R.id.tv_right_next);
        ScreenWalker.returnResult(settings, create);
        walker.tap(create, R.id.tv_right_next);
        assertTrue("the activity was saved", walker.until(create::isFinishing, 10));
        ScreenWalker.returnResult(create, list);
        assertTrue(walker.awaitText(list, "春季新品发布会", 10));

        Activity detail = walker.openRow(list.findViewById(R.id.market_list_listview), "春季新品发布会", MarketActiveDetailActivity.class, list);
        walker.tapText(detail.findViewById(R.id.tab_layout), "资料");
        assertTrue("the detail names the sign-up form's items", walker.drawnUntil(detail, () -> ScreenWalker.texts(detail).contains("姓名,手机,公司名称")));
        walker.show(detail);
        Activity signs = signUps(detail);
        assertTrue(walker.until(() -> standIn.console().answered("/activitySign/listView"), 10));
        assertFalse("no one has signed up yet", ScreenWalker.texts(signs).contains("已报名"));
        walker.show(signs);
        signs.finish();

        walker.tap(detail, R.id.tv_right_next);
        walker.tap(detail, R.id.market_detail_right_menu_edit_layout);
        Activity edit = walker.awaitStart(MarketActiveCreateActivity.class, 10, detail).activity;
        assertTrue(walker.until(() -> field(edit.findViewById(R.id.marketact_create_detail), "活动名称") != null, 10));
        Activity kept = signUpForm(edit);
        assertTrue("the sign-up form is kept", ScreenWalker.texts(kept).containsAll(java.util.Arrays.asList("姓名", "手机", "公司名称")));
        walker.show(kept);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void signUpsFromTheActivityPageArePaidAndSignedInFromItsSignUpList() {
        Activity detail = activityWithSignUps("200", "王芳", "13700137000", "东方电子有限公司", "李雷", "13600136000", "南方物流有限公司");

        Activity signs = signUps(detail);
        assertTrue("the sign-ups show", walker.awaitText(signs, "李雷", 10));
        assertTrue(ScreenWalker.texts(signs).containsAll(java.util.Arrays.asList("王芳", "已报名未付费")));
        walker.show(signs);
        entry(signs, "王芳").findViewById(R.id.action_2).performClick();
        Activity pay = walker.awaitStart(MarketActSignPaymentActivity.class, 10, signs).activity;
        View payment = pay.findViewById(R.id.market_sign_payment_view);
        assertTrue(walker.until(() -> field(payment, "付费人数") != null, 10));
        assertEquals("200.0元/人", String.valueOf(field(payment, "收费标准").getText()));
        type(field(payment, "付费人数"), "");
        assertEquals("人数最少为1", ShadowToast.getTextOfLatestToast());
        walker.tap(pay, R.id.tv_right_next);
        assertEquals("应收费用(元)未填写", ShadowToast.getTextOfLatestToast());
        assertFalse("no one paid: nothing is saved", pay.isFinishing());
        type(field(payment, "付费人数"), "2");
        assertEquals("the charge is per person", "400.00", String.valueOf(field(payment, "应收费用(元)").getText()));
        assertEquals("400.00", String.valueOf(field(payment, "实收费用(元)").getText()));
        walker.show(pay);
        walker.tap(pay, R.id.tv_right_next);
        assertTrue("the payment was saved", walker.until(() -> ScreenWalker.dialogTexts().contains("已经付费成功，是否立即签到？"), 10));
        walker.tapInDialog("确定");
        assertTrue("signed in", walker.until(pay::isFinishing, 10));
        ScreenWalker.returnResult(pay, signs);
        assertTrue("the list shows the sign-in", walker.awaitText(signs, "已签到", 10));
        assertTrue(ScreenWalker.texts(signs).contains("已报名未付费"));
        walker.show(signs);

        walker.tap(signs, R.id.center_ll);
        android.widget.PopupWindow states = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        walker.tapItem(ScreenWalker.listIn(states.getContentView()), "已签到");
        assertTrue("the state narrows the list", walker.until(() -> !ScreenWalker.texts(signs).contains("李雷")
                && ScreenWalker.texts(signs).contains("王芳"), 10));
        walker.show(signs);
        walker.tapText(entry(signs, "王芳"), "王芳");
        Activity lead = walker.awaitStart(TrailHomePageActivity.class, 10, signs).activity;
        assertTrue("a sign-up is a lead of the activity", walker.awaitText(lead, "东方电子有限公司", 10));
        walker.show(lead);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void signRequestsTheServerFailsToAnswerAreReportedAsFailed() {
        Activity detail = activityWithSignUps("200", "王芳", "13700137000", "东方电子有限公司");
        Activity signs = signUps(detail);
        assertTrue(walker.awaitText(signs, "王芳", 10));
        entry(signs, "王芳").findViewById(R.id.action_2).performClick();
        Activity pay = walker.awaitStart(MarketActSignPaymentActivity.class, 10, signs).activity;
        View payment = pay.findViewById(R.id.market_sign_payment_view);
        assertTrue(walker.until(() -> field(payment, "付费人数") != null, 10));
        type(field(payment, "付费人数"), "1");
        standIn.server().on("/activitySign/payment", call -> new crmstub.CrmServer.Raw(500, "text/plain", new byte[0]));
        standIn.server().on("/activitySign/entry", call -> new crmstub.CrmServer.Raw(500, "text/plain", new byte[0]));
        walker.tap(pay, R.id.tv_right_next);
        assertTrue("the failed payment is reported", walker.until(() -> "保存失败".equals(ShadowToast.getTextOfLatestToast()), 10));
        assertFalse(pay.isFinishing());

        com.elvania.crm.mvp.market.bean.MarketActListInfo.DataBean.MarketActInfo person = new com.elvania.crm.mvp.market.bean.MarketActListInfo.DataBean.MarketActInfo();
        person.setId(1);
        Activity signUp = walker.open(new android.content.Intent(pay, com.elvania.crm.mvp.market.view.activity.MarketActSignEntryActivity.class)
                .putExtra("intent_param_sign_type", 2).putExtra("intent_param_activity_id", ((MarketActiveDetailActivity) detail).getMarketId())
                .putExtra("intent_param_sign_list_item", person)).activity;
        walker.tap(signUp, R.id.market_go_sign_tv);
        assertTrue("the failed sign-up is reported", walker.until(() -> "报名失败".equals(ShadowToast.getTextOfLatestToast()), 10));

        standIn.server().on("/activitySign/listView", call -> new crmstub.CrmServer.Raw(500, "text/plain", new byte[0]));
        Activity signIns = walker.open(new android.content.Intent(pay, SignInH5Activity.class).putExtra("activityId", 1L)).activity;
        assertTrue("the failed list is reported", walker.awaitText(signIns, signIns.getString(R.string.common_load_fail_tips), 10));
    }

    @Test
    public void theSignInPageAsksForItsSignUpsByTheDateItShows() {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        logInToMain();
        java.util.List<String> orders = new java.util.concurrent.CopyOnWriteArrayList<>();
        standIn.server().on("/activitySign/listView", call -> {
            orders.add(String.valueOf(call.field("orderBy")));
            return new com.google.gson.JsonObject();
        });
        walker.open(new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), SignInH5Activity.class).putExtra("activityId", 1L));
        assertTrue(walker.until(() -> !orders.isEmpty(), 10));
        assertEquals("createdDate", orders.get(0));
    }

    @Test
    public void theSignUpQrCodeHoldsTheActivitysSignUpPage() throws Exception {
        Activity detail = activityWithSignUps(null);
        Activity signs = signUps(detail);
        walker.tap(signs, R.id.tv_right_last);
        android.widget.PopupWindow menu = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        Activity qr = walker.openMenuItem(ScreenWalker.listIn(menu.getContentView()), "报名二维码", MarketActDownloadQRActivity.class, signs);
        android.widget.ImageView code = qr.findViewById(R.id.market_act_download_iv);
        // The loader may show its placeholder first: wait until the picture on screen reads as a QR code.
        String[] link = new String[1];
        assertTrue("the QR code shows", walker.until(() -> (link[0] = decoded(code)) != null, 10));
        walker.show(qr);
        assertTrue(link[0], link[0].endsWith("/activitySign/page?activityId=" + ((MarketActiveDetailActivity) detail).getMarketId() + "&sign=apply"));
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void theActivitysAnalysisPagesOpenItsLeadsAndSignUps() {
        Activity detail = activityWithSignUps(null, "王芳", "13700137000", "东方电子有限公司");
        String id = ((MarketActiveDetailActivity) detail).getMarketId();

        walker.tapText(detail.findViewById(R.id.tab_layout), "相关信息");
        assertTrue(walker.drawnUntil(detail, () -> detail.findViewById(R.id.market_act_detail_statistic_layout).isShown()));
        walker.tap(detail, R.id.market_act_detail_statistic_layout);
        Activity analyses = walker.awaitStart(CountListActivity.class, 10, detail).activity;
        android.widget.ListView menu = ScreenWalker.listIn(analyses.findViewById(R.id.count_list_listview));
        assertTrue("the analyses show", walker.until(() -> ScreenWalker.texts(analyses).containsAll(java.util.Arrays.asList("线索分析", "报名签到分析")), 10));
        walker.show(analyses);
        walker.tapItem(menu, "线索分析");
        Activity page = walker.awaitStart(CommonCordovaActivity.class, 10, analyses).activity;
        String url = shadowOf(webView(page)).getLastLoadedUrl();
        assertTrue(url, url.contains("&module=activity_leads&activityId=" + id));

        exec(page, "actTrailAnalysis", "[{\"topBarName\":\"活动线索\",\"activityId\":\"" + id + "\"}]");
        Activity leads = walker.awaitStart(TrailH5Activity.class, 10, page).activity;
        assertTrue("the activity's leads show", walker.awaitText(leads, "东方电子有限公司", 10));
        assertTrue(ScreenWalker.texts(leads).containsAll(java.util.Arrays.asList("活动线索", "王芳", "已分配", "0天未跟进")));
        walker.show(leads);
        leads.finish();

        exec(page, "actApplyAnalysis", "[{\"topBarName\":\"报名签到\",\"activityId\":\"" + id + "\",\"status\":\"2\"}]");
        Activity signs = walker.awaitStart(SignInH5Activity.class, 10, page).activity;
        assertTrue("the activity's sign-ups show", walker.awaitText(signs, "王芳", 10));
        assertTrue(ScreenWalker.texts(signs).contains("已报名未付费"));
        walker.show(signs);
        signs.finish();
        exec(page, "actApplyAnalysis", "[{\"activityId\":\"" + id + "\",\"status\":\"4\"}]");
        Activity signedIn = walker.awaitStart(SignInH5Activity.class, 10, page).activity;
        assertTrue(walker.until(() -> standIn.console().answered("/activitySign/listView") && !ScreenWalker.texts(signedIn).contains("王芳"), 10));
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void signUpsAreSignedInTogetherFromTheBatchScreen() {
        Activity detail = activityWithSignUps(null, "王芳", "13700137000", "东方电子有限公司", "李雷", "13600136000", "南方物流有限公司");
        Activity signs = signUps(detail);
        assertTrue(walker.awaitText(signs, "李雷", 10));
        assertTrue("a free activity's sign-ups are signed up, not unpaid", ScreenWalker.texts(signs).contains("已报名"));

        walker.tap(signs, R.id.tv_right_next);
        Activity batch = walker.awaitStart(MarketActSignUpEditActivity.class, 10, signs).activity;
        walker.tapText(batch.findViewById(R.id.indicator), "签到");
        View signIn = ScreenWalker.fragmentView(batch, com.elvania.crm.mvp.market.view.fragment.MarketSignInFragment.class);
        assertTrue("the sign-ups to sign in show", walker.drawnUntil(batch, () -> ScreenWalker.texts(signIn).contains("李雷")));
        walker.tap(signIn, R.id.tv_create_approval_save_submit);
        assertEquals("请选择一条以上的活动", ShadowToast.getTextOfLatestToast());
        walker.tap(signIn, R.id.tv_create_draft_save);
        walker.show(batch);
        walker.tap(signIn, R.id.tv_create_approval_save_submit);
        walker.tapInDialog("确定");
        assertTrue("both are signed in", walker.until(() -> "活动签到成功".equals(ShadowToast.getTextOfLatestToast()), 10));
        walker.tap(batch, R.id.tv_left);
        ScreenWalker.returnResult(batch, signs);
        assertTrue("the list shows them signed in", walker.until(() -> !ScreenWalker.texts(signs).contains("已报名")
                && java.util.Collections.frequency(ScreenWalker.texts(signs), "已签到") == 2, 10));
        walker.show(signs);

        walker.tap(signs, R.id.et_search);
        searchFinds(walker.awaitStart(MarketActSignUpActivity.class, 10, signs).activity, "李", "李雷", "王芳");
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void theSignUpSearchPulledDownBeforeSearchingListsTheSignUps() {
        Activity detail = activityWithSignUps(null, "王芳", "13700137000", "东方电子有限公司");
        Activity signs = signUps(detail);
        assertTrue(walker.awaitText(signs, "王芳", 10));
        walker.tap(signs, R.id.et_search);
        Activity search = walker.awaitStart(MarketActSignUpActivity.class, 10, signs).activity;
        pull(search.findViewById(R.id.market_sign_listview), false);
        assertTrue("the pull lists the sign-ups", walker.awaitText(search, "王芳", 10));
        walker.show(search);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void signUpsCheckedOnTheFirstPageAreSignedInAfterTheNextPageLoads() {
        String[] people = new String[63];
        for (int i = 0; i < 21; i++) {
            people[i * 3] = "报名人" + (i + 1);
            people[i * 3 + 1] = String.valueOf(13700137000L + i);
            people[i * 3 + 2] = "东方电子有限公司";
        }
        Activity detail = activityWithSignUps(null, people);
        Activity signs = signUps(detail);
        assertTrue(walker.until(() -> standIn.console().answered("/activitySign/listView"), 10));
        walker.tap(signs, R.id.tv_right_next);
        Activity batch = walker.awaitStart(MarketActSignUpEditActivity.class, 10, signs).activity;
        walker.tapText(batch.findViewById(R.id.indicator), "签到");
        View signIn = ScreenWalker.fragmentView(batch, com.elvania.crm.mvp.market.view.fragment.MarketSignInFragment.class);
        android.widget.ListView rows = ScreenWalker.listIn(signIn.findViewById(R.id.detial_list));
        assertTrue("the first page shows", walker.drawnUntil(batch, () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 20));
        walker.tap(signIn, R.id.tv_create_draft_save);
        pull(signIn.findViewById(R.id.detial_list), true);
        assertTrue("the next page is added", walker.drawnUntil(batch, () -> rows.getAdapter().getCount() == 21));
        walker.show(batch);
        walker.tap(signIn, R.id.tv_create_approval_save_submit);
        assertTrue(ScreenWalker.dialogTexts().contains("您确定对已选择报名信息执行签到操作吗？"));
        walker.tapInDialog("确定");
        assertTrue(walker.until(() -> "活动签到成功".equals(ShadowToast.getTextOfLatestToast()), 10));
        walker.tap(batch, R.id.tv_left);
        ScreenWalker.returnResult(batch, signs);
        android.widget.ListView signed = ScreenWalker.listIn(signs.findViewById(R.id.market_sign_listview));
        // The list reloads on return; the user picks a state once it shows again.
        assertTrue(walker.until(() -> signed.getAdapter() != null && signed.getAdapter().getCount() == 20, 10));
        walker.tap(signs, R.id.center_ll);
        android.widget.PopupWindow states = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        walker.tapItem(ScreenWalker.listIn(states.getContentView()), "已签到");
        assertTrue("the twenty checked are signed in", walker.until(() -> standIn.console().answered("/activitySign/sign")
                && signed.getAdapter() != null && signed.getAdapter().getCount() == 20 && !ScreenWalker.texts(signs).contains("已报名"), 10));
        walker.show(signs);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /** Drags the list as a finger does: down from its top, or up from its end (scrolled there first), to load. */
    private void pull(View view, boolean up) {
        com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView list = (com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView) view;
        android.widget.ListView rows = list.getRefreshableView();
        rows.setSelection(up ? rows.getCount() - 1 : 0);
        walker.until(() -> false, 1);
        float x = list.getWidth() / 2f;
        float y = list.getHeight() * (up ? 0.8f : 0.2f);
        float step = list.getResources().getDisplayMetrics().density * (up ? -40 : 40);
        long down = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + i * 20, android.view.MotionEvent.ACTION_MOVE, x, y + i * step, 0));
        }
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 220, android.view.MotionEvent.ACTION_UP, x, y + 10 * step, 0));
    }

    /** The page's cordova.exec of the app's plugin, as it reaches the bridge the engine gave the page. */
    private void exec(Activity page, String action, String args) {
        org.apache.cordova.engine.SystemWebViewEngine.Bridge bridge = (org.apache.cordova.engine.SystemWebViewEngine.Bridge)
                shadowOf(webView(page)).getJavascriptInterface("_cordovaNative");
        bridge.exec("CustomPlugin", action, "CustomPlugin" + calls++, args);
        walker.until(() -> false, 1);
    }

    private int calls;

    private static android.webkit.WebView webView(Activity page) {
        return (android.webkit.WebView) ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Opens the detail's related tab and its sign-up row. */
    private Activity signUps(Activity detail) {
        walker.tapText(detail.findViewById(R.id.tab_layout), "相关信息");
        assertTrue("the activity takes sign-ups", walker.drawnUntil(detail, () -> detail.findViewById(R.id.market_act_detail_sign_layout).isShown()));
        walker.tap(detail, R.id.market_act_detail_sign_layout);
        return walker.awaitStart(MarketActSignUpActivity.class, 10, detail).activity;
    }

    /** Opens the form's sign-up form row: the settings screen, once it shows its items. */
    private Activity signUpForm(Activity create) {
        walker.tapText(create.findViewById(R.id.marketact_create_detail), "报名表单");
        Activity settings = walker.awaitStart(MarketSignSettingActivity.class, 10, create).activity;
        assertTrue(walker.drawnUntil(settings, () -> ScreenWalker.texts(settings).containsAll(java.util.Arrays.asList("姓名", "手机"))));
        return settings;
    }

    /** The row of the sign-up list that shows the name. */
    private static View entry(Activity signs, String name) {
        android.widget.ListView rows = ScreenWalker.listIn(signs.findViewById(R.id.market_sign_listview));
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (ScreenWalker.texts(rows.getChildAt(i)).contains(name)) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no sign-up of " + name);
    }

    /**
     * Signs in to a new company, creates an activity people sign up to (charging the amount unless
     * null) from the list's add button and opens its detail; then the people (name, mobile and
     * company, in threes) sign up on the activity's page.
     */
    private Activity activityWithSignUps(String charge, String... people) {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity main = logInToMain();
        Activity list = openCrmList(main, main.getString(R.string.market_act_name), MarketActiveListActivity.class);
        assertTrue(walker.until(() -> list.findViewById(R.id.tv_right_next).isShown(), 10));
        Activity create = openCreate(list);
        View form = create.findViewById(R.id.marketact_create_detail);
        turnOn(form, "是否报名");
        if (charge != null) {
            turnOn(form, "是否收费");
            type(field(form, "收费标准"), charge);
        }
        fill(create, list, "春季新品发布会", "深圳南山会展中心");
        Activity detail = walker.openRow(list.findViewById(R.id.market_list_listview), "春季新品发布会", MarketActiveDetailActivity.class, list);
        for (int i = 0; i < people.length; i += 3) {
            java.util.Map<String, String> values = new java.util.HashMap<>();
            values.put("name", people[i]);
            values.put("mobile", people[i + 1]);
            values.put("compName", people[i + 2]);
            standIn.console().signUp(dbid, ((MarketActiveDetailActivity) detail).getMarketId(), values);
        }
        return detail;
    }

    /** Taps the form's time row of the label, picks the day (month from 1) and the time of day on the pickers it opens, and sees it in the row. */
    private void pickTime(Activity create, String label, int year, int month, int day, int hour, int minute) {
        walker.tapText(create.findViewById(R.id.marketact_create_detail), label);
        assertTrue(walker.until(() -> ScreenWalker.find(dialog(), android.widget.DatePicker.class) != null, 10));
        ScreenWalker.find(dialog(), android.widget.DatePicker.class).updateDate(year, month - 1, day);
        walker.tapInDialog("确定");
        assertTrue(walker.until(() -> ScreenWalker.find(dialog(), com.sleepbot.datetimepicker.time.RadialPickerLayout.class) != null, 10));
        ScreenWalker.find(dialog(), com.sleepbot.datetimepicker.time.RadialPickerLayout.class).setTime(hour, minute);
        walker.tapInDialog("确定");
        String time = String.format(java.util.Locale.ROOT, "%d-%02d-%02d %02d:%02d", year, month, day, hour, minute);
        assertEquals(time, String.valueOf(field(create.findViewById(R.id.marketact_create_detail), label).getText()));
    }

    /** The window of the dialog shown last, or null before one shows. */
    private static View dialog() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog == null ? null : dialog.getWindow().getDecorView();
    }

    /** The form's row of the label (its view is described by the label). */
    private static View row(View form, String label) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        form.findViewsWithText(found, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    /** Turns on the form's switch of the label. */
    private void turnOn(View form, String label) {
        com.elvania.crm.widget.ShSwitchView toggle = ScreenWalker.find(row(form, label), com.elvania.crm.widget.ShSwitchView.class);
        assertFalse(toggle.isOn());
        toggle.performClick();
        assertTrue(toggle.isOn());
    }

    /** Opens the detail's related tab and its leads row. */
    private Activity leads(Activity detail) {
        walker.tapText(detail.findViewById(R.id.tab_layout), "相关信息");
        assertTrue(walker.drawnUntil(detail, () -> detail.findViewById(R.id.market_act_detail_trail_layout).isShown()));
        walker.tap(detail, R.id.market_act_detail_trail_layout);
        return walker.awaitStart(NewTrailActivity.class, 10, detail).activity;
    }

    /** Opens the detail's side menu and its share entry, once the answer for the kept link has come (its waiting dialog closed). */
    private Activity share(Activity detail) {
        walker.tap(detail, R.id.tv_right_next);
        walker.tap(detail, R.id.market_detail_right_menu_share_act_layout);
        Activity share = walker.awaitStart(MarketActShareActivity.class, 10).activity;
        assertTrue("the share page has loaded", walker.until(() -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing(), 10));
        return share;
    }

    /** The first list or grid under the view. */
    private static android.widget.AdapterView<?> adapterView(View view) {
        if (view instanceof android.widget.AdapterView) {
            return (android.widget.AdapterView<?>) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.widget.AdapterView<?> found = adapterView(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens the new-activity form from the list's add button. */
    private Activity openCreate(Activity list) {
        walker.tap(list, R.id.tv_right_next);
        Activity create = walker.awaitStart(MarketActiveCreateActivity.class, 10, list).activity;
        assertTrue("the form shows", walker.until(() -> field(create.findViewById(R.id.marketact_create_detail), "活动名称") != null, 10));
        return create;
    }

    /** Fills the new-activity form, saves it, and waits until the list shows the activity. */
    private void fill(Activity create, Activity list, String name, String address) {
        View form = create.findViewById(R.id.marketact_create_detail);
        type(field(form, "活动名称"), name);
        type(field(form, "活动地址"), address);
        walker.show(create);
        walker.tap(create, R.id.tv_right_next);
        assertTrue("the activity was saved", walker.until(create::isFinishing, 10));
        ScreenWalker.returnResult(create, list);
        assertTrue("the list shows the activity", walker.awaitText(list, name, 10));
    }

    /** The text of the QR code the image view shows, or null while it shows none that reads. */
    private static String decoded(android.widget.ImageView code) {
        if (!(code.getDrawable() instanceof android.graphics.drawable.BitmapDrawable)) {
            return null;
        }
        android.graphics.Bitmap bitmap = ((android.graphics.drawable.BitmapDrawable) code.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        try {
            return new com.google.zxing.qrcode.QRCodeReader().decode(new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(
                    new com.google.zxing.RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        } catch (com.google.zxing.ReaderException e) {
            return null;
        }
    }
}
