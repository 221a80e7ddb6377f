/*
 * Shows the sign-up list of one market activity as a paged pull-to-refresh list. Started with the
 * search flag, it also serves as its own search screen. The list state is kept in fields: page,
 * status filter, sort field and direction, search name and filter items. Each user action changes
 * part of that state, resets the page to 1, clears the adapter and calls loadData, which passes
 * the whole state to the presenter. The presenter answers through the view callbacks: setLoadData
 * appends a page and advances the page counter, while loadNotData and loadError end the refresh.
 * Child screens report back through onActivityResult, which reloads from the first page.
 */
package com.elvania.crm.mvp.market.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.activity.FilterActivity;
import com.elvania.crm.activity.contract.ContractListActivity;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.PopModel;
import com.elvania.crm.data.model.approval.DocumentDetail;
import com.elvania.crm.data.model.customer.FilterItem;
import com.elvania.crm.data.model.customer.FilterItemValue;
import com.elvania.crm.data.model.customer.saas.CustomItem;
import com.elvania.crm.listener.SearchDataSetAccessible;
import com.elvania.crm.listener.SelEmpSetAccessible;
import com.elvania.crm.mvp.market.adapter.MarketSignListAdapter;
import com.elvania.crm.mvp.market.bean.MarketActListInfo;
import com.elvania.crm.mvp.market.bean.MarketActStateEnum;
import com.elvania.crm.mvp.market.presenter.MarketSignListPresenter;
import com.elvania.crm.mvp.market.view.MarketActiveListView;
import com.elvania.crm.util.ContactUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.filter.FilterUtil;
import com.elvania.crm.widget.customer.XClearEditText;
import com.elvania.crm.widget.empty.BasicEmptyView;
import com.elvania.crm.widget.popupwindow.NormalListPopupWindow;
import com.elvania.crm.widget.popupwindow.PopupWindowFactory;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.crm.widget.swipeLayout.SwipeLayoutAdapter;
import com.elvania.saas.crm.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MarketActSignUpActivity extends CommonActivity
        implements MarketActiveListView, View.OnClickListener,
        SwipeLayoutAdapter.ItemClickListener<MarketActListInfo.DataBean.MarketActInfo>, SelEmpSetAccessible,
        SearchDataSetAccessible<Employee> {

    public static final String BATCH_OPERATION = "batch_operation";
    /**
     * Extra key read in handleIntent. When it is true, the activity runs in search mode: the
     * search box is shown, sorting and menus are hidden, and nothing loads until a search is made.
     */
    public static final String IS_FROM_SEARCH = "isfromSearch";

    /**
     * 全部
     */
    public static final int ALL = 0;
    public static final String ALL_TEXT = "全部";
    /**
     * 未报名
     */
    public static final int NO_SIGN_UP = 1;
    public static final String NO_SIGN_UP_TEXT = "未报名";
    /**
     * 已报名未付费
     */
    public static final int NOT_PAY = 2;
    public static final String NOT_PAY_TEXT = "已报名未付费";
    /**
     * 已付费未签到
     */
    public static final int HAS_PAY = 3;
    public static final String HAS_PAY_TEXT = "已付费未签到";
    /**
     * These share the values 1 and 2 with NO_SIGN_UP and NOT_PAY, so a state value alone cannot
     * tell the pairs apart. ALREADY_CHECK, with value 4, is the only value of its own here.
     */
    public static final int ALREADY_SIGN = 1;
    public static final int ALREADY_PAY = 2;
    public static final int ALREADY_CHECK = 4;
    public static final String ALREADY_CHECK_TEXT = "已签到";
    public static final String ALREADY_PAY_TEXT = "已付费";
    public static final String ALREADY_SIGN_TEXT = "已报名";


    @BindView(R.id.market_sign_listview)
    PullToRefreshListView mListView;
    @BindView(R.id.market_sign_emptyview)
    BasicEmptyView mEmptyView;
    private NormalListPopupWindow centerPopupWindow;
    private MarketSignListAdapter marketSignListAdapter;
    private MarketSignListPresenter mPresenter;
    @BindView(R.id.market_list_top_bar)
    LinearLayout common_top_bar;

    // search view
    @BindView(R.id.search_filter_layout)
    ImageView mFilterBtn;
    @BindView(R.id.market_ll_search)
    LinearLayout mSearchLayout;
    @BindView(R.id.market_real_search)
    LinearLayout mSearchRealLayout;
    @BindView(R.id.et_search)
    TextView mSearch;
    @BindView(R.id.btn_cancel)
    Button mSearchBtn;
    @BindView(R.id.xSearch)
    XClearEditText mSearchEditText;
    @BindView(R.id.sort_header)
    LinearLayout mSortLayout;
    @BindView(R.id.sort_header_update)
    TextView mCreateTimeTv;
    @BindView(R.id.sort_header_create)
    TextView mUpdateTimeTv;
    private boolean isFromSearch;
    private boolean isRefresh;

    /**
     * The next page to request. It starts at 1, is reset to 1 before every fresh load, and is
     * incremented in setLoadData after each page arrives.
     */
    private int currentPage = 1;
    private int totalPage;
    /**
     * Holds 0 or 1 and is sent to the presenter as the sort direction. Choosing a new sort field
     * or a status menu entry sets it to 1, and tapping the active sort header again toggles it.
     */
    private int currentSortDesc;
    private boolean isBatchOperation;
    /**
     * This field only ever holds one of the two constants below. That is why the reference
     * comparisons in onClick can tell which sort header is active.
     */
    private String currentSortType = CREATED_DATE_SORT_TYPE;
    public static final String CREATED_DATE_SORT_TYPE = "createdDate";
    /**
     * Besides naming the status sort, this value is used as the mapping name of the status filter
     * item built in showCenterMenu.
     */
    public static final String UPDATE_DATE_SORT_TYPE = "status";
    /**
     * The status code sent with every load. ALL means no status restriction.
     */
    private int currentSelectState = ALL;
    /**
     * The search keyword. It stays empty until handleSearch sets it, and it is sent with every
     * load after that.
     */
    private String name = "";
    private long ownerId = -1;
    private List<FilterItem> filterItems;
    private String mActivityId;
    private String mChargeMode;
    private MarketActListInfo.DataBean mData;
    boolean isNeedAply;
    private String mAmount;
    private Bundle selEmpBundle;
    private DocumentDetail documentDetailAsEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must be bound before initView touches them. handleIntent must run before initView,
        // because initView reads isFromSearch.
        ButterKnife.bind(this);
        mPresenter = new MarketSignListPresenter(this);
        handleIntent(getIntent());
        initView();
        // Outside search mode, loadFilterData leads to setFilterData, which makes the first
        // loadData call. In search mode, nothing loads until the user searches.
        if (!isFromSearch) {
            loadFilterData();
        }
    }

    private void handleIntent(Intent intent) {
        if (intent != null) {
            isFromSearch = intent.getBooleanExtra(IS_FROM_SEARCH, false);
            // The same activity id extra key is forwarded to every page this screen opens, so they
            // all work on the same activity.
            mActivityId = intent.getStringExtra("intent_param_activity_id");
            mChargeMode = intent.getStringExtra("intent_param_charge_mode");
            isNeedAply = intent.getBooleanExtra("intent_param_need_pay", false);
        }
    }

    private void loadFilterData() {
        mPresenter.loadFilterData(this);
    }

    private void initView() {
        mListView.setDefaultEmptyView();
        getTopbarTitle().setText(ALL_TEXT);
        getBtnCenter().setVisibility(View.VISIBLE);
        getBtnCenter().setImageResource(R.mipmap.customer_filter_down_new);
        setTvRightNextText(R.string.market_sign_up_batch);
        setTvLeft(0, R.mipmap.common_back);
        setTvRightNext(0, R.mipmap.market_sign_edit);
        setTvRightLastDraw(R.mipmap.market_sign_entry_qr_code);
        mFilterBtn.setVisibility(View.VISIBLE);
        mSortLayout.setVisibility(View.VISIBLE);
        mCreateTimeTv.setText("创建时间");
        mUpdateTimeTv.setText("报名状态");
        ContactUtils.changeSelectedStuts(mCreateTimeTv, mUpdateTimeTv);
        mSearch.setText(R.string.search_for_market_act_text);
        // Search mode hides the sort bar and the top-bar actions and shows the empty view's
        // content state instead of loading.
        if (isFromSearch) {
            mSearchLayout.setVisibility(View.GONE);
            mSearchRealLayout.setVisibility(View.VISIBLE);
            mSearchBtn.setText(R.string.search);
            mSortLayout.setVisibility(View.GONE);
            getTopbarTitle().setText("报名搜索");
            tvRightNext.setVisibility(View.GONE);
            tvRightLast.setVisibility(View.GONE);
            getBtnCenter().setVisibility(View.GONE);
            mEmptyView.showContent();
        }
        mSearchBtn.setOnClickListener(this);
        mFilterBtn.setOnClickListener(this);
        mSearch.setOnClickListener(this);
        mCreateTimeTv.setOnClickListener(this);
        mUpdateTimeTv.setOnClickListener(this);
        handleListViewRefresh();
    }

    private void handleListViewRefresh() {
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // isRefresh guards against overlapping loads. It is reset in setLoadData,
                // loadNotData and loadError.
                if (isRefresh == false) {
                    isRefresh = true;
                    // Start again from page 1 so the presenter fetches the first page. The old
                    // rows are cleared so that page replaces them instead of being appended.
                    currentPage = 1;
                    loadData();
                    if (marketSignListAdapter != null) {
                        marketSignListAdapter.clearData();
                    }
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // currentPage has already moved past the last page received. For example, with
                // totalPage 3, after three loads currentPage is 4, so 4 > 3 ends paging. A load
                // still in flight also refuses a new one.
                if (currentPage > totalPage || isRefresh) {
                    mListView.onRefreshComplete();
                    Utils.showToast(R.string.common_no_more_data);
                } else {
                    isRefresh = true;
                    loadData();
                }
            }
        });
    }

    @Override
    protected void onBtnCenterClick() {
        super.onBtnCenterClick();
        // The status menu is only offered outside search mode.
        if (!isFromSearch) {
            showCenterMenu();
        }
    }

    @Override
    protected void onTvLeftClick() {
        super.onTvLeftClick();
        this.finish();
    }

    @Override
    protected void onTvRightLastClick() {
        super.onTvRightLastClick();
        handleShowAddMenu();
    }


    /**
     * Types 1 and 2 here must match the cases in handleShowAddMenu. Both open the QR download
     * page, and they differ only in the sign extra.
     */
    public List<PopModel> getMenus() {
        List<PopModel> popModels = new ArrayList<PopModel>();
        popModels.add(new PopModel(1, getResources().getString(R.string.market_download_up), R.mipmap.market_sign_up));
        popModels.add(new PopModel(2, getResources().getString(R.string.market_download_in), R.mipmap.market_sign_in));
        return popModels;
    }

    private void handleShowAddMenu() {
        final List<PopModel> menus = getMenus();
        final NormalListPopupWindow normalListPopupWindow = PopupWindowFactory.createNormalListPopupWindow(this,
                common_top_bar, menus);
        normalListPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final int type = menus.get(position).getType();
                switch (type) {
                    case 1:
                        startActivity(new Intent(MarketActSignUpActivity.this, MarketActDownloadQRActivity.class)
                                .putExtra("intent_param_activity_id", mActivityId).putExtra("sign", "sign_up"));
                        break;
                    case 2:
                        startActivity(new Intent(MarketActSignUpActivity.this, MarketActDownloadQRActivity.class)
                                .putExtra("intent_param_activity_id", mActivityId).putExtra("sign", "sign_in"));
                        break;
                    default:
                        break;
                }
                // The popup is dismissed for every pick, including unknown types.
                normalListPopupWindow.dismiss();
            }
        });

    }

    @Override
    protected void onTvRightNextClick() {
        super.onTvRightNextClick();
        // Request code 110 brings the result back to onActivityResult, which reloads the list from
        // page 1.
        startActivityForResult(new Intent(MarketActSignUpActivity.this, MarketActSignUpEditActivity.class).putExtra("intent_param_activity_id", mActivityId).putExtra("intent_param_need_pay",isNeedAply), 110);
    }

    private void showCenterMenu() {
        // The presenter builds the menu entries and decides them from isNeedAply. The arrow icon
        // is switched to its up image while the popup is open.
        final List<PopModel> popModelList = mPresenter.loadPopData(isNeedAply);
        getBtnCenter().setImageResource(R.mipmap.customer_filter_up_new);
        centerPopupWindow = PopupWindowFactory.createCenterListPopupWindow(this, getCommonBar(), popModelList,
                getTopbarTitle().getText().toString());
        centerPopupWindow.setTopCenterImg(getBtnCenter());
        centerPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                PopModel currentClickItem = popModelList.get(position);
                int currentType = currentClickItem.getType();
                // Every pick resets the page and the sort (created date, direction 1), even when
                // the branch below does not reload.
                currentPage = 1;
                currentSortDesc = 1;
                currentSortType = MarketActSignUpActivity.CREATED_DATE_SORT_TYPE;
                // The list reloads only when the status actually changes, or when the current
                // state is ALREADY_CHECK, which reloads on every pick.
                if (currentSelectState != currentType || currentSelectState == ALREADY_CHECK) {
                    if (currentType == ALL) {
                        currentSelectState = 0;
                    } else if (NO_SIGN_UP == currentType) {
                        currentSelectState = NO_SIGN_UP;
                    } else if (NOT_PAY == currentType) {
                        currentSelectState = NOT_PAY;
                    } else if (ALREADY_CHECK == currentType) {
                        currentSelectState = ALREADY_CHECK;
                    } else if (ALREADY_SIGN == currentType) {
                        currentSelectState = ALREADY_SIGN;
                    } else if (ALREADY_PAY == currentType) {
                        currentSelectState = ALREADY_PAY;
                    } else if (HAS_PAY == currentType) {
                        currentSelectState = HAS_PAY;
                    }
                    if (currentSelectState != ALL) {
                        // Builds one combobox filter on status holding the chosen code. For
                        // example, picking type 2 gives a single filter item whose one value has
                        // id 2, and this replaces any filters set before.
                        filterItems = new ArrayList<FilterItem>();
                        FilterItem filterItem = new FilterItem();
                        List<FilterItemValue> setItemValue = new ArrayList<>();
                        FilterItemValue item = new FilterItemValue();
                        item.setId((long) currentSelectState);
                        setItemValue.add(item);
                        filterItem.setSelItemValue(setItemValue);
                        filterItem.setMappingName(MarketActSignUpActivity.UPDATE_DATE_SORT_TYPE);
                        filterItem.setFtype("combobox");
                        filterItems.add(filterItem);
                    } else {
                        filterItems.clear();
                    }
                    // The title shows the chosen entry. The popup receives this title text the
                    // next time it is built.
                    getTopbarTitle().setText(currentClickItem.getTitleRes());
                    if (marketSignListAdapter != null) {
                        marketSignListAdapter.clearData();
                    }
                    clearAndLoadData(filterItems);
                    // Shows the loading state while the new first page is fetched.
                    mListView.showLoading(null);
                }
                centerPopupWindow.dismiss();
            }
        });
    }

    /**
     * loadData reads the filterItems field, not this parameter. Callers keep the field up to date
     * before calling.
     */
    private void clearAndLoadData(List<FilterItem> filterItems) {
        if (marketSignListAdapter != null) {
            marketSignListAdapter.clearData();
        }
        loadData();
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_maeket_act_sign_up;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                handleSearch();
                break;
            case R.id.et_search:
                // Opens this same activity in search mode. The result comes back under request
                // code 10002, the same code the filter screen uses.
                startActivityForResult(
                        new Intent(this, MarketActSignUpActivity.class).putExtra(IS_FROM_SEARCH, true).putExtra("intent_param_activity_id", mActivityId),
                        10002);
                break;
            case R.id.search_filter_layout:
                // The current filters are passed in so the filter screen can start from them. Its
                // result is read in onActivityResult under 10002.
                Intent intent = new Intent(this, FilterActivity.class);
                intent.putExtra("type", 10000);
                intent.putExtra("flag", true);
                if (filterItems != null) {
                    intent.putExtra("data", (ArrayList<FilterItem>) filterItems);
                }
                startActivityForResult(intent, 10002);
                break;
            case R.id.sort_header_update:
                currentPage = 1;
                // This header sorts by created date. changeSelectedStuts is given this header
                // first to mark it as the active one.
                ContactUtils.changeSelectedStuts(mCreateTimeTv, mUpdateTimeTv);
                if (currentSortType == CREATED_DATE_SORT_TYPE) {
                    // Tapping the active header again flips the direction: 1 becomes (1+1)%2 = 0,
                    // and 0 becomes 1. Switching from the other header starts at 1.
                    currentSortDesc = (currentSortDesc + 1) % 2;
                } else {
                    currentSortDesc = 1;
                }
                currentSortType = CREATED_DATE_SORT_TYPE;
                mListView.showLoading(null);
                clearAndLoadData(filterItems);
                break;
            case R.id.sort_header_create:
                currentPage = 1;
                ContactUtils.changeSelectedStuts(mUpdateTimeTv, mCreateTimeTv);
                // Same toggle as the created-date header, applied to the status sort.
                if (currentSortType == UPDATE_DATE_SORT_TYPE) {
                    currentSortDesc = (currentSortDesc + 1) % 2;
                } else {
                    currentSortDesc = 1;
                }
                currentSortType = UPDATE_DATE_SORT_TYPE;
                mListView.showLoading(null);
                clearAndLoadData(filterItems);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any child returning result code 1 causes a reload from page 1, whatever the request
        // code. The request-specific branch below then runs as well.
        if (resultCode == 1) {
            if (marketSignListAdapter != null) {
                marketSignListAdapter.clearData();
            }
            currentPage = 1;
            loadData();
        }

        switch (requestCode) {
            case 110: {
                currentPage = 1;
                loadData();
                if (marketSignListAdapter != null) {
                    marketSignListAdapter.clearData();
                }
                break;
            }
            case 10001: {
                currentPage = 1;
                clearAndLoadData(filterItems);
                break;
            }
            // Shared by the search screen and the filter screen. Only a non-empty list under the
            // data extra replaces the filters and reloads, so an empty list or no data leaves the
            // list as it was.
            case 10002: {
                if (data != null) {
                    Serializable serializable = data.getSerializableExtra("data");
                    if (serializable != null) {
                        List<FilterItem> filtrList = (ArrayList<FilterItem>) serializable;
                        if (filtrList != null && filtrList.size() > 0) {
                            currentPage = 1;
                            filterItems = filtrList;
                            clearAndLoadData(filterItems);
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    private void handleSearch() {
        // An empty keyword only shows a toast, and the list state is left untouched.
        if (TextUtils.isEmpty(mSearchEditText.getText().toString())) {
            Utils.showToast(R.string.search_null);
        } else {
            if (marketSignListAdapter != null) {
                marketSignListAdapter.clearData();
            }
            currentPage = 1;
            // A search drops any status restriction, so results cover every state. The existing
            // filterItems are still sent.
            currentSelectState = ALL;
            name = mSearchEditText.getText().toString();
            loadData();
        }
    }

    @Override
    public List<Employee> getFilterDataSet() {
        // These five methods delegate to a static holder on ContractListActivity, so the selected
        // and filtered employee lists are shared with any other screen that uses that holder.
        return ContractListActivity.searchDataSetHolder.getFilterDataSet();
    }

    @Override
    public void setFilterDataSet(List<Employee> filterDataSet) {
        ContractListActivity.searchDataSetHolder.setFilterDataSet(filterDataSet);

    }

    @Override
    public List<Employee> getSelectedDataSet() {
        return ContractListActivity.searchDataSetHolder.getSelectedDataSet();
    }

    @Override
    public void setSelectedDataSet(List<Employee> selectedDataSet) {
        ContractListActivity.searchDataSetHolder.setSelectedDataSet(selectedDataSet);
    }

    @Override
    public void clear() {
        ContractListActivity.searchDataSetHolder.clear();
    }

    @Override
    public void setEmpBundle(Bundle bundle) {
        // The employee-selection bundle is only stored here and handed back by getEmpBundle.
        this.selEmpBundle = bundle;
    }

    @Override
    public Bundle getEmpBundle() {
        return this.selEmpBundle;
    }


    @Override
    public void setLoadData(MarketActListInfo.DataBean data) {
        // Pull-up paging is enabled once a page has arrived.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        isRefresh = false;
        // The page counter advances only on success. For example, after page 1 loads, currentPage
        // becomes 2, and a pull-up requests page 2 until it passes totalPage.
        totalPage = data.getTotalPages();
        currentPage++;
        mListView.onRefreshComplete();
        this.mData = data;
        mEmptyView.showContent();
        // State codes are filled in before the items reach the adapter, so the rows can use them.
        initStateCode(data);
        if (data != null && data.getItems() != null) {
            // The first page creates the adapter with the current sort type, charge mode and batch
            // flag, and later pages are appended. clearData keeps the same adapter, so those
            // constructor values stay as they were when it was created.
            if (marketSignListAdapter == null) {
                marketSignListAdapter = new MarketSignListAdapter(this, data.getItems(), mListView, currentSortType,
                        getWindow(), isNeedAply, isBatchOperation, mChargeMode, mActivityId);
                marketSignListAdapter.setItemCliclListener(this);
                mListView.setAdapter(marketSignListAdapter);
            } else {
                marketSignListAdapter.addData(data.getItems());
            }
        }
    }

    /**
     * 初始化状态码
     */
    private void initStateCode(MarketActListInfo.DataBean data) {
        // Maps each item's numeric status to its display state code through MarketActStateEnum. An
        // item whose status matches none of the four keys keeps whatever state code it already
        // had.
        List<MarketActListInfo.DataBean.MarketActInfo> items = data.getItems();

        for (MarketActListInfo.DataBean.MarketActInfo item : items) {
            if (item.getStatus() == MarketActStateEnum.NOT_SIGN_UP.getKey()) {
                item.setStateCode(MarketActStateEnum.NOT_SIGN_UP.getValue());
            } else if (item.getStatus() == MarketActStateEnum.SIGN_UP_NOT_PAY.getKey()) {
                item.setStateCode(MarketActStateEnum.SIGN_UP_NOT_PAY.getValue());
            } else if (item.getStatus() == MarketActStateEnum.PAY_NOT_SIGN_IN.getKey()) {
                item.setStateCode(MarketActStateEnum.PAY_NOT_SIGN_IN.getValue());
            } else if (item.getStatus() == MarketActStateEnum.SIGN_IN.getKey()) {
                item.setStateCode(MarketActStateEnum.SIGN_IN.getValue());
            }
        }
    }

    @Override
    public void jumpEditPage(long businessId) {

    }


    @Override
    public void setFilterData(List<CustomItem> data) {
        mEmptyView.showContent();
        // Turns the server's custom filter definitions into filterItems. This then makes the first
        // load of the list outside search mode.
        filterItems = FilterUtil.initFilterData(data, null, false);
        loadData();
    }

    @Override
    public void loadData() {
        // Every load sends the whole current state, so changing any field before calling this
        // changes the next request. The empty string argument is always passed as it stands.
        mPresenter.loadSignList(mActivityId, currentSelectState, currentSortType, currentSortDesc, currentPage, filterItems, "", name);
    }

    @Override
    public void jumpApproval() {

    }

    @Override
    public void loading() {
        mListView.showLoading(null);
    }

    @Override
    public void loadNotData() {
        // Checked for null, unlike loadError. Ending the refresh also clears isRefresh so the next
        // pull can load.
        if (mListView != null) {
            mListView.showEmpty(null);
            isRefresh = false;
            mListView.onRefreshComplete();
        }
    }

    @Override
    public void loadError() {
        mListView.showEmpty(null);
        isRefresh = false;
        mListView.onRefreshComplete();
    }

    @Override
    public void loadContent() {

    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void onItemClick(View contentView, MarketActListInfo.DataBean.MarketActInfo data, int position) {
        // The presenter decides which page an item click opens, given the item and the activity
        // id.
        mPresenter.jumpToOtherPart(this, data, mActivityId);
    }


    @Override
    public void onItemLongClick(View contentView, MarketActListInfo.DataBean.MarketActInfo data, int position) {

    }


    @Override
    public void refreshOwnerId(long currentSelectOwnerId) {
        ownerId = currentSelectOwnerId;
    }

    @Override
    public void refreshData() {
        mListView.setRefreshing(true);
    }

    @Override
    public void refreshUI() {
        // Uses the adapter without a null check, so this expects at least one page to have been
        // loaded already.
        currentPage = 1;
        loadData();
        marketSignListAdapter.clearData();
    }

    @Override
    public void showErrorMessage(int errorMessage) {
        Utils.showToast(errorMessage);
    }

    @Override
    public void setDocumentData(DocumentDetail data) {
        // The document detail is only kept in this field.
        this.documentDetailAsEdit = data;
    }

    @Override
    public void showToastMsg(int resId) {
        showToast(resId);
    }
}
