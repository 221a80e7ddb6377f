/*
 * Edits an opportunity's discount as a percentage and saves it to the server. onCreate fills the
 * field from the "currentDiscount" extra (100 when absent) and takes the opportunity id from "id"
 * (-1 when absent). The save button parses and range-checks the text, then httpDiscount posts it.
 * On success the activity finishes with RESULT_OK and the new value under "currentDiscount"; on
 * failure it only closes the progress dialog and stays open.
 */
package com.elvania.crm.activity.opportunity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import retrofit.RetrofitError;

/**
 * 修改折扣 单位为%
 */
public class OppoProductDiscountActvity extends CommonActivity {

    private EditText etDiscount; // 折扣
    private Double currentDiscount;
    private Long mOppoId;
    
    /**
     * Static, so a new save cancels a still-pending save from any instance of this screen, not
     * only this one.
     */
    public static RequestResult<Object> discountRequestResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        getTopbarTitle().setText(R.string.oppo_product_discount);
        setTvRightNextText(R.string.save);

        currentDiscount = getIntent().getDoubleExtra("currentDiscount", 100);
        mOppoId = getIntent().getLongExtra("id", -1);
        // Shows the value in Double form, e.g. "100.0", with the cursor placed at the end.
        etDiscount.setText(String.valueOf(currentDiscount));
        etDiscount.setSelection(etDiscount.getText().length());
    }

    @Override
    protected void findView() {
        super.findView();
        etDiscount = (EditText) findViewById(R.id.et_discount);
        etDiscount.requestFocus();
    }

    @Override
    protected void setListener() {
        super.setListener();
        etDiscount.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clears a field holding only ".", so a leading dot cannot remain on its own.
                if (".".equals(s.toString())) {
                    etDiscount.setText("");
                }
            }
        });
    }

    @Override
    protected void onTvLeftClick() {
        finish();
    }

    @Override
    protected void onTvRightNextClick() {
        try {
            // Empty or unparsable text shows the range tip and stops before any request is made.
            currentDiscount = Double.valueOf(etDiscount.getText().toString());
        } catch (NumberFormatException e) {
            showToast(R.string.oppo_product_discount_rang);
            return;
        }
        // The bounds are inclusive: 0 and 100 are accepted, 120 or -5 are rejected with the range
        // tip.
        if (currentDiscount < 0 || currentDiscount > 100) {
            showToast(R.string.oppo_product_discount_rang);
        } else {
            httpDiscount();
        }
    }

    private void httpDiscount() {
        if (discountRequestResult != null) {
            discountRequestResult.cancle();
            discountRequestResult = null;
        }
        
        showDialog();
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("oppoId", mOppoId + "");
        // The discount is sent in Double string form, e.g. 85.5 becomes "85.5".
        paramsMap.put("discount", currentDiscount + "");
        paramsMap.put("CONSTANT_OWNERID", employeeId + "");
        // The response is read as a raw Result, and its body is ignored on success.
        discountRequestResult = HttpRequestProxy.getInstance().request((Type) Result.class,
                R.string.action_oppo_updateDiscount, paramsMap, new SubRequestCallback<Object>() {

                    @Override
                    public void success(Object result) {
                        // Returns the value the user entered, not one read back from the server,
                        // so the caller sees exactly what was saved.
                        Utils.dismissDialog();
                        Intent intent = new Intent();
                        intent.putExtra("currentDiscount", currentDiscount);
                        setResult(RESULT_OK, intent);
                        finish();
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        Utils.dismissDialog();
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        Utils.dismissDialog();
                    }
                }, true);
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.oppo_product_discount;
    }

}
