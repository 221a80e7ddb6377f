/*
 * Screen for entering a numeric range for a list filter. It receives a FilterItem in the "data"
 * extra and pre-fills start and end from the label of its selected value. On confirm it validates
 * the two fields, encodes them as "a~b", "a以上" (a and above) or "b以下" (b and below), and returns
 * the FilterItem with that single value under "data" with RESULT_OK. The label it writes back is
 * the same format getStartNumAndEndNum parses, so reopening the screen restores the previous
 * range.
 */
package com.elvania.crm.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elvania.crm.data.model.customer.FilterItem;
import com.elvania.crm.data.model.customer.FilterItemValue;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

public class TwoRowActivity extends CommonActivity {

    @BindView(R.id.filter_two_row_start_et)
    EditText mStartEt;
    @BindView(R.id.filter_two_row_end_et)
    EditText mEndEt;

    private String startNum;
    private String endNum;

    private String titleName; // 标题名次
    /**
     * Must be present in the intent, because initView and handleIsInputNum dereference it without
     * a null check.
     */
    private FilterItem sortItem; // 详情数据


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);
        handleIntent(getIntent());
        initView();
        handleFocus();
    }

    private void handleFocus() {
        // Posted so focus and cursor placement run after onCreate finishes. Placing the cursor at
        // the end leaves it after any pre-filled text.
        new Handler().post(new Runnable() {
            public void run() {
                mStartEt.requestFocus();
                if (null != mStartEt.getText())
                    mStartEt.setSelection(mStartEt.getText().length());
            }
        });
    }

    private void handleIntent(Intent intent) {
        titleName = intent.getStringExtra("titleName");
        sortItem = (FilterItem) intent.getSerializableExtra("data");

        if (null != sortItem) {
            // Fills startNum and endNum before the fields are set; a missing side leaves that
            // field empty.
            getStartNumAndEndNum(sortItem);
            if (!TextUtils.isEmpty(startNum)) {
                mStartEt.setText("" + startNum);
            }
            if (!TextUtils.isEmpty(endNum)) {
                mEndEt.setText("" + endNum);
            }
        }
    }

    private void getStartNumAndEndNum(FilterItem sortItem) {
        String numLabel = null;
        if (sortItem.getSelItemValue() != null) {
            FilterItemValue filterItemValue = null;
            // Only the last non-null selected value counts, because each pass overwrites numLabel.
            for (int x = 0; x < sortItem.getSelItemValue().size(); x++) {
                filterItemValue = sortItem.getSelItemValue().get(x);
                if (filterItemValue != null) {
                    numLabel = sortItem.getSelItemValue().get(x).getLabel();
                }
            }
            if (null != numLabel) {
                // Examples: "10~20" splits into "10" and "20". "10以上" has no "~", so the split
                // yields one piece and the suffix check below sets start to "10". "5以下" sets end
                // to "5".
                String[] numStr = numLabel.split("~");
                if (numStr != null && numStr.length > 1) {
                    startNum = numStr[0];
                    endNum = numStr[1];
                }
                if (numLabel.contains("以上")) {
                    startNum = numLabel.replace("以上", "");
                }
                if (numLabel.contains("以下")) {
                    endNum = numLabel.replace("以下", "");
                }
            }
        }
    }

    private void initView() {
        setTvLeft(0, R.mipmap.common_back);
        setTvRightNextText(R.string.confirm);
        // The bar title comes from the FilterItem label rather than the titleName extra.
        getTopbarTitle().setText(sortItem.getLabel() + "");
        handleIsInputNum();
    }

    private void handleIsInputNum() {
        // Only the filter labelled "净赚金额" (net profit amount) accepts a minus sign; every other
        // filter allows digits only.
        if ("净赚金额".equals(sortItem.getLabel())) {
            mStartEt.setKeyListener(DigitsKeyListener.getInstance("0123456789-"));
            mEndEt.setKeyListener(DigitsKeyListener.getInstance("0123456789-"));
        } else {
            mStartEt.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
            mEndEt.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        }
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.filter_two_row_layout;
    }

    @Override
    protected void onTvLeftClick() {
        super.onTvLeftClick();
        finish();
    }

    @Override
    protected void onTvRightNextClick() {
        super.onTvRightNextClick();

        String resultData = handleConfirm(mStartEt.getText().toString(), mEndEt.getText().toString());
        if (!TextUtils.isEmpty(resultData)) {
            List<FilterItemValue> filterItemValues = new ArrayList<>();
            FilterItemValue filterItemValue = new FilterItemValue();
            // An empty end field gives a result like "100~", which becomes "100以上". An empty start
            // field gives "~50", which becomes "50以下". Both empty cannot reach here, because
            // handleConfirm returns null.
            if ("~".toCharArray()[0] == resultData.charAt(resultData.length() - 1)) {
                resultData = mStartEt.getText().toString() + "以上";
            }
            if ("~".toCharArray()[0] == resultData.charAt(0)) {
                resultData = mEndEt.getText().toString() + "以下";
            }
            filterItemValue.setLabel(resultData);
            filterItemValues.add(filterItemValue);
            // Replaces any earlier selection with exactly one value holding the new label.
            sortItem.setSelItemValue(filterItemValues);

            Intent intent = new Intent();
            intent.putExtra("data", sortItem);

            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Returns null, and shows a toast, when both fields are empty, either filled field is not a
     * valid number, or start is greater than end.
     * Otherwise it returns "start~end", with either side possibly empty.
     */
    private String handleConfirm(String startNumStr, String endNumStr) {
        // 2个输入框内容都为空，toash：开始区间和结束区间不能全为空
        if (TextUtils.isEmpty(startNumStr) && TextUtils.isEmpty(endNumStr)) {
            Utils.showToast("开始区间和结束区间不能全为空");
        } else {
            // 2个输入框内容都不为空,开始区间不能大于结束区间
            if (!TextUtils.isEmpty(startNumStr) && !TextUtils.isEmpty(endNumStr)) {
                // Compared as longs only when both fields are filled. A single-sided range is not
                // checked.
                try {
                    // Because the minus key is allowed for one filter, input such as "5-3" reaches
                    // here and parseLong rejects it. Example: start "30" and end "20" show the
                    // start-greater-than-end toast.
                    if (Long.parseLong(startNumStr) > Long.parseLong(endNumStr)) {
                        Utils.showToast("开始区间不能大于结束区间");
                        return null;
                    }
                } catch (NumberFormatException e) {
                    Utils.showToast("请输入有效的数字");
                    return null;
                }
            }
            return startNumStr + "~" + endNumStr;
        }
        return null;
    }

}
