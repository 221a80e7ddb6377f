/*
 * Shows the products attached to an opportunity or a contract, with a total amount, a discount
 * percentage and the discounted actual amount. onActivityCreated picks one of three paths: add
 * mode builds the list from the locally held list returned by Utils.getList() and the passed
 * discount, approval-modify mode compares the old and new product lists from the arguments, and
 * the normal path loads the list from the server with an action chosen by module. Child screens
 * for selecting, viewing, editing, creating products and changing the discount report back through
 * onActivityResult, which either reloads, rebuilds from the local list, or appends a created
 * product. The fields totalCount, actualCount and the discount values hold the last computed
 * figures, and every path that changes the discount recomputes actualCount from the stored
 * totalCount. Leaving the screen returns the contract total text, the edited discount and the
 * actual amount to the calling activity.
 */
package com.elvania.crm.fragment.opportunity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.opportunity.OppoProductDetailActivity;
import com.elvania.crm.activity.opportunity.OppoProductDiscountActvity;
import com.elvania.crm.activity.opportunity.OppoSelectProductActivity;
import com.elvania.crm.adapter.contract.ContractProductAdapter;
import com.elvania.crm.adapter.contract.ContractProductInfoAdapter;
import com.elvania.crm.adapter.opportunity.OppoProductAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.constant.RequestCode;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.contract.ContractProductInfo;
import com.elvania.crm.data.model.opportunity.OppoProduct;
import com.elvania.crm.data.model.opportunity.OppoProductInfo;
import com.elvania.crm.fragment.CommonFragment;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.ViewHelper;
import com.elvania.crm.util.opportunity.OppoUtil;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.crm.widget.swipeLayout.SwipeLayoutAdapter;
import com.elvania.saas.crm.R;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit.RetrofitError;

/**
 * @ClassName: OppoProductFragment
 * @Description: 商机相关产品
 */
public class OppoProductFragment extends CommonFragment implements SwipeLayoutAdapter.ItemClickListener<OppoProduct>,
        View.OnClickListener {

    /**
     * Single list view shared by all three adapters; whichever adapter was set last decides how
     * rows look and which click listener runs.
     */
    private PullToRefreshListView relatedinfoList;

    /**
     * Record id read from the arguments with a default of -1; it is sent as the request id and
     * passed on to every child screen.
     */
    private Long itemid;

    /**
     * Compared with the contract module name to choose between the contract and opportunity
     * endpoints, adapters and totals.
     */
    private String module;

    /**
     * Opportunity adapter, created on the first showData call and then only refilled.
     */
    private OppoProductAdapter adapter;

    public TextView totalAmount;

    public TextView actualAmount;

    public TextView tvDiscount;

    public LinearLayout rootView;

    /**
     * Sum of price times quantity from the last list shown; each discount change multiplies this
     * stored value rather than summing the list again.
     */
    private double totalCount;

    /**
     * Discounted amount, always totalCount times a percentage divided by 100.
     */
    private double actualCount;

    private RelativeLayout rlTotal;

    private RelativeLayout rlDiscount;

    private String unit;

    /**
     * Discount percentage as a double, where 100 means no reduction; it is also sent to the
     * discount screen as the starting value.
     */
    private double currentDiscount;

    /**
     * Locally held contract products taken from Utils.getList() on creation; products created in
     * the detail screen are appended here.
     */
    private List<ContractProductInfo> mContractProducts;

    private ContractProductInfoAdapter contractProductInfoAdapter;

    private EditText edDiscount;

    public ViewGroup parentView;

    private LinearLayout llActualAmount;

    public TextView contractTotalAmount;

    private LinearLayout contractRlDiscount;

    private String mCustId;

    /**
     * Integer percentage typed in the discount box, kept between 1 and 100 by the text watcher and
     * returned to the caller as "discount".
     */
    private Integer mContractDiscount = 1;

    private boolean isAddProduct;

    /**
     * Discount text from the arguments; add mode strips a "%" suffix and ".0" before parsing it,
     * while approval-modify mode parses it directly as a double.
     */
    private String mDisCount;

    /**
     * Contract products before the change under approval; mergeContractApprovalProduct writes
     * modification data into these objects.
     */
    private List<ContractProductInfo> mProductList;

    /**
     * Contract products after the change under approval, compared with mProductList item by item.
     */
    private List<ContractProductInfo> mProductNewList;

    private String mDiscountNew;

    private boolean approvalFlag;

    private boolean approvalModify;

    private ContractProductAdapter contractProductAdapter;

    /**
     * Set once a returned local list is empty, so showContractData keeps the editable adapter even
     * though mContractProducts holds nothing.
     */
    private boolean mIsClear;

    /**
     * Packs every setting into the fragment arguments; both lists are stored as Serializable, so
     * they must be serializable list types, and employeeId is unboxed by putLong and so must not
     * be null.
     */
    public static OppoProductFragment newInstance(long itemId, Long employeeId, String module, boolean approvalFlag,
            boolean approvalModify, String unit, boolean isAddProduct, String disCount, String discountNew,
            String custId, List<ContractProductInfo> mProducts, List<ContractProductInfo> mProductsNew) {
        OppoProductFragment fragment = new OppoProductFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("itemid", itemId);
        bundle.putLong("employeeId", employeeId);
        bundle.putString("module", module);
        bundle.putString("disCount", disCount);
        bundle.putString("discountNew", discountNew);
        bundle.putString("custId", custId);
        bundle.putBoolean("approvalFlag", approvalFlag);
        bundle.putBoolean("approvalModify", approvalModify);
        bundle.putBoolean("isAddProduct", isAddProduct);
        bundle.putSerializable("productList", (Serializable) mProducts);
        bundle.putSerializable("productNewList", (Serializable) mProductsNew);
        bundle.putString("unit", unit);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Reads the arguments and chooses the display path; findView has already bound the views used
     * here, and the calls on contractRlDiscount, rlDiscount and rlTotal depend on that.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setTvLeft(0, R.mipmap.common_back);
        getTopbarTitle().setText(R.string.oppo_product);

        Bundle bundle = getArguments();
        itemid = bundle.getLong("itemid", -1);
        module = bundle.getString("module");
        mDisCount = bundle.getString("disCount");
        mDiscountNew = bundle.getString("discountNew");
        mCustId = bundle.getString("custId");
        approvalFlag = bundle.getBoolean("approvalFlag", false);
        approvalModify = bundle.getBoolean("approvalModify", false);
        isAddProduct = bundle.getBoolean("isAddProduct", false);
        mProductList = (List<ContractProductInfo>) bundle.getSerializable("productList");
        mProductNewList = (List<ContractProductInfo>) bundle.getSerializable("productNewList");
        unit = bundle.getString("unit");
        if (!StringUtils.hasLength(unit)) {
            unit = unit;
        }
        mContractProducts = Utils.getList();
        if (contractRlDiscount != null) {
            edDiscount.clearFocus();
        }
        // Add mode works without a request: the local list and the passed discount go straight to
        // dealContractData. For example, a discount of "85.0%" splits to "85.0", loses ".0" and
        // parses as 85; a null or non-integer discount here would throw.
        if (isAddProduct) {
            contractRlDiscount.setVisibility(View.VISIBLE);
            rlDiscount.setVisibility(View.GONE);
            rlTotal.setVisibility(View.GONE);
            setTvRightNextDraw(R.mipmap.common_add);
            OppoProductInfo mResult = new OppoProductInfo();
            mResult.setProduct(mContractProducts);
            String[] split = mDisCount.split("%");
            Integer parseInt = Integer.valueOf(split[0].replace(".0", ""));
            mResult.setDiscount(parseInt);
            dealContractData(mResult);
            ViewHelper.hideKeyboard(edDiscount);
        } else {
            // For contracts outside approval-modify mode the editable discount row replaces the
            // summary rows, but the box is made read-only, so mContractDiscount is not changed
            // from this screen.
            if (isContractProduct()) {
                // Approval-modify mode keeps the summary rows, left-aligns them for the two-line
                // old/new values, removes the discount row's icon and stops the click that opens
                // the discount screen.
                if (approvalFlag && approvalModify) {
                    totalAmount.setGravity(Gravity.LEFT);
                    tvDiscount.setGravity(Gravity.LEFT);
                    tvDiscount.setCompoundDrawables(null, null, null, null);
                    llActualAmount.setGravity(Gravity.LEFT);
                    rlDiscount.setClickable(false);
                } else {
                    contractRlDiscount.setVisibility(View.VISIBLE);
                    rlDiscount.setVisibility(View.GONE);
                    rlTotal.setVisibility(View.GONE);
                    edDiscount.setClickable(false);
                    edDiscount.setFocusable(false);
                    edDiscount.setFocusableInTouchMode(false);
                }
            } else {
                // Only opportunities get the add button on this path; it leads to product
                // selection unless approvalFlag is set.
                setTvRightNextDraw(R.mipmap.common_add);
            }

            // Approval-modify mode builds everything from the two argument lists, so no request is
            // sent.
            if (approvalFlag && approvalModify) {
                dealContractApprovalModifyData();
            } else {
                loadData();
            }
        }
    }

    /**
     * 加载数据
     */
    public void loadData() {
        relatedinfoList.showLoading(null);

        int action;
        HashMap<String, String> params = new HashMap<String, String>();
        // 合同相关产品调用不同的接口
        if (Common.Module.CONTRACT.getName().equals(module)) {
            action = R.string.action_contract_loadProducts;
            params.put("contractId", String.valueOf(itemid));
        } else {
            action = R.string.action_oppo_loadProducts;
            params.put("id", String.valueOf(itemid));
        }
        HttpRequestProxy.getInstance().request(new TypeToken<Result<OppoProductInfo>>() {}.getType(), action, params,
                new SubRequestCallback<OppoProductInfo>() {

                    @Override
                    public void success(OppoProductInfo result) {
                        // Success, response errors and server failures all end the pull-to-refresh
                        // state first; only success fills the list.
                        relatedinfoList.onRefreshComplete();
                        relatedinfoList.showEmpty(null);
                        // The same result type is read in two ways: getProduct for contracts and
                        // getProducts for opportunities.
                        if (isContractProduct()) {
                            dealContractData(result);
                        } else {
                            dealOppoData(result);
                        }
                    }

                    @Override
                    public void responseError(int statusCode, String message) {
                        relatedinfoList.onRefreshComplete();
                        // The error view shown here has a click listener, set in setListener, that
                        // calls loadData again.
                        relatedinfoList.showError(null);
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        relatedinfoList.onRefreshComplete();
                        relatedinfoList.showError(null);
                    }
                }, true);
    }

    /**
     * 合同处理
     * @param result
     */
    public void dealContractData(OppoProductInfo result) {
        if (result != null && result.getProduct() != null) {
            getTopbarTitle().setText("合同产品列表");
            showContractData(result.getProduct());
            totalCount = calculateContractTotalCount(result.getProduct());
            // Total formatted with grouping and two decimals plus the price unit, and written to
            // both the summary row and the contract row so either layout shows it.
            String totalCountStr = OppoUtil.numberFormat(new BigDecimal(totalCount), "###,###.00") + unit;
            totalAmount.setText(String.format(getString(R.string.oppo_product_totalCountStr), totalCountStr));
            contractTotalAmount.setText(String.format(getString(R.string.oppo_product_totalCountStr), totalCountStr));

            // currentDiscount is a double, so the summary shows a value such as "85.0%", while the
            // integer copy fills the edit box without the decimal.
            currentDiscount = result.getDiscount();
            contractCurrentDiscount = result.getDiscount();
            tvDiscount.setText(currentDiscount + "%");
            edDiscount.setText((contractCurrentDiscount<=100? contractCurrentDiscount: 100) + "");
            // 折扣超过100时按100计算
            actualCount = (currentDiscount > 100 ? 100 : currentDiscount) * totalCount / 100;
            String actualCountStr = OppoUtil.numberFormat(new BigDecimal(actualCount), "###,###.00") + unit;
            actualAmount.setText(actualCountStr);
        }
    }

    /**
     * Shows the contract before and after the change under approval. When a total, discount or
     * actual amount differs, the old value is shown struck through next to the new one; when it
     * matches, the single value is shown.
     */
    private void dealContractApprovalModifyData() {
        List<ContractProductInfo> mergeProductList = mergeContractApprovalProduct(); //比对两个商品list,将修改状态写入新list

        setOtherContractProductAdapter(mergeProductList);

        // Old and new totals come straight from the argument lists; a null list counts as a total
        // of zero.
        totalCount = calculateContractTotalCount(mProductList);
        String totalCountStr = OppoUtil.numberFormat(new BigDecimal(totalCount), "###,###.00") + unit;
        totalCountNew = calculateContractTotalCount(mProductNewList);
        if (totalCount!=totalCountNew) {
            String totalCountNewStr = OppoUtil.numberFormat(new BigDecimal(totalCountNew), "###,###.00") + unit;
            // Example: "1,000.00" and "1,200.00" become "1,000.00    1,200.00" with the first part
            // struck through and the part after the four spaces coloured.
            SpannableString ssTotal = new SpannableString(totalCountStr+"    "+totalCountNewStr);
            ssTotal.setSpan (new StrikethroughSpan(), 0, (totalCountStr).length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            ssTotal.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.swipe_action_2)), (totalCountStr+"    ").length(), ssTotal.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            totalAmount.setText(ssTotal);
        }else {
            totalAmount.setText(totalCountStr);
        }

        // Both discount strings must be non-null plain numbers here, since they are compared as
        // text and later parsed with Double.valueOf.
        if (!mDisCount.equals(mDiscountNew)) {
            SpannableString ss = new SpannableString(mDisCount+ "%    " + mDiscountNew + "%");
            ss.setSpan (new StrikethroughSpan(), 0, (mDisCount + "%").length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.swipe_action_2)), (mDisCount+ "%    ").length(), ss.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            tvDiscount.setText(ss);
        }else {
            tvDiscount.setText(mDisCount + "%");
        }
        // Example: an old total of 1,000 at 90 gives 900.00, and a new total of 1,200 at 80 gives
        // 960.00, shown on two lines with the old one struck through. The exact double comparison
        // treats any difference as a change.
        actualCount = totalCount * Double.valueOf(mDisCount) / 100;
        actualCountNew = totalCountNew * Double.valueOf(mDiscountNew) / 100;
        String actualCountStr = OppoUtil.numberFormat(new BigDecimal(actualCount), "###,###.00");
        if(actualCount!=actualCountNew) {
            String actualCountNewStr = OppoUtil.numberFormat(new BigDecimal(actualCountNew), "###,###.00");
            SpannableString ss = new SpannableString(actualCountStr + unit + "\n" + actualCountNewStr + unit);
            ss.setSpan(new StrikethroughSpan(), 0, (actualCountStr + unit).length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            actualAmount.setText(ss);
        }else {
            actualAmount.setText(actualCountStr + unit);
        }
    }

    /**
     * 商机处理
     * @param result
     */
    public void dealOppoData(OppoProductInfo result) {
        if (result != null && result.getProducts() != null) {

            showData(result.getProducts());
            totalCount = calculateTotalCount(result.getProducts());
            String totalCountStr = OppoUtil.numberFormat(new BigDecimal(totalCount), "###,###.00") + unit;
            totalAmount.setText(String.format(getString(R.string.oppo_product_totalCountStr), totalCountStr));

            // A product discount of zero is treated as absent, so the full total applies.
            if (result.getProductDiscount() != 0) {
                currentDiscount = result.getProductDiscount();
            } else {
                currentDiscount = 100;
            }
            tvDiscount.setText(currentDiscount + "%");
            // Example: a total of 500 with a stored discount of 0 uses 100 percent and shows
            // 500.00, while a discount of 80 shows 400.00.
            actualCount = totalCount * currentDiscount / 100;
            String actualCountStr = OppoUtil.numberFormat(new BigDecimal(actualCount), "###,###.00") + unit;
            actualAmount.setText(actualCountStr);
        }
    }

    /**
     * 显示数据
     */
    private void showData(List<OppoProduct> products) {
        if (adapter == null) {
            adapter = new OppoProductAdapter(getActivity(), this, products, this, itemid);
            adapter.setPriceUnit(unit);
            relatedinfoList.setAdapter(adapter);
        } else {
            adapter.setItems(products);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 显示合同产品数据
     * @param contractProductsList
     */
    private void showContractData(List<ContractProductInfo> contractProductsList) {
        if (mContractProducts.size() > 0 || mIsClear) {
            if (contractProductInfoAdapter == null) {
                contractProductInfoAdapter = new ContractProductInfoAdapter(getActivity(), this, contractProductsList,
                        contractProductListener, itemid, unit);
            relatedinfoList.setAdapter(contractProductInfoAdapter);
            } else {
                contractProductInfoAdapter.setItems(contractProductsList);
                contractProductInfoAdapter.notifyDataSetChanged();
            }
        } else {
            setOtherContractProductAdapter(contractProductsList);
        }
    }

    /**
     * 合并审批前后的产品列表信息
     * @return
     */
    private List<ContractProductInfo> mergeContractApprovalProduct() {
        List<ContractProductInfo> mergeProductList = new ArrayList<ContractProductInfo>();
        for (int i = 0; i < mProductNewList.size(); i++) { //获取新增产品
            ContractProductInfo productNew = mProductNewList.get(i);
            boolean isNew = true;
            for (int j = 0; j < mProductList.size(); j++) {
                ContractProductInfo product = mProductList.get(j);
                if (productNew.getProductId() == product.getProductId()) {
                    isNew = false;
                    boolean isNoChange = productNew.getNumber() == product.getNumber()
                            && productNew.getSalePrice() == product.getSalePrice()
                            && productNew.getSumProduct() == product.getSumProduct();
                    product.setModifyType(isNoChange ? 0 : 1);
                    product.setNumberNew(productNew.getNumber());
                    product.setSalePriceNew(productNew.getSalePrice());
                    product.setSumProductNew(productNew.getSumProduct());
                    mergeProductList.add(product);
                    break;
                }
            }
            if (isNew) {
                productNew.setModifyType(2);
                mergeProductList.add(productNew);
            }
        }
        for (int i = 0; i < mProductList.size(); i++) { //获取删除产品
            ContractProductInfo product = mProductList.get(i);
            boolean isDelete = true;
            for (int j = 0; j < mProductNewList.size(); j++) {
                if (product.getProductId() == mProductNewList.get(j).getProductId()) {
                    isDelete = false;
                    break;
                }
            }
            if (isDelete) {
                product.setModifyType(3);
                mergeProductList.add(product);
            }
        }
        return mergeProductList;
    }

    /**
     * 设置ContractProductAdapter
     */
    private void setOtherContractProductAdapter(List<ContractProductInfo> mergeProductList) {
        if (contractProductAdapter == null) {
            contractProductAdapter = new ContractProductAdapter(getActivity(), this, mergeProductList,
                    contractProductInfoItemClickListener, itemid);
            contractProductAdapter.setApprovalFlag(approvalFlag);
            contractProductAdapter.setUnit(unit);
            relatedinfoList.setAdapter(contractProductAdapter);
        } else {
            contractProductAdapter.setItems(mergeProductList);
            contractProductAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Row clicks of the read-only contract adapter open the product detail in detail mode with the
     * approval flags; the row is read back from the adapter by position rather than taken from the
     * item argument.
     */
    private SwipeLayoutAdapter.ItemClickListener<ContractProductInfo> contractProductInfoItemClickListener = new SwipeLayoutAdapter.ItemClickListener<ContractProductInfo>() {

        @Override
        public void onItemClick(View contentView, final ContractProductInfo item, final int position) {
            if (contractProductAdapter != null) {
                ContractProductInfo contractProduct = contractProductAdapter.getItem(position);
                if (contractProduct != null) {
                    Intent intent = new Intent(getActivity(), OppoProductDetailActivity.class);
                    intent.putExtra("oppoId", itemid);
                    intent.putExtra("module", module);
                    intent.putExtra("contractProduct", contractProduct);
                    intent.putExtra("approvalFlag", approvalFlag);
                    intent.putExtra("isDelContract", true);
                    intent.putExtra("isDetail", true);
                    intent.putExtra("approvalModify", approvalModify);
                    OppoProductFragment.this.startActivityForResult(intent, RequestCode.OPPO_PRODUCT_DETAIL);
                }
            }
        }

        @Override
        public void onItemLongClick(View contentView, final ContractProductInfo item, final int position) {

        }
    };

    /**
     * 计算总金额
     * @param products
     * @return
     */
    private double calculateTotalCount(List<OppoProduct> products) {
        double totalAccount = 0;
        for (OppoProduct oppoProduct : products) {
            double count = oppoProduct.getPrice() * oppoProduct.getDoubleCount();
            totalAccount += count;
        }
        return totalAccount;
    }

    private double totalCountNew ;

    /**
     * 计算合同总金额
     * @param products
     * @return
     */
    private double calculateContractTotalCount(List<ContractProductInfo> products) {
        double totalAccount = 0;
        if (products == null) {
            return totalAccount;
        }
        for (ContractProductInfo contractProductInfo : products) {
            double count = contractProductInfo.getSalePrice() * contractProductInfo.getNumber();
            totalAccount += count;
        }
        return totalAccount;
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.oppo_product;
    }

    /**
     * Binds the views used by every other method; the views are only found here.
     */
    @Override
    protected void findView(View contentView) {
        super.findView(contentView);
        relatedinfoList = (PullToRefreshListView)contentView.findViewById(R.id.relatedinfo_list);
        rootView = (LinearLayout)contentView.findViewById(R.id.relatedinfo_ll_list);
        relatedinfoList.setDefaultEmptyView();
        contentView.findViewById(R.id.common_top_bar).setVisibility(View.VISIBLE);
        totalAmount = (TextView)contentView.findViewById(R.id.total_amount);
        actualAmount = (TextView)contentView.findViewById(R.id.actual_amount);
        tvDiscount = (TextView)contentView.findViewById(R.id.tv_discount);
        edDiscount = (EditText) contentView.findViewById(R.id.contract_ed_discount);
        contractTotalAmount = (TextView) contentView.findViewById(R.id.contract_total_amount);
        rlDiscount = (RelativeLayout)contentView.findViewById(R.id.rl_discount);
        rlTotal = (RelativeLayout)contentView.findViewById(R.id.rl_total);
        contractRlDiscount = (LinearLayout) contentView.findViewById(R.id.contract_rl_discount);
        llActualAmount = (LinearLayout) contentView.findViewById(R.id.ll_actual_amount);
    }

    public int mKeyboardHeight; // 键盘的高度

    /**
     * Watches every layout pass of the window to detect the soft keyboard, then wires the discount
     * row, the retry action and the discount edit box.
     */
    @Override
    protected void setListener() {
        super.setListener();
        // 监听软键盘
        final View decorView = getActivity().getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                decorView.getWindowVisibleDisplayFrame(r);
                // 进行判断当前的可见区域高度
                int screenHeight = r.bottom - r.top; // 屏幕的可视化区域的高度  
                int displayHight = decorView.getHeight();
                int keyboardHeight = displayHight - screenHeight; //软键盘的高度
                // The keyboard counts as shown when the visible frame is under 80 percent of the
                // window. Example: a window of 2,000 with a visible frame from 60 to 1,160 gives
                // 1,100, a ratio of 0.55, a keyboard height of 900 and a bottom padding of 840.
                boolean isKeyboardShown = ((double) screenHeight / displayHight) < 0.8; // 当前面积与原来的面积的比值是否小于0.8
                if (isKeyboardShown) {
                    // 软键盘弹出
                    mKeyboardHeight = 0;
                    mKeyboardHeight = keyboardHeight;
                    rootView.setPadding(0, 0, 0, keyboardHeight - r.top);
                } else {
                    rootView.setPadding(0, 0, 0, 0);
                }
            }
        });
        rlDiscount.setOnClickListener(this);
        relatedinfoList.getEmptyView().setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {
            @Override
            public void onErrorViewClick(BaseEmptyView emptyView) {
                // 加载数据
                loadData();
            }
        });

        // Recomputes the actual amount as the contract discount is typed. The value stored is
        // clamped while the typed text stays as entered, e.g. "0" stores 1 and "150" stores 100,
        // each with a toast.
        edDiscount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A lone "." is cleared at once; the clearing fires this watcher again with empty
                // text, which skips the calculation.
                if (s != null && ".".equals(s.toString())) {
                    edDiscount.setText("");
                    return ;
                }
                String contract = null;
                if (StringUtils.hasLength(s)) {
                    contract = s.toString();
                }
                if (StringUtils.hasLength(contract)) {
                    mContractDiscount = Integer.valueOf(contract.replace("%", "").replace(".0","").replace(".",""));
                    if (mContractDiscount <= 0) {
                        mContractDiscount = 1;
                        showToast(R.string.oppo_product_discount_rang_new);
                    }
                    if (mContractDiscount > 100) {
                        mContractDiscount = 100;
                        showToast(R.string.oppo_product_discount_rang_new);
                    }
                    // Example: a total of 2,000 with a typed 85 gives 1,700.00; the stored
                    // totalCount is used, so the total must already be set.
                    actualCount = totalCount * mContractDiscount / 100; //在此处做折扣计算
                    String actualCountStr = OppoUtil.numberFormat(new BigDecimal(actualCount), "###,###.00") + unit;
                    actualAmount.setText(actualCountStr);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty or "." box resets the stored discount to 1 but leaves the shown actual
                // amount as it was.
                if (edDiscount.getText().toString().trim().equals(".") || edDiscount.getText().toString().trim().equals("")) {
                    mContractDiscount = 1;
                }
            }
        });
    }

    /**
     * Integer copy of the contract discount, used to fill the edit box with at most 100.
     */
    private int contractCurrentDiscount;

    /**
     * New actual amount in approval-modify mode, compared with actualCount to decide whether a
     * struck-through line is shown.
     */
    private double actualCountNew;

    /**
     * Opportunity row click; it opens the detail screen only when the current user has the product
     * detail privilege and otherwise shows a toast.
     */
    @Override
    public void onItemClick(View contentView, OppoProduct item, int position) {
        boolean isPrivileged = DataUtils.isPrivileged("Product", "detail", DataUtils.getUserId());
        if (!isPrivileged) {
            Utils.showToast("没有查看详情权限");
            return;
        }
        if (adapter != null) {
            OppoProduct oppoProduct = adapter.getItem(position);
            if (oppoProduct != null) {
                Intent intent = new Intent(getActivity(), OppoProductDetailActivity.class);
                intent.putExtra("oppoProduct", oppoProduct);
                intent.putExtra("oppoId", itemid);
                intent.putExtra("isDelContract", true);
                intent.putExtra("position", position);
                intent.putExtra("unit", unit);
                OppoProductFragment.this.startActivityForResult(intent, RequestCode.OPPO_PRODUCT_DETAIL);
            }
        }
    }

    @Override
    public void onItemLongClick(View contentView, OppoProduct item, int position) {

    }

    /**
     * Opens the discount screen with the current percentage; the new value comes back as
     * OPPO_PRODUCT_DISCOUNT.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_discount:
                Intent intent = new Intent(getActivity(), OppoProductDiscountActvity.class);
                intent.putExtra("currentDiscount", currentDiscount);
                intent.putExtra("id", itemid);
                startActivityForResult(intent, RequestCode.OPPO_PRODUCT_DISCOUNT);
                break;
        }
    }

    /**
     * The result is set before finish so the calling activity receives the contract figures.
     */
    @Override
    protected void onTvLeftClick() {
        backToCreatContract();
        getActivity().finish();
    }

    /**
     * 新增合同信息
     */
    private void backToCreatContract() {
        Intent intent = new Intent();
        intent.putExtra("discountBefore", contractTotalAmount.getText());
        intent.putExtra("discount", mContractDiscount+"%");
        intent.putExtra("discountAfter", actualAmount.getText());
        getActivity().setResult(Activity.RESULT_OK, intent);
    }

    /**
     * With approvalFlag set, opens the detail screen in create mode with the typed discount and
     * customer id, answered as OPPO_CREATE_PRODUCT; otherwise it opens product selection for this
     * record.
     */
    @Override
    protected void onTvRightNextClick() {
        if (approvalFlag) { //如果是审批数据
            Intent intent = new Intent(getActivity(), OppoProductDetailActivity.class);
            intent.putExtra("isCreat", true);
            intent.putExtra("discount", edDiscount.getText().toString());
            intent.putExtra("custId", mCustId);
            startActivityForResult(intent, RequestCode.OPPO_CREATE_PRODUCT);
        } else {
            Intent intent = new Intent(getActivity(), OppoSelectProductActivity.class);
            intent.putExtra("id", itemid);
            startActivityForResult(intent, RequestCode.OPPO_SELECT_PRODUCT);
        }

    }

    /**
     * Only RESULT_OK results are handled; cancelled child screens leave the list as it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case RequestCode.OPPO_SELECT_PRODUCT:
                case RequestCode.OPPO_PRODUCT_DETAIL:
                case RequestCode.OPPO_EDIT_PRODUCT:
                    // A delete or edit reported by the child rebuilds the contract list from the
                    // local list; any other result reloads from the server.
                    if (data != null && data.getBooleanExtra("delContractInfo", false)) { //删除清空
                        dealBackOppoProduct();
                    } else if (data != null && data.getBooleanExtra("editContractInfo", false)) {  //有修改完成跳转
                        dealBackOppoProduct();
                    } else {  //如果不是删除，强制重新刷新数据 ，如果是删除刷新计算存下来的mContractProducts
                        loadData();
                    }
                    break;
                case RequestCode.OPPO_PRODUCT_DISCOUNT:
                    // Example: a returned 80 on a total of 200 shows 80.0% and 160.00; a missing
                    // extra falls back to 100. This branch reads data without a null check, so the
                    // discount screen must return an intent.
                    currentDiscount = data.getDoubleExtra("currentDiscount", 100);
                    tvDiscount.setText(currentDiscount + "%");
                    actualCount = totalCount * currentDiscount / 100;
                    String actualCountStr = OppoUtil.numberFormat(new BigDecimal(actualCount), "###,###.00") + unit;
                    actualAmount.setText(actualCountStr);
                    break;
                case RequestCode.OPPO_CREATE_PRODUCT:
                    // Appends the created product to the local list, which also makes
                    // showContractData choose the editable adapter from now on.
                    ContractProductInfo oppoProduct = (ContractProductInfo) data.getSerializableExtra("OppoProductInfo");
                    String discount = data.getStringExtra("discount");
                    OppoProductInfo mResult = new OppoProductInfo();
                    if (mContractProducts == null) {
                        mContractProducts = new ArrayList<ContractProductInfo>();
                    }
                    mContractProducts.add(oppoProduct);
                    mResult.setProduct(mContractProducts);
                    // Example: "90.0" becomes "90"; an empty string or a bare ".0" becomes "1". A
                    // missing discount extra would throw here.
                    discount = TextUtils.isEmpty(discount.replace(".0", "")) ? "1" : discount.replace(".0", "");
                    mResult.setDiscount(Integer.valueOf(discount));
                    contractRlDiscount.setVisibility(View.VISIBLE);
                    rlDiscount.setVisibility(View.GONE);
                    rlTotal.setVisibility(View.GONE);
                    dealContractData(mResult);
                    break;
                default:break;
            }
        }
    }

    /**
     * 处理审批返回数据
     */
    private void dealBackOppoProduct() {
        List<ContractProductInfo> contractProductList = Utils.getList();
        OppoProductInfo result = new OppoProductInfo();
        result.setProduct(contractProductList);
        if (contractProductList.size() == 0) {
            mIsClear = true;
        }
        dealContractData(result);
    }

    /**
     * 合同列表的监听
     */
    private SwipeLayoutAdapter.ItemClickListener<ContractProductInfo> contractProductListener = new SwipeLayoutAdapter.ItemClickListener<ContractProductInfo>() {

        @Override
        public void onItemClick(View contentView, ContractProductInfo data, int position) {
            if (contractProductInfoAdapter != null) {
                ContractProductInfo contractProduct = contractProductInfoAdapter.getItem(position);
                Intent intent = new Intent(getActivity(), OppoProductDetailActivity.class);
                intent.putExtra("contractProduct", contractProduct);
                intent.putExtra("oppoId", -1);
                intent.putExtra("position", position);
                intent.putExtra("custId", mCustId);
                intent.putExtra("isDelContract", true);
                OppoProductFragment.this.startActivityForResult(intent, RequestCode.OPPO_EDIT_PRODUCT);
            }
        }

        @Override
        public void onItemLongClick(View contentView, ContractProductInfo data, int position) {

        }
    };

    /**
     * True only when module equals the contract module name; a null module counts as an
     * opportunity.
     */
    private boolean isContractProduct() {
        return Common.Module.CONTRACT.getName().equals(module);
    }

    /**
     * Returns true for every key, reporting it as handled to its caller; for back it first sets
     * the result returned to the calling activity.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backToCreatContract();
        }
        return true;
    }
}
