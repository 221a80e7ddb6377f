/*
 * Filters a mail contact list held in memory by name and lets the user pick several results to
 * hand back to the calling activity. The constructor copies the given contacts into items.
 * doSearch keeps those whose name contains the keyword, ignoring case, and showData creates or
 * refreshes a single MailSearchAdapter. Taps toggle a contact in the adapter's selected list, and
 * setResult returns that list as "selectedItems" with RESULT_OK. The adapter exists only once
 * doSearch has run, and both onItemClick and setResult work through it.
 */
package com.elvania.crm.util.search;

import android.app.Activity;
import android.content.Intent;

import com.elvania.crm.activity.SearchNetWorkActivity;
import com.elvania.crm.adapter.mail.MailSearchAdapter;
import com.elvania.crm.data.model.mail.MailContact;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * mail contact search
 * 
 *
 */
public class SearchMailContact extends BaseSearchUtil {

    /**
     * Every search filters this full copy, never the previous search's results.
     */
    private List<MailContact> items = new ArrayList<MailContact>();
    private SearchNetWorkActivity activity;
    private PullToRefreshListView listView;
    private MailSearchAdapter adapter;

    public SearchMailContact(SearchNetWorkActivity activity, PullToRefreshListView pullToRefreshListView,
            List<MailContact> data) {
        super();
        this.activity = activity;
        listView = pullToRefreshListView;
        // Copying into a list owned here means later changes to the caller's list do not alter
        // what can be searched.
        items.clear();
        if (data != null) {
            items.addAll(data);
        }
    }

    @Override
    public void doSearch(String keyWord) {
        super.doSearch(keyWord);
        ArrayList<MailContact> resultSearch = new ArrayList<MailContact>();
        // A keyword with no length yields an empty result, so the list on screen is cleared. Both
        // sides are lowercased, so "an" matches both "Anna" and "Dan".
        if (StringUtils.hasLength(keyWord)) {
            for (MailContact mailContact : items) {
                String displayName = mailContact.getName();
                if (StringUtils.hasLength(displayName)) {
                    // The contains check keeps a contact that appears twice in items from being
                    // listed twice, as judged by MailContact's equals.
                    if (displayName.toLowerCase().contains(keyWord.toLowerCase()) && !resultSearch.contains(mailContact)) {
                        resultSearch.add(mailContact);
                    }
                }
            }
        }
        showData(resultSearch);
    }

    @Override
    public void onItemClick(int position) {
        super.onItemClick(position);
        if (adapter != null) {
            int pos = position - listView.getRefreshableView().getHeaderViewsCount();
            if (pos >= 0 && pos < items.size()) {
                // The contact is read from the adapter because the rows on screen are the filtered
                // results, not items.
                MailContact mailContact = adapter.getItemT(pos);
                if (mailContact == null) {
                    return;
                }
                // The contact's own flag and its membership in the selected list are flipped
                // together: it is added if absent and removed if present.
                mailContact.toggle();
                if (!adapter.getSelectedItems().contains(mailContact)) {
                    adapter.getSelectedItems().add(mailContact);
                } else {
                    adapter.getSelectedItems().remove(mailContact);
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void setResult() {
        ArrayList<MailContact> selectedItems = adapter.getSelectedItems();
        // The activity finishes only when at least one contact is selected. Otherwise a toast is
        // shown and the user stays on the screen.
        if (selectedItems != null && selectedItems.size() > 0) {
            // The activity's launch intent is reused as the result data.
            Intent intent = activity.getIntent();
            intent.putExtra("selectedItems", selectedItems);

            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        } else {
            Utils.showToast("请选择邮箱地址");
        }
    }

    private void showData(ArrayList<MailContact> resultSearch) {
        if (adapter == null) {
            adapter = new MailSearchAdapter(activity, resultSearch);
            listView.setAdapter(adapter);
        } else {
            adapter.setItems(resultSearch);
            adapter.notifyDataSetChanged();
        }
    }
}
