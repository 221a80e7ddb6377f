package com.elvania.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.elvania.crm.activity.contract.ContractCreatActivity;
import com.elvania.crm.activity.contract.ContractHomePageActivity;
import com.elvania.crm.activity.contract.ContractListActivity;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Contracts: a signed-in user creates a contract from the contract list of the CRM tab, finds it
 * in the list and opens its home page.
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
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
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
