/*
 * Filters an in-memory list of users by display name, groups the matches by department for an
 * expandable list, and reports a chosen user back by local broadcast. doSearch collects
 * case-insensitive matches and passes them through XCommonBottom.getDeptmentList. showData then
 * creates or refreshes one CommonBottomAdapter, which is given this object as its ICommonBar.
 * dealtResult sends the chosen user, with its index in items, in the broadcast and closes the
 * activity.
 */
package com.elvania.crm.util.search;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ExpandableListView;

import com.elvania.crm.ICommonBar;
import com.elvania.crm.activity.SearchNetWorkActivity;
import com.elvania.crm.adapter.CommonBottomAdapter;
import com.elvania.crm.data.model.Department;
import com.elvania.crm.data.model.ManageUser;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.widget.XCommonBottom;

import java.util.ArrayList;
import java.util.List;

/**
 * manage user search
 * 
 *
 */
public class SearchManageUser extends BaseSearchUtil implements ICommonBar {
    /**
     * Extra keys of the broadcast sent by dealtResult: the chosen user, and its index in items.
     */
    public static final String SEARCH_OLD_DATA = "search_old_data";
    public static final String SEARCH_POSITION = "search_position";
    /**
     * Full copy of the users passed in; each search filters this list.
     */
    private List<ManageUser> items = new ArrayList<ManageUser>();
    private SearchNetWorkActivity activity;
    private ExpandableListView expandableListView;
    private CommonBottomAdapter adapter;

    public SearchManageUser(SearchNetWorkActivity activity, ExpandableListView pullToRefreshListView,
            List<ManageUser> data) {
        super();
        this.activity = activity;
        expandableListView = pullToRefreshListView;
        items.clear();
        if (data != null) {
            items.addAll(data);
        }
    }

    @Override
    public void doSearch(String keyWord) {
        super.doSearch(keyWord);
        ArrayList<ManageUser> resultSearch = new ArrayList<ManageUser>();
        // A keyword with no length gives an empty match list, so the expandable list shows no
        // departments.
        if (StringUtils.hasLength(keyWord) && items != null) {
            for (ManageUser mailContact : items) {
                String displayName = mailContact.getDisplayName();
                if (StringUtils.hasLength(displayName)) {
                    if (displayName.toLowerCase().contains(keyWord.toLowerCase())
                            && !resultSearch.contains(mailContact)) {
                        resultSearch.add(mailContact);
                    }
                }
            }
        }
        // The flat matches are regrouped into departments before display, because the expandable
        // list shows departments as groups.
        List<Department> departmentList = XCommonBottom.getDeptmentList(resultSearch, null, null);
        showData(departmentList);
    }

    private void showData(List<Department> resultSearch) {
        if (adapter == null) {
            // Passes this object as the ICommonBar whose dealtResult sends the choice back.
            adapter = new CommonBottomAdapter(activity, resultSearch, this);
            expandableListView.setAdapter(adapter);
        } else {
            adapter.setItems(resultSearch);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void dealtResult(ManageUser manageUser) {
        Intent intent = new Intent("com.elvania.crm.ACTION_SEARCH_ENP");
        intent.putExtra(SearchManageUser.SEARCH_OLD_DATA, manageUser);
        // Users are matched by display name, not by identity. If several users share the name, the
        // last one's index wins, because each match overwrites SEARCH_POSITION. If none match, the
        // broadcast carries no position.
        for (int i = 0; i < items.size(); i++) {
            ManageUser custType = items.get(i);
            String disName = custType.getDisplayName();
            // A user in items with a null display name is passed over.
            if (disName != null && disName.equals(manageUser.getDisplayName())) {
                intent.putExtra(SearchManageUser.SEARCH_POSITION, i);
            }
        }
        // The broadcast goes through LocalBroadcastManager, so it stays within the app. The
        // activity finishes right after sending it.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        activity.finish();
    }
}
