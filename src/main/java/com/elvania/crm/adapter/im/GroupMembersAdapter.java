/*
 * Backs the group members list, showing each team member's icon and display name as found in the
 * local employee store. The member list is held by reference; addAndShowItems and removeItem
 * change it and refresh the view. The team creator sees a remove button on the rows of members
 * other than themselves. Tapping it opens a confirmation dialog that, through the NIM team
 * service, either removes that member or, when exactly two members are listed, dismisses the whole
 * team. Results of those requests only show a toast, and a successful dismissal also finishes the
 * activity.
 */
package com.elvania.crm.adapter.im;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.team.TeamService;
import com.netease.nimlib.sdk.team.model.TeamMember;
import com.elvania.crm.activity.im.GroupMembersActivity;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.storage.dao.EmployeeDaoImpl;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.UserIconUtil;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 群成员Adapter
 */
public class GroupMembersAdapter extends BaseAdapter {
    /**
     * Only a member whose account matches an employee in the local store gets a rendered row;
     * other rows are cleared, with no remove button.
     */
    private GroupMembersActivity activity;
    /**
     * Kept as passed in, not copied, and may be null: getCount then reports 0 and addAndShowItems
     * creates a fresh list.
     */
    private List<TeamMember> items;
    /**
     * Compared with the logged-in account in getView to decide whether remove buttons appear; it
     * must be non-null there because equals is called on it.
     */
    private String teamCreator;

    public List<TeamMember> getItems() {
        return items;
    }

    public void setItems(List<TeamMember> items) {
        // Only swaps the reference and does not call notifyDataSetChanged, so the caller has to
        // refresh the view.
        this.items = items;
    }

    public GroupMembersAdapter(GroupMembersActivity activity, List<TeamMember> items, String teamCreator) {
        this.activity = activity;
        this.items = items;
        this.teamCreator = teamCreator;
    }

    public void addAndShowItems(List<TeamMember> items) {
        if (items != null) {
            if (this.items == null)
                this.items = new ArrayList<>();

            // Appends without checking for duplicates, so an account added twice shows as two
            // rows.
            this.items.addAll(items);
            notifyDataSetChanged();
        }
    }

    /**
     * Matches by account rather than by object identity and removes only the first match.
     * Returning right after the removal stops the for-each loop from advancing over the changed
     * list, which would throw ConcurrentModificationException. Returns false on a null list, a
     * null item or no match.
     */
    public boolean removeItem(TeamMember item) {
        if (items != null && item != null) {
            for (TeamMember member : items) {
                if (member.getAccount().equals(item.getAccount())) {
                    items.remove(member);
                    notifyDataSetChanged();
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public TeamMember getItem(int position) {
        // No bounds or null check; the list view only asks for positions below getCount, which is
        // 0 when the list is null.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift whenever an earlier row is removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(activity, R.layout.group_members_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        TeamMember item = getItem(position);
        if (item != null) {
            Employee employee = EmployeeDaoImpl.getInstance().getEmployee(item.getAccount());
            if (employee != null) {
                UserIconUtil.displayUserIcon(employee.getId(), holder.icon, true);
                holder.title.setText(employee.getDisplayName());

                // Example: the creator is "a". When "a" is logged in, row "b" gets a visible
                // button and row "a" does not. When "b" is logged in, no row gets one.
                if (teamCreator.equals(DataUtils.getAccount()) && !item.getAccount().equals(DataUtils.getAccount())) {
                    holder.remove.setVisibility(View.VISIBLE);
                    holder.remove.setOnClickListener(new OnRemoveBottonClicklistener(item, employee));
                } else {
                    holder.remove.setVisibility(View.GONE);
                    // Clearing the listener keeps a recycled view from firing a removal for the
                    // member it showed before.
                    holder.remove.setOnClickListener(null);
                }
            } else {
                // Reset every field so a recycled view shows nothing left over from its previous
                // member.
                holder.icon.setImageDrawable(null);
                holder.title.setText("");
                holder.remove.setVisibility(View.GONE);
                holder.remove.setOnClickListener(null);
            }
        }

        return convertView;
    }

    final class ViewHolder {
        ImageView icon;
        TextView title;
        ImageView remove;

        public ViewHolder(View convertView) {
            this.icon = (ImageView) convertView.findViewById(im.quar.autolayout.R.id.icon);
            this.title = (TextView) convertView.findViewById(im.quar.autolayout.R.id.title);
            this.remove = (ImageView) convertView.findViewById(R.id.iv_remove);
            // Starts out INVISIBLE; getView then switches it to VISIBLE or GONE for each non-null
            // item.
            this.remove.setVisibility(View.INVISIBLE);
        }
    }

    class OnRemoveBottonClicklistener implements View.OnClickListener {

        private TeamMember item;
        private Employee employee;

        public OnRemoveBottonClicklistener(TeamMember item, Employee employee) {
            this.item = item;
            this.employee = employee;
        }

        @Override
        public void onClick(View v) {
            ConfirmDialog dialog = new ConfirmDialog(activity);
            String tips;
            View.OnClickListener listener;
            // Counts the adapter's current list. With exactly two entries the confirmation
            // dismisses the team; otherwise it removes only this member.
            if (items.size() == 2) {
                tips = String.format(activity.getString(R.string.im_banned_dismiss_prompt));
                listener = new OnDismissTeamListener(dialog, item);
            } else {
                tips = String.format(activity.getString(R.string.im_banned_remove_prompt), employee.getDisplayName());
                listener = new OnRemoveMeberListener(dialog, item);
            }

            dialog.setMessageText(tips);
            dialog.setShowConfirm(listener);
            dialog.setmCancelText(activity.getResources().getString(R.string.cancel));
            dialog.setCenter(true);
            dialog.show();
        }

        class OnDismissTeamListener implements View.OnClickListener {

            private TeamMember item;
            private ConfirmDialog dialog;

            public OnDismissTeamListener(ConfirmDialog dialog, TeamMember item) {
                this.dialog = dialog;
                this.item = item;
            }

            @Override
            public void onClick(View v) {
                // The dialog closes before the request is sent, so the outcome is reported only by
                // toast.
                dialog.dismiss();
                NIMClient.getService(TeamService.class).dismissTeam(item.getTid()).setCallback(new RequestCallback<Void>() {
                    @Override
                    public void onSuccess(Void param) {
                        // The team no longer exists, so the member screen is closed before the
                        // toast.
                        activity.finish();
                        Utils.showToast("操作成功");
                    }

                    @Override
                    public void onFailed(int code) {
                        // The service's failure code is appended to the message so it can be told
                        // apart.
                        Utils.showToast("操作失败：" + code);
                    }

                    @Override
                    public void onException(Throwable exception) {
                        Utils.showToast("操作失败");
                    }
                });
            }
        }

        class OnRemoveMeberListener implements View.OnClickListener {

            private TeamMember item;
            private ConfirmDialog dialog;

            public OnRemoveMeberListener(ConfirmDialog dialog, TeamMember item) {
                this.dialog = dialog;
                this.item = item;
            }

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // On success this path leaves the adapter's list unchanged; the row stays until
                // removeItem is called or the list is reloaded.
                NIMClient.getService(TeamService.class).removeMember(item.getTid(), item.getAccount()).setCallback(new RequestCallback<Void>() {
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
                        Utils.showToast("操作失败");
                    }
                });
            }
        }
    }

}
