/*
 * Searches call contacts on the server by keyword and shows them in a pull-to-refresh list, with
 * one row per phone number. doSearch stores the keyword and starts a first-page load, and a
 * pull-up loads the next page with the same keyword. Each load runs as an AsyncTask that replaces
 * any earlier task and cancels its pending request. The background step splits each returned
 * contact into separate rows for phone, tel and compTel and keeps only the rows that match the
 * keyword. onPostExecute then merges those rows into contactList, which the adapter displays, and
 * tapping a row builds a dialing Intent from that row's number and its lead, contact or customer
 * ids.
 */
package com.elvania.crm.activity.call;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.adapter.call.CallContactAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.call.CallContact;
import com.elvania.crm.data.model.call.CallContactPage;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.PhoneUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.search.BaseSearchUtil;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CallSearchActivity extends BaseSearchUtil {
    /**
     * List that shows the results; it must come from the two-argument constructor, since every
     * load and click path uses it.
     */
    private PullToRefreshListView contactListView;

    /**
     * Must be a FragmentActivity, because onItemClick casts it to one before placing the call.
     */
    private Context mContext;

    private CallContactAdapter callContactAdapter;

    /**
     * Request of the current load; a new load, or cancelling the current task, cancels this
     * request and clears the field.
     */
    private RequestResult<CallContactPage> remoteContactDataRequestResult;

    /**
     * Rows backing the adapter. A successful refresh clears this list and fills it with page 1,
     * and a successful load-more appends to it.
     */
    private List<CallContact> contactList = new ArrayList<CallContact>();

    /**
     * Task of the latest load; onCancelled compares against it so that an older, cancelled task
     * leaves a newer task's request alone.
     */
    private AsyncTask<Void, Void, Integer> remoteContactDataTask;

    /** _当前页 */
    private int curContactPage = 1;

    /**
     * Paging data of the latest response, set in doInBackground and read by onPostExecute to
     * decide whether pull-up loading stays on.
     */
    private CallContactPage callContactPage;

    /**
     * Last search term from doSearch, reused by each pull-up so that later pages use the same
     * filter.
     */
    private String keyWords;

    public CallSearchActivity() {
    }

    public CallSearchActivity(Context mContext, PullToRefreshListView contactListView) {
        this.mContext = mContext;
        this.contactListView = contactListView;
    }

    /**
     * Creates the adapter over contactList on the first successful load and binds it to the list.
     * Later loads pass the same list to setItems again, since doSearch may have handed the adapter
     * null in between.
     */
    private void setContactData() {
        if (callContactAdapter == null) {
            callContactAdapter = new CallContactAdapter(contactList, R.layout.call_contact_item);
            contactListView.setAdapter(callContactAdapter);
        } else {
            callContactAdapter.setItems(contactList);
        }
    }

    private void goBack() {

    }

    /**
     * Does nothing when the keyword has no length. Otherwise it cancels the running task and
     * starts a new one: isRefresh requests page 1 and replaces the rows on success, while false
     * requests curContactPage + 1 and appends.
     */
    private void loadContactRemoteData(final boolean isRefresh, final String keyword) {
        if (StringUtils.hasLength(keyword)) {

            // Cancelling makes the old task run onCancelled instead of onPostExecute, so its rows
            // never reach the list.
            if (remoteContactDataTask != null) {
                remoteContactDataTask.cancel(true);
            }
            remoteContactDataTask = new AsyncTask<Void, Void, Integer>() {
                // Rows parsed off the UI thread; onPostExecute moves them into contactList.
                private final List<CallContact> loadedList = new ArrayList<CallContact>();

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                    contactListView.showLoading(null);

                }

                @Override
                protected Integer doInBackground(Void... params) {
                    // Rows are collected into this task's own list, not the one the adapter shows.
                    final List<CallContact> contactList = loadedList;

                    // Cancels a request still pending from an earlier load before this one is
                    // issued.
                    if (remoteContactDataRequestResult != null) {
                        remoteContactDataRequestResult.cancle();
                        remoteContactDataRequestResult = null;
                    }

                    Map<String, String> paramsMap = new HashMap<String, String>();
                    // Example: after page 2 has been shown, a pull-up sends curpage 3, while a
                    // refresh always sends 1.
                    paramsMap.put("curpage", String.valueOf(isRefresh ? 1 : curContactPage + 1));
                    paramsMap.put("pageSize", String.valueOf(20));
                    paramsMap.put("keyword", keyword);
                    // The response is read from the returned RequestResult; the callback argument
                    // is null here.
                    remoteContactDataRequestResult = HttpRequestProxy.getInstance()
                            .request(new TypeToken<com.elvania.crm.data.model.Result<CallContactPage>>() {}.getType(), R.string.action_call_find_mail_list, paramsMap, null, true);

                    try {
                        // Any other result code, or a null result, falls through to return -1, so
                        // onPostExecute shows the error state.
                        if (remoteContactDataRequestResult != null && Common.HttpStatusCode.SUCCESS_OK.equals(Common.HttpStatusCode.valueOf(remoteContactDataRequestResult.getResultCode()))) {

                            if (isRefresh) {
                                // On refresh the shared contactList is replaced only after a
                                // successful response (in onPostExecute), so a failed refresh
                                // keeps the old rows.
                                contactList.clear();
                            }

                            callContactPage = remoteContactDataRequestResult.getResultData();

                            // On a load-more, curContactPage stays at the last page once it
                            // equals getTotalPages, otherwise it follows the server's current
                            // page, so the next pull-up requests curContactPage + 1. This runs
                            // before the null check below, so a null page data throws and the
                            // catch turns it into -1.
                            curContactPage = !isRefresh && curContactPage == callContactPage.getTotalPages() ? callContactPage.getTotalPages() : callContactPage.getCurrentPage();

                            /*******************隐藏电话号码*******************************/
                            // 对于联系人,不管是启信宝里查询出来,还是搜索查询,都有可能有下面的3个
                            // 手机 --> phone 或 tel 或 compTel
                            // 公司电话 --> compTel 或 tel 或 phone
                            // 个人电话 --> tel 或 compTel 或 phone
                            // 所以,手机,公司电话,个人电话不能同时互相显示,只能是选中其中的一种
                            if (callContactPage != null) {
                                /***********************隐藏电话号码*********************/
                                List<CallContact> callContactList = callContactPage.getItems();
                                if (callContactList != null && callContactList.size() > 0) {
                                    // Each item becomes up to three rows, one per non-empty
                                    // number, in phone, tel, compTel order. A row is kept when the
                                    // keyword appears in name, in custName or in that row's
                                    // number. Because && binds tighter than ||, each test reads as
                                    // (name contains) or (custName contains) or (number contains).
                                    for (CallContact callContact : callContactList) {
                                        // 联系人时,只显示 comptel
                                        if ("contact".contentEquals(StringUtils.hasLength(callContact.getFlag()) ? callContact.getFlag() : "")
                                                && StringUtils.hasLength(callContact.getCompTel())) {
                                            // For a contact-flagged item, the compTel value
                                            // replaces custName and compTel is cleared, so no
                                            // compTel row is made for that item below.
                                            callContact.setCustName(callContact.getCompTel());
                                            callContact.setCompTel(null);
                                        }
                                        if (StringUtils.hasLength(callContact.getPhone())) {
                                            if ((StringUtils.hasLength(callContact.getName())) && callContact.getName().contains(keyword) || (StringUtils.hasLength(callContact.getCustName()))
                                                    && callContact.getCustName().contains(keyword) || ((callContact.getPhone()).contains(keyword))) {
                                                // The original object is added here. The
                                                // setTel(null) and setCompTel(null) calls below
                                                // change this same listed object, so its row ends up
                                                // holding only the phone. Example: with keyword
                                                // "138", phone "13800000000" and tel "0215550000",
                                                // the phone row is kept, and the tel row is kept
                                                // only if name or custName also contains "138".
                                                contactList.add(callContact);
                                            }
                                            if (StringUtils.hasLength(callContact.getTel())) {
                                                if ((StringUtils.hasLength(callContact.getName())) && callContact.getName().contains(keyword) || (StringUtils.hasLength(callContact.getCustName()))
                                                        && callContact.getCustName().contains(keyword) || ((callContact.getTel()).contains(keyword))) {
                                                    // The tel row comes from clone() with phone and
                                                    // compTel cleared, so it carries just the tel.
                                                    CallContact cloneCallContact = callContact.clone();
                                                    cloneCallContact.setPhone(null);
                                                    cloneCallContact.setCompTel(null);
                                                    contactList.add(cloneCallContact);
                                                }
                                                // Cleared on the original whether or not the tel row
                                                // matched, so the phone row keeps only its own
                                                // number.
                                                callContact.setTel(null);
                                            }
                                            if (StringUtils.hasLength(callContact.getCompTel())) {
                                                if ((StringUtils.hasLength(callContact.getName())) && callContact.getName().contains(keyword) || (StringUtils.hasLength(callContact.getCustName()))
                                                        && callContact.getCustName().contains(keyword) || ((callContact.getCompTel()).contains(keyword))) {
                                                    // By this point tel on the original is already null,
                                                    // so this row carries only compTel.
                                                    CallContact cloneCallContact = callContact.clone();
                                                    cloneCallContact.setTel(null);
                                                    cloneCallContact.setPhone(null);
                                                    contactList.add(cloneCallContact);
                                                }
                                                callContact.setCompTel(null);
                                            }
                                        } else if (StringUtils.hasLength(callContact.getTel())) {
                                            if ((StringUtils.hasLength(callContact.getName())) && callContact.getName().contains(keyword) || (StringUtils.hasLength(callContact.getCustName()))
                                                    && callContact.getCustName().contains(keyword) || ((callContact.getTel()).contains(keyword))) {
                                                contactList.add(callContact);
                                            }
                                            if (StringUtils.hasLength(callContact.getCompTel())) {
                                                if ((StringUtils.hasLength(callContact.getName())) && callContact.getName().contains(keyword) || (StringUtils.hasLength(callContact.getCustName()))
                                                        && callContact.getCustName().contains(keyword) || ((callContact.getCompTel()).contains(keyword))) {
                                                    CallContact cloneCallContact = callContact.clone();
                                                    cloneCallContact.setTel(null);
                                                    cloneCallContact.setPhone(null);
                                                    contactList.add(cloneCallContact);
                                                }
                                                callContact.setCompTel(null);
                                            }
                                        }
                                    }
                                }
                                // Returns the server's item count, not the number of rows kept, so
                                // a page whose items all fail the keyword test still counts as a
                                // success and updates the list.
                                return callContactList != null ? callContactList.size() : 0;

                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return -1;
                }

                @Override
                protected void onPostExecute(Integer result) {
                    super.onPostExecute(result);
                    // The shared contactList is touched only here, on the UI thread: a refresh
                    // swaps in the new rows, and a load-more appends them.
                    if (result >= 0) {
                        if (isRefresh) {
                            contactList.clear();
                        }
                        contactList.addAll(loadedList);
                        contactListView.onRefreshComplete(true);
                        contactListView.showEmpty(null);

                        setContactData();

                    } else {
                        contactListView.onRefreshComplete();
                        contactListView.showError(null);
                    }

                    // Example: currentPage 3 of totalPages 3 turns pulling off, while page 2 of 3
                    // keeps pull-from-end on for the next page.
                    if (callContactPage != null && callContactPage.getCurrentPage() == callContactPage.getTotalPages()) {
                        contactListView.setMode(PullToRefreshBase.Mode.DISABLED);
                    } else {
                        contactListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                    }

                }

                @Override
                protected void onCancelled() {
                    super.onCancelled();

                    // Only the current task clears the shared fields. A task cancelled because a
                    // newer one replaced it finds remoteContactDataTask pointing at the newer task
                    // and leaves that task's request running.
                    if (remoteContactDataTask == this) {
                        if (remoteContactDataRequestResult != null) {
                            remoteContactDataRequestResult.cancle();
                            remoteContactDataRequestResult = null;
                        }

                        remoteContactDataTask = null;
                    }
                }
            };

            remoteContactDataTask.execute();
        }
    }

    /**
     * Cancels the running load so its onPostExecute never updates the list after the stop.
     */
    protected void onStop() {
        if (remoteContactDataTask != null) {
            remoteContactDataTask.cancel(true);
        }
    }

    @Override
    public void onPullDownToRefresh() {

    }

    @Override
    public void onPullUpToRefresh() {
        // Uses the term from the last doSearch call, so every page is filtered the same way.
        loadContactRemoteData(false, keyWords);
    }

    @Override
    public void onItemClick(int postion) {
        super.onItemClick(postion);
        // Position 0 is ignored and the other positions shift down by one, so position 1 opens
        // adapter item 0; positions past the adapter's count are ignored.
        int reslposition = postion - 1;
        if (postion > 0 && reslposition < callContactAdapter.getCount()) {
            CallContact data = callContactAdapter.getItem(reslposition);
            if (data != null) {
                String callNumber = null;
                // Prefers compTel, then phone, then tel. Each row built during loading holds at
                // most one of the three numbers, so this picks that number.
                if (StringUtils.hasLength(data.getCompTel())) {
                    callNumber = data.getCompTel();
                } else if (StringUtils.hasLength(data.getPhone())) {
                    callNumber = data.getPhone();
                } else {
                    callNumber = data.getTel();
                }
                /***********************隐藏电话号码*********************/
                Intent intent = new Intent(mContext, DialingActivity.class);
                // For leads, identity is 0 when the dialed number is the compTel, 1 when it is the
                // phone or the tel, and -1 otherwise.
                if ("leads".equals(data.getFlag())) {
                    intent.putExtra("leadId", String.valueOf(data.getId()));
                    intent.putExtra("leadName", data.getCustName());
                    if (callNumber.contentEquals(StringUtils.hasLength(data.getCompTel()) ? data.getCompTel() : "")) {
                        intent.putExtra("identity", 0);
                    } else if ((StringUtils.hasLength(data.getPhone()) && callNumber.contentEquals(data.getPhone()))
                            || StringUtils.hasLength(data.getTel()) && callNumber.contentEquals(data.getTel())) {
                        intent.putExtra("identity", 1);
                    } else {
                        intent.putExtra("identity", -1);
                    }
                } else if ("contact".equals(data.getFlag())) {
                    // For contact rows, custName may hold the compTel value that was moved there
                    // during loading.
                    intent.putExtra("customerId", String.valueOf(data.getCustId()));
                    intent.putExtra("customerName", data.getCustName());
                    intent.putExtra("linkerId", String.valueOf(data.getId()));
                    intent.putExtra("linkerName", data.getName());
                } else {
                    intent.putExtra("customerId", String.valueOf(data.getCustId()));
                    intent.putExtra("customerName", data.getCustName());
                }
                intent.putExtra("calleeNbr", callNumber);
                PhoneUtils.callHbyPhone((FragmentActivity) this.mContext, intent);
            }
        }
    }

    @Override
    public void doSearch(String searchContent) {
        super.doSearch(searchContent);
        this.keyWords = searchContent;
        // 清空旧的搜索结果
        if (callContactAdapter != null) {
            callContactAdapter.setItems(null);
        }

        // Always a refresh: page 1 is requested and, on success, contactList is replaced.
        loadContactRemoteData(true, this.keyWords);
    }
}
