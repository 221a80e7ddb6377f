package com.elvania.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elvania.crm.activity.FilterActivity;
import com.elvania.crm.activity.SearchNetWorkActivity;
import com.elvania.crm.activity.customer.CustomerCreateActivity;
import com.elvania.crm.activity.customer.CustomerHomePageActivity2;
import com.elvania.crm.activity.customer.CustomerListActivity;
import com.elvania.crm.activity.customer.RelatedInfoActivity;
import com.elvania.crm.activity.opportunity.OppoCompetitorDetailActivity;
import com.elvania.crm.activity.opportunity.OppoCreatActivity;
import com.elvania.crm.activity.opportunity.OppoHomePageActivity;
import com.elvania.crm.activity.opportunity.OppoListActivity;
import com.elvania.crm.activity.opportunity.OppoOtherActivity;
import com.elvania.crm.activity.opportunity.OppoProductDetailActivity;
import com.elvania.crm.activity.opportunity.OppoProductDiscountActvity;
import com.elvania.crm.activity.opportunity.OppoSelectCompetitorActivity;
import com.elvania.crm.activity.opportunity.OppoSelectProductActivity;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.CheckboxEvent;
import com.elvania.crm.data.model.CheckboxItem;
import com.elvania.crm.data.model.customer.saas.CustomItem;
import com.elvania.crm.fragment.customer.RelatedInfoFragment;
import com.elvania.crm.fragment.fiter.ComboboxFilterActivity;
import com.elvania.crm.fragment.opportunity.OppoCompetitorFragment;
import com.elvania.crm.util.RxBus;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;
import common.view.createview.CommDataView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Opportunities: a signed-in user creates an opportunity from the opportunity list of the CRM tab,
 * finds it in the list with its expected finish date and opens its home page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OppoTest extends SignInSteps {

    /** The expected finish date the form is given. */
    private static final String FINISH = "2027-06-30";

    @Test
    public void aCreatedOpportunityShowsInTheListAndItsHomePage() {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity main = logInToMain();
        Activity list = openCrmList(main, main.getString(R.string.oppo_name), OppoListActivity.class);
        create(list, "东方电子年度采购", "50000");
        assertTrue("the row shows the finish date entered", ScreenWalker.texts(list).contains(list.getString(R.string.oppo_finish_date) + FINISH));
        walker.show(list);

        Activity home = walker.openRow(list.findViewById(R.id.oppo_list_listview), "东方电子年度采购", OppoHomePageActivity.class, list);
        assertTrue("the home page shows the name", walker.awaitText(home, "东方电子年度采购", 10));
        assertEquals("and the finish date", FINISH, text(home, R.id.oppo_homepage_date));
        walker.show(home);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void theHomePageChangesTheStageEditsAndDeletesTheOpportunity() {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity main = logInToMain();
        Activity list = openCrmList(main, main.getString(R.string.oppo_name), OppoListActivity.class);
        create(list, "东方电子年度采购", "50000");
        Activity home = walker.openRow(list.findViewById(R.id.oppo_list_listview), "东方电子年度采购", OppoHomePageActivity.class, list);
        assertTrue("the home page shows the first stage", walker.until(() -> "初步接洽".equals(text(home, R.id.oppo_homepage_stage_tv)), 10));

        walker.tap(home, R.id.ll_oppo_homepage_stage);
        pick("方案报价");
        assertTrue("the stage changed", walker.until(() -> "方案报价".equals(text(home, R.id.oppo_homepage_stage_tv)), 10));
        walker.tap(home, R.id.ll_oppo_homepage_stage);
        pick("输单");
        pick("选择了竞争对手");
        assertTrue("the opportunity is lost", walker.until(() -> "输单".equals(text(home, R.id.oppo_homepage_stage_tv)), 10));
        walker.show(home);
        walker.tap(home, R.id.tv_left);
        assertTrue("the list shows the saved stage", walker.awaitText(list, "输单", 10));

        Activity again = walker.openRow(list.findViewById(R.id.oppo_list_listview), "东方电子年度采购", OppoHomePageActivity.class, list);
        assertTrue(walker.until(() -> "输单".equals(text(again, R.id.oppo_homepage_stage_tv)), 10));
        menu(again, again.getString(R.string.customer_detail_edit));
        Activity edit = walker.awaitStart(OppoCreatActivity.class, 10, again).activity;
        assertTrue("the form shows the saved name", walker.until(
                () -> field(edit.findViewById(R.id.customer_create_detail), "商机名称") != null
                        && "东方电子年度采购".equals(text(field(edit.findViewById(R.id.customer_create_detail), "商机名称"))), 10));
        type(field(edit.findViewById(R.id.customer_create_detail), "商机名称"), "东方电子二期采购");
        walker.tap(edit, R.id.tv_right_next);
        assertTrue("the change was saved", walker.until(edit::isFinishing, 10));
        Activity edited = walker.awaitStart(OppoHomePageActivity.class, 10).activity;
        assertTrue("the home page shows the new name", walker.until(() -> "东方电子二期采购".equals(text(edited, R.id.oppo_homepage_name)), 10));
        assertTrue("the list shows the new name", walker.awaitText(list, "东方电子二期采购", 10));

        menu(edited, edited.getString(R.string.oppo_del));
        walker.tapInDialog(edited.getString(R.string.confirm));
        assertTrue("the opportunity was deleted", walker.until(edited::isFinishing, 10));
        assertTrue("the list no longer shows it", walker.until(() -> !ScreenWalker.texts(list).contains("东方电子二期采购"), 10));
        walker.show(list);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void productsAddedAfterCreatingShowTheirSumsDiscountChangedCountAndRemoval() {
        long company = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        standIn.console().addProduct(company, "智能门锁", 1200, "套", "指纹识别门锁");
        standIn.console().addProduct(company, "门禁主机", 3500.5, "台", "八路门禁控制");
        Activity main = logInToMain();
        Activity list = openCrmList(main, main.getString(R.string.oppo_name), OppoListActivity.class);
        assertTrue(walker.until(() -> list.findViewById(R.id.tv_right_next).isShown(), 10));
        walker.tap(list, R.id.tv_right_next);
        Activity create = walker.awaitStart(OppoCreatActivity.class, 10, list).activity;
        assertTrue(walker.until(() -> field(create.findViewById(R.id.customer_create_detail), "商机名称") != null, 10));
        type(field(create.findViewById(R.id.customer_create_detail), "商机名称"), "东方电子门禁改造");
        walker.tap(create, R.id.tv_right_next);
        assertTrue("the app offers to add products", walker.until(
                () -> ScreenWalker.dialogTexts().contains(create.getString(R.string.oppo_tip_add_product)), 10));
        walker.tapInDialog(create.getString(R.string.confirm));

        Activity select = walker.awaitStart(OppoSelectProductActivity.class, 10, create).activity;
        assertTrue("the company's products show", walker.awaitText(select, "门禁主机", 10));
        ListView choices = ((PullToRefreshListView) select.findViewById(R.id.select_product_list)).getRefreshableView();
        walker.tapItem(choices, "智能门锁");
        walker.tapItem(choices, "门禁主机");
        walker.show(select);
        walker.tap(select, R.id.tv_right_next);

        Activity products = walker.awaitStart(RelatedInfoActivity.class, 10).activity;
        assertTrue("the products show", walker.awaitText(products, "门禁主机", 10));
        assertEquals("4,700.50元", text(products, R.id.total_amount));
        assertEquals("100.0%", text(products, R.id.tv_discount));
        assertEquals("4,700.50元", text(products, R.id.actual_amount));
        walker.show(products);

        walker.tap(products, R.id.rl_discount);
        Activity discount = walker.awaitStart(OppoProductDiscountActvity.class, 10, products).activity;
        walker.type(discount, R.id.et_discount, "120");
        walker.tap(discount, R.id.tv_right_next);
        assertEquals(discount.getString(R.string.oppo_product_discount_rang), ShadowToast.getTextOfLatestToast());
        walker.type(discount, R.id.et_discount, "80");
        walker.tap(discount, R.id.tv_right_next);
        assertTrue("the discount was saved", walker.until(discount::isFinishing, 10));
        ScreenWalker.returnResult(discount, products);
        assertTrue("the discounted sum shows", walker.until(() -> "3,760.40元".equals(text(products, R.id.actual_amount)), 10));

        Activity detail = walker.openRow(products.findViewById(R.id.relatedinfo_list), "门禁主机", OppoProductDetailActivity.class, products);
        assertEquals("3,500.50元", text(detail, R.id.product_total));
        walker.tap(detail, R.id.tv_right_next);
        walker.tapItem(popupList(detail), detail.getString(R.string.edit));
        type((TextView) detail.findViewById(R.id.product_count), "3");
        assertEquals("the total follows the count", "10,501.50", text(detail, R.id.product_total));
        walker.show(detail);
        walker.tap(detail, R.id.tv_right_next);
        assertTrue("the count was saved", walker.until(detail::isFinishing, 10));
        ScreenWalker.returnResult(detail, products);
        assertTrue("the sums follow the saved count and discount", walker.until(
                () -> "11,701.50元".equals(text(products, R.id.total_amount)) && "9,361.20元".equals(text(products, R.id.actual_amount)), 10));
        assertTrue(ScreenWalker.texts(products).contains("数量：3台"));
        walker.show(products);

        Activity removed = walker.openRow(products.findViewById(R.id.relatedinfo_list), "智能门锁", OppoProductDetailActivity.class, products);
        walker.tap(removed, R.id.tv_right_next);
        walker.tapItem(popupList(removed), removed.getString(R.string.delete));
        walker.tapInDialog(removed.getString(R.string.confirm));
        assertTrue("the product was removed", walker.until(removed::isFinishing, 10));
        ScreenWalker.returnResult(removed, products);
        assertTrue("the sums leave it out", walker.until(
                () -> "10,501.50元".equals(text(products, R.id.total_amount)) && !ScreenWalker.texts(products).contains("智能门锁"), 10));

        Activity zero = walker.openRow(products.findViewById(R.id.relatedinfo_list), "门禁主机", OppoProductDetailActivity.class, products);
        walker.tap(zero, R.id.tv_right_next);
        walker.tapItem(popupList(zero), zero.getString(R.string.edit));
        type((TextView) zero.findViewById(R.id.product_count), "0");
        walker.tap(zero, R.id.tv_right_next);
        assertTrue("the server's refusal shows", walker.until(() -> "数量须大于0(505)".equals(ShadowToast.getTextOfLatestToast()), 10));
        assertFalse(zero.isFinishing());
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void competitorsChosenFromTheHomePageShowTheirDetailAndAreRemoved() {
        long company = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        standIn.console().addCompetitor(company, "华安安防", "021-6688001", "www.huaan.example");
        standIn.console().addCompetitor(company, "宏达智能", "010-5566002", "www.hongda.example");
        Activity main = logInToMain();
        Activity list = openCrmList(main, main.getString(R.string.oppo_name), OppoListActivity.class);
        create(list, "东方电子年度采购", "50000");
        Activity home = walker.openRow(list.findViewById(R.id.oppo_list_listview), "东方电子年度采购", OppoHomePageActivity.class, list);
        assertTrue(walker.awaitText(home, "相关信息", 10));
        // the user swipes to the third page (the tab's own scroll runs only as frames are drawn)
        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(2, false);
        walker.show(home);
        ListView related = ((PullToRefreshListView) ScreenWalker.fragmentView(home, RelatedInfoFragment.class)
                .findViewById(R.id.relatedinfo_list)).getRefreshableView();
        assertTrue(walker.until(() -> ScreenWalker.texts(related).contains(home.getString(R.string.menu_competitors)), 5));
        walker.tapItem(related, home.getString(R.string.menu_competitors));
        Activity competitors = walker.awaitStart(RelatedInfoActivity.class, 10, home).activity;

        walker.tap(ScreenWalker.fragmentView(competitors, OppoCompetitorFragment.class), R.id.tv_right_next);
        Activity select = walker.awaitStart(OppoSelectCompetitorActivity.class, 10, competitors).activity;
        assertTrue("the company's competitors show", walker.awaitText(select, "宏达智能", 10));
        walker.type(select, R.id.xSearch, "华安");
        walker.tap(select, R.id.btn_cancel);
        assertTrue("the search narrows them", walker.until(() -> !ScreenWalker.texts(select).contains("宏达智能"), 10));
        walker.tapItem(((PullToRefreshListView) select.findViewById(R.id.select_competitor_list)).getRefreshableView(), "华安安防");
        walker.show(select);
        walker.tap(select, R.id.tv_right_next);
        assertTrue("the choice was saved", walker.until(select::isFinishing, 10));
        ScreenWalker.returnResult(select, competitors);
        assertTrue("the opportunity's competitors show it", walker.awaitText(competitors, "华安安防", 10));
        walker.show(competitors);

        Activity detail = walker.openRow(competitors.findViewById(R.id.relatedinfo_list), "华安安防", OppoCompetitorDetailActivity.class, competitors);
        assertTrue("the detail shows the phone", walker.awaitText(detail, "021-6688001", 5));
        assertTrue(ScreenWalker.texts(detail).contains("www.huaan.example"));
        walker.show(detail);

        walker.tapText(competitors.findViewById(R.id.relatedinfo_list), competitors.getString(R.string.delete));
        walker.tapInDialog(competitors.getString(R.string.confirm));
        assertTrue("the competitor was removed", walker.until(() -> !ScreenWalker.texts(competitors).contains("华安安防"), 10));
        assertEquals(competitors.getString(R.string.oppo_competitor_delete_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void theListWinsARowsOpportunityAndIsSearchedAndFilteredByStage() {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity main = logInToMain();
        Activity list = openCrmList(main, main.getString(R.string.oppo_name), OppoListActivity.class);
        create(list, "东方电子年度采购", "50000");
        create(list, "西山机械设备更新", "80000");
        ListView rows = ((PullToRefreshListView) list.findViewById(R.id.oppo_list_listview)).getRefreshableView();

        row(rows, "西山机械设备更新").findViewById(R.id.oppo_list_item_status_tv).performClick();
        pick("赢单");
        walker.tapInDialog(list.getString(R.string.confirm));
        String today = list.getString(R.string.oppo_finish_date) + new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        assertTrue("the row shows the won stage and today as its finish date", walker.until(() -> row(rows, "西山机械设备更新") != null
                && ScreenWalker.texts(row(rows, "西山机械设备更新")).containsAll(java.util.Arrays.asList("赢单", today)), 10));

        walker.tap(list, R.id.oppo_ll_search);
        Activity search = walker.awaitStart(SearchNetWorkActivity.class, 10, list).activity;
        searchFinds(search, "东方", "东方电子年度采购", "西山机械设备更新");
        walker.tap(search, R.id.tv_left);

        walker.tap(list, R.id.search_filter_layout);
        Activity filter = walker.awaitStart(FilterActivity.class, 10, list).activity;
        walker.tapItem((ListView) filter.findViewById(R.id.filter_list_fragment_listview), "销售阶段");
        Activity stages = walker.awaitStart(ComboboxFilterActivity.class, 10, filter).activity;
        choose((ListView) stages.findViewById(R.id.filter_list_fragment_listview), "赢单");
        walker.show(stages);
        walker.tap(stages, R.id.tv_right_next);
        ScreenWalker.returnResult(stages, filter);
        walker.tap(filter, R.id.count_filter_sure);
        ScreenWalker.returnResult(filter, list);
        assertTrue("the filter leaves the opportunity in the stage", walker.until(
                () -> !ScreenWalker.texts(list).contains("东方电子年度采购") && ScreenWalker.texts(list).contains("西山机械设备更新"), 10));
        walker.show(list);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void anOpportunityCreatedFromACustomerShowsInTheCustomersOpportunities() {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity main = logInToMain();
        Activity customers = openCrmList(main, main.getString(R.string.menu_customer), CustomerListActivity.class);
        walker.until(() -> false, 2);
        walker.tap(customers, R.id.tv_right_next);
        Activity customer = walker.openMenuItem(popupList(customers), customers.getString(R.string.customer_add_customer),
                CustomerCreateActivity.class, customers);
        assertTrue(walker.until(() -> field(customer.findViewById(R.id.customer_create_detail), "客户名称") != null, 10));
        type(field(customer.findViewById(R.id.customer_create_detail), "客户名称"), "东方电子有限公司");
        walker.tap(customer, R.id.tv_right_next);
        assertTrue(walker.until(() -> ScreenWalker.dialogTexts().contains(customer.getString(R.string.customer_tip_add_contact)), 10));
        walker.tapInDialog(customer.getString(R.string.cancel));
        ScreenWalker.returnResult(customer, customers);
        assertTrue(walker.awaitText(customers, "东方电子有限公司", 10));
        Activity home = walker.openRow(customers.findViewById(R.id.customer_list), "东方电子有限公司", CustomerHomePageActivity2.class, customers);
        assertTrue(walker.awaitText(home, "相关信息", 10));
        // the user swipes to the third page
        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(2, false);
        walker.show(home);
        ListView related = ((PullToRefreshListView) ScreenWalker.fragmentView(home, RelatedInfoFragment.class)
                .findViewById(R.id.relatedinfo_list)).getRefreshableView();
        // the rows lie under the page's header: the user scrolls the list up to them
        assertTrue(walker.until(() -> related.getHeight() > 0, 5));
        related.setSelection(related.getHeaderViewsCount());
        assertTrue(walker.until(() -> ScreenWalker.texts(related).contains(home.getString(R.string.oppo_name)), 5));
        walker.tapItem(related, home.getString(R.string.oppo_name));
        Activity others = walker.awaitStart(OppoOtherActivity.class, 10, home).activity;

        walker.tap(others, R.id.tv_right_next);
        Activity create = walker.awaitStart(OppoCreatActivity.class, 10, others).activity;
        assertTrue("the form names the customer", walker.until(() -> field(create.findViewById(R.id.customer_create_detail), "客户名称") != null
                && "东方电子有限公司".equals(text(field(create.findViewById(R.id.customer_create_detail), "客户名称"))), 10));
        walker.tap(create, R.id.tv_right_next);
        assertTrue("an empty name is refused", walker.until(() -> "商机名称未填写".equals(ShadowToast.getTextOfLatestToast()), 5));
        walker.show(create);
        assertFalse(create.isFinishing());
        type(field(create.findViewById(R.id.customer_create_detail), "商机名称"), "东方电子年度采购");
        walker.tap(create, R.id.tv_right_next);
        assertTrue(walker.until(() -> ScreenWalker.dialogTexts().contains(create.getString(R.string.oppo_tip_add_product)), 10));
        walker.tapInDialog(create.getString(R.string.cancel));
        ScreenWalker.returnResult(create, others);
        assertTrue("the customer's opportunities show it", walker.awaitText(others, "东方电子年度采购", 10));
        assertTrue(ScreenWalker.texts(others).contains("东方电子有限公司"));
        walker.show(others);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /** A detail form with its product row takes the sales people's row right after it. */
    @Test
    public void aDetailFormWithItsProductRowTakesTheSalesPeopleRowAfterIt() {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        FragmentActivity main = (FragmentActivity) logInToMain();
        CommDataView form = new CommDataView(main);
        form.addFromItem(Arrays.asList(item("name", "商机名称"), item("productName", "产品")), new HashMap<String, String>(), main,
                CommDataView.CUSTOM_TYPE_DETAIL);
        form.setPersonNum(2, null);
        assertEquals(3, form.getChildCount());
        assertEquals("2", text((TextView) form.getChildAt(2).findViewById(R.id.item_value)));
    }

    /** A checkbox row tapped twice takes its picker's answer once, and a form left takes none. */
    @Test
    public void aCheckboxRowTappedTwiceTakesItsPickersAnswerOnceAndNoneOnceTheFormIsLeft() {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        FragmentActivity main = (FragmentActivity) logInToMain();
        checkboxRowTakesOneAnswer(main, kinds -> {
            CommDataView form = new CommDataView(main);
            form.addFromItem(Collections.singletonList(kinds), new HashMap<String, String>(), main, CommDataView.CUSTOM_TYPE_CREATE);
            return form;
        }, form -> ((CommDataView) form).getItemView("kinds"));
    }

    /**
     * Shows the form that {@code build} makes of one checkbox item, taps its row twice (the user
     * leaves the first picker without answering) and answers the picker once: the item takes the
     * answer once; then taps it again, leaves the form and answers: the item takes nothing more.
     */
    static void checkboxRowTakesOneAnswer(FragmentActivity main, java.util.function.Function<CustomItem, android.view.ViewGroup> build,
            java.util.function.Function<android.view.ViewGroup, View> row) {
        int[] taken = {0};
        CustomItem kinds = new CustomItem() {
            @Override
            public void setValue(String value) {
                taken[0]++;
                super.setValue(value);
            }
        };
        kinds.setMappingName("kinds");
        kinds.setLable("费用类别");
        kinds.setFtype(Common.CustomItemType.CHECKBOX.getValue());
        kinds.setEditable(true);
        kinds.setComboxid(1L);
        HashMap<String, Object> choice = new HashMap<>();
        choice.put("id", 1);
        choice.put("lable", "交通");
        kinds.setValues(Collections.singletonList(choice));
        android.view.ViewGroup form = build.apply(kinds);
        ((android.view.ViewGroup) main.findViewById(android.R.id.content)).addView(form);
        View kindsRow = row.apply(form);
        kindsRow.performClick();
        kindsRow.performClick();
        CheckboxItem checked = new CheckboxItem();
        checked.setId(1);
        checked.setLabel("交通");
        checked.setChecked(true);
        CheckboxEvent answer = new CheckboxEvent();
        answer.setFlag("费用类别");
        answer.setmData(Collections.singletonList(checked));
        taken[0] = 0;
        RxBus.getDefault().post(answer);
        assertEquals(1, taken[0]);
        assertEquals("交通", String.valueOf(((TextView) kindsRow.findViewById(R.id.item_value)).getText()));

        kindsRow.performClick();
        ((android.view.ViewGroup) form.getParent()).removeView(form);
        RxBus.getDefault().post(answer);
        assertEquals("the form left takes no answer", 1, taken[0]);
    }

    private static CustomItem item(String mappingName, String label) {
        CustomItem item = new CustomItem();
        item.setMappingName(mappingName);
        item.setLable(label);
        item.setFtype(Common.CustomItemType.TEXT.getValue());
        return item;
    }

    /** Creates an opportunity of the name, amount and FINISH as its expected finish date with the list's add button, and comes back to the list. */
    private void create(Activity list, String name, String amount) {
        assertTrue("the add button shows", walker.until(() -> list.findViewById(R.id.tv_right_next).isShown(), 10));
        walker.tap(list, R.id.tv_right_next);
        Activity create = walker.awaitStart(OppoCreatActivity.class, 10, list).activity;
        assertTrue("the form shows", walker.until(() -> field(create.findViewById(R.id.customer_create_detail), "商机名称") != null, 10));
        View form = create.findViewById(R.id.customer_create_detail);
        type(field(form, "商机名称"), name);
        type(field(form, "商机金额"), amount);
        walker.tapText(form, "预计成交日期");
        assertTrue("the date picker shows", walker.until(() -> ScreenWalker.dialogTexts().contains("确定"), 5));
        ScreenWalker.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), DatePicker.class).updateDate(2027, Calendar.JUNE, 30);
        walker.tapInDialog("确定");
        walker.show(create);
        walker.tap(create, R.id.tv_right_next);
        assertTrue("the opportunity was saved", walker.until(
                () -> ScreenWalker.dialogTexts().contains(create.getString(R.string.oppo_tip_add_product)) || create.isFinishing(), 10));
        if (!create.isFinishing()) {
            walker.tapInDialog(create.getString(R.string.cancel));
        }
        assertTrue(create.isFinishing());
        ScreenWalker.returnResult(create, list);
        assertTrue("the list shows the opportunity", walker.awaitText(list, name, 10));
    }

    /** Opens the home page's side menu and picks the item of its upper list. */
    private void menu(Activity home, String item) {
        walker.tap(home, R.id.tv_right_next);
        walker.show(home);
        ListView items = (ListView) home.findViewById(R.id.right_menu_list1);
        assertTrue("the menu shows " + item, walker.until(() -> ScreenWalker.texts(items).contains(item), 5));
        walker.tapItem(items, item);
    }

    /** Picks the item showing the text in the list of the dialog shown last, once it shows. */
    private void pick(String text) {
        assertTrue("a list shows", walker.until(() -> !ScreenWalker.dialogTexts().isEmpty(), 10));
        choose(ScreenWalker.listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView()), text);
    }

    /** Taps the item showing the text, scrolling down to it first as a user does when it lies below. */
    private void choose(ListView items, String text) {
        if (!ScreenWalker.texts(items).contains(text)) {
            items.setSelection(items.getCount() - 1);
            walker.until(() -> ScreenWalker.texts(items).contains(text), 2);
        }
        walker.tapItem(items, text);
    }

    /** The row of the list that shows the text, or null. */
    private static View row(ListView rows, String text) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (ScreenWalker.texts(rows.getChildAt(i)).contains(text)) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    /** The list of the activity's popup menu (its "rightPopupWindow"). */
    private static ListView popupList(Activity activity) {
        try {
            java.lang.reflect.Field field = activity.getClass().getDeclaredField("rightPopupWindow");
            field.setAccessible(true);
            return ScreenWalker.listIn(((PopupWindow) field.get(activity)).getContentView());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String text(Activity activity, int id) {
        return text((TextView) activity.findViewById(id));
    }

    private static String text(TextView view) {
        return String.valueOf(view.getText()).trim();
    }
}
