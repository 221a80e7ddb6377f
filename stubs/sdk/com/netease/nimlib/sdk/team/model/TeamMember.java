// Stand-in for the NetEase IM SDK: a member of a team.
package com.netease.nimlib.sdk.team.model;

import com.netease.nimlib.sdk.team.constant.TeamMemberType;

import java.util.Map;

public interface TeamMember {
    String getTid();

    String getAccount();

    TeamMemberType getType();

    String getTeamNick();

    boolean isInTeam();

    Map<String, Object> getExtension();

    boolean isMute();

    long getJoinTime();
}
