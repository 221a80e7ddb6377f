/*
 * Lists the user's normal NIM teams so that a file passed in the "fileInfo" intent extra can be
 * forwarded to one of them. initData reads the file, registers a team-data observer with
 * TeamDataCache and queries the team list, and showData turns the result into the adapter's items.
 * The observer keeps the shown list in step with cached team changes: updated teams replace their
 * old entries and removed teams are dropped. onDestroy unregisters the observer. A tap forwards
 * the file through IMManager.transpond to the chosen team, then closes this screen and, if set,
 * ContactsActivity's static instance. The search-data-set methods only delegate to a
 * SearchDataSetHolder.
 */
package com.elvania.crm.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.netease.cache.TeamDataCache;
import com.netease.helper.IMManager;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallbackWrapper;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.team.TeamService;
import com.netease.nimlib.sdk.team.constant.TeamTypeEnum;
import com.netease.nimlib.sdk.team.model.Team;
import com.netease.notification.FileUploaded;
import com.elvania.crm.adapter.GroupsAdapter;
import com.elvania.crm.data.holder.SearchDataSetHolder;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.listener.SearchDataSetAccessible;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.util.List;

public class GroupsActivity extends CommonActivity implements AdapterView.OnItemClickListener, SearchDataSetAccessible<Employee> {
    private PullToRefreshListView xListView;
    private GroupsAdapter adapter;
    private FileUploaded fileInfo;

    // 群信息的监听（解散群、退群、增加群成员）
    TeamDataCache.TeamDataChangedObserver teamDataChangedObserver = new TeamDataCache.TeamDataChangedObserver() {
        @Override
        public void onUpdateTeams(List<Team> teams) {
            // Each changed team is matched by id against the adapter's current items, and a match
            // is swapped in at the same index.
            for (Team team : teams) {
                if (adapter != null && adapter.getItems() != null) {
                    for (int i = 0; i < adapter.getItems().size(); i++) {
                        Team t = adapter.getItems().get(i);
                        if (team.getId().equals(t.getId())) {
                            // Removing at i and then adding at i keeps the row in its old
                            // position, so the list does not reorder on an update.
                            adapter.getItems().remove(i);
                            adapter.getItems().add(i, team);
                            adapter.notifyDataSetChanged();
                            return;
                        }
                    }
                }
            }
        }

        @Override
        public void onRemoveTeam(Team team) {
            if (adapter != null && adapter.getItems() != null) {
                // The break right after the removal ends this for-each loop at once, so the loop
                // never advances over the list it has just changed.
                for (Team t : adapter.getItems()) {
                    if (team.getId().equals(t.getId())) {
                        adapter.getItems().remove(t);
                        adapter.notifyDataSetChanged();
                        // 清空消息列表
                        NIMClient.getService(MsgService.class).clearChattingHistory(t.getId(), SessionTypeEnum.Team);
                        // At most one entry is removed, because ids are compared and the first
                        // match stops the loop.
                        break;
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        getTopbarTitle().setText(getResources().getString(R.string.common_groups));
        initData();
    }

    @Override
    protected void findView() {
        super.findView();
        xListView = (PullToRefreshListView) findViewById(R.id.custom_folder_list);
        xListView.setDefaultEmptyView();
    }

    @Override
    protected void setListener() {
        super.setListener();
        xListView.setOnItemClickListener(this);
        xListView.getEmptyView().setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {
            @Override
            public void onErrorViewClick(BaseEmptyView emptyView) {
            }
        });
    }

    @Override
    protected void onTvLeftClick() {
        finish();
    }

    /**
     * The hardware back key goes through onTvLeftClick, so both ways back close the screen in the
     * same way.
     */
    @Override
    public void onBackPressed() {
        onTvLeftClick();
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.custom_folder;
    }

    @Override
    protected void onDestroy() {
        // This pairs with the registration in initData, so the cache stops calling into this
        // activity's adapter once the activity is gone.
        TeamDataCache.getInstance().unregisterTeamDataChangedObserver(teamDataChangedObserver);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView< ? > parent, View view, int position, long id) {
        // The item is read through the clicked list's own adapter, so the position is resolved the
        // same way the list counts its rows. A null item means no team sits at that row, and the
        // click is ignored.
        Team team = (Team) parent.getAdapter().getItem(position);
        if (team != null) {
            Bundle extra = new Bundle();
            // If the intent carried no "fileInfo", this puts null into the bundle as it is.
            extra.putSerializable("fileInfo", fileInfo);
            IMManager.transpond(this, team.getId(), team.getName(), SessionTypeEnum.Team, extra);
            // ContactsActivity is finished through its static instance, so that both screens close
            // after forwarding.
            if (ContactsActivity.instance != null) {
                ContactsActivity.instance.finish();
            }
            finish();
        }
    }

    private void initData() {
        // fileInfo is read before the first load, so it is already set by the time any row can be
        // tapped.
        fileInfo = (FileUploaded) getIntent().getSerializableExtra("fileInfo");
        TeamDataCache.getInstance().registerTeamDataChangedObserver(teamDataChangedObserver);
        loadData();
    }

    private void loadData() {
        // Only TeamTypeEnum.Normal teams are requested, so other team types never appear in this
        // list.
        NIMClient.getService(TeamService.class).queryTeamListByType(TeamTypeEnum.Normal)
                .setCallback(new RequestCallbackWrapper<List<Team>>() {

                    @Override
                    public void onResult(int code, List<Team> result, Throwable exception) {
                        // The result code and exception are ignored, and whatever list arrives
                        // goes straight to showData.
                        showData(result);
                    }
                });
    }

    /**
     * The adapter is created and attached once, and later calls replace its items and notify, as
     * in the observer's updates.
     */
    private void showData(List<Team> items) {
        if (adapter == null) {
            adapter = new GroupsAdapter(this, items);
            xListView.setAdapter(adapter);
        } else {
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 被搜索的数据集
     */
    private SearchDataSetHolder<Employee> searchDataSetHolder = new SearchDataSetHolder<Employee>();

    /**
     * This method and the following search methods only pass through to searchDataSetHolder and
     * hold no state of their own.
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
}
