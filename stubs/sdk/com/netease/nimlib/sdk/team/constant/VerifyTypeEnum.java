// Stand-in for the NetEase IM SDK: how others may join a team.
package com.netease.nimlib.sdk.team.constant;

public enum VerifyTypeEnum {
    Free, Apply, Private
}
