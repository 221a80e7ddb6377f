// Stand-in for the NetEase IM SDK: the kinds of team notification the stand-in writes into a team's conversation.
package com.netease.nimlib.sdk.msg.constant;

public enum NotificationType {
    undefined, InviteMember, KickMember, LeaveTeam, UpdateTeam, DismissTeam
}
