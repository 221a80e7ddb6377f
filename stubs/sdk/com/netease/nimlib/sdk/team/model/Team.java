// Stand-in for the NetEase IM SDK: a team (group chat) kept by the stand-in.
package com.netease.nimlib.sdk.team.model;

import com.netease.nimlib.sdk.team.constant.TeamTypeEnum;
import com.netease.nimlib.sdk.team.constant.VerifyTypeEnum;

public interface Team {
    String getId();

    String getName();

    TeamTypeEnum getType();

    String getCreator();

    int getMemberCount();

    String getExtension();

    VerifyTypeEnum getVerifyType();

    long getCreateTime();

    boolean isMyTeam();
}
