/*
 * A city picker that returns the chosen AdministrativeRegion to the caller under the "city" extra
 * with RESULT_OK. Cities are read from the local database through AdministrativeDaoImpl. If none
 * are stored, loadData requests them from the server with level "city", saves them and then shows
 * them. The side bar jumps the list to a letter section, and the search button picks the first
 * city whose name starts with the typed text. Before a city is returned, a latitude of 0 is
 * replaced from the city's center point when one exists.
 */
package com.elvania.crm.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.adapter.CityListAdapter;
import com.elvania.crm.data.model.AdministrativeRegion;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.dao.AdministrativeDaoImpl;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.customer.XClearEditText;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.crm.widget.sortlist.SideBar;
import com.elvania.saas.crm.R;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;

public class SelectCityActivity extends CommonActivity implements SideBar.OnTouchingLetterChangedListener, AdapterView.OnItemClickListener, View.OnClickListener {

    private SideBar sideBar;
    private PullToRefreshListView listView;
    private CityListAdapter mAdapter;

    // 查询
    private XClearEditText xSearch;
    private Button buSure;

    /**
     * Null until loaded; the search button does nothing while it is null.
     */
    private List<AdministrativeRegion> cityList = null;

    private AdministrativeDaoImpl dao;
    /**
     * Handle to the in-flight region request, kept so it can be cancelled by a new load or by
     * onDestroy.
     */
    private RequestResult<List<AdministrativeRegion>> administrativeRegionsRequestResult;
    private Logger logger = LoggerFactory.getLogger(SelectCityActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getTopbarTitle().setText(R.string.select_city);
        setTvLeft(0, R.mipmap.common_back);
        // The adapter starts with a null list and is filled by initData or by loadData's success
        // callback; listView must already have been found at this point.
        mAdapter = new CityListAdapter(this);
        mAdapter.setItems(cityList);
        listView.setAdapter(mAdapter);

        initData();
    }

    private void initData() {

        // The DAO is fetched lazily; on SQLException it stays null, nothing is loaded and the list
        // stays as it is.
        if (dao == null) {
            try {
                dao = (AdministrativeDaoImpl) DBHelper.getInstance().getDao(AdministrativeRegion.class);
            } catch (SQLException e) {
                logger.error("SQLException:" + Utils.getStackTrace(e));
            }
        }

        if (dao != null) {
            cityList = dao.getAllData();
            // An empty or null local table triggers the network load; otherwise the cached rows
            // are shown without any request.
            if (cityList == null || cityList.size() == 0) {
                loadData();
            } else {
                mAdapter.setItems(cityList);
            }
        }
    }

    protected void findView() {
        super.findView();

        sideBar = (SideBar) findViewById(R.id.sidebar);
        listView = (PullToRefreshListView) findViewById(R.id.listView);
        // Pull-to-refresh is switched off; reloading only happens through the error view.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        TextView tv = (TextView) findViewById(R.id.tv);
        sideBar.setTextView(tv);

        // 搜索
        xSearch = (XClearEditText) findViewById(R.id.xSearch);
        buSure = (Button) findViewById(R.id.btn_cancel);
        buSure.setText(R.string.search);
    }

    protected void setListener() {
        super.setListener();
        sideBar.setOnTouchingLetterChangedListener(this);
        listView.setOnItemClickListener(this);
        buSure.setOnClickListener(this);
        listView.setDefaultEmptyView();
        listView.getEmptyView().setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {
            @Override
            public void onErrorViewClick(BaseEmptyView emptyView) {
                // Retrying from the error view repeats the whole network load.
                loadData();
            }
        });
    }

    @Override
    protected void onTvLeftClick() {
        finish();
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.select_city;
    }

    @Override
    public void onTouchingLetterChanged(String s) {
        if (mAdapter != null) {
            // The section lookup returns -1 when no city starts with that letter; otherwise the
            // ListView header count is added, because ListView positions include headers.
            int position = mAdapter.getPositionForSection(s.charAt(0));
            if (position != -1) {
                listView.getRefreshableView().setSelection(listView.getRefreshableView().getHeaderViewsCount() + position);
            }
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Converts a ListView position back to an adapter index; a negative value means a header
        // was tapped, and it is ignored.
        int pos = position - listView.getRefreshableView().getHeaderViewsCount();
        if (pos >= 0) {
            AdministrativeRegion city = mAdapter.getItem(pos);

            // A latitude of 0 counts as unset, so both coordinates are copied from the center
            // point when one exists.
            if (city.getLat() == 0 && city.getCenter() != null) {
                city.setLat(city.getCenter().getLat());
                city.setLng(city.getCenter().getLng());
            }

            Intent intent = new Intent();
            intent.putExtra("city", city);
            // Finishing without setResult, as the back button does, leaves the caller with the
            // default cancelled result.
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_cancel:
            String textSearch = xSearch.getText().toString();
            textSearch = textSearch == null ? "" : textSearch.trim();
            if (cityList != null && !TextUtils.isEmpty(textSearch)) {
                // Cities are scanned in list order and the first name prefix match wins. For
                // example, "San" returns the first stored city whose name begins with "San"; if
                // nothing matches, the screen stays open with no feedback.
                for (int i = 0; i < cityList.size(); i++) {

                    AdministrativeRegion city = cityList.get(i);
                    if (city.getName().startsWith(textSearch)) {

                        if (city.getLat() == 0 && city.getCenter() != null) {
                            city.setLat(city.getCenter().getLat());
                            city.setLng(city.getCenter().getLng());
                        }

                        Intent intent = new Intent();
                        intent.putExtra("city", city);
                        setResult(Activity.RESULT_OK, intent);

                        finish();
                        return;
                    }
                }
            }
            break;
        default:
            break;
        }

    }

    private void loadData() {
        // Any earlier pending request is cancelled first, so only the latest load's callback is
        // expected to fill the list.
        if (administrativeRegionsRequestResult != null) {
            administrativeRegionsRequestResult.cancle();
            administrativeRegionsRequestResult = null;
        }

        listView.showLoading(null);
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("level", "city");

        // The anonymous TypeToken subclass keeps the full generic type so Gson can parse
        // Result<List<AdministrativeRegion>>.
        Type typeToken = new TypeToken<Result<List<AdministrativeRegion>>>() {
        }.getType();
        administrativeRegionsRequestResult = HttpRequestProxy.getInstance().request(typeToken, R.string.action_get_amapcities, paramsMap,
                new SubRequestCallback<List<AdministrativeRegion>>() {

                    @Override
                    public void success(List<AdministrativeRegion> result) {
                        // The empty state is shown before the result is checked, so a null result
                        // leaves the list empty.
                        listView.showEmpty(null);

                        if (result != null) {

                            try {
                                // Saving comes before the list update, so if dao is null or saving
                                // throws, the exception is logged and the list is not updated;
                                // dismissDialog runs in every case once a result arrives.
                                dao.saveAllData(result);
                                cityList = result;
                                mAdapter.setItems(cityList);
                            } catch (Exception e) {
                                logger.error("Exception: " + Utils.getStackTrace(e));
                            } finally {
                                dismissDialog();
                            }
                        }
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        // Both error paths show the error view, whose tap retries via loadData.
                        listView.showError(null);
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        listView.showError(null);
                    }
                }, true);
    }

    @Override
    protected void onDestroy() {
        // Any pending region request is cancelled before the activity is torn down.
        if (administrativeRegionsRequestResult != null) {
            administrativeRegionsRequestResult.cancle();
            administrativeRegionsRequestResult = null;
        }

        super.onDestroy();
    }
}
