package com.elvania.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.elvania.crm.activity.Trail.TrailCreateActivity;
import com.elvania.crm.mvp.market.view.activity.MarketActShareActivity;
import com.elvania.crm.mvp.market.view.activity.MarketActiveCreateActivity;
import com.elvania.crm.mvp.market.view.activity.MarketActiveDetailActivity;
import com.elvania.crm.mvp.market.view.activity.MarketActiveListActivity;
import com.elvania.crm.mvp.market.view.activity.NewTrailActivity;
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
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /** Opens the detail's related tab and its leads row. */
    private Activity leads(Activity detail) {
        walker.tapText(detail.findViewById(R.id.tab_layout), "相关信息");
        assertTrue(walker.drawnUntil(detail, () -> detail.findViewById(R.id.market_act_detail_trail_layout).isShown()));
        walker.tap(detail, R.id.market_act_detail_trail_layout);
        return walker.awaitStart(NewTrailActivity.class, 10, detail).activity;
    }

    /** Opens the detail's side menu and its share entry. */
    private Activity share(Activity detail) {
        walker.tap(detail, R.id.tv_right_next);
        walker.tap(detail, R.id.market_detail_right_menu_share_act_layout);
        return walker.awaitStart(MarketActShareActivity.class, 10).activity;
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
}
