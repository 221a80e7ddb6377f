/*
 * Activity that searches customer contacts on the server for the "keyString" intent extra and
 * shows the paged results in a pull-to-refresh list. loadData sends the paged request: a refresh
 * replaces contactList, and a load-more merges only contacts whose ids are new. showData pushes
 * contactList into a ContactsAdapter that it creates on first use. Tapping a row opens the contact
 * detail screen. An update or deletion reported back is applied to the adapter's items, and
 * changeList then filters them again locally by the keyword. Helper methods swap the header for a
 * search view and animate the ll_search bar in response to scroll callbacks.
 */
package com.elvania.crm.activity.customer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.adapter.customer.ContactsAdapter;
import com.elvania.crm.data.model.PageList;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.customer.CustomerContact;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.ListUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.ViewHelper;
import com.elvania.crm.widget.XListView;
import com.elvania.crm.widget.customer.XClearEditText;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;

public class SearchCustomerContactActivity extends CommonActivity implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView>, View.OnClickListener,
        XListView.IScrollListener {
    private final Logger logger = LoggerFactory.getLogger(SearchCustomerContactActivity.class);
    private PullToRefreshListView xlvContacts;
    private View headerView;
    private View searchView;

    private View searchHeaderView;
    private View maskLayerView;
    private View searchFromService;
    private XClearEditText xSearch;
    private View bottomBar;
    private LinearLayout rlSearch;
    private Button btnCacel;
    /**
     * 搜索条件
     */
    private String keyString;

    private RequestResult<PageList<CustomerContact>> listContactsRequestResult;
    private ContactsAdapter contactsAdapter;

    private List<CustomerContact> contactList;
    /**
     * Last page number the server reported; it starts at 0 and is used only to request
     * mCurrentPage + 1 on pull-up.
     */
    private int mCurrentPage;

    /**
     * Request code for the contact detail screen, checked in onActivityResult.
     */
    private final int REQUEST_CODE_DETIALS = 0x0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        getTopbarTitle().setText(R.string.contacts_search_result);
        keyString = getIntent().getStringExtra("keyString");
        // An empty keyword makes loadData show the current contactList, which is still null here,
        // without sending a request.
        loadData(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case REQUEST_CODE_DETIALS:
                if (data != null) {
                    String operate = data.getStringExtra("operate");
                    // The detail screen sends back an operate string, the row position (-1 when
                    // absent) and, for updates, the changed contact.
                    int position = data.getIntExtra("position", -1);
                    Serializable serializable = data.getSerializableExtra("custContacts");
                    CustomerContact custContacts = null;
                    if (serializable != null) {
                        custContacts = (CustomerContact)serializable;
                    }

                    // A non-empty operate removes the row at position; "update" puts the returned
                    // contact back at that index, e.g. operate "delete" at position 2 drops the
                    // third row.
                    if (StringUtils.hasLength(operate) && position != -1 && contactsAdapter != null) {
                        List<CustomerContact> custContactsList2 = contactsAdapter.getItems();
                        if (custContactsList2 != null) {
                            custContactsList2.remove(position);
                            if ("update".equals(operate) && custContacts != null) {
                                custContactsList2.add(position, custContacts);
                            }

                            contactsAdapter.setContactList(custContactsList2, employeeId);
                            contactsAdapter.notifyDataSetChanged();

                            // The edited list becomes contactList, so changeList filters it again
                            // with the current keyword.
                            contactList = custContactsList2;
                            changeList(keyString);
                        }
                    }
                }

                // RESULT_OK is passed on to this screen's caller whenever the detail screen
                // returned RESULT_OK, even without data.
                setResult(Activity.RESULT_OK);
                break;

            default:
                break;
            }

        }
    }

    @Override
    protected void findView() {
        super.findView();
        xlvContacts = (PullToRefreshListView)findViewById(R.id.xlv_contacts);
        xlvContacts.setDefaultEmptyView();
        searchFromService = findViewById(R.id.search_from_service);
        bottomBar = findViewById(R.id.contacts_bottom_bar);
        // The bottom bar and the ll_search bar start hidden; showViewTranslate can bring the
        // search bar back on scroll up.
        bottomBar.setVisibility(View.GONE);
        headerView = findViewById(R.id.common_header);
        searchView = findViewById(R.id.common_search);
        maskLayerView = findViewById(R.id.mask_layer_view);
        xSearch = (XClearEditText)findViewById(R.id.xSearch);
        btnCacel = (Button)findViewById(R.id.btn_cancel);
        rlSearch = (LinearLayout)findViewById(R.id.ll_search);
        rlSearch.setVisibility(View.GONE);
    }

    @Override
    protected void setListener() {
        super.setListener();
        xlvContacts.setOnRefreshListener(this);
        xlvContacts.setOnItemClickListener(this);
        // Tapping the error view retries from page 1.
        xlvContacts.getEmptyView().setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {
            @Override
            public void onErrorViewClick(BaseEmptyView view) {
                loadData(true);
            }
        });
    }

    /**
     * 执行对本地获取的联系人信息进行过滤的功能
     *
     * @param keyString
     */
    private void changeList(String keyString) {
        // Matching is a case-sensitive substring test on the contact name or the customer name,
        // e.g. keyword "Li" keeps "Li Wei" or customer "Lin Co" but not "li". With no keyword,
        // contactList itself is shown unfiltered.
        if (contactList != null) {
            List<CustomerContact> custContactsList2 = new ArrayList<CustomerContact>();
            if (StringUtils.hasLength(keyString)) {
                for (CustomerContact custContacts : contactList) {
                    String name = custContacts.getName();
                    String custName = custContacts.getCustomerName();
                    // && binds tighter than ||, so each name's length check applies only to its
                    // own indexOf test.
                    if (StringUtils.hasLength(name) && name.indexOf(keyString) != -1 || StringUtils.hasLength(custName) && custName.indexOf(keyString) != -1) {
                        custContactsList2.add(custContacts);
                    }
                }
                // With a keyword the "search from service" entry is shown; its click reloads from
                // the server.
                searchFromService.setVisibility(View.VISIBLE);
                xlvContacts.onRefreshComplete();
                xlvContacts.showError(null);
            } else {
                searchFromService.setVisibility(View.GONE);
                xlvContacts.onRefreshComplete();
                xlvContacts.showEmpty(null);

                custContactsList2 = contactList;
            }
            contactsAdapter.setContactList(custContactsList2, employeeId);
            contactsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (contactList != null && xlvContacts != null) {
            // List positions count header views, so they are subtracted to get the contactList
            // index, e.g. one header and position 3 give index 2.
            int index = position - xlvContacts.getRefreshableView().getHeaderViewsCount();
            if (index >= 0 && index < contactList.size()) {
                CustomerContact custContacts = contactList.get(index);
                if (custContacts != null) {
                    Intent intent = new Intent(this, ContactDetialsFragment.class);
                    // The index is sent along so the detail screen can return it as "position" for
                    // onActivityResult.
                    intent.putExtra("position", index);
                    intent.putExtra("id", custContacts.getId());
                    startActivityForResult(intent, REQUEST_CODE_DETIALS);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        // Both search entries hide the bottom bar and the ll_search bar at once (type 0 has no
        // animation) before opening the search view.
        case R.id.ll_custom_search: {
            bottomBar.setVisibility(View.GONE);
            hideViewTranslate(0);
            showSearchView();
            break;
        }
        case R.id.ll_search: {
            bottomBar.setVisibility(View.GONE);
            hideViewTranslate(0);
            showSearchView();
            break;
        }
        case R.id.search_from_service: {
            // The dialog shown here is closed by dismissDialog in every callback of the request
            // that follows.
            showDialog();
            loadData(true);
            break;
        }
        case R.id.mask_layer_view: {
            // The mask layer and the cancel button both close the search view and the keyboard.
            hideSearchView();
            ViewHelper.hideKeyboard(xSearch);
            break;
        }
        case R.id.btn_cancel: {
            hideSearchView();
            ViewHelper.hideKeyboard(xSearch);
            break;
        }
        default:
            break;
        }
    }

    @Override
    protected void onTvLeftClick() {
        ViewHelper.retractKeyboard(this);

        finish();
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.contacts;
    }

    public void loadData(boolean isFresh) {
        // Without a keyword no request is sent; the list only stops refreshing and redraws
        // contactList.
        if (!StringUtils.hasLength(keyString)) {
            xlvContacts.onRefreshComplete();
            showData(contactList);
        } else {
            // A pending request is cancelled so its callback cannot overwrite this one's results.
            if (listContactsRequestResult != null) {
                listContactsRequestResult.cancle();
                listContactsRequestResult = null;
            }
            xlvContacts.showLoading(null);

            Map<String, String> paramsMap = new HashMap<String, String>();
            // Both the employee and the owner parameter carry the current employeeId.
            paramsMap.put("employeeId", String.valueOf(employeeId));
            paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));
            // A refresh asks for page 1; a pull-up asks for mCurrentPage + 1, e.g. "3" after page
            // 2.
            if (isFresh) {
                paramsMap.put("curpage", String.valueOf(1));
            } else {
                paramsMap.put("curpage", String.valueOf(mCurrentPage + 1));
            }

            paramsMap.put("name", keyString);
            listContactsRequestResult = HttpRequestProxy.getInstance().request(new TypeToken<Result<PageList<CustomerContact>>>() {
            }.getType(), R.string.action_contact_listView, paramsMap, new SubRequestCallback<PageList<CustomerContact>>() {

                @Override
                public void success(PageList<CustomerContact> result) {
                    xlvContacts.onRefreshComplete(true);
                    // A null result skips the paging and list updates; only the refresh is ended
                    // and the dialog dismissed.
                    if (result != null) {
                        mCurrentPage = result.getCurrentPage();
                        ListUtil.setListCanLoadMore(xlvContacts, result.getTotalPages(), mCurrentPage);
                        xlvContacts.showEmpty(null);

                        if (isFresh) {
                            // A refresh replaces contactList with the server's list, which may be
                            // null and then triggers the "no data" toast.
                            contactList = result.getItems();//刷新时替换原数据
                            showData(contactList);
                            if (contactList == null) {
                                showToast(R.string.common_no_data_tips);
                            }
                        } else {
                            List<CustomerContact> custContactsListMore = result.getItems();//加载更多列表
                            if (custContactsListMore != null && custContactsListMore.size() > 0) {
                                if (contactList == null) {
                                    contactList = new ArrayList<CustomerContact>();
                                }
                                // A load-more appends only unseen ids, e.g. ids 3 and 4 on screen
                                // with a page of 4 and 5 append only 5; each contains call scans
                                // the whole key list.
                                ArrayList<Long> tempKey = new ArrayList<Long>();
                                for (CustomerContact contacts : contactList) {
                                    tempKey.add(contacts.getId());
                                }
                                for (CustomerContact contacts : custContactsListMore) {
                                    if (!tempKey.contains(contacts.getId())) {
                                        contactList.add(contacts);
                                    }
                                }
                                showData(contactList);
                            } else {
                                showToast(R.string.common_no_more_data);
                            }
                        }
                    }
                    dismissDialog();
                }

                @Override
                public void responseError(int resultCode, String errorMessage) {
                    // Both failure paths show the error view, close the dialog and show a
                    // load-failure toast.
                    xlvContacts.onRefreshComplete();
                    xlvContacts.showError(null);
                    dismissDialog();
                    showToast(R.string.common_load_fail);
                }

                @Override
                public void serverFailure(RetrofitError error) {
                    xlvContacts.onRefreshComplete();
                    xlvContacts.showError(null);
                    dismissDialog();
                    showToast(R.string.common_load_fail);
                }
            }, true);
        }
    }

    /**
     * 展示数据
     */
    private void showData(List<CustomerContact> custContacts) {
        // The adapter is created on the first call and fed new lists after that; each call hides
        // the "search from service" entry again.
        if (contactsAdapter == null) {
            contactsAdapter = new ContactsAdapter(SearchCustomerContactActivity.this, null, custContacts, employeeId, null);
            xlvContacts.setAdapter(contactsAdapter);
        } else {
            contactsAdapter.setContactList(custContacts, employeeId);
            contactsAdapter.notifyDataSetChanged();
        }
        searchFromService.setVisibility(View.GONE);
    }

    /**
     * 显示搜索头顶栏（搜索视图）
     */
    private void showSearchView() {
        // Replaces the header with the search view, shows the mask layer, and focuses the edit box
        // with the keyboard open.
        headerView.setVisibility(View.GONE);
        searchView.setVisibility(View.VISIBLE);
        DisplayUtil.resetViewHeight(this, searchView);
        maskLayerView.setVisibility(View.VISIBLE);
        xSearch.setFocusableInTouchMode(true);
        xSearch.requestFocus();
        ViewHelper.showKeyboard(xSearch);
        //重新添加搜索头，失败时忽略
        if (searchHeaderView != null) {
            try {
                xlvContacts.getRefreshableView().addHeaderView(searchHeaderView);
            } catch (Exception e) {
            }
        }
    }

    /**
     * 隐藏搜索头顶栏（普通视图）
     */
    public void hideSearchView() {
        // Clears the typed text and restores the normal header and hidden mask.
        xSearch.setText("");
        headerView.setVisibility(View.VISIBLE);
        searchView.setVisibility(View.GONE);
        maskLayerView.setVisibility(View.GONE);
        if (searchHeaderView != null) {
            try {
                xlvContacts.getRefreshableView().addHeaderView(searchHeaderView);
            } catch (Exception e) {
            }
        }
    }

    /**
     * 是否搜索视图显示中
     */
    public boolean isSearchViewVisible() {
        // Returns false when the search view is missing from the layout as well as when it is
        // hidden.
        if (searchView != null) {
            if (searchView.getVisibility() == View.VISIBLE) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public void onScrollDown() {
        // Type 1 slides the search bar out while scrolling down.
        hideViewTranslate(1);
    }

    @Override
    public void onScrollUp() {
        // The bar comes back on scroll up only while the full search view is closed.
        if (!isSearchViewVisible()) {
            showViewTranslate();
        }
    }

    @Override
    public void onScrollTop() {
        // Type 2 fades the bar out over 50 ms at the top of the list.
        hideViewTranslate(2);
    }

    /*隐藏搜索视图*/
    public void hideViewTranslate(int type) {
        // Acts only when the bar is visible; type 1 slides it out, type 2 fades it out, any other
        // type hides it with no animation, and it is set GONE right away in every case.
        if (rlSearch.getVisibility() == View.VISIBLE) {
            switch (type) {
            case 1:
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.push_search_out);
                rlSearch.startAnimation(animation);

                break;

            case 2:
                AlphaAnimation anim = new AlphaAnimation(1, 0);
                anim.setDuration(50);
                rlSearch.startAnimation(anim);
                break;
            }
            rlSearch.setVisibility(View.GONE);
        }
    }

    /*显示搜索视图*/
    public void showViewTranslate() {
        // Only a GONE bar is animated in, so repeated scroll-up calls do not restart the
        // animation.
        if (rlSearch.getVisibility() == View.GONE) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.push_search_in);
            rlSearch.startAnimation(animation);
            rlSearch.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull-down reloads from page 1, and pull-up requests the next page.
        loadData(true);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        loadData(false);
    }

    /**
     * The pending request is cancelled on destroy, so its callback does not touch a screen that
     * is gone.
     */
    @Override
    protected void onDestroy() {
        if (listContactsRequestResult != null) {
            listContactsRequestResult.cancle();
            listContactsRequestResult = null;
        }
        super.onDestroy();
    }
}
