/*
 * Shows one product line of an opportunity or contract, and lets the user create, edit or delete
 * it. onCreate reads the launch extras and picks one of three modes: create, contract line, or
 * plain opportunity product. The contract-line mode applies when the module is the contract module
 * or when Utils.getList() is non-empty. Two TextWatchers in setListener keep the total in step as
 * the count or price is typed, and share the price field with edit and saveProduct. Contract lines
 * and new lines are returned to the caller through the result Intent, or changed in the shared
 * list in place. Opportunity products are updated or deleted through HttpRequestProxy requests.
 */
package com.elvania.crm.activity.opportunity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.activity.contract.ContractSelectProductActivity;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.PopModel;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.contract.ContractProductInfo;
import com.elvania.crm.data.model.opportunity.OppoProduct;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.UserInfoUtil;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.ViewHelper;
import com.elvania.crm.util.opportunity.OppoUtil;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.crm.widget.popupwindow.NormalListPopupWindow;
import com.elvania.crm.widget.popupwindow.PopupWindowFactory;
import com.elvania.saas.crm.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

public class OppoProductDetailActivity extends CommonActivity implements View.OnClickListener {

    private TextView productName;

    /** 产品参考价 */
    private TextView productReferPrice;

    private TextView mPriceUnit;

    private TextView mReferUnit;

    private View referPriceLayout;

    private View editPriceLayout;

    private View priceLayout;

    private View contractTotalLayout;

    private View totalLayout;

    /** 产品单价 */
    private TextView productPrice;

    /** 产品单价，编辑使用 */
    private EditText contractProductPrice;

    private TextView contractProductPriceNew;

    /** 产品总价 */
    private TextView productTotal;

    private TextView contractProductTotal;

    private TextView contractProductTotalNew;

    private TextView mTotalUnit;

    /** 产品数量 */
    private EditText productCount;

    private TextView productCountNew;

    /** 产品数量单位 */
    private TextView productUnit;

    /** 描述 */
    private TextView productDescribe;

    private List<PopModel> popItems;

    /**
     * Switches the top-bar right button from the add menu to the save action; the menu's edit
     * entry sets it to true.
     */
    private boolean isEdit;

    /**
     * Create mode: a new line is built from a product the user picks, and the right button calls
     * saveProduct.
     */
    private boolean isCreat;

    /**
     * With isEdit false, this turns the create layout into a read-only view: count and price are
     * disabled and greyed.
     */
    private boolean isDelContract;

    /**
     * Sent as the oppoId parameter of the delete and update requests; it is -1 when the extra is
     * missing.
     */
    private Long oppoId;

    /**
     * Index into Utils.getList() of the contract line shown; edit and delete read or remove the
     * entry at this index.
     */
    private int mPosition;

    /**
     * Product id sent as productId in the delete and update requests; it is filled from whichever
     * model onCreate loads.
     */
    private Long id;

    /**
     * Unit price used for totals; the watchers overwrite it with the parsed text of the price
     * field, and edit stores it as the sale price.
     */
    private double price;

    private long itemid;

    /** 产品名称所在的行 */
    private View nameLayout;

    /**
     * Products returned by the product picker; only the first is used. saveProduct refuses to save
     * while this is null.
     */
    private List<OppoProduct> mSelectedItems;

    /**
     * Count unit shown next to the quantity; it is replaced by the unit returned from the product
     * picker.
     */
    private String mNumUnit = "个";

    /** 产品明细 */
    private View desLayout;

    private NormalListPopupWindow rightPopupWindow;

    private OppoProduct oppoProduct;

    private ContractProductInfo contractProductInfo;

    private boolean isDetail;

    private String module;

    /**
     * When set, the read-only unit price is drawn in red.
     */
    private boolean approvalFlag;

    /**
     * When set, both TextWatchers skip all clearing, truncation and total recalculation.
     */
    private boolean approvalModify;

    /**
     * Passed through unchanged into the result of saveProduct.
     */
    private String discount;

    /**
     * Currency unit appended to prices and totals; the watchers remove it again before parsing a
     * price.
     */
    private String unit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The views bound in findView are used directly after this call, so they must be bound by
        // the time it returns.
        super.onCreate(savedInstanceState);
        getTopbarTitle().setText(R.string.oppo_product_detail);
        setTvLeft(0, R.mipmap.common_back);
        isEdit = getIntent().getBooleanExtra("isEdit", false);
        isCreat = getIntent().getBooleanExtra("isCreat", false);
        isDetail = getIntent().getBooleanExtra("isDetail", false);
        isDelContract = getIntent().getBooleanExtra("isDelContract", false);
        oppoId = getIntent().getLongExtra("oppoId", -1);
        module = getIntent().getStringExtra("module");
        discount = getIntent().getStringExtra("discount");

        unit = getIntent().getStringExtra("unit");
        approvalModify = getIntent().getBooleanExtra("approvalModify", false);
        // A missing or empty unit extra falls back to UserInfoUtil.unit.
        if (!StringUtils.hasLength(unit)) {
            unit = UserInfoUtil.unit;
        }
        approvalFlag = getIntent().getBooleanExtra("approvalFlag", false);
        mPosition = getIntent().getIntExtra("position", 0);
        // Create mode only switches to the editable layout; no product data is loaded until one is
        // picked in onClick/onActivityResult.
        if (isCreat) {
            initCreatView();
        } else {
            // Edit mode turns the right button into save. View mode shows the add menu, except for
            // the contract module, and locks the count when the shared list is empty.
            if (isEdit) {
                setTvRightNextText(R.string.save);
                productCount.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            } else {
                if (!Common.Module.CONTRACT.getName().equals(module)) {
                    setTvRightNextDraw(R.mipmap.common_add);
                }
                if (Utils.getList().size() <= 0) {
                    productCount.setEnabled(false);
                    productCount.setFocusable(false);
                }
            }
            // Contract path: the line comes from the contractProduct extra and is shown in the
            // editable create layout, whose price field holds the sale price.
            if (Common.Module.CONTRACT.getName().equals(module) || Utils.getList().size() > 0) {
                // 合同相关内容
                contractProductInfo = (ContractProductInfo) getIntent().getSerializableExtra("contractProduct");
                if (null != contractProductInfo) {
                    initCreatView();
                    // The count goes through String.valueOf before BigDecimal so that, for
                    // example, 2.5 prints as 2.5 and not as the binary expansion of the double.
                    String productPriceStr = OppoUtil.numberFormat(new BigDecimal(contractProductInfo.getSalePrice()),
                            "###,###.00");
                    double number = contractProductInfo.getNumber();
                    BigDecimal bd = new BigDecimal(String.valueOf(number));
                    double totalCount = contractProductInfo.getSalePrice() * contractProductInfo.getNumber();
                    String totalCountStr = OppoUtil.numberFormat(new BigDecimal(totalCount), "###,###.00");
                    // Modify type 1 marks a line with pending changes. Each changed value is shown
                    // with the old text struck through and the new text beside it. Values that did
                    // not change are shown as plain text only.
                    if (contractProductInfo.getModifyType() == 1) {
                        if (contractProductInfo.getSalePrice() != contractProductInfo.getSalePriceNew()) {
                            String productPriceNewStr = OppoUtil.numberFormat(
                                    new BigDecimal(contractProductInfo.getSalePriceNew()), "###,###.00");
                            contractProductPriceNew.setVisibility(View.VISIBLE);
                            setModify(contractProductPrice, contractProductPriceNew, productPriceStr, productPriceNewStr);
                        } else {
                            contractProductPrice.setText(productPriceStr);
                        }
                        double numberNew = contractProductInfo.getNumberNew();
                        BigDecimal bd2 = new BigDecimal(String.valueOf(numberNew));
                        // Doubles are compared exactly, so 3.0 against 3.0 shows one plain value,
                        // while 3.0 against 3.5 shows "3.0" struck through next to "3.5".
                        if (number != numberNew) {
                            productCountNew.setVisibility(View.VISIBLE);
                            setModify(productCount, productCountNew, bd.toPlainString(), bd2.toPlainString());
                        } else {
                            productCount.setText(bd.toPlainString());
                        }
                        // The new total uses the new price and the new count. With price 10 to 12
                        // and count 2 to 3, the totals 20 and 36 differ and both are shown.
                        double totalCountNew = contractProductInfo.getSalePriceNew()
                                * contractProductInfo.getNumberNew();
                        if (totalCount != totalCountNew) {
                            String totalCountNewStr = OppoUtil.numberFormat(new BigDecimal(totalCountNew), "###,###.00");
                            contractProductTotalNew.setVisibility(View.VISIBLE);
                            setModify(contractProductTotal, contractProductTotalNew, String.format(getString(R.string.oppo_product_totalCount), totalCountStr),
                                    String.format(getString(R.string.oppo_product_totalCount), totalCountNewStr));
                        }
                    } else {
                        // No pending change: the editable price and the contract total get the
                        // formatted values directly, and the read-only views are filled as well.
                        contractProductPrice.setText(String.format(getString(R.string.oppo_product_totalCount), productPriceStr));
                        productPrice.setText(String.format(getString(R.string.oppo_product_totalCountStr), productPriceStr +unit));
                        productCount.setText(bd.toPlainString());
                        productTotal.setText(String.format(getString(R.string.oppo_product_totalCountStr), totalCountStr +unit));
                        contractProductTotal.setText(String.format(getString(R.string.oppo_product_totalCount), totalCountStr +unit));
                    }
                    // Totals computed later by the watchers start from this sale price until the
                    // price field is edited.
                    price = contractProductInfo.getSalePrice();
                    id = contractProductInfo.getProductId();
                    productName.setText(contractProductInfo.getProductName());
                    if (approvalFlag) {
                        productPrice.setTextColor(getResources().getColor(R.color.red));
                    }
                    String productReferPriceStr = OppoUtil.numberFormat(
                            new BigDecimal(contractProductInfo.getReferPrice()), "###,###.00");
                    productReferPrice.setText(String.format(getString(R.string.oppo_product_totalCount), productReferPriceStr));
                    productUnit.setText(contractProductInfo.getUnit());
                    productDescribe.setText(contractProductInfo.getFdescribe());

                    // When a modified line keeps the same total, setModify was not called for the
                    // total, so the old total is written here as plain text.
                    if (contractProductInfo.getModifyType() == 1 && totalCount == contractProductInfo.getSalePriceNew()
                            * contractProductInfo.getNumberNew()) {
                        contractProductTotal.setText(String.format(getString(R.string.oppo_product_totalCount), totalCountStr));
                    }
                }
            } else {
                // Plain opportunity product: values go into the read-only price and total views,
                // and the unit is appended before formatting into the template.
                oppoProduct = (OppoProduct) getIntent().getSerializableExtra("oppoProduct");
                if (null != oppoProduct) {
                    price = oppoProduct.getPrice();
                    id = oppoProduct.getId();
                    productName.setText(oppoProduct.getName());
                    String productPriceStr = OppoUtil.numberFormat(new BigDecimal(oppoProduct.getPrice()), "###,###.00") + unit;
                    productPrice.setText(String.format(getString(R.string.oppo_product_totalCountStr), productPriceStr));
                    productUnit.setText(oppoProduct.getUnit());
                    BigDecimal bd = new BigDecimal(oppoProduct.getCount());
                    productCount.setText(bd.toPlainString());
                    // The total uses getDoubleCount while the shown count uses getCount; a price
                    // of 99.5 with count 2 gives 199.00 before the unit is added.
                    double totalCount = oppoProduct.getPrice() * oppoProduct.getDoubleCount();
                    String totalCountStr = OppoUtil.numberFormat(new BigDecimal(totalCount), "###,###.00") + unit;
                    productTotal.setText(String.format(getString(R.string.oppo_product_totalCountStr), totalCountStr));
                    productDescribe.setText(oppoProduct.getFdescribe());
                }
            }
            // Moves the cursor to the end of any prefilled count so typing appends to it.
            if (!TextUtils.isEmpty(productCount.getText().toString().trim())) {
                String count = productCount.getText().toString().trim();
                productCount.setSelection(count.length());
            }
        }
    }

    /**
     * Shows a change pair: the old string gets a strikethrough span over its full length, and the
     * new string gets a colour span, each in its own view.
     */
    private void setModify(TextView oldTv, TextView newTv, String oldStr, String newStr) {
        SpannableString ssOld = new SpannableString(oldStr);
        ssOld.setSpan(new StrikethroughSpan(), 0, ssOld.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        oldTv.setText(ssOld);
        SpannableString ssNew = new SpannableString(newStr);
        ssNew.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.swipe_action_2)), 0, ssNew.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        newTv.setText(ssNew);
    }

    /**
     * Switches to the editable layout: the reference price row, the price input and the contract
     * total are shown, and the read-only price and total rows are hidden. It is called for new
     * lines, for contract lines and again after each product pick.
     */
    private void initCreatView() {
        mReferUnit.setText(unit);
        mTotalUnit.setText(unit);
        mPriceUnit.setText(unit);
        referPriceLayout.setVisibility(View.VISIBLE);
        priceLayout.setVisibility(View.GONE);
        editPriceLayout.setVisibility(View.VISIBLE);
        contractTotalLayout.setVisibility(View.VISIBLE);
        totalLayout.setVisibility(View.GONE);
        contractProductPrice.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        contractProductPrice.setTextColor(getResources().getColor(R.color.color_000000));
        // New lines start with a count of 1; in edit mode the existing count is kept.
        if (!isEdit) {
            String text = "1";
            productCount.setText(text);
            productCount.setSelection(text.length());
        }
        productCount.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        productCount.setTextColor(getResources().getColor(R.color.color_000000));
        // Outside detail mode the name row gets a grey arrow and opens the product picker on
        // click.
        if (!isDetail) {
            Drawable grayArrow = getResources().getDrawable(R.mipmap.icon_mail_arrow_gray_normal);
            // setCompoundDrawables needs explicit bounds; without them the arrow has zero size and
            // is not drawn.
            grayArrow.setBounds(0, 0, grayArrow.getMinimumWidth(), grayArrow.getMinimumHeight());
            productName.setCompoundDrawables(null, null, grayArrow, null);
            nameLayout.setOnClickListener(this);
        }
        ViewHelper.hideKeyboard(contractProductPrice);
        ViewHelper.hideKeyboard(productCount);
        productName.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        productName.setHint(getResources().getString(R.string.customer_required));
        // Resets the count unit to mNumUnit, which after a pick holds the unit returned by the
        // picker.
        productUnit.setText(mNumUnit);
        // The title says create or edit and the right button saves. Only the deleted-contract case
        // without edit skips this and locks the inputs.
        if (!isDelContract) {
            if (!isEdit) {
                getTopbarTitle().setText(R.string.oppo_product_creat);
            } else {
                getTopbarTitle().setText(R.string.oppo_product_edit);
            }
            setTvRightNextText(R.string.save);
        } else {
            if (!isEdit) {
                getTopbarTitle().setText(R.string.oppo_product_detail);
                productCount.setEnabled(false);
                productCount.setFocusable(false);
                productCount.setTextColor(getResources().getColor(R.color.color_999999));
                contractProductPrice.setEnabled(false);
                contractProductPrice.setFocusable(false);
                contractProductPrice.setTextColor(getResources().getColor(R.color.color_999999));
                productName.setClickable(true);
            }
        }
    }

    @Override
    protected void findView() {
        super.findView();
        productName = (TextView) findViewById(R.id.product_name);
        productReferPrice = (TextView) findViewById(R.id.product_refer_price);
        referPriceLayout = findViewById(R.id.product_refer_price_layout);
        editPriceLayout = findViewById(R.id.product_price_layout);
        priceLayout = findViewById(R.id.product_price_ll);
        nameLayout = findViewById(R.id.product_name_layout);
        desLayout = findViewById(R.id.product_des);
        contractTotalLayout = findViewById(R.id.contract_product_total_layout);
        totalLayout = findViewById(R.id.product_total_layout);
        productPrice = (TextView) findViewById(R.id.product_price);
        productUnit = (TextView) findViewById(R.id.product_unit);
        productCount = (EditText) findViewById(R.id.product_count);
        productCountNew = (TextView) findViewById(R.id.tv_product_count_new);
        contractProductPrice = (EditText) findViewById(R.id.product_price_edit);
        contractProductPriceNew = (TextView) findViewById(R.id.tv_product_price_new);
        productTotal = (TextView) findViewById(R.id.product_total);
        contractProductTotal = (TextView) findViewById(R.id.contract_product_total);
        contractProductTotalNew = (TextView) findViewById(R.id.tv_contract_product_total_new);
        productDescribe = (TextView) findViewById(R.id.product_describe);
        mReferUnit = (TextView) findViewById(R.id.product_refer_unit);
        mPriceUnit = (TextView) findViewById(R.id.product_price_unit);
        mTotalUnit = (TextView) findViewById(R.id.contract_product_unit);
    }

    @Override
    protected void setListener() {
        super.setListener();
        // Recalculates the total on each count change. Setting the text inside onTextChanged calls
        // this watcher again with the new text.
        productCount.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!approvalModify) {
                    // A lone "." is cleared, because parsing it as a number would fail.
                    if (null != s && ".".equals(s.toString())) {
                        productCount.setText("");
                        return;
                    }
                    // 数量最多保留两位小数
                    if (s.toString().contains(".")) {
                        // Keeps at most two decimals. For "3.14159", indexOf(".") is 1 and 7 - 1 -
                        // 1 = 5 > 2, so the text becomes subSequence(0, 4) = "3.14" and the cursor
                        // moves to its end.
                        if (s.length() - 1 - s.toString().indexOf(".") > 2) {
                            s = s.toString().subSequence(0, s.toString().indexOf(".") + 3);
                            productCount.setText(s);
                            productCount.setSelection(s.length());
                        }
                    }
                    String keyString = null;
                    if (StringUtils.hasLength(s)) {
                        keyString = s.toString();
                    }
                    if (StringUtils.hasLength(keyString)) {
                        // When the price field has text, the price is re-read from it. Splitting
                        // on commas joins "1,234.50" into "1234.50", and the unit is removed
                        // before parsing.
                        if (!TextUtils.isEmpty(contractProductPrice.getText().toString().trim())) {
                            String productPrice = contractProductPrice.getText().toString().trim();
                            StringBuilder sb = new StringBuilder();
                            String[] strArr = productPrice.toString().split(",");
                            for (String str : strArr) {
                                sb.append(str);
                            }
                            price = Double.valueOf(sb.toString().replace(unit, ""));
                        }
                        // An empty count skips this block, so the total text keeps its last value
                        // until afterTextChanged writes zero.
                        double totalCount = price * Double.valueOf(keyString);
                        String totalCountStr = OppoUtil.numberFormat(new BigDecimal(totalCount), "###,###.00");
                        productTotal.setText(String.format(getString(R.string.oppo_product_totalCountStr), totalCountStr));
                        // Both total views are written, so the read-only total and the contract
                        // total agree whichever layout is visible.
                        contractProductTotal.setText(totalCountStr);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty count resets the contract total to zero, formatted like any other
                // total.
                if (productCount.getText().toString().equals("")) {

                    contractProductTotal.setText(OppoUtil.numberFormat(new BigDecimal("0"), "###,###.00"));
                }
            }

        });

        // Recalculates the total from the price as it is typed, using the current count.
        contractProductPrice.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!approvalModify) {
                    if (null != s && ".".equals(s.toString())) {
                        contractProductPrice.setText("");
                        return;
                    }
                    String keyString = null;
                    String totalCountStr = "0";
                    if (StringUtils.hasLength(s)) {
                        keyString = s.toString();
                    }

                    if (StringUtils.hasLength(keyString)) {

                        // An empty count is set to "0" first, so the Double.valueOf below has a
                        // number to parse; this also runs the count watcher.
                        if (TextUtils.isEmpty(productCount.getText().toString().trim())) {
                            productCount.setText("0");
                        }
                        StringBuilder sb = new StringBuilder();
                        String[] strArr = s.toString().split(",");
                        for (String str : strArr) {
                            sb.append(str);
                        }
                        // Commas and the unit are removed before parsing. For example, "2,500.00"
                        // times a count of "3" gives 7500.
                        price = Double.valueOf(sb.toString().replace(unit, "").replace(",", ""));
                        totalCountStr = OppoUtil.numberFormat(new BigDecimal(price
                                * Double.valueOf(productCount.getText().toString().trim())), "###,###.00");
                    }
                    // When the price is empty, the contract total gets the raw string "0" and not
                    // the formatted zero.
                    contractProductTotal.setText(totalCountStr);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (contractProductPrice.getText().toString().equals("")) {

                    contractProductTotal.setText(OppoUtil.numberFormat(new BigDecimal("0"), "###,###.00"));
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
        if (isCreat) {
            saveProduct();
        } else {
            if (isEdit) {
                edit();
            } else {
                showAddMenus();
            }
        }
    }

    /**
     * Builds the popup below the common bar from getAddMenus. The positions handled in the
     * listener follow that list's order.
     */
    private void showAddMenus() {
        rightPopupWindow = PopupWindowFactory.createNormalListPopupWindow(this,
                getCommonBar(), getAddMenus());
        rightPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                switch (position) {
                // 编辑
                case 0:
                    // Editing needs the Product update privilege. The early return also skips the
                    // dismiss at the end, so the popup stays open.
                    boolean update = DataUtils.isPrivileged("Product", "update", DataUtils.getUserId());
                    if (!update) {
                        Utils.showToast("没有编辑权限");
                        return;
                    }
                    isEdit = true;
                    // For contract lines, the price field is unlocked and filled from the list
                    // entry at mPosition. It is then reformatted with commas, so the price watcher
                    // parses it back into price.
                    if (Utils.getList().size() > 0) {
                        getTopbarTitle().setText(getString(R.string.oppo_product_edit));
                        contractProductPrice.setTextColor(getResources().getColor(R.color.color_000000));
                        productCount.setTextColor(getResources().getColor(R.color.color_000000));
                        productPrice.setVisibility(View.GONE);
                        contractProductPrice.setVisibility(View.VISIBLE);
                        productUnit.setVisibility(View.VISIBLE);
                        contractProductPrice.setEnabled(true);
                        contractProductPrice.setFocusable(true);
                        contractProductPrice.setFocusableInTouchMode(true);
                        contractProductPrice.requestFocus();
                        ContractProductInfo oppoProduct = (ContractProductInfo) Utils.getList().get(mPosition);
                        contractProductPrice.setText(oppoProduct.getSalePrice() + "");
                        ViewHelper.showKeyboard(productCount);
                        contractProductPrice.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                        contractProductPrice.setText(OppoUtil.numberFormat(new BigDecimal(contractProductPrice.getText().toString().replace(unit, "").replace(",", "")),
                                "###,###.00"));
                        productName.setClickable(false);
                    }
                    // For both kinds of product the count is unlocked and focused and the button
                    // becomes save; the next right click then goes to edit.
                    setTvRightNext(R.string.save, 0);
                    productCount.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    productCount.setEnabled(true);
                    productCount.setFocusable(true);
                    productCount.setFocusableInTouchMode(true);
                    productCount.requestFocus();
                    ViewHelper.showKeyboard(productCount);
                    break;
                // 删除
                case 1:
                    // Deleting needs the Product delete privilege and a confirmation.
                    boolean delete = DataUtils.isPrivileged("Product", "delete", DataUtils.getUserId());
                    if (!delete) {
                        Utils.showToast("没有删除权限");
                        return;
                    }
                    final ConfirmDialog confirmDialog = new ConfirmDialog(OppoProductDetailActivity.this);
                    confirmDialog.setMessageText(getString(R.string.oppo_product_delete_msg));
                    confirmDialog.setShowConfirm(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Contract lines are removed from the shared list only, with
                            // delContractInfo in the result; opportunity products are deleted on
                            // the server.
                            if (Utils.getList().size() > 0) {
                                Intent intent = new Intent();
                                intent.putExtra("delContractInfo", true);
                                setResult(Activity.RESULT_OK, intent);
                                Utils.getList().remove(mPosition);
                                showToast(R.string.oppo_product_del_success);
                                finish();
                            } else {
                                confirmDialog.dismiss();
                                delete();
                            }
                        }
                    });
                    confirmDialog.show();
                    break;
                }
                rightPopupWindow.dismiss();
            }
        });
    }

    /**
     * Built once and cached. Entry 0 is edit and entry 1 is delete, matching the switch in
     * showAddMenus.
     */
    private List<PopModel> getAddMenus() {
        if (popItems == null) {
            popItems = new ArrayList<PopModel>();
            popItems.add(new PopModel(getResources().getString(R.string.edit), R.mipmap.edit_white));
            popItems.add(new PopModel(getResources().getString(R.string.delete), R.mipmap.delete_white));
        }
        return popItems;
    }

    /**
     * Sends the delete request for this product of the opportunity. The activity closes with
     * RESULT_OK only on success; every callback path closes the progress dialog.
     */
    private void delete() {
        showDialog();
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("oppoId", String.valueOf(oppoId));
        paramsMap.put("productId", String.valueOf(id));
        paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));
        HttpRequestProxy.getInstance().request(Result.class, R.string.action_product_del, paramsMap,
                new SubRequestCallback<Object>() {

                    @Override
                    public void success(Object o) {
                        // The finally block closes the dialog even if showing the toast or
                        // finishing throws.
                        try {
                            showToast(R.string.oppo_product_del_success);
                            setResult(Activity.RESULT_OK);
                            finish();
                        } catch (Exception e) {
                            logger.error("Exception: " + Utils.getStackTrace(e));
                            showToast(R.string.oppo_product_del_fail);
                        } finally {
                            dismissDialog();
                        }
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        dismissDialog();
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        dismissDialog();
                    }

                }, true);
    }

    /**
     * Saves changes. A contract line is changed in place in the shared list and the caller is told
     * through editContractInfo. An opportunity product sends its new count to the server.
     */
    private void edit() {
        if (Utils.getList().size() > 0) {
            ContractProductInfo oppoProduct = (ContractProductInfo) Utils.getList().get(mPosition);
            // An empty price field stores a price of 0. Otherwise the price last parsed by a
            // watcher, or loaded in onCreate, is used.
            if (TextUtils.isEmpty(contractProductPrice.getText().toString().trim().replace(",", ""))) {
                price = 0;
            }
            // An empty count becomes "0" so the Double.valueOf below can parse it.
            if (TextUtils.isEmpty(productCount.getText().toString().trim())) {
                productCount.setText("0");
            }
            oppoProduct.setSalePrice(price);
            oppoProduct.setProductName(productName.getText().toString().trim());
            oppoProduct.setNumber(Double.valueOf(productCount.getText().toString().trim()));
            // The line total is the sale price times the count; 12.5 times 4 stores 50.0.
            oppoProduct.setSumProduct(oppoProduct.getSalePrice() * oppoProduct.getNumber());
            Intent intent = new Intent();
            intent.putExtra("editContractInfo", true);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            showDialog();
            Map<String, String> paramsMap = new HashMap<String, String>();
            paramsMap.put("oppoId", String.valueOf(oppoId));
            paramsMap.put("productId", String.valueOf(id));
            // The count is sent as the raw field text, without trimming or parsing.
            paramsMap.put("num", productCount.getText().toString());
            paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));
            HttpRequestProxy.getInstance().request(Result.class, R.string.action_oppo_updateProductNum, paramsMap,
                    new SubRequestCallback<Object>() {

                        @Override
                        public void success(Object o) {
                            showToast(R.string.contacts_save_success);
                            dismissDialog();
                            setResult(Activity.RESULT_OK);
                            finish();
                        }

                        @Override
                        public void responseError(int resultCode, String errorMessage) {
                            dismissDialog();
                        }

                        @Override
                        public void serverFailure(RetrofitError error) {
                            dismissDialog();
                        }

                    }, true);
        }
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.oppo_product_detail;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.product_name_layout:
            ViewHelper.showKeyboard(contractProductPrice);
            Intent intent = new Intent(this, ContractSelectProductActivity.class);
            intent.putExtra("id", itemid);
            intent.putExtra("custId", getIntent().getStringExtra("custId"));
            startActivityForResult(intent, 9016);
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for request 9016 is handled. It takes the picker's unit and the
        // first selected product.
        if (resultCode == Activity.RESULT_OK && requestCode == 9016) {
            mSelectedItems = (List<OppoProduct>) data.getSerializableExtra("selectedItems");
            mNumUnit = data.getStringExtra("unit");
            dealContractData(mSelectedItems.get(0));
        }
    }

    /**
     * Fills the form from a picked product: its price becomes both the sale price and the
     * reference price, and the total is recomputed from the current count.
     */
    private void dealContractData(OppoProduct oppoProduct) {
        if (null != oppoProduct) {
            price = oppoProduct.getPrice();
            // initCreatView runs again and resets the unit text; the next line writes the picked
            // unit back.
            initCreatView();
            productUnit.setText(mNumUnit);
            String productPriceStr = OppoUtil
                    .numberFormat(new BigDecimal(oppoProduct.getPrice()), "###,###.00");
            // Setting the price text runs the price watcher, which parses it back into price.
            contractProductPrice.setText(productPriceStr);
            contractProductPrice.setSelection(productPriceStr.length());
            productReferPrice.setText(productPriceStr);
            productName.setText(oppoProduct.getName());
            // The count is parsed as a decimal: the "1" set by initCreatView stays 1, and
            // anything below 1 becomes 0.
            BigDecimal count = new BigDecimal(productCount.getText().toString());
            if (count.compareTo(BigDecimal.ONE) < 0) {
                count = BigDecimal.ZERO;
            }
            productCount.setText(count + "");
            productCount.setSelection((count + "").length());
            productDescribe.setText(oppoProduct.getFdescribe());
            // The total uses the product price times the cleaned count, for example 80 times 2
            // gives 160.
            double totalCount = oppoProduct.getPrice()
                    * Double.valueOf(productCount.getText().toString().trim());
            String totalCountStr = OppoUtil.numberFormat(new BigDecimal(totalCount), "###,###.00");
            contractProductTotal.setText(totalCountStr);
        }
    }

    /**
     * Builds a new contract line from the first picked product and returns it as OppoProductInfo,
     * together with the discount extra.
     */
    private void saveProduct() {
        if (null == mSelectedItems) {
            showToast("产品未选择，请选择产品");
        } else {
            Intent intent = new Intent();
            ContractProductInfo oppoProduct = new ContractProductInfo();
            oppoProduct.setProductName(productName.getText().toString().trim());
            oppoProduct.setProductId(mSelectedItems.get(0).getId());
            // The reference price is the selected product's price. The sale price below is parsed
            // from the text in the price field.
            oppoProduct.setReferPrice(mSelectedItems.get(0).getPrice());
            oppoProduct.setUnit(mNumUnit);
            // Empty price or count fields are set to "0" first, so the Double.valueOf calls below
            // parse 0 rather than empty text.
            if (TextUtils.isEmpty(contractProductPrice.getText().toString().trim().replace(",", ""))) {
                contractProductPrice.setText("0");
            }
            if (TextUtils.isEmpty(productCount.getText().toString().trim())) {
                productCount.setText("0");
            }
            oppoProduct.setNumber(Double.valueOf(productCount.getText().toString().trim()));
            // Commas are removed before parsing; a price shown as "1,200.00" is saved as 1200.0.
            oppoProduct.setSalePrice(Double.valueOf(contractProductPrice.getText().toString().trim().replace(",", "")));
            intent.putExtra("OppoProductInfo", oppoProduct);
            intent.putExtra("discount", discount);
            setResult(Activity.RESULT_OK, intent);
            showToast("保存成功");
            finish();
        }
    }
}
