/*
 * Edits a two-bound sales amount range for the FilterItem passed as "data" and returns the updated
 * FilterItem under the same key. onCreate fills both fields from the item's current selection.
 * Save accepts either both bounds filled, stored as one FilterItemValue, or both empty, which
 * clears the selection. A single filled bound only shows a tip.
 */
package com.elvania.crm.fragment.fiter;

import android.content.Intent;
import android.os.Bundle;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.data.model.customer.FilterItem;
import com.elvania.crm.data.model.customer.FilterItemValue;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.widget.customer.XClearEditText;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

public class SalesAmountFilterActivity extends CommonActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTvLeft(0, R.mipmap.common_back);
		setTvRightNextText(R.string.save);
		filterItem = (FilterItem) getIntent().getSerializableExtra("data");
		unit = getIntent().getStringExtra("type");
		// The unit from the "type" extra is shown in parentheses after the field label.
		getTopbarTitle().setText(filterItem.getLabel() + "(" + unit + ")");
		List<FilterItemValue> selValue = filterItem.getSelItemValue();
		if (selValue != null && selValue.size() > 0) {
			FilterItemValue filterItemValueo = selValue.get(0);
			String label = filterItemValueo.getValue();
			// The prior value is stored as "min,max" and is split at the first comma, for example
			// "100,500" becomes "100" and "500". A value with no comma leaves both fields empty.
			// The fields must already be bound by findView.
			if (StringUtils.hasLength(label) && label.indexOf(",") != -1) {
				salesOneTv.setText(
						label.substring(0, label.indexOf(",")));
				salesOneTv.setSelection(salesOneTv.getText().toString().length());
				salesTwoTv.setText(label.substring(label.indexOf(",") + 1,
						label.length())
				);
			}
		}
	}

	private String unit;
	XClearEditText salesOneTv;
	XClearEditText salesTwoTv;

	FilterItem filterItem;

	@Override
	protected void findView() {
		super.findView();
		salesOneTv = findViewById(R.id.sale_amount_one_ed);
		salesTwoTv = findViewById(R.id.sale_amount_two_ed);

		salesOneTv.setmClearDrawable(0);
		salesTwoTv.setmClearDrawable(0);
	}

	@Override
	protected int getLayoutResID() {
		return R.layout.sales_amount_filter;
	}

	@Override
	protected void onTvLeftClick() {
		super.onTvLeftClick();
		finish();
	}

	@Override
	protected void onTvRightNextClick() {
		super.onTvRightNextClick();
		String salesOneStr = salesOneTv.getText().toString();
		String salesTwoStr = salesTwoTv.getText().toString();
		boolean isSetSales = false;
		// Writes the value in the "min,max" form that onCreate splits again. The label uses "~"
		// and the yuan unit for display.
		if (StringUtils.hasLength(salesOneStr)
				&& StringUtils.hasLength(salesTwoStr)) {
			List<FilterItemValue> values = new ArrayList<FilterItemValue>();
			FilterItemValue filterItemValue = new FilterItemValue();
			filterItemValue.setLabel(salesOneStr + "~" + salesTwoStr + getString(R.string.unit_yuan));
			filterItemValue.setValue(salesOneStr + "," + salesTwoStr);
			values.add(filterItemValue);
			filterItem.setSelItemValue(values);
			isSetSales = true;
		} else if (!StringUtils.hasLength(salesOneStr)
				&& !StringUtils.hasLength(salesTwoStr)) {
			filterItem.setSelItemValue(null);
			isSetSales = true;
		}
		// Reached only when exactly one bound is filled. The tip is shown and the screen stays
		// open.
		if (!isSetSales) {
			showToast(R.string.sales_tip);
		} else {
			Intent intent = new Intent();
			intent.putExtra("data", filterItem);
			setResult(RESULT_OK, intent);
			finish();
		}
	}
}
