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
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ListView;

import com.elvania.crm.activity.contract.AddPaymentActualActivity;
import com.elvania.crm.activity.contract.AddPaymentInvoicingActivity;
import com.elvania.crm.activity.contract.AddPaymentPlanActivity;
import com.elvania.crm.activity.contract.BackSectionActivity;
import com.elvania.crm.activity.contract.ContractApprovalActivity;
import com.elvania.crm.activity.contract.ContractAttachmentActivity;
import com.elvania.crm.fragment.approval.ApplyFlowPathFragment;
import com.elvania.crm.activity.contract.ContractCreatActivity;
import com.elvania.crm.activity.contract.EditPaymentsPeriodActivity;
import com.elvania.crm.fragment.contract.PayMentsFragment;
import com.elvania.crm.fragment.opportunity.OppoDetailFragment;
import com.elvania.crm.widget.popupwindow.NormalListPopupWindow;
import com.elvania.crm.activity.contract.ContractHomePageActivity;
import com.elvania.crm.activity.contract.ContractSelectProductActivity;
import com.elvania.crm.activity.customer.RelatedInfoActivity;
import com.elvania.crm.activity.opportunity.OppoProductDetailActivity;
import com.elvania.crm.fragment.opportunity.OppoProductFragment;
import com.elvania.crm.activity.contract.ContractOtherActivity;
import com.elvania.crm.activity.BusinessSearchActivity;
import com.elvania.crm.activity.CommonCordovaActivity;
import com.elvania.crm.activity.Count.CountListActivity;
import com.elvania.crm.activity.contract.ContractListH5Activity;
import com.elvania.crm.activity.opportunity.OppoCreatActivity;
import com.elvania.crm.activity.opportunity.OppoOtherActivity;
import com.elvania.crm.activity.opportunity.OppoSelectProductActivity;
import com.elvania.crm.activity.customer.CustomerCreateActivity;
import com.elvania.crm.activity.customer.CustomerHomePageActivity2;
import com.elvania.crm.activity.customer.CustomerListActivity;
import com.elvania.crm.activity.contract.ContractListActivity;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.crm.activity.FilterActivity;
import com.elvania.crm.fragment.fiter.ComboboxFilterActivity;
import com.elvania.crm.activity.SearchNetWorkActivity;
import com.elvania.crm.activity.mail.FileExplorerActivity;
import com.elvania.saas.crm.R;
import com.elvania.crm.widget.contract.ContractView;
import android.support.v4.app.FragmentActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.apache.cordova.engine.SystemWebViewEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Contracts, against the stand-in CRM server: a signed-in user creates a contract from the contract
 * list of the CRM tab, finds it in the list and its home page, adds a payment period with its plan,
 * an actual payment and an invoice and sees the sums, edits the draft and deletes it; makes one with
 * a product and a file; narrows the list by approval state and by a searched name; makes one from a
 * customer and submits it (in force with no approval flow, waiting for approval along one); makes
 * one from an opportunity picked in the form, which brings its customer, amount and products; sees
 * the contracts, payments and invoices in the lists the statistics page's plugin opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContractTest extends SignInSteps {

    static final String NAME = "东方电子年度供货合同";
    static final String FILE = "供货清单.txt";

    @Test
    public void aCreatedContractShowsInTheListAndItsHomePage() {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity main = logInToMain();
        Activity list = openContractList(main);
        assertTrue("the add button shows", walker.until(() -> list.findViewById(R.id.tv_right_next).isShown(), 10));

        walker.tap(list, R.id.tv_right_next);
        Activity create = walker.awaitStart(ContractCreatActivity.class, 10, list).activity;
        assertTrue("the form shows", walker.until(() -> field(create.findViewById(R.id.creat_contractview), "合同名称") != null, 10));
        View form = create.findViewById(R.id.creat_contractview);
        type(field(form, "合同名称"), NAME);
        type(field(form, "合同金额"), "120000");
        walker.show(create);
        walker.tap(create, R.id.tv_create_contract_save);
        assertTrue("the contract was saved", walker.until(create::isFinishing, 10));
        ScreenWalker.returnResult(create, list);
        assertTrue(ScreenWalker.texts(list).toString(), walker.awaitText(list, NAME, 10));
        walker.show(list);

        Activity home = walker.openRow(list.findViewById(R.id.customer_list), NAME, ContractHomePageActivity.class, list);
        assertTrue("the home page shows the name", walker.awaitText(home, NAME, 10));
        ScreenWalker.Screen shown = walker.show(home);
        assertTrue(shown.texts.toString(), shown.texts.contains("草稿"));

        // Payments: a first period, its plan of 50,000 and an actual payment of 30,000.
        Activity period = openFirstPeriod(home);
        View payments = ScreenWalker.fragmentView(home, PayMentsFragment.class);
        Activity plan = addPayment(period, 0, AddPaymentPlanActivity.class);
        type(field(plan.findViewById(R.id.dataview_add_plan_detail), "金额"), "50000");
        pick(plan, "计划日期", null);
        pick(plan, "状态", plan.getString(R.string.contract_no_payment));
        save(plan, period);
        Activity actual = addPayment(period, 1, AddPaymentActualActivity.class);
        assertTrue(walker.until(() -> field(actual.findViewById(R.id.dataview_add_plan_detail), "付款方式") != null, 10));
        type(field(actual.findViewById(R.id.dataview_add_plan_detail), "金额"), "30000");
        pick(actual, "实际日期", null);
        pick(actual, "付款方式", "银行转账");
        pick(actual, "发票", "未开票");
        save(actual, period);
        Activity invoice = addPayment(period, 2, AddPaymentInvoicingActivity.class);
        View invoiceForm = invoice.findViewById(R.id.dataview_add_plan_detail);
        assertTrue(walker.until(() -> field(invoiceForm, "发票类型") != null, 10));
        type(field(invoiceForm, "票据内容"), "电子元件");
        type(field(invoiceForm, "金额"), "30000");
        pick(invoice, "开票日期", null);
        pick(invoice, "发票类型", invoice.getString(R.string.contract_no_payment));
        type(field(invoiceForm, "发票号码"), "20261214");
        pick(invoice, "回款", invoice.getString(R.string.contract_has_payment));
        save(invoice, period);
        walker.tap(period, R.id.tv_right_next);
        PopupWindow again = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        walker.tapItem(((NormalListPopupWindow) again).getListView(), period.getResources().getStringArray(R.array.payments_popmenu_list)[0]);
        assertEquals(period.getString(R.string.contract_can_only_add_one_payment_plan), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        again.dismiss();
        ScreenWalker.Screen records = walker.show(period);
        assertTrue(records.texts.toString(), records.texts.contains("50,000.00元") && records.texts.contains("30,000.00元")
                && records.texts.contains("已回款"));

        walker.tap(period, R.id.tv_left);
        assertTrue(ScreenWalker.texts(payments).toString(), walker.until(() -> ScreenWalker.texts(payments).contains("共 120,000.00 元 / 未回款 90,000.00 元"), 10));
        ScreenWalker.Screen sums = walker.show(home);
        assertTrue(sums.texts.toString(), sums.texts.containsAll(java.util.Arrays.asList("回款计划 50,000.00", "回款记录 30,000.00", "开票记录 30,000.00")));
        walker.tapText(home.findViewById(R.id.indicator), home.getString(R.string.contract_homepage_info));
        walker.until(() -> false, 1);
        walker.show(home);
        View related = ScreenWalker.fragmentView(home, com.elvania.crm.fragment.customer.RelatedInfoFragment.class);
        tapListItem(((PullToRefreshListView) related.findViewById(R.id.relatedinfo_list)).getRefreshableView(), home.getString(R.string.contract_back_section));
        Activity backSection = walker.awaitStart(BackSectionActivity.class, 10).activity;
        assertTrue(ScreenWalker.texts(backSection).toString(), walker.until(() -> ScreenWalker.texts(backSection)
                .containsAll(java.util.Arrays.asList("回款计划50000.0元", "回款记录30000.0元")), 10));
        walker.show(backSection);
        walker.tap(backSection, R.id.tv_left);
        // The statistics' lists of actual payments and invoices hold the contract with their sums.
        Activity backs = statistics(main, "backSectionAnalysis", "回款金额");
        assertTrue(ScreenWalker.texts(backs).toString(), walker.until(() -> ScreenWalker.texts(backs)
                .containsAll(java.util.Arrays.asList(NAME, "合同金额：120,000.00元", "回款：30,000.00元")), 10));
        walker.show(backs);
        Activity bills = statistics(main, "billingAnalysis", "开票金额");
        assertTrue(ScreenWalker.texts(bills).toString(), walker.until(() -> ScreenWalker.texts(bills).contains("开票：30,000.00元"), 10));
        walker.show(bills);

        // Edit (from the data tab of a draft) and delete (from the side menu).
        walker.tapText(home.findViewById(R.id.indicator), home.getString(R.string.contract_homepage_data));
        walker.until(() -> false, 1);
        walker.tap(ScreenWalker.fragmentView(home, OppoDetailFragment.class), R.id.cust_edit);
        Activity edit = walker.awaitStart(ContractCreatActivity.class, 10, home).activity;
        assertTrue(walker.until(() -> field(edit.findViewById(R.id.creat_contractview), "合同名称") != null, 10));
        TextView name = field(edit.findViewById(R.id.creat_contractview), "合同名称");
        assertEquals(NAME, String.valueOf(name.getText()));
        type(name, "东方电子年度供货合同（修订）");
        walker.tap(edit, R.id.tv_create_contract_save);
        assertTrue(ScreenWalker.texts(edit).toString(), walker.until(edit::isFinishing, 10));
        assertTrue(walker.awaitText(home, "东方电子年度供货合同（修订）", 10));
        walker.show(home);
        walker.tap(home, R.id.tv_right_next);
        openDrawerItem(home, R.id.right_menu_list1, home.getString(R.string.oppo_del), null);
        assertTrue(walker.until(() -> ScreenWalker.dialogTexts().contains(home.getString(R.string.contract_tip_del_message)), 5));
        walker.tapInDialog(home.getString(R.string.confirm));
        assertTrue(walker.until(home::isFinishing, 10));
        assertTrue(walker.until(() -> !ScreenWalker.texts(list).contains("东方电子年度供货合同（修订）"), 10));
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void aContractKeepsTheProductsAndTheFileItWasMadeWith() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File storage = Environment.getExternalStorageDirectory();
        storage.mkdirs();
        Files.write(new File(storage, FILE).toPath(), "供货清单：电子元件 2000 件".getBytes(StandardCharsets.UTF_8));
        org.robolectric.shadows.ShadowStatFs.registerStats(storage, 1 << 16, 1 << 15, 1 << 15);

        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        standIn.console().addProduct(dbid, "电子元件", 60, "件", "工业级");
        Activity main = logInToMain();
        Activity list = openContractList(main);
        assertTrue(walker.until(() -> list.findViewById(R.id.tv_right_next).isShown(), 10));
        Activity create = openNewForm(list);
        View form = create.findViewById(R.id.creat_contractview);
        type(field(form, "合同名称"), NAME);

        // 2000 of the product at 60 a piece.
        walker.tapText(form, "添加合同产品");
        Activity products = walker.awaitStart(RelatedInfoActivity.class, 10, create).activity;
        walker.until(() -> false, 1);
        View chosen = ScreenWalker.fragmentView(products, OppoProductFragment.class);
        Activity product = pickProduct(products);
        walker.type(product, R.id.product_count, "2000");
        walker.show(product);
        walker.tap(product, R.id.tv_right_next);
        assertTrue(walker.until(product::isFinishing, 5));
        ScreenWalker.returnResult(product, products);
        walker.until(() -> false, 1);
        walker.show(products);
        walker.tap(chosen, R.id.tv_left);
        assertTrue(walker.until(products::isFinishing, 5));
        ScreenWalker.returnResult(products, create);
        assertEquals("120,000.00", String.valueOf(field(form, "合同金额").getText()));

        Activity attach = openAttachments(create);
        walker.tap(attach, R.id.iv_add_file);
        Activity explorer = walker.awaitStart(FileExplorerActivity.class, 10, attach).activity;
        ListView files = explorer.findViewById(R.id.file_list);
        walker.tapItem(files, storage.getName());
        walker.tapItem(files, FILE);
        assertTrue(walker.until(explorer::isFinishing, 5));
        ScreenWalker.returnResult(explorer, attach);
        walker.tap(attach, R.id.tv_right_next);
        assertTrue(walker.until(attach::isFinishing, 5));
        ScreenWalker.returnResult(attach, create);
        assertEquals("1个[文件]  0张[图片]", String.valueOf(field(form, "附件").getText()));
        walker.tap(create, R.id.tv_create_contract_save);
        assertTrue(ScreenWalker.texts(create).toString(), walker.until(create::isFinishing, 10));
        ScreenWalker.returnResult(create, list);

        // The contract's edit form holds the file the server kept.
        assertTrue(walker.awaitText(list, NAME, 10));
        Activity home = walker.openRow(list.findViewById(R.id.customer_list), NAME, ContractHomePageActivity.class, list);
        assertTrue(walker.awaitText(home, NAME, 10));
        walker.tapText(home.findViewById(R.id.indicator), home.getString(R.string.contract_homepage_data));
        walker.until(() -> false, 1);
        View details = ScreenWalker.fragmentView(home, OppoDetailFragment.class);
        TextView count = field(details, home.getString(R.string.menu_product));
        assertEquals("1", String.valueOf(count.getText()));
        View row = count;
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        Activity held = walker.awaitStart(RelatedInfoActivity.class, 10).activity;
        assertTrue(ScreenWalker.texts(held).toString(), walker.awaitText(held, "2,000件", 10));
        assertTrue(ScreenWalker.texts(held).contains("电子元件"));
        walker.show(held);
        walker.tap(ScreenWalker.fragmentView(held, OppoProductFragment.class), R.id.tv_left);

        walker.tap(details, R.id.cust_edit);
        Activity edit = walker.awaitStart(ContractCreatActivity.class, 10, home).activity;
        assertTrue(walker.until(() -> field(edit.findViewById(R.id.creat_contractview), "附件") != null, 10));
        walker.until(() -> false, 1);
        Activity kept = openAttachments(edit);
        assertTrue(ScreenWalker.texts(kept).toString(), walker.awaitText(kept, FILE, 5));
        walker.show(kept);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void aContractProductsTotalIsItsEditedPriceTimesItsCount() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        standIn.console().addProduct(dbid, "电子元件", 60, "件", "工业级");
        Activity main = logInToMain();
        Activity list = openContractList(main);
        assertTrue(walker.until(() -> list.findViewById(R.id.tv_right_next).isShown(), 10));
        Activity create = openNewForm(list);
        View form = create.findViewById(R.id.creat_contractview);
        walker.tapText(form, "添加合同产品");
        Activity products = walker.awaitStart(RelatedInfoActivity.class, 10, create).activity;
        walker.until(() -> false, 1);
        Activity product = pickProduct(products);
        walker.type(product, R.id.product_count, "2000");
        walker.type(product, R.id.product_price_edit, "55");
        walker.show(product);
        assertEquals("110,000.00", String.valueOf(((TextView) product.findViewById(R.id.contract_product_total)).getText()));
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /** A product search's next page holds only found products, and a search finding none empties the list. */
    @Test
    public void aProductSearchsNextPageHoldsOnlyTheFoundProducts() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        standIn.console().addProduct(dbid, "机械配件", 80, "件", "通用");
        java.util.List<String> found = new java.util.ArrayList<>();
        for (int i = 1; i <= 21; i++) {
            standIn.console().addProduct(dbid, "电子元件" + i, 60, "件", "工业级");
            found.add("电子元件" + i);
        }
        Activity main = logInToMain();
        Activity list = openContractList(main);
        assertTrue(walker.until(() -> list.findViewById(R.id.tv_right_next).isShown(), 10));
        Activity create = openNewForm(list);
        walker.tapText(create.findViewById(R.id.creat_contractview), "添加合同产品");
        Activity products = walker.awaitStart(RelatedInfoActivity.class, 10, create).activity;
        walker.until(() -> false, 1);
        walker.tap(ScreenWalker.fragmentView(products, OppoProductFragment.class), R.id.tv_right_next);
        Activity product = walker.awaitStart(OppoProductDetailActivity.class, 10, products).activity;
        walker.tap(product, R.id.product_name_layout);
        Activity select = walker.awaitStart(ContractSelectProductActivity.class, 10, product).activity;
        ListView rows = ((PullToRefreshListView) select.findViewById(R.id.select_product_list)).getRefreshableView();
        assertTrue(walker.until(() -> productNames(rows).contains("机械配件"), 10));
        walker.type(select, R.id.xSearch, "电子");
        walker.tap(select, R.id.btn_cancel);
        assertTrue("the search shows its first page", walker.until(() -> productNames(rows).equals(found.subList(0, 20)), 10));
        ((ContractSelectProductActivity) select).onPullUpToRefresh(null);
        assertTrue(walker.until(() -> productNames(rows).size() > 20, 10));
        assertEquals("the next page holds only found products", found, productNames(rows));
        walker.type(select, R.id.xSearch, "阀门");
        walker.tap(select, R.id.btn_cancel);
        assertTrue("a search finding nothing shows no products", walker.until(() -> productNames(rows).isEmpty(), 10));
        walker.show(select);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /** The names of the products the list holds. */
    private static java.util.List<String> productNames(ListView rows) {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++) {
            if (rows.getAdapter().getItem(i) instanceof com.elvania.crm.data.model.opportunity.OppoProduct) {
                names.add(((com.elvania.crm.data.model.opportunity.OppoProduct) rows.getAdapter().getItem(i)).getName());
            }
        }
        return names;
    }

    @Test
    public void theListNarrowsByApprovalStateAndBySearch() {
        Activity list = newCompanysContractList();
        assertTrue("the empty list has loaded", walker.awaitText(list, list.getString(R.string.common_no_data_tips), 10));
        createFromList(list, "东方电子年度供货合同", R.id.tv_create_contract_save);
        createFromList(list, "南山物流运输合同", R.id.tv_create_contract_save_submit);
        assertTrue(walker.until(() -> ScreenWalker.texts(list).containsAll(java.util.Arrays.asList("东方电子年度供货合同", "南山物流运输合同", "草稿", "执行中")), 10));

        walker.tap(list, R.id.search_filter_layout);
        Activity filter = walker.awaitStart(FilterActivity.class, 10, list).activity;
        walker.tapItem((ListView) filter.findViewById(R.id.filter_list_fragment_listview), "审批状态");
        Activity states = walker.awaitStart(ComboboxFilterActivity.class, 10, filter).activity;
        tapListItem((ListView) states.findViewById(R.id.filter_list_fragment_listview), "执行中");
        walker.show(states);
        walker.tap(states, R.id.tv_right_next);
        ScreenWalker.returnResult(states, filter);
        walker.tap(filter, R.id.count_filter_sure);
        ScreenWalker.returnResult(filter, list);
        assertTrue(ScreenWalker.texts(list).toString(), walker.until(() -> ScreenWalker.texts(list).contains("南山物流运输合同")
                && !ScreenWalker.texts(list).contains("东方电子年度供货合同"), 10));
        walker.show(list);

        walker.tap(list, R.id.ll_search);
        Activity search = walker.awaitStart(SearchNetWorkActivity.class, 10, list).activity;
        walker.type(search, R.id.xSearch, "供货");
        walker.tap(search, R.id.btn_cancel);
        assertTrue(ScreenWalker.texts(search).toString(), walker.until(() -> ScreenWalker.texts(search).contains("东方电子年度供货合同")
                && !ScreenWalker.texts(search).contains("南山物流运输合同"), 10));
        walker.show(search);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void theSignDateHeaderSortsTheListBySignDate() {
        Activity list = newCompanysContractList();
        assertTrue("the empty list has loaded", walker.awaitText(list, list.getString(R.string.common_no_data_tips), 10));
        Activity create = openNewForm(list);
        View form = create.findViewById(R.id.creat_contractview);
        type(field(form, "合同名称"), "东方电子年度供货合同");
        walker.tapText(form, "签约日期");
        walker.until(() -> false, 1);
        walker.tapInDialog("确定");
        walker.tap(create, R.id.tv_create_contract_save);
        assertTrue(ScreenWalker.texts(create).toString(), walker.until(create::isFinishing, 10));
        ScreenWalker.returnResult(create, list);
        createFromList(list, "南山物流运输合同", R.id.tv_create_contract_save);

        // The list opens by sign date, newest first; a tap turns it round and a second tap back:
        // the signed one comes first, though the other was made later.
        walker.tap(list, R.id.sort_header_update_layout);
        assertTrue(walker.until(() -> ScreenWalker.texts(list).contains("南山物流运输合同"), 10));
        walker.tap(list, R.id.sort_header_update_layout);
        assertTrue(ScreenWalker.texts(list).toString(), walker.until(() -> {
            java.util.List<String> texts = ScreenWalker.texts(list);
            return texts.contains("南山物流运输合同") && texts.indexOf("东方电子年度供货合同") >= 0
                    && texts.indexOf("东方电子年度供货合同") < texts.indexOf("南山物流运输合同");
        }, 10));
        walker.show(list);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void aContractSubmittedAlongAnApprovalFlowWaitsForApproval() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        standIn.console().addApprovalFlow(dbid, "合同审批", "合同审批", null, new String[] {PHONE});
        Activity main = logInToMain();
        Activity list = openContractList(main);
        assertTrue(walker.until(() -> list.findViewById(R.id.tv_right_next).isShown(), 10));
        Activity create = openNewForm(list);
        type(field(create.findViewById(R.id.creat_contractview), "合同名称"), NAME);
        walker.tap(create, R.id.tv_create_contract_save_submit);

        Activity approval = walker.awaitStart(ContractApprovalActivity.class, 10, create).activity;
        assertTrue(ScreenWalker.texts(approval).toString(), walker.awaitText(approval, "合同审批", 10));
        walker.tap(ScreenWalker.fragmentView(approval, ApplyFlowPathFragment.class), R.id.tv_right_next);
        assertTrue(walker.until(approval::isFinishing, 5));
        ScreenWalker.returnResult(approval, create);
        assertTrue(ScreenWalker.texts(create).toString(), walker.until(create::isFinishing, 10));
        ScreenWalker.returnResult(create, list);
        assertTrue(ScreenWalker.texts(list).toString(), walker.until(() -> ScreenWalker.texts(list).containsAll(java.util.Arrays.asList(NAME, "新建审批中")), 10));
        walker.show(list);
        Activity home = walker.openRow(list.findViewById(R.id.customer_list), NAME, ContractHomePageActivity.class, list);
        assertTrue(walker.awaitText(home, NAME, 10));
        ScreenWalker.Screen shown = walker.show(home);
        assertTrue(shown.texts.toString(), shown.texts.contains("新建审批中"));
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void theBackKeyOnAChangedFormAsksAndSavesTheContract() {
        Activity list = newCompanysContractList();
        Activity create = openNewForm(list);
        type(field(create.findViewById(R.id.creat_contractview), "合同名称"), NAME);
        create.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        create.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(walker.until(() -> ScreenWalker.dialogTexts().contains(create.getString(R.string.contract_exit_new)), 5));
        assertTrue("the form stays while the user chooses", !create.isFinishing());
        walker.tapInDialog(create.getString(R.string.confirm));
        assertTrue(walker.until(create::isFinishing, 10));
        ScreenWalker.returnResult(create, list);
        assertTrue("the contract was saved", walker.awaitText(list, NAME, 10));
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void aContractInForceIsTerminatedAfterItsAbolishingWasCancelled() {
        Activity list = newCompanysContractList();
        createFromList(list, NAME, R.id.tv_create_contract_save_submit);
        assertTrue(walker.awaitText(list, NAME, 10));
        Activity home = walker.openRow(list.findViewById(R.id.customer_list), NAME, ContractHomePageActivity.class, list);
        assertTrue(walker.awaitText(home, "执行中", 10));
        // The page asks for the approval setting beside the detail and shows nothing of it; a user
        // opens the menu a moment later, after its answer.
        walker.until(() -> false, 2);
        walker.tap(home, R.id.tv_right_next);
        openDrawerItem(home, R.id.right_menu_list1, home.getString(R.string.contract_operation_abolish), null);
        assertTrue(walker.until(() -> ScreenWalker.dialogTexts().contains(home.getString(R.string.contract_operation_tip_abolish)), 5));
        walker.tapInDialog(home.getString(R.string.cancel));
        walker.tap(home, R.id.tv_right_next);
        openDrawerItem(home, R.id.right_menu_list1, home.getString(R.string.contract_operation_terminate), null);
        assertTrue(walker.until(() -> ScreenWalker.dialogTexts().contains(home.getString(R.string.contract_operation_tip_terminate)), 5));
        walker.tapInDialog(home.getString(R.string.confirm));
        assertTrue(ScreenWalker.texts(home).toString(), walker.awaitText(home, "已终止", 10));
        walker.show(home);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /** A payment plan saved without its date, or with its status left unwritten, names the field. */
    @Test
    public void aPaymentPlanSavedWithoutItsDateNamesTheDate() {
        Activity list = newCompanysContractList();
        assertTrue("the empty list has loaded", walker.awaitText(list, list.getString(R.string.common_no_data_tips), 10));
        createFromList(list, NAME, R.id.tv_create_contract_save);
        assertTrue(walker.awaitText(list, NAME, 10));
        Activity home = walker.openRow(list.findViewById(R.id.customer_list), NAME, ContractHomePageActivity.class, list);
        assertTrue(walker.awaitText(home, NAME, 10));
        Activity period = openFirstPeriod(home);
        Activity plan = addPayment(period, 0, AddPaymentPlanActivity.class);
        type(field(plan.findViewById(R.id.dataview_add_plan_detail), "金额"), "50000");
        walker.tap(plan, R.id.tv_right_next);
        assertEquals("计划日期未填写", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(!plan.isFinishing());
        pick(plan, "计划日期", null);
        pick(plan, "状态", plan.getString(R.string.not_write));
        walker.tap(plan, R.id.tv_right_next);
        assertEquals("a status left unwritten is asked for", "状态未填写", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(!plan.isFinishing());
        walker.show(plan);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    /**
     * Creates a contract of the name from the list's add button, saved (or saved and submitted)
     * with the button; pressed before the name is typed, the form refuses with its message.
     */
    private void createFromList(Activity list, String name, int button) {
        Activity create = openNewForm(list);
        walker.tap(create, button);
        assertEquals("合同名称未填写", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(!create.isFinishing());
        type(field(create.findViewById(R.id.creat_contractview), "合同名称"), name);
        walker.tap(create, button);
        assertTrue(ScreenWalker.texts(create).toString(), walker.until(create::isFinishing, 10));
        ScreenWalker.returnResult(create, list);
        walker.until(() -> false, 1);
    }

    /** Registers a new company and opens its contract list, once the add button shows. */
    private Activity newCompanysContractList() {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity main = logInToMain();
        Activity list = openContractList(main);
        assertTrue(walker.until(() -> list.findViewById(R.id.tv_right_next).isShown(), 10));
        return list;
    }

    /** Opens a new contract's form from the list's add button, once its fields show. */
    private Activity openNewForm(Activity list) {
        walker.tap(list, R.id.tv_right_next);
        Activity create = walker.awaitStart(ContractCreatActivity.class, 10, list).activity;
        assertTrue(walker.until(() -> field(create.findViewById(R.id.creat_contractview), "合同名称") != null, 10));
        return create;
    }

    /** Adds a product on the chosen products' screen and picks 电子元件 for it; returns the product's form. */
    private Activity pickProduct(Activity products) {
        walker.tap(ScreenWalker.fragmentView(products, OppoProductFragment.class), R.id.tv_right_next);
        Activity product = walker.awaitStart(OppoProductDetailActivity.class, 10, products).activity;
        walker.tap(product, R.id.product_name_layout);
        Activity select = walker.awaitStart(ContractSelectProductActivity.class, 10, product).activity;
        assertTrue(walker.awaitText(select, "电子元件", 10));
        walker.show(select);
        walker.tapItem(((PullToRefreshListView) select.findViewById(R.id.select_product_list)).getRefreshableView(), "电子元件");
        assertTrue(walker.until(select::isFinishing, 5));
        ScreenWalker.returnResult(select, product);
        return product;
    }

    /** Taps the form's attachment row (in its section of other fields) and opens the attachment screen. */
    private Activity openAttachments(Activity create) {
        View row = field(create.findViewById(R.id.creat_contractview), "附件");
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        return walker.awaitStart(ContractAttachmentActivity.class, 10, create).activity;
    }

    @Test
    public void aContractMadeFromACustomerAndSubmittedIsInForce() {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity main = logInToMain();
        Activity customer = createCustomer(main, "东方电子有限公司");

        walker.tap(customer, R.id.tv_right_next);
        Activity create = openDrawerItem(customer, R.id.right_menu_list2, customer.getString(R.string.add_contract), ContractCreatActivity.class);
        assertTrue("the form shows", walker.until(() -> field(create.findViewById(R.id.creat_contractview), "合同名称") != null, 10));
        View form = create.findViewById(R.id.creat_contractview);
        assertEquals("东方电子有限公司", String.valueOf(field(form, "客户名称").getText()));
        type(field(form, "合同名称"), "东方电子维护合同");
        walker.show(create);
        walker.tap(create, R.id.tv_create_contract_save_submit);
        assertTrue(ScreenWalker.texts(create).toString(), walker.until(create::isFinishing, 10));

        customer.onBackPressed();
        walker.tapText(customer.findViewById(R.id.indicator), "相关信息");
        walker.until(() -> false, 1);
        walker.show(customer);
        View related = ScreenWalker.fragmentView(customer, com.elvania.crm.fragment.customer.RelatedInfoFragment.class);
        tapListItem(((PullToRefreshListView) related.findViewById(R.id.relatedinfo_list)).getRefreshableView(), customer.getString(R.string.contract_name));
        Activity contracts = walker.awaitStart(ContractOtherActivity.class, 10, customer).activity;
        assertTrue(ScreenWalker.texts(contracts).toString(), walker.awaitText(contracts, "东方电子维护合同", 10));
        assertTrue(ScreenWalker.texts(contracts).toString(), ScreenWalker.texts(contracts).contains("执行中"));
        walker.show(contracts);
        // The customer's contract list adds one with the customer filled in, and shows it once saved.
        walker.tap(contracts, R.id.tv_right_next);
        Activity another = walker.awaitStart(ContractCreatActivity.class, 10, contracts).activity;
        assertTrue(walker.until(() -> field(another.findViewById(R.id.creat_contractview), "客户名称") != null, 10));
        assertEquals("东方电子有限公司", String.valueOf(field(another.findViewById(R.id.creat_contractview), "客户名称").getText()));
        type(field(another.findViewById(R.id.creat_contractview), "合同名称"), "东方电子备件合同");
        walker.tap(another, R.id.tv_create_contract_save);
        assertTrue(ScreenWalker.texts(another).toString(), walker.until(another::isFinishing, 10));
        assertTrue(walker.awaitText(contracts, "东方电子备件合同", 10));
        Activity home = walker.openRow(contracts.findViewById(R.id.oppo_list_listview), "东方电子维护合同", ContractHomePageActivity.class, contracts);
        assertTrue(walker.awaitText(home, "东方电子维护合同", 10));
        ScreenWalker.Screen shown = walker.show(home);
        assertTrue(shown.texts.toString(), shown.texts.contains("执行中") && shown.texts.contains("东方电子有限公司"));

        // The contract's status (its stage), changed from the home page's header, is kept.
        walker.tapText(home.findViewById(R.id.ll_contract_homepage_stage), home.getString(R.string.contract_tip_sel_status));
        walker.tapItem(ScreenWalker.find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class), "已完成");
        assertTrue(walker.until(() -> "已完成".equals(String.valueOf(((TextView) home.findViewById(R.id.contract_homepage_stage_tv)).getText())), 10));
        walker.tap(home, R.id.tv_left);
        Activity again = walker.openRow(contracts.findViewById(R.id.oppo_list_listview), "东方电子维护合同", ContractHomePageActivity.class, contracts);
        assertTrue(walker.awaitText(again, "已完成", 10));
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void aContractMadeFromAnOpportunityTakesItsCustomerAmountAndProducts() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        standIn.console().addProduct(dbid, "电子元件", 60, "件", "工业级");
        Activity main = logInToMain();
        Activity customer = createCustomer(main, "东方电子有限公司");

        // The customer's opportunity, with the product, made from its related information.
        walker.tapText(customer.findViewById(R.id.indicator), "相关信息");
        walker.until(() -> false, 1);
        View related = ScreenWalker.fragmentView(customer, com.elvania.crm.fragment.customer.RelatedInfoFragment.class);
        tapListItem(((PullToRefreshListView) related.findViewById(R.id.relatedinfo_list)).getRefreshableView(), customer.getString(R.string.oppo_name));
        Activity oppos = walker.awaitStart(OppoOtherActivity.class, 10, customer).activity;
        walker.tap(oppos, R.id.tv_right_next);
        Activity oppo = walker.awaitStart(OppoCreatActivity.class, 10, oppos).activity;
        assertTrue(walker.until(() -> field(oppo.findViewById(R.id.customer_create_detail), "商机名称") != null, 10));
        type(field(oppo.findViewById(R.id.customer_create_detail), "商机名称"), "东方电子年度采购");
        type(field(oppo.findViewById(R.id.customer_create_detail), "商机金额"), "90000");
        walker.tap(oppo, R.id.tv_right_next);
        assertTrue(walker.until(() -> ScreenWalker.dialogTexts().contains(oppo.getString(R.string.oppo_tip_add_product)), 10));
        walker.tapInDialog(oppo.getString(R.string.confirm));
        Activity select = walker.awaitStart(OppoSelectProductActivity.class, 10, oppo).activity;
        assertTrue(walker.awaitText(select, "电子元件", 10));
        walker.tapItem(((PullToRefreshListView) select.findViewById(R.id.select_product_list)).getRefreshableView(), "电子元件");
        walker.tap(select, R.id.tv_right_next);
        Activity held = walker.awaitStart(RelatedInfoActivity.class, 10).activity;
        assertTrue(walker.awaitText(held, "电子元件", 10));
        walker.tap(ScreenWalker.fragmentView(held, OppoProductFragment.class), R.id.tv_left);

        // The contract form's opportunity row: picking it fills the name, customer and amount, and takes its products.
        Activity list = openContractList(main);
        assertTrue(walker.until(() -> list.findViewById(R.id.tv_right_next).isShown(), 10));
        walker.tap(list, R.id.tv_right_next);
        Activity create = walker.awaitStart(ContractCreatActivity.class, 10, list).activity;
        assertTrue(walker.until(() -> field(create.findViewById(R.id.creat_contractview), "商机名称") != null, 10));
        View form = create.findViewById(R.id.creat_contractview);
        walker.tapText(form, "商机名称");
        Activity search = walker.awaitStart(BusinessSearchActivity.class, 10, create).activity;
        assertTrue(ScreenWalker.texts(search).toString(), walker.awaitText(search, "东方电子年度采购", 10));
        walker.show(search);
        walker.tapItem(((PullToRefreshListView) search.findViewById(R.id.task_list)).getRefreshableView(), "东方电子年度采购");
        assertTrue(walker.until(search::isFinishing, 5));
        ScreenWalker.returnResult(search, create);
        assertTrue("the opportunity's products are taken", walker.until(() -> "60.00".equals(String.valueOf(field(form, "产品总价(元)").getText())), 10));
        walker.show(create);
        assertEquals("东方电子年度采购", String.valueOf(field(form, "合同名称").getText()));
        assertEquals("东方电子有限公司", String.valueOf(field(form, "客户名称").getText()));
        assertEquals("东方电子年度采购", String.valueOf(field(form, "商机名称").getText()));
        assertEquals("90000.0", String.valueOf(field(form, "合同金额").getText()));
        walker.tap(create, R.id.tv_create_contract_save);
        assertTrue(ScreenWalker.texts(create).toString(), walker.until(create::isFinishing, 10));
        ScreenWalker.returnResult(create, list);

        assertTrue(walker.awaitText(list, "东方电子年度采购", 10));
        Activity home = walker.openRow(list.findViewById(R.id.customer_list), "东方电子年度采购", ContractHomePageActivity.class, list);
        assertTrue(walker.awaitText(home, "东方电子有限公司", 10));
        walker.tapText(home.findViewById(R.id.indicator), home.getString(R.string.contract_homepage_data));
        walker.until(() -> false, 1);
        View details = ScreenWalker.fragmentView(home, OppoDetailFragment.class);
        walker.show(home);
        assertEquals("东方电子年度采购", String.valueOf(field(details, "商机名称").getText()));
        assertEquals("1", String.valueOf(field(details, home.getString(R.string.menu_product)).getText()));
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void theContractAmountStatisticsListTheKeptContracts() {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        Activity main = logInToMain();
        Activity list = openContractList(main);
        assertTrue(walker.until(() -> list.findViewById(R.id.tv_right_next).isShown(), 10));
        assertTrue("the empty list has loaded", walker.awaitText(list, list.getString(R.string.common_no_data_tips), 10));
        createFromList(list, NAME, R.id.tv_create_contract_save);
        walker.tap(list, R.id.tv_left);

        Activity contracts = statistics(main, "contractAmountAnalysis", "合同金额");
        assertTrue(ScreenWalker.texts(contracts).toString(), walker.awaitText(contracts, NAME, 10));
        assertTrue(ScreenWalker.texts(contracts).contains("合同金额"));
        walker.show(contracts);
        Activity home = walker.openRow(contracts.findViewById(R.id.customer_list), NAME, ContractHomePageActivity.class, contracts);
        assertTrue(walker.awaitText(home, "草稿", 10));
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void aContractFormsCheckboxRowTappedTwiceTakesItsPickersAnswerOnceAndNoneOnceTheFormIsLeft() {
        standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        FragmentActivity main = (FragmentActivity) logInToMain();
        OppoTest.checkboxRowTakesOneAnswer(main, kinds -> {
            kinds.setCommon(true);
            ContractView form = new ContractView(main);
            form.addFromItem(new ArrayList<>(Collections.singletonList(kinds)), new HashMap<String, String>(), main, ContractView.CUSTOM_TYPE_CREATE);
            return form;
        }, form -> ((ContractView) form).getItemView("kinds"));
    }

    /**
     * Opens the contract statistics page of the CRM tab's statistics and makes its call of the app's
     * plugin for the list of the action, as the page does when its sum is tapped (the page's own files
     * are not in the project); answers the list screen the plugin opens.
     */
    private Activity statistics(Activity main, String action, String title) {
        Activity counts = openFromCrm(main, main.getString(R.string.menu_count), CountListActivity.class);
        ListView menu = ((PullToRefreshListView) counts.findViewById(R.id.count_list_listview)).getRefreshableView();
        assertTrue(walker.until(() -> ScreenWalker.texts(menu).contains("合同金额统计"), 10));
        walker.tapItem(menu, "合同金额统计");
        Activity page = walker.awaitStart(CommonCordovaActivity.class, 10, counts).activity;
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        ((SystemWebViewEngine.Bridge) shadowOf(web).getJavascriptInterface("_cordovaNative"))
                .exec("CustomPlugin", action, "CustomPlugin0", "[{\"topBarName\":\"" + title + "\",\"filterTime\":3}]");
        return walker.awaitStart(ContractListH5Activity.class, 10, page).activity;
    }

    /**
     * Taps the item of the home page's side menu the top bar's button opened. The drawer slides in
     * as frames are drawn, which Robolectric doesn't draw, so its rows are tapped where they are.
     */
    private Activity openDrawerItem(Activity home, int listId, String text, Class<? extends Activity> type) {
        ListView menu = (ListView) home.findViewById(listId);
        for (int i = 0; i < menu.getChildCount(); i++) {
            TextView name = ScreenWalker.find(menu.getChildAt(i), TextView.class);
            if (name != null && text.equals(String.valueOf(name.getText()).trim())) {
                menu.performItemClick(menu.getChildAt(i), i, menu.getItemIdAtPosition(i));
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return type == null ? null : walker.awaitStart(type, 10, home).activity;
            }
        }
        throw new AssertionError("no menu item " + text);
    }

    /** Scrolls the list down, as a user does, until the row of the text comes, and taps it. */
    private void tapListItem(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            list.setSelection(i);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            for (int j = 0; j < list.getChildCount(); j++) {
                if (holds(list.getChildAt(j), text)) {
                    int position = list.getFirstVisiblePosition() + j;
                    list.performItemClick(list.getChildAt(j), position, list.getItemIdAtPosition(position));
                    shadowOf(android.os.Looper.getMainLooper()).idle();
                    return;
                }
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    private static boolean holds(View view, String text) {
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()).trim())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (holds(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Creates a customer from the customer list of the CRM tab and opens its home page. */
    private Activity createCustomer(Activity main, String name) {
        Activity list = openCrmList(main, main.getString(R.string.menu_customer), CustomerListActivity.class);
        walker.until(() -> false, 2);
        walker.tap(list, R.id.tv_right_next);
        ListView menu = ScreenWalker.find(popup(list).getContentView(), ListView.class);
        Activity create = walker.openMenuItem(menu, list.getString(R.string.customer_add_customer), CustomerCreateActivity.class, list);
        assertTrue(walker.until(() -> field(create.findViewById(R.id.customer_create_detail), "客户名称") != null, 10));
        type(field(create.findViewById(R.id.customer_create_detail), "客户名称"), name);
        walker.tap(create, R.id.tv_right_next);
        assertTrue(walker.until(() -> ScreenWalker.dialogTexts().contains(create.getString(R.string.customer_tip_add_contact)) || create.isFinishing(), 10));
        if (!create.isFinishing()) {
            walker.tapInDialog(create.getString(R.string.cancel));
        }
        ScreenWalker.returnResult(create, list);
        assertTrue(walker.awaitText(list, name, 10));
        Activity home = walker.openRow(list.findViewById(R.id.customer_list), name, CustomerHomePageActivity2.class, list);
        assertTrue(walker.awaitText(home, name, 10));
        return home;
    }

    /** The customer list's add menu (its "rightPopupWindow"). */
    private static PopupWindow popup(Activity list) {
        try {
            java.lang.reflect.Field field = CustomerListActivity.class.getDeclaredField("rightPopupWindow");
            field.setAccessible(true);
            return (PopupWindow) field.get(list);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds a first period on the contract home page's payments tab and opens it. */
    private Activity openFirstPeriod(Activity home) {
        walker.tapText(home.findViewById(R.id.indicator), home.getString(R.string.contract_homepage_payments));
        walker.until(() -> false, 1);
        walker.show(home);
        View payments = ScreenWalker.fragmentView(home, PayMentsFragment.class);
        walker.tap(payments, R.id.ll_contract_payment_add);
        ListView periods = ((PullToRefreshListView) payments.findViewById(R.id.listview_contract_payment)).getRefreshableView();
        assertTrue(ScreenWalker.texts(payments).toString(), walker.until(() -> {
            periods.setSelection(periods.getCount() - 1);
            return ScreenWalker.texts(payments).contains("第一期");
        }, 10));
        return walker.openRow(payments, "第一期", EditPaymentsPeriodActivity.class, home);
    }

    /** Picks the kind of payment record (0 plan, 1 actual, 2 invoice) from the period's add menu and opens its form. */
    private Activity addPayment(Activity period, int kind, Class<? extends Activity> type) {
        walker.tap(period, R.id.tv_right_next);
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        String item = period.getResources().getStringArray(R.array.payments_popmenu_list)[kind];
        Activity form = walker.openMenuItem(((NormalListPopupWindow) menu).getListView(), item, type, period);
        walker.until(() -> false, 1);
        return form;
    }

    /** Taps the form's row of the label and picks the option in its list (or the day shown, when null). */
    private void pick(Activity form, String label, String option) {
        walker.tapText(form.findViewById(R.id.dataview_add_plan_detail), label);
        walker.until(() -> false, 1);
        if (option == null) {
            walker.tapInDialog("确定");
        } else {
            walker.tapItem(ScreenWalker.find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class), option);
        }
        walker.until(() -> false, 1);
    }

    /** Saves the payment form and hands its end back to the period screen. */
    private void save(Activity form, Activity period) {
        walker.show(form);
        walker.tap(form, R.id.tv_right_next);
        assertTrue(ScreenWalker.texts(form).toString(), walker.until(form::isFinishing, 10));
        walker.until(() -> false, 1);
    }

    /** Opens the contract list from the CRM tab, its item scrolled into view (it comes last but one). */
    private Activity openContractList(Activity main) {
        return openFromCrm(main, main.getString(R.string.contract_name), ContractListActivity.class);
    }

    /** Opens the screen of the CRM tab's item, scrolled into view at the list's end. */
    private Activity openFromCrm(Activity main, String item, Class<? extends Activity> type) {
        tab(main, "客户管理");
        View close = main.findViewById(R.id.guide_close_btn);
        if (close != null && close.isShown()) {
            walker.tap(main, R.id.guide_close_btn);
        }
        ListView crm = ((PullToRefreshListView) main.findViewById(R.id.gv_crm)).getRefreshableView();
        crm.setSelection(crm.getCount() - 1);
        walker.until(() -> false, 1);
        walker.tapItem(crm, item);
        return walker.awaitStart(type, 10).activity;
    }
}
