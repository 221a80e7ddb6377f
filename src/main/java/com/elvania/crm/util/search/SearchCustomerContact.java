/*
 * Runs a paged server search for customer contacts by name and shows the matches in a
 * pull-to-refresh list. doSearch stores the keyword, clears the rows on screen and calls loadData
 * for page 1. Pull-down reloads page 1, and pull-up asks for the page after mCurrentPage. Each
 * reply's callback updates mCurrentPage and contactList, and showData pushes that list into one
 * lazily created ContactsAdapter. Tapping a row opens the detail screen for that contact with
 * startActivityForResult, and doUpdate and doRemove rerun the current search from page 1.
 */
package com.elvania.crm.util.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.customer.ContactDetialsFragment;
import com.elvania.crm.adapter.customer.ContactsAdapter;
import com.elvania.crm.data.model.PageList;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.customer.CustomerContact;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.ListUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;

/**
 * customer contact list search
 *
 */
public class SearchCustomerContact extends BaseSearchUtil {

    /**
     * Keyword of the current search. While it has no length, loadData sends no request and only
     * redisplays contactList.
     */
    private String keyString;
    private PullToRefreshListView xlvContacts;
    /**
     * Request code (0) that the host Activity receives back when the contact detail screen
     * returns.
     */
    private final int REQUEST_CODE_DETIALS = 0x00;
    private Context mContext;
    private ContactsAdapter contactsAdapter;
    private Logger logger;
    private Long employeeId;
    /**
     * Handle of the last request sent, kept so the next loadData can cancel it before sending
     * another.
     */
    private RequestResult<PageList<CustomerContact>> listContactsRequestResult;
    /**
     * Page number the server reported in its last successful reply; pull-up asks for this plus
     * one.
     */
    private int mCurrentPage;
    /**
     * Shared by the reply callbacks, showData and onItemClick. A fresh load replaces it, and a
     * load-more appends to it.
     */
    private List<CustomerContact> contactList;

    /**
     * The context must be an Activity, because showData and onItemClick cast it to one. The logger
     * is named after the context's class.
     */
    public SearchCustomerContact(Context context, PullToRefreshListView pullToRefreshListView, Long empId) {
        super();
        mContext = context;
        xlvContacts = pullToRefreshListView;
        employeeId = empId;
        logger = LoggerFactory.getLogger(context.getClass());
    }

    /**
     * The contacts the last searches found, in list order; null before the first reply.
     */
    protected List<CustomerContact> getContactList() {
        return contactList;
    }

    @Override
    public void onPullUpToRefresh() {
        super.onPullUpToRefresh();
        // Pull-up fetches the next page and merges it into contactList.
        loadData(false);
    }

    @Override
    public void onPullDownToRefresh() {
        super.onPullDownToRefresh();
        // Pull-down starts again from page 1, so the reply replaces contactList outright.
        loadData(true);
    }

    @Override
    public void doSearch(String keyWord) {
        this.keyString = keyWord;
        // Empties the rows on screen so results for the old keyword are not shown while the new
        // request runs. contactList itself is only replaced when the fresh reply arrives.
        if (contactsAdapter != null) {
            contactsAdapter.setContactList(null, employeeId);
            contactsAdapter.notifyDataSetChanged();
        }
        loadData(true);
    }

    @Override
    public void onItemClick(int position) {
        super.onItemClick(position);
        if (contactList != null && xlvContacts != null) {
            // List header rows count in the tapped position. With one header, position 3 maps to
            // contactList index 2.
            int pos = position - xlvContacts.getRefreshableView().getHeaderViewsCount();
            if (pos >= 0 && pos < contactList.size()) {

                CustomerContact custContacts = contactList.get(pos);
                if (custContacts == null) {
                    return;
                }
                Intent contactDetailIntent = new Intent(mContext, ContactDetialsFragment.class);
                // This extra is the raw tapped position minus 2, not pos. For example, position 5
                // sends 3.
                contactDetailIntent.putExtra("position", position - 2);
                contactDetailIntent.putExtra("id", custContacts.getId());
                ((Activity) mContext).startActivityForResult(contactDetailIntent, REQUEST_CODE_DETIALS);
            }
        }
    }

    public void loadData(final boolean isFresh) {
        // With no keyword there is nothing to query, so the current contactList is shown as it is,
        // possibly null.
        if (!StringUtils.hasLength(keyString)) {
            showData(contactList);
            return;
        }
        if (listContactsRequestResult != null) {
            // The earlier request is cancelled and dropped before a new one is made, so only one
            // handle is ever kept.
            listContactsRequestResult.cancle();
            listContactsRequestResult = null;
        }
        xlvContacts.showLoading(null);

        //1、创建请求参数
        Map<String, String> paramsMap = new HashMap<String, String>();
        // Both parameters carry the same employee id.
        paramsMap.put("employeeId", String.valueOf(employeeId));
        paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));
        // A fresh load always asks for page 1. Otherwise, if page 2 was the last one loaded, the
        // request asks for page 3.
        if (isFresh) {
            //2.1、首次查询，设置curPage为1
            paramsMap.put("curpage", String.valueOf(1));
        } else {
            //2.2、当前要查询的是当前页的下一页
            paramsMap.put("curpage", String.valueOf((mCurrentPage + 1)));
        }
        //3、处理查询条件
        paramsMap.put("name", keyString);
        // The inherited filters string is sent only when it has length.
        if (StringUtils.hasLength(filters)) {
            paramsMap.put("filters", filters);
        }
        //请求成功或失败都停止刷新动画,查询成功则更新联系人数据
        listContactsRequestResult = HttpRequestProxy.getInstance().request(
                new TypeToken<Result<PageList<CustomerContact>>>() {
                }.getType(), R.string.action_contact_listView, paramsMap,
                new SubRequestCallback<PageList<CustomerContact>>() {

                    @Override
                    public void success(PageList<CustomerContact> data) {
                        // The refresh animation stops on every success, even when data is null.
                        xlvContacts.onRefreshComplete(true);
                        // A null reply changes nothing else: the page number and the list stay as
                        // they were.
                        if (data != null) {
                            //1、设置当前页码
                            mCurrentPage = data.getCurrentPage();
                            //2、设置列表的可加载状态
                            ListUtil.setListCanLoadMore(xlvContacts, data.getTotalPages(), mCurrentPage);
                            xlvContacts.showEmpty(null);
                            //3、处理查询结果数据
                            if (isFresh) {
                                //3.1 首次查询，直接显示结果数据
                                contactList = data.getItems();
                                // The reply's items replace the list, even when they are null, and
                                // a null list also gets the no-data toast.
                                showData(contactList);
                                if (contactList == null) {
                                    Utils.showToast(R.string.common_no_data_tips);
                                }
                            } else {
                                //3.2 非首次查询，即加载更多数据，需做重复性处理
                                List<CustomerContact> custContactsListMoreList = data.getItems();
                                // An empty next page only shows a toast. mCurrentPage has already
                                // moved to the reply's page, so the next pull-up asks for the page
                                // after it.
                                if (custContactsListMoreList == null || custContactsListMoreList.size() <= 0) {
                                    //3.2.1 没有查询到数据，则提示
                                    Utils.showToast(R.string.common_no_more_data);
                                } else {
                                    //3.2.2 查询到数据，则显示数据
                                	if(contactList == null){
                            			contactList = new ArrayList<CustomerContact>();
                            		}
                                    // Merges by id. The ids already in the list are collected
                                    // first, and a new contact is appended only if its id is not
                                    // among them. With ids 1,2,3 shown and a next page of 3,4,
                                    // only 4 is added.
                                    ArrayList<Long> tempKey = new ArrayList<Long>();
                                    for (CustomerContact custContacts : contactList) {
                                        tempKey.add(custContacts.getId());
                                    }
                                    for (CustomerContact custContacts : custContactsListMoreList) {
                                        if (!tempKey.contains(custContacts.getId())) {
                                            contactList.add(custContacts);
                                        }
                                    }
                                    showData(contactList);
                                }
                            }
                        }
                    }

                    @Override
                    public void responseError(int code, String errorMsg) {
                        // On a failed response the list and page number stay unchanged, and an
                        // error state and toast are shown instead.
                        xlvContacts.onRefreshComplete();
                        xlvContacts.showError(null);
                        Utils.showToast(R.string.common_load_fail);
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        xlvContacts.onRefreshComplete();
                        xlvContacts.showError(null);
                        Utils.showToast(R.string.common_load_fail);
                    }
                }, true);
    }

    /**
     * The first call creates the adapter and attaches it to the list view. Later calls swap the
     * adapter's list and tell it to redraw.
     */
    private void showData(List<CustomerContact> custContacts) {
        if (contactsAdapter == null) {
            contactsAdapter = new ContactsAdapter((Activity) mContext, null, custContacts, employeeId, null);
            xlvContacts.setAdapter(contactsAdapter);
        } else {
            contactsAdapter.setContactList(custContacts, employeeId);
            contactsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void doUpdate(Bundle extras) {
        super.doUpdate(extras);
        // The extras are not read here. The same keyword is searched again from page 1, so edited
        // contacts show as the server now returns them.
        doSearch(keyString);
    }

    @Override
    public void doRemove(Bundle extras) {
        super.doRemove(extras);
        // After a removal the current keyword is searched again from page 1 instead of removing
        // the row locally.
        doSearch(keyString);
    }

}
