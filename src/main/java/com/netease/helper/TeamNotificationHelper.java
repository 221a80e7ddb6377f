package com.netease.helper;

import com.netease.cache.TeamDataCache;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.attachment.NotificationAttachment;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.team.model.MemberChangeAttachment;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.storage.dao.EmployeeDaoImpl;

import java.util.List;

/**
 * Turns a team notification message (members invited, removed or leaving, team changed or
 * dismissed) into the line shown in the chat and the conversation list.
 */
public class TeamNotificationHelper {

    public static String getTeamNotificationText(IMMessage msg, String currentAccount) {
        MsgAttachment attachment = msg.getAttachment();
        if (!(attachment instanceof NotificationAttachment)) {
            return "";
        }
        String operator = getName(msg.getFromAccount(), currentAccount);
        NotificationAttachment notification = (NotificationAttachment) attachment;
        switch (notification.getType()) {
            case InviteMember:
                return operator + "邀请" + getNames(((MemberChangeAttachment) attachment).getTargets(), currentAccount) + "加入了群组";
            case KickMember:
                return operator + "将" + getNames(((MemberChangeAttachment) attachment).getTargets(), currentAccount) + "移出了群组";
            case LeaveTeam:
                return operator + "退出了群组";
            case DismissTeam:
                return operator + "解散了群组";
            case UpdateTeam:
                return operator + "将群名称修改为\"" + TeamDataCache.getInstance().getTeamName(msg.getSessionId()) + "\"";
            default:
                return "群组信息已更新";
        }
    }

    private static String getNames(List<String> accounts, String currentAccount) {
        StringBuilder sb = new StringBuilder();
        if (accounts != null) {
            for (String account : accounts) {
                if (sb.length() > 0) {
                    sb.append("、");
                }
                sb.append(getName(account, currentAccount));
            }
        }
        return sb.toString();
    }

    private static String getName(String account, String currentAccount) {
        if (account == null) {
            return "";
        }
        if (account.equals(currentAccount)) {
            return "你";
        }
        Employee employee = EmployeeDaoImpl.getInstance().getEmployee(account);
        return employee == null ? account : employee.getDisplayName();
    }
}
