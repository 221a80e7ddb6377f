/*
 * Shows and manages the members of an IM conversation: a one-to-one chat shown as two placeholder
 * members, or a team loaded from the IM SDK. The launching intent's session type decides the mode
 * in initData. In team mode the team is looked up, its labels filled, the two cache observers
 * registered and the member list queried asynchronously; the observers then keep the adapter and
 * labels current until onDestroy unregisters them. The add, rename, dismiss and quit actions start
 * a child activity or an SDK request, and child results come back through onActivityResult keyed
 * by the three request codes. Selections from the contacts picker are read from the shared
 * searchDataSetHolder, not from the result intent.
 */
package com.elvania.crm.activity.im;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.netease.cache.TeamDataCache;
import com.netease.helper.IMManager;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.team.TeamService;
import com.netease.nimlib.sdk.team.constant.TeamFieldEnum;
import com.netease.nimlib.sdk.team.constant.TeamMemberType;
import com.netease.nimlib.sdk.team.model.Team;
import com.netease.nimlib.sdk.team.model.TeamMember;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.activity.ContactsActivity;
import com.elvania.crm.adapter.im.GroupMembersAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.holder.SearchDataSetHolder;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.listener.SearchDataSetAccessible;
import com.elvania.crm.storage.dao.EmployeeDaoImpl;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * group member manager
 * <p/>
 */

public class GroupMembersActivity extends CommonActivity implements AdapterView.OnItemClickListener, View.OnClickListener, SearchDataSetAccessible<Employee>{

    private final Logger logger = LoggerFactory.getLogger(GroupMembersActivity.class);
    private ListView gridView;
    private RelativeLayout rlSubject;
    private TextView tvName;
    private TextView tvMemberCount;

    /**
     * Set only in team mode, by initData and later by the team observer; it stays null in
     * one-to-one mode, so the team requests that use it must run only when it is set.
     */
    private Team team;
    private GroupMembersAdapter adapter;
    private Button btnBanned;

    /**
     * Request codes for startActivityForResult; onActivityResult switches on them, so the three
     * values must stay distinct.
     */
    private final int INVITE_MEMBER = 0;
    private final int CREATE_GROUP = 1;
    private final int UPDATE_GROUP_NAME = 2;
    private SessionTypeEnum sessionType;

    /**
     * Backs the SearchDataSetAccessible methods below: the filter set is filled with the current
     * members before the contacts picker opens, and the selected set is read back when the picker
     * returns.
     */
    private SearchDataSetHolder<Employee> searchDataSetHolder = new SearchDataSetHolder<Employee>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initData reads rlSubject and btnBanned, so it must run after findView has assigned those
        // fields.
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        setTvRightNext(0, R.mipmap.btn_groud_member_add);
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Both observers are unregistered even in one-to-one mode, where initData never registered
        // them.
        TeamDataCache.getInstance().unregisterTeamDataChangedObserver(teamDataChangedObserver);
        TeamDataCache.getInstance().unregisterTeamMemberDataChangedObserver(teamMemberDataChangedObserver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both a RESULT_OK code and a non-null intent are required, even for the two picker cases
        // whose data comes from searchDataSetHolder rather than the intent.
        if (resultCode == RESULT_OK && data != null) {
            switch (requestCode) {
                case INVITE_MEMBER:
                    List<Employee> employees = searchDataSetHolder.getSelectedDataSet();
                    addMembers(team.getId(), employees);
                    break;
                case CREATE_GROUP:
                    // Starting a team from a one-to-one chat: the picked employees are joined by
                    // the current members minus the user. For example, with contact B and picked
                    // C, createTeam gets [C, B].
                    employees = searchDataSetHolder.getSelectedDataSet();
                    if (employees != null) {
                        employees.addAll(getTeamEmployees(true));
                        IMManager.createTeam(this, employees);
                    }
                    break;
                case UPDATE_GROUP_NAME:
                    // The rename screen returns the new name under the "name" key;
                    // updateTeam(TeamFieldEnum, String) does nothing if team is null.
                    String name = data.getStringExtra("name");
                    updateTeam(TeamFieldEnum.Name, name);
                    break;
            }
        }
    }

    @Override
    protected void findView() {
        super.findView();
        gridView = (ListView) findViewById(R.id.gv_member_add);
        rlSubject = (RelativeLayout) findViewById(R.id.rl_subject);
        tvName = (TextView) findViewById(R.id.tv_subject);
        tvMemberCount = (TextView) findViewById(R.id.tv_member_count);
        btnBanned = (Button) findViewById(R.id.btn_banned);
    }

    @Override
    protected void setListener() {
        super.setListener();
        gridView.setOnItemClickListener(this);
        rlSubject.setOnClickListener(this);
        btnBanned.setOnClickListener(this);
    }

    @Override
    protected void onTvLeftClick() {
        finish();
    }

    @Override
    public void onBackPressed() {
        onTvLeftClick();
    }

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

    @Override
    protected void onTvRightNextClick() {
        // The user is included here; an empty list, as when the adapter is not yet built or no
        // member has an Employee record, makes the add button do nothing.
        ArrayList<Employee> employees = getTeamEmployees(false);
        if (!employees.isEmpty()) {
            Intent intent = new Intent(this, ContactsActivity.class);
            intent.putExtra("module", Common.Module.IM.getValue());
            intent.putExtra("exceptme", true);

            // The holder is cleared and then filled with the current members, so the picker starts
            // with no selection from an earlier visit.
            searchDataSetHolder.clear();
            searchDataSetHolder.setFilterDataSet(employees);
            // A one-to-one chat leads to creating a new team, while a team leads to inviting into
            // the existing one; both return through onActivityResult.
            switch (sessionType) {
                case P2P:
                    startActivityForResult(intent, CREATE_GROUP);
                    break;
                case Team:
                    startActivityForResult(intent, INVITE_MEMBER);
                    break;
            }
        }
    }

    /**
     * Maps the adapter's members to local Employee records. Members with no record are left out,
     * and the current account is skipped when exceptme is true, so the result can be shorter than
     * the member list.
     */
    private ArrayList<Employee> getTeamEmployees(boolean exceptme) {
        ArrayList<Employee> employees = new ArrayList<Employee>();
        if (adapter != null) {
            List<TeamMember> items = adapter.getItems();
            if (items != null) {
                for (TeamMember item : items) {
                    if (exceptme && item.getAccount().equals(DataUtils.getAccount())) continue;
                    Employee employee = EmployeeDaoImpl.getInstance().getEmployee(item.getAccount());
                    if (employee != null)
                        employees.add(employee);
                }
            }
        }

        return employees;
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.im_group_members;
    }

    /**
     * Receives team profile changes from TeamDataCache while registered, from initData in team
     * mode until onDestroy.
     */
    TeamDataCache.TeamDataChangedObserver teamDataChangedObserver = new TeamDataCache.TeamDataChangedObserver() {
        @Override
        public void onUpdateTeams(List<Team> teams) {
            logger.debug("群资料更改：" + new Gson().toJson(teams));
            // Only the first entry whose id matches the shown team refreshes the labels; changes
            // to other teams are ignored.
            for (Team team1 : teams) {
                if(team1.getId().equals(team.getId())){
                    updateTeam(team1);
                    break;
                }
            }
        }

        @Override
        public void onRemoveTeam(Team team) {
            logger.debug("群解散：" + new Gson().toJson(team));
            if(team.getId().equals(GroupMembersActivity.this.team.getId()))
                finish();
        }
    };

    /**
     * Keeps the member list in step with SDK member events after loadData has built the adapter.
     */
    TeamDataCache.TeamMemberDataChangedObserver teamMemberDataChangedObserver = new TeamDataCache.TeamMemberDataChangedObserver() {
        @Override
        public void onUpdateTeamMember(List<TeamMember> member) {
            logger.debug("群成员变更：" + member.size());
            logger.debug("群成员变更：" + new Gson().toJson(member));
            if (adapter != null) {
                // Incremental updates are merged into the adapter. Before loadData returns, the
                // adapter is null and these updates are dropped. Only members of the shown team are kept.
                List<TeamMember> teamMembers = new ArrayList<>();
                for (TeamMember m : member) {
                    if (team.getId().equals(m.getTid())) teamMembers.add(m);
                }
                adapter.addAndShowItems(teamMembers);
            }
        }

        @Override
        public void onRemoveTeamMember(List<TeamMember> member) {
            logger.debug("群成员移除：" + new Gson().toJson(member));
            if (adapter != null) {
                // Each removed member is checked against the shown team's id, since the events can
                // cover members of other teams.
                for (int i = 0; i < member.size(); i++) {
                    if (team.getId().equals(member.get(i).getTid()))
                        adapter.removeItem(member.get(i));
                }
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Tapping another member opens a one-to-one chat with them, provided they have a local
        // Employee record; tapping the user's own entry does nothing.
        TeamMember listAdapter = (TeamMember) parent.getAdapter().getItem(position);
        if (listAdapter!=null && !listAdapter.getAccount().equals(DataUtils.getAccount())) {
            Employee employee = EmployeeDaoImpl.getInstance().getEmployee(listAdapter.getAccount());
            if (employee != null) {
                List<Employee> employees = new ArrayList<>();
                employees.add(employee);
                IMManager.createChat(this, employees);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The action is chosen by the button's current text, which updateTeam sets to the
            // dismiss label for the creator and to the exit label for everyone else. If the text
            // matches neither string, no dialog is shown.
            case R.id.btn_banned:
                final ConfirmDialog confirmDialog = new ConfirmDialog(this);
                confirmDialog.setCenter(true);
                confirmDialog.setmCancelText(getResources().getString(R.string.cancel));
                String bannedText = btnBanned.getText().toString();
                if (bannedText.equals(getString(R.string.im_banned_dismiss))) {
                    confirmDialog.setMessageText(getString(R.string.im_banned_dismiss_prompt));
                    // The team request is sent only after the user confirms; cancelling just
                    // closes the dialog.
                    confirmDialog.setShowConfirm(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            confirmDialog.dismiss();

                            dismissTeam();
                        }
                    });
                    confirmDialog.show();
                } else if (bannedText.equals(getString(R.string.im_banned_exit))){
                    confirmDialog.setMessageText(getString(R.string.im_banned_exit_prompt));
                    confirmDialog.setShowConfirm(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            confirmDialog.dismiss();

                            quitTeam();
                        }
                    });
                    confirmDialog.show();
                }
                break;
            case R.id.rl_subject:
                Intent intent = new Intent(this, UpdateSubjectAcitity.class);
                // The trimmed current name is passed in so the rename screen can prefill it, and
                // the new name comes back as UPDATE_GROUP_NAME.
                intent.putExtra("name", tvName.getText().toString().trim());
                startActivityForResult(intent, UPDATE_GROUP_NAME);
                break;
        }
    }

    private void initData() {
        String contactId = getIntent().getStringExtra("contactId");
        String contactName = getIntent().getStringExtra("contactName");
        // With no session type in the intent, neither branch runs and the screen stays empty with
        // no adapter.
        sessionType = (SessionTypeEnum) getIntent().getSerializableExtra("sessionType");
        if(sessionType != null)
        switch (sessionType) {
            case P2P:
                getTopbarTitle().setText("单聊成员");
                rlSubject.setVisibility(View.GONE);
                btnBanned.setVisibility(View.GONE);

                // A one-to-one chat has no team behind it, so the user and the contact are shown
                // as two locally built members.
                TeamMember member1 = createTeamMember(DataUtils.getAccount(), DataUtils.getDisplayName());
                TeamMember member2 = createTeamMember(contactId, contactName);
                List<TeamMember> members = new ArrayList<>();
                members.add(member1);
                members.add(member2);

                // The placeholder creator string is passed where the team branch passes
                // team.getCreator().
                showData(members, "unknow");
                break;
            case Team:
                getTopbarTitle().setText(R.string.im_subject_default);

                team = IMManager.queryTeam(contactId);
                // When no team is found for contactId, the method returns before registering
                // observers or loading members; the leave button is hidden and team stays null.
                if (team == null) {
                    btnBanned.setVisibility(View.GONE);
                    return;
                }
                updateTeam(team);

                // The observers are registered before loadData so that changes arriving during the
                // query also reach the labels. Member events that arrive before the adapter exists
                // are still dropped.
                TeamDataCache.getInstance().registerTeamDataChangedObserver(teamDataChangedObserver);
                TeamDataCache.getInstance().registerTeamMemberDataChangedObserver(teamMemberDataChangedObserver);

                loadData();
                break;
        }
    }

    /**
     * 生成临时的群成员 bean
     */
    private TeamMember createTeamMember(final String account, final String nick) {
        // A fixed, local-only member: no team id, so the team observers' tid filters would never
        // match it. It is of normal type, not in a team, not muted, and has no extension data and
        // a join time of 0.
        TeamMember tm = new TeamMember() {
            @Override
            public String getTid() {
                return null;
            }

            @Override
            public String getAccount() {
                return account;
            }

            @Override
            public TeamMemberType getType() {
                return TeamMemberType.Normal;
            }

            @Override
            public String getTeamNick() {
                return nick;
            }

            @Override
            public boolean isInTeam() {
                return false;
            }

            @Override
            public Map<String, Object> getExtension() {
                return null;
            }

            @Override
            public boolean isMute() {
                return false;
            }

            @Override
            public long getJoinTime() {
                return 0;
            }
        };

        return tm;
    }

    /**
     * Stores the team and refreshes the name, the count and the button label. A null team is
     * logged and leaves everything unchanged.
     */
    private void updateTeam(Team team) {
        if(team == null) {
            logger.error("updateTeam: team == null");
            return;
        }
        this.team = team;
        tvName.setText(team.getName());
        // The count is formatted into the im_subject_member_count resource string as given by
        // Team.getMemberCount, not counted from the adapter.
        tvMemberCount.setText(String.format(getString(R.string.im_subject_member_count), team.getMemberCount()));

        // The button label depends on whether the user is the creator, and onClick later reads it
        // back to choose between dismissing and quitting.
        if (team.getCreator().equals(DataUtils.getAccount())) {
            btnBanned.setText(getString(R.string.im_banned_dismiss));
        } else {
            btnBanned.setText(getString(R.string.im_banned_exit));
        }
    }

    /**
     * The first call creates the adapter with the creator. Later calls only replace its items, so
     * the creator passed on those calls is not applied.
     */
    private void showData(List<TeamMember> members, String creator) {
        if (adapter == null) {
            adapter = new GroupMembersAdapter(this, members, creator);
            gridView.setAdapter(adapter);
        } else {
            adapter.setItems(members);
            adapter.notifyDataSetChanged();
        }
    }

    private void loadData() {
        // The query is asynchronous. Until onSuccess runs the adapter is null, and on failure it
        // stays null, so the add button and member events have no effect.
        NIMClient.getService(TeamService.class).queryMemberList(team.getId()).setCallback(new RequestCallback<List<TeamMember>>() {
            @Override
            public void onSuccess(List<TeamMember> members) {
                // The creator is read from the team field when the callback runs, which the team
                // observer may have replaced since the query started.
                showData(members, team.getCreator());
            }

            @Override
            public void onFailed(int code) {
                logger.error("获取群成员失败：" + code);
            }

            @Override
            public void onException(Throwable exception) {
                logger.error("获取群成员失败："+ Utils.getStackTrace(exception));
            }
        });
    }

    /**
     * 添加群成员
     */
    private void addMembers(String teamId, List<Employee> employees) {
        // Accounts are taken from the picked employees, and an empty account list sends no
        // request.
        List<String> accounts = IMManager.getAccounts(employees);

        if (!accounts.isEmpty()) {
            NIMClient.getService(TeamService.class).addMembers(teamId, accounts).setCallback(new RequestCallback<List<String>>(){
                @Override
                public void onSuccess(List<String> failedAccounts) {
                    Utils.showToast("操作成功");
                }

                @Override
                public void onFailed(int code) {
                    logger.error("添加组员失败" + code);
                    Utils.showToast("添加组员失败：" + code);
                }

                @Override
                public void onException(Throwable exception) {
                    logger.error("添加组员失败"+ Utils.getStackTrace(exception));
                    Utils.showToast("添加组员失败");
                }
            });
        }
    }

    private void dismissTeam() {
        // Only the dismiss label, which updateTeam sets when the user is the creator, leads here.
        // The outcome is shown as a toast, and nothing here updates the list or closes the screen.
        NIMClient.getService(TeamService.class).dismissTeam(team.getId()).setCallback(new RequestCallback<Void>(){

            @Override
            public void onSuccess(Void param) {
                Utils.showToast("操作成功");
            }

            @Override
            public void onFailed(int code) {
                Utils.showToast("操作失败：" + code);
            }

            @Override
            public void onException(Throwable exception) {
                Utils.showToast("操作失败：" + Utils.getStackTrace(exception));
            }
        });
    }

    private void quitTeam() {
        // Reached from the exit label shown to members who are not the creator; success and
        // failure are both logged and shown as a toast.
        NIMClient.getService(TeamService.class).quitTeam(team.getId()).setCallback(new RequestCallback<Void>(){

            @Override
            public void onSuccess(Void param) {
                logger.error("退群成功");
                showToast("退群成功");
            }

            @Override
            public void onFailed(int code) {
                logger.error("退群失败：" + code);
                showToast("退出失败：" + code);
            }

            @Override
            public void onException(Throwable exception) {
                logger.error("退出失败：" + Utils.getStackTrace(exception));
                showToast("退群失败");
            }
        });
    }

    private void updateTeam(TeamFieldEnum fields, String param) {
        // Sends one field change for the shown team. The toasts speak of the team name because
        // onActivityResult calls this only with TeamFieldEnum.Name.
        if (team != null)
        NIMClient.getService(TeamService.class).updateTeam(team.getId(), fields, param).setCallback(new RequestCallback<Void>(){

            @Override
            public void onSuccess(Void param) {
                Utils.showToast("群名修改成功");
            }

            @Override
            public void onFailed(int code) {
                Utils.showToast("群名修改失败：" + code);
            }

            @Override
            public void onException(Throwable exception) {
                Utils.showToast("群名修改失败：" + Utils.getStackTrace(exception));
            }
        });
    }
}
