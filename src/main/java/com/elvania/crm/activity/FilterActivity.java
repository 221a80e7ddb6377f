/*
 * Shows a caller-supplied list of filter criteria, lets the user edit each one on a screen or
 * dialog picked by the item's type, and hands the edited list back to the caller. onCreate reads
 * the "data" extra and may regroup it around a synthetic marker row before giving it to
 * FilterSortAdapter; the search box narrows the adapter's list by label. Each tap starts a
 * sub-screen with its own request code, and onActivityResult writes the returned item into both
 * the adapter's list and dataList through setChangeFilteData. Contact picks pass through a
 * SearchDataSetHolder exposed via SearchDataSetAccessible. Confirm returns dataList as "data" with
 * RESULT_OK.
 */
package com.elvania.crm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.adapter.filter.FilterSortAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.holder.SearchDataSetHolder;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.approval.Territories;
import com.elvania.crm.data.model.approval.TerritoriesList;
import com.elvania.crm.data.model.customer.FilterItem;
import com.elvania.crm.data.model.customer.FilterItemValue;
import com.elvania.crm.fragment.fiter.ComboboxFilterActivity;
import com.elvania.crm.fragment.fiter.DateFilterActivity;
import com.elvania.crm.fragment.fiter.SalesAmountFilterActivity;
import com.elvania.crm.fragment.fiter.TextFilterActivity;
import com.elvania.crm.listener.SearchDataSetAccessible;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.dao.approval.TerritoriesDaoImpl;
import com.elvania.crm.util.DatePickUtil;
import com.elvania.crm.util.MobileUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.customer.CustomerUtil;
import com.elvania.crm.util.filter.FilterUtil;
import com.elvania.crm.widget.approval.CityDialog;
import com.elvania.crm.widget.customer.XClearEditText;
import com.elvania.saas.crm.R;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit.RetrofitError;

public class FilterActivity extends CommonActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        SearchDataSetAccessible<Employee> {
    private TextView mResetTv;
    private TextView mSureTv;
    private ListView listView;
    private FilterSortAdapter adapter;
    /**
     * Working list of every criterion, returned on confirm; once packaged it also holds the marker
     * row, which therefore goes back to the caller too.
     */
    private List<FilterItem> dataList;
    /**
     * Marker row that splits the commonly used criteria from the rest. It is created only when a
     * "data" extra exists, so without one it stays null and dataList.indexOf(moreFilterItem)
     * yields -1 for a list with no null entries.
     */
    private FilterItem moreFilterItem;
    /**
     * Read from the same "flag" extra as isAddMoreItem but with a default of false, so the two
     * values differ only when the extra is absent.
     */
    private boolean isShowMore;
    private TerritoriesDaoImpl tDao;
    private DatePickUtil datePickUtil;
    /**
     * One-shot flag set by the single-select case of onItemClick, read and cleared by
     * toComboboxFilterActvity.
     */
    private boolean isClickFromRadio;
    private XClearEditText filterSearch;
    /**
     * Reused buffer for search results: cleared on every text change, refilled, then given to the
     * adapter with setListData.
     */
    private List<FilterItem> filterItems = new ArrayList<FilterItem>();
    // 是否是折叠状态
    private boolean isCollapse = true;
    /**
     * Handle to the pending territories request, so that starting a new load can cancel the
     * previous one.
     */
    private RequestResult<TerritoriesList> territoriesListRequestResult;
    // 是否添加更多
    private boolean isAddMoreItem = true;
    // 模块名
    private String moduleName;
    /**
     * Starts as "", but onCreate replaces it with the "type" extra, which is null when that extra
     * is absent.
     */
    private String unit = "";
    /**
     * Backs all five SearchDataSetAccessible methods; the contact picker branch seeds it and the
     * 9008 result reads it.
     */
    private SearchDataSetHolder<Employee> searchDataSetHolder = new SearchDataSetHolder<Employee>();
    /**
     * City dialog currently shown; it is cleared after an area is picked.
     */
    CityDialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        getTopbarTitle().setText(R.string.filter);
        // If getDao throws, the exception is printed and tDao stays null, which the region branch
        // of onItemClick then relies on.
        DBHelper helper = DBHelper.getInstance();
        try {
            tDao = (TerritoriesDaoImpl) helper.getDao(Territories.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Read before packageData because packageData inserts the marker only when this flag is
        // true.
        isAddMoreItem = getIntent().getBooleanExtra("flag", true);
        Serializable serializable = getIntent().getSerializableExtra("data");
        // initMoreItem has to run before packageData, which looks for and inserts moreFilterItem.
        if (serializable != null) {
            initMoreItem();
            dataList = packageData((ArrayList<FilterItem>)serializable);
        } else {
            dataList = new ArrayList<FilterItem>();
        }

        moduleName = getIntent().getStringExtra("module");
        unit = getIntent().getStringExtra("type");
        isShowMore = getIntent().getBooleanExtra("flag", false);
        // Runs last, after dataList, unit and both flags are set, because showData passes all of
        // them into the adapter.
        showData();
    }

    @Override
    protected void findView() {
        super.findView();
        listView = (ListView)findViewById(R.id.filter_list_fragment_listview);
        listView.setOnItemClickListener(this);
        mResetTv = (TextView)findViewById(R.id.count_filter_reset);
        mResetTv.setOnClickListener(this);
        mSureTv = (TextView)findViewById(R.id.count_filter_sure);
        mSureTv.setOnClickListener(this);
        findViewById(R.id.btn_cancel).setVisibility(View.GONE);
        filterSearch = (XClearEditText)findViewById(R.id.xSearch);
        // Reports on every focus change, gaining or losing, since hasFocus is not checked.
        filterSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                MobileUtil.mobileClickFilter(moduleName,"search");
            }
        });
        filterSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty query reaches changeList as null, which sends it down the branch that
                // restores the full list.
                String s_1 = null;
                if (StringUtils.hasLength(s)) {
                    s_1 = s.toString();
                }
                changeList(s_1);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    protected void onTvLeftClick() {
        finish();
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.filter_list_fragment;
    }

    private void showData() {
        if (adapter == null) {
            // The marker's index equals the number of common items: for [B, C, more, A] it is 2;
            // with no marker it is -1.
            int commonDataCount = dataList.indexOf(moreFilterItem);
            adapter = new FilterSortAdapter(this, commonDataCount, dataList, isShowMore);
            adapter.setUnit(unit);
            adapter.setIsAddMoreItem(isAddMoreItem);
            listView.setAdapter(adapter);
        } else {
            // Only reached on a later call, because onCreate calls showData once, when adapter is
            // still null.
            adapter.refreshListData(dataList);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.count_filter_reset:
                MobileUtil.mobileClickFilter(moduleName,"reset");
                resetData();
                break;
            case R.id.count_filter_sure:
                MobileUtil.mobileClickFilter(moduleName,"sure");
                Intent intent = new Intent();
                // dataList is either a new ArrayList or the ArrayList taken from the "data" extra,
                // so this cast matches what the list actually is.
                intent.putExtra("data", (ArrayList<FilterItem>)dataList);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }

    /**
     * Resets the items in dataList and then those in the adapter's list. After a search the
     * adapter holds filterItems, a separate list, so both lists are walked.
     */
    private void resetData() {
        if(dataList != null){
            for (FilterItem filterItem : dataList) {
                filterItem.resetValaule();
            }
        }
        // The list is redrawn only when the adapter returns a list.
        List<FilterItem> item = adapter.getItem();
        if (item != null) {
            for (FilterItem filterItem : item) {
                filterItem.resetValaule();
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Reorders the input into the common items (isFilter true), then the marker, then the rest.
     * For example [A(false), B(true), C(true)] becomes [B, C, more, A].
     */
    private List<FilterItem> packageData(List<FilterItem> dataList) {
        List<FilterItem> newDataList = dataList;

        // When the list is null or empty, already holds the marker (by equals), or isAddMoreItem
        // is false, the input is returned as the same instance, unchanged.
        if (dataList != null && dataList.size() != 0 && !dataList.contains(moreFilterItem) && isAddMoreItem) {
            newDataList = new ArrayList<FilterItem>();
            List<FilterItem> commonDataList = new ArrayList<FilterItem>();
            List<FilterItem> unCommonDataList = new ArrayList<FilterItem>();
            for (FilterItem filterItem : dataList) {
                if (filterItem.isFilter()) {
                    commonDataList.add(filterItem);
                } else {
                    unCommonDataList.add(filterItem);
                }
            }
            newDataList.addAll(commonDataList);
            newDataList.add(moreFilterItem);
            newDataList.addAll(unCommonDataList);
        }
        return newDataList;
    }

    /**
     * isFlag true is what onItemClick uses to recognise this row, rather than a real criterion.
     */
    private void initMoreItem() {
        moreFilterItem = new FilterItem();
        moreFilterItem.setIsFlag(true);
        moreFilterItem.setId(20003L);
    }

    /**
     * Case-insensitive substring match on each label; "ci" keeps "City" and drops items that have
     * no label. No query restores all of dataList.
     */
    private void changeList(String keyString) {
        if (adapter != null) {
            filterItems.clear();
            if (StringUtils.hasLength(keyString)) {
                for (FilterItem filterItem : dataList) {
                    String name = filterItem.getLabel();
                    if (StringUtils.hasLength(name)) {
                        if (name.toLowerCase().contains(keyString.toLowerCase())) {
                            filterItems.add(filterItem);
                        }
                    }
                }
                // Results are shown expanded so that matches placed after the marker stay visible;
                // clearing the query collapses the list again.
                isCollapse = false;
            } else {
                isCollapse = true;
                filterItems.addAll(dataList);
            }
            adapter.setIsCollapse(isCollapse);
            adapter.setListData(filterItems);

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the adapter's current list, which after a search is the filtered
        // subset, not dataList.
        FilterItem sortItem = (FilterItem) adapter.getItem(position);
        // The marker row only toggles whether the items below it are shown; it opens no editor.
        if (sortItem.isFlag()) {
            MobileUtil.mobileClickFilter(moduleName,"more");
            isCollapse = !isCollapse;
            adapter.setIsCollapse(isCollapse);
            adapter.notifyDataSetChanged();
        } else {
        	MobileUtil.mobileClickFilter(moduleName,sortItem.getMappingName());
            // The editor is picked from the item's field type, mapping name and number flag; types
            // outside 0 to 11 do nothing.
            int type = FilterUtil.getType(sortItem.getFtype(), sortItem.getMappingName(), sortItem.isNumber());
            Intent intent = null;
            switch (type) {
            // 文本筛选
            case 0:
                intent = new Intent(this, TextFilterActivity.class);
                intent.putExtra("data", sortItem);
                startActivityForResult(intent, 9006);
                break;
            // 下拉筛选
            case 1:
                toComboboxFilterActvity(sortItem, position);
                break;
            // 联系人
            case 2:
                Intent iHandler = new Intent(this, ContactsActivity.class);
                iHandler.putExtra("module", Common.Module.CUSTEMP.getValue());
                iHandler.putExtra("data", sortItem);
                List<Employee> employees = sortItem.getEmployeeList();
                // The contact picker reads its preselection from this activity through
                // SearchDataSetAccessible, so the shared holder has to be seeded before launch.
                // It is emptied first, so an item without employees starts with nobody selected.
                searchDataSetHolder.clear();
                if (employees != null && employees.size() > 0) {
                    searchDataSetHolder.setSelectedDataSet(employees);
                }
                startActivityForResult(iHandler, 9008);
                break;
            // 按时间筛选
            case 3:
                // initFilterByTimeData may return a different instance, so sortItem is reassigned
                // before it is sent to the picker.
                sortItem = FilterUtil.initFilterByTimeData(sortItem, this, sortItem.getFtype());
                toComboboxFilterActvity(sortItem, position);
                break;
            // 金额
            case 4:
                toSalesAmountActivity(sortItem);
                break;
            // 日期选择
            case 5:
                showAndSetDate(getDateType(sortItem.getFtype()), sortItem);
                break;

            case 6:
                Intent nubIntent = new Intent(this, TextFilterActivity.class);
                nubIntent.putExtra("data", sortItem);
                // Same text screen and request code as case 0; the extra "type" of 6 is the only
                // difference, so both come back through the 9006 branch.
                nubIntent.putExtra("type", 6);
                startActivityForResult(nubIntent, 9006);
                break;

            // 地区
            case 7:
                // When no territories are stored locally they are fetched first, and the callback
                // opens the picker after they are saved.
                if (!tDao.hasData()) {
                    loadTerritories(true, sortItem);
                } else {
                    showSelectCity(sortItem);
                }
                break;

            // 时间区间
            case 8:
                sortItem = FilterUtil.initFilterByTimeData(sortItem, this, sortItem.getFtype());
                toDateFilterActvity(sortItem, position);
                break;
            // tab选择
            case 9:
                toTwoRowActivity(sortItem);
                break;
            // 单选下拉
            case 10:
                sortItem = FilterUtil.initFilterByTimeData(sortItem, this, sortItem.getFtype());
                // Makes the combobox single-select whatever the item's own isRadio value is.
                isClickFromRadio = true;
                toComboboxFilterActvity(sortItem, position);
                break;
            // 按时间筛选
            case 11:
                sortItem = FilterUtil.initFilterByTimeData(sortItem, this, sortItem.getFtype());
                toComboboxFilterActvity(sortItem, position);
                break;
            default:
                break;
            }
        }
    }

    private void toComboboxFilterActvity(FilterItem sortItem, int position) {
        Intent intent = new Intent(this, ComboboxFilterActivity.class);
        // A null option list becomes an empty one and is stored on the item, so the intent and the
        // item carry the same list.
        if (sortItem.getItems() == null) {
            List<FilterItemValue> sortItemList = new ArrayList<FilterItemValue>();
            sortItem.setItems(sortItemList);
        }
        intent.putExtra("data", (ArrayList<FilterItemValue>)sortItem.getItems());
        if (sortItem.getSelItemValue() != null) {
            intent.putExtra("sel_data", (ArrayList<FilterItemValue>)sortItem.getSelItemValue());
        }
        intent.putExtra("position", position);
        // The combobox is single-select either when forced by the single-select case or when the
        // item itself is a radio item.
        if (isClickFromRadio) {
            intent.putExtra("flag", true);
        } else {
            intent.putExtra("flag", sortItem.isRadio());
        }
        // 单选标记只对本次点击有效
        isClickFromRadio = false;
        intent.putExtra("filterItem", sortItem);
        intent.putExtra("title", sortItem.getLabel());
        startActivityForResult(intent, 9007);
    }

    /**
     * Same extras as the combobox launch except for the forced single-select; the result comes
     * back as 9011.
     */
    private void toDateFilterActvity(FilterItem sortItem, int position) {
        Intent intent = new Intent(this, DateFilterActivity.class);
        if (sortItem.getItems() == null) {
            List<FilterItemValue> sortItemList = new ArrayList<FilterItemValue>();
            sortItem.setItems(sortItemList);
        }
        intent.putExtra("data", (ArrayList<FilterItemValue>)sortItem.getItems());
        if (sortItem.getSelItemValue() != null) {
            intent.putExtra("sel_data", (ArrayList<FilterItemValue>)sortItem.getSelItemValue());
        }
        intent.putExtra("position", position);
        intent.putExtra("flag", sortItem.isRadio());
        intent.putExtra("filterItem", sortItem);
        intent.putExtra("title", sortItem.getLabel());
        startActivityForResult(intent, 9011);
    }

    private void toSalesAmountActivity(FilterItem sortItem) {
        Intent intent = new Intent(this, SalesAmountFilterActivity.class);
        intent.putExtra("data", sortItem);
        // The unit taken from the "type" extra is passed on to the amount screen.
        intent.putExtra("type", unit);
        startActivityForResult(intent, 9010);
    }

    private void showAndSetDate(DatePickUtil.DateType type, final FilterItem item) {
        if (datePickUtil == null) {
            datePickUtil = new DatePickUtil();
        }
        // Preselects the date from the label of the first selected value; with no selection the
        // picker gets null.
        String initialDate = null;
        List<FilterItemValue> selItemValue = item.getSelItemValue();
        if (selItemValue != null && selItemValue.size() > 0) {
            initialDate = selItemValue.get(0).getLabel();
        }
        datePickUtil.showAndPickTime(type, initialDate, new DatePickUtil.DatePickListener() {
            @Override
            public void onDatePick(Date date, String dataString, DatePickUtil.DateType dateType) {
                // Each pick replaces the whole selection with a single value whose label is the
                // formatted date string. The item is changed in place and then written back.
                List<FilterItemValue> selItemValue = new ArrayList<FilterItemValue>();
                FilterItemValue value = new FilterItemValue();
                value.setLabel(dataString);
                selItemValue.add(value);
                item.setSelItemValue(selItemValue);
                setChangeFilteData(item);
            }
        }, getSupportFragmentManager());
    }

    /**
     * Maps the three date-like field types to the picker's modes; any other ftype gives null,
     * which is passed on to the picker as it is.
     */
    private DatePickUtil.DateType getDateType(String ftype) {
        DatePickUtil.DateType type = null;
        if (Common.CustomItemType.DT.getValue().equals(ftype)) {
            type = DatePickUtil.DateType.DT;
        } else if (Common.CustomItemType.TIME.getValue().equals(ftype)) {
            type = DatePickUtil.DateType.TIME;
        } else if (Common.CustomItemType.DATE.getValue().equals(ftype)) {
            type = DatePickUtil.DateType.DATE;
        }
        return type;
    }

    /**
     * These methods only delegate to searchDataSetHolder, so the contact picker and the 9008
     * branch share one preselection and one result.
     */
    @Override
    public List<Employee> getFilterDataSet() {

        return searchDataSetHolder.getFilterDataSet();
    }

    @Override
    public void setFilterDataSet(List<Employee> filterDataSet) {
        searchDataSetHolder.setFilterDataSet(filterDataSet);

    }

    @Override
    public List<Employee> getSelectedDataSet() {
        return searchDataSetHolder.getSelectedDataSet();

    }

    @Override
    public void setSelectedDataSet(List<Employee> selectedDataSet) {
        searchDataSetHolder.setSelectedDataSet(selectedDataSet);

    }

    @Override
    public void clear() {
        searchDataSetHolder.clear();
    }

    /**
     * The result comes back as 9012 and is written back only when the returned item is non-null.
     */
    private void toTwoRowActivity(FilterItem filterItem) {
        Intent intent = new Intent(this, TwoRowActivity.class);
        intent.putExtra("data", filterItem);
        startActivityForResult(intent, 9012);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed sub-screens leave every item as it was.
        if (resultCode == RESULT_OK) {
            List<FilterItemValue> selValue = null;
            FilterItem comFilterItem = null;
            List<Employee> employees = null;
            switch (requestCode) {
                case 9006:
                    FilterItem filterItem = (FilterItem)data.getSerializableExtra("data");
                    if (filterItem != null) {
                        setChangeFilteData(filterItem);
                    }
                    break;
                case 9007:
                    // The combobox returns the selection and the item as separate extras; the
                    // selection is attached to the item before it is written back.
                    selValue = (ArrayList<FilterItemValue>)data.getSerializableExtra("sel_data");
                    comFilterItem = (FilterItem)data.getSerializableExtra("filterItem");
                    comFilterItem.setSelItemValue(selValue);
                    setChangeFilteData(comFilterItem);

                    break;
                case 9008:
                    // The chosen contacts are read from the shared holder, not from the result
                    // intent.
                    employees = searchDataSetHolder.getSelectedDataSet();
                    FilterItem sortItem = (FilterItem)data.getSerializableExtra("data");
                    // Each employee becomes one value holding its id and display name; two
                    // employees give two values, and none gives an empty list that clears the
                    // selection.
                    List<FilterItemValue> filterItemValues = new ArrayList<FilterItemValue>();
                    if (employees != null && employees.size() > 0) {
                        FilterItemValue filterItemValue;
                        for (Employee employee : employees) {
                            filterItemValue = new FilterItemValue();
                            filterItemValue.setId(employee.getId());
                            filterItemValue.setLabel(employee.getDisplayName());
                            filterItemValues.add(filterItemValue);
                        }
                    }
                    // The item keeps both the display values and the employee list; the list is
                    // used to preselect the picker the next time this item is opened.
                    sortItem.setSelItemValue(filterItemValues);
                    // A copy, so the next pick, which refills the holder, leaves this item's list as it is.
                    sortItem.setEmployeeList(new ArrayList<Employee>(employees));
                    setChangeFilteData(sortItem);

                    break;
                case 9010:
                    FilterItem selFilterItem = (FilterItem)data.getSerializableExtra("data");
                    setChangeFilteData(selFilterItem);
                    break;
                case 9011:
                    selValue = (ArrayList<FilterItemValue>)data.getSerializableExtra("sel_data");
                    comFilterItem = (FilterItem)data.getSerializableExtra("filterItem");
                    comFilterItem.setSelItemValue(selValue);
                    setChangeFilteData(comFilterItem);
                    break;
                case 9012:
                    FilterItem filterItemForTwo = (FilterItem)data.getSerializableExtra("data");
                    if (filterItemForTwo != null) {
                        setChangeFilteData(filterItemForTwo);
                    }
                    break;
                case 9016:
                    FilterItem filterItemForCheckbox = (FilterItem)data.getSerializableExtra("data");
                    if (filterItemForCheckbox != null) {
                        setChangeFilteData(filterItemForCheckbox);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Items that come back through an intent are new instances, so they are found by equals
     * through indexOf and swapped in. For in-place edits (date, area) the set stores the same
     * object again. If no match is found, nothing changes.
     */
    private void setChangeFilteData(FilterItem filterItem) {
        int adapterPoistion = adapter.getItem().indexOf(filterItem);
        if (adapterPoistion > -1 && adapterPoistion < adapter.getItem().size()) {
            adapter.getItem().set(adapterPoistion, filterItem);
            adapter.notifyDataSetChanged();
        }
        // dataList is updated separately because after a search the adapter's list is the filtered
        // buffer, not dataList.
        int poistion = dataList.indexOf(filterItem);
        if (poistion > -1 && poistion < dataList.size()) {
            dataList.set(poistion, filterItem);
        }
    }

    /**
     * Fetches territories from the server and stores them through tDao. isShowDialog controls both
     * the progress dialog and whether the city picker opens afterwards.
     */
    private void loadTerritories(final boolean isShowDialog, final FilterItem sortItem) {
        // Cancels any earlier request so that only one load is in flight.
        if (territoriesListRequestResult != null) {
            territoriesListRequestResult.cancle();
            territoriesListRequestResult = null;
        }
        if (isShowDialog) {
            showDialog();
        }
        territoriesListRequestResult = HttpRequestProxy.getInstance().request(
                new TypeToken<Result<TerritoriesList>>() {
                }.getType(), R.string.action_get_territories, null, new SubRequestCallback<TerritoriesList>() {
                    @Override
                    public void success(TerritoriesList result) {
                        // A null result or a null territory list only dismisses the progress
                        // dialog; nothing is stored and no picker opens.
                        if (result != null && result.getTerritories() != null) {
                            if (FilterActivity.this != null && !FilterActivity.this.isFinishing()) {
                                // When the result or its territories are null, only the progress
                                // dialog is dismissed.
                                tDao.addTerritories(result.getTerritories());
                                dismissDialog();
                                // The picker opens only after the territories are saved, so it can
                                // read them locally.
                                if (isShowDialog) {
                                    showSelectCity(sortItem);
                                }
                            }
                        } else {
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
                },true);
    }

    /**
     * Opens the region picker, prefilled from the item's first selected value. Only a completed
     * area pick updates the item; picking a city alone is ignored.
     */
    private void showSelectCity(final FilterItem sortItem) {
        dialog =
                CityDialog.newInstance();
        dialog.setNeedArea(true);
        dialog.setOnCitySelectListener(new CityDialog.OnCitySelected() {
            @Override
            public void onCitySelected(String provinceStr, String cityStr, int selectedTabIndex) {
            }

            @Override
            public void onAreaSelected(String provinceStr, String cityStr, String areaStr) {
                String place = CustomerUtil.getPlace(provinceStr, cityStr, areaStr);
                // Reuses the first existing value, or creates one, so the item always ends up with
                // one value holding province, city, area and a combined label.
                List<FilterItemValue> selItemList = sortItem.getSelItemValue();
                if (selItemList == null) {
                    selItemList = new ArrayList<FilterItemValue>();
                }
                if (selItemList.size() == 0) {
                    selItemList.add(new FilterItemValue());
                }
                FilterItemValue selItemValue = selItemList.get(0);
                selItemValue.setProvince(provinceStr);
                selItemValue.setCity(cityStr);
                selItemValue.setArea(areaStr);
                selItemValue.setLabel(place);
                sortItem.setSelItemValue(selItemList);
                setChangeFilteData(sortItem);
                dialog = null;
            }
        });
        String provinceStr = "";
        String cityStr = "";
        String areaStr = "";
        // The selection is read after the listener is set, only to preselect the dialog.
        List<FilterItemValue> selItemList = sortItem.getSelItemValue();
        if (selItemList != null && selItemList.size() > 0) {
            FilterItemValue selItemValue = selItemList.get(0);
            provinceStr = selItemValue.getProvince();
            cityStr = selItemValue.getCity();
            areaStr = selItemValue.getArea();
        }
        // A missing province or city opens the dialog with no preselection; the area may be empty
        // and is passed on as it is.
        if (TextUtils.isEmpty(provinceStr) || TextUtils.isEmpty(cityStr)) {
            dialog.show(FilterActivity.this);
        } else {
            dialog.show(FilterActivity.this, provinceStr, cityStr, areaStr);
        }
    }

}
