/*
 * Edits a free-text filter for the FilterItem passed as "data" and returns that item with at most
 * one FilterItemValue whose label holds the entered text. onCreate fills the field from the first
 * selected label. It also sets a phone keyboard and formatter based on the mapping name, then a
 * numeric keyboard when the "type" extra is 6. Save normalizes the text by type and mapping name
 * before writing it back.
 */
package com.elvania.crm.fragment.fiter;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.data.model.customer.FilterItem;
import com.elvania.crm.data.model.customer.FilterItemValue;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.widget.PhoneNumberTextWatcher;
import com.elvania.crm.widget.customer.XClearEditText;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

public class TextFilterActivity extends CommonActivity {
	private XClearEditText textFilterInfo, saleFilterInfo;
	private FilterItem sortItem;
	private int fType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTvLeft(0, R.mipmap.common_back);
		setTvRightNextText(R.string.save);
		sortItem = (FilterItem) getIntent().getSerializableExtra("data");
		if (sortItem != null) {
			getTopbarTitle().setText(sortItem.getLabel());
			if (sortItem.getSelItemValue() != null
					&& sortItem.getSelItemValue().size() > 0) {
				String content = sortItem.getSelItemValue().get(0).getLabel();
				textFilterInfo.setText(content);
				textFilterInfo.setSelection(content.length());
			}

			// Tel and fax fields get PhoneNumberTextWatcher with mode 1, and mobile gets mode 0. A
			// Java switch on a null String throws NullPointerException, so getMappingName must be
			// set here.
			switch (sortItem.getMappingName()) {
				case "tel":
				case "compTel":
					textFilterInfo.setInputType(InputType.TYPE_CLASS_PHONE);
					textFilterInfo.addTextChangedListener(new PhoneNumberTextWatcher(textFilterInfo, 1));
					break;
				case "fax":
				case "compFax":
					textFilterInfo.setInputType(InputType.TYPE_CLASS_PHONE);
					textFilterInfo.addTextChangedListener(new PhoneNumberTextWatcher(textFilterInfo, 1));
					break;
				case "mobile":
					textFilterInfo.setInputType(InputType.TYPE_CLASS_PHONE);
					textFilterInfo.addTextChangedListener(new PhoneNumberTextWatcher(textFilterInfo, 0));
					break;
				default:
					TextWatcher watcher = new TextWatcher() {
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
						}

						@Override
						public void afterTextChanged(Editable s) {
						}
					};
					textFilterInfo.addTextChangedListener(watcher);
					break;
			}

		}
		// Read after the switch, so for type 6 the number input type replaces any phone input type
		// set above.
		fType = getIntent().getIntExtra("type", 0);
		if (fType == 6) { // 数字类型
			textFilterInfo.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_DECIMAL);
		}
	}

	@Override
	protected void onTvLeftClick() {
		finish();
	}

	@Override
	protected void onTvRightNextClick() {
		Intent intent = new Intent();
		List<FilterItemValue> filterItemValues = new ArrayList<FilterItemValue>();
		FilterItemValue filterItemValue = new FilterItemValue();

		// The getCleanNumber result is kept only for type 6; other types re-read the raw field
		// text below.
		String mContent = StringUtils.getCleanNumber(textFilterInfo.getText().toString());

		// A lone "." for the numeric type is rejected with a toast, and the screen stays open.
		if (fType == 6 && ".".equals(mContent.trim())) {
			showToast("数字格式不正确");
		} else {
			if (fType != 6) {
				mContent = textFilterInfo.getText().toString();
			}

			String mappingName = sortItem.getMappingName();
			if (!TextUtils.isEmpty(mappingName)) {
				switch (mappingName) {
					case "tel":
					case "compTel":
					case "fax":
					case "compFax":
					case "mobile":
						// Removes dashes from phone-like fields, so the stored label has none of
						// the separators the watcher may show.
						mContent = mContent.replaceAll("\\-", "");
						break;
				}
			}

			filterItemValue.setLabel(mContent);
			filterItemValues.add(filterItemValue);
			// Empty content clears the selection. Type 4 is the exception: it still sends a value
			// with an empty label.
			if (fType != 4 && !StringUtils.hasLength(mContent)) {
				filterItemValues = null;
			}
			sortItem.setSelItemValue(filterItemValues);
			intent.putExtra("data", sortItem);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	@Override
	protected void findView() {
		super.findView();
		textFilterInfo = findViewById(R.id.text_filter_info);
		saleFilterInfo = findViewById(R.id.sale_filter_info);
	}

	@Override
	protected int getLayoutResID() {
		return R.layout.text_filter;
	}
}
