/*
 * Shows the details of one customer check record, which arrives as a serializable extra under the
 * key "item" in the launching intent. initData fills the name and builds the description text from
 * the record's type, so it needs the two views from findView and a non-null item; if the intent is
 * missing, item stays null and initData throws.
 */
package com.elvania.crm.activity.customer;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.data.model.customer.CustomerCheckingItem;
import com.elvania.saas.crm.R;

public class CustCheckingDetailActivity extends CommonActivity {
    private TextView tvName, tvDescribe;

    private CustomerCheckingItem item;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvLeft(null, R.mipmap.common_back);
        getTopbarTitle().setText(R.string.customer_checking_detail);
        Intent intent = getIntent();
        if (intent != null) {
            item = (CustomerCheckingItem) intent.getSerializableExtra("item");
        }
        initData();
    }

    private void initData() {
        tvName.setText(item.getCustomerName());
        // Type 1 shows the description alone, and types 3 and 4 append the pool name after it.
        // Every other type puts the record's name in front of the description.
        if (item.getType() == 1) {
            tvDescribe.setText(item.getDescribre());
        } else if (item.getType() == 3 || item.getType() == 4) {
            tvDescribe.setText(item.getDescribre() + item.getPoolName());
        } else {
            tvDescribe.setText(item.getName() + item.getDescribre());
        }
    }

    @Override
    protected void findView() {
        super.findView();
        tvName = (TextView) findViewById(R.id.checking_detail_name);
        tvDescribe = (TextView) findViewById(R.id.checking_detail_describe);
    }

    @Override
    protected void onTvLeftClick() {
        onBackPressed();
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.act_customer_checking_detail;
    }
}
