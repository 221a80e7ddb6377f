// Stand-in for the NetEase IM SDK: the kinds of team.
package com.netease.nimlib.sdk.team.constant;

public enum TeamTypeEnum {
    Normal, Advanced
}
