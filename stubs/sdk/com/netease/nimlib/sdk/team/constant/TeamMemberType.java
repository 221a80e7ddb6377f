// Stand-in for the NetEase IM SDK: the roles of a team member.
package com.netease.nimlib.sdk.team.constant;

public enum TeamMemberType {
    Normal, Owner, Manager, Apply
}
