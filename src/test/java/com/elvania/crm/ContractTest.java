package com.elvania.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.ListView;

import com.elvania.crm.activity.contract.AddPaymentActualActivity;
import com.elvania.crm.activity.contract.AddPaymentPlanActivity;
import com.elvania.crm.activity.contract.ContractCreatActivity;
import com.elvania.crm.activity.contract.EditPaymentsPeriodActivity;
import com.elvania.crm.fragment.contract.PayMentsFragment;
import com.elvania.crm.widget.popupwindow.NormalListPopupWindow;
import com.elvania.crm.activity.contract.ContractHomePageActivity;
import com.elvania.crm.activity.contract.ContractListActivity;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Contracts: a signed-in user creates a contract from the contract list of the CRM tab, finds it
 * in the list and opens its home page, and adds a payment period with its plan and an actual
 * payment, which the payments tab sums up.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContractTest extends SignInSteps {

    static final String NAME = "东方电子年度供货合同";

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
        Activity period = walker.openRow(payments, "第一期", EditPaymentsPeriodActivity.class, home);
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
        ScreenWalker.Screen records = walker.show(period);
        assertTrue(records.texts.toString(), records.texts.contains("50,000.00元") && records.texts.contains("30,000.00元"));

        walker.tap(period, R.id.tv_left);
        assertTrue(ScreenWalker.texts(payments).toString(), walker.until(() -> ScreenWalker.texts(payments).contains("共 120,000.00 元 / 未回款 90,000.00 元"), 10));
        walker.show(home);
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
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
            walker.tapItem(find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class), option);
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

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens the contract list from the CRM tab, its item scrolled into view (it comes last but one). */
    private Activity openContractList(Activity main) {
        tab(main, "客户管理");
        View close = main.findViewById(R.id.guide_close_btn);
        if (close != null && close.isShown()) {
            walker.tap(main, R.id.guide_close_btn);
        }
        ListView crm = ((PullToRefreshListView) main.findViewById(R.id.gv_crm)).getRefreshableView();
        crm.setSelection(crm.getCount() - 1);
        walker.until(() -> false, 1);
        walker.tapItem(crm, main.getString(R.string.contract_name));
        return walker.awaitStart(ContractListActivity.class, 10).activity;
    }
}
